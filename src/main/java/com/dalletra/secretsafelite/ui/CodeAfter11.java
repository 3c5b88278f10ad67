package com.dalletra.secretsafelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.SecretSafe;

/**
 * This class wraps the type "ClipboardManager".
 * The old version is android.text.ClipboardManager, the new version
 * (import android.content.ClipboardManager) exists API 11 or newer.
 */
public class CodeAfter11 {

    // clipboardClear is only manipulated within the "main" thread and should not need synchronization.
    private static long clipboardClear = 0;

    /**
     * Copy to clipboard using constants for time-out and overwriting
     *
     * @param app              the current application to get access to the ClipboardManager
     * @param activity         the current activity to be able to display a Toast
     * @param value            Char sequence to store to clipboard
     * @param iMessageResource id of message resource to show shortly
     */
    public static void copyToClipboardLimited(final SecretSafe app, final Activity activity,
                                              CharSequence value, int iMessageResource) {
        // Without a clipboard service nothing is copied and no clearing is scheduled.
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText("Stored by SecretSafe", value);
        clipBoard.setPrimaryClip(clip);
        app.setClipboardDirty(true);
        // A value of -1 shows no toast. Otherwise the message is formatted with the timeout in
        // seconds.
        if (iMessageResource != -1) {
            String msg = app.getResources().getString(iMessageResource);
            Toast.makeText(app, String.format(msg, SecretSafe.CLIPBOARD_TIMEOUT), Toast.LENGTH_LONG).show();
        }

        // Deadline in milliseconds; for example, a timeout of 30 gives now + 30000. A newer copy
        // moves the deadline, so an older task that runs before it does nothing.
        clipboardClear = System.currentTimeMillis() + SecretSafe.CLIPBOARD_TIMEOUT * 1000;
        // The Handler runs the task on the calling thread's Looper. That thread is the only one
        // touching clipboardClear.
        Handler handler = new Handler();
        final Runnable updateTimeTask = new Runnable() {
            public void run() {
                // A value of 0 means another task has already cleared the clipboard.
                if (clipboardClear > 0 && System.currentTimeMillis() >= clipboardClear) {
                    if (SecretSafe.CLIPBOARD_OVERWRITE) {
                        /*  If long clipboard data has been used, the overwriting with the same length
                            is not guaranteed to successfully store the next clip.
                            This makes everything extremely flaky!! */
                        for (int i = 19; i > 0; i--) {
                            // Writes nineteen short clips, 19 down to 1, with 50 ms pauses. This
                            // blocks the posting thread for about 950 ms before the final empty
                            // clip.
                            ClipData clip = ClipData.newPlainText("Overwritten by SecretSafe (" + i + ")",
                                    Integer.toString(i));
                            clipBoard.setPrimaryClip(clip);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // What can we do?
                            }
                        }
                        ClipData clip = ClipData.newPlainText("Overwritten by SecretSafe", "");
                        clipBoard.setPrimaryClip(clip);
                    } else {
                        ClipData clip = ClipData.newPlainText("Overwritten by SecretSafe", "");
                        clipBoard.setPrimaryClip(clip);
                    }
                    app.setClipboardDirty(false);
                    // On Samsung devices without overwriting, the user is told that clearing may
                    // have failed, with the manufacturer name.
                    if (UiHelper.isDevice_Samsung() && !SecretSafe.CLIPBOARD_OVERWRITE) {
                        String msg = String.format(activity.getResources().
                                getString(R.string.alert_clipboard_cleared_FAIL), UiHelper.getManufacturer());
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, R.string.alert_clipboard_cleared, Toast.LENGTH_SHORT).show();
                    }
                    clipboardClear = 0;
                }
            }
        };
        // Posted 5 s after the deadline so the deadline check in run() passes; for example, a
        // timeout of 30 gives 35000 ms.
        handler.postDelayed(updateTimeTask, SecretSafe.CLIPBOARD_TIMEOUT * 1000 + 5000);
    }
    /**
     * Set the current clipboard
     */
    public static void setClipboardText(SecretSafe app, CharSequence value) {
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard != null) {
            ClipData clip = ClipData.newPlainText("Stored by SecretSafe", value);
            clipBoard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns the current clipboard as a CharSequence.
     * @return clipboard
     */
    public static CharSequence getClipboardText(SecretSafe app) {
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns "" rather than null when there is no clipboard service.
        if (clipBoard == null) {
            return "";
        }
        return clipBoard.getText();
    }

    /**
     * Removing data from clipboard. This can be called at any time.
     */
    public static void clearClipboard(SecretSafe app) {
        // Neither resets the dirty flag nor cancels a pending timed clear, which still runs and
        // shows its toast later.
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard != null) {
            ClipData clip = ClipData.newPlainText("Overwritten by SecretSafe", "");
            clipBoard.setPrimaryClip(clip);
        }
    }

    /**
     * Yes, there is a new constructor for AlertDialog
     *
     * @param activity current activity.
     * @return builder for new AlertDialog
     */
    public static AlertDialog.Builder createAlertDialog(final Activity activity, int theme) {
        // This two-argument constructor exists only from API 11, hence the separate class.
        return new AlertDialog.Builder(activity, theme);
    }

}

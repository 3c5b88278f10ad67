package com.dalletra.secretsafelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.SecretSafe;

/**
 * This class wraps the type "ClipboardManager".
 * The old version is android.text.ClipboardManager, the new version
 * (import android.content.ClipboardManager) exists API 11 or newer.
 */
public class CodeBefore11 {
    /**
     * Only read and written on the thread whose Looper runs the Handler task.
     */
    private static long clipboardClear = 0;

    /**
     * Store clipboard and use constants for time-out and overwriting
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
        clipBoard.setText(value);
        app.setClipboardDirty(true);
        if (iMessageResource != -1) {
            String msg = app.getResources().getString(iMessageResource);
            Toast.makeText(app, String.format(msg, SecretSafe.CLIPBOARD_TIMEOUT), Toast.LENGTH_LONG).show();
        }
        // Deadline in milliseconds. A newer copy moves it, so an older task that runs before it
        // does nothing.
        clipboardClear = System.currentTimeMillis() + SecretSafe.CLIPBOARD_TIMEOUT * 1000;
        Handler handler = new Handler();
        final Runnable updateTimeTask = new Runnable() {
            public void run() {
                if (clipboardClear > 0 && System.currentTimeMillis() >= clipboardClear) {
                    if (SecretSafe.CLIPBOARD_OVERWRITE) {
                        /*  If long clipboard data has been used, the overwriting with the same length
                            is not guaranteed to successfully store the next clip.
                            This makes everything extremely flaky!! */
                        for (int i = 20; i > 0; i--) {
                            // Writes "20" down to "1" with 10 ms pauses, about 200 ms in all. The
                            // clipboard is left holding "1".
                            clipBoard.setText(Integer.toString(i));
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // What can we do?
                            }
                        }
                    } else {
                        clipBoard.setText("");
                        // If the empty text did not take, a single space replaces it.
                        if (clipBoard.getText() != null && clipBoard.getText().length() > 0) {
                            /*  If the clipboard is still not empty, overwrite it with a blank. */
                            clipBoard.setText(" ");
                        }
                    }
                    // Reset before the toast so that the flag is cleared even on the Samsung path.
                    app.setClipboardDirty(false);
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
        // Posted 5 s after the deadline so the deadline check in run() passes.
        handler.postDelayed(updateTimeTask, SecretSafe.CLIPBOARD_TIMEOUT * 1000 + 5000);
    }


    /**
     * Set the current clipboard
     */
    public static void setClipboardText(SecretSafe app, CharSequence value) {
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard != null) {
            clipBoard.setText(value);
        }
    }

    /**
     * Get the current clipboard
     */
    public static CharSequence getClipboardText(SecretSafe app) {
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard == null) {
            return "";
        }
        return clipBoard.getText();
    }

    /**
     * Removing data from clipboard. This can be called at any time.
     */
    public static void clearClipboard(SecretSafe app) {
        final ClipboardManager clipBoard =
                (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipBoard != null) {
            // Neither resets the dirty flag nor cancels a pending timed clear.
            clipBoard.setText("");
        }
    }

    /**
     * Create a dialog builder with the default theme.
     * @param activity current activity.
     * @return builder for new AlertDialog
     */
    public static AlertDialog.Builder createAlertDialog(final Activity activity) {
        // Unlike CodeAfter11, this builder takes no theme argument.
        return new AlertDialog.Builder(activity);
    }
}

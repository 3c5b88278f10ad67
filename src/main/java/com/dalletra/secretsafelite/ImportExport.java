/*
 * Exports the vault's secrets to a plain-text or password-protected zip backup, imports such
 * backups after a preview and confirmation, deletes backup files and clears the database. Buttons
 * open file-chooser activities under request codes 1 to 4, and onActivityResult either runs a
 * plain export or import at once or first asks for a password. Encrypted export, encrypted import
 * and the final CSV import run on background threads. Each thread stores its outcome in the shared
 * fields result or importStats and posts a callback through a Handler, which updates the status
 * text and shows numbered managed dialogs. Import takes two steps: parseCsvBackup previews the
 * text and keeps it in pendingCsv, and only confirming dialog 5 imports it. When a chosen export
 * file cannot be created, a document picked through the Storage Access Framework (safUri) becomes
 * the target.
 */
package com.dalletra.secretsafelite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.secret.FileIO;

import app.util.UiHelper;
import app.util.SessionTimer;

import app.vault.BackupResult;
import app.vault.ImportStats;
import app.vault.TextUtil;

import com.dalletra.secretsafelite.filedialog.FileDeleteDialog;
import com.dalletra.secretsafelite.filedialog.FileOpenDialog;
import com.dalletra.secretsafelite.filedialog.FileSelectDialog;
import com.dalletra.secretsafelite.filedialog.FileIconHelper;
import com.dalletra.secretsafelite.persistence.CustomFileProvider;
import com.dalletra.secretsafelite.ui.ErrorHandler;

import java.io.File;
import java.io.IOException;

public class ImportExport extends Activity {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "secretsafelite.UI";

    /**
     * Application object, set in onCreate; every export, import, preview, reset and item count
     * goes through it.
     */
    private SecretSafe secretSafe;
    private TextView statusText;
    private TextView introLabel;
    /**
     * Target of the current export, set by selectBackupFile. Its path also appears in messages,
     * and its extension picks the MIME type, even when the data goes to safUri.
     */
    private File backupFile;
    /**
     * Source read by importPlainBackup and importEncrypted: a picked file, the path of a file:
     * URI, or a temporary copy of a content URI.
     */
    private File importFile;
    /**
     * Set only when a content URI was copied to a temporary file, so describeSourcePath names the
     * URI rather than the temp path.
     */
    private Uri    sourceUri;
    /**
     * Document created through ACTION_CREATE_DOCUMENT (request 12). While non-null, both export
     * paths write to it instead of backupFile. selectBackupFile clears it.
     */
    private Uri    safUri;
    /**
     * CSV text most recently previewed by parseCsvBackup; confirming dialog 5 imports exactly this
     * text.
     */
    private String pendingCsv;
    /**
     * True once an EXTRA_URI_TO_SYNC_FROM import has started in this instance. It prevents a
     * second import on a later onStart and makes finishWithResult report RESULT_OK.
     */
    private boolean fromExternalSync;
    /**
     * Written by background threads and by UI code, read by the completion callbacks and by
     * onCreateDialog for ids 5 and 6, which return no dialog while it is null.
     */
    private BackupResult result;

    /** Counts from the last successful CSV import; read by onCsvImportDone(). */
    private ImportStats importStats;
    /**
     * Non-null while a background job runs. startEncryptedExport ignores calls during that time,
     * and onConfigurationChanged does not restart the activity.
     */
    private ProgressDialog progressDialog;
    /**
     * Last seen orientation, set in onStart and compared in onConfigurationChanged.
     */
    private int orientation;

    /**
     * Like the other click handlers, this one first touches the session timer so activity on this
     * screen restarts the lock timeout. Reset only opens confirmation dialog 7; the data is
     * cleared only when Yes is chosen.
     */
    private void onResetClicked(Activity act, View v) {
        SessionTimer.touch(act);
        showDialog(7);
    }

    private void onExportTxtClicked(Activity act, View v) {
        SessionTimer.touch(act);
        chooseTxtForExport();
    }

    private void onExportAesClicked(Activity act, View v) {
        SessionTimer.touch(act);
        chooseZipForExport();
    }

    private void onImportTxtClicked(Activity act, View v) {
        SessionTimer.touch(act);
        chooseTxtForImport();
    }

    private void onImportAesClicked(Activity act, View v) {
        SessionTimer.touch(act);
        chooseZipForImport();
    }

    private void onDeleteAesClicked(Activity act, View v) {
        SessionTimer.touch(act);
        openZipDeleter();
    }

    private void onDeleteTxtClicked(Activity act, View v) {
        SessionTimer.touch(act);
        openTxtDeleter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the window and the
        // inflated layout pick it up.
        UiHelper.applyTheme(this, true);
        super.onCreate(savedInstanceState);
        // A locked session ends here, before any widget or listener is set up.
        if (SessionTimer.finishIfLocked(this)) return;
        UiHelper.setHomeUpEnabled(this, true);
        secretSafe = (SecretSafe) this.getApplication();
        FileIconHelper.init(getResources());

        setContentView(R.layout.backup_window);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        UiHelper.secureWindow(this);

        // Initialise widgets
        introLabel = findViewById(R.id.backup_label_intro);
        TextView introLabelPath = findViewById(R.id.backup_label_intro_path);
        // The intro label shows the current item count, and resetDatabase and the import callbacks
        // rebuild it the same way.
        introLabel.setText(buildIntroText());
        introLabelPath.setText(secretSafe.getBackupPath());

        Button btnBackupPlain    = findViewById(R.id.control_backup_export_sdcard);
        Button btnBackupAes      = findViewById(R.id.control_backup_export_sdcard_aes);
        Button btnRestorePlain   = findViewById(R.id.control_backup_import_sdcard);
        Button btnRestoreAes     = findViewById(R.id.control_backup_import_sdcard_aes);
        Button btnReset          = findViewById(R.id.control_backup_clear_db);
        Button btnDeletePlain    = findViewById(R.id.control_backup_clear_backup_txt);
        Button btnDeleteAes      = findViewById(R.id.control_backup_clear_backup_aes);
        statusText               = findViewById(R.id.control_backup_text);

        // Each listener passes this activity to its handler, which touches the session timer
        // before acting.
        btnBackupPlain.setOnClickListener((View v) -> onExportTxtClicked(this, v));
        btnBackupAes.setOnClickListener((View v) -> onExportAesClicked(this, v));
        btnRestorePlain.setOnClickListener((View v) -> onImportTxtClicked(this, v));
        btnRestoreAes.setOnClickListener((View v) -> onImportAesClicked(this, v));
        btnReset.setOnClickListener((View v) -> onResetClicked(this, v));
        btnDeletePlain.setOnClickListener((View v) -> onDeleteTxtClicked(this, v));
        btnDeleteAes.setOnClickListener((View v) -> onDeleteAesClicked(this, v));
    }

    /** Builds the intro text with a live item count. Strips newlines in landscape. */
    private String buildIntroText() {
        // The string resource is a format with one argument, the item count. In landscape each
        // newline becomes a space, so the text runs on as one paragraph.
        String intro = getResources().getString(R.string.backup_label_intro);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intro = intro.replace('\n', ' ');
        }
        return String.format(intro, secretSafe.getItemCount());
    }

    /**
     * Two-button prompt whose OK and Cancel callbacks are supplied by the caller; the permission
     * request is its only user here.
     */
    private void showYesNoDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, yesListener)
                .setNegativeButton(R.string.button_cancel, noListener).create().show();
    }

    /**
     * Returns without asking below Marshmallow, where permissions are granted at install, and also
     * whenever UiHelper reports Tiramisu or later. Otherwise, if storage permission is missing and
     * the system suggests no rationale, an explanation dialog comes first: OK requests the
     * permission and Cancel closes the screen. When a rationale is suggested, the request is made
     * directly. Request code 123 is matched in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (! UiHelper.atLeastMarshmallow) {
            return;
        }
        if (UiHelper.atLeastTiramisu) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // first request
                showYesNoDialog(
                        getResources().getString(R.string.backup_allow_storage),
                        (dialog, button) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123),
                        (dialog, button) -> ImportExport.this.finish());
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            }
        }
    }

    // called by android, if the Permission Dialog is finished with "Yes/No"
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // An empty grantResults array counts as a denial. A denial only shows a toast; the
            // screen stays open.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "ImportExport.onRequestPermissionsResult NOT GRANTED");
                Toast.makeText(this, getResources().getString(R.string.backup_allow_storage_not_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are cached by id after their first creation. The handlers call
        // removeDialog so that the next showDialog rebuilds the dialog with the current result
        // message or backupFile name.
        switch (id) {
            case 0:
                // export password input
                return buildPasswordExportDialog(null);

            case 1:
                // import password input
                return buildPasswordImportDialog(null);

            // Shown by startEncryptedExport when the password has fewer than 8 characters, with
            // the too-short notice placed above the usual export text.
            case 2:
                // export password to short
                return buildPasswordExportDialog(getResources().getString(R.string.alert_password_to_short));

            // Yes exports the held password without repeating the ASCII check; No drops it and
            // reopens the empty prompt 0.
            case 3:
                // shown after export password input, if the password needs a charset warning
                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_warning_title)
                        .setMessage(R.string.alert_password_charset)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> onCharsetAccepted(ImportExport.this, dialog, which))
                        .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> onCharsetRetry(ImportExport.this, dialog, which))
                        .create();

            // Shown again after importEncrypted returns status 2, which it sets for read error
            // code 14.
            case 4:
                // import password zip input
                return buildPasswordImportDialog(getResources().getString(R.string.alert_backup_from_sdcard_aes_pwd));

            // The preview message is followed by a confirmation question, and Yes starts
            // startCsvImport with pendingCsv.
            case 5:
                // restore Yes/No
                return result == null ? null : buildConfirmDialog((result.getMessage() + "\n\n") + getResources().getString(R.string.alert_sync_confirm), 5);
            case 6:
                // information only, nothing to confirm
                return result == null ? null : buildInfoDialog(result.getMessage(), 6);

            case 7:
                // confirm resetting the database
                return buildConfirmDialog(getResources().getString(R.string.alert_reset_text), 7);

            // The file is formatted with its toString, which is its path.
            case 8:
                // alert: yes/no for sending backup file
                return buildConfirmDialog(String.format(getResources().getString(R.string.alert_send_now), backupFile), 8);

            case 9:
                return buildErrorDialog(getResources().getString(R.string.alert_no_send), 9);

            // The chosen export file could not be created. From KitKat on, OK opens the system
            // document creator; on older versions OK only closes the dialog.
            case 10:
                if (UiHelper.atLeastKitKat)
                {
                    return buildOkDialog(getResources().getString(R.string.alert_backup_cannot_write_saf, ("\"" + backupFile + "\"")),
                            (dialog, which) -> onSafSaveConfirmed(ImportExport.this, dialog, which));
                }
                else
                {
                    return buildOkDialog(getResources().getString(R.string.alert_backup_cannot_write, ("\"" + backupFile + "\"")),
                            (dialog, which) -> onSafSaveDismissed(ImportExport.this, dialog, which));
                }

            default:
                return null;
        }
    }

    /**
     * Drops the held password and starts over with a fresh export prompt.
     */
    private void onCharsetRetry(Activity act, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        pendingPassword = null;
        showDialog(0);
    }

    private void onSafSaveConfirmed(Activity act, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        act.removeDialog(10);
        createDocumentWithSaf();
    }

    /**
     * The held password is cleared before the export starts. checkAscii is false, so only the
     * length and encoding checks apply again.
     */
    private void onCharsetAccepted(Activity act, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        CharSequence pwd = pendingPassword;
        pendingPassword = null;
        startEncryptedExport(pwd, false);
    }

    private void onSafSaveDismissed(Activity act, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        act.removeDialog(10);
    }

    private void showExportPasswordDialog() {
        showDialog(0);
    }

    /**
     * An optional notice is placed above the standard export text; for id 2 the label reads
     * notice, blank line, export text. The field starts empty and masked. The checkbox switches
     * both the input type and the transformation, so the characters are shown plainly or hidden as
     * dots.
     */
    private Dialog buildPasswordExportDialog(String infotext) {
        if (infotext != null) {
            infotext += "\n\n" + getResources().getString(R.string.alert_password_export_text);
        } else {
            infotext = getResources().getString(R.string.alert_password_export_text);
        }

        View v = LayoutInflater.from(this).inflate(R.layout.password_export_input_dialog, null);
        EditText password = v.findViewById(R.id.password);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            password.setAutofillHints("password");
        }
        password.setText("");

        TextView passwordLabel = v.findViewById(R.id.password_label);
        passwordLabel.setText(infotext);
        CheckBox showPassword = v.findViewById(R.id.show_checkbox);

        showPassword.setOnClickListener((View v1) -> {
            if (showPassword.isChecked()) {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                password.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            } else {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // The same builder serves ids 0 and 2; only the label differs.
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_password_export_title)
                .setView(v)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, whichButton) -> onExportPasswordConfirmed(ImportExport.this, password, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel, (dialog, whichButton) -> onExportPasswordCancelled(ImportExport.this, password, dialog, whichButton))
                .create();
    }

    /**
     * checkAscii is true here, so a password with non-ASCII characters is held for warning dialog
     * 3 instead of being used at once. The field is emptied only after the password has been
     * handed over.
     */
    private void onExportPasswordConfirmed(Activity act, EditText password, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        UiHelper.hideKeyboard(act, password);
        startEncryptedExport(password.getText(), true);
        password.setText("");
        dialog.dismiss();
    }

    private void onExportPasswordCancelled(Activity act, EditText password, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        password.setText("");
        dialog.dismiss();
    }

    private void showImportPasswordDialog() {
        showDialog(1);
    }

    /**
     * Same layout and label rule as the export prompt, but the checkbox changes only the input
     * type. Ids 1 and 4 use it.
     */
    private Dialog buildPasswordImportDialog(String infotext) {
        if (infotext != null) {
            infotext += "\n\n" + getResources().getString(R.string.alert_password_import_text);
        } else {
            infotext = getResources().getString(R.string.alert_password_import_text);
        }

        View v = LayoutInflater.from(this).inflate(R.layout.password_import_input_dialog, null);
        EditText password = v.findViewById(R.id.password);
        password.setText("");

        TextView passwordLabel = v.findViewById(R.id.password_label);
        passwordLabel.setText(infotext);
        CheckBox showPassword = v.findViewById(R.id.show_checkbox);

        showPassword.setOnClickListener((View v1) -> {
            if (showPassword.isChecked()) {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_password_import_title)
                .setView(v)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, whichButton) -> onImportPasswordConfirmed(ImportExport.this, password, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel, (dialog, whichButton) -> onImportPasswordCancelled(ImportExport.this, password, dialog, whichButton))
                .create();
    }

    /**
     * The keyboard is hidden, then the password is handed to importEncryptedBackup before the
     * field is emptied.
     */
    private void onImportPasswordConfirmed(Activity act, EditText password, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        UiHelper.hideKeyboard(act, password);
        importEncryptedBackup(password.getText());
        password.setText("");
        dialog.dismiss();
    }

    private void onImportPasswordCancelled(Activity act, EditText password, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        password.setText("");
        dialog.dismiss();
    }

    /**
     * Kinds 5 and 8 get an info icon and an Information title. Kind 7 keeps the alert icon with a
     * Warning title, and any other kind gets the alert icon with a Confirm title. Both buttons
     * carry the kind, so one pair of handlers serves every confirmation.
     */
    private Dialog buildConfirmDialog(String translatedMessage, final int kind) {
        int icon = android.R.drawable.ic_dialog_alert;
        int title = R.string.alert_confirm_title;
        if (kind == 8 || kind == 5) {
            icon = android.R.drawable.ic_dialog_info;
            title = R.string.alert_information_title;
        } else if (kind == 7) {
            title = R.string.alert_warning_title;
        }
        return new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(translatedMessage)
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, whichButton) -> onConfirmClicked(ImportExport.this, kind, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_no, (dialog, whichButton) -> onConfirmDeclined(ImportExport.this, kind, dialog, whichButton))
                .create();
    }

    /**
     * Each known kind first removes its cached dialog, then acts. Kind 5 imports only if a
     * previewed text is held, kind 8 shares the last export and kind 7 clears the database. Any
     * other kind does nothing.
     */
    private void onConfirmClicked(Activity act, int kind, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        switch (kind) {
            case 5 -> {
                act.removeDialog(kind);
                if (pendingCsv != null) {
                    startCsvImport(pendingCsv);
                }
            }
            case 8 -> {
                act.removeDialog(kind);
                shareBackupFile();
            }
            case 7 -> {
                act.removeDialog(kind);
                resetDatabase();
            }
            default -> {
            }
        }
    }

    /**
     * Needs only the activity, so it is static; it drops the cached dialog so the next
     * confirmation is rebuilt.
     */
    private static void onConfirmDeclined(Activity act, int kind, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(act);
        act.removeDialog(kind);
    }

    private void shareBackupFile() {
        // Nothing is shared if no export target was chosen or neither the file nor a picked
        // document exists.
        if (backupFile == null || (!backupFile.exists() && safUri == null)) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        Uri uriForFile;
        if (UiHelper.atLeastNougat) {
            uriForFile = safUri;
            if (uriForFile == null) {
                try {
                    uriForFile = CustomFileProvider.uriForFile(secretSafe, backupFile);
                } catch (Exception ex) {
                    // A failure to build the provider URI opens the error screen and sends
                    // nothing.
                    ErrorHandler.showErrorActivity(getApplication(), "Cannot use SHARE/SEND function for " + backupFile, ex);
                    return;
                }
            }
        } else {
            uriForFile = Uri.parse("file://" + backupFile.getAbsolutePath());
        }
        sendIntent.setDataAndType(uriForFile, backupFile.getName().endsWith(".zip") ? "application/zip" : "text/plain");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            showDialog(9);
        }
    }

    /**
     * Error message with a single OK button that removes the cached dialog of this kind.
     */
    private Dialog buildErrorDialog(String message, final int kind) {
        return buildOkDialog(message, (dialog, which) -> onErrorDismissed(ImportExport.this, kind, dialog, which));
    }

    /**
     * Info message used for dialog 6, the preview with nothing to import; OK only removes the
     * cached dialog.
     */
    private Dialog buildInfoDialog(String message, final int kind) {
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_information_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> onInfoDismissed(ImportExport.this, kind, dialog, which))
                .create();
    }

    private void onInfoDismissed(Activity act, int kind, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        act.removeDialog(kind);
    }

    private void onErrorDismissed(Activity act, int kind, DialogInterface dialog, int which) {
        SessionTimer.touch(act);
        act.removeDialog(kind);
    }

    /**
     * Shared single-button alert. The caller decides what OK does, for example opening the
     * document creator for dialog 10.
     */
    private Dialog buildOkDialog(String message, DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_ok, onClickListener)
                .create();
    }

    /**
     * Opens the file-open chooser in the remembered backup directory, filtered to zip backups. The
     * pattern here is unanchored, while the export choosers use anchors. The chosen path comes
     * back under request code 2.
     */
    private void chooseZipForImport() {
        statusText.setText("");
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileOpenDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // backup[0-9a-zA-Z\-_]*.zip
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.zip");
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.zip");
        // now we request a file
        startActivityForResult(browseIntent, 2);

    }

    /**
     * The delete chooser runs without a result, so nothing on this screen changes afterwards.
     */
    private void openZipDeleter() {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileDeleteDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // backup[0-9a-zA-Z\-_]*.zip
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.zip");
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.zip");
        // now we delete a file
        startActivity(browseIntent);
    }

    /**
     * Text-backup counterpart of chooseZipForImport; its result arrives as request code 1.
     */
    private void chooseTxtForImport() {
        statusText.setText("");
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileOpenDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // backup[0-9a-zA-Z\-_]*.txt
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.txt");
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.txt");
        // now we request a file
        startActivityForResult(browseIntent, 1);
    }

    private void openTxtDeleter() {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileDeleteDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // backup[0-9a-zA-Z\-_]*.txt
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "backup[0-9a-zA-Z\\-_]*.txt");
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup*.txt");
        // now we delete a file
        startActivity(browseIntent);
    }

    /**
     * Offers a default name such as backup-<stamp>.zip, built from the current time. The chosen or
     * typed name comes back as request code 4.
     */
    private void chooseZipForExport() {
        statusText.setText("");
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileSelectDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // ^backup[0-9a-zA-Z\-_]*.zip$
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "^backup[0-9a-zA-Z\\-_]*.zip$");
        // Take a timestamp
        long currentTime = System.currentTimeMillis();
        String fileStamp = TextUtil.formatFileStamp(currentTime);
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup-" + fileStamp + ".zip");
        // now we request a file
        startActivityForResult(browseIntent, 4);
    }

    /**
     * Text counterpart of chooseZipForExport; its result arrives under request code 3.
     */
    private void chooseTxtForExport() {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setClass(this, FileSelectDialog.class);
        browseIntent.putExtra("EXTRA_INITIAL_DIR", secretSafe.getBackupPath());
        // ^backup[0-9a-zA-Z\-_]*.txt$
        browseIntent.putExtra("EXTRA_FILE_NAME_PATTERN", "^backup[0-9a-zA-Z\\-_]*.txt$");
        // Take a timestamp
        long currentTime = System.currentTimeMillis();
        String fileStamp = TextUtil.formatFileStamp(currentTime);
        browseIntent.putExtra("EXTRA_DEFAULT_FILE_NAME", "backup-" + fileStamp + ".txt");
        // now we request a file
        startActivityForResult(browseIntent, 3);
    }

    /**
     * Runs only after dialog 7 is confirmed. The intro label is rebuilt afterwards so its count
     * matches the cleared store.
     */
    private void resetDatabase() {
        statusText.setText("");
        secretSafe.clearAllItems();
        statusText.setText(R.string.alert_reset_success);
        introLabel.setText(buildIntroText());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "ImportExport.onActivityResult " + requestCode + " " + resultCode + " " + data);
        if (resultCode == RESULT_CANCELED)
        {
            return;
        }
        switch (requestCode) {
            case 3:
                // result of FileSelectDialog( ^backup[0-9a-zA-Z\-_]*.txt$ ) is in data.
                String txtFileName = data.getStringExtra("result");
                // If the selected file can be created, the plain export runs immediately.
                // Otherwise dialog 10 explains the failure and may offer the document creator.
                if (selectBackupFile(txtFileName)) {
                    // auto export in plain text format to selected file
                    exportPlainBackup();
                } else {
                    showDialog(10);
                }
                break;

            case 4:
                // result of FileSelectDialog( ^backup[0-9a-zA-Z\-_]*.zip$ ) is in data.
                String zipFileName = data.getStringExtra("result");
                if (selectBackupFile(zipFileName)) {
                    // auto export in AES zip format to selected file
                    showExportPasswordDialog();
                } else {
                    showDialog(10);
                }
                break;

            case 1:
                // result of FileOpenDialog( backup[0-9a-zA-Z\-_]*.txt ) is in data.
                setImportFile(data.getStringExtra("result"));
                importPlainBackup();
                break;

            case 2:
                // result of FileOpenDialog( backup[0-9a-zA-Z\-_]*.zip ) is in data.
                setImportFile(data.getStringExtra("result"));
                // A zip needs its password before it can be read, so only the prompt is shown
                // here.
                showImportPasswordDialog();
                break;

            // backupFile still holds the name whose creation failed. Its directory is remembered,
            // and its extension decides between the plain and the encrypted export into the new
            // document.
            case 12:
                // request to save = SAF backup
                safUri = data.getData();
                secretSafe.saveBackupPath(backupFile.getParentFile());
                if (backupFile.getName().endsWith(".txt")) {
                    exportPlainBackup();
                } else {
                    showExportPasswordDialog();
                }
                break;
        }
    }

    /**
     * Only a file that could be created becomes the remembered backup directory; backupFile is
     * replaced even on failure so dialog 10 can name it. A document picked earlier is forgotten.
     */
    private boolean selectBackupFile(String filename) {
        safUri = null;
        backupFile = new File(filename);
        // The file's directory becomes the remembered backup path only after the file could be
        // created.
        if (FileIO.createFile(backupFile, true)) {
            secretSafe.saveBackupPath(backupFile.getParentFile());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the export thread. It collects the secrets as text and stores them as entry
     * backup.txt of a password-protected zip, in safUri when set or else in backupFile. It then
     * closes the progress dialog and returns status 0 with the item count, or status 3 with the
     * error code.
     */
    private BackupResult exportEncrypted(byte[] pwd) {
        StringBuilder backupText = new StringBuilder();
        int items = secretSafe.exportSecrets(backupText);
        int err;
        if (safUri != null) {
            err = FileIO.storeEncryptedZipToUri(backupText.toString(), getContentResolver(), safUri, "backup.txt", pwd);
        } else if (backupFile != null) {
            err = FileIO.storeEncryptedZipToFile(backupText.toString(), backupFile, "backup.txt", pwd);
        } else {
            String fmtStr = getResources().getString(R.string.alert_backup_to_sdcard_err);
            return new BackupResult(3, String.format(fmtStr, "null file", "-1"), null);
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (err == 0) {
            String fmtStr = getResources().getString(R.string.alert_backup_to_sdcard_aes);
            return new BackupResult(0, String.format(fmtStr, items, backupFile), null);
        } else {
            String fmtStr = getResources().getString(R.string.alert_backup_to_sdcard_err);
            return new BackupResult(3, String.format(fmtStr, backupFile, Integer.toString(err)), null);
        }
    }

    /**
     * Runs on the UI thread. The text becomes bytes in the platform default charset and goes to
     * safUri if set, else to backupFile. Success shows the item count and offers sharing through
     * dialog 8; failure shows the numeric error code in the status line.
     */
    private void exportPlainBackup() {
        int err;
        statusText.setText("");
        StringBuilder backupText = new StringBuilder();
        int items = secretSafe.exportSecrets(backupText);
        byte[] content = backupText.toString().getBytes();
        if (safUri != null) {
            err = FileIO.saveContentToUri(safUri, getContentResolver(), content);
        } else {
            err = FileIO.saveContentToFile(backupFile, content);
        }
        if (err == 0) {
            String fmtStr = getResources().getString(R.string.alert_backup_to_sdcard);
            statusText.setText(String.format(fmtStr, items, backupFile));
            showDialog(8);
        } else {
            String fmtStr = getResources().getString(R.string.alert_backup_to_sdcard_err);
            statusText.setText(String.format(fmtStr, backupFile, Integer.toString(err)));
        }
    }

    /**
     * Records a picked import file and forgets any earlier content URI, so messages show this
     * path; its directory becomes the remembered backup path.
     */
    private void setImportFile(String backupFileName) {
        importFile = new File(backupFileName);
        sourceUri = null;
        secretSafe.saveBackupPath(importFile.getParentFile());
    }

    /**
     * Takes only the path part of a file: URI. sourceUri and the remembered directory stay
     * unchanged.
     */
    private void setImportFileFromUri(Uri uri) {
        // Uri: file:///storage/emulated/0/....
        importFile = new File(uri.getPath());
    }

    /**
     * Does nothing without a source. The file is read and previewed: status 1 (nothing to import)
     * shows info dialog 6, status 0 asks for confirmation with dialog 5, and status 3 leaves only
     * the status text. A read error is reported by the name FileIO.errorName gives it.
     */
    private void importPlainBackup() {
        if (importFile == null) {
            return;
        }
        int err;
        StringBuilder backupText = new StringBuilder();
        err = FileIO.readContent(importFile, backupText);
        if (err == 0) {
            result = parseCsvBackup(backupText.toString());
            statusText.setText(result.getMessage());
            if (result.getIntroText() != null) {
                introLabel.setText(result.getIntroText());
            }
            if (result.getStatus() == 1) {
                showDialog(6);
            } else if (result.getStatus() == 0) {
                showDialog(5);
            }
        } else {
            String fmtStr = getResources().getString(R.string.alert_backup_from_sdcard_err);
            statusText.setText(String.format(fmtStr, importFile, FileIO.errorName(err)));
        }
    }

    private void importEncryptedBackup(CharSequence password) {
        if (importFile == null) {
            return;
        }
        statusText.setText("");
        // An empty import password reopens the prompt once the button has closed it; any length
        // of 1 or more is passed on.
        if (password.length() < 1) {
            statusText.post(() -> showDialog(1));
            return;
        }
        // encodeBytes returning null is treated as a password it cannot encode, and no import
        // starts.
        byte[] pwd = TextUtil.encodeBytes(password);
        if (pwd == null) {
            statusText.setText(R.string.alert_password_characters);
            return;
        }
        statusText.setText(R.string.alert_sync_from_sdcard_aes_started);
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.alert_sync_from_sdcard_aes_started), true);
        // The Handler is created on the UI thread, so onImportDone runs there after the worker
        // thread posts it.
        final Handler handler = new Handler();
        final Runnable r = () -> onImportDone();
        new Thread() {
            public void run() {
                result = importEncrypted(pwd);
                handler.post(r);
            }
        }.start();
    }

    /**
     * Starts a password-specific export (AES-zip), which provides a notification, once background thread finished
     */
    private void startEncryptedExport(CharSequence password, boolean checkAscii) {
        if (progressDialog != null) {
            return;
        }
        statusText.setText("");
        if (password.length() < 8) {
            showDialog(2);
            return;
        }
        if (checkAscii && TextUtil.containsNonAscii(password)) {
            pendingPassword = password;
            showDialog(3);
            return;
        }
        byte[] pwd = TextUtil.encodeBytes(password);
        if (pwd == null) {
            statusText.setText(R.string.alert_password_characters);
            return;
        }
        statusText.setText(R.string.alert_backup_to_sdcard_aes_started);
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.alert_backup_progress_export_aes), true);
        final Handler handler = new Handler();
        final Runnable r = () -> onExportDone();
        new Thread() {
            public void run() {
                result = exportEncrypted(pwd);
                handler.post(r);
            }
        }.start();
    }

    /** Display status of the last export and offer to share the backup file. */
    private void onExportDone() {
        statusText.setText(result.getMessage());
        if (result.getIntroText() != null) {
            introLabel.setText(result.getIntroText());
        }
        if (result.getStatus() == 0) {
            showDialog(8);
        }
    }

    /**
     * Shows the result of the encrypted import, once the background thread finished.
     */
    private void onImportDone() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (result.getStatus() == 2) {
            statusText.setText("");
            showDialog(4);
            return;
        }
        statusText.setText(result.getMessage());
        if (result.getIntroText() != null) {
            introLabel.setText(result.getIntroText());
        }
        if (result.getStatus() == 1) {
            statusText.setText(result.getMessage());
            showDialog(6);
        } else if (result.getStatus() == 0) {
            statusText.setText(result.getMessage());
            showDialog(5);
        }
    }

    /**
     * Runs on the import thread. A missing source gives status 3 marked ARGUMENT NULL, and read
     * error 14 gives status 2, which triggers the password prompt again. Any other error gives
     * status 3. Successful reads return the CSV preview, whose status is 0, 1 or 3.
     */
    private BackupResult importEncrypted(byte[] pwd) {
        int err;
        if (importFile == null) {
            String fmtStr = getResources().getString(R.string.alert_backup_from_sdcard_err);
            return new BackupResult(3, String.format(fmtStr, describeSourcePath(), "ARGUMENT NULL"), null);
        }
        StringBuilder backupText = new StringBuilder();
        err = FileIO.readEncryptedZip(backupText, importFile, "backup.txt", pwd);
        if (err == 0) {
            return parseCsvBackup(backupText.toString());
        }
        if (err == 14) {
            return new BackupResult(2, null, null);
        }
        String fmtStr = getResources().getString(R.string.alert_backup_from_sdcard_err);
        return new BackupResult(3, String.format(fmtStr, describeSourcePath(), FileIO.errorName(err)), null);
    }

    /**
     * A file: URI is read in place. Any other scheme is first copied to a temporary file, because
     * the readers here take a File.
     */
    private void importFromUri(Uri uri) {
        // Example Uri: content://dummyprovider/dummypath/or/dummy
        // 		backup.txt without password or backup.zip with password
        if (uri.toString().startsWith("file:")) {
            setImportFileFromUri(uri);
        } else {
            copyUriToTempFile(uri);
        }
    }

    /**
     * The temporary file gets the prefix import and the suffix .zip whatever the content. If the
     * copy fails, the file is deleted and importFile and sourceUri keep their earlier values. On
     * success, sourceUri makes messages name the URI.
     */
    private void copyUriToTempFile(Uri uri) {
        ContentResolver cres = getContentResolver();
        if (cres == null) {
            return;
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile("import", ".zip");
        } catch (IOException e) {
            Log.e(TAG, "Cannot open uri " + uri, e);
        }
        if (tempFile == null) {
            return;
        }
        int error = FileIO.copyUriToFile(uri, cres, tempFile);
        if (error == 0) {
            importFile = tempFile;
            sourceUri = uri;
        } else {
            try {
                tempFile.delete();
            } catch (Exception ex) {
                Log.w(TAG, "Cannot delete temp file " + tempFile, ex);
            }
        }
    }

    /** Imports the confirmed CSV text in a background thread and shows the counts afterwards. */
    private void startCsvImport(CharSequence text) {
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.alert_sync_from_sdcard_database_add), true);
        final Handler handler = new Handler();
        final Runnable r = this::onCsvImportDone;
        new Thread() {
            public void run() {
                try {
                    importStats = secretSafe.importSecrets(text.toString());
                } catch (Exception ex) {
                    Log.e(TAG, "importSecretsFromCsvStep2 failed", ex);
                    String fmtStr = getResources().getString(R.string.alert_backup_import_err);
                    importStats = null;
                    result = new BackupResult(3,
                            String.format(fmtStr, ex.getMessage()), null);
                }
                handler.post(r);
            }
        }.start();
    }

    /**
     * A cancelled import adds the maximum-items note, formatted with 8. With nothing added, only
     * that note is shown. Otherwise the counts come first, for example added 3, updated 1, skipped
     * 0, followed by a blank line and the note. The new result rebuilds the intro so the label
     * shows the new item count.
     */
    private void onCsvImportDone() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // the import failed: show the error built by the background thread
        if (importStats == null) {
            statusText.setText(result.getMessage());
            return;
        }

        String detail;
        if (importStats.cancelled) {
            if (importStats.added == 0) {
                detail = String.format(
                        getResources().getString(R.string.alert_max_items_reached),
                        8);
            } else {
                String imported = String.format(
                        getResources().getString(R.string.alert_sync_import),
                        importStats.added, importStats.updated, importStats.skipped);
                String capNote = String.format(
                        getResources().getString(R.string.alert_max_items_reached),
                        8);
                detail = imported + "\n\n" + capNote;
            }
        } else {
            detail = String.format(getResources().getString(R.string.alert_sync_import),
                    importStats.added, importStats.updated, importStats.skipped);
        }
        result = new BackupResult(0, detail, buildIntroText());
        statusText.setText(result.getMessage());
        if (result.getIntroText() != null) {
            introLabel.setText(result.getIntroText());
        }

        // After a sync from an external URI, forget the imported source.
        if (fromExternalSync) {
            sourceUri = null;
            importFile = null;
        }
    }

    /** Inspects a CSV backup text and returns a human-readable preview of what an import would do. */
    private BackupResult parseCsvBackup(CharSequence text) {
        pendingCsv = text.toString();
        ImportStats stats;
        try {
            stats = secretSafe.previewImport(pendingCsv);
        } catch (Exception ex) {
            Log.e(TAG, "importSecretsFromCsvStep1 failed", ex);
            String fmtStr = getResources().getString(R.string.alert_backup_import_err);
            return new BackupResult(3,
                    String.format(fmtStr, ex.getMessage()), null);
        }

        if (stats.total() == 0) {
            // Nothing to import: just inform the user.
            String fmtStr = getResources().getString(R.string.alert_sync_status0);
            return new BackupResult(1,
                    String.format(fmtStr, describeSourcePath(), stats.count), null);
        }

        String fmtStr = getResources().getString(R.string.alert_sync_status);
        String detail = String.format(fmtStr, describeSourcePath(),
                stats.count, stats.added, stats.updated, stats.skipped);
        return new BackupResult(0, detail, null);
    }

    /** Shortened label (URI or file path) of the import source. */
    private String describeSourcePath() {
        String path = (sourceUri != null) ? sourceUri.toString() : importFile.getAbsolutePath();
        if (path.length() > 80) {
            path = path.substring(0, 70) + "..." + path.substring(path.length() - 10, path.length());
        }
        return path;
    }

    /** Restarts the activity on an orientation change, unless a progress dialog is shown. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (progressDialog == null) {
                finish();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, ImportExport.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Back goes through the same exit as the home button, so a sync caller gets its result.
     */
    @Override public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Only the sync path sets RESULT_OK; otherwise the default result is returned.
     */
    private void finishWithResult() {
        // Tell the caller on the sync path that data may have changed.
        if (fromExternalSync) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * MENU_HOME_ID is handled together with the action-bar home button in onOptionsItemSelected.
     */
    private static final int MENU_HOME_ID = 1;
    private static final int MENU_EXIT_ID = 2;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The exit item is the only one added here; the home button comes from setHomeUpEnabled in
        // onCreate.
        MenuItem exitItem = menu.add(0, MENU_EXIT_ID, 0, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit_holo);
        UiHelper.showAsActionAlways(exitItem, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection restarts the lock timeout, including exit.
        SessionTimer.touch(this);
        switch (item.getItemId()) {
            case MENU_HOME_ID:
            case android.R.id.home:
                finishWithResult();
                return true;
            case MENU_EXIT_ID:
                secretSafe.exitApp(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the session timeout each time the screen comes back to the foreground.
        SessionTimer.checkTimeout(this, secretSafe);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (SessionTimer.finishIfLocked(this)) return;
        orientation = getResources().getConfiguration().orientation;
        Uri syncUri = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // fromExternalSync stays true for the lifetime of the instance; it is read again by
            // onCsvImportDone and finishWithResult, and a later start does not import again.
            syncUri = (Uri)extras.get("EXTRA_URI_TO_SYNC_FROM");
        }
        if (syncUri != null && !fromExternalSync) {
            fromExternalSync = true;
            importFromUri(syncUri);
            // The password prompt opens right after the source is resolved. If the copy failed,
            // importFile may still be null, and importEncryptedBackup then does nothing.
            showDialog(1);
        }
        requestStoragePermission();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // SessionTimer keeps its last-action time across recreation through the saved state
        // bundle.
        SessionTimer.restoreLastAction(this, state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SessionTimer.saveLastAction(this, outState);
    }

    /**
     * Export password held between warning dialog 3 and its buttons; both buttons clear it.
     */
    private CharSequence pendingPassword;

    /**
     * Suggests the backupFile name and a MIME type from its extension. The created document
     * returns under request code 12. If no activity can handle the request, the failure is only
     * logged.
     */
    private void createDocumentWithSaf() {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(backupFile.getName().endsWith(".txt") ? "text/plain" : "application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, backupFile.getName());
        try {
            startActivityForResult(intent, 12);
        }
        catch (Exception ex){
            Log.w(TAG, "ImportExport.storeUsingSaf: startActivityForResult failed!", ex);
        }
    }
}

/*
 * Uses the file-open dialog to pick a file, then asks for confirmation and deletes it. A null
 * choice goes back through the parent's goBack, and a file that fails fileIsValid is ignored. On
 * success the deleted path is returned as INTENT_RESULT with RESULT_OK; a nonzero delete code
 * shows its error name and keeps the dialog open.
 */
package com.dalletra.secretsafelite.filedialog;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import app.secret.FileIO;

import com.dalletra.secretsafelite.R;

/**
 * Deletes a file whose name matches EXTRA_FILE_NAME_PATTERN, after a confirmation.
 */
public class FileDeleteDialog extends FileOpenDialog {

    @Override
    protected void goBack(final File file) {
        if (file == null) {
            super.goBack(null);
            return;
        }
        if (!fileIsValid(file)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(String.format(getResources().getString(R.string.alert_confirm_delete), file.getName()))
                .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> delete(file))
                .setNegativeButton(R.string.alert_dialog_no, null)
                .create().show();
    }

    private void delete(File file) {
        int err = FileIO.deleteFile(file.getAbsolutePath(), false);
        if (err != 0) {
            showErrorBox(FileIO.errorName(err));
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(INTENT_RESULT, file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getTitleId() {
        // The screen and its action bar share this title.
        return R.string.title_file_delete;
    }

    @Override
    protected int getActionBarTitleId() {
        return R.string.title_file_delete;
    }
}

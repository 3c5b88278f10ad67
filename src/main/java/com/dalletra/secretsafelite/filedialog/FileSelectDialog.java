/*
 * Reuses the open dialog's pattern but makes the name field editable, for choosing a file to
 * write. The OK button is enabled only while the trimmed text is not empty. The chosen file comes
 * from the typed name rather than the list. A name is valid even if no file exists yet, as long as
 * it is not a folder and matches the pattern.
 */
package com.dalletra.secretsafelite.filedialog;

import android.text.Editable;
import android.text.TextWatcher;

import java.io.File;

import com.dalletra.secretsafelite.R;

/**
 * Chooses the name of a file to write, in the shown folder; the name must match
 * EXTRA_FILE_NAME_PATTERN and starts as EXTRA_DEFAULT_FILE_NAME.
 */
public class FileSelectDialog extends FileOpenDialog {

    @Override
    protected void onCreateHook() {
        // The base hook runs first so the pattern is compiled and the field disabled before it is
        // enabled again here.
        super.onCreateHook();
        controlFileName.setEnabled(true);
        controlFileName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        // The text is set after the watcher is added, so the watcher runs for the default name and
        // sets the OK state. A missing default leaves the field empty and OK disabled.
        controlFileName.setText(getIntent().getStringExtra("EXTRA_DEFAULT_FILE_NAME"));
    }

    @Override
    protected void selectFile(File file) {
        // A row that fails the pattern, or a folder, never reaches the base handling.
        if (fileIsValid(file)) {
            super.selectFile(file);
        }
    }

    @Override
    protected File getCurrentSelectedFile() {
        // The trimmed typed name decides the result, so a name with surrounding spaces maps to the
        // same file.
        return getCurrentSelectedFile(controlFileName.getText().toString().trim());
    }

    @Override
    protected boolean fileIsValid(File file) {
        return !file.isDirectory() && pattern != null && pattern.matcher(file.getName()).matches();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_file_select;
    }

    @Override
    protected int getActionBarTitleId() {
        return R.string.title_file_select;
    }
}

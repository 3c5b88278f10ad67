/*
 * Sets up the shared file dialog for choosing a file that already exists. On creation it reads a
 * name pattern from the intent, shows the default name as a label and locks the name field. An
 * entry counts as valid only when it is a regular file whose whole name matches the pattern.
 */
package com.dalletra.secretsafelite.filedialog;

import java.io.File;
import java.util.regex.Pattern;

import com.dalletra.secretsafelite.R;

/**
 * Chooses an existing file whose name matches EXTRA_FILE_NAME_PATTERN.
 */
public class FileOpenDialog extends FileDialog {

    protected Pattern pattern;

    @Override
    protected void onCreateHook() {
        String regex = getIntent().getStringExtra("EXTRA_FILE_NAME_PATTERN");
        // A missing pattern becomes ".*", so every regular file is offered. matches() needs the
        // whole name to fit, so "txt" alone would not match "a.txt".
        pattern = Pattern.compile(regex == null ? ".*" : regex);
        controlFileLabel.setText(getIntent().getStringExtra("EXTRA_DEFAULT_FILE_NAME"));
        controlFileName.setEnabled(false);
    }

    @Override
    protected boolean fileIsValid(File file) {
        // The null check covers calls made before onCreateHook has set the pattern.
        return file.isFile() && pattern != null && pattern.matcher(file.getName()).matches();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_file_open;
    }

    @Override
    protected int getActionBarTitleId() {
        return R.string.title_file_open;
    }

    @Override
    protected int getSubtitleId() {
        return R.string.title_file_choose;
    }
}

/*
 * Edits a credential secret of user, password and URL, with a password generator whose template
 * choice persists in default SharedPreferences under preference_pwd_settings. setupForm reads that
 * index, repairing it if it falls outside PasswordTemplate's range, into both savedSettings and
 * selectedSettings. The settings button opens dialog 3: picking an entry only changes
 * selectedSettings, and its OK button calls saveSettings, which copies the pick to savedSettings
 * and writes it back. generatePassword uses savedSettings, so a choice takes effect only once
 * confirmed; a copy button puts the password field on the clipboard.
 */
package com.dalletra.secretsafelite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.UiHelper;

import app.vault.CredentialItem;
import app.vault.DataItem;

import app.password.CryptoProvider;
import app.password.PasswordGenerator;
import app.password.PasswordTemplate;

public class Editor_up extends SecretEditActivity
{
    private TextView userText;
    private TextView passwordText;
    private TextView urlText;
    /**
     * Valid range is 0 up to PasswordTemplate.count() minus one; 2 is the default when nothing
     * valid is stored.
     */
    private int savedSettings = 2;        // Saved "password generation settings" selection
    /**
     * Changes on every tap in the dialog but is persisted only by saveSettings.
     */
    private int selectedSettings = 2;     // Selection of settings in the dialog

    private void generatePassword()
    {
        // Uses the confirmed index, not a pending selection in an open dialog.
        String generatedPassword = PasswordGenerator.generate(savedSettings);
        passwordText.setText(generatedPassword);
    }

    private void saveSettings()
    {
        // compare selected settings with stored ones
        // if they are different save new ones
        if (savedSettings != selectedSettings)
        {
            savedSettings = selectedSettings;

            // SharedPreferences is used to save the settings.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("preference_pwd_settings", savedSettings);
            // apply writes in the background, but savedSettings is already updated in memory, so
            // the next generation uses it at once.
            edit.apply();
        }
    }

    private void copyPassword()
    {
        CharSequence content = this.passwordText.getText();
        UiHelper.copyToClipboard(app, this, content, R.string.alert_clipboard_copy_password);
    }

    @Override
    protected void resetExtraFields()
    {
        userText.setText("");
        passwordText.setText("");
        urlText.setText("");
    }

    @Override
    protected void setLoadedData(long id, byte[] data)
    {
        CredentialItem item = (CredentialItem) CryptoProvider.decodeSecret("up", data, id);
        if(item == null) return;
        userText.setText(item.getUser());
        passwordText.setText(item.getPassword());
        urlText.setText(item.getUrl());
    }

    @Override
    protected void setupForm()
    {
        userText = findViewById(R.id.control_editDialog_user);
        passwordText = findViewById(R.id.control_editDialog_password);
        urlText = findViewById(R.id.control_editDialog_url);
        userText.addTextChangedListener(this);
        passwordText.addTextChangedListener(this);
        urlText.addTextChangedListener(this);

        int editorFont = app.getEditorFont();
        titleInput.setTextAppearance(this, editorFont);
        userText.setTextAppearance(this, editorFont);
        passwordText.setTextAppearance(this, editorFont);
        urlText.setTextAppearance(this, app.getEditorMultiFont());

        Button generateButton = findViewById(R.id.control_editDialog_pwdGenButton);
        // Each button is wired only when the layout has it, so a layout without one simply lacks
        // that action.
        if (generateButton != null)
            generateButton.setOnClickListener(v -> onGenerateClick(v));

        Button setButton = findViewById(R.id.control_editDialog_pwdSetButton);
        if (setButton != null)
            setButton.setOnClickListener(v -> onSetClick(v));

        Button copyButton = findViewById(R.id.control_editDialog_clipboardButton);
        if (copyButton != null)
            copyButton.setOnClickListener(v -> onCopyClick(v));

        // SharedPreferences is used to save the settings.
        // Check if the preferences "preference_pwd_settings" does exist.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("preference_pwd_settings"))
        {
            // no such preferences item. Create it.
            SharedPreferences.Editor edit = prefs.edit();
            // Stores the default 2 so the key exists from now on.
            edit.putInt("preference_pwd_settings", savedSettings);
            edit.apply();
        }
        else
        {
            // Get the value if it exists. Use hardcoded value only as default if not already set by user.
            int prefValue = prefs.getInt("preference_pwd_settings", savedSettings);
            // Rejects a stored index no template matches; with three templates, for example, a
            // stored 5 fails the check and is replaced by 2.
            if (prefValue < 0 || prefValue >= PasswordTemplate.count())
            {
                // value was invalid. reset to the default.
                prefValue = 2;

                // Save the reset value.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("preference_pwd_settings", 2);
                edit.apply();
            }
            // Setting both keeps them equal, so saveSettings writes nothing unless the user picks
            // a different entry.
            savedSettings = selectedSettings = prefValue;
        }
        if(editing) userText.requestFocus();
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.selection_type_up);
    }

    @Override
    protected int getLayoutId() { return R.layout.secret_editor_up; }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 3:
                // The dialog opens with savedSettings checked.
                return UiHelper.createAlertBuilder(this, R.style.ActivityDialogWithSmallFont)
                        .setSingleChoiceItems(R.array.entries_pwd_gen, savedSettings,
                                (dialog, which) -> onSettingSelected(dialog, which))
                        .setPositiveButton(R.string.alert_dialog_ok,
                                (dialog, which) -> onSettingConfirmed(dialog, which))
                        .create();

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected DataItem buildData()
    {
        // Field order user, password, url matches the getters read in setLoadedData.
        return new CredentialItem(userText.getText().toString(),
                passwordText.getText().toString(), urlText.getText().toString());
    }

    private void onGenerateClick(View v)
    {
        generatePassword();
    }

    private void onSetClick(View v)
    {
        showDialog(3);
    }

    private void onCopyClick(View v)
    {
        copyPassword();
    }

    /**
     * which is the tapped entry's index in entries_pwd_gen, used directly as the template index.
     */
    private void onSettingSelected(DialogInterface dialog, int which)
    {
        selectedSettings = which;
    }

    /**
     * The OK button's which is ignored; the pick comes from selectedSettings.
     */
    private void onSettingConfirmed(DialogInterface dialog, int which)
    {
        saveSettings();
    }
}

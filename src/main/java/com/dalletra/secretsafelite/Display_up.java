/*
 * Shows a credential's user name and URL, plus a password that starts masked or revealed. The
 * password is masked or revealed according to revealOnToggle, which means the next toggle will
 * reveal. onResume sets that flag from SecretSafe.hidePassword and toggles once, and each tap on
 * the password toggles again. Two buttons copy the user name or password to the clipboard through
 * UiHelper.copyToClipboard, reading the current CredentialItem from the inherited data field.
 */
package com.dalletra.secretsafelite;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.UiHelper;

import app.vault.CredentialItem;
import app.vault.DataItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type username + password
 * <p/>
 */
@SuppressWarnings("ConstantConditions")
public class Display_up extends SecretDetailActivity {

    /**
     * True means the next togglePasswordVisibility call will show the clear password; each call
     * inverts it.
     */
    private boolean revealOnToggle = false;

    /* (non-Javadoc)
    * @see com.dalletra.secretsafelite.SecretDetailActivity#displayData(app.vault.DataItem)
    */
    @Override
    protected void displayData(final DataItem item) {

        final TextView textUser = findViewById(R.id.control_displayDialog_user);
        final TextView textUrl = findViewById(R.id.control_displayDialog_url);
        final CredentialItem passwordItem = (CredentialItem) item;
        final String user = passwordItem.getUser();
        final String url = passwordItem.getUrl();

        if (textUser != null) {
            if (TextUtil.isNotEmpty(user))
                textUser.setText(user);
            else
                textUser.setText(" ");
        }
        if (textUrl != null) {
            if (TextUtil.isNotEmpty(url))
                textUrl.setText(url);
            else
                textUrl.setText(" ");
        }
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretDetailActivity#initViews()
     */
    @Override
    protected void initViews() {

        final TextView textUser = findViewById(R.id.control_displayDialog_user);
        final TextView textPassword = findViewById(R.id.control_displayDialog_password);
        final TextView textUrl = findViewById(R.id.control_displayDialog_url);
        final int textAppearance = app.getEditorFont();
        textUser.setTextAppearance(this, textAppearance);
        textPassword.setTextAppearance(this, textAppearance);
        textUrl.setTextAppearance(this, app.getEditorMultiFont());
        textUrl.setLinkTextColor(UiHelper.accentColor);

        final Button buttonCopyUser = findViewById(R.id.control_displayDialog_copyUser);
        buttonCopyUser.setOnClickListener(v -> onCopyUserClicked(v));
        final Button buttonCopyPassword = findViewById(R.id.control_displayDialog_copyPassword);
        buttonCopyPassword.setOnClickListener(v -> onCopyPasswordClicked(v));
        textPassword.setOnClickListener(v -> onPasswordClicked(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If hidePassword is true the flag is false, so the toggle below masks the password;
        // otherwise it reveals it.
        revealOnToggle = !SecretSafe.hidePassword;
        togglePasswordVisibility();
    }

    private void togglePasswordVisibility() {

        final TextView textPassword = findViewById(R.id.control_displayDialog_password);
        if (textPassword == null)
            return;

        // data must hold a CredentialItem at this point, or this cast throws.
        final String password = ((CredentialItem) data).getPassword();
        if (revealOnToggle) {
            if (TextUtil.isNotEmpty(password))
                textPassword.setText(password);
            else
                textPassword.setText(" ");
            revealOnToggle = false;
        } else {
            if (TextUtil.isNotEmpty(password))
                textPassword.setText(maskPassword(password.length()));
            else
                textPassword.setText(" ");
            revealOnToggle = true;
        }
    }

    /**
     * The mask matches the password length up to 20 characters, so a length of 8 gives 8 stars and
     * a length of 25 gives 20.
     */
    private String maskPassword(int length) {
        if (length < 20)
            return "********************".substring(0, length);
        else
            return                 "********************";
    }

    private void copyPassword() {

        final String password = ((CredentialItem) data).getPassword();
        // Copies the clear password no matter whether it is currently masked on screen.
        UiHelper.copyToClipboard(app, this, password, R.string.alert_clipboard_copy_password);
    }

    private void copyUser() {

        final String user = ((CredentialItem) data).getUser();
        UiHelper.copyToClipboard(app, this, user, R.string.alert_clipboard_copy_user);
    }

    private void onCopyUserClicked(View view) {
        copyUser();
    }

    private void onCopyPasswordClicked(View view) {
        copyPassword();
    }

    private void onPasswordClicked(View view) {
        togglePasswordVisibility();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_up;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_up.class;
    }
}

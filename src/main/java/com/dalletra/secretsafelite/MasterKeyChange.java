/*
 * Changes the master password in two passes through one password field. The first submit verifies
 * the old password with app.checkMasterKey and, on success, switches the intro text and sets
 * oldPasswordVerified. The next submit takes the field as the new password, re-encrypts everything
 * on a worker thread under a progress dialog, and posts finishReencrypt back through a Handler.
 * Success shows dialog 5 with the count and new password, whose OK finishes the activity; kind 3
 * shows dialog 3, whose OK destroys the database. Pausing or recreating the activity clears the
 * verified flag, forcing the old password again.
 */
package com.dalletra.secretsafelite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.util.SessionTimer;
import app.util.UiHelper;

import app.vault.TaggedValue;

public class MasterKeyChange extends MasterKeyActivity
{
    /**
     * Written by the worker thread, read in finishReencrypt and dialog 5; a negative value means
     * no success dialog.
     */
    private int reencryptCount;
    /**
     * Decides what submit does: false verifies the old password, true starts re-encryption.
     */
    private boolean oldPasswordVerified;

    private void startReencrypt()
    {
        CharSequence newMasterPassword = getNewPassword();
        // Minimum length is four characters: for example abc is rejected with a toast and nothing
        // runs.
        if (newMasterPassword.length() < 4)
        {
            Toast.makeText(this, R.string.alert_masterkey_to_short, Toast.LENGTH_LONG).show();
            return;
        }

        // start reencryption process
        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.alert_reencrypt_progress), true);
        // Created on the calling thread so the posted finisher runs there, where dialogs and views
        // can be updated.
        final Handler handler = new Handler();
        Runnable finisher = () -> finishReencrypt();
        new Thread()
        {
            @Override public void run()
            {
                reencryptCount = app.reEncryptAll(newMasterPassword, false);
                if(app.fakePasswordActive) {
                    // With a fake password active, the new password is also stored as the fake
                    // password in preferences and on app.
                    saveFakePassword(newMasterPassword);
                }
                handler.post(finisher);
            }
        }.start();
    }

    private void verifyOldPassword()
    {
        TaggedValue checkResult = null;
        try {
            checkResult = app.checkMasterKey(passwordField.getText(), true);
        }
        catch(Exception e) {
            app.reportError("Master password check not possible!", e);
            // checkResult stays null only on this path, so returning here keeps the code below
            // from dereferencing it.
            return;
        }
        if(checkResult.toastText != null) {
            // toastLength is used as the Toast duration.
            Toast.makeText(this, checkResult.toastText, checkResult.toastLength).show();
        }
        switch(checkResult.kind)
        {
        // Kind 0 is a match: the field is cleared so it can take the new password.
        case 0:
            introText.setText(R.string.control_label_masterkey_intro_change2);
            passwordField.setText("");
            oldPasswordVerified = true;
            break;
        // Kind 3 shows the limit dialog, reusing the kind as the dialog id.
        case 3:
            showDialog(checkResult.kind);
            break;
        // Other kinds clear the field for another try.
        default:
            passwordField.setText("");
            break;
        }
    }

    private void finishReencrypt()
    {
        if(progressDialog != null)
        {
            UiHelper.dismissDialog(progressDialog);
            progressDialog = null;
        }
        // check success
        if(reencryptCount >= 0)
        {
            showDialog(5);
        }
    }

    private void saveFakePassword(CharSequence fakePwd)
    {
        String storageString = fakePwd.toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("preference_fake_password", storageString);
        edit.apply();
        app.fakePassword = storageString;
    }

    @Override
    protected boolean shouldAbortCreate()
    {
        // Each creation starts in the verify step.
        oldPasswordVerified = false;
        if(SessionTimer.finishIfExpired(this))
        {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 3:
                String alertMessage = getResources().getString(R.string.alert_limit_reached_text);
                return new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_limit_reached_title)
                    .setMessage(alertMessage)
                    .setNeutralButton(R.string.alert_dialog_ok,
                        (dialog, which) -> onLimitDialogOk(this, dialog, which))
                    .create();
            case 5:
                // Formats the count and the new password as read when the dialog is built.
                alertMessage = String.format(
                    getResources().getString(R.string.alert_reencrypt_ok_text),
                        reencryptCount, getNewPassword());
                return
                    new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(R.string.alert_reencrypt_ok_title)
                    .setMessage(alertMessage)
                    .setNeutralButton(R.string.alert_dialog_ok,
                        (dialog, which) -> onReencryptDialogOk(this, dialog, which))
                    .create();
            default:
                break;
        }
        // Unknown ids yield no dialog.
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimer.restoreLastAction(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        SessionTimer.saveLastAction(this, savedInstanceState);
    }

    private CharSequence getNewPassword()
    {
        return passwordField.getText();
    }

    private static void onLimitDialogOk(MasterKeyChange activity, DialogInterface dialog, int which)
    {
        activity.app.destroyDatabase(activity);
    }

    private static void onReencryptDialogOk(MasterKeyChange activity, DialogInterface dialog, int which)
    {
        activity.finish();
    }

    @Override
    protected int getIntroTextId()
    {
        return R.string.control_label_masterkey_intro_change1;
    }

    @Override
    public void resetKeys()
    {
        finish();
    }

    @Override
    protected boolean shouldSkipPause()
    {
        oldPasswordVerified = false; // invalidate old password
        return false;
    }

    @Override
    protected boolean shouldSkipResume()
    {
        if(SessionTimer.checkTimeout(this, app)) return true;
        return false;
    }

    @Override
    protected boolean shouldSkipStart()
    {
        if(SessionTimer.finishIfLocked(this)) return true;
        return false;
    }

    @Override
    public void submit(boolean fromKeyboard)
    {
        SessionTimer.touch(this);
        if(oldPasswordVerified) {
            startReencrypt();
            // The keyboard is hidden only for keyboard-initiated submits, and only on the
            // re-encrypt path.
            if(fromKeyboard) {
                UiHelper.hideKeyboard(this, passwordField);
            }
        } else {
            verifyOldPassword();
        }
    }
}

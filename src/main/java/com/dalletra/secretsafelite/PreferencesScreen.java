/*
 * Shows the settings from R.xml.preferences, inside a PreferenceFragment when the activity has a
 * getFragmentManager method and directly in the activity otherwise. Both paths route the fake
 * password preference through configureFakePassword. While fake password mode is active, that
 * preference is removed. Otherwise onPreferenceChange refuses to replace an already stored fake
 * password with a different non-empty value, using the value captured in onResume. Session expiry
 * is checked on create and resume, and the last-action time is kept across instance state.
 */
package com.dalletra.secretsafelite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import app.util.SessionTimer;
import app.util.UiHelper;

public class PreferencesScreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private SecretSafe secretSafe;
    /**
     * Non-blank stored fake password read in onResume; null means any new value is accepted.
     */
    private String fakePassword;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesFragment extends PreferenceFragment {

        /**
         * Set only through setScreen, so a fragment created any other way skips the fake password
         * configuration.
         */
        PreferencesScreen screen;

        @Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		addPreferencesFromResource(R.xml.preferences);
            if (screen != null) {
                PreferenceCategory commonCategory = (PreferenceCategory) findPreference("preferenceCategory_common");
                EditTextPreference fakePasswordPreference = (EditTextPreference) findPreference("preference_fake_password");
                configureFragmentPreference(screen, commonCategory, fakePasswordPreference);
            }
    	}
    	
    	void setScreen(PreferencesScreen screen) {
    		this.screen = screen;
    	}
    }

    // private methods ---------------------------
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPreferenceFragment() {
    	
		// The fragment replaces android.R.id.content, which is the id onResume uses to find it
		// again.
		PreferencesFragment prefFragment = new PreferencesFragment();
		prefFragment.setScreen(this);
		getFragmentManager().beginTransaction().replace(android.R.id.content, prefFragment).commit();
    }
        
    @SuppressWarnings("deprecation")
	private void addPreferencesLegacy() {
    	
		addPreferencesFromResource(R.xml.preferences);
        PreferenceCategory commonCategory = (PreferenceCategory) findPreference("preferenceCategory_common");
        EditTextPreference fakePasswordPreference = (EditTextPreference) findPreference("preference_fake_password");
        configureFakePassword(commonCategory, fakePasswordPreference);
    }

    private void configureFakePassword(PreferenceCategory commonCategory, EditTextPreference fakePasswordPreference) {
        // No change of fake password, if in fake password mode
        if (((SecretSafe) getApplication()).fakePasswordActive) {
            if (commonCategory != null && fakePasswordPreference != null)
                commonCategory.removePreference(fakePasswordPreference);
        } else {
            // Otherwise this activity vets each change in onPreferenceChange.
            fakePasswordPreference.setOnPreferenceChangeListener(this);
        }
    }

    // overridden Activity methods ---------------
    
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate, before any view is created.
		UiHelper.applyTheme(this, true);
        super.onCreate(savedInstanceState);
        // An expired session finishes the activity before any preferences are loaded.
        if (SessionTimer.finishIfExpired(this)) {
            return;
        }
        UiHelper.setHomeUpEnabled(this,true);
        secretSafe = (SecretSafe) getApplication();

        // Load the fragment on Android 3.x and newer devices.
        try {
        	// Reflection decides the path: if the method exists the fragment is used, and
        	// NoSuchMethodException selects the legacy activity preferences.
        	getClass().getMethod("getFragmentManager");
            showPreferenceFragment();
        }
        catch (NoSuchMethodException e) {
        	addPreferencesLegacy();
        }

        UiHelper.secureWindow(this);
    }
	
    @Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		switch (id) {
		case 1: // fake password alert
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(R.string.dialog_title_fake_password)
	        .setMessage(R.string.dialog_message_fake_password)
	        .setPositiveButton(R.string.alert_dialog_ok, (dialog1, whichButton) -> {
                onFakePasswordDialogOk(dialog1, whichButton);
            })
	        .create();
		     break;
		default:
			dialog = null;
		}	     
		return dialog;
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		
        SessionTimer.touch(this);

        switch (item.getItemId()) {

			case 1:
			case android.R.id.home:
				finish();
				return true;

		    default:
		    	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Returning false rejects the change. For example, with "abc" stored, "xyz" is rejected
		// and shows dialog 1, while "abc" again or an empty value is accepted.
		if (preference instanceof EditTextPreference && fakePassword != null) {
			String changed = (String) newValue;
			if (changed != null && changed.length() > 0 && !fakePassword.equals(changed)) {
				showDialog(1);
				return false;
			}
		}
		return true;
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
        SessionTimer.restoreLastAction(this, state);
    }
    
    @Override
	protected void onResume() 
	{
        super.onResume();

        // Stop here, if the session has timed out
        if (SessionTimer.checkTimeout(this, secretSafe)) {
            return;
        }

        // Remember the current fake password, unless in fake password mode
        fakePassword = null;
        if (!secretSafe.fakePasswordActive) {
            // With the fragment the preferences are the fragment's, not the activity's
            PreferenceFragment fragment = (PreferenceFragment) getFragmentManager().findFragmentById(android.R.id.content);
            // Looks in the fragment when there is one, otherwise in the activity's own preferences
            // from the legacy path.
            EditTextPreference fakePasswordPreference = (EditTextPreference) (fragment != null
                    ? fragment.findPreference("preference_fake_password") : findPreference("preference_fake_password"));
            if (fakePasswordPreference != null) {
                String fakePasswordStr = fakePasswordPreference.getText();
                // A blank value counts as no fake password, so any change is then allowed.
                if (fakePasswordStr != null && fakePasswordStr.trim().length() > 0) {
                    fakePassword = fakePasswordStr;
                }
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        SessionTimer.saveLastAction(this, state);
    }
    
    static void configureFragmentPreference(PreferencesScreen screen, PreferenceCategory commonCategory, EditTextPreference fakePasswordPreference) {
        // Forwards to the activity's private configureFakePassword for the nested fragment class.
        screen.configureFakePassword(commonCategory, fakePasswordPreference);
    }

    private static void onFakePasswordDialogOk(DialogInterface dialog, int whichButton) {
    	// Only closes the dialog; the rejected value has already been discarded by returning
    	// false.
    	dialog.dismiss();
    }
}

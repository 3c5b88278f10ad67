/*
 * Takes the master password from the inherited input views and checks it on a background thread
 * through app.checkMasterKey, then acts on the numeric kind of the returned TaggedValue. Kind 0
 * leads to the next screen, after a one-off recent-changes dialog when the stored version code is
 * older than the app's. Kinds 2, 3 and 4 are passed straight to showDialog, so they double as
 * dialog ids in onCreateDialog, whose callbacks set init mode, show hints, destroy or wipe the
 * database, or exit. The next screen is the import activity when the activity was started with a
 * VIEW intent carrying a URI, otherwise the secret list.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.util.SessionTimer;
import app.util.UiHelper;
import app.vault.TaggedValue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the master password/key input.
 * 
 */
public class MasterKeyInput extends MasterKeyActivity
{
	// instance vars ---------------------------------------
	
	private Uri syncUri;	// URI to sync from (import)
	
	// private methods -------------------------------------
		
	/**
	 * Reads the URI to import from, if the activity was started with a VIEW intent.
     */
    private void loadIntentUri() {
    	
    	// Cleared first so a start without a VIEW intent never keeps a URI from an earlier start.
    	syncUri = null;
    	Intent intent = getIntent();

    	// Files opened from other apps are passed as the data of a VIEW intent
    	if (Intent.ACTION_VIEW.equals(intent.getAction())) {
    		// May still be null if the VIEW intent carries no data, which startNextScreen treats
    		// as no import.
    		syncUri = intent.getData();
    	}
    }

    /**
     * Hides the input views and then starts the next screen.
     */
    private void hideViewsThenProceed() {
        // refresh the item count
        app.refreshItemCount();
    	// hide intro text
    	View viewToHide = findViewById(R.id.control_masterkey_intro);
        viewToHide.setVisibility(View.INVISIBLE);
        viewToHide.invalidate();
    	// hide input field
    	passwordField.setText("");
        passwordField.setVisibility(View.INVISIBLE);
        passwordField.invalidate();
    	// hide number buttons
        for (Button bu : numericButtons) {
        	bu.setVisibility(View.INVISIBLE);
        	bu.invalidate();
        }
        // hide other buttons
        for (View bu : actionButtons) {
        	bu.setVisibility(View.INVISIBLE);
        	bu.invalidate();
        }
        // now start the next screen
        new Handler(Looper.getMainLooper()).postDelayed(
        		// start the next screen slightly delayed
        		this::startNextScreen, 100);
    }

    /**
     * This processes the result of the background "checkMasterKey" call from "submit".
     */
    private void handleCheckResult(TaggedValue taggedValue) {

        // A null toastText means no toast; the dialog or navigation below still happens.
        String message = taggedValue.toastText;
        if (message != null) {
            // The toastLength field is passed as the Toast duration, e.g. Toast.LENGTH_LONG for
            // the error built in submit.
            Toast.makeText(this, message, taggedValue.toastLength).show();
        }
        // Kinds 2, 3 and 4 are used unchanged as dialog ids, so they must match the cases in
        // onCreateDialog; any kind other than 0, 2, 3 or 4 only clears the field.
        switch (taggedValue.kind) {
            case 0: // OK

                // Show recent changes if the app was (up)dated
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Defaults to 0 when nothing was stored, so any positive version code counts
                    // as newer, e.g. last 0 and current 12 stores 12 and shows the dialog once.
                    int lastVersion = pref.getInt("preference_RECENT_CHANGES_SHOWN", 0);
                    int currentVersion = UiHelper.getVersionCode(this);

                    if (lastVersion < currentVersion) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("preference_RECENT_CHANGES_SHOWN", currentVersion);
                        // Stored before the dialog is shown, so later logins with the same version
                        // go straight to hideViewsThenProceed.
                        editor.apply();

                        // The dialog is shown a bit later, posted via a Timer and a Handler.
                        final Handler handler = new Handler();
                        // Dialog 6 does not proceed by itself; its OK button calls
                        // hideViewsThenProceed.
                        final Runnable dialogDisplayer = this::showRecentChangesDialog;

                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(dialogDisplayer);
                            }
                        }, 300);
                    } else {
                        hideViewsThenProceed();
                    }
                } catch (Exception e) {
                    Log.e("secretsafelite.UI", "Error retrieving version code or last shown version!", e);
                    // A failing version lookup only skips the recent-changes dialog; login still
                    // proceeds.
                    hideViewsThenProceed();
                }
                break;

            case 2: // INIT - first call
                // Do not proceed yet - the setup dialog is next
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    int currentVersion = UiHelper.getVersionCode(this);
                    SharedPreferences.Editor editor = pref.edit();
                    // Recording the current version here means the first successful login after
                    // setup does not show recent changes for it.
                    editor.putInt("preference_RECENT_CHANGES_SHOWN", currentVersion);
                    editor.apply();
                } catch (Exception e) {
                    Log.e("secretsafelite.UI", "Error retrieving version code or last shown version!", e);
                }
                // Opens dialog 2, whose OK leads to the hints dialog 7 and from there to the next
                // screen.
                showDialog(taggedValue.kind);
                break;

            case 3: // FORBIDDEN
            case 4: // ERROR
                // The field is cleared before the dialog; dialog 3 then destroys the database and
                // dialog 4 offers to wipe it or exit.
                passwordField.setText("");
                showDialog(taggedValue.kind);
                break;

            default:
                passwordField.setText("");
                break;
        }
    }
    
    // callbacks for dialogs ---------------------------------------
    
    private static void onFirstCallConfirmed(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        // Each dialog callback below touches SessionTimer first so the user's answer counts as
        // activity.
        SessionTimer.touch(masterKeyInput);
        masterKeyInput.introText.setText(R.string.control_label_masterkey_intro_new);
        // After this the user enters a new master key, and the next submit runs against init mode.
        masterKeyInput.app.setInitMode(true);
    }
    
    private static void onFirstCallCancelled(MasterKeyInput masterKeyInput, DialogInterface dialog) {
        SessionTimer.touch(masterKeyInput);
        // Cancelling the first-call dialog, e.g. with the back button, exits the app instead of
        // setting up a key.
        masterKeyInput.app.exitApp(masterKeyInput);
    }

    private static void onInitOkConfirmed(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(masterKeyInput);
        // Chains the setup confirmation to the hints dialog, whose OK then proceeds.
        masterKeyInput.showDialog(7); // Dialog with hints
    }
    
    private static void onLimitReachedConfirmed(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(masterKeyInput);
        masterKeyInput.app.destroyDatabase(masterKeyInput);
    }
    
    private static void onDatabaseNoAccessOk(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(masterKeyInput);
        masterKeyInput.app.exitApp(masterKeyInput);
    }
    
    private static void onCorruptDatabaseDestroy(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(masterKeyInput);
        try {
            // Any Throwable is only logged, so the app exits whether or not the wipe worked.
            masterKeyInput.app.wipeDatabase();
        } catch (Throwable e) {
            Log.e("secretsafelite.UI", "Cannot destroy database", e);
        }
        masterKeyInput.app.exitApp(masterKeyInput);
    }
    
    private static void onCorruptDatabaseExit(MasterKeyInput masterKeyInput, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(masterKeyInput);
        masterKeyInput.app.exitApp(masterKeyInput);
    }

    /**
     * Runs on the main thread, posted by the worker started in submit; the progress dialog may
     * already be null if the user cancelled, in which case only the result is handled.
     */
    private void onCheckFinished(TaggedValue[] taggedValue) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.w("secretsafelite.UI", "Dialog.dismiss()", e);
            }
            progressDialog = null;
        }
        // The worker always fills slot 0 before posting, with the check result or with a kind 4
        // error value.
        handleCheckResult(taggedValue[0]);
    }

    private void onInitialHintsOk(DialogInterface dialog, int which) {
        hideViewsThenProceed();
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.w("secretsafelite.UI", "Dialog.dismiss()", e);
        }
    }

    private void onRecentChangesOk(DialogInterface dialog, int which) {
        hideViewsThenProceed();
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.w("secretsafelite.UI", "Dialog.dismiss()", e);
        }
    }

    // helper methods ---------------------------------------

    private Dialog createInitialHintsDialog() {
		View messageView = LayoutInflater.from(this).inflate(R.layout.html_dialog, null);
		// The third argument is the text shown when no "initial_hints" page exists for the current
		// language.
		UiHelper.loadHelpPage(messageView.findViewById(R.id.html_text), "initial_hints", "No hints for this language available.");
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info) 
		.setView(messageView)
		.setCancelable(false)
		.setTitle(R.string.title_initial_hints)
		.setPositiveButton(R.string.alert_dialog_ok, this::onInitialHintsOk)
		.create();
	}
	
	private Dialog createRecentChangesDialog() {
		View messageView = LayoutInflater.from(this).inflate(R.layout.html_dialog, null);
		UiHelper.loadHelpPage(messageView.findViewById(R.id.html_text), "recent_changes", "No changes");
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(messageView)
		.setCancelable(false)
		.setTitle(R.string.title_recent_changes)
		.setPositiveButton(R.string.alert_dialog_ok, this::onRecentChangesOk)
		.create();
	}
	
	/**
	 * Starts the import, if a URI was passed, otherwise the secret list.
	 */
	private void startNextScreen() {
        SessionTimer.touch(this);
		if (syncUri != null) {
			Intent intent = new Intent();
			intent.setClass(this, ImportExport.class);
			intent.putExtra("EXTRA_URI_TO_SYNC_FROM", syncUri);
			// Request code 11 keeps this activity alive so onActivityResult can continue to the
			// secret list after the import.
			startActivityForResult(intent, 11);
		}
		else {
			Intent intent = new Intent();
			intent.setClass(this, SecretList.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so back from the secret list does
			// not return to the password input.
			finish();
		}
	}

	// overridden Activity methods -------------------------------
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cleared so the startNextScreen call below opens the secret list instead of importing the
    	// same URI again.
    	syncUri = null;
    	// A cancelled import leaves the user on this screen with its input views still hidden.
    	if (resultCode == Activity.RESULT_CANCELED)
    		return;
   		if (requestCode == 11) {
   			startNextScreen();
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1: // first call
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(R.string.alert_first_call_title)
	        .setCancelable(true)
	        .setMessage(R.string.alert_first_call_text)
	        .setPositiveButton(R.string.alert_dialog_ok, (dialog1, whichButton) -> onFirstCallConfirmed(this, dialog1, whichButton))
			.setOnCancelListener(dialog1 -> onFirstCallCancelled(this, dialog1))
	        .create();
			break;

		case 2: // master key setup - created successfully
			// The format gets the entered password and app.getMaxFailedAttempts(); the field is
			// cleared right after the text is built.
			String text = String.format(getResources().getString(R.string.alert_init_ok_text), passwordField.getText(), app.getMaxFailedAttempts());
			passwordField.setText("");
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(R.string.alert_init_ok_title)
	        .setMessage(text)
	        .setCancelable(false)
	        .setPositiveButton(R.string.alert_dialog_ok, (dialog1, whichButton) -> onInitOkConfirmed(this, dialog1, whichButton))
	        .create();
			break;

		case 3: // limit reached
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.alert_limit_reached_title)
	        .setMessage(getResources().getString(R.string.alert_limit_reached_text))
	        .setNeutralButton(R.string.alert_dialog_ok, (dialog1, whichButton) -> onLimitReachedConfirmed(this, dialog1, whichButton))
	        .create();
			break;

		case 4: // database corrupted
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.alert_database_corrupt_title)
	        .setMessage(R.string.alert_database_corrupt_text)
	        .setPositiveButton(R.string.alert_database_corrupt_destroy, (dialog1, whichButton) -> onCorruptDatabaseDestroy(this, dialog1, whichButton))
	        .setNegativeButton(R.string.alert_database_corrupt_exit, (dialog1, whichButton) -> onCorruptDatabaseExit(this, dialog1, whichButton))
	        .create();
			break;

		case 8: // access not possible
			dialog = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.alert_database_no_access_title)
	        .setMessage(R.string.alert_database_no_access_text)
	        .setNeutralButton(R.string.alert_dialog_ok, (dialog1, whichButton) -> onDatabaseNoAccessOk(this, dialog1, whichButton))
	        .create();
	        break;

		case 6: // show changes
			dialog = createRecentChangesDialog();
			break;

		case 7: // show hints
			dialog = createInitialHintsDialog();
			break;
		
		default:
			return null;
		}

		return dialog;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Item id 1 here is the id handled by onOptionsItemSelected below.
        menu.add(0, 1, 1, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        SessionTimer.touch(this);
        switch (item.getItemId()) {

            /* HELP */
            case 1:
                Intent startIntent = new Intent(Intent.ACTION_VIEW);
                startIntent.setClass(this, HelpWindow.class);
                // This extra asks HelpWindow to hide its revelation content while no one is logged
                // in.
                startIntent.putExtra("EXTRA_HIDE_REVELATION", true);
                startActivity(startIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// The URI is read again on every start, not only on the first create.
		loadIntentUri();
	}

	// overridden base methods ------------------
	
	@Override
	protected int getIntroTextId() {
		return R.string.control_label_masterkey_intro;
	}
	
	@Override
	protected void resetKeys() {
		// Here resetting the keys means exiting the app, not clearing the input.
		app.exitApp(this);
	}
	
	/**
	 * Start a background task to check the master password!
	 * @param fromKeyboard
     *            true, if the keyboard shall be hidden afterwards.
	 */
	@Override
	public void submit(boolean fromKeyboard) {
        SessionTimer.touch(this);
		// Is it a cancel request for a running operation?
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.w("secretsafelite.UI", "Dialog.dismiss()", e);
			} 
			progressDialog = null;
			return;
		}
	
		progressDialog = ProgressDialog.show(this, "", 
				getResources().getString(R.string.alert_masterkey_progress),
				true);
		// A one-element array lets the worker thread hand its result to the main-thread runnable,
		// since a lambda can only capture effectively final locals.
		final TaggedValue[] taggedValue = new TaggedValue[1];
		// Created on the calling (main) thread, so callOnFinished and every UI update after it run
		// there.
		final Handler handler = new Handler();
		final Runnable callOnFinished = () -> {
            onCheckFinished(taggedValue);
        };
		new Thread() {
			@Override
			public void run() {
				try {
					taggedValue[0] = app.checkMasterKey(passwordField.getText(), false);
				} catch (Exception e) {
					Log.e("secretsafelite.UI", "\"Master password check failed!", e);
					// Turns any exception into kind 4 with a long toast, so handleCheckResult
					// shows the message and then the corrupted-database dialog.
					taggedValue[0] = new TaggedValue(4, "Master password check not possible!\n\n" + e.getMessage(), Toast.LENGTH_LONG);
				}
				handler.post(callOnFinished);
			}
		}
		.start();
		if (fromKeyboard) {
			UiHelper.hideKeyboard(this, passwordField);
		}
	}

    private void showRecentChangesDialog() {
        showDialog(6);
    }
}

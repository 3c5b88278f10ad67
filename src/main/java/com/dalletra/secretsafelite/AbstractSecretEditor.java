/*
 * Base activity for creating a new secret or editing a stored one, with subclasses supplying the
 * layout, type, field setup, loading, clearing and collection of PlainData. The launching intent's
 * action picks the mode: ACTION_EDIT loads the secret named by the "id" extra from app.db, while
 * any other action starts an insert, optionally prefilling the category from
 * EXTRA_WANTED_CATEGORY. The changed flag is set by title edits and cleared on resume, after a
 * successful save, discard or delete; it drives the unsaved-changes dialog on back and an
 * automatic save in onPause. save either updates the secret by secretId or inserts it and then
 * switches to edit mode with the new id.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.common.TextUtil;
import com.dalletra.secretsafelite.persistence.SecretItem;
import com.dalletra.secretsafelite.ui.ErrorHandler;
import com.dalletra.secretsafelite.ui.UiHelper;
import com.dalletra.secretsafelite.ui.UsageChecker;

import java.util.List;

/**
 * Base class for editing a secret.
 */
public abstract class AbstractSecretEditor
    extends Activity implements View.OnClickListener, TextWatcher {
    /**
     * Menu item ids; DISCARD_ID is added only in the older insert menu, and BACK_ID only in the
     * holo menus.
     */
    private static final int SAVE_ID        = 1;
    private static final int BACK_ID        = 2;
    private static final int REVERT_ID      = 3;
    private static final int DISCARD_ID     = 4;
    private static final int DELETE_ID      = 5;

    /**
     * Values of editMode: STATE_EDIT means secretId names a stored secret to update, STATE_INSERT
     * means the next save creates one.
     */
    private static final int STATE_EDIT      = 0;
    private static final int STATE_INSERT    = 1;

    /**
     * Dialog ids passed to showDialog; they also select the message in getDialogBundle and the
     * button actions in confirmDialog.
     */
    protected static final int DIALOG_DELETE        = 1;
    protected static final int DIALOG_BACK_ON_CHANGE= 2;
    protected static final String EXTRA_WANTED_CATEGORY  = "EXTRA_WANTED_CATEGORY";

    protected SecretSafe app;
    protected TextView     mTitle;
    protected TextView     mCategoryLabel;
    protected AutoCompleteTextView     mCategory;
    /**
     * Comes from the "id" extra (0 if absent) or from the item returned by insertSecret; update,
     * delete and reload all use it.
     */
    private long       secretId;
    private int        editMode;
    /**
     * True while the views hold edits not yet saved; back() and onPause act on it.
     */
    protected boolean  changed = false;

    // ===========================================================
    // Abstract
    // ===========================================================

    /** resource id for the content view */
    protected abstract int defineContentView();
    
    /** value of the secret type, needed for insert of new secret */
    protected abstract int typeValue();
    
    /** string of the secret type, derived from the type value */
    protected String typeString() {
        // typeValue() is used as an index into SecretItem.TYPES, so it must lie within that
        // array's bounds.
        return SecretItem.TYPES[typeValue()]; 
    }
    /** resource string of the secret type, needed for insert of new secret */
    protected abstract String typeResourceString();
    
    /** initialize editing fields */
    protected abstract void initializeOnCreate();
    
    /** Fill the content views with data of secret */
    protected abstract void fillFieldsFromDatabase(long id, byte[] encodedSecret);
    
    /** Fill the content views for insert */
    protected void fillFieldOnInsert() {
    }
    
    /** Clear all fields */
    protected abstract void clearOnFinish();
    
    /** Collect the secret data from the views - depending on type */
    protected abstract PlainData prepareSecretData();

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);

        // Returning here leaves app null, so onResume finishes the screen; onStart also finishes
        // it.
        if (UsageChecker.isOnTheWayBackToStart())
        {
            return;
        }
        app = (SecretSafe) getApplication();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        setContentView(defineContentView());

        mCategoryLabel = (TextView) findViewById(R.id.control_editDialog_category_label);
        mCategory = (AutoCompleteTextView) findViewById(R.id.control_editDialog_category);
        // Category suggestions from the adapter appear after the first typed character.
        mCategory.setThreshold(1);
        mCategory.addTextChangedListener(new TextWatcher() {
    
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
               
            }
    
            @Override
            public void afterTextChanged(Editable s)
            {
   
            }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The label mirrors the typed category as the label text, a space and the current
                // input; this watcher does not touch changed.
                mCategoryLabel.setText(getResources().getText(R.string.control_label_category)+" "+s.toString());
            }
       });
        mTitle = (TextView) findViewById(R.id.control_editDialog_title);
        // The activity itself watches the title, and its afterTextChanged marks the form as
        // changed.
        mTitle.addTextChangedListener(this);

        // Subclass setup runs once the shared views are bound, but before the mode is chosen and
        // any fields are filled.
        initializeOnCreate();
        
        if (Intent.ACTION_EDIT.equals(action)) {
            // edit
            editMode = STATE_EDIT;
            secretId = intent.getLongExtra("id", 0);
            setTitle(getText(R.string.title_edit));
        }
        else {
            // create
            editMode = STATE_INSERT;
            // The create title is formatted with the subclass's type string.
            setTitle(String.format(getResources().getString(R.string.title_create),typeResourceString()));
        }

        if (!SecretSafe.USE_CATEGORIES) {
            mCategoryLabel.setVisibility(View.GONE);
            mCategory.setVisibility(View.GONE);
        }
        else {
            mCategoryLabel.setVisibility(View.VISIBLE);
            mCategory.setVisibility(View.VISIBLE);
            mCategory.setTextAppearance(this, app.getEditorFontSingle());
    
            List<String> definedCategories = app.getCategoryStrings(); 
            mCategory.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, definedCategories));
        }

        // Save and cancel buttons are optional in subclass layouts, so each is wired only if
        // found.
        Button saveButton = (Button) findViewById(R.id.control_editDialog_saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }
        Button cancelButton = (Button) findViewById(R.id.control_editDialog_cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When back() shows the confirm dialog the screen stays open; with no unsaved
                    // change it finishes at once.
                    if (!back()) finish();
                }
            });
        }
        
        if (Intent.ACTION_EDIT.equals(action)) {
            // edit
            fillFieldsFromDatabase();
        }
        else {
            // create
            String wantedCategory = null;
            if (SecretSafe.USE_CATEGORIES) {
                if (extras != null) {
                    wantedCategory = extras.getString(EXTRA_WANTED_CATEGORY);
                    if (wantedCategory != null) {
                        mCategory.setText(wantedCategory);
                    }
                }
            }
            fillFieldOnInsert();
            // Focus goes to the category when categories are used and none was passed in;
            // otherwise it goes to the title.
            if (SecretSafe.USE_CATEGORIES && wantedCategory == null) {
                mCategory.requestFocus();
            }
            else {
                mTitle.requestFocus();
            }
        }
        // Keep the soft keyboard hidden when the window opens
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) 
    {
        return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Filling fields in onCreate uses setText, which fires afterTextChanged and sets changed;
        // clearing it here, after onCreate and onStart, keeps an untouched form from counting as
        // edited.
        changed = false;
        if (app != null) {
        	// The editor is registered with the application before the usage check, which may
        	// finish it right away.
        	app.putOnStack(this);
        }
        // Short-circuit: a null app means onCreate returned early, so the screen finishes without
        // consulting UsageChecker.
        if (app == null || UsageChecker.actionOnResume(this))
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (UsageChecker.isOnTheWayBackToStart())
        {
            finish();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen with unsaved edits saves them automatically, with errors shown to the
        // user.
        if (changed)
        {
        	save(true);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Only the first back press is handled; if back() opens the dialog, the key is consumed,
        // otherwise default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (back()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // ===========================================================
    // Event handling
    // ===========================================================

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        // Edit mode offers save, revert and delete, plus back in holo; insert mode offers only
        // save and back (holo) or discard (older menu).
        if (editMode == STATE_EDIT)
        {
        	if (UiHelper.HOLO) {
                MenuItem item = menu.add(0, SAVE_ID,     0, R.string.menu_save).setIcon(R.drawable.ic_menu_save_holo);
        		UiHelper.showAsActionAlways(item, false);

                item = menu.add(0, BACK_ID,     1, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
        		UiHelper.showAsActionAlways(item, false);

                item = menu.add(0, REVERT_ID,   2, R.string.menu_revert).setIcon(R.drawable.ic_menu_undo_holo);
                UiHelper.showAsActionIfRoom(item, false);

                item = menu.add(0, DELETE_ID,   3, R.string.menu_delete).setIcon(R.drawable.ic_menu_discard_holo);
                UiHelper.showAsActionIfRoom(item, false);
        	}
        	else {
                menu.add(0, SAVE_ID,     0, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save);
                menu.add(0, REVERT_ID,   1, R.string.menu_revert).setIcon(android.R.drawable.ic_menu_revert);
                menu.add(0, DELETE_ID,   2, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
        	}	
        }
        else {
        	if (UiHelper.HOLO) {
                MenuItem item = menu.add(0, SAVE_ID,     0, R.string.menu_save).setIcon(R.drawable.ic_menu_save_holo);
        		UiHelper.showAsActionAlways(item, false);

                item = menu.add(0, BACK_ID,     2, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
        		UiHelper.showAsActionAlways(item, false);
        	}
        	else {
                menu.add(0, SAVE_ID,     0, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save);
                menu.add(0, DISCARD_ID,  1, R.string.menu_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        	}	
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	UsageChecker.action(this);

        switch (item.getItemId()) {
            case SAVE_ID:
                // onClick ignores its view, so passing null saves and finishes.
                onClick(null); // save & finish
                break;
            case REVERT_ID:
                // Revert reloads title, category and secret from the database by secretId,
                // overwriting the edits in the views.
                fillFieldsFromDatabase();
                break;
            case DISCARD_ID:
                // clearUi empties the title, which fires the watcher and sets changed; resetting
                // it afterwards keeps onPause from saving the emptied form.
                clearUi();
                changed = false;
                finish();
                break;
            case DELETE_ID:
                showDialog(DIALOG_DELETE);
                break;
            case BACK_ID:
            // The holo back item and the action bar home button share the unsaved-changes check.
            case android.R.id.home:
                if (!back()) finish();
                break;
            default:
                // nothing
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each title edit counts as user activity and marks the form as changed.
        UsageChecker.action(this);
        changed = true;
    }

    @Override
    public void onClick(View v) {
        UsageChecker.action(this);
        // The screen finishes whatever save returns; because showError is true, save reports its
        // own failures.
        save(true); // save & finish
        finish();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Both dialog ids build the same confirm dialog, which differs only in message and button
        // actions; other ids yield null.
        switch (id) {
            case DIALOG_DELETE: {
                dialog = confirmDialog(id);
                break;
            }
            case DIALOG_BACK_ON_CHANGE: {
                dialog = confirmDialog(id);
                break;
            }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public void finish()
    {
    	// The soft keyboard is hidden from the focused view before closing, on every finish path.
    	View v = getCurrentFocus();
    	if (v != null) {
    		UiHelper.hideSoftkeyboard(this, v);
    	}
    	super.finish();
    }

    // ===========================================================
    // Helpers 
    // ===========================================================

    protected Bundle getDialogBundle(final int what) {
        Bundle ret = new Bundle();
        switch (what)
        {
            case DIALOG_DELETE:
                // The delete message embeds the current title text.
                ret.putString("message", String.format(getResources().getString(R.string.alert_confirm_delete), mTitle.getText()) );
                break;
            case DIALOG_BACK_ON_CHANGE:
                ret.putString("message", getResources().getString(R.string.alert_confirm_back_on_change) );
                break;
            default:
                // Only the two dialog ids have a message; any other id throws.
                throw new IllegalArgumentException("getDialogBundle called with id "+what);
        }
        return ret;
    }

    protected Dialog confirmDialog(final int what) {
        String message = getDialogBundle(what).getString("message");
        // Captured so the button listeners can reach this activity's members.
        final AbstractSecretEditor editor = this;
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.alert_confirm_title)
            .setMessage(message)
            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UsageChecker.action(editor);
                    switch (what)
                    {
                        case DIALOG_DELETE:
                            // deleteItem resets changed and then clears the views, which sets
                            // changed again through the title watcher, so changed is reset once
                            // more before finish to keep onPause from saving.
                            editor.deleteItem();
                            editor.clearUi();
                            editor.removeDialog(DIALOG_DELETE);
                            editor.changed = false;
                            editor.finish();
                            break;
                        case DIALOG_BACK_ON_CHANGE:
                            // The screen closes only if saving succeeded; on failure the user
                            // stays with the edits still in place.
                            boolean ok = editor.save(true);
                            editor.removeDialog(DIALOG_BACK_ON_CHANGE);
                            if (ok) editor.finish();
                            break;
                    }
                }
            })
            .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UsageChecker.action(editor);
                    switch (what)
                    {
                        case DIALOG_DELETE:
                            // In case of DIALOG_DELETE we stay on the screen
                            editor.removeDialog(what);
                            break;
                        case DIALOG_BACK_ON_CHANGE:
                            // Answering no drops the edits: changed is cleared so onPause does not
                            // save them, then the screen closes.
                            editor.changed = false;
                            editor.removeDialog(DIALOG_BACK_ON_CHANGE);
                            editor.finish();
                            break;
                    }
                }
            })
            .create();
    }

    /**
     * Deletes the secret named by secretId; the delete item is offered only in edit mode, where
     * secretId names a stored secret.
     */
    protected void deleteItem() {
        app.deleteSecret(secretId);
        changed = false;
        clearUi();
    }

    /**
     * Returns true when the confirm dialog was shown, meaning the caller must not finish; false
     * means nothing is unsaved.
     */
    protected boolean back() {
        if (changed) {
            showDialog(DIALOG_BACK_ON_CHANGE);
            return true;
        }
        return false;
    }
    
    /**
     * Save the current item.
     * @return TRUE if successful
     */
    private boolean save(boolean showError) {
        // prepareSecretData runs before the try, so an exception from it reaches the caller
        // instead of the handler below.
        PlainData data = prepareSecretData();
        try
        {   String sCategory = TextUtil.removeCrLf(mCategory.getText().toString()).trim();
            // After removeCrLf and trim, an empty category is stored as null.
            if (sCategory.length() == 0) sCategory = null;
            if (editMode == STATE_EDIT) {
                app.updateSecret(secretId, mTitle.getText().toString(), sCategory, data);
            }
            else {
                SecretItem item = app.insertSecret(mTitle.getText().toString(), sCategory, data);
                // A null item is handled as the item limit being reached, with 8 filled into the
                // message; editMode stays insert, yet the method still clears changed and returns
                // true.
                if (item == null) {
                    if (showError) {
                        String res = getResources().getString(R.string.alert_max_items_reached);
                        Toast.makeText(this, String.format(res, 8), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Switching to edit mode with the new id makes later saves, such as the one in
                    // onPause, update this secret instead of inserting another.
                    editMode = STATE_EDIT;
                    secretId = item._id;
                }
            }
            changed = false;
            return true;
        } 
        catch (Throwable e)
        {
            // On any failure changed keeps its value and false is returned; with showError false
            // the error is only logged.
            if (showError)
            {
                ErrorHandler.handleLowLevelError(app, "Storage of secret failed", e);
            }
            else
            {
                Log.e("secretsafelite.UI", "Storage of secret failed", e);
            }
            return false;

        }
    }

    private void fillFieldsFromDatabase() {
        // Loads the full item by secretId; the id and encoded secret are handed to the subclass to
        // decode into its fields.
        SecretItem item = app.db.fetchAllItemData(secretId);
        mTitle.setText(item.title);
        if (SecretSafe.USE_CATEGORIES) {
            mCategory.setText(item.categories);
        }
        fillFieldsFromDatabase(item._id, item.encodedSecret);
    }

    private void clearUi() {
        // setText("") fires the title watcher and sets changed, so callers that clear the views
        // reset changed afterwards.
        mTitle.setText("");
        clearOnFinish();
    }
}

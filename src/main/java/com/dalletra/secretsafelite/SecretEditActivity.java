/*
 * Abstract form for creating or editing one secret, with title and category fields plus
 * subclass-specific fields. An ACTION_EDIT intent with an "id" extra loads that secret; any other
 * intent starts a new one, optionally with a preset category. The dirty flag is set by every title
 * or category edit and cleared by a save, a discard or a resume. While it is set, Back, Cancel and
 * Up ask through dialog 2 whether to save, and onPause saves on its own. Dialog 1 confirms
 * deletion. Subclasses provide the layout, default title, form setup and conversion of their
 * fields to and from a DataItem.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.secret.SecretItem;

import app.util.SessionTimer;
import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.TextUtil;

import com.dalletra.secretsafelite.ui.ErrorHandler;

import java.util.List;

public abstract class SecretEditActivity extends Activity
        implements View.OnClickListener, TextWatcher {

    SecretSafe app;

    /**
     * True once the form refers to a stored secret, from an edit intent or after the first
     * successful add, so later saves update rather than add.
     */
    boolean editing;
    TextView titleInput;
    private AutoCompleteTextView categoryInput;
    private long secretId;
    /**
     * Set by afterTextChanged, so setText calls made by code also set it; onResume clears it after
     * the form is filled.
     */
    private boolean dirty = false;

    /**
     * Returns true when dialog 2 has been shown and the caller must not finish; false means there
     * is nothing unsaved.
     */
    private boolean confirmDiscard() {
        if (dirty) {
            showDialog(2);
            return true;
        } else {
            return false;
        }
    }

    private void clearFields() {
        titleInput.setText("");
        resetExtraFields();
    }

    /**
     * Builds dialog 1 or 2 with the message from buildDialogArgs. Yes and No go to handleConfirm
     * and handleCancel with the same id.
     */
    private Dialog createConfirmDialog(final int id) {

        final SecretEditActivity activity = this;
        Bundle args = buildDialogArgs(id);
        String message = args.getString("message");

        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_dialog_yes,
                        (dialog, whichButton) -> handleConfirm(activity, id, dialog, whichButton)
                )
                .setNegativeButton(R.string.alert_dialog_no,
                        (dialog, whichButton) -> handleCancel(activity, id, dialog, whichButton)
                )
                .create();
    }

    /**
     * Removes the stored secret by secretId and then blanks the form.
     */
    private void deleteSecret() {
        app.deleteSecret(secretId);

        dirty = false;

        clearFields();
    }

    protected abstract void resetExtraFields();

    /**
     * Fills the title and, with categories on, the category from the stored item, then passes the
     * encoded secret to the subclass. These setText calls set dirty, which onResume resets.
     */
    private void loadSecret() {
        SecretItem secret = app.database.getItemWithSecret(secretId);
        titleInput.setText(secret.title);
        if (SecretSafe.useCategories) {
            categoryInput.setText(secret.categories);
        }
        setLoadedData(secret.itemId, secret.encodedSecret);
    }

    protected abstract void setLoadedData(long itemId, byte[] encoded);

    void applyDefaults() {
        // nothing by default
    }

    protected abstract void setupForm();

    /**
     * Only ids 1 and 2 have messages; the delete message embeds the current title text.
     */
    private Bundle buildDialogArgs(final int id) {
        Bundle bundle = new Bundle();

        switch (id) {
        case 2:
            bundle.putString("message", getResources().getString(R.string.alert_confirm_back_on_change));
            break;
        case 1:
            bundle.putString("message",
                    String.format(getResources().getString(R.string.alert_confirm_delete), titleInput.getText()));
            break;
        default:
            throw new IllegalArgumentException("getDialogBundle called with id " + id);
        }

        return bundle;
    }

    /**
     * Yes on dialog 2 saves and closes only if the save worked, so the form stays open after a
     * storage error. Yes on dialog 1 deletes and closes. dirty is reset after clearFields because
     * clearing the fields fires afterTextChanged again. If it stayed set, onPause would call
     * saveSecret for the deleted id.
     */
    private static void handleConfirm(SecretEditActivity context, int id,
                                      DialogInterface dialog, int which) {

        SessionTimer.touch(context);
        switch (id) {
        case 2:
            boolean success = context.saveSecret();
            // removeDialog discards the cached dialog so its message is rebuilt on the next
            // showDialog.
            context.removeDialog(2);
            if (success) {
                context.finish();
            }
            break;
        case 1:
            context.deleteSecret();
            context.clearFields();
            context.removeDialog(id);
            context.dirty = false;
            context.finish();
            break;
        }
    }

    /**
     * No on dialog 2 drops the changes: dirty is cleared before finish so onPause does not save
     * them. No on dialog 1 only closes the dialog.
     */
    private static void handleCancel(SecretEditActivity context, int id,
                                     DialogInterface dialog, int which) {

        SessionTimer.touch(context);
        switch (id) {
        case 2:
            context.dirty = false;
            context.removeDialog(2);
            context.finish();
            break;
        case 1:
            context.removeDialog(id);
            break;
        }
    }

    private void onCancelClicked(View v) {
        if (!confirmDiscard()) {
            finish();
        }
    }

    /**
     * Category whitespace is flattened and trimmed, and an empty result is stored as null; the
     * field is read even when categories are hidden. When addSecret returns null, the only
     * reaction is a toast from alert_max_items_reached formatted with 8, and dirty is still
     * cleared and true returned. After a successful add, the form switches to editing that item.
     * Any throwable opens the error activity and returns false, leaving dirty unchanged.
     */
    private boolean saveSecret() {
        DataItem data = buildData();

        try {
            String category = TextUtil.flattenWhitespace(categoryInput.getText().toString()).trim();
            if (category.length() == 0) {
                category = null;
            }
            if (editing) {
                app.updateSecret(secretId, titleInput.getText().toString(), category, data);
            } else {
                SecretItem secret = app.addSecret(titleInput.getText().toString(), category, data);
                if (secret == null) {
                    Toast.makeText(this,
                            String.format(getResources().getString(R.string.alert_max_items_reached),
                                    8),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    editing = true;
                    secretId = secret.itemId;
                }
            }
            dirty = false;
            return true;
        } catch (Throwable t) {
            ErrorHandler.showErrorActivity(app, "Storage of secret failed", t);
            return false;
        }
    }

    protected abstract DataItem buildData();

    /**
     * Listens to both the title and category fields; each edit also resets the session timer.
     */
    @Override
    public void afterTextChanged(Editable s) {
        SessionTimer.touch(this);
        dirty = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // empty in this case
    }

    /**
     * Hides the soft keyboard from the focused view first, on every path that closes the form.
     */
    @Override
    public void finish() {
        View view = this.getCurrentFocus();
        if (view != null) {
            UiHelper.hideKeyboard(this, view);
        }

        super.finish();
    }

    /**
     * The Save button and the Save menu item both come here; the form closes whatever saveSecret
     * returns.
     */
    @Override
    public void onClick(View v) {
        SessionTimer.touch(this);
        saveSecret();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyTheme(this, true);
        super.onCreate(savedInstanceState);

        // An expired session ends the activity before any field is set.
        if (SessionTimer.finishIfExpired(this)) {
            return;
        }

        app = (SecretSafe) getApplication();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        final String action = intent.getAction();

        // Setup UI
        setContentView(getLayoutId());

        TextView categoryLabel = findViewById(R.id.control_editDialog_category_label);

        categoryInput = findViewById(R.id.control_editDialog_category);
        // Suggestions appear from the first typed character.
        categoryInput.setThreshold(1);
        categoryInput.addTextChangedListener(this);
        titleInput = findViewById(R.id.control_editDialog_title);
        titleInput.addTextChangedListener(this);

        if (UiHelper.atLeastOreo) {
            if (SecretSafe.noPersonalizedLearning) {
                // Only the title field gets the no-personalized-learning flag, and only on Oreo
                // and later.
                titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            }
        }

        if (Intent.ACTION_EDIT.equals(action)) {
            editing = true;
            // A missing id extra gives 0.
            secretId = intent.getLongExtra("id", 0);
            setTitle(getText(R.string.title_edit));
        } else {
            editing = false;
            setTitle(String.format(getResources().getString(R.string.title_create), getDefaultTitle()));
        }
        // Runs once editing is known and before loading or defaults, so subclasses can prepare the
        // fields that loadSecret or applyDefaults then fill.
        setupForm();

        if (SecretSafe.useCategories) {
            categoryLabel.setVisibility(View.VISIBLE);
            categoryInput.setVisibility(View.VISIBLE);
            categoryInput.setTextAppearance(this, app.getEditorFont());

            // Autocomplete
            List<String> categories = app.getCategories();
            // Autocomplete offers the existing category names returned by app.getCategories.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, categories);
            categoryInput.setAdapter(adapter);
        } else {
            categoryLabel.setVisibility(View.GONE);
            categoryInput.setVisibility(View.GONE);
        }

        Button saveButton = findViewById(R.id.control_editDialog_saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }

        Button cancelButton = findViewById(R.id.control_editDialog_cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this::onCancelClicked);
        }

        if (Intent.ACTION_EDIT.equals(action)) {
            loadSecret();

        } else {
            // Preset the category if the caller asked for one
            String wantedCategoryName = null;
            if (SecretSafe.useCategories && extras != null) {
                // A caller can preset the category with EXTRA_WANTED_CATEGORY; it is ignored when
                // categories are off.
                wantedCategoryName = extras.getString("EXTRA_WANTED_CATEGORY");
                if (wantedCategoryName != null) {
                    categoryInput.setText(wantedCategoryName);
                }
            }

            applyDefaults();

            // Focus goes to the category when it still needs choosing, otherwise to the title.
            if (SecretSafe.useCategories && wantedCategoryName == null) {
                categoryInput.requestFocus();
            } else {
                titleInput.requestFocus();
            }
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        UiHelper.setHomeUpEnabled(this, true);
        UiHelper.secureWindow(this);

        // Restore previous state
        if (savedInstanceState != null) {
            // Uses the current time when the saved bundle holds no lastAction entry.
            SessionTimer.setLastActionTime(savedInstanceState.getLong("lastAction", System.currentTimeMillis()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
        case 1:
            return createConfirmDialog(id);
        }

        // Other ids produce no dialog.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Delete is only offered for a stored secret; both modes offer Save under id 1.
        if (editing) {
            UiHelper.showAsActionAlways(menu.add(Menu.NONE, 1, 1, R.string.menu_save)
                    .setIcon(R.drawable.ic_menu_save_holo), false);

            UiHelper.showAsActionIfRoom(menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_delete)
                    .setIcon(R.drawable.ic_menu_discard_holo), false);
        } else {
            UiHelper.showAsActionAlways(menu.add(Menu.NONE, 1, 1, R.string.menu_save)
                    .setIcon(R.drawable.ic_menu_save_holo), false);
        }

        return true;
    }

    /**
     * Back with unsaved changes shows dialog 2 and is consumed. A repeated Back from a held key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // prevent accidental loss of data
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && confirmDiscard()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SessionTimer.touch(this);
        switch (item.getItemId()) {
        // Id 4 asks for delete confirmation, 1 saves and closes, and Up asks about unsaved changes
        // before closing.
        case 4:
            showDialog(1);
            break;
        case 3:
            clearFields();
            finish();
            break;
        case 1:
            onClick(null);
            break;
        case 2:
        case android.R.id.home:
            // Up -> cancel edit/create
            if (!confirmDiscard()) {
                finish();
            }
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsaved edits are saved automatically when the form leaves the foreground.
        if (dirty) {
            saveSecret();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimer.restoreLastAction(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the session has timed out, dirty is left as it is.
        if (SessionTimer.checkTimeout(this, app)) {
            return;
        }

        // Drops the dirty state caused by filling the form in onCreate, so only later edits count
        // as changes.
        dirty = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        SessionTimer.saveLastAction(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionTimer.finishIfLocked(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected abstract int getLayoutId();

    protected abstract String getDefaultTitle();

}

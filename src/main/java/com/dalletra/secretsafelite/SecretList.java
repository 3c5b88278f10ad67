package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import filter.FilterState;

import com.dalletra.secretsafelite.ui.ActionBarHelper;

import app.secret.SecretItem;

import app.util.DateSecretCursorAdapter;
import app.util.SafeMaintenance;
import app.util.SecretCursorAdapter;
import app.util.SessionTimer;
import app.util.UiHelper;

import app.vault.TextUtil;

import java.util.HashMap;

/**
 * Main class for the list of secret entries.
 * The list shows either the category overview, the entries of one category or,
 * without categories, all entries. A search filter can restrict the shown entries.
 * Values for "current category", "current search criteria" and the list position
 * are maintained in the saved instance state Bundle.
 */
public class SecretList extends ListActivity
    implements FilterQueryProvider
{
    private static final String LOG_TAG = "secretsafelite.UI";

    /**
     * Context menu ids and options menu ids come from one sequence, so no id is handled by both
     * selection callbacks.
     */
    private static final int CONTEXT_MENU_DISPLAY = Menu.FIRST;
    private static final int CONTEXT_MENU_MODIFY = (Menu.FIRST + 1);
    private static final int CONTEXT_MENU_DUPLICATE = (Menu.FIRST + 2);
    private static final int CONTEXT_MENU_DELETE = (Menu.FIRST + 3);
    private static final int CONTEXT_MENU_CATEGORY_RENAME = (Menu.FIRST + 4);

    private static final int MENU_INSERT = (Menu.FIRST + 5);
    private static final int MENU_TOOLS = (Menu.FIRST + 6);
    private static final int MENU_PREFERENCES = (Menu.FIRST + 7);
    private static final int MENU_NEW_KEY = (Menu.FIRST + 8);
    private static final int MENU_HELP = (Menu.FIRST + 9);
    private static final int MENU_EXIT = (Menu.FIRST + 10);

    /**
     * Dialog ids are passed to showDialog and removeDialog and are dispatched in onCreateDialog.
     */
    private static final int DIALOG_CONFIRM_DELETE = 1;
    private static final int DIALOG_FILTER = 2;
    private static final int DIALOG_SELECT_ENTRY_TYPE = 3;
    private static final int DIALOG_RENAME = 4;

    /**
     * state/value: Current secret selected for deletion.
     */
    private SecretItem selectedEntry;
    /**
     *  state/value: Name of category to rename. Null means no rename action active.
     */
    private String renameTarget;
    /**
     * derived state: Number of currently displayed entries.
     * The value is determined from the database when loading
     * the list of secret entries to show.
     */
    private int entryCount = 0;
    /**
     * state/value: First visible secret in the visible secret list.
     * The value is obtained from the ListView when observing a pause of the service.
     */
    private int firstVisiblePos = 0;
    /**
     * state/value: Last visible secret in the visible secret list.
     * The value is obtained from the ListView when observing a pause of the service.
     */
    private int lastVisiblePos = 0;
    /**
     * Reference to the secret safe main class.
     */
    private SecretSafe secretSafe;
    /**
     * The button opening the filter dialog.
     */
    private ImageButton filterButton;
    /**
     * state/value: The list style the current adapter was built for.
     * If the configured style differs, the list layout is changed and the activity is re-created.
     */
    private String lastListStyle;
    /**
     * state/value: The sort order the current adapter was built for.
     * If the configured sort order requires another type of cursor adapter, the activity is re-created.
     */
    private String lastSortOrder;
    /**
     * state/value: Currently active category filter.
     * Null is used for the category overview.
     */
    private String currentCategory = null;
    /**
     * More state for search filter. See {@link FilterState} class.
     */
    private final FilterState filterState = new FilterState();

    /**
     * The view for displaying the list.
     */
    private ListView listView;

    /**
     * MenuItem for the "insert" button.
     */
    private MenuItem insertItem;

    private void confirmRename(
            final Activity activity,
            final EditText input,
            final DialogInterface dialog,
            final int whichButton)
    {
        // Counts as user activity for SessionTimer before the rename is applied.
        SessionTimer.touch(activity);

        // Inner whitespace is flattened and the ends are trimmed. An empty name or one equal to
        // the old name renames nothing, but the dialog still closes.
        String newName = TextUtil.flattenWhitespace(input.getText().toString()).trim();
        if (!newName.equals("") && !newName.equals(renameTarget))
        {
            renameCategory(renameTarget, newName);
        }
        UiHelper.hideKeyboard(activity, input);
        dialog.dismiss();
    }

    private static void cancelRename(
            final Activity activity,
            final EditText input,
            final DialogInterface dialog,
            final int whichButton)
    {
        SessionTimer.touch(activity);
        UiHelper.hideKeyboard(activity, input);
        dialog.dismiss();
    }

    private void applyFilter(
            final View applyFilterDialog,
            final SecretList secretList,
            final EditText titleEditText,
            final DialogInterface dialog,
            final int whichButton)
    {
        // always check the current selections in the dialog
        applyFilterFromView(applyFilterDialog);
        UiHelper.hideKeyboard(secretList, titleEditText);
        dialog.dismiss();
    }

    private void resetFilter(
            final View applyFilterDialog,
            final SecretList secretList,
            final EditText titleEditText,
            final DialogInterface dialog,
            final int whichButton)
    {
        resetFilterAndReload(applyFilterDialog);
        UiHelper.hideKeyboard(secretList, titleEditText);
        dialog.dismiss();
    }

    private static void cancelFilter(
            final SecretList secretList,
            final EditText titleEditText,
            final DialogInterface dialog,
            final int whichButton)
    {
        UiHelper.hideKeyboard(secretList, titleEditText);
        dialog.dismiss();
    }

    private void onFilterComplete(
            final Cursor source,
            final SecretCursorAdapter adapter,
            final int resultCount)
    {
        // Closes the old cursor only after the adapter has switched to the new result. If the
        // filter left the same cursor bound, or the cursor is already closed, nothing is closed,
        // so the displayed list never loses its data.
        if ((source != null) && (adapter.getCursor() != source) && (!source.isClosed())) {
            source.close();
        }
        updateUi();
    }


    @Override
    /**
     * Called when the activity is first created. This is where you should do all of your
     * normal static set up: create views, bind data to lists, and so on. This method is
     * passed a Bundle object containing the activity's previous state, if that state was
     * captured. Always followed by onStart().
     * (Here we create the setup for most output and input UI elements)
     */
    protected void onCreate(
            final Bundle savedInstanceState)
    {
        // Set window flags related to secret list before calling super.onCreate()
        UiHelper.applyTheme(this, SecretSafe.useCategories);

        super.onCreate(savedInstanceState);

        // Returning here leaves secretSafe and listView unset, so later callbacks of this instance
        // must not rely on them.
        if (SessionTimer.finishIfExpired(this))
        {
            return;
        }

        secretSafe = (SecretSafe)this.getApplication();

        setContentView(R.layout.secret_list);

        listView = this.getListView();
        listView.setOnCreateContextMenuListener(this);
        registerForContextMenu(listView);
        listView.setFastScrollEnabled(true);

        filterButton = findViewById(R.id.secretlist_filter);
        if (null != filterButton) {
            filterButton.setOnClickListener(view -> onFilterButtonClick(view));
        }
        if (null != savedInstanceState) {
            // restoreState uses secretSafe to restore the master key, so it must run after
            // secretSafe is assigned above.
            restoreState(savedInstanceState);
        }

        SafeMaintenance.perform(secretSafe);

        // Apply the secure window setting
        UiHelper.secureWindow(this);
    }

    @Override
    public void onCreateContextMenu(
            final ContextMenu menu,
            final View v,
            final ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Entry rows have ids of 0 or more, and category rows in the overview use -1. If the entry
        // can no longer be fetched, no items are added and the base class is asked for its menu
        // instead.
        if (info.id >= 0)
        {
            SecretItem entry = secretSafe.database.getItem(info.id);
            if (entry != null)
            {
                // Set the context menu header
                menu.setHeaderTitle(entry.title);

                menu.add(0, CONTEXT_MENU_DISPLAY, 0,  R.string.menu_display);
                menu.add(0, CONTEXT_MENU_MODIFY, 1, R.string.menu_edit);
                MenuItem dupItem = menu.add(0, CONTEXT_MENU_DUPLICATE, 2, R.string.menu_duplicate);
                menu.add(0, CONTEXT_MENU_DELETE, 3, R.string.menu_delete);

                dupItem.setEnabled(secretSafe.canAddItems());
                return;
            }
        }
        else
        {
            // info.id == -1 --> we work on categories
            Cursor c = (Cursor) getListAdapter().getItem(info.position);
            // Column 1 of a category row holds the category name. The same index is read in
            // onContextItemSelected and onListItemClick.
            String nameOfCategory = c.getString(1); // for category: KEY_ID is -1, KEY_TITLE is 1

            // Set the context menu header
            menu.setHeaderTitle(String.format(getResources()
                    .getString(R.string.menu_title_category_rename), nameOfCategory));

            menu.add(0, CONTEXT_MENU_CATEGORY_RENAME, 0, R.string.menu_rename);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SessionTimer.touch(this);

        AdapterView.AdapterContextMenuInfo info;
        // Only adapter-view menu info carries the row id and position needed below; any other kind
        // is logged and the selection is left unhandled.
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e) {
            Log.e(LOG_TAG, "bad menuInfo", e);
            return false;
        }

        switch (item.getItemId()) {

            case CONTEXT_MENU_DISPLAY:
                secretSafe.viewSecret(this, info.id);
                return true;

            case CONTEXT_MENU_MODIFY:
                secretSafe.openEditor(this, info.id);
                return true;

            case CONTEXT_MENU_DUPLICATE:
                secretSafe.duplicateSecret(this, info.id);
                return true;

            case CONTEXT_MENU_DELETE:
                // getItem may find nothing, in which case onCreateDialog returns no dialog.
                selectedEntry = secretSafe.database.getItem(info.id);
                showDialog(DIALOG_CONFIRM_DELETE); // --> onCreateDialog() and on
                return true;

            case CONTEXT_MENU_CATEGORY_RENAME: {
                Cursor c = (Cursor) getListAdapter().getItem(info.position);
                renameTarget = c.getString(1); // for category: KEY_ID is -1, KEY_TITLE is 1
                removeDialog(DIALOG_RENAME); // a new dialog starts from this category's name
                showDialog(DIALOG_RENAME); // --> onCreateDialog() and on
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the dialogs requested by showDialog()
     */
    @Override
    protected Dialog onCreateDialog(
            final int id)
    {
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                // showDialog creates a dialog once and then reuses it. deleteConfirmed and
                // deleteCancelled call removeDialog, so the next delete rebuilds the message with
                // the newly selected title. If getItem found nothing, no dialog is created.
                if (selectedEntry != null) {
                    return buildConfirmDialog(id);
                }
                return null;
            case DIALOG_FILTER:
                return buildFilterDialog();
            case DIALOG_SELECT_ENTRY_TYPE: {
                final SecretList secretList = this;
                return new AlertDialog.Builder(this)
                        .setItems(R.array.entries_types,
                                (dialog, item) -> secretList.onEntryTypeChosen(dialog, item))
                        .create();
            }
            case DIALOG_RENAME: {
                return buildRenameDialog();
            }
        }
        return null;
    }

    private AlertDialog buildRenameDialog() {
        AlertDialog.Builder dialogBuilder;
        if (renameTarget == null) return null;

        final EditText input = new EditText(this);
        input.setLines(1);
        input.setText(renameTarget);

        final SecretList secretList = this;
        dialogBuilder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.alert_rename_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        (dialog, whichButton) -> secretList.confirmRename(secretList, input, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        (dialog, whichButton) -> cancelRename(secretList, input, dialog, whichButton));
        dialogBuilder.setView(input);
        return dialogBuilder.create();
    }

    private Dialog buildFilterDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View applyFilterDialog = inflater.inflate(
                R.layout.filter_dialog, null);
        final EditText titleEditText = applyFilterDialog
                .findViewById(R.id.filter_text_title);
        // The views start in the reset state each time the dialog is built, not from the saved
        // filterState.
        resetFilterViews(applyFilterDialog);
        // Listener for the Confirm and Reset buttons of the dialog box.
        final SecretList secretList = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_search)
                .setView(applyFilterDialog)
                .setTitle(R.string.filter_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        (dialog, whichButton) -> secretList.applyFilter(applyFilterDialog,
                                secretList, titleEditText, dialog, whichButton))
                .setNeutralButton(R.string.filter_off,
                        (dialog, whichButton) -> secretList.resetFilter(applyFilterDialog,
                                secretList, titleEditText, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_cancel,
                        (dialog, whichButton) -> cancelFilter(secretList,
                                titleEditText, dialog, whichButton))
                .create();
    }

    private AlertDialog buildConfirmDialog(int id) {
        String msg = createDialogBundle(id).getString("message");
        final SecretList secretList = this;
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_confirm_title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_dialog_yes,
                        (dialog, whichButton) -> deleteConfirmed(secretList, id, dialog, whichButton))
                .setNegativeButton(R.string.alert_dialog_no,
                        (dialog, whichButton) -> deleteCancelled(secretList, id, dialog, whichButton))
                .create();
    }

    private Bundle createDialogBundle(int id) {
        final Bundle answerBundle = new Bundle();
        switch (id)
        {
            case DIALOG_CONFIRM_DELETE:
                answerBundle.putString("message", String
                        .format(getResources().getString(R.string.alert_confirm_delete),
                                selectedEntry.title));
                break;

            default:
                // Only the delete confirmation has a message bundle; any other id throws. The
                // delete case needs selectedEntry to be non-null, which onCreateDialog checks
                // first.
                throw new IllegalArgumentException(
                        "getDialogBundle called with id " + id);
        }
        return answerBundle;
    }

    private static void deleteConfirmed(SecretList secretList, int id, DialogInterface dialog, int whichButton) {
        // Counts as user activity for SessionTimer; the dialog is removed in every case so it is
        // rebuilt next time.
        SessionTimer.touch(secretList);

        // This is only implemented for the DIALOG_DELETE.
        if (DIALOG_CONFIRM_DELETE == id)
        {
            // selectedEntry is read when the button is pressed, so it must still refer to the
            // entry the message was built for.
            secretList.secretSafe.deleteSecret(secretList.selectedEntry.itemId);
            secretList.reloadContent();
        }
        secretList.removeDialog(id);
    }

    private static void deleteCancelled(SecretList secretList, int id, DialogInterface dialog, int whichButton) {
        SessionTimer.touch(secretList);
        secretList.removeDialog(id); /* Nothing to do */
    }

    private void onEntryTypeChosen(DialogInterface dialog, int pos) {
        dialog.dismiss();
        createEntryOfType(pos);
    }

    private void createEntryOfType(int pos) {
        // pos indexes SecretItem.TYPES directly, so the order of R.array.entries_types must match
        // TYPES. A longer resource array would throw ArrayIndexOutOfBoundsException.
        String type = SecretItem.TYPES[pos];
        secretSafe.openNewEditor(this, type, currentCategory);
    }

    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        insertItem = menu.add(0, MENU_INSERT, 0, R.string.menu_insert);
        insertItem.setIcon(R.drawable.ic_menu_add_holo);
        // secretSafe is still null when onCreate returned early because the session had expired,
        // so the item starts disabled in that case.
        insertItem.setEnabled(secretSafe != null && secretSafe.canAddItems());
        com.dalletra.secretsafelite.ui.UiHelper.showAsActionIfRoom(insertItem, false);

        com.dalletra.secretsafelite.ui.UiHelper.showAsActionNever(menu.add(0, MENU_TOOLS, 1, R.string.menu_tools)
                .setIcon(R.drawable.ic_menu_backup_holo), false);
        com.dalletra.secretsafelite.ui.UiHelper.showAsActionNever(menu.add(0, MENU_EXIT, 2, R.string.menu_exit)
                .setIcon(R.drawable.ic_menu_exit_holo), false);
        com.dalletra.secretsafelite.ui.UiHelper.showAsActionNever(menu.add(0, MENU_PREFERENCES, 3, R.string.menu_preferences)
                .setIcon(R.drawable.ic_menu_preferences_holo), false);
        com.dalletra.secretsafelite.ui.UiHelper.showAsActionNever(menu.add(0, MENU_NEW_KEY, 4, R.string.menu_new_key)
                .setIcon(R.drawable.ic_menu_new_key_holo), false);
        com.dalletra.secretsafelite.ui.UiHelper.showAsActionNever(menu.add(0, MENU_HELP, 5, R.string.menu_help)
                .setIcon(android.R.drawable.ic_menu_help), false);
        return true;
    }

    @Override
    /**
     * Perform any final cleanup before an activity is destroyed. This can happen either because
     * the activity is finishing (someone called finish() on it, or because the system is
     * temporarily destroying this instance of the activity to save space. You can distinguish
     * between these two scenarios with the isFinishing() method.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        // Any callback after destruction sees a null secretSafe.
        secretSafe = null;
    }


    @Override
    public boolean onKeyDown(
            final int keyCode,
            final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                showDialog(DIALOG_FILTER);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Only the first press (no auto-repeat) is consumed, and only while inside a
                // category. In the overview, or without categories, the default back handling
                // runs.
                if ((event.getRepeatCount() == 0) && exitCategory()) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        if (SecretSafe.isLocked()) {
            finish(); // --> onPause()
            return;
        }
        SessionTimer.touch(this);

        // Only the category overview contains category rows; inside a category or without
        // categories, every row is an entry.
        if (SecretSafe.useCategories && (currentCategory == null))
        {
            if (id == -1) {
                // id == -1 marks a category row: the user selected a category
                Cursor c = (Cursor) this.getListAdapter().getItem(position);
                setCurrentCategory(c.getString(1)); // for a category: KEY_ID is -1, KEY_TITLE is 1
                reloadContent();

            }
            else {
                secretSafe.viewSecret(this, id);
            }
        }
        else {
            secretSafe.viewSecret(this, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        SessionTimer.touch(this);
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                exitCategory();
                return true;

            case MENU_INSERT:
                showDialog(DIALOG_SELECT_ENTRY_TYPE); // --> onCreateDialog
                return true;

            case MENU_TOOLS:
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(this, ImportExport.class);
                startActivity(intent);
                return true;

            case MENU_PREFERENCES:
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(this, PreferencesScreen.class);
                startActivity(intent);
                return true;

            case MENU_NEW_KEY:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, MasterKeyChange.class);
                startActivity(intent);
                return true;

            case MENU_EXIT:
                secretSafe.exitApp(this);
                return true;

            case MENU_HELP:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, HelpWindow.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // remember the visible part of the list
        firstVisiblePos = listView.getFirstVisiblePosition();
        lastVisiblePos = listView.getLastVisiblePosition();
    }

    @Override
    protected void onRestoreInstanceState(
            final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimer.restoreLastAction(this, savedInstanceState);
        // restoreState already ran in onCreate with the same bundle. Running it again overwrites
        // the fields with identical values.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks return before the adapter is touched, since the activity is leaving or
        // asking for the master key.
        if (SessionTimer.checkTimeout(this, secretSafe)) return;

        if (SecretSafe.isLocked()) {
            SessionTimer.startMasterKeyInput(this);
            return;
        }

        // Restore the list position only if the cursor contains more entries
        // than the last visible position
        CursorAdapter cursorAdapter = (CursorAdapter)this.getListAdapter();
        // Restores the position only if the list still has a row at lastVisiblePos. For example,
        // with lastVisiblePos 12 at least 13 rows are needed, otherwise the list starts at the
        // top.
        if (cursorAdapter.getCursor().getCount() > lastVisiblePos) {
            listView.setSelectionFromTop(firstVisiblePos, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(
            final Bundle outState) {
        super.onSaveInstanceState(outState);

        SessionTimer.saveLastAction(this, outState);
        filterState.saveState(outState);

        // Save the current category state
        outState.putString("currentShownCategory", currentCategory);

        // Save the entry summary
        outState.putInt("currentShownNumberOfEntries", entryCount);

        // Save position of list view
        outState.putInt("firstVisiblePos", firstVisiblePos);
        outState.putInt("lastVisiblePos", lastVisiblePos);

        // The master key is put into the same bundle as the list state and read back in
        // restoreState.
        secretSafe.saveMasterKey(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (SessionTimer.finishIfLocked(this)) {
            return;
        }

        // Do we have to re-create the list, because the current category no longer exists?
        boolean needsRestart = false;

        boolean useCat = SecretSafe.useCategories;
        if (useCat) {
            if (null == this.currentCategory) {
                UiHelper.setHomeUpEnabled(this, false);
            }
            else {
                UiHelper.setHomeUpEnabled(this, true);
                // indexOfCategory returns -1 when the shown category no longer exists, for example
                // after it was renamed or all its entries were deleted. The list then falls back
                // to the category overview and the activity is re-created.
                if (-1 == this.secretSafe.indexOfCategory(this.currentCategory)) {
                    this.setCurrentCategory(null);
                    needsRestart = true;
                }
            }
        }

        SimpleCursorAdapter mAdapter = (SimpleCursorAdapter)this.getListAdapter();

        // The adapter is null only on the first start of this instance. Afterwards onStop leaves
        // it with a null cursor, which is what triggers the re-query in the next branch.
        if (mAdapter == null)
        {
            // initiate a query with the current filter criteria
            Cursor c = queryEntries(buildFilterQuery());

            // first time we populate the list ... select a CursorAdapter subclass
            if (this.secretSafe.isSortedByTitle()) {
                mAdapter = new DateSecretCursorAdapter(this,
                        chooseLayoutResource(), c,
                        new String[] {},
                        new int[] {},
                        this.secretSafe.listStyle);
            }
            else {
                mAdapter = new SecretCursorAdapter(this,
                        chooseLayoutResource(), c,
                        new String[] {},
                        new int[] {},
                        this.secretSafe.listStyle);
            }
            // Remember the sort order and style the adapter was built for
            lastSortOrder = this.secretSafe.sortOrder;
            lastListStyle = this.secretSafe.listStyle;
            setListAdapter(mAdapter);
            mAdapter.setFilterQueryProvider(this);
        } // (mAdapter == null)

        else if (mAdapter.getCursor() == null)
        {
            // initiate a query with the current filter criteria
            Cursor c = queryEntries(buildFilterQuery());

            // Both checks must run, as each updates its remembered value
            boolean changed = refreshLayout((SecretCursorAdapter)mAdapter);
            // The sort order is checked in addition to the layout, so both remembered values are
            // updated in one pass.
            changed = needsRecreate((SecretCursorAdapter)mAdapter) || changed;

            // Re-create the activity, if style, adapter type or category has changed
            if (changed || needsRestart) {
                // The old instance still binds the new cursor below, so the query result has an
                // owner and is closed by releaseCursor in this instance's onStop.
                finish();
                final Intent intent = new Intent();
                intent.setClass(this, SecretList.class);
                startActivity(intent);
            }

            mAdapter.changeCursor(c);
        }

        updateUi();

        // Keeps the soft keyboard hidden when the list comes to the front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // close and release the database cursor
        releaseCursor();
    }

    @Override
    // This is the implementation of the interface FilterQueryProvider
    // It will be called from adapter.getFilter().filter.
    /**
     * Executes a query using the currently active filter criteria, returning a {@link Cursor}
     * over the result set according to this.currentCategory and the current sort order.
     * Apart from that, the whole description of @see android.widget.FilterQueryProvider is valid.
     * Here, we implement the interface.
     */
    public Cursor runQuery(CharSequence constraint) {
        // The constraint is ignored; the filter string is rebuilt from the filter state

        String filterString = filterState.getWhereClause();
        if (SecretSafe.useCategories)
        {
            if (this.currentCategory == null) {
                // no change for filterString
            }
            else if (filterString != null) {
                // filterString != null
                filterString = "(" + filterString +
                        ") AND (categories = " + TextUtil.singleQuote(this.currentCategory) + ")";
            }
            else {
                filterString = "categories = " + TextUtil.singleQuote(this.currentCategory);
            }
        }
        return queryEntries(filterString);
    }

    /**
     * Executes a query using the given where clause, sets the entryCount member and
     * returns a {@link Cursor} over the result set.
     * @param filterString The where-clause for the SQLite query (optional). Not including "WHERE", e.g.
     *              <code>KEY_ID = 12345</code>
     *              <code>(title = 'Secret 1') AND (categories = 'Category 2')</code>
     * @return A {@link Cursor} object over the result set.
     * @see Cursor
     */
    private Cursor queryEntries(
            final String filterString)
    {
        Cursor cursor;

        // query the database with the where clause and the current order
        cursor = secretSafe.queryItems(filterString, filterState.getOrderClause(),
                (SecretSafe.useCategories) && (this.currentCategory == null));

        // populate entryCount
        int count = cursor.getCount();
        int countTotal = 0;
        if ((SecretSafe.useCategories) && (this.currentCategory == null)) {
            // it is a grouped query with the entry count per category
            int countIndex = cursor.getColumnIndex("count_children");
            if (countIndex != -1) {
                if (cursor.moveToFirst()) {
                    do {
                        countTotal += Math.max(1, cursor.getInt(countIndex)); // an entry row has -1
                    } while (cursor.moveToNext());
                } // if (cursor.moveToFirst())
                // The summing loop leaves the cursor past the last row, so it is rewound before
                // being handed to the adapter. On an empty cursor, moveToFirst returns false and
                // the total stays 0.
                cursor.moveToFirst();
                entryCount = countTotal;
            } // if (countIndex != -1)
            else {
                // Without a "count_children" column the grouped cursor is counted by rows, as in the plain
                // case.
                entryCount = count;
            }
        } // if (showCategory)
        else {
            entryCount = count;
        }
        return cursor;
    }

    /**
     * Generates a where clause for the filter, consisting of the global filter and the
     * category filter
     * @return The where clause for passing as {@link String} parameter to database query functions.
     */
    private String buildFilterQuery() {
        // first part = global filter
        String filterString = filterState.getWhereClause();

        // no change for filterString, if currentCategory is null!
        if (SecretSafe.useCategories && (this.currentCategory != null)) {
            if (filterString != null) {
                // filterString != null
                filterString = "(" + filterString +
                ") AND (categories = " + TextUtil.singleQuote(this.currentCategory) + ")";
            }
            else {
                filterString = "categories = " + TextUtil.singleQuote(this.currentCategory);
            }
        }
        return filterString;
    }

    /**
     * Calls getFilter().filter(CharSequence, FilterListener) of the list adapter,
     * which asynchronously calls {@link #runQuery(CharSequence)}.
     * That again runs {@link #queryEntries(String)} and handles changed category or search filter.
     */
    private void reloadContent() {
        try {
            SecretCursorAdapter mAdapter = (SecretCursorAdapter)this.getListAdapter();
            Cursor prevCursor = mAdapter.getCursor();
            // Call asynchronously runQuery() and if ready, onFilterComplete()
            mAdapter.getFilter().filter(filterState.getWhereClause(),
                    (resultCount) -> onFilterComplete(prevCursor, mAdapter, resultCount));
        }
        catch(Exception ex) {
            /* Since the filter criteria may be invalid,
             * recovery is to get rid of the filter. */
            Log.e(LOG_TAG, "ReloadContent failed!", ex);
            // After a failed reload the filter is cleared, but the list is not queried again here.
            // The old cursor stays bound until the next reload or onStart.
            this.filterState.reset();
        }
    }

    private void renameCategory(String oldName, String newName) {
        int renamed = secretSafe.database.renameCategory(oldName, newName);
        // Categories and the list are reloaded only when at least one row was renamed.
        if (renamed > 0) {
            secretSafe.reloadCategories();
            // update list
            reloadContent();
        }
    }

    /**
     * This code is called when the user selects "reset" for filtered query in the filter dialog.
     * The view referred to contains the following fields: title, type_up, type_pin, type_note,
     * type_contact, type_link.
     * <ul>
     * <li>Resets the displayed filter settings to show all secret entries.
     * <li>Resets the filterState
     * <li>Reloads the screen content
     * </ul>
     *
     * @param filterDialog Container with the settings displayed in the dialog.
     *
     * @see #reloadContent()
     */
    private void resetFilterAndReload(
            final View filterDialog)
    {
        resetFilterViews(filterDialog);
        this.filterState.reset();
        reloadContent();
    }

    private void resetFilterViews(final View filterDialog) {
        EditText filterEditText = filterDialog
                .findViewById(R.id.filter_text_title);

        CheckBox upCheckBox = filterDialog
                .findViewById(R.id.filter_type_up);

        CheckBox pinCheckBox = filterDialog
                .findViewById(R.id.filter_type_pin);

        CheckBox noteCheckBox = filterDialog
                .findViewById(R.id.filter_type_note);

        CheckBox contactCheckBox = filterDialog
                .findViewById(R.id.filter_type_contact);

        CheckBox linkCheckBox = filterDialog
                .findViewById(R.id.filter_type_link);

        filterEditText.setText("");
        // The reset state is an empty title with every type checked, matching a filter that shows
        // all entries.
        upCheckBox.setChecked(true);
        pinCheckBox.setChecked(true);
        noteCheckBox.setChecked(true);
        contactCheckBox.setChecked(true);
        linkCheckBox.setChecked(true);
    }

    /**
     * This code is called when the user selects "confirm" for the filtered query in the filter dialog.
     * The view referred to contains the following fields: title, type_up, type_pin, type_note,
     * type_contact, type_link.
     * <ul>
     * <li>Takes the filter settings from the filterDialog, which must be the dialog as displayed at present
     * <li>Stores them in the {@link FilterState}
     * <li>Reloads the screen content
     * </ul>
     *
     * @param filterDialog Container with the settings displayed in the dialog.
     *
     * @see #reloadContent()
     */
    private void applyFilterFromView(final View filterDialog) {
        EditText filterEditText = filterDialog
                .findViewById(R.id.filter_text_title);

        CheckBox upCheckBox = filterDialog
                .findViewById(R.id.filter_type_up);

        CheckBox pinCheckBox = filterDialog
                .findViewById(R.id.filter_type_pin);

        CheckBox noteCheckBox = filterDialog
                .findViewById(R.id.filter_type_note);

        CheckBox contactCheckBox = filterDialog
                .findViewById(R.id.filter_type_contact);

        CheckBox linkCheckBox = filterDialog
                .findViewById(R.id.filter_type_link);

        /* Read the current settings from View */
        filterState.setTitleFilter(filterEditText.getText().toString().trim());

        // These keys are what FilterState receives for the type filter, one per checkbox in the
        // filter dialog.
        HashMap<String, Boolean> types = new HashMap<String, Boolean>();
        types.put("up", upCheckBox.isChecked());
        types.put("pin", pinCheckBox.isChecked());
        types.put("note", noteCheckBox.isChecked());
        types.put("link", linkCheckBox.isChecked());
        types.put("contact", contactCheckBox.isChecked());
        filterState.setTypeFilter(types);

        reloadContent();
    }

    /**
     * Changes the layout of the list view adapter in accordance with {@link #chooseLayoutResource()},
     * if the list style has changed.
     *
     * @return true, if the layout changes
     */
    private boolean refreshLayout(SecretCursorAdapter mAdapter) {
        // Only a change of list style swaps the item layout. lastListStyle records the style the
        // adapter now uses, so the next call returns false.
        if (!secretSafe.listStyle.equals(lastListStyle)) {
            int newLayout = chooseLayoutResource();

            mAdapter.changeLayout(newLayout, secretSafe.listStyle);
            lastListStyle = secretSafe.listStyle;
            return true;
        }
        return false;    // no change
    }

    /**
     * Checks, whether the list view adapter type must change because the chosen sort key
     * has changed.
     *
     * @return true, if the list adapter type must change
     */
    private boolean needsRecreate(SecretCursorAdapter mAdapter) {
        if (this.secretSafe.sortOrder.equals(lastSortOrder)) {
            // sort key has not changed
            return false;
        }
        lastSortOrder = this.secretSafe.sortOrder;
        if ((mAdapter instanceof DateSecretCursorAdapter) && (!this.secretSafe.isSortedByTitle())) {
            return true;
        }
        if ((!(mAdapter instanceof DateSecretCursorAdapter)) && (this.secretSafe.isSortedByTitle())) {
            return true;
        }
        return false;    // no change
    }

    /**
     * Selects the list item layout depending on the selected list style.
     *
     * @return The layout resource id.
     */
    private int chooseLayoutResource() {
        int layout;

        // Each one-line style shares its layout with its "_withdate" variant. Any unknown style
        // falls back to the oneline layout.
        if ("onelinesmall".equals(secretSafe.listStyle) || "onelinesmall_withdate".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_onelinesmall;
        }
        else if ("oneline".equals(secretSafe.listStyle) || "oneline_withdate".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_oneline;
        }
        else if ("onelinelarge".equals(secretSafe.listStyle) || "onelinelarge_withdate".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_onelinelarge;
        }
        else if ("twolines".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_twolines;
        }
        else if ("twolineslarge".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_twolineslarge;
        }
        else if ("twolinessmall_withdate".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_twolinessmall_withdate;
        }
        else if ("twolines_withdate".equals(secretSafe.listStyle)) {
            layout = R.layout.secret_list_twolines_withdate;
        }
        else {
            layout = R.layout.secret_list_oneline;
        }
        return layout;
    }

    /**
     * Closes the cursor in the list view and removes it from the adapter.
     * Called from {@link #onStop}.
     */
    private void releaseCursor() {
        // getListAdapter is null before the first onStart has run, so the null check is needed.
        SimpleCursorAdapter mAdapter = (SecretCursorAdapter)this.getListAdapter();
        if (mAdapter != null)
        {
            Cursor oldCursor = mAdapter.getCursor();
            if (oldCursor != null)
            {
                try
                {
                    if (!oldCursor.isClosed())
                    {
                        oldCursor.close();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(LOG_TAG, "Cursor close failed!", ex);
                }
                // Leaves the adapter without a cursor, so the next onStart detects this and
                // queries again.
                mAdapter.changeCursor(null);
            }
        }
    }

    private void updateUi() {
        // Do we have an active filter? -> change the icon
        boolean isActive = filterState.isActive();
        filterButton.setImageResource((isActive) ?
                R.drawable.search32active : R.drawable.search32);

        // Show the "up" navigation only inside a category
        if (SecretSafe.useCategories) {
            UiHelper.setHomeUpEnabled(this, currentCategory != null);
        }

        // Set title of activity
        final String msgTitle1Text;
        final String msgTitle2Text;
        if (SecretSafe.useCategories && (null != this.currentCategory))
        {
            msgTitle1Text = String.format(getResources().getString(R.string.title1_secret_list_of_category),
                    this.currentCategory);
            // Inside a category the count is always entryCount from the last query.
            msgTitle2Text = (isActive)
                    ? String.format(getResources().getString(R.string.title2_secret_list_filtered), this.entryCount)
                    : String.format(getResources().getString(R.string.title2_secret_list_plain), this.entryCount);
        }
        else {
            msgTitle1Text = getResources().getString(R.string.title1_secret_list_without_categories);
            // Outside a category, a filtered list shows the query count, and an unfiltered one
            // shows the total from secretSafe. When no more items can be added, the limit-reached
            // text is used with that same total.
            if (isActive) {
                msgTitle2Text = String.format(getResources().getString(R.string.title2_secret_list_filtered), this.entryCount);
            }
            else if (secretSafe.canAddItems()) {
                msgTitle2Text =  String.format(getResources().getString(R.string.title2_secret_list_plain), this.secretSafe.getItemCount());
            }
            else
            {
                msgTitle2Text =  String.format(getResources().getString(R.string.title2_secret_list_limit_reached), this.secretSafe.getItemCount());
            }
        }
        this.setTitle(msgTitle1Text);

        ActionBarHelper.Activity_setSubtitle(this, sanitizeTitle(msgTitle2Text));
        if (insertItem != null) {
            // Kept in step with canAddItems after each reload, since deletions and inserts change
            // the item count.
            insertItem.setEnabled(secretSafe.canAddItems());
        }
    }

    /**
     * Restores the state of {@link FilterState}, the current category and the list position.
     * Called from {@link #onCreate} or {@link #onRestoreInstanceState(Bundle)}.
     *
     * @param inState Previous state.
     */
    private void restoreState(Bundle inState)
    {
        if (null != inState) {
            filterState.restoreState(inState);

            currentCategory = inState.getString("currentShownCategory");
            // Restores the last count, so the title is right before the first query runs.
            entryCount = inState.getInt("currentShownNumberOfEntries", 0);

            firstVisiblePos = inState.getInt("firstVisiblePos", 0);
            // The default of -1 means a bundle without a saved position lets any cursor pass the
            // count check in onResume.
            lastVisiblePos = inState.getInt("lastVisiblePos", -1);

            // Counterpart of saveMasterKey in onSaveInstanceState; both use the same bundle.
            secretSafe.restoreMasterKey(inState);
        }
    }

    private void setCurrentCategory(String category)
    {
        currentCategory = category ;
    }

    private boolean exitCategory()
    {
        // Returns true only when a category was actually left. Back-key handling depends on this
        // to decide whether to let the activity finish.
        if (SecretSafe.useCategories && (currentCategory != null)) {
            setCurrentCategory(null);
            reloadContent();
            return true;
        }
        return false;
    }

    private CharSequence sanitizeTitle(final CharSequence title)
    {
        // While fakePasswordActive is set, parentheses in the subtitle are shown as square
        // brackets; for example, "(5)" becomes "[5]".
        if (secretSafe.fakePasswordActive) {
            return title.toString().replace("(", "[").replace(")", "]");
        }
        return title;
    }

    private void onFilterButtonClick(View v) {
        showDialog(DIALOG_FILTER);
    }
}

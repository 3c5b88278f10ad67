/*
 * Application object that loads the preferences into static settings, owns the open
 * SecretItemProvider and the master key, and passes entry work from the screens to the database.
 * checkMasterKey unlocks the safe by setting masterKey and having the database check it. It may
 * first switch to the second database chosen by the fake password, then refreshes the cached item
 * count and category names that the limit check and the screens read. Each change to entries
 * refreshes those caches the same way. Locking sets masterKey to null, which isLocked reports;
 * exitApp also clears the clipboard and finishes the registered activities.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.password.CryptoProvider;
import app.secret.Category;
import app.secret.Payload;
import app.secret.SecretItem;
import app.secret.SecretItemProvider;
import app.secret.SyncResult;
import app.util.SessionTimer;
import app.vault.ByteData;
import app.vault.CsvFormat;
import app.vault.DataItem;
import app.vault.ImportStats;
import app.vault.TaggedValue;

import com.dalletra.secretsafelite.persistence.MountPointLookup;
import com.dalletra.secretsafelite.ui.ErrorHandler;

/**
 * The application: holds the settings, the open database, the master key and the activities of
 * the session.
 */
public class SecretSafe extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "secretsafelite.App";

    /** The Lite version holds at most this many entries. */
    private static final int MAX_ITEMS = 8;

    /* Settings, read from the preferences */
    public static boolean useCategories = true;
    /**
     * sortOrder holds the stored preference text as is; isSortedByTitle treats any value other
     * than "modified" as sorting by title.
     */
    public static String sortOrder = "title";
    public static int CLIPBOARD_TIMEOUT = 30;
    public static boolean CLIPBOARD_OVERWRITE = true;
    /**
     * Set to 30 when the vibrate preference is on and to 0 otherwise.
     */
    public static int vibrateForPassword = 0;
    public static boolean showKeyboardOnStart = false;
    public static boolean noPersonalizedLearning = true;
    public static boolean hidePassword = true;
    public static boolean dontHideFromRecent = false;
    public String listStyle = "oneline";
    private String editorFontSize = "medium";

    /**
     * These formats are built once at class load with the default locale of that moment, and are
     * shared by every caller, including the list adapter.
     */
    public static DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    public static DateFormat mediumTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    public static DateFormat longDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    public static DateFormat dateFormatterDateShort = DateFormat.getDateInstance(DateFormat.SHORT);
    public static DateFormat dateFormatterTimeShort = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Static, so it outlives any single activity; null means locked, and keyBytesFor dereferences
     * it, so it must be set before that call.
     */
    private static ByteData masterKey;

    public SecretItemProvider database;
    /**
     * Loaded from the preferences; when null or blank, no typed text can select the fake database.
     * fakePasswordActive tells which of the two databases is open.
     */
    public String fakePassword;
    public boolean fakePasswordActive;

    private boolean initMode;
    private boolean clipboardDirty;
    /**
     * Cached count read by canAddItems, refreshed after each change that can add or remove entries
     * instead of being queried on every check.
     */
    private int itemCount;
    private List<String> categories = new ArrayList<>();
    /**
     * Weak references let finished activities be collected; entries whose activity is gone stay in
     * the list until exitApp clears it.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With the listener registered, any later preference edit reloads the settings through
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadSettings(prefs);
        // The regular database (second argument true) opens at start; the fake one is opened only
        // by openDatabase.
        database = SecretItemProvider.create(this, true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every setting is reloaded, whichever key changed.
        loadSettings(prefs);
    }

    private void loadSettings(SharedPreferences prefs) {
        useCategories = prefs.getBoolean("preference_use_categories", true);
        listStyle = prefs.getString("preference_list_style", "oneline");
        sortOrder = prefs.getString("preference_sort_order", "title");
        // A stored value that does not parse falls back to 30.
        CLIPBOARD_TIMEOUT = parseInt(prefs.getString("preference_clipboard_timeout", "30"), 30);
        CLIPBOARD_OVERWRITE = prefs.getBoolean("preference_clipboard_overwrite", true);
        vibrateForPassword = prefs.getBoolean("preference_vibrate", false) ? 30 : 0;
        showKeyboardOnStart = prefs.getBoolean("preference_keyboard_on_start", false);
        noPersonalizedLearning = prefs.getBoolean("preference_no_personalized_learning", true);
        hidePassword = prefs.getBoolean("preference_hide_password", true);
        dontHideFromRecent = prefs.getBoolean("preference_dont_hide_from_recent", false);
        editorFontSize = prefs.getString("preference_editor_font_size", "medium");
        fakePassword = prefs.getString("preference_fake_password", null);
        // The stored value is multiplied by 60 before being passed as seconds, so the default "5"
        // gives 300.
        SessionTimer.setTimeoutSeconds(60 * parseInt(prefs.getString("preference_session_timeout", "5"), 5));
    }

    private static int parseInt(String text, int defaultValue) {
        // Spaces are trimmed first, so " 15 " gives 15; a non-number, or null text (trim then
        // throws NullPointerException), returns the default.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /* ========================= Master key ========================= */

    public static boolean isLocked() {
        return masterKey == null;
    }

    public static ByteData getMasterKey() {
        return masterKey;
    }

    /**
     * @return the key of the item (or folder) with this id, derived from the master key
     */
    public static byte[] keyBytesFor(long id) {
        // Needs the safe unlocked: with masterKey null this throws NullPointerException.
        return masterKey.deriveKey(id);
    }

    static void setMasterKey(ByteData key) {
        masterKey = key;
    }

    public void saveMasterKey(Bundle state) {
        if (masterKey != null) {
            // Nothing is stored while locked, so restoring from such a state leaves the safe
            // locked.
            state.putByteArray("masterKey", masterKey.getBytes());
        }
    }

    public void restoreMasterKey(Bundle state) {
        byte[] bytes = state.getByteArray("masterKey");
        // A key already held is never overwritten by the saved one.
        if (masterKey == null && bytes != null) {
            masterKey = new ByteData(bytes);
        }
    }

    /* ========================= Database and log-in ========================= */

    /**
     * @return a dialog id of the key input: 1 first call, 4 corrupt, 8 no access; 0 if all is well
     */
    public int checkDatabase() {
        // The cannot-open catch comes before the general one, so that exception maps to 8 while
        // every other exception maps to 4.
        try {
            if (database.getDataModelVersion() == -1) {
                // No metadata: a new database, unless it holds entries
                return database.getItemCount() > 0 ? 4 : 1;
            }
            return 0;
        } catch (SQLiteCantOpenDatabaseException e) {
            Log.e(TAG, "checkDatabase: no access", e);
            return 8;
        } catch (Exception e) {
            Log.e(TAG, "checkDatabase: corrupt", e);
            return 4;
        }
    }

    public void setInitMode(boolean initMode) {
        this.initMode = initMode;
    }

    public int getMaxFailedAttempts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return parseInt(prefs.getString("preference_max_failed_attempts", "10"), 10);
    }

    /**
     * Checks the typed master password, or sets it up in init mode.
     *
     * @param changeMode true to check the current password of the open database (no switch to
     *                   the fake database, a wrong password keeps the current key)
     * @return kind 0 OK, 1 wrong password, 2 first set-up done, 3 failure limit reached, 4 error
     */
    public TaggedValue checkMasterKey(CharSequence text, boolean changeMode) {
        ByteData key = new ByteData(text);
        // In init mode the typed text becomes the key and a fresh verifier is written without
        // checking anything stored; the flag is cleared so the next call checks normally.
        if (initMode) {
            masterKey = key;
            database.initDatabase(CryptoProvider.newVerifierPair(), null);
            initMode = false;
            refreshItemCount();
            reloadCategories();
            return new TaggedValue(2);
        }
        // Kept so a failed check in change mode can put the session's key back.
        ByteData previous = masterKey;
        if (!changeMode) {
            // Outside change mode the text picks the database: an exact match with a non-blank
            // fake password opens the fake one, anything else the regular one.
            openDatabase(fakePassword != null && fakePassword.trim().length() > 0 && fakePassword.contentEquals(text));
        }
        // The candidate becomes masterKey before checkPassword is called; a failure replaces it
        // below.
        masterKey = key;
        // Results of 0 or more mean accepted and -1 means corrupt; any other negative value holds
        // the failure count as -result - 1, so -4 means 3 failures.
        int result = database.checkPassword();
        if (fakePasswordActive && result < 0 && (result == -1 || !changeMode)) {
            // A log-in with the fake password starts the other database afresh when it has no
            // password yet, or when it was made under an earlier fake password
            database.initDatabase(CryptoProvider.newVerifierPair(), null);
            result = 0;
        }
        if (result >= 0) {
            refreshItemCount();
            reloadCategories();
            return new TaggedValue(0);
        }
        // Change mode restores the session's key; a failed normal log-in leaves the safe locked.
        masterKey = changeMode ? previous : null;
        if (result == -1) {
            return new TaggedValue(4, getString(R.string.alert_database_corrupt_text), Toast.LENGTH_LONG);
        }
        int failures = -result - 1;
        // With the default limit 10, a result of -11 gives 10 failures and kind 3, while -5 gives
        // 4 failures and kind 1 with both numbers in the message.
        if (failures >= getMaxFailedAttempts()) {
            return new TaggedValue(3);
        }
        return new TaggedValue(1, String.format(getString(R.string.alert_wrong_password), failures,
                getMaxFailedAttempts()), Toast.LENGTH_SHORT);
    }

    private void openDatabase(boolean fake) {
        // Nothing happens when the wanted database is already open; otherwise the open one is
        // closed before the other is created, and the flag is updated to match.
        if (fake != fakePasswordActive) {
            database.close();
            database = SecretItemProvider.create(this, !fake);
            fakePasswordActive = fake;
        }
    }

    /**
     * Deletes the open database file and locks the safe.
     */
    public void wipeDatabase() {
        // Locks first, closes the database before deleting its file, then creates a fresh provider
        // for the same mode, regular or fake, and resets the caches to match an empty database.
        masterKey = null;
        database.close();
        deleteDatabase(database.getDatabaseName());
        database = SecretItemProvider.create(this, !fakePasswordActive);
        itemCount = 0;
        categories = new ArrayList<>();
    }

    public void destroyDatabase(Activity activity) {
        // After wiping, exitApp ends the session and finishes the given activity.
        wipeDatabase();
        exitApp(activity);
    }

    /**
     * Encrypts every entry and the verifier again under the new master password, all in one
     * transaction.
     *
     * @return the number of entries, or -1 if it failed and the old password stays in force
     */
    public int reEncryptAll(CharSequence newPassword, boolean quiet) {
        // Kept so any failure below puts the old password back in force.
        ByteData oldKey = masterKey;
        try {
            ArrayList<Payload> payloads = new ArrayList<>();
            ArrayList<DataItem> plain = new ArrayList<>();
            // Every entry is decoded and collected before masterKey changes, so one entry that
            // cannot be decoded throws while the old key is still set and nothing is written.
            Cursor c = database.queryItems(SecretItem.SECRET_PROJECTION, null, null);
            try {
                while (c.moveToNext()) {
                    // Columns used: 0 id, 1 type, 3 encoded secret.
                    long id = c.getLong(0);
                    byte[] encoded = c.getBlob(3);
                    DataItem data = CryptoProvider.decodeSecret(c.getString(1), encoded, id);
                    if (data == null) {
                        throw new IllegalStateException("Entry " + id + " cannot be decoded");
                    }
                    // payloads and plain stay index-aligned: element i of each belongs to the same
                    // entry.
                    payloads.add(new Payload(id, encoded));
                    plain.add(data);
                }
            } finally {
                // The cursor is closed even when decoding throws.
                c.close();
            }
            // Switched only after every entry has decoded; the new ciphers and the verifier pair
            // are built after this point and handed to applyUpdates together.
            masterKey = new ByteData(newPassword);
            for (int i = 0; i < payloads.size(); i++) {
                Payload payload = payloads.get(i);
                payload.newCipher = CryptoProvider.encodeSecret(plain.get(i), payload.id);
            }
            return database.applyUpdates(payloads, CryptoProvider.newVerifierPair());
        } catch (Exception e) {
            // Restoring here also covers a failure inside applyUpdates, which happens after the
            // key was switched.
            masterKey = oldKey;
            reportError("Re-encryption failed", e);
            return -1;
        }
    }

    /* ========================= Entries ========================= */

    public int getItemCount() {
        return itemCount;
    }

    public void refreshItemCount() {
        itemCount = database.getItemCount();
    }

    public boolean canAddItems() {
        // With MAX_ITEMS 8, a count of 7 allows one more entry and a count of 8 allows none.
        return itemCount < MAX_ITEMS;
    }

    public List<String> getCategories() {
        return categories;
    }

    public int indexOfCategory(String category) {
        return categories.indexOf(category);
    }

    /**
     * A new list replaces the old one, so a list returned earlier by getCategories keeps its old
     * contents.
     */
    public void reloadCategories() {
        ArrayList<String> names = new ArrayList<>();
        for (Category category : database.getCategories()) {
            names.add(category.getName());
        }
        categories = names;
    }

    public boolean isSortedByTitle() {
        return !"modified".equals(sortOrder);
    }

    /**
     * @param grouped true for the category overview: categories with their count, then the
     *                entries without category
     */
    public Cursor queryItems(String where, String order, boolean grouped) {
        if (grouped) {
            return database.queryBrowseList(false, where, order);
        }
        return database.queryItems(SecretItem.LIST_PROJECTION, where, order);
    }

    /**
     * @return the new entry, or null when the Lite limit is reached
     */
    public SecretItem addSecret(String title, String category, DataItem data) {
        // Returns null before touching the database when the cached count is at the limit.
        if (!canAddItems()) {
            return null;
        }
        // The entry is built with id 0; callers get the item returned by saveItem, whose itemId
        // duplicateSecret uses to open the editor.
        SecretItem item = database.saveItem(new SecretItem(0, title, data.typeName(), 0, category, data));
        refreshItemCount();
        reloadCategories();
        return item;
    }

    public void updateSecret(long id, String title, String category, DataItem data) {
        // The stored item is changed in place and its secret is encoded under its own id, as in
        // reEncryptAll; the count is not refreshed because an update adds no entry.
        SecretItem item = database.getItem(id);
        item.title = title;
        item.categories = category;
        item.encodedSecret = CryptoProvider.encodeSecret(data, id);
        database.updateItem(item);
        reloadCategories();
    }

    public void deleteSecret(long id) {
        database.deleteItem(id);
        refreshItemCount();
        reloadCategories();
    }

    public void clearAllItems() {
        database.deleteAllItems();
        refreshItemCount();
        reloadCategories();
    }

    private Class<?> screenFor(String type, boolean editor) {
        // A null type makes this switch throw NullPointerException; "note" and any unknown type
        // fall to the note screens.
        switch (type) {
            case "up": return editor ? Editor_up.class : Display_up.class;
            case "pin": return editor ? Editor_pin.class : Display_pin.class;
            case "link": return editor ? Editor_link.class : Display_link.class;
            case "contact": return editor ? Editor_contact.class : Display_contact.class;
            case "diary": return editor ? Editor_diary.class : Display_diary.class;
            default: return editor ? Editor_note.class : Display_note.class;
        }
    }

    public void viewSecret(Activity activity, long id) {
        SecretItem item = database.getItemWithSecret(id);
        DataItem data = CryptoProvider.decodeSecret(item.type, item.encodedSecret, id);
        if (data == null) {
            reportError("Entry " + id + " cannot be decoded", null);
            return;
        }
        // The encoded blob is dropped before the item goes into the intent; the screen gets the
        // decoded data as a separate extra.
        item.encodedSecret = null;
        Intent intent = new Intent(activity, screenFor(item.type, false));
        intent.putExtra("secret", item);
        intent.putExtra("data", data);
        activity.startActivity(intent);
    }

    public void openEditor(Activity activity, long id) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The editor receives only the id and loads the entry itself.
        intent.setClass(activity, screenFor(database.getItem(id).type, true));
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    public void openNewEditor(Activity activity, String type, String category) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(activity, screenFor(type, true));
        if (category != null) {
            intent.putExtra("EXTRA_WANTED_CATEGORY", category);
        }
        activity.startActivity(intent);
    }

    /**
     * Stores a copy of the entry and opens it in its editor.
     */
    public void duplicateSecret(Activity activity, long id) {
        SecretItem item = database.getItemWithSecret(id);
        DataItem data = CryptoProvider.decodeSecret(item.type, item.encodedSecret, id);
        // copy is null when decoding fails or the entry limit is reached, and then no editor
        // opens.
        SecretItem copy = data == null ? null : addSecret(item.title, item.categories, data);
        if (copy != null) {
            openEditor(activity, copy.itemId);
        }
    }

    /* ========================= Backup ========================= */

    /**
     * Appends every entry as a CSV line.
     *
     * @return the number of entries written
     */
    public int exportSecrets(StringBuilder text) {
        // Entries that fail to decode are left out and not counted, so the result can be lower
        // than the number of rows.
        int count = 0;
        Cursor c = database.queryItems(SecretItem.SECRET_PROJECTION, null, null);
        try {
            while (c.moveToNext()) {
                String type = c.getString(1);
                DataItem data = CryptoProvider.decodeSecret(type, c.getBlob(3), c.getLong(0));
                if (data != null) {
                    text.append(CsvFormat.buildLine(type, c.getString(2), c.getString(5), c.getLong(4), data)).append('\n');
                    count++;
                }
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Counts what an import of the CSV text would add, update and leave unchanged.
     */
    public ImportStats previewImport(String csv) {
        // Only checkItem is called, so nothing is written; each outcome is tallied by count.
        List<SecretItem> items = CsvFormat.parseLines(csv);
        ImportStats stats = new ImportStats(items.size());
        for (SecretItem item : items) {
            count(stats, database.checkItem(item));
        }
        return stats;
    }

    /**
     * Imports the entries of the CSV text; newer stored copies stay, and no entry is added past
     * the Lite limit.
     */
    public ImportStats importSecrets(String csv) {
        List<SecretItem> items = CsvFormat.parseLines(csv);
        ImportStats stats = new ImportStats(items.size());
        for (SecretItem item : items) {
            // At the limit, only entries that would be new are skipped and mark the import
            // cancelled; updates to existing entries still go through.
            if (!canAddItems() && database.checkItem(item).getOutcome() == SyncResult.SyncOutcome.NEW) {
                stats.cancelled = true;
                continue;
            }
            count(stats, database.syncItem(item));
            // Refreshed per item so the limit check sees entries added earlier in the same import:
            // with 7 stored and two new lines, the first is added and the second is skipped.
            refreshItemCount();
        }
        reloadCategories();
        return stats;
    }

    private static void count(ImportStats stats, SyncResult result) {
        // A null result is counted nowhere, so added, updated and skipped can sum to less than the
        // total.
        if (result == null) {
            return;
        }
        switch (result.getOutcome()) {
            case NEW: stats.added++; break;
            case UPDATED: stats.updated++; break;
            // Every outcome other than NEW and UPDATED counts as skipped.
            default: stats.skipped++; break;
        }
    }

    public String getBackupPath() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a saved path, the default storage card path is used.
        return prefs.getString("preference_backup_path", MountPointLookup.getDefaultStorageCardPath());
    }

    public void saveBackupPath(File folder) {
        // A null folder leaves the stored path unchanged.
        if (folder != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("preference_backup_path", folder.getAbsolutePath()).apply();
        }
    }

    /* ========================= Screens and session ========================= */

    public int getEditorFont() {
        // Any value other than "small" or "large" gives the medium style; getEditorMultiFont
        // follows the same rule.
        return "small".equals(editorFontSize) ? R.style.EditorFontSmall
                : "large".equals(editorFontSize) ? R.style.EditorFontLarge : R.style.EditorFontMedium;
    }

    public int getEditorMultiFont() {
        return "small".equals(editorFontSize) ? R.style.EditorMultiFontSmall
                : "large".equals(editorFontSize) ? R.style.EditorMultiFontLarge : R.style.EditorMultiFontMedium;
    }

    public void setClipboardDirty(boolean dirty) {
        clipboardDirty = dirty;
    }

    public void registerActivity(Activity activity) {
        for (WeakReference<Activity> ref : activities) {
            // Compared by identity, so registering the same activity twice keeps one reference.
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Locks the safe and finishes every screen of the session.
     */
    public void exitApp(Activity activity) {
        // The key is dropped first, so the safe is locked while the screens finish.
        masterKey = null;
        if (clipboardDirty) {
            // The clipboard is cleared only when marked dirty, and the mark is then reset.
            com.dalletra.secretsafelite.ui.UiHelper.clearClipboard(this);
            clipboardDirty = false;
        }
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            // Activities already collected or already finishing are skipped.
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
        // The caller is finished even if it was never registered.
        activity.finish();
    }

    public void reportError(String message, Throwable e) {
        ErrorHandler.showErrorActivity(this, message, e);
    }
}

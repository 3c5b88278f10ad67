/*
 * Stores encrypted secret items and key/value metadata in a SQLite database through Android's
 * SQLiteOpenHelper, with a separate database file when the fake flag is set. Items are written in
 * steps: insertForId creates the row to obtain its _id, the item's secret is encoded, then
 * updateSecret or a direct update writes encoded_secret. The metadata table holds the model
 * version, the challenge/response pair and a failure counter; checkChallenge reads these and sets
 * the static MODE shared by all instances. Multi-step operations such as initDatabase, updateAll
 * and upgradeToNewModel run inside one transaction, so a thrown exception rolls back every step.
 */
package com.dalletra.secretsafelite.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.crypto.CryptoProvider;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecretItemProvider extends SQLiteOpenHelper {

    // Log tag.
    private static final String TAG = "secretsafelite.SecretItemProvider";

    /**
     * Two file names give the real and the fake store the same schema in separate files.
     */
    private static final String DATABASE_NAME = "dalletra_secrets.db";
    private static final String DATAFAKE_NAME = "dalletra_secretf.db";
    /**
     * Passed to SQLiteOpenHelper, so it decides when onCreate or onUpgrade runs; the model version
     * in the metadata table is tracked separately through CURRENT_MODEL_VERSION.
     */
    private static final int DATABASE_VERSION = 2; // 2: with "categories"
    private static final String TABLE_NAME_METADATA = "metadata";
    private static final String TABLE_NAME_ITEMS = "secretitems";

    /**
     * Both halves of the category union must have the same eight columns in the same order: _id,
     * title, type, modified, an unnamed NULL, secret or NULL, count, new_order. Uncategorized
     * items carry count -1 and new_order 1, so they sort after the category rows.
     */
    private static final String SQL_WITH_CATEGORIES1_WITHOUT_CONTENT
            = "SELECT _id,title,type,modified,NULL,NULL,-1 AS count,1 AS new_order FROM secretitems WHERE categories IS NULL";
    private static final String SQL_WITH_CATEGORIES1_WITH_CONTENT
            = "SELECT _id,title,type,modified,NULL,encoded_secret,-1 AS count,1 AS new_order FROM secretitems WHERE categories IS NULL";
    /**
     * Each category becomes one synthetic row with _id -1, the category name as title, type
     * 'category' and the number of items in it, once GROUP BY is appended; new_order 0 puts these
     * rows first.
     */
    private static final String SQL_WITH_CATEGORIES2_WITHOUT_CONTENT
            = "SELECT -1 AS _id, categories AS title, 'category' AS type, 0 as modified, NULL, NULL, count(*) AS count, 0 AS new_order FROM secretitems WHERE categories IS NOT NULL";
    private static final String SQL_WITH_CATEGORIES2_WITH_CONTENT
            = "SELECT -1 AS _id, categories AS title, 'category' AS type, 0 as modified, NULL, NULL, count(*) AS count, 0 AS new_order FROM secretitems WHERE categories IS NOT NULL";
    private static final String SQL_WITH_CATEGORIES_GROUP_BY = " GROUP BY categories";
    private static final String SQL_WITH_CATEGORIES_ORDER = " ORDER BY new_order ASC";

    /**
     * Value written under the "version" metadata key by upgradeToNewModel and initDatabase.
     */
    public static int CURRENT_MODEL_VERSION = DATABASE_VERSION;
    public static int LATEST_MODE = 2;
    /**
     * Static and mutable, so the mode picked by the last checkChallenge or saveChallenge applies
     * to every instance, including the one on the fake file.
     */
    public static int MODE = LATEST_MODE;

    /**
     * Builds a new helper on each call, so two calls give two separate helper objects.
     */
    public static SecretItemProvider getInstance(Context context, boolean fake) {

        return new SecretItemProvider(context, fake);
    }

    private SecretItemProvider(Context context, boolean fake) {

        super(context, (fake ? DATAFAKE_NAME : DATABASE_NAME), null, DATABASE_VERSION);
        Log.d(TAG, "SecretItemProvider " + fake + " " + DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first lets initDatabase call onCreate on an existing file to rebuild both
        // tables from empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_METADATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS);
        db.execSQL("CREATE TABLE " + TABLE_NAME_METADATA + " (key TEXT PRIMARY KEY," +
                "value TEXT" +
                ");");

        // Attention: Modified time stamp holds "milliseconds since 1970" and *not* "seconds since 1970"

        db.execSQL("CREATE TABLE " + TABLE_NAME_ITEMS + " (_id INTEGER PRIMARY KEY," +
                "title TEXT," +
                "type TEXT," +
                "encoded_secret BLOB," +
                "modified INTEGER," +
                "categories TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

        // The helper's version-triggered upgrade changes no tables; the categories column is added
        // by upgradeToNewModel instead.
        Log.w(TAG, "Upgrade for SQLLite version from " + oldV + " to " + newV + " requested!");
    }

    /**
     * Safe to run more than once: the probe below finds an existing categories column and skips
     * the ALTER, and only the version key is rewritten. The oldVersion argument is only logged.
     */
    public void upgradeToNewModel(int oldVersion) {

        Log.i(TAG, "Upgrading data model version from " + oldVersion + " to " + CURRENT_MODEL_VERSION);

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        boolean columnExists = false;
        try {
            try {
                // Probe whether the "categories" column already exists
                db.rawQuery("SELECT categories FROM " + TABLE_NAME_ITEMS + " LIMIT 1", null).close();
                columnExists = true;
            } catch (SQLException e) {
                // Ignore!
            }
            if (!columnExists) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_ITEMS + " ADD COLUMN categories TEXT");
                Log.i(TAG, "Table " + TABLE_NAME_ITEMS + " altered successfully.");
            }

            // Written in the same transaction as the ALTER, so the version is only stored if the
            // column change is committed too.
            setMetaValue(db, "version", Integer.toString(CURRENT_MODEL_VERSION));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns 0 when no "version" key exists, including when the metadata table is missing
     * (getMetaValue then yields null), the parsed number when it is numeric, and 1 when the stored
     * text is not a number.
     */
    public int getDataModelVersion() {

        SQLiteDatabase db = this.getReadableDatabase();

        int ver = 0;
        String versionStr = getMetaValue(db, "version");
        if (versionStr != null) {
            try {
                ver = Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                ver = 1;
            }
        }
        return ver;
    }

    public int getNumberOfSecrets() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME_ITEMS, null);
        try {
            // count(*) yields a row here; -1 is returned only if no row comes back.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0); // The first element
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this id. PROJECTION_BASE must include the five columns read
     * below, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public SecretItem fetchBase(long id) {

        SecretItem secretItem = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_BASE, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

        try {
            if (c.moveToFirst()) {
                secretItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories")));
            }
        } finally {
            c.close();
        }
        return secretItem;
    }

    /**
     * Same as fetchBase but also loads the encoded_secret blob, so PROJECTION_ALL must contain it.
     */
    public SecretItem fetchAllItemData(long id) {

        SecretItem secretItem = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_ALL, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

        try {
            if (c.moveToFirst()) {
                secretItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories")),
                        c.getBlob(c.getColumnIndexOrThrow("encoded_secret")));
            }
        } finally {
            c.close();
        }
        return secretItem;
    }

    /**
     * The selection is inserted as raw SQL with no bind arguments. An empty or null sortOrder
     * falls back to case-insensitive title order.
     */
    public Cursor select(String[] fields, String selection, String sortOrder) {

        if (TextUtils.isEmpty(sortOrder)) sortOrder = "TITLE COLLATE NOCASE ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TABLE_NAME_ITEMS, fields, selection, null, null, null, sortOrder);
    }

    /**
     * Returns a mixed list: one row per category with its item count, followed by the
     * uncategorized items themselves; items inside a category are not listed individually. A
     * selection of "type='x'" is added to both halves, giving "...IS NOT NULL AND type='x' GROUP
     * BY categories UNION ...IS NULL AND type='x' ORDER BY new_order ASC, TITLE COLLATE NOCASE
     * ASC". The selection filters before grouping, so category counts include only matching items.
     */
    public Cursor selectWithCategories(boolean withContent, String selection, String sortOrder) {

        if (TextUtils.isEmpty(sortOrder)) sortOrder = "TITLE COLLATE NOCASE ASC";

        String sql1;
        String sql2;
        if (withContent) {
            sql1 = SQL_WITH_CATEGORIES1_WITH_CONTENT;
            sql2 = SQL_WITH_CATEGORIES2_WITH_CONTENT;
        } else {
            sql1 = SQL_WITH_CATEGORIES1_WITHOUT_CONTENT;
            sql2 = SQL_WITH_CATEGORIES2_WITHOUT_CONTENT;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        if (selection != null) {
            return db.rawQuery(
                    sql2 + " AND " + selection + SQL_WITH_CATEGORIES_GROUP_BY + " UNION " +
                            sql1 + " AND " + selection + SQL_WITH_CATEGORIES_ORDER + ", " + sortOrder,
                    null);
        } else {
            return db.rawQuery(
                    sql2 + SQL_WITH_CATEGORIES_GROUP_BY + " UNION " +
                            sql1 + SQL_WITH_CATEGORIES_ORDER + ", " + sortOrder,
                    null);
        }
    }

    public Cursor selectAllSecretCategories() {

        SQLiteDatabase db = this.getReadableDatabase();
        // The category name is aliased to _id, the column name Android's CursorAdapter expects.
        // Rows are ordered by name using SQLite's default collation, which is case-sensitive.
        return db.rawQuery(
                "SELECT categories" +
                        " AS _id, count(*) as count FROM " + TABLE_NAME_ITEMS +
                        " WHERE categories IS NOT NULL" +
                        " GROUP BY categories" +
                        " ORDER BY _id", null);
    }

    /**
     * Reads column 0 as the name and column 1 as the count, in the order of
     * selectAllSecretCategories; an empty list is returned when no item has a category.
     */
    public List<Category> getAllCategories() {

        ArrayList<Category> ret = new ArrayList<>(10);
        Cursor cursor = selectAllSecretCategories();
        String lastCat;
        try {
            if (cursor.moveToFirst()) {
                do {
                    lastCat = cursor.getString(0);
                    int count = cursor.getInt(1);
                    ret.add(new Category(lastCat, count));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Reads column 0 of each row, so PROJECTION_ID must put _id first. The set is empty when the
     * table has no rows.
     */
    public Set<Long> getAllIds() {

        HashSet<Long> ret = new HashSet<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_ID, null, null, null, null, null);
        Long id;
        try {
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getLong(0);
                    ret.add(id);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    public SecretItem insert(SecretItem secretItem) {

        return insert(this.getWritableDatabase(), secretItem);
    }

    /**
     * An item that already carries an encoded secret is inserted in one step. Otherwise the row is
     * inserted first so the item has its _id before the secret is encoded, and the encoded blob is
     * written afterwards. A failure during encoding or the second write deletes the new row and
     * yields null. An SQLException from insertForId is not caught and reaches the caller.
     */
    public SecretItem insert(SQLiteDatabase db, SecretItem secretItem) {

        SecretItem newItem = null;

        if (secretItem.encodedSecret != null) {
            // encoded secret already present: just do the insert
            newItem = insertForId(db, secretItem);
        } else {
            // The plain data is taken before insertForId, whose returned object is then used to
            // create the encoded secret.
            PlainData plainData = secretItem.getTransientPlainData();
            // First step: get the id
            SecretItem itemWithId = insertForId(db, secretItem);
            // itemWithId._id is now valid!
            // Second step: get encoded secret
            try {
                itemWithId.createTheEncodedSecret(plainData);
            } catch (Exception exc) {
                Log.e(TAG, "SecretItem.createTheEncodedSecret failed!", exc);
                delete(db, itemWithId._id);
                return null;
            }
            // Third step: insert the encoded data
            try {
                newItem = updateSecret(itemWithId);
            } catch (Exception exc) {
                Log.e(TAG, "SecretItem.updateSecret failed!", exc);
                delete(db, itemWithId._id);
            }
        }
        return newItem; // or null
    }

    /**
     * Runs its lookup on a writable handle although checkExistence itself writes nothing.
     */
    public SyncResult checkExistence(SecretItem secretItem) {

        return checkExistence(this.getWritableDatabase(), secretItem);
    }

    /**
     * Check for the existence of the secretItem.
     * If a secretItem is found with category and title, then it returns it.
     * Nothing is written to the database.
     *
     * @return the found item with TARGET_IS_NEWER or UPDATED, or the given item with NEW
     */
    public SyncResult checkExistence(SQLiteDatabase db, SecretItem secretItem) {

        // First check, if there is already an entry with that category/title
        // Or with same title and no category, when not category is given.
        Cursor c;
        // SQL "categories=?" never matches NULL, so an uncategorized item needs the explicit IS
        // NULL form. Only the first matching row is considered.
        if (secretItem.categories == null) {
            c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_BASE,
                    "title=? AND categories IS NULL AND type=?",
                    new String[]{secretItem.title, secretItem.type},
                    null, null, null);
        } else {
            c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_BASE,
                    "title=? AND categories=? AND type=?",
                    new String[]{secretItem.title, secretItem.categories, secretItem.type},
                    null, null, null);
        }
        SecretItem foundSecretItem = null;
        try {
            if (c.moveToFirst()) {
                foundSecretItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories")));
            }
        } finally {
            c.close();
        }
        if (foundSecretItem != null) {
            // secretItem exists, but check if we should replace it
            Log.e(TAG, "SecretItem.checkExistence found: " + foundSecretItem.modified + " " + new Timestamp(foundSecretItem.modified));
            // Equal timestamps count as target-newer: found 1000 and given 1000 give
            // TARGET_IS_NEWER, while given 1001 gives UPDATED.
            if (foundSecretItem.modified >= secretItem.modified) {
                // The source is older than the target: Do not update target
                return new SyncResult(foundSecretItem, SyncResult.SyncStatus.TARGET_IS_NEWER);
            }
            return new SyncResult(foundSecretItem, SyncResult.SyncStatus.UPDATED);
        }
        return new SyncResult(secretItem, SyncResult.SyncStatus.NEW);
    }

    public SyncResult sync(SecretItem secretItem) {

        return sync(this.getWritableDatabase(), secretItem);
    }

    /**
     * Insert a new secretItem into database or update it.
     * Keep in mind: "secretItem" has the decrypted entry!
     * <p>
     * The "modified" time decides whether an existing entry is replaced.
     *
     * @return the sync result, or null on failure
     */
    public SyncResult sync(SQLiteDatabase db, SecretItem secretItem) {

        // modified of 0 would let insertForId assign the current time, which defeats the timestamp
        // comparison used here.
        if (secretItem.modified == 0) {
            Log.e(TAG, "SecretItem.sync: Failed to sync " + secretItem.title + ": modified is null!");
            return null;
        }

        // We must encrypt the SecretItem (with encodedSecret), before we can use it.
        // So keep the plain data for the encoding below.
        PlainData plainData = secretItem.getTransientPlainData();

        // First check, if there is already an entry with that category/title
        // Or with same title and no category, when not category is given.
        Cursor c;
        // Same title/type/category lookup as checkExistence, so both methods agree on what counts
        // as an existing item.
        if (secretItem.categories == null) {
            c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_BASE,
                    "title=? AND categories IS NULL AND type=?",
                    new String[]{secretItem.title, secretItem.type},
                    null, null, null);
        } else {
            c = db.query(TABLE_NAME_ITEMS, SecretItem.PROJECTION_BASE,
                    "title=? AND categories=? AND type=?",
                    new String[]{secretItem.title, secretItem.categories, secretItem.type},
                    null, null, null);
        }
        SecretItem foundSecretItem = null;
        try {
            if (c.moveToFirst()) {
                foundSecretItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("type")),
                        c.getLong(c.getColumnIndexOrThrow("modified")),
                        c.getString(c.getColumnIndexOrThrow("categories")));
            }
        } finally {
            c.close();
        }
        if (foundSecretItem != null) {
            // secretItem exists, but check if we should replace it
            Log.e(TAG, "SecretItem.sync found: " + foundSecretItem.modified + " " + new Timestamp(foundSecretItem.modified));
            // As in checkExistence, an equal timestamp leaves the stored row untouched.
            if (foundSecretItem.modified >= secretItem.modified) {
                // The source is older than the target: Do not update target
                return new SyncResult(foundSecretItem, SyncResult.SyncStatus.TARGET_IS_NEWER);
            }
            // !!! Do update !!!
            secretItem._id = foundSecretItem._id;
            // Encoding happens after _id is copied from the found row, so the new blob is built
            // for the existing row's id. An encoding failure returns null before anything is
            // written.
            try {
                secretItem.createTheEncodedSecret(plainData);
            } catch (Exception exc) {
                Log.e(TAG, "SecretItem.sync.createTheEncodedSecret failed!", exc);
                return null;
            }
            // Title and type are not written because they were used to match this row; categories
            // is written but equals the matched value.
            ContentValues values = new ContentValues();
            values.put("encoded_secret", secretItem.encodedSecret);
            values.put("modified", secretItem.modified);
            values.put("categories", secretItem.categories);

            // do the update of the found row only!
            int count = db.update(TABLE_NAME_ITEMS, values, "_id=?", new String[]{Long.toString(secretItem._id)});
            if (count > 0) {
                // The result carries the row as found, with its old modified value, not the item
                // just written.
                return new SyncResult(foundSecretItem, SyncResult.SyncStatus.UPDATED);
            }
            Log.e(TAG, "SecretItem.sync: Update of row " + secretItem._id + " " + secretItem.title + " failed!");
            return null;
        }
        // Get a new ID
        insertForId(db, secretItem);
        // Get encoded secret
        try {
            // By now insertForId has set _id on secretItem, and modified is nonzero so the given
            // time was stored unchanged. A failure below removes that half-written row.
            secretItem.createTheEncodedSecret(plainData);
        } catch (Exception exc) {
            Log.e(TAG, "SecretItem.sync.createTheEncodedSecret failed!", exc);
            delete(db, secretItem._id);
            return null;
        }
        // Insert the encoded data
        try {
            return new SyncResult(updateSecret(secretItem), SyncResult.SyncStatus.NEW);
        } catch (Exception exc) {
            Log.e(TAG, "SecretItem.sync.updateSecret failed!", exc);
            delete(db, secretItem._id);
        }
        return null;
    }

    /**
     * Update title, encoded secret
     * Keep in mind: "secretItem" has the updated encrypted entry!
     *
     * @param secretItem the object to be updated (with all data filled in, transient data)
     * @return the updated object
     */
    public SecretItem update(SecretItem secretItem) {

        // Every call stamps the current time into modified, replacing any earlier value on the
        // item. type is not written, so an item's type stays as inserted.
        if (secretItem._id <= 0) throw new IllegalArgumentException("ID for update must be > 0!");

        secretItem.modified = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", secretItem.title);
        values.put("encoded_secret", secretItem.encodedSecret);
        values.put("modified", secretItem.modified);
        values.put("categories", secretItem.categories);

        SQLiteDatabase db = this.getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, "_id=?", new String[]{String.valueOf(secretItem._id)});
        if (count <= 0) {
            Log.e(TAG, "Failed to update row " + secretItem._id);
            throw new SQLException("Failed to update row " + secretItem._id);
        }
        return secretItem;
    }

    /**
     * Update only encoded secret
     * Keep in mind: "secretItem" has the updated encrypted entry!
     *
     * @param secretItem the object to be updated (with all data filled in, transient data)
     * @return the updated object
     */
    public SecretItem updateSecret(SecretItem secretItem) {

        // Only encoded_secret is written; modified, title and categories keep their stored values.
        // Throws SQLException when no row has this id.
        if (secretItem._id <= 0) throw new IllegalArgumentException("ID for updateSecret must be > 0!");

        ContentValues values = new ContentValues();
        values.put("encoded_secret", secretItem.encodedSecret);

        SQLiteDatabase db = this.getWritableDatabase();
        int count = db.update(TABLE_NAME_ITEMS, values, "_id=?", new String[]{String.valueOf(secretItem._id)});
        if (count <= 0) {

            Log.e(TAG, "Failed to update row " + secretItem._id);
            throw new SQLException("Failed to update row " + secretItem._id);
        }
        return secretItem;
    }

    /**
     * Delete a secret
     *
     * @param id of the secret
     * @return true, if delete was successful
     */
    public boolean delete(long id) {

        // Returns false, not an exception, when the id is positive but no row has it.
        if (id <= 0) throw new IllegalArgumentException("ID for delete must be >= 0!");

        SQLiteDatabase db = this.getWritableDatabase();
        return delete(db, id);
    }

    /**
     * Takes the caller's handle so it can run inside an open transaction, as insert and sync do
     * when cleaning up.
     */
    public boolean delete(SQLiteDatabase db, long id) {

        if (id <= 0) throw new IllegalArgumentException("ID for delete must be >= 0!");

        int count = db.delete(TABLE_NAME_ITEMS, "_id=?", new String[]{String.valueOf(id)});
        return (count > 0);
    }

    // Rename all items of one category to a new category name
    public int renameCategories(String oldName, String newName) {

        ContentValues values = new ContentValues();
        values.put("categories", newName);

        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(TABLE_NAME_ITEMS, values, "categories=?", new String[]{oldName});
    }

    /**
     * Returns -1 when the needed challenge or response keys are missing. On success it returns the
     * number of earlier failures and resets the counter; on failure it stores the incremented
     * count and returns its negation minus one. Example: two stored failures and a wrong answer
     * store 3 and return -4, so any failed check returns -2 or less.
     */
    public int checkChallenge() {

        int ret = -1;

        SQLiteDatabase db = this.getReadableDatabase();

        // As a side effect this sets the static MODE used by the check: 0 when only the older
        // "challenge"/"response" keys exist, 1 when the new challenge is shorter than 32 chars,
        // LATEST_MODE otherwise. MODE is shared by all instances, including the fake database.
        String challenge = getMetaValue(db, "c_new");
        String response;
        if (challenge == null) {
            // No new challenge used
            MODE = 0;
            // Legacy keys are read only when "c_new" is absent; saveChallenge deletes them once
            // the new keys are written.
            challenge = getMetaValue(db, "challenge");
            if (challenge == null) {
                Log.e(TAG, "KEY_CHALLENGE not found!");
                return ret;
            }
            response = getMetaValue(db, "response");
            if (response == null) {
                Log.e(TAG, "KEY_RESPONSE not found!");
                return ret;
            }
        } else {
            // New challenge used
            response = getMetaValue(db, "r_new");
            if (response == null) {
                Log.e(TAG, "KEY_RESPONSE not found!");
                return ret;
            }
            if (challenge.length() < 32) {
                // Short challenge
                MODE = 1;
            } else {
                MODE = LATEST_MODE;
            }
        }

        boolean ok = CryptoProvider.checkChallenge(challenge, response, MODE);

        String fString = getMetaValue(db, "failures");
        // A missing or unparseable counter counts as 0 failures.
        if (fString == null) fString = "0";
        int failures = 0;
        try {
            failures = Integer.parseInt(fString);
        } catch (NumberFormatException e) {
            // Ignore
        }

        if (ok) {
            setMetaValue(db, "failures", "0");
            // Returns the number of failures before this successful check
            ret = failures;
        } else {
            failures++;
            setMetaValue(db, "failures", Integer.toString(failures));
            ret = -(failures + 1);
        }
        return ret;
    }

    /**
     * Everything runs in one transaction: rebuilding both tables, storing the version, the
     * challenge and the initial items, so an exception rolls all of it back. onCreate is called
     * directly because the helper only runs it for a new file; after destroyDatabase the file
     * exists and its tables are gone. An item whose encoding fails makes insert return null after
     * removing its row, and the loop goes on with the next item.
     */
    public void initDatabase(String[] cr, SecretItem[] initialValues) {

        SQLiteDatabase db = this.getWritableDatabase(); // "getWritableDatabase" creates the database!
        db.beginTransaction();
        // we want both to happen together
        try {
            onCreate(db);

            // Set model version
            setMetaValue(db, "version", Integer.toString(CURRENT_MODEL_VERSION));

            // Save the challenge
            saveChallenge(db, cr);

            // Insert the initial values
            if (initialValues != null) {
                for (SecretItem item : initialValues) {
                    insert(db, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes each re-encrypted blob and the new challenge in one transaction; any row that does
     * not update exactly once throws, and the transaction ends without being marked successful, so
     * no row and no challenge is changed. Returns the number of list entries.
     */
    public int updateAll(ArrayList<ReEncryptData> workingList, String[] cr) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // we want both to happen together
        try {
            int ret = updateAllSecrets(db, workingList);

            // Save the challenge
            saveChallenge(db, cr);

            db.setTransactionSuccessful();
            return ret;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Leaves the file and its helper version in place, so tables only come back through
     * initDatabase.
     */
    public void destroyDatabase() {

        SQLiteDatabase db = this.getWritableDatabase(); // "getWritableDatabase" creates the database!
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_METADATA);
    }

    /**
     * Removes every item but keeps the metadata, so the challenge, version and failure count
     * remain.
     */
    public void deleteAllEntries() {

        SQLiteDatabase db = this.getWritableDatabase(); // "getWritableDatabase" creates the database!
        db.execSQL("DELETE FROM " + TABLE_NAME_ITEMS);
    }

    // =====================================================================================================================

    /**
     * Insert a new secretItem for getting the transient _id.
     *
     * @return the given secretItem with its new _id set
     */
    public SecretItem insertForId(SQLiteDatabase db, SecretItem secretItem) {
        if (db == null) db = this.getWritableDatabase();

        if (secretItem.modified == 0) {
            secretItem.modified = System.currentTimeMillis();
        }

        ContentValues values = new ContentValues();
        values.put("title", secretItem.title);
        values.put("type", secretItem.type);
        values.put("modified", secretItem.modified);
        values.put("categories", secretItem.categories);
        if (secretItem.encodedSecret != null)
            values.put("encoded_secret", secretItem.encodedSecret);
        // "title" is the null column hack, letting SQLite insert a row even if values were empty.
        long rowID = db.insert(TABLE_NAME_ITEMS, "title", values);
        if (rowID <= 0) {

            Log.e(TAG, "Failed to insert row into " + TABLE_NAME_ITEMS);
            throw new SQLException("Failed to insert row into " + TABLE_NAME_ITEMS);
        }

        secretItem._id = rowID;
        return secretItem;
    }

    /**
     * Implements an upsert by reading first, then inserting or updating. When the caller already
     * holds a transaction, this one nests inside it and commits only with the outer one.
     */
    private void setMetaValue(SQLiteDatabase db, String key, String value) {

        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.beginTransaction();
        try {
            // A key whose stored value is NULL reads as missing here, so the insert path is taken
            // again for it.
            if (getMetaValue(db, key) == null) {
                db.insert(TABLE_NAME_METADATA, "key", values);
            } else {
                db.update(TABLE_NAME_METADATA, values, "key=?", new String[]{key});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only when the key already exists; a missing key leaves the table unchanged.
     */
    private void updateMetaValue(SQLiteDatabase db, String key, String value) {

        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        db.update(TABLE_NAME_METADATA, values, "key=?", new String[]{key});
    }

    /**
     * Returns null both for a missing key and when the query throws SQLiteException, for example
     * when the metadata table is absent, so callers cannot tell the two apart.
     */
    private String getMetaValue(SQLiteDatabase db, String key) {

        Cursor c;
        try {
            c = db.query(TABLE_NAME_METADATA, DatabaseMetaData.PROJECTION_BASE, "key=?", new String[]{key}, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "getMetaValue: key=" + key + " failed", e);
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow("value"));
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Deleting a key that does not exist is not an error.
     */
    private void resetMetaValue(SQLiteDatabase db, String key) {
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME_METADATA, "key=?", new String[]{key});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // -----------------------------------------------------------------------------------------------------------

    private int updateAllSecrets(SQLiteDatabase db, ArrayList<ReEncryptData> workingList) throws Exception {

        // The count is taken before the loop and returned only after every row succeeded.
        final int nr = workingList.size();
        for (ReEncryptData rd : workingList) {
            try {
                ContentValues values = new ContentValues();
                values.put("encoded_secret", rd.newEncodedSecret);

                int count = db.update(TABLE_NAME_ITEMS, values, "_id=?", new String[]{String.valueOf(rd.id)});
                if (count != 1) {

                    Log.e(TAG, "updateAll: Failed to update row " + rd.id + " of " + nr);
                    throw new SQLException("Failed to update row " + rd.id + " of " + nr);
                }
                // Clear
                rd.newEncodedSecret = null;
            } catch (Exception e) {
                Log.e(TAG, "updateAll: Failed to update row " + rd.id + " of " + nr, e);
                throw e;
            }
        }
        return nr;
    }

    /**
     * cr must hold the challenge at index 0 and the response at index 1. The failure counter
     * restarts at 0, and the legacy keys are removed so checkChallenge takes the "c_new" path
     * afterwards. MODE is set to LATEST_MODE here whatever the challenge length; the next
     * checkChallenge sets it again from that length.
     */
    private void saveChallenge(SQLiteDatabase db, String[] cr) {

        final String challenge = cr[0];
        final String response = cr[1];

        setMetaValue(db, "c_new", challenge);
        setMetaValue(db, "r_new", response);
        setMetaValue(db, "failures", "0");

        // Remove older challenges
        resetMetaValue(db, "challenge");
        resetMetaValue(db, "response");

        MODE = LATEST_MODE;
    }
}

package app.secret;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.password.CryptoProvider;
import app.vault.DataItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores secret items in one table and a key/value metadata table holding the data model version,
 * the credentials and a failure counter. The version fields are static and mutable, so their
 * values are shared by every instance and by both database files.
 */
public class SecretItemProvider extends SQLiteOpenHelper {

    /**
     * The data model version written to the metadata by initDatabase and upgradeDataModel.
     */
    public static int dataModelVersion = 2;

    /**
     * The verifier version taken over when new credentials are stored.
     */
    public static int latestVerifierVersion = 3;

    /**
     * The version of the stored verifier, used in the checkPassword method.
     */
    public static int verifierVersion = 3;

    private static final String TAG = "secretsafelite.SIP";

    private static final String DATABASE_NAME = "dalletra_secretf.db";
    private static final String SECOND_DATABASE_NAME = "dalletra_secrets.db";
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_NAME = "secretitems";
    private static final String META_TABLE_NAME = "metadata";

    /**
     * Column names of the secret items table
     */
    private interface Columns {
        String _ID = "_id";
        String TITLE = "title";
        String TYPE = "type";
        String ENCODED_SECRET = "encoded_secret";
        String MODIFIED = "modified";
        String CATEGORIES = "categories";
    }

    /**
     * Column names of the metadata table
     */
    private interface KeyValueColumns {
        String KEY = "key";
        String VALUE = "value";
    }

    /**
     * Metadata constants
     */
    private static final String META_VERSION = "version";
    private static final String META_VERIFIER = "c_new3";
    private static final String META_VERIFIER_HASH = "r_new3";
    private static final String META_VERIFIER_OLD = "c_new";
    private static final String META_VERIFIER_HASH_OLD = "r_new";
    private static final String META_FAILURES = "failures";

    /**
     * Opens one of the two database files, chosen by the flag.
     */
    private SecretItemProvider(Context context, boolean primary) {
        // true opens DATABASE_NAME and false opens SECOND_DATABASE_NAME. Both files get the same
        // schema from onCreate.
        super(context, primary ? DATABASE_NAME : SECOND_DATABASE_NAME,
                null, DATABASE_VERSION);
    }

    /**
     * Factory method creating a new provider.
     */
    public static SecretItemProvider create(Context context, boolean primary) {
        return new SecretItemProvider(context, primary);
    }

    /**
     * Used to update one secret item from synchronize.
     * This method will also encrypt the encodedSecret.
     */
    public SyncResult syncItem(SecretItem item) {
        // Returns null when the item has no modification time, or when encryption or a write
        // fails.
        return syncWithDatabase(this.getWritableDatabase(), item);
    }

    /**
     * Used to check one secret item from synchronize.
     */
    public SyncResult checkItem(SecretItem item) {
        // Only reads and compares timestamps; the database is not changed.
        return checkSync(this.getWritableDatabase(), item);
    }

    /**
     * Update of title, encodedSecret, modified and categories. Used for updating existing items.
     */
    public SecretItem updateItem(SecretItem item) {
        if (item.itemId <= 0) {
            throw new IllegalArgumentException("ID for update must be > 0!");
        }
        // The item's modified time is set before the write and stays changed even if the update
        // fails.
        item.modified = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE, item.title);
        values.put(Columns.ENCODED_SECRET, item.encodedSecret);
        values.put(Columns.MODIFIED, item.modified);
        values.put(Columns.CATEGORIES, item.categories);
        // The type is not written, so it stays as stored.
        int affected = getWritableDatabase().update(TABLE_NAME, values,
                Columns._ID + "=?", new String[] {String.valueOf(item.itemId)});
        if (affected <= 0) {
            Log.e(TAG, "Failed to update row " + item.itemId);
            throw new SQLException("Failed to update row " + item.itemId);
        }
        return item;
    }

    /**
     * Full insert / update. Used for creating new password entries.
     */
    public SecretItem saveItem (SecretItem item) {
        return saveSecret(this.getWritableDatabase(), item);
    }

    /**
     * Full delete of one item. Used for deleting existing passwords.
     */
    public boolean deleteItem(long itemId) {
        if (itemId <= 0) {
            throw new IllegalArgumentException("ID for delete must be >= 0!");
        }
        SQLiteDatabase db = this.getWritableDatabase();
        return deleteRow(db, itemId);
    }

    /**
     * Writes the new encoded secrets of many items and stores the new credentials,
     * all in one transaction.
     */
    public int applyUpdates(ArrayList<Payload> payloads, String[] credentials) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            // updateAll throws unless every row is updated exactly once. The transaction is then
            // not marked successful, so neither the secrets nor the new credentials are written.
            count = updateAll(db, payloads);
            // The credentials are stored in the same transaction as the new secrets, so both are
            // committed together or not at all.
            storeCredentials(db, credentials);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Adds the categories column, if missing, and stores the current data model version.
     * @param version the data model version found in the database
     */
    public void upgradeDataModel(int version) {
        Log.i(TAG, "Upgrading data model version from " + version  + " to " + dataModelVersion);
        SQLiteDatabase db = this.getWritableDatabase();
        // The column change and the version entry commit together, so a failing ALTER leaves the
        // old version recorded.
        db.beginTransaction();
        try {
            boolean hasCategories = false;
            try {
                // The probe fails when the column does not exist, and that failure is the signal
                // to add it.
                db.rawQuery("SELECT " + Columns.CATEGORIES + " FROM " + TABLE_NAME + " LIMIT 1", null).close();
                hasCategories = true;
            } catch (SQLException ex) {
                //noop - expected exception in this case!
            }
            if (!hasCategories) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.CATEGORIES + " TEXT");
                Log.i(TAG, "Table " + TABLE_NAME + " altered successfully.");
            }
            // Keep this after table altering
            putMetaValue(db, META_VERSION, Integer.toString(dataModelVersion));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Checks the master password against the stored verifier and counts the failures.
     * @return on success the number of failures before, -1 if verifier or hash are missing,
     * else the negated number of failures minus one
     */
    public int checkPassword() {
        SQLiteDatabase db = this.getReadableDatabase();
        String verifier = getMetaValue(db, META_VERIFIER);
        String hash = null;
        if (verifier==null) {
            // the old way of storing verifier and hash, does not contain the data model version
            verifierVersion = 2;
            verifier = getMetaValue(db, META_VERIFIER_OLD);
            if (verifier==null) {
                Log.e(TAG, META_VERIFIER_OLD + " not found!");
                return -1;
            }
            hash = getMetaValue(db, META_VERIFIER_HASH_OLD);
            if (hash==null) {
                Log.e(TAG, META_VERIFIER_HASH_OLD + " not found!");
                return -1;
            }
        } else {
            hash = getMetaValue(db, META_VERIFIER_HASH);
            if (hash==null) {
                Log.e(TAG, META_VERIFIER_HASH + " not found!");
                return -1;
            }
        }
        boolean ok = CryptoProvider.checkPassword(verifier, hash, verifierVersion);

        // Number of failures
        String failuresString = getMetaValue(db, META_FAILURES);
        if (failuresString == null) {
            failuresString = "0";
        }
        int failures = 0;
        try {
            // A stored value that is not a number counts as zero failures.
            failures = Integer.parseInt(failuresString);
        } catch (NumberFormatException ex) {
            //noop
        }
        if (ok) {
            // password OK: reset number of failures
            putMetaValue(db, META_FAILURES, "0");
            // On success the count from before the reset is returned, so 0 means there was no
            // failed attempt since the last success.
            return failures;
        }
        else {
            // password wrong: increase number of failures
            failures++;
            putMetaValue(db, META_FAILURES, Integer.toString(failures));
            // The failure result is the negated new count minus one, so it is never above -2 and
            // cannot be confused with the -1 for missing credentials. Example: two stored failures
            // and a failed check give 3 failures and a return of -4.
            return -(failures+1);
        }
    }

    /**
     * Create a new empty set of database tables in SQLite.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "SecretItemProvider.onCreate");
        // Dropping first lets initDatabase call this on an existing database to start over with
        // empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + META_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Create a table for metadata / properties
        db.execSQL("CREATE TABLE " + META_TABLE_NAME + " ("
                + KeyValueColumns.KEY + " TEXT PRIMARY KEY,"
                + KeyValueColumns.VALUE + " TEXT"
                + ");");

        // Create an empty secrets table
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + Columns._ID          + " INTEGER PRIMARY KEY,"
                + Columns.TITLE        + " TEXT,"
                + Columns.TYPE         + " TEXT,"
                + Columns.ENCODED_SECRET  + " BLOB,"
                + Columns.MODIFIED     + " INTEGER,"
                + Columns.CATEGORIES   + " TEXT"
                + ");");
    }

    /**
     * Recreates the tables, initializes metadata with version, verifier and hash,
     * and then stores all provided items.
     */
    public void initDatabase(String[] credentials, SecretItem[] items) {
        Log.d(TAG, "SecretSafe.initDatabase");
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables are dropped and recreated, so all earlier items and metadata are gone
            // before the new ones are written.
            onCreate(db);
            putMetaValue(db, META_VERSION, Integer.toString(dataModelVersion));
            storeCredentials(db, credentials);
            if (items != null) {
                // When an item's encryption or secret update fails, saveSecret returns null
                // instead of throwing. The loop goes on and the transaction commits the remaining
                // items.
                for (SecretItem item : items) {
                    // Store all new items
                    saveSecret(db, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the whole database including metadata and the stored secrets.
     */
    public void dropTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + META_TABLE_NAME);
    }

    /**
     * Deletes all secret items in the database and leaves metadata infos unaffected.
     */
    public void deleteAllItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    /**
     * onUpgrade is called, if a secretitems table already exists but the fields have changed to a new version
     * @param db database instance
     * @param oldVersion An integer to represent previous version of the database
     * @param newVersion An integer to represent new version of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing changes here. The categories column is added by upgradeDataModel, based on the
        // version stored in the metadata table.
        Log.w(TAG, "Upgrade for SQLLite version from " + oldVersion + " to " + newVersion + " requested!");
    }

    /**
     * Moves all items of one category to another category.
     * @return number of changed items
     */
    public int renameCategory(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put(Columns.CATEGORIES, newName);
        // A null newName turns the items into uncategorized ones, since a NULL categories value
        // marks an item without category.
        return getWritableDatabase().update(TABLE_NAME, values,
                Columns.CATEGORIES + "=?", new String[] {oldName});
    }

    /**
     * @return a list of all categories of the title list with an unique title and count
     */
    public List<Category> getCategories() {
        Cursor c = null;
        ArrayList<Category> categories = new ArrayList<>(10);
        try {
            c = queryCategories();
            if (c.moveToFirst()) {
                do {
                    // Columns are read by position, in the order queryCategories selects them.
                    String name = c.getString(0);
                    int count = c.getInt(1);
                    categories.add(new Category(name, count));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * @return query the items with the given columns and selection - sorted by title, if no order is given
     */
    public Cursor queryItems(String[] columns, String selection, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Columns.TITLE + " COLLATE NOCASE ASC";
        }
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLE_NAME,
                columns,
                selection,
                null,
                null,
                null,
                sortOrder
        );
    }

    /**
     * @return query the main screen browse list (with encodedSecret only if secretBytes is set)
     */
    public Cursor queryBrowseList(boolean secretBytes, String selection, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Columns.TITLE + " COLLATE NOCASE ASC";
        }
        String itemsQuery = "";
        if (secretBytes) {
            // Both halves of the UNION must yield the same eight columns in the same order. The
            // fifth is always NULL, and the sixth holds the encoded secret only when secretBytes
            // is set.
            itemsQuery = "SELECT " + Columns._ID + "," + Columns.TITLE + "," + Columns.TYPE + "," + Columns.MODIFIED + ",NULL,"
                    + Columns.ENCODED_SECRET + ",-1 AS count_children,1 AS new_order"
                    + " FROM " + TABLE_NAME
                    + " WHERE " + Columns.CATEGORIES + " IS NULL";
        } else {
            itemsQuery = "SELECT " + Columns._ID + "," + Columns.TITLE + "," + Columns.TYPE + "," + Columns.MODIFIED + ",NULL,NULL,"
                    + "-1 AS count_children,1 AS new_order"
                    + " FROM " + TABLE_NAME
                    + " WHERE " + Columns.CATEGORIES + " IS NULL";
        }
        String sqlQuery = "";
        SQLiteDatabase db = getReadableDatabase();
        if (selection == null) {
            // Category rows get new_order 0, so they come first. They carry id -1, type
            // 'category', modified 0 and their item count. Uncategorized items follow with
            // count_children -1. sortOrder orders rows within each group and must use the output
            // column names.
            sqlQuery = // Categories
                    "SELECT -1 AS " + Columns._ID + ", " + Columns.CATEGORIES + " AS " + Columns.TITLE + ", "
                            + "'category' AS " + Columns.TYPE + ", 0 as " + Columns.MODIFIED + ", "
                            + "NULL" + ", "
                            + "NULL" + ", "
                            + "count(*) AS count_children" + ", "
                            + "0 AS new_order"
                            + " FROM " + TABLE_NAME
                            + " WHERE " + Columns.CATEGORIES + " IS NOT NULL"
                            + " GROUP BY " + Columns.CATEGORIES
                            + " UNION " + itemsQuery // Items
                            + " ORDER BY new_order ASC" + ", " + sortOrder;
            return db.rawQuery(sqlQuery, null);
        }
        else {
            // The selection is applied before grouping, so count_children counts only matching
            // items. itemsQuery already ends in a WHERE clause, so the selection is joined to it
            // with AND.
            sqlQuery =  "SELECT -1 AS " + Columns._ID + ", " + Columns.CATEGORIES + " AS " + Columns.TITLE + ", "
                            + "'category' AS " + Columns.TYPE + ", 0 as " + Columns.MODIFIED + ", "
                            + "NULL" + ", "
                            + "NULL" + ", "
                            + "count(*) AS count_children" + ", "
                            + "0 AS new_order"
                            + " FROM " + TABLE_NAME
                            + " WHERE " + Columns.CATEGORIES + " IS NOT NULL AND " +selection
                            + " GROUP BY " + Columns.CATEGORIES
                            + " UNION " + itemsQuery // Items
                            + " AND " +selection
                            + " ORDER BY new_order ASC" + ", " + sortOrder;
            return db.rawQuery(sqlQuery, null);
        }
    }

    /**
     * Get one password item with the encoded secret
     * @param id row id from the database
     * @return password item from the database or null, if not existing
     */
    public SecretItem getItemWithSecret(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(
                    TABLE_NAME,
                    SecretItem.ALL_COLUMNS,
                    Columns._ID + "=?",
                    new String[] {String.valueOf(id)},
                    null, null,
                    null
            );
            if (c.moveToFirst()) {
                    return new SecretItem(
                            c.getLong(c.getColumnIndexOrThrow(Columns._ID)),
                            c.getString(c.getColumnIndexOrThrow(Columns.TITLE)),
                            c.getString(c.getColumnIndexOrThrow(Columns.TYPE)),
                            c.getLong(c.getColumnIndexOrThrow(Columns.MODIFIED)),
                            c.getString(c.getColumnIndexOrThrow(Columns.CATEGORIES)),
                            c.getBlob(c.getColumnIndexOrThrow(Columns.ENCODED_SECRET))
                    );

            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Get one password item
     * @param id row id from the database
     * @return new item from local database or null, if not existing
     */
    public SecretItem getItem(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(
                    TABLE_NAME,
                    SecretItem.LIST_PROJECTION,
                    Columns._ID + "=?",
                    new String[] {String.valueOf(id)},
                    null, null, null);

            if (c.moveToFirst()) {
                return new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow(Columns._ID)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TYPE)),
                        c.getLong(c.getColumnIndexOrThrow(Columns.MODIFIED)),
                        c.getString(c.getColumnIndexOrThrow(Columns.CATEGORIES))
                );
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * get item count
     * @return -1 if the count query returned no row
     */
    public int getItemCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                // should return 0 in normal situation
                return -1;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * get set of all row ids
     */
    public Set<Long> getItemIds() {
        HashSet<Long> set = new HashSet<>();
        Cursor c = getReadableDatabase().query(
                TABLE_NAME,
                SecretItem.ID_PROJECTION,
                null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    set.add(c.getLong(0));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return set;
    }

    public int getDataModelVersion() {
        Log.d(TAG, "getDataModelVersion");
        SQLiteDatabase db = this.getReadableDatabase();
        String versionString = getMetaValue(db, META_VERSION);
        // -1 stands for a missing version and also for a missing metadata table, because
        // getMetaValue returns null in both cases.
        if (versionString == null) {
            // Database does not contain a data model version
            return -1;
        }
        int version = -1;
        try {
            version = Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            // An unparsable value also leaves -1.
            Log.e(TAG, "getDataModelVersion versionString=" + versionString + " cannot be parsed!");
        }
        Log.d(TAG, "getDataModelVersion ret=" + version);
        return version;
    }

    /**
     * @return query the categories with their item count - sorted by category
     */
    private Cursor queryCategories() {
        // The category name comes back under the _id alias, and getCategories reads it by
        // position: column 0 is the name and column 1 the count.
        String sqlQuery = "SELECT " + Columns.CATEGORIES + " AS " + Columns._ID + ", "
                + "count(*) as count "
                + "FROM " + TABLE_NAME
                + " WHERE " + Columns.CATEGORIES + " IS NOT NULL"
                + " GROUP BY " + Columns.CATEGORIES
                + " ORDER BY " + Columns._ID ;
        return this.getReadableDatabase().rawQuery(sqlQuery, null);
    }

    /**
     * Used to update the encoded secrets of all given rows.
     */
    private int updateAll(SQLiteDatabase db, ArrayList<Payload> payloads) {
        int size = payloads.size();
        for (Payload payload: payloads) {
            try {
                ContentValues values = new ContentValues();
                values.put(Columns.ENCODED_SECRET, payload.newCipher);
                int affected = db.update(TABLE_NAME, values, Columns._ID + "=?",
                        new String[] {String.valueOf(payload.id)});
                if (affected != 1) {
                    Log.e(TAG, "updateAll: Failed to update row " + payload.id + " of " + size);
                    throw new SQLException("Failed to update row " + payload.id + " of " + size);
                }
                // Each payload's byte data is dropped once its row is written. If a later row
                // fails, the earlier payloads stay null even though the transaction rolls all rows
                // back.
                payload.newCipher = null;
            } catch (Exception ex) {
                Log.e(TAG, "updateAll: Failed to update row " + payload.id + " of " + size, ex);
                throw ex;
            }
        }
        return size;
    }

    /**
     * Used to update one secret item from synchronize.
     * This method will use newly encrypted and compressed params.
     * @return result of the sync (item with id and what has happened)
     */
    private SyncResult syncWithDatabase(SQLiteDatabase db, SecretItem backupItem) {

        // An item without a modification time cannot be compared, so it yields null instead of a
        // result.
        if (backupItem.modified == 0) {
            Log.e(TAG, "SecretItem.sync: Failed to sync " + backupItem.title + ": modified is null!");
            return null;
        }

        DataItem dataItem = backupItem.getPlain();

        // Locate the matching entry in the local database
        Cursor c = null;
        SecretItem storedItem = null;
        try {
            // With null categories only a stored item without category matches. Only the first
            // matching row is used.
            if (backupItem.categories == null) {
                c = db.query(TABLE_NAME, SecretItem.LIST_PROJECTION,
                        Columns.TITLE + "=? AND " + Columns.CATEGORIES + " IS NULL AND " + Columns.TYPE + "=?",
                        new String[]{backupItem.title, backupItem.type},
                        null, null, null);
            } else {
                c = db.query(TABLE_NAME, SecretItem.LIST_PROJECTION,
                        Columns.TITLE + "=? AND " + Columns.CATEGORIES + "=? AND " + Columns.TYPE + "=?",
                        new String[]{backupItem.title, backupItem.categories, backupItem.type},
                        null, null, null);
            }

            if (c.moveToFirst()) {
                storedItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow(Columns._ID)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TYPE)),
                        c.getLong(c.getColumnIndexOrThrow(Columns.MODIFIED)),
                        c.getString(c.getColumnIndexOrThrow(Columns.CATEGORIES))
                );
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (storedItem != null) {
            // It's an update !!!
            Log.e(TAG, "SecretItem.sync found: " + storedItem.modified + " " + new Timestamp(storedItem.modified));
            // Equal timestamps count as not newer, so the stored item stays as it is.
            if (storedItem.modified >= backupItem.modified) {
                // stored item is newer or same - do nothing
                return new SyncResult(storedItem, SyncResult.SyncOutcome.TARGET_IS_NEWER);
            } else {
                // set the stored item new encoded secrets and modification date.
                // update the item store.
                backupItem.itemId = storedItem.itemId;
                try {
                    // Will set the encodedSecret
                    backupItem.encrypt(dataItem);
                } catch (Exception ex) {
                    Log.e(TAG, "SecretItem.sync.createTheEncodedSecret failed!", ex);
                    return null;
                }
                // Update - attention - do not touch title and type in update!
                ContentValues values = new ContentValues();
                values.put(Columns.ENCODED_SECRET, backupItem.encodedSecret);
                values.put(Columns.MODIFIED, backupItem.modified);
                values.put(Columns.CATEGORIES, backupItem.categories);
                // Only the found row receives the new secret, which is encrypted for its row id.
                int affected = db.update(TABLE_NAME, values, Columns._ID + "=?",
                        new String[]{Long.toString(backupItem.itemId)});
                if (affected > 0) {
                    // success !
                    return new SyncResult(storedItem, SyncResult.SyncOutcome.UPDATED);
                } else {
                    Log.e(TAG, "SecretItem.sync: Update of row " + backupItem.itemId + " "  + backupItem.title + " failed!");
                    return null;
                }
            }
        } else {
            // It's a new one !!!
            // Insert - attention - encodedSecret is not set at this point!!!
            // The row is inserted first, so the item has its row id before the encodedSecret is created.
            this.insertSecret(db, backupItem);
            try {
                // Will set the encodedSecret
                backupItem.encrypt(dataItem);
            } catch (Exception ex) {
                Log.e(TAG, "SecretItem.sync.createTheEncodedSecret failed!", ex);
                //Roll back
                deleteRow(db, backupItem.itemId);
                return null;
            }
            try {
                // Store the encodedSecret in the inserted row
                backupItem = this.updateSecret(backupItem);
                return new SyncResult(backupItem, SyncResult.SyncOutcome.NEW);
            } catch (Exception ex) {
                Log.e(TAG, "SecretItem.sync.updateSecret failed!", ex);
                // Roll back
                deleteRow(db, backupItem.itemId);
                return null;
            }
        }
    }

    /**
     * Checks the sync of the backup item. It only checks for time stamp, but will not access encrypted data.
     */
    private SyncResult checkSync(SQLiteDatabase db, SecretItem backupItem) {
        // Locate the matching entry in the local database
        SecretItem storedItem = null;
        // The lookup and the timestamp rule mirror syncWithDatabase, so the outcome reported here
        // is what a sync would do, apart from encryption or write failures. Nothing is written.
        Cursor c = null;
        try {
            if (backupItem.categories == null) {
                c = db.query(TABLE_NAME, SecretItem.LIST_PROJECTION,
                        Columns.TITLE + "=? AND " + Columns.CATEGORIES + " IS NULL AND " + Columns.TYPE + "=?",
                        new String[]{backupItem.title, backupItem.type},
                        null, null, null);
            } else {
                c = db.query(TABLE_NAME, SecretItem.LIST_PROJECTION,
                        Columns.TITLE + "=? AND " + Columns.CATEGORIES + "=? AND " + Columns.TYPE + "=?",
                        new String[]{backupItem.title, backupItem.categories, backupItem.type},
                        null, null, null);
            }

            if (c.moveToFirst()) {
                storedItem = new SecretItem(
                        c.getLong(c.getColumnIndexOrThrow(Columns._ID)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(Columns.TYPE)),
                        c.getLong(c.getColumnIndexOrThrow(Columns.MODIFIED)),
                        c.getString(c.getColumnIndexOrThrow(Columns.CATEGORIES))
                );
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (storedItem != null) {
            // It's an update !!!
            if (storedItem.modified >= backupItem.modified) {
                // stored item is newer or same - do nothing
                return new SyncResult(storedItem, SyncResult.SyncOutcome.TARGET_IS_NEWER);
            } else {
                // the stored item would get new encoded secrets and modification date
                return new SyncResult(storedItem, SyncResult.SyncOutcome.UPDATED);
            }
        } else {
            // It's a new one !!!
            return new SyncResult(backupItem, SyncResult.SyncOutcome.NEW);
        }
    }

    /**
     * Set credentials (verifier + hash), reset the failure count and remove the old credential entries.
     */
    private void storeCredentials(SQLiteDatabase db, String[] credentials) {
        // credentials[0] is stored as the verifier and credentials[1] as its hash, so the array
        // needs at least two entries.
        putMetaValue(db, META_VERIFIER, credentials[0]);
        putMetaValue(db, META_VERIFIER_HASH, credentials[1]);
        // Reset success
        putMetaValue(db, META_FAILURES, "0");
        // With the old keys removed, checkPassword reads only the new keys from now on.
        deleteMetaValue(db, META_VERIFIER_OLD);
        deleteMetaValue(db, META_VERIFIER_HASH_OLD);
        // This changes the static version for every instance, even before the surrounding
        // transaction commits.
        verifierVersion = latestVerifierVersion;
    }

    /**
     * Stores the encodedSecret of an existing row.
     */
    private SecretItem updateSecret(SecretItem item) {
        if (item.itemId <= 0) {
            throw new IllegalArgumentException("ID for updateSecret must be > 0!");
        }
        ContentValues values = new ContentValues();
        values.put(Columns.ENCODED_SECRET, item.encodedSecret);
        int affected = getWritableDatabase().update(TABLE_NAME, values,
                Columns._ID + "=?", new String[] {String.valueOf(item.itemId)});
        if (affected <= 0) {
            Log.e(TAG, "Failed to update row " + item.itemId);
            throw new SQLException("Failed to update row " + item.itemId);
        }
        return item;
    }

    private boolean deleteRow(SQLiteDatabase db, long itemId) {
        if (itemId <= 0) {
            throw new IllegalArgumentException("ID for delete must be >= 0!");
        }
        return db.delete(TABLE_NAME, Columns._ID + "=?", new String[] {String.valueOf(itemId)}) > 0;
    }

    /**
     * Inserts the item, then creates and stores its encodedSecret, unless it already has one.
     */
    private SecretItem saveSecret(SQLiteDatabase db, SecretItem item) {
        // An item that already carries an encoded secret is stored as it is, without encryption.
        if (item.encodedSecret != null) {
            return insertSecret(db, item);
        }
        DataItem dataItem = item.getPlain();
        // When the insert fails it throws before the try blocks, so no row exists to delete.
        insertSecret(db, item);
        try {
            // Will set the encodedSecret
            item.encrypt(dataItem);
        } catch (Exception ex) {
            Log.e(TAG, "SecretItem.createTheEncodedSecret failed!", ex);
            // Roll back
            deleteRow(db, item.itemId);
            return null;
        }
        try {
            return updateSecret(item);
        } catch (Exception ex) {
            Log.e(TAG, "SecretItem.updateSecret failed!", ex);
            // Roll back
            deleteRow(db, item.itemId);
            return null;
        }
    }

    /**
     * Inserts a new row and sets the generated row id on the item.
     */
    private SecretItem insertSecret(SQLiteDatabase db, SecretItem item) {
        // A null handle falls back to the helper's writable database.
        if (db == null) {
            db = getWritableDatabase();
        }
        // A zero modification time is replaced by the current time.
        if (item.modified == 0) {
            item.modified = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put(Columns.TITLE, item.title);
        values.put(Columns.TYPE, item.type);
        values.put(Columns.MODIFIED, item.modified);
        values.put(Columns.CATEGORIES, item.categories);
        byte[] encodedSecret = item.encodedSecret;
        // Without an encoded secret the column stays NULL until updateSecret fills it.
        if (encodedSecret != null) {
            values.put(Columns.ENCODED_SECRET, encodedSecret);
        }
        long rowId = db.insert(TABLE_NAME, Columns.TITLE, values);
        // insert reports failure as -1. Turning that into an exception means callers never get an
        // item without a row id.
        if (rowId <= 0) {
            Log.e(TAG, "Failed to insert row into " + TABLE_NAME);
            throw new SQLException("Failed to insert row into " + TABLE_NAME);
        }
        item.itemId = rowId;
        return item;
    }

    /**
     * @return the value stored for the key, or null if missing or the query failed
     */
    private String getMetaValue(SQLiteDatabase db, String key) {
        Cursor c;
        try {
            c = db.query(META_TABLE_NAME, MetadataItem.PROJECTION, KeyValueColumns.KEY + "=?",
                    new String[] {key}, null, null, null);
        } catch (SQLiteException ex) {
            // A missing metadata table also ends here, so callers get the same null as for a
            // missing key.
            Log.e(TAG, "getMetaValue: key=" + key + " failed", ex);
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndexOrThrow(KeyValueColumns.VALUE));
        } finally {
            c.close();
        }
    }

    /**
     * Inserts or updates one metadata entry.
     */
    private void putMetaValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KeyValueColumns.KEY, key);
        values.put(KeyValueColumns.VALUE, value);
        // The existence check and the following insert or update run in one transaction. Inside a
        // caller's transaction this one is nested in it.
        db.beginTransaction();
        try {
            if (getMetaValue(db, key) == null) {
                db.insert(META_TABLE_NAME, KeyValueColumns.KEY, values);
            } else {
                db.update(META_TABLE_NAME, values, KeyValueColumns.KEY + "=?", new String[] {key});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only an existing row is changed, so nothing is written for a key that has no entry yet.
     */
    private void updateMetaValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KeyValueColumns.KEY, key);
        values.put(KeyValueColumns.VALUE, value);
        db.update(META_TABLE_NAME, values, KeyValueColumns.KEY + "=?", new String[] {key});
    }

    private void deleteMetaValue(SQLiteDatabase db, String key) {
        db.beginTransaction();
        try {
            db.delete(META_TABLE_NAME, KeyValueColumns.KEY + "=?", new String[] {key});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}

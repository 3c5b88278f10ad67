package com.dalletra.secretsafelite.persistence;

import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.crypto.CryptoProvider;

import java.io.Serializable;

/**
 * This item holds all the information (data and meta data) that you enter for a secret.
 */
public final class SecretItem implements Serializable {
    /*
     *  The types of data that you can store in a secret item.
     */
    public static final String TYPE_USERNAME_PASSWORD = "up";
    public static final String TYPE_PIN = "pin";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_CONTACT = "contact";
    public static final String TYPE_CATEGORY = "category";
    /*
     *  Define the positions in the list of possible TYPE-s
     */
    public static final int TYPE_POS_USERNAME_PASSWORD = 0;
    /**
     * Each TYPE_POS_* value must equal the index of its type in TYPES. TYPE_CATEGORY has no
     * position and is not in TYPES.
     */
    public static final int TYPE_POS_PIN = 1;
    public static final int TYPE_POS_NOTE = 2;
    public static final int TYPE_POS_LINK = 3;
    public static final int TYPE_POS_CONTACT = 4;
    /**
     * The order of this array is fixed by the TYPE_POS_* constants.
     */
    public static final String[] TYPES =
            {
                    TYPE_USERNAME_PASSWORD,
                    TYPE_PIN,
                    TYPE_NOTE,
                    TYPE_LINK,
                    TYPE_CONTACT
            };
    public static final String _ID = "_id";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String MODIFIED_DATE = "modified";
    public static final String CATEGORIES = "categories";
    public static final String ENCODED_SECRET = "encoded_secret";
    public static final String[] PROJECTION_ID =
            {
                    SecretItem._ID
            };
    /*
     * Projection that is used with the list of all secret meta data items.
     * (Excluding the actual secret data and extra data.)
     */
    public static final String[] PROJECTION_BASE =
            {
                    SecretItem._ID, SecretItem.TITLE, SecretItem.TYPE, SecretItem.MODIFIED_DATE, SecretItem.CATEGORIES
            };
    /**
     * Indices into PROJECTION_BASE. PROJECTION_BASE_ENCODED_SECRET (5) lies past the end of
     * PROJECTION_BASE and applies only to PROJECTION_BASE_WITH_CONTENT.
     */
    public static final int PROJECTION_BASE_ID = 0;
    public static final int PROJECTION_BASE_TITLE = 1;
    public static final int PROJECTION_BASE_TYPE = 2;
    public static final int PROJECTION_BASE_MODIFIED_DATE = 3;
    public static final int PROJECTION_BASE_CATEGORIES = 4;
    public static final int PROJECTION_BASE_ENCODED_SECRET = 5;
    /*
     * Projection that is used with the list of all secret meta data items including the encrypted
     * secret.
     */
    public static final String[] PROJECTION_BASE_WITH_CONTENT =
            {
                    SecretItem._ID, SecretItem.TITLE, SecretItem.TYPE, SecretItem.MODIFIED_DATE, SecretItem.CATEGORIES, SecretItem.ENCODED_SECRET
            };
    public static final String[] PROJECTION_EXPORT =
            {
                    SecretItem._ID, SecretItem.TYPE, SecretItem.TITLE, SecretItem.ENCODED_SECRET, SecretItem.MODIFIED_DATE, SecretItem.CATEGORIES
            };
    /**
     * The export order puts type before title, so these indices differ from the PROJECTION_BASE
     * ones.
     */
    public static final int PROJECTION_EXPORT_ID = 0;
    public static final int PROJECTION_EXPORT_TYPE = 1;
    public static final int PROJECTION_EXPORT_TITLE = 2;
    public static final int PROJECTION_EXPORT_ENCODED_SECRET = 3;
    public static final int PROJECTION_EXPORT_MODIFIED_DATE = 4;
    public static final int PROJECTION_EXPORT_CATEGORIES = 5;
    /*
     * Projection of the id and the encoded secret.
     */
    public static final String[] PROJECTION_SECRET =
            {
                    SecretItem._ID, SecretItem.ENCODED_SECRET
            };
    /*
     * Projection that selects all columns.
     */
    public static final String[] PROJECTION_ALL = null;
    /**
     * Indices into PROJECTION_SECRET.
     */
    public static final int PROJECTION_SECRET_ID = 0;
    public static final int PROJECTION_SECRET_ENCODED_SECRET = 1;
    /**
     * SQL ORDER BY clauses. COLLATE NOCASE sorts titles regardless of letter case.
     */
    public static final String SORT_ORDER_TITLE = "TITLE COLLATE NOCASE ASC";
    public static final String SORT_ORDER_TYPE_TITLE = "TYPE ASC, TITLE COLLATE NOCASE ASC";
    public static final String SORT_ORDER_CATEGORIES = "CATEGORIES COLLATE NOCASE ASC";
    public static final String SORT_ORDER_ID = "_ID ASC";
    /**
     * Index of the "count" column in the list projections below. IconListAdapter reads the count
     * at this position.
     */
    public static final int PROJECTION_STRING_LIST_COUNT = 6;
    /*
     * We want to provide the same columns for a UNION with categories, so we need to project
     * some pseudo columns
     */
    public static final String PROJECTION_STRING_LIST_WITHOUT_CONTENT =
            PROJECTION_BASE[0] + "," + PROJECTION_BASE[1] + "," + PROJECTION_BASE[2] + "," + PROJECTION_BASE[3]
                    + "," + "NULL" + "," + "NULL" + "," +
                    "-1 AS count" + "," + "1 AS new_order";
    /**
     * Same as the projection above, except index 5 carries the encoded secret instead of NULL.
     */
    public static final String PROJECTION_STRING_LIST_WITH_CONTENT =
            PROJECTION_BASE[0] + "," + PROJECTION_BASE[1] + "," + PROJECTION_BASE[2] + "," + PROJECTION_BASE[3]
                    + "," + "NULL" + "," + ENCODED_SECRET + "," +
                    "-1 AS count" + "," + "1 AS new_order";
    public long _id;
    public String title;
    public String type;
    public long modified;
    public String categories;
    public byte[] encodedSecret;
    /**
     * Set only by the PlainData constructor. Cleared once the secret is encoded.
     */
    private PlainData transientPlainData;

    public SecretItem(long _id, String title, String type, long modified, String categories) {
        this._id = _id;
        this.title = title;
        this.type = type;
        this.modified = modified;
        this.categories = categories;
    }

    public SecretItem(long _id, String title, String type, long modified, String categories,
                      byte[] encodedSecret) {
        this(_id, title, type, modified, categories);
        this.encodedSecret = encodedSecret;
    }

    public SecretItem(long _id, String title, String type, long modified, String categories,
                      PlainData plainData) {
        this(_id, title, type, modified, categories);
        this.transientPlainData = plainData;
    }

    /**
     * Create the encoded secret. This can only be done, when the _id and transient plain data
     * is available.
     *
     * @param plainData Transient plain data
     * @throws Exception in case of crypto failure
     */
    public void createTheEncodedSecret(PlainData plainData) throws Exception {
        // The id goes into encodeSecret, so the row must be inserted first. An id of 0 means it
        // has no id yet.
        if (this._id == 0) {
            throw new IllegalStateException("SecretItem \"" + title + "\" has no id yet!");
        }
        if (plainData == null) {
            throw new IllegalStateException("Transient plain data is null!");
        }
        // The argument is encoded, not the stored transient plain data.
        this.encodedSecret = CryptoProvider.encodeSecret(plainData, this._id);
        // From here on getTransientPlainData() returns null.
        this.transientPlainData = null;
    }

    /**
     * Get the transient plain data, that is a representation of the to be encoded data.
     *
     * @return plain data
     */
    public PlainData getTransientPlainData() {
        return this.transientPlainData;
    }

    /*
     *  A toString() so we can distinguish items.
     */
    @Override
    public String toString() {
        // Categories and the secret are left out.
        return "SecretItem(" + _id + " " + title + " " + type + ")";
    }

} // public final class SecretItem implements Serializable

/*
 * Models one stored secret: id, title, type, modification time, categories, and either its encoded
 * bytes or its plain DataItem. parse builds an item with id 0 and plain data from CSV fields.
 * encrypt needs a nonzero id, so the id must be assigned first. encrypt then replaces the plain
 * data with CryptoProvider's encoding and drops it. The projection arrays name the columns, and
 * their order matters where rows are read by position.
 */
package app.secret;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.password.CryptoProvider;
import app.vault.ContactItem;
import app.vault.CredentialItem;
import app.vault.DataItem;
import app.vault.DateParser;
import app.vault.DiaryItem;
import app.vault.LinkItem;
import app.vault.NoteItem;
import app.vault.PinItem;

public final class SecretItem implements Serializable {
    public static final String[] TYPES = {"up", "pin", "note", "link", "contact"};
    public static final String TYPE_USERNAME_PASSWORD = "up";
    public static final String TYPE_PIN = "pin";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_CONTACT = "contact";
    public static final String TYPE_CATEGORY = "category";
    /**
     * A null projection makes an Android query return every column.
     */
    static final String[] ALL_COLUMNS = null;
    static final String[] ID_PROJECTION = new String[]{"_id"};
    public static final String[] LIST_PROJECTION = new String[]{"_id", "title", "type", "modified", "categories"};
    /**
     * SearchCursor stores -1 in count_children for ungrouped rows and the match count for category
     * rows.
     */
    public static final String[] LIST_COUNT_PROJECTION = new String[]{"_id", "title", "type", "modified", "categories", "count_children"};
    /**
     * SearchCursor reads rows by index in this order, so entries must not be reordered.
     */
    public static final String[] LIST_SECRET_PROJECTION = new String[]{"_id", "title", "type", "modified", "categories", "encoded_secret"};
    /**
     * Title and type are swapped here compared with the list projections, so positional readers
     * must follow this order.
     */
    public static final String[] SECRET_PROJECTION = new String[]{"_id", "type", "title", "encoded_secret", "modified", "categories"};
    public static final String[] SECRET_ID_PROJECTION = new String[]{"_id", "encoded_secret"};
    public long itemId;
    public String title;
    public String type;
    public String categories;
    public long modified;
    public byte[] encodedSecret;
    /**
     * Set only by the DataItem constructor; encrypt clears it.
     */
    private DataItem plain;

    public SecretItem(long id, String title, String type, long modified, String categories, byte[] encodedSecret) {
        this(id, title, type, modified, categories);
        this.encodedSecret = encodedSecret;
    }

    public SecretItem(long id, String title, String type, long modified, String categories) {
        this.itemId = id;
        this.title = title;
        this.type = type;
        this.modified = modified;
        this.categories = categories;
    }

    /**
     * Split to SecretItem.
     *
     * @param fields CSV fields: type, title, content fields, modified, categories
     * @return Instance or null
     */
    public static SecretItem parse(List<String> fields) {
        // At least two fields are required; missing fields 2 to 6 read as "".
        String type = fields.get(0);
        String title = fields.get(1);
        String field2 = fields.size() > 2 ? fields.get(2) : "";
        String field3 = fields.size() > 3 ? fields.get(3) : "";
        String field4 = fields.size() > 4 ? fields.get(4) : "";
        String field5 = fields.size() > 5 ? fields.get(5) : "";
        String field6 = fields.size() > 6 ? fields.get(6) : "";
        DataItem plain;
        String categories;
        long mod;
        // note and link take one content field, diary takes two and up and pin take three; each is
        // followed by modified, then categories.
        switch (type) {
            case "note":
                plain = new NoteItem(field2);
                mod = DateParser.parseTimeMillis(field3);
                categories = field4;
                break;
            case "link":
                plain = new LinkItem(field2);
                mod = DateParser.parseTimeMillis(field3);
                categories = field4;
                break;
            case "diary":
                plain = new DiaryItem(field2, field3);
                mod = DateParser.parseTimeMillis(field4);
                categories = field5;
                break;
            case "up":
                plain = new CredentialItem(field2, field3, field4);
                mod = DateParser.parseTimeMillis(field5);
                categories = field6;
                break;
            case "pin":
                plain = new PinItem(field2, field3, field4);
                mod = DateParser.parseTimeMillis(field5);
                categories = field6;
                break;
            case "contact":
                // Example: type, title, k, v, M, C with k a known extension and M not: the pair k,
                // v is taken, the loop stops at i=4, so M is the modified field and C the
                // categories.
                int i = 2;
                List<String> ls = new ArrayList<>();
                // Stopping before the last index keeps the value read at i+1 in range.
                for (; i < fields.size() - 1; i++) { // key/value pairs while the key is a known extension
                    String ext = fields.get(i);
                    if (!ContactItem.knownExtensions.contains(ext)) break;
                    i++;
                    String v = fields.get(i);
                    ls.add(ext);
                    ls.add(v);
                }
                String[] contactData = new String[ls.size()];
                ls.toArray(contactData);
                plain = new ContactItem(contactData);
                // If the pairs use up every field, the modified value is parsed from "" and
                // categories is null.
                mod = DateParser.parseTimeMillis(i < fields.size() ? fields.get(i) : "");
                categories = (i + 1) < fields.size() ? fields.get(i + 1) : null;
                break;
            default:
                return null; // unknown
        }
        // Blank categories are stored as null, like Category names.
        if (categories != null && categories.trim().length() == 0) categories = null;
        // Id 0 marks an item without an id yet; encrypt rejects it until one is set.
        return new SecretItem(0, title, type, mod, categories, plain);
    }

    /**
     * Null once encrypt has run, and for items built with encoded bytes.
     */
    DataItem getPlain() {
        return plain;
    }

    /**
     * Encrypt plain data bound to the item id.
     *
     * @param d plain data to encrypt
     */
    void encrypt(DataItem d) {
        // The id is part of the encoding, so it must be known before encrypting.
        if (itemId == 0) {
            throw new IllegalStateException("SecretItem \"" + title + "\" has no id yet!");
        }
        if (d == null) {
            throw new IllegalStateException("Transient plain data is null!");
        }
        encodedSecret = CryptoProvider.encodeSecret(d, itemId);
        // Only the encoded form is kept after this.
        plain = null;
    }

    public SecretItem(long itemId, String title, String type, long modified, String categories, DataItem plain) {
        this(itemId, title, type, modified, categories);
        this.plain = plain;
    }

    @Override
    public String toString() {
        return "SecretItem(" + itemId + " " + title + " " + type + ")";
    }
}

package app.secret;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Locale;

import app.password.CryptoProvider;
import app.vault.DataItem;

/**
 * Cursor which represents the filtered secrets.
 * Decodes and searches all item content.
 */
public class SearchCursor extends MatrixCursor {
    private final String query;

    /**
     * @param query  search string
     * @param cursor source rows, closed when done
     * @param map    true if secrets by category
     */
    public SearchCursor(String query, Cursor cursor, boolean map) {
        // Grouped mode adds a count column, so grouped rows carry six values and plain rows five.
        super(map ? SecretItem.LIST_COUNT_PROJECTION : SecretItem.LIST_PROJECTION);
        // Lowercased with Locale.ROOT so matching ignores case the same way on every device
        // locale.
        this.query = query.toLowerCase(Locale.ROOT);
        if (map) addGroupedItems(cursor);
        else addMatchingItems(cursor);
    }

    /**
     * An item matches when any decoded part contains the query; items that fail to decode are
     * never listed.
     */
    private boolean matchesQuery(long id, String type, byte[] encoded) {
        DataItem d = CryptoProvider.decodeSecret(type, encoded, id);
        if (d == null) return false;
        String[] ss = d.toParts();
        for (String s : ss) {
            if (s.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    private int addMatchingItems(Cursor cursor) {
        int n;
        try {
            n = 0;
            if (cursor.moveToFirst()) {
                do {
                    // The source cursor is read by position: id, title, type, modified,
                    // categories, encoded secret, so its projection must keep this order.
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String type = cursor.getString(2);
                    long mod = cursor.getLong(3);
                    String cat = cursor.getString(4);
                    byte[] encodedSecret = cursor.getBlob(5);
                    if (matchesQuery(id, type, encodedSecret)) {
                        addRow(new Object[]{id, title, type, mod, cat});
                        n++;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // This class owns the cursor: on any failure it is closed quietly and the original
            // throwable is rethrown; on success it is closed after the loop.
            if (cursor != null) try {
                cursor.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        cursor.close();
        return n;
    }

    private int addGroupedItems(Cursor cursor) {
        final int display_category_id = -1;
        final int display_category_modified = 0;
        int n;
        try {
            n = 0;
            if (cursor.moveToFirst()) {
                // Holds the category of the last row that opened a group row; later matching rows
                // with the same category add to that row's count instead of a new row.
                String catMatched = "___";
                Object[] catRow = null;
                do {
                    // add count display items
                    long id = cursor.getLong(0);
                    String type = cursor.getString(2);
                    String cat = cursor.getString(4);
                    byte[] encodedSecret = cursor.getBlob(5);
                    if (matchesQuery(id, type, encodedSecret)) {
                        if (cat != null) {
                            if (!catMatched.equals(cat)) {
                                catMatched = cat;
                                // Group row: id -1, category in the title slot, type "category",
                                // modified 0, count starting at 1.
                                catRow = new Object[]{display_category_id, cat, "category", display_category_modified, null, 1};
                                addRow(catRow);
                                n++;
                            } else {
                                // increase count
                                Integer count = (Integer) catRow[5];
                                catRow[5] = count + 1;
                            }
                        } else {
                            String title = cursor.getString(1);
                            long mod = cursor.getLong(3);
                            // Uncategorized rows are listed one by one.
                            addRow(new Object[]{id, title, type, mod, cat, -1}); // -1: no counting
                            n++;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            if (cursor != null) try {
                cursor.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        cursor.close();
        return n;
    }
}

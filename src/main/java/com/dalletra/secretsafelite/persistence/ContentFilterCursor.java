/*
 * Builds an in-memory copy of a query result that keeps only the rows whose decrypted secret
 * fields contain a pattern, ignoring case. The constructor reads the source cursor to the end and
 * closes it, so the source cannot be used afterwards. Rows of type "category" are always kept and
 * never decrypted.
 */
package com.dalletra.secretsafelite.persistence;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.crypto.CryptoProvider;

/**
 * Filters rows by matching the pattern against the decrypted secret fields.
 */
public class ContentFilterCursor extends MatrixCursor {
    String contentPattern;

    public ContentFilterCursor(String contentPattern, Cursor cursor, String[] columnNames) {
        super(columnNames);
        // Lowercased once here, so each comparison only has to lowercase the field side.
        this.contentPattern = contentPattern.toLowerCase();
        readAll(cursor);
    }

    private int readAll(Cursor cursor) {
        int cnt = 0;
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position 0 to 5, so the source must supply id, title,
                    // type, modified date, categories and secret blob in that order, and
                    // columnNames must have six entries for addRow to accept the row.
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String type = cursor.getString(2);
                    long modified_date = cursor.getLong(3);
                    String categories = cursor.getString(4);
                    byte[] secret = cursor.getBlob(5);
                    if ("category".equals(type) || matches(id, type, secret)) {
                        addRow(new Object[] { id, title, type, modified_date, categories, secret });
                        cnt++;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return cnt;
    }

    private boolean matches(long id, String type, byte[] secret) {
        // A null result from decodeSecret counts as no match, so a row whose secret cannot be
        // decoded is dropped.
        PlainData secretData = CryptoProvider.decodeSecret(type, secret, id);
        if (null != secretData) {
            for (String string : secretData.getFields()) {
                if (string.toLowerCase().contains(contentPattern)) {
                    return true;
                }
            }
        }
        return false;
    }
}

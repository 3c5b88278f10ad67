/*
 * Gives other apps read access to local files through content URIs. The URI path is the file's
 * absolute path under one fixed authority. openFile, getType and query each turn that path back
 * into a File, so a URI works only while the file stays where it was. Every open is read-only, and
 * insert, delete and update always throw.
 */
package com.dalletra.secretsafelite.persistence;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a backup file to the app it is shared with, read only.
 */
public class CustomFileProvider extends ContentProvider {

    private static final String AUTHORITY = "com.dalletra.secretsafelite.files";

    /**
     * @return the content URI of the file
     */
    public static Uri uriForFile(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        // There is no state to prepare, so creation always succeeds.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type follows the extension only: ".zip" gives application/zip, and anything else,
        // including no extension, gives text/plain.
        return uri.getPath().endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row holds the display name and the byte size. A file that does not exist reports
        // size 0, since File.length returns 0 then.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only serves files; inserting is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting through the provider is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating through the provider is refused.
        throw new UnsupportedOperationException();
    }
}

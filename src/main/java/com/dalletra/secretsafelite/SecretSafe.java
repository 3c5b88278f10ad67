package com.dalletra.secretsafelite;

import android.app.Application;

import app.vault.ByteData;

/**
 * The application: holds the master key of the open safe.
 */
public class SecretSafe extends Application {

    private static ByteData masterKey;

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
        return masterKey.getSlice(id);
    }

    static void setMasterKey(ByteData key) {
        masterKey = key;
    }
}

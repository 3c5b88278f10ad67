package com.dalletra.secretsafelite.persistence;

/**
 * This class is the container for the result of an synchronization between two items.
 */
public class SyncResult {

    /**
     * State of the sync operation for the given item.
     */
    public enum SyncStatus {
        NEW, UPDATED, TARGET_IS_NEWER
    }

    SecretItem secretItem;
    SyncStatus syncStatus;

    public SyncResult(SecretItem secretItem, SyncStatus syncStatus) {
        this.secretItem = secretItem;
        this.syncStatus = syncStatus;
    }

    public SecretItem getSecretItem() {
        return secretItem;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    /**
     * If the result was built with a null item, this throws NullPointerException.
     */
    public long getId() {
        return secretItem._id;
    }
};

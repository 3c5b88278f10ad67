package com.dalletra.secretsafelite.persistence;

/**
 * Holds the data of one secret while it is re-encrypted.
 */
public class ReEncryptData {

    /**
     * newEncodedSecret and plainData stay null until the caller sets them.
     */
    public ReEncryptData(long id, byte[] oldEncodedSecret) {
        this.id = id;
        this.oldEncodedSecret = oldEncodedSecret;
    }

    public long id;
    public byte[] oldEncodedSecret;
    public byte[] newEncodedSecret;

    public String plainData;
}

/*
 * String constants naming the stored database metadata items, plus a projection that selects the
 * key and value columns.
 */
package com.dalletra.secretsafelite.persistence;

import java.io.Serializable;

public final class DatabaseMetaData implements Serializable {
    
    /** Table columns - Database meta data */
    public final static String    KEY_VERSION          = "version";
    public final static String    KEY_FAILURES         = "failures";
    public final static String    KEY_CHALLENGE        = "challenge";
    public final static String    KEY_CHALLENGE_NEW    = "c_new";
    public final static String    KEY_RESPONSE         = "response";
    public final static String    KEY_RESPONSE_NEW     = "r_new";
    public final static String    KEY                  = "key";
    public final static String    VALUE                = "value";
    
    /**
     * With this projection a cursor returns the key at index 0 and the value at index 1.
     */
    public static final String[]  PROJECTION_BASE      = new String[] { KEY , VALUE };
}

/*
 * Overwrites a byte array with zeros in place, ignoring null.
 */
package app.password;

import java.util.Arrays;

public class ByteArrays {
    public static void wipe(byte[] b) {
        if (b == null)
            return;
        Arrays.fill(b, (byte) 0);
    }
}

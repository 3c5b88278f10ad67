/*
 * Zeroes every byte of a password array in place, ignoring a null array.
 */
package com.dalletra.secretsafelite.crypto;

public class PwHelper
{
    public static void nullIt(byte[] pwBytes)
    {
        if (pwBytes != null)
        {
            for (int i = 0; i < pwBytes.length; i++)
            {
                pwBytes[i] = 0;
            }
        }
    }
}

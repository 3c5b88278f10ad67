/*
 * Parses a settings string of alphabet names and part lengths into the parallel arrays that
 * PasswordGenerator.generatePassword consumes; the mode is never set here and stays
 * PWD_MODE_ALPHABET.
 */
package com.dalletra.secretsafelite.crypto;

public class PasswordGeneratorSettings
{
    int  mode = PasswordGenerator.PWD_MODE_ALPHABET;
    int[] alphabet;
    int[] length;

    public PasswordGeneratorSettings(String modeString)
    {
        String[] alphaStrings;
        int i, separatorIndex;

        // Format is names joined by 'w', then 'v', then lengths joined by 'w':
        // "NUMERICwSPECIALv4w2" yields alphabet {0, 6} and length {4, 2}. Without a 'v', indexOf
        // returns -1 and substring throws.
        separatorIndex = modeString.indexOf('v');

        alphaStrings = modeString.substring(0, separatorIndex).split("w");
        alphabet = new int[alphaStrings.length];
        for (i = 0; i < alphabet.length; i++)
        {
            alphabet[i] = fromString(alphaStrings[i]);
        }

        alphaStrings = modeString.substring(separatorIndex+1).split("w");
        length = new int[alphaStrings.length];
        for (i = 0; i < length.length; i++)
        {
            // A non-numeric length throws NumberFormatException.
            length[i] = Integer.parseInt(alphaStrings[i]);
        }
    }

    /**
     * Maps a name to its position, which is also its PWD_ALPHABETS index; an unknown name throws.
     */
    private static int fromString(String in)
    {
        for (int i = 0; i < PasswordGenerator.PWD_ALPHABET_NAMES.length; i++)
        {
            if (PasswordGenerator.PWD_ALPHABET_NAMES[i].equals(in))
            {
                return i;
            }
        }
        throw new IllegalArgumentException("Password generator alphabet string is invalid: \"" + in + "\"");
    }
}

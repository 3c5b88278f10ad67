/*
 * Builds random passwords from fixed character alphabets using a shared SecureRandom. A request is
 * a list of parts, each pairing an alphabet index with a character count; the parts are generated
 * in order into one buffer and, when there is more than one part, the result is shuffled so the
 * parts' characters are mixed together. PWD_ALPHABET_NAMES and PWD_ALPHABETS are parallel arrays,
 * so the name at index i denotes the alphabet at index i, which PasswordGeneratorSettings relies
 * on when turning names into indices.
 */
package com.dalletra.secretsafelite.crypto;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator
{
    /**
     * One static generator serves every generatePassword call and shuffle.
     */
    private static Random r = new SecureRandom();

    public static final int PWD_MODE_ALPHABET = 0;
    public static final int PWD_MODE_ALPHABET_UNIQUE = 1;

    /**
     * Positions must stay aligned with PWD_ALPHABETS; adding or reordering an entry in one array
     * but not the other changes which characters a stored name produces.
     */
    public static final String[] PWD_ALPHABET_NAMES =
            {"NUMERIC",
                    "NUMERIC_SAVE",
                    "ALPHA_LOWERCASE",
                    "ALPHA_LOWERCASE_SAVE",
                    "ALPHA_UPPERCASE",
                    "ALPHA_UPPERCASE_SAVE",
                    "SPECIAL",
                    "ALPHA_MIXED",
                    "ALPHA_MIXED_SAVE",
                    "ALPHANUMERIC_LOWERCASE",
                    "ALPHANUMERIC_UPPERCASE",
                    "ALPHANUMERIC_MIXED",
                    "ALPHANUMERIC_MIXED_SPECIAL"
            };

    /**
     * The _SAVE variants hold fewer characters than their full counterparts, e.g. NUMERIC_SAVE has
     * 8 digits instead of 10.
     */
    public static final String[] PWD_ALPHABETS = {
            "0123456789",
            "23456789",
            "abcdefghijklmnopqrstuvwxyz",
            "abcdefghijkmnopqrstuvwxyz",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            "ABCDEFGHJKLMNPQRSTUVWXYZ",
            "!?:;$%@/_+-=*",
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ",
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ",
            "abcdefghijkmnopqrstuvwxyz0123456789",
            "ABCDEFGHJKLMNPQRSTUVWXYZ23456789",
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789",
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!?:;$%@/_+-=*"
    };

    /**
     * Random permutation by rejection: each output slot draws random source indices until it hits
     * one not yet taken. This relies on the input holding no zero chars, which holds for strings
     * built from PWD_ALPHABETS.
     */
    public static String shuffle(String inString)
    {
        int len = inString.length();
        char[] in = inString.toCharArray();
        char[] ret = new char[len];
        for (int i = 0; i < len; i++)
        {
            int rn;
            do
            {
                rn = r.nextInt(len);
                ret[i] = in[rn];
            }
            while (ret[i] == 0);
            // Zeroing marks the source position as consumed, so later slots redraw whenever they
            // land on it.
            in[rn] = 0;
        }
        return new String(ret);
    }

    /**
     * alphabet[k] and length[k] describe part k; only length.length parts are generated, so
     * alphabet needs at least that many entries. Modes other than PWD_MODE_ALPHABET_UNIQUE fall
     * back to repeated-character generation.
     */
    public static String generatePassword
            (
                    int mode,
                    int[] alphabet,
                    int[] length
            )
    {
        StringBuilder sb = new StringBuilder();

        String ret;

        switch (mode)
        {
            case PWD_MODE_ALPHABET_UNIQUE:
                for (int part = 0; part < length.length; part++)
                {
                    String alphabetChars = PWD_ALPHABETS[alphabet[part]];
                    int num = alphabetChars.length();
                    for (int i = 0; i < length[part]; i++)
                    {
                        char c;
                        boolean unused = false;
                        // Fails fast when every char of the current alphabet already appears
                        // anywhere in the password, including from earlier parts, since the redraw
                        // loop below could never end. E.g. NUMERIC_SAVE with length 9: the first 8
                        // draws use all 8 digits and the ninth throws.
                        for (char a : alphabetChars.toCharArray()) unused |= sb.toString().indexOf(a) == -1;
                        if (!unused) throw new IllegalArgumentException("Password length exceeds the unique characters");
                        // Redraws until the char is new to the whole password built so far.
                        do
                        {
                            c = alphabetChars.charAt(r.nextInt(num));
                        }
                        while (sb.toString().indexOf(c) != -1);
                        sb.append(c);
                    }
                }
                // A single part needs no shuffle, since its chars are already drawn at random in
                // sequence.
                if (length.length > 1) ret = shuffle(sb.toString());
                else ret = sb.toString();
                break;

            case PWD_MODE_ALPHABET:
            default:
                for (int part = 0; part < length.length; part++)
                {
                    String alphabetChars = PWD_ALPHABETS[alphabet[part]];
                    int num = alphabetChars.length();
                    for (int i = 0; i < length[part]; i++)
                    {
                        char c = alphabetChars.charAt(r.nextInt(num));
                        sb.append(c);
                    }
                }
                if (length.length > 1) ret = shuffle(sb.toString());
                else ret = sb.toString();
                break;
        }
        return ret;
    }

    /**
     * Convenience overload taking the mode, alphabet indices and lengths from a parsed settings
     * object.
     */
    public static String generatePassword(PasswordGeneratorSettings pgSettings)
    {
        return generatePassword(pgSettings.mode, pgSettings.alphabet, pgSettings.length);
    }
}

package app.password;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A password generator with builtin templates.<br>
 * Contains:<br>
 * a) Definition of alphabets to use<br>
 * b) Possibility to generate a password with a given template (key)<br>
 */
public class PasswordGenerator {

    private static Random random = new SecureRandom();

    static final String[] alphabetNames = {
            "NUMERIC",                  // 0 0-9
            "NUMERIC_SAVE",             // 1 2-9
            "ALPHA_LOWERCASE",          // 2 a-z
            "ALPHA_LOWERCASE_SAVE",     // 3 a-z except l as in llll
            "ALPHA_UPPERCASE",          // 4 A-Z
            "ALPHA_UPPERCASE_SAVE",     // 5 A-Z except O as in OOO (O=zero) and I as in  IIII (I=1)
            "SPECIAL",                  // 6 e.g. !?:;$%@/_+-=*
            "ALPHA_MIXED",              // 7 a-z except l and A-Z except I
            "ALPHA_MIXED_SAVE",         // 8 a-z and A-Z except O as in OOO (O=zero) and I as in  IIII (I=1) and l as in llll
            "ALPHANUMERIC_LOWERCASE",   // 9 a-z except l, and 0-9
            "ALPHANUMERIC_UPPERCASE",   //10 A-Z except I and O, and 2-9
            "ALPHANUMERIC_MIXED",       //11 like ALPHA_MIXED_SAVE, and 2-9
            "ALPHANUMERIC_MIXED_SPECIAL",//12 like ALPHANUMERIC_MIXED, and special
    };

    private final static String[] alphabets = {
            "0123456789",                                                               // NUMERIC
            "23456789",                                                                 // NUMERIC_SAVE
            "abcdefghijklmnopqrstuvwxyz",                                               // ALPHA_LOWERCASE
            "abcdefghijkmnopqrstuvwxyz",                                                // ALPHA_LOWERCASE_SAVE
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ",                                               // ALPHA_UPPERCASE
            "ABCDEFGHJKLMNPQRSTUVWXYZ",                                                 // ALPHA_UPPERCASE_SAVE
            "!?:;$%@/_+-=*",                                                            // SPECIAL
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ",                       // ALPHA_MIXED
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ",                        // ALPHA_MIXED_SAVE
            "abcdefghijkmnopqrstuvwxyz0123456789",                                       // ALPHANUMERIC_LOWERCASE
            "ABCDEFGHJKLMNPQRSTUVWXYZ23456789",                                          // ALPHANUMERIC_UPPERCASE
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789",                // ALPHANUMERIC_MIXED
            "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!?:;$%@/_+-=*",   // ALPHANUMERIC_MIXED_SPECIAL
    };

    public static String generate(int pwdKey) {
        PasswordTemplate passwordTemplate = PasswordTemplate.byIndex(pwdKey);
        return build(passwordTemplate.alphabetIds, passwordTemplate.counts);
    }

    /**
     * @param alphabetIds the IDs of used alphabets
     * @param counts      the counts of elements in each alphabet
     * @return the generated password
     */
    private static String build(int[] alphabetIds, int[] counts) {
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            String alphabet = alphabets[alphabetIds[i]];
            int alphabetLength = alphabet.length();
            for (int j = 0; j < counts[i]; j++) {
                int pos = random.nextInt(alphabetLength);
                char pwdChar = alphabet.charAt(pos);
                pwd.append(pwdChar);
            }
        }
        return counts.length > 1 ? shuffle(pwd.toString()) : pwd.toString();
    }

    private static String shuffle(String in) {
        int l = in.length();
        //Using char arrays is easier than working with Strings
        char[] inc = in.toCharArray();
        char[] outc = new char[l];
        for (int i = 0; i < l; i++) {
            do {
                int j = random.nextInt(l);
                outc[i] = inc[j];
                inc[j] = '\0'; // Remove this char from candidates
            } while (outc[i] == '\0'); // (char)0 is an impossible char in the candidates anyway.
        }
        return new String(outc);
    }
}

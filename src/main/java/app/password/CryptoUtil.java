package app.password;

import android.util.Log;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

/**
 * Two-layer (Twofish and AES) encryption of secrets and hashing of password verifiers.<br>
 * SHA1PRNG is used as the random number generator.
 */
public class CryptoUtil {

    private static SecureRandom secureRandom;
    private static Random random; // When SecureRandom is not available

    // =============================================================================================

    /**
     * Return the masterkey-derived hash of a candidate password.
     *
     * @param candidate the candidate password
     * @param masterKey the master key
     * @return the masterkey-derived hash of a candidate password, or "-" if the candidate does not decode to 32 bytes
     */
    private static String hashPassword(String candidate, byte[] masterKey) {
        // convert string to byte array
        byte[] b = Base64.getDecoder().decode(candidate);
        if (b.length != 32)
            return "-";

        // encrypt with a key hashed from the master key
        int sha256Iterations = 363;
        byte[] encrypted = aesCrypt(true, b, hashKey(masterKey, sha256Iterations));

        // get hash
        int whirlpoolIterations = 365;
        byte[] key = expandKey(masterKey, whirlpoolIterations);
        byte[] tf = twofishCrypt(true, encrypted, key);
        return (Base64.getEncoder().encodeToString(tf));
    }

    /**
     * Check a candidate password verifier against a known password verifier hash.
     *
     * @param candidate   the candidate password verifier
     * @param knownHash   The known hash
     * @param masterKey   The masterKey
     * @return true if matching
     */
    static boolean verify(String candidate, String knownHash, byte[] masterKey) {
        String calculated = hashPassword(candidate, masterKey);
        return calculated != null && calculated.equals(knownHash);
    }

    /**
     * Create a hashed password verifier from a random password verifier!
     * The functionality of this method is that it returns the hashed result of a fresh random password verifier
     *
     * @param masterKey The master Key
     * @return An array containing the fresh password verifier and its hash
     */
    public static String[] createVerifier(byte[] masterKey) {
        // generate 32 random bytes
        byte[] randomBytes = randomBytes(32);
        // convert random bytes to String
        String passwordVerifier = Base64.getEncoder().encodeToString(randomBytes);
        // get hash
        return new String[] { passwordVerifier, hashPassword(passwordVerifier, masterKey) };
    }

    // =============================================================================================

    private static byte[] aesCrypt(boolean encrypt, byte[] s, byte[] user_key) {
        byte[] out = new byte[s.length];
        AESEngine k = new AESEngine();
        int blockSize = k.getBlockSize();
        if (s.length % blockSize != 0) {
            throw new IllegalArgumentException("cryptAesFast works only for arrays with a length, that is a multiplier of "
                    + blockSize);
        }
        k.init(encrypt, new KeyParameter(user_key));
        for (int i = 0; i < s.length; i += blockSize) {
            k.processBlock(s, i, out, i);
        }
        return out;
    }

    // Encryption pads and applies Twofish, then AES; decryption reverses these steps
    private static byte[] twoLayerCrypt(boolean encrypt, byte[] s, byte[] user_key) {
        byte[] text;
        if(encrypt) {
            text = padBlock(s);
            text = twofishCrypt(encrypt, text, user_key) ;
            text = aesCrypt(encrypt, text, user_key);
        } else {
            text = aesCrypt(encrypt, s, user_key);
            text = twofishCrypt(encrypt, text, user_key);
            text = unpadBlock(text);
        }
        return text;
    }

    private static byte[] twofishCrypt(boolean encrypt, byte[] s, byte[] user_key) {
        byte[] out = new byte[s.length];
        TwofishEngine k = new TwofishEngine();
        int blockSize = k.getBlockSize();
        if (s.length % blockSize != 0) {
            throw new IllegalArgumentException("cryptTwofish works only for arrays with a length, that is a multiplier of "
                    + blockSize);
        }
        k.init(encrypt, new KeyParameter(user_key));
        for (int i = 0; i < s.length; i += blockSize) {
            k.processBlock(s, i, out, i);
        }
        return out;
    }

    /**
     * Removes noise injected by password <i>encryption</i>.<br/>
     * Called only from decrypt
     * @see {@link #interleaveNoise(String)}
     *
     * @param s The carrier string
     * @return A string without padded noise
     */
    private static String removeNoise(String s) {
        if(s == null) return null;
        if(s.length() < 2) return "";
        StringBuilder result = new StringBuilder();
        int k = 1;
        for(int i = 1; i < s.length(); i++) {
            if(i == k * k + (k - 1)) {
                i++;
                k++;
                if(i < s.length()) {
                    result.append(s.charAt(i));
                }
            } else {
                result.append(s.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * Decrypts a byte array obtained from an encrypted secret to a string.
     *
     * @param key       the decryption key
     * @param encrypted the encrypted byte array
     * @return the decrypted secret or null on failure
     */
    public static String decrypt(byte[] key, byte[] encrypted) {
        if(key == null) {
            throw new IllegalArgumentException("decrypt: Argument key may not be null!");
        }
        if(encrypted == null) {
            throw new IllegalArgumentException("decrypt: Argument encrypted may not be null!");
        }
        byte[] decrypted = decryptBytes(key, encrypted);
        if (decrypted == null) {
            return null;
        }
        return removeNoise(new String(decrypted));
    }

    public static byte[] encrypt(byte[] key, String plain) {
        if(key == null) {
            throw new IllegalArgumentException("encrypt: Argument key may not be null!");
        }
        if(plain == null) {
            throw new IllegalArgumentException("encrypt: Argument clearText may not be null!");
        }
        plain = interleaveNoise(plain);
        return encryptBytes(key, plain.getBytes());
    }

    /**
     * Adds a '|' marker and random padding to extend the length to a multiple of 32 bytes.<br/>
     * Called only from twoLayerCrypt
     *
     * @param s The input byte sequence
     * @return a byte sequence that was padded to a length that is a multiplier of 32 bytes
     */
    private static byte[] padBlock(byte[] s) {
        int j = 32 - s.length % 32;
        byte[] t = new byte[s.length + j];
        System.arraycopy(s, 0, t, 0, s.length);
        int i = s.length;
        t[i++] = (byte) '|';
        while(i < t.length) {
            t[i] = (byte) (' ' + randomInt(96 - 5));
            i++;
        }
        return t;
    }

    /**
     * Returns a byte array with given length and containing random bytes from a seeded pseud-random number generator
     * (SHA1PRNG is the Secure Hash Algorithm SHA-1 algorithm for Pseudo-Random Number Generator).
     *
     * @param length The length of the array
     * @return A byte array with a length of length
     */
    private static byte[] randomBytes(int length) {
        ensureRandom();
        byte[] result = new byte[length];
        if (secureRandom != null) {
            secureRandom.nextBytes(result);
        } else {
            //noinspection ConstantConditions
            random.nextBytes(result);
        }
        return result;
    }

    private static int randomInt(int max) {
        ensureRandom();
        if (secureRandom != null) {
            return secureRandom.nextInt(max);
        } else {
            //noinspection ConstantConditions
            return random.nextInt(max);
        }
    }

    /**
     * Hashes the secret repeatedly, feeding each digest back in.
     *
     * @param secret The secret or salt bytes reference
     * @param iter   The number of iterations
     * @return The hashed key
     */
    private static byte[] hashKey(byte[] secret, int iter) {
        SHA256Digest h = new SHA256Digest();
        byte[] message = new byte[h.getDigestSize()];
        System.arraycopy(secret, 0, message, 0, message.length);
        for (int i = 0; i < iter; i++) {
            h.update(message, 0, message.length);
            h.doFinal(message, 0);
            h.reset();
        }
        return message;
    }

    // Hashes the first 32 bytes of the secret, doubled to 64 bytes, repeatedly and returns 32 bytes from offset 8
    private static byte[] expandKey(byte[] secret, int iter) {
        byte[] message = new byte[2 * 32];
        WhirlpoolDigest h = new WhirlpoolDigest();
        System.arraycopy(secret, 0, message, 0, 32);
        System.arraycopy(secret, 0, message, 32, 32);
        for (int i = 0; i < iter; i++) {
            h.update(message, 0, message.length);
            h.doFinal(message, 0);
            h.reset();
        }
        byte[] result = new byte[32];
        System.arraycopy(message, 8, result, 0, 32);
        return result;
    }

    private static void ensureRandom() {
        if (secureRandom == null && random == null) {
            try {
                secureRandom = SecureRandom.getInstance("SHA1PRNG"); // Secure Hash Algorithm - SHA-1 algorithm for Pseudo-Random Number Generator
            } catch (NoSuchAlgorithmException e) {
                Log.e("CryptoUtil", "No SecureRandom!", e);
                // Fallback when SHA1PRNG is not available
                random = new SecureRandom();
            }
        }
    }

    /**
     * Encrypt only: Interleaves given secret with random characters.<br/>
     * Called encrypt only
     * @see {@link #removeNoise(String)}
     *
     * @param s The carrier string
     * @return A string with padded noise
     */
    private static String interleaveNoise(String s) {
        if(s == null) return null;
        StringBuilder result = new StringBuilder();
        // Noise characters are printable ASCII (0x20..0x7E)
        char c = (char) (0x20 + randomInt(0x07F - 0x020));
        result.append(c);
        for(int i = 0, k = 1; i < s.length(); i++) {
            if(i + 1 == k * k) {
                c = (char) (0x20 + randomInt(0x07F - 0x020));
                result.append(c);
                k++;
            }
            c = s.charAt(i);
            result.append(c);
        }
        return result.toString();
    }

    public static byte[] hashText(CharSequence cs) {
        byte[] message = cs.toString().getBytes();
        byte[] key = new byte[32];
        for(int i = 0; i < key.length; i++) {
            key[i] = 0x01;
        }
        System.arraycopy(message, 0, key, 0, Math.min(message.length, key.length));
        return expandKey(hashKey(key, 2 * 191 - 3), 2 * 191 - 3);
    }

    /**
     * Removes the padding added by padBlock.<br/>
     * Called only from twoLayerCrypt
     *
     * @param s The padded input byte sequence
     * @return the bytes before the last '|' marker, or null if there is none
     */
    private static byte[] unpadBlock(byte[] s) {
        for (int i = s.length - 1; i > 0; i--) {
            if (s[i] == (byte) '|') {
                byte[] t = new byte[i];
                System.arraycopy(s, 0, t, 0, i);
                return t;
            }
        }
        return null;
    }

    /**
     * Decrypts the given bytes.
     *
     * @param key       the decryption key
     * @param encrypted the input array holding the encrypted string (incl. padded characters)
     * @return the decrypted bytes, still containing the interleaved noise, or null if no padding marker was found
     */
    private static byte[] decryptBytes(byte[] key, byte[] encrypted) {
        return twoLayerCrypt(false, encrypted, key);
    }

    /**
     * Encrypts the given bytes.
     *
     * @param key the encryption key
     * @param s   the input array holding the decrypted string (block padding is applied inside this method)
     * @return a byte array holding the encrypted string (incl. padded characters)
     * @see #encrypt
     */
    private static byte[] encryptBytes(byte[] key, byte[] s) {
        return twoLayerCrypt(true, s, key);
    }

    /**
     * Derive a 256-bit key from the given key bytes via repeated hashing.
     *
     * @param shortKey The short key
     * @param seed     Selects the numbers of hashing iterations
     * @return The derived  256-bit key
     */
    public static byte[] deriveKey(final byte[] shortKey, final int seed) {
        final byte[] derivedKey = hashKey(shortKey, 13 + (seed % 7));
        return expandKey(derivedKey, 11 + (seed % 19));
    }
}

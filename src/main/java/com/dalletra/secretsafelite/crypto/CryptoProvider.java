/*
 * Bridges the app-wide master key held by SecretSafe and the primitives in CryptoUtil: a secret is
 * serialized by PlainData.encodeFields and encrypted with a key derived from the master key and a
 * per-item salt, then decoded back into the PlainData subclass named by a type string. Challenge
 * creation and checking both use the master key's challenge hash, with an older
 * decrypt-and-compare path for app modes 1 and below. Encoding and decoding first check that
 * SecretSafe is initialized; encoding signals failure with an exception, decoding with a null
 * result.
 */
package com.dalletra.secretsafelite.crypto;

import android.util.Log;

import com.dalletra.secretsafelite.SecretSafe;
import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.common.PlainData_contact;
import com.dalletra.secretsafelite.common.PlainData_link;
import com.dalletra.secretsafelite.common.PlainData_note;
import com.dalletra.secretsafelite.common.PlainData_pin;
import com.dalletra.secretsafelite.common.PlainData_up;
import com.dalletra.secretsafelite.common.SecretKey;
import com.dalletra.secretsafelite.persistence.SecretItemProvider;

public class CryptoProvider
{
    private static final String TAG = "secretsafelite.CryptoProvider";

    // --- challenge and response
    public static String[] createChallenge()
    {
        return CryptoUtil.createChallenge(SecretSafe.getMasterKey().getHashedKeyForChallenge());
    }

    public static boolean checkChallenge(String challenge, String response, int appMode)
    {
        // Public overload takes the current master key from SecretSafe and passes it to the
        // private check.
        return checkChallenge(challenge, response, SecretSafe.getMasterKey(), appMode);
    }

    // --- encode
    public static byte[] encodeSecret(PlainData plainData, long salt)
            throws Exception
    {
        // Unlike decodeSecret, an uninitialized safe is thrown to the caller rather than only
        // logged.
        if (!SecretSafe.isInitialized())
        {
            throw new IllegalStateException("CryptoProvider.encodeSecret: SecretSafe is not initialized");
        }
        String plain = plainData.encodeFields();
        // The salt selects the derived key, so decodeSecret must be given the same salt to read
        // this data back.
        return CryptoUtil.encrypt(SecretSafe.getHashedKeyForEncryption(salt), plain);
    }

    // --- decode
    public static PlainData decodeSecret(String type, byte[] secret, long salt)
    {
        PlainData data = null;

        if (!SecretSafe.isInitialized())
        {
            Log.e(TAG, "CryptoProvider.decodeSecret: SecretSafe is not initialized!");
        }
        else
        {
            String plainText;
            try
            {
                // Decryption passes SecretItemProvider.MODE as the mode argument, whereas the
                // legacy challenge check passes the app mode in that position.
                plainText = CryptoUtil.decrypt(SecretSafe.getHashedKeyForEncryption(salt), secret, SecretItemProvider.MODE);
            }
            catch (Exception e)
            {
                Log.e(TAG, "decodeSecret failed!", e);
                // Any decryption failure is logged and reported as null, the same result as an
                // uninitialized safe.
                return data;
            }

            // The type string selects the parser; any value other than up, pin, note or link,
            // including null, is decoded as a contact.
            if ("up".equals(type))
                data = PlainData_up.decodeFields(plainText);
            else if ("pin".equals(type))
                data = PlainData_pin.decodeFields(plainText);
            else if ("note".equals(type))
                data = PlainData_note.decodeFields(plainText);
            else if ("link".equals(type))
                data = PlainData_link.decodeFields(plainText);
            else
                data = PlainData_contact.decodeFields(plainText);
        }

        return data;
    }

    /**
     * Check Challenge
     *
     * @param challenge The challenge string
     * @param response  The response
     * @param masterKey The master key
     */
    private static boolean checkChallenge
    (
        String challenge,
        String response,
        SecretKey masterKey,
        int appMode
    )
    {
        boolean valid;
        // App modes above 1 verify through CryptoUtil.checkChallenge with the hashed challenge
        // key; modes 1 and below use the legacy branch.
        if (appMode > 1)
        {
            valid = CryptoUtil.checkChallenge(
                challenge,
                response,
                masterKey.getHashedKeyForChallenge());

        }
        else
        {
            valid = false;
            // older app modes: the response is the encrypted challenge
            String decrypted;
            try
            {
                // The response arrives Base64-encoded and is decrypted with the second challenge
                // key, with appMode as the mode argument.
                decrypted = CryptoUtil.decrypt(
                    masterKey.getHashedKeyForChallenge1(),
                    Base64.decodeBase64(response), appMode);
            }
            catch (Exception e)
            {
                // A malformed response or failed decryption counts as a wrong answer, so the
                // method returns false instead of throwing.
                return valid;
            }
            valid = challenge.equals(decrypted);
        }

        return valid;
    }
}

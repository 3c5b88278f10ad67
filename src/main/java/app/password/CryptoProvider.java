package app.password;

import android.util.Log;

import app.vault.ContactItem;
import app.vault.CredentialItem;
import app.vault.DataItem;
import app.vault.DiaryItem;
import app.vault.LinkItem;
import app.vault.NoteItem;
import app.vault.PinItem;

import com.dalletra.secretsafelite.SecretSafe;

public class CryptoProvider {
    /**
     * Decodes encrypted bytes into a vault DataItem data object.
     *
     * @param type      The disk file type name.
     * @param encrypted The encrypted bytes.
     * @param id        The DataItem id or folder id.
     * @return The corresponding DataItem istance or null on failure.
     */
    public static DataItem decodeSecret(String type, byte[] encrypted, long id) {
        if (SecretSafe.isLocked()) {
            Log.e("secretsafelite.Crypto", "CryptoProvider.decodeSecret: SecretSafe is not initialized!");
            return null;
        }
        // Decrypt encrypted bytes into plain text
        String decrypted;
        try {
            byte[] keyBytes = SecretSafe.keyBytesFor(id);
            decrypted = CryptoUtil.decrypt(keyBytes, encrypted);
        } catch (Exception ex) {
            Log.e("secretsafelite.Crypto", "CryptoProvider.decodeSecret failed!", ex);
            return null;
        }
        if (decrypted == null) {
            Log.e("secretsafelite.Crypto", "CryptoProvider.decodeSecret failed! decrypted == null");
            return null;
        }
        // Parse decrypted representation into an object
        DataItem dataItem;
        if ("up".equals(type)) {
            dataItem = CredentialItem.parse(decrypted);
        } else
        if ("pin".equals(type)) {
            dataItem = PinItem.parse(decrypted);
        } else
        if ("link".equals(type)) {
            dataItem = LinkItem.parse(decrypted);
        } else
        if ("contact".equals(type)) {
            dataItem = ContactItem.parse(decrypted);
        } else
        if ("diary".equals(type)) {
            dataItem = DiaryItem.parse(decrypted);
        } else {
            dataItem = NoteItem.parse(decrypted);
        }
        return dataItem;
    }

    /**
     * Encodes details and credentials into a string and encrypt them.
     *
     * @param dataItem The DataItem object.
     * @param id       The DataItem id or folder id.
     * @return The encrypted bytes.
     * @throws IllegalStateException if SecretSafe is not initialized.
     */
    public static byte[] encodeSecret(DataItem dataItem, long id) {
        if (SecretSafe.isLocked()) {
            throw new IllegalStateException("CryptoProvider.encodeSecret: SecretSafe is not initialized");
        }
        String serialized = dataItem.serialize(); // Serialize to a plain text string
        byte[] keyBytes = SecretSafe.keyBytesFor(id);
        return CryptoUtil.encrypt(keyBytes, serialized); // Returns encrypted bytes
    }

    public static boolean checkPassword(String verifier, String hash, int verifierVersion) {
        return CryptoUtil.verify(verifier, hash, SecretSafe.getMasterKey().getBytes());
    }

    public static String[] newVerifierPair() {
        return CryptoUtil.createVerifier(SecretSafe.getMasterKey().getBytes());
    }
}

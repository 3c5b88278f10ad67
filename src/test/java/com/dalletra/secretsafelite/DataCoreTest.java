/*
 * Tests the data layer without any screens. SecretItemProvider runs on the application context
 * with the master key set through SecretSafe.setMasterKey. Saved secrets are decoded with
 * CryptoProvider, each of six item types is sent through CsvFormat lines and back, and FileIO AES
 * zips are stored and read, with their return codes checked. The key is cleared after every test,
 * so no test inherits another's key.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.password.CryptoProvider;
import app.secret.FileIO;
import app.secret.SecretItem;
import app.secret.SecretItemProvider;
import app.vault.ByteData;
import app.vault.ContactItem;
import app.vault.CredentialItem;
import app.vault.CsvFormat;
import app.vault.DataItem;
import app.vault.DiaryItem;
import app.vault.LinkItem;
import app.vault.NoteItem;
import app.vault.PinItem;
import app.vault.TextUtil;

/** The data core: encryption, the database, CSV lines and AES zip files. */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

    @After
    public void lock() {
        // Clearing the static master key after each test keeps a key from leaking into the next
        // test.
        SecretSafe.setMasterKey(null);
    }

    private SecretItemProvider openWith(String password) {
        SecretSafe.setMasterKey(new ByteData(password));
        // The key must be set before the provider is created, since the provider uses the key
        // already set in SecretSafe.
        return SecretItemProvider.create(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void savedItemDecodes() {
        SecretItemProvider db = openWith("master");
        // A new verifier pair must be stored before checkPassword can report success.
        db.initDatabase(CryptoProvider.newVerifierPair(), null);
        SecretItem saved = db.saveItem(new SecretItem(0, "Bank", "up", 0, null,
                new CredentialItem("anna", "s3cret", "https://bank.example.org")));
        SecretItem stored = db.getItemWithSecret(saved.itemId);
        // Decoding takes the type, the stored bytes and the item id, so the id assigned on save
        // must be used.
        CredentialItem plain = (CredentialItem) CryptoProvider.decodeSecret("up", stored.encodedSecret, stored.itemId);
        assertEquals("anna", plain.getUser());
        assertEquals("s3cret", plain.getPassword());
    }

    @Test
    public void checkPasswordCountsFailuresAndNeedsCredentials() {
        SecretItemProvider db = openWith("master");
        // Before initDatabase there is no verifier, so the result is -1.
        assertEquals(-1, db.checkPassword());
        db.initDatabase(CryptoProvider.newVerifierPair(), null);
        assertEquals(0, db.checkPassword());
        SecretSafe.setMasterKey(new ByteData("wrong"));
        // Each failure gives a further negative value: -2, then -3. The next correct check reports
        // the 2 failed tries, and the one after that returns 0.
        assertEquals(-2, db.checkPassword());
        assertEquals(-3, db.checkPassword());
        SecretSafe.setMasterKey(new ByteData("master"));
        assertEquals(2, db.checkPassword());
        assertEquals(0, db.checkPassword());
    }

    @Test
    public void longMasterPasswordIsUsable() {
        // A 40-character key must still verify, so a long key cannot break the check.
        SecretItemProvider db = openWith("0123456789012345678901234567890123456789");
        db.initDatabase(CryptoProvider.newVerifierPair(), null);
        assertEquals(0, db.checkPassword());
    }

    @Test
    public void csvLinesRoundTripForEachType() {
        DataItem[] items = {new CredentialItem("bob", "pa,ss\"word", "https://mail.example.org"), new PinItem("Card", "bank", "1234"),
                new NoteItem("line one\nline \"two\""), new LinkItem("https://example.org/a?b=c"),
                new ContactItem(new String[]{"epr", "a@b.c", "mpr", "+49 170"}), new DiaryItem("2024-02-29", "a day")};
        StringBuilder text = new StringBuilder();
        for (DataItem item : items) {
            // Each line holds the type, title, category, modification time in milliseconds and the
            // item, with quotes, commas and line breaks inside the fields.
            text.append(CsvFormat.buildLine(item.typeName(), "T " + item.typeName(), "Cat", 1700000000000L, item)).append('\n');
        }
        List<SecretItem> parsed = CsvFormat.parseLines(text.toString());
        assertEquals(items.length, parsed.size());
        SecretSafe.setMasterKey(new ByteData("master"));
        for (int i = 0; i < items.length; i++) {
            SecretItem item = parsed.get(i);
            assertEquals(items[i].typeName(), item.type);
            assertEquals("T " + item.type, item.title);
            assertEquals("Cat", item.categories);
            // Times are compared after dividing by 1000, so only whole seconds must survive the
            // CSV round trip.
            assertEquals(1700000000000L / 1000, item.modified / 1000);
            // A parsed item holds no encoded secret until it is saved. Saving with the master key
            // set lets it be decoded and compared by serialized form.
            SecretItemProvider db = SecretItemProvider.create(RuntimeEnvironment.getApplication(), true);
            SecretItem saved = db.saveItem(item);
            DataItem back = CryptoProvider.decodeSecret(item.type, saved.encodedSecret, saved.itemId);
            assertEquals(items[i].serialize(), back.serialize());
        }
    }

    @Test
    public void aesZipRoundTripAndWrongPassword() throws Exception {
        File zip = File.createTempFile("backup", ".zip");
        // The temp file is deleted so storeEncryptedZipToFile writes a new zip instead of finding
        // one already there.
        zip.delete();
        String csv = "\"up\",\"Mail\",\"a\",\"b\",\"c\"\n";
        // the passwords are encoded as ImportExport encodes them (Latin-1 letters as one byte each)
        assertEquals(0, FileIO.storeEncryptedZipToFile(csv, zip, "backup.txt", TextUtil.encodeBytes("Gr\u00fc\u00dfe-Kiwi-77")));
        StringBuilder out = new StringBuilder();
        // A password differing in one letter gives code 14 and must not decrypt.
        assertEquals(14, FileIO.readEncryptedZip(out, zip, "backup.txt", TextUtil.encodeBytes("Gr\u00e4\u00dfe-Kiwi-77")));
        assertEquals(0, FileIO.readEncryptedZip(out, zip, "backup.txt", TextUtil.encodeBytes("Gr\u00fc\u00dfe-Kiwi-77")));
        // The same builder is reused after the failed read. Matching csv exactly shows the failed
        // read appended nothing.
        assertEquals(csv, out.toString());
        // Asking for an entry name not in the zip gives 15.
        assertEquals(15, FileIO.readEncryptedZip(new StringBuilder(), zip, "other.txt", "zip-pass".getBytes()));
        // A zip file that does not exist gives 8.
        assertEquals(8, FileIO.readEncryptedZip(new StringBuilder(), new File(zip.getParentFile(), "missing.zip"), "backup.txt", "zip-pass".getBytes()));
    }
}

/*
 * Tests changing the master password. The first test uses the change screen: a wrong old key
 * clears the field, the right one moves to the second step, a too-short new key shows a toast, and
 * a valid one re-encrypts every entry. It then checks that the old key no longer unlocks the app
 * and that the new one opens each entry. The second test calls reEncryptAll directly with an entry
 * that cannot be decoded and checks that the old password stays valid.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.vault.CredentialItem;
import app.vault.NoteItem;

/** Job 7: change the master password; every entry is encrypted again. */
@RunWith(RobolectricTestRunner.class)
public class ChangeKeyTest {

    @Test
    public void changeMasterPasswordReEncryptsEveryEntry() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Mail", "Web", new CredentialItem("anna", "s3cret", "https://mail.example.org"));
        app.addSecret("Note", null, new NoteItem("remember"));
        shadowOf(list).clickMenuItem(Menu.FIRST + 8);
        MasterKeyChange change = Driver.next(list, MasterKeyChange.class);

        // "1111" is not the current key, so the field is emptied and the screen stays on its first
        // step.
        Driver.typeKey(change, "1111");
        Driver.submit(change);
        assertEquals("", EntriesTest.text(change, R.id.control_masterkey_key));
        Driver.typeKey(change, "2468");
        Driver.submit(change);
        // The right old key moves the intro to the second step, which asks for the new key.
        assertEquals(change.getString(R.string.control_label_masterkey_intro_change2), EntriesTest.text(change, R.id.control_masterkey_intro));

        Driver.typeKey(change, "13");
        Driver.submit(change);
        // "13" is too short. The field keeps it, so typing "579" next makes the new key "13579",
        // the key used to log in below.
        assertEquals(change.getString(R.string.alert_masterkey_to_short), ShadowToast.getTextOfLatestToast());
        Driver.typeKey(change, "579");
        Driver.submit(change);
        assertTrue(shadowOf(Driver.latestAlert()).getMessage().toString().startsWith("2 entries encrypted again"));
        // The neutral button closes the result alert and finishes the change screen.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(change.isFinishing());

        // Log out, the old password fails, the new one opens every entry
        shadowOf(list).clickMenuItem(Menu.FIRST + 10);
        MasterKeyInput input = Driver.startApp();
        Driver.typeKey(input, "2468");
        Driver.submit(input);
        // The old key no longer verifies, so the app stays locked.
        assertTrue(SecretSafe.isLocked());
        Driver.typeKey(input, "13579");
        Driver.submit(input);
        Driver.waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        SecretList again = Driver.next(input, SecretList.class);
        // Row 1 holds the note; its text decodes under the new key.
        Activity note = EntriesTest.open(again, 1);
        assertEquals("remember", EntriesTest.text(note, R.id.control_displayDialog_note));
        shadowOf(again.getListView()).performItemClick(0);
        Driver.waitUntil(() -> EntriesTest.rows(again) == 1);
        Activity mail = EntriesTest.open(again, 0);
        // The credential's user name must decode as well, showing both entry types were encrypted
        // again.
        assertEquals("anna", EntriesTest.text(mail, R.id.control_displayDialog_user));
    }

    @Test
    public void aFailedReEncryptionKeepsTheOldPassword() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Note", null, new NoteItem("remember"));
        // This raw entry's five stored bytes are not a secret the current key can decode, so
        // re-encryption has to fail.
        app.database.saveItem(new app.secret.SecretItem(0, "Broken", "note", 0, null, new byte[5]));
        // -1 reports the failure.
        assertEquals(-1, app.reEncryptAll("9999", false));
        // checkPassword 0 means the old key still verifies after the failed run.
        assertEquals(0, app.database.checkPassword());

        shadowOf(list).clickMenuItem(Menu.FIRST + 10);
        MasterKeyInput input = Driver.startApp();
        Driver.typeKey(input, "2468");
        Driver.submit(input);
        assertFalse(SecretSafe.isLocked());
    }
}

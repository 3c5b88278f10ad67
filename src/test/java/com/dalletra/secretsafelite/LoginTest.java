/*
 * Robolectric tests of log-in and what the master key screen leads to. They cover the
 * failed-attempt limit, data model upgrade, the fake password and its second database, help pages,
 * the recent-changes dialog, session timeout, and damaged or unreadable database files.
 * exitAndRestart and logIn together switch sessions: Exit locks the app and a new MasterKeyInput
 * starts. Then digits and OK are entered, and the test waits until the list is started.
 * Preferences are written to the default shared preferences before the step that reads them.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 and 9: log-in, wrong password and the failure limit, fake password, help, changes, timeout, exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Exit from the list's menu, then start again from the launcher. */
    private static MasterKeyInput exitAndRestart(SecretList list) {
        // Menu.FIRST + 10 is Exit. It finishes the list and sets the app-wide lock.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 10);
        assertTrue(list.isFinishing());
        assertTrue(SecretSafe.isLocked());
        return Driver.startApp();
    }

    private static SecretList logIn(MasterKeyInput input, String key) {
        Driver.typeKey(input, key);
        Driver.submit(input);
        // As in firstRun, the list is started after background work, so the test waits for its
        // intent.
        Driver.waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        return Driver.next(input, SecretList.class);
    }

    @Test
    public void logInAgainAfterExit() {
        MasterKeyInput input = exitAndRestart(Driver.firstRun("2468"));
        // The latest dialog may still be one from the first run, so only a dialog that is still
        // showing counts as a first-call dialog.
        assertNull("no first-call dialog", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? "shown" : null);
        // The second OK button stays disabled while no key is entered.
        assertFalse("second OK with no key", input.findViewById(R.id.control_masterkey_ok2).isEnabled());
        logIn(input, "2468");
        assertFalse(SecretSafe.isLocked());
    }

    @Test
    public void wrongPasswordsCountUpToTheLimitThatDestroysTheDatabase() {
        // The limit is stored as a string, here two failed attempts.
        prefs().edit().putString("preference_max_failed_attempts", "2").commit();
        MasterKeyInput input = exitAndRestart(Driver.firstRun("2468"));
        Driver.typeKey(input, "1111");
        Driver.submit(input);
        // The toast counts the failure against the limit, the key field is emptied, and the app
        // stays locked.
        assertEquals("Wrong master password (1 of 2 attempts).", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) input.findViewById(R.id.control_masterkey_key)).getText().toString());
        assertTrue(SecretSafe.isLocked());

        Driver.typeKey(input, "1111");
        Driver.submit(input);
        // The second failure reaches the limit. The alert's neutral button closes the key input.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(input.isFinishing());

        // The database is gone: the next start asks for a new master password
        Driver.startApp();
        // The first-call text on the next start shows that the database was deleted.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_first_call_text),
                shadowOf(Driver.latestAlert()).getMessage().toString());
    }

    @Test
    public void olderDataModelWithEntriesIsUpgradedAtLogIn() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Note", null, new app.vault.NoteItem("kept"));
        // The version row in the metadata table is set back to 1 directly. Log-in must raise it to
        // 2 and keep the entry.
        app.database.getWritableDatabase().execSQL("UPDATE metadata SET value='1' WHERE key='version'");
        logIn(exitAndRestart(list), "2468");
        assertEquals(2, app.database.getDataModelVersion());
        assertEquals(1, app.getItemCount());
    }

    @Test
    public void longMasterPasswordWorks() {
        // A forty-digit key, entered and checked on both runs.
        String key = "1234567890123456789012345678901234567890";
        logIn(exitAndRestart(Driver.firstRun(key)), key);
        assertFalse(SecretSafe.isLocked());
    }

    @Test
    public void fakePasswordOpensTheOtherDatabase() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("real", null, new app.vault.NoteItem("x"));
        // The fake password is set after the real entry exists. Logging in with it opens an empty
        // database whose subtitle uses square brackets.
        prefs().edit().putString("preference_fake_password", "1357").commit();
        SecretList fake = logIn(exitAndRestart(list), "1357");
        assertTrue(app.fakePasswordActive);
        assertEquals(0, fake.getListView().getCount());
        assertEquals("[0]", fake.getActionBar().getSubtitle().toString());

        SecretList real = logIn(exitAndRestart(fake), "2468");
        assertFalse(app.fakePasswordActive);
        assertEquals("(1)", real.getActionBar().getSubtitle().toString());
    }

    @Test
    public void aReplacedFakePasswordOpensAFreshSecondDatabase() {
        SecretList list = Driver.firstRun("4826");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("real", null, new app.vault.NoteItem("x"));
        // Here the fake password is set through the settings screen instead of by writing the
        // preference.
        SettingsTest.enter(SettingsTest.openSettings(list), "preference_fake_password", "1111");
        SecretList fake = logIn(exitAndRestart(EntriesTest.back(list)), "1111");
        assertTrue(app.fakePasswordActive);

        SecretList real = logIn(exitAndRestart(fake), "4826");
        SettingsTest.enter(SettingsTest.openSettings(real), "preference_fake_password", "");
        // The fake password is cleared and then set to a new value. The app field then holds the
        // new value.
        SettingsTest.enter(SettingsTest.openSettings(EntriesTest.back(real)), "preference_fake_password", "6060");
        assertEquals("6060", app.fakePassword);

        fake = logIn(exitAndRestart(EntriesTest.back(real)), "6060");
        assertTrue(app.fakePasswordActive);
        // The new fake password opens an empty database, not the one used with the earlier fake
        // password.
        assertEquals("[0]", fake.getActionBar().getSubtitle().toString());
        // Changing the password there still asks for the current one: the earlier one is refused
        shadowOf(fake).clickMenuItem(android.view.Menu.FIRST + 8);
        MasterKeyChange change = Driver.next(fake, MasterKeyChange.class);
        Driver.typeKey(change, "1111");
        Driver.submit(change);
        // The intro still asks for the current password, so the earlier fake password was not
        // accepted.
        assertEquals(change.getString(R.string.control_label_masterkey_intro_change1), EntriesTest.text(change, R.id.control_masterkey_intro));
        // The change screen is finished by hand before the next exit.
        change.finish();
        real = logIn(exitAndRestart(fake), "4826");
        // The real database still has its single entry.
        assertEquals("(1)", real.getActionBar().getSubtitle().toString());
    }

    @Test
    public void helpHidesTheFakePasswordPartFromTheKeyInput() {
        MasterKeyInput input = Driver.startApp();
        shadowOf(input).clickMenuItem(1);
        HelpWindow help = Driver.next(input, HelpWindow.class);
        // The help page is loaded with loadDataWithBaseURL, so its HTML can be read from the
        // WebView shadow.
        String page = shadowOf((android.webkit.WebView) help.findViewById(R.id.control_help_wv)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Backup"));
        assertFalse(page.contains("Fake password"));

        SecretList list = Driver.firstRun("2468");
        // Menu.FIRST + 9 opens help from the list. That page includes the fake password part.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 9);
        help = Driver.next(list, HelpWindow.class);
        page = shadowOf((android.webkit.WebView) help.findViewById(R.id.control_help_wv)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Fake password"));
    }

    @Test
    public void recentChangesAfterAnUpdate() {
        MasterKeyInput input = exitAndRestart(Driver.firstRun("2468"));
        // A stored marker of 1 makes the next log-in show the recent-changes dialog before the
        // list starts.
        prefs().edit().putInt("preference_RECENT_CHANGES_SHOWN", 1).commit();
        Driver.typeKey(input, "2468");
        Driver.submit(input);
        Driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_recent_changes),
                shadowOf(Driver.latestAlert()).getTitle().toString());
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        Driver.next(input, SecretList.class);
    }

    @Test
    public void sessionTimeoutReturnsToTheKeyInput() {
        SecretList list = Driver.firstRun("2468");
        // The last action is set an hour in the past, and a pause and resume makes the list check
        // it.
        app.util.SessionTimer.setLastActionTime(System.currentTimeMillis() - 60 * 60 * 1000);
        Driver.controller(list).pause().resume();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MasterKeyInput.class.getName(), next.getComponent().getClassName());
        // After the timeout the list finishes and starts MasterKeyInput.
        assertTrue(list.isFinishing());
    }

    @Test
    public void damagedAndUnreadableDatabasesAreReported() {
        SecretSafe app = (SecretSafe) RuntimeEnvironment.getApplication();
        java.io.File file = app.getDatabasePath("dalletra_secretf.db");
        file.getParentFile().mkdirs();
        // Entries without the metadata that holds the master password check
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        // The file has an entries table but no metadata table, and a schema version of 2.
        db.execSQL("CREATE TABLE secretitems (_id INTEGER PRIMARY KEY, title TEXT, type TEXT, encoded_secret BLOB, modified INTEGER, categories TEXT)");
        db.execSQL("INSERT INTO secretitems (title, type) VALUES ('lost', 'note')");
        db.setVersion(2);
        db.close();
        MasterKeyInput input = Driver.startApp();
        assertEquals(app.getString(R.string.alert_database_corrupt_title), shadowOf(Driver.latestAlert()).getTitle().toString());
        // The corrupt-database alert comes first. Its positive button deletes the file and closes
        // the input, so the next start is a first run.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE); // delete it
        assertTrue(input.isFinishing());
        Driver.startApp();
        assertEquals(app.getString(R.string.alert_first_call_title), shadowOf(Driver.latestAlert()).getTitle().toString());

        // A database file that cannot be opened at all
        app.database.close();
        file.delete();
        file.mkdirs();
        input = Driver.startApp();
        assertEquals(app.getString(R.string.alert_database_no_access_title), shadowOf(Driver.latestAlert()).getTitle().toString());
        // The no-access alert's neutral button closes the key input.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(input.isFinishing());
    }
}

/*
 * Drives the backup screen end to end under Robolectric. Each test seeds a safe, opens the backup
 * screen from the list menu, and then walks exports, imports, sharing, deletion and password
 * prompts. It checks files on disk and the app's counts. openBackup starts the screen, and pick,
 * saveAs and open act as the user in the file dialog the screen launched and hand its result back.
 * password and label act on the latest dialog. Results are delivered by hand, so each helper must
 * run in the order the screen asked for its activities.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.secret.FileIO;
import app.vault.ContactItem;
import app.vault.CsvFormat;
import app.vault.CredentialItem;
import app.vault.NoteItem;

import com.dalletra.secretsafelite.filedialog.FileDeleteDialog;
import com.dalletra.secretsafelite.filedialog.FileDialog;
import com.dalletra.secretsafelite.filedialog.FileOpenDialog;
import com.dalletra.secretsafelite.filedialog.FileSelectDialog;

/** Job 8: the backup screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Menu.FIRST + 6 is the list's backup item; the activity it starts is taken as the
     * ImportExport under test.
     */
    static ImportExport openBackup(SecretList list) {
        shadowOf(list).clickMenuItem(Menu.FIRST + 6);
        return Driver.next(list, ImportExport.class);
    }

    /**
     * Builds a safe with four entries, which the intro text later counts.
     */
    static SecretList seeded() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        // The password holds a comma and quotes, so an export must quote and escape CSV fields for
        // the later round trip to match.
        app.addSecret("Mail", "Web", new CredentialItem("anna", "s3cret, \"quoted\"", "https://mail.example.org"));
        app.addSecret("Note", null, new NoteItem("line one\nline two"));
        app.addSecret("Bob", null, new ContactItem(new String[]{"mpr", "+49 170 1234567", "epr", "bob@example.org"}));
        // The fourth entry enters through importSecrets, so it takes the CSV parsing path rather
        // than addSecret.
        app.importSecrets("\"diary\",\"Holiday\",\"2024-07-01\",\"sunny day\",\"2024-07-02T10:00:00\",\"Trips\"\n");
        return EntriesTest.back(list);
    }

    /** The file dialog the backup screen opened: the user acts in it, its result goes back. */
    static File pick(ImportExport backup, Class<? extends FileDialog> type, java.util.function.Consumer<FileDialog> user) {
        // The request is peeked before the dialog is taken, so the same intent can be handed to
        // receiveResult and matched to the screen's request.
        Intent request = shadowOf(backup).peekNextStartedActivityForResult().intent;
        FileDialog dialog = Driver.next(backup, type);
        user.accept(dialog);
        // Each user action must close the dialog; otherwise it would have no final result to pass
        // back.
        assertTrue(dialog.isFinishing());
        // Robolectric does not route activity results by itself, so the screen's result handling
        // runs only here.
        shadowOf(backup).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Intent result = shadowOf(dialog).getResultIntent();
        // Backing out leaves no result intent, and then null is returned instead of a file.
        return result == null ? null : new File(result.getStringExtra("result"));
    }

    static File saveAs(ImportExport backup) {
        // Only OK is pressed, so the file is the default name the select dialog filled in.
        return pick(backup, FileSelectDialog.class, d -> d.findViewById(R.id.control_browse_okButton).performClick());
    }

    /** Chooses the file in the open dialog's list, then OK. */
    static File open(ImportExport backup, Class<? extends FileDialog> type, File file) {
        return pick(backup, type, d -> {
            // The list is filled asynchronously, so the adapter is polled until it has rows.
            Driver.waitUntil(() -> d.getListAdapter() != null && d.getListAdapter().getCount() > 0);
            int pos = -1;
            // File.equals compares paths, so the row must hold exactly the requested file. A later
            // equal row would overwrite pos.
            for (int i = 0; i < d.getListAdapter().getCount(); i++) {
                if (file.equals(d.getListAdapter().getItem(i))) pos = i;
            }
            assertTrue("not offered: " + file, pos >= 0);
            shadowOf(d.getListView()).performItemClick(pos);
            d.findViewById(R.id.control_browse_okButton).performClick();
            // A delete dialog asks for confirmation after OK, and the positive button confirms it.
            if (d instanceof FileDeleteDialog) Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        });
    }

    static void password(String text) {
        // Types into the password field of the newest alert and confirms, and works for any prompt
        // that has that field.
        AlertDialog d = Driver.latestAlert();
        ((EditText) d.findViewById(R.id.password)).setText(text);
        Driver.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The text of the password dialog on screen, "" while another dialog is shown. */
    static String label() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No dialog, a hidden one, or one without the label all give "", so waitUntil can poll
        // this safely while prompts change.
        android.widget.TextView v = d == null || !d.isShowing() ? null : d.findViewById(R.id.password_label);
        return v == null ? "" : v.getText().toString();
    }

    static String status(ImportExport backup) {
        return EntriesTest.text(backup, R.id.control_backup_text);
    }

    @Test
    public void exportTextThenResetAndImportIt() throws Exception {
        SecretList list = seeded();
        SecretSafe app = (SecretSafe) list.getApplication();
        ImportExport backup = openBackup(list);
        // All four seeded entries are counted, the imported diary line included.
        assertTrue(EntriesTest.text(backup, R.id.backup_label_intro).startsWith("The safe holds 4 entries."));
        assertEquals(app.getBackupPath(), EntriesTest.text(backup, R.id.backup_label_intro_path));

        backup.findViewById(R.id.control_backup_export_sdcard).performClick();
        File txt = saveAs(backup);
        // The default name is "backup-", then letters, digits, dashes or underscores, then ".txt".
        assertTrue(txt.getName().matches("backup-[0-9a-zA-Z\\-_]*\\.txt"));
        // exportSecrets returns the number of entries written, which must match the four lines
        // parsed from the file.
        assertEquals(4, app.exportSecrets(new StringBuilder()));
        String csv = new String(Files.readAllBytes(txt.toPath()));
        assertEquals(4, CsvFormat.parseLines(csv).size());
        assertTrue(status(backup).startsWith("4 entries saved to"));
        // A successful save asks whether to share; the negative button declines.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no share

        backup.findViewById(R.id.control_backup_clear_db).performClick();
        // Clearing needs confirmation, and after it the intro must report zero entries.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.getItemCount());
        assertTrue(EntriesTest.text(backup, R.id.backup_label_intro).startsWith("The safe holds 0 entries."));

        backup.findViewById(R.id.control_backup_import_sdcard).performClick();
        open(backup, FileOpenDialog.class, txt);
        AlertDialog preview = Driver.latestAlert();
        // The safe is empty, so the preview must count every backup line as new.
        assertTrue(shadowOf(preview).getMessage().toString(), shadowOf(preview).getMessage().toString().contains("4 new, 0 updated, 0 unchanged"));
        Driver.press(preview, DialogInterface.BUTTON_POSITIVE);
        // The import finishes in the background, so both the count and the status text are polled.
        Driver.waitUntil(() -> app.getItemCount() == 4);
        Driver.waitUntil(() -> status(backup).startsWith("Imported: 4 new"));

        StringBuilder again = new StringBuilder();
        app.exportSecrets(again);
        // Lines are compared sorted, so the export order is not assumed to stay the same after the
        // reset.
        assertEquals(sorted(csv), sorted(again.toString()));

        // Log-in still works after the reset
        shadowOf(backup).clickMenuItem(2);
        assertTrue(SecretSafe.isLocked());
        MasterKeyInput input = Driver.startApp();
        Driver.typeKey(input, "2468");
        Driver.submit(input);
        assertFalse(SecretSafe.isLocked());
    }

    @Test
    public void aesZipExportAndImportWithPasswordRules() throws Exception {
        SecretList list = seeded();
        SecretSafe app = (SecretSafe) list.getApplication();
        ImportExport backup = openBackup(list);
        backup.findViewById(R.id.control_backup_export_sdcard_aes).performClick();
        File zip = saveAs(backup);
        // A too-short password keeps the prompt open with the too-short text in its label.
        password("short");
        assertTrue(label().startsWith(backup.getString(R.string.alert_password_to_short)));
        // A password with non-ASCII letters raises a charset alert, and its negative button brings
        // the password prompt back.
        password("pässwört-long");
        assertEquals(backup.getString(R.string.alert_password_charset), shadowOf(Driver.latestAlert()).getMessage().toString());
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no: asks again
        password("zip-password");
        // The encrypted save runs in the background and ends with this status, followed by a share
        // question.
        Driver.waitUntil(() -> status(backup).startsWith("4 entries saved encrypted"));
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no share

        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so the raw bytes can be searched. A missing title
        // shows the content was not stored in plain text.
        assertFalse(new String(bytes, "ISO-8859-1").contains("Holiday"));
        StringBuilder inside = new StringBuilder();
        // Return code 0 means the entry decrypted; its text must hold all four lines.
        assertEquals(0, FileIO.readEncryptedZip(inside, zip, "backup.txt", "zip-password".getBytes()));
        assertEquals(4, CsvFormat.parseLines(inside.toString()).size());

        // Removing one entry before the import makes the expected preview 1 new and 3 unchanged.
        app.deleteSecret(app.database.getItemIds().iterator().next());
        backup.findViewById(R.id.control_backup_import_sdcard_aes).performClick();
        open(backup, FileOpenDialog.class, zip);
        // A wrong password brings the prompt back with the AES password label instead of
        // importing.
        password("wrong-password");
        Driver.waitUntil(() -> label().startsWith(backup.getString(R.string.alert_backup_from_sdcard_aes_pwd)));
        password("zip-password");
        // The newest alert may still be the password prompt, whose message is null, so the null
        // check must come first.
        Driver.waitUntil(() -> shadowOf(Driver.latestAlert()).getMessage() != null
                && shadowOf(Driver.latestAlert()).getMessage().toString().contains("1 new, 0 updated, 3 unchanged"));
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil(() -> app.getItemCount() == 4);
    }

    @Test
    public void shareDeleteAndUnwritableFolder() throws Exception {
        SecretList list = seeded();
        ImportExport backup = openBackup(list);
        backup.findViewById(R.id.control_backup_export_sdcard).performClick();
        File txt = saveAs(backup);
        // Sharing sends ACTION_SEND with a content URI, and reading it through the resolver must
        // return the saved file's exact bytes.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE); // share it
        Intent send = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (java.io.InputStream in = backup.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(txt.toPath()), in.readAllBytes());
        }

        // A folder row drawn into a recycled file row shows no size
        assertTrue(new File(txt.getParentFile(), "older").mkdir());
        // The new folder sits beside the backup file, so the open list has at least a folder and a
        // file, in an order the test does not assume.
        backup.findViewById(R.id.control_backup_import_sdcard).performClick();
        pick(backup, FileOpenDialog.class, d -> {
            Driver.waitUntil(() -> d.getListAdapter() != null && d.getListAdapter().getCount() > 1);
            android.widget.ListAdapter a = d.getListAdapter();
            int dir = ((File) a.getItem(0)).isDirectory() ? 0 : 1;
            // The folder row is drawn into the view made for the file row, so any size text left
            // from the file row would show here.
            android.view.View row = a.getView(dir, a.getView(1 - dir, null, d.getListView()), d.getListView());
            assertEquals("", ((android.widget.TextView) row.findViewById(R.id.selectList_rightText3)).getText().toString());
            // Backing out closes the dialog without a result, so pick returns null here.
            d.onBackPressed();
        });

        backup.findViewById(R.id.control_backup_clear_backup_txt).performClick();
        // The delete dialog path includes the confirmation alert, after which the file must be
        // gone.
        open(backup, FileDeleteDialog.class, txt);
        assertFalse(txt.exists());

        // A folder that cannot be written, even by root
        ((SecretSafe) list.getApplication()).saveBackupPath(new File("/proc"));
        backup.findViewById(R.id.control_backup_export_sdcard).performClick();
        saveAs(backup);
        assertTrue(shadowOf(Driver.latestAlert()).getMessage().toString().contains("cannot be written"));

        // The document picker is offered; a later export to a chosen file goes to that file
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the failure alert starts ACTION_CREATE_DOCUMENT. The result is answered with
        // a file URI in the cache folder, and the export must land there.
        Intent create = shadowOf(backup).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File picked = new File(backup.getCacheDir(), "picked.txt");
        shadowOf(backup).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(4, CsvFormat.parseLines(new String(Files.readAllBytes(picked.toPath()))).size());
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no share
        ((SecretSafe) list.getApplication()).saveBackupPath(txt.getParentFile());
        backup.findViewById(R.id.control_backup_export_sdcard).performClick();
        File chosen = saveAs(backup);
        assertEquals(4, CsvFormat.parseLines(new String(Files.readAllBytes(chosen.toPath()))).size());
    }

    @Test
    public void backupOpenedFromAnotherApp() throws Exception {
        SecretList list = seeded();
        SecretSafe app = (SecretSafe) list.getApplication();
        StringBuilder csv = new StringBuilder();
        app.exportSecrets(csv);
        // The zip is built with FileIO directly, outside the backup screen, as a file from another
        // app would arrive.
        File zip = new File(app.getCacheDir(), "backup-mail.zip");
        assertEquals(0, FileIO.storeEncryptedZipToFile(csv.toString(), zip, "backup.txt", "zip-password".getBytes()));
        app.clearAllItems();
        // This is the same menu item ChangeKeyTest uses to log out, so each view intent must first
        // pass the key prompt.
        shadowOf(list).clickMenuItem(Menu.FIRST + 10);

        // The same zip is offered once as a file URI and once as a content URI from
        // CustomFileProvider; both must lead to an import.
        for (Uri uri : new Uri[]{Uri.fromFile(zip), com.dalletra.secretsafelite.persistence.CustomFileProvider.uriForFile(app, zip)}) {
            Intent view = new Intent(Intent.ACTION_VIEW, uri);
            MasterKeyInput input = Driver.start(MasterKeyInput.class, view);
            Driver.typeKey(input, "2468");
            Driver.submit(input);
            // After the key is accepted, the key screen starts the backup screen; this waits for
            // that start before peeking its request.
            Driver.waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
            Intent request = shadowOf(input).peekNextStartedActivityForResult().intent;
            ImportExport backup = Driver.next(input, ImportExport.class);
            // No file dialog appears here: the URI already names the file, so the AES password
            // prompt comes first.
            password("zip-password");
            Driver.waitUntil(() -> shadowOf(Driver.latestAlert()).getMessage() != null
                    && shadowOf(Driver.latestAlert()).getMessage().toString().contains("4 entries"));
            Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
            Driver.waitUntil(() -> app.getItemCount() == 4);
            // Backing out returns the screen's result to the key screen, which then goes on to the
            // list.
            backup.onBackPressed();
            shadowOf(input).receiveResult(request, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
            Driver.next(input, SecretList.class);
            // Clearing and exiting resets the safe, so the second URI form starts from the same
            // state as the first.
            app.clearAllItems();
            app.exitApp(input);
        }
    }

    @Test
    public void importKeepsNewerEntriesAndStopsAtTheLiteLimit() throws Exception {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        // The stored "Note 0" is saved now, so it is newer than the fixed backup timestamp used on
        // every line below.
        app.addSecret("Note 0", null, new NoteItem("stored, newer"));
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            csv.append(CsvFormat.buildLine("note", "Note " + i, null, 1000000000000L, new NoteItem("from backup " + i))).append('\n');
        }
        File txt = new File(app.getBackupPath(), "backup-hand.txt");
        Files.write(txt.toPath(), csv.toString().getBytes());

        ImportExport backup = openBackup(EntriesTest.back(list));
        backup.findViewById(R.id.control_backup_import_sdcard).performClick();
        open(backup, FileOpenDialog.class, txt);
        // Ten backup lines are shown as 9 new and 1 unchanged, because the stored "Note 0" is
        // newer than its backup line.
        assertTrue(shadowOf(Driver.latestAlert()).getMessage().toString().contains("9 new, 0 updated, 1 unchanged"));
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The lite limit is 8 entries: 1 stored plus 7 of the 9 new ones, so the import stops
        // early and says so.
        Driver.waitUntil(() -> status(backup).startsWith("Imported: 7 new, 0 updated, 1 unchanged."));
        assertTrue(status(backup).contains("at most 8 entries"));
        assertEquals(8, app.getItemCount());
        StringBuilder now = new StringBuilder();
        app.exportSecrets(now);
        assertTrue(now.toString().contains("stored, newer"));
        // The newer stored note is kept and its older backup text never replaces it.
        assertFalse(now.toString().contains("from backup 0"));
    }

    @Test
    public void newerBackupEntryWithoutCategoryUpdatesOnlyOneEntryWithoutCategory() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Shared", "Work", new NoteItem("work note"));
        app.addSecret("Shared", null, new NoteItem("old a"));
        app.addSecret("Shared", null, new NoteItem("old b"));
        String line = CsvFormat.buildLine("note", "Shared", null, System.currentTimeMillis() + 86400000L, new NoteItem("from backup"));
        // Exactly one entry is updated, and no new entry is added.
        assertEquals(1, app.importSecrets(line + "\n").updated);
        StringBuilder now = new StringBuilder();
        assertEquals(3, app.exportSecrets(now));
        assertTrue(now.toString(), now.toString().contains("work note\",") && now.toString().contains("\"Work\""));
        assertTrue(now.toString().contains("from backup"));
        // XOR requires that exactly one of the two category-less notes was replaced and the other
        // kept.
        assertTrue(now.toString().contains("old a") ^ now.toString().contains("old b"));
    }

    static java.util.List<String> sorted(String lines) {
        // Splitting on "\n" also cuts notes that contain line breaks, but both sides are cut the
        // same way, so the comparison still holds.
        java.util.List<String> l = new java.util.ArrayList<>(java.util.Arrays.asList(lines.split("\n")));
        java.util.Collections.sort(l);
        return l;
    }
}

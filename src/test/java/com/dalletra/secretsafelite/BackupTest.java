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

    static ImportExport openBackup(SecretList list) {
        shadowOf(list).clickMenuItem(Menu.FIRST + 6);
        return Driver.next(list, ImportExport.class);
    }

    static SecretList seeded() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Mail", "Web", new CredentialItem("anna", "s3cret, \"quoted\"", "https://mail.example.org"));
        app.addSecret("Note", null, new NoteItem("line one\nline two"));
        app.addSecret("Bob", null, new ContactItem(new String[]{"mpr", "+49 170 1234567", "epr", "bob@example.org"}));
        app.importSecrets("\"diary\",\"Holiday\",\"2024-07-01\",\"sunny day\",\"2024-07-02T10:00:00\",\"Trips\"\n");
        return EntriesTest.back(list);
    }

    /** The file dialog the backup screen opened: the user acts in it, its result goes back. */
    static File pick(ImportExport backup, Class<? extends FileDialog> type, java.util.function.Consumer<FileDialog> user) {
        Intent request = shadowOf(backup).peekNextStartedActivityForResult().intent;
        FileDialog dialog = Driver.next(backup, type);
        user.accept(dialog);
        assertTrue(dialog.isFinishing());
        shadowOf(backup).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Intent result = shadowOf(dialog).getResultIntent();
        return result == null ? null : new File(result.getStringExtra("result"));
    }

    static File saveAs(ImportExport backup) {
        return pick(backup, FileSelectDialog.class, d -> d.findViewById(R.id.control_browse_okButton).performClick());
    }

    /** Chooses the file in the open dialog's list, then OK. */
    static File open(ImportExport backup, Class<? extends FileDialog> type, File file) {
        return pick(backup, type, d -> {
            Driver.waitUntil(() -> d.getListAdapter() != null && d.getListAdapter().getCount() > 0);
            int pos = -1;
            for (int i = 0; i < d.getListAdapter().getCount(); i++) {
                if (file.equals(d.getListAdapter().getItem(i))) pos = i;
            }
            assertTrue("not offered: " + file, pos >= 0);
            shadowOf(d.getListView()).performItemClick(pos);
            d.findViewById(R.id.control_browse_okButton).performClick();
        });
    }

    static void password(String text) {
        AlertDialog d = Driver.latestAlert();
        ((EditText) d.findViewById(R.id.password)).setText(text);
        Driver.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static String status(ImportExport backup) {
        return EntriesTest.text(backup, R.id.control_backup_text);
    }

    @Test
    public void exportTextThenResetAndImportIt() throws Exception {
        SecretList list = seeded();
        SecretSafe app = (SecretSafe) list.getApplication();
        ImportExport backup = openBackup(list);
        assertTrue(EntriesTest.text(backup, R.id.backup_label_intro).startsWith("The safe holds 4 entries."));
        assertEquals(app.getBackupPath(), EntriesTest.text(backup, R.id.backup_label_intro_path));

        backup.findViewById(R.id.control_backup_export_sdcard).performClick();
        File txt = saveAs(backup);
        assertTrue(txt.getName().matches("backup-[0-9a-zA-Z\\-_]*\\.txt"));
        assertEquals(4, app.exportSecrets(new StringBuilder()));
        String csv = new String(Files.readAllBytes(txt.toPath()));
        assertEquals(4, CsvFormat.parseLines(csv).size());
        assertTrue(status(backup).startsWith("4 entries saved to"));
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no share

        backup.findViewById(R.id.control_backup_clear_db).performClick();
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.getItemCount());
        assertTrue(EntriesTest.text(backup, R.id.backup_label_intro).startsWith("The safe holds 0 entries."));

        backup.findViewById(R.id.control_backup_import_sdcard).performClick();
        open(backup, FileOpenDialog.class, txt);
        AlertDialog preview = Driver.latestAlert();
        assertTrue(shadowOf(preview).getMessage().toString(), shadowOf(preview).getMessage().toString().contains("4 new, 0 updated, 0 unchanged"));
        Driver.press(preview, DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil(() -> app.getItemCount() == 4);
        Driver.waitUntil(() -> status(backup).startsWith("Imported: 4 new"));

        StringBuilder again = new StringBuilder();
        app.exportSecrets(again);
        assertEquals(sorted(csv), sorted(again.toString()));
    }

    static java.util.List<String> sorted(String lines) {
        java.util.List<String> l = new java.util.ArrayList<>(java.util.Arrays.asList(lines.split("\n")));
        java.util.Collections.sort(l);
        return l;
    }
}

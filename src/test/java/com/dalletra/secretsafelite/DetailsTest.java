/*
 * Robolectric tests of single-entry screens. Each test starts from a first run with key 2468
 * through Driver.firstRun. Most tests put an entry straight into the app object and restart the
 * list with EntriesTest.back so it appears. Then they drive the entry's display and editor as a
 * user would. Shared preferences set the clipboard timeout and hold the chosen password template,
 * and the main looper is idled wherever the app posts work before an assertion.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.vault.ContactItem;
import app.vault.CredentialItem;
import app.vault.DiaryItem;

/** Jobs 4 to 6 on single entries: diary, clipboard, password generator, SMS. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void importedDiaryEntryIsShownAndEditedWithTheDatePicker() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        // One quoted CSV row with its closing newline. The title, text and date are read back
        // below.
        app.importSecrets("\"diary\",\"Holiday\",\"2024-07-01\",\"sunny day\",\"2024-07-02T10:00:00\",\"\"\n");
        // The import bypasses the list screen, so the list is taken through a stop and restart
        // cycle before row 0 can show the new entry.
        EntriesTest.back(list);
        Activity shown = EntriesTest.open(list, 0);
        assertTrue(shown instanceof Display_diary);
        assertEquals("sunny day", EntriesTest.text(shown, R.id.control_displayDialog_diary_text));

        // On a display screen, menu item 1 opens the editor. Driver.next then builds that editor
        // from the intent the display started.
        shadowOf(shown).clickMenuItem(1);
        Editor_diary editor = Driver.next(shown, Editor_diary.class);
        assertEquals("sunny day", EntriesTest.text(editor, R.id.control_editDialog_diary_text));
        editor.findViewById(R.id.control_editDialog_diary_dateButton).performClick();
        // The date button opens a DatePickerDialog. Its initial year shows that the imported date
        // reached the editor.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, picker.getDatePicker().getYear());
        // Months are zero-based here and in GregorianCalendar alike, so 11 is December. The
        // expected label below is formatted with DiaryItem.displayDateFormat rather than written
        // as a literal.
        picker.updateDate(2024, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date callback's effect on the button label is only visible after idling the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the date leaves the title as imported.
        assertEquals("Holiday", EntriesTest.text(editor, R.id.control_editDialog_title));
        assertEquals(DiaryItem.displayDateFormat.format(new java.util.GregorianCalendar(2024, 11, 24).getTime()),
                EntriesTest.text(editor, R.id.control_editDialog_diary_dateButton));
        EntriesTest.type(editor, R.id.control_editDialog_diary_text, "snow");
        // Back with changes asks, and yes saves
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The save prompt appears because the text was changed. The positive button saves and
        // closes the editor.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // Reopening row 0 builds a new display, so the new text and date must have been stored,
        // not just kept in the editor.
        shown = EntriesTest.open(list, 0);
        assertEquals("snow", EntriesTest.text(shown, R.id.control_displayDialog_diary_text));
        // The date line is checked only for the chosen year and day, not for its exact format.
        assertTrue(EntriesTest.text(shown, R.id.control_displayDialog_diary_date).contains("2024"));
        assertTrue(EntriesTest.text(shown, R.id.control_displayDialog_diary_date).contains("24"));
    }

    @Test
    public void copyToClipboardIsClearedAfterTheTimeoutAndPasswordToggles() {
        // The timeout is stored as a string before the app starts. The toast below shows that the
        // value 1 is used.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("preference_clipboard_timeout", "1").commit();
        SecretList list = Driver.firstRun("2468");
        ((SecretSafe) list.getApplication()).addSecret("Mail", null, new CredentialItem("anna", "s3cret", "https://mail.example.org"));
        EntriesTest.back(list);
        Activity shown = EntriesTest.open(list, 0);
        // The six-character password shows as six asterisks until the field is tapped. A tap
        // reveals the plain text.
        assertEquals("******", EntriesTest.text(shown, R.id.control_displayDialog_password));
        shown.findViewById(R.id.control_displayDialog_password).performClick();
        assertEquals("s3cret", EntriesTest.text(shown, R.id.control_displayDialog_password));

        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        shown.findViewById(R.id.control_displayDialog_copyPassword).performClick();
        assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Password copied. The clipboard is cleared after 1 seconds.", ShadowToast.getTextOfLatestToast());
        // Copying the user replaces the clip, so the later checks follow the earlier timer rather
        // than the clip's content.
        shown.findViewById(R.id.control_displayDialog_copyUser).performClick();
        assertEquals("anna", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Five seconds of looper time alone leaves the clip as it is. This shows that clearing
        // also waits on real elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("anna", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After more than a second of wall time, idling again lets the clear run.
        try { Thread.sleep(1100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Cleared means a clip with empty text, not a missing clip, and a toast reports it.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Clipboard cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void generatorFillsThePasswordFromTheChosenTemplate() {
        SecretList list = Driver.firstRun("2468");
        SecretEditActivity editor = EntriesTest.newEntry(list, 0, "Shop", null);
        // Before any template is chosen, the generator fills the password field with 16
        // characters.
        editor.findViewById(R.id.control_editDialog_pwdGenButton).performClick();
        assertEquals(16, EntriesTest.text(editor, R.id.control_editDialog_password).length());

        editor.findViewById(R.id.control_editDialog_pwdSetButton).performClick();
        // Tapping item 0 in the template list and pressing OK stores 0 as an int under
        // preference_pwd_settings. The getInt default of -1 would reveal a missing value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(editor).getInt("preference_pwd_settings", -1));
        editor.findViewById(R.id.control_editDialog_pwdGenButton).performClick();
        String generated = EntriesTest.text(editor, R.id.control_editDialog_password);
        // Template 0 gives eight lowercase letters or digits. The value itself is the failure
        // message.
        assertTrue(generated, generated.matches("[a-z0-9]{8}"));

        // In the next editor, OK without a tap keeps the stored template
        SecretEditActivity next = EntriesTest.newEntry(list, 0, "Shop 2", null);
        next.findViewById(R.id.control_editDialog_pwdSetButton).performClick();
        // No item is tapped, yet the stored value is still 0. The dialog starts from the template
        // already chosen.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(next).getInt("preference_pwd_settings", -1));
    }

    @Test
    public void phoneRowsOfferAnSms() {
        SecretList list = Driver.firstRun("2468");
        ((SecretSafe) list.getApplication()).addSecret("Bob", null,
                new ContactItem(new String[]{"mpr", "+49 170 1234567", "epr", "bob@example.org", "xyz", "not shown"}));
        EntriesTest.back(list);
        Activity shown = EntriesTest.open(list, 0);
        LinearLayout rows = shown.findViewById(R.id.control_displayDialog_contact_linear);
        assertEquals(2, rows.getChildCount());
        LinearLayout phone = (LinearLayout) rows.getChildAt(0);
        // The phone row has a third child, the SMS button. The second row has only two children.
        assertEquals(3, phone.getChildCount());
        assertEquals(2, ((LinearLayout) rows.getChildAt(1)).getChildCount());
        phone.getChildAt(2).performClick();
        Intent sms = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS intent is ACTION_VIEW on an sms: URI that keeps the number exactly as stored,
        // spaces included.
        assertEquals("sms:+49 170 1234567", sms.getData().toString());
    }
}

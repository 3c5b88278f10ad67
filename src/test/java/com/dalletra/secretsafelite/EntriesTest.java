/*
 * Robolectric tests of creating, listing and showing entries, plus static helpers that the other
 * test classes share. The helpers open the insert menu and pick a type, type into fields, save
 * with menu item 1, take the list through a stop and restart so it shows new entries, count
 * adapter rows and open a row's screen. The first test makes one entry of each of the five editor
 * types and moves into and out of a category. It then fills the list to eight entries and checks
 * that a ninth is refused. The second test adds and removes contact field rows through spinners.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: entries of each type, the list, view, edit, delete, duplicate and the Lite limit. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * The menu id of Insert on the list. It is also used to find the item and check that it is
     * disabled at the limit.
     */
    static final int MENU_INSERT = Menu.FIRST + 5;

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Insert menu, type chooser, editor; fills title and category and returns the editor. */
    static SecretEditActivity newEntry(SecretList list, int typeIndex, String title, String category) {
        shadowOf(list).clickMenuItem(MENU_INSERT);
        // The chooser index also selects the expected editor class through editorFor, so both must
        // follow the same order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(typeIndex);
        SecretEditActivity editor = Driver.next(list, editorFor(typeIndex));
        type(editor, R.id.control_editDialog_title, title);
        if (category != null) type(editor, R.id.control_editDialog_category, category);
        return editor;
    }

    static Class<? extends SecretEditActivity> editorFor(int typeIndex) {
        // Index 0 is Editor_up, 1 Editor_pin, 2 Editor_note, 3 Editor_link and 4 Editor_contact.
        // Any other index throws.
        return new Class[]{Editor_up.class, Editor_pin.class, Editor_note.class, Editor_link.class, Editor_contact.class}[typeIndex];
    }

    static void save(SecretEditActivity editor) {
        // Menu item 1 saves. The editor then finishes, even when the save is refused at the limit
        // (see the ninth entry below).
        shadowOf(editor).clickMenuItem(1);
        assertTrue(editor.isFinishing());
    }

    /** Returns to the list as a user does: the list is started again. */
    static SecretList back(SecretList list) {
        // The list goes through the callbacks a user's return from another screen causes, which
        // makes entries added meanwhile appear.
        Driver.controller(list).pause().stop().restart().start().resume();
        return list;
    }

    static int rows(SecretList list) {
        ListView v = list.getListView();
        // This counts adapter rows, which in the overview are categories plus uncategorized
        // entries rather than entries.
        return v.getAdapter().getCount();
    }

    static Activity open(SecretList list, int position) {
        ListView v = list.getListView();
        shadowOf(v).performItemClick(position);
        // Accepts any activity class, and the caller checks which screen opened.
        return Driver.next(list, Activity.class);
    }

    @Test
    public void eachTypeIsCreatedShownAndLimitedToEight() {
        SecretList list = Driver.firstRun("2468");
        SecretEditActivity up = newEntry(list, 0, "Mail", "Web");
        type(up, R.id.control_editDialog_user, "anna");
        type(up, R.id.control_editDialog_password, "s3cret");
        type(up, R.id.control_editDialog_url, "https://mail.example.org");
        save(up);
        SecretEditActivity pin = newEntry(list, 1, "Card", null);
        type(pin, R.id.control_editDialog_pin, "1234");
        type(pin, R.id.control_editDialog_puk, "87654321");
        save(pin);
        SecretEditActivity note = newEntry(list, 2, "Note", "Web");
        type(note, R.id.control_editDialog_note, "remember this");
        save(note);
        SecretEditActivity link = newEntry(list, 3, "Link", null);
        type(link, R.id.control_editDialog_link, "https://example.org");
        save(link);
        SecretEditActivity contact = newEntry(list, 4, "Bob", null);
        // The contact editor's last form child is its field row. Child 1 of that row is the
        // value's text field.
        LinearLayout row = (LinearLayout) ((LinearLayout) contact.findViewById(R.id.control_editDialog_layout))
                .getChildAt(((LinearLayout) contact.findViewById(R.id.control_editDialog_layout)).getChildCount() - 1);
        ((EditText) row.getChildAt(1)).setText("bob@example.org");
        save(contact);
        back(list);

        // Overview: category "Web" with 2 entries, then the three without category
        assertEquals(4, rows(list));
        // The subtitle counts entries, not rows: five, in parentheses.
        assertEquals("(5)", list.getActionBar().getSubtitle().toString());

        // Open the category, then an entry in it
        shadowOf(list.getListView()).performItemClick(0);
        // Opening a category refills the list after posted work, so the test waits for the two Web
        // entries.
        Driver.waitUntil(() -> rows(list) == 2);
        assertEquals("Category Web", list.getTitle().toString());
        Activity shown = open(list, 0);
        assertTrue(shown instanceof Display_up);
        assertEquals("anna", text(shown, R.id.control_displayDialog_user));
        assertEquals("https://mail.example.org", text(shown, R.id.control_displayDialog_url));
        // The modified line of the display includes the entry's category.
        assertTrue(text(shown, R.id.control_displayDialog_modified).contains("Web"));
        // Back leaves the category
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Driver.waitUntil(() -> rows(list) == 4);
        // and Up too
        shadowOf(list.getListView()).performItemClick(0);
        Driver.waitUntil(() -> rows(list) == 2);
        shadowOf(list).clickMenuItem(android.R.id.home);
        Driver.waitUntil(() -> rows(list) == 4);
        // In this list order, row 3 is the entry titled Link.
        Activity shownLink = open(list, 3);
        assertEquals("https://example.org", text(shownLink, R.id.control_displayDialog_link));

        // Three more notes bring the total to 5 + 3 = 8.
        for (int i = 0; i < 3; i++) save(newEntry(list, 2, "More " + i, null));
        back(list);
        // At eight entries the subtitle is in square brackets and Insert is disabled.
        assertEquals("[8]", list.getActionBar().getSubtitle().toString());
        assertFalse(shadowOf(list).getOptionsMenu().findItem(MENU_INSERT).isEnabled());

        // A ninth entry is refused
        SecretEditActivity ninth = newEntry(list, 2, "Ninth", null);
        save(ninth);
        // The refusal toast is the limit string formatted with 8, and the stored count stays at
        // eight.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.alert_max_items_reached), 8),
                ShadowToast.getTextOfLatestToast());
        assertEquals(8, ((SecretSafe) list.getApplication()).getItemCount());
    }

    @Test
    public void contactFieldsAreRemovedByTheirOwnSpinner() {
        SecretList list = Driver.firstRun("2468");
        SecretEditActivity contact = newEntry(list, 4, "Bob", null);
        Spinner more = contact.findViewById(R.id.control_editDialog_contact_field_more);
        LinearLayout form = contact.findViewById(R.id.control_editDialog_layout);
        for (int i = 0; i < 2; i++) {
            // Each selection adds a field row. With the row the contact editor starts with, the
            // form ends in three field rows.
            more.setSelection(7); // Note
            // Idling between selections lets each selection's handler run before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        int first = form.getChildCount() - 3;
        String[] texts = {"first", "second", "third"};
        LinearLayout[] rows = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = (LinearLayout) form.getChildAt(first + i);
            ((EditText) rows[i].getChildAt(1)).setText(texts[i]);
        }
        // Remove the first row, then the second: the later row has moved up by then
        for (int i = 0; i < 2; i++) {
            ((Spinner) rows[i].getChildAt(0)).setSelection(7); // Remove
            // Each removal must run before the next selection. By then the second row sits where
            // the first row was.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three rows minus two removed leaves one.
        assertEquals(first + 1, form.getChildCount());
        // The surviving view is the third row object, now at the first row's index.
        assertSame(rows[2], form.getChildAt(first));
        save(contact);
        back(list);

        LinearLayout shown = open(list, 0).findViewById(R.id.control_displayDialog_contact_linear);
        // Only the text of the remaining row is saved and shown.
        assertEquals(1, shown.getChildCount());
        assertEquals("third", ((TextView) ((LinearLayout) shown.getChildAt(0)).getChildAt(1)).getText().toString());
    }
}

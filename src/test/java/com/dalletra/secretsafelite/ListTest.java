/*
 * Robolectric tests of list actions: renaming a category from a row's context menu, the filter
 * dialog, editing a PIN entry from its display with discard or save on Back, and duplicate and
 * delete. seeded runs a first run and then adds four entries, two in category Web and two without.
 * The list then shows three rows: the category and the two uncategorized entries. contextChoice
 * skips the long press and calls onContextItemSelected with a menu item that carries the row's
 * position and adapter id.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.vault.CredentialItem;
import app.vault.NoteItem;
import app.vault.PinItem;

/** Job 3 and 5: rename a category, the filter dialog, edit, discard, delete and duplicate. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /** A choice from the context menu of the list row. */
    static boolean contextChoice(SecretList list, int itemId, int position) {
        // The id comes from the list's own adapter, so the info matches what a long press on that
        // row would give.
        long id = list.getListView().getAdapter().getItemId(position);
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, id);
        // The anonymous subclass makes getMenuInfo return the built info, which is where the
        // list's handler looks for the chosen row.
        return list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    static SecretList seeded() {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Mail", "Web", new CredentialItem("Mail", "anna", "pw1"));
        app.addSecret("Shop", "Web", new CredentialItem("Shop", "bob", "pw2"));
        app.addSecret("Bob's card", null, new PinItem("1234", "", "bank card"));
        app.addSecret("Diary idea", null, new NoteItem("text"));
        // The entries were added straight to the app, so the list is restarted to show them.
        return EntriesTest.back(list);
    }

    @Test
    public void renameCategoryMovesAllItsEntries() {
        SecretList list = seeded();
        // Menu.FIRST + 4 is rename, chosen on row 0, the Web category.
        assertTrue(contextChoice(list, Menu.FIRST + 4, 0));
        AlertDialog rename = Driver.latestAlert();
        ((EditText) shadowOf(rename).getView()).setText("Internet");
        Driver.press(rename, DialogInterface.BUTTON_POSITIVE);
        SecretSafe app = (SecretSafe) list.getApplication();
        // After the rename only Internet is left, so both Web entries moved with it.
        assertEquals(java.util.List.of("Internet"), app.getCategories());
        // Renaming another category starts from that category's name
        app.addSecret("Bank", "Money", new PinItem("9876", "", "savings"));
        EntriesTest.back(list);
        // For a category row, cursor column 1 holds its name. Whichever of the two category rows
        // is Money gives index 0 or 1, so the test does not depend on sort order.
        int money = ((android.database.Cursor) list.getListAdapter().getItem(0)).getString(1).equals("Money") ? 0 : 1;
        assertTrue(contextChoice(list, Menu.FIRST + 4, money));
        // The rename field starts with the chosen category's name.
        assertEquals("Money", ((EditText) shadowOf(Driver.latestAlert()).getView()).getText().toString());
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.List.of("Internet", "Money"), app.getCategories());
        // 1 - money is the other category row, Internet, which must hold the two renamed entries.
        shadowOf(list.getListView()).performItemClick(1 - money);
        Driver.waitUntil(() -> EntriesTest.rows(list) == 2);
        assertEquals("Category Internet", list.getTitle().toString());
    }

    @Test
    public void filterByTitleAndTypeThenReset() {
        SecretList list = seeded();
        list.findViewById(R.id.secretlist_filter).performClick();
        AlertDialog filter = Driver.latestAlert();
        ((EditText) filter.findViewById(R.id.filter_text_title)).setText("Bob's");
        Driver.press(filter, DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil(() -> EntriesTest.rows(list) == 1);
        // While a filter is active, the subtitle reads "N found" and the filter button shows the
        // search32active drawable.
        assertEquals("1 found", list.getActionBar().getSubtitle().toString());
        assertEquals(R.drawable.search32active, shadowOf(((android.widget.ImageButton) list.findViewById(R.id.secretlist_filter)).getDrawable()).getCreatedFromResId());

        list.findViewById(R.id.secretlist_filter).performClick();
        filter = Driver.latestAlert();
        ((EditText) filter.findViewById(R.id.filter_text_title)).setText("");
        ((CheckBox) filter.findViewById(R.id.filter_type_pin)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.filter_type_note)).setChecked(false);
        Driver.press(filter, DialogInterface.BUTTON_POSITIVE);
        // only the category with its two user/password entries is left
        Driver.waitUntil(() -> EntriesTest.rows(list) == 1);
        // Two are found though only one row shows, because both sit in the Internet category row.
        assertEquals("2 found", list.getActionBar().getSubtitle().toString());

        list.findViewById(R.id.secretlist_filter).performClick();
        // The neutral button resets the filter: three rows again and the plain total in
        // parentheses.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        Driver.waitUntil(() -> EntriesTest.rows(list) == 3);
        assertEquals("(4)", list.getActionBar().getSubtitle().toString());
    }

    @Test
    public void editFromTheDisplayAndDiscardOrSaveOnBack() {
        SecretList list = seeded();
        Activity shown = EntriesTest.open(list, 1); // Bob's card
        assertTrue(shown instanceof Display_pin);
        // Menu item 1 on the display opens the editor for that entry.
        shadowOf(shown).clickMenuItem(1);
        SecretEditActivity editor = Driver.next(shown, Editor_pin.class);
        assertEquals("1234", EntriesTest.text(editor, R.id.control_editDialog_pin));
        EntriesTest.type(editor, R.id.control_editDialog_pin, "9999");
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Even when the change is discarded, the editor closes.
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_NEGATIVE); // no: discard
        assertTrue(editor.isFinishing());
        shown = EntriesTest.open(list, 1);
        // A fresh display still shows the old PIN, so nothing was written.
        assertEquals("1234", EntriesTest.text(shown, R.id.control_displayDialog_pin));

        shadowOf(shown).clickMenuItem(1);
        editor = Driver.next(shown, Editor_pin.class);
        EntriesTest.type(editor, R.id.control_editDialog_pin, "9999");
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE); // yes: save
        shown = EntriesTest.open(list, 1);
        // The positive answer stored the new PIN.
        assertEquals("9999", EntriesTest.text(shown, R.id.control_displayDialog_pin));
    }

    @Test
    public void deleteFromEditorAndListAndDuplicate() {
        SecretList list = seeded();
        SecretSafe app = (SecretSafe) list.getApplication();
        // Menu.FIRST + 2 duplicates the row. The copy is stored at once, before its editor is
        // saved, so the count is already five.
        assertTrue(contextChoice(list, Menu.FIRST + 2, 1)); // duplicate Bob's card
        SecretEditActivity copy = Driver.next(list, Editor_pin.class);
        assertEquals("Bob's card", EntriesTest.text(copy, R.id.control_editDialog_title));
        assertEquals(5, app.getItemCount());

        // Editor menu item 4 deletes after a confirmation, and the count drops back to four.
        shadowOf(copy).clickMenuItem(4);
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(copy.isFinishing());
        assertEquals(4, app.getItemCount());

        EntriesTest.back(list);
        // Menu.FIRST + 3 on row 2 deletes the note after a confirmation, leaving two rows and
        // three entries.
        assertTrue(contextChoice(list, Menu.FIRST + 3, 2)); // delete the note
        Driver.press(Driver.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil(() -> EntriesTest.rows(list) == 2);
        assertEquals(3, app.getItemCount());
    }
}

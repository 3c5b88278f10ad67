/*
 * Robolectric tests for the settings screen opened from the secret list. The helpers click its
 * menu item, reach its preference fragment, and change settings as a user would: text settings
 * through their dialog, list settings by index. One test checks that list style and sort order
 * change the rebuilt list. Two tests check the fake-password rules: the setting is gone after
 * unlocking with the fake password, and a second, different value is refused with a dialog.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the preferences screen and its fake-password rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks menu item FIRST + 7 on the list and returns the activity that Driver.next gives back
     * for PreferencesScreen.
     */
    static PreferencesScreen openSettings(SecretList list) {
        shadowOf(list).clickMenuItem(Menu.FIRST + 7);
        PreferencesScreen screen = Driver.next(list, PreferencesScreen.class);
        // Runs pending main-looper work before returning, so that fragment() can find what that
        // work attaches.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Looks up the fragment placed in android.R.id.content; callers cast it and so need that
     * fragment to exist.
     */
    static PreferenceFragment fragment(PreferencesScreen screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the text setting, types the value and presses OK. */
    static void enter(PreferencesScreen screen, String key, String value) {
        EditTextPreference p = (EditTextPreference) fragment(screen).findPreference(key);
        // The click opens the preference's dialog, which getDialog() at the press below depends
        // on.
        p.performClick(fragment(screen).getPreferenceScreen());
        p.getEditText().setText(value);
        Driver.press((AlertDialog) p.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Sets the list setting to the entry, as its choice dialog does. */
    static void choose(PreferencesScreen screen, String key, int entry) {
        ((android.preference.ListPreference) fragment(screen).findPreference(key)).setValueIndex(entry);
    }

    /**
     * Builds a fresh row view straight from the adapter with no view to recycle, so the row
     * reflects the current style.
     */
    static android.view.View row(SecretList list, int i) {
        return list.getListView().getAdapter().getView(i, null, list.getListView());
    }

    @Test
    public void listStyleAndSortOrderChangeTheList() throws Exception {
        SecretList list = Driver.firstRun("2468");
        SecretSafe app = (SecretSafe) list.getApplication();
        app.addSecret("Beta", null, new app.vault.NoteItem("b"));
        // Separates the two modification times, so last-modified-first ordering cannot tie.
        Thread.sleep(5);
        app.addSecret("Alpha", null, new app.vault.NoteItem("a"));
        EntriesTest.back(list);
        // The default style's rows have no second text view.
        assertNull(row(list, 0).findViewById(R.id.list_text2));

        PreferencesScreen screen = openSettings(list);
        choose(screen, "preference_list_style", 6); // two lines with date
        choose(screen, "preference_sort_order", 1); // last modified first
        screen.finish();
        EntriesTest.back(list);
        // Going back after the change finishes the list, and the next SecretList shows the new
        // style.
        assertTrue(list.isFinishing()); // the list starts again with the new style
        SecretList again = Driver.next(list, SecretList.class);
        android.view.View first = row(again, 0);
        // Alpha was added after Beta, so it is first under last-modified-first ordering.
        assertEquals("Alpha", ((android.widget.TextView) first.findViewById(R.id.list_text1)).getText().toString());
        assertTrue(((android.widget.TextView) first.findViewById(R.id.list_text2)).getText().toString().startsWith("Modified"));
        android.view.View second = row(again, 1);
        assertEquals("Beta", ((android.widget.TextView) second.findViewById(R.id.list_text1)).getText().toString());
    }

    @Test
    public void theFakePasswordSettingIsHiddenInFakeMode() {
        SecretList list = Driver.firstRun("2468");
        PreferencesScreen screen = openSettings(list);
        enter(screen, "preference_fake_password", "1357");
        // Menu item FIRST + 10 is clicked, then the app starts again and is unlocked with the fake
        // password 1357 rather than the master 2468.
        shadowOf(list).clickMenuItem(Menu.FIRST + 10);
        MasterKeyInput input = Driver.startApp();
        Driver.typeKey(input, "1357");
        Driver.submit(input);
        Driver.waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        screen = openSettings(Driver.next(input, SecretList.class));
        // The fake-password key is absent, so findPreference returns null.
        assertNull(fragment(screen).findPreference("preference_fake_password"));
    }

    @Test
    public void aSecondDifferentFakePasswordIsRefused() {
        SecretList list = Driver.firstRun("2468");
        PreferencesScreen screen = openSettings(list);
        enter(screen, "preference_fake_password", "1357");
        SecretSafe app = (SecretSafe) list.getApplication();
        assertEquals("1357", app.fakePassword);

        screen = openSettings(EntriesTest.back(list));
        enter(screen, "preference_fake_password", "9999");
        // The latest dialog must be the refusal, and the stored fake password stays 1357.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_message_fake_password), shadowOf((AlertDialog) refused).getMessage().toString());
        assertEquals("1357", app.fakePassword);
    }
}

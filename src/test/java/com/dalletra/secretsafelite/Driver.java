/*
 * Static helpers that run the app under Robolectric the way a user would. They start activities
 * through their full lifecycle, follow the intent another activity started, tap views and key-pad
 * digits, and press dialog buttons. Each activity built here is stored with its ActivityController
 * in a static map, so tests can later pause, restart or resume it. The app reports back to the
 * main looper from other threads, so waitUntil alternates looper idling with short real sleeps.
 * firstRun chains these steps through the first-run dialogs and returns the entry list.
 */
package com.dalletra.secretsafelite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does: taps, typed digits, dialog buttons. */
class Driver {

    /**
     * Filled only by setup. Entries are added and never removed.
     */
    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    /** The lifecycle of a started screen, to pause, resume or recreate it. */
    static ActivityController<?> controller(Activity a) {
        // Returns null for an activity that was not built through this class.
        return controllers.get(a);
    }

    private static <T extends Activity> T setup(ActivityController<T> c) {
        // The Robolectric setup runs create, start, post-create, resume and makes the window
        // visible before the activity is returned.
        c.setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitUntil(BooleanSupplier condition) {
        // At most 400 rounds, each of a 20 ms sleep and 50 ms of looper time. That is roughly
        // eight seconds of wall time before the test fails with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            // Checking again right after the idle skips the sleep once the posted work has already
            // met the condition.
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static MasterKeyInput startApp() {
        return start(MasterKeyInput.class, new Intent(Intent.ACTION_MAIN));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Setting the class fills in the component, which next relies on when it loads the class
        // by name.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        return setup(Robolectric.buildActivity(type, intent));
    }

    /** Starts the activity the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<? extends Activity> type;
        try {
            // The class is loaded from the intent, so the actual subclass is built even when
            // expected is a superclass such as Activity.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        assertTrue(type + " is no " + expected, expected.isAssignableFrom(type));
        return (T) setup(Robolectric.buildActivity(type, intent));
    }

    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails on a disabled view instead of letting the click pass unnoticed.
        assertTrue(v + " not enabled", v.isEnabled());
        v.performClick();
    }

    /** Types the digits on the key pad and presses OK. */
    static void typeKey(MasterKeyActivity a, String digits) {
        int[] ids = {R.id.control_numeric_0, R.id.control_numeric_1, R.id.control_numeric_2, R.id.control_numeric_3,
                R.id.control_numeric_4, R.id.control_numeric_5, R.id.control_numeric_6, R.id.control_numeric_7,
                R.id.control_numeric_8, R.id.control_numeric_9};
        // A digit character minus '0' gives its index: for example, '7' - '0' is 7, which taps
        // R.id.control_numeric_7.
        for (char c : digits.toCharArray()) tap(a, ids[c - '0']);
    }

    static void submit(MasterKeyActivity a) {
        tap(a, R.id.control_masterkey_ok);
        // The activity's progressDialog field becomes null when the key check is finished.
        waitUntil(() -> a.progressDialog == null);
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no alert dialog: " + d, d instanceof AlertDialog);
        return (AlertDialog) d;
    }

    static void press(AlertDialog d, int which) {
        // The dialog must still be showing, so pressing a button twice or on a closed dialog
        // fails.
        assertTrue(d.isShowing());
        Button b = d.getButton(which);
        assertNotNull(b);
        b.performClick();
        // Idling runs work that the click handler posted, such as the next dialog or activity
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First run: first-call dialog, new key, set-up dialog, hints; returns the list. */
    static SecretList firstRun(String key) {
        MasterKeyInput input = startApp();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        typeKey(input, key);
        submit(input);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // The list starts only after the dialogs are closed. peekNextStartedActivity waits for it
        // without taking the intent that next reads.
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        return next(input, SecretList.class);
    }
}

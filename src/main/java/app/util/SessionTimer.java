/*
 * Keeps one inactivity clock for the whole process in static fields that every activity shares.
 * checkTimeout compares the seconds since the last recorded action with timeoutSeconds. If the
 * limit is passed, it marks the session expired and sends the user to MasterKeyInput. Otherwise it
 * counts the check itself as activity and registers the activity with SecretSafe. touch clears the
 * expired flag, finishIfExpired and finishIfLocked close an activity while the flag is set, and
 * saveLastAction and restoreLastAction carry the timestamp through an instance-state Bundle.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalletra.secretsafelite.MasterKeyInput;
import com.dalletra.secretsafelite.SecretSafe;

/**
 * Helper for timed logout.
 */
public class SessionTimer {

    /**
     * session expired
     */
    private static boolean expired;
    /**
     * last activity time
     */
    private static long lastActionTime;
    /**
     * maximum session time in seconds
     */
    private static int timeoutSeconds;

    static {
        // The clock starts when the class loads, with a default limit of 120 seconds until
        // setTimeoutSeconds changes it.
        lastActionTime = System.currentTimeMillis();
        timeoutSeconds = 120;
    }

    public static void touch(Activity myself) {
        SessionTimer.setLastActionTime(System.currentTimeMillis());
        // Clearing the flag here makes finishIfExpired and finishIfLocked return false until the
        // next timeout.
        SessionTimer.expired = false;
    }

    public static boolean finishIfExpired(Activity myself) {
        if (SessionTimer.expired)
            myself.finish();
        return SessionTimer.expired;
    }

    public static boolean checkTimeout(Activity myself, SecretSafe secretSafe) {
        // Integer division drops partial seconds and the test is strictly greater, so with 120 a
        // gap of 120999 ms gives 120 and passes, while 121000 ms gives 121 and expires.
        if (((System.currentTimeMillis() - getLastActionTime()) / 1000) > timeoutSeconds) {
            expired = true;
            // startMasterKeyInput also finishes the calling activity, so callers should stop their
            // own work when true is returned.
            startMasterKeyInput(myself);
            return true;
        } else {
            // A passing check counts as activity, so each check restarts the countdown.
            setLastActionTime(System.currentTimeMillis());
            if (secretSafe != null)
                secretSafe.registerActivity(myself);
            return false;
        }
    }

    public static boolean finishIfLocked(Activity myself) {
        if (SessionTimer.expired)
            myself.finish();
        return SessionTimer.expired;
    }

    public static void startMasterKeyInput(Activity myself) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(myself, MasterKeyInput.class);
        myself.startActivity(intent);
        myself.finish();
    }

    public static void restoreLastAction(Activity myself, Bundle bundle) {
        // A null bundle, as on a first start, leaves the clock as it is; a bundle without the key
        // sets the clock to now.
        if (bundle != null)
            setLastActionTime(bundle.getLong("lastAction", System.currentTimeMillis()));
    }

    public static void saveLastAction(Activity myself, Bundle bundle) {
        // The bundle must be non-null, or putLong throws.
        bundle.putLong("lastAction", getLastActionTime());
    }

    private static long getLastActionTime() {
        return lastActionTime;
    }

    public static void setLastActionTime(long lastActionTime) {
        SessionTimer.lastActionTime = lastActionTime;
    }

    public static void setTimeoutSeconds(int timeoutSeconds) {
        SessionTimer.timeoutSeconds = timeoutSeconds;
    }

}

/*
 * Static wrappers that forward to the activity's ActionBar and to MenuItem, so callers reach these
 * newer-API calls through one class. Each method makes a single call and returns nothing.
 */
package com.dalletra.secretsafelite.ui;

import android.app.Activity;
import android.view.MenuItem;

/**
 * ActionBarHelper<br>
 * <br>
 * Wraps calls to the ActionBar and MenuItem methods of newer API levels.
 */
@SuppressWarnings({"UnusedDeclaration", "AccessStaticViaInstance", "SameParameterValue"})
public class ActionBarHelper {
    public static void Activity_setHomeButtonEnabled(Activity activity, boolean value) {
        activity.getActionBar().setHomeButtonEnabled(value);
    }

    public static void Activity_setSubtitle(Activity activity, CharSequence subtitle) {
        activity.getActionBar().setSubtitle(subtitle);
    }

    public static void MenuItem_setShowAsAction(MenuItem menuItem, int actionEnum) {
        menuItem.setShowAsAction(actionEnum);
    }
}

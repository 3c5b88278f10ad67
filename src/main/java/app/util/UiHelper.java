/*
 * Static UI helpers shared by the activities: API-level flags, an accent colour, help-page
 * loading, keyboard and dialog handling, action-bar setup, window securing, and wrappers that
 * forward to com.dalletra.secretsafelite.ui.UiHelper. Help pages take the path loadHelpPage →
 * loadHelp → localizedHelpName to pick a language-specific asset → readAssetText to read it as
 * UTF-8 or fall back to given text → optional removeFirstMatch → WebView.loadDataWithBaseURL. No
 * state is kept besides the constants computed when the class loads.
 */
package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dalletra.secretsafelite.SecretSafe;
import com.dalletra.secretsafelite.ui.ActionBarHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiHelper {
    /**
     * These flags are computed once from the running device's SDK level when the class loads.
     */
    public static final boolean atLeastKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public static final boolean atLeastMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    public static final boolean atLeastNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    public static final boolean atLeastOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    public static final boolean atLeastTiramisu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /**
     * The display activities use this colour for link text.
     */
    public static final int accentColor = Color.rgb(0x68, 0, 0x30);

    /**
     * Picks the suffix from the default locale's three-letter language code: base "help" gives
     * "help-de.html" under a German locale and "help.html" for any language not listed.
     */
    private static String localizedHelpName(String baseName) {
        String languageSpec;
        final String language = Locale.getDefault().getISO3Language();

        switch (language) {
        case "deu":
            languageSpec = "-de.html";
            break;
        case "fra":
            languageSpec = "-fr.html";
            break;
        case "ita":
            languageSpec = "-it.html";
            break;
        case "rus":
            languageSpec = "-ru.html";
            break;
        case "spa":
            languageSpec = "-es.html";
            break;
        default:
            languageSpec = ".html";
            break;
        }
        return baseName + languageSpec;
    }

    /**
     * Return info about this device, e.g. manufacturer and model.
     */
    public static String deviceInfo() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // A null field becomes "?", so a missing model yields for example "Acme / ?".
        return (manufacturer == null ? "?" : manufacturer) + " / " + (model == null ? "?" : model);
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(final Context context) {
        try {
            // Any lookup failure is logged and 0 is returned, so callers must treat 0 as unknown.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (final Exception ex) {
            Log.e("secretsafelite.UI", "Error retrieving version code", ex);
            return 0;
        }
    }

    /**
     * Hide the keyboard.
     */
    @SuppressWarnings("SameParameterValue")
    public static void hideKeyboard(Activity activity, View v) {
        // The window token comes from v, so v must be attached to a window for the keyboard to
        // close.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Is running on a Samsung mobile device?
     */
    static boolean isSamsung() {
        final String manufacturer = Build.MANUFACTURER;
        // Lower-casing with Locale.US keeps the match independent of the device language, such as
        // Turkish dotted and dotless i.
        return manufacturer != null && manufacturer.toLowerCase(Locale.US).contains("samsung");
    }

    private static String readAssetText(final Context context, final String assetName, final String fallbackText) {

        InputStream asset;
        try {
            // If the asset can't be opened, the fallback is returned before a stream exists, so
            // the finally block below only ever closes an opened stream.
            asset = context.getAssets().open(assetName);
        } catch (Exception ex) {
            Log.e("secretsafelite.UI", "Error reading help", ex);
            return fallbackText;
        }
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            byte[] data = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns 0 or -1.
            while ((read = asset.read(data)) > 0) {
                baos.write(data, 0, read);
            }
            // The whole buffer is decoded at once, so a multi-byte UTF-8 character split across
            // two chunks still decodes correctly.
            return baos.toString("utf-8");
        } catch (Exception ex) {
            Log.e("secretsafelite.UI", "Error reading help", ex);
        } finally {
            try {
                asset.close();
            } catch (final IOException ex) {
                Log.w("secretsafelite.UI", "InputStream.close() failed.", ex);
            }
        }
        // Reached only when reading or decoding failed after the asset was opened.
        return fallbackText;
    }

    /**
     * Load a localized help page into the app window.
     *
     * @param webView                 View object to load help into.
     * @param helpTypeToLoadWithoutSuffix Filename to load (localized version selected).
     * @param textToSubstitute        Text to substitute in case of no help page found.
     */
    @SuppressWarnings("WeakerAccess")
    public static void loadHelp(WebView webView, String helpTypeToLoadWithoutSuffix, String textToSubstitute, final String firstMatchToDelete) {
        final String assetName = localizedHelpName(helpTypeToLoadWithoutSuffix);
        try {
            // If anything throws here, the caller's substitute text is kept unchanged.
            textToSubstitute = readAssetText(webView.getContext(), assetName, textToSubstitute);
        } catch (Exception ex) {
            Log.e("secretsafelite.UI", "Error loading " + helpTypeToLoadWithoutSuffix, ex);
        }
        if (firstMatchToDelete != null) {
            // firstMatchToDelete is a regular expression, not literal text; a malformed one throws
            // PatternSyntaxException, which is not caught here.
            textToSubstitute = removeFirstMatch(textToSubstitute, firstMatchToDelete);
        }
        // The asset name is used as the base URL, with the content given as UTF-8 HTML.
        webView.loadDataWithBaseURL("file://" + assetName, textToSubstitute, "text/html", "utf-8", null);
    }

    /**
     * Dismiss a dialog.
     */
    @SuppressWarnings("SameParameterValue")
    public static void dismissDialog(Dialog dialog) {
        try {
            // Exceptions from dismiss, such as the dialog's window already being gone, are logged
            // instead of propagated.
            dialog.dismiss();
        } catch (Exception ex) {
            Log.w("secretsafelite.UI", "Dialog dismiss for " + dialog + " failed!", ex);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void setHomeUpEnabled(Activity activity, boolean visible) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // The home button is always enabled; only the back arrow follows the visible argument.
            actionBar.setHomeButtonEnabled(true);
            // Add the back arrow if requested
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    public static void showAsActionAlways(MenuItem menuItem, boolean withText) {

        // With withText set, WITH_TEXT is OR-ed onto ALWAYS so the title shows next to the icon.
        if (withText)
            ActionBarHelper.MenuItem_setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
            ActionBarHelper.MenuItem_setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public static void showAsActionIfRoom(MenuItem menuItem, boolean withText) {

        if (withText)
            ActionBarHelper.MenuItem_setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
            ActionBarHelper.MenuItem_setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @SuppressWarnings("SameParameterValue")
    private static String removeFirstMatch(final String sourceText, final String toBeDeleted) {

        // Compiled on every call with DOTALL, so '.' also matches line breaks and a pattern can
        // span several lines; replaceFirst removes only the leftmost match.
        Pattern pattern = Pattern.compile(toBeDeleted, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sourceText);
        return matcher.replaceFirst("");
    }

    public static void secureWindow(Activity myself) {

        // When this setting is on, FLAG_SECURE is not added, so screenshots and the recent-apps
        // preview can show the window contents.
        if (SecretSafe.dontHideFromRecent) {
            return;
        }
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps list.
        myself.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * @param secretSafe reference to the main application
     * @param activity   reference to the current activity
     * @param text       text to copy to the clipboard
     * @param messageId  string resource of the message
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public static void copyToClipboard(SecretSafe secretSafe, Activity activity, CharSequence text, int messageId) {
        // Forwards to the limited clipboard helper with the same arguments.
        com.dalletra.secretsafelite.ui.UiHelper.copyToClipboardLimited(secretSafe, activity, text, messageId);
    }

    public static AlertDialog.Builder createAlertBuilder(final Activity activity, final int theme) {
        return com.dalletra.secretsafelite.ui.UiHelper.createAlertDialog(activity, theme);
    }

    /**
     * Load a localized help page into a web view.
     * If no help page could be opened, substitute a text.
     *
     * @param helpTypeToLoadWithoutSuffix Filename to load (without localized version selection).
     * @param textToSubstitute            Text to substitute in case of no help page found.
     */
    public static void loadHelpPage(WebView webView, String helpTypeToLoadWithoutSuffix, String textToSubstitute) {
        // A null pattern means loadHelp removes nothing from the page.
        loadHelp(webView, helpTypeToLoadWithoutSuffix, textToSubstitute, null);
    }

    public static void applyTheme(Activity activity, boolean homeButtonEnabled) {
        com.dalletra.secretsafelite.ui.UiHelper.setStyle(activity, homeButtonEnabled);
    }
}

/*
 * Static helpers for the app's screens. They load language-specific HTML assets into a WebView and
 * manage the soft keyboard, action-bar flags, themes, thumbnails and window flags. Clipboard and
 * dialog calls go to one of two implementations, chosen by the API-level flags HOLO and HOLO_ICE.
 * Those flags are computed once when the class loads, and the version-dependent methods branch on
 * them. The class keeps no mutable state, and each method works only on its arguments and platform
 * services.
 */
package com.dalletra.secretsafelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.SecretSafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiHelper
{
	/**
	 * Character set used both to decode asset bytes and as the encoding handed to the WebView.
	 */
	public static final String ENCODING = "utf-8";

	public static final String HTML_MIME = "text/html";

    public static final int LINK_COLOR = Color.rgb(104, 0, 48);

	@SuppressWarnings ("deprecation")
	public static int getVersionCode (Context ctx)
	{
    	// Stays 0 when the package lookup throws, so callers get 0 rather than an exception.
    	int versionCode = 0;
		try 
		{
			PackageInfo pi = ctx.getPackageManager( ).getPackageInfo( ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    		versionCode = pi.versionCode;
		} 
		catch (Exception e) 
		{
			Log.e ( "secretsafelite.UI", "Error retrieving version code", e );
		}
		return versionCode;
	}

    // OS BUILD CONSTANTS

	public static final boolean HOLO =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; // Android 3.x (Tablets + some others)
	/**
	 * HOLO_ICE implies HOLO, since API 14 is later than API 11.
	 */
	public static final boolean HOLO_ICE =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; // Android 4.x with "Ice cream"


	// SPECIAL DEVICE ACTIONS

	public static boolean isDevice_Samsung ()
	{
		// Case-insensitive substring test; a null manufacturer gives false instead of throwing.
		String mf = Build.MANUFACTURER;
    	return (mf != null && mf.toLowerCase ().contains ( "samsung" ));
	}

	public static String getManufacturer ()
	{
		String mf = Build.MANUFACTURER;
        String model = Build.MODEL;
        StringBuilder sb = new StringBuilder ();
        // Missing parts show as "?", so a device reporting neither value yields "? / ?".
        sb.append (mf != null ? mf : "?").append (" / ").append (model != null ? model : "?");
        return sb.toString ();
	}


    /**
     * Returns defaultText if the asset cannot be opened or reading fails part way. Partial content
     * is never returned, because htmlFileText is assigned only after the whole stream has been
     * read and decoded as UTF-8.
     */
    public static String loadHtmlFile (Context context, String htmlFileName, String defaultText)
    {
        String htmlFileText = defaultText;
        // load the help html file
        InputStream helpFileInputStream = null;
        try
        {
            helpFileInputStream = context.getAssets ().open (htmlFileName);
        }
        catch ( Exception e )
        {
            Log.e ( "secretsafelite.UI", "Error reading help", e );
        }
        if ( helpFileInputStream != null )
        {
            try
            {
                ByteArrayOutputStream bao = new ByteArrayOutputStream ( 4096 );
                byte[] buffer = new byte[4096];
                int byteCount;
                // read returns -1 at end of stream, which ends the loop; the output buffer grows
                // past its initial 4096 bytes as needed.
                while ( ( byteCount = helpFileInputStream.read ( buffer ) ) > 0 )
                {
                    bao.write ( buffer, 0, byteCount );
                }
                htmlFileText = bao.toString ( ENCODING );
            }
            catch ( Exception e )
            {
                Log.e ( "secretsafelite.UI", "Error reading help", e );
            }
            finally
            {
                try
                {
                    // Close failures are swallowed so they cannot discard text that was already
                    // read.
                    helpFileInputStream.close ();
                }
                catch ( IOException e )
                {
                }
            }
        }
        return htmlFileText;
    }

    /**
     * Picks the asset file for the current language and loads it, falling back to defaultText. It
     * then removes the first region matching skipExpr when one is given and shows the result in
     * the WebView.
     */
    public static void loadLanguageDependentAsset (WebView textControl, String assetBaseName, String defaultText, String skipExpr)
	{
		String file = getFileFromAssetName(assetBaseName);
        String htmlText = defaultText;
	    try
	    {
            htmlText = 	loadHtmlFile (textControl.getContext (), file, defaultText);
		}
		catch (Exception e)
		{
			Log.e ( "secretsafelite.UI", "Error loading " + assetBaseName, e );
		}
        if (skipExpr != null)
        {
            htmlText = skipParts (htmlText, skipExpr);
        }
        // The chosen asset file name becomes the base URL against which relative references inside
        // the HTML are resolved.
        textControl.loadDataWithBaseURL (
                "file://" + file,   // Base URL
                htmlText,           // Html text to be shown
                HTML_MIME,          // MIME type
                ENCODING,           // Encoding
                null);              // Default page to be shown
    }

    public static void loadLanguageDependentAsset (WebView textControl, String assetBaseName, String defaultText)
    {
        loadLanguageDependentAsset (textControl, assetBaseName, defaultText, null);
    }

    /**
     * Removes only the first match. DOTALL lets "." cross line breaks, so a pattern such as
     * "<!--a-->.*?<!--b-->" can remove a block spanning several lines. An invalid pattern throws
     * PatternSyntaxException, which is not caught here or in loadLanguageDependentAsset.
     */
    public static String skipParts (String htmlText, String skipExpr)
    {
        Pattern pattern = Pattern.compile (skipExpr, Pattern.DOTALL);
        Matcher matcher = pattern.matcher (htmlText);
        return matcher.replaceFirst ("");
    }

    /**
     * Maps the default locale's three-letter language code to a file suffix. For base name "help",
     * a German locale gives "help-de.html". Any language other than German, French, Spanish or
     * Russian gives "help.html".
     */
    private static String getFileFromAssetName (String assetBaseName)
	{
		String file = null;
		Locale l = Locale.getDefault();
		if (l.getISO3Language().equals("deu"))
		{
			file = assetBaseName + "-de.html";
		}
		else if (l.getISO3Language().equals("fra"))
		{
			file = assetBaseName + "-fr.html";
		}
		else if (l.getISO3Language().equals("spa"))
		{
			file = assetBaseName + "-es.html";
		}
		else if (l.getISO3Language().equals("rus"))
		{
			file = assetBaseName + "-ru.html";
		}
		else
		{
			file = assetBaseName + ".html";
		}
		return file;
	}

	// INPUT METHODS


    public static void hideSoftkeyboardImplicitOnly (Activity activity, View v )
    {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService (
        		Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it explicitly;
        // hideSoftkeyboard below passes 0 and hides it in either case.
        imm.hideSoftInputFromWindow ( v.getWindowToken (), InputMethodManager.HIDE_IMPLICIT_ONLY );
    }
    
    public static void hideSoftkeyboard (Activity activity, View v )
    {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService (
        		Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow ( v.getWindowToken (), 0);
    }

    public static void showSoftkeyboard (Activity activity, View v )
    {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService (
        		Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
        imm.showSoftInput (v, InputMethodManager.SHOW_FORCED);
    }
    
    public static void toggleSoftkeyboard (Activity activity, View v )
    {
    	InputMethodManager imm = (InputMethodManager) activity.getSystemService (
    			Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard, forced, if it is hidden, or hides it if it is shown.
        imm.toggleSoftInputFromWindow (v.getWindowToken (), InputMethodManager.SHOW_FORCED, 0);
    }

    // DISPLAY METHODS

    public static DisplayMetrics getScreenMetrics (Activity activity)
	{
        DisplayMetrics metrics = new DisplayMetrics ();
        // Fills a fresh DisplayMetrics from the default display; the result is a snapshot taken at
        // call time.
        activity.getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
		return metrics;
	}
    
    public static void tryToHideFromRecentApp(Activity activity) 
    {
    	// FLAG_SECURE makes the system treat the window content as secure, keeping it out of
    	// screenshots and off non-secure displays. Below API 14 nothing is set.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    	{
    	    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    }
    }
    
    // THUMBNAIL HANDLING 

	public static boolean onCreateThumbnailOverwrite (Bitmap outBitmap, Canvas canvas, Resources res)
	{
		// Draws a stock image instead of the real screen content. A target wider than tall gets
		// the landscape drawable; otherwise, including a square target, it gets the portrait one.
		// Returns false if decoding or drawing throws.
		boolean result;
		try
		{
			Bitmap myBitmap = BitmapFactory.decodeResource(res,
				outBitmap.getWidth ( ) > outBitmap.getHeight ( ) ? R.drawable.thumbnail_230x135 : R.drawable.thumbnail_195x325);
			Matrix m = new Matrix();
			// The float casts avoid integer division, which would give 0 for a target smaller than
			// the drawable. The axes are scaled separately so the image fills the target exactly:
			// a 230x135 decoded drawable on a 460x270 target gives factors 2.0 and 2.0.
			m.setScale ( (float)outBitmap.getWidth ( ) / myBitmap.getWidth ( ), (float)outBitmap.getHeight ( ) / myBitmap.getHeight ( ));
			canvas.drawBitmap (myBitmap, m, null);
			result = true;
		}
		catch (Exception e)
		{
			Log.e ( "secretsafelite.UI", "UiHelper.onCreateThumbnailOverwrite failed!", e );
			result = false;
		}
		return result;
	}
    // ACTION BAR HANDLING 
    
    public static void showAsActionAlways (MenuItem menuItem, boolean withText)
    {
        // Action-bar display flags exist only from API 11, so older versions leave the item
        // unchanged. withText adds SHOW_AS_ACTION_WITH_TEXT to the chosen mode.
        if (HOLO)
        {
            if (withText)
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    public static void showAsActionIfRoom (MenuItem menuItem, boolean withText)
    {
        // Same pattern as showAsActionAlways, using SHOW_AS_ACTION_IF_ROOM.
        if (HOLO)
        {
            if (withText)
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    public static void showAsActionNever (MenuItem menuItem, boolean withText)
    {
        // Same pattern again, using SHOW_AS_ACTION_NEVER.
        if (HOLO)
        {
            if (withText)
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                ActionBarHelper.MenuItem_setShowAsAction (menuItem,
                    MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    public static void setStyle (Activity activity, boolean homeButtonEnabled)
    {
		// Chooses one of three themes by API level. setTheme only affects views created
		// afterwards, so this must run before the activity's content view is set.
		if (HOLO)
        {
			if (HOLO_ICE)
			{
                activity.setTheme (R.style.Theme_SecretSafeHolo14);
                // homeButtonEnabled is applied only on API 14 and later; on API 11 to 13 it is
                // ignored.
                ActionBarHelper.Activity_setHomeButtonEnabled (activity, homeButtonEnabled);
            }
			else
			{
                activity.setTheme (R.style.Theme_SecretSafeHolo11);
			}
        }
        else
        {
            activity.setTheme (R.style.Theme_SecretSafe);
        }
    }

    public static void setHomeButtonAsBack (Activity activity, boolean goBackButton)
    {
		// Below API 14 nothing happens. On API 14 and later the home button is always enabled, and
		// goBackButton only switches the up indicator.
		if (HOLO_ICE)
        {
		    activity.getActionBar ().setHomeButtonEnabled (true);
		    activity.getActionBar ().setDisplayHomeAsUpEnabled (goBackButton);
        }
    }

    // CLIPBOARD HANDLING

    public static void copyToClipboardLimited (SecretSafe app, Activity activity, CharSequence text, int message)
    {
        // Calls go to CodeAfter11 from API 11 on and to CodeBefore11 below that; the three
        // clipboard methods that follow use the same split.
        if (HOLO)
        {
            CodeAfter11.copyToClipboardLimited (app, activity, text, message);
        }
        else
        {
            CodeBefore11.copyToClipboardLimited (app, activity, text, message);
        }
    }

    public static void setClipboardText (SecretSafe app, CharSequence text)
    {
        if (HOLO)
        {
            CodeAfter11.setClipboardText (app, text);
        }
        else
        {
            CodeBefore11.setClipboardText (app, text);
        }
    }

    public static CharSequence getClipboardText (SecretSafe app)
    {
        return (HOLO ? CodeAfter11.getClipboardText (app) : CodeBefore11.getClipboardText (app));
    }

    public static void clearClipboard (SecretSafe app)
    {
        if (HOLO)
        {
            CodeAfter11.clearClipboard (app);
        } else
        {
            CodeBefore11.clearClipboard (app);
        }
    }


    public static AlertDialog.Builder createAlertDialog (Activity activity, int activityTheme)
    {
    	// activityTheme is passed on only on the API 11+ path; below that it is ignored.
    	return (HOLO ? CodeAfter11.createAlertDialog (activity, activityTheme) : CodeBefore11.createAlertDialog (activity));
    }

}

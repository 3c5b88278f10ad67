/*
 * Base activity that shows one stored secret, read from the launching intent's "secret"
 * (SecretItem) and "data" (PlainData) extras, while subclasses supply the layout, the editor
 * class, view setup and how fields are filled. onCreate applies the style, returns early when
 * UsageChecker reports a return to start, and otherwise sets the content view, runs the subclass
 * setup, sets the title and modified label, and finally lets the subclass fill its fields. onStart
 * and onResume finish the screen when UsageChecker asks for it or when app was never set. The
 * options menu starts the editor for this secret, goes back or exits the app.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalletra.secretsafelite.common.PlainData;
import com.dalletra.secretsafelite.persistence.Category;
import com.dalletra.secretsafelite.persistence.SecretItem;
import com.dalletra.secretsafelite.ui.UiHelper;
import com.dalletra.secretsafelite.ui.UsageChecker;

import java.util.Date;

/**
 * Base class for showing data of a secret.
 */
public abstract class AbstractSecretDisplay
    extends Activity {
    /**
     * Menu item ids, matched in onOptionsItemSelected; they must stay distinct from
     * android.R.id.home, which is handled in the same switch.
     */
    private static final int EDIT_ID        = 1;
    private static final int BACK_ID        = 2;
    private static final int EXIT_ID        = 3;

    /**
     * Set only when onCreate runs past its early return; onResume relies on a null here to finish
     * the screen.
     */
    protected SecretSafe       app;
    protected SecretItem       secretItem;
    protected PlainData        plainData;

    // ===========================================================
    // Abstract
    // ===========================================================

    /** resource id for the content view */
    protected abstract int defineContentView();
    
    /** class to start for editing secret */
    protected abstract Class defineEditorView();
    
    /** initialization of views */
    protected abstract void initializeOnCreate();
    
    /** Fill the content views with data of secret */
    protected abstract void fillFieldsFromDatabase(PlainData plainData);

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);
        
        // Returning here skips setContentView and leaves app, secretItem and plainData null;
        // onStart then finishes the activity.
        if (UsageChecker.isOnTheWayBackToStart())
        {
            return;
        }
        app = (SecretSafe) getApplication();
        // The content view is set before initializeOnCreate so subclass setup can find its views.
        setContentView(defineContentView());
        initializeOnCreate();
        UiHelper.tryToHideFromRecentApp(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry both extras; secretItem is dereferenced right away for
        // the title, so it has to be present.
        secretItem = (SecretItem)extras.get("secret");
        plainData = (PlainData)extras.get("data");
        String title = secretItem.title;
        if (title != null) {
            setTitle(title);
        } else {
            setTitle("-");
        }

        // The modified label is optional in subclass layouts; it is filled only when the view
        // exists and modified is positive, so a zero timestamp leaves it as the layout defines it.
        TextView controlModified = (TextView)findViewById(R.id.control_displayDialog_modified);
        if (secretItem.modified > 0 && controlModified != null)
        {
            Date d = new Date(secretItem.modified);
            // With categories on, the format string takes three values (long date, medium time,
            // category display name); otherwise it takes only the date and time.
            if (SecretSafe.USE_CATEGORIES) {
                final String category = Category.getDisplayName(secretItem.categories);
                String res = getResources().getString(R.string.control_label_modified_cat);
                controlModified.setText(String.format(res, 
                        SecretSafe.dateFormatterDateLong.format(d), SecretSafe.dateFormatterTimeMedium.format(d), category));
            }
            else {
                String res = getResources().getString(R.string.control_label_modified);
                controlModified.setText(String.format(res, SecretSafe.dateFormatterDateLong.format(d), SecretSafe.dateFormatterTimeMedium.format(d) ));
            }
        }
        // Subclass fields are filled last, after the title and modified label are set.
        fillFieldsFromDatabase(plainData);
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) 
    {
        return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    	if (app != null) {
    		// The activity is registered with the application before the usage check, which may
    		// finish it right away.
    		app.putOnStack(this);
    	}
        // Short-circuit: a null app finishes the screen without consulting UsageChecker.
        if (app == null || UsageChecker.actionOnResume(this))
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (UsageChecker.isOnTheWayBackToStart())
        {
            finish();
        }
    }
    
    // ===========================================================
    // Event handling
    // ===========================================================

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// The holo menu adds edit, back and exit as action items; the older menu adds only edit
    	// and exit, so BACK_ID can arrive only from the holo menu.
    	if (UiHelper.HOLO) {
	        MenuItem item = menu.add(0, EDIT_ID,    0, R.string.menu_edit).setIcon(R.drawable.ic_menu_edit_holo);
	        UiHelper.showAsActionAlways(item, false);
	
	        item = menu.add(0, BACK_ID,     1, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
	        UiHelper.showAsActionAlways(item, false);

	        item = menu.add(0, EXIT_ID,     2, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);
	        UiHelper.showAsActionAlways(item, false);
    	}
    	else {
	        menu.add(0, EDIT_ID,  0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);

	        menu.add(0, EXIT_ID,  1, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);
    	}	
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu selection counts as user activity before it is handled.
    	UsageChecker.action(this);

        Intent intent;
        switch (item.getItemId()) {
            case EDIT_ID:
                // ACTION_EDIT plus the "id" extra puts the editor into edit mode for this secret;
                // the display then finishes, so the editor replaces it instead of stacking on top
                // of it.
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setClass(this, defineEditorView());
                intent.putExtra("id", secretItem._id); // copy the id to the command
                startActivity(intent);
                finish();
                break;
            case BACK_ID:
                finish();
                break;
            case EXIT_ID:
                // Exit is delegated to the application, which receives this activity.
                app.exit(this);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                // nothing
                break;
        }
        // The superclass is called for every id, including those handled above.
        return super.onOptionsItemSelected(item);
    }
}

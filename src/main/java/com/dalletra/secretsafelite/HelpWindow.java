/*
 * Shows the app's help as HTML in a zoomable WebView, with an exit action and up navigation. Each
 * lifecycle step defers to SessionTimer: creation stops if the session expired, start checks the
 * lock, resume checks the timeout before loading content, and the last-action stamp travels
 * through saved instance state. When a fake password is active or the launching intent sets
 * EXTRA_HIDE_REVELATION, help is loaded through loadHelp with a pattern spanning the START and END
 * markers; otherwise loadHelpPage is used without one.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import app.util.SessionTimer;
import app.util.UiHelper;

public class HelpWindow extends Activity
{
    private WebView helpView;
    private SecretSafe secretSafe;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so the views created afterwards pick it up.
        UiHelper.applyTheme(this, true);
        super.onCreate(savedInstanceState);
        // Stops here when the session has expired, before the content view and application
        // reference are set up.
        if(SessionTimer.finishIfExpired(this)) return;
        secretSafe = (SecretSafe) getApplication();
        setContentView(R.layout.help_window);
        helpView = findViewById(R.id.control_help_wv);
        helpView.getSettings().setBuiltInZoomControls(true);
        UiHelper.setHomeUpEnabled(this, true);
        UiHelper.secureWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The exit item always shows in the action bar; id 1 is handled in
        // onOptionsItemSelected through secretSafe.exitApp.
        UiHelper.showAsActionAlways(menu.add(0, 1, 0, R.string.menu_exit)
                .setIcon(R.drawable.ic_menu_exit_holo), false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu action counts as activity before it is handled.
        SessionTimer.touch(this);
        switch (item.getItemId())
        {
            case 1:
                secretSafe.exitApp(this);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimer.restoreLastAction(this, savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A timed-out session skips loading the help content.
        if(SessionTimer.checkTimeout(this, secretSafe)) return;
        if(secretSafe.fakePasswordActive || getIntent().getBooleanExtra("EXTRA_HIDE_REVELATION", false)) {
            UiHelper.loadHelp(helpView, "help", "No help available!", "<!-- START -->.*<!-- END -->");
        }
        else {
            UiHelper.loadHelpPage(helpView, "help", "No help available!");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        SessionTimer.saveLastAction(this, savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        SessionTimer.finishIfLocked(this);
    }
}

/*
 * Abstract read-only view of one secret, opened with a SecretItem in the "secret" extra and a
 * DataItem in "data". onCreate checks the session, inflates the subclass's layout, sets the title
 * and the modified line, and hands data to the subclass's displayData. The Edit menu item starts
 * the subclass's editor with the secret's itemId under "id" and closes this view. Each lifecycle
 * step either runs its SessionTimer check or saves and restores the last-action time.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import app.secret.Category;
import app.secret.SecretItem;

import app.util.SessionTimer;
import app.util.UiHelper;

import app.vault.DataItem;

import java.util.Date;
import java.util.Objects;

public abstract class SecretDetailActivity extends Activity {

    SecretSafe app;
    DataItem data;
    private SecretItem secret;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiHelper.applyTheme(this, true);
        super.onCreate(savedInstanceState);

        // An expired session ends the activity before any view or field is set.
        if (SessionTimer.finishIfExpired(this)) {
            return;
        }

        app = (SecretSafe) getApplication();

        // Setup UI
        setContentView(getLayoutId());
        initViews();
        UiHelper.setHomeUpEnabled(this, true);

        UiHelper.secureWindow(this);

        // Set title, and fields data from arguments
        Bundle args = getIntent().getExtras();
        // Callers must pass both extras; secret is dereferenced below without a null check.
        secret = (SecretItem) args.get("secret");
        data = (DataItem) args.get("data");

        // A null title is shown as "-".
        setTitle(Objects.requireNonNullElse(secret.title, "-"));
        TextView modified = findViewById(R.id.control_displayDialog_modified);
        // The modified line is only filled when a timestamp is set and the layout has the view.
        // With categories on, it shows the medium date, the time and Category.orDash of the
        // categories; otherwise it shows the long date and the time.
        if (secret.modified > 0 && modified != null) {
            Date modifiedDate = new Date(secret.modified);
            if (SecretSafe.useCategories) {
                String category = Category.orDash(secret.categories);
                modified.setText(String.format(
                        getResources().getString(R.string.control_label_modified_cat),
                        SecretSafe.mediumDateFormat.format(modifiedDate),
                        SecretSafe.mediumTimeFormat.format(modifiedDate),
                        category
                ));
            } else {
                modified.setText(String.format(
                        getResources().getString(R.string.control_label_modified),
                        SecretSafe.longDateFormat.format(modifiedDate),
                        SecretSafe.mediumTimeFormat.format(modifiedDate)
                ));
            }
        }

        displayData(data);

        // Restore previous state
        if (savedInstanceState != null) {
            // Uses the current time when the saved bundle holds no lastAction entry.
            SessionTimer.setLastActionTime(savedInstanceState.getLong("lastAction", System.currentTimeMillis()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is Edit and 3 is Exit; onOptionsItemSelected switches on these ids.
        UiHelper.showAsActionAlways(menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_edit)
                .setIcon(R.drawable.ic_menu_edit_holo), false);
        UiHelper.showAsActionAlways(menu.add(Menu.NONE, 3, 1, R.string.menu_exit)
                .setIcon(R.drawable.ic_menu_exit_holo), false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu use counts as activity for the session timer.
        SessionTimer.touch(this);
        switch (item.getItemId()) {
        case 3:
            app.exitApp(this);
            break;
        case 2:
            finish();
            break;
        case android.R.id.home:
            finish();
            break;
        case 1:
            // Edit secret
            Intent edit = new Intent(Intent.ACTION_EDIT);
            // The editor reads "id" from an ACTION_EDIT intent to load this secret; this view
            // finishes once the editor has been started.
            edit.setClass(this, getEditClass());
            edit.putExtra("id", secret.itemId);
            startActivity(edit);

            // Quit display view
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract int getLayoutId();

    protected abstract Class<?> getEditClass();

    protected abstract void displayData(final DataItem data);

    protected abstract void initViews();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SessionTimer.restoreLastAction(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming after a period of inactivity can end the session here.
        SessionTimer.checkTimeout(this, app);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        SessionTimer.saveLastAction(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only the first.
        SessionTimer.finishIfLocked(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

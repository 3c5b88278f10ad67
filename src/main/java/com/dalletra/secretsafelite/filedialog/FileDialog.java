/*
 * Base activity for browsing the file system and returning one chosen file to the caller. It lists
 * the shown folder on a background thread, sorts folders before files, and refills a list shared
 * with a FileAdapter. The adapter asks fileIsValid, supplied by the subclass, whether a row may be
 * picked. Opening a folder, going to its parent or jumping through the clickable breadcrumb path
 * pushes the previous folder on a history stack that the back key pops. User actions touch the
 * SessionTimer, and creation, start and resume finish the activity once the session has expired.
 * OK returns the chosen path as a result extra, while cancel, an empty history and home end
 * without one.
 */
package com.dalletra.secretsafelite.filedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.ui.UiHelper;
import app.util.SessionTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Abstract super class for all kind of file select and file open activities.
 */
public abstract class FileDialog extends ListActivity implements View.OnClickListener {
    public static final String TAG = "secretsafelite.filedialog";
    public static final String INTENT_RESULT = "result";
    public static final String EXTRA_INITIAL_DIR = "EXTRA_INITIAL_DIR";
    private static final String STORED_lastShownPath = "lastShownPath";

    private static final int STATE_SCANNING = 0;
    private static final int STATE_SELECT = 1;
    private static final int STATE_ERROR = 2;

    private static final int DIALOG_ERROR = 100;
    private static final int DIALOG_INFO = 101;

    /**
     * Orders folders before files, and within each group by String.compareTo on the name, which is
     * case-sensitive: folders Zeta and alpha plus file a.txt sort as Zeta, alpha, a.txt. A null
     * lhs sorts first.
     */
    private static final Comparator<File> COMPARATOR_FILE = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            int r;
            if (lhs == null) {
                r = -1;
            }
            else if (rhs == null) {
                r = 1;
            }
            else if (lhs.isDirectory()) {
                if (rhs.isDirectory()) {
                    r = lhs.getName().compareTo(rhs.getName());
                } else {
                    r = -1;
                }
            }
            else {
                if (rhs.isDirectory()) {
                    r = 1;
                } else {
                    r = lhs.getName().compareTo(rhs.getName());
                }
            }
            return r;
        }
    };

    protected Button okButton;
    protected TextView controlTopInfo;
    protected EditText controlFileName;
    protected TextView controlFileLabel;
    private LinearLayout controlSplittedPath;
    private HorizontalScrollView controlSplittedPathScroller;

    private LayoutInflater layoutInflater;
    /**
     * Folders left behind by navigation, newest on top; popped by the back key.
     */
    private Stack<File> history;
    /**
     * First visible row per folder absolute path, so returning to a folder scrolls back near where
     * the user left it.
     */
    private HashMap<String,Integer> rememberedTopPositions;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps
     * working on the same list object.
     */
    protected List<File> list;

    private File currentShownFolder;
    private File currentSelectedFile;
    /**
     * Message for the next managed dialog; set just before showDialog and read when the dialog is
     * created or prepared.
     */
    private String nextMessage;
    /**
     * Only STATE_SCANNING affects input: onListItemClick ignores taps while a scan runs.
     */
    private int currentState = STATE_SCANNING;

    /* *******************************************************************************************
     * Activity Life Cycle
     ******************************************************************************************* */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // this first step must be executed every time onCreate is called
        UiHelper.setStyle(this, true);
        super.onCreate(savedInstanceState);

        // Saved state means the activity is being recreated, so a session timeout is checked
        // before any views are built.
        if (savedInstanceState != null) {
            if (inactivityCheck()) {
                return;
            }
        }
        // The super class may have set the user status. But you never know ..
        if (SessionTimer.finishIfExpired(this)) {
            Log.e(TAG, "FileDialog.onCreate.isOnTheWayBackToStart");
            finish();
            return;
        }

        UiHelper.setHomeButtonAsBack(this, true);

        // Keep the soft keyboard hidden initially.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Starting in scanning state keeps list taps ignored until the first scan finishes.
        currentState = STATE_SCANNING;
        setContentView(getMainLayout());
        layoutInflater = LayoutInflater.from(this);
        controlTopInfo = findViewById(R.id.control_browse_top_info);
        controlSplittedPath = findViewById(R.id.control_browse_splitted_path);
        controlSplittedPathScroller = findViewById(R.id.control_browse_splitted_path_scroller);
        controlFileLabel = findViewById(R.id.control_browse_file_label);
        controlFileName = findViewById(R.id.control_browse_file_name);
        final ImageView browse_up_leftIcon = findViewById(R.id.browse_up_leftIcon);
        final TextView browse_up_leftText1 = findViewById(R.id.browse_up_leftText1);
        browse_up_leftIcon.setOnClickListener(this);
        browse_up_leftText1.setOnClickListener(this);
        okButton = findViewById(R.id.control_browse_okButton);
        // Stays disabled until selectFile picks a file.
        okButton.setEnabled(false);
        Button cancelButton = findViewById(R.id.control_browse_cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        history = new Stack<>();
        rememberedTopPositions = new HashMap<>();

        initTitle();

        // Initialize open dialog controls with values passed in bundle
        if (savedInstanceState != null) {
            // may be from screen rotation
            String lastShownPath = savedInstanceState.getString(STORED_lastShownPath);
            if (lastShownPath != null) {
                // prepareFolderInfo ignores a path that is not a readable folder; with no folder
                // set, the later scan throws inside its try and shows the error state.
                prepareFolderInfo(lastShownPath);
            }
        }
        else {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Just opened from another activity/fragment
                if (bundle.containsKey(EXTRA_INITIAL_DIR)) {
                    String requestedPath = bundle.getString(EXTRA_INITIAL_DIR);
                    prepareFolderInfo(requestedPath);
                }
            }
        }

        // Subclasses may do special things ...
        onCreateHook();

        // Hide from recent app list.
        UiHelper.tryToHideFromRecentApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (SessionTimer.finishIfExpired(this)) {
            Log.e(TAG, "FileDialog.onStart.isOnTheWayBackToStart");
            finish();
            return;
        }
        // The adapter survives stop and restart, so it is built only on the first start; it wraps
        // the same list that showFolderWithNewContent refills.
        FileAdapter adapter = (FileAdapter) getListAdapter();
        if (adapter == null) {
            list = new ArrayList<>();
            FileSelectListener fileSelectListener = new FileSelectListener() {
                @Override
                public boolean fileCanBeSelected(File file) {
                    return fileIsValid(file);
                }

                @Override
                public boolean fileIsSelected(File file) {
                    // Compared with the current selection each time a row is drawn, so setting
                    // currentSelectedFile and refreshing moves the selected icon.
                    return file.equals(currentSelectedFile);
                }
            };
            adapter = new FileAdapter(this, getListLayout(), list, fileSelectListener); // implements getView(position...)
            adapter.setNotifyOnChange(false); // call adapter.notifyDataSetChanged(); explicitly
            setListAdapter(adapter);
        }
        // else: Adapter already exist (finish and start activity), just nothing to do ...
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check if this activity must be finished
        if (SessionTimer.checkTimeout(this, null)) {
            Log.e(TAG, "FileDialog.onResume.actionOnResume");
            finish();
            return;
        }
        // Rescans on every resume, so files changed while the activity was in the background show
        // up.
        showFolderContent();
    }

    @Override
    public void onBackPressed() {
        // first check, if activity must be terminated
        SessionTimer.touch(this);
        // openFolder is told not to push here, so repeated back presses keep popping until the
        // stack is empty and the dialog is canceled.
        File folder = historyGetLast();
        if (folder != null) {
            openFolder(folder, false);
        }
        else {
            goBack(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the folder path survives recreation; history, selection and scroll positions start
        // over empty in onCreate.
        if (currentShownFolder != null)
            outState.putString(STORED_lastShownPath, currentShownFolder.getAbsolutePath());
    }

    /**
     * Redefinition of onCreateThumbnail() from {@link android.app.Activity} to overwrite the
     * default {@link android.graphics.Bitmap} with another, when using the "Recents" App.
     *
     * @param outBitmap A bitmap for setting the background to.
     * @param canvas The canvas, that is used to draw the {@link android.graphics.Bitmap}.
     */
    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, getResources());
    }

    /* *******************************************************************************************
     * Standard Callbacks
     ******************************************************************************************* */

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        SessionTimer.touch(this);
        File currentSelectFile = getSelectedFile(position);

        // Taps during a scan are dropped because the list is about to be replaced; a null file
        // comes from a position the adapter could not resolve.
        if (currentSelectFile != null && currentState != STATE_SCANNING) {
            if (currentSelectFile.isDirectory()) {
                openFolder(currentSelectFile, true);
            }
            else {
                selectFile(currentSelectFile);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        SessionTimer.touch(this);
        final int id = v.getId();

        switch (id) {
            case R.id.control_browse_okButton:
                // goBack checks the choice with fileIsValid and stays open if it fails; a null
                // selection ends as canceled.
                goBack(getCurrentSelectedFile());
                break;
            case R.id.control_browse_cancelButton:
                goBack(null);
                break;
            case R.id.browse_up_leftIcon:
            case R.id.browse_up_leftText1:
                openParentFolder();
                break;
        }
    }

    /**
     * Action functions if an options menu was clicked.
     * @param item The menu item that was selected.
     * @return True, if the selection could be successfully handled. If it returns false, then the
     *         standard handler is called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // first check, if activity must be terminated
        SessionTimer.touch(this);

        boolean done = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes without calling setResult, so the caller gets no result path.
                this.finish();
                done = true;
                break;
        }
        return done ? done : super.onOptionsItemSelected(item);
    }

    /* *******************************************************************************************
     * Other/Public Accessors
     ******************************************************************************************* */

    protected abstract boolean fileIsValid(File file);
    protected abstract int getTitleId();
    protected abstract int getActionBarTitleId();
    protected abstract int getSubtitleId();
    protected abstract void onCreateHook();

    protected int getMainLayout() {
        return R.layout.file_open;
    }

    protected int getListLayout() {
        return R.layout.file_item;
    }

    protected int getPartLayout() {
        return R.layout.file_path_part;
    }

    protected void openParentFolder() {
        // At the file system root getParentFile returns null and the tap does nothing.
        File parent = currentShownFolder.getParentFile();

        if (parent != null) {
            // The scroll position is saved and the child folder pushed before switching, so back
            // returns to the child at the same place.
            storePosition();
            historyPutNew(currentShownFolder);
            currentShownFolder = parent;
            showFolderContent();
        }
    }

    protected void openFolder(File folder, boolean updateHistory) {
        storePosition();
        // Taps into a folder pass true; back navigation passes false so it does not refill the
        // stack it is popping.
        if (updateHistory)
            historyPutNew(currentShownFolder);
        currentShownFolder = folder;
        showFolderContent();
    }

    protected void selectFile(File file) {
        setCurrentSelectedFile(file);
        // A picked file enables OK and fills the name field with its name.
        okButton.setEnabled(true);
        controlFileName.setText(file.getName());
        // Redraws rows so the adapter's listener moves the selected icon to this file.
        refreshView();
    }

    protected void setCurrentSelectedFile(File file) {
        currentSelectedFile = file;
    }

    protected File getCurrentSelectedFile() {
        return currentSelectedFile;
    }

    protected File getCurrentSelectedFile(String fileName) {
        return (getCurrentShownFolder() == null) ?
                null : new File(getCurrentShownFolder().getAbsoluteFile() + File.separator + fileName);
    }

    /**
     * Gets the folder that is currently displayed.
     * @return The folder of the directory, that is shown currently.
     */
    protected File getCurrentShownFolder() {
        return currentShownFolder;
    }

    protected void goBack(File file) {
        if (file != null) {
            // An invalid file leaves the activity open with no result set.
            if (!fileIsValid(file)) {
                return;
            }
            Intent intent = new Intent();
            // The caller reads the absolute path from the INTENT_RESULT extra.
            intent.putExtra(INTENT_RESULT, file.getAbsolutePath());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;

        switch (id) {
            case DIALOG_ERROR:
                // nextMessage must already hold the text, set by showErrorBox or showInfoBox
                // before showDialog.
                dialog = openErrorBox(nextMessage);
                break;
            case DIALOG_INFO:
                dialog = openInfoBox(nextMessage);
                break;
            default:
                // Unknown ids produce no dialog.
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // A managed dialog is created once per id, so each showing gets the current message.
        if (id == DIALOG_ERROR || id == DIALOG_INFO) ((AlertDialog) dialog).setMessage(nextMessage);
    }

    /* ********************************************************************************************
     * dialog handling
     ******************************************************************************************** */

    protected void showErrorBox(String msg) {
        // The message goes through a field because showDialog only carries the id.
        nextMessage = msg;
        showDialog(DIALOG_ERROR);
    }

    protected void showInfoBox(String msg) {
        nextMessage = msg;
        showDialog(DIALOG_INFO);
    }

    protected AlertDialog openErrorBox(String msg) {
        return openMessageBox(android.R.drawable.ic_dialog_alert, msg);
    }

    protected AlertDialog openInfoBox(String msg) {
        return openMessageBox(android.R.drawable.ic_dialog_info, msg);
    }

    protected AlertDialog openMessageBox(int icon, String msg) {
        final FileDialog fileDialog = this;
        return new AlertDialog.Builder(this)
                .setIcon(icon)
                .setMessage(msg)
                .setNeutralButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SessionTimer.touch(fileDialog);
                            dialog.dismiss();
                            // Closing a message rescans the shown folder, which also replaces the
                            // error state when the folder can be listed again.
                            showFolderContent(); // force re-show of content
                        }
                    }
                )
                .create();
    }

    /* *******************************************************************************************
     * History handling
     ******************************************************************************************* */

    /**
     * Fetch the last used dir from the history.
     * @return The folder as File object, that was last opened. If it cannot be found, it returns null.
     */
    private File historyGetLast() {
        File ret;
        if (history.isEmpty()) {
            ret = null;
        }
        else {
            ret = history.pop();
            // if folder is deleted, we need to drop it, and ask for another
            // one on history.
            if (!ret.exists()) {
                // Recursion drops every missing folder in a row: stack /a, /b with /b deleted
                // returns /a, and an emptied stack yields null.
                ret = historyGetLast();
            }
        }
        return ret;
    }

    private void historyPutNew(File folder) {
        String path = folder.getAbsolutePath();
        // perhaps the last added folder is the same
        if (!history.isEmpty()) {
            File last = history.peek();
            // Only consecutive duplicates are skipped, by absolute path: pushing /a twice stores
            // it once, but /a can still appear deeper in the stack.
            if (last.getAbsolutePath().equals(path)) {
                return; // same => we don't add
            }
        }
        // add
        history.push(folder);
    }

    /* *******************************************************************************************
     * Class Helper Methods
     ******************************************************************************************* */

    protected void initTitle() {
        // With an action bar the subtitle is set too; without one the title is set later by
        // setDynamicTitle on each refresh.
        if (UiHelper.HOLO && getActionBar() != null) {
            setTitle(getActionBarTitleId());
            getActionBar().setSubtitle(getSubtitleId());
        }
    }

    private void setDynamicTitle() {
        if (UiHelper.HOLO && getActionBar() != null) {
            setTitle(getActionBarTitleId());
            getActionBar().setSubtitle(getSubtitleId());
        }
        else {
            // Without an action bar only the plain title resource is shown.
            setTitle(getResources().getString(getTitleId()));
        }
    }

    private File getSelectedFile(int position) {
        FileAdapter adapter = (FileAdapter) getListAdapter();
        File ret = null;
        try {
            // ArrayAdapter.getItem throws for a position outside the list; the exception is logged
            // and null returned instead.
            ret = adapter.getItem(position);
        }
        catch (Exception e) {
            Log.e(TAG, "FileDialog.getSelectedFile :", e);
        }
        if (ret == null) {
            Log.e(TAG, "FileDialog.getSelectedFile: item not found for position " + position );
        }
        return ret;
    }

    /*
     *  Scans the folder in a thread and then return back to UI.
     */
    protected void showFolderContent() {
        // Filled by the worker thread and read on the UI thread only after the post, so the two
        // never use it at the same time.
        final List<File> files = new ArrayList<>();
        // Bound to the calling thread's looper; every caller here runs on the UI thread, so the
        // posted runnables may touch views.
        final Handler handler = new Handler();
        final Runnable onFinished = new Runnable() {
            public void run() {
                showFolderWithNewContent(files);
            }
        };
        final Runnable onError = new Runnable() {
            public void run() {
                showStateError("ERROR");
            }
        };
        Thread t = new Thread() {
            public void run() {
                try {
                    // A null folder, or listFiles returning null as it does for an unreadable
                    // folder, throws inside the try and ends in the error state.
                    for (File file : FileDialog.this.currentShownFolder.listFiles()) {
                        files.add(file);
                    }
                    // Sorting also runs off the UI thread, before the result is posted back.
                    Collections.sort(files,COMPARATOR_FILE);
                    handler.post(onFinished);
                } catch (Exception e) {
                    Log.e(TAG, "FileDialog.showFolderContent ERROR ", e);
                    handler.post(onError);
                }
            }
        };
        // The scanning state is set before the thread starts, so taps stay blocked for the whole
        // scan.
        showStateScanning();
        t.start();
    }

    private void prepareFolderInfo(String filePath) {
        File folderFile = new File(filePath);
        // Anything that is not a readable folder is ignored, and the shown folder and history stay
        // as they were.
        if (folderFile.isDirectory() && folderFile.canRead()) {
            if (currentShownFolder != null)
                historyPutNew(currentShownFolder);
            currentShownFolder = folderFile;
        }
    }

    private void openFolderByPiece(int piece) {
        // Splitting an absolute path gives an empty first piece, so piece k maps to the first k
        // names: for /storage/emulated/0, piece 2 gives /storage/emulated.
        String[] pieces = currentShownFolder.getAbsolutePath().split("/");
        // Only pieces within the current path are accepted; the deepest one reopens the shown
        // folder itself.
        if (piece < pieces.length) {
            StringBuilder selectedPath = new StringBuilder();
            for (int i = 0; i < piece; i++) {
                selectedPath.append("/").append(pieces[i+1]);
            }
            String selectedFolder = selectedPath.toString();
            prepareFolderInfo(selectedFolder);
            showFolderContent();
        }
    }

    private void showFolderWithNewContent(List<File> files) {
        if (currentShownFolder == null) {
            Log.e(TAG, "FileDialog.showFolderWithNewContent " + currentShownFolder);
            return;
        }
        if (files == null) {
            Log.e(TAG, "FileDialog.showFolderWithNewContent not initialized!");
            return;
        }
        // state = ready
        showStateReady();
        // true refresh
        list.clear();
        // Refilled in place while notify-on-change is off, so the list view sees the change only
        // at refreshView.
        list.addAll(files);
        // The visible range that restorePosition checks is read before refreshView, so it reflects
        // the rows on screen before the new content.
        restorePosition();
        refreshView();
    }

    protected void refreshView() {
        setDynamicTitle();
        FileAdapter adapter = (FileAdapter) getListAdapter();
        // ArrayAdapter.notifyDataSetChanged turns notify-on-change back on, so it is switched off
        // again to keep later list edits silent until the next refresh.
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);
    }

    protected void showStateError(String error) {
        controlTopInfo.setText(error);
        controlTopInfo.setVisibility(View.VISIBLE);
        controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        // Unlike scanning, the error state does not block taps.
        currentState = STATE_ERROR;
    }

    protected void showStateScanning() {
        controlTopInfo.setText(R.string.browse_state_scanning);
        controlTopInfo.setVisibility(View.VISIBLE);
        controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        currentState = STATE_SCANNING;
    }

    protected void showStateReady() {
        String path = currentShownFolder.getAbsolutePath();
        if ("/".equals(path)) {
            // The root has no path names, so a fixed label replaces the breadcrumb row.
            controlTopInfo.setText(R.string.browse_root_folders);
            controlTopInfo.setVisibility(View.VISIBLE);
            controlSplittedPathScroller.setVisibility(View.INVISIBLE);
        }
        else {
            // split result: ("", part1, part2, ...)
            String[] pieces = path.split("/");
            int currentCount = controlSplittedPath.getChildCount();
            // Breadcrumb views are only ever added, never removed; one view per name is needed,
            // which is pieces.length minus one.
            if (currentCount < pieces.length-1) {
                // add additional views for the parts
                for (int i = 1; i < pieces.length-currentCount; i++) {
                    // The view at child index j opens piece j+1, the path up to and including its
                    // own name.
                    final int piecePos = currentCount + i;
                    View newTextView = layoutInflater.inflate(getPartLayout(), null);
                    controlSplittedPath.addView(newTextView);
                    newTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFolderByPiece(piecePos);
                        }
                    });
                }
            }
            currentCount = controlSplittedPath.getChildCount();
            for (int i = 0; i < currentCount; i++) {
                TextView t = (TextView) controlSplittedPath.getChildAt(i);
                if (i < pieces.length - 1) {
                    // Each part shows as a slash, the name and a trailing space, e.g. /emulated
                    // followed by a space.
                    String pieceName = "/" + pieces[i+1] + " ";
                    if (i < pieces.length - 2) {
                        SpannableString content = new SpannableString(pieceName);
                        // Ancestor parts are underlined as clickable; the span stops before the
                        // trailing space.
                        content.setSpan(new UnderlineSpan(), 0, content.length() - 1, 0);
                        t.setText(content);
                    } else {
                        // bold last part
                        SpannableString content = new SpannableString(pieceName);
                        // The last part, the shown folder, is bold instead of underlined.
                        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        t.setText(content);
                    }
                    t.setVisibility(View.VISIBLE);
                } else {
                    // if folder has not so many folders, we need to blank out a part
                    t.setText("");
                    // Views left over from a deeper folder are emptied and hidden but kept for
                    // reuse.
                    t.setVisibility(View.INVISIBLE);
                }
            }
            controlTopInfo.setText(currentShownFolder.getAbsolutePath());
            // Scrolls to the right end so the deepest folder name stays in view.
            controlSplittedPathScroller.fullScroll(View.FOCUS_RIGHT);
            controlSplittedPathScroller.setVisibility(View.VISIBLE);
            controlTopInfo.setVisibility(View.INVISIBLE);
        }
        // Taps on list rows are accepted from here on.
        currentState = STATE_SELECT;
    }

    protected boolean inactivityCheck() {
        // Called only when the activity is recreated; returning true after finish tells onCreate
        // to stop early.
        if (SessionTimer.checkTimeout(this, null)) {
            // Game Over
            finish();
            return true;
        }
        return false;
    }

    // remember the first visible list position of the currently shown folder
    private void storePosition() {
        int firstVisiblePos =  getListView().getFirstVisiblePosition();
        // Keyed by absolute path, so each folder keeps its own last scroll position.
        rememberedTopPositions.put(currentShownFolder.getAbsolutePath(), firstVisiblePos);
    }

    // we try to set the position the same as user had
    private void restorePosition() {
        Integer firstVisiblePosInt = rememberedTopPositions.get(currentShownFolder.getAbsolutePath());
        if (firstVisiblePosInt != null) {
            int firstVisiblePos = firstVisiblePosInt;
            int lastVisiblePos = getListView().getLastVisiblePosition();
            // Restores only a remembered row below the top that lies at least two rows above the
            // last visible one: saved 5 with last visible 12 scrolls to row 5, while saved 0 is
            // left alone.
            if (firstVisiblePos > 0 && firstVisiblePos < lastVisiblePos-1) {
                getListView().setSelectionFromTop(firstVisiblePos, 0);
            }
        }
    }
}

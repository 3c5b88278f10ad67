/*
 * Abstract master-password entry screen built around an on-screen numeric keypad. A digit tap
 * appends that digit to the password field. A long press opens a popup row with the key's letter
 * group, and tapping one of those letters appends it. onTextChanged and the tap handlers keep
 * delete and both OK buttons enabled only while the field holds text. Both OK buttons and a
 * hardware Enter or D-pad center release call the subclass's submit, and cancel calls resetKeys,
 * with a short vibration when one is configured. Subclasses supply the intro text and may override
 * the should* hooks to cut lifecycle steps short.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.UiHelper;

/**
 * Create, verify, or adjust master password.
 */
public abstract class MasterKeyActivity extends Activity implements
        View.OnClickListener, View.OnKeyListener, TextWatcher {

    /**
     * Letter groups for the long-press popup, indexed by digit, so key 7 offers P, Q, R and S.
     * onCreate uses this table when the button_numeric_3 label starts with D.
     */
    private static final String[] latinLetters = {"-/+", "#*?", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    /**
     * Same ten-entry layout for the other label case; entry i must stay aligned with
     * numericButtons[i].
     */
    private static final String[] cyrillicLetters = {"-/+", "#*?", "АБВГ", "ДЕЁЖЗ", "ИЙКЛ", "МНОП", "РСТУ", "ФХЦЧ", "ШЩЪЫ",
            "ЬЭЮЯ"};

    /**
     * Set in onCreate. It stays null when shouldAbortCreate returns true, and onResume treats that
     * as a reason to end the process.
     */
    SecretSafe app;
    TextView introText;
    EditText passwordField;
    /**
     * Keypad buttons in digit order, so entry i is the button that appends digit i.
     */
    Button[] numericButtons;
    /**
     * OK, second OK, cancel and delete, in that order.
     */
    View[] actionButtons;
    ProgressDialog progressDialog;
    private Button okButton;
    private Button secondOkButton;
    private ImageView deleteButton;
    private ImageView visibilityButton;
    /**
     * Only obtained when SecretSafe.vibrateForPassword is positive; while it is null, vibrate does
     * nothing.
     */
    private Vibrator vibrator;

    /**
     * Hook checked right after super.onCreate. Returning true skips all setup, so every view field
     * and app stay null.
     */
    boolean shouldAbortCreate() {
        return false;
    }

    /**
     * Hook checked after the field is blanked in onPause, so overriding it never keeps the typed
     * text.
     */
    boolean shouldSkipPause() {
        return false;
    }

    /**
     * Hook checked first in onResume. Returning true skips the button sync and the soft-keyboard
     * mode choice.
     */
    boolean shouldSkipResume() {
        return false;
    }

    /**
     * Hook checked in onStart after super.onStart; the default false lets onStart run to its end.
     */
    boolean shouldSkipStart() {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Cancel button handler: vibrates, then leaves the actual reaction to the subclass's
     * resetKeys.
     */
    private void onCancel(final View v) {
        vibrate();
        resetKeys();
    }

    protected abstract void resetKeys();

    /**
     * Removes the last character and puts the caret at the new end; for "123" the text becomes
     * "12" with selection 2. When the field becomes empty, or already was, delete and both OK
     * buttons are disabled.
     */
    private void onDeleteClicked(View v) {
        CharSequence text = passwordField.getText();
        if (text.length() > 0) {
            vibrate();
            int len = text.length();
            passwordField.setText(text.subSequence(0, len - 1));
            passwordField.setSelection(len - 1);
            if (len - 1 == 0) {
                okButton.setEnabled(false);
                secondOkButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
        } else {
            okButton.setEnabled(false);
            secondOkButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Decides the direction by checking the current transformation method and swaps the eye icon
     * to match. Input type and transformation are changed together so the masking and the input
     * variation agree. The caret is put back at the end after the switch.
     */
    private void onToggleVisibility(View v) {
        if (passwordField.getTransformationMethod() instanceof PasswordTransformationMethod) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            visibilityButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_visibility_off_white));
            passwordField.setSelection(passwordField.length());
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            visibilityButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_visibility_white));
            passwordField.setSelection(passwordField.length());
        }
    }

    /**
     * Appends the tapped digit and moves the caret to the end. It then enables delete and both OK
     * buttons, since the field can no longer be empty.
     */
    private void onDigitClicked(String text, View v) {
        passwordField.append(text);
        passwordField.setSelection(passwordField.length());
        vibrate();
        if (! deleteButton.isEnabled()) {
            deleteButton.setEnabled(true);
        }
        if (! okButton.isEnabled()) {
            okButton.setEnabled(true);
            secondOkButton.setEnabled(true);
        }
    }

    /**
     * Appends the chosen letter and closes the popup, so one long press yields exactly one
     * character.
     */
    private void onPopupKeyClicked(String c, PopupWindow letterSelectionPopup, View v) {
        passwordField.append(c);
        vibrate();
        letterSelectionPopup.dismiss();
    }

    /**
     * Returning true consumes the long press, so no click follows it and the digit itself is not
     * appended.
     */
    private boolean onDigitLongClick(Button ownerButton, String letters, View v) {
        showLetterPopup(ownerButton, letters);
        return true;
    }

    /**
     * Sizes the popup from the pressed key. For a 160x120 key, buttonSize is (160 + 360) / 8 = 65
     * and margin is 65 / 20 + 1 = 4. Four letters then give a width of 65*4 + 4*5 = 280 and a
     * height of 65 + 8 = 73. Each button's left margin plus one spare margin at the right end
     * makes up the letters+1 horizontal margins. The popup is centered over the key (x offset 80 -
     * 140 = -60) and placed one popup height above the key's top edge.
     */
    private void showLetterPopup(Button ownerButton, String letters) {
        int[] location = new int[2];
        ownerButton.getLocationOnScreen(location);

        int ownerWidth = ownerButton.getWidth();
        int ownerHeight = ownerButton.getHeight();
        int margin;
        float textSize;
        int buttonSize = ((ownerWidth + ownerHeight * 3) / 8);
        int selWidth = buttonSize * letters.length() + (buttonSize / 20 + 1) * (letters.length() + 1);
        int selHeight = buttonSize + (buttonSize / 20 + 1) * 2;
        margin = buttonSize / 20 + 1;
        // Letters are drawn at half the button size, in pixels.
        textSize = buttonSize / 2.0f;

        PopupWindow letterSelectionPopup = new PopupWindow(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        // Each letter's listener captures its own one-character string and this popup instance.
        for (final char ch : letters.toCharArray()) {
            final String letter = String.valueOf(ch);
            Button button = new Button(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(buttonSize,
                    buttonSize));
            button.setText(letter);
            button.setBackgroundColor(Color.DKGRAY);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setOnClickListener(v -> onPopupKeyClicked(letter, letterSelectionPopup, v));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            lp.setMargins(margin, margin, 0, margin);
            linearLayout.addView(button, lp);
        }

        // Set the root view
        letterSelectionPopup.setContentView(linearLayout);

        letterSelectionPopup.setWidth(selWidth);
        letterSelectionPopup.setHeight(selHeight);

        letterSelectionPopup.setFocusable(true);
        int OFFSET_X = ownerWidth / 2 - selWidth / 2;
        int OFFSET_Y = - selHeight;

        // Clear the default translucent background
        letterSelectionPopup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        letterSelectionPopup.showAtLocation(ownerButton, Gravity.NO_GRAVITY,
                location[0] + OFFSET_X, location[1] + OFFSET_Y);
    }

    /**
     * Shared by both OK buttons; submit(false) tells the subclass the request came from the
     * screen, not from a hardware key.
     */
    @Override
    public void onClick(View v) {
        vibrate();
        submit(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass can stop here, and then views, listeners and app stay unset.
        if (shouldAbortCreate()) {
            return;
        }
        app = (SecretSafe) getApplication();

        // initialize vibrator
        if (SecretSafe.vibrateForPassword > 0) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        // setup UI
        setContentView(R.layout.masterkey_input);

        introText = findViewById(R.id.control_masterkey_intro);
        // The subclass decides which intro string is shown; the database check at the end may
        // replace it.
        introText.setText(getIntroTextId());

        passwordField = findViewById(R.id.control_masterkey_key);
        // The key listener catches Enter for submit; the text watcher keeps button states in step
        // with typing.
        passwordField.setOnKeyListener(this);
        passwordField.addTextChangedListener(this);

        // Keeps the soft keyboard hidden at first so the keypad is the input; onResume may change
        // this from settings.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        UiHelper.secureWindow(this);

        // Adjust font size of buttons and button height depending on the display height
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float w = display.getWidth();
        float h = display.getHeight();
        final float scale = getResources().getDisplayMetrics().density;

        // Sizing example: a 1080x1920 portrait display with density 3 gives buttonHeight 320 and
        // textSize 320 / 16.5 ≈ 19.4. The same screen in landscape gives (int)(1080 / 6.5) = 166
        // and 166 / 12 ≈ 13.8. Dividing by density turns pixels into the scaled units that
        // setTextSize(float) expects. On displays 400 px high or less, buttonHeight stays -1 and
        // the layout sizes are kept.
        int buttonHeight = -1;
        float textSize = 12.f;
        if (h > 400) {
            if (h > w) { // portrait
                buttonHeight = (int) (h / 6);
                textSize = buttonHeight / (5.5f * scale);
            } else { // landscape
                buttonHeight = (int) (h / 6.5f);
                textSize = buttonHeight / (4.0f * scale);
            }
        }

        Log.i("secretsafelite.UI", "Version=" + Build.VERSION.RELEASE + ", VersionSDK=" + Build.VERSION.SDK_INT +
                ", Model=\"" + UiHelper.deviceInfo() + "\"");
        Log.i("secretsafelite.UI", "Density=" + scale + ", Width/Height=" + w + "/" + h +
                ", Button Height/Text-Size=" + buttonHeight + "/" + textSize);

        okButton = findViewById(R.id.control_masterkey_ok);
        okButton.setOnClickListener(this);
        // Both OK buttons start disabled. onResume brings them and delete in line with the field
        // contents.
        okButton.setEnabled(false);

        secondOkButton = findViewById(R.id.control_masterkey_ok2);
        secondOkButton.setOnClickListener(this);
        secondOkButton.setEnabled(false);

        Button cancelButton = findViewById(R.id.control_masterkey_cancel);
        cancelButton.setOnClickListener(this::onCancel);

        deleteButton = findViewById(R.id.control_masterkey_del);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        visibilityButton = findViewById(R.id.control_masterkey_show);
        visibilityButton.setOnClickListener(this::onToggleVisibility);

        // Sizes are applied only above 48 px, which also rules out the -1 default.
        if (buttonHeight > 48) {
            okButton.setHeight(buttonHeight);
            cancelButton.setHeight(buttonHeight);
            okButton.setTextSize(textSize);
            cancelButton.setTextSize(textSize);
        }

        actionButtons = new View[]{okButton, secondOkButton, cancelButton, deleteButton};
        numericButtons = new Button[]{
                findViewById(R.id.control_numeric_0),
                findViewById(R.id.control_numeric_1),
                findViewById(R.id.control_numeric_2),
                findViewById(R.id.control_numeric_3),
                findViewById(R.id.control_numeric_4),
                findViewById(R.id.control_numeric_5),
                findViewById(R.id.control_numeric_6),
                findViewById(R.id.control_numeric_7),
                findViewById(R.id.control_numeric_8),
                findViewById(R.id.control_numeric_9)
        };
        for (int i = 0; i < 10; i++) {
            Button numericBtn = numericButtons[i];
            if (buttonHeight > 48) {
                numericBtn.setHeight(buttonHeight);
                numericBtn.setTextSize(textSize);
            }
            // Each listener needs its own final copy of the digit string and letter group.
            final String c = Integer.toString(i);
            numericBtn.setOnClickListener(v -> onDigitClicked(c, v));
            // The button_numeric_3 label picks the letter table: a label starting with D selects
            // latinLetters, any other selects cyrillicLetters.
            String button3Label = getResources().getString(R.string.button_numeric_3);
            final String letters = button3Label.startsWith("D") ? latinLetters[i] : cyrillicLetters[i];
            numericBtn.setOnLongClickListener(v -> onDigitLongClick(numericBtn, letters, v));
        }

        // A positive result from checkDatabase means that dialog must be shown. For 1, the intro
        // text is also switched to the control_label_masterkey_intro_new string.
        int dialogId = app.checkDatabase();
        if (dialogId > 0) {
            if (dialogId == 1) {
                introText.setText(R.string.control_label_masterkey_intro_new);
            }
            showDialog(dialogId);
        }
    }

    /**
     * Acts only on key release, so one Enter press submits once. Returning true consumes it; other
     * keys fall through to normal handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Check if the enter is pressed, and act as if the
        // user clicked the OK button or entered keys on the hard-keyboard.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && (
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER)) {

            submit(true);
            return true;
        }
        return false;
    }

    protected abstract void submit(boolean fromKeyboard);

    @Override
    protected void onPause() {
        super.onPause();

        // Blank the password field
        passwordField.setText("");
        if (shouldSkipPause()) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldSkipResume()) {
            return;
        }

        // Both are set only by a completed onCreate; if either is missing, the process is ended.
        if (app == null || deleteButton == null) {
            System.exit(0);
        } else {
            // Brings delete and both OK buttons in line with the field, which onPause has blanked.
            if (passwordField != null && passwordField.getText().length() > 0) {
                if (! deleteButton.isEnabled()) {
                    deleteButton.setEnabled(true);
                }
                if (! okButton.isEnabled()) {
                    okButton.setEnabled(true);
                    secondOkButton.setEnabled(true);
                }
            }
            else {
                if (deleteButton.isEnabled()) {
                    deleteButton.setEnabled(false);
                }
                if (okButton.isEnabled()) {
                    okButton.setEnabled(false);
                    secondOkButton.setEnabled(false);
                }
            }
        }

        // This setting decides whether the system keyboard is shown on top of the keypad.
        if (SecretSafe.showKeyboardOnStart) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldSkipStart()) {
            return;
        }
    }

    /**
     * Runs on every edit, including clears from onPause and any setText call, so button state
     * follows the field however it changed.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            if (! deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
            if (! okButton.isEnabled()) {
                okButton.setEnabled(true);
                secondOkButton.setEnabled(true);
            }
        }
        else {
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
            if (okButton.isEnabled()) {
                okButton.setEnabled(false);
                secondOkButton.setEnabled(false);
            }
        }
    }

    /**
     * Uses VibrationEffect on Oreo and later and the deprecated duration-only call before that.
     * Both take SecretSafe.vibrateForPassword as milliseconds.
     */
    private void vibrate() {
        if (vibrator == null) {
            return;
        }

        if (UiHelper.atLeastOreo) {
            vibrateOneShot();
        } else {
            vibrateLegacy();
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrateLegacy() { // for older API levels
        vibrator.vibrate(SecretSafe.vibrateForPassword);
    }

    private void vibrateOneShot() {
        vibrator.vibrate(VibrationEffect.createOneShot(
                SecretSafe.vibrateForPassword, VibrationEffect.DEFAULT_AMPLITUDE
        ));
    }

    /**
     * String resource id for the intro label, read once in onCreate.
     */
    protected abstract int getIntroTextId();

}

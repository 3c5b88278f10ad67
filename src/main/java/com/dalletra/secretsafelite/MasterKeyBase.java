/*
 * An abstract activity that lets the user type a master key on an on-screen numeric keypad and
 * hands the result to a subclass. onCreate builds the keypad, sizes the buttons to the screen and
 * wires every listener. Digit taps append digits, and a long press opens a popup row of extra
 * characters. Delete removes the last character, and OK, ENTER or the D-pad center call
 * onHandleOk. The OK and delete buttons are enabled only while the field holds text, which
 * onTextChanged and onResume keep in sync. onPause clears the field, and subclasses add behaviour
 * through the hooks and abstract methods.
 */
package com.dalletra.secretsafelite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalletra.secretsafelite.ui.UiHelper;
import com.dalletra.secretsafelite.ui.UsageChecker;

public abstract class MasterKeyBase extends Activity implements OnClickListener, OnKeyListener, TextWatcher
{
	/** First entry is the action of a long key 0 press */
	private final static String [] POPUP_KEYS = { "-/+", "#*?", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	/** First entry is the action of a long key 0 press */
	private final static String [] POPUP_KEYS_RUSSIAN = { 
		"-/+", "#*?", "\u0410\u0411\u0412\u0413", "\u0414\u0415\u0401\u0416\u0417", "\u0418\u0419\u041A\u041B", 
		"\u041C\u041D\u041E\u041F", "\u0420\u0421\u0422\u0423", "\u0424\u0425\u0426\u0427", "\u0428\u0429\u042A\u042B", 
		"\u042C\u042D\u042E\u042F" };

	/**
	 * Stays null when SecretSafe.VIBRATE_TIME is zero or less, and vibrate() then does nothing.
	 */
	protected Vibrator vibrator;
	protected ProgressDialog progressDialog;
	protected SecretSafe app;
	protected TextView introText;
	protected EditText masterKey;
	protected Button	okButton;
	protected Button	okButton2;
	protected Button 	delButton;
	/**
	 * Indexed by digit, so nButtons[3] is the key that appends "3"; the popup tables use the same
	 * index.
	 */
	protected Button[] 	nButtons;
	protected Button[] 	dButtons;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Returning here leaves app and delButton null, so onResume calls System.exit(0) unless
		// onResumeHook returns true.
		if (UsageChecker.isOnTheWayBackToStart())
			return;

		// Runs before setContentView and before any view field is assigned, so an override cannot
		// use the buttons or the key field yet.
		onCreateHook();

		app = (SecretSafe)getApplication();

		if (SecretSafe.VIBRATE_TIME > 0)
			vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);

		setContentView(R.layout.masterkey_input);
		introText = (TextView)findViewById(R.id.control_masterkey_intro);
		introText.setText(getInitialLabelId());
		masterKey = (EditText)findViewById(R.id.control_masterkey_key);
		masterKey.setOnKeyListener(this);
		masterKey.addTextChangedListener(this);	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		UiHelper.tryToHideFromRecentApp(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		float dis_width = display.getWidth();
		float dis_height = display.getHeight();
		float density = getResources().getDisplayMetrics().density;
		int buttonHeight = -1;
		float textSize = 12.0f;
		// Portrait 480x800 at density 1.5 gives buttonHeight 800/6 = 133 and textSize
		// 133/(5.5*1.5) ≈ 16.1 sp. Landscape 800x480 gives 480/6.5 = 73 and 73/(4*1.5) ≈ 12.2.
		// Heights of 400 or less keep -1, and no button is resized.
		if (dis_height > 400) // between QVGA=240 and HVGA=480
		{
			if (dis_height > dis_width)
			{
				buttonHeight = (int)(dis_height / 6.0f);
				textSize = buttonHeight / (5.5f * density);
			}
			else
			{
				buttonHeight = (int)(dis_height / 6.5f);
				textSize = buttonHeight / (4.0f * density);
			}
		}
		
		okButton  = (Button)findViewById(R.id.control_masterkey_ok);
		okButton.setOnClickListener(this);
		// Both OK buttons start disabled because the field is empty.
		okButton.setEnabled(false);

		// The second OK button shares this activity's onClick and always has the same enabled
		// state as the first.
		okButton2 = (Button)findViewById(R.id.control_masterkey_ok2);
		okButton2.setOnClickListener(this);
		okButton2.setEnabled(false);

		Button canButton = (Button)findViewById(R.id.control_masterkey_cancel);
		canButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				vibrate();
				onHandleCancel();
			}
		});
		delButton = (Button)findViewById(R.id.control_masterkey_del);
		delButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{	
				// Drops one character from the end and moves the cursor to the new end. setText
				// also fires onTextChanged, and the else branch covers a click on an already empty
				// field.
				final CharSequence cs = masterKey.getText();
				if (cs.length() > 0)
				{
					vibrate();
					int newLen = cs.length()-1;
					masterKey.setText(cs.subSequence(0,newLen));
					masterKey.setSelection(newLen);
					if (newLen == 0)
					{
						okButton.setEnabled(false);
						okButton2.setEnabled(false);
						delButton.setEnabled(false);
					}
				}
				else
				{
					okButton.setEnabled(false);
					okButton2.setEnabled(false);
					delButton.setEnabled(false);
				}
			}
		});

		// dynamical change
		if (buttonHeight > 48)
		{
			// Only OK and Cancel are resized here; okButton2 and delete keep their layout size.
			okButton.setHeight(buttonHeight);
			canButton.setHeight(buttonHeight);
			okButton.setTextSize(textSize);
			canButton.setTextSize(textSize);
		}
		dButtons = new Button[] { okButton, okButton2, canButton, delButton };
		
		// Numeric Keypad Buttons
		Button nButton0  = (Button)findViewById(R.id.control_numeric_0);
		Button nButton1  = (Button)findViewById(R.id.control_numeric_1);
		Button nButton2  = (Button)findViewById(R.id.control_numeric_2);
		Button nButton3  = (Button)findViewById(R.id.control_numeric_3);
		Button nButton4  = (Button)findViewById(R.id.control_numeric_4);
		Button nButton5  = (Button)findViewById(R.id.control_numeric_5);
		Button nButton6  = (Button)findViewById(R.id.control_numeric_6);
		Button nButton7  = (Button)findViewById(R.id.control_numeric_7);
		Button nButton8  = (Button)findViewById(R.id.control_numeric_8);
		Button nButton9  = (Button)findViewById(R.id.control_numeric_9);
		nButtons = new Button[] { nButton0, nButton1, nButton2, nButton3, nButton4, 
								  nButton5, nButton6, nButton7, nButton8, nButton9 };

		for (int i = 0; i < 10; i++) 
		{
			final Button nButton = nButtons[i];
			if (buttonHeight > 48)
			{
				nButton.setHeight(buttonHeight);
				nButton.setTextSize(textSize);
			}
			// Captured per iteration, so each key's listener appends its own digit.
			final String nString = Integer.toString(i);
			nButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					// append also triggers onTextChanged, which enables the same buttons that are
					// checked below.
					masterKey.append(nString);
					vibrate();
					if (!delButton.isEnabled())
						delButton.setEnabled(true);
					if (!okButton.isEnabled())
					{
						okButton.setEnabled(true);
						okButton2.setEnabled(true);
					}
				}
			});
			// Picks the Cyrillic table whenever the localized label of key 3 does not start with
			// "D". This is evaluated again for every key.
			final boolean useRussianLocale = !getResources().getString(R.string.button_numeric_3).startsWith("D");
			final String popupKeys = useRussianLocale ? POPUP_KEYS_RUSSIAN[i] : POPUP_KEYS[i];
			nButton.setOnLongClickListener(new OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					// Returning true consumes the long press, so the plain click listener does not
					// also append the digit.
					showPopup(nButton, popupKeys);
					return true;
				}
			});
		}
		
		// A positive value is a dialog id passed to showDialog; zero or a negative value shows
		// nothing.
		final int dialogToShow = app.initialDatabaseCheck();
		if (dialogToShow > 0)
			showDialog(dialogToShow);
	}

	public boolean onCreateThumbnail (Bitmap outBitmap, Canvas canvas) 
	{ 
		return UiHelper.onCreateThumbnailOverwrite(outBitmap, canvas, this.getResources());
	}
	
	protected void onCreateHook()
	{
		// Nothing special to do
	}

	@Override
	protected void onResume() 
	{	
		super.onResume();
		if (onResumeHook())
			return;

		// Both being null means onCreate returned early, and the activity has no usable views.
		if (app == null || delButton == null)
		{
			Log.d("secretsafelite.UI", "MasterKeyBase.onResume " + app + " " + delButton + " => EXIT");
			System.exit(0);
		}
		// Brings the OK and delete buttons in line with the field, whose content may have changed
		// while the activity was paused.
		if (masterKey == null || masterKey.getText().length() == 0)
		{
			if (delButton.isEnabled())
				delButton.setEnabled(false);
			if (okButton.isEnabled())
			{
				okButton.setEnabled(false);
				okButton2.setEnabled(false);
			}
		}
		else
		{
			if (!delButton.isEnabled())
				delButton.setEnabled(true);
			if (!okButton.isEnabled())
			{
				okButton.setEnabled(true);
				okButton2.setEnabled(true);
			}
		}
		
		if (SecretSafe.SHOW_KEYBOARD_ON_START)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/** If this returns true , the whole onResume will be finished */
	protected boolean onResumeHook()
	{
		return false; // Nothing to do
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// The typed key does not outlive the screen, and the change fires onTextChanged, which
		// disables OK and delete.
		masterKey.setText("");
		onPauseHook();
	}
	
	protected void onPauseHook()
	{
		// Nothing to do
	}

	// =====================================================================================

	@Override
	public void onClick(View v) 
	{ 
		// Shared by both OK buttons, so fromKeyboard is false here; onKey passes true.
		vibrate();
		onHandleOk(false);
	}

	public void afterTextChanged(Editable s) { }
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/** TextWatcher
	 * To enable and disable the del and ok Button, if there is actually a masterKey user input. 
	 */
	public void onTextChanged(CharSequence cs, int start, int before, int count) 
	{ 
		// Each setEnabled call is made only when the state actually changes.
		if (cs.length() > 0)
		{
			if (!delButton.isEnabled())
				delButton.setEnabled(true);
			if (!okButton.isEnabled())
			{
				okButton.setEnabled(true);
				okButton2.setEnabled(true);
			}
		}
		else
		{
			if (delButton.isEnabled())
				delButton.setEnabled(false);
			if (okButton.isEnabled())
			{
				okButton.setEnabled(false);
				okButton2.setEnabled(false);
			}
		}
	}

	/** OnKeyListener (attached to masterKey)
	 * This is only used to simulate the action of the OK button, if ENTER or the hard keypad center key is used.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		boolean handled = false;

		// Reacting only to ACTION_UP runs onHandleOk once per key press rather than on both down
		// and up.
		if (event.getAction() == KeyEvent.ACTION_UP) 
		{
			switch (keyCode) 
			{
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					onHandleOk(true);
					handled = true;
				default:
			}
		}
		return handled;
	}
	
	protected void vibrate()
	{
		if (vibrator != null)
			vibrator.vibrate(SecretSafe.VIBRATE_TIME);
	}
	
	private void showPopup(Button parentButton, String popupKeys) 
	{
		int[] location = new int[2];
		parentButton.getLocationOnScreen(location);
		int parentButtonWidth = parentButton.getWidth();
		int parentButtonHeight = parentButton.getHeight();
		
		/// button size derived from the parent button, plus a bit of margin
		int singleButtonSize = (3 * parentButtonHeight + parentButtonWidth) / (2 * 4);
		int margin = (singleButtonSize / 20) + 1;
		int popupWidth = popupKeys.length() * (singleButtonSize + margin) + margin;
		int popupHeight = singleButtonSize + 2 * margin;
		final PopupWindow popup = new PopupWindow(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(Color.WHITE);
		
		for (char c : popupKeys.toCharArray()) 
		{
			final String text = String.valueOf(c);
			Button button = new Button(this);
			button.setLayoutParams(new ViewGroup.LayoutParams(singleButtonSize, singleButtonSize));
			button.setText(text);
			button.setBackgroundColor(Color.DKGRAY);
			button.setTextColor(Color.WHITE);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, parentButton.getTextSize() * 1.2f);
			
			button.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					masterKey.append(text);
					vibrate();
					// Each popup accepts a single character and then closes.
					popup.dismiss();
				}
			});
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(singleButtonSize, singleButtonSize);
			// Each button gets a left margin but no right one; the extra margin added to
			// popupWidth supplies the gap after the last button.
			layoutParams.setMargins(margin, margin, 0, margin);
			layout.addView(button, layoutParams);
		}
		popup.setContentView(layout);
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		popup.setFocusable(true);
		
		final int OFFSET_X = (parentButtonWidth / 2) - (popupWidth / 2);
		final int OFFSET_Y = -popupHeight;
		
		/// For dismissal of popup window when touching outside the button
		popup.setBackgroundDrawable(new BitmapDrawable()); 
		// With a 100-wide parent and a 183-wide popup, the offset is 50-91 = -41, centring the
		// popup horizontally. The negative Y offset places it just above the button.
		popup.showAtLocation(parentButton, Gravity.NO_GRAVITY, location[0] + OFFSET_X, location[1] + OFFSET_Y);
	}
	
	/**
	 * fromKeyboard is true when ENTER or the D-pad center triggered the call, and false for either
	 * OK button.
	 */
	abstract protected void onHandleOk(boolean fromKeyboard);
	abstract protected void onHandleCancel();
	/**
	 * The returned resource id sets the intro text when onCreate runs.
	 */
	abstract protected int getInitialLabelId();
}

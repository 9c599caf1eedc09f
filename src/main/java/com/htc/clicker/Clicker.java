/*
 * Runs a typing calibration screen: it shows a lowercase text, highlights the part already
 * covered, and at the end saves bias values, a touch log, or both. onCreate picks one of three
 * modes from the launching intent: launcher category means recorder with a timestamped log file, a
 * LogFilename extra means touch-tool mode with the caller's path, and anything else means plain
 * calibration. It passes the log path, the text view and the hint flag straight into ClickerView's
 * fields. moveCursor and completed drive progress and the end of a session. The options menu can
 * start a simulation, which shows a progress dialog through runSimulateHandler while a background
 * thread writes the file.
 */
package com.htc.clicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own click listener, which onCreate registers only for the restart button in portrait
 * calibration mode.
 */
public class Clicker extends Activity implements View.OnClickListener{
	// When no calibration text is available, a factory-default pangram
	//   text is adopted for calibration.
	
	public static final String CALIBRATION_DIR = "calibration";
	public static final String CALIBRATION_TEXT_FILE = "calibration.txt"; 

	/**
	 * Keys read from the launching intent; SipType is never used here except to be copied onto the
	 * intent in onClick.
	 */
	private static final String INTENT_EXTRA_LOG_PATH   = "LogFilename";
	private static final String INTENT_EXTRA_SHOW_HINT  = "ShowHint";
	private static final String INTENT_EXTRA_SIP_TYPE   = "SipType";

	/**
	 * Values for mProcType, chosen once in onCreate; they decide what completed saves and whether
	 * the options menu has items.
	 */
	private static final int FOR_CALIBRATION = 0;
	private static final int FOR_RECORDER    = 1;
	private static final int FOR_TOUCH_TOOL  = 2;

	private static final int MENU_BIAS       = 1001;
	private static final int MENU_RESET      = 1002;
	private static final int MENU_CHANGE_SIP = 1003;
	private static final int MENU_SIMULATE   = 1004;

	private static final String LOG_TAG = "CLICKER";
	
	/**
	 * After onCreate this holds only lowercase letters and spaces, whether it came from the file
	 * or from the pangram resource.
	 */
	protected String   mCalibrationText     = null;
	private   ClickerView    mClicker;
	private   String         mFilename;
	private   TextView       mText;
	private   int            mProcType      = FOR_CALIBRATION;
	/**
	 * Built once from the normalized text; moveCursor changes only the span on it, never the
	 * characters.
	 */
	protected SpannableString mSpannableCalibrationText = null;
	/**
	 * One span instance is reused, so setting it again moves its range instead of stacking
	 * highlights.
	 */
	private BackgroundColorSpan mMarkUpStyle	;
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// lock the display to its current orientation so that it
		//   does not turn into other modes
		if (getResources().getConfiguration().orientation == 
		        Configuration.ORIENTATION_LANDSCAPE) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
        	// assume if not landscape then portrait.
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
		// if this was started from the launcher, act as a recorder
		Set<String> set = getIntent().getCategories();
		// getCategories can return null when the intent has no categories, so the null check comes
		// before contains.
		if (set!=null && set.contains(Intent.CATEGORY_LAUNCHER)) {
			mProcType = FOR_RECORDER;
			// Names have second resolution (month, day, hour, minute, second, then .txt), so one
			// recorder session gets one file.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss'.txt'");
			File dataDir = new File(Environment.getExternalStorageDirectory(), CALIBRATION_DIR);
			// mkdir creates only the last level and leaves an existing directory as it is.
			dataDir.mkdir();
			mFilename = dataDir.getPath() + File.separator +
								   formatter.format(new Date());
			setTitle(mFilename);
			// A null result falls through to the pangram below; an existing but empty file gives
			// an empty string, which is kept.
			mCalibrationText = getCalibrationTextFromFile();
		} else if (getIntent().hasExtra(INTENT_EXTRA_LOG_PATH)) {
			// Touch-tool mode writes to the path the caller supplies instead of a generated one.
			mProcType = FOR_TOUCH_TOOL;
			mFilename = getIntent().getStringExtra(INTENT_EXTRA_LOG_PATH);
			setTitle(mFilename);
			mCalibrationText = getCalibrationTextFromFile();
		} else {
			// mFilename stays null in this mode, and that null is what the view receives.
			mProcType = FOR_CALIBRATION;
			setTitle(getResources().getString(R.string.app_name_for_sip));
		}
		if (mCalibrationText == null) {
			mCalibrationText = getResources().getString(R.string.pangram);
		}

		// The calibration text should only have spaces and
		//   lower case alphabetic letters
		mCalibrationText = mCalibrationText.toLowerCase().replaceAll("[^a-zA-Z ]", "");
		
		String current =
			Settings.Secure.getString(getBaseContext().getContentResolver(),
									  Settings.Secure.DEFAULT_INPUT_METHOD);
		
		// for comparing current IME setting with other items in the list
		InputMethodManager imm = (InputMethodManager)
		getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> ims = imm.getEnabledInputMethodList();

		// look up the current IME in the enabled list
		int count = ims.size();
		for (int i = 0; i < count; i++) {
			InputMethodInfo ii = ims.get(i);
			if (ii.getId().equals(current)) {
				ii.getServiceName();
				break;
			}
		}
		
		// The layout must be set before the findViewById calls below can return its views.
		setContentView(R.layout.clicker);
		mClicker = findViewById(R.id.clicker);
		mClicker.mFilename = mFilename;
		mText = findViewById(R.id.calibration_text);
		mSpannableCalibrationText = new SpannableString(mCalibrationText);
		mText.setText(mSpannableCalibrationText);
		mMarkUpStyle = new BackgroundColorSpan(getResources().getColor(R.color.markup));
		mClicker.mText  = mText;

		// hide the hints when the caller asks so
		if (!getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_HINT, true)) {
			mClicker.mShowHint = false;
			((TextView)findViewById(R.id.guide_message)).setText(R.string.guide_message_without_hint);
		}
		
		// The restart control is shown only in calibration mode and only in portrait.
		if (mProcType == FOR_CALIBRATION && getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_PORTRAIT)
		{
			findViewById(R.id.restart).setVisibility(View.VISIBLE);
			findViewById(R.id.restart_button).setOnClickListener(this);
		}

		// Created up front; the SIMULATE_START case builds a new one if the SIMULATE_STOP path has
		// nulled this one.
		waitDialog = new ProgressDialog(this);
	}

	/**
	 * Joins all non-empty lines with no separator, so lines "the quick" and "brown fox" give "the
	 * quickbrown fox". Any failure, including a missing file, returns null. The reader is closed
	 * by try-with-resources.
	 */
	private String getCalibrationTextFromFile() {
		StringBuffer sb = new StringBuffer();
		try (BufferedReader br =
				new BufferedReader(new FileReader(
												  new File(Environment.getExternalStorageDirectory(),
						   		    							CALIBRATION_DIR + File.separator +
						   		    							CALIBRATION_TEXT_FILE)))) {
			String str = br.readLine();
			while (str!=null) {
				if (str.length() > 0) {
					sb.append(str);
				}
				str=br.readLine();
			}
		} catch (Exception e) {
			// return null so that the default pangram is used instead
			return null;
		}
		return sb.toString();
	}
	
	protected void moveCursor(int pos) {
		if (pos > 0) {
			// Highlights characters 0 to pos; pos must not exceed the text length. A pos of zero
			// or less leaves the earlier highlight as it was.
			mSpannableCalibrationText.setSpan(mMarkUpStyle, 0, pos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// Setting the text again makes the view pick up the moved span.
			mText.setText(mSpannableCalibrationText);
			mText.invalidate();
		}
	}
	
	/**
	 * Ends a session according to mProcType. Calibration saves bias values and recorder saves the
	 * log; both then show a message and close after two seconds or on Back. Touch-tool mode saves
	 * both but waits for the user to press Next.
	 */
	protected void completed() {
		Handler handler = new Handler();
		switch(mProcType) {
		case FOR_CALIBRATION:
			mClicker.saveBiasValue();
			break;
		case FOR_RECORDER:
			mClicker.saveToFile();
			break;
		case FOR_TOUCH_TOOL:
			// show AlertDialog for user to affirm the finish of analysis
			new AlertDialog.Builder(this).
				setMessage(getResources().getText(R.string.complete_message_for_touch_tool)).
				setNeutralButton(R.string.next, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			// also run the file generation code later.
			handler.post(new Runnable()
			{
				public void run() {
					mClicker.saveBiasValue();
					mClicker.saveToFile();
				}
			});
			// Returns so that touch-tool mode skips the timed finish and closes only through the
			// Next button.
			return;
		}
		new AlertDialog.Builder(this).
			setMessage(getResources().getText(R.string.complete_message)).
			setOnKeyListener(new AlertDialog.OnKeyListener() {
					@Override
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event)
					{
						boolean ret = false;
						// Only Back is consumed and finishes at once; other keys return false and
						// keep their default handling.
						if (KeyEvent.KEYCODE_BACK == keyCode) {
							finish();
							ret = true;
						}
						return ret;
					}
				}).show();
		// Closes the activity 2000 ms after completion even if the dialog is still open.
		handler.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 2000);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
		// Items are added only in recorder mode in portrait; otherwise the menu stays empty but
		// the method still returns true.
		if (mProcType == FOR_RECORDER && getResources().getConfiguration().orientation ==
			   Configuration.ORIENTATION_PORTRAIT) {
			menu.add(Menu.NONE, MENU_BIAS,       Menu.NONE, R.string.bias);
			menu.add(Menu.NONE, MENU_RESET,      Menu.NONE, R.string.reset);
			menu.add(Menu.NONE, MENU_CHANGE_SIP, Menu.NONE, R.string.change_sip);
			menu.add(Menu.NONE, MENU_SIMULATE,   Menu.NONE, R.string.simulate);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_BIAS:
			// Reads four floats from system settings, using the view's key and default arrays:
			// indices 0 and 1 for x, 2 and 3 for y.
			String biasValue = "x: alpha is " + 
									   Settings.System.getFloat(getContentResolver(),
																mClicker.mSettings[0],
																mClicker.mSettingsDef[0]) +
									   ", beta is " +
									   Settings.System.getFloat(getContentResolver(),
																mClicker.mSettings[1],
																mClicker.mSettingsDef[1]) +
									   "\ny: alpha is " +
									   Settings.System.getFloat(getContentResolver(),
																mClicker.mSettings[2],
																mClicker.mSettingsDef[2]) +
									   ", beta is " +
									   Settings.System.getFloat(getContentResolver(),
																mClicker.mSettings[3],
																mClicker.mSettingsDef [3]);
			new AlertDialog.Builder(this).setMessage(biasValue).show();
			break;
		case MENU_RESET:
			mClicker.resetBiasValue();
			new AlertDialog.Builder(this).
					setMessage("Calibration profile has been reset to factory defaults.").show();
			break;
		case MENU_CHANGE_SIP:
			// launch InputMethodPicker
			InputMethodManager imm = (InputMethodManager)
			getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showInputMethodPicker();
			break;
		case MENU_SIMULATE:
			Message msg = new Message();
			msg.what = SIMULATE_START;
			// show the dialog before the worker thread uses it
			runSimulateHandler.dispatchMessage(msg);

			// The simulation file is generated off the UI thread; the SIMULATE_STOP case closes
			// the dialog afterwards.
			new Thread(){            
				@Override
				public void run(){
					mClicker.makeSimulationFile();
				}
			}.start();
			break;
		}
		return true;
	}
	/**
	 * Message codes for runSimulateHandler; they only need to differ from each other.
	 */
	protected static final int SIMULATE_START = 12345;
	protected static final int SIMULATE_STOP = 54321;
	ProgressDialog waitDialog;
	
	/**
	 * Built during field initialization, so it uses the looper of the thread that constructs the
	 * activity.
	 */
	Handler runSimulateHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case SIMULATE_START:
					// the dialog is released after each simulation
					if (waitDialog == null)
						waitDialog = new ProgressDialog(Clicker.this);
					waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					waitDialog.setMessage(getResources().getText(R.string.generating_message));
					// The dialog cannot be cancelled while generation runs; SIMULATE_STOP makes it
					// cancelable again.
					waitDialog.setCancelable(false);
					waitDialog.show();
				break;
				case SIMULATE_STOP:
					// The bar is set to its maximum so it shows full at completion, whatever
					// progress was reported before.
					waitDialog.setProgress(waitDialog.getMax());
					waitDialog.setCancelable(true);
					waitDialog.setMessage(getResources().getText(R.string.simulation_complete_message));

					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						
						@Override
						public void run()
						{
							// The check covers a dialog the user has already cancelled; nulling it
							// makes the next SIMULATE_START build a fresh one.
							if(waitDialog != null && waitDialog.isShowing()){
								waitDialog.dismiss();
								waitDialog = null;
							}
						}
					}, 2000);
				break;
					
			}
			
		}
	};

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.restart_button:
			// Relaunches this activity by explicit class name without LogFilename or the launcher
			// category, so the new instance again starts in calibration mode before this one
			// finishes.
			Intent i = new Intent();
			i.setClassName("com.htc.clicker", "com.htc.clicker.Clicker");
			String sipType = getIntent().getStringExtra(INTENT_EXTRA_SIP_TYPE);
			if (null!=sipType)
				i.putExtra(INTENT_EXTRA_SIP_TYPE, sipType);
			startActivity(i);
			finish();
			break;
		}
	}
	
}

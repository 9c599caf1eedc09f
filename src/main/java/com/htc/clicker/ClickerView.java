package com.htc.clicker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Shows the keyboard image and asks the user to tap each character of the calibration text in
 * order. Two decayed line fits map raw touch coordinates to key centres, and their intercepts and
 * slopes are stored in system settings.
 */
public class ClickerView extends View {
	// Tag for log output.
	private static final String LOG_TAG = "CLICKER";
	
	// Touches farther than this from the active key are ignored.
	private static final float ERROR_BOUND = 60; 
	
	// Control the speed of time decay for standard linear regression.
	private static final float DECAY = 0.9f;
	
	// We need to know the sip type in order to read the correct background 
	// picture resource, so this flag is designed to deal with it.
	private static final int TYPE_DEFAULT = 0;
	private static final int TYPE_CIME = 1;

	private static final int COLOR_RED = 0xffff0000;
	
	/**
	 * Here we define some keys for setting's values.
	 */
	// Calibration values when portrait.
	private final String[] KEYBOARD_P_BIAS = { /* Calibration values when portrait. */
		"port_bias_x_alpha", "port_bias_x_beta", "port_bias_y_alpha", "port_bias_y_beta"};
	private final float[] KEYBOARD_P_BIAS_DEF = {/* Default values when portrait. */
		0.0f,       /* X's Alpha value, which is "Intercept". */
		1.0f,       /* X's Beta value, which is "Slope". */
		-3.0f,      /* Y's Alpha value, which is "Intercept". */
		0.96f};     /* Y's Beta value, which is "Slope". */
	
	// Calibration values when landscape.
	private final String[] KEYBOARD_L_BIAS = { /* Calibration values when landscape. */
		"land_bias_x_alpha", "land_bias_x_beta", "land_bias_y_alpha", "land_bias_y_beta"};
	private final float[] KEYBOARD_L_BIAS_DEF = {/* Default values when landscape. */	
		0.0f,       /* X's Alpha value, which is "Intercept". */
		1.0f,       /* X's Beta value, which is "Slope". */
		0.0f,       /* Y's Alpha value, which is "Intercept". */
		1.0f};      /* Y's Beta value, which is "Slope".  */

	// Scratch buffer for the alpha and beta of a line fit.
	private float[] mHelperAlphaBeta = new float[2];
	
	// Path of the calibration data file.
    protected String mFilename;
    
    // These Strings stand for real Setting values.
    protected String[] mSettings = new String[4];
    protected float[] mSettingsDef = new float[4];
	
	// Constructor
	public ClickerView(
			Context context, 
			AttributeSet attrs) 
	{
		super(context, attrs);
		// The hosting context must be a Clicker, because the view reads its calibration text,
		// dialogs and handler; any other context fails this cast.
		this.mContext = (Clicker) context;		
		final Resources res = mContext.getResources();

		this.mPangram = mContext.mCalibrationText;
		// One hit is expected per character of the calibration text, spaces included.
		mTargetHits = mPangram.length();

		mTouches = new Vector<Touch>(mTargetHits);
		mCorrectedTouches = new Vector<Touch>(mTargetHits);
		mPaint.setAntiAlias(true);
		
		final String keys = res.getString(R.string.keys);
		final int[] size, pos;

		if ( TYPE_CIME == getCurrentIMEType(context) ) {
			mBitmap   = BitmapFactory.decodeResource( res, R.drawable.cime_sip );
		    size      = res.getIntArray( R.array.cime_size );
		    pos       = res.getIntArray( R.array.cime_pos );
		} else {
			mBitmap   = BitmapFactory.decodeResource( res, R.drawable.sip );
		    size      = res.getIntArray( R.array.size );
		    pos       = res.getIntArray( R.array.pos );
		}
		
		// Setting keys and defaults follow the orientation at construction time; a later rotation
		// does not re-pick them unless the view is rebuilt.
		initSettings();
		
        // The default size of sip.
        mKeyWidth = size[0];
        mKeyHeight = size[1];
        mSpaceWidth = size[2];
        mSpaceHeight = size[3];
        
        // keys and pos are parallel: pos holds a left and top value for each character, so it
        // needs at least twice as many entries as keys has characters. Every character of the
        // calibration text must appear in keys, or later lookups get null.
        final int len = keys.length();
        mKeyMap = new HashMap<Character, float[]>(len);
        for (int i = 0; i < len; i++) {
            mKeyMap.put(keys.charAt(i), new float[] {pos[i * 2], pos[i * 2 + 1]});
        }		
	}//ClickerView(Context context, AttributeSet attrs)
	
	private void initSettings() {
		final Resources res = getResources();
		final int orientation = res.getConfiguration().orientation;
    	if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) { // landscape
		    for ( int i = 0 ; i < KEYBOARD_L_BIAS.length ; i++ ) {
				mSettings[i] = KEYBOARD_L_BIAS[i];
				mSettingsDef[i] = KEYBOARD_L_BIAS_DEF[i];
			}
    	} else { // portrait
		    for ( int i = 0 ; i < KEYBOARD_P_BIAS.length ; i++ ) {
				mSettings[i] = KEYBOARD_P_BIAS[i];
				mSettingsDef[i] = KEYBOARD_P_BIAS_DEF[i];
			    }
		}		
	}	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		// Seeding runs only before the first active key exists. Each fit needs two points with
		// different x before getAlphaBeta divides by a nonzero value, and the very first touch is
		// corrected using this seed.
		if (mActive == null) {
			final float[] q = mKeyMap.get(Character.valueOf('q'));
			final float[] m = mKeyMap.get(Character.valueOf('m'));
			mOffsetX.addPoint(q[0] + mKeyWidth / 2, q[0] + mKeyWidth / 2);
			mOffsetX.addPoint(m[0] + mKeyWidth / 2, m[0] + mKeyWidth / 2);
			mOffsetY.addPoint(q[1] + mKeyHeight / 2, q[1] + mKeyHeight / 2);
			mOffsetY.addPoint(m[1] + mKeyHeight / 2, m[1] + mKeyHeight / 2);

			// Obtain an initial one.
			changeActive();
		}
	}//onSizeChanged
	
	/**
	 * draw sip and hint rectangle for user to finish touching.
	 */
	@Override
	public void draw(Canvas canvas) {		
		super.draw(canvas);

		canvas.drawBitmap( mBitmap, 0, 0, mEmptyPaint );
		// When the hint is hidden or every hit is in, only the keyboard image is drawn; otherwise
		// mActive is set.
		if (!mShowHint || mTouches.size() >= mTargetHits) return;
		
		// Draw the rectangle around the active key.
		mPaint.setColor(COLOR_RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		final float[] p = mKeyMap.get(Character.valueOf(mActive.ch));
		if ( mActive.ch != ' ' ) {
			canvas.drawRect(p[0], p[1] + 1, p[0] + mKeyWidth, p[1]
					+ mKeyHeight, mPaint);
		} else {
			canvas.drawRect(p[0], p[1] + 1, p[0] + mSpaceWidth, p[1] + mSpaceHeight, mPaint);
		}
		// Resets to a hairline so a later use of mPaint does not inherit the 3 px stroke.
		mPaint.setStrokeWidth(0);		
	}//draw(Canvas canvas)
	
	/**
	 * Change current touch coordinates.
	 */
	private void changeActive() {
		boolean isSpace = false;
		// The number of finished touches is also the index of the next expected character.
		final int count = mTouches.size();

		// Move the cursor in the calibration text.
		mContext.moveCursor(count);
		if (count < mTargetHits) {
			char ch = mPangram.charAt(count);
			if (ch == ' ') isSpace = true;
			final float[] p = mKeyMap.get(Character.valueOf(ch));
            
            if( !isSpace ){
            	mActive = new Touch(ch, p[0] + mKeyWidth / 2, p[1] + mKeyHeight / 2);
            } else {
            	mActive = new Touch(ch, p[0] + mSpaceWidth / 2, p[1] + mSpaceHeight / 2);
            }
			
			if (mText != null) {
				final Layout layout         = mText.getLayout();
				final int cursor_line       = layout.getLineForOffset(mTouches.size());
				final int last_line         = layout.getLineCount() - 1;
				final int remain_height     = mText.getHeight() - layout.getLineBottom(cursor_line);
				final int remain_last_lines = mText.getLineHeight();
					  
				// Scroll the text view so the cursor line stays visible.
				if(cursor_line != last_line && remain_height < remain_last_lines){
					mText.scrollTo(0, (cursor_line - 1) * mText.getLineHeight());
				}// Overlap message area
			}// Update cursor location.
		} else {
			// With an empty calibration text this runs at once and mActive stays null.
			mContext.completed();
		}
	}//changeActive()
	
	protected void saveBiasValue() {
		final ContentResolver resolver = mContext.getContentResolver();
		mOffsetX.getAlphaBeta(mHelperAlphaBeta);
		// Order is intercept then slope for X, then the same for Y, matching the key arrays.
		Settings.System.putFloat(resolver, mSettings[0], mHelperAlphaBeta[0]);
		Settings.System.putFloat(resolver, mSettings[1], mHelperAlphaBeta[1]);
		mOffsetY.getAlphaBeta(mHelperAlphaBeta);
		Settings.System.putFloat(resolver, mSettings[2], mHelperAlphaBeta[0]);
		Settings.System.putFloat(resolver, mSettings[3], mHelperAlphaBeta[1]);
	}
	
	protected void resetBiasValue() {
		final ContentResolver resolver = mContext.getContentResolver();
		Settings.System.putFloat(resolver, mSettings[0], mSettingsDef[0]);
		Settings.System.putFloat(resolver, mSettings[1], mSettingsDef[1]);
		Settings.System.putFloat(resolver, mSettings[2], mSettingsDef[2]);
		Settings.System.putFloat(resolver, mSettings[3], mSettingsDef[3]);
	}
	
	/**
	 * This function basically write calibration values into a SD card with a designated
	 * file name.
	 */
	protected void saveToFile() {
		if (mFilename == null) return;

	    final int[] xy = new int[2];
	    getLocationOnScreen(xy);
	    StringBuilder sb   = new StringBuilder();

	    final float safeTopY    = mKeyMap.get('q')[1] + (2*mKeyHeight);
	    final float safeBottomY = mKeyMap.get('q')[1] + (3*mKeyHeight);
	    final float safeLeftX   = mKeyMap.get('z')[0];
	    final float safeRightX  = mKeyMap.get('m')[0] + mKeyWidth;
		
	    Log.v("MARKLIAO", "[ClickerView::saveToFile] >> bounds= "+ sb.append(
	    		"" + safeTopY + ',' + safeBottomY +
	    		',' + safeLeftX + 
	    		',' + safeRightX + '\n'
    		));
	    
	    // X is left relative to the view, and Y is shifted by the view's top on screen.
	    for (Touch t : mTouches) {
	    	sb.append(t.toString(0, xy[1]));
	    }
	    
	    try {
	        File file = new File(mFilename);
	        // Replaces any existing file.
	        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
	            bw.write(sb.toString());
	        }
	    } catch (IOException e) {
	        Log.e(LOG_TAG, "Failed to save calibration data file into SD card.", e);
	    }

	}//saveToFile()
	
	protected void makeSimulationFile() {
		if (mFilename == null) return;

	    final int[] xy = new int[2];
	    getLocationOnScreen(xy);
	    StringBuilder sb   = new StringBuilder();

	    final float safeTopY    = mKeyMap.get('q')[1] + (2*mKeyHeight);
	    final float safeBottomY = mKeyMap.get('q')[1] + (3*mKeyHeight);
	    final float safeLeftX   = mKeyMap.get('z')[0];
	    final float safeRightX  = mKeyMap.get('m')[0] + mKeyWidth;
		int sipheight = this.getHeight();
	    
		// Header line: safe top, safe bottom, safe left, safe right, view height.
		sb.append(""+safeTopY+","+safeBottomY+","+safeLeftX+","+safeRightX+","+sipheight+"\n");
		
	    Log.v("MARKLIAO", "[ClickerView::saveToFile] >> bounds= "+sb);
	    
	    final int len = mPangram.length();

	    mContext.waitDialog.setMax(len);
	    
	    // Simulate a down, move and up touch at the center of each key.
	    for (int i=0; i<len; ++i) {
	    	final char ch = mPangram.charAt(i);
	    	final float[] p = mKeyMap.get(Character.valueOf(ch));
	    	final float x = p[0] + (ch != ' ' ? mKeyWidth : mSpaceWidth) / 2;
	    	final float y = p[1] + (ch != ' ' ? mKeyHeight : mSpaceHeight) / 2;
	    	final Touch t = new Touch(ch, x, y);
	    	
	    	Log.d("MARKLIAO", "[ClickerView::makeSimulationFile] >> x= "+x+", y="+y+", ch=["+ch+"]");
	    	
	    	// Touch and target coincide, so every written dx and dy is zero.
	    	t.touched(MotionEvent.ACTION_DOWN, x, y);
	    	t.touched(MotionEvent.ACTION_MOVE, x, y);
	    	t.touched(MotionEvent.ACTION_UP, x, y);
	    	
	    	sb.append(t.toString(0, xy[1]));
	    	
	    	mContext.waitDialog.setProgress(i);
	    }
	    
	    try {
	    	final File dataDir = new File(Environment.getExternalStorageDirectory(), Clicker.CALIBRATION_DIR+File.separator+"player_out");
			dataDir.mkdir();
			Log.i("MARKLIAO","[TestClickerPlaybackTest::startPlayback] >> dataDir.getParent()= "+ dataDir.getParent()+" exist?"+dataDir.getParentFile().exists()+"\n"+
					"dataDir = "+dataDir.getPath()+" exist?"+dataDir.exists());	    	
	    	final File file = new File(mFilename);
	    	// Appends, so the header and touch lines follow whatever the file already holds.
	    	try (final FileWriter fileWriter = new FileWriter(file,true)) {
	    		fileWriter.write(sb.toString());
	    	}
	    } catch (IOException e) {
	        Log.e(LOG_TAG, "Failed to save calibration data file into SD card.", e);
	    }
	    
	    Message m = new Message();
	    m.what = Clicker.SIMULATE_STOP;
	    mContext.runSimulateHandler.removeMessages(Clicker.SIMULATE_START);
	    mContext.runSimulateHandler.sendMessage(m);
	}//makeSimulationFile()
	
	// Linear correction using the current fit of the given line.
	private float correction(LineFit line, float x) {
		line.getAlphaBeta(mHelperAlphaBeta);
		return correction(mHelperAlphaBeta, x);
	}
	
	// As well.
	private float correction(float[] alphaBeta, float x) {
		return alphaBeta[0] + alphaBeta[1] * x;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Once all hits are in, events are left to other handlers.
		if (mTouches.size() >= mTargetHits) return false;
		final int action = event.getAction();
		float touchX = event.getX();
		final float touchY = event.getY();
		if (touchX > 328 - 10){
			touchX -= 10;
		}

		// Ignore touches that are too far from the active key.
		if ((Math.abs(touchX - mActive.x) >= ERROR_BOUND)||
			(Math.abs(touchY - mActive.y) >= ERROR_BOUND)){
			// A rejected ACTION_DOWN also means the rest of that gesture is not delivered to this
			// view.
			return false;
		}
		Log.i(LOG_TAG, "touchX is " + touchX + ", x is " + mActive.x + ", touchY is " + touchY + " and y is " + mActive.y);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			mActive.touched(action, touchX, touchY);
			// Record the touch as corrected by the current line fits.
			Touch corrected = new Touch(mActive.ch, mActive.x, mActive.y);
			// Uses the fit before this touch is added, so the corrected point shows only what
			// earlier touches predicted.
			final float x = correction(mOffsetX, touchX); // x, Alpha, Beta
			final float y = correction(mOffsetY, touchY); // y, Alpha, Beta
			corrected.touched(MotionEvent.ACTION_DOWN, x, y);
			mCorrectedTouches.add(corrected);
			// Space-bar touches are recorded but never enter the fits.
			if ( mActive.ch != ' ' ){
				mOffsetX.addPoint(touchX, mActive.x);
				mOffsetY.addPoint(touchY, mActive.y);				
			}

			break;
		}
		case MotionEvent.ACTION_MOVE:
			mActive.touched(action, touchX, touchY);
			break;
		case MotionEvent.ACTION_UP: {
			mActive.touched(action, touchX, touchY);
			// Every DOWN, MOVE and UP since the last UP lands in this one Touch before it is
			// committed.
			mTouches.add(mActive);
			// Move on to the next key and redraw the hint.
			changeActive();
			invalidate();
			break;
		}
		}
		
		return true;
	}//onTouchEvent(MotionEvent event)
	
    /**
     * The calibration text the user has to type.
     */
    protected String mPangram;
    
    // Paint configurations.
    private Paint mPaint = new Paint();
    private Paint mEmptyPaint = new Paint();
    
    // Whether to draw the hint rectangle around the active key.
    protected boolean mShowHint = true;

    // Input target hits.
    private int mTargetHits;

    private int mWidth;
    private int mHeight;

    private Clicker mContext;

    protected TextView mText;

    protected Bitmap mBitmap;

    // The size of each key.
    protected int mKeyWidth;
    protected int mKeyHeight;
    protected int mSpaceWidth;
    protected int mSpaceHeight;

    // Key locations.
    protected HashMap<Character, float[]> mKeyMap;

    // Make linear fit
    private LineFit mOffsetX = new LineFit( DECAY );
    private LineFit mOffsetY = new LineFit( DECAY );

    // Input text touched
    private Vector<Touch> mTouches;
    
    // Input text touched but we do corrected
    private Vector<Touch> mCorrectedTouches;
    
	// The touch currently expected from the user.
    private Touch mActive;

	private int getCurrentIMEType(Context context) {
		final ContentResolver cr = context.getContentResolver();
		String defaultInputMethodString = null;

		if ( null == cr ) return TYPE_DEFAULT;
		defaultInputMethodString = Settings.Secure.getString(cr, Settings.Secure.DEFAULT_INPUT_METHOD);
		// Needs an exact match of the stored component name; null or any other value gives
		// TYPE_DEFAULT.
		if ( "com.htc.android.cime/.HTCIMEService".equals( defaultInputMethodString ) ) return TYPE_CIME;

		return TYPE_DEFAULT;
	}//getCurrentIMEType()
	
}// Class end

/*
 * Drives the Clicker activity under Robolectric with synthetic touches on the keys of its
 * ClickerView and checks what each mode saves and shows. A plain intent runs calibration on the
 * pangram: it stores the x and y line fits as bias settings and finishes two seconds after the
 * completion message. The launcher intent runs recording: it reads its text from the calibration
 * text file, logs every touch event to a timestamped file, and offers an options menu. A
 * LogFilename extra runs the touch tool instead. The main looper only runs queued work when a
 * helper idles it, so each test idles or advances the clock before it checks anything.
 */
package com.htc.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.IInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class ClickerTest {
	private static final int RED = 0xffff0000;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final File calibrationDir = new File(Environment.getExternalStorageDirectory(), Clicker.CALIBRATION_DIR);

	private static Clicker start(Intent intent) {
		// setup() runs create, start and resume; idling afterwards runs work posted during them,
		// so the key map and layout are ready before any tap.
		Clicker clicker = Robolectric.buildActivity(Clicker.class, intent).setup().get();
		idle();
		return clicker;
	}

	/** What the launcher starts: the manifest's MAIN/LAUNCHER activity. */
	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.htc.clicker");
	}

	private static void idle() {
		// Runs the tasks on the main looper that are already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(long millis) {
		// Moves the clock forward and runs every message that falls due on the way, such as the
		// delayed finish two seconds after completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static ClickerView view(Clicker clicker) {
		return clicker.findViewById(R.id.clicker);
	}

	private static float[] centre(ClickerView view, char ch) {
		// The key map holds each key's top-left corner, and the space bar has its own size, so the
		// centre is the corner plus half the key. For example, q at (10, 6) with a 30-wide key has
		// its centre at x 25.
		final float[] p = view.mKeyMap.get(ch);
		return ch == ' ' ? new float[] {p[0] + view.mSpaceWidth / 2, p[1] + view.mSpaceHeight / 2}
				: new float[] {p[0] + view.mKeyWidth / 2, p[1] + view.mKeyHeight / 2};
	}

	/** DOWN, MOVE and UP on the key of ch, dx to its right; returns whether the DOWN was taken. */
	private static boolean tap(Clicker clicker, char ch, float dx) {
		final ClickerView view = view(clicker);
		final float[] c = centre(view, ch);
		final long t = SystemClock.uptimeMillis();
		boolean taken = false;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// All three events share one down time and event time, and only x is shifted by dx, so
			// a nonzero dx tests how far off-centre a touch may land.
			final MotionEvent event = MotionEvent.obtain(t, t, action, c[0] + dx, c[1], 0);
			final boolean ok = view.dispatchTouchEvent(event);
			// Only the result of DOWN is reported; the results of MOVE and UP are ignored.
			taken |= action == MotionEvent.ACTION_DOWN && ok;
			event.recycle();
		}
		return taken;
	}

	private static void tapAll(Clicker clicker) {
		// Each character must be taken in order, because only the key of the next character is
		// active.
		for (char ch : clicker.mCalibrationText.toCharArray()) {
			assertTrue(tap(clicker, ch, 0));
		}
		idle();
	}

	private static int markedUpTo(Clicker clicker) {
		final Spanned text = (Spanned) ((TextView) clicker.findViewById(R.id.calibration_text)).getText();
		// The end of the first background span counts the characters already typed; no span means
		// none.
		final BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		if (spans.length == 0) return 0;
		assertEquals(clicker.getColor(R.color.markup), spans[0].getBackgroundColor());
		return text.getSpanEnd(spans[0]);
	}

	/** The pixel on the top edge of the key of ch, where the outline is drawn. */
	private static int outline(Clicker clicker, char ch) {
		final ClickerView view = view(clicker);
		// Draws the whole view into a bitmap and samples one pixel below the top edge at the key's
		// horizontal centre, where the hint outline would be.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		final float[] p = view.mKeyMap.get(ch);
		return bitmap.getPixel((int) p[0] + view.mKeyWidth / 2, (int) p[1] + 1);
	}

	private static CharSequence message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage();
	}

	private float setting(String name) {
		// NaN as the default tells a setting that was never stored apart from a stored value.
		return Settings.System.getFloat(resolver, name, Float.NaN);
	}

	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath());
	}

	@Test
	public void tapsOnTheActiveKeyMoveOnAndFarOnesAreIgnored() {
		final Clicker clicker = start(new Intent());
		final String pangram = clicker.getString(R.string.pangram);
		assertEquals(clicker.getString(R.string.guide_message),
				((TextView) clicker.findViewById(R.id.guide_message)).getText().toString());
		assertEquals(pangram, ((TextView) clicker.findViewById(R.id.calibration_text)).getText().toString());
		assertEquals(View.VISIBLE, view(clicker).getVisibility());
		assertEquals(RED, outline(clicker, 't'));

		// A touch 60 px right of the centre of t is refused and marks nothing, while one at 59 px
		// is taken and marks one character. The outline then moves from t to h, the next
		// character.
		assertFalse(tap(clicker, 't', 60));
		assertEquals(0, markedUpTo(clicker));
		assertTrue(tap(clicker, 't', 59));
		assertEquals(1, markedUpTo(clicker));
		assertEquals(RED, outline(clicker, 'h'));
		assertNotEquals(RED, outline(clicker, 't'));
	}

	@Test
	public void calibrationSavesTheLineFitsAndFinishes() {
		final Clicker clicker = start(new Intent());
		assertEquals(clicker.getString(R.string.app_name_for_sip), clicker.getTitle().toString());
		assertEquals(clicker.getString(R.string.pangram), clicker.mCalibrationText);
		tapAll(clicker);

		// the seeds and every tap sit on key centres, so both fits are the identity
		assertEquals(0, setting("port_bias_x_alpha"), 0.01);
		assertEquals(1, setting("port_bias_x_beta"), 0.0001);
		assertEquals(0, setting("port_bias_y_alpha"), 0.01);
		assertEquals(1, setting("port_bias_y_beta"), 0.0001);
		assertEquals(clicker.getString(R.string.complete_message), message(ShadowDialog.getLatestDialog()).toString());
		// The completion dialog is up but the activity stays open until the clock has moved on two
		// seconds.
		assertFalse(clicker.isFinishing());
		later(2000);
		assertTrue(clicker.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeSavesTheLandBiasAndOffersNoRestart() {
		final Clicker clicker = start(new Intent());
		// In landscape the restart row is hidden, and the fit goes to land_ keys only, so the
		// port_ keys stay unset (NaN).
		assertEquals(View.GONE, clicker.findViewById(R.id.restart).getVisibility());
		tapAll(clicker);
		assertEquals(1, setting("land_bias_x_beta"), 0.02);
		assertTrue(Float.isNaN(setting("port_bias_x_beta")));
	}

	@Test
	public void recordingReadsItsTextAndSavesEveryEvent() throws Exception {
		calibrationDir.mkdirs();
		// The expected text shows letters lower-cased, digits and punctuation dropped, and each
		// run of separators between words cut to one space, with none at the end.
		Files.write(new File(calibrationDir, Clicker.CALIBRATION_TEXT_FILE).toPath(), "Hello, World!\n\n42 ok\n".getBytes());
		final Clicker clicker = start(launcher());
		final String path = clicker.getTitle().toString();
		// The title carries the log path, a file named by five two-digit fields in the calibration
		// directory.
		assertTrue(path, path.matches(calibrationDir.getPath() + "/\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
		assertEquals("hello world ok", clicker.mCalibrationText);
		final long before = System.currentTimeMillis();
		tapAll(clicker);

		final List<String> lines = lines(path);
		// safe top, bottom, left and right: the rows below and the keys z to m
		assertEquals("108.0,158.0,48.0,272.0", lines.get(0));
		// One header line plus a line for each DOWN, MOVE and UP per character, so the 14
		// characters give 43 lines.
		assertEquals(1 + 3 * "hello world ok".length(), lines.size());
		final int[] xy = new int[2];
		view(clicker).getLocationOnScreen(xy);
		final float[] h = centre(view(clicker), 'h');
		// Fields are time, action, touch x, touch y, key centre x, key centre y, character, x miss
		// and y miss. Both y values include the view's top on screen from getLocationOnScreen, and
		// a tap at the centre misses by 0.0.
		final String[] first = lines.get(1).split(",");
		assertEquals(9, first.length);
		assertTrue(Long.parseLong(first[0]) >= before);
		assertArrayEquals(new String[] {"0", "" + h[0], "" + (h[1] + xy[1]), "" + h[0], "" + (h[1] + xy[1]), "h", "0.0", "0.0"},
				Arrays.copyOfRange(first, 1, 9));
		assertEquals("1", lines.get(3).split(",")[1]);
		// The last line belongs to k, the final character of "hello world ok".
		assertEquals("k", lines.get(lines.size() - 1).split(",")[6]);
		later(2000);
		assertTrue(clicker.isFinishing());
	}

	@Test
	public void touchToolAsksForNextAndSavesBiasAndLog() throws Exception {
		final String path = new File(Environment.getExternalStorageDirectory(), "touch.log").getPath();
		// The LogFilename extra both names the log file and becomes the title.
		final Clicker clicker = start(new Intent().putExtra("LogFilename", path));
		assertEquals(path, clicker.getTitle().toString());
		tapAll(clicker);

		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(clicker.getString(R.string.complete_message_for_touch_tool), message(dialog).toString());
		assertEquals(1, setting("port_bias_y_beta"), 0.02);
		assertEquals(1 + 3 * clicker.mCalibrationText.length(), lines(path).size());
		assertFalse(clicker.isFinishing());
		// In this mode the activity finishes only when the neutral button is pressed, not on a
		// timer.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(clicker.isFinishing());
	}

	@Test
	public void withoutHintsNoOutlineIsDrawn() {
		// With ShowHint false the guide text changes and no red outline is drawn, but taps on the
		// active key are still taken.
		final Clicker clicker = start(new Intent().putExtra("ShowHint", false));
		assertEquals(clicker.getString(R.string.guide_message_without_hint),
				((TextView) clicker.findViewById(R.id.guide_message)).getText().toString());
		assertNotEquals(RED, outline(clicker, 't'));
		assertTrue(tap(clicker, 't', 0));
	}

	@Test
	public void restartStartsClickerAgainWithTheSipType() {
		final Clicker clicker = start(new Intent().putExtra("SipType", "cime"));
		assertEquals(View.VISIBLE, clicker.findViewById(R.id.restart).getVisibility());
		// Restart starts a fresh Clicker that carries the same SipType extra, and finishes this
		// one.
		clicker.findViewById(R.id.restart_button).performClick();

		final Intent next = shadowOf(clicker).getNextStartedActivity();
		assertEquals(Clicker.class.getName(), next.getComponent().getClassName());
		assertEquals("cime", next.getStringExtra("SipType"));
		assertTrue(clicker.isFinishing());
	}

	@Test
	public void menuIsOfferedWhenRecordingOnly() {
		final RoboMenu calibration = new RoboMenu();
		// Calibration mode adds no items, while recording mode adds the four handled by ids 1001
		// to 1004.
		start(new Intent()).onCreateOptionsMenu(calibration);
		assertEquals(0, calibration.size());
		final RoboMenu recording = new RoboMenu();
		final Clicker clicker = start(launcher());
		clicker.onCreateOptionsMenu(recording);
		assertEquals(4, recording.size());
		assertEquals(View.GONE, clicker.findViewById(R.id.restart).getVisibility());
	}

	@Test
	public void biasMenuShowsTheSettingsOrTheirDefaults() {
		Settings.System.putFloat(resolver, "port_bias_x_alpha", 2.5f);
		final Clicker clicker = start(launcher());
		shadowOf(clicker).clickMenuItem(1001);
		// Only port_bias_x_alpha is stored; the other three show their defaults of 1.0, -3.0 and
		// 0.96.
		assertEquals("x: alpha is 2.5, beta is 1.0\ny: alpha is -3.0, beta is 0.96",
				message(ShadowDialog.getLatestDialog()).toString());
	}

	@Test
	public void resetMenuRestoresTheFactoryDefaults() {
		Settings.System.putFloat(resolver, "port_bias_x_alpha", 2.5f);
		Settings.System.putFloat(resolver, "port_bias_y_beta", 5f);
		final Clicker clicker = start(launcher());
		// Reset writes the defaults back over stored values: alpha 0 and beta 1 for x, alpha -3
		// and beta 0.96 for y.
		shadowOf(clicker).clickMenuItem(1002);
		assertEquals(0f, setting("port_bias_x_alpha"), 0);
		assertEquals(1f, setting("port_bias_x_beta"), 0);
		assertEquals(-3f, setting("port_bias_y_alpha"), 0);
		assertEquals(0.96f, setting("port_bias_y_beta"), 0);
		assertEquals("Calibration profile has been reset to factory defaults.",
				message(ShadowDialog.getLatestDialog()).toString());
	}

	@Test
	public void changeSipMenuOpensTheInputMethodPicker() throws Exception {
		// The hidden invoker caches the input method service in sServiceCache. The test puts a
		// proxy there that records each method name and forwards the call, and the finally block
		// puts the real service back so later tests are unaffected.
		final Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		final Object service = ReflectionHelpers.callStaticMethod(invoker, "getService");
		final List<String> calls = new ArrayList<>();
		// the system's input method service, watched
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(
				invoker.getClassLoader(), new Class<?>[] {IInputMethodManager.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.invoke(service, args);
				}));
		try {
			shadowOf(start(launcher())).clickMenuItem(1003);
		} finally {
			ReflectionHelpers.setStaticField(invoker, "sServiceCache", service);
		}
		assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
	}

	@Test
	public void simulateAppendsEveryKeyEachTimeItRuns() throws Exception {
		final Clicker clicker = start(launcher());
		final String path = clicker.getTitle().toString();
		final int len = clicker.mCalibrationText.length();
		for (int run = 1; run <= 2; run++) {
			shadowOf(clicker).clickMenuItem(1004);
			// The simulation runs off the main thread and queues SIMULATE_STOP on
			// runSimulateHandler when it ends. The loop polls for that message for up to ten
			// seconds before idling to handle it.
			final ProgressDialog dialog = clicker.waitDialog;
			assertTrue(dialog.isShowing());
			for (int i = 0; i < 1000 && !clicker.runSimulateHandler.hasMessages(Clicker.SIMULATE_STOP); i++) {
				Thread.sleep(10);
			}
			idle();
			assertEquals(clicker.getString(R.string.simulation_complete_message), message(dialog).toString());
			later(2000);
			assertFalse(dialog.isShowing());

			final List<String> lines = lines(path);
			// Each run appends a full block of 1 + 3 × len lines instead of starting the file
			// over. Its header gains a fifth field, the view height.
			assertEquals(run * (1 + 3 * len), lines.size());
			assertEquals("108.0,158.0,48.0,272.0," + view(clicker).getHeight(), lines.get((run - 1) * (1 + 3 * len)));
		}
		final List<String> lines = lines(path);
		assertEquals("0", lines.get(1).split(",")[1]);
		// Simulated events are logged as exact key hits, so the y miss is 0.0.
		assertEquals("0.0", lines.get(3).split(",")[8]);
	}

	@Test
	public void cimeKeyboardUsesItsOwnImageAndKeys() {
		// Choosing the cime input method as default switches the view to its own image (188 high),
		// 30-wide keys and a key map with q at (10, 6).
		Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.htc.android.cime/.HTCIMEService");
		final Clicker clicker = start(new Intent());
		final ClickerView view = view(clicker);
		assertEquals(188, view.mBitmap.getHeight());
		assertEquals(30, view.mKeyWidth);
		assertArrayEquals(new float[] {10, 6}, view.mKeyMap.get('q'), 0);
		assertTrue(tap(clicker, 't', 0));
		assertEquals(1, markedUpTo(clicker));
	}
}

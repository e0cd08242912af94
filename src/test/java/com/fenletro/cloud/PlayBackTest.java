/*
 * Robolectric tests of McldActivityNewPlayBack1 against one recordings file, written once per
 * class for the device CAM, with segments around T, today's local midnight. Helpers open the
 * screen with serial-number extras, drain the main looper, read private fields through
 * ReflectionHelpers and send made-up touch events to the time axis, the week strip and the window.
 * Most tests start from behindKey, since a plain open stops at the licence check. They then check
 * the dates, day cache, axis offsets, drawn pixels, channel ids and toasts that follow.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenletro.media.MediaEngine;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {
	static final long DAY = McldActivityNewPlayBack1.DAYTOMILL;
	static final long HOUR = McldActivityNewPlayBack1.HOURTOMILL;
	/**
	 * Today's local midnight, set once for the whole class.
	 */
	static long T;
	ActivityController<McldActivityNewPlayBack1> controller;

	/** The camera CAM's SD card: yesterday, four segments today (two alarms), tomorrow. */
	@BeforeClass
	public static void recordings() throws Exception {
		// Formats now, keeps the date before the space and parses it back at 00:00:00, giving
		// midnight of the day the class runs.
		T = Utils.dateToMs(Utils.msToTime(System.currentTimeMillis()).split(" ")[0]
				+ " 00:00:00");
		File dir = Files.createTempDirectory("sdc").toFile();
		try (FileWriter out = new FileWriter(new File(dir, "CAM.txt"))) {
			// Rows are {start, minutes, flag}: yesterday 22:00 for 2, then 08:00, 08:02 and 08:04
			// for 1 each with the first two flagged 1, then 12:00 for 10 and tomorrow 03:44 for 2.
			long[][] segs = { { T - 2 * HOUR, 2, 0 }, { T + 8 * HOUR, 1, 1 },
					{ T + 8 * HOUR + 120000, 1, 1 }, { T + 8 * HOUR + 240000, 1, 0 },
					{ T + 12 * HOUR, 10, 0 }, { T + DAY + 3 * HOUR + 44 * 60000, 2, 0 } };
			for (long[] seg : segs) {
				out.write(Utils.msToTime(seg[0]) + "," + Utils.msToTime(seg[0] + seg[1] * 60000)
						+ "," + seg[2] + "\n");
			}
		}
		// mcld.sdc names the folder holding CAM.txt; there is no file for any other serial number,
		// such as NONE.
		System.setProperty("mcld.sdc", dir.getPath());
	}

	McldActivityNewPlayBack1 open(String sn, String sn1) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				McldActivityNewPlayBack1.class).putExtra("SerialNumber", sn);
		if (sn1 != null) {
			intent.putExtra("SerialNumber1", sn1);
		}
		controller = Robolectric.buildActivity(McldActivityNewPlayBack1.class, intent).setup();
		// Drains the work the screen posted while starting, so it is done before the test looks.
		idle();
		return controller.get();
	}

	/** Opens the screen and goes on as if the engine had taken the key. */
	McldActivityNewPlayBack1 behindKey(String sn) {
		McldActivityNewPlayBack1 a = open(sn, null);
		// Registers the screen's engine callback, shows the progress dialog that the tests later
		// expect dismissed, and requests the recording dates directly; idle then delivers the
		// replies.
		engine(a).addCallback(a.mMediaEngineCallback);
		a.displayProgressDialog();
		ReflectionHelpers.callInstanceMethod(a, "getDatesInfos");
		idle();
		return a;
	}

	static MediaEngine engine(McldActivityNewPlayBack1 a) {
		// getField reads a private field by name, so a rename in the screen fails here at run
		// time, not at compile time.
		return ReflectionHelpers.getField(a, "mMediaEngine");
	}

	static int channel(McldActivityNewPlayBack1 a) {
		return ReflectionHelpers.getField(a, "mChannelId");
	}

	static void idle() {
		// Runs every message due now; delayed ones wait until idleFor moves the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A slow drag: down at xs[0]; the move to xs[1] passes the touch slop and scrolls nothing, as the
	 * views take it. Each later x is reached by one move, so the drag scrolls xs[last] - xs[1].
	 */
	static void drag(View view, int... xs) {
		// Example: drag(v, 0, 20, 60) passes the slop at 20 and scrolls 40 px.
		long down = SystemClock.uptimeMillis();
		long time = down;
		view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
		for (int i = 1; i < xs.length; i++) {
			time += 1000;
			view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, xs[i], 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, time + 1000, MotionEvent.ACTION_UP,
				xs[xs.length - 1], 10, 0));
		idle();
	}

	static void tap(McldActivityNewPlayBack1 a) {
		long now = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 202, 151, 0));
		idle();
	}

	/** The axis offset that puts time under the centre on the 24h scale. */
	static int axisOffset(McldActivityNewPlayBack1 a, long time) {
		// On the 24h scale a day spans 2 × mMaxX. Example with mMaxX 320 and time T + 6 h: 160 -
		// 0.25 × 640 = 0, so offset 0 centres 06:00.
		return Math.round(a.mMaxX / 2 - (float) (time - a.mStartTime) / DAY * 2 * a.mMaxX);
	}

	@Test
	public void opensWithTheLicenceCheckInForce() {
		McldActivityNewPlayBack1 a = open("CAM", null);
		assertEquals("CAM", ReflectionHelpers.getField(a, "mSerialNumber1"));
		assertEquals(T, a.mStartTime);
		assertEquals(a.mMaxX, a.mTimeAxisView.getWidth(), 0);
		assertTrue(a.mWeekView.getHeight() > 0);
		assertEquals("24h", a.mButtonTimeChoose.getText().toString());
		// A plain open stops at the licence check and says so by toast.
		assertEquals("invalid licence key", ShadowToast.getTextOfLatestToast());
		// Nothing was asked of the cloud.
		assertNull(a.mDatesExist);
		assertTrue(a.mExistDaysData.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("CAM1", ReflectionHelpers.getField(open("CAM", "CAM1"), "mSerialNumber1"));
	}

	@Test
	public void loadsTheDaysWithRecordings() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		long[] marked = ReflectionHelpers.getField(a.mWeekView, "mExistDates");
		// Each recording day is expected as its midnight plus one hour.
		assertEquals(T - DAY + HOUR, a.mDatesExist[0]);
		assertEquals(T + HOUR, a.mDatesExist[1]);
		assertEquals(T + DAY + HOUR, a.mDatesExist[2]);
		// The days, then the hours of today's recordings from the first segments reply.
		assertEquals(5, marked.length);
		// Today's segments lie in hours 8 and 12, so after the three days come T + 9 h and T + 13
		// h, again an hour on.
		assertEquals(T + 9 * HOUR, marked[3]);

		behindKey("NONE");
		assertEquals("This device has no recordings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadsAThreeDayWindowAndCentresOnTheLastRecording() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		assertEquals(1, a.mExistDaysData.get(T - DAY).size());
		assertEquals(4, a.mExistDaysData.get(T).size());
		assertEquals(1, a.mExistDaysData.get(T + DAY).size());
		// Opening centres the end of the last recording: 12:00 plus its 10 minutes.
		assertEquals(axisOffset(a, T + 12 * HOUR + 600000), a.mTimeAxisView.getCurrentOffsetX());
		assertEquals(T, a.mCurrentStartTime);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Far from any recording day the three days are cached empty, with no request.
		a.mStartTime = T + 10 * DAY;
		ReflectionHelpers.callInstanceMethod(a, "getSegsInfos");
		assertTrue(a.mExistDaysData.get(T + 9 * DAY).isEmpty());
		assertTrue(a.mExistDaysData.get(T + 11 * DAY).isEmpty());
		assertEquals(T, a.mCurrentStartTime);

		// Two days on before the first of their requests is answered: each reply fills its own days.
		a = behindKey("CAM");
		a.mScrollState = 1;
		a.mOnTimeAxisChangeListener.onTimeAxisIncreaseListener();
		a.mOnTimeAxisChangeListener.onTimeAxisIncreaseListener();
		idle();
		assertTrue(a.mExistDaysData.get(T + 2 * DAY).isEmpty());
		assertEquals(1, a.mExistDaysData.get(T + DAY).size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsRecordedAndAlarmCellsInEachScale() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		TimeAxisChildView today = (TimeAxisChildView) a.mTimeAxisView.getChildAt(1);
		float scale = a.SCALE;
		// Screens a day, and the cell of 08:00 (an alarm) and 12:00 (recorded), in minutes.
		int[][] scales = { { 2, 10 }, { 24, 1 }, { 8, 5 } };
		for (int status : new int[] { 1, 2, 3 }) {
			a.mTimeAxisView.setTimeStatus(status);
			int[] s = scales[status - 1];
			Bitmap bitmap = Bitmap.createBitmap((int) a.mMaxX * s[0], today.getHeight(),
					Bitmap.Config.ARGB_8888);
			today.draw(new Canvas(bitmap));
			// Cell width is the day's pixels over its cells. Example with mMaxX 320 on status 1:
			// 640 / 144 ≈ 4.44 px, and 12:00 is cell 72, sampled at its middle.
			float cell = a.mMaxX * s[0] / (24 * 60f / s[1]);
			int recorded = bitmap.getPixel((int) (12 * 60 / s[1] * cell + cell / 2),
					(int) (12 * scale));
			int empty = bitmap.getPixel((int) (14 * 60 / s[1] * cell + cell / 2),
					(int) (12 * scale));
			// Pixels are ARGB, so >>> 16 & 0xff is red and >>> 8 & 0xff green: recorded cells must
			// be greener than red, alarm cells redder than green, and empty ones fully
			// transparent.
			assertTrue(status + ": recorded", (recorded >>> 8 & 0xff) > (recorded >>> 16 & 0xff));
			assertEquals(status + ": empty", 0, empty >>> 24);
			int alarm = bitmap.getPixel((int) (8 * 60 / s[1] * cell + (status == 1 ? 0 : cell / 2)),
					(int) (20 * scale));
			assertTrue(status + ": alarm", (alarm >>> 16 & 0xff) > (alarm >>> 8 & 0xff));
			// A 0x666666 tick is expected six cells in, at 11 dp down.
			assertEquals(status + ": tick", 0x666666, bitmap.getPixel((int) (cell * 6),
					(int) (11 * scale)) & 0xffffff);
		}
	}

	@Test
	public void draggingTheAxisShowsTheTimeAndPlaysOnRelease() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		int from = a.mTimeAxisView.getCurrentOffsetX();
		// 08:01:30 falls between the first two 08:00 segments, so the position is only expected
		// within 2.5 minutes of 08:00.
		int to = axisOffset(a, T + 8 * HOUR + 90000);
		// Down at 0, slop passed at 20, then the way to the target in two moves; the last x makes
		// the scroll exactly to - from.
		drag(a.mTimeAxisView, 0, 20, 20 + (to - from) / 2, 20 + to - from);
		assertEquals(View.GONE, a.mCurrentTimeTextView.getVisibility());
		assertEquals(Utils.msToTime(a.mPosition), a.mCurrentTimeTextView.getText().toString());
		assertTrue(Math.abs(a.mPosition - T - 8 * HOUR) < 150000);
		assertEquals(1, channel(a));
		// Axis offset ≈ (week offset - mMaxX / 14) × 14 + mMaxX / 2, within 14 px. Example with
		// mMaxX 320: week offset 22.86, half a day width, gives 160, with midnight under both
		// centres.
		assertEquals(a.mTimeAxisView.getCurrentOffsetX(), (int) ((a.mWeekView.getCurrentOffsetX()
				- a.mMaxX / 14) * 14 + a.mMaxX / 2), 14);
	}

	@Test
	public void draggingTheAxisAcrossMidnightMovesTheDayBothWays() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		int w = (int) a.mMaxX;
		// The slop passes at 20 and the drag scrolls 3 × mMaxX, 1.5 days at two widths a day: from
		// about 12:10 today to 00:10 yesterday. The second drag scrolls 5 × mMaxX back, 2.5 days,
		// to about 12:10 tomorrow.
		drag(a.mTimeAxisView, 0, 20, 40, 20 + w, 20 + 2 * w, 20 + 3 * w);
		assertEquals(T - DAY, a.mStartTime);
		assertEquals(T - DAY, a.mWeekView.getCurrentTime());
		assertTrue(a.mExistDaysData.containsKey(T - 2 * DAY));
		drag(a.mTimeAxisView, 0, -20, -40, -20 - w, -20 - 2 * w, -20 - 3 * w, -20 - 4 * w,
				-20 - 5 * w);
		assertEquals(T + DAY, a.mStartTime);
		assertEquals(T + DAY, a.mWeekView.getCurrentTime());
		assertTrue(a.mExistDaysData.containsKey(T + 2 * DAY));
	}

	@Test
	public void draggingTheWeekStripPlaysTodayAndTheNextDay() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		// With a day 320 / 7 px wide, offset -30 is 03:45 of the next day.
		int from = a.mWeekView.getCurrentOffsetX();
		// Scrolls (90 - from) - 120 = -30 - from in two moves, so the offset ends at -30 whatever
		// it started at.
		drag(a.mWeekView, 100, 120, 105 - from / 2, 90 - from);
		assertEquals(-30, a.mWeekView.getCurrentOffsetX());
		assertEquals(T + DAY + (3 * 60 + 45) * 60000, a.mPosition, 1000);
		assertEquals(1, channel(a));
		// Offset 0 is noon today, where a recording starts.
		drag(a.mWeekView, 100, 80, 110);
		assertEquals(0, a.mWeekView.getCurrentOffsetX());
		assertEquals(T + 12 * HOUR, a.mPosition, 1000);
		assertEquals(2, channel(a));
		assertEquals(a.mTimeAxisView.getCurrentOffsetX(), axisOffset(a, T + 12 * HOUR), 14);
	}

	@Test
	public void theScaleButtonCyclesAndRealignsTheAxis() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		TimeAxisChildView today = (TimeAxisChildView) a.mTimeAxisView.getChildAt(1);
		// Clicks step 24h → 1h → 5m → 24h; screens is how many axis widths a day spans on each.
		String[] labels = { "1h", "5m", "24h" };
		int[] screens = { 8, 24, 2 };
		for (int i = 0; i < 3; i++) {
			a.mButtonTimeChoose.performClick();
			assertEquals(labels[i], a.mButtonTimeChoose.getText().toString());
			assertEquals(a.mTime_status, today.mTime_status);
			// Still noon under the centre, as on the week strip.
			assertEquals(T + 12 * HOUR, T + (long) ((a.mMaxX / 2 - a.mTimeAxisView
					.getCurrentOffsetX()) / (screens[i] * a.mMaxX) * DAY), 60000);
		}
		// On the 1h and 5m scales a release late yesterday plays yesterday's recording.
		for (int i = 0; i < 2; i++) {
			a.mButtonTimeChoose.performClick();
			// The offset that centres 22:00:30 yesterday, inside yesterday's 22:00 to 22:02
			// segment, by axisOffset's rule at this scale.
			int to = Math.round(a.mMaxX / 2 + (float) (2 * HOUR - 30000) / DAY * screens[i]
					* a.mMaxX);
			drag(a.mTimeAxisView, 0, 20, 20 + to - a.mTimeAxisView.getCurrentOffsetX());
			assertEquals(i + 1, channel(a));
		}
	}

	@Test
	public void playingASegmentShowsTheSpeedAndErrors() throws Exception {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		a.getCurrentPlaySegs(T + 12 * HOUR + 60000, a.mExistDaysData.get(T));
		idle();
		assertEquals(1, channel(a));
		assertEquals(View.GONE, a.mProgressBar.getVisibility());
		// Polls up to 100 × 20 ms, idling the looper each time, for the first speed text.
		for (int i = 0; i < 100 && a.mPlaySpeedTextView.getText().length() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("0KB", a.mPlaySpeedTextView.getText().toString());

		// No line of CAM.txt has seg_id 99, so this token names no recording.
		ReflectionHelpers.callInstanceMethod(a, "playVideo",
				ClassParameter.from(String.class, "CAM_1_99"));
		idle();
		assertEquals("This recording can't be found", ShadowToast.getTextOfLatestToast());
	}

	McldActivityNewPlayBack1 playAlarms() {
		McldActivityNewPlayBack1 a = behindKey("CAM");
		a.getCurrentPlaySegs(T + 8 * HOUR, a.mExistDaysData.get(T));
		idle();
		return a;
	}

	@Test
	public void theAlarmStripListsTheAlarmsNearThePlayedTime() {
		McldActivityNewPlayBack1 a = playAlarms();
		assertEquals(View.VISIBLE, a.mLayoutAlarm.getVisibility());
		assertEquals(2, a.mAlarmHorizontalListView.getChildCount());
		assertEquals(Utils.msToTime(T + 8 * HOUR + 120000),
				((TextView) a.mAlarmHorizontalListView.getChildAt(1)).getText().toString());
		// With the panel shown, one tap hides the alarm row; pull-up brings it back and hides
		// itself.
		tap(a);
		assertEquals(View.GONE, a.mAlarmHorizonScrollView.getVisibility());
		a.mButtonPullup.performClick();
		assertEquals(View.VISIBLE, a.mAlarmHorizonScrollView.getVisibility());
		assertEquals(View.GONE, a.mButtonPullup.getVisibility());

		a.getCurrentPlaySegs(T + 12 * HOUR, a.mExistDaysData.get(T));
		idle();
		assertEquals(0, a.mAlarmHorizontalListView.getChildCount());
		assertEquals(View.GONE, a.mLayoutAlarm.getVisibility());
	}

	@Test
	public void tappingAnAlarmPlaysIt() {
		McldActivityNewPlayBack1 a = playAlarms();
		a.mAlarmHorizontalListView.getChildAt(1).performClick();
		idle();
		assertEquals(2, channel(a));
		assertEquals(View.GONE, a.mProgressBar.getVisibility());
	}

	@Test
	public void aTapHidesAndShowsTheAxisPanelWithTheAlarmStrip() {
		McldActivityNewPlayBack1 a = playAlarms();
		tap(a);
		tap(a);
		assertEquals(View.GONE, a.mRelativeLayoutAxis.getVisibility());
		assertEquals(View.GONE, a.mLayoutAlarm.getVisibility());
		tap(a);
		assertEquals(View.VISIBLE, a.mRelativeLayoutAxis.getVisibility());
		assertEquals(View.VISIBLE, a.mLayoutAlarm.getVisibility());
		// Four seconds with no touch hide the panel again while a recording plays; a drag of the
		// axis counts as a touch, and a pause and resume start the wait anew.
		controller.pause().resume();
		drag(a.mTimeAxisView, 0, 20, 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, a.mRelativeLayoutAxis.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, a.mRelativeLayoutAxis.getVisibility());
		assertEquals(View.GONE, a.mLayoutAlarm.getVisibility());
	}

	@Test
	public void backFinishesAndLeavingReleasesTheEngine() {
		McldActivityNewPlayBack1 a = playAlarms();
		a.findViewById(MResource.getViewIdByName(a, "button_back")).performClick();
		assertTrue(a.isFinishing());
		// Destroy is expected to log channel(play) destroy under tag mcld and to cancel
		// mPlaySpeedTimer.
		controller.pause().stop().destroy();
		boolean closed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mcld")) {
			closed |= item.msg.equals("channel(play) destroy");
		}
		assertTrue(closed);
		java.util.Timer timer = ReflectionHelpers.getField(a, "mPlaySpeedTimer");
		try {
			// A cancelled Timer throws IllegalStateException on schedule, which is the passing
			// case.
			timer.schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 1);
			assertTrue("the timer runs on", false);
		} catch (IllegalStateException cancelled) {
		}
	}
}

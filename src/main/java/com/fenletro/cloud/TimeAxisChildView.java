/*
 * Draws one day of a recording timeline: a baseline, tick marks with hh:mm labels, and bands where
 * normal and alarm recordings exist. One of setTimeDay, setTimeHour or setTimeMinute must be
 * called first. The setter fills the cell arrays for its zoom level and picks the mode onDraw
 * paints; onDraw reads those arrays, and in day mode also the segment list itself. The zoom levels
 * spread the day over 2, 24 or 8 screen widths, and in each mode cell width times cell count
 * equals that span. Calling a setter again with the same list object and the same mode returns at
 * once and keeps the old cells.
 */
package com.fenletro.cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.fenletro.util.MLog;

import java.util.List;

public class TimeAxisChildView extends View {

	/**
	 * Display density, used to turn dp offsets such as the 10 dp axis height into pixels.
	 */
	float SCALE;
	public static final int TIME_FOR_DAY = 1;
	public static final int TIME_FOR_HOUR = 2;
	public static final int TIME_FOR_MINUTE = 3;

	// 以十分种为单位，一天包含144个单位，若该时间单元有录像则为1否则为0
	int[] mDayNormalExist = new int[12 * 12];
	// 以十分种为单位，一天包含144个单位，若该时间单元有报警录像则为1否则为0
	int[] mDayAlarmExist = new int[12 * 12];

	// 以分钟为单位，一天包含1440个单位，若该时间单元有普通录像则为1否则为0
	int[] mHourExist = new int[24 * 60];
	// 以分钟为单位，一天包含1440个单位，若该时间单元有报警录像则为1否则为0
	int[] mHourAlarmExist = new int[24 * 60];

	// 以5分钟为单位，1小时包含12个单位，若该时间单元有普通录像则为true
	boolean[] mMinuteExist = new boolean[12 * 24];
	// 以5分钟为单位，1小时包含12个单位，若该时间单元有报警录像则为true
	boolean[] mMinuteAlarmExist = new boolean[12 * 24];

	private static final long DAYMILLS = 24 * 60 * 60 * 1000;// 一天包含的毫秒数

	// 天模式下一天对应的屏幕宽度倍数
	public static final int DayAxisLength = 2;
	// 小时模式下一天对应的屏幕宽度倍数
	public static final int HourAxisLength = 24;
	// 分钟模式下一天对应的屏幕宽度倍数
	public static final int MinuteAxisLength = 8;
	// 当前时间轴显示状态
	int mTime_status = TIME_FOR_DAY;

	// View的起始时间
	private long mStartTime;

	private Paint paint;

	/**
	 * Segment list from the last setter call. It is compared by reference to skip refills, and day
	 * mode reads it directly for alarm lines; when null, onDraw paints only the axis and ticks.
	 */
	List<mcld_cls_segs> cls_segs;

	/**
	 * Needs an Activity context, because the screen width comes from the activity's window
	 * manager. mMaxX, the screen width in pixels, is the unit every axis length is multiplied by.
	 */
	@SuppressWarnings("deprecation")
	public TimeAxisChildView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		// 屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		mMaxX = dm.widthPixels;
		SCALE = getResources().getDisplayMetrics().density;
	}

	public TimeAxisChildView(Context context) {
		this(context, null);
	}

	public TimeAxisChildView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Starts as day mode, so a first setTimeDay call with a null list returns without clearing
	 * anything or setting mStartTime.
	 */
	private int mFilledStatus = TIME_FOR_DAY;
	private float mMaxX;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 中心轴距View顶部的距离
		int y = (int) (10 * SCALE);

		// 普通录像和报警录像矩形的下边界
		float deltaTopNormal = y + (5 * SCALE + 0.5f);
		// The alarm band lies beyond the normal band, from 5 dp to 15 dp below the axis, so normal
		// and alarm marks do not overlap.
		float deltaTopAlert = y + (15 * SCALE + 0.5f);

		// 画笔颜色和大小
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setColor(0xff666666);
		paint.setTextSize(20);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		if (mTime_status == TIME_FOR_DAY) {
			// 画中轴线
			canvas.drawLine(0, y, DayAxisLength * mMaxX, y, paint);

			// 画刻度
			float xSpace = DayAxisLength * mMaxX / 144;
			paint.setColor(0xff666666);
			// Runs to 144 inclusive so the closing tick at the end of the day is drawn. Every
			// sixth tick is an hour and gets a long mark and a label, and the modulo makes the
			// last label read 00:00.
			for (int i = 0; i < 12 * 12 + 1; i++) {
				if (i % 6 == 0) {

					canvas.drawLine(xSpace * i, y, xSpace * i, y + 10 * SCALE,
							paint);
					int hour = (i / 6) % 24;
					String timeString = String.format("%02d", hour) + ":00";
					// The label is centred on its tick, and its baseline is pushed down by half
					// its own width plus 10 dp so it sits below the long tick.
					float textWidth = paint.measureText(timeString);
					// 画时间文字
					canvas.drawText(timeString, i * xSpace - textWidth / 2, y
							+ textWidth / 2 + 10 * SCALE, paint);

				} else {
					canvas.drawLine(xSpace * i, y, xSpace * i, y + 5 * SCALE,
							paint);
				}
			}

			// Ticks are drawn even without segments; only the recording marks need a list.
			if (cls_segs == null) {
				return;
			}

			// 画有录像的矩形
			for (int j = 0; j < mDayNormalExist.length; j++) {
				float cellLeft = j * xSpace;
				// setTimeDay chose a cell from each segment's start_time only, so a cell is filled
				// when some segment begins inside it, whatever that segment's length.
				if (mDayNormalExist[j] == 1) {
					paint.setColor(0x997dcf42);
					canvas.drawRect(cellLeft, deltaTopNormal, cellLeft + xSpace, y, paint);
				}
			}
			// 画报警录像的位置
			float alarmLineWidth = DayAxisLength * mMaxX / 10800;
			paint.setStrokeWidth(alarmLineWidth);
			paint.setColor(0xddfc6802);
			// Day-mode alarms are drawn from cls_segs rather than mDayAlarmExist, as thin lines at
			// each flagged segment's exact start.
			for (int k = 0; k < cls_segs.size(); k++) {
				if (cls_segs.get(k).flag == 1) {
					// Position is the fraction of a day since mStartTime times the day's pixel
					// width. On a 1080 px screen, a segment starting 6 hours in lands at 0.25 ×
					// 2160 = 540 px.
					float alarmX = ((float) (cls_segs.get(k).start_time - mStartTime) / DAYMILLS)
							* DayAxisLength * mMaxX;
					canvas.drawLine(alarmX, deltaTopAlert, alarmX, deltaTopNormal, paint);
				}
			}
		}

		if (mTime_status == TIME_FOR_HOUR) {
			// 画中轴线
			canvas.drawLine(0, y, HourAxisLength * mMaxX, y, paint);

			// 画刻度
			float xSpace = mMaxX / 60;
			// One-minute cells at a sixtieth of the screen width put one hour on a screen, so 1440
			// cells fill 24 screens. Labels fall every fifth minute, and the closing tick at 1440
			// reads 24:00.
			for (int i = 0; i < 24 * 60 + 1; i++) {
				paint.setColor(0xff666666);
				if (i % 5 == 0) {

					canvas.drawLine(xSpace * i, y, xSpace * i, y + 10 * SCALE,
							paint);
					int minute = (i) % 60;
					int hour = i / 60;
					String timeString = String.format("%02d", hour) + ":"
							+ String.format("%02d", minute);
					float textWidth = paint.measureText(timeString);
					// 画时间文字
					canvas.drawText(timeString, i * xSpace - textWidth / 2, y
							+ textWidth / 2 + 10 * SCALE, paint);

				} else {
					canvas.drawLine(xSpace * i, y, xSpace * i, y + 5 * SCALE,
							paint);
				}
			}

			if (cls_segs == null) {
				return;
			}

			// 画有录像的矩形
			for (int j = 0; j < mHourExist.length; j++) {
				float cellLeft = j * xSpace;
				if (mHourExist[j] == 1) {
					paint.setColor(0x997dcf42);
					canvas.drawRect(cellLeft, deltaTopNormal, cellLeft + xSpace, y, paint);
				}

				// Unlike day mode, hour and minute modes shade whole alarm cells in the outer
				// band, in a fainter orange.
				if (mHourAlarmExist[j] == 1) {
					paint.setColor(0x55fc6802);
					canvas.drawRect(cellLeft, deltaTopAlert, cellLeft + xSpace,
							deltaTopNormal, paint);
				}
			}
		}

		if (mTime_status == TIME_FOR_MINUTE) {
			// 画中轴线
			canvas.drawLine(0, y, MinuteAxisLength * mMaxX, y, paint);

			// Five-minute cells at a 36th of the screen width make 288 cells span 8 screens; every
			// sixth tick, each half hour, gets a label.
			float xSpace = mMaxX / 36;
			for (int i = 0; i < 12 * 24 + 1; i++) {
				paint.setColor(0xff666666);
				if (i % 6 == 0) {
					canvas.drawLine(xSpace * i, y, xSpace * i, y + 10 * SCALE,
							paint);
					// Multiplication binds before the modulo, so i = 6 gives 30 minutes and hour
					// 0, the label 00:30.
					int minute = 5 * (i) % 60;
					int hour = (5 * i) / 60;
					String timeString = String.format("%02d", hour) + ":"
							+ String.format("%02d", minute);
					float textWidth = paint.measureText(timeString);
					canvas.drawText(timeString, i * xSpace - textWidth / 2, y
							+ textWidth / 2 + 10 * SCALE, paint);
				} else {
					canvas.drawLine(xSpace * i, y, xSpace * i, y + 5 * SCALE,
							paint);
				}
			}

			if (cls_segs == null) {
				return;
			}

			// 画有录像的矩形
			for (int j = 0; j < mMinuteExist.length; j++) {
				float cellLeft = j * xSpace;
				if (mMinuteExist[j]) {
					MLog.e("ondraw", "" + j);
					paint.setColor(0x997dcf42);
					canvas.drawRect(cellLeft, deltaTopNormal, cellLeft + xSpace, y, paint);
				}
				if (mMinuteAlarmExist[j]) {
					paint.setColor(0x55fc6802);
					canvas.drawRect(cellLeft, deltaTopAlert, cellLeft + xSpace,
							deltaTopNormal, paint);
				}

			}
		}
	}

	/**
	 * 设置外部传入的录像段
	 * 
	 * @param cls_segs
	 *            录像段信息
	 * @param startTime
	 *            该View的起始时间
	 */
	public synchronized void setTimeDay(List<mcld_cls_segs> cls_segs,
			long startTime) {

		// The list is compared by reference. A list changed in place, or a new startTime with the
		// same list, is ignored until the mode or the list object changes.
		if (this.cls_segs == cls_segs && mFilledStatus == TIME_FOR_DAY) {
			// 避免重复绘制
			return;
		}
		mStartTime = startTime;
		// mFilledStatus feeds the skip test above, while mTime_status chooses what onDraw paints.
		mFilledStatus = TIME_FOR_DAY;

		// The arrays are reused across calls, so without clearing, cells from the previously shown
		// day would stay filled.
		for (int temp = 0; temp < mDayNormalExist.length; temp++) {
			mDayNormalExist[temp] = 0;
			mDayAlarmExist[temp] = 0;
		}

		mTime_status = TIME_FOR_DAY;
		this.cls_segs = cls_segs;
		if (cls_segs != null) {
			for (int i = 0; i < cls_segs.size(); i++) {
				// 有录像的地方
				int exist = (int) ((cls_segs.get(i).start_time - startTime) / 10 / 60 / 1000);
				// The index counts whole ten-minute steps since startTime: 1 h 25 min in gives
				// 5,100,000 / 600,000, truncated to 8. Indices outside 0..143 fall outside this
				// day and are skipped.
				if (exist > 12 * 12 - 1 || exist < 0) {
					continue;
				}
				// A cell already marked alarm is also marked normal, so later segments there need
				// no work. Each segment reaching this block marks its cell normal, and flagged
				// ones also mark it alarm.
				if (mDayAlarmExist[exist] != 1) {
					if(cls_segs.get(i).flag == 1){
						mDayAlarmExist[exist] = 1;
					}
					
					if (mDayNormalExist[exist] != 1) {
						mDayNormalExist[exist] = 1;
					}
				}

			}
		}
	}

	public synchronized void setTimeHour(List<mcld_cls_segs> cls_segs,
			long startTime) {

		if (this.cls_segs == cls_segs && mFilledStatus == TIME_FOR_HOUR) {
			// 避免重复绘制
			return;
		}

		mStartTime = startTime;
		mFilledStatus = TIME_FOR_HOUR;

		for (int temp = 0; temp < mHourExist.length; temp++) {
			mHourExist[temp] = 0;
			mHourAlarmExist[temp] = 0;
		}

		mTime_status = TIME_FOR_HOUR;
		this.cls_segs = cls_segs;
 
		if (cls_segs != null) {
			for (int i = 0; i < cls_segs.size(); i++) {
				// 有录像的地方
				int exist = (int) ((cls_segs.get(i).start_time - startTime) / 60 / 1000);
				// Same scheme with one-minute steps: 1 h 25 min in gives index 85; the valid range
				// is 0..1439.
				if (exist > 24 * 60 - 1 || exist < 0) {
					continue;
				}
				if (mHourAlarmExist[exist] != 1) {
					if(cls_segs.get(i).flag == 1){
						mHourAlarmExist[exist] = 1;
					}
					if (mHourExist[exist] != 1) {
						mHourExist[exist] = 1;
					}
				}
			}
		}
	}

	public synchronized void setTimeMinute(List<mcld_cls_segs> cls_segs,
			long startTime) {

		if (this.cls_segs == cls_segs && mFilledStatus == TIME_FOR_MINUTE) {
			// 避免重复绘制
			return;
		}

		mStartTime = startTime;
		mFilledStatus = TIME_FOR_MINUTE;

		for (int temp = 0; temp < mMinuteExist.length; temp++) {
			mMinuteExist[temp] = false;
			mMinuteAlarmExist[temp] = false;
		}

		mTime_status = TIME_FOR_MINUTE;
		this.cls_segs = cls_segs;
		if (cls_segs != null) {
			for (int i = 0; i < cls_segs.size(); i++) {
				// 有录像的地方
				int exist = (int) ((cls_segs.get(i).start_time - startTime) / 5 / 60 / 1000);
				// Five-minute steps: 1 h 25 min in gives index 17; the valid range is 0..287.
				if (exist > 12 * 24 - 1 || exist < 0) {
					continue;
				}
				if (!mMinuteAlarmExist[exist]) {
					if(cls_segs.get(i).flag == 1){
						mMinuteAlarmExist[exist] = true;
						MLog.e(i + "");
					}
					if (!mMinuteExist[exist]) {
						mMinuteExist[exist] = true;
					}
				}
			}
		}
	}

}

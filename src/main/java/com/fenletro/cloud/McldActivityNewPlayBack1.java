/*
 * Plays back recorded video of one device, picked by dragging a week strip and a zoomable time
 * axis that mirror each other's offsets. Start-up asks the agent for the dates that have
 * recordings, then for the segments of a three-day window around the centred day; replies are
 * cached per day in mExistDaysData and drawn on the axis. When a drag ends, the pixel offset
 * becomes a millisecond position, the nearest segment of that day is chosen, and its token is sent
 * to the agent for a playback URL, which the media engine plays on a new channel. mStartTime
 * (midnight of the centred day) and mScrollState (which view leads) are shared by all the
 * listeners, a timer task polls the channel once a second for the download speed, and a runnable
 * hides the controls after 4 s without input.
 */
package com.fenletro.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.cloud.custom.view.HorizonScrollView;
import com.fenletro.cloud.custom.view.HorizontalListView;
import com.fenletro.cloud.custom.view.WeekView;
import com.fenletro.media.MediaEngine;
import com.fenletro.media.MediaEngineEvent;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class McldActivityNewPlayBack1 extends McldActivity implements
		View.OnClickListener {

	/**
	 * Bound from the layout in onCreate, created there with the licence key, and destroyed in
	 * onDestroy.
	 */
	private MediaEngine mMediaEngine = null;
	/**
	 * Id of the playing media channel; 0 until the first one is created. A value above 0 makes new
	 * playback destroy it first, PlayTask cancels itself while it is 0 or less, and the menu only
	 * auto-hides once it is non-zero.
	 */
	private int mChannelId = 0;
	private String mSerialNumber = null;
	/**
	 * Device serial used in segment requests and segment tokens; falls back to mSerialNumber when
	 * the intent has none.
	 */
	private String mSerialNumber1 = null;
	TimeAxisView mTimeAxisView;
	RelativeLayout mRelativeLayoutAll;
	RelativeLayout mRelativeLayoutAxis;
	/**
	 * Screen width in pixels; every offset conversion scales by it. The week strip fits 7 days in
	 * this width, so one day there is mMaxX / 7 wide.
	 */
	float mMaxX = 0;
	Button mButtonPullup;
	HorizontalListView mAlarmHorizontalListView;
	HorizonScrollView mAlarmHorizonScrollView;
	PlayAlarmAdapter mPlayAlarmAdapter;
	ProgressBar mProgressBar;
	float SCALE;
	WeekView mWeekView;
	Calendar calendar;
	/**
	 * 0 while the week strip drives the axis, 1 while the axis drives the strip. The day-change
	 * listeners act only for the current driver, so a crossing of midnight moves mStartTime once,
	 * not twice.
	 */
	int mScrollState = 0;
	/**
	 * Millisecond time under the centre line, last worked out by a scroll listener.
	 */
	long mPosition;
	List<mcld_cls_segs> mAlarm_segs = new ArrayList<mcld_cls_segs>();
	/**
	 * Days with recordings from the dates reply, each stored as date * 1000 plus one hour; null
	 * until that reply arrives.
	 */
	long[] mDatesExist;
	/**
	 * Cached segments keyed by a day's midnight in ms. Entries are only ever added, never
	 * replaced, and an empty list marks a day that is known to have nothing.
	 */
	Map<Long, List<mcld_cls_segs>> mExistDaysData = new HashMap<Long, List<mcld_cls_segs>>();
	/**
	 * Midnight, in ms, of the day currently centred; starts at today's local midnight.
	 */
	long mStartTime;
	int[] mHoursSegsStart = new int[24];
	int[] mHoursSegsEnd = new int[24];
	mcld_cls_segs[] mSegsCache;
	mcld_cls_segs[] cls_segs;
	mcld_ctx_play_segs_get ctx_play_segs_get;
	Thread mThread;
	static final long DAYTOMILL = 86400000;
	int mMovedCount = 0;
	Button mButtonTimeChoose;
	/**
	 * Posts mRunnableMenuHide on the thread that created the activity.
	 */
	final Handler mHandler = new Handler();
	/**
	 * 0 when there has been no input since the last hide check, -1 after any touch, click or
	 * scroll; the hide runnable only hides the menu while it is 0.
	 */
	private int reActivity = 0;
	/**
	 * True until the first segments reply has positioned the axis at the end of the latest
	 * recording.
	 */
	boolean mFirstGet = true;
	/**
	 * Day of the last segments request; getSegsInfos asks nothing while mStartTime still equals
	 * it.
	 */
	long mCurrentStartTime;
	/** The day of each segments request not yet answered, oldest first. */
	final LinkedList<Long> mSegsRequestDays = new LinkedList<Long>();
	/**
	 * One timer for the whole activity; every PlayTask runs on it, and onDestroy cancels it.
	 */
	private Timer mPlaySpeedTimer;
	PlayTask mPlayTask;
	TextView mPlaySpeedTextView;
	/**
	 * Set in onDestroy so that a late playback reply schedules no PlayTask and the hide runnable
	 * stops reposting itself.
	 */
	boolean mReturn = false;
	LinearLayout mLayoutAlarm;
	TextView mCurrentTimeTextView;
	float mScrollX;
	float mUpX;
	float mUpY;
	float mDownX;
	float mDownY;
	int mChooseWeek = 0;
	float chooseX = 0;
	float oldDist;
	float newDist;
	int mChooseItem = 0;
	static final int HOURTOMILL = 3600000;
	/**
	 * Whether the alarm layout was visible when the menu was hidden (1) or not (0), so it is shown
	 * again with the axis.
	 */
	int alarm_exist = 0;
	/**
	 * Axis scale: TIME_FOR_DAY is 24h (2 * mMaxX per day), TIME_FOR_MINUTE is 1h (8 * mMaxX) and
	 * TIME_FOR_HOUR is 5m (24 * mMaxX).
	 */
	int mTime_status = TimeAxisChildView.TIME_FOR_DAY;
	/**
	 * Only logs channel closes, naming the current playback channel "play" and any other by its
	 * id.
	 */
	MediaEngine.Callback mMediaEngineCallback = new MediaEngine.Callback() {

		@Override
		public int onMediaEngineEvent(MediaEngineEvent evt) {
			if (evt.type.equals("close")) {
				String iChlName = "" + evt.chl.id;
				if (evt.chl.id == McldActivityNewPlayBack1.this.mChannelId) {
					iChlName = "play";
				}

				MLog.i("channel(" + iChlName + ") destroy");
			}
			return 0;
		}
	};
	/**
	 * Listens to the week strip. IDLE hides the label, reloads segments for the new day, syncs the
	 * axis and plays at the centre time. MOVE syncs the axis and updates the floating time label.
	 */
	WeekView.OnScrollListener mOnWeekScrollListener = new WeekView.OnScrollListener() {

		@Override
		public void onScrollStateChange(WeekView view, int scrollState) {
			reActivity = -1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mCurrentTimeTextView.setVisibility(View.GONE);
				// The strip's current day becomes the centred day before segments are requested,
				// so getSegsInfos fetches its window.
				mStartTime = mWeekView.getCurrentTime();
				getSegsInfos();
				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					// Strip to axis at the 24h scale: a day is mMaxX / 7 wide on the strip and 2 *
					// mMaxX on the axis, a factor of 14. A strip offset of mMaxX / 14 (centre at
					// midnight) maps to an axis offset of mMaxX / 2.
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 + (float) mMaxX / (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					// At the 5m scale a day spans 24 * mMaxX, so the factor is 14 * 12 = 168.
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 * 12 + (float) mMaxX / (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
					// At the 1h scale a day spans 8 * mMaxX, so the factor is 14 * 4 = 56.
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 * 4 + (float) mMaxX / (float) 2));
				}
				// Uses the 24h mapping whatever the scale: once the centre is a full day (2 *
				// mMaxX) or more past this day's midnight, the strip steps to the next day and its
				// offset moves back by one day width, mMaxX / 7.
				if ((int) -((mWeekView.getCurrentOffsetX() - (float) mMaxX
						/ (float) 7 / (float) 2) * 14 + (float) mMaxX
						/ (float) 2) >= mMaxX * 2) {
					mWeekView.increaseDay();
					mWeekView
							.setCurrentOffsetX((int) (mMaxX / (float) 7 + mWeekView
									.getCurrentOffsetX()));
				}
				// The strip offset picks the day under the centre: above half a day width is the
				// previous day, within half a width is mStartTime, below minus half a width is the
				// next day. Each case plays only if that day has a non-empty cached list.
				if (mWeekView.getCurrentOffsetX() > mMaxX / (float) 7
						/ (float) 2
						&& mExistDaysData.containsKey(mStartTime - DAYTOMILL)
						&& mExistDaysData.get(mStartTime - DAYTOMILL).size() > 0) {
					List<mcld_cls_segs> temp_segs = mExistDaysData
							.get(mStartTime - DAYTOMILL);
					// Previous day: at offset mMaxX / 14 the fraction is (mMaxX / 7) / (mMaxX / 7)
					// = 1, which is exactly mStartTime, so this joins the current-day formula
					// without a gap.
					mPosition = (long) (((float) mMaxX / (float) 7
							- mWeekView.getCurrentOffsetX() + (float) mMaxX
							/ (float) 7 / (float) 2)
							/ ((float) mMaxX / (float) 7) * DAYTOMILL)
							+ mStartTime - DAYTOMILL;
					getCurrentPlaySegs(mPosition, temp_segs);
				}
				if (Math.abs(mWeekView.getCurrentOffsetX()) < (float) mMaxX
						/ (float) 7 / (float) 2
						&& mExistDaysData.containsKey(mStartTime)
						&& mExistDaysData.get(mStartTime).size() > 0) {
					List<mcld_cls_segs> temp_segs = mExistDaysData
							.get(mStartTime);
					// Current day: the fraction of a day is (mMaxX / 14 - offset) / (mMaxX / 7).
					// With mMaxX = 1080 and offset 0 it is 77.14 / 154.29 = 0.5, so the position
					// is noon.
					mPosition = (long) ((((float) mMaxX / (float) 7 / (float) 2 - mWeekView
							.getCurrentOffsetX()) / ((float) mMaxX / (float) 7)) * DAYTOMILL)
							+ mStartTime;
					getCurrentPlaySegs(mPosition, temp_segs);
				}
				if (mWeekView.getCurrentOffsetX() < -(float) mMaxX
						/ (float) 7 / (float) 2
						&& mExistDaysData.containsKey(mStartTime + DAYTOMILL)
						&& mExistDaysData.get(mStartTime + DAYTOMILL).size() > 0) {
					List<mcld_cls_segs> temp_segs = mExistDaysData
							.get(mStartTime + DAYTOMILL);
					// Next day: at offset -mMaxX / 14 the fraction is 0, which is next midnight.
					mPosition = (long) (((-mWeekView.getCurrentOffsetX() - (float) mMaxX
							/ (float) 7 / (float) 2) / ((float) mMaxX / (float) 7)) * DAYTOMILL)
							+ mStartTime + DAYTOMILL;
					getCurrentPlaySegs(mPosition, temp_segs);
				}
			}
			// MOVE is also sent from onClick after a scale change, to move the axis to the new
			// scale. Here the strip becomes the driver (mScrollState = 0), and only the floating
			// label is updated.
			if (scrollState == WeekView.OnScrollListener.SCROLL_STATE_MOVE) {
				mScrollState = 0;
				mStartTime = mWeekView.getCurrentTime();
				getSegsInfos();

				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 + (float) mMaxX / (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 * 12 + (float) mMaxX / (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
					mTimeAxisView.setCurrentOffsetX((int) ((mWeekView
							.getCurrentOffsetX()
							- (float) mMaxX
							/ (float) 7
							/ (float) 2) * 14 * 4 + (float) mMaxX / (float) 2));
				}
				// Same three day ranges as in IDLE, but only the label is updated and the cache is
				// not checked.
				mCurrentTimeTextView.setVisibility(View.VISIBLE);
				if (mWeekView.getCurrentOffsetX() > mMaxX / (float) 7
						/ (float) 2) {
					mPosition = (long) (((float) mMaxX / (float) 7
							- mWeekView.getCurrentOffsetX() + (float) mMaxX
							/ (float) 7 / (float) 2)
							/ ((float) mMaxX / (float) 7) * DAYTOMILL)
							+ mStartTime - DAYTOMILL;
					mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
				}
				if (Math.abs(mWeekView.getCurrentOffsetX()) < (float) mMaxX
						/ (float) 7 / (float) 2) {
					mPosition = (long) (((float) mMaxX / (float) 7 / (float) 2 - mWeekView
							.getCurrentOffsetX())
							/ ((float) mMaxX / (float) 7) * DAYTOMILL)
							+ mStartTime;
					mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
				}
				if (mWeekView.getCurrentOffsetX() < -(float) mMaxX
						/ (float) 7 / (float) 2) {
					mPosition = (long) (((-mWeekView.getCurrentOffsetX()
							- (float) mMaxX / (float) 7 / (float) 2) / ((float) mMaxX / (float) 7)) * DAYTOMILL)
							+ mStartTime + DAYTOMILL;
					mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
				}
			}
		}

	};

	/**
	 * Listens to the time axis. Each state first turns the axis offset back into a strip offset,
	 * which is the inverse of the week listener's mapping.
	 */
	TimeAxisView.OnTimeScrollListener mOnTimeScrollListener = new TimeAxisView.OnTimeScrollListener() {

		@Override
		public void onTimeScrollStateChange(TimeAxisView view, int scrollState) {
			reActivity = -1;
			// MOVE is reported while the axis is being dragged. The axis becomes the driver
			// (mScrollState = 1) and the week strip follows. The floating label shows the time
			// under the centre, but nothing is played.
			if (scrollState == TimeAxisView.OnTimeScrollListener.SCROLL_STATE_MOVE) {
				mScrollState = 1;
				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					// Axis to strip at the 24h scale: (axis - mMaxX / 2) / 14 + mMaxX / 14, so
					// axis mMaxX / 2 maps back to strip mMaxX / 14.
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 + (float) mMaxX
									/ (float) 7
									/ (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 / (float) 12 + (float) mMaxX
									/ (float) 7 / (float) 2));
				} else {
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 / (float) 4 + (float) mMaxX
									/ (float) 7 / (float) 2));
				}
				mCurrentTimeTextView.setVisibility(View.VISIBLE);

				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX
							/ (float) 2) {
						// Previous day at the 24h scale: the day spans 2 * mMaxX, and axis offset
						// mMaxX / 2 gives a fraction of 1, which is mStartTime.
						mPosition = (long) (((float) mMaxX * 2
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX
							/ (float) 2
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX
									* 3 / (float) 2) {
						// Current day at the 24h scale: the fraction is (mMaxX / 2 - axis) / (2 *
						// mMaxX). It is 0 at axis mMaxX / 2 and 1 at -3 * mMaxX / 2, the two
						// limits tested here.
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2) / ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 3
							/ (float) 2) {
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 3 / (float) 2) / ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX * 6) {
						// At the 5m scale the same three formulas divide by the day's span of 24 *
						// mMaxX.
						mPosition = (long) (((float) 24 * mMaxX
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) 24 * mMaxX) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX * 6
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX
									* 3 * 6) {
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 24) * DAYTOMILL)
								+ mStartTime;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 3
							* 6) {
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 24 + (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 24) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX * 2) {
						// At the 1h scale the formulas divide by the day's span of 8 * mMaxX.
						mPosition = (long) (((float) 8 * mMaxX
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) 8 * mMaxX) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX * 2
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX * 3
									* 2) {
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 8) * DAYTOMILL)
								+ mStartTime;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 3
							* 2) {
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 8 + (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 8) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						mCurrentTimeTextView.setText(Utils.msToTime(mPosition));
					}
				}
			}
			// IDLE ends a drag. The label is hidden, and playback is looked up at the centre
			// time if that day has a non-empty cached list. Days with no cache entry are skipped.
			if (scrollState == TimeAxisView.OnTimeScrollListener.SCROLL_STATE_IDLE) {
				mCurrentTimeTextView.setVisibility(View.GONE);
				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 + (float) mMaxX
									/ (float) 7
									/ (float) 2));
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 / (float) 12 + (float) mMaxX
									/ (float) 7 / (float) 2));
				} else {
					mWeekView
							.setCurrentOffsetX((int) (((float) mTimeAxisView
									.getCurrentOffsetX() - (float) mMaxX
									/ (float) 2)
									/ (float) 14 / (float) 4 + (float) mMaxX
									/ (float) 7 / (float) 2));
				}

				// At the 24h scale, mMaxX / 2 and -3 * mMaxX / 2 are the axis offsets where the
				// centre crosses mStartTime and mStartTime + DAYTOMILL.
				if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX
							/ (float) 2
							&& mExistDaysData.containsKey(mStartTime
									- DAYTOMILL)
							&& mExistDaysData.get(mStartTime - DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime - DAYTOMILL);
						mPosition = (long) (((float) mMaxX * 2
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX
							/ (float) 2
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX
									* 3 / (float) 2
							&& mExistDaysData.containsKey(mStartTime)
							&& mExistDaysData.get(mStartTime).size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime);
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 3
							/ (float) 2
							&& mExistDaysData.containsKey(mStartTime
									+ DAYTOMILL)
							&& mExistDaysData.get(mStartTime + DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime + DAYTOMILL);
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 3 / (float) 2)
								/ ((float) mMaxX * 2) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
					// At the 5m scale the midnights fall at mMaxX / 2 and mMaxX / 2 - 24 * mMaxX =
					// -47 * mMaxX / 2.
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX / (float) 2
							&& mExistDaysData.containsKey(mStartTime
									- DAYTOMILL)
							&& mExistDaysData.get(mStartTime - DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime - DAYTOMILL);
						mPosition = (long) (((float) 24 * mMaxX
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) 24 * mMaxX) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					// Current day at the 5m scale: an offset of mMaxX / 2 - 6 * mMaxX gives a
					// fraction of 6 / 24, which is 06:00.
					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX / (float) 2
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX
									* 47 / (float) 2
							&& mExistDaysData.containsKey(mStartTime)
							&& mExistDaysData.get(mStartTime).size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime);
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 24) * DAYTOMILL)
								+ mStartTime;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 47
							/ (float) 2
							&& mExistDaysData.containsKey(mStartTime
									+ DAYTOMILL)
							&& mExistDaysData.get(mStartTime + DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime + DAYTOMILL);
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 24 + (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 24) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}
				} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
					// At the 1h scale the midnights fall at mMaxX / 2 and mMaxX / 2 - 8 * mMaxX =
					// -15 * mMaxX / 2.
					if (mTimeAxisView.getCurrentOffsetX() > (float) mMaxX / (float) 2
							&& mExistDaysData.containsKey(mStartTime
									- DAYTOMILL)
							&& mExistDaysData.get(mStartTime - DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime - DAYTOMILL);
						mPosition = (long) (((float) 8 * mMaxX
								- mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) 8 * mMaxX) * DAYTOMILL)
								+ mStartTime - DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					if (mTimeAxisView.getCurrentOffsetX() < (float) mMaxX / (float) 2
							&& mTimeAxisView.getCurrentOffsetX() > -(float) mMaxX * 15
									/ (float) 2
							&& mExistDaysData.containsKey(mStartTime)
							&& mExistDaysData.get(mStartTime).size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime);
						mPosition = (long) ((-mTimeAxisView.getCurrentOffsetX()
								+ (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 8) * DAYTOMILL)
								+ mStartTime;
						getCurrentPlaySegs(mPosition, temp_segs);
					}

					if (mTimeAxisView.getCurrentOffsetX() < -(float) mMaxX * 15
							/ (float) 2
							&& mExistDaysData.containsKey(mStartTime
									+ DAYTOMILL)
							&& mExistDaysData.get(mStartTime + DAYTOMILL)
									.size() > 0) {
						List<mcld_cls_segs> temp_segs = mExistDaysData
								.get(mStartTime + DAYTOMILL);
						mPosition = (long) ((-mTimeAxisView
								.getCurrentOffsetX()
								- (float) mMaxX * 8 + (float) mMaxX / (float) 2)
								/ ((float) mMaxX * 8) * DAYTOMILL)
								+ mStartTime + DAYTOMILL;
						getCurrentPlaySegs(mPosition, temp_segs);
					}
				}
			}
		}
	};

	/**
	 * The strip reports when its offset crosses a day. It is acted on only while the strip leads;
	 * the axis then gets the new day, while segments are fetched later by the strip's own scroll
	 * states.
	 */
	WeekView.OnWeekChangeListener mOnWeekChangeListener = new WeekView.OnWeekChangeListener() {

		@Override
		public void onWeekIncreaseListener() {
			if (mScrollState == 0) {
				mStartTime += DAYTOMILL;
				mTimeAxisView.setStartTime(mStartTime);
			}
		}

		@Override
		public void onWeekDecreaseListener() {
			if (mScrollState == 0) {
				mStartTime -= DAYTOMILL;
				mTimeAxisView.setStartTime(mStartTime);
			}
		}
	};

	/**
	 * The axis reports when it crosses midnight. It is acted on only while the axis leads: the day
	 * moves, its segment window is fetched, and the strip is stepped to match.
	 */
	TimeAxisView.OnTimeAxisChangeListener mOnTimeAxisChangeListener = new TimeAxisView.OnTimeAxisChangeListener() {

		@Override
		public void onTimeAxisIncreaseListener() {
			if (mScrollState == 1) {
				mStartTime += DAYTOMILL;
				getSegsInfos();
				mWeekView.increaseDay();
			}
		}

		@Override
		public void onTimeAxisDecreaseListener() {
			if (mScrollState == 1) {
				mStartTime -= DAYTOMILL;
				getSegsInfos();
				mWeekView.decreaseDay();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the views are bound because it sets mMaxX and mStartTime, which the
		// listeners use.
		initLocalData();
		setContentView(MResource.getLayoutIdByName(this,
				"activity_new_playback1"));
		setActivityBackEvent();

		mRelativeLayoutAll = (RelativeLayout) findViewById(MResource
				.getViewIdByName(this, "relative_all"));
		mRelativeLayoutAxis = (RelativeLayout) findViewById(MResource
				.getViewIdByName(this, "layout_axis"));
		mWeekView = (WeekView) findViewById(MResource.getViewIdByName(this,
				"view_weeks"));
		mWeekView.setOnScrollListener(mOnWeekScrollListener);
		mWeekView.setOnWeekChangeListener(mOnWeekChangeListener);
		mTimeAxisView = (TimeAxisView) findViewById(MResource.getViewIdByName(
				this, "time_axis_view"));
		mTimeAxisView.setOnScrollListener(mOnTimeScrollListener);
		mTimeAxisView.setOnTimeAxisChangeListener(mOnTimeAxisChangeListener);
		mProgressBar = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progress_play"));
		mLayoutAlarm = (LinearLayout) findViewById(MResource.getViewIdByName(
				this, "linear_alarm"));
		mButtonPullup = (Button) findViewById(MResource.getViewIdByName(this,
				"button_pull_up"));
		mButtonPullup.setOnClickListener(this);
		mButtonTimeChoose = (Button) findViewById(MResource.getViewIdByName(
				this, "btn_timechoose"));
		mButtonTimeChoose.setOnClickListener(this);
		mAlarmHorizonScrollView = (HorizonScrollView) findViewById(MResource
				.getViewIdByName(this, "horizon_alarm"));
		mAlarmHorizontalListView = (HorizontalListView) findViewById(MResource
				.getViewIdByName(this, "listview_alarm"));
		mPlaySpeedTextView = (TextView) findViewById(MResource
				.getViewIdByName(this, "text_downloadspeed"));
		mCurrentTimeTextView = (TextView) findViewById(MResource
				.getViewIdByName(this, "tv_current"));

		mMediaEngine = (MediaEngine) findViewById(MResource.getViewIdByName(
				this, "media_engine"));
		// A zero result from create means the engine did not start, so only a toast is shown and
		// no dates or segments are ever requested.
		if (0 == mMediaEngine
				.create("{key:'"
						+ getString(MResource.getStringIdByName(this,
								"mcs_mme_key")) + "', canvas:{fps:"
						+ (Integer) mApp.GetParam("fps") + "}}", "fit")) {
			showToast("invalid licence key");
		} else {
			mMediaEngine.addCallback(mMediaEngineCallback);
			displayProgressDialog();
			// Starts the load chain: dates reply, then getSegsInfos, then segments reply, which
			// positions the axis.
			getDatesInfos();
		}
	}

	/**
	 * Reads the serials from the intent, measures the screen and sets mStartTime to today's
	 * midnight.
	 */
	private void initLocalData() {
		Intent intent = getIntent();
		mSerialNumber = intent.getStringExtra("SerialNumber");
		mSerialNumber1 = intent.getStringExtra("SerialNumber1");
		if (null == mSerialNumber1) {
			mSerialNumber1 = mSerialNumber;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mMaxX = dm.widthPixels;
		SCALE = getResources().getDisplayMetrics().density;
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, hence the + 1 before building the date string.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String date = year + "/" + month + "/" + day + " " + "00:00:00";
		mStartTime = Utils.dateToMs(date);
		mPlaySpeedTimer = new Timer();

	}

	/**
	 * Plays the segment nearest to position from one day's list, which it treats as ordered by
	 * start_time, and then fills the alarm strip. Positions outside the first start to last end
	 * are ignored, but the progress bar is still shown.
	 */
	public void getCurrentPlaySegs(long position, List<mcld_cls_segs> temp_segs) {
		mProgressBar.setVisibility(View.VISIBLE);
		mcld_cls_segs save_segs = null;
		int alarmStart = 0;
		if (temp_segs != null
				&& temp_segs.size() != 0
				&& temp_segs.get(temp_segs.size() - 1).end_time >= position
				&& temp_segs.get(0).start_time <= position) {
			// Each segment starting before position becomes the candidate; at the first one
			// starting at or after it, the loop keeps whichever is closer, the candidate's end or
			// the new segment's start, and stops.
			for (int i = 0; i < temp_segs.size(); i++) {
				if (position - temp_segs.get(i).start_time > 0) {
					save_segs = temp_segs.get(i);
					// Marks the last segment that began more than 150 s before position as where
					// the alarm list starts; it stays 0 if none did.
					if (position - temp_segs.get(i).start_time > 150 * 1000) {
						alarmStart = i;
					}
				} else {
					if (save_segs == null) {
						save_segs = temp_segs.get(i);
					} else {
						// Example: at 10:00:00, a candidate ending 09:59:30 is 30 s away and a
						// segment starting 10:00:20 is 20 s away, so the later one wins and,
						// starting within 150 s, is played.
						if (Math.abs(save_segs.end_time - position) > Math
								.abs(temp_segs.get(i).start_time - position)) {
							save_segs = temp_segs.get(i);
						}
					}
					break;
				}
			}
			// Checked once the loop has chosen, so a position in the day's last segment plays too.
			if (Math.abs(save_segs.start_time - position) < 150 * 1000) {
				if (mChannelId > 0) {
					mMediaEngine.channelDestroy(mChannelId);
				}

				// The playback token is the device serial, the cluster id and the segment id,
				// joined by underscores.
				playVideo(mSerialNumber1 + "_" + save_segs.cluster_id
						+ "_" + save_segs.seg_id);
				showAlarmWindow(alarmStart, temp_segs);
			}
		}
	}

	/**
	 * Asks the agent for the days that have recordings (flag 2); the reply goes to
	 * mAgentDatesInfosHandler.
	 */
	private void getDatesInfos() {
		mcld_ctx_box_get ctx_box_get = new mcld_ctx_box_get();
		ctx_box_get.sn = mSerialNumber;
		ctx_box_get.dev_sn = mSerialNumber1;
		ctx_box_get.flag = 2;
		ctx_box_get.handler = mAgentDatesInfosHandler;
		this.mApp.mAgent.box_get(ctx_box_get);
	}

	/**
	 * Requests segments for the centred day unless it was the last one asked for. When the dates
	 * are known and no recorded day lies within one day of mStartTime, it caches empty lists for
	 * the three days and redraws the axis instead of asking.
	 */
	private void getSegsInfos() {
		if (mStartTime == mCurrentStartTime) {
			return;
		}
		if (mDatesExist != null) {
			for (int i = 0; i < mDatesExist.length; i++) {
				// Example: from midnight, a date entry at 01:00 the day after tomorrow is 25 h
				// away, more than a day, so it does not trigger a request.
				if (Math.abs(mDatesExist[i] - mStartTime) <= DAYTOMILL) {
					getSegs();
					MLog.e("in");
					return;
				}
			}
			dismissProgressDialog();
			List<mcld_cls_segs> temp_yest = new ArrayList<mcld_cls_segs>();
			List<mcld_cls_segs> temp_today = new ArrayList<mcld_cls_segs>();
			List<mcld_cls_segs> temp_tomorrow = new ArrayList<mcld_cls_segs>();
			if (mExistDaysData.get(mStartTime) == null) {
				mExistDaysData.put(mStartTime, temp_today);

			}

			if (mExistDaysData.get(mStartTime - DAYTOMILL) == null) {
				mExistDaysData.put(mStartTime - DAYTOMILL, temp_yest);
			}

			if (mExistDaysData.get(mStartTime + DAYTOMILL) == null) {
				mExistDaysData.put(mStartTime + DAYTOMILL, temp_tomorrow);
			}

			mTimeAxisView.setSegsMap(mExistDaysData, mStartTime);
			return;
		}
		// With no dates reply yet, the request is always sent.
		getSegs();
		MLog.e("out");

	}

	/**
	 * Requests the segments of yesterday, today and tomorrow, from mStartTime - DAYTOMILL to
	 * mStartTime + 2 * DAYTOMILL, with flag 8.
	 */
	final private void getSegs() {
		mcld_ctx_box_get ctx_box_get = new mcld_ctx_box_get();
		ctx_box_get.sn = mSerialNumber;
		ctx_box_get.dev_sn = mSerialNumber1;
		ctx_box_get.flag = 8;
		ctx_box_get.start_time = mStartTime - DAYTOMILL;
		ctx_box_get.end_time = mStartTime + DAYTOMILL * 2;
		ctx_box_get.handler = mAgentSegsGetHandler;
		mCurrentStartTime = mStartTime;
		// Queued before sending so the reply handler can pop the day this reply belongs to;
		// replies are paired with requests in send order.
		mSegsRequestDays.add(mStartTime);
		displayProgressDialog();
		this.mApp.mAgent.box_get(ctx_box_get);
	}

	/**
	 * Asks the agent for a playback URL for a segment token; an empty "proto" parameter falls back
	 * to "rtdp". The reply goes to mAgentPlayHandler.
	 */
	private void playVideo(String token) {
		mcld_ctx_playback ctx_playback = new mcld_ctx_playback();
		String mProto = (String) mApp.GetParam("proto");
		if (mProto.length() == 0) {
			mProto = "rtdp";
		}

		ctx_playback.sn = mSerialNumber;
		ctx_playback.token = token;
		ctx_playback.protocol = mProto;
		ctx_playback.handler = mAgentPlayHandler;
		this.mApp.mAgent.playback(ctx_playback);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch counts as activity and postpones the auto-hide of the menu.
		reActivity = -1;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		}

		case MotionEvent.ACTION_UP: {
			mUpX = event.getX();
			mUpY = event.getY();
			// A tap is a press and release less than 20 px apart on both axes; longer moves are
			// left to the views.
			if (Math.abs(mDownX - mUpX) < 20 && Math.abs(mDownY - mUpY) < 20) {
				if (mLayoutAlarm.getVisibility() == View.VISIBLE
						&& mAlarmHorizonScrollView.getVisibility() == View.VISIBLE) {
					mAlarmHorizonScrollView.setVisibility(View.GONE);
					mButtonPullup.setVisibility(View.VISIBLE);
				} else {
					if (mRelativeLayoutAxis.getVisibility() == View.GONE) {
						mRelativeLayoutAxis.setVisibility(View.VISIBLE);
						if (alarm_exist == 1) {
							mLayoutAlarm.setVisibility(View.VISIBLE);
						}
						// Showing the panel marks no activity so the hide runnable, due in 4 s,
						// can hide it again.
						mHandler.postDelayed(mRunnableMenuHide, 4 * 1000);
						reActivity = 0;
						// Leaves the switch straight away, so reActivity stays 0.
						break;
					} else {
						mRelativeLayoutAxis.setVisibility(View.GONE);
						if (mLayoutAlarm.getVisibility() == View.VISIBLE) {
							mLayoutAlarm.setVisibility(View.GONE);
							// Remembers that the alarm layout was showing so the next tap brings
							// it back with the axis.
							alarm_exist = 1;
						} else {
							alarm_exist = 0;
						}
						mHandler.removeCallbacks(mRunnableMenuHide);
					}
				}
			}
		}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a fresh 4 s hide countdown.
		mHandler.postDelayed(mRunnableMenuHide, 4 * 1000);
		reActivity = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		reActivity = -1;
		mHandler.removeCallbacks(mRunnableMenuHide);
	}

	@Override
	public void onDestroy() {
		// The order matters: the speed task stops first, mReturn keeps a late playback reply from
		// scheduling another, and then the timer, channel and engine are released.
		if (mPlayTask != null) {
			mPlayTask.cancel();
			mPlayTask = null;
		}
		mReturn = true;
		mPlaySpeedTimer.cancel();
		mMediaEngine.channelDestroy(this.mChannelId);
		mMediaEngine.destroy();
		McldCallGetPic.clearThreadPool();
		this.dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * Handles the dates reply on the thread that created the handler; a null result means success.
	 * The dates go to the strip, and the segments load starts.
	 */
	Handler mAgentDatesInfosHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			mcld_ret_box_get ret_box_get = (mcld_ret_box_get) msg.obj;
			if (null == ret_box_get.result) {
				if (ret_box_get.date_infos != null) {
					mcld_cls_date_infos[] cls_date_infos = ret_box_get.date_infos;
					mDatesExist = new long[cls_date_infos.length];
					for (int i = 0; i < cls_date_infos.length; i++) {
						// date is in seconds; times 1000 gives ms, and one hour is added.
						mDatesExist[i] = cls_date_infos[i].date * 1000L
								+ HOURTOMILL;
					}
					mWeekView.setExistDates(mDatesExist);
				}
				displayProgressDialog();
				getSegsInfos();
			} else {
				Toast.makeText(
						McldActivityNewPlayBack1.this,
						ErrorUtils.getError(McldActivityNewPlayBack1.this,
								ret_box_get.result), Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Handles a segments reply: it pops the day the request was sent for, splits the segments into
	 * three days and adds each list to the cache only if that day has none yet.
	 */
	Handler mAgentSegsGetHandler = new Handler() {// 获取seg报警录像回调
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			long startTime = mSegsRequestDays.poll();
			mcld_ret_box_get ret_box_get = (mcld_ret_box_get) msg.obj;
			if (null == ret_box_get.result) {
				List<mcld_cls_segs> temp_yest = new ArrayList<mcld_cls_segs>();
				List<mcld_cls_segs> temp_today = new ArrayList<mcld_cls_segs>();
				List<mcld_cls_segs> temp_tomorrow = new ArrayList<mcld_cls_segs>();
				if (ret_box_get.segs_sdc != null) {
					mcld_cls_segs[] temp_segs = ret_box_get.segs_sdc;
					for (int i = 0; i < temp_segs.length; i++) {
						// Segments are bucketed by start_time against the day the request was sent
						// for, whatever day is shown when the reply arrives. Before that midnight
						// (but within a day) goes to yesterday, at or after the next midnight goes
						// to tomorrow, and everything else goes to today.
						if (temp_segs[i].start_time < startTime
								&& temp_segs[i].start_time >= startTime
										- DAYTOMILL) {
							temp_yest.add(temp_segs[i]);
						} else if (temp_segs[i].start_time >= startTime
								+ DAYTOMILL) {
							temp_tomorrow.add(temp_segs[i]);
						} else {
							temp_today.add(temp_segs[i]);
						}
					}
				}
				if (mExistDaysData.get(startTime) == null) {
					mExistDaysData.put(startTime, temp_today);

				}

				if (mExistDaysData.get(startTime - DAYTOMILL) == null) {
					mExistDaysData.put(startTime - DAYTOMILL, temp_yest);
				}

				if (mExistDaysData.get(startTime + DAYTOMILL) == null) {
					mExistDaysData.put(startTime + DAYTOMILL, temp_tomorrow);
				}

				// Only on the first reply: it marks the strip with the first segment start of each
				// hour of today, then centres both views on the end of the latest recording.
				if (mFirstGet == true) {
					List<Long> tempList = new ArrayList<Long>();
					int hourexist[] = new int[24];
					for (int i = 0; i < temp_today.size(); i++) {
						if ((int) ((temp_today.get(i).start_time - startTime)
								/ HOURTOMILL) <= 24
								&& (int) ((temp_today.get(i).start_time - startTime)
										/ HOURTOMILL) >= 0
								&& hourexist[(int) ((temp_today.get(i).start_time - startTime)
										/ HOURTOMILL)] == 0) {
							tempList.add(temp_today.get(i).start_time);
							hourexist[(int) ((temp_today.get(i).start_time - startTime)
									/ HOURTOMILL)] = 1;
						}
					}
					long addDates[] = new long[tempList.size()];
					for (int temp = 0; temp < tempList.size(); temp++) {
						// Each mark is the segment start plus one hour, the same offset used for
						// the dates from the dates reply.
						addDates[temp] = tempList.get(temp) + HOURTOMILL;
					}

					if (addDates != null && addDates.length > 0) {
						mWeekView.addExistDates(addDates);
					}
					long endtime = 0;
					if (temp_today.size() > 0) {
						endtime = temp_today.get(temp_today.size() - 1).end_time
								- mStartTime;
					} else if (temp_yest.size() > 0) {
						// With nothing today but something yesterday, the strip steps back a day,
						// and endtime is negative relative to mStartTime.
						mWeekView.decreaseDay();
						endtime = temp_yest.get(temp_yest.size() - 1).end_time
								- mStartTime;
					}
					// endtime is measured from mStartTime. For 6 h, deltaX = 0.25, and with mMaxX
					// = 1080 the axis offset is -0.25 * 2160 + 540 = 0, which maps back to 6 h.
					// Both offsets use the 24h scale that mTime_status starts in.
					float deltaX = (float) endtime / (float) DAYTOMILL;
					mTimeAxisView.setCurrentOffsetX((int) (-deltaX * mMaxX * 2
							+ (float) mMaxX / (float) 2));
					// With the same 6 h example and mMaxX = 1080, the strip offset is -38.57 +
					// 77.14 = 38.57; the current-day formula gives (77.14 - 38.57) / 154.29 = 0.25
					// of a day.
					mWeekView
							.setCurrentOffsetX((int) (-deltaX * (float) mMaxX
									/ (float) 7 + (float) mMaxX / (float) 7
									/ (float) 2));
					mFirstGet = false;
				}
				// The axis is redrawn around mStartTime, the day now shown, which can differ from
				// the day this reply was for.
				mTimeAxisView.setSegsMap(mExistDaysData, mStartTime);
			} else {
				Toast.makeText(
						McldActivityNewPlayBack1.this,
						ErrorUtils.getError(McldActivityNewPlayBack1.this,
								ret_box_get.result), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds the alarm strip from the segments starting within 5 min of the segment at position.
	 * Segments that start within 30 s of the last accepted one are skipped, and only accepted ones
	 * with a non-zero flag are listed.
	 */
	public void showAlarmWindow(int position, List<mcld_cls_segs> temp_segs) {
		long segStartTime = 0;
		mAlarm_segs.clear();
		int startShowNumber = 0;
		for (int i = position; i < temp_segs.size(); i++) {
			if (temp_segs.get(i).start_time
					- temp_segs.get(position).start_time <= 5 * 60 * 1000) {
				if (temp_segs.get(i).start_time
						- segStartTime > 30 * 1000) {
					if (temp_segs.get(i).start_time
							- temp_segs.get(position).start_time < 5 * 60 * 1000) {
						startShowNumber++;
					}
					if (temp_segs.get(i).flag != 0) {
						mAlarm_segs.add(temp_segs.get(i));
					}
					segStartTime = temp_segs.get(i).start_time;
				}
			} else {
				break;
			}

		}

		mcld_cls_segs[] tempSegs = mAlarm_segs
				.toArray(new mcld_cls_segs[mAlarm_segs.size()]);
		// The adapter is made once and reused, so later calls only swap its data.
		if (mPlayAlarmAdapter == null) {
			mPlayAlarmAdapter = new PlayAlarmAdapter(
					McldActivityNewPlayBack1.this, tempSegs, mSerialNumber,
					mSerialNumber1, mAlarmHorizontalListView, startShowNumber);
			mPlayAlarmAdapter.setOnAlarmItemListener(onAlarmItemListener);
			mAlarmHorizontalListView.setAdapter(mPlayAlarmAdapter);
		} else {
			mPlayAlarmAdapter.refreshAlarmList(tempSegs, startShowNumber);
		}

		// The alarm panel is shown only when there is at least one alarm to list.
		if (tempSegs.length != 0) {
			mLayoutAlarm.setVisibility(View.VISIBLE);
			mAlarmHorizonScrollView.setVisibility(View.VISIBLE);
		} else {
			mLayoutAlarm.setVisibility(View.GONE);
			mAlarmHorizonScrollView.setVisibility(View.GONE);
		}
	}

	/**
	 * Plays the token of a tapped alarm after closing the current channel.
	 */
	PlayAlarmAdapter.OnAlarmItemListener onAlarmItemListener = new PlayAlarmAdapter.OnAlarmItemListener() {

		@Override
		public void onAlarmListener(int position, String token) {
			reActivity = -1;
			mProgressBar.setVisibility(View.VISIBLE);
			mMediaEngine.channelDestroy(McldActivityNewPlayBack1.this.mChannelId);
			playVideo(token);
		}
	};

	/**
	 * Handles a playback reply: on success it swaps the old channel for a new one on the returned
	 * URL and restarts the speed poll. On failure it shows the agent's error.
	 */
	Handler mAgentPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgressBar.setVisibility(View.GONE);
			mcld_ret_playback ret_play = (mcld_ret_playback) msg.obj;
			if (null == ret_play.result) {

				// Engine settings: the URL from the reply, a minimum buffer from the "butter_time"
				// parameter, and the speaker setting from the "speaker" parameter.
				String jsonParamsPlayBack = "{pic:{position:'fit'},src:[{"
						+ "url:'" + ret_play.url + "'"
						+ "}], dst:[{url:'data:/',thread:'istream'}], "
						+ "trans:[{flow_ctrl:'delay', thread:'istream'}],"
						+ "thread:'istream', delay:{buf:{min:"
						+ (Integer) mApp.GetParam("butter_time") + "}}, speaker:"
						+ (Boolean) mApp.GetParam("speaker") + "}";

				if (mChannelId > 0) {
					mMediaEngine.channelDestroy(McldActivityNewPlayBack1.this.mChannelId);
				}

				// The old task is cancelled before the channel id changes so that only one task
				// reports speed.
				if (mPlayTask != null) {
					mPlayTask.cancel();
				}
				mChannelId = mMediaEngine.channelCreate(
						McldActivityNewPlayBack1.this, jsonParamsPlayBack);
				mMediaEngine.channelCtrl(mChannelId, "play", jsonParamsPlayBack);
				if (mChannelId <= 0) {
					showToast("play video failed, please check network");
				}
				synchronized (this) {
					if (!mReturn) {
						mPlayTask = new PlayTask();
						// Polls every 1000 ms after a 20 ms delay, so each tick's byte delta is a
						// per-second rate.
						mPlaySpeedTimer.schedule(mPlayTask, 20, 1000);
					}
				}
			} else {
				Toast.makeText(
						McldActivityNewPlayBack1.this,
						ErrorUtils.getError(McldActivityNewPlayBack1.this,
								ret_play.result), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Runs on the timer thread; it queries the channel's byte counter and posts a speed string to
	 * mSpeedHandler for display.
	 */
	class PlayTask extends TimerTask {
		/**
		 * Bytes counted at the last tick; each new task starts from 0.
		 */
		long mTotalBytes = 0;
		Message msg = null;

		@Override
		public void run() {
			if (mChannelId <= 0) {
				cancel();
			} else {
				MediaEngineEvent event = mMediaEngine.channelCtrl(mChannelId,
						"query", "{}");
				if (event != null && event.data != null) {
					try {
						JSONObject jsonEvent = new JSONObject(event.data);
						long total_bytes = jsonEvent.optLong("total_bytes");
						long is_p2p = jsonEvent.optLong("p2ping");
						long buffer_percent = jsonEvent
								.optLong("buffer_percent");
						long is_buffering = jsonEvent.optLong("buffering");
						long kbps = 0;
						String unit;
						// The unit is "kB" while the channel reports p2ping and "KB" otherwise.
						if (is_p2p > 0)
							unit = "kB";
						else
							unit = "KB";

						// Example: 307200 bytes then 512000 bytes gives (512000 - 307200) / 1024 =
						// 200 KB. If the counter falls below the last value, nothing is posted and
						// the baseline is kept.
						if (total_bytes >= mTotalBytes) {
							kbps = (total_bytes - mTotalBytes) / 1024;
							msg = mSpeedHandler.obtainMessage();
							// While buffering, the buffer percent is put in front, as
							// "(40%)200KB".
							msg.obj = (is_buffering > 0 ? "("
									+ buffer_percent + "%)" : "")
									+ kbps + unit;
							mSpeedHandler.sendMessage(msg);
							mTotalBytes = total_bytes;
						}
					} catch (JSONException e) {
						// A reply that cannot be parsed only skips this tick.
						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Moves the speed text from the timer thread onto the thread that created this handler, which
	 * updates the view.
	 */
	Handler mSpeedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				mPlaySpeedTextView.setText(msg.obj.toString());
			}
		}
	};

	@Override
	public void onClick(View v) {
		reActivity = -1;
		if (v == mButtonPullup) {
			// The pull-up button does nothing while the alarm layout is hidden; otherwise it
			// toggles the list, hiding itself when the list opens.
			if (mLayoutAlarm.getVisibility() == View.GONE) {
				return;
			} else {
				if (mAlarmHorizonScrollView.getVisibility() == View.GONE) {
					mAlarmHorizonScrollView.setVisibility(View.VISIBLE);
					mButtonPullup.setVisibility(View.GONE);
				} else {
					mAlarmHorizonScrollView.setVisibility(View.GONE);
				}
			}
		}
		// The scale cycles 24h (TIME_FOR_DAY), then 1h (TIME_FOR_MINUTE), then 5m (TIME_FOR_HOUR),
		// then back to 24h. The button shows the new scale, and the week listener is called with
		// MOVE to move the axis to the matching offset.
		if (v == mButtonTimeChoose) {
			if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
				mTime_status = TimeAxisChildView.TIME_FOR_MINUTE;
				mButtonTimeChoose.setText("1h");
				mTimeAxisView.setTimeStatus(mTime_status);
				mOnWeekScrollListener.onScrollStateChange(mWeekView,
						WeekView.OnScrollListener.SCROLL_STATE_MOVE);
			} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
				mTime_status = TimeAxisChildView.TIME_FOR_HOUR;
				mButtonTimeChoose.setText("5m");
				mTimeAxisView.setTimeStatus(mTime_status);
				mOnWeekScrollListener.onScrollStateChange(mWeekView,
						WeekView.OnScrollListener.SCROLL_STATE_MOVE);
			} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
				mTime_status = TimeAxisChildView.TIME_FOR_DAY;
				mButtonTimeChoose.setText("24h");
				mTimeAxisView.setTimeStatus(mTime_status);
				mOnWeekScrollListener.onScrollStateChange(mWeekView,
						WeekView.OnScrollListener.SCROLL_STATE_MOVE);
			}
		}
	}

	/**
	 * Hides the axis and alarm panels 4 s after the last check, but only when there has been no
	 * input since then and a channel has been created. Otherwise it clears the activity flag and
	 * checks again in 4 s, until onDestroy sets mReturn.
	 */
	final Runnable mRunnableMenuHide = new Runnable() {

		@Override
		public void run() {
			if (mReturn) {
				return;
			}
			if (reActivity == 0 && mChannelId != 0) {
				mRelativeLayoutAxis.setVisibility(View.GONE);
				if (mLayoutAlarm.getVisibility() == View.VISIBLE) {
					mLayoutAlarm.setVisibility(View.GONE);
					alarm_exist = 1;
				} else {
					alarm_exist = 0;
				}
			} else {
				reActivity = 0;
				mHandler.postDelayed(mRunnableMenuHide, 4 * 1000);// start
																	// hideMenuRunnable
																	// again
			}
		}
	};

}

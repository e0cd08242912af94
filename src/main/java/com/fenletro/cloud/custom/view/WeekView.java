/*
 * Draws a scrolling strip of day columns with date and weekday labels, a green dot per recording
 * time and a red centre mark. Finger moves go to scrollBy, which keeps the int offset within a day
 * width of zero by stepping mCurrentTime a day at a time and telling the week listener. State
 * changes, and every scrolled move, go to the scroll listener.
 */
package com.fenletro.cloud.custom.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A strip of days above the time axis, each a seventh of the screen wide (W), scrolled by the
 * finger and kept in step with the axis. At offset W / 2 the current day's midnight is under the
 * centre mark, and the time under it is (W / 2 - offset) / W days after that midnight.
 */
public class WeekView extends View {
	private static final long DAYMILLS = 24 * 60 * 60 * 1000;
	/**
	 * Display density; text sizes, y positions and radii in onDraw are multiplied by it.
	 */
	float SCALE;
	private float mDayWidth;
	// 当前那天的零点
	private long mCurrentTime;
	private int mCurrentOffsetX;
	// 有录像的时间
	private long[] mExistDates = new long[0];

	private int mTouchSlop;
	private float mLastDownEventX;
	private float mLastDownOrMoveEventX;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private OnScrollListener mOnScrollListener;
	private OnWeekChangeListener mOnWeekChangeListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d");
	private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEE");

	public WeekView(Context context, AttributeSet attrs) {
		// Needs an Activity context: the cast below throws ClassCastException for any other.
		super(context, attrs);
		// The screen width, as the time axis takes it.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Taken from the display, not this view, so a day stays a seventh of the screen even in a
		// narrower view.
		mDayWidth = (float) dm.widthPixels / 7;
		SCALE = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Starts at today's local midnight with offset 0, so noon today is under the centre mark
		// until the strip is scrolled or set.
		mCurrentTime = calendar.getTimeInMillis();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		// Where the current day's midnight lies; each visible day is drawn from its own.
		float midnightX = centerX - mDayWidth / 2 + mCurrentOffsetX;
		paint.setTextSize(12 * SCALE);
		paint.setTextAlign(Paint.Align.CENTER);
		// i starts at the leftmost day whose column reaches x 0. Example: a 320 px view, day ≈
		// 45.7, offset 0: midnightX ≈ 137.1, and i runs from -3 (left 0) to 3 (left ≈ 274.3),
		// seven columns.
		for (int i = (int) Math.floor(-midnightX / mDayWidth); midnightX + i
				* mDayWidth < getWidth(); i++) {
			float left = midnightX + i * mDayWidth;
			paint.setColor(0xffcccccc);
			canvas.drawLine(left, 0, left, getHeight(), paint);
			// Noon names the day, whatever the clock change.
			Date day = new Date(mCurrentTime + i * DAYMILLS + DAYMILLS / 2);
			paint.setColor(0xff666666);
			canvas.drawText(mDateFormat.format(day), left
					+ mDayWidth / 2, 16 * SCALE, paint);
			canvas.drawText(mWeekdayFormat.format(day), left
					+ mDayWidth / 2, 32 * SCALE, paint);
		}
		paint.setColor(0xff7dcf42);
		for (long time : mExistDates) {
			// x moves one day width per 24 hours from midnightX.
			canvas.drawCircle(midnightX + (float) (time - mCurrentTime)
					/ DAYMILLS * mDayWidth, 40 * SCALE, 3 * SCALE, paint);
		}
		// 中心线
		paint.setColor(0xffff0000);
		canvas.drawRect(centerX - SCALE, 0, centerX + SCALE, getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastDownEventX = currentX;
			// Keeps parents, such as a scroll view around the strip, from intercepting the rest of
			// this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// As the time axis: past the touch slop a move turns the state to touch scroll, and
			// each one after it shifts the strip and reports the move.
			if (mScrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					&& mScrollState != OnScrollListener.SCROLL_STATE_MOVE) {
				// The move that crosses the slop only changes the state; its distance is never
				// scrolled, because the previous x is overwritten below before the next move.
				if (Math.abs(currentX - mLastDownEventX) > mTouchSlop) {
					onScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
			} else {
				// The int cast drops the fraction, so a 2.7 px move scrolls 2 px.
				scrollBy((int) (currentX - mLastDownOrMoveEventX));
				onScrollStateChange(OnScrollListener.SCROLL_STATE_MOVE);
			}
			break;
		case MotionEvent.ACTION_UP:
			onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			break;
		}
		mLastDownOrMoveEventX = currentX;
		return true;
	}

	/**
	 * Past one day width either way the offset folds back by a day width and the day moves, as on
	 * the time axis.
	 */
	private void scrollBy(int x) {
		// Example with a day ≈ 45.7: offset 40 plus 10 is 50, so it becomes 4 (the int subtraction
		// drops 0.29) and the day steps back. Kept within one day width, the centred time stays
		// between half a day before and 1.5 days after mCurrentTime.
		mCurrentOffsetX += x;
		while (mCurrentOffsetX > mDayWidth) {
			mCurrentOffsetX -= mDayWidth;
			decreaseDay();
		}
		while (mCurrentOffsetX < -mDayWidth) {
			mCurrentOffsetX += mDayWidth;
			increaseDay();
		}
		invalidate();
	}

	private void onScrollStateChange(int scrollState) {
		if (mScrollState != scrollState
				|| scrollState == OnScrollListener.SCROLL_STATE_MOVE) {
			mScrollState = scrollState;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChange(this, scrollState);
			}
		}
	}

	/**
	 * Moves the day by exactly 24 hours and leaves the offset alone, so called on its own it
	 * shifts the centred time a whole day; scrollBy pairs it with a day width added to the offset.
	 */
	public void increaseDay() {
		mCurrentTime += DAYMILLS;
		invalidate();
		if (mOnWeekChangeListener != null) {
			mOnWeekChangeListener.onWeekIncreaseListener();
		}
	}

	public void decreaseDay() {
		mCurrentTime -= DAYMILLS;
		invalidate();
		if (mOnWeekChangeListener != null) {
			mOnWeekChangeListener.onWeekDecreaseListener();
		}
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	public int getCurrentOffsetX() {
		return mCurrentOffsetX;
	}

	/**
	 * Kept as given, with no fold: following the axis, the offset reaches a quarter day past the
	 * strip's own fold, and the axis moves the strip's day itself when it passes one.
	 */
	public void setCurrentOffsetX(int offsetX) {
		mCurrentOffsetX = offsetX;
		invalidate();
	}

	public void setExistDates(long[] dates) {
		mExistDates = dates;
		invalidate();
	}

	public void addExistDates(long[] dates) {
		// Appends in order, with no sorting or removal of duplicates; null dates throw
		// NullPointerException.
		long[] all = new long[mExistDates.length + dates.length];
		System.arraycopy(mExistDates, 0, all, 0, mExistDates.length);
		System.arraycopy(dates, 0, all, mExistDates.length, dates.length);
		setExistDates(all);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		mOnScrollListener = onScrollListener;
	}

	public void setOnWeekChangeListener(OnWeekChangeListener onWeekChangeListener) {
		mOnWeekChangeListener = onWeekChangeListener;
	}

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_MOVE = 3;

		void onScrollStateChange(WeekView view, int scrollState);
	}

	public interface OnWeekChangeListener {
		void onWeekIncreaseListener();

		void onWeekDecreaseListener();
	}
}

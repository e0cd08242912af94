/*
 * Hosts three TimeAxisChildView children side by side as a horizontally scrolling recording
 * timeline: the day before, the day of and the day after a start time. Touch drags and flings
 * change mCurrentScrollOffset through the overridden scrollBy. onLayout then shifts every child by
 * that offset, without using View scrolling. When the offset passes one day width, scrollBy moves
 * it back by a day, reloads the children with other days from mSegsMap and tells an
 * OnTimeAxisChangeListener. setSegsMap supplies the data and setTimeStatus the zoom, which also
 * sets the pixel width of a day.
 */
package com.fenletro.cloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.fenletro.cloud.custom.view.Scroller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeAxisView extends LinearLayout {
	/**
	 * mFlingScroller drives flings; computeScroll uses mAdjustScroller only while the fling
	 * scroller is finished.
	 */
	private Scroller mAdjustScroller;
	private Scroller mFlingScroller;

	// 一天
	private static final long DAYMILLS = 24 * 60 * 60 * 1000;
	// 要绘制的天数
	private int DAY_COUNTS = 3;
	// 用来缓存TimeAxisChildView
	TimeAxisChildView[] mTimeAxisChildViews = new TimeAxisChildView[DAY_COUNTS];
	// 存放所有要绘制的天的录像段
	// Key为每天的起始时间
	// Value为该天的录像段
	Map<Long, List<mcld_cls_segs>> mSegsMap = new HashMap<Long, List<mcld_cls_segs>>();
	// 时间轴的起始时间
	private long mStartTime;

	// 外部提供的回调方法
	private OnTimeScrollListener mOnScrollListener;

	private static final int SNAP_SCROLL_DURATION = 300;

	/**
	 * Divides the platform's maximum fling velocity, so fast flicks are capped at an eighth of it.
	 */
	private static final int SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT = 8;

	// 按下及移动时的位置和按下的时间
	private float mLastDownOrMoveEventX;
	/**
	 * The down position stays fixed for the touch-slop test, while mLastDownOrMoveEventX follows
	 * each move to give drag deltas.
	 */
	private float mLastDownEventX;
	private long mLastDownEventTime;
	private boolean mIgnoreMoveEvents;

	// 用于计算滚动时速度的容器
	private VelocityTracker mVelocityTracker;
	// 判定为拖动的最小滑动距离
	private int mTouchSlop;
	// 最小和最大的滑动（fling）速度
	private int mMinimumFlingVelocity;
	private int mMaximumFlingVelocity;
	// 标记上一次滚动的x坐标
	private int mPreviousScrollerX;

	// 当前一页的宽度(偏移量单位)
	private int mDayWidth;
 
	/**
	 * 向左滑动为增加，显示后一页，向右滑动为减小，显示前一页
	 */
	// 当前的偏移量
	public int mCurrentScrollOffset;
	/**
	 * Never changed in this class, so scrollBy keeps mCurrentScrollOffset within one day width of
	 * zero.
	 */
	private int mInitialScrollOffset = 0;

	// 当前View处于的状态:闲置、手指拖动、fling、移动
	private int mScrollState = OnTimeScrollListener.SCROLL_STATE_IDLE;

	// 当前时间轴显示状态
	private int mTime_status = TimeAxisChildView.TIME_FOR_DAY;

	//根据时间轴显示状态变化的监听器
	private OnTimeAxisChangeListener mOnTimeAxisChangeListener;
	Context mContext;

	public TimeAxisView(Context context) {
		this(context, null);
	}

	public TimeAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// 初始化成员变量
		initData(context);
		// 初始化View
		initView(context);
	}

	/**
	 * Needs an Activity context for the screen width. The starting day width is two screens,
	 * matching day mode, for example 2160 px on a 1080 px screen. Touch slop and fling limits are
	 * the platform's density-scaled values.
	 */
	private final void initData(Context context) {

		// 屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		mMaxX = dm.widthPixels;
		mDayWidth = (int) (mMaxX * TimeAxisChildView.DayAxisLength);

		final ViewConfiguration configuration = ViewConfiguration.get(context);

		// 最小的移动距离
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity()
				/ SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT;
	}

	/**
	 * Adds exactly DAY_COUNTS children. The other methods cast getChildAt(0..2) to
	 * TimeAxisChildView, so no other child may be added.
	 */
	private final void initView(Context context) {

		mFlingScroller = new Scroller(context, null, true);
		mAdjustScroller = new Scroller(context,
				new DecelerateInterpolator(2.5f));

		for (int i = 0; i < DAY_COUNTS; i++) {
			mTimeAxisChildViews[i] = new TimeAxisChildView(context);
			addView(mTimeAxisChildViews[i]);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 按当前偏移量排列各天的View，第i个View从 mDayWidth * (i - 1) + mCurrentScrollOffset 开始
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children move by relayout rather than by scrolling, so each offset change needs
		// requestLayout before it shows. Each child is mDayWidth wide, the same span its own
		// drawing uses at the current zoom.
		for (int i = 0; i < DAY_COUNTS * 2 - 1; i++) {
			if (i < DAY_COUNTS) {
				TimeAxisChildView childView = (TimeAxisChildView) getChildAt(i);
				int childHeight = childView.getMeasuredHeight();
				// Child i spans from W*(i-1) + offset to W*i + offset, with W =
				// mDayWidth. At offset 0, child 1 starts at the left edge and child 0 lies
				// one day width to its left.
				childView.layout(
						mDayWidth * (i - 1) + mCurrentScrollOffset, 0,
						mDayWidth * i + mCurrentScrollOffset,
						childHeight);
				childView.invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 向左滑动超过一页时调用：显示后一天
	 */
	private synchronized void increaseDay() {

		// Child i is reloaded with the day starting i days after mStartTime, so the children show
		// mStartTime and the two days after it. mStartTime is not changed here, and mTime_status
		// picks the setter.
		for (int i = 0; i < DAY_COUNTS; i++) {
			TimeAxisChildView childView = (TimeAxisChildView) getChildAt(i);
			if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
				childView.setTimeDay(
						mSegsMap.get(mStartTime + i * DAYMILLS), mStartTime + i
								* DAYMILLS);
			}

			if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {

				childView.setTimeHour(
						mSegsMap.get(mStartTime + i * DAYMILLS), mStartTime + i
								* DAYMILLS);
			}

			if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {

				childView.setTimeMinute(
						mSegsMap.get(mStartTime + i * DAYMILLS), mStartTime + i
								* DAYMILLS);
			}
			childView.invalidate();
		}

		// The listener is told only after all three children have been reloaded.
		if(mOnTimeAxisChangeListener != null){
			mOnTimeAxisChangeListener.onTimeAxisIncreaseListener();
		}
	}

	// 向右滑动超过一页时调用：显示前一天
	private synchronized void decreaseDay() {

		// Child i gets mStartTime plus (i − 2) days: two days before, one day before, then
		// mStartTime itself.
		for (int i = 0; i < DAY_COUNTS; i++) {
			TimeAxisChildView childView = (TimeAxisChildView) getChildAt(i);
			if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {

				childView.setTimeDay(
						mSegsMap.get(mStartTime + (i - 2) * DAYMILLS),
						mStartTime + (i - 2) * DAYMILLS);
			}
			if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
				childView.setTimeHour(
						mSegsMap.get(mStartTime + (i - 2) * DAYMILLS),
						mStartTime + (i - 2) * DAYMILLS);
			}
			if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
				childView.setTimeMinute(
						mSegsMap.get(mStartTime + (i - 2) * DAYMILLS),
						mStartTime + (i - 2) * DAYMILLS);
			}

			childView.invalidate();
		}
		
		if(mOnTimeAxisChangeListener != null){
			mOnTimeAxisChangeListener.onTimeAxisDecreaseListener();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Returning true at ACTION_DOWN takes the whole gesture, so the children never get touches
		// and the rest goes to onTouchEvent. Other actions return false.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastDownOrMoveEventX = mLastDownEventX = ev.getX();
			mLastDownEventTime = ev.getEventTime();
			mIgnoreMoveEvents = false;
			// 通知父类，让父类不要拦截事件
			getParent().requestDisallowInterceptTouchEvent(true);
			// 如果正在滚动中，停止滚动
			if (!mFlingScroller.isFinished()) {
				// Stopping a running fling also reports IDLE; a touch that only halts the adjust
				// scroller reports no state change.
				mFlingScroller.forceFinished(true);
				mAdjustScroller.forceFinished(true);
				onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_IDLE);

			} else if (!mAdjustScroller.isFinished()) {
				mFlingScroller.forceFinished(true);
				mAdjustScroller.forceFinished(true);
			}

			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Runs while the view draws. It advances whichever scroller is running, the fling scroller
	 * first, and feeds the change since the last frame into scrollBy.
	 */
	@Override
	public void computeScroll() {
		Scroller scroller = mFlingScroller;
		if (scroller.isFinished()) {
			scroller = mAdjustScroller;
			if (scroller.isFinished()) {
				return;
			}
		}
		scroller.computeScrollOffset();
		int currentScrollerX = scroller.getCurrX();
		// 若第一次滚动，将其初始坐标赋给mPreviousScrollerX
		if (mPreviousScrollerX == 0) {
			// A value of 0 marks the first frame after fling() reset it, so the first delta is
			// taken from the scroller's start. For a leftward fling that start is
			// Integer.MAX_VALUE.
			mPreviousScrollerX = scroller.getStartX();
		}
		// 滚动
		scrollBy(currentScrollerX - mPreviousScrollerX, 0);
		mPreviousScrollerX = currentScrollerX;
		// While the scroller runs, requestLayout moves the children by this step. When it ends,
		// only a finished fling reports IDLE.
		if (scroller.isFinished()) {
			onScrollerFinished(scroller);
		} else {
			requestLayout();
		}
	}

	private void onScrollerFinished(Scroller scroller) {
		if (scroller == mFlingScroller) {
			onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is created on the first event of a gesture and recycled on ACTION_UP, so
		// each gesture measures its own velocity.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (!mIgnoreMoveEvents) {
				float currentMoveX = event.getX();
				// Nothing scrolls until the finger has moved more than the touch slop from where
				// it went down. The move that crosses it only switches to TOUCH_SCROLL, and since
				// the last X is still updated below, the slop distance itself is never scrolled.
				if (mScrollState != OnTimeScrollListener.SCROLL_STATE_TOUCH_SCROLL
						&& mScrollState != OnTimeScrollListener.SCROLL_STATE_MOVE) {
					int deltaDownX = (int) Math.abs(currentMoveX
							- mLastDownEventX);

					if (deltaDownX > mTouchSlop) {
						onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_TOUCH_SCROLL);
					}
				} else {
					// Later moves scroll by the change since the previous event: a rightward move
					// of 30 px adds 30 to the offset and moves the children 30 px right.
					int deltaMoveX = (int) (currentMoveX - mLastDownOrMoveEventX);
					scrollBy(deltaMoveX, 0);
					// 注意必须调用requestLayout()，否则scrollBy不会回调onlayout()方法
					requestLayout();
					onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_MOVE);
				}
				mLastDownOrMoveEventX = currentMoveX;
			}
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = mVelocityTracker;
			// Velocity is in pixels per second, clamped to the reduced maximum. Only speeds above
			// the platform minimum start a fling; slower releases end as IDLE with the offset left
			// where it is.
			velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
			int initialVelocity = (int) velocityTracker.getXVelocity();
			if (Math.abs(initialVelocity) > mMinimumFlingVelocity) {
				Log.e("", "fling");
				fling(initialVelocity);
				onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_FLING);
			} else {

				onScrollStateChange(OnTimeScrollListener.SCROLL_STATE_IDLE);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;

		}
		return true;
	}

	/**
	 * Does not call the View implementation, so getScrollX stays 0 and the position is held only
	 * in mCurrentScrollOffset.
	 */
	@Override
	public void scrollBy(int x, int y) {
		// Positive x (finger moving right) raises the offset. The two loops keep offset minus
		// mInitialScrollOffset within one day width either way. With W = 2160, a drag of +2200
		// leaves 40 and calls decreaseDay once. A long fling can loop several times.
		mCurrentScrollOffset += x;
		// 退到前一天
		while (mCurrentScrollOffset - mInitialScrollOffset > mDayWidth) {
			mCurrentScrollOffset -= mDayWidth;
			// Each pass reloads the children and calls the listener, once for every day width
			// crossed.
			decreaseDay();
		}

		// 到后一天
		while (mCurrentScrollOffset - mInitialScrollOffset < -mDayWidth) {
			mCurrentScrollOffset += mDayWidth;
			increaseDay();
		}
	}

	// 屏幕宽度
	private float mMaxX;

	public String getDate() {
		return null;
	}

	/**
	 * 设置时间轴显示状态
	 * 
	 * @param timestatus
	 *            TimeAxisChildView.TIME_FOR_DAY/TIME_FOR_HOUR
	 *            /TIME_FOR_MINUTE
	 */
	public void setTimeStatus(int timestatus) {
		// Day width follows the zoom: on a 1080 px screen it becomes 2160, 25920 or 8640 px for
		// day, hour and minute. Any other value is stored but leaves the width and the children
		// unchanged.
		mTime_status = timestatus;
		if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
			mDayWidth = (int) (mMaxX * TimeAxisChildView.DayAxisLength);
		}
		if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
			mDayWidth = (int) (mMaxX * TimeAxisChildView.HourAxisLength);
		}
		if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
			mDayWidth = (int) (mMaxX * TimeAxisChildView.MinuteAxisLength);
		}

		// Children are reloaded around mStartTime the same way setSegsMap places them. The
		// requestLayout below re-places them at the new width and invalidates them through
		// onLayout.
		for (int i = 0; i < DAY_COUNTS; i++) {
			TimeAxisChildView childView = (TimeAxisChildView) getChildAt(i);
			if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
				childView.setTimeDay(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			}
			if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {
				childView.setTimeHour(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			}
			if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {
				childView.setTimeMinute(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			}
		}
		requestLayout();

	}

	/**
	 * 改变滚动状态时回调
	 * 
	 * @param scrollState
	 *            SCROLL_STATE_IDLE = 0; SCROLL_STATE_TOUCH_SCROLL = 1;
	 *            SCROLL_STATE_FLING = 2; SCROLL_STATE_MOVE = 3;
	 */
	private void onScrollStateChange(int scrollState) {
		// Listeners hear only real changes, and each MOVE of a drag, so they can follow it.
		if (this.mScrollState != scrollState
				|| scrollState == OnTimeScrollListener.SCROLL_STATE_MOVE) {
			mScrollState = scrollState;
			// 通知监听器
			if (mOnScrollListener != null) {
				mOnScrollListener.onTimeScrollStateChange(this, scrollState);
			}
		}
	}

	/**
	 * 设置滚动监听器，实现对滚动状态改变的回调监听
	 * 
	 * @param onScrollListener
	 */

	public void setOnScrollListener(OnTimeScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	/**
	 * MOVE is reported on every drag step; the other states only when they change.
	 */
	public interface OnTimeScrollListener {
		/**
		 * 当前状态：闲置，手指触摸，fling，move
		 */
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;
		int SCROLL_STATE_MOVE = 3;

		/**
		 * 状态改变时的回调
		 * 
		 * @param parent
		 * @param scrollState
		 */
		void onTimeScrollStateChange(TimeAxisView parent, int scrollState);
	}
	
	/**
	 * Called after the children have been reloaded with later days (increase) or earlier days
	 * (decrease).
	 */
	public interface OnTimeAxisChangeListener{
		void onTimeAxisIncreaseListener();
		void onTimeAxisDecreaseListener();
	}
	
	public void setOnTimeAxisChangeListener(OnTimeAxisChangeListener onTimeAxisChangeListener) {
		mOnTimeAxisChangeListener = onTimeAxisChangeListener;
	}
	
	public int getCurrentOffsetX() {
		return mCurrentScrollOffset;
	}

	public void setCurrentOffsetX(int offsetX) {
		mCurrentScrollOffset = offsetX;
		// Adding 0 still runs the range loops, so an offset beyond one day width is folded back
		// and the children reloaded. With a 2160 px day, 5000 calls decreaseDay twice and leaves
		// 680.
		scrollBy(0, 0);
		requestLayout();
	}

	/**
	 * 设置起始时间
	 * 
	 * @param start
	 *            起始时间
	 */
	public void setStartTime(long start) {
		// Only stores the value; the children keep their data until setSegsMap, setTimeStatus or a
		// day change reloads them.
		mStartTime = start;
	}

	/**
	 * 设置一个Map，存有本View要显示的各天的录像段
	 *
	 * @param segsMap
	 *            Key为每天的起始时间，Value为该天的录像段
	 * @param startTime
	 *            中间那天的起始时间
	 */
	public void setSegsMap(Map<Long, List<mcld_cls_segs>> segsMap, long startTime) {

		// The map is kept as given and read on each later reload. A day with no key gives a null
		// list, and that child draws only its axis and ticks.
		mSegsMap = segsMap;
		mStartTime = startTime;

		// Children 0, 1 and 2 receive the previous day, startTime's day and the next day. Only
		// invalidate is called, so the layout offset stays where it was.
		for (int i = 0; i < DAY_COUNTS; i++) {
			TimeAxisChildView childView = (TimeAxisChildView) getChildAt(i);

			if (mTime_status == TimeAxisChildView.TIME_FOR_DAY) {
				childView.setTimeDay(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			} else if (mTime_status == TimeAxisChildView.TIME_FOR_HOUR) {

				childView.setTimeHour(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			} else if (mTime_status == TimeAxisChildView.TIME_FOR_MINUTE) {

				childView.setTimeMinute(
						mSegsMap.get(mStartTime + (i - 1) * DAYMILLS),
						mStartTime + (i - 1) * DAYMILLS);
			}
			childView.invalidate();
		}

	}
	/**
	 * Resets mPreviousScrollerX so computeScroll measures from the scroller's start. A rightward
	 * fling starts at 0 and moves up; a leftward one starts at Integer.MAX_VALUE and moves down.
	 * Either direction has the whole 0..MAX_VALUE range, and computeScroll turns the movement into
	 * signed offsets.
	 */
	private void fling(int velocityX) {
		mPreviousScrollerX = 0;
		// 根据速度方向开始fling
		if (velocityX > 0) {
			mFlingScroller.fling(0, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
		} else {
			mFlingScroller.fling(Integer.MAX_VALUE, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
		}
		requestLayout();
	}
}

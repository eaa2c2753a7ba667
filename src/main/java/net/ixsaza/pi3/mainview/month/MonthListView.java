/*
 * A vertically scrolling month grid made of three parts: a title bar with the month and year, a
 * weekday header row, and a ListView of week rows or month rows supplied by MonthListAdapter. As
 * the list scrolls, onScroll updates the displayed month, and a delayed ScrollStateRunnable
 * settles it once scrolling stops. When scrolling stops, a delayed runnable re-queries events,
 * tasks and notes for a window of Julian days around the visible rows, using three cursor loaders.
 * Each loader result is turned into models and appended to the shared mModels list. The adapter
 * receives that list only after all three results of the current reload have arrived. The monitor
 * of mUpdateLoader serializes loader setup, stopping and result handling, and pinch gestures
 * resize rows when the list is not scrolling by month.
 */
package net.ixsaza.pi3.mainview.month;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.CalendarController.EventHandler;
import net.ixsaza.pi3.CalendarController.EventInfo;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.compatibility.loader.PICursorLoader;
import net.ixsaza.pi3.compatibility.loader.PILoader;
import net.ixsaza.pi3.compatibility.loader.PILoaderManager;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Registers itself as the list's scroll listener, as the callbacks for its own loaders, as the
 * pinch listener and, when loaders are enabled, as a controller event handler.
 */
public class MonthListView extends LinearLayout implements OnScrollListener,
		PILoaderManager.LoaderCallbacks<Cursor>, OnScaleGestureListener, EventHandler {
	
	/**
	 * Milliseconds between a reload request and the reload itself. Each new request restarts this
	 * wait, so a burst of requests runs only one reload.
	 */
	protected static final int LOADER_DELAY = 350;
	/**
	 * Passed to setUpdateThrottle on every loader this view creates.
	 */
	private static final int LOADER_THROTTLE_DELAY = 500;
	/**
	 * Weeks of padding on each side of the loaded Julian-day window: 4 weeks, or 28 days, before
	 * the first visible row and the same after the visible span.
	 */
	private static final int WEEKS_BUFFER = 4;
	private static final String WHERE_EVENT_CALENDARS_VISIBLE = " visible =1";
	private static final String WHERE_TASK_NOTE_CALENDARS_VISIBLE = "visible=1";
	/**
	 * Debounce in milliseconds for scroll-state changes. Only the last state posted within this
	 * time is applied.
	 */
	protected static final int SCROLL_CHANGE_DELAY = 40;
	/**
	 * Duration in milliseconds of the animated scroll in goTo.
	 */
	protected static final int GOTO_SCROLL_DURATION = 1000;
	/**
	 * Static, but reassigned in every constructor to 100 scaled units. It is the smallest vertical
	 * span used in the pinch ratio, so tiny spans cannot blow up the scale.
	 */
	public static int MIN_Y_SPAN;
	
	// cleared while scrolling so that a pending reload is skipped
	private volatile boolean mShouldLoad = true;
	
	/**
	 * Updated by goTo only when updateSelected is true. onCreateLoader centres the first load
	 * window on it.
	 */
	Time mSelectedDay;
	/**
	 * A zero-based month as in Time.month. It is compared against Calendar month constants in
	 * updateMonthHighlight.
	 */
	int mCurrentMonthDisplayed;
	int mCurrentYearDisplayed;
	
	private Time mFirstDayOfMonth = new Time();
	private Uri mEventUri;
	private Uri mTaskUri;
	private Uri mNoteUri;
	private static final String INSTANCES_SORT_ORDER = "allDay DESC,startDay,startMinute,title";
	/**
	 * Inclusive bounds of the window most recently requested, as Julian days. onLoadFinished
	 * ignores results while the first bound is 0.
	 */
	protected int mFirstLoadedJulianDay;
	protected int mLastLoadedJulianDay;
	/**
	 * Accumulator shared by the three loaders. It is cleared at the start of each reload, each
	 * finished load appends to it, and it goes to the adapter once all three flags are set.
	 */
	ArrayList<BaseModel> mModels;

	MonthYearView mMonthYear;

	/**
	 * Offset from top of view to put selected day
	 */
	protected int LIST_TOP_OFFSET;

	/**
	 * Direction of the last movement seen in onScroll. It decides whether the middle row's first
	 * or last month drives the highlight.
	 */
	boolean mIsScrollingUp = false;
	/**
	 * Volatile because the snap thread in onScrollStateChanged reads it. A touch or fling sets it
	 * true, which also stops a snap in progress.
	 */
	volatile boolean mScrolling;
	boolean mLandscape;

	/**
	 * Pseudo scroll offset computed in onScroll. An unchanged value means no movement, and the
	 * highlight update is skipped.
	 */
	long mPreviousScrollPosition;
	protected int mPreviousScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	protected int mCurrentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	long mFirstVisibleDay;
	/**
	 * Pixels. In goTo, if the top fully visible row starts more than this far below the list top,
	 * one fewer row counts as visible at the bottom.
	 */
	protected int BOTTOM_BUFFER = 20;

	OnDaySelectedListener mListener;
	protected ScrollStateRunnable mScrollStateChangedRunnable = new ScrollStateRunnable();
	MonthWeekView mHeader;
	Drawable mTodayIndicator;
	/**
	 * Half the intrinsic size of the today drawable, used to centre it on today's date point.
	 */
	Point mIndicatorHalfSize;
	ListView mListView;
	/**
	 * Draws the one-pixel right border in landscape; see dispatchDraw.
	 */
	Paint mLinePaint;

	ActivityWithLoader mParent;
	ScaleGestureDetector mScaleGestureDetector;
	PICursorLoader mEventLoader;
	PICursorLoader mTaskLoader;
	PICursorLoader mNoteLoader;
	/**
	 * These three flags are reset on every reload. Together they gate the hand-off of mModels to
	 * the adapter.
	 */
	boolean mEventsLoaded;
	boolean mTasksLoaded;
	boolean mNotesLoaded;
	/**
	 * Row index under the pinch focus as a fractional number of cells, kept so that onScale can
	 * hold that row under the fingers.
	 */
	float mGestureCenterWeek;
	float mStartingSpanY = 0;
	int mCellHeightBeforeScaleGesture;
	CalendarController mController;

	/**
	 * Order matters here. mHandler must exist before goTo, because goTo calls
	 * onScrollStateChanged, which posts through the handler. The loaders are created after goTo,
	 * but the reload that goTo triggers runs only after LOADER_DELAY, so by then the loaders are
	 * set if they are enabled at all.
	 */
	public MonthListView(ActivityWithLoader parent, CurrentDayTracker curDayTracker, int firstJulianDay,
			OnDaySelectedListener listener) {
		super(parent);
		setOrientation(LinearLayout.VERTICAL);
		mParent = parent;
		mCurDayTracker = curDayTracker;
		mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(parent);
		mModels = new ArrayList<BaseModel>();
		MIN_Y_SPAN = Utils.scale(parent, 100);
		
		mSelectedDay = new Time();
		// Converts the Julian day into mSelectedDay.
		UtilsDate.jdToTime(firstJulianDay, mSelectedDay);
		mListener = listener;
		mHandler = new Handler();

		mMonthYear = new MonthYearView(parent);
		mMonthYear.setDownloadButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openApp();
			}
		});
		addView(mMonthYear);

		mHeader = new MonthWeekView(parent, null);
		mHeader.initHeaderMode();
		addView(mHeader);

		mTodayIndicator = mParent.getResources().getDrawable(R.drawable.icon_today);
		mIndicatorHalfSize = new Point(mTodayIndicator.getIntrinsicWidth() / 2,
				mTodayIndicator.getIntrinsicHeight() / 2);

		// After the rows are drawn, draws the today icon once, centred on today's date in the
		// first row that reports a today index other than -1. The date point is relative to the
		// week view, so the row's top is added. The week view's own top is also added when that
		// week view sits inside the row rather than being the row itself.
		mListView = new ListView(parent) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				super.dispatchDraw(canvas);
				for (int i = 0; i < this.getChildCount(); i++) {
					View child = this.getChildAt(i);
					if (child instanceof MonthListViewItem) {
						MonthListViewItem view = (MonthListViewItem) child;
						if (view.getTodayIndex() != -1) {
							MonthWeekView week = view.getTodayWeek();
							Point todayPoint = week.getDatePoint(
									view.getTodayIndex());
							todayPoint.y += child.getTop();
							if (child != week) {
								todayPoint.y += week.getTop();
							}
							mTodayIndicator.setBounds(todayPoint.x
									- mIndicatorHalfSize.x, todayPoint.y
									- mIndicatorHalfSize.y, todayPoint.x
									+ mIndicatorHalfSize.x, todayPoint.y
									+ mIndicatorHalfSize.y);
							mTodayIndicator.draw(canvas);
							// Stops after the first match, so the icon is drawn at most once per
							// frame.
							break;
						}
					}
				}
			}
		};
		addView(mListView);

		setUpListView();

		mAdapter = new MonthListAdapter(this, UtilsDate.getJulianDay(mSelectedDay
				.toMillis(false)));
		// Zero in month-scroll mode, otherwise an eighth of a cell. For example, a cell of 120 px
		// gives a 15 px offset from the top for the target row.
		LIST_TOP_OFFSET = mAdapter.mScrollByMonth ? 0 : mAdapter.getCellHeight() / 8;
		mListView.setAdapter(mAdapter);

		// A forced, non-animated jump that places the initial day and runs the idle handling,
		// which schedules the first reload.
		goTo(firstJulianDay, false, false, true);

		mLinePaint = new Paint();
		mLinePaint.setColor(ThemePrefs.getInstance(parent).getColor(3));
		mLinePaint.setStyle(Style.STROKE);
		mLandscape = Utils.isLandscape(parent);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		// When the MonthGridPreviewMode preference is 0, no loaders or controller handler are set
		// up, the loader fields stay null, and every reload returns early.
		if(Prefs.getInstance(parent).getInt("MonthGridPreviewMode") != 0) {
			// The loader ids and the handler id depend on the host: 10–12 and 4 under
			// MainActivity, 20–22 and 21 otherwise. onCreateLoader and onLoadFinished accept both
			// sets.
			if (parent instanceof MainActivity) {
				// The cast holds because onCreateLoader builds a PICursorLoader for each of these
				// ids.
				mEventLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(10, null, this);
				mTaskLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(11, null, this);
				mNoteLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(12, null, this);
				
				mController = CalendarController.getInstance(parent);
				mController.registerEventHandler(4, this);
			} else {
				mEventLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(20, null, this);
				mTaskLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(21, null, this);
				mNoteLoader = (PICursorLoader)parent.getMyLoaderManager().initLoader(22, null, this);
				
				mController = CalendarController.getInstance(parent);
				mController.registerEventHandler(21, this);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// In landscape, draws a vertical line one pixel in from the right edge, over the children.
		if(mLandscape) {
			final float x = getMeasuredWidth() - 1;
			canvas.drawLine(x, 0, x, getMeasuredHeight(), mLinePaint);
		}
	}

	public void refreshDisplay() {
		// Redraws the rows from the adapter's current data without reloading anything.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event goes to the scale detector first. The list's touches are taken over while a
		// pinch is in progress or while an active view is set through setScrollingDisabled.
		mScaleGestureDetector.onTouchEvent(event);
		if (mScaleGestureDetector.isInProgress()) {
			return true;
		}
		return mActiveView != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// forward the event to the active view in its own coordinates
		if(mActiveView != null) {
			// Shifts the event in place from this layout's coordinates into the active row's
			// coordinates by subtracting both the list's and the row's offsets.
			event.offsetLocation(-mActiveView.getLeft() - mListView.getLeft(),
					-mActiveView.getTop() - mListView.getTop());
			return mAdapter.onTouch(mActiveView, event);
		} else if (mScaleGestureDetector.isInProgress()) {
			mScaleGestureDetector.onTouchEvent(event);
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	View mActiveView;
	/**
	 * A non-null view sends all touches to the adapter for that view instead of the list. Passing
	 * null restores normal handling.
	 */
	public void setScrollingDisabled(View view) {
		mActiveView = view;
	}
	
	CurrentDayTracker mCurDayTracker;
	int mFirstDayOfWeek;
	Handler mHandler;

	/**
	 * Applies a scroll-state change after SCROLL_CHANGE_DELAY so that quick flips between states
	 * collapse into one.
	 */
	protected class ScrollStateRunnable implements Runnable {

		private int mNewState;

		/**
		 * Sets up the runnable with a short delay in case the scroll state
		 * immediately changes again.
		 * 
		 * @param view
		 *            The list view that changed state
		 * @param scrollState
		 *            The new state it changed to
		 */
		public void doScrollStateChange(AbsListView view, int scrollState) {
			// Dropping the pending run means only the most recent state posted within the delay is
			// applied.
			mHandler.removeCallbacks(this);
			mNewState = scrollState;
			mHandler.postDelayed(this, SCROLL_CHANGE_DELAY);
		}

		@Override
		public void run() {
			mCurrentScrollState = mNewState;

			// Fix the position after a scroll or a fling ends
			if (mNewState == OnScrollListener.SCROLL_STATE_IDLE
					&& mPreviousScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				mPreviousScrollState = mNewState;
				mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
				mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);

				Time midTime = new Time();
				// Sets day 1 of the displayed month and year.
				midTime.set(1, mCurrentMonthDisplayed, mCurrentYearDisplayed);
				
				mMonthYear.setMonthYear(midTime);
				if (mListener != null) {
					mListener.onMonthHighlighted(midTime);
				}
			} else {
				mPreviousScrollState = mNewState;
			}
		}
	}
	
	public MonthListAdapter mAdapter;

	public ArrayList<BaseModel> getModels(int jd) {
		// Delegates to the adapter, which holds the models last passed through setModels.
		return mAdapter.getModels(jd);
	}
	
	protected void setUpListView() {
		// Transparent background on scroll
		mListView.setCacheColorHint(0);
		// No dividers
		mListView.setDivider(null);
		// Items are clickable
		mListView.setItemsCanFocus(true);
		// The thumb gets in the way, so disable it
		mListView.setFastScrollEnabled(false);
		// No scroll bar and no fading edges. The list also reports scroll events to this view.
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setOnScrollListener(this);
		mListView.setFadingEdgeLength(0);
		Utils.isAPI(11);
	}
	
	public int getNumWeeks() {
		// Rounds up so that a partly visible row counts. For example, a height of 700 and a cell
		// of 120 give (700+119)/120 = 6. Before layout the height is 0 and 10 is assumed.
		int height = this.getMeasuredHeight();
		if (height != 0) {
			return (height + mAdapter.getCellHeight() - 1) / mAdapter.getCellHeight();
		}
		return 10;
	}

	/**
	 * Scroll to the specified date if it's not currently displayed or if the
	 * scroll is forced.
	 * 
	 * @param julianDay
	 * @param animate
	 * @param updateSelected
	 * @param forceScroll
	 * @return returns true if a smooth scroll was started.
	 */
	public boolean goTo(int julianDay, boolean animate, boolean updateSelected, boolean forceScroll) {
		// forceNewTime false keeps the exact row of the given day.
		return goTo(julianDay, animate, updateSelected, forceScroll, false);
	}

	/**
	 * Scroll to the specified date if it's not currently displayed or if the
	 * scroll is forced. With forceNewTime the list is positioned on the first
	 * day of the date's month.
	 * 
	 * @param julianDay
	 * @param animate
	 * @param updateSelected
	 * @param forceScroll
	 * @param forceNewTime
	 * @return returns true if a smooth scroll was started.
	 */
	public boolean goTo(int julianDay, boolean animate, boolean updateSelected,
			boolean forceScroll, boolean forceNewTime) {
		// The selected day is moved and normalized only on request; mTempTime carries the target
		// otherwise.
		if (updateSelected) {
			UtilsDate.jdToTime(julianDay, mSelectedDay);
			mSelectedDay.normalize(true);
		}

		UtilsDate.jdToTime(julianDay, mTempTime);
		long millis = mTempTime.normalize(true);
		mMonthYear.setMonthYear(mTempTime);
		int position;
		// The list position of the target: a month index in month-scroll mode, otherwise a week
		// index that depends on the first day of the week.
		if (mAdapter.mScrollByMonth) {
			position = UtilsDate.getMonthsSinceFirstDay(millis);
		} else {
			position = UtilsDate.getWeeksSinceFirstDay(julianDay - 1, mFirstDayOfWeek);
		}

		// Find the first child whose top is visible
		long diff = 0;
		// Walks the children until one has a top at or below the list top, or until the children
		// run out. diff keeps the top of the last child seen.
		int i = 0;
		View child;
		do {
			child = mListView.getChildAt(i);
			i++;
			if (child != null) {
				diff = child.getTop();
			}
		} while ((child != null) && (diff < 0));

		int viewTopRow = 0;

		// With no child whose top is visible, viewTopRow stays 0.
		if (child != null) {
			viewTopRow = mListView.getPositionForView(child);
		}

		int moveDiff = getNumWeeks();

		// The last row assumed fully visible. For example, a top row of 40 and 6 weeks give 45,
		// and if that top row starts 30 px down (more than BOTTOM_BUFFER) the result is 44.
		int bottomView = viewTopRow + moveDiff - 1;

		if (diff > BOTTOM_BUFFER) {
			bottomView--;
		}

		int leftDay = bottomView;
		if (updateSelected) {
			mAdapter.setSelectedDay(mSelectedDay);
		}

		// See if we are already on the same week
		if (position >= viewTopRow && position <= leftDay && !forceScroll) {
			if (updateSelected) {
				setMonthDisplayed(mSelectedDay, true);
			}
			return false;
		}

		// Re-targets the first day of the target month. In week mode the week index is then taken
		// from that day's Julian day itself.
		if (forceNewTime) {
			// Calculate the new day
			mFirstDayOfMonth.set(mTempTime);
			mFirstDayOfMonth.monthDay = 1;
			millis = mFirstDayOfMonth.normalize(true);
			if (mAdapter.mScrollByMonth) {
				position = UtilsDate.getMonthsSinceFirstDay(millis);
			} else {
				position = UtilsDate.getWeeksSinceFirstDay(UtilsDate.getJulianDay(millis),
						mFirstDayOfWeek);
			}

		}
		// The title and highlight change before the scroll starts, so an animated scroll shows the
		// target month at once.
		setMonthDisplayed(mTempTime, true);
		if (animate) {
			mListView.smoothScrollToPositionFromTop(position, LIST_TOP_OFFSET, GOTO_SCROLL_DURATION);
			return true;
		} else {
			mListView.setSelectionFromTop(position, LIST_TOP_OFFSET);
			// Perform any after scroll operations that are needed
			onScrollStateChanged(mListView, OnScrollListener.SCROLL_STATE_IDLE);
		}
		return false;
	}

	protected void setMonthDisplayed(Time time, boolean updateHighlight) {
		// With updateHighlight false, only the month and year are stored. onScroll uses this so
		// the adapter and title are not pushed on every frame.
		mCurrentMonthDisplayed = time.month;
		mCurrentYearDisplayed = time.year;
		if (updateHighlight) {
			mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
			mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);
			mMonthYear.setMonthYear(time);
		}
	}

	/**
	 * When scroll stops we should update the latest time
	 * 
	 * @param view
	 * @param scrollState
	 */
	// When scrolling by month, the list is snapped to the nearest month once
	// the scroll stops.
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// In month-scroll mode, the list is snapped so that one month row sits at the top once a
		// user scroll ends.
		if (mAdapter.mScrollByMonth) {
			// Use a separate thread to carry out the partial scroll
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// Snapping happens only after a touch or fling scroll. Programmatic idles from
				// goTo or onScaleEnd leave mScrolling false and skip it.
				if (mScrolling) {
					View child = view.getChildAt(0);
					// firstPos is how much of the top row is hidden above the list, and lastPos is
					// how much of it is still visible. If at least half is hidden, the list snaps
					// to the next row; otherwise it snaps back to this row.
					int firstPos = Math.abs(child.getTop());
					int lastPos = Math.abs(child.getBottom());
					final int[] shifts;
					final int itemPosition;
					if (firstPos >= lastPos) {
						// The step sizes become running totals and then offsets counting down from
						// lastPos. For example, steps 10, 10, 10 with a lastPos of 30 give totals
						// 10, 20, 30 and offsets 20, 10, 0, which slide the next row up to the
						// top.
						shifts = Utils.getSizeArray(lastPos, 20);
						for (int i = 1; i < shifts.length; i++)
							shifts[i] += shifts[i-1];
						for (int i = 0; i < shifts.length; i++)
							shifts[i] = lastPos - shifts[i];
						itemPosition = view.getFirstVisiblePosition() + 1;
					} else {
						// Same scheme, but the offsets are negative and grow toward zero, so the
						// partly hidden first row slides back down into place.
						shifts = Utils.getSizeArray(firstPos, 20);
						for (int i = 1; i < shifts.length; i++)
							shifts[i] += shifts[i-1];
						for (int i = 0; i < shifts.length; i++)
							shifts[i] = -(firstPos - shifts[i]);
						itemPosition = view.getFirstVisiblePosition();
					}
					// Cleared before the thread starts, because the snap loop runs only while
					// mScrolling stays false.
					mScrolling = false;
					// The background thread only paces the steps, 10 ms apart. Each offset is
					// applied on the UI thread through mHandler, and a new user scroll that sets
					// mScrolling true ends the loop early.
					new Thread() {
						@Override
						public void run() {
							for(int i = 0; i < shifts.length && !mScrolling; i++) {
								final int s = shifts[i];
								mHandler.post(new Runnable() {
									public void run() {
										((ListView)view).setSelectionFromTop(itemPosition, s);
									}
								});
								try {
									sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
				}
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mScrolling = true;
				break;
			}
		}
		// Uses the same monitor as stopLoader, the reload runnable and the loader callbacks, so a
		// stop cannot interleave with loader setup or result handling.
		synchronized (mUpdateLoader) {
			// delayed load and make sure it's only loaded once
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				// Clearing mShouldLoad makes any reload that is already posted return without
				// loading.
				mShouldLoad = false;
				stopLoader();
			}
			else {
				triggerReload();
			}
		}
		// Always runs after loader handling, whether or not a snap was started.
		mScrollStateChangedRunnable.doScrollStateChange(view, scrollState);
	}
	
	private void triggerReload() {
		Log.i("PIA3", "MV triggering reload");
		// Cancelling before posting means each call pushes the reload back, so it runs
		// LOADER_DELAY after the last call.
		mHandler.removeCallbacks(mUpdateLoader);
		mShouldLoad = true;
		mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
	}
	
	/**
	 * Stops the running loaders, if any.
	 */
	private void stopLoader() {
		// Re-entering the monitor is fine when the caller already holds it, because Java monitors
		// are reentrant.
		synchronized (mUpdateLoader) {
			mHandler.removeCallbacks(mUpdateLoader);
			if (mEventLoader != null) {
				mEventLoader.stopLoading();
			}
			if (mTaskLoader != null) {
				mTaskLoader.stopLoading();
			}
			if (mNoteLoader != null) {
				mNoteLoader.stopLoading();
			}
		}
	}
	
	private Uri updateUri(int type) {
		// Anchors the window on the first row in the list. For example, a first day of 2460000
		// gives a first bound of 2459972. With 5 visible weeks, max(5,6)+8 = 14 weeks = 98 days,
		// so the last bound is 2460070. With no row, the previous first bound is kept.
		MonthListViewItem view = (MonthListViewItem) mListView.getChildAt(0);
		if (view != null) {
			mFirstLoadedJulianDay = view.getFirstJulianDay();
			mFirstLoadedJulianDay -= (WEEKS_BUFFER * 7);
		}

		mLastLoadedJulianDay = mFirstLoadedJulianDay + (Math.max(getNumWeeks(), 6) + (2 * WEEKS_BUFFER)) * 7;

		// 10: events, 11: tasks, 12: notes
		if (type == 10) {
			UtilsDate.jdToTime(mFirstLoadedJulianDay - 1, mTempTime);
			long begin = mTempTime.toMillis(true);

			UtilsDate.jdToTime(mLastLoadedJulianDay + 1, mTempTime);
			long end = mTempTime.toMillis(true);
			Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, begin);
			ContentUris.appendId(builder, end);

			return builder.build();

		} else if (type == 11) {
			Uri.Builder builder = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();
			ContentUris.appendId(builder, mFirstLoadedJulianDay - 1);
			ContentUris.appendId(builder, mLastLoadedJulianDay + 1);

			return builder.build();
		} else if (type == 12) {
			return PIContract.PINotes.CONTENT_URI;
		}
		return null;
	}
	
	protected String updateWhere(int type) {
		// Returns a selection for the loader type, or an empty string for any other type.
		String where = "";
		if (type == 10) {
			Prefs prefs = Prefs.getInstance(getContext());
			// Prepare where based on user preferences
			if (prefs.getBoolean("appUseACalVisibility")) {
				where += WHERE_EVENT_CALENDARS_VISIBLE;
			} else {
				final String hidden = prefs.getString("appHiddenCalendars");
				if (!TextUtils.isEmpty(hidden)) {
					where = "calendar_id NOT IN (" + hidden + ") ";
				} else {
					where = "";
				}
			}
			if (where.length() != 0) {
				where += " AND ";
			}
			where += "selfAttendeeStatus!=2";
		} else if (type == 11) {
			// Completed tasks are filtered out unless calendarShowCompleted is on.
			final boolean includeCompleted = Prefs.getInstance(getContext()).getBoolean("calendarShowCompleted");
			where = WHERE_TASK_NOTE_CALENDARS_VISIBLE + (includeCompleted ? "" : " AND completed=0");
		} else if (type == 12) {
			where = WHERE_TASK_NOTE_CALENDARS_VISIBLE + " AND pinDay >= " + (mFirstLoadedJulianDay - 1)
					+ " AND pinDay <= " + (mLastLoadedJulianDay + 1);
		}
		return where;
	}
	
	/**
	 * Runs on the UI thread through mHandler. synchronized(this) locks this runnable object, the
	 * same monitor the other methods lock through mUpdateLoader.
	 */
	private Runnable mUpdateLoader = new Runnable() {
		@Override
		public void run() {
			Log.i("PIA3", "MV reload thread before semaphor");
			synchronized (this) {
				Log.i("PIA3", "MV reload thread after semaphor");
				if(!mShouldLoad || mEventLoader == null || mTaskLoader == null || mNoteLoader == null) {
					Log.i("PIA3", "MV reload canceled");
					return;
				}
				// Stop the loaders first, then clear the models and flags, so that nothing from
				// the previous window is mixed into this reload.
				stopLoader();
				mModels.clear();
				mEventsLoaded = false;
				mTasksLoaded = false;
				mNotesLoaded = false;
				
				// For each type the URI is computed before the selection, because the notes
				// selection reads the bounds that updateUri sets.
				mEventUri = updateUri(10);
				mEventLoader.setUri(mEventUri);
				mEventLoader.setSelection(updateWhere(10));
				mEventLoader.startLoading();
				// onContentChanged forces a fresh query even if the loader was already started.
				mEventLoader.onContentChanged();
				
				mTaskUri = updateUri(11);
				mTaskLoader.setUri(mTaskUri);
				mTaskLoader.setSelection(updateWhere(11));
				mTaskLoader.startLoading();
				mTaskLoader.onContentChanged();
				
				mNoteUri = updateUri(12);
				mNoteLoader.setUri(mNoteUri);
				mNoteLoader.setSelection(updateWhere(12));
				mNoteLoader.startLoading();
				mNoteLoader.onContentChanged();
				Log.i("PIA3", "MV reload end");
			}
		}
	};
	
	@Override
	public PILoader<Cursor> onCreateLoader(int id, Bundle args) {
		synchronized (mUpdateLoader) {
			// Initial window centred on the selected day: half the visible weeks before it. Before
			// layout, getNumWeeks gives 10, which puts the window 35 days earlier. updateUri then
			// re-anchors it on the first row if one exists.
			mFirstLoadedJulianDay = UtilsDate.getJulianDay(mSelectedDay.toMillis(true)) - (getNumWeeks() * 7 / 2);
			mEventUri = updateUri(id);
			String where = updateWhere(id);
				
			PICursorLoader newLoader = null;
			if (id == 10 || id == 20) {
				// Events are sorted with all-day items first, then by start day, start minute and
				// title.
				newLoader = new PICursorLoader(mParent, null, ModelInstance.EVENT_PROJECTION, where, null,
						"allDay DESC,startDay,startMinute,title");
			} else if (id == 11 || id == 21) {
				newLoader = new PICursorLoader(mParent, null, ModelTask.TASK_PROJECTION, where, null, null);
			} else if (id == 12 || id == 22) {
				newLoader = new PICursorLoader(mParent, null, ModelNote.NOTE_PROJECTION, where, null, null);
			}
			newLoader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
			return newLoader;
		}
	}

	@Override
	public void onLoadFinished(PILoader<Cursor> loader, Cursor data) {
		synchronized (mUpdateLoader) {
			PICursorLoader curLoader = (PICursorLoader)loader;
			// Each result is kept only if its URI matches the one the latest reload set, so a late
			// result for an older window is dropped. While the stored URI is still null, the
			// loader's own URI is adopted.
			if (curLoader.getId() == 10 || curLoader.getId() == 20) {
				if(mEventUri == null) {
					mEventUri = curLoader.getUri();
				}
				if(curLoader.getUri().compareTo(mEventUri) != 0) return;
				// Results are skipped while the first bound is 0, which leaves that type's loaded
				// flag false.
				if (mFirstLoadedJulianDay != 0) {
					ModelInstance.buildEventsFromCursor(mModels, data, mParent, mFirstLoadedJulianDay,
							mLastLoadedJulianDay);
					ModelInstance.loadTagColors(mParent, mModels);
					ModelInstance.loadEventInfo(mParent, mModels);
					mEventsLoaded = true;
				}
			} else if (curLoader.getId() == 11 || curLoader.getId() == 21) {
				if(mTaskUri == null) {
					mTaskUri = curLoader.getUri();
				}
				if(curLoader.getUri().compareTo(mTaskUri) != 0) return;
				if (mFirstLoadedJulianDay != 0) {
					ModelTask.buildTasksFromCursor(mModels, data, mParent, mFirstLoadedJulianDay,
							mLastLoadedJulianDay);
					mTasksLoaded = true;
				}
			} else if (curLoader.getId() == 12 || curLoader.getId() == 22) {
				if(mNoteUri == null) {
					mNoteUri = curLoader.getUri();
				}
				if(curLoader.getUri().compareTo(mNoteUri) != 0) return;
				if (mFirstLoadedJulianDay != 0) {
					ModelNote.buildNotesFromCursor(mModels, data, mParent);
					mNotesLoaded = true;
				}
			}
			Log.i("PIA3", "MV reload finished");
			// The models reach the adapter only after all three types have finished in the current
			// reload. The length passed is last minus first, 98 days in the earlier example.
			if(mEventsLoaded && mTasksLoaded && mNotesLoaded) {
				Log.i("PIA3", "MV all reloads finished");
				// A MainActivity host first applies its tag filter to the models.
				if(mParent instanceof MainActivity) {
					((MainActivity)mParent).applyTagFilter(mModels);
				}
				mAdapter.setModels(mFirstLoadedJulianDay, mLastLoadedJulianDay - mFirstLoadedJulianDay, mModels);
			}
		}
	}

	@Override
	public void onLoaderReset(PILoader<Cursor> loader) {
	}

	private Time mTempTime = new Time();

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// This cast and the later ones assume every list row is a MonthListViewItem.
		MonthListViewItem child = (MonthListViewItem) view.getChildAt(0);
		if (child == null) {
			return;
		}

		// Figure out where we are
		int firstVis = view.getFirstVisiblePosition();
		int h = ((View)child).getHeight();
		// A position measure that grows as the list moves down. For example, position 40, a height
		// of 120 and a bottom of 80 give 4720. A later bottom of 60 gives 4740, which reads as
		// scrolling down.
		long currScroll = firstVis * h - ((View)child).getBottom();
		// Get the date of the top visible day
		mFirstVisibleDay = child.getFirstDay();

		// Consider if we scrolled up to a new week
		if (currScroll < mPreviousScrollPosition) {
			mIsScrollingUp = true;
		} else if (currScroll > mPreviousScrollPosition) {
			mIsScrollingUp = false;
		} else {
			// If no scroll then bow out here.
			return;
		}
		mPreviousScrollPosition = currScroll;
		// Keeps the previous state in step with the current one during movement, so that
		// ScrollStateRunnable sees a moving-to-idle change when scrolling stops.
		mPreviousScrollState = mCurrentScrollState;
		updateMonthHighlight();
	}
	
	// Updates the displayed month from the view in the middle of the list (or
	// the top month when scrolling by month)
	private void updateMonthHighlight() {
		// In month-scroll mode, takes the second row if its top is above the vertical middle,
		// otherwise the first row. It then adds mMonthNumber - 816 months to Time 0 in GMT and
		// normalizes the result.
		if (mAdapter.mScrollByMonth) {
			MonthMonthView view1 = (MonthMonthView)mListView.getChildAt(0);
			if (view1 == null) return;
			MonthMonthView view2 = (MonthMonthView)mListView.getChildAt(1);
			MonthMonthView view = (view2 != null && view2.getTop() < getMeasuredHeight() / 2) ? view2 : view1;

			// Grab the current date
			Time dateOfWeek = new Time("GMT");
			dateOfWeek.set(0);
			dateOfWeek.month += view.mMonthNumber - 816;
			dateOfWeek.normalize(true);

			// Show the current date in the current month
			setMonthDisplayed(dateOfWeek, false);
			return;
		}
		
		MonthListViewItem view = (MonthListViewItem) mListView.getChildAt(0);
		if (view == null) {
			return;
		}
		if (!mAdapter.mScrollByMonth)
			view = (MonthListViewItem)mListView.getChildAt(getMeasuredHeight() / mAdapter.getCellHeight() / 2);
		if (view == null) return;
		
		// month at the leading edge of the scroll direction
		int i = mIsScrollingUp ? view.getFirstMonth() : view.getLastMonth();
		int diff;
		// Wraps across the year: December to January counts as +1 and January to December as -1.
		// Only whether the difference is non-zero matters below.
		if (mCurrentMonthDisplayed == Calendar.DECEMBER && i == Calendar.JANUARY) diff = 1;
		else 
		if (mCurrentMonthDisplayed == Calendar.JANUARY && i == Calendar.DECEMBER) diff = -1;
		else			
		diff = i - mCurrentMonthDisplayed;
		if (diff != 0) {
			long firstDay = view.getFirstDay();
			final Time time = new Time();
			time.set(firstDay);
			
			// Show the current date in the current month
			
			if (!mIsScrollingUp) {
				if (mAdapter.mScrollByMonth) time.month += 1;
				else time.monthDay += 7;
				time.normalize(true);
			}
			setMonthDisplayed(time, false);
		}
	}
	
	// Scale Listener

	/**
	 * Gets the detector's current state, taking into account that the SDK
	 * versions below 11 have a single span for a pinch distance. For 11 and
	 * above we've implemented multi-touch tracking for vertical zoom.
	 * 
	 * @param detector
	 *            The zoom detector
	 * @return The vertical span from the detector
	 */
	private float getDetectorSpanY(ScaleGestureDetector detector) {
		// getCurrentSpanY exists only from SDK 11 on; older versions fall back to the combined
		// span.
		if (Build.VERSION.SDK_INT >= 11) {
			return detector.getCurrentSpanY();
		} else {
			// Fall back to single span for older versions.
			return detector.getCurrentSpan();
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Pinch zoom is refused in month-scroll mode.
		if (mAdapter.mScrollByMonth) return false;
		float gestureCenterInPixels = detector.getFocusY();
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		View firstVisibleView = mListView.getChildAt(0);
		int top = firstVisibleView != null ? firstVisibleView.getTop() : 0;
		// Converts the focus point into a fractional row index. For example, focus 300, position
		// 40, cell 120 and top -30 give (300+4800+30)/120 = 42.75.
		mGestureCenterWeek = (gestureCenterInPixels + firstVisiblePosition
				* mAdapter.getCellHeight() - top)
				/ mAdapter.getCellHeight();
		/*
		 * Making sure that we will end up with a span greater or equal to
		 * MIN_Y_SPAN when performing the scale calculation for onScale().
		 */
		mStartingSpanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
		// The baseline for the proportional resize in onScale.
		mCellHeightBeforeScaleGesture = mAdapter.getCellHeight();
		
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (mAdapter.mScrollByMonth) return false;
		/*
		 * Keep MIN_Y_SPAN as a minimum for the span so that the gesture has
		 * more sensitivity and is more intuitive at small scales.
		 */
		float spanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
		// The cell height scales with the ratio of the current span to the starting span. For
		// example, 120 px with spans 200 to 300 gives 180.
		int newCellHeight = (int) (mCellHeightBeforeScaleGesture * spanY / mStartingSpanY);
		if (newCellHeight < mAdapter.MIN_CELL_HEIGHT) {
			// When clamped, the baseline is reset to the limit and the current span, so reversing
			// the pinch responds at once instead of first undoing the overshoot.
			mStartingSpanY = spanY;
			newCellHeight = mAdapter.MIN_CELL_HEIGHT;
			mCellHeightBeforeScaleGesture = mAdapter.MIN_CELL_HEIGHT;
		} else if (newCellHeight > mAdapter.MAX_CELL_HEIGHT) {
			mStartingSpanY = spanY;
			newCellHeight = mAdapter.MAX_CELL_HEIGHT;
			mCellHeightBeforeScaleGesture = mAdapter.MAX_CELL_HEIGHT;
		}
		mAdapter.setCellHeight(newCellHeight, false);
		// Keeps the same row under the fingers. For example, 42.75 × 180 = 7695, minus a focus of
		// 300 gives 7395. That is row 7395/180 = 41 with a top offset of -(7395 % 180) = -15.
		int offset = (int) (mGestureCenterWeek * newCellHeight);
		int gestureCenterInPixels = (int) detector.getFocusY();
		int pixelsFromTopOfScrollView = offset - gestureCenterInPixels;
		mListView.setSelectionFromTop(pixelsFromTopOfScrollView / newCellHeight,
				-pixelsFromTopOfScrollView % newCellHeight);
		
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (mAdapter.mScrollByMonth) return;
		// Re-applies the final height with the flag set to true, then runs the idle handling,
		// which schedules a reload for the new visible range.
		mAdapter.setCellHeight(mAdapter.getCellHeight(), true);
		this.onScrollStateChanged(mListView, OnScrollListener.SCROLL_STATE_IDLE);
	}

	public interface OnDaySelectedListener {
		/**
		 * bottomHalf is passed through to the host as the adapter reports it.
		 */
		public void onDaySelected(int julianDay, boolean bottomHalf);
		public void onMonthHighlighted(Time monthToDisplay);
	}
	
	@Override
	public void handleEvent(EventInfo msg) {
		// Only this event type is handled, matching getSupportedEventTypes. It restarts the
		// delayed reload.
		if (msg.eventType == 128L) {
			triggerReload();
		}
	}

	@Override
	public long getSupportedEventTypes() {
		return 128L;
	}

	/**
	 * Opens the store details page through the market scheme. If no activity handles that scheme,
	 * it falls back to the web address.
	 */
	public void openApp() {
		try {
			mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pocketinformant")));
		} catch(ActivityNotFoundException e) {
			mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pocketinformant")));
		}
	}
	
	/**
	 * A horizontal bar with the month label on the left and an underlined link on the right, each
	 * with weight 1 so they share the width.
	 */
	class MonthYearView extends LinearLayout {
		TextView downloadApp;
		TextView mMonth;
		
		
		public MonthYearView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_HORIZONTAL);

			ThemePrefs theme = ThemePrefs.getInstance(context);
			Prefs prefs = Prefs.getInstance(context);
			// Extra left padding on the month label when MonthGridShowWeekNumber is on.
			final int space = prefs.getBoolean("MonthGridShowWeekNumber") ? Utils.scale(context, 20) : 0;
			setBackgroundColor(theme.getColor(40));

			this.mMonth = new TextView(context);
			mMonth.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mMonth.setGravity(Gravity.LEFT);
			mMonth.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			mMonth.setTextColor(theme.getColor(41));
			final float sizeD = DayListView.getListFontSizeForDays(context, 3);
			// The size comes from the list font size for three days, adjusted by the
			// fontMonthGridP preference. The month label uses 0.9 of it and the link 0.7.
			final float fontS = prefs.applySize("fontMonthGridP", sizeD);
			mMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontS * 0.9f);
			
			mMonth.setPadding(space + Utils.scale(context, 4), Utils.scale(context, 1), 0, Utils.scale(context, 1));
			addView(mMonth);
			
			this.downloadApp = new TextView(context);
			downloadApp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			downloadApp.setGravity(Gravity.RIGHT);
			downloadApp.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			downloadApp.setTextColor(theme.getColor(41));
			downloadApp.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontS * 0.7f);
			downloadApp.setPadding(0, Utils.scale(context, 1), Utils.scale(context, 4), Utils.scale(context, 1));
			SpannableString spanString = new SpannableString(context.getString(R.string.download_app_month_view));
			// Underlines the whole link text.
			spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
			downloadApp.setText(spanString);
			addView(downloadApp);
		}
		
		public void setDownloadButton(OnClickListener listener) {
			if(downloadApp != null) {
				downloadApp.setOnClickListener(listener);
			}
		}
		

		public void setMonthYear(Time time) {
			// normalize changes the passed Time in place. The label is the full month name for the
			// default locale in upper case, followed by the year.
			long millis = time.normalize(true);
			mMonth.setText(new SimpleDateFormat("MMMM").format(millis).toUpperCase() + " " + time.year);
		}
		
	}
	
}

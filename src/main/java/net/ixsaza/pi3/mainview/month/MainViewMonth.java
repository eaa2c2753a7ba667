/*
 * Lays out the month screen as nested resizable splits. The outer split holds a calendar list and
 * an inner split, and the inner split holds the month grid and a swipeable day list with a
 * navigation strip. Picking a day moves the activity's current day and points the visible day list
 * at it. It then reloads that day's items in the background and, on some paths, highlights the
 * whole month in the calendar. Divider positions are restored from ratio preferences and saved
 * back per orientation, and controller events either reload the day data or redraw.
 */
package net.ixsaza.pi3.mainview.month;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The outer split between the calendar list and the inner split. The class is also the
 * ViewSwitcher's page factory, the grid's day-selection listener and a controller event handler.
 */
public class MainViewMonth extends FlexibleDividerViewGroup
implements BaseMainView, MonthListView.OnDaySelectedListener, ViewSwitcher.ViewFactory, CalendarController.EventHandler {

	MainActivity mParent;
	CalendarController mController;
	MonthListView mGrid;
	CalendarListView mCalendar;
	FlexibleDividerViewGroup mFlexDiv;
	ViewSwitcher mViewSwitcher;
	NavAssistView mNavAssist;

	public static final float DEFAULT_CALENDAR_RATIO_L = 0.22f;
	public static final float DEFAULT_CALENDAR_RATIO_P = 0.2f;
	public static final float MAX_CALENDAR_RATIO_L = 0.4f;
	public static final float MAX_CALENDAR_RATIO_P = 0.4f;
	public static final float DEFAULT_DAY_RATIO_L = 0.7f;
	public static final float DEFAULT_DAY_RATIO_P = 0.75f;
	/**
	 * The minimum share of the inner split, passed to mFlexDiv.init for each orientation.
	 */
	public static final float MIN_DAY_RATIO_L = 0.5f;
	public static final float MIN_DAY_RATIO_P = 0.4f;

	public MainViewMonth(MainActivity activity) {
		super(activity);

		activity.updateTagFilter(getTagFilterKey());

		mParent = activity;

		// The inner divider between the grid and the day area. When a drag ends, its ratio is
		// saved under an orientation-specific key, so the next construction restores the same
		// position.
		mFlexDiv = new FlexibleDividerViewGroup(activity) {
			@Override
			protected void trackingFinished() {
				float ratio = getRatio();
				MainViewMonth.this.mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appMonthDayRatioL"
						: "appMonthDayRatioP", ratio);
			};
		};

		// A tap on a calendar day goes through setCurrentDay, the same path used for programmatic
		// navigation.
		mCalendar = new CalendarListView(activity, activity, false, 2) {
			@Override
			public void onDayTapped(int jd) {
				MainViewMonth.this.setCurrentDay(jd);
			}
		};
		mCalendar.setMonthMode(true);

		mGrid = new MonthListView(activity, activity, activity.getCurrentDay(), this);

		RelativeLayout layout = new RelativeLayout(activity);

		mViewSwitcher = new ViewSwitcher(activity);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// setFactory makes the switcher build its pages through makeView, so getCurrentView is a
		// DayViewContainer from this point on.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();

		mNavAssist = new NavAssistView(activity);

		// The nav strip sits on the side away from the action bar: at the bottom when the bar is
		// on top, and at the top otherwise.
		final boolean top = mParent.getActionBarEx().isOnTop();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(top ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(params);

		// The switcher's ABOVE or BELOW rule refers to the strip by this id, so the switcher fills
		// the space next to the strip.
		mNavAssist.setId(1);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(top ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);

		mViewSwitcher.setLayoutParams(params);

		layout.addView(mViewSwitcher);
		layout.addView(mNavAssist);

		View[] childs = new View[] { mGrid, layout };

		boolean isLandscape = Utils.isLandscape(activity);

		float ratio = activity.getRatioPrefs().getFloat(isLandscape ? "appMonthDayRatioL" : "appMonthDayRatioP");
		// The grid is the first child and gets the saved ratio. The ratio is bounded between the
		// orientation's minimum and 1.0.
		mFlexDiv.init(childs, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio,
				isLandscape ? MIN_DAY_RATIO_L : MIN_DAY_RATIO_P, 1.0f);

		if (!isLandscape)
			mFlexDiv.getDivider().setTriggerDrawable(R.drawable.divider_trigger_h_half,
					R.drawable.divider_trigger_over_h_half);

		ratio = activity.getRatioPrefs().getFloat(isLandscape ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP");
		// When calendarShowCalendar is off, the upper bound is 0 and the calendar pane cannot be
		// dragged open. When it is on, the landscape maximum applies in both orientations.
		float rangeEnd = mParent.getPrefs().getBoolean("calendarShowCalendar") ? MAX_CALENDAR_RATIO_L : 0.0f;
		init(new View[] { mCalendar, mFlexDiv }, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
				ratio, 0.0f, rangeEnd);

		// The day data can load only now, because reloadDayData reads the switcher's current page,
		// which exists only after setFactory.
		reloadDayData();

		// trigger selection of correct month
		Time time = new Time();
		UtilsDate.jdToTime(mParent.getCurrentDay(), time);
		// onMonthHighlighted changes the Time passed to it, so a fresh Time is filled from the
		// current day.
		onMonthHighlighted(time);

		mController = CalendarController.getInstance(activity);
		mController.registerEventHandler(5, this);

		updateNavAssist(mParent.getCurrentDay());
	}

	private void updateNavAssist(int jd) {
		// Builds the strip's three labels. The left label is the day of month before jd, and the
		// right label is the day of month after jd. The middle label is jd's medium date, with a
		// week suffix when MonthGridShowWeekNumber is set. For example, on the 1st of a month the
		// left label is the previous month's last day.
		mNavAssist.setTexts("" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd - 1)),
				UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(jd))
						+ (mParent.getPrefs().getBoolean("MonthGridShowWeekNumber") ? ", "
								+ String.format(mParent.getString(R.string.label_week_short),
										UtilsDate.julianDayToWeekNumber(jd)) : ""),
				"" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd + 1)));
	}

	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// Collects only the models of the page currently shown. If that view is not a
		// DayViewContainer, the list comes back empty.
		View view = mViewSwitcher.getCurrentView();
		if (view instanceof DayViewContainer) {
			DayViewContainer container = (DayViewContainer) view;
			container.mDayView.getModels(models);
		}
		return models;
	}

	@Override
	public boolean isDateView() {
		return true;
	}

	@Override
	public boolean isDateVisible() {
		return getRatio() != 0.0f;
	}

	@Override
	public long getSupportedEventTypes() {
		// event types 128 and 4096, see handleEvent
		return 4224L;
	}

	@Override
	public boolean processMenuCommand(int command) {
		// Command 8000 creates a task and command 8500 creates an event, both for the main view's
		// current day. Any other command returns false.
		switch (command) {
		case 8000:
			ActionTask.newTask(mParent, mParent.getMainView().getCurrentDay());
			return true;
		case 8500:
			ActionEvent.newEvent(mParent, mParent.getMainView().getCurrentDay());
			return true;
		}
		return false;
	}

	@Override
	public void setCurrentDay(int jd) {
		Time time = new Time();
		UtilsDate.jdToTime(jd, time);
		// The grid, the activity and the visible day list all move to jd before the reload,
		// because reloadDayData loads for the day list's current day.
		mGrid.goTo(jd, false, true, true);
		mParent.setCurrentDay(jd);
		DayViewContainer container = (DayViewContainer) mViewSwitcher.getCurrentView();
		container.mDayView.setCurrentDay(jd);

		reloadDayData();

		updateNavAssist(jd);
		onMonthHighlighted(time);
	}

	@Override
	public boolean consumeBackButton() {
		return false;
	}

	@Override
	public void exitPreview() {
	}

	@Override
	public int getCurrentDay() {
		// The cast holds because makeView is the switcher's only source of pages.
		DayViewContainer container = (DayViewContainer) mViewSwitcher.getCurrentView();
		return container.mDayView.getCurrentDay();
	}

	@Override
	public View makeView() {
		View view = new DayViewContainer();
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	public void reloadDayData() {
		View view = mViewSwitcher.getCurrentView();
		if (view instanceof DayViewContainer) {
			DayViewContainer container = (DayViewContainer) view;
			container.reloadDayData();
		}
	}

	@Override
	public void reloadPreviewModel() {
	}

	public void refreshDisplay() {
		View view = mViewSwitcher.getCurrentView();
		if (view instanceof DayViewContainer) {
			DayViewContainer container = (DayViewContainer) view;
			container.refreshDisplay();
		}
	}

	/**
	 * One page of the swipeable day area. It wraps a DayListView that starts at the activity's
	 * current day at creation.
	 */
	private class DayViewContainer extends HScrollContainer {
		DayListView mDayView;

		public DayViewContainer() {
			super(MainViewMonth.this.mViewSwitcher);
			mDayView = new DayListView(MainViewMonth.this.mParent, MainViewMonth.this.mParent.getCurrentDay(), 0, 3,
					false, true, true);
			boolean isLandscape = Utils.isLandscape(MainViewMonth.this.mParent);
			mDayView.getBoxLines().set(false, !isLandscape, true, false);
			addView(mDayView);
		}

		private void reloadDayData() {
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();

			// Loads in the background using the taskMonth and noteMonth preferences. The first
			// callback filters the filled list by tag and hands it to the day view, and the second
			// callback does nothing. models is final so that the callback can capture it.
			MainViewMonth.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(),
					MainViewMonth.this.mParent.getPrefs().getBoolean("taskMonth"),
					MainViewMonth.this.mParent.getPrefs().getBoolean("noteMonth"),
					new Runnable() {

						@Override
						public void run() {
							MainViewMonth.this.mParent.applyTagFilter(models);
							mDayView.setModels(models, 1);
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					});
		}

		public void refreshDisplay() {
			mGrid.refreshDisplay();
			mDayView.refreshDisplay();
		}

		@Override
		protected void viewSwitchInProgress(boolean fromNext) {
			// During a swipe, the grid's selection and the nav strip already show the target day,
			// one day after or before the current one.
			Time time = new Time();
			UtilsDate.jdToTime(mDayView.getCurrentDay(), time);
			if (fromNext)
				time.monthDay++;
			else
				time.monthDay--;

			updateNavAssist(mDayView.getCurrentDay() + (fromNext ? 1 : (-1)));

			mGrid.mAdapter.setSelectedDay(time);
		}

		@Override
		protected void initNextView(HScrollContainer v, boolean fromNext) {
			DayViewContainer container = (DayViewContainer) v;
			container.mDayView.setCurrentDay(mDayView.getCurrentDay() + (fromNext ? 1 : (-1)));
			container.reloadDayData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The offered sizes are taken as they are whatever the spec mode, and the day view is
			// forced to exactly that size, so it fills the page.
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			mDayView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			setMeasuredDimension(widthSize, heightSize);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The single child covers the whole page.
			mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	@Override
	protected void trackingFinished() {
		// Saves the outer divider's ratio under an orientation-specific key, as the inner split
		// does for its own ratio.
		float ratio = getRatio();
		mParent.getRatioPrefs()
		.setFloat(Utils.isLandscape(getContext()) ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP", ratio);
	}

	@Override
	public void onDaySelected(final int jd, boolean fromTracking) {
		// A plain tap updates the day list in place while the inner ratio is not 1.0. A tap that
		// comes from tracking, or any tap while the ratio is 1.0, opens another view mode for that
		// day instead.
		if (!fromTracking && (mFlexDiv.getRatio() != 1.0f)) {
			mParent.setCurrentDay(jd);
			DayViewContainer container = (DayViewContainer) mViewSwitcher.getCurrentView();
			container.mDayView.setCurrentDay(jd);

			updateNavAssist(jd);

			reloadDayData();
		}
		else {
			// The mode switch is posted to the switcher's queue, so it runs after the current call
			// returns. When monthOpenView is 0 it opens mode 0 for one day, and otherwise it opens
			// mode 2 for the activity's day count.
			mViewSwitcher.post(new Runnable() {
				@Override
				public void run() {
					if (Prefs.getInstance(mParent).getInt("monthOpenView") == 0)
						mParent.setViewMode(0, 1, jd);
					else
						mParent.setViewMode(2, mParent.getNumDays(), jd);
				}
			});
		}
	}

	@Override
	public void onMonthHighlighted(Time time) {
		// Select the whole highlighted month in the calendar
		time.monthDay = 1;
		// Sets the 1st, then the 1st of the next month, then steps back one day, and normalize
		// turns that into this month's last day. For a 30-day month this selects day 1 through day
		// 30.
		long beginMillis = time.normalize(true);
		time.month += 1;
		time.normalize(true);
		time.monthDay -= 1;
		long endMillis = time.normalize(true);

		mCalendar.setSelection(UtilsDate.getJulianDay(beginMillis), UtilsDate.getJulianDay(endMillis), false);
	}

	@Override
	public void print() {
	}

	@Override
	public boolean supportsPrinting() {
		return true;
	}

	@Override
	public String getTagFilterKey() {
		return "tagFilterMonth";
	}

	@Override
	public void handleEvent(CalendarController.EventInfo info) {
		// 128 + 4096 = 4224, the mask returned above. Type 128 reloads the day items, and type
		// 4096 only redraws the grid and the day list.
		if (info.eventType == 128L)
			reloadDayData();
		else if (info.eventType == 4096L)
			refreshDisplay();
	}

	@Override
	public void prepareMenu(ArrayList<CharSequence> items, ArrayList<Integer> ids) {
	}
}

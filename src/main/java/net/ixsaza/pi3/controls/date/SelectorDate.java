/*
 * Shows a month grid and a swipeable single-day list, split by a draggable divider whose ratio is
 * stored per orientation. A day picked in the grid, a swipe in the day list or a call to setDay
 * puts both views on the same Julian day, and grid picks and swipes report to the parent through
 * dayChanged. Each day list first shows the models the grid already holds for its day, then
 * replaces them with a background load done through the parent's ModelLoader.
 */
package net.ixsaza.pi3.controls.date;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.month.MonthListView;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class SelectorDate extends FlexibleDividerViewGroup
		implements ViewSwitcher.ViewFactory, MonthListView.OnDaySelectedListener {

	/**
	 * Smallest divider ratios passed to init for portrait and landscape.
	 */
	public static final float MIN_RATIO_P = 0.6f;
	public static final float MIN_RATIO_L = 0.6f;

	public static final float DEFAULT_RATIO_P = 0.6f;
	public static final float DEFAULT_RATIO_L = 0.6f;

	DateTimeSelectionActivity mParent;
	MonthListView mGrid;
	ViewSwitcher mViewSwitcher;
	Time mTime;

	public SelectorDate(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		mTime = new Time();

		ThemePrefs.getInstance(parent);

		mGrid = new MonthListView(
				parent,
				parent,
				parent.getCurrentDay(),
				this);

		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		mViewSwitcher.setFactory(this);
		// The ViewSwitcher creates its views through makeView once setFactory is called, so
		// getCurrentView is already a DayViewContainer here.
		mViewSwitcher.getCurrentView().requestFocus();

		final boolean isLandscape = Utils.isLandscape(parent);

		LinearLayout gridContainer = new LinearLayout(parent);
		gridContainer.setOrientation(LinearLayout.VERTICAL);
		gridContainer.addView(mGrid);

		// The starting ratio is read from the same per-orientation key that trackingFinished
		// writes when a drag ends.
		final float defRatio = mParent.getRatioPrefs().getFloat(isLandscape ? "appDsDateRatioL" : "appDsDateRatioP");
		init(
				new View[] { gridContainer, mViewSwitcher },
				isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
				defRatio,
				isLandscape ? MIN_RATIO_L : MIN_RATIO_P,
				1.0f);
	}

	@Override
	protected void trackingFinished() {
		final float ratio = getRatio();

		mParent.getRatioPrefs().setFloat(
				Utils.isLandscape(getContext()) ? "appDsDateRatioL" : "appDsDateRatioP",
				ratio);
	}

	public void setDay(final int day) {
		// Does not call the parent's dayChanged, since updateControls in the parent uses this
		// method to push a day in.
		UtilsDate.jdToTime(day, mTime);

		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
		((DayViewContainer) mViewSwitcher.getCurrentView()).reloadDayData();

		mGrid.goTo(day, false, true, true, false);
	}

	public void setFloatModel(final BaseModel dayViewFloatModel) {
		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setFloatModel(dayViewFloatModel);
	}

	private class DayViewContainer extends HScrollContainer {
		DayListView mDayView;

		public DayViewContainer() {
			super(SelectorDate.this.mViewSwitcher);
			mDayView = new DayListView(
					SelectorDate.this.mParent,
					SelectorDate.this.mParent.getCurrentDay(),
					0,
					3,
					false,
					false,
					true);

			boolean isLandscape = Utils.isLandscape(SelectorDate.this.mParent);
			mDayView.getBoxLines().set(
					false,
					!isLandscape,
					true,
					false);

			addView(mDayView);
		}

		private void reloadDayData() {
			// Grid models are shown at once if the grid has them; the background load then fills
			// models2 and replaces them through the first Runnable, and the second Runnable does
			// nothing.
			ArrayList<BaseModel> models = mGrid.getModels(mDayView.getCurrentDay());

			if (models != null) {
				mDayView.setModels(models, 1);
			}

			final ArrayList<BaseModel> models2 = new ArrayList<>();

			SelectorDate.this.mParent.getLoader().loadModelsInBackground(
					1,
					models2,
					mDayView.getCurrentDay(),
					SelectorDate.this.mParent.getPrefs().getBoolean("taskMonth"),
					SelectorDate.this.mParent.getPrefs().getBoolean("noteMonth"),
					new Runnable() {
						@Override
						public void run() {
							mDayView.setModels(models2, 1);
						}
					},
					new Runnable() {
						@Override
						public void run() { // nothing
						}
					}
			);
		}

		@Override
		protected void viewSwitchInProgress(boolean toRight) {
			// A swipe moves one day, for example from day 2460000 to 2460001 when going right; the
			// grid selection and the parent's selected field both follow.
			int currentDay = mDayView.getCurrentDay();
			currentDay = toRight ? (currentDay + 1) : (currentDay - 1);

			UtilsDate.jdToTime(currentDay, mTime);
			mGrid.mAdapter.setSelectedDay(mTime);
			SelectorDate.this.mParent.dayChanged(currentDay);
		}

		@Override
		protected void initNextView(HScrollContainer view, boolean toRight) {
			DayViewContainer next = (DayViewContainer) view;
			// The incoming view gets no float model and is set to the neighbouring day before its
			// data loads.
			next.mDayView.setFloatModel(null);
			next.mDayView.setCurrentDay(mDayView.getCurrentDay() + (toRight ? 1 : -1));

			next.reloadDayData();
		}

		@Override
		protected void onMeasure(int width, int height) {
			// The day list fills the container exactly at the size it was given.
			int measuredWidth = MeasureSpec.getSize(width);
			int measuredHeight = MeasureSpec.getSize(height);
			mDayView.measure(
					MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			setMeasuredDimension(measuredWidth, measuredHeight);
		}

		@Override
		protected void onLayout(boolean w, int l, int t, int r, int b) {
			mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	@Override
	public View makeView() {
		DayViewContainer frame = new DayViewContainer();
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return frame;
	}

	@Override
	public void onDaySelected(int jd, boolean scrollToDay) {
		// Keeps mTime on the picked day, moves the visible day list to it, reloads its models and
		// reports the day to the parent.
		UtilsDate.jdToTime(jd, mTime);
		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(jd);
		((DayViewContainer) mViewSwitcher.getCurrentView()).reloadDayData();

		mParent.dayChanged(jd);
	}

	@Override
	public void onMonthHighlighted(final Time month) {
		// Only the year and month follow the highlighted month; the day field in mTime is left as
		// it was.
		mTime.year = month.year;
		mTime.month = month.month;
	}
}

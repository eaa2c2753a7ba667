package net.ixsaza.pi3.mainview.xday;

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
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.xday.hour.DayHourViewContainer;
import net.ixsaza.pi3.mainview.xday.list.DayListViewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Main View has tree hierarchy of...
 * <pre>
 * CalendarListView
 * RelativeLayout
 *   NavAssistView
 *   ViewSwitcher
 *     BaseXDayContainer (Control for getNumDays() days, such that differing numbers of days can be in ViewSwitcher)
 * </pre>
 */
public class MainViewXDay extends FlexibleDividerViewGroup implements BaseMainView, ViewSwitcher.ViewFactory, BaseXDayContainer.OnBaseDayListener, CalendarController.EventHandler {

	public static final int MINUTES_IN_DAY = 60 * 24;

	public static final float 		DEFAULT_CALENDAR_RATIO_P = 0.2f;		// This is the top ratio for portrait view
	public static final float 		DEFAULT_CALENDAR_RATIO_L = 0.22f;		// This is the right ratio for landscape view
	public static final float 		MAX_CALENDAR_RATIO_P = 0.4f;			// Don't allow top for the calendar to be any bigger then this
	public static final float 		MAX_CALENDAR_RATIO_L = 0.4f;		// Don't allow right for the calendar to be any bigger then this

	
	MainActivity					mParent;	
	ViewSwitcher					mViewSwitcher;
	NavAssistView					mNavAssist;
	CalendarListView				mCalendar;
	boolean							mAdjustInitialScrolling;
	CalendarController 				mController;
	Prefs							mPrefs;
	
	@Override
	public long getSupportedEventTypes() {
		// Must list the same types handleEvent tests for.
		return 128L | 4096L;
	}
	
	@Override
	public void handleEvent(CalendarController.EventInfo info) {
		// eventType is compared for equality, so each event is expected to carry a single type.
		if (info.eventType == 128L) {
			reloadData();
		}
		else
		if (info.eventType == 4096L) {
			((BaseXDayContainer)mViewSwitcher.getCurrentView()).refreshDisplay();
		}
	}

	
	@Override
	public boolean supportsPrinting() {
		return true;
	}
	
	@Override
	public void print() {
	}

	@Override
	public boolean consumeBackButton() { 
		// Let main activity handle back button
		return false;
	}
	
	@Override
	public boolean isDateView() {
		return true;
	}

	@Override
	public boolean isDateVisible() {
		// The minimum ratio is 0, so the divider can collapse the calendar entirely.
		return getRatio() != 0.0f;
	}

	@Override
	public void exitPreview() {		
	}
	
	@Override
	public void reloadPreviewModel() {
	}

	
	@Override
	protected void trackingFinished() {
		float ratio = getRatio();
		// Stored per orientation under the same keys the constructor reads.
		mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appXDayCalendarRatioL" : "appXDayCalendarRatioP", ratio);
	}

	
	public MainViewXDay(MainActivity parent) {
		super(parent);
		parent.updateTagFilter(getTagFilterKey());
		mParent = parent;
		mPrefs = Prefs.getInstance(parent);
		setLayoutParams(Utils.fillLayout());
		
		mCalendar = new CalendarListView(mParent, mParent, false, 2) {
			@Override
			public void onDayTapped(int day) {
				// setCurrentDay adjusts the day again, so adjustBaseDay must be idempotent here.
				int baseDay = MainViewXDay.this.adjustBaseDay(day);
				MainViewXDay.this.setCurrentDay(baseDay);
				MainViewXDay.this.reloadData();
				MainViewXDay.this.mParent.setCurrentDay(baseDay);
				MainViewXDay.this.updateNavAssist(baseDay);
			}
		};
		
		RelativeLayout container = new RelativeLayout(parent);
		
		mViewSwitcher = new ViewSwitcher(getContext());
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// ViewSwitcher.setFactory calls makeView twice at once. mParent and mPrefs must therefore
		// already be set, and getCurrentView is non-null from here on.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();

		mNavAssist = new NavAssistView(parent);
		boolean actionBarOnTop = mParent.getActionBarEx().isOnTop();
		RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		// Wide, auto height
		navParams.addRule(actionBarOnTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(navParams);
		// Must match the id referenced by the ABOVE/BELOW rule for the switcher.
		mNavAssist.setId(1);	// Arbitrary id, used for next arrangement
		
		RelativeLayout.LayoutParams switcherParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		switcherParams.addRule(actionBarOnTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);	// On top if nav assist is on the bottom; swap too
		switcherParams.addRule(actionBarOnTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);							// Put below nav assist; swap above/below if it's on bottom.
		mViewSwitcher.setLayoutParams(switcherParams);		// Fill widget
		
		container.addView(mViewSwitcher);
		container.addView(mNavAssist);
        
        // Set up main view with calendar
        // Create a new container that holds the main XDay main view and nav view
        boolean isLandscape = Utils.isLandscape(parent);
        float defaultRatio = parent.getRatioPrefs().getFloat(isLandscape ? "appXDayCalendarRatioL" : "appXDayCalendarRatioP");
        // A max ratio of 0 pins the calendar pane shut when the calendar is turned off.
        float maxRatio = parent.getPrefs().getBoolean("calendarShowCalendar") ? (isLandscape ? MAX_CALENDAR_RATIO_L : MAX_CALENDAR_RATIO_P) : 0;		// 40% or 0
        
        init(
        		new View[] { mCalendar, container },
        		isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
        				defaultRatio, 
        				0.0f,	// Min top/left ratio
        				maxRatio);

        // The calendar has not been measured yet, so this only updates the nav assist; the
        // selection is skipped.
        onBaseDayChanged(mViewSwitcher.getCurrentView(), parent.getCurrentDay());
		
		// Notify of display elements
        if (maxRatio != 0)
        	mCalendar.getBoxLines().set(false, false, isLandscape, !isLandscape);

		reloadData();
        
		mController = CalendarController.getInstance(parent);
		mController.registerEventHandler(6, this);

        updateNavAssist(adjustBaseDay(mParent.getCurrentDay()));

        // Adjust the container's scrolling once after the first layout
        mAdjustInitialScrolling = true;
	}
	
	
	private void updateNavAssist(int baseDay) {
		// Fills the previous, current and next labels. With 3 days and base day D: previous
		// D-3..D-1, current D..D+2, next D+3..D+5. The week number goes only on the current label.
		int numDays = getNumDays();
		
		// Special setup for the prev/next text
		String rightText = "";
		if (mParent.getPrefs().getBoolean("xdayWeekNumber")) {
			int week = UtilsDate.julianDayToWeekNumber(baseDay);
			rightText += ", " + String.format(mParent.getString(R.string.label_week_short), week);
		}

		// A single day shows just the neighbouring day of month on each side.
		if (numDays == 1) {
			mNavAssist.setTexts(
					"" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay - 1)), 
					UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(baseDay)) + rightText, 
					"" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay + 1)));
		} else {
			mNavAssist.setTexts(
					UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay - numDays)) + "\u2013" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay - 1)),
					UtilsDate.formatDateRange(mParent, UtilsDate.julianDayToDate(baseDay), UtilsDate.julianDayToDate(baseDay + numDays - 1)) + rightText,
					UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay + numDays)) + "\u2013" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(baseDay + (numDays * 2) - 1)));
		}
	}
	

	@Override
	public boolean processMenuCommand(int menuId) {
		switch (menuId) {
			case 8000:
				ActionTask.newTask(mParent, mParent.getCurrentDay());
				return true;

			case 8500:
				ActionEvent.newEvent(mParent, mParent.getCurrentDay());
				return true;
		}
		
		return false;
	}


	/**
	 * Report the number of days for this view.
	 * @return The number of days.
	 */
	public int getNumDays() {
		// Taken from the current container, which may hold fewer days than the activity because
		// makeView caps the count.
		return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getNumDays();
	}


	/**
	 * Returns the base julian day.
	 * @return The base day.
	 */
	@Override
	public int getCurrentDay() {
		return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getBaseDay();
	}


	/**
	 * Adjusts a day if necessary to floor it to a date that makes sense for the base date of the current view.
	 * @param baseDay Raw base day index to test
	 * @return Adjusted base day index
	 */
	public int adjustBaseDay(int baseDay) {
		return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustBaseDay(baseDay);
	}

	
	/**
	 * Sets the base day of the current xDayContainer view.
	 * @param baseDay Base day for this xday view.
	 */
	@Override
	public void setCurrentDay(int baseDay) {
		((BaseXDayContainer)mViewSwitcher.getCurrentView()).setBaseDay(adjustBaseDay(baseDay));
		((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustInitialScrolling();
		reloadData();
	}


	/**
	 * Report the day index for a given julian day, where -1 is out of range.
	 * @param julianDay Julian day to convert.
	 * @return Index for day, or -1 for out of range index.
	 */
	public int getDayIndex(int julianDay) {
		return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getDayIndex(julianDay);
	}
	

	public void reloadData() {
		((BaseXDayContainer)mViewSwitcher.getCurrentView()).reloadData();
	}


	@Override
	public ArrayList<BaseModel> getAllModels() {
		return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getAllModels();
	}


	@Override
	public View makeView() {
        int numDays = mParent.getNumDays();
        // For example, 14 days requested becomes 7, and the mode key for 7 days is read.
        if (numDays > 7)
        	numDays = 7;	// Cap out at 7 for this

        // A mode value of 0 selects the list layout; any other value selects the hourly layout.
        BaseXDayContainer container = mPrefs.getInt(Prefs.getXDayModeKey(numDays)) == 0 
        	? new DayListViewContainer(mParent, mViewSwitcher, numDays)
        	: new DayHourViewContainer(mParent, mViewSwitcher, numDays);
        
        // Lets base day changes inside a container update the calendar selection and nav assist.
        container.setBaseDateListener(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return container;
    }


	@Override
	public void onBaseDayChanged(View view, int baseDay) {
		// Display calendar for this view only
		if (view == mViewSwitcher.getCurrentView()) {			
			baseDay = adjustBaseDay(baseDay);
			
			// Skipped until the calendar has been measured.
			if (mCalendar.getMeasuredWidth() != 0 && mCalendar.getMeasuredHeight() != 0)
				mCalendar.setSelection(baseDay, baseDay + getNumDays() - 1, true);
			
			updateNavAssist(baseDay);
		}
	}


	/**
	 * Get the key for where the filter will be stored in the preferences.
	 * @return Key for where filter will be saved in preferences.
	 */
	@Override
	public String getTagFilterKey() {
		return "tagFilterXDay";
	}


	@Override
	public void prepareMenu(ArrayList<CharSequence> listTitles, ArrayList<Integer> listIds) { 
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	    
	    // Runs once, after the first layout, and then clears the flag.
	    if (mAdjustInitialScrolling) {
			((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustInitialScrolling();
			mAdjustInitialScrolling = false;
	    }
	}

}

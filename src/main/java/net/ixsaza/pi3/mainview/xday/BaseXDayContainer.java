package net.ixsaza.pi3.mainview.xday;

import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;

/**
 * One layer deep for a day/week/3 days. Subclasses provide either a list or an
 * hourly layout, chosen by user preference.
 */
public abstract class BaseXDayContainer extends HScrollContainer {
	
	/**
	 * Listener for when the base date changes.
	 */
	public interface OnBaseDayListener {
		/**
		 * Callback when base date is changed.
		 * @param view View that is sending event.
		 * @param baseDay View's base day.
		 */
		void onBaseDayChanged(View view, int baseDay);
	}
	
	protected MainActivity 			mParent;
	/**
	 * Fixed at construction, so containers with different day counts can sit in the same
	 * ViewSwitcher.
	 */
	protected int					mNumDays;
	protected OnBaseDayListener 	mListener;
	
	/**
	 * Set a listener for when the base day is changed.
	 * @param listener Listener to be added.
	 */
	public void setBaseDateListener(OnBaseDayListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * Get the number of days for this container.
	 * @return Number of days.
	 */
	public int getNumDays() {
		return mNumDays;
	}
	
	/**
	 * Construct a BaseXDayContainer.
	 * @param activity Owning main activity
	 * @param viewSwitcher ViewSwitcher this root View will be used by.
	 * @param days Number of days to display.
	 */
	public BaseXDayContainer(MainActivity activity, ViewSwitcher viewSwitcher, int days) {
		super(viewSwitcher);
		
		mNumDays = days;
		mParent = activity;
	}

	/**
	 * Subclasses supply list or hourly behaviour. MainViewXDay always calls these on the
	 * switcher's current view.
	 */
	public abstract void reloadData();
	public abstract void refreshDisplay();
	public abstract void adjustInitialScrolling();
	public abstract ArrayList<BaseModel> getAllModels();
	public abstract void setBaseDay(int day);
	public abstract int getBaseDay();
	
	/**
	 * Report the day index for a given julian day; -1 when not supported.
	 * @param julianDay Julian day to convert.
	 * @return Index for day, or -1.
	 */
	public int getDayIndex(int julianDay) {
		// Default for containers that cannot map a day; -1 means no index.
		return -1;
	}
	
	
	/**
	 * Default leaves the day unchanged. Overrides may floor it, and must return the same day when
	 * given an already adjusted day, because callers adjust more than once.
	 */
	public int adjustBaseDay(int baseDay) { 
		return baseDay; 
	}
}

package net.ixsaza.pi3.controls.date;

import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.shared.Utils;

/**
 * Time selector: the time picker (number pad or swipe wheels) beside the list of the day's items,
 * split by a draggable divider whose ratio is kept per orientation. A picked time goes to the
 * activity's timeChanged.
 */
public class SelectorTime extends FlexibleDividerViewGroup implements ManualTimePicker.OnTimeChangedListener {

	public static final float MIN_RATIO_P = 0.5f;
	public static final float MIN_RATIO_L = 0.5f;

	DateTimeSelectionActivity mParent;
	ManualTimePicker mPicker;
	DayListView mDayView;

	public SelectorTime(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;

		final boolean isLandscape = Utils.isLandscape(parent);

		mPicker = new ManualTimePicker(parent, this);
		mPicker.getBoxLines().set(false, false, isLandscape, !isLandscape);

		mDayView = new DayListView(parent, parent.getCurrentDay(), 0, 3, false, false, true);
		mDayView.getBoxLines().set(false, !isLandscape, true, false);

		init(
				new View[] { mPicker, mDayView },
				isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
				mParent.getRatioPrefs().getFloat(isLandscape ? "appDsTimeRatioL" : "appDsTimeRatioP"),
				isLandscape ? MIN_RATIO_L : MIN_RATIO_P,
				1.0f);
	}

	@Override
	protected void trackingFinished() {
		mParent.getRatioPrefs().setFloat(
				Utils.isLandscape(getContext()) ? "appDsTimeRatioL" : "appDsTimeRatioP",
				getRatio());
	}

	/** Shows the time and the items of the day, without telling the activity. */
	public void setDayTime(final int day, final int minutes) {
		mPicker.setTime(minutes);

		if (mDayView.getCurrentDay() != day) {
			mDayView.setCurrentDay(day);

			final ArrayList<BaseModel> models = new ArrayList<>();
			mParent.getLoader().loadModelsInBackground(1, models, day,
					mParent.getPrefs().getBoolean("taskMonth"),
					mParent.getPrefs().getBoolean("noteMonth"),
					new Runnable() {
						@Override
						public void run() {
							if (mDayView.getCurrentDay() == day)
								mDayView.setModels(models, 1);
						}
					},
					new Runnable() {
						@Override
						public void run() { // nothing
						}
					});
		}
		mDayView.setFloatModel(mParent.mModel);
	}

	public void consumeNumber(char digit) {
		mPicker.consumeNumber(digit);
	}

	/** Hands a typed time that was not confirmed yet to the activity. */
	public void pullChanges() {
		mPicker.pullChanges();
	}

	@Override
	public void onTimeChanged(ManualTimePicker view, int time) {
		mParent.timeChanged(time);
	}
}

/*
 * Lets the user pick an alarm offset as days, hours and minutes, and shows the result in an alarm
 * label above the pickers. The vertical layout holds the label and a horizontal row of three
 * pickers. Any picker change first notifies the listener and then rebuilds the label from
 * getMinutes. setMinutes splits a minute count across the pickers and getMinutes joins them back.
 * Deleting from the label is forwarded to the listener as onDeleteCurrent, and thin theme-coloured
 * lines are drawn along the top and bottom edges.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class CurrentEventAlarmView extends LinearLayout {

	/**
	 * Picker upper bounds; with all three at maximum, getMinutes returns (99*24+23)*60+59 =
	 * 143999.
	 */
	private static final int MAX_DAYS = 99;
	private static final int MAX_HOURS = 23;
	private static final int MAX_MINUTES = 59;

	public interface MinutesChangeListener {
		public void onMinutesChanged(CurrentEventAlarmView template);

		public void onDeleteCurrent(CurrentEventAlarmView template);
	}

	private final AlarmView mLabel;
	private final ICSNumberPicker mDaysSpinner;
	private final ICSNumberPicker mHoursSpinner;
	private final ICSNumberPicker mMinutesSpinner;
	/**
	 * Selects which key and unit refreshLabel writes for the label.
	 */
	boolean mTemplateEdit;

	Paint mPaint;

	public CurrentEventAlarmView(final Context context, final MinutesChangeListener listener,boolean templateEdit) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		mTemplateEdit = templateEdit;

		mPaint = new Paint();
		int scale = Utils.scale(context, 4);
		int timeSeperatoWidth = Utils.scale(context, 150);

		// Deleting from the label ignores the label's values and hands this whole view to the
		// listener instead.
		final AlarmView.OnDeleteListener ondelListener = new AlarmView.OnDeleteListener() {

			public void onDelete(ContentValues cv) {
				listener.onDeleteCurrent(CurrentEventAlarmView.this);
			}
		};
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(3));
		mLabel = new AlarmView(context, ondelListener);
		addView(mLabel);

		LinearLayout timebtns = new LinearLayout(context);
		timebtns.setOrientation(LinearLayout.HORIZONTAL);
		timebtns.setGravity(Gravity.CENTER);
		addView(timebtns);

		mDaysSpinner = new ICSNumberPicker(context, timeSeperatoWidth);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only the outer pickers get side margins, so the three sit flush against each other in
		// the row.
		lp.leftMargin = scale;
		lp.topMargin = scale;
		lp.bottomMargin = scale;
		mDaysSpinner.setLayoutParams(lp);
		mDaysSpinner.setMinValue(0);
		mDaysSpinner.setMaxValue(MAX_DAYS);
		// One display string per value, with the index equal to the value, so the array needs
		// MAX_DAYS + 1 entries for 0..99.
		String vals[] = new String[MAX_DAYS + 1];
		for (int x = 0; x <= MAX_DAYS; x++) {
			vals[x] = UtilsDate.formatIntervalDays(context, x);
		}
		mDaysSpinner.setDisplayedValues(vals);
		mDaysSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			// Same handler on all three pickers: notify the listener, then rebuild the label from
			// the combined total.
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timebtns.addView(mDaysSpinner);

		mHoursSpinner = new ICSNumberPicker(context, timeSeperatoWidth);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = scale;
		lp.bottomMargin = scale;
		mHoursSpinner.setLayoutParams(lp);
		mHoursSpinner.setMinValue(0);
		mHoursSpinner.setMaxValue(MAX_HOURS);
		vals = new String[MAX_HOURS + 1];
		for (int x = 0; x <= MAX_HOURS; x++) {
			vals[x] = UtilsDate.formatIntervalHours(context, x);
		}
		mHoursSpinner.setDisplayedValues(vals);
		mHoursSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timebtns.addView(mHoursSpinner);

		mMinutesSpinner = new ICSNumberPicker(context, timeSeperatoWidth);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = scale;
		lp.rightMargin = scale;
		lp.bottomMargin = scale;
		mMinutesSpinner.setLayoutParams(lp);
		mMinutesSpinner.setMinValue(0);
		mMinutesSpinner.setMaxValue(MAX_MINUTES);
		vals = new String[MAX_MINUTES + 1];
		for (int x = 0; x <= MAX_MINUTES; x++) {
			vals[x] = UtilsDate.formatIntervalMinutes(context, x);
		}
		mMinutesSpinner.setDisplayedValues(vals);
		mMinutesSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				listener.onMinutesChanged(CurrentEventAlarmView.this);
				refreshLabel();
			}
		});
		timebtns.addView(mMinutesSpinner);

		// LinearLayout skips onDraw by default; clearing this flag lets the edge lines be drawn.
		setWillNotDraw(false);

	}

	/**
	 * Splits a total in minutes across the pickers. For example, 1565 gives hours 26 and minutes
	 * 5, and then days 1 and hours 2. Days are not capped here, and negative input gives negative
	 * parts because Java division truncates toward zero. The label is rebuilt directly and the
	 * listener is not called.
	 */
	public void setMinutes(int min) {

		int hours = min / 60;
		min = min % 60;
		int days = hours / 24;
		hours = hours % 24;
		mDaysSpinner.setValue(days);
		mHoursSpinner.setValue(hours);
		mMinutesSpinner.setValue(min);
		refreshLabel();
	}

	/**
	 * Inverse of setMinutes: (days*24 + hours)*60 + minutes, so 1 day, 2 hours and 5 minutes gives
	 * 1565.
	 */
	public int getMinutes() {
		int minutes = (mDaysSpinner.getValue() * 24) + mHoursSpinner.getValue();
		minutes = (minutes * 60) + mMinutesSpinner.getValue();
		return minutes;
	}

	public void refreshLabel() {
		// Builds a one-key ContentValues from the current picker total; 1565 minutes becomes
		// relative 93900 in template mode.
		ContentValues cv = new ContentValues();
		
		// templates store the offset in seconds, events in minutes
		if(mTemplateEdit)
			cv.put("relative", getMinutes() * 60);
		else
			cv.put("minutes", getMinutes());

		mLabel.setAlarm(true, 0, cv,mTemplateEdit);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int horiz = getMeasuredWidth();
		int vertical = getMeasuredHeight();
		// The top edge is at y=0 and the bottom at height-1, the last pixel row still inside the
		// view.
		canvas.drawLine(0, 0, horiz, 0, mPaint);
		canvas.drawLine(0, vertical - 1, horiz, vertical - 1, mPaint);
	}
}

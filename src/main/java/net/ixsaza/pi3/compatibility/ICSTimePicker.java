/*
 * Lays out hour, minute and AM/PM wheels in a row and keeps the time as a 24-hour hour and a
 * minute. updatePickers turns the stored time into wheel positions, and readPickers turns the
 * wheels back into a time after a user turn. Both the setters and wheel changes end in the
 * time-changed listener.
 */
package net.ixsaza.pi3.compatibility;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Time picker of number wheels: hour, minute and, in 12-hour mode, AM/PM. A tap on a current value
 * asks for the keypad through showKeypad: variant 0 for the hour, 1 for the tens and 2 for the
 * units of the minute, 3 for AM/PM.
 */
public class ICSTimePicker extends LinearLayout {

	public interface ICSOnTimeChangedListener {
		void onTimeChanged(ICSTimePicker view, int hourOfDay, int minute);
	}

	ICSNumberPicker mHourPicker;
	ICSNumberPicker mMinutePicker;
	ICSNumberPicker mAmPmPicker;
	TextView mSeparator;
	ICSOnTimeChangedListener mListener;
	/**
	 * The time in 24-hour form; the wheels only mirror it.
	 */
	boolean mIs24;
	int mHour;
	int mMinute;

	public ICSTimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int maxWidth = Utils.scale(context, 100);

		// Shared by all three wheels, because in 12-hour mode the hour depends on two wheels.
		ICSNumberPicker.ICSOnValueChangeListener changed = new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				readPickers();
				if (mListener != null)
					mListener.onTimeChanged(ICSTimePicker.this, mHour, mMinute);
			}
		};

		mHourPicker = new ICSNumberPicker(context, maxWidth) {
			@Override
			void onCurrentValueTapped(float x) {
				showKeypad(0);
			}
		};
		mHourPicker.setOnValueChangedListener(changed);
		addView(mHourPicker);

		mSeparator = new TextView(context);
		mSeparator.setText(":");
		mSeparator.setTextSize(20);
		mSeparator.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT));
		mSeparator.setPadding(Utils.scale(context, 4), 0, Utils.scale(context, 4), 0);
		addView(mSeparator);

		mMinutePicker = new ICSNumberPicker(context, maxWidth) {
			@Override
			void onCurrentValueTapped(float x) {
				// The left half holds the tens digit.
				showKeypad(x < getWidth() / 2f ? 1 : 2);
			}
		};
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		// Two-digit labels, so the tens digit is in the left half that the tap handler tests.
		String[] minutes = new String[60];
		for (int i = 0; i < 60; i++)
			minutes[i] = String.format("%02d", i);
		mMinutePicker.setDisplayedValues(minutes);
		mMinutePicker.setOnValueChangedListener(changed);
		addView(mMinutePicker);

		mAmPmPicker = new ICSNumberPicker(context, maxWidth) {
			@Override
			void onCurrentValueTapped(float x) {
				showKeypad(3);
			}
		};
		mAmPmPicker.setMinValue(0);
		mAmPmPicker.setMaxValue(1);
		// Index 0 is the AM label and index 1 the PM label, matching the 0 or 1 that updatePickers
		// takes from the hour.
		mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		mAmPmPicker.setOnValueChangedListener(changed);
		addView(mAmPmPicker);

		// Runs last because it sets the hour range and calls updatePickers, which uses every
		// wheel.
		setIs24HourView(false);
	}

	/**
	 * Called when the user taps a current value to type the time instead.
	 */
	protected void showKeypad(int variant) {
	}

	public void setIs24HourView(boolean is24) {
		mIs24 = is24;
		if (is24) {
			// Clears the 12-hour labels so hours show as plain numbers.
			mHourPicker.setDisplayedValues(null);
			mHourPicker.setMinValue(0);
			mHourPicker.setMaxValue(23);
			mAmPmPicker.setVisibility(GONE);
		} else {
			mHourPicker.setMinValue(0);
			mHourPicker.setMaxValue(11);
			String[] hours = new String[12];
			for (int i = 0; i < 12; i++)
				hours[i] = Integer.toString(i == 0 ? 12 : i);
			mHourPicker.setDisplayedValues(hours);
			mAmPmPicker.setVisibility(VISIBLE);
		}
		// A new range clamps the hour wheel, for example to 11, so the stored hour is pushed back
		// into the wheels.
		updatePickers();
	}

	public void setOnTimeChangedListener(ICSOnTimeChangedListener listener) {
		mListener = listener;
	}

	/**
	 * @param hour 0 to 23
	 */
	public void setCurrentHour(int hour) {
		mHour = hour;
		updatePickers();
		// Unlike ICSNumberPicker.setValue, a change made in code here reaches the listener.
		if (mListener != null)
			mListener.onTimeChanged(this, mHour, mMinute);
	}

	public void setCurrentMinute(int minute) {
		mMinute = minute;
		updatePickers();
		if (mListener != null)
			mListener.onTimeChanged(this, mHour, mMinute);
	}

	private void updatePickers() {
		if (mIs24) {
			mHourPicker.setValue(mHour);
		} else {
			// For 15:00 the hour wheel is at index 3, shown as "3", and AM/PM is 1. Hour 0 gives
			// index 0, shown as "12".
			mHourPicker.setValue(mHour % 12);
			mAmPmPicker.setValue(mHour < 12 ? 0 : 1);
		}
		mMinutePicker.setValue(mMinute);
	}

	private void readPickers() {
		// Wheel 3 with PM gives 3 + 12 = 15.
		mHour = mIs24 ? mHourPicker.getValue() : mHourPicker.getValue() + 12 * mAmPmPicker.getValue();
		mMinute = mMinutePicker.getValue();
	}
}

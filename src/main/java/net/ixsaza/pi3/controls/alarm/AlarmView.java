package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Row showing one alarm, with a delete button that reports the row's values to the listener. An
 * event alarm reads "N before" from "minutes" (or from "relative" seconds for a template); a task
 * alarm shows its "date", or "N before" the base date when it only has a "relative" offset.
 */
public class AlarmView extends RemovableListItem {
	public interface OnDeleteListener {
		void onDelete(ContentValues cv);
	}

	ContentValues mValues;

	public AlarmView(Context context, final OnDeleteListener listener) {
		super(context);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDelete(mValues);
			}
		});
	}

	/**
	 * @param eventAlarm true for an event (or event template) alarm, false for a task alarm
	 * @param baseDate the date a task alarm's relative offset counts from
	 */
	public void setAlarm(boolean eventAlarm, long baseDate, ContentValues cv, boolean templateEdit) {
		mValues = cv;
		mLabel.setText(formatAlarm(getContext(), eventAlarm, baseDate, cv, templateEdit));
	}

	/** Minutes before the start: "minutes", or "relative" seconds for templates and relative task alarms. */
	static int getOffsetMinutes(ContentValues cv, boolean templateEdit) {
		if (!templateEdit && cv.containsKey("minutes") && cv.get("minutes") != null)
			return cv.getAsInteger("minutes");
		final Long relative = cv.getAsLong("relative");
		return relative == null ? 0 : (int) (relative / 60);
	}

	static CharSequence formatOffset(Context context, int minutes) {
		if (minutes <= 0)
			return context.getString(R.string.picker_alarm_at_start);

		final StringBuilder sb = new StringBuilder();
		final int days = minutes / (24 * 60);
		final int hours = (minutes / 60) % 24;
		final int mins = minutes % 60;
		if (days != 0)
			sb.append(UtilsDate.formatIntervalDays(context, days));
		if (hours != 0) {
			if (sb.length() != 0)
				sb.append(' ');
			sb.append(UtilsDate.formatIntervalHours(context, hours));
		}
		if (mins != 0) {
			if (sb.length() != 0)
				sb.append(' ');
			sb.append(UtilsDate.formatIntervalMinutes(context, mins));
		}
		return context.getString(R.string.picker_alarm_before_template, sb.toString());
	}

	static CharSequence formatAlarm(Context context, boolean eventAlarm, long baseDate, ContentValues cv, boolean templateEdit) {
		if (eventAlarm)
			return formatOffset(context, getOffsetMinutes(cv, templateEdit));

		final Long date = cv.getAsLong("date");
		if (date != null && date != 0)
			return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

		final CharSequence offset = formatOffset(context, getOffsetMinutes(cv, true));
		if (baseDate == 0)
			return offset;
		return offset + " (" + DateUtils.formatDateTime(context, baseDate - getOffsetMinutes(cv, true) * 60000L,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) + ")";
	}
}

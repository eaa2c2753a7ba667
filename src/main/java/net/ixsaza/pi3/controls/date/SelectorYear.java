package net.ixsaza.pi3.controls.date;

import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Year selector: a list of years beside a grid of the twelve months, split by a draggable divider
 * whose ratio is kept per orientation. Picking a year or a month keeps the rest of the date (the
 * day of the month is cut to the length of the new month) and hands the new day to the
 * activity's dayChanged.
 */
public class SelectorYear extends FlexibleDividerViewGroup {

	public static final float MIN_RATIO_P = 0.3f;
	public static final float MIN_RATIO_L = 0.3f;

	/** Years offered before and after the current one. */
	static final int YEARS_AROUND = 100;

	DateTimeSelectionActivity mParent;
	ThemePrefs mTheme;
	ListView mYears;
	GridView mMonths;
	YearAdapter mYearAdapter;
	MonthAdapter mMonthAdapter;
	Time mTime = new Time();
	int mFirstYear;

	public SelectorYear(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		mTheme = ThemePrefs.getInstance(parent);

		final Time now = new Time();
		now.setToNow();
		mFirstYear = now.year - YEARS_AROUND;
		mTime.setJulianDay(parent.getCurrentDay());

		mYears = new ListView(parent);
		mYears.setCacheColorHint(0);
		mYears.setDivider(null);
		mYears.setDividerHeight(0);
		mYearAdapter = new YearAdapter();
		mYears.setAdapter(mYearAdapter);
		mYears.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				pick(mFirstYear + position, mTime.month);
			}
		});

		mMonths = new GridView(parent);
		mMonths.setNumColumns(3);
		mMonths.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mMonths.setCacheColorHint(0);
		mMonthAdapter = new MonthAdapter();
		mMonths.setAdapter(mMonthAdapter);
		mMonths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
				pick(mTime.year, position);
			}
		});

		final boolean isLandscape = Utils.isLandscape(parent);
		init(
				new View[] { mYears, mMonths },
				isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM,
				mParent.getRatioPrefs().getFloat(isLandscape ? "appDsYearRatioL" : "appDsYearRatioP"),
				isLandscape ? MIN_RATIO_L : MIN_RATIO_P,
				1.0f);
	}

	@Override
	protected void trackingFinished() {
		mParent.getRatioPrefs().setFloat(
				Utils.isLandscape(getContext()) ? "appDsYearRatioL" : "appDsYearRatioP",
				getRatio());
	}

	/** Shows the year and month of the day, without telling the activity. */
	public void setDay(int day) {
		mTime.setJulianDay(day);
		mYearAdapter.notifyDataSetChanged();
		mMonthAdapter.notifyDataSetChanged();
		mYears.setSelection(Math.max(0, mTime.year - mFirstYear - 2));
	}

	/** The day of the current date moved to the year and month, cut to the month's length. */
	static int moveTo(Time from, int year, int month) {
		final Time t = new Time();
		t.set(1, month, year);
		t.normalize(true);
		t.monthDay = Math.min(from.monthDay, t.getActualMaximum(Time.MONTH_DAY));
		final long millis = t.normalize(true);
		return Time.getJulianDay(millis, t.gmtoff);
	}

	void pick(int year, int month) {
		final int day = moveTo(mTime, year, month);
		setDay(day);
		mParent.dayChanged(day);
	}

	TextView itemView(View convertView, CharSequence text, boolean selected) {
		final TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		final int pad = Utils.scale(getContext(), 10);
		view.setPadding(pad, pad, pad, pad);
		view.setText(text);
		view.setTextColor(mTheme.getColor(4));
		view.setBackgroundColor(selected ? mTheme.getColor(8) : 0);
		return view;
	}

	class YearAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return YEARS_AROUND * 2 + 1;
		}

		@Override
		public Object getItem(int position) {
			return Integer.valueOf(mFirstYear + position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int year = mFirstYear + position;
			return itemView(convertView, String.valueOf(year), year == mTime.year);
		}
	}

	class MonthAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 12;
		}

		@Override
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return itemView(convertView, new DateFormatSymbols().getShortMonths()[position],
					position == mTime.month);
		}
	}
}

/*
 * An activity that splits the screen with a FlexibleDividerViewGroup. One side holds the end
 * controls and the other a calendar preview of the occurrences. The divider ratio is kept in
 * RatioPrefs under a key per orientation. init reads "rule", "date" and "cookie", from the intent
 * on first creation or from saved state in onRestoreInstanceState. Each control change ends in
 * endChanged, which writes COUNT or UNTIL into mRRule and passes the rule to the DataLoaderRecur
 * behind the preview. The programmatic check() calls run under mUpdating, so endChanged runs once
 * per change.
 */
package net.ixsaza.pi3.controls.rrule;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.calendar.DataLoaderEvents;
import net.ixsaza.pi3.mainview.calendar.DataLoaderRecur;
import net.ixsaza.pi3.mainview.calendar.IDataLoader;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;

/**
 * Edits the end of a recurrence rule ("rule", based on "date"): never, after a number of
 * occurrences (COUNT) or on a last day (UNTIL), beside a preview of the occurrences. Done returns
 * the whole rule with the new end plus any cookie. A missing rule has no end to edit and comes
 * back as it was.
 */
public class RRuleEndConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker {
	/**
	 * Smallest divider ratios, passed to mRoot.init for portrait (P) and landscape (L).
	 */
	public static final float MIN_RATIO_P = 0.4f;
	public static final float MIN_RATIO_L = 0.6f;

	/**
	 * These are the ids of the three end buttons, so check() and getCheckedRadioButtonId() use
	 * them directly.
	 */
	static final int END_NEVER = 1;
	static final int END_COUNT = 2;
	static final int END_UNTIL = 3;

	/** Request code of the date picker for the last day. */
	static final int REQUEST_UNTIL = 1;

	FlexibleDividerViewGroup mRoot;
	CalendarListView mPreview;
	DataLoaderRecur mPreviewLoader;
	RadioGroup mEndGroup;
	TextView mCountLabel;
	TextView mUntilButton;

	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;

	String mCookie;
	RRule mRRule;
	long mBaseDate;
	/**
	 * Shown and used when the rule has no COUNT.
	 */
	int mCount = 10;
	/** The last day as a local midnight. */
	long mUntil;
	boolean mUpdating;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);

		// Each drag of the divider saves its ratio under the key for the current orientation,
		// which onCreate reads back.
		mRoot = new FlexibleDividerViewGroup(this) {
			@Override
			protected void trackingFinished() {
				mRatioPrefs.setFloat(Utils.isLandscape(getContext()) ? "appRecEndRatioL" : "appRecEndRatioP", getRatio());
			}
		};
		mContainer.addView(mRoot);

		final boolean isLandscape = Utils.isLandscape(this);

		final ScrollView scroll = new ScrollView(this);
		final LinearLayout controls = new LinearLayout(this);
		controls.setOrientation(LinearLayout.VERTICAL);
		final int pad = Utils.scale(this, 8);
		controls.setPadding(pad, pad, pad, pad);
		scroll.addView(controls);

		mEndGroup = new RadioGroup(this);
		mEndGroup.setOrientation(RadioGroup.VERTICAL);
		mEndGroup.addView(radio(END_NEVER, R.string.label_never));
		mEndGroup.addView(radio(END_COUNT, R.string.picker_rec_end_count));
		mEndGroup.addView(radio(END_UNTIL, R.string.picker_rec_end_until));
		mEndGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!mUpdating)
					endChanged();
			}
		});
		controls.addView(mEndGroup);

		final LinearLayout countRow = new LinearLayout(this);
		countRow.setOrientation(LinearLayout.HORIZONTAL);
		countRow.setGravity(Gravity.CENTER_VERTICAL);
		countRow.addView(stepButton("\u2212", -1));
		mCountLabel = text("");
		mCountLabel.setGravity(Gravity.CENTER);
		mCountLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		countRow.addView(mCountLabel);
		countRow.addView(stepButton("+", 1));
		controls.addView(countRow);

		mUntilButton = text("");
		mUntilButton.setGravity(Gravity.CENTER);
		mUntilButton.setPadding(pad, pad * 2, pad, pad * 2);
		mUntilButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(RRuleEndConfigureActivity.this, DateTimeSelectionActivity.class);
				intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_PICKER);
				intent.putExtra("date1", mUntil);
				startActivityForResult(intent, REQUEST_UNTIL);
			}
		});
		controls.addView(mUntilButton);

		mPreviewLoader = new DataLoaderRecur();
		// The preview combines an events loader and mPreviewLoader. Tapping a day is overridden to
		// do nothing.
		mPreview = new CalendarListView(this, this, false, new IDataLoader[] { new DataLoaderEvents(3, new long[0]), mPreviewLoader }) {
			@Override
			public void onDayTapped(int julianDay) {
			}
		};
		mPreview.getBoxLines().set(isLandscape, !isLandscape, false, false);

		// The controls come first: on the left in landscape, on top in portrait.
		mRoot.init(
				new View[] { scroll, mPreview },
				isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				mRatioPrefs.getFloat(isLandscape ? "appRecEndRatioL" : "appRecEndRatioP"),
				isLandscape ? MIN_RATIO_L : MIN_RATIO_P,
				1.0f);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				if (mCookie != null)
					data.putExtra("cookie", mCookie);
				data.putExtra("rule", UtilsRRule.rruleToString(mRRule));
				setResult(RESULT_OK, data);
				finish();
			}
		}));

		// On re-creation, onRestoreInstanceState runs init from the saved bundle instead.
		if (savedInstanceState == null)
			init(getIntent().getExtras());

		mActionBar.hideMenu();
	}

	private RadioButton radio(int id, int label) {
		final RadioButton button = new RadioButton(this);
		button.setId(id);
		button.setText(label);
		button.setTextColor(mTheme.getColor(4));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		return button;
	}

	private TextView text(CharSequence value) {
		final TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setTextColor(mTheme.getColor(4));
		return view;
	}

	private TextView stepButton(String label, final int step) {
		final TextView button = text(label);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		button.setMinWidth(Utils.scale(this, 48));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is at least 1 with no upper bound. Stepping also selects END_COUNT.
				// That check() runs under mUpdating, so endChanged is called only once, by the
				// line after it.
				mCount = Math.max(1, mCount + step);
				mUpdating = true;
				mEndGroup.check(END_COUNT);
				mUpdating = false;
				endChanged();
			}
		});
		return button;
	}

	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");

		mRRule = UtilsRRule.stringToRRule(bundle.getString("rule"));
		mBaseDate = bundle.getLong("date");

		// the last day defaults to a month after the base date
		mUntil = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(mBaseDate) + 30);

		int end = END_NEVER;
		// If a rule has both a COUNT and an UNTIL, the COUNT wins.
		if (mRRule != null && mRRule.getCount() > 0) {
			mCount = mRRule.getCount();
			end = END_COUNT;
		} else if (mRRule != null && mRRule.getUntil() != null) {
			final DateValue until = mRRule.getUntil();
			final Time t = new Time();
			// DateValue months run from 1 and Time months from 0. normalize(true) gives the millis
			// of that day at local midnight.
			t.set(until.day(), until.month() - 1, until.year());
			mUntil = t.normalize(true);
			end = END_UNTIL;
		}

		mUpdating = true;
		mEndGroup.check(end);
		mUpdating = false;
		// Without a rule the end choices are disabled, matching endChanged, which then changes
		// nothing.
		mEndGroup.setEnabled(mRRule != null);
		for (int i = 0; i < mEndGroup.getChildCount(); i++)
			mEndGroup.getChildAt(i).setEnabled(mRRule != null);

		updateLabels();
		mPreviewLoader.setRRule(mBaseDate, mRRule);
	}

	private void updateLabels() {
		mCountLabel.setText(getString(R.string.picker_rec_count_template, mCount));
		mUntilButton.setText(DateUtils.formatDateTime(this, mUntil,
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
	}

	/** Puts the chosen end into the rule and shows it. */
	void endChanged() {
		// The labels update even without a rule, so the count and date stay visible.
		updateLabels();
		if (mRRule == null)
			return;

		final int end = mEndGroup.getCheckedRadioButtonId();
		// A COUNT of 0 and a null UNTIL both mean "no such end". Each choice clears the other's
		// part, so the rule never has both.
		mRRule.setCount(end == END_COUNT ? mCount : 0);
		if (end == END_UNTIL) {
			final Time t = new Time();
			t.set(mUntil);
			// Only the date is written. Time.month + 1 brings the month back to DateValue's
			// 1-based form.
			mRRule.setUntil(new DateValueImpl(t.year, t.month + 1, t.monthDay));
		} else
			mRRule.setUntil(null);

		mPreviewLoader.setRRule(mBaseDate, mRRule);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns its date under "date1". If the extra is missing, the old last day
		// stays.
		if (requestCode == REQUEST_UNTIL && resultCode == RESULT_OK && data != null) {
			mUntil = data.getLongExtra("date1", mUntil);
			mUpdating = true;
			mEndGroup.check(END_UNTIL);
			mUpdating = false;
			endChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int getCurrentDay() {
		// The preview takes today as the current Julian day.
		return UtilsDate.getTodayJulianDay();
	}

	@Override
	public void setCurrentMonthYear(int month, int year) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The bundle holds the same keys as the intent extras, written by onSaveInstanceState.
		// Anything not in the rule comes back at its default: the count returns to 10, and the
		// last day to 30 days after the base date.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putLong("date", mBaseDate);
		outState.putString("rule", UtilsRRule.rruleToString(mRRule));
		super.onSaveInstanceState(outState);
	}
}

/*
 * Runs a full-screen editor for one or two date/time values, where the start-up bundle's "mode"
 * picks one DateControls implementation that draws the editable fields, and a VirtualRadioGroup
 * tracks which field is selected. Below the fields, four selector views (year, month/day, time,
 * timezone) share one container, and updateControls shows only the one that matches the selected
 * field and loads it with that field's day, time and zone. dayChanged, timeChanged and
 * timezoneChanged write selector edits into the selected field. pullChanges must run before the
 * selection moves, before saving and before finishing, so that time input still held in the time
 * selector is kept. Done returns the controls' saved state, the "mode" and any "cookie" as the
 * activity result.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.VirtualRadioGroup;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class DateTimeSelectionActivity extends ActionBarFrameActivity implements
		VirtualRadioGroup.SelectionListener, CurrentDayTracker {
	/**
	 * Values of the "mode" extra; init maps each one to a DateControls implementation, and the
	 * value is echoed back in the result bundle.
	 */
	public static final int MODE_EVENT_EDIT = 0;
	public static final int MODE_TASK_EDIT = 1;
	public static final int MODE_EVENT_MOVE = 2;
	public static final int MODE_DATE_TIME_PICKER = 3;
	public static final int MODE_DATE_PICKER = 4;
	public static final int MODE_EVENT_TEMPLATE_EDIT = 5;
	public static final int MODE_NOTE_EDIT = 6;
	public static final int MODE_DATE_TIME_RANGE = 7;
	public static final int MODE_DATE_RANGE = 8;

	DateControls mDateControls;
	VirtualRadioGroup mGroup;
	int mJdToday;

	ActionBarEx.BarButton mBtnCancel;
	ActionBarEx.BarButton mBtnFinish;

	LinearLayout mRoot;

	FrameLayout mSelectorContainer;
	SelectorYear mSelectorYear;
	SelectorDate mSelectorDate;
	SelectorTime mSelectorTime;
	SelectorTz mSelectorTz;

	Prefs mPrefs;
	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;

	ModelLoader mModelLoader;
	boolean mIs24;
	int mMode;
	BaseModel mModel;
	String mCookie;
	/**
	 * When true, updateControls uses -1 as the selection, which matches no field id, so all four
	 * selectors are hidden.
	 */
	boolean mHideSelectors;

	public Prefs getPrefs() {
		return mPrefs;
	}

	public RatioPrefs getRatioPrefs() {
		return mRatioPrefs;
	}

	public void setHideSelectors(boolean hide) {
		mHideSelectors = hide;
		updateControls(false);
	}

	public ModelLoader getLoader() {
		return mModelLoader;
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Ids here match those registered in initMenu. The three date shortcuts only compute
		// newDay, which is applied to the selected field after the switch; the other ids act
		// directly and leave newDay at 0, so nothing is applied for them.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(final int id) {
				int newDay = 0;

				switch (id) {
				case 9000: { // Set Today
					newDay = UtilsDate.getTodayJulianDay();
					break;
				}
				case 9001: { // Set Tomorrow
					newDay = UtilsDate.getTodayJulianDay() + 1;
					break;
				}
				case 9002: { // Set next monday
					// Starting from tomorrow and stepping until julianDayToWeekday gives 1 means
					// the result is never today: it lies 1 to 7 days ahead.
					newDay = UtilsDate.getTodayJulianDay() + 1;

					while (UtilsDate
							.julianDayToWeekday(newDay) != 1) {
						newDay++;
					}
					break;
				}
				case 5000: { // Store current values as defaults
					// Commits any pending time input first, so the stored defaults include a time
					// typed but not yet pulled from the time selector.
					pullChanges();

					if (mDateControls instanceof DateControlsTask) {
						((DateControlsTask) mDateControls).setDefault();
						Utils.showOkDialog(DateTimeSelectionActivity.this,
								R.string.title_defaults_set,
								getString(R.string.message_task_defaults_set)
										+ "\n\n"
										+ Prefs
												.getInstance(
														DateTimeSelectionActivity.this)
												.getTaskDefaultDateDesc());
					} else if (mDateControls instanceof DateControlsEvent) {
						((DateControlsEvent) mDateControls).setDefault();
						Utils.showOkDialog(DateTimeSelectionActivity.this,
								R.string.title_defaults_set,
								getString(R.string.message_event_defaults_set)
										+ "\n\n"
										+ Prefs
												.getInstance(
														DateTimeSelectionActivity.this)
												.getEventDefaultDateDesc());
					}

					break;
				}
				case 8700: { // Show/hide timezone fields
					// Flips the stored preference, then refreshes the event controls so the
					// timezone fields appear or disappear.
					final boolean value = !mPrefs
							.getBoolean("appShowTimezoneEdit");
					mPrefs.setBoolean("appShowTimezoneEdit", value);

					if (mDateControls instanceof DateControlsEvent) {
						((DateControlsEvent) mDateControls).updateShowTz();
					}

					// When the fields are hidden, a selected timezone field would have nothing
					// left on screen to edit, so selection moves to the month/day field of the
					// same value and the selectors are switched to match.
					if (!value) {
						if (mGroup.getCheckedControl() == DateControls.ID_TZ_1) {
							mGroup.checkControl(DateControls.ID_MONTHDAY_1);
						} else if (mGroup.getCheckedControl() == DateControls.ID_TZ_2) {
							mGroup.checkControl(DateControls.ID_MONTHDAY_2);
						}

						updateControls(false);
					}

					// Rebuilt so that the menu label shows the new show/hide state.
					initMenu();

					break;
				}
				case 8701: { // Toggle floating dates setting
					mPrefs.setBoolean("shiftDueDate",
							!mPrefs.getBoolean("shiftDueDate"));
					initMenu();
					break;
				}
				}

				// A day of 0 means no date shortcut was chosen.
				if (newDay != 0) {
					mDateControls.setDay(mGroup.getCheckedControl(), newDay);
					updateControls(false);
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen is built in init only on a fresh start; after a restart,
		// onRestoreInstanceState calls init with the saved bundle instead.
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		mIs24 = DateFormat.is24HourFormat(this);
		mJdToday = UtilsDate.getTodayJulianDay();
		mModelLoader = new ModelLoader(this);

		mGroup = new VirtualRadioGroup(this);

		mRoot = new LinearLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(mRoot);

		mBtnCancel = mActionBar.getTextButton(true, R.string.button_cancel,
				R.drawable.btn_cancel, new View.OnClickListener() {
					public void onClick(View v) {
						// Cancel returns no data.
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		mBtnFinish = mActionBar.getTextButton(true, R.string.button_done,
				R.drawable.btn_finish, new View.OnClickListener() {
					public void onClick(View v) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						// Pending time input is pulled into the controls before they write their
						// state, so the result holds the latest typed time.
						pullChanges();
						mDateControls.saveState(bundle);

						// Records the current timezone in the timezone selector's recent list.
						mSelectorTz.addToRecents();

						if (mCookie != null) {
							bundle.putString("cookie", mCookie);
						}

						bundle.putInt("mode", mMode);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				});

		mActionBar.addButton(mBtnCancel);
		mActionBar.addButton(mBtnFinish);

		if (savedInstanceState == null) {
			init(getIntent().getExtras());
			
			if (mMode == MODE_TASK_EDIT) {
				Utils.showHelp(this, getPopupWrapper(), R.string.label_default_task_date_help, "helpDefaultTaskTime");
			} else if (mMode == MODE_EVENT_EDIT) {
				Utils.showHelp(this, getPopupWrapper(), R.string.label_default_event_duration_help, "helpDefaultEventDuration");
			}
		}
	}

	/**
	 * Reads the same keys that onSaveInstanceState writes: "cookie", "mode", "model" and
	 * "selected", and passes the bundle on so the controls can read their own values.
	 */
	private void init(final Bundle bundle) {
		if (bundle.containsKey("cookie")) {
			mCookie = bundle.getString("cookie");
		}

		mMode = bundle.getInt("mode");
		mModel = (BaseModel) bundle.getParcelable("model");

		switch (mMode) {
		case MODE_EVENT_EDIT: {
			mDateControls = new DateControlsEvent(this, bundle);
			break;
		}
		case MODE_TASK_EDIT: {
			mDateControls = new DateControlsTask(this, bundle);
			break;
		}
		case MODE_EVENT_MOVE: {
			mDateControls = new DateControlsMove(this, bundle);
			break;
		}
		case MODE_DATE_TIME_PICKER: {
			mDateControls = new DateControlsDateTimePicker(this, bundle);
			break;
		}
		case MODE_DATE_PICKER: {
			mDateControls = new DateControlsDatePicker(this, bundle);
			break;
		}
		case MODE_EVENT_TEMPLATE_EDIT: {
			mDateControls = new DateControlsEventTemplate(this, bundle);
			break;
		}
		case MODE_NOTE_EDIT: {
			mDateControls = new DateControlsNote(this, bundle);
			break;
		}
		case MODE_DATE_TIME_RANGE: {
			mDateControls = new DateControlsDateTimeRange(this, bundle);
			break;
		}
		case MODE_DATE_RANGE: {
			// In date range mode, Cancel and Done are replaced by a back icon that cancels and a
			// title button built from the cookie, so this mode needs a "cookie" that parses as an
			// integer, or Integer.valueOf throws.
			mActionBar.removeButton(mBtnCancel);
			mActionBar.removeButton(mBtnFinish);

			mActionBar.replaceMenu(mBtnFinish);
			mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			mActionBar.addTitleButton(Integer.valueOf(mCookie));

			mDateControls = new DateControlsDateRange(this, bundle);
			break;
		}
		}

		((View) mDateControls).setLayoutParams(Utils.fillLineLayout());

		final FrameLayout frame = new FrameLayout(this);
		// On tablets the controls get side padding scaled from 120 in landscape or 30 in portrait.
		if (Utils.isTablet(this)) {
			final int margin = Utils.scale(this, Utils.isLandscape(this) ? 120.0f : 30.0f);
			frame.setPadding(margin, 0, margin, 0);
		}

		frame.addView((View) mDateControls);
		mRoot.addView(frame);

		mRoot.addView(Utils.getSeparatorView(this, mTheme.getColor(3), 1));

		mSelectorContainer = new FrameLayout(this);
		mSelectorContainer.setLayoutParams(Utils.fillLayout());
		mRoot.addView(mSelectorContainer);

		// All four selectors are stacked in one FrameLayout; the field ids that make each one
		// visible do not overlap, so updateControls shows at most one.
		mSelectorYear = new SelectorYear(this);
		mSelectorContainer.addView(mSelectorYear);

		mSelectorDate = new SelectorDate(this);
		mSelectorContainer.addView(mSelectorDate);

		mSelectorTime = new SelectorTime(this);
		mSelectorContainer.addView(mSelectorTime);

		mSelectorTz = new SelectorTz(this);
		mSelectorContainer.addView(mSelectorTz);

		// The controls pick their first field, then a saved "selected" id overrides it;
		// updateControls runs last, because it needs both the selectors and a selection.
		mDateControls.selectFirstField();
		mDateControls.updateFloatModel();

		initMenu();

		if (bundle.containsKey("selected")) {
			mGroup.checkControl(bundle.getInt("selected"));
		}

		updateControls(false);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// getNumber maps the key to its digit character; digits go to the time selector only while
		// it is shown, and super still runs so normal key handling continues.
		final char ch = (char) event.getNumber();

		if (ch >= '0' && ch <= '9') {
			if (mSelectorTime.getVisibility() == View.VISIBLE) {
				mSelectorTime.consumeNumber(ch);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initMenu() {
		// Titles and ids are matched by index, so each title added needs exactly one id added with
		// it.
		final ArrayList<CharSequence> titles = new ArrayList<>();
		final ArrayList<Integer> ids = new ArrayList<>();

		titles.add(getText(R.string.menu_set_today));
		ids.add(Integer.valueOf(9000));
		titles.add(getText(R.string.menu_set_tomorrow));
		ids.add(Integer.valueOf(9001));
		titles.add(getText(R.string.menu_set_next_monday));
		ids.add(Integer.valueOf(9002));

		// The set-defaults entry is offered only in the two modes whose controls have a setDefault
		// handled by the menu listener.
		if (mMode == MODE_TASK_EDIT || mMode == MODE_EVENT_EDIT) {
			titles.add(null);
			ids.add(Integer.valueOf(0));
			titles.add(getText(R.string.menu_set_default));
			ids.add(Integer.valueOf(5000));
		}

		if (mDateControls.hasTzEditor()) {
			// Labels reflect the current preference, which is why the toggles call initMenu again
			// after changing it.
			titles.add(getText(mPrefs.getBoolean("appShowTimezoneEdit")
					? R.string.menu_hide_timezone
					: R.string.menu_show_timezone));
			ids.add(Integer.valueOf(8700));
		}

		if (mMode == MODE_TASK_EDIT) {
			titles.add(getText(Prefs.getInstance(this).getBoolean("shiftDueDate")
					? R.string.menu_floating_due_date_on
					: R.string.menu_floating_due_date_off));
			ids.add(Integer.valueOf(8701));
		}

		mActionBar.setMenu(titles, ids);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loader's background thread runs only while the activity is resumed; SelectorDate
		// loads day models through it.
		mModelLoader.startBackgroundThread();
	}

	@Override
	public void onPause() {
		super.onPause();
		mModelLoader.stopBackgroundThread();
	}

	@Override
	public int getCurrentDay() {
		// Computed on each call, so a screen left open past midnight reports the new day.
		return UtilsDate.getTodayJulianDay();
	}

	@Override
	public void setCurrentMonthYear(final int month, final int year) {
		// nothing
	}

	public void dayChanged(final int newDay) {
		mDateControls.setDay(mGroup.getCheckedControl(), newDay);
	}

	public void timeChanged(final int newTime) {
		mDateControls.setTime(mGroup.getCheckedControl(), newTime);
	}

	public void timezoneChanged(final String newTz) {
		mDateControls.setTz(mGroup.getCheckedControl(), newTz);
	}

	/**
	 * Commits pending time input into the field that is losing selection, before radioSelected
	 * switches the selectors.
	 */
	@Override
	public void beforeRadioSelected() {
		pullChanges();
	}

	@Override
	public void radioSelected(final int controlId) {
		updateControls(true);
	}

	/**
	 * Only a visible time selector can hold pending input, so a hidden one is skipped.
	 */
	public void pullChanges() {
		if (mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.pullChanges();
		}
	}

	public void updateControls(final boolean force) {
		// Returns early until init has built the selectors.
		if (mSelectorYear == null) { // selectors not created yet
			return;
		}

		final int sel = mHideSelectors ? -1 : mGroup.getCheckedControl();
		mSelectorYear.setVisibility(
				(sel == DateControls.ID_YEAR_1 || sel == DateControls.ID_YEAR_2) ? View.VISIBLE : View.GONE);
		mSelectorDate.setVisibility((sel == DateControls.ID_NONE_1
				|| sel == DateControls.ID_NONE_2 || sel == DateControls.ID_MONTHDAY_1
				|| sel == DateControls.ID_MONTHDAY_2) ? View.VISIBLE : View.GONE);
		mSelectorTime.setVisibility(
				(sel == DateControls.ID_TIME_1
						|| sel == DateControls.ID_TIME_2) ? View.VISIBLE
						: View.GONE);
		mSelectorTz.setVisibility((sel == DateControls.ID_TZ_1
				|| sel == DateControls.ID_TZ_2) ? View.VISIBLE
				: View.GONE);

		// A field with no day (0) opens its selectors on today.
		int day = mDateControls.getDay(sel);
		if (day == 0) {
			day = UtilsDate.getTodayJulianDay();
		}

		if (mSelectorYear.getVisibility() == View.VISIBLE) {
			mSelectorYear.setDay(day);
		}

		if (mSelectorDate.getVisibility() == View.VISIBLE) {
			mSelectorDate.setDay(day);
		}

		if (mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.setDayTime(day,
					mDateControls.getTime(sel));
		}

		// The timezone selector is always given the current zone and date, even when hidden.
		final String tz = mDateControls.getTz(sel);
		mSelectorTz.setTz(tz, UtilsDate.julianDayToDate(day));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		// build the screen from the saved state before the views restore their own state
		init(inState);
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Pending time input is committed first, so the saved state holds the latest typed time.
		pullChanges();

		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}

		outState.putInt("mode", mMode);
		outState.putInt("selected", mGroup.getCheckedControl());

		// The model is saved only as a ModelInstance or ModelTask; any other model type is not
		// written, and init then reads no "model".
		if (mModel instanceof ModelInstance) {
			outState.putParcelable("model", (ModelInstance) mModel);
		} else if (mModel instanceof ModelTask) {
			outState.putParcelable("model", (ModelTask) mModel);
		}

		mDateControls.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Field ids come in two sets, one per value (1 for the first, 2 for the second), and IDS_1 and
	 * IDS_2 group them. Every getter and setter takes the selected id; updateControls passes -1
	 * while selectors are hidden.
	 */
	public interface DateControls {
		int ID_MONTHDAY_1 = 1;
		int ID_YEAR_1 = 2;
		int ID_TIME_1 = 3;
		int ID_NONE_1 = 10;
		int ID_TZ_1 = 15;

		int ID_MONTHDAY_2 = 4;
		int ID_YEAR_2 = 5;
		int ID_TIME_2 = 6;
		int ID_NONE_2 = 11;
		int ID_TZ_2 = 16;

		int[] IDS_1 = { ID_MONTHDAY_1, ID_YEAR_1, ID_TIME_1, ID_NONE_1,
				ID_TZ_1 };
		int[] IDS_2 = { ID_MONTHDAY_2, ID_YEAR_2, ID_TIME_2, ID_NONE_2,
				ID_TZ_2 };

		int getTime(int which);

		void setTime(int which, int time);

		int getDay(int which);

		void setDay(int which, int day);

		String getTz(int which);

		void setTz(int which, String tz);

		void selectFirstField();

		void updateFloatModel();

		boolean hasTzEditor();

		void saveState(Bundle bundle);
	}
}

/*
 * Lets the user build a list of alarm value sets and returns that list as the activity result. The
 * list view's adapter shows one row per alarm plus a trailing add row. In event mode a tap selects
 * an alarm, and updateEditor shows either the minute pickers or the preset list for it. In task
 * mode a tap launches the date and time selector, and onActivityResult writes the picked moment
 * back. Every edit changes the value sets in place and then refreshes the adapter.
 * onSaveInstanceState stores the fields under the same keys the launch intent uses, so init reads
 * either source alike.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Edits the alarms passed in "list" and returns them on Done, echoing any "cookie".
 * <p>
 * Mode 1 (events): each alarm is an offset before the start, "minutes" with "method", or
 * "relative" seconds for a template ("templateEdit"). The selected alarm is edited below the list,
 * with the day/hour/minute pickers when pref "appAlarmManualMode" is on, else with a list of
 * common offsets; the menu switches between the two.
 * <p>
 * Mode 2 (tasks): each alarm is a moment ("date"), picked with the date and time selector; "date"
 * (the task's date) is where a new alarm starts.
 */
public class AlarmConfigureActivity extends ActionBarFrameActivity implements AlarmView.OnDeleteListener,
		CurrentEventAlarmView.MinutesChangeListener {
	public static final int MODE_EVENT = 1;
	public static final int MODE_TASK = 2;

	/** Request code of the date and time selector for task alarms. */
	static final int REQUEST_DATE = 1;

	/**
	 * Id of the only menu item, which prepareMenuListener checks for.
	 */
	static final int MENU_MANUAL_MODE = 8800;

	/** Offsets offered when the pickers are off, in minutes. */
	static final int[] PRESETS = { 0, 5, 10, 15, 30, 60, 120, 24 * 60, 2 * 24 * 60, 7 * 24 * 60 };

	/** The offset of a new event alarm, in minutes. */
	static final int DEFAULT_MINUTES = 15;

	Prefs mPrefs;
	ThemePrefs mTheme;

	int mMode;
	boolean mTemplateEdit;
	/**
	 * From "date". Task rows show their moment relative to it, and a new task alarm starts at it
	 * when it lies in the future.
	 */
	long mBaseDate;
	String mCookie;
	/**
	 * The alarms are changed in place, and this same list is returned on Done.
	 */
	ArrayList<ContentValues> mAlarms;
	/**
	 * Index into mAlarms of the alarm edited below the list, or -1 for none; onDelete keeps it in
	 * range.
	 */
	int mSelected = -1;

	ListView mList;
	AlarmAdapter mAdapter;
	FrameLayout mEditorFrame;
	CurrentEventAlarmView mEditor;
	ListView mPresets;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				// Flips the pref, rebuilds the menu so its label names the other mode, then lets
				// updateEditor swap the pickers and presets.
				if (id == MENU_MANUAL_MODE) {
					mPrefs.setBoolean("appAlarmManualMode", !mPrefs.getBoolean("appAlarmManualMode"));
					initMenu();
					updateEditor();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);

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
				data.putParcelableArrayListExtra("list", mAlarms);
				if (mCookie != null)
					data.putExtra("cookie", mCookie);
				setResult(RESULT_OK, data);
				finish();
			}
		}));

		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(root);

		mList = new ListView(this);
		mList.setCacheColorHint(0);
		mList.setDivider(null);
		mList.setDividerHeight(0);
		mList.setSelector(mTheme.getButtonBg());
		// The list and the editor frame both get zero height and weight 1, so they split the
		// height equally.
		root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		mEditorFrame = new FrameLayout(this);
		root.addView(mEditorFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		init(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
	}

	private void init(Bundle bundle) {
		// The cookie is read only when present; otherwise it stays null and Done does not echo it.
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		mMode = bundle.getInt("mode", MODE_EVENT);
		mTemplateEdit = bundle.getBoolean("templateEdit");
		mBaseDate = bundle.getLong("date");
		mAlarms = bundle.getParcelableArrayList("list");
		if (mAlarms == null)
			mAlarms = new ArrayList<>();
		// A saved selection wins; otherwise the first alarm is selected, or -1 when the list is
		// empty.
		mSelected = bundle.getInt("selected", mAlarms.isEmpty() ? -1 : 0);

		mAdapter = new AlarmAdapter();
		mList.setAdapter(mAdapter);
		// The adapter also handles row clicks, so the add row and the alarm rows share one
		// listener.
		mList.setOnItemClickListener(mAdapter);

		mEditorFrame.removeAllViews();
		if (mMode == MODE_EVENT) {
			// The editor reports changes and deletes back through this activity as its
			// MinutesChangeListener.
			mEditor = new CurrentEventAlarmView(this, this, mTemplateEdit);
			mEditorFrame.addView(mEditor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));

			mPresets = new ListView(this);
			mPresets.setCacheColorHint(0);
			mPresets.setAdapter(new PresetAdapter());
			mPresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With no selection, a preset tap creates a new alarm, which addEventAlarm
					// then selects, instead of editing one.
					if (mSelected < 0)
						addEventAlarm(PRESETS[position]);
					else
						setMinutes(mAlarms.get(mSelected), PRESETS[position]);
					mAdapter.notifyDataSetChanged();
				}
			});
			// Editor and presets share the frame; updateEditor keeps at most one of them visible.
			mEditorFrame.addView(mPresets);
			initMenu();
		} else {
			// Task mode has no pickers to toggle, so it shows no menu.
			mActionBar.hideMenu();
		}

		updateEditor();
	}

	private void initMenu() {
		// The item is labelled with the mode it switches to: presets while the pickers are on,
		// pickers otherwise.
		mActionBar.setMenu(new int[] { mPrefs.getBoolean("appAlarmManualMode")
				? R.string.picker_alarm_presets : R.string.picker_alarm_manual }, new int[] { MENU_MANUAL_MODE });
	}

	/** Shows the pickers or the offsets for the selected event alarm. */
	void updateEditor() {
		if (mMode != MODE_EVENT)
			return;

		final boolean manual = mPrefs.getBoolean("appAlarmManualMode");
		// In manual mode with nothing selected, both views are hidden and the frame stays empty.
		mEditor.setVisibility(manual && mSelected >= 0 ? View.VISIBLE : View.GONE);
		mPresets.setVisibility(manual ? View.GONE : View.VISIBLE);
		if (mSelected >= 0)
			mEditor.setMinutes(getMinutes(mAlarms.get(mSelected)));
		mAdapter.notifyDataSetChanged();
	}

	int getMinutes(ContentValues cv) {
		// Reads "minutes", or "relative" seconds divided by 60 for templates. setMinutes writes
		// the same keys back.
		return AlarmView.getOffsetMinutes(cv, mTemplateEdit);
	}

	void setMinutes(ContentValues cv, int minutes) {
		// Templates store seconds: 15 minutes is stored as relative = 900.
		if (mTemplateEdit)
			cv.put("relative", minutes * 60);
		else
			cv.put("minutes", minutes);
	}

	void addEventAlarm(int minutes) {
		final ContentValues cv = new ContentValues();
		setMinutes(cv, minutes);
		// Only non-template alarms get a "method".
		if (!mTemplateEdit)
			cv.put("method", 1);
		mAlarms.add(cv);
		// The new alarm becomes the selection, so the pickers or presets now edit it.
		mSelected = mAlarms.size() - 1;
		updateEditor();
	}

	/** Opens the date and time selector for a task alarm; index -1 adds one. */
	void editTaskAlarm(int index) {
		long date;
		Long alarmDate = index >= 0 ? mAlarms.get(index).getAsLong("date") : null;
		// A stored nonzero date is reused. Otherwise the base date is used if it is still ahead,
		// else the next full hour. Example: at 10:20 UTC, dividing by 3600000 counts 10 hours into
		// the day, and adding 1 and multiplying back gives 11:00 UTC. The rounding is in UTC
		// hours, so in a zone with a half-hour offset the result lands on :30 local time.
		if (alarmDate != null && alarmDate != 0)
			date = alarmDate;
		else if (mBaseDate > System.currentTimeMillis())
			date = mBaseDate;
		else
			// the next full hour
			date = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;

		final Intent intent = new Intent(this, DateTimeSelectionActivity.class);
		intent.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_TIME_PICKER);
		intent.putExtra("date1", date);
		// The alarm index, or -1 for a new alarm, rides along as the cookie; onActivityResult
		// parses it back from the result.
		intent.putExtra("cookie", String.valueOf(index));
		startActivityForResult(intent, REQUEST_DATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DATE && resultCode == RESULT_OK && data != null) {
			final int index = Integer.parseInt(data.getStringExtra("cookie"));
			// An index inside the list updates that alarm; -1 or any out-of-range index adds a new
			// one.
			final ContentValues cv = index >= 0 && index < mAlarms.size() ? mAlarms.get(index) : new ContentValues();
			cv.put("date", data.getLongExtra("date1", 0));
			// Once a moment is picked, any earlier relative offset is zeroed.
			cv.put("relative", 0);
			if (index < 0 || index >= mAlarms.size())
				mAlarms.add(cv);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelete(ContentValues cv) {
		// indexOf compares by content through ContentValues.equals, so of two alarms with equal
		// values the first one is removed.
		final int index = mAlarms.indexOf(cv);
		if (index < 0)
			return;
		mAlarms.remove(index);
		// Keeps the same alarm selected where possible. Example with A, B, C and B selected (1):
		// deleting A moves the selection to 0, still B. Deleting B leaves 1, now C. With C
		// selected (2), deleting C moves it to 1.
		if (mSelected >= mAlarms.size() || index < mSelected)
			mSelected--;
		// A non-empty list always ends up with a selection after a delete.
		if (mSelected < 0 && !mAlarms.isEmpty())
			mSelected = 0;
		updateEditor();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMinutesChanged(CurrentEventAlarmView view) {
		// Picker changes are ignored while nothing is selected.
		if (mSelected >= 0) {
			setMinutes(mAlarms.get(mSelected), view.getMinutes());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDeleteCurrent(CurrentEventAlarmView view) {
		// Goes through onDelete so the selection is adjusted the same way as for a row's delete
		// button.
		if (mSelected >= 0)
			onDelete(mAlarms.get(mSelected));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The cookie is saved only when set, matching the containsKey check in init.
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putInt("mode", mMode);
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putLong("date", mBaseDate);
		outState.putParcelableArrayList("list", mAlarms);
		outState.putInt("selected", mSelected);
		super.onSaveInstanceState(outState);
	}

	// ----------------------------------------------------------------- formatting

	/** The event alarms, one per line; empty when there are none. */
	public static CharSequence formatEventAlarms(Context context, ArrayList<ContentValues> alarms, boolean templateEdit) {
		// A newline goes only between entries, and a null list gives an empty result.
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		if (alarms != null)
			for (ContentValues cv : alarms) {
				if (sb.length() != 0)
					sb.append("\n");
				sb.append(AlarmView.formatAlarm(context, true, 0, cv, templateEdit));
			}
		return sb;
	}

	/** The task alarms, one per line; empty when there are none. */
	public static CharSequence formatTaskAlarms(Context context, long baseDate, ArrayList<ContentValues> alarms) {
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		if (alarms != null)
			for (ContentValues cv : alarms) {
				if (sb.length() != 0)
					sb.append("\n");
				// The base date lets relative task alarms show their moment next to the offset.
				sb.append(AlarmView.formatAlarm(context, false, baseDate, cv, false));
			}
		return sb;
	}

	// ----------------------------------------------------------------- lists

	/** The alarms, then a row that adds one. */
	class AlarmAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			// One extra position for the add row.
			return mAlarms.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep the list from handing an AlarmView to the add row, or the
			// reverse; the cast below relies on this.
			return position < mAlarms.size() ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position < mAlarms.size() ? mAlarms.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= mAlarms.size()) {
				if (convertView == null) {
					final int padding = Utils.scale(AlarmConfigureActivity.this, 4.0f);
					final ImageView image = new ImageView(AlarmConfigureActivity.this);
					image.setImageDrawable(Utils.getColoredIcon(AlarmConfigureActivity.this, R.drawable.btn_plus, 5));
					image.setPadding(0, padding, 0, padding);
					convertView = image;
				}
				return convertView;
			}

			final AlarmView view = convertView == null ? new AlarmView(AlarmConfigureActivity.this, AlarmConfigureActivity.this)
					: (AlarmView) convertView;
			// Rebinds a recycled row to this alarm, which also retargets its delete button.
			view.setAlarm(mMode == MODE_EVENT, mBaseDate, mAlarms.get(position), mTemplateEdit);
			// Only event mode highlights the selection; 0 clears any highlight a recycled row
			// still carries.
			view.setBackgroundColor(mMode == MODE_EVENT && position == mSelected ? mTheme.getColor(8) : 0);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mMode == MODE_TASK) {
				// The add row passes -1 so the selector's result adds an alarm.
				editTaskAlarm(position < mAlarms.size() ? position : -1);
				return;
			}

			// A tap on an alarm only moves the selection, while the add row creates a 15-minute
			// alarm. Either way, updateEditor then refreshes the pickers and the highlight.
			if (position < mAlarms.size())
				mSelected = position;
			else
				addEventAlarm(DEFAULT_MINUTES);
			updateEditor();
		}
	}

	/** The common offsets of event alarms. */
	class PresetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return PRESETS.length;
		}

		@Override
		public Object getItem(int position) {
			return PRESETS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The instanceof check also covers a null convertView.
			final TextView view = convertView instanceof TextView ? (TextView) convertView
					: new TextView(AlarmConfigureActivity.this);
			final int pad = Utils.scale(AlarmConfigureActivity.this, 10);
			view.setPadding(pad, pad, pad, pad);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			view.setTextColor(mTheme.getColor(4));
			// Example: 120 gives 0 days, 2 hours and 0 minutes, so only the hours part fills the
			// before-template; 0 gives the at-start text.
			view.setText(AlarmView.formatOffset(AlarmConfigureActivity.this, PRESETS[position]));
			return view;
		}
	}
}

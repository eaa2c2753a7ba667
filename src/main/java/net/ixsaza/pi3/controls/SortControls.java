/*
 * Loads the stored order string for the mode into mEntries through parse and load, shows the
 * entries through SortAdapter and SortRow, and writes them back through save after every tap,
 * direction flip or drag. mEntries is the one shared state: rows bind to its Entry objects and
 * change them in place. save rebuilds the pref string from the checked entries in list order, then
 * refreshes the list and calls sortOrderUpdated on the activity. The mode must be 0, 1 or 2, since
 * it indexes PREF_KEYS and LABELS. The reset menu item writes the mode's default order and reloads
 * the rows from it.
 */
package net.ixsaza.pi3.controls;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;

/**
 * Full-screen panel that edits the sort order of tasks (mode 0), notes (1) or contacts (2). Every
 * field of the kind is listed: the ones in use, checked, in their order, then the others. A tap on
 * a row takes the field in or out, a tap on its direction flips it, and the handle at the right
 * drags it to another place. Each change is stored at once and the main view resorts.
 */
public class SortControls extends FrameLayout implements AdapterView.OnItemClickListener, DDListView.DropListener {
	/**
	 * Menu id that prepareMenu adds and itemSelected handles.
	 */
	static final int MENU_RESET = 2100;

	/**
	 * Pref key for each mode, in mode order, so PREF_KEYS[mMode] names the string that load reads
	 * and save writes.
	 */
	static final String[] PREF_KEYS = { Prefs.APP_TASK_SORT_ORDER, Prefs.APP_NOTE_SORT_ORDER,
			Prefs.APP_CONTACT_SORT_ORDER };

	/** Field labels by field index, per mode. */
	static final int[][] LABELS = {
		{ R.string.label_sort_title, R.string.label_sort_starred, R.string.label_sort_due_date,
			R.string.label_sort_importance, R.string.label_sort_completed, R.string.label_sort_dated,
			R.string.label_sort_overdue, R.string.label_sort_next_action, R.string.label_sort_start_date,
			R.string.label_sort_end_date, R.string.label_sort_has_time, R.string.label_sort_priority_letter,
			R.string.label_sort_priority_digit, R.string.label_sort_has_priority },
		{ R.string.label_sort_title, R.string.label_sort_starred, R.string.label_sort_created_date,
			R.string.label_sort_modified_date, R.string.label_sort_pin_date },
		{ R.string.label_sort_first_last, R.string.label_sort_last_first, R.string.label_sort_starred,
			R.string.label_sort_last_contacted },
	};

	/**
	 * One row: mField indexes LABELS[mMode] and is the field index the sort info classes take,
	 * mAsc is the direction, and mUsed decides whether save writes the field.
	 */
	static class Entry {
		int mField;
		boolean mAsc;
		boolean mUsed;

		Entry(int field, boolean asc, boolean used) {
			mField = field;
			mAsc = asc;
			mUsed = used;
		}
	}

	MainActivity mActivity;
	int mMode;
	ArrayList<Entry> mEntries = new ArrayList<Entry>();
	DDListView mList;
	SortAdapter mAdapter;
	ThemePrefs mTheme;

	public SortControls(MainActivity activity, int mode) {
		super(activity);
		mActivity = activity;
		mMode = mode;
		mTheme = ThemePrefs.getInstance(activity);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));

		// The drag zone is the rightmost 48 scaled pixels, the same width as each row's handle
		// column, so a touch on the handle starts a drag and a touch elsewhere stays a click.
		final int dragAreaSize = Utils.scale(activity, 48);
		mList = new DDListView(activity) {
			@Override
			public boolean isOnDragPosition(int x, int y) {
				return x > getMeasuredWidth() - dragAreaSize;
			}
		};
		mList.setFloatGravity(Gravity.TOP | Gravity.RIGHT);
		// A zero cache colour hint tells the list that its background is not a solid colour, so
		// scrolling does not paint over the themed background.
		mList.setCacheColorHint(0);
		mList.setSelector(mTheme.getButtonBg());
		mList.setDivider(null);
		mList.setDividerHeight(0);
		mList.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mList.setOnItemClickListener(this);
		mList.setDropListener(this);
		addView(mList);

		// mEntries is filled before the adapter is set, since the adapter reads it for its count
		// and rows.
		load(mActivity.getPrefs().getString(PREF_KEYS[mMode]));
		mAdapter = new SortAdapter();
		mList.setAdapter(mAdapter);

		initActionBar();
		Utils.showHelp(activity, activity.getPopupWrapper(), R.string.label_sort_controls_help,
				Prefs.HELP_SORT_CONTROLS);
	}

	private void initActionBar() {
		ActionBarEx actionBar = mActivity.getActionBarEx();
		actionBar.clear();
		actionBar.setCompactMode(true);
		actionBar.addIconButton(R.drawable.btn_prev, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes this panel through the popup container that wraps the
				// content view; when no container is found it does nothing.
				PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
				if (container != null)
					container.dismissFullScreenView();
			}
		});
		actionBar.addTitleButton(R.string.menu_sort);
	}

	public void prepareMenu(ArrayList<CharSequence> labels, ArrayList<Integer> ids) {
		labels.add(mActivity.getText(R.string.menu_reset));
		ids.add(MENU_RESET);
	}

	public void itemSelected(int id) {
		switch (id) {
		case MENU_RESET:
			// Reset writes the default string and reads it back through load, so the rows show
			// exactly what is stored; save is not needed because the pref is already set.
			mActivity.getPrefs().setString(PREF_KEYS[mMode], defaultOrder());
			load(mActivity.getPrefs().getString(PREF_KEYS[mMode]));
			mAdapter.notifyDataSetChanged();
			mActivity.sortOrderUpdated();
			break;
		}
	}

	/**
	 * Fills the rows from a stored order: its fields first, then the unused fields unchecked.
	 */
	private void load(String stored) {
		mEntries.clear();
		// Count is the number of fields of the mode, 14 for tasks, 5 for notes and 4 for contacts;
		// seen marks the fields already placed.
		int count = LABELS[mMode].length;
		boolean[] seen = new boolean[count];
		for (int[] info : parse(stored)) {
			// Out-of-range indexes and repeats are dropped, and the first occurrence wins: stored
			// task fields 3, 0, 3 give rows 3 and 0 checked, then 1, 2 and 4 to 13 unchecked.
			if (info[0] < 0 || info[0] >= count || seen[info[0]])
				continue;
			seen[info[0]] = true;
			mEntries.add(new Entry(info[0], info[1] != 0, true));
		}
		for (int field = 0; field < count; field++) {
			// Unused fields follow in index order and start ascending, which is the direction they
			// get if they are checked later.
			if (!seen[field])
				mEntries.add(new Entry(field, true, false));
		}
	}

	/**
	 * @return pairs of field index and direction (1 ascending) as the mode's sort info reads them
	 */
	private ArrayList<int[]> parse(String stored) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		// Each kind stores its order in its own format, so the mode picks the sort info class that
		// parses it; any mode other than 0 and 1 is read as contacts.
		switch (mMode) {
		case 0:
			for (TaskSortOrderInfo info : TaskSortOrderInfo.stringToArray(stored))
				result.add(new int[] { info.mFieldIndex, info.mAsc ? 1 : 0 });
			break;
		case 1:
			for (NoteSortOrderInfo info : NoteSortOrderInfo.stringToArray(stored))
				result.add(new int[] { info.mFieldIndex, info.mAsc ? 1 : 0 });
			break;
		default:
			for (ContactSortOrderInfo info : ContactSortOrderInfo.stringToArray(stored))
				result.add(new int[] { info.mFieldIndex, info.mAsc ? 1 : 0 });
			break;
		}
		return result;
	}

	private String defaultOrder() {
		switch (mMode) {
		case 0:
			return TaskSortOrderInfo.arrayToString(TaskSortOrderInfo.getDefault());
		case 1:
			return NoteSortOrderInfo.arrayToString(NoteSortOrderInfo.getDefault());
		default:
			return ContactSortOrderInfo.arrayToString(ContactSortOrderInfo.getDefault());
		}
	}

	/**
	 * Stores the checked rows in their order and lets the main view resort.
	 */
	private void save() {
		String value;
		switch (mMode) {
		case 0: {
			ArrayList<TaskSortOrderInfo> list = new ArrayList<TaskSortOrderInfo>();
			// Only checked rows are written, in list order; an unchecked row keeps its place in
			// mEntries until the rows are loaded again.
			for (Entry e : mEntries) {
				if (e.mUsed)
					list.add(new TaskSortOrderInfo(e.mField, e.mAsc));
			}
			value = TaskSortOrderInfo.arrayToString(list);
			break;
		}
		case 1: {
			ArrayList<NoteSortOrderInfo> list = new ArrayList<NoteSortOrderInfo>();
			for (Entry e : mEntries) {
				if (e.mUsed)
					list.add(new NoteSortOrderInfo(e.mField, e.mAsc));
			}
			value = NoteSortOrderInfo.arrayToString(list);
			break;
		}
		default: {
			ArrayList<ContactSortOrderInfo> list = new ArrayList<ContactSortOrderInfo>();
			for (Entry e : mEntries) {
				if (e.mUsed)
					list.add(new ContactSortOrderInfo(e.mField, e.mAsc));
			}
			value = ContactSortOrderInfo.arrayToString(list);
			break;
		}
		}
		mActivity.getPrefs().setString(PREF_KEYS[mMode], value);
		// The adapter refresh redraws the check boxes, faded labels and direction text;
		// sortOrderUpdated lets the main view resort with the new pref.
		mAdapter.notifyDataSetChanged();
		mActivity.sortOrderUpdated();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Entry entry = mEntries.get(position);
		// A tap toggles the field without moving its row; save then writes the new set of checked
		// rows.
		entry.mUsed = !entry.mUsed;
		save();
	}

	@Override
	public void drop(int from, int to) {
		// With rows A and B checked and C and D unchecked, drop(3, 1) gives A, D, B, C, and D
		// turns checked because B below it is checked. drop(0, 3) gives B, C, D, A, and A turns
		// unchecked because D above it is not. drop(3, 2) gives A, B, D, C, a drop on the border,
		// so D stays unchecked.
		Entry entry = mEntries.remove(from);
		mEntries.add(to, entry);
		// Dropped inside the used block the field is used, inside the unused block it is not; on
		// the border between them it keeps its state.
		boolean usedBelow = to + 1 < mEntries.size() && mEntries.get(to + 1).mUsed;
		boolean usedAbove = to > 0 && mEntries.get(to - 1).mUsed;
		if (usedBelow)
			entry.mUsed = true;
		else if (to > 0 && !usedAbove)
			entry.mUsed = false;
		save();
	}

	class SortAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row passed back by the list is reused, and bind points it at the new entry, so
			// nothing of the old entry stays on it.
			SortRow row = convertView instanceof SortRow ? (SortRow) convertView : new SortRow();
			row.bind(mEntries.get(position));
			return row;
		}
	}

	/**
	 * One field: check box, label, direction button and the drag handle.
	 */
	class SortRow extends LinearLayout {
		CheckBox mCheck;
		TextView mLabel;
		TextView mDirection;
		TextView mHandle;
		Entry mEntry;

		SortRow() {
			super(mActivity);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setMinimumHeight(Utils.scale(mActivity, 48));
			int pad = Utils.scale(mActivity, 8);

			mCheck = new CheckBox(mActivity);
			// The row takes the tap; the box only shows the state.
			mCheck.setClickable(false);
			mCheck.setFocusable(false);
			addView(mCheck);

			mLabel = new TextView(mActivity);
			mLabel.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			mLabel.setTextSize(18);
			mLabel.setPadding(pad, pad, pad, pad);
			// Weight 1 gives the label all the width left over, which keeps the direction button
			// and the handle at the right edge.
			addView(mLabel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

			mDirection = new TextView(mActivity);
			mDirection.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			mDirection.setBackgroundDrawable(mTheme.getButtonBg());
			mDirection.setGravity(Gravity.CENTER);
			mDirection.setPadding(pad, pad, pad, pad);
			// The direction button takes its own taps, so a flip never reaches onItemClick and
			// never toggles the field. It reads mEntry at tap time, so a reused row flips the
			// entry it shows now.
			mDirection.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mEntry.mAsc = !mEntry.mAsc;
					save();
				}
			});
			addView(mDirection);

			mHandle = new TextView(mActivity);
			mHandle.setText("\u2261");
			mHandle.setTextSize(24);
			mHandle.setTypeface(Typeface.DEFAULT_BOLD);
			mHandle.setGravity(Gravity.CENTER);
			mHandle.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT_FADED));
			// The handle column is 48 scaled pixels wide, which matches the drag zone tested by
			// isOnDragPosition.
			addView(mHandle, new LinearLayout.LayoutParams(Utils.scale(mActivity, 48), LayoutParams.MATCH_PARENT));
		}

		void bind(Entry entry) {
			mEntry = entry;
			mCheck.setChecked(entry.mUsed);
			// mField is always below the mode's field count, because load only makes entries for
			// indexes in range.
			mLabel.setText(LABELS[mMode][entry.mField]);
			mLabel.setTextColor(mTheme.getColor(entry.mUsed ? ThemePrefs.COLOR_TEXT : ThemePrefs.COLOR_TEXT_FADED));
			mDirection.setText(entry.mAsc ? R.string.label_sort_ascending : R.string.label_sort_descending);
			// An unchecked field shows a faded label and a disabled direction button, since its
			// direction is not saved.
			mDirection.setEnabled(entry.mUsed);
		}
	}
}

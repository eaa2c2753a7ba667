/*
 * Builds a filter field above a list of zone ids, and rebuilds the list when the filter changes or
 * a new day arrives. fillList puts the matching recent zones first, then the other matching zones
 * ordered by their offset at mWhen. The adapter draws mItems with that offset and highlights mTz.
 * A click records mPicked, which addToRecents saves later. setTz only changes what is shown.
 */
package net.ixsaza.pi3.controls.date;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Time zone selector: a filter field over the list of zones, the recently used ones (pref
 * "appRecentTz", comma separated, newest first) ahead of all zones ordered by their offset on the
 * shown day. A picked zone goes to the activity's timezoneChanged.
 */
public class SelectorTz extends LinearLayout {
	/** Zones kept in the recent list. */
	static final int MAX_RECENT = 5;

	DateTimeSelectionActivity mParent;
	ThemePrefs mTheme;
	Prefs mPrefs;
	EditText mFilter;
	ListView mList;
	TzAdapter mAdapter;

	/**
	 * The zone drawn as selected. setTz replaces an empty or null value with the device zone's id.
	 */
	String mTz;
	/**
	 * Set only by a click in this list, so addToRecents saves nothing when no zone was picked.
	 */
	String mPicked;
	/**
	 * The instant whose offsets are shown and sorted. It starts at now until setTz supplies a day.
	 */
	long mWhen = System.currentTimeMillis();
	ArrayList<String> mItems = new ArrayList<>();

	public SelectorTz(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		mTheme = ThemePrefs.getInstance(parent);
		mPrefs = Prefs.getInstance(parent);
		setOrientation(LinearLayout.VERTICAL);

		mFilter = new EditText(parent);
		mFilter.setSingleLine(true);
		mFilter.setHint(R.string.picker_tz_filter);
		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				fillList();
			}
		});
		addView(mFilter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mList = new ListView(parent);
		mList.setCacheColorHint(0);
		mList.setDividerHeight(0);
		mAdapter = new TzAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				// List positions index mItems directly, since the adapter serves it unchanged. The
				// redraw moves the highlight before the activity is told.
				mPicked = mItems.get(position);
				mTz = mPicked;
				mAdapter.notifyDataSetChanged();
				mParent.timezoneChanged(mPicked);
			}
		});
		addView(mList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		fillList();
	}

	/** Shows the zone (null = the device zone) and the offsets on the day, without telling the activity. */
	public void setTz(String tz, long dayMillis) {
		mTz = TextUtils.isEmpty(tz) ? TimeZone.getDefault().getID() : tz;
		// The list is rebuilt only when the instant changes, because the order and the offsets
		// depend on it. Otherwise a redraw is enough to move the highlight.
		if (mWhen != dayMillis) {
			mWhen = dayMillis;
			fillList();
		} else
			mAdapter.notifyDataSetChanged();
	}

	/** The zones of "appRecentTz", newest first. */
	ArrayList<String> getRecents() {
		final ArrayList<String> recents = new ArrayList<>();
		for (String id : TextUtils.split(mPrefs.getString("appRecentTz"), ","))
			if (!TextUtils.isEmpty(id))
				recents.add(id);
		return recents;
	}

	/** Puts the zone picked on this screen at the head of the recent zones. */
	public void addToRecents() {
		if (mPicked == null)
			return;

		final ArrayList<String> recents = getRecents();
		// Removing the zone first keeps it from appearing twice. With MAX_RECENT at 5, a sixth
		// zone drops the oldest one from the end.
		recents.remove(mPicked);
		recents.add(0, mPicked);
		while (recents.size() > MAX_RECENT)
			recents.remove(recents.size() - 1);
		mPrefs.setString("appRecentTz", TextUtils.join(",", recents));
	}

	void fillList() {
		// The filter is trimmed and lowercased once, so matches only has to lowercase the ids and
		// names.
		final String filter = mFilter.getText().toString().trim().toLowerCase(Locale.getDefault());
		mItems.clear();

		for (String id : getRecents())
			if (matches(id, filter))
				mItems.add(id);

		final String[] all = TimeZone.getAvailableIDs();
		// Each zone's offset is looked up once before sorting instead of in every comparison.
		final HashMap<String, Integer> offsets = new HashMap<>();
		for (String id : all)
			offsets.put(id, TimeZone.getTimeZone(id).getOffset(mWhen));
		Arrays.sort(all, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				final int oa = offsets.get(a);
				final int ob = offsets.get(b);
				// Lower offsets come first, and zones with equal offsets are ordered by id.
				return oa != ob ? (oa < ob ? -1 : 1) : a.compareTo(b);
			}
		});
		// Zones already added from the recent list are not listed a second time.
		for (String id : all)
			if (!mItems.contains(id) && matches(id, filter))
				mItems.add(id);

		mAdapter.notifyDataSetChanged();
	}

	boolean matches(String id, String filter) {
		// An empty filter matches every zone. Otherwise the id or the zone's display name in the
		// default locale must contain the filter.
		if (filter.length() == 0)
			return true;
		return id.toLowerCase(Locale.getDefault()).contains(filter)
				|| TimeZone.getTimeZone(id).getDisplayName(Locale.getDefault()).toLowerCase(Locale.getDefault()).contains(filter);
	}

	static String formatOffset(int offset) {
		// The offset is in milliseconds: -19800000 gives 330 minutes and is shown as GMT-05:30.
		final int minutes = Math.abs(offset) / 60000;
		return String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	class TzAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only if it is a TextView. Every property is set again, so
			// nothing from its previous zone remains.
			final TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			final String id = mItems.get(position);
			final int pad = Utils.scale(getContext(), 8);
			view.setPadding(pad, pad, pad, pad);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view.setTextColor(mTheme.getColor(4));
			view.setText(formatOffset(TimeZone.getTimeZone(id).getOffset(mWhen)) + "  " + id.replace('_', ' '));
			view.setBackgroundColor(id.equals(mTz) ? mTheme.getColor(8) : 0);
			return view;
		}
	}
}

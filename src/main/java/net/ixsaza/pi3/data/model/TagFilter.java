package net.ixsaza.pi3.data.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * A saved, named tag filter: the selected tag ids and the join mode (an index into
 * MainActivity.TAG_FILTER_MODE_LABELS). The stored form is "mode:id,id,...:title"; the title comes
 * last so that it may contain any character.
 */
public class TagFilter {
	private static final String KEY_PREFIX = "tagFilter.";

	public String mTitle;
	public ArrayList<Long> mTags;
	public int mMode;

	public TagFilter(String title, ArrayList<Long> tags, int mode) {
		mTitle = title;
		mTags = tags == null ? new ArrayList<Long>() : tags;
		mMode = mode;
	}

	/**
	 * Parses the stored form. A string that does not parse gives a filter without title and tags.
	 */
	public TagFilter(String serialized) {
		mTags = new ArrayList<Long>();
		if (serialized == null)
			return;
		String[] parts = serialized.split(":", 3);
		if (parts.length != 3)
			return;
		try {
			mMode = Integer.parseInt(parts[0]);
			for (String id : parts[1].split(",")) {
				if (id.length() != 0)
					mTags.add(Long.parseLong(id));
			}
			mTitle = parts[2];
		} catch (NumberFormatException e) {
			Log.e("PIA3", "Bad tag filter: " + serialized);
			mTags.clear();
			mMode = 0;
		}
	}

	@Override
	public String toString() {
		return mMode + ":" + TextUtils.join(",", mTags) + ":" + (mTitle == null ? "" : mTitle);
	}

	/**
	 * Key under which TagFilterPrefs stores this filter.
	 */
	public String getKey() {
		return getKey(mTitle);
	}

	public static String getKey(String title) {
		return KEY_PREFIX + title;
	}
}

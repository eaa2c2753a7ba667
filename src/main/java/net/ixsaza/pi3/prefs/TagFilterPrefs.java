/*
 * Stores tag filters as strings in their own multi-process SharedPreferences file, keyed by
 * TagFilter.getKey, and caches a list of them sorted by title. Every write clears the cache
 * instead of patching it, so the next getFilters call re-reads and re-sorts everything.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import net.ixsaza.pi3.data.model.TagFilter;
import net.ixsaza.pi3.shared.UtilsText;

public class TagFilterPrefs
{
	Context mCtx;
	public SharedPreferences mPrefs;


	public final static String SYNC_PREFS_FILE = "net.ixsaza.informant.TagFilterPrefs";

	ArrayList<TagFilter> mTagFilters;
	static TagFilterPrefs mSingleton;

	public static TagFilterPrefs getInstance(Context ctx)
	{
		if (mSingleton ==null)
			mSingleton = new TagFilterPrefs(ctx);
		return mSingleton;
	}

	private TagFilterPrefs(Context ctx)
	{
		mCtx = ctx.getApplicationContext();
		mPrefs = ctx.getSharedPreferences(SYNC_PREFS_FILE, Context.MODE_MULTI_PROCESS);

	}

	public void invalidate()
	{
		mTagFilters = null;
	}

	/**
	 * Parses every String entry on first use, sorts the result, and returns the cached list object
	 * itself.
	 */
	public ArrayList<TagFilter> getFilters()
	{
		if (mTagFilters==null)
		{
			mTagFilters = new ArrayList<TagFilter>();
			Map<String,?> keys = mPrefs.getAll();

			for(Map.Entry<String,?> entry : keys.entrySet())
	        {
	        	Object value = entry.getValue();
	        	if (value instanceof String)
	        	{
	        		mTagFilters.add(new TagFilter((String)value));
	        	}
	        }
			sortFilters();
		}
		return mTagFilters;
	}

	private void sortFilters()
	{
		if (mTagFilters == null)
			return;
		Collections.sort(mTagFilters, new Comparator<TagFilter>() {
			@Override
			public int compare(TagFilter lhs, TagFilter rhs) {
				// Titles compare without regard to case.
				return UtilsText.compareIgnoreCase(lhs.mTitle, rhs.mTitle);
			}
		});
	}

	/**
	 * Writing under an existing key overwrites that filter, so adding and updating take the same
	 * path.
	 */
	public void addUpdateFilter(TagFilter a)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(a.getKey(), a.toString());
		ed.commit();
		mTagFilters = null;
	}

	/**
	 * Reads straight from the preferences and bypasses the cache, so each call builds a new
	 * TagFilter.
	 */
	public TagFilter getFilter(String name)
	{
		if (!mPrefs.contains(TagFilter.getKey(name)))
			return null;
		else
			return new TagFilter(mPrefs.getString(TagFilter.getKey(name), ""));
	}


	/**
	 * Removes the filter stored under the key for this name.
	 */
	public void deleteAccount(String name)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.remove(TagFilter.getKey(name));
		ed.commit();
		mTagFilters = null;
	}

}

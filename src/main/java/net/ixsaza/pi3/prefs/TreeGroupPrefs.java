package net.ixsaza.pi3.prefs;

import android.content.Context;

/**
 * Collapsed state of the groups of the filter and search lists, one boolean per group key
 * (for example appTaskFilterCollapsedFolders). A missing key reads as false, i.e. expanded.
 */
public class TreeGroupPrefs extends BasePrefs {
	public final static String TREE_GROUP_PREFS_FILE = "net.ixsaza.informant.TreeGroupPrefs";

	static TreeGroupPrefs mSingleton;

	/**
	 * Built once from the first caller's context. BasePrefs keeps only the application context.
	 */
	public static synchronized TreeGroupPrefs getInstance(Context ctx) {
		if (mSingleton == null)
			mSingleton = new TreeGroupPrefs(ctx);
		return mSingleton;
	}

	private TreeGroupPrefs(Context ctx) {
		super(ctx, TREE_GROUP_PREFS_FILE);
	}
}

/*
 * Splits the settings screen into a page list and the active page with a movable divider. It
 * starts at the per-orientation ratio stored in RatioPrefs (1 list only, 0 page only) and saves
 * the ratio after each drag. Whenever part of the page shows but no page is chosen, the About page
 * is opened.
 */
package net.ixsaza.pi3.settings;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.shared.Utils;

public class SettingsContainer extends FlexibleDividerViewGroup {
	
	public final static float DEFAULT_RATIO_L = 0.33f;
	public final static float DEFAULT_RATIO_P = 1.0f;
	
	SettingsPageList mList;
	SettingsPage mPage;
	
	SettingsActivity mParent;

	public SettingsContainer(SettingsActivity parent) {
		super(parent);
		mParent = parent;
		
		mList = new SettingsPageList(parent);
		mPage = new SettingsPage(parent);
		
		boolean landscape = Utils.isLandscape(parent);
		String key = landscape ? "appSettingsRatioL" : "appSettingsRatioP";
		float ratio = parent.getRatioPrefs().getFloat(key);
		
		init(new View[]{mList, mPage}, landscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, 0.0f, 1.0f);
		
		// Posted because the activity builds this inside setFactory, before mNavAssist exists, and
		// setActivePage updates it.
		if (ratio != 1.0f && mParent.mActivePage == -1) {
			post(new Runnable() {
				
				@Override
				public void run() {
					mParent.setActivePage(SettingsActivity.PAGE_ABOUT);
				}
			});
		}
	}

	@Override
	protected void trackingFinished() {
		// Saved under the current orientation's key, so the next container built reads the same
		// split.
		float ratio = getRatio();
		mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appSettingsRatioL" : "appSettingsRatioP", ratio);
		
		if (ratio != 1.0f && mParent.mActivePage == -1) {
			mParent.setActivePage(SettingsActivity.PAGE_ABOUT);
		}
	}

	public void refresh() {
		// Refreshes only visible panes: the list unless the ratio is 0, the page unless it is 1.
		if (getRatio() != 0.0f) {
			mList.refresh();
		}
		if (getRatio() != 1.0f) {
			mPage.refresh();
		}
	}
	
}

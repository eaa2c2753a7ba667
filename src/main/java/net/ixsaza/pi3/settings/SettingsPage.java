/*
 * Shows the content of the selected settings page: a drag-and-drop list and an empty-state label,
 * stacked in one frame. refresh() reads the parent activity's active page number and keeps one
 * adapter that matches it. If the page is unchanged it reuses and refreshes that adapter;
 * otherwise it drops it and builds a new one through createPageAdapter(). Each page adapter
 * receives both the activity and this view, so it can reach the shared list and the footer and
 * empty-label helpers.
 */
package net.ixsaza.pi3.settings;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.DDListView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.pages.PageAbout;
import net.ixsaza.pi3.settings.pages.PageActionBar;
import net.ixsaza.pi3.settings.pages.PageAlarm;
import net.ixsaza.pi3.settings.pages.PageAppearance;
import net.ixsaza.pi3.settings.pages.PageApplication;
import net.ixsaza.pi3.settings.pages.PageBackup;
import net.ixsaza.pi3.settings.pages.PageCalendarViews;
import net.ixsaza.pi3.settings.pages.PageConfirmations;
import net.ixsaza.pi3.settings.pages.PageContacts;
import net.ixsaza.pi3.settings.pages.PageFollowUp;
import net.ixsaza.pi3.settings.pages.PageFonts;
import net.ixsaza.pi3.settings.pages.PageLang;
import net.ixsaza.pi3.settings.pages.PageSupport;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.settings.pages.PageTasks;
import net.ixsaza.pi3.settings.pages.PageTemplates;
import net.ixsaza.pi3.settings.pages.PageThemes;
import net.ixsaza.pi3.settings.pages.PageTravelAssist;
import net.ixsaza.pi3.settings.pages.PageWeather;
import net.ixsaza.pi3.settings.pages.PageWidget;
import net.ixsaza.pi3.settings.pages.PageWork;
import net.ixsaza.pi3.shared.Utils;

public class SettingsPage  extends FrameLayout {
	SettingsActivity	mParent;
	public DDListView	mListView;
    protected TextView  mEmptyList;
	
	SettingsPageAdapter	mAdapter;
	View				mFooter;
	
	int					mRotation;
	RotateAnimation		mRotate;

	/**
	 * Contract for every settings page; refresh() casts the instance to BaseAdapter, so each
	 * implementation must also extend BaseAdapter or the cast throws ClassCastException.
	 */
	public interface SettingsPageAdapter {
		/**
		 * Page number this adapter was built for; refresh() compares it with the activity's active
		 * page to decide whether to reuse the adapter.
		 */
		int	getPage();

		void	refresh();
		void	itemSelected(int position);
        void    onActivityResult(int requestCode, int resultCode, Intent data);
        void    onResume();
	}

	public SettingsPage(final SettingsActivity context) {
		super(context);

		mParent = context;

        final ThemePrefs themePrefs = ThemePrefs.getInstance(context);
        // Scaled through Utils.scale into pixels; a strip this wide at the right edge of each row
        // is the only place a drag may start.
        final int dragAreaSize = Utils.scale(context, 48.0f);
        mListView = new DDListView(mParent) {

            // only initiate drag over the dragAreaSize at the right of list item
            @Override
            public boolean isOnDragPosition(int x, int y) {
                // For example, with a 1080-pixel-wide list and a 144-pixel strip, only touches at
                // x above 936 start a drag.
                return (x > getMeasuredWidth() - dragAreaSize);
            }
        };
        setBackgroundColor(themePrefs.getColor(1));
        mListView.setFloatGravity(Gravity.TOP | Gravity.RIGHT);
		// Zero colors make the list transparent, so the frame's theme background shows through.
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setBackgroundColor(0);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(themePrefs.getButtonBg());
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		addView(mListView);

        mEmptyList = new TextView(mParent);
        mEmptyList.setGravity(Gravity.CENTER);
        mEmptyList.setTextColor(themePrefs.getColor(7));
        mEmptyList.setBackgroundColor(0);
        mEmptyList.setVisibility(View.GONE);
        // Clickable so the label consumes touches that land on it.
        mEmptyList.setClickable(true);
        addView(mEmptyList);

		// Builds the first adapter for whatever page is active at construction time.
		refresh();
	}

	/**
	 * Removes the old footer before adding the new one, so at most one footer is attached; passing
	 * null just clears it.
	 */
	public void setFooter(View v) {
		try {
			if (mFooter != null)
				mListView.removeFooterView(mFooter);
			mFooter = v;
			if (mFooter != null)
				mListView.addFooterView(mFooter);
		} catch (Exception e) {
			// ignore
		}
	}

    public void setEmptyListLabel(int label) {
        mEmptyList.setText(label);
    }

    /**
     * True shows only the label and false shows only the list; the two are never visible together.
     */
    public void showEmptyLabel(boolean b) {
        mListView.setVisibility(b ? View.GONE : View.VISIBLE);
        mEmptyList.setVisibility(b ? View.VISIBLE : View.GONE);
    }

	public void refresh() {
		// A value of -1 means no page is active, so the list is emptied and the adapter is
		// dropped.
		if (mParent.mActivePage == -1) {
			if (mAdapter != null) {
				mListView.setAdapter(null);
                showEmptyLabel(false);
				mAdapter = null;
			}
		} else {
			if (mAdapter != null) {
				// Same page: keep the adapter and let it reload its data in place.
				if (mAdapter.getPage() == mParent.mActivePage) {
					mAdapter.refresh();
				} else {
					// Different page: detach the old adapter so the new one starts from a clean
					// list.
					mListView.setAdapter(null);
                    showEmptyLabel(false);
					mAdapter = null;
				}
			}

			if (mAdapter == null) {
				// Clears the drag and drop listeners, so listeners set for the previous page do
				// not act on the new one.
				mListView.setDragListener(null);
				mListView.setDropListener(null);

				mAdapter = createPageAdapter();
				mListView.setAdapter((BaseAdapter)mAdapter);
			}
		}
	}

	private SettingsPageAdapter createPageAdapter() {
		// Drops any footer left by the previous page before the new adapter is created.
		setFooter(null);
		
		// Maps the activity's page number to its page class; for example, 8 yields PageThemes.
		switch (mParent.mActivePage) {

			case 2:
				return new PageApplication(mParent, this);
			case 12:
				return new PageActionBar(mParent, this);
			case 11:
				return new PageAlarm(mParent, this);
			case 1:
				return new PageAppearance(mParent, this);
			case 14:
				return new PageAbout(mParent, this);
			case 3:
				return new PageBackup(mParent, this);
			case 15:
				return new PageCalendarViews(mParent, this);
			case 4:
				return new PageConfirmations(mParent, this);
			case 5:
				return new PageContacts(mParent, this);
			case 9:
				return new PageFonts(mParent, this);
			case 23: {
				return new PageFollowUp(mParent, this);
			}
            case 17:
                return new PageLang(mParent, this);
			case 6:
				return new PageSync(mParent, this);
			case 13:
				return new PageTasks(mParent, this);
			case 7:
				return new PageTemplates(mParent, this);
			case 8:
				return new PageThemes(mParent, this);
			case 19: {
				return new PageTravelAssist(mParent, this);
			}
			case 20: {
				return new PageWeather(mParent, this);
			}
			case 18: {
				return new PageWidget(mParent, this);
			}
            case 21: {
                return new PageSupport(mParent, this);
            }
			case 16:
				return new PageWork(mParent, this);

		}

		// An unlisted number returns null, which refresh() then sets as the adapter, leaving the
		// list empty.
		return null;
	}

}

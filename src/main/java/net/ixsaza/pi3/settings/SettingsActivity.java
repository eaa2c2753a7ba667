/*
 * Hosts the settings screen as a split of a page list and one settings page, swiping between a
 * list-only view (ratio 1) and a page-only view (ratio 0). A ViewSwitcher holds two
 * SettingsSwipeContainer views, each wrapping a SettingsContainer that reads its divider ratio
 * from RatioPrefs per orientation. For that reason onCreate must store the ratio and mActivePage
 * before the factory builds the containers. setActivePage, the back and prev buttons and the swipe
 * callbacks keep the header and nav assist text in step with the active page. Sync broadcasts
 * received between onResume and onPause update the sync page, and the chosen page and relaunch
 * flag are returned to the caller as extras.
 */
package net.ixsaza.pi3.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarRelativeActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.shared.Utils;

public class SettingsActivity extends ActionBarRelativeActivity implements ViewSwitcher.ViewFactory {
	
	public final static int PAGE_ABOUT = 14;
	public final static int PAGE_ACTION_BAR = 12;
	public final static int PAGE_ALARM = 11;
	public final static int PAGE_APPEARANCE = 1;
	public final static int PAGE_APPLICATION = 2;
	public final static int PAGE_BACKUP = 3;
	public final static int PAGE_CALENDAR_STORE = 22;
	public final static int PAGE_CALENDAR_VIEWS = 15;
	public final static int PAGE_CONFIRMATIONS = 4;
	public final static int PAGE_CONTACTS = 5;
	public final static int PAGE_FOLLOWUP = 23;
	public final static int PAGE_FONTS = 9;
	public final static int PAGE_LANG = 17;
	public final static int PAGE_SUPPORT = 21;
	public final static int PAGE_SYNC = 6;
	public final static int PAGE_TASK_VIEW = 13;
	public final static int PAGE_TEMPLATES = 7;
	public final static int PAGE_THEMES = 8;
	public final static int PAGE_TRAVEL_ASSIST = 19;
	public final static int PAGE_UPDATE_NOTICE = 24;
	public final static int PAGE_WEATHER = 20;
	public final static int PAGE_WIDGET = 18;
	public final static int PAGE_WORK = 16;
	
	/**
	 * PAGES, LABELS, ICONS and COLORIZE are parallel: entry i of each describes the same page, so
	 * insert or reorder in all four together. PAGE_CALENDAR_STORE and PAGE_FOLLOWUP are absent, so
	 * pageToString gives null for them. PAGE_ABOUT is opened when the divider shows a page and
	 * none is chosen (PAGES[0], the update notice, has no page).
	 */
	public final static int[] PAGES = {
		PAGE_UPDATE_NOTICE,
		PAGE_ABOUT,
		PAGE_ACTION_BAR,
		PAGE_ALARM,
		PAGE_APPEARANCE,
		PAGE_APPLICATION,
		PAGE_BACKUP,
		PAGE_CALENDAR_VIEWS,
		PAGE_CONFIRMATIONS,
		PAGE_CONTACTS,
		PAGE_FONTS,
		PAGE_LANG,
		PAGE_SUPPORT,
		PAGE_SYNC,
		PAGE_TASK_VIEW,
		PAGE_TEMPLATES,
		PAGE_THEMES,
		PAGE_TRAVEL_ASSIST,
		PAGE_WEATHER,
		PAGE_WIDGET,
		PAGE_WORK
	};
	
	/**
	 * Label string for each PAGES entry, in the same order; pageToString reads it by the matching
	 * index.
	 */
	public final static int[] LABELS = {
		R.string.app_already_installed,
		R.string.label_settings_about,
		R.string.label_settings_action_bar,
		R.string.label_settings_alarm,
		R.string.label_settings_appearance,
		R.string.label_settings_application,
		R.string.label_settings_backup,
		R.string.label_settings_calendar_views,
		R.string.label_settings_confirmations,
		R.string.label_settings_contacts,
		R.string.label_settings_fonts,
		R.string.label_settings_lang,
		R.string.label_settings_support,
		R.string.label_settings_sync,
		R.string.label_settings_task_view,
		R.string.label_settings_templates,
		R.string.label_settings_themes,
		R.string.label_settings_travel_assist,
		R.string.label_settings_weather,
		R.string.label_settings_widget,
		R.string.label_settings_work
	};
	
	/**
	 * Icon for each PAGES entry, in the same order.
	 */
	public final static int[] ICONS = {
		R.drawable.icon_about,
		R.drawable.icon_about,
		R.drawable.icon_action_bar,
		R.drawable.icon_alarm,
		R.drawable.icon_appearance,
		R.drawable.icon_app,
		R.drawable.icon_backup,
		R.drawable.icon_calendar,
		R.drawable.btn_finish,
		R.drawable.icon_contact,
		R.drawable.icon_fonts,
		R.drawable.icon_lang,
		R.drawable.icon_support,
		R.drawable.btn_sync,
		R.drawable.btn_tasks,
		R.drawable.icon_template,
		R.drawable.icon_themes,
		R.drawable.icon_travel_assist,
		R.drawable.icon_weather,
		R.drawable.icon_widget,
		R.drawable.icon_work
	};
	
	/**
	 * One flag for each PAGES entry, in the same order.
	 */
	public final static boolean[] COLORIZE = {
		false,	// update notice
		true,	// about
		true,	// action bar
		true,	// alarm
		true,	// appearance
		false,	// application
		true,	// backup
		true,	// calendar views
		true,	// confirmations
		true,	// contacts
		true,	// fonts
		true,	// lang
		true,	// support
		true,	// sync
		true,	// task view
		true,	// templates
		false,	// themes
		true,	// travel assist
		true,	// weather
		true,	// widget
		true	// work
	};
	
	/**
	 * Bundle keys: when the starting bundle holds all three, onCreate sends a broadcast whose
	 * action is the KEY_ACTION value and which carries the other two values.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_SKU = "sku";
	public static final String KEY_PREF = "pref";
	
	ViewSwitcher mViewSwitcher;
	NavAssistView mNavAssist;
	ActionBarEx.BarButton mTitleButton;
	
	Prefs mPrefs;
	RatioPrefs mRatioPrefs;
	/**
	 * Id of the chosen page, or -1 when none is chosen; saved as "page" and restored in onCreate.
	 */
	int mActivePage;
	/**
	 * Ids of accounts currently reporting sync progress; mSyncStatusReceiver keeps it, so repeated
	 * progress or finish reports for the same account change nothing.
	 */
	public HashSet<Long> mActiveSync;
	public Drawable mMenuDrawable;
	/**
	 * Returned to the caller under "needsRelaunch" by saveAndFinish and onThemeChanged, and kept
	 * across recreation.
	 */
	public boolean mNeedsRelaunch;
	
	Handler mHandler = new Handler(Looper.getMainLooper());
	
	public RatioPrefs getRatioPrefs() { return mRatioPrefs; }
	
	public Prefs getPrefs() { return mPrefs; }
	
    /**
     * A progress report adds the account to mActiveSync, a finish report removes it and refreshes
     * the sync page if that page is active, and an error report shows a dialog with the sent
     * message id.
     */
    BroadcastReceiver mSyncStatusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// An intent without "accountId" is counted as account 0.
			long accountId = intent.getLongExtra("accountId", 0);
			boolean update = false;
			
			String action = intent.getAction();
			if ("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_PROGRESS".equals(action)) {
				if (!mActiveSync.contains(accountId)) {
					mActiveSync.add(accountId);
					update = true;
				}
			} else if ("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_FINISH".equals(action)) {
				if (mActiveSync.contains(accountId)) {
					mActiveSync.remove(accountId);
					try {
						if (mActivePage == PAGE_SYNC) {
							getCurrentSwipeView().mContainer.refresh();
						}
					} catch (Exception e) {
						// no-op
					}
					update = true;
				}
			} else if ("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_ERROR".equals(action)) {
				Utils.showOkDialog(context, R.string.title_sync_error, intent.getIntExtra("messageId", 0));
			}
			
			// Only a change to mActiveSync triggers a status update, which runs on the UI thread
			// and is skipped unless the sync page is active; a failing cast or lookup is
			// swallowed.
			if (update) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (mActivePage == PAGE_SYNC) {
								((PageSync) getCurrentSwipeView().mContainer.mPage.mAdapter).updateSyncStatus();
							}
						} catch (Exception e) {
							// no-op
						}
					}
				});
			}
		}
	};

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Menu items act on the page in the current view, so that page's adapter handles them.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int itemId) {
				getCurrentSwipeView().mContainer.mPage.mAdapter.itemSelected(itemId);
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.initLocale(this);
		
		this.mPrefs = Prefs.getInstance(this);
		this.mRatioPrefs = RatioPrefs.getInstance(this);
		this.mActiveSync = new HashSet<Long>();
		this.mNeedsRelaunch = false;
		
		// With no saved state the launch extras are read instead, so a caller, or the restart in
		// onThemeChanged, can pass "page" and "needsRelaunch".
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		
		mActivePage = -1;
		
		boolean landscape = Utils.isLandscape(this);
		String key = landscape ? "appSettingsRatioL" : "appSettingsRatioP";
		// A stored 0 is treated as unset and becomes 1. Trace: stored 0 with saved page 6 gives 1,
		// then 0 again through the check below; stored 0 with no saved page gives list only.
		float ratio = mRatioPrefs.getFloat(key);
		if (ratio == 0) {
			ratio = 1.0f;
		}
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("page")) {
				mActivePage = savedInstanceState.getInt("page");
				
				// A restored page other than 0 or -1 (none chosen) while list-only switches to
				// page-only, so the screen reopens on that page alone.
				if (mActivePage != 0 && mActivePage != -1 && ratio == 1.0f) {
					ratio = 0.0f;
				}
			}
			if (savedInstanceState.containsKey("needsRelaunch")) {
				this.mNeedsRelaunch = savedInstanceState.getBoolean("needsRelaunch");
			}
		}
		
		// Written back before setFactory, because each SettingsContainer built by makeView reads
		// its starting ratio from this key.
		mRatioPrefs.setFloat(landscape ? "appSettingsRatioL" : "appSettingsRatioP", ratio);
		
		// The menu acts on a page, so it is hidden while only the list shows.
		if (ratio == 1.0f) {
			mActionBar.hideMenu();
		}
		
		mActionBar.setCompactMode(true);
		// Same as back, except that processBackButton is not consulted: from page-only it swipes
		// back to the list, otherwise it finishes with the result.
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCurrentSwipeView().scrollAllowed(false)) {
					getCurrentSwipeView().doManualFling(false);
				} else {
					saveAndFinish();
				}
			}
			
		});
		mTitleButton = mActionBar.addTitleButton(R.string.title_settings);
		
		mViewSwitcher = new ViewSwitcher(this);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// ViewSwitcher.setFactory calls makeView for both children at once, so the ratio pref and
		// mActivePage must already be set; mNavAssist does not exist yet.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();
		
		mNavAssist = new NavAssistView(this);
		RelativeLayout.LayoutParams naLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		boolean onTop = mActionBar.isOnTop();
		// The nav assist sits on the edge opposite the action bar, and the switcher fills the
		// space between them.
		naLayout.addRule(onTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(naLayout);
		// The id lets the switcher's ABOVE/BELOW rule refer to the nav assist.
		mNavAssist.setId(1);
		
		RelativeLayout.LayoutParams vsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		vsLayout.addRule(onTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		vsLayout.addRule(onTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
		mViewSwitcher.setLayoutParams(vsLayout);
		
		mContainer.addView(mViewSwitcher);
		mContainer.addView(mNavAssist);
		
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		// SRC_IN keeps the drawable's shape and replaces its color with the theme color.
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
		
		updateNavAssist(getCurrentSwipeView());
		updateHeader(getCurrentSwipeView());
		updateHeader(getCurrentSwipeView());
		
		// The three keys can arrive as launch extras, since a missing saved state falls back to
		// getIntent().getExtras().
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTION) && savedInstanceState.containsKey(KEY_SKU) && savedInstanceState.containsKey(KEY_PREF)) {
			Intent applyThemeIntent = new Intent(savedInstanceState.getString(KEY_ACTION));
			applyThemeIntent.putExtra(KEY_SKU, savedInstanceState.getString(KEY_SKU));
			applyThemeIntent.putExtra(KEY_PREF, savedInstanceState.getString(KEY_PREF));
			sendBroadcast(applyThemeIntent);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Also used by saveAndFinish and onThemeChanged to fill the result extras.
		outState.putInt("page", mActivePage);
		outState.putBoolean("needsRelaunch", mNeedsRelaunch);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter syncStatusFilter = new IntentFilter("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_ERROR");
		syncStatusFilter.addAction("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_PROGRESS");
		syncStatusFilter.addAction("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_FINISH");
		// The receiver is registered only between onResume and onPause; a failed unregister is
		// logged, not thrown.
		registerReceiver(mSyncStatusReceiver, syncStatusFilter);
		
		// Refreshes the panes the current ratio shows, then lets the page adapter resume if one
		// exists.
		getCurrentSwipeView().mContainer.refresh();
		
		if (getCurrentSwipeView().mContainer != null
				&& getCurrentSwipeView().mContainer.mPage != null 
				&& getCurrentSwipeView().mContainer.mPage.mAdapter != null) {
			getCurrentSwipeView().mContainer.mPage.mAdapter.onResume();
		}
	}
	
	@Override
	public void onPause() {
		try {
			unregisterReceiver(mSyncStatusReceiver);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
	
	private void saveAndFinish() {
		// Reuses the launching intent, so the caller gets back its own extras plus "page" and
		// "needsRelaunch".
		Intent result = getIntent();
		Bundle b = new Bundle();
		onSaveInstanceState(b);
		result.putExtras(b);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// processBackButton() may consume the back press
		if (!processBackButton()) {
			if (getCurrentSwipeView().scrollAllowed(false)) {
				getCurrentSwipeView().doManualFling(false);
			} else {
				saveAndFinish();
			}
		}
	}
	
	public void setNeedsRelaunch() {
		mNeedsRelaunch = true;
	}
	
	/**
	 * Finishes with the same result as saveAndFinish, then starts this activity again from that
	 * intent; the new onCreate reads its extras and reopens the saved page with mNeedsRelaunch
	 * set.
	 */
	public void onThemeChanged() {
		mNeedsRelaunch = true;
		
		final Intent result = getIntent();
		Bundle b = new Bundle();
		onSaveInstanceState(b);
		result.putExtras(b);
		setResult(RESULT_OK, result);
		finish();
		startActivity(result);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The current page's adapter handles the result, and on RESULT_OK the container is
			// refreshed; any failure is ignored and super still runs.
			getCurrentSwipeView().mContainer.mPage.mAdapter.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK) {
				getCurrentSwipeView().mContainer.refresh();
			}
		} catch (Exception e) {
			// ignored
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Example: while list-only, choosing Sync sets mActivePage to 6 and refreshes the list; the
	 * posted check sees ratio 1 and flings in, and the next view gets ratio 0.
	 */
	public void setActivePage(int pageId) {
		mActivePage = pageId;
		
		final SettingsSwipeContainer swipeContainer = getCurrentSwipeView();
		swipeContainer.mContainer.refresh();
		
		// Posted so the fling runs after the refresh has been handled.
		swipeContainer.post(new Runnable() {
			
			@Override
			public void run() {
				if (swipeContainer.mContainer.getRatio() == 1.0f) {
					swipeContainer.doManualFling(true);
				}
			}
		});
		
		updateNavAssist(getCurrentSwipeView());
		updateHeader(getCurrentSwipeView());
	}
	
	/**
	 * The title names the page only when part of the page shows and a page is chosen; the suffix
	 * comes from pageToString.
	 */
	public void updateHeader(SettingsSwipeContainer page) {
		if (page.mContainer.getRatio() == 1.0f || mActivePage == -1) {			
			mTitleButton.setText(R.string.title_settings);
		} else {
			mTitleButton.setText(getString(R.string.title_settings) + " - " + SettingsActivity.pageToString(this, mActivePage));
		}
	}
	
	/**
	 * p, c and n are the previous, current and next labels. List-only with a page: c is the pages
	 * label, n the page. Page-only: p is the pages label, c the page. Split: "pages/page", or the
	 * pages label alone when none is chosen.
	 */
	protected void updateNavAssist(SettingsSwipeContainer page) {
		String p = null;
		String c = null;
		String n = null;
		
		if (page.scrollAllowed(true)) {
			c = getString(R.string.label_settings_pages);
			n = SettingsActivity.pageToString(this, mActivePage);
		} else if (page.scrollAllowed(false)) {
			p = getString(R.string.label_settings_pages);
			c = SettingsActivity.pageToString(this, mActivePage);
		} else {
			c = getString(R.string.label_settings_pages) + (mActivePage == -1 ? "" : ("/" + SettingsActivity.pageToString(this, mActivePage)));
		}
		
		mNavAssist.setTexts(p, c, n);
	}
	
	/**
	 * Linear search of PAGES; the first match picks its label, and an id of 0 means no match, so
	 * null is returned.
	 */
	public static String pageToString(Context c, int pageId) {
		int id = 0;
		for (int i = 0; i < PAGES.length; i++) {
			if (PAGES[i] == pageId) {
				id = LABELS[i];
				break;
			}
		}
		return id != 0 ? c.getString(id) : null;
	}

	/**
	 * One child of the ViewSwitcher; swiping moves to the other child, whose container
	 * initNextView sets to the opposite extreme ratio.
	 */
	public class SettingsSwipeContainer extends HScrollContainer {
		SettingsContainer mContainer;
		
		public SettingsSwipeContainer() {
			super(mViewSwitcher);
			
			addView(mContainer = new SettingsContainer(SettingsActivity.this));
		}
		
		@Override
		protected boolean scrollAllowed(boolean in) {
			if (in) {
				// only while ratio is 1 and a page is active
				return mContainer.getRatio() == 1.0f && mActivePage != -1;
			} else {
				// only while ratio is 0
				return mContainer.getRatio() == 0.0f;
			}
		}
		
		@Override
		protected void initNextView(HScrollContainer next, boolean in) {
			// in gives the incoming view ratio 0 (page only); out gives it ratio 1 (list only) and
			// hides the menu. The refresh then loads the panes that ratio shows.
			SettingsContainer sc = ((SettingsSwipeContainer) next).mContainer;
			
			if (in) {
				sc.setRatio(0.0f);
			} else {
				mActionBar.hideMenu();
				sc.setRatio(1.0f);
			}
			
			sc.refresh();
		}
		
		@Override
		protected void viewSwitchInProgress(boolean finalize) {
			// Reads the incoming view so the texts describe where the swipe is going.
			SettingsSwipeContainer page = (SettingsSwipeContainer) mViewSwitcher.getNextView();
			updateNavAssist(page);
			updateHeader(page);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			// The container always gets exactly this view's full size.
			mContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
		}
	}

	@Override
	public View makeView() {
		SettingsSwipeContainer result = new SettingsSwipeContainer();
		result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return result;
	}
	
	/**
	 * The cast holds because makeView creates only SettingsSwipeContainer views.
	 */
	public SettingsSwipeContainer getCurrentSwipeView() {
		return ((SettingsSwipeContainer) mViewSwitcher.getCurrentView());
	}
}

/*
 * Hosts the contact screen as two pages of a ViewSwitcher plus a NavAssistView on the edge away
 * from the action bar. Each page wraps one MainContactContainer with three panes: filters (0),
 * contacts (1) and preview (2). Which panes show comes from a TripleRatio taken from a ratio
 * history kept per orientation. The filter and contact adapters are owned here and attached to
 * whichever page is on screen, so both pages show the same data. A swipe builds the incoming page
 * from the outgoing one and the history, and the nav assist labels what a swipe each way would
 * show.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class MainViewContact
	extends RelativeLayout
	implements BaseMainView, ViewSwitcher.ViewFactory {
	
	/**
	 * One page of the switcher. It owns only its container; all list data comes from the shared
	 * adapters of the outer view.
	 */
	public class ContactSwipeContainer
		extends HScrollContainer {
		
		MainContactContainer mContainer;
		
		public ContactSwipeContainer() {
			// mViewSwitcher and mHistory must already be set, because setFactory creates the pages
			// through makeView during the outer constructor.
			super(mViewSwitcher);
		
			mContainer = new MainContactContainer(MainViewContact.this);
			// A new page opens on the most recent history layout showing pane 1, the contact list.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}
		
		public void reloadData() {
			// The shared adapters are attached before the container reloads, so the reload runs
			// against the current filter and contact list.
			mContainer.mFilters.setSharedAdapter(mFilterAdapter);
			mContainer.mContacts.setSharedAdapter(mContactAdapter);
			mContainer.reloadData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int wDim = MeasureSpec.getSize(widthMeasureSpec);
			int hDim = MeasureSpec.getSize(heightMeasureSpec);

			// The container always gets this page's full size as EXACTLY, whatever the incoming
			// spec modes are, so the page cannot wrap its content.
			mContainer.measure(
					MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hDim, MeasureSpec.EXACTLY));
			
			setMeasuredDimension(wDim, hDim);
		}
		
		@Override
		protected void onLayout(boolean changed,
								int left, int top,
								int right, int bottom) {
			// The container is placed at the page's own origin, since it is the page's only child.
			mContainer.layout(0, 0,
							  mContainer.getMeasuredWidth(),
							  mContainer.getMeasuredHeight());
		}

		@Override
		protected boolean scrollAllowed(boolean forward) {
			// Forward is allowed from filters without contacts, and into the preview only with a
			// selected contact; once the preview shows, never.
			if (forward) {
				if (mContainer.isFilterListVisible() &&
					!mContainer.isContactListVisible())
					return true;
				
				// Moving on to the preview needs a selected contact
				if (!mContainer.isPreviewVisible())
					return mContactAdapter.getActiveModel() != null ?
							true : false;
				
				return false;
			} else
				return !mContainer.isFilterListVisible();
		}

		@Override
		protected void initNextView(HScrollContainer target,
									boolean forward) {
			// out is the page now on screen, and in is the page the swipe brings in.
			MainContactContainer out =
				getCurrentSwipeView().mContainer;
			MainContactContainer in =
				((ContactSwipeContainer)target).mContainer;
			
			// The incoming layout follows from the outgoing one: forward leads to contacts, then
			// preview; backward to contacts, then filters. If no branch matches, the incoming page
			// keeps its last ratio.
			if (forward) {
				// For example, if out shows contacts and preview but no filters, a forward swipe
				// matches no branch and in keeps its ratio, while a backward swipe picks the
				// latest layout that shows filters.
				if (!out.isContactListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isPreviewVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(2));
			} else {
				if (!out.isContactListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isFilterListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(0));
			}
			
			// The incoming page gets the same adapters and preview model, so the swipe changes
			// only the layout, not the content.
			in.mFilters.setSharedAdapter(mFilterAdapter);
			in.mContacts.setSharedAdapter(mContactAdapter);
			in.mPreview.setModel(out.mPreview.getModel());
			// The preview is full screen exactly when it shows without the contact list.
			in.mPreview.setFullScreen(!in.isContactListVisible() &&
									   in.isPreviewVisible());
			
			// When both pages show contacts, the scroll position is copied so the list does not
			// jump. An empty list has no child 0, so top falls back to 0.
			if (out.isContactListVisible() &&
				in.isContactListVisible()) {
				int firstVisiblePos =
						out.mContacts.mListView.getFirstVisiblePosition();
				View v = out.mContacts.mListView.getChildAt(0);
				int top = v != null ? v.getTop() : 0;
				
				in.mContacts.mListView.setSelectionFromTop(
						firstVisiblePos, top);
			}
			
			in.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean stopping) {
			// Labels follow the page being switched to, so the nav assist matches the layout the
			// swipe leads to.
			updateNavAssist(
					(ContactSwipeContainer)mViewSwitcher.getNextView());
		}
	}
	
	MainActivity mParent;
	NavAssistView mNavAssist;
	
	ViewSwitcher mViewSwitcher;
	
	/**
	 * Loaded from the ratio prefs under a landscape or portrait key, so each orientation keeps its
	 * own layouts.
	 */
	TripleDividerViewGroup.TripleDividerHistory mHistory;
	
	ContactFilterListAdapter mFilterAdapter;
	public ContactListAdapter mContactAdapter;
	
	public MainViewContact(MainActivity parent) {
		super(parent);
		
		mParent = parent;
		parent.updateTagFilter(getTagFilterKey());
		
		mFilterAdapter = new ContactFilterListAdapter(parent);
		mContactAdapter = new ContactListAdapter(parent);
		// The filter is restored from its saved string. mViewSwitcher is still null here, which
		// setActiveFilter checks before clearing the preview.
		setActiveFilter(new ModelContact.ContactFilter(mParent.getPrefs().getString("appContactCurrentFilter")));
		
		boolean isLandscape = Utils.isLandscape(parent);
		mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(),
				isLandscape ? "appContactRatioHistoryL" : "appContactRatioHistoryP");
		
		// An empty history is seeded with three layouts, plus two more in landscape and one more
		// on tablets, giving three to six entries.
		if (mHistory.size() == 0) {
			boolean isTablet = Utils.isTablet(parent);
			
			mHistory.add(new TripleDividerViewGroup.TripleRatio(1.000f, 1.000f));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0.000f, 1.000f));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0.000f, 0.000f));
			
			if (isLandscape) {
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.500f, 1.000f));
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.000f, 0.500f));
			}
			
			if (isTablet)
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.500f, 0.625f));
		}
		
		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// setFactory makes the two pages at once through makeView. That is why the history and
		// adapters are created before this line.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();
		
		mNavAssist = new NavAssistView(parent);
		boolean actionBarOnTop = mParent.getActionBarEx().isOnTop();
		LayoutParams lp = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		);
	    // The nav assist sits on the edge opposite the action bar. The switcher fills the rest and
	    // is anchored to it through id 1.
	    lp.addRule(actionBarOnTop ?
	    		ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
	    mNavAssist.setLayoutParams(lp);
	    mNavAssist.setId(1);
	    
	    LayoutParams lpv = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		);
	    lpv.addRule(actionBarOnTop ?
        		ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
	    lpv.addRule(actionBarOnTop ? ABOVE : BELOW, 1);
	    mViewSwitcher.setLayoutParams(lpv);
		
		addView(mViewSwitcher);
		addView(mNavAssist);
		
		// The first page gets its data and labels here, because no swipe has run initNextView yet.
		getCurrentSwipeView().reloadData();
		updateNavAssist(getCurrentSwipeView());
	}
	
	@Override
	public void print() {
	}
	
	@Override
	public boolean supportsPrinting() {
		return false;
	}
	
	/**
	 * Mirrors initNextView: left and right name the layouts a backward or forward swipe would
	 * bring in. They stay null when the swipe is not allowed or no history branch applies, and the
	 * centre names the current layout.
	 */
	protected void updateNavAssist(ContactSwipeContainer swipeContainer) {
		String l = null,
			   c,
			   r = null;
		MainContactContainer container = swipeContainer.mContainer;
		
		if (swipeContainer.scrollAllowed(true))
			if (!container.isContactListVisible())
				r = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isPreviewVisible())
				r = ratioToString(mHistory.getRecentWithVisible(2));
		
		if (swipeContainer.scrollAllowed(false))
			if (!container.isContactListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isFilterListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(0));
		
		c = ratioToString(container.getTripleRatio());

		mNavAssist.setTexts(l, c, r);
	}
	
	/**
	 * Visible pane labels are joined with "/", so filters and contacts give label_filters + "/" +
	 * label_contacts; with no visible pane the result is "".
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context context = getContext();
		StringBuffer s = new StringBuffer();
		
		if (ratio.isVisible(0))
			s.append(context.getString(R.string.label_filters));
		
		if (ratio.isVisible(1)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_contacts));
		}
		
		if (ratio.isVisible(2)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_preview));
		}
		
		return s.toString();
	}
	
	public void sortOrderUpdated() {
		mContactAdapter.sortOrderUpdated();
	}
	
	public void updateGroupMode() {
		mContactAdapter.updateGroupMode();
	}
	
	/**
	 * Both adapters get the filter so the filter list highlight and the contact list agree. The
	 * preview is cleared, and MainActivity receives a theme-tinted icon and the short description.
	 */
	public void setActiveFilter(ModelContact.ContactFilter filter) {
		mFilterAdapter.setActiveFilter(filter);
		mContactAdapter.setActiveFilter(filter);
		
		if (mViewSwitcher != null)
			getCurrentSwipeView().mContainer.mPreview.setModel(null);
		
		Drawable icon = new FilteredDrawable(mParent, filter.getIcon());
		icon.setColorFilter(ThemePrefs.getInstance(mParent).getColor(5), PorterDuff.Mode.SRC_IN);
		mParent.onFilterChange(icon,
							   filter.getDescription(mParent,
									   				 true));
	}
	
	@Override
	public ArrayList<BaseModel> getAllModels() {
		// Only items whose cookie is a BaseModel are collected, so other items of the grouped list
		// are skipped.
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		
		for (GroupedListAdapter.GroupedListItem item : mContactAdapter.getAllItems())
			if (item.mCookie instanceof BaseModel)
				list.add((BaseModel)item.mCookie);
		
		return list;
	}
	
	@Override
	public void prepareMenu(ArrayList<CharSequence> optionsMenu,
							ArrayList<Integer> optionsCommand) {
		// Expand and collapse are offered only when grouping is on (mGroupMode != 0). A null entry
		// with command 0 follows them.
		if (mContactAdapter.mGroupMode != 0) {
			optionsMenu.add(mParent.getText(R.string.menu_expand_all));
			optionsCommand.add(10100);
			
			optionsMenu.add(mParent.getText(R.string.menu_collapse_all));
			optionsCommand.add(10101);
			
			optionsMenu.add(null);
			optionsCommand.add(0);
		}
	}
	
	@Override
	public boolean processMenuCommand(int command) {
		switch (command) {
		// 8004 creates a contact preset from the active filter. 10100 and 10101 are the commands
		// added in prepareMenu, and only 10100 expands.
		case 8004:
			ActionContact.newContact(mParent, mContactAdapter.getActiveFilter());
			return true;
			
		case 10100:
		case 10101:
			mContactAdapter.expandAll(command == 10100);
			return true;
		}
		
		return false;
	}

	/**
	 * The contact screen has no date, so the day methods below report none and ignore input.
	 */
	@Override
	public int getCurrentDay() { return 0; }

	@Override
	public void setCurrentDay(int day) { }

	@Override
	public boolean isDateView() { return false; }

	@Override
	public boolean isDateVisible() { return false; }
	
	@Override
	public String getTagFilterKey() { return null; }
	
	@Override
	public boolean consumeBackButton() {
		MainContactContainer container =
				getCurrentSwipeView().mContainer;
		
		// Back steps one page back from a preview without contacts, or from contacts without filters;
		// otherwise the button is left to the caller.
		if (!container.isContactListVisible()) {
			if (container.isPreviewVisible()) {
				getCurrentSwipeView().doManualFling(false);
				return true;
			}
		} else {
			if (!container.isFilterListVisible()) {
				getCurrentSwipeView().doManualFling(false);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void exitPreview() {
		MainContactContainer container =
				getCurrentSwipeView().mContainer;
		
		// Leaves only a preview shown without the contact list.
		if (!container.isContactListVisible())
			if (container.isPreviewVisible())
				getCurrentSwipeView().doManualFling(false);
	}
	
	@Override
	public void reloadPreviewModel() {
		MainContactContainer container =
				getCurrentSwipeView().mContainer;
		
		// The preview is reloaded only when it is visible on the current page.
		if (container.isPreviewVisible())
			container.mPreview.reloadModel();
	}
	
	/**
	 * Tells the on-screen page's container apart from the other page's one.
	 */
	public boolean isMainContainer(MainContactContainer container) {
		return getCurrentSwipeView().mContainer == container;
	}
	
	public ContactSwipeContainer getCurrentSwipeView() {
		return (ContactSwipeContainer)mViewSwitcher.getCurrentView();
	}

	@Override
	public View makeView() {
		// Each page fills the switcher, which is a FrameLayout, so its layout params are
		// FrameLayout ones.
		View swipeView = new ContactSwipeContainer();
		swipeView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return swipeView;
	}
}

/*
 * Hosts the note tab: a ViewSwitcher holding two swipe pages, each with its own filter, note and
 * preview container, and a nav assist bar that names the layouts reachable by swiping. This view
 * owns the filter and note adapters and the ratio history, and both pages share them. A swipe
 * first asks scrollAllowed whether that direction is open. Then initNextView gives the incoming
 * page a layout from the history, the shared adapters, the current preview item and the note
 * list's scroll position. Back, filter changes and menu commands act on whichever page is current.
 */
package net.ixsaza.pi3.mainview.note;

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
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class MainViewNote
	extends RelativeLayout
	implements BaseMainView, ViewSwitcher.ViewFactory {
	
	/**
	 * One swipe page, filled entirely by a single MainNoteContainer.
	 */
	public class NoteSwipeContainer
		extends HScrollContainer {
		
		MainNoteContainer mContainer;
		
		public NoteSwipeContainer() {
			super(mViewSwitcher);
		
			mContainer = new MainNoteContainer(MainViewNote.this);
			// A new page opens on the most recent history layout showing pane 1, the note list.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}
		
		public void reloadData() {
			// Both pages point at the same adapters, so a data or filter change shows on either
			// page.
			mContainer.mFilters.setSharedAdapter(mFilterAdapter);
			mContainer.mNotes.setSharedAdapter(mNoteAdapter);
			mContainer.reloadData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measures the container at exactly this page's size, whatever the spec modes are.
			int wDim = MeasureSpec.getSize(widthMeasureSpec);
			int hDim = MeasureSpec.getSize(heightMeasureSpec);

			mContainer.measure(
					MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(hDim, MeasureSpec.EXACTLY));
			
			setMeasuredDimension(wDim, hDim);
		}
		
		@Override
		protected void onLayout(boolean changed,
								int left, int top,
								int right, int bottom) {
			mContainer.layout(0, 0,
							  mContainer.getMeasuredWidth(),
							  mContainer.getMeasuredHeight());
		}

		@Override
		protected boolean scrollAllowed(boolean forward) {
			// Forward is allowed from filters without notes, and into the preview only with a
			// selected note; once the preview shows, never.
			if (forward) {
				if (mContainer.isFilterListVisible() &&
					!mContainer.isNoteListVisible())
					return true;
				
				// Moving on to the preview needs a selected note
				if (!mContainer.isPreviewVisible())
					return mNoteAdapter.getActiveModel() != null ?
							true : false;
				
				return false;
			} else
				return !mContainer.isFilterListVisible();
		}

		@Override
		protected void initNextView(HScrollContainer target,
									boolean forward) {
			MainNoteContainer out =
				getCurrentSwipeView().mContainer;
			MainNoteContainer in =
				((NoteSwipeContainer)target).mContainer;
			
			// The incoming layout follows from the outgoing one: forward leads to notes, then
			// preview; backward to notes, then filters. If no branch matches, the incoming page
			// keeps its last ratio.
			if (forward) {
				if (!out.isNoteListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isPreviewVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(2));
			} else {
				if (!out.isNoteListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isFilterListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(0));
			}
			
			// The incoming page takes the shared adapters and the outgoing preview item. It uses
			// the same full-screen rule as MainNoteContainer.tripleTrackingFinished.
			in.mFilters.setSharedAdapter(mFilterAdapter);
			in.mNotes.setSharedAdapter(mNoteAdapter);
			in.mPreview.setModel(out.mPreview.getModel());
			in.mPreview.setFullScreen(!in.isNoteListVisible() &&
									   in.isPreviewVisible());
			
			// When both pages show notes, the incoming list starts at the outgoing list's first
			// visible row and that row's pixel offset. For example, row 12 scrolled 30 px up gives
			// setSelectionFromTop(12, -30). An empty list gives offset 0.
			if (out.isNoteListVisible() &&
				in.isNoteListVisible()) {
				int firstVisiblePos =
						out.mNotes.mListView.getFirstVisiblePosition();
				View v = out.mNotes.mListView.getChildAt(0);
				int top = v != null ? v.getTop() : 0;
				
				in.mNotes.mListView.setSelectionFromTop(
						firstVisiblePos, top);
			}
			
			in.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean stopping) {
			// The labels follow the incoming page while the switch runs.
			updateNavAssist(
					(NoteSwipeContainer)mViewSwitcher.getNextView());
		}
	}
	
	MainActivity mParent;
	NavAssistView mNavAssist;
	
	ViewSwitcher mViewSwitcher;
	
	/**
	 * Layouts used so far, kept separately per orientation. New and incoming pages take the most
	 * recent entry that has a given pane visible: 0 filters, 1 notes, 2 preview.
	 */
	TripleDividerViewGroup.TripleDividerHistory mHistory;
	
	NoteFilterListAdapter mFilterAdapter;
	public NoteListAdapter mNoteAdapter;
	
	public MainViewNote(MainActivity parent) {
		super(parent);
		
		mParent = parent;
		parent.updateTagFilter(getTagFilterKey());
		
		mFilterAdapter = new NoteFilterListAdapter(parent);
		mNoteAdapter = new NoteListAdapter(parent);
		// Restores the filter saved by MainNoteContainer.onFilterSelected. This runs before
		// mViewSwitcher exists, which setActiveFilter checks for.
		setActiveFilter(new ModelNote.NoteFilter(mParent.getPrefs().getString("appNoteCurrentFilter")));
		
		boolean isLandscape = Utils.isLandscape(parent);
		// Separate keys keep portrait and landscape layouts apart.
		mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(),
				isLandscape ? "appNoteRatioHistoryL" : "appNoteRatioHistoryP");
		
		// When nothing is saved, the history is seeded with fixed layouts, plus two more in
		// landscape and one more on tablets.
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
		// The switcher must be assigned and the history loaded before this call. ViewSwitcher
		// builds its two pages through makeView here, and each page's constructor reads both.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();
		
		mNavAssist = new NavAssistView(parent);
		boolean actionBarOnTop = mParent.getActionBarEx().isOnTop();
		LayoutParams lp = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		);
	    // The nav assist sits at the edge away from the action bar. Its id 1 lets the switcher's
	    // ABOVE or BELOW rule refer to it.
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
	
	protected void updateNavAssist(NoteSwipeContainer swipeContainer) {
		String l = null,
			   c,
			   r = null;
		MainNoteContainer container = swipeContainer.mContainer;
		
		// The right and left labels name the layout a forward or backward swipe would bring,
		// chosen as in initNextView. A label stays null when that swipe is not allowed or no
		// branch matches.
		if (swipeContainer.scrollAllowed(true))
			if (!container.isNoteListVisible())
				r = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isPreviewVisible())
				r = ratioToString(mHistory.getRecentWithVisible(2));
		
		if (swipeContainer.scrollAllowed(false))
			if (!container.isNoteListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isFilterListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(0));
		
		c = ratioToString(container.getTripleRatio());

		mNavAssist.setTexts(l, c, r);
	}
	
	/**
	 * Visible pane labels are joined with "/", so filters and notes give label_filters + "/" +
	 * label_notes; with no visible pane the result is "".
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context context = getContext();
		StringBuffer s = new StringBuffer();
		
		if (ratio.isVisible(0))
			s.append(context.getString(R.string.label_filters));
		
		if (ratio.isVisible(1)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_notes));
		}
		
		if (ratio.isVisible(2)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_preview));
		}
		
		return s.toString();
	}
	
	public void sortOrderUpdated() {
		mNoteAdapter.sortOrderUpdated();
	}
	
	public void updateGroupMode() {
		mNoteAdapter.updateGroupMode();
	}
	
	public void setActiveFilter(ModelNote.NoteFilter filter) {
		mFilterAdapter.setActiveFilter(filter);
		mNoteAdapter.setActiveFilter(filter);
		
		// Clears the current page's preview. mViewSwitcher is still null during the constructor's
		// call.
		if (mViewSwitcher != null)
			getCurrentSwipeView().mContainer.mPreview.setModel(null);
		
		// The filter icon is tinted with a theme colour before it goes to the activity together
		// with the filter's description.
		Drawable icon = new FilteredDrawable(mParent, filter.getIcon());
		icon.setColorFilter(ThemePrefs.getInstance(mParent).getColor(5), PorterDuff.Mode.SRC_IN);
		mParent.onFilterChange(icon,
							   filter.getDescription(mParent,
									   				 true));
	}
	
	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		
		// Items whose mCookie is not a BaseModel are left out.
		for (GroupedListAdapter.GroupedListItem item : mNoteAdapter.getAllItems())
			if (item.mCookie instanceof BaseModel)
				list.add((BaseModel)item.mCookie);
		
		return list;
	}
	
	@Override
	public void prepareMenu(ArrayList<CharSequence> optionsMenu,
							ArrayList<Integer> optionsCommand) {
		// Expand all and collapse all are offered only when the note adapter has a non-zero group
		// mode. A null label with command 0 follows them.
		if (mNoteAdapter.mGroupMode != 0) {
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
		// New text notes and new voice notes start from the active filter.
		case 8002:
			ActionNote.newNote(mParent, mNoteAdapter.getActiveFilter());
			return true;
			
		case 8006:
			ActionNote.newVoiceNote(mParent, mNoteAdapter.getActiveFilter());
			return true;
			
		case 10100:
		case 10101:
			// 10100 expands every group and 10101 collapses them.
			mNoteAdapter.expandAll(command == 10100);
			return true;
		}
		
		return false;
	}

	@Override
	public int getCurrentDay() { return 0; }

	@Override
	public void setCurrentDay(int day) { }

	@Override
	public boolean isDateView() { return false; }

	@Override
	public boolean isDateVisible() { return false; }
	
	@Override
	public String getTagFilterKey() { return "tagFilterNote"; }
	
	@Override
	public boolean consumeBackButton() {
		MainNoteContainer container =
				getCurrentSwipeView().mContainer;
		
		// Back steps one page back from a preview without notes, or from notes without filters;
		// otherwise the button is left to the caller.
		if (!container.isNoteListVisible()) {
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
		MainNoteContainer container =
				getCurrentSwipeView().mContainer;
		
		// Leaves only a preview shown without the note list.
		if (!container.isNoteListVisible())
			if (container.isPreviewVisible())
				getCurrentSwipeView().doManualFling(false);
	}
	
	@Override
	public void reloadPreviewModel() {
		MainNoteContainer container =
				getCurrentSwipeView().mContainer;
		
		// A hidden preview is not reloaded.
		if (container.isPreviewVisible())
			container.mPreview.reloadModel();
	}
	
	public boolean isMainContainer(MainNoteContainer container) {
		// An identity check that MainNoteContainer uses so only the shown page reacts to a
		// selection with a fling.
		return getCurrentSwipeView().mContainer == container;
	}
	
	public NoteSwipeContainer getCurrentSwipeView() {
		// The cast holds because makeView only creates NoteSwipeContainer pages.
		return (NoteSwipeContainer)mViewSwitcher.getCurrentView();
	}

	@Override
	public View makeView() {
		// Each page fills the switcher.
		View swipeView = new NoteSwipeContainer();
		swipeView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return swipeView;
	}
}

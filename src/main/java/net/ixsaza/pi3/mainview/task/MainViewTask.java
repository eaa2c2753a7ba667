/*
 * Hosts the task screen: a ViewSwitcher flips between two TaskSwipeContainer pages, each wrapping
 * a MainTaskContainer, and a NavAssistView bar names the current pane layout and what a swipe
 * either way would show. Both pages share one filter adapter and one task adapter. The ratio
 * history, stored separately for landscape and portrait, supplies the layout a swipe moves to. A
 * swipe calls scrollAllowed to gate the direction, initNextView to set up the incoming page from
 * the outgoing one, and viewSwitchInProgress to refresh the bar.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsPrint;

public class MainViewTask
	extends RelativeLayout
	implements BaseMainView, ViewSwitcher.ViewFactory {
	
	/**
	 * One swipeable page; its constructor reads the outer mViewSwitcher and mHistory, so both must
	 * be assigned before any page is built.
	 */
	public class TaskSwipeContainer
		extends HScrollContainer {
		
		MainTaskContainer mContainer;
		
		public TaskSwipeContainer() {
			super(mViewSwitcher);
		
			mContainer = new MainTaskContainer(MainViewTask.this);
			// A new page starts with the most recent history ratio that shows pane 1, the task
			// list.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}
		
		public void reloadData() {
			mContainer.mFilters.setSharedAdapter(mFilterAdapter);
			mContainer.mTasks.setSharedAdapter(mTaskAdapter);
			mContainer.reloadData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Fills exactly the size offered, whatever the spec mode, and onLayout then places the
			// container at the origin.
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
			if (forward) {
				// From filters alone, a forward swipe is always allowed because it reveals the
				// task list.
				if (mContainer.isFilterListVisible() &&
					!mContainer.isTaskListVisible())
					return true;
				
				// Moving on to the preview needs a selected task
				if (!mContainer.isPreviewVisible())
					return mTaskAdapter.getActiveModel() != null ?
							true : false;
				
				return false;
			} else
				return !mContainer.isFilterListVisible();
		}

		@Override
		protected void initNextView(HScrollContainer target,
									boolean forward) {
			MainTaskContainer out =
				getCurrentSwipeView().mContainer;
			MainTaskContainer in =
				((TaskSwipeContainer)target).mContainer;
			
			// Going forward from a layout without tasks takes the latest ratio showing tasks, and
			// from one with tasks but no preview the latest showing the preview. The backward
			// branch mirrors this toward the filters. If no branch matches, the incoming page
			// keeps the ratio it already had.
			if (forward) {
				if (!out.isTaskListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isPreviewVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(2));
			} else {
				if (!out.isTaskListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if (!out.isFilterListVisible())
					in.applyTripleRatio(mHistory.getRecentWithVisible(0));
			}
			
			// The shared adapters and the copied preview model make the incoming page show the
			// same data and item as the outgoing one.
			in.mFilters.setSharedAdapter(mFilterAdapter);
			in.mTasks.setSharedAdapter(mTaskAdapter);
			in.mPreview.setModel(out.mPreview.getModel());
			in.mPreview.setFullScreen(!in.isTaskListVisible() &&
									   in.isPreviewVisible());
			
			// Carries the list scroll over so it doesn't jump. For example, with row 12 at the top
			// and its view 30 pixels above the edge, top is -30 and the incoming list is set to
			// row 12 at -30. With no child views the offset is 0.
			if (out.isTaskListVisible() &&
				in.isTaskListVisible()) {
				int firstVisiblePos =
						out.mTasks.mListView.getFirstVisiblePosition();
				View v = out.mTasks.mListView.getChildAt(0);
				int top = v != null ? v.getTop() : 0;
				
				in.mTasks.mListView.setSelectionFromTop(
						firstVisiblePos, top);
			}
			
			in.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean stopping) {
			// Uses the next view so the bar describes the layout being swiped to.
			updateNavAssist(
					(TaskSwipeContainer)mViewSwitcher.getNextView());
		}
	}
	
	MainActivity mParent;
	NavAssistView mNavAssist;
	
	ViewSwitcher mViewSwitcher;
	
	/**
	 * Ratios per pane layout, read through getRecentWithVisible by pane index: 0 filters, 1 tasks,
	 * 2 preview.
	 */
	TripleDividerViewGroup.TripleDividerHistory mHistory;
	
	TaskFilterListAdapter mFilterAdapter;
	public TaskListAdapter mTaskAdapter;
	
	public MainViewTask(MainActivity parent) {
		super(parent);
		
		mParent = parent;
		parent.updateTagFilter(getTagFilterKey());
		
		mFilterAdapter = new TaskFilterListAdapter(parent);
		mTaskAdapter = new TaskListAdapter(parent);
		// Restores the filter string saved by onFilterSelected. This runs before mViewSwitcher
		// exists, which is why setActiveFilter checks it for null.
		setActiveFilter(new ModelTask.TaskFilter(mParent.getPrefs().getString("appTaskCurrentFilter")));
		
		boolean isLandscape = Utils.isLandscape(parent);
		mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(),
				isLandscape ? "appTaskRatioHistoryL" : "appTaskRatioHistoryP");
		
		// Seeded only when nothing was stored: three entries on every device, plus two in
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
		// ViewSwitcher.setFactory calls makeView twice, creating both pages here, so mHistory and
		// mViewSwitcher must already be set.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();
		
		mNavAssist = new NavAssistView(parent);
		boolean actionBarOnTop = mParent.getActionBarEx().isOnTop();
		LayoutParams lp = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		);
	    // The bar sits on the edge opposite the action bar. Its id 1 is the anchor of the
	    // switcher's ABOVE or BELOW rule below.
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
		if (mTaskAdapter != null)
			UtilsPrint.printListView(mParent,
					mParent.getString(R.string.title_print_tasks),
					mTaskAdapter);
	}
	
	@Override
	public boolean supportsPrinting() {
		return mTaskAdapter != null;
	}
	
	protected void updateNavAssist(TaskSwipeContainer swipeContainer) {
		String l = null,
			   c,
			   r = null;
		MainTaskContainer container = swipeContainer.mContainer;
		
		// A side label is filled only in a direction scrollAllowed permits, using the same history
		// picks as initNextView. A null label leaves that side empty.
		if (swipeContainer.scrollAllowed(true))
			if (!container.isTaskListVisible())
				r = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isPreviewVisible())
				r = ratioToString(mHistory.getRecentWithVisible(2));
		
		if (swipeContainer.scrollAllowed(false))
			if (!container.isTaskListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!container.isFilterListVisible())
				l = ratioToString(mHistory.getRecentWithVisible(0));
		
		c = ratioToString(container.getTripleRatio());

		mNavAssist.setTexts(l, c, r);
	}
	
	/**
	 * Joins the labels of the visible panes in filter, task, preview order. For example, panes 0
	 * and 2 give the filters label, "/", then the preview label.
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context context = getContext();
		StringBuffer s = new StringBuffer();
		
		if (ratio.isVisible(0))
			s.append(context.getString(R.string.label_filters));
		
		if (ratio.isVisible(1)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_tasks));
		}
		
		if (ratio.isVisible(2)) {
			if (s.length() != 0)
				s.append("/");
			s.append(context.getString(R.string.label_preview));
		}
		
		return s.toString();
	}
	
	public void sortOrderUpdated() {
		mTaskAdapter.sortOrderUpdated();
	}
	
	public void updateGroupMode() {
		mTaskAdapter.updateGroupMode();
	}
	
	public void setActiveFilter(ModelTask.TaskFilter filter) {
		mFilterAdapter.setActiveFilter(filter);
		mTaskAdapter.setActiveFilter(filter);
		
		// Clears the preview because the old task may not pass the new filter.
		if (mViewSwitcher != null)
			getCurrentSwipeView().mContainer.mPreview.setModel(null);
		
		mParent.onFilterChange(mTaskAdapter.makeActiveFilterIcon(filter),
							   filter.getDescription(mParent,
									   				 true));
	}
	
	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		
		// Items whose cookie isn't a BaseModel are skipped.
		for (GroupedListAdapter.GroupedListItem item : mTaskAdapter.getAllItems())
			if (item.mCookie instanceof BaseModel)
				list.add((BaseModel)item.mCookie);
		
		return list;
	}
	
	@Override
	public void prepareMenu(ArrayList<CharSequence> optionsMenu,
							ArrayList<Integer> optionsCommand) {
		// Expand and collapse entries appear only in a grouped mode, followed by a null entry with
		// command 0.
		if (mTaskAdapter.mGroupMode != 0) {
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
		// 10100 and 10101 are the ids prepareMenu registers; 10100 expands all groups and 10101
		// collapses them. 8000 creates a task under the active filter.
		switch (command) {
		case 8000:
			ActionTask.newTask(mParent, mTaskAdapter.mActiveFilter);
			return true;
			
		case 10100:
		case 10101:
			mTaskAdapter.expandAll(command == 10100);
			return true;
		}
		
		return false;
	}

	/**
	 * Tasks have no date, so the day and date methods are fixed stubs.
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
	public String getTagFilterKey() { return "tagFilterTask"; }
	
	@Override
	public boolean consumeBackButton() {
		MainTaskContainer container =
				getCurrentSwipeView().mContainer;
		
		if (!container.isTaskListVisible()) {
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
		MainTaskContainer container =
				getCurrentSwipeView().mContainer;
		
		if (!container.isTaskListVisible())
			if (container.isPreviewVisible())
				getCurrentSwipeView().doManualFling(false);
	}
	
	@Override
	public void reloadPreviewModel() {
		MainTaskContainer container =
				getCurrentSwipeView().mContainer;
		
		if (container.isPreviewVisible())
			container.mPreview.reloadModel();
	}
	
	public boolean isMainContainer(MainTaskContainer container) {
		// Compares identity, so only the page currently shown counts.
		return getCurrentSwipeView().mContainer == container;
	}
	
	public TaskSwipeContainer getCurrentSwipeView() {
		return (TaskSwipeContainer)mViewSwitcher.getCurrentView();
	}

	@Override
	public View makeView() {
		View swipeView = new TaskSwipeContainer();
		swipeView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return swipeView;
	}
}

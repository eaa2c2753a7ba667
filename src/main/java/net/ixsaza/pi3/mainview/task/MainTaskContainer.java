/*
 * Lays out the task screen's three panes (filter list, task list and item preview) inside a triple
 * divider group, and reacts to selections in them and to divider drags. Which panes show is read
 * from two ratios: an outer ratio of 0 leaves only the preview and 1 hides it, while a sub-group
 * ratio of 0 hides the filters and 1 hides the tasks. Selecting a filter or task while the next
 * pane is hidden posts a forward swipe through the owning MainViewTask.
 */
package net.ixsaza.pi3.mainview.task;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.shared.Utils;

public class MainTaskContainer extends TripleDividerViewGroup
	implements TaskFilterListView.OnSelectionListener,
			   TaskListView.OnSelectionListener {
	
	MainViewTask mParent;
	/**
	 * Ratio captured when a divider drag starts; when the drag ends it is passed with the new
	 * ratio to mHistory.replace.
	 */
	TripleRatio mOldRatio;
	
	TaskFilterListView mFilters;
	TaskListView mTasks;
	ItemPreviewContainerNew mPreview;
	
	public MainTaskContainer(MainViewTask parent) {
		super(parent.getContext());
		
		mParent = parent;
		
		mFilters = new TaskFilterListView(mParent, this);
		mTasks = new TaskListView(mParent, this);
		mPreview = new ItemPreviewContainerNew(mParent.mParent);

		boolean isLandscape = Utils.isLandscape(parent.getContext());
		boolean isTablet = Utils.isTablet(parent.getContext());
		mFilters.getBoxLines().set(false, false, true, !isLandscape);
		mTasks.getBoxLines().set(false, false, true, !isLandscape);
		mPreview.getBoxLines().set(false, false, true, false);

		// Each of the two orientations and each float array has one entry per divider. The first
		// divider runs left-right in landscape or on tablets, and the second only in landscape.
		init(new View[] {
			mFilters,
			mTasks,
			mPreview,
		}, new FlexibleDividerViewGroup.Orientation[] {
			(isLandscape || isTablet) ?
					FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
			isLandscape ?
					FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
		}, new float[] {
			0.400f,
			0.625f,
		}, new float[] {
			0.000f,
			0.000f,
		}, new float[] {
			0.600f,
			1.000f,
		});
	}
	
	@Override
	protected void tripleTrackingStarted() {
		mOldRatio = getTripleRatio();
		// Keeps the surrounding swipe container from treating this divider drag as a page swipe.
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}
	
	@Override
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());
		
		// The preview goes full screen whenever the task list is hidden but the preview still
		// shows.
		mPreview.setFullScreen(!isTaskListVisible() &&
							   isPreviewVisible());
	}
	
	public void reloadData() {
	}
	
	public boolean isPreviewVisible() {
		return getRatio() != 1;
	}
	
	public boolean isTaskListVisible() {
		return getRatio() != 0 &&
			   mSubGroup.getRatio() != 1;
	}
	
	public boolean isFilterListVisible() {
		return getRatio() != 0 &&
			   mSubGroup.getRatio() != 0;
	}

	@Override
	public void onFilterSelected(ModelTask.TaskFilter filter) {
		// The filter is stored as a string so that MainViewTask's constructor can rebuild the same
		// filter on the next start.
		mParent.mParent.getPrefs().setString("appTaskCurrentFilter",
											 filter.toString());
		mParent.setActiveFilter(filter);
		
		// Only the displayed container swipes, and only while the task list is hidden. The post
		// defers the fling until this selection callback has returned.
		if (mParent.isMainContainer(this) &&
			!isTaskListVisible() &&
			filter != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}
	
	@Override
	public void onTaskSelected(ModelTask task, boolean outside) {
		mPreview.setModel(task);
		
		// Swipes forward to the preview only for an outside selection of a non-null task, in the
		// displayed container, while the preview is hidden.
		if (outside &&
			mParent.isMainContainer(this) &&
			!isPreviewVisible() &&
			task != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}
}

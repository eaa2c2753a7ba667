/*
 * Lays out the note filter list, the note list and the note preview as three resizable panes, and
 * works out which are visible from the two divider ratios. A finished divider drag is written into
 * the parent's ratio history, and the nav assist labels are refreshed. On the current page,
 * picking a filter or note while the next pane is hidden posts a forward fling, so the selection
 * leads on to that pane.
 */
package net.ixsaza.pi3.mainview.note;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.shared.Utils;

/**
 * Holds filters, notes and preview. The outer ratio splits off the preview, and mSubGroup
 * splits filters from notes.
 */
public class MainNoteContainer extends TripleDividerViewGroup
	implements NoteFilterListView.OnSelectionListener,
	NoteListView.OnSelectionListener
{

	MainViewNote				mParent;
	NoteFilterListView	mFilters;
	NoteListView		mNotes;
	ItemPreviewContainerNew	mPreview;

	public MainNoteContainer(MainViewNote parent)
	{
		super(parent.getContext());
		mParent = parent;

		mFilters = new NoteFilterListView(mParent, this);
		mNotes = new NoteListView(mParent, this);
		mPreview = new ItemPreviewContainerNew(mParent.mParent);

		boolean isLandscape = Utils.isLandscape(parent.getContext());
		boolean isTablet = Utils.isTablet(parent.getContext());

		// The box lines differ only in the last flag, which is set for both lists in portrait and
		// never for the preview.
		mFilters.getBoxLines().set(false, false, true, !isLandscape);
		mNotes.getBoxLines().set(false,  false, true, !isLandscape);
		mPreview.getBoxLines().set(false, false, true, false);

		init(new View[] { mFilters, mNotes, mPreview },
			new FlexibleDividerViewGroup.Orientation[] {
				isLandscape || isTablet ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
						: FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
						: FlexibleDividerViewGroup.Orientation.TOP_BOTTOM },
			new float[] { 0.4f, 0.625f }, new float[] { 0.0f, 0.0f },
			new float[] { 0.6f, 1.0f });
	}

	/**
	 * Ratio at the start of a divider drag. When the drag ends it is replaced in the history by
	 * the final ratio.
	 */
	TripleDividerViewGroup.TripleRatio	mOldRatio;
	@Override
	protected void tripleTrackingStarted() {
		mOldRatio = getTripleRatio();
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}

	@Override
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());
		// The preview is full screen only when it is shown and the note list is not.
		mPreview.setFullScreen(!isNoteListVisible() && isPreviewVisible());
	}

	public boolean isPreviewVisible() {
		// A ratio of 1.0 gives the whole width or height to the filter and note side.
		return (getRatio() != 1.0f);
	}

	public boolean isNoteListVisible() {
		// An outer ratio of 0.0 leaves only the preview. A sub ratio of 1.0 gives the whole filter
		// and note side to the filters, and 0.0 gives it to the notes.
		return (getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f);
	}

	public boolean isFilterListVisible() {
		return (getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f);
	}

	@Override
	public void onFilterSelected(ModelNote.NoteFilter item) {
		// The MainViewNote constructor reads this string back to restore the filter.
		mParent.mParent.getPrefs().setString("appNoteCurrentFilter", item.toString());
		mParent.setActiveFilter(item);

		// Only the current page advances, and only while its note list is hidden. The fling is
		// posted, so it runs after this callback returns.
		if (mParent.isMainContainer(this) && !isNoteListVisible() && item != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}

	@Override
	public void onNoteSelected(ModelNote item) {
		mPreview.setModel(item);

		// Same rule as onFilterSelected, here leading on to the preview.
		if (mParent.isMainContainer(this) && !isPreviewVisible() && item != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}

	public void reloadData() {
	}
}

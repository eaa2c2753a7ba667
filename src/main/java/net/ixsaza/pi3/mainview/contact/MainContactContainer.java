/*
 * Lays out three panes (contact filters, contacts and a preview) with two dividers from
 * TripleDividerViewGroup, and picks each divider's orientation from device orientation and tablet
 * status. It is the selection listener for both lists: a chosen filter is saved to preferences and
 * passed to the parent, and a chosen contact goes to the preview. Either one may trigger a swipe
 * fling when the next pane is hidden. Dragging a divider blocks paging for that touch and records
 * the old and new ratios in the parent's history.
 */
package net.ixsaza.pi3.mainview.contact;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.shared.Utils;

public class MainContactContainer extends TripleDividerViewGroup
	implements ContactFilterListView.OnSelectionListener,
	ContactListView.OnSelectionListener
{

	MainViewContact				mParent;
	ContactFilterListView	mFilters;
	ContactListView		mContacts;
	ItemPreviewContainerNew	mPreview;

	public MainContactContainer(MainViewContact parent)
	{
		super(parent.getContext());
		mParent = parent;

		mFilters = new ContactFilterListView(mParent, this);
		mContacts = new ContactListView(mParent, this);
		mPreview = new ItemPreviewContainerNew(mParent.mParent);

		boolean isLandscape = Utils.isLandscape(parent.getContext());
		boolean isTablet = Utils.isTablet(parent.getContext());

		mFilters.getBoxLines().set(false, false, true, !isLandscape);
		mContacts.getBoxLines().set(false,  false, true, !isLandscape);
		mPreview.getBoxLines().set(false, false, true, false);

		init(new View[] { mFilters, mContacts, mPreview },
			new FlexibleDividerViewGroup.Orientation[] {
				isLandscape || isTablet ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
						: FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
						: FlexibleDividerViewGroup.Orientation.TOP_BOTTOM },
			new float[] { 0.4f, 0.625f }, new float[] { 0.0f, 0.0f },
			new float[] { 0.6f, 1.0f });
	}

	/**
	 * Ratio captured when a divider drag starts, so the finish can record the change from it to
	 * the new ratio.
	 */
	TripleDividerViewGroup.TripleRatio	mOldRatio;
	@Override
	protected void tripleTrackingStarted() {
		mOldRatio = getTripleRatio();
		// Without this, dragging a divider would also page the swipe view.
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}

	@Override
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());
		// The preview goes full screen only when it is shown and the contact list is hidden.
		mPreview.setFullScreen(!isContactListVisible() && isPreviewVisible());
	}

	/**
	 * An outer ratio of 1 hides the preview and 0 hides both lists; within the sub group, 1 hides
	 * the contacts and 0 hides the filters.
	 */
	public boolean isPreviewVisible() {
		return (getRatio() != 1.0f);
	}

	public boolean isContactListVisible() {
		return (getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f);
	}

	public boolean isFilterListVisible() {
		return (getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f);
	}

	@Override
	public void onFilterSelected(ModelContact.ContactFilter item) {
		mParent.mParent.getPrefs().setString("appContactCurrentFilter", item.toString());
		mParent.setActiveFilter(item);

		// When this is the main container and the contacts are hidden, a manual fling of the
		// current swipe view is posted to run after the current event.
		if (mParent.isMainContainer(this) && !isContactListVisible() && item != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}

	@Override
	public void onContactSelected(ModelContact item) {
		mPreview.setModel(item);

		// The same posted fling applies when the preview is hidden at the moment a contact is
		// chosen.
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

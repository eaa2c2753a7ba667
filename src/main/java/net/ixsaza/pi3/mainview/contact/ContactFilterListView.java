/*
 * Shows the shared filter adapter in a single-choice list. A tap reports the tapped item's filter
 * to the selection listener. A long press opens a popup at the touch point with "new contact" and,
 * for group items, "delete". A box outline is painted over the rows after the children are drawn.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.GroupedListAdapter.ItemViewInterface;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContact.ContactFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactFilterListView extends ListView implements OnItemClickListener, OnItemLongClickListener {

	/**
	 * Receives the filter of each tapped item row. Header rows never reach it.
	 */
	public interface OnSelectionListener {
		void onFilterSelected(ModelContact.ContactFilter filter);
	}

	MainViewContact mParent;
	ContactFilterListAdapter mAdapter;
	OnSelectionListener mSelectionListener;

	BoxLines mBoxLines;
	public BoxLines getBoxLines() { return mBoxLines; }

	public ContactFilterListView(MainViewContact parent, OnSelectionListener selectionListener) {
		super(parent.getContext());

		mParent = parent;
		mSelectionListener = selectionListener;
		mBoxLines = new BoxLines(parent.getContext());

		ThemePrefs prefs = ThemePrefs.getInstance(getContext());

		setCacheColorHint(0x00000000);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setBackgroundColor(prefs.getColor(1));
		setFadingEdgeLength(0);
		setSelector(prefs.getButtonBg());
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void setSharedAdapter(ContactFilterListAdapter adapter) {
		mAdapter = adapter;
		// Registers this view with the adapter so that the adapter's reload can scroll it to the
		// active row.
		mAdapter.setListView(this);

		// Initial selection of the saved item position
		if (mAdapter.getActiveFilter() != null) {
			final int pos = mAdapter.getActivePosition();

			post(new Runnable() {
				public void run() {
					// Visibility check, e.g. with rows 0–9 visible: pos 12 scrolls, pos 5 does
					// not. Because of <=, pos 9 (the possibly cut-off last row) also scrolls.
					if (getFirstVisiblePosition() > pos
							|| getLastVisiblePosition() <= pos) {
						setSelection(pos);
					}
				}
			});
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Keeps the scroll position across adapter swaps by remembering the first visible index
		// and its top pixel offset, then restoring both.
		int pos = getFirstVisiblePosition();
		View item = getChildAt(0);
		int top = item != null ? item.getTop() : 0;
		super.setAdapter(adapter);
		setSelectionFromTop(pos, top);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Box lines are sized again whenever the view is resized.
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Draw the outlines box
		mBoxLines.draw(canvas);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = mAdapter.getItem(position);
		// Positions that are not items (section headers) are ignored.
		if (item instanceof GroupedListItem) {
			GroupedListItem listItem = (GroupedListItem)item;
			if (listItem.mCookie instanceof ContactFilter) {
				ContactFilter filter = (ContactFilter) listItem.mCookie;
				if (mSelectionListener != null) {
					mSelectionListener.onFilterSelected(filter);
				}
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = mAdapter.getItem(position);

		if (item instanceof GroupedListItem) {
			GroupedListItem listItem = (GroupedListItem) item;
			if (listItem.mCookie instanceof ContactFilter
					&& view instanceof ItemViewInterface) {

				final ContactFilter filter = (ContactFilter) listItem.mCookie;

				ArrayList<CharSequence> ar = new ArrayList<CharSequence>();
				ArrayList<Integer> at = new ArrayList<Integer>();
				// Uses the last touch point recorded by the item view, translated into the popup
				// wrapper's coordinates so the menu opens under the finger.
				Point loc = ((ItemViewInterface)view).getLastCoordinates();
				Utils.translateCoordinates(loc, view, mParent.mParent.getPopupWrapper());

				Context ctx = getContext();
				ar.add(ctx.getString(R.string.menu_new_contact));
				at.add(8004);

				// The trimmed item title becomes the popup's heading.
				String title = listItem.mTitle.toString().trim();
				if (filter.getType() == 2) {
					ar.add(ctx.getString(R.string.menu_delete));
					at.add(7005);
				}

				PopupEngine.showPopupMenu(
						mParent.mParent.getPopupWrapper(),
						title,
						Utils.toArrayCS(ar),
						Utils.toArrayInt(at),
						loc,
						PopupEngine.MenuDirection.UP_LEFT,
						new PopupEngine.BasicMenuListener() {
				    		public void itemSelected(int tag) {
				    			// Passed to the delete action so that the filter list is rebuilt
				    			// afterwards.
				    			Runnable reload = new Runnable() {
					    			public void run() {
					    				mAdapter.reloadData();
					    			}
					    		};

				    			if (tag == 8004) {
					    			ActionContact.newContact(mParent.mParent, filter);
				    			} else if (filter.getType() == 2) {
				    				switch (tag) {
					    				case 7004:
					    					Utils.showNotImplemented(mParent.getContext());
					    					break;
					    				case 7005:
					    					// The details passed here are all the group ids
					    					// collected for this title, which is more than one
					    					// when same-titled groups were merged.
					    					ActionContact.deleteGroup(mParent.getContext(), filter.getDetails(), reload);
					    				break;
					    			}
				    			}
				    		}
				});

				// Returning true consumes the long press, so no click is delivered for the same
				// touch.
				return true;
			}
		}

		return false;
	}
}

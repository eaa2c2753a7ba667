/*
 * A ListView that shows the shared NoteFilterListAdapter and paints BoxLines over its children. A
 * tap passes the row's NoteFilter to the OnSelectionListener. A long press opens a popup titled
 * with the row's name, offering a new note and, for folder and tag rows, edit and delete.
 * setSharedAdapter must be called before any taps, because both click handlers read rows through
 * mAdapter.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.ContentValues;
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
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.GroupedListAdapter.ItemViewInterface;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelNote.NoteFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class NoteFilterListView extends ListView implements OnItemClickListener, OnItemLongClickListener {
	
	/**
	 * Callback through which a tapped filter row is reported to the owner.
	 */
	public interface OnSelectionListener {
		public void onFilterSelected(NoteFilter filter);
	}
	
	OnSelectionListener mSelectionListener;
	BoxLines mBoxLines;
	MainViewNote mParent;
	NoteFilterListAdapter mAdapter;
	
	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	public NoteFilterListView(MainViewNote parent, OnSelectionListener listener) {
		super(parent.getContext());
		mParent = parent;
		mSelectionListener = listener;
		// BoxLines is sized in onSizeChanged and painted after the children in dispatchDraw, so it
		// appears above the rows.
		mBoxLines = new BoxLines(parent.getContext());
		
		// theme setup / parameters
		final ThemePrefs themes = ThemePrefs.getInstance(getContext());
		
		// A cache colour hint of 0 stops the list from painting an opaque colour behind its rows
		// while scrolling. Single-choice mode is set for the row selection.
		setCacheColorHint(0);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
				
		setBackgroundColor(themes.getColor(1));
		setFadingEdgeLength(0);
		setSelector(themes.getButtonBg());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}
	
	public void setSharedAdapter(NoteFilterListAdapter adapter) {
		mAdapter = adapter;
		// Gives the adapter this list, so its first load can scroll to the active filter.
		mAdapter.setListView(this);
		if(mAdapter.getActiveFilter() != null) {
			final int pos = mAdapter.getActivePosition();
			post(new Runnable() {
				public void run() {
					// only select if we have to scroll
					if(getFirstVisiblePosition() > pos || getLastVisiblePosition() <= pos) {
						setSelection(pos);
					}
				}
			});
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
	    // Saves the first visible position and the pixel offset of its top, then restores both
	    // after the adapter swap so the list keeps its place. For example, position 5 at top -12
	    // is restored to exactly that offset.
	    final int position = getFirstVisiblePosition();
	    View view = getChildAt(0);
	    final int top = view != null ? view.getTop() : 0;

	    super.setAdapter(adapter);

	    setSelectionFromTop(position,top);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines must be re-initialised at each new size before it is next drawn.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos, long arg3) {
		// Items come from mAdapter rather than adapterView. Rows that are not a GroupedListItem
		// with a NoteFilter cookie are ignored.
		Object o = mAdapter.getItem(pos);
		if(o instanceof GroupedListItem) {
			GroupedListItem item = (GroupedListItem) o;
			if(item.mCookie instanceof NoteFilter && mSelectionListener != null) {
				mSelectionListener.onFilterSelected((NoteFilter) item.mCookie);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View clickedView, int pos, long arg3) {
		final Object o = mAdapter.getItem(pos);
		if(o instanceof GroupedListItem) {
			GroupedListItem item = (GroupedListItem) o;
			if(item.mCookie instanceof NoteFilter && clickedView instanceof ItemViewInterface) {
				final NoteFilter filter = (NoteFilter) item.mCookie;
				
				final ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
				final ArrayList<Integer> menuValues = new ArrayList<Integer>();
				// Uses the last touch point reported by the item view, converted into the popup
				// wrapper's coordinates.
				final Point p = ((ItemViewInterface)clickedView).getLastCoordinates();
				Utils.translateCoordinates(p, clickedView, mParent.mParent.getPopupWrapper());
				
				final Context ctx = getContext();
				menuItems.add(ctx.getString(R.string.menu_new_note));
				menuValues.add(8002);
				// Trimming drops the trailing spaces that the adapter appends to folder titles to
				// hold the account icon.
				final String title = item.mTitle.toString().trim();
				switch(filter.getType()) {
					case 1: 
					case 2: {
						// For folder and tag rows, a null entry with value 0 is placed between the
						// new-note entry and the edit and delete entries.
						menuItems.add(null);
						menuValues.add(0);
						menuItems.add(ctx.getString(R.string.menu_edit));
						menuValues.add(7004);
						menuItems.add(ctx.getString(R.string.menu_delete));
						menuValues.add(7005);
						break;
					}
				}
				
				PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), 
						title, 
						Utils.toArrayCS(menuItems), Utils.toArrayInt(menuValues), 
						p, 
						PopupEngine.MenuDirection.UP_LEFT, 
						new PopupEngine.BasicMenuListener() {							
							@Override
							public void itemSelected(int val) {
								// Only the delete actions receive this callback, so the list is
								// reloaded once a deletion completes.
								final Runnable afterModification = new Runnable() {
									@Override
									public void run() {
										mAdapter.reloadData();
									}
								};
								
								if(val == 8002) {
									// The long-pressed row's filter is passed on with the new-note
									// request.
									ActionNote.newNote(mParent.mParent, filter);
								} else {
									
									ContentValues values = new ContentValues();
									
									switch(filter.getType()) {
									case 1: {
										// The id comes from the filter's details and the title is
										// the trimmed row text, which for tags still includes any
										// emoji prefix.
										values.put("_id", filter.getDetails());
										values.put("folder_title", ((GroupedListItem) o).mTitle.toString().trim());
										switch(val) {
										case 7004: {
											ActionFolder.edit(mParent.mParent, values);
											break;
										}
										case 7005: {
											ActionFolder.delete(mParent.mParent.getPopupWrapper(), values, afterModification);
											break;
										}
										}
										break;
									}
									case 2: {
										values.put("_id", filter.getDetails());
										values.put("tag_title", ((GroupedListItem) o).mTitle.toString().trim());
										switch(val) {
										case 7004: {
											ActionTag.edit(mParent.mParent, values);
											break;
										}
										case 7005: {
											ActionTag.delete(mParent.mParent.getPopupWrapper(), values, afterModification);
											break;
										}
										}
										break;
									}
									}
								}		
							}
						});				
				return true;
			}
		}
		return false;
	}
}

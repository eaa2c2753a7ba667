/*
 * Shows task filters from a shared adapter as a themed list and draws BoxLines on top of its rows.
 * A tap on a filter row passes that filter to the selection listener. A long press opens a popup
 * menu with a new-task entry, plus edit and delete entries for four filter types; those entries
 * hand the filter's id and title to the matching Action class. setSharedAdapter must be called
 * before any tap, since both item handlers read mAdapter.
 */
package net.ixsaza.pi3.mainview.task;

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
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTask.TaskFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class TaskFilterListView extends ListView implements
		OnItemClickListener, OnItemLongClickListener {
	
	/**
	 * May be null; onItemClick then ignores taps.
	 */
	OnSelectionListener mSelectionListener;
	
	public interface OnSelectionListener {
		public void onFilterSelected(ModelTask.TaskFilter filter);
	}
		
	/**
	 * Assigned only in setSharedAdapter.
	 */
	TaskFilterListAdapter mAdapter;
	MainViewTask mParent;
	BoxLines mBoxLines;
				
	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	public TaskFilterListView(MainViewTask parent, 
			OnSelectionListener selectionListener) {
		super(parent.getContext());
		
		mParent = parent;
		mSelectionListener = selectionListener;
		mBoxLines = new BoxLines(parent.getContext());
		
		ThemePrefs tp = ThemePrefs.getInstance(getContext());
		// A zero cache color hint keeps the themed background from being painted over while the
		// list scrolls.
		setCacheColorHint(0);			
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setBackgroundColor(tp.getColor(1));
		setFadingEdgeLength(0);
		setSelector(tp.getButtonBg());
		setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	}	
	
	public void setSharedAdapter(TaskFilterListAdapter adapter) { 
		mAdapter = adapter;
		mAdapter.setListView(this);
		
		if (mAdapter.getActiveFilter() != null) {
			final int pos = mAdapter.getActivePosition();
			// Posted so the check runs after layout, when the visible positions are valid.
			// Example: with rows 3 to 9 visible, pos 12 gives 9 <= 12 and scrolls, while pos 5
			// does not. pos equal to the last visible row also scrolls, since that row may be
			// partly cut off.
			post(new Runnable() { 
				public void run() {
					if ( getFirstVisiblePosition() > pos || 
							getLastVisiblePosition() <= pos ) { 
						setSelection(pos);
					}
				}
			});
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
        // Saves the first visible row and its pixel offset, then restores them after the adapter
        // swap so the list keeps its scroll place. An empty list has no child, so the offset falls
        // back to 0.
        int index = this.getFirstVisiblePosition();
        View v = this.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
		super.setAdapter(adapter);		
		setSelectionFromTop(index, top);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);		
		// BoxLines is resized with each size change, before the next draw uses it.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the lines sit on top of them.
		mBoxLines.draw(canvas);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = mAdapter.getItem(position);
		
		// Rows that are not GroupedListItems, or whose cookie is not a TaskFilter, are ignored.
		if (obj instanceof GroupedListItem) { 
			GroupedListItem item = (GroupedListItem) obj;
			
			if (item.mCookie instanceof TaskFilter) { 
				if (mSelectionListener != null) 
					mSelectionListener.onFilterSelected((TaskFilter) item.mCookie);
			}
		}		
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Object obj = mAdapter.getItem(position);
		
		if (obj instanceof GroupedListItem) { 
			GroupedListItem item = (GroupedListItem) obj;
			
			// The view must implement ItemViewInterface, since its last touch point anchors the
			// popup.
			if (item.mCookie instanceof TaskFilter && 
					view instanceof GroupedListAdapter.ItemViewInterface) { 
				
				final TaskFilter filter = (TaskFilter) item.mCookie;
				ArrayList<CharSequence> items = new ArrayList<CharSequence>();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				
				// Moves the touch point from row coordinates into the popup wrapper's space.
				Point coords = ((GroupedListAdapter.ItemViewInterface) view).getLastCoordinates();
				Utils.translateCoordinates(coords, view, mParent.mParent.getPopupWrapper());				
				
				Context c = getContext();
				items.add(c.getString(R.string.menu_new_task));
				// The new-task entry, id 8000, is offered for every filter type.
				ids.add(8000);

				final String dialogTitle = item.mTitle.toString().trim();
				
				// folder, context, tag and smart group filters can be edited and deleted
				switch (filter.getType()) {
				case 10:
				case 11:
				case 12:					
				case 100:
					// A null entry with id 0 goes before the edit (7004) and delete (7005)
					// entries.
					items.add(null);
					ids.add(0);
					items.add(c.getString(R.string.menu_edit));
					ids.add(7004);
					items.add(c.getString(R.string.menu_delete));
					ids.add(7005);
				}				
				
				PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), 
						dialogTitle, Utils.toArrayCS(items), Utils.toArrayInt(ids), coords, 
						PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() { 
					public void itemSelected(int id) { 
						
						// Passed only to the delete actions, so the list reloads after a removal.
						Runnable refresh = new Runnable() { 
							public void run() { 
								mAdapter.reloadData();
							}
						}; 
						
						// The new task gets the long-pressed filter.
						if (id == 8000) { 
							ActionTask.newTask(mParent.mParent, filter);
						} else {
							// Each type puts the filter's details under "_id" and the trimmed row
							// title under its own key: folder_title, context_title, tag_title or
							// title.
							ContentValues cv = new ContentValues();
							
							switch (filter.getType()) {
							case 10: // folder
								cv.put("_id", filter.getDetails());
								cv.put("folder_title", ((GroupedListItem) obj).mTitle.toString().trim());
								switch (id) { 
								case 7004:
									ActionFolder.edit(mParent.mParent, cv);
									break;
								case 7005:
									ActionFolder.delete(mParent.mParent.getPopupWrapper(), cv, refresh);
									break;
								}
								break;
							case 11: // context
								cv.put("_id", filter.getDetails());
								cv.put("context_title", ((GroupedListItem) obj).mTitle.toString().trim());
								switch (id) { 
								case 7004:
									ActionContext.edit(mParent.mParent, cv);
									break;
								case 7005:
									ActionContext.delete(mParent.mParent.getPopupWrapper(), cv, refresh);
									break;
								}
								break;
							case 12: // tag
								cv.put("_id", filter.getDetails());
								cv.put("tag_title", ((GroupedListItem) obj).mTitle.toString().trim());
								switch (id) { 
								case 7004:
									ActionTag.edit(mParent.mParent, cv);
									break;
								case 7005:
									ActionTag.delete(mParent.mParent.getPopupWrapper(), cv, refresh);
									break;
								}
								break;
							case 100: // smart group
								cv.put("_id", filter.getDetails());
								cv.put("title", ((GroupedListItem) obj).mTitle.toString().trim());
								switch (id) { 
								case 7004:
									ActionSmartGroup.edit(mParent.mParent, cv);
									break;
								case 7005:
									ActionSmartGroup.delete(mParent.mParent.getPopupWrapper(), cv, refresh);
									break;
								}
								break;										
							}			
						}
					}
				});
					
				// Returning true consumes the long press, so no click event follows it.
				return true;				
			}
		}
		// Returning false leaves rows without a filter to the default long-press handling.
		return false;
	}
	
}

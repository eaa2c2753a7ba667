/*
 * Shows tasks from a shared TaskListAdapter in a ListView and draws BoxLines over the rows. Every
 * touch first goes through a ScaleGestureDetector, and while a pinch is in progress this view
 * takes the events away from the list; a pinch steps the "appTaskCellMode" pref and refreshes the
 * adapter. A tap toggles multiselect, previews the task through the listener, or opens the editor,
 * as "editOnTap" says. setSharedAdapter must run before any tap, pinch or long press, since those
 * handlers use mAdapter.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

/**
 * View for list of Tasks.
 */
public class TaskListView extends LinearLayout implements AdapterView.OnItemClickListener, ScaleGestureDetector.OnScaleGestureListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener {

	/**
	 * onItemClick always passes open as true.
	 */
	public interface OnSelectionListener {
		public void onTaskSelected(ModelTask task, boolean open);
	}
	
	TaskListAdapter				mAdapter;
	ListView					mListView;
	BoxLines					mBoxLines;
	Paint						mBgPaint;
	/**
	 * Mode read when the pinch begins; each onScale step works from this value, not from the
	 * previous step's result.
	 */
	int 						mCellModeBeforeScaleGesture;
	int							mTopMargin;
	int 						mMargin;
	/**
	 * Last touch point, recorded in onInterceptTouchEvent; it places the background long-press
	 * popup and stays null until the first touch.
	 */
	Point						mLastCoordinates;
	
	/**
	 * Spans below this scaled floor are treated as equal to it in both onScaleBegin and onScale.
	 */
	float 						MIN_Y_SPAN;
	float 						mStartingSpan;
	MainViewTask 				mParent;
	ScaleGestureDetector 		mScaleGestureDetector;
	
	OnSelectionListener			mSelectionListener;
	

	/**
	 * Get the BoxLines for this instance
	 * @return Instance of BoxLines
	 */
	public BoxLines getBoxLines() {
		return mBoxLines;
	}
	
	
	/**
	 * Create a TaskListView
	 * @param parent Owning task main view
	 * @param listener Listener notified when a task is selected
	 */
	public TaskListView(MainViewTask parent, OnSelectionListener listener) {
		super(parent.getContext());
		
		Context context = getContext();
		ThemePrefs prefsTheme = ThemePrefs.getInstance(context);

		mParent = parent;
		mSelectionListener = listener;
		
		// Build the list
		mBoxLines = new BoxLines(context);
		
		mBgPaint = new Paint();
		// The mask limits the alpha byte: an opaque theme color has alpha 0xff, and 0xff & 0xa0
		// leaves 0xa0.
		mBgPaint.setColor(prefsTheme.getColor(9) & 0xa0ffffff);
		mBgPaint.setStyle(Paint.Style.FILL);

		MIN_Y_SPAN = Utils.scale(context, 100);

		mScaleGestureDetector = new ScaleGestureDetector(context, this);

		boolean isLandscape = Utils.isLandscape(context);
		boolean isTablet = Utils.isTablet(context);
		
		// The top margin is only non-zero for a portrait phone.
		mTopMargin = isLandscape || isTablet ? 0 : Utils.scale(context, 8);
		mMargin = Utils.scale(context, 2);
				
        // Saves the first visible row and its pixel offset before swapping adapters, and restores
        // them only when the new adapter has an active model. Without this the list would jump
        // back to the top. The cast assumes every adapter passed in is a TaskListAdapter.
        mListView = new ListView(context) {
        	@Override
        	public void setAdapter(ListAdapter adapter) {
        		int position = getFirstVisiblePosition();
        		View cell = getChildAt(0);
        		int offset = cell != null ? cell.getTop() : 0;

        		super.setAdapter(adapter);
        		
        		TaskListAdapter taskAdapter = (TaskListAdapter) adapter;
        		if (taskAdapter.mActiveModel != null)
        			setSelectionFromTop(position, offset);
        	}
        };
        // A zero cache color hint keeps the list from painting a solid color behind rows while it
        // scrolls.
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setBackgroundColor(prefsTheme.getColor(1));
        mListView.setFadingEdgeLength(0);
        mListView.setLayoutParams(Utils.fillLineLayout());
        mListView.setSelector(prefsTheme.getButtonBg());
        
        addView(mListView);

        // A long press on this layout, outside the rows, opens the new-task popup.
        this.setOnLongClickListener(this);
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
		mScaleGestureDetector.onTouchEvent(event);		
		// While a pinch is in progress, returning true takes the gesture away from the ListView.
		return mScaleGestureDetector.isInProgress() ? true : super.onInterceptTouchEvent(event);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);		
		return mScaleGestureDetector.isInProgress() ? true : super.onTouchEvent(event);
	}

	
	/**
	 * Set a shared adapter for display. Must be called to be functional.
	 * @param adapter Shared TaskListAdapter to use.
	 */
	public void setSharedAdapter(TaskListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.setListView(mListView);
		
		if (mAdapter.getActiveModel() != null) {
			final int pos = mAdapter.getActivePosition();

			// Posted so the visible positions are read after layout. It scrolls only when the
			// active row is off screen or is the last visible row. For example, with rows 3..9
			// visible and pos 12, it calls setSelection(12).
			post(new Runnable() {
				public void run() {
					if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos) {
						mListView.setSelection(pos);
					}
				}
			});
		}
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines is sized again on every size change.
		mBoxLines.init(w, h);
	}
	

	@Override
	protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
	    // Drawn after the children, so the lines sit on top of the rows.
	    mBoxLines.draw(canvas);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);
		// Only grouped items whose cookie is a ModelTask react; headers and other cookies do
		// nothing.
		if (item instanceof GroupedListAdapter.GroupedListItem) {
			GroupedListAdapter.GroupedListItem listItem = (GroupedListAdapter.GroupedListItem)item;
			
			if (listItem.mCookie instanceof ModelTask) {
				
				// Multi-select check
				if (mParent.mParent.isMultiselect())
					mParent.mParent.toggleMultiselect((BaseModel)listItem.mCookie);
				else {
					ModelTask m = (ModelTask)listItem.mCookie;
					Prefs prefs = mParent.mParent.getPrefs();
					
					// With "editOnTap" off, a tap saves the task for preview, marks it active and
					// notifies the listener; with it on, a tap opens the editor directly.
					if (!prefs.getBoolean("editOnTap"))
					{
						mParent.mParent.savePreviewModel(m);
						mAdapter.setActiveModel(m);
						
						if (mSelectionListener != null)
							mSelectionListener.onTaskSelected(m, true);
					} else
						ActionTask.edit(mParent.mParent, m.mId);
				}
			}
		}
	}

	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Example: if the fingers start 40 apart but the floor is 100, the gesture measures from
		// 100.
		mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appTaskCellMode");
		return true;
	}

	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		int cellMode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, 3, mStartingSpan, span, 1.3f);
		
		// The pref is written and the adapter refreshed only when the mode actually changes, not
		// on every scale event.
		if (mParent.mParent.getPrefs().getInt("appTaskCellMode") != cellMode) {
			mParent.mParent.getPrefs().setInt("appTaskCellMode", cellMode);
			mAdapter.notifyDataSetChanged();
		}
		
		return true;
	}

	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);
		return ActionMenu.showMainViewContextMenu(mParent.mParent, view, item);
	}


	@Override
	public boolean onLongClick(View v) {
		// A long press that fires during a pinch is ignored.
		if (mScaleGestureDetector.isInProgress())
			return false;

		final int 					MENU_ADD_TASK 			= 8000;
		ArrayList<CharSequence> 	listTitles 				= new ArrayList<CharSequence>();
		ArrayList<Integer> 			listIds 				= new ArrayList<Integer>();
		Context		 				context 				= mParent.mParent;
		
		// Build menu
		listTitles.add(context.getString(R.string.menu_new_task));
		listIds.add(Integer.valueOf(MENU_ADD_TASK));
		
		// Show menu
		Utils.translateCoordinates(mLastCoordinates, v, mParent.mParent.getPopupWrapper());
		// The popup is titled with the active filter's description, and a new task made from it
		// uses that same filter.
		PopupEngine.showPopupMenu(
				mParent.mParent.getPopupWrapper(),
				mAdapter.getActiveFilter().getDescription(context, false),
				Utils.toArrayCS(listTitles), 
				Utils.toArrayInt(listIds), 
				mLastCoordinates, 
				PopupEngine.MenuDirection.UP_LEFT, 
				new PopupEngine.BasicMenuListener() {
					
					@Override
					public void itemSelected(int itemId) {
						if (itemId == MENU_ADD_TASK)
							ActionTask.newTask(mParent.mParent, mAdapter.getActiveFilter());
					}
				});		
		
		return true;
	}
	
}

/*
 * Shows the notes as a list of boxes and turns touches on it into actions: a tap previews, edits
 * or multiselects a note, a long press on a row opens its context menu, a long press on empty
 * space offers new note and new voice note, and a pinch changes the stored "appNoteCellMode"
 * preference. The adapter is attached later through setSharedAdapter, and the item, long-press and
 * scale callbacks all read mAdapter, so it must be set before the user can touch the list. Each
 * touch first passes through onInterceptTouchEvent, which records its position as the anchor for
 * the empty-space popup and hands the event to the scale detector.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

/**
 * Listens to its own ListView for item taps and long presses, to its scale detector for pinches,
 * and to itself for long presses outside the rows.
 */
public class NoteListView extends LinearLayout implements AdapterView.OnItemClickListener, ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener, AdapterView.OnItemLongClickListener {
	MainViewNote mParent;
	NoteListAdapter mAdapter;
	OnSelectionListener mSelectionListener;
	ListView mListView;
	BoxLines mBoxLines;
	Paint mBgPaint;
	/**
	 * Set to Utils.scale(context, 2) in the constructor.
	 */
	int mMargin;
	/**
	 * Zero in landscape or on a tablet, otherwise Utils.scale(context, 8).
	 */
	int mTopMargin;
	
	ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Span when the pinch began, raised to at least MIN_Y_SPAN so that a small starting span does
	 * not exaggerate the ratio to the current span.
	 */
	float mStartingSpan;
	float MIN_Y_SPAN;
	/**
	 * Cell mode read when the pinch began; every onScale step works from this value, not from the
	 * value the previous step wrote.
	 */
	int mCellModeBeforeScaleGesture;
	/**
	 * Last position seen by onInterceptTouchEvent, in this view's coordinates; onLongClick uses it
	 * as the popup anchor.
	 */
	Point mLastCoordinates;
	
	public BoxLines getBoxLines() { return mBoxLines; }
	public ListView getListView() { return mListView; }
	
	public NoteListView(MainViewNote parent, OnSelectionListener selectionListener) {
		super(parent.getContext());
		
		Context context = getContext();
		ThemePrefs tp = ThemePrefs.getInstance(context);
		
		mParent = parent;
		mSelectionListener = selectionListener;
		mBoxLines = new BoxLines(context);
		
		mBgPaint = new Paint();
		// The AND keeps only the alpha bits that are set in 0xA0, so an opaque color becomes
		// translucent, for example 0xFF123456 & 0xA0FFFFFF = 0xA0123456.
		mBgPaint.setColor(tp.getColor(9) & 0xA0FFFFFF);
		mBgPaint.setStyle(Paint.Style.FILL);
	
		// create gesture detector for resizing the boxes
		MIN_Y_SPAN = Utils.scale(context, 100);
		// This view is the detector's listener, so pinches arrive at onScaleBegin and onScale
		// below.
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		
		boolean isLandscape = Utils.isLandscape(context);
		boolean isTablet = Utils.isTablet(context);
		mTopMargin = (isLandscape || isTablet) ? 0 : Utils.scale(context, 8);
		mMargin = Utils.scale(context, 2);
		
		// Only NoteListAdapter instances may be set on this ListView, because the overridden
		// setAdapter casts to that type.
		mListView = new ListView(context) {
			/**
			  * Keeps the current scroll position when a new adapter with an active model is set
			  */
			@Override
			public void setAdapter(ListAdapter adapter) {
				// The first visible row and its top offset are captured before super.setAdapter
				// resets the scroll position, so the list can return to the same row at the same
				// pixel offset.
				int selIndex = getFirstVisiblePosition();
				
				int selTop = 0;
				View child = getChildAt(0);
				if (child != null)
					selTop = child.getTop();
				
				// The position is restored only when the new adapter has an active model;
				// otherwise the list stays wherever super.setAdapter left it.
				super.setAdapter(adapter);
				
				// only restore position if the new adapter has an active model
				if (((NoteListAdapter)adapter).mActiveModel != null)
					setSelectionFromTop(selIndex, selTop);
			}
		};
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setBackgroundColor(tp.getColor(1));
		mListView.setFadingEdgeLength(0);
		mListView.setLayoutParams(Utils.fillLineLayout());
		mListView.setSelector(tp.getButtonBg());
		addView(mListView);
		
		setOnLongClickListener(this);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A new Point is recorded on every intercepted event, so the popup anchor always follows
		// the latest touch, including one that lands on a list row.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		
		// process gesture
		mScaleGestureDetector.onTouchEvent(ev);
		// Returning true while a pinch is in progress takes the event stream away from the
		// ListView, so scrolling and row taps stop until the pinch ends.
		if (mScaleGestureDetector.isInProgress())
			return true;
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// process gesture
		mScaleGestureDetector.onTouchEvent(ev);
		// After interception, later events arrive here instead, so the detector is fed from both
		// methods to see the whole pinch.
		if (mScaleGestureDetector.isInProgress())
			return true;
		
		return super.onTouchEvent(ev);
	}
	
	public void setSharedAdapter(NoteListAdapter adapter) {
		mAdapter = adapter;
		// The adapter is shared with other views, so it is given this view's ListView before
		// anything else here uses it.
		mAdapter.setListView(mListView);
		
		if (mAdapter.getActiveModel() != null) {
			final int pos = mAdapter.getActivePosition();
			// Posted so that the visible range is read after the list has been laid out with the
			// new adapter.
			post(new Runnable() {
				@Override
				public void run() {
					// Scrolls only when the active row is outside the range; with rows 3 to 10
					// visible, pos 10 still satisfies last <= pos and scrolls, while pos 5 does
					// not.
					if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos)
						mListView.setSelection(pos);
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps BoxLines sized to this view so that its drawing covers the whole list.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the lines appear on top of the rows.
		mBoxLines.draw(canvas);
	}
	
	// ----------------------------------------------------------------
	// OnItemClickListener implementation
	// ----------------------------------------------------------------
	
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position,
			long id) {
		// Rows that are not GroupedListItems, or whose cookie is not a ModelNote, are ignored.
		Object item = mAdapter.getItem(position);
		if (!(item instanceof GroupedListAdapter.GroupedListItem))
			return;
		
		GroupedListAdapter.GroupedListItem glItem = (GroupedListAdapter.GroupedListItem)item;
		if (!(glItem.mCookie instanceof ModelNote))
			return;
		
		ModelNote model = (ModelNote)glItem.mCookie;
		
		// handle multiselect
		if (mParent.mParent.isMultiselect()) {
			// In multiselect mode a tap only toggles the note; the editOnTap setting and the
			// preview are not consulted.
			mParent.mParent.toggleMultiselect(model);
			
		} else {
			// launch editor if user setting
			if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
				// With editOnTap on, the editor opens and the active model, the listener and the
				// saved preview are left unchanged.
				ActionNote.edit(mParent.mParent, model.mId);
		
			} else {
				// just preview on tap
				
				mAdapter.setActiveModel(model);
				// The listener is optional; the active model and the saved preview are updated
				// even when it is null.
				if (mSelectionListener != null)
					mSelectionListener.onNoteSelected(model);
			
				// The previewed note is stored on the host object as well, in addition to being
				// made active in the adapter.
				mParent.mParent.savePreviewModel(model);
			}
		}
	}
	
	// ----------------------------------------------------------------
	// OnItemLongClickListener implementation
	// ----------------------------------------------------------------
	
	@Override
	public boolean onItemLongClick(AdapterView<?> av, View view,
			int position, long id) {
		
		Object item = mAdapter.getItem(position);
		// The long-press result is whatever the context menu call returns, so a false return lets
		// the event continue to other handlers.
		return ActionMenu.showMainViewContextMenu(mParent.mParent, view, item);
	}
	
	// ----------------------------------------------------------------
	// OnScaleGestureListener
	// ----------------------------------------------------------------

	@Override
	public boolean onScaleBegin(ScaleGestureDetector arg0) {
		// With MIN_Y_SPAN at 100 scaled units, a pinch that starts at 40 is treated as starting at
		// 100.
		mStartingSpan = Math.max(MIN_Y_SPAN, arg0.getCurrentSpan());
		
		// The mode is captured once here, so every later onScale step is computed from the same
		// base.
		mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appNoteCellMode");
		
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector arg0) {
		// The current span gets the same floor as the starting span, so a pinch that starts and
		// stays small gives a ratio of 1.
		float curSpanY = Math.max(MIN_Y_SPAN, arg0.getCurrentSpan());

		// The mode is derived from the mode before the gesture, the starting span and the current
		// span, with the constants 4 and 1.3f.
		int desiredMode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, 4, mStartingSpan, curSpanY, 1.3f);
		// The preference is written and the adapter refreshed only when the mode actually changes,
		// so scale events that map to the current mode cause no redraw.
		if (mParent.mParent.getPrefs().getInt("appNoteCellMode") != desiredMode) {
			// change mode
			mParent.mParent.getPrefs().setInt("appNoteCellMode", desiredMode);
			mAdapter.notifyDataSetChanged();
		}
		
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector arg0) {
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false while a pinch is in progress keeps the popup from appearing in the
		// middle of a gesture.
		if (mScaleGestureDetector.isInProgress())
			return false;
	
		// Labels and command values are built as parallel lists, so entry i of one belongs to
		// entry i of the other.
		ArrayList<CharSequence> menuLabels = new ArrayList<CharSequence>();
		ArrayList<Integer> menuValues = new ArrayList<Integer>();
		Context context = mParent.mParent;
		
		menuLabels.add(context.getString(R.string.menu_new_note));
		menuValues.add(8002);
		
		menuLabels.add(context.getString(R.string.menu_new_voice_note));
		menuValues.add(8006);
		
		// mLastCoordinates goes through translateCoordinates relative to v and the popup wrapper
		// before it is used as the anchor below.
		Utils.translateCoordinates(mLastCoordinates, v, mParent.mParent.getPopupWrapper());
		
		// The popup is titled with the active filter's description, and both commands receive the
		// same filter.
		PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
				mAdapter.getActiveFilter().getDescription(context, false),
				Utils.toArrayCS(menuLabels),
				Utils.toArrayInt(menuValues),
				mLastCoordinates,
				PopupEngine.MenuDirection.UP_LEFT,
				new PopupEngine.BasicMenuListener() {
					@Override
					public void itemSelected(int command) {
						// The two cases match the values added above; any other command does
						// nothing.
						switch (command) {
						case 8002:
							// new note
							ActionNote.newNote(mParent.mParent, mAdapter.getActiveFilter());
							break;
							
						case 8006:
							// new voice note
							ActionNote.newVoiceNote(mParent.mParent, mAdapter.getActiveFilter());
							break;
							
						}
					}
				});
			
		return true;
	}
	
	public interface OnSelectionListener {
		public void onNoteSelected(ModelNote note);
	}

}

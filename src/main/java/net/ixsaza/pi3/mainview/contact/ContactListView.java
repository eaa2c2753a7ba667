/*
 * Shows the contacts of the active filter in a ListView fed by a shared ContactListAdapter, with a
 * letter strip down the right edge for jumping through the list. Touches are checked in
 * onInterceptTouchEvent first: a point inside a letter rect starts index tracking, which
 * onTouchEvent continues until the finger lifts. Touches outside the strip go to a
 * ScaleGestureDetector, whose pinch changes the stored contact cell mode. Taps and long presses on
 * rows, and long presses on the view itself, are handed to the enclosing views and action helpers.
 * The letter rects are built from the adapter's scroll index and drawn over the list in
 * dispatchDraw.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

public class ContactListView extends LinearLayout implements AdapterView.OnItemClickListener,
	ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener, AdapterView.OnItemLongClickListener
{

	/**
	 * Only called when a tap makes a contact the active one, not in multiselect or edit-on-tap
	 * mode.
	 */
	public interface OnSelectionListener {
		void onContactSelected(ModelContact item);
	}

	MainViewContact 	mParent;
	OnSelectionListener	mSelectionListener;
	BoxLines			mBoxLines;
	Paint				mBgPaint;
	ListView			mListView;
	Paint				mScrollIndexLetters;
	/**
	 * Last touch point in this view's coordinates, written by both touch handlers and used as the
	 * anchor of the long-press popup.
	 */
	Point				mLastCoordinates;

	ScaleGestureDetector	mScaleGestureDetector;
	/**
	 * Cell mode captured when a pinch starts; every onScale computes the new mode from this
	 * snapshot, not from the previous step.
	 */
	int						mCellModeBeforeScaleGesture;
	float					mStartingSpan;
	/**
	 * Floor applied to both the starting and the current span before they are compared.
	 */
	float					MIN_Y_SPAN;
	/**
	 * One rect per entry of mAdapter.mScrollIndex, stacked top to bottom; a rect's index is also
	 * the index into mScrollIndexPosition.
	 */
	ArrayList<Rect>			mLetterRects;
	/**
	 * Set when a touch lands in the letter strip; cleared on up or cancel.
	 */
	boolean					mTrackingScrollIndex;
	int						mTopMargin;
	int						mIconSize;
	int						mMargin;

	public BoxLines getBoxLines() {
		return(mBoxLines);
	}

	ContactListAdapter	mAdapter;
	public ContactListView(MainViewContact parent,
			OnSelectionListener listener)
	{
		super(parent.getContext());
		final Context context = getContext();
		final ThemePrefs prefs = ThemePrefs.getInstance(context);
		mParent = parent;
		mSelectionListener = listener;
		mBoxLines = new BoxLines(context);
		mBgPaint = new Paint();
		// Masking the alpha byte with 0xa0 leaves at most 0xa0, so an opaque theme color becomes a
		// translucent strip background.
		mBgPaint.setColor(prefs.getColor(9) & 0xa0ffffff);
		mBgPaint.setStyle(Paint.Style.FILL);

		mScrollIndexLetters = new Paint();
		mScrollIndexLetters.setColor(prefs.getColor(5));
		mScrollIndexLetters.setAntiAlias(true);
		mScrollIndexLetters.setTextSize(Utils.scaleFont(context, 14));
		mScrollIndexLetters.setTextAlign(Paint.Align.CENTER);

		MIN_Y_SPAN = Utils.scale(context, 100);			
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mTopMargin = !Utils.isLandscape(context) && !Utils.isTablet(context) ? Utils.scale(context, 8)
				: 0;
		mMargin = Utils.scale(context, 2);
		mIconSize = Utils.scale(context, 32);

		mLetterRects = new ArrayList<Rect>();

		// Before a new adapter is set, the first visible position and its pixel offset are saved.
		// They are restored only when the adapter has an active model; otherwise the list starts
		// at the top as usual. The cast assumes only ContactListAdapter instances are passed in.
		mListView = new ListView(context) {
			@Override
			public void setAdapter(ListAdapter adapter) {
				int position = getFirstVisiblePosition();
				View row = getChildAt(0);
				int top = row == null ? 0 : row.getTop();

				super.setAdapter(adapter);

				// keep the scroll position when an item is active
				if(((ContactListAdapter)adapter).mActiveModel != null)
					setSelectionFromTop(position, top);

			}
		};
		

		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setBackgroundColor(prefs.getColor(1));
		mListView.setFadingEdgeLength(0);
		mListView.setLayoutParams(Utils.fillLineLayout());
		mListView.setSelector(prefs.getButtonBg());
		addView(mListView);

		setOnLongClickListener(this);
	}

	/**
	 * Every event that reaches this method is checked against the letter rects. Returning true
	 * steals the gesture from the ListView, so the rest of it arrives in onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());

		for (Rect r : mLetterRects) {
			if (r.contains(mLastCoordinates.x, mLastCoordinates.y)) {

				mTrackingScrollIndex = true;
				scrollToLetter(mLetterRects.indexOf(r));
				return(true);
			}
		}

		// The detector is also fed here so a pinch that starts over list rows is seen, and once in
		// progress it takes the events away from the ListView.
		mScaleGestureDetector.onTouchEvent(ev);
		if (mScaleGestureDetector.isInProgress())
			return (true);

		return (super.onInterceptTouchEvent(ev));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());

		// While tracking, every move scrolls to the letter under the finger, and all events are
		// consumed so the list does not also scroll.
		if (mTrackingScrollIndex) {
			if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
				mTrackingScrollIndex = false;
				return(true);
			}

			for (Rect r : mLetterRects) {
				if (r.contains(mLastCoordinates.x, mLastCoordinates.y)) {
					scrollToLetter(mLetterRects.indexOf(r));
					break;
				}
			}

			return(true);
		}

		mScaleGestureDetector.onTouchEvent(ev);
		if (mScaleGestureDetector.isInProgress())
			return true;

		return (super.onTouchEvent(ev));
	}

	/**
	 * The visibility check is posted so that it runs after the list has been laid out with the new
	 * adapter. The last visible row counts as out of view: with rows 10 to 20 shown and pos 20,
	 * setSelection(20) moves it to the top.
	 */
	public void setSharedAdapter(final ContactListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.setListView(mListView);
		if(mAdapter.getActiveModel() != null) {
			final int pos = mAdapter.getActivePosition();
			post(new Runnable() {
				@Override
				public void run() {
					if(mListView.getFirstVisiblePosition() > pos
					|| mListView.getLastVisiblePosition() <= pos)
						mListView.setSelection(pos);
				}
			});
		}
	}

	/**
	 * Clearing here is required, because initScrollIndex skips rebuilding when the count is
	 * unchanged and would otherwise keep rects sized for the old height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
		mLetterRects.clear();
		initScrollIndex();
	}

	/**
	 * Splits the measured height evenly among the index entries. For example, with height 520 and
	 * 26 entries, step is 20 and the rects span 0–20, 20–40 and so on. Each rect runs from the
	 * strip's left edge to the right border. Adding to a float and truncating keeps the rects
	 * contiguous. With no height yet the list stays empty, and the next draw tries again.
	 */
	private void initScrollIndex() {
		if (mAdapter == null) {
			mLetterRects.clear();
			return;
		}

		if (mLetterRects.size() == mAdapter.mScrollIndex.size())
			return;

		mLetterRects.clear();

		int height = getMeasuredHeight();
		if (height <= 0)
			return;

		int width = getMeasuredWidth();
		float fy = 0;
		float step = (float) height / mAdapter.mScrollIndex.size();
		int left = width - mMargin - mMargin - mIconSize;

		for (int i = 0; i < mAdapter.mScrollIndex.size(); i++) {
			mLetterRects.add(new Rect(left, (int) fy, width, (int) (fy += step)));
		}
	}

	/**
	 * Maps a letter index to its list position; any exception is swallowed and the list stays
	 * where it is.
	 */
	private void scrollToLetter(int index) {
		try {
			mListView.setSelection(mAdapter.mScrollIndexPosition.get(index));
		}
		catch(Exception ex) { }
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (mAdapter != null) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// Called on every draw so the rects appear once the adapter's index has been filled.
			initScrollIndex();

			if (mLetterRects.size() != 0) {
				canvas.drawRect(width - mIconSize - mMargin - mMargin, 0, width, height, mBgPaint);
				canvas.drawLine(width - mIconSize - mMargin - mMargin, 0, width - mIconSize - mMargin
					- mMargin, height, mBoxLines.getPaint());

				try {
					Rect r = (Rect) mLetterRects.get(0);
					// Baseline is lifted by the font descent, so the bottom of the text sits on
					// yadj.
					int fontHeight = -mScrollIndexLetters.getFontMetricsInt().descent;
				    // Rows of zero height give size 0, and no letters are drawn.
				    int size = r.height() > 0 ? 1 : 0; 

				    if (size > 0) {
				    	// draw only every n-th letter when the rows are too small for the text
				    	while (mScrollIndexLetters.getTextSize() > r.height() * (size + 0)) {
				    		size += 1;
				    	}
				    	for (int i = 0; i < mLetterRects.size(); i++) {
				    		if ((i % size) != 0)
				    			continue;

				    		String letter = mAdapter.mScrollIndex.get(i);
				    		Rect rr = mLetterRects.get(i);
				    		int yadj = 0;
				    		if (size == 1)
				    			yadj = rr.bottom;
				    		else
				    			yadj = rr.bottom - (rr.height() / 2);

				    		canvas.drawText(letter, rr.centerX(), yadj + fontHeight, mScrollIndexLetters);
				    	}
				    }
				}
				catch(Exception ex) { }
			}
		}

		// Box lines are drawn last so they sit above both the list and the letter strip.
		mBoxLines.draw(canvas);
	}

	/**
	 * Only grouped items whose cookie is a ModelContact react; other rows are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object item = mAdapter.getItem(position);
		if (item instanceof GroupedListAdapter.GroupedListItem) {
			Object o = ((GroupedListAdapter.GroupedListItem)item).mCookie;
			if (o instanceof ModelContact) {
				ModelContact model = (ModelContact)o;

				if (mParent.mParent.isMultiselect())
					mParent.mParent.toggleMultiselect(model);
				else {
					// With editOnTap set, a tap opens the editor and neither changes the active
					// model nor notifies the listener.
					if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
						ActionContact.edit(mParent.mParent, model);
					} else {
						mAdapter.setActiveModel(model);
						if (mSelectionListener != null)
							mSelectionListener.onContactSelected(model);
						mParent.mParent.savePreviewModel(model);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);
		// The boolean ActionMenu returns tells the ListView whether the long press was consumed.
		return(ActionMenu.showMainViewContextMenu( mParent.mParent, view, item));
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		float s = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		mStartingSpan = s;
		mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appContactCellMode");
		return(true);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		// The preference is written and rows rebound only when the computed mode differs, so a run
		// of onScale calls giving the same mode causes no extra refresh.
		int mode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, 0, mStartingSpan, span, 1.3f);

		if (mParent.mParent.getPrefs().getInt("appContactCellMode") != mode) {
			mParent.mParent.getPrefs().setInt("appContactCellMode", mode);
			mAdapter.notifyDataSetChanged();
		}

		return(true);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * A long press on the view itself (not a row) opens a single-item popup titled with the active
	 * filter's description. It is suppressed while a pinch is running.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (mScaleGestureDetector.isInProgress())
			return(false);

		final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		final ArrayList<Integer> codes = new ArrayList<Integer>();
		Context context = mParent.mParent;

		// menu code for "new contact"
		labels.add(context.getString(R.string.menu_new_contact));
		codes.add(8004);

		Utils.translateCoordinates(mLastCoordinates, v, mParent.mParent.getPopupWrapper());

		PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
				mAdapter.getActiveFilter().getDescription(context, false),
				Utils.toArrayCS(labels), Utils.toArrayInt(codes), mLastCoordinates,
				PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {

							@Override
							public void itemSelected(int item) {
								// Must match the code added to codes above; the new contact is
								// created under the active filter.
								if (item == 8004)
									ActionContact.newContact(mParent.mParent, mAdapter.getActiveFilter());
							}
				});
		return(true);
	}
}

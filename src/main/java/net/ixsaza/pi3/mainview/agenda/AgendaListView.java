/*
 * A ListView that shows agenda rows from a shared adapter and turns its scrolling, taps and long
 * presses into day changes, item marking, editing and context menus. Scroll callbacks only raise
 * flags when the first or last row comes into view. When scrolling stops, the view reports the day
 * of the top row to the DayScrollingListener and asks the adapter to load more rows in one
 * direction. A marked model exists only in mark mode, and each change made through setMarkedModel,
 * or by leaving mark mode, redraws the rows and tells the OnMarkedChangeListener. setSharedAdapter
 * must be called before any method that uses mAdapter.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The view registers itself in the constructor as its own click, long-click and scroll listener.
 */
public class AgendaListView extends ListView implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    //////////////////////////////////////////////////////////////////////////
    // Private data
    MainActivity mParent;
    /**
     * This is null until setSharedAdapter runs, so setDay, marking, clicks and scroll handling all
     * need that call first.
     */
    AgendaListAdapter mAdapter;
    BoxLines mBoxLines;
    /**
     * Computed once at construction and used only for day colours, so it stays fixed for the life
     * of this view.
     */
    int mTodayJulianDay;
    boolean mMarkMode;
    /**
     * Kept even while mark mode is off, but getMarkedModel hides it then.
     */
    BaseModel mMarkedModel;
    /**
     * Together with mLoadBackward, this is raised in onScroll and consumed and cleared in
     * onScrollStateChanged once the list is idle.
     */
    boolean mLoadForward;
    boolean mLoadBackward;
    DayScrollingListener mListener;
    OnMarkedChangeListener mMarkListener;

    /**
     * Returns null outside mark mode, even if a model is stored.
     */
    public BaseModel getMarkedModel() { return mMarkMode ? mMarkedModel : null; }
    /**
     * Ignored outside mark mode; otherwise the rows are redrawn to show the new mark, and the
     * listener gets the new value, null included.
     */
    public void setMarkedModel(BaseModel marked) {
        if (mMarkMode) {
            mMarkedModel = marked;
            mAdapter.notifyDataSetChanged();

            if (mMarkListener != null) {
                mMarkListener.onModelMarked(mMarkedModel);
            }
        }
    }
    public void setMarkMode(boolean markMode) {
        // Only leaving mark mode while something is marked clears the mark and notifies; entering
        // mark mode, or leaving it with nothing marked, notifies no one.
        if (!markMode && mMarkMode && mMarkedModel != null) {
            mMarkedModel = null;
            mAdapter.notifyDataSetChanged();

            if (mMarkListener != null) {
                mMarkListener.onModelMarked(mMarkedModel);
            }
        }

        // Assigned after the check because the check needs the old mode.
        mMarkMode = markMode;
    }

    public BoxLines getBoxLines() { return mBoxLines; }

    public AgendaListView(MainActivity a, DayScrollingListener dsl, OnMarkedChangeListener mcl) {
        super(a);
        mBoxLines = new BoxLines(a);

        mParent = a;

        mListener = dsl;
        mMarkListener = mcl;
        mMarkMode = false;

        mTodayJulianDay = UtilsDate.getJulianDay(System.currentTimeMillis());

        // A zero cache colour hint stops the list from filling its background with a solid colour
        // while it scrolls.
        setCacheColorHint(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(this);
        setFadingEdgeLength(0);
        setSelector(ThemePrefs.getInstance(a).getButtonBg());
        setWillNotDraw(false);
    }


    //////////////////////////////////////////////////////////////////////////
    // Public interface

    public void setSharedAdapter(AgendaListAdapter parent) {
        mAdapter = parent;
        // Gives the adapter a reference back to this list.
        mAdapter.setListView(this);
    }

    public void setDay(int julianDay) { mAdapter.setDay(julianDay); }

    public int getDayColor(int julianDay) {
        // Colours are computed against the fixed mTodayJulianDay, not against the current clock.
        return Utils.getDayColor(mParent, julianDay, mTodayJulianDay);
    }

    public void onDaySelected(Time date) {
        if (mListener != null) {
            // toMillis(true) ignores the isDst field of the Time when converting.
            mListener.onDayScrolled(UtilsDate.getJulianDay(date.toMillis(true)));
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // Interface for updating data

    public void shiftSelection(int change) {
        // Read before shiftPosition, because that call moves the selection itself.
        int selected = getSelectedItemPosition();
        shiftPosition(change);
        if (selected != -1) {
            // When a row was selected, this last call wins: e.g. with selected 2 and change 5, row
            // 7 ends up at the very top edge.
            setSelectionFromTop(selected + change, 0);
        }
    }

    /**
     * Restores the scroll after positions move by change. E.g. the first visible child is at
     * position 3 with 12 px clipped off its top, so r.top is 12; with change 5 it reopens at
     * position 8 with offset -12.
     */
    private void shiftPosition(int change) {
        View v = getFirstVisibleView();
        if (v != null) {
            Rect r = new Rect();
            v.getLocalVisibleRect(r);
            // For the non-negative tops that getFirstVisibleView returns, this expression always
            // comes out as -r.top.
            setSelectionFromTop(getPositionForView(v) + change,
                    r.top > 0 ? -r.top : r.top);
        }
        else if (getSelectedItemPosition() >= 0) {
            // With no children to measure, the only fallback is the selected position, and nothing
            // moves if there is none.
            setSelection(getSelectedItemPosition() + change);
        }
    }


    /**
     * Returns the first child whose visible rect starts at or below its own top, or null when the
     * list has no children.
     */
    public View getFirstVisibleView() {
        Rect r = new Rect();
        for (int i = 0, n = getChildCount(); i < n; ++i) {
            View v = getChildAt(i);
            v.getLocalVisibleRect(r);
            if (r.top >= 0) {
                return v;
            }
        }

        return null;
    }


    //////////////////////////////////////////////////////////////////////////
    // Events

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // BoxLines is sized again on every size change, after the list has handled it.
        mBoxLines.init(w, h);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Called after the children draw, so the box lines paint over the rows.
        mBoxLines.draw(canvas);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Multiselect takes priority over mark mode, and outside both a tap does nothing here.
        // With editOnTap on, only instances, tasks and notes react; without it, any model except
        // weather is marked and saved for preview.
        if (mParent.isMultiselect()) {
            Object o = mAdapter.getItem(position);
            if (o instanceof BaseModel) {
                mParent.toggleMultiselect((BaseModel)o);
            }
        }
        else if (mMarkMode) {
            Object o = mAdapter.getItem(position);
            if (o instanceof BaseModel) {
                if (mParent.getPrefs().getBoolean("editOnTap")) {
                    if (o instanceof ModelInstance) {
                        ActionEvent.edit(mParent, (ModelInstance)o);
                    }
                    else if (o instanceof ModelTask) {
                        ActionTask.edit(mParent, ((ModelTask)o).mId);
                    }
                    else if (o instanceof ModelNote) {
                        ActionNote.edit(mParent, ((ModelNote)o).mId);
                    }
                }
                else if (!(o instanceof ModelWeather)) {
                    setMarkedModel((BaseModel)o);
                    mParent.savePreviewModel((BaseModel)o);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Works in every mode and passes the raw item even when it is not a BaseModel; the
        // returned flag tells the list whether the press was consumed.
        Object o = mAdapter.getItem(position);
        return ActionMenu.showMainViewContextMenu(mParent, view, o);
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // An empty list raises no flag. Because position 0 is checked first, a list that fits on
        // one screen only ever flags backward loading.
        if (totalItemCount != 0) {
            if (firstVisibleItem == 0) {
                mLoadBackward = true;
            }
            else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                mLoadForward = true;
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Flags build up during a fling, and at most one load runs per stop. Forward wins when
        // both flags are set, leaving the backward flag for the next idle.
        if (scrollState == SCROLL_STATE_IDLE) {
            int deselectedJulianDay = mAdapter.getDayForPosition(
                    getFirstVisiblePosition());

            // A day of 0 is treated as no day for that position, and nothing is reported.
            if (deselectedJulianDay != 0) {
                mListener.onDayScrolled(deselectedJulianDay);
            }

            if (mLoadForward) {
                mLoadForward = false;
                mAdapter.loadMore(true);
            }
            else if (mLoadBackward) {
                mLoadBackward = false;
                mAdapter.loadMore(false);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Interfaces

    public interface DayScrollingListener {
        public void onDayScrolled(int julianDay);
    }

    public interface OnMarkedChangeListener {
        public void onModelMarked(BaseModel marked);
    }
}

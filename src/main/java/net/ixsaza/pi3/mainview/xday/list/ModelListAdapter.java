/*
 * Builds the rows of a DayListView from a list of event, task, note and weather models. For each
 * model kind it picks a small or large item layout, and it reuses a recycled view only when that
 * view is already the right class. The parent view supplies each row's day color and marked state,
 * and setDay chooses which day those come from. A separate float model can be set:
 * updateFloatModel merges its times into the matching entry or appends it, and getView pads that
 * entry's row on all sides. Font scale, single-line mode and the compact choice are read at
 * construction.
 */
package net.ixsaza.pi3.mainview.xday.list;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.mainview.listitems.EventLargeListItem;
import net.ixsaza.pi3.mainview.listitems.EventSmallListItem;
import net.ixsaza.pi3.mainview.listitems.NoteListItem;
import net.ixsaza.pi3.mainview.listitems.NoteSmallListItem;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.mainview.listitems.TaskSmallListItem;
import net.ixsaza.pi3.mainview.listitems.WeatherListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class ModelListAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; as Adapter requires, they must stay between 0 and
     * getViewTypeCount() - 1.
     */
    public static final int TYPE_EVENT =  0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_NOTE = 2;
    public static final int TYPE_WEATHER = 3;

    /**
     * Returned by getViewTypeCount. Small and large layouts of one kind share a type, so four
     * covers every value getItemViewType returns.
     */
    public static final int _TYPES = 4;

    /**
     * Font size at which items render unscaled. getView divides mFontSize by it, so 20 gives a
     * factor of 1.0 and 25 gives 1.25.
     */
    public static final int ITEM_FONT_SIZE_DEFAULT = 20;
    public static final int HEADER_FONT_SIZE_DEFAULT = 17;

    Context mCtx;
    ArrayList<BaseModel> mModels;
    int mDay;
    float mFontSize;
    /**
     * Base padding unit, computed once from 4.0f by Utils.scale; the subtask indent and the float
     * highlight are multiples of it.
     */
    int mPadding;
    boolean mLeftIndicator;
    LayoutInflater mLayoutInflater;
    boolean mSingleLine;
    boolean mIs24HourFormat;
    DayListView mParentView;
    /**
     * With more than 3 days, compact mode switches to small layouts, and the same test is passed
     * to setWeather as a boolean.
     */
    int mNumDays;
    /**
     * The row for this model gets extra padding in getView, and updateFloatModel merges its times
     * into the list.
     */
    BaseModel mFloatModel;
    boolean mCompactLayout;

    public ModelListAdapter(DayListView parent, int numDays, float fontSize, boolean forceCompact, boolean singleLine,
                            boolean leftIndicator) {
        mCtx = parent.getContext();
        mParentView = parent;
        mFontSize = fontSize;
        mPadding = Utils.scale(mCtx, 4.0f);
        mModels = new ArrayList<>();
        mIs24HourFormat = DateFormat.is24HourFormat(mCtx);
        mSingleLine = singleLine;
        mLeftIndicator = leftIndicator;
        mLayoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNumDays = numDays;
        // Compact mode is either forced by the caller or taken from the xdaySmallLayout
        // preference; getView applies it only when more than 3 days are shown.
        mCompactLayout = forceCompact || Prefs.getInstance(mCtx).getBoolean("xdaySmallLayout");
    }

    public void setFloatModel(BaseModel model) {
        mFloatModel = model;
    }

    // Copies the floating model's times into its matching list entry, or appends it when no entry matches.
    public void updateFloatModel() {
        if (mFloatModel == null) {
            return;
        }
        // Stays false when no entry of the same class has the float model's id, or when the float
        // model is neither an instance nor a task; then it is appended. Once an instance or task
        // has been appended, a later call finds it by id and copies its fields onto itself, so it
        // is not added twice. Other kinds are appended again on every call.
        boolean added = false;
        if (mFloatModel instanceof ModelInstance) {
            ModelInstance fi = (ModelInstance) mFloatModel;
            for (BaseModel m : mModels) {
                if (m instanceof ModelInstance) {
                    ModelInstance mi = (ModelInstance) m;
                    // A match needs both the same class and the same id. Only the time fields are
                    // copied, so the entry's other fields stay as they were.
                    if (mi.mId == fi.mId) {
                        mi.startMillis = fi.startMillis;
                        mi.startDay = fi.startDay;
                        mi.startTime = fi.startTime;
                        mi.endMillis = fi.endMillis;
                        mi.endDay = fi.endDay;
                        mi.endTime = fi.endTime;
                        mi.allDay = fi.allDay;
                        added = true;
                        break;
                    }
                }
            }
        } else if (mFloatModel instanceof ModelTask) {
            ModelTask ft = (ModelTask) mFloatModel;
            for (BaseModel m : mModels) {
                if (m instanceof ModelTask) {
                    ModelTask mt = (ModelTask) m;
                    if (mt.mId == ft.mId) {
                        mt.mStartDate = ft.mStartDate;
                        mt.mStartDay = ft.mStartDay;
                        mt.mStartMinutes = ft.mStartMinutes;
                        mt.mStartDateWithTime = ft.mStartDateWithTime;
                        mt.mEndDate = ft.mEndDate;
                        mt.mEndDay = ft.mEndDay;
                        mt.mEndMinutes = ft.mEndMinutes;
                        mt.mEndDateWithTime = ft.mEndDateWithTime;
                        added = true;
                        break;
                    }
                }
            }
        }
        if (!added) {
            mModels.add(mFloatModel);
        }
    }

    /**
     * getView uses this day for the day color and passes it to event and task items, so set it
     * before the rows are built.
     */
    public void setDay(int day) {
        mDay = day;
    }

    @Override
    public int getCount() {
        return mModels == null ? 0 : mModels.size();
    }

    @Override
    public Object getItem(int pos) {
        return mModels.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return mModels.get(pos).mId;
    }

    @Override
    public int getItemViewType(int pos) {
        // Unknown model classes fall back to TYPE_EVENT, which keeps the result inside the range
        // given by getViewTypeCount.
        Object o = getItem(pos);
        if (o instanceof ModelInstance) {
            return TYPE_EVENT;
        } else if (o instanceof ModelTask) {
            return TYPE_TASK;
        } else if (o instanceof ModelNote) {
            return TYPE_NOTE;
        } else if (o instanceof ModelWeather) {
            return TYPE_WEATHER;
        } else {
            return TYPE_EVENT;
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View res = convertView;
        Object o = mModels.get(pos);
        // Scale factor handed to each item's init, e.g. a font size of 30 gives 1.5. It is applied
        // only when a view is inflated, not when one is reused.
        float fm = mFontSize / ITEM_FONT_SIZE_DEFAULT;
        int leftPadding = 0;
        if (o instanceof ModelInstance) {
            // Small layouts apply only when compact mode is on and more than 3 days are shown: 4
            // days gives small items, 3 days gives large ones. Small and large share one view
            // type, so a recycled view of the other class is dropped and a new one is inflated.
            if (mNumDays > 3 && mCompactLayout) {
                if (res == null || !(res instanceof EventSmallListItem)) {
                    res = (EventSmallListItem) mLayoutInflater.inflate(R.layout.list_item_event_small, null);
                    ((EventSmallListItem)res).init(fm, mSingleLine);
                }
            } else {
                if (res == null || !(res instanceof EventLargeListItem)) {
                    res = (EventLargeListItem) mLayoutInflater.inflate(R.layout.list_item_event_large, null);
                    ((EventLargeListItem) res).init(fm, mSingleLine);
                }
            }
        } else if (o instanceof ModelTask) {
            if (mNumDays > 3 && mCompactLayout) {
                if (res == null || !(res instanceof TaskSmallListItem)) {
                    res = (TaskSmallListItem) mLayoutInflater.inflate(R.layout.list_item_task_small, null);
                    ((TaskSmallListItem) res).init(fm, mSingleLine);
                }
            } else {
                if (res == null || !(res instanceof TaskListItem)) {
                    res = (TaskListItem) mLayoutInflater.inflate(R.layout.list_item_task, null);
                    ((TaskListItem) res).init(fm, mSingleLine);
                }
            }
            // A task with a nonzero parent id is indented by seven times mPadding.
            if (((ModelTask) o).mParentId != 0L) {
                leftPadding = mPadding * 7;
            }
        } else if (o instanceof ModelNote) {
            if (mNumDays > 3 && mCompactLayout) {
                if (res == null || !(res instanceof NoteSmallListItem)) {
                    res = (NoteSmallListItem) mLayoutInflater.inflate(R.layout.list_item_note_small, null);
                    ((NoteSmallListItem) res).init(fm, mSingleLine);
                }
            } else {
                if (res == null || !(res instanceof NoteListItem)) {
                    res = (NoteListItem) mLayoutInflater.inflate(R.layout.list_item_note, null);
                    ((NoteListItem) res).init(fm, mSingleLine);
                }
            }
        } else if (o instanceof ModelWeather) {
            if (res == null || !(res instanceof WeatherListItem)) {
                res = (WeatherListItem) mLayoutInflater.inflate(R.layout.list_item_weather, null);
                ((WeatherListItem) res).init(fm, mSingleLine);
            }
        }
        if (res != null) {
            // Padding is reset on every call because a recycled view may still carry the indent or
            // highlight of a previous row.
            res.setPadding(leftPadding, 0, 0, 0);
            // The float model's row, matched by kind and id, gets three padding units on all four
            // sides, added to any subtask indent.
            if (mFloatModel != null &&
                    ((mFloatModel instanceof ModelInstance && o instanceof ModelInstance) ||
                            (mFloatModel instanceof ModelTask && o instanceof ModelTask)) &&
                    mFloatModel.mId == ((BaseModel) o).mId) {
                res.setPadding(leftPadding + mPadding * 3, mPadding * 3, mPadding * 3, mPadding * 3);
            }

            // Binding is chosen by the view's class rather than the model's. This works because
            // each view class above is only created for one model kind. Tasks and notes are bound
            // with zero and null for their extra arguments.
            if (res instanceof EventSmallListItem) {
                ((EventSmallListItem) res).setEvent(
                        (ModelInstance) o, mDay, mParentView.getDayColor(mDay));
                ((EventSmallListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof EventLargeListItem) {
                ((EventLargeListItem) res).setEvent(
                        (ModelInstance) o, mDay, mParentView.getDayColor(mDay));
                ((EventLargeListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof TaskSmallListItem) {
                ((TaskSmallListItem) res).setTask(
                        (ModelTask) o, mDay, mParentView.getDayColor(mDay),
                        0, true, null, null);
                ((TaskSmallListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof TaskListItem) {
                ((TaskListItem) res).setTask(
                        (ModelTask) o, mDay, mParentView.getDayColor(mDay),
                        0, true, null, null);
                ((TaskListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof NoteSmallListItem) {
                ((NoteSmallListItem) res).setNote(
                        (ModelNote) o, mParentView.getDayColor(mDay),
                        0, null, null);
                ((NoteSmallListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof NoteListItem) {
                ((NoteListItem) res).setNote(
                        (ModelNote) o, mParentView.getDayColor(mDay),
                        0, null, null);
                ((NoteListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            } else if (res instanceof WeatherListItem) {
                ((WeatherListItem) res).setWeather(
                        (ModelWeather) o, mParentView.getDayColor(mDay), mNumDays > 3);
                ((WeatherListItem) res).setMarked(mParentView.isMarked((BaseModel) o));
            }
        }
        return res;
    }

    @Override
    public int getViewTypeCount() {
        return _TYPES;
    }

    @Override
    public void notifyDataSetChanged() {
        // After the normal notification, a posted Runnable invalidates the parent view again 100
        // ms later; this step is skipped when there is no parent.
        super.notifyDataSetChanged();
        if (mParentView != null) {
            mParentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mParentView.invalidate();
                }
            }, 100);
        }
    }

}

package net.ixsaza.pi3.mainview.xday.list;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The items of one day (events, tasks, notes, weather) in a list over the day's colour. Given
 * the models of several days, it keeps those of its own day. Inside the main activity a tap opens
 * the item (preview or editor) and a long press shows its menu.
 */
public class DayListView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	ListView			mListView;
	ModelListAdapter	mAdapter;
	BoxLines			mBoxLines;
	int					mDay;
	int					mDayIndex;
	int					mTodayJd;
	BaseModel			mMarkedModel;

	/**
	 * @param julianDay     the day shown
	 * @param dayIndex      position of the day in its container (0 for a single day)
	 * @param numDays       number of days shown side by side, for the font size and row layout
	 * @param forceCompact  compact rows even without the xdaySmallLayout setting
	 * @param singleLine    titles on one line
	 * @param leftIndicator rows with a left colour indicator
	 */
	public DayListView(Context parent, int julianDay, int dayIndex, int numDays, boolean forceCompact, boolean singleLine,
			boolean leftIndicator)
	{
		super(parent);
		setOrientation(VERTICAL);

		mDay = julianDay;
		mDayIndex = dayIndex;
		mTodayJd = UtilsDate.getTodayJulianDay();
		mBoxLines = new BoxLines(parent);

		float fontSize = Prefs.getInstance(parent).applySize("fontDayListP", getListFontSizeForDays(parent, numDays));
		mAdapter = new ModelListAdapter(this, numDays, fontSize, forceCompact, singleLine, leftIndicator);
		mAdapter.setDay(julianDay);

		ThemePrefs theme = ThemePrefs.getInstance(parent);
		mListView = new ListView(parent);
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(theme.getButtonBg());
		mListView.setLayoutParams(Utils.fillLineLayout());
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		addView(mListView);

		setBackgroundColor(getDayColor(julianDay));
		setWillNotDraw(false);
	}

	/**
	 * Base item font size (sp) of a list showing numDays days side by side; the font size
	 * settings scale it.
	 */
	public static float getListFontSizeForDays(Context context, int numDays)
	{
		if (numDays <= 1)
			return ModelListAdapter.ITEM_FONT_SIZE_DEFAULT;
		if (numDays <= 3)
			return ModelListAdapter.ITEM_FONT_SIZE_DEFAULT * 0.85f;
		return ModelListAdapter.ITEM_FONT_SIZE_DEFAULT * 0.75f;
	}

	/**
	 * The models of models that show on julianDay: events touching the day, notes pinned to it,
	 * its weather, and tasks by the task logic (0 in progress: every day from the start to the
	 * due day; 1 due only: on the due day, else the start day). Completed tasks show on the day
	 * they were completed; undated, overdue and starred tasks (when the provider returned them for
	 * today) on today. The result is sorted for display.
	 */
	public static ArrayList<BaseModel> getModelsOfDay(Context context, ArrayList<BaseModel> models, int julianDay, int taskLogic)
	{
		ArrayList<BaseModel> result = new ArrayList<BaseModel>();
		int today = UtilsDate.getTodayJulianDay();
		Prefs prefs = Prefs.getInstance(context);

		for (BaseModel model : models) {
			boolean add = false;
			if (model instanceof ModelInstance) {
				ModelInstance event = (ModelInstance)model;
				int endDay = event.endDay;
				// an event ending at midnight does not reach into the next day
				if (!event.allDay && event.endTime == 0 && endDay > event.startDay)
					endDay--;
				add = julianDay >= event.startDay && julianDay <= endDay;
			} else if (model instanceof ModelTask) {
				add = isTaskOnDay((ModelTask)model, julianDay, taskLogic, today, prefs);
			} else if (model instanceof ModelNote) {
				add = ((ModelNote)model).getPinDay() == julianDay;
			} else if (model instanceof ModelWeather) {
				add = ((ModelWeather)model).mJd == julianDay;
			}
			if (add && !result.contains(model))
				result.add(model);
		}

		Collections.sort(result, ModelComparators.eventTaskComparator(context));
		return result;
	}

	private static boolean isTaskOnDay(ModelTask task, int julianDay, int taskLogic, int today, Prefs prefs)
	{
		if (task.isCompleted())
			return UtilsDate.getJulianDay(task.getDateCompleted()) == julianDay;

		if (julianDay == today) {
			if (task.isUndated())
				return true;
			if (task.isOverdue(today) && (prefs.getBoolean("taskOverdueToday") || prefs.getBoolean("taskOverdue1DayEveryday")))
				return true;
			if (task.isStarred() && (prefs.getBoolean("taskStarredToday") || prefs.getBoolean("taskStarred1DayEveryday")))
				return true;
		}

		int start = task.getStartDay();
		int end = task.getEndDay();
		if (taskLogic == 0 && start != 0) {
			if (end != 0)
				return julianDay >= start && julianDay <= end;
			// started without a due day: on its start day, and today while it is in progress
			return julianDay == start || (julianDay == today && start < today);
		}
		return task.getDay() == julianDay;
	}

	public BoxLines getBoxLines()
	{
		return mBoxLines;
	}

	public int getCurrentDay()
	{
		return mDay;
	}

	public void setCurrentDay(int julianDay)
	{
		if (mDay != julianDay) {
			mAdapter.mModels = new ArrayList<BaseModel>();
			mMarkedModel = null;
		}
		mDay = julianDay;
		mAdapter.setDay(julianDay);
		setBackgroundColor(getDayColor(julianDay));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the models of this view's day among models (loaded for numDays days from the day).
	 */
	public void setModels(ArrayList<BaseModel> models, int numDays)
	{
		int taskLogic = Prefs.getInstance(getContext()).getInt(numDays == 1 ? "taskLogic1Day" : "taskLogicMultiday");
		mAdapter.mModels = getModelsOfDay(getContext(), models, mDay, taskLogic);
		if (mAdapter.mFloatModel != null) {
			mAdapter.updateFloatModel();
			Collections.sort(mAdapter.mModels, ModelComparators.eventTaskComparator(getContext()));
		}
		mAdapter.notifyDataSetChanged();
	}

	public void getModels(ArrayList<BaseModel> out)
	{
		for (BaseModel model : mAdapter.mModels)
			if (model != mAdapter.mFloatModel && !(model instanceof ModelWeather))
				out.add(model);
	}

	/**
	 * Shows model (an item being edited) at its new time among the day's items; null removes it.
	 */
	public void setFloatModel(BaseModel model)
	{
		if (mAdapter.mFloatModel != null && mAdapter.mFloatModel != model)
			mAdapter.mModels.remove(mAdapter.mFloatModel);
		mAdapter.setFloatModel(model);
		if (model != null) {
			mAdapter.updateFloatModel();
			Collections.sort(mAdapter.mModels, ModelComparators.eventTaskComparator(getContext()));
		}
		mAdapter.notifyDataSetChanged();
	}

	public void refreshDisplay()
	{
		mTodayJd = UtilsDate.getTodayJulianDay();
		setBackgroundColor(getDayColor(mDay));
		mAdapter.notifyDataSetChanged();
	}

	public int getDayColor(int julianDay)
	{
		return Utils.getDayColor(getContext(), julianDay, mTodayJd);
	}

	public boolean isMarked(BaseModel model)
	{
		Context context = getContext();
		if (context instanceof MainActivity && ((MainActivity)context).isMultiselect())
			return ((MainActivity)context).isMultiselected(model);
		return model != null && model.equals(mMarkedModel);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!(getContext() instanceof MainActivity))
			return;
		BaseModel model = (BaseModel)mAdapter.getItem(position);
		if (model == mAdapter.mFloatModel || model instanceof ModelWeather)
			return;
		MainActivity activity = (MainActivity)getContext();
		if (!activity.isMultiselect() && !activity.getPrefs().getBoolean("editOnTap"))
			mMarkedModel = model;
		activity.openModel(model);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!(getContext() instanceof MainActivity))
			return false;
		BaseModel model = (BaseModel)mAdapter.getItem(position);
		if (model == mAdapter.mFloatModel)
			return false;
		return ActionMenu.showMainViewContextMenu((MainActivity)getContext(), view, model);
	}
}

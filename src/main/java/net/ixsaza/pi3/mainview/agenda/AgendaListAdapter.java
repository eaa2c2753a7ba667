/*
 * Rows come from days loaded in batches: setDay and loadMore call load, which sets mLoading and
 * queues an AgendaLoadRequest on the parent's loader. processRequest loads the models for the
 * requested range and passes them to applyLoaded on the UI thread. applyLoaded applies the tag
 * filter, adds weather, splits the models per day, then replaces, appends or prepends mDays. It
 * then rebuilds mRows and mRowDays and restores the scroll position. While mLoading is set,
 * loadMore does nothing and setDay always queues a fresh load; applyLoaded or skipRequest clears
 * it.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.mainview.listitems.BaseListItem;
import net.ixsaza.pi3.mainview.listitems.EventLargeListItem;
import net.ixsaza.pi3.mainview.listitems.NoteListItem;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.mainview.listitems.WeatherListItem;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.Weather;

/**
 * Rows of the agenda: a header per day (every day with agendaEmptyDays, else the days with items
 * and today) followed by the day's events, tasks (taskAgenda, by taskLogicAgenda), pinned notes
 * (noteAgenda) and weather (weatherShowAgenda). The loaded days grow at either end when the list
 * reaches it (loadMore), and the whole range reloads when the data changes (event 128).
 */
public class AgendaListAdapter extends BaseAdapter implements CalendarController.EventHandler
{
	/**
	 * setDay loads from DAYS_BEFORE days before the target for DAYS_BEFORE + DAYS_AFTER days. With
	 * a target of 1000 that is days 993 up to 1031, not included, so the target and the 30 days
	 * after it are covered.
	 */
	static final int DAYS_BEFORE = 7;
	static final int DAYS_AFTER = 31;
	/**
	 * Each loadMore adds this many days at one end of the loaded range.
	 */
	static final int DAYS_MORE = 30;

	/**
	 * View types must stay in 0..4, because getViewTypeCount returns 5 and the list recycles views
	 * by type.
	 */
	static final int TYPE_HEADER = 0;
	static final int TYPE_EVENT = 1;
	static final int TYPE_TASK = 2;
	static final int TYPE_NOTE = 3;
	static final int TYPE_WEATHER = 4;

	MainActivity		mParent;
	AgendaListView		mListView;
	LayoutInflater		mInflater;
	ThemePrefs			mTheme;
	/**
	 * fontAgendaP size divided by 20, so a size of 20 gives scale 1; it is passed to item init and
	 * multiplies the header text size.
	 */
	float				mScale;

	/** Loaded days: mFirstJd until (not including) mLastJd, with their items. */
	int					mFirstJd;
	int					mLastJd;
	/**
	 * One list per loaded day: index i holds day mFirstJd + i, and buildRows relies on this to
	 * give each day its number.
	 */
	ArrayList<ArrayList<BaseModel>> mDays = new ArrayList<ArrayList<BaseModel>>();

	/** Rows: Integer day for a header, else the BaseModel; mRowDays holds the day of each row. */
	ArrayList<Object>	mRows = new ArrayList<Object>();
	/**
	 * buildRows keeps this the same length as mRows, and getDayForPosition reads it by row
	 * position.
	 */
	ArrayList<Integer>	mRowDays = new ArrayList<Integer>();

	boolean				mLoading;

	public AgendaListAdapter(MainActivity parent, AgendaListView listView)
	{
		mParent = parent;
		mInflater = LayoutInflater.from(parent);
		mTheme = ThemePrefs.getInstance(parent);
		mScale = Prefs.getInstance(parent).applySize("fontAgendaP", 20) / 20f;
		setListView(listView);
	}

	public void registerEventHandler(MainActivity parent)
	{
		CalendarController.getInstance(parent).registerEventHandler(1, this);
	}

	public void setListView(AgendaListView listView)
	{
		mListView = listView;
		if (listView != null)
			listView.setAdapter(this);
	}

	/**
	 * Shows day julianDay at the top of the list, loading the days around it when needed.
	 */
	public void setDay(int julianDay)
	{
		// Only scrolls when no load is pending and the day is already loaded. With days 100 up to
		// 138 loaded, setDay(120) just scrolls, while setDay(140) reloads days 133 up to 171.
		if (!mLoading && mRows.size() != 0 && julianDay >= mFirstJd && julianDay < mLastJd) {
			scrollToDay(julianDay);
			return;
		}
		load(0, julianDay - DAYS_BEFORE, DAYS_BEFORE + DAYS_AFTER, julianDay);
	}

	/**
	 * Loads more days after (forward) or before the loaded ones.
	 */
	public void loadMore(boolean forward)
	{
		// Without rows, mFirstJd and mLastJd may not describe a loaded range, so nothing is
		// extended.
		if (mLoading || mRows.size() == 0)
			return;
		// Forward starts at mLastJd, the first day not yet loaded. Backward loads the DAYS_MORE
		// days that end just before mFirstJd, so the ranges never overlap.
		if (forward)
			load(1, mLastJd, DAYS_MORE, 0);
		else
			load(2, mFirstJd - DAYS_MORE, DAYS_MORE, 0);
	}

	/**
	 * Day of the row at position (the row's own day, for items that of the header above them),
	 * 0 when there is no such row.
	 */
	public int getDayForPosition(int position)
	{
		if (position < 0 || position >= mRowDays.size())
			return 0;
		return mRowDays.get(position);
	}

	public ArrayList<BaseModel> getAllModels()
	{
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		for (Object row : mRows)
			if (row instanceof BaseModel && !(row instanceof ModelWeather) && !list.contains(row))
				list.add((BaseModel)row);
		return list;
	}

	private void scrollToDay(int julianDay)
	{
		if (mListView == null)
			return;
		// Picks the first row whose day is at or after julianDay, which is a header because
		// headers precede their items. A hidden empty day lands on the next shown day, and a day
		// past the end lands on the last row.
		int position = mRows.size() - 1;
		for (int i = 0; i < mRowDays.size(); i++) {
			if (mRowDays.get(i) >= julianDay) {
				position = i;
				break;
			}
		}
		if (position >= 0)
			mListView.setSelectionFromTop(position, 0);
	}

	/**
	 * @param mode      0 replaces the loaded days, 1 appends, 2 prepends
	 * @param scrollDay day to show at the top afterwards, 0 to keep the position
	 */
	private void load(int mode, int firstJd, int numDays, int scrollDay)
	{
		// Set before queueing so that setDay and loadMore cannot start a second, overlapping load
		// before this one is applied.
		mLoading = true;
		mParent.getLoader().loadCustomRequest(new AgendaLoadRequest(mode, firstJd, numDays, scrollDay));
	}

	public class AgendaLoadRequest implements ModelLoader.LoadRequest
	{
		int mMode;
		int mFirst;
		int mNumDays;
		int mScrollDay;
		boolean mTasks;
		boolean mNotes;

		AgendaLoadRequest(int mode, int firstJd, int numDays, int scrollDay)
		{
			mMode = mode;
			mFirst = firstJd;
			mNumDays = numDays;
			mScrollDay = scrollDay;
			// Task and note display permissions are read when the request is made, not when it
			// runs.
			mTasks = mParent.isTaskDisplayAllowed();
			mNotes = mParent.isNoteDisplayAllowed();
		}

		@Override
		public void processRequest(ModelLoader loader)
		{
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			ModelLoader.loadModels(mParent, mNumDays, models, mFirst, mTasks, mNotes);
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					applyLoaded(AgendaLoadRequest.this, models);
				}
			});
		}

		@Override
		public void skipRequest(ModelLoader loader)
		{
			// A skipped request changes no rows, but mLoading must still be cleared, or every
			// later loadMore would be ignored.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLoading = false;
				}
			});
		}
	}

	void applyLoaded(AgendaLoadRequest request, ArrayList<BaseModel> models)
	{
		mParent.applyTagFilter(models);

		Prefs prefs = mParent.getPrefs();
		int taskLogic = prefs.getInt("taskLogicAgenda");
		boolean weather = prefs.getBoolean("weatherShowAgenda");

		ArrayList<ArrayList<BaseModel>> days = new ArrayList<ArrayList<BaseModel>>();
		for (int i = 0; i < request.mNumDays; i++) {
			int jd = request.mFirst + i;
			// Weather models join the same list, so getModelsOfDay sorts them into their day
			// together with the other models.
			if (weather) {
				Weather.DayInfo info = Weather.getInstance(mParent).getDayInfo(jd);
				if (info != null)
					models.add(new ModelWeather(jd, info));
			}
			days.add(DayListView.getModelsOfDay(mParent, models, jd, taskLogic));
		}

		// Row count and first visible day are taken before buildRows replaces the rows, so the
		// position can be restored afterwards.
		int oldRows = mRows.size();
		int firstVisibleDay = mListView != null ? getDayForPosition(mListView.getFirstVisiblePosition()) : 0;
		switch (request.mMode) {
		// Appending assumes request.mFirst equals mLastJd, which loadMore guarantees; mFirstJd
		// stays as it is.
		case 1:
			mDays.addAll(days);
			mLastJd = request.mFirst + request.mNumDays;
			break;
		case 2:
			mDays.addAll(0, days);
			mFirstJd = request.mFirst;
			break;
		default:
			mDays = days;
			mFirstJd = request.mFirst;
			mLastJd = request.mFirst + request.mNumDays;
			break;
		}
		// Rows must be rebuilt before notifyDataSetChanged, so that the list reads the new count
		// and items.
		buildRows();
		mLoading = false;
		notifyDataSetChanged();

		// A prepend pushes the existing rows down by the number of rows added. With 40 rows before
		// and 95 after, the selection shifts by 55 and the same row stays in view. An append needs
		// no shift. A full reload with no scroll day returns to the day that was first on screen.
		if (request.mMode == 2 && mListView != null)
			mListView.shiftSelection(mRows.size() - oldRows);
		else if (request.mScrollDay != 0)
			scrollToDay(request.mScrollDay);
		else if (request.mMode == 0 && firstVisibleDay != 0)
			scrollToDay(firstVisibleDay);
	}

	private void buildRows()
	{
		boolean emptyDays = mParent.getPrefs().getBoolean("agendaEmptyDays");
		int today = UtilsDate.getTodayJulianDay();
		mRows.clear();
		mRowDays.clear();
		for (int i = 0; i < mDays.size(); i++) {
			int jd = mFirstJd + i;
			ArrayList<BaseModel> day = mDays.get(i);
			// Empty days get no header unless agendaEmptyDays is on, except today, which is always
			// shown.
			if (day.size() == 0 && !emptyDays && jd != today)
				continue;
			// Headers are stored as Integer, so getItemViewType matches no model class and returns
			// TYPE_HEADER.
			mRows.add(Integer.valueOf(jd));
			mRowDays.add(jd);
			for (BaseModel model : day) {
				mRows.add(model);
				mRowDays.add(jd);
			}
		}
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null, which getItemViewType treats as a header.
		return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 5;
	}

	@Override
	public int getItemViewType(int position)
	{
		Object row = getItem(position);
		// The instanceof checks decide the type; a row that is no listed model class is a header.
		if (row instanceof ModelInstance)
			return TYPE_EVENT;
		if (row instanceof ModelTask)
			return TYPE_TASK;
		if (row instanceof ModelNote)
			return TYPE_NOTE;
		if (row instanceof ModelWeather)
			return TYPE_WEATHER;
		return TYPE_HEADER;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object row = getItem(position);
		int jd = getDayForPosition(position);
		int bg = mTheme.getColor(1);

		switch (getItemViewType(position)) {
		case TYPE_EVENT: {
			EventLargeListItem item = convertView instanceof EventLargeListItem ? (EventLargeListItem)convertView
					: (EventLargeListItem)mInflater.inflate(R.layout.list_item_event_large, null);
			// Only newly inflated items get init; recycled ones already carry the scale.
			if (item != convertView)
				item.init(mScale);
			item.setEvent((ModelInstance)row, jd, bg);
			return mark(item, (BaseModel)row);
		}
		case TYPE_TASK: {
			TaskListItem item = convertView instanceof TaskListItem ? (TaskListItem)convertView
					: (TaskListItem)mInflater.inflate(R.layout.list_item_task, null);
			if (item != convertView)
				item.init(mScale);
			item.setTask((ModelTask)row, jd, bg, 1, true, null, null);
			return mark(item, (BaseModel)row);
		}
		case TYPE_NOTE: {
			NoteListItem item = convertView instanceof NoteListItem ? (NoteListItem)convertView
					: (NoteListItem)mInflater.inflate(R.layout.list_item_note, null);
			if (item != convertView)
				item.init(mScale);
			item.setNote((ModelNote)row, bg, 0, null, null);
			return mark(item, (BaseModel)row);
		}
		case TYPE_WEATHER: {
			WeatherListItem item = convertView instanceof WeatherListItem ? (WeatherListItem)convertView
					: (WeatherListItem)mInflater.inflate(R.layout.list_item_weather, null);
			if (item != convertView)
				item.init(mScale);
			item.setWeather((ModelWeather)row, bg, false);
			return item;
		}
		default:
			return getHeaderView(jd, convertView instanceof TextView ? (TextView)convertView : null);
		}
	}

	private View mark(BaseListItem item, BaseModel model)
	{
		// In multiselect mode marking follows the parent's selection; otherwise only the model
		// equal to the list's marked model is marked.
		if (mParent.isMultiselect())
			item.setMarked(mParent.isMultiselected(model));
		else
			item.setMarked(mListView != null && model.equals(mListView.getMarkedModel()));
		return item;
	}

	private View getHeaderView(int jd, TextView view)
	{
		if (view == null) {
			view = new TextView(mParent);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * mScale);
			view.setTypeface(Typeface.DEFAULT_BOLD);
			view.setGravity(Gravity.CENTER_VERTICAL);
			int pad = Utils.scale(mParent, 4);
			view.setPadding(pad * 2, pad, pad * 2, pad);
		}
		int today = UtilsDate.getTodayJulianDay();
		String text = UtilsDate.formatDayName(mParent, jd, today, UtilsDate.WEEKDAY_FULL) + ", "
				+ UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(jd));
		if (mParent.getPrefs().getBoolean("agendaWeekNumber"))
			text += ", " + String.format(mParent.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(jd));
		view.setText(text);
		// The colour comes from the list view when one is attached, so headers match its day
		// colours. The text colour is the contrast of that colour.
		int color = mListView != null ? mListView.getDayColor(jd) : Utils.getDayColor(mParent, jd, today);
		view.setBackgroundColor(color);
		view.setTextColor(Utils.getContrastColor(color));
		return view;
	}

	@Override
	public long getSupportedEventTypes()
	{
		return 128L | 4096L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event)
	{
		if (event.eventType == 128L) {
			// mFirstJd 0 means nothing has been loaded yet. The reload keeps the loaded range (at
			// least one day) and passes scroll day 0, so applyLoaded returns to the first visible
			// day.
			if (mFirstJd != 0)
				load(0, mFirstJd, Math.max(1, mLastJd - mFirstJd), 0);
		} else if (event.eventType == 4096L)
			notifyDataSetChanged();
	}
}

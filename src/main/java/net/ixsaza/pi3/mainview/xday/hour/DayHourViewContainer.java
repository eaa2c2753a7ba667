/*
 * Lays out a run of days as an hourly calendar: a header row, an all-day strip and a scrolling
 * 24-hour grid, with the strip and grid split by a draggable divider. reloadData loads models in
 * the background, and setModels splits each day's models into an all-day list or a timed Block.
 * arrangeColumns then assigns overlap sub-columns, and the three inner views redraw. The inner
 * views share the container's paints, sizes and model lists; layoutBlocks turns Blocks into pixel
 * rectangles on every draw and every grid hit test. On a swipe, initNextView gives the
 * neighbouring container the adjacent day range and the current grid scroll offset.
 */
package net.ixsaza.pi3.mainview.xday.hour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.mainview.xday.BaseXDayContainer;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.mainview.xday.list.DayListViewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Hourly layout of the x-day view: a header with the days, above a divider the all-day items of
 * each day (all-day and multi-day events, tasks without time, pinned notes, weather), below it a
 * scrolling 24-hour grid with the timed events and tasks of each day side by side (overlapping
 * items share the column). A tap opens an item, a long press shows its menu (on an empty spot,
 * Paste while the clipboard holds events). The divider ratio
 * (appXDayHourRatioL/P), the hour height (appXDayHourCell) and the scroll position
 * (appXDayHourScroll) are kept in the preferences.
 */
public class DayHourViewContainer extends BaseXDayContainer
{
	/**
	 * Unscaled hour height, passed through Utils.scale only when the saved appXDayHourCell is not
	 * positive.
	 */
	static final int DEFAULT_HOUR_HEIGHT = 48;
	/**
	 * With no saved scroll offset, the grid opens scrolled to this hour, that is 8 × mHourHeight
	 * pixels down.
	 */
	static final int DEFAULT_SCROLL_HOUR = 8;

	/**
	 * Julian day of the first column; column i shows mBaseDay + i.
	 */
	int					mBaseDay;
	/**
	 * Decides the day colours, the header colours and which column gets the time bar;
	 * refreshDisplay updates it.
	 */
	int					mTodayJd;
	LinearLayout		mRoot;
	DayHeaderView		mHeader;
	FlexibleDividerViewGroup mDivider;
	ScrollView			mAllDayScroll;
	AllDayView			mAllDay;
	ScrollView			mScroll;
	HourGridView		mGrid;

	/**
	 * Pixels per hour in the grid; minutes turn into pixels as minutes × mHourHeight / 60.
	 */
	int					mHourHeight;
	/**
	 * Width of the left gutter holding the hour labels; every view starts its day columns after
	 * it.
	 */
	int					mTimeWidth;
	int					mPadding;
	/**
	 * Height of the header and of each all-day row, derived from the text size in the constructor.
	 */
	int					mLineHeight;
	boolean				mIs24;
	/**
	 * When set, short blocks are stretched to at least one text line (see getMinMinutes).
	 */
	boolean				mMinHeight;
	boolean				mTimeBar;
	ThemePrefs			mTheme;
	/**
	 * The three paints are shared by all inner views, so each draw sets colour and alignment
	 * before use.
	 */
	Paint				mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint				mFillPaint = new Paint();
	Paint				mLinePaint = new Paint();

	/**
	 * One list per day index, filled by setModels and emptied by setBaseDay when the day changes.
	 */
	ArrayList<ArrayList<BaseModel>> mAllDayModels = new ArrayList<ArrayList<BaseModel>>();
	/**
	 * Blocks of all days, day by day, each day in the order returned by getModelsOfDay.
	 */
	ArrayList<Block>	mBlocks = new ArrayList<Block>();

	/**
	 * A timed item placed in the grid: its day column, minutes and sub-column among the items it
	 * overlaps.
	 */
	static class Block
	{
		BaseModel	mModel;
		int			mDayIndex;
		/**
		 * Start and end are minutes from midnight, clipped to this day; for a timed task both
		 * equal its start time.
		 */
		int			mStart;
		int			mEnd;
		int			mColumn;
		/**
		 * Number of sub-columns in this block's overlap cluster; the day column's width is divided
		 * by it.
		 */
		int			mColumns = 1;
		/**
		 * Rewritten by layoutBlocks before each draw or grid hit test.
		 */
		RectF		mRect = new RectF();
	}

	public DayHourViewContainer(MainActivity activity, ViewSwitcher viewSwitcher, int numDays)
	{
		super(activity, viewSwitcher, numDays);

		Context context = activity;
		Prefs prefs = Prefs.getInstance(context);
		mTheme = ThemePrefs.getInstance(context);
		mIs24 = DateFormat.is24HourFormat(context);
		mMinHeight = prefs.getBoolean("xdayHourMinHeight");
		mTimeBar = prefs.getBoolean("xdayTimeBar");
		mTodayJd = UtilsDate.getTodayJulianDay();
		mPadding = Utils.scale(context, 2);

		int cell = prefs.getInt("appXDayHourCell");
		// A positive saved cell height is used as-is, unscaled.
		mHourHeight = cell > 0 ? cell : Utils.scale(context, DEFAULT_HOUR_HEIGHT);

		float textSize = prefs.applySize("fontDayHourP", Utils.scaleFont(context, numDays > 3 ? 11 : 13));
		mTextPaint.setTextSize(textSize);
		// For example, a 20px text size with mPadding 3 gives 28 + 6 = 34px rows.
		mLineHeight = (int)(textSize * 1.4f) + mPadding * 2;
		// Width of a sample time label plus padding sets the gutter for every view.
		mTimeWidth = (int)mTextPaint.measureText("00:00 ") + mPadding * 2;
		mFillPaint.setStyle(Paint.Style.FILL);
		mLinePaint.setColor(mTheme.getColor(3));
		mLinePaint.setStrokeWidth(1);

		// The starting day is snapped by adjustBaseDay before any view reads mBaseDay.
		mBaseDay = adjustBaseDay(activity.getCurrentDay());

		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);

		mHeader = new DayHeaderView(context);
		mRoot.addView(mHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight));

		mAllDay = new AllDayView(context);
		mAllDayScroll = new ScrollView(context);
		mAllDayScroll.setFillViewport(true);
		mAllDayScroll.addView(mAllDay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		mGrid = new HourGridView(context);
		mScroll = new ScrollView(context);
		mScroll.setVerticalScrollBarEnabled(false);
		mScroll.addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		final boolean isLandscape = Utils.isLandscape(context);
		mDivider = new FlexibleDividerViewGroup(context) {
			@Override
			protected void trackingStarted() {
				// Dragging the divider would otherwise also start a day swipe.
				disableSwipeOnThisTouch();
			}

			@Override
			protected void trackingFinished() {
				// The ratio is stored under the key of the current orientation, the same key it
				// was read from.
				DayHourViewContainer.this.mParent.getRatioPrefs().setFloat(isLandscape ? "appXDayHourRatioL" : "appXDayHourRatioP", getRatio());
			}
		};
		// The all-day scroll is the top pane and the hour grid the bottom pane.
		mDivider.init(new View[] { mAllDayScroll, mScroll }, FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				mParent.getRatioPrefs().getFloat(isLandscape ? "appXDayHourRatioL" : "appXDayHourRatioP"), 0.0f, 0.6f);
		// Zero height with weight 1 gives the divider all the height left below the header.
		mRoot.addView(mDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		addView(mRoot);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// The root always gets the container's exact size, whatever the spec modes.
		mRoot.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		mRoot.layout(0, 0, mRoot.getMeasuredWidth(), mRoot.getMeasuredHeight());
	}

	/**
	 * Left edge and width of day column i in a view of the given width.
	 */
	float getColumnLeft(int width, int i)
	{
		// For example, width 730, gutter 30 and 7 days put column 2 at 30 + 700 × 2 / 7 = 230; i =
		// mNumDays returns the right edge, 730.
		return mTimeWidth + (width - mTimeWidth) * (float)i / mNumDays;
	}

	// ---------------------------------------------------------------------------------------
	// data

	@Override
	public void reloadData()
	{
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// The day range is captured, so a result loaded for a range the user has swiped away from
		// is dropped.
		final int baseDay = mBaseDay;
		mParent.getLoader().loadModelsInBackground(mNumDays, models, baseDay,
				mParent.isTaskDisplayAllowed(), mParent.isNoteDisplayAllowed(),
				new Runnable() {
					@Override
					public void run() {
						if (baseDay != mBaseDay)
							return;
						mParent.applyTagFilter(models);
						setModels(models);
					}
				},
				new Runnable() {
					@Override
					public void run() {
					}
				});
	}

	/**
	 * Splits the loaded models into the all-day items and the timed blocks of each day.
	 */
	void setModels(ArrayList<BaseModel> models)
	{
		// The task logic key depends on whether one day or several are shown, as in
		// DayListView.setModels.
		int taskLogic = Prefs.getInstance(getContext()).getInt(mNumDays == 1 ? "taskLogic1Day" : "taskLogicMultiday");
		mAllDayModels.clear();
		mBlocks.clear();
		for (int i = 0; i < mNumDays; i++) {
			int jd = mBaseDay + i;
			ArrayList<BaseModel> allDay = new ArrayList<BaseModel>();
			ArrayList<Block> dayBlocks = new ArrayList<Block>();
			// arrangeColumns walks the blocks in this order and closes a cluster when a block
			// starts at or after the cluster's end, so this order decides the grouping.
			for (BaseModel model : DayListView.getModelsOfDay(getContext(), models, jd, taskLogic)) {
				Block block = null;
				if (model instanceof ModelInstance && !model.sortAsAllDay()) {
					ModelInstance event = (ModelInstance)model;
					block = new Block();
					// A multi-day event is clipped to the day: 22:00 on day 10 to 02:00 on day 11
					// gives 1320–1440 on day 10 and 0–120 on day 11.
					block.mStart = event.startDay < jd ? 0 : event.startTime;
					block.mEnd = event.endDay > jd ? MainViewXDay.MINUTES_IN_DAY : event.endTime;
				} else if (model instanceof ModelTask && !((ModelTask)model).drawAsAllDay()
						&& ((ModelTask)model).getDay() == jd) {
					block = new Block();
					block.mStart = ((ModelTask)model).getStartTime();
					// Zero-length block; the minimum height from getMinMinutes makes it visible.
					block.mEnd = block.mStart;
				}
				if (block != null) {
					block.mModel = model;
					block.mDayIndex = i;
					dayBlocks.add(block);
				} else
					allDay.add(model);
			}
			arrangeColumns(dayBlocks);
			mBlocks.addAll(dayBlocks);
			mAllDayModels.add(allDay);
		}

		// The all-day view needs a new layout because its height follows the longest day list; the
		// grid's height is fixed, so it is only redrawn.
		mAllDay.requestLayout();
		mAllDay.invalidate();
		mGrid.invalidate();
	}

	/**
	 * Height in minutes a block takes at least, so that its title can be read.
	 */
	int getMinMinutes()
	{
		// Integer minutes: a 34px line with 96px hours gives 34 × 60 / 96 = 21, so blocks reserve
		// at least 21 minutes; without the setting, 15.
		return mMinHeight ? Math.max(15, mLineHeight * 60 / mHourHeight) : 15;
	}

	/**
	 * Gives overlapping blocks of a day their sub-column and the number of sub-columns of their
	 * cluster.
	 */
	private void arrangeColumns(ArrayList<Block> blocks)
	{
		// The same minimum is used by layoutBlocks, so drawn boxes match the columns reserved
		// here.
		int minMinutes = getMinMinutes();
		ArrayList<Block> cluster = new ArrayList<Block>();
		ArrayList<Integer> columnEnds = new ArrayList<Integer>();
		// Starts at -1 so the first block never closes a cluster; the size check covers an empty
		// cluster too.
		int clusterEnd = -1;
		for (Block block : blocks) {
			int end = Math.max(block.mEnd, block.mStart + minMinutes);
			// A block starting at or after every end so far starts a new cluster; the finished
			// cluster's members all get its column count.
			if (block.mStart >= clusterEnd && cluster.size() != 0) {
				for (Block b : cluster)
					b.mColumns = columnEnds.size();
				cluster.clear();
				columnEnds.clear();
			}
			int column = -1;
			// Greedy: the first sub-column free by this block's start is reused. Example: 540–600
			// gets column 0, 570–630 column 1, 600–660 column 0 again, and all three get 2
			// columns.
			for (int c = 0; c < columnEnds.size(); c++) {
				if (columnEnds.get(c) <= block.mStart) {
					column = c;
					break;
				}
			}
			if (column == -1) {
				column = columnEnds.size();
				columnEnds.add(end);
			} else
				columnEnds.set(column, end);
			block.mColumn = column;
			cluster.add(block);
			clusterEnd = Math.max(clusterEnd, end);
		}
		// The last cluster is never closed inside the loop, so it is finished here.
		for (Block b : cluster)
			b.mColumns = Math.max(1, columnEnds.size());
	}

	@Override
	public void refreshDisplay()
	{
		// Only redraws with the new today; no data is reloaded.
		mTodayJd = UtilsDate.getTodayJulianDay();
		mHeader.invalidate();
		mAllDay.invalidate();
		mGrid.invalidate();
	}

	@Override
	public void adjustInitialScrolling()
	{
		int saved = mParent.getPrefs().getInt("appXDayHourScroll");
		// Integer.MIN_VALUE marks a scroll offset that has never been saved.
		final int y = saved != Integer.MIN_VALUE ? saved : DEFAULT_SCROLL_HOUR * mHourHeight;
		// Posted so the scroll runs after layout; before then the grid has no height and the
		// ScrollView would clamp the offset.
		mScroll.post(new Runnable() {
			@Override
			public void run() {
				mScroll.scrollTo(0, y);
			}
		});
	}

	@Override
	public ArrayList<BaseModel> getAllModels()
	{
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		for (ArrayList<BaseModel> day : mAllDayModels)
			for (BaseModel model : day)
				if (!(model instanceof ModelWeather) && !list.contains(model))
					list.add(model);
		// A model already taken from the all-day lists is not added again.
		for (Block block : mBlocks)
			if (!list.contains(block.mModel))
				list.add(block.mModel);
		return list;
	}

	@Override
	public void setBaseDay(int day)
	{
		// Items of the old range are dropped so they are not drawn under the new dates; reloadData
		// must be called to refill them.
		if (day != mBaseDay) {
			mAllDayModels.clear();
			mBlocks.clear();
		}
		mBaseDay = day;
		mHeader.invalidate();
		mAllDay.requestLayout();
		mAllDay.invalidate();
		mGrid.invalidate();
	}

	@Override
	public int getBaseDay()
	{
		return mBaseDay;
	}

	@Override
	public int getDayIndex(int julianDay)
	{
		int index = julianDay - mBaseDay;
		// Days outside the shown range give -1.
		return index >= 0 && index < mNumDays ? index : -1;
	}

	@Override
	public int adjustBaseDay(int baseDay)
	{
		return DayListViewContainer.adjustWeekStart(getContext(), baseDay, mNumDays);
	}

	@Override
	protected void initNextView(HScrollContainer next, boolean forward)
	{
		BaseXDayContainer container = (BaseXDayContainer)next;
		// The neighbour shows the adjacent block of mNumDays days.
		container.setBaseDay(mBaseDay + (forward ? mNumDays : -mNumDays));
		if (container instanceof DayHourViewContainer)
			((DayHourViewContainer)container).mScroll.scrollTo(0, mScroll.getScrollY());
		container.reloadData();
	}

	@Override
	protected void viewSwitchInProgress(boolean forward)
	{
		int baseDay = mBaseDay + (forward ? mNumDays : -mNumDays);
		// The new base day goes to the activity and the listener during the switch, before the
		// neighbour's data has loaded.
		mParent.setCurrentDay(baseDay);
		if (mListener != null)
			mListener.onBaseDayChanged(this, baseDay);
	}

	void openModel(BaseModel model)
	{
		// Weather items are never opened.
		if (model != null && !(model instanceof ModelWeather))
			mParent.openModel(model);
	}

	/**
	 * Draws one item box with its colour and title, clipped to the box.
	 */
	void drawItem(Canvas canvas, RectF rect, BaseModel model, String time)
	{
		int color;
		String title;
		if (model instanceof ModelInstance) {
			color = ((ModelInstance)model).getColor();
			title = UtilsText.emojiToString(((ModelInstance)model).mEventIcon) + ((ModelInstance)model).getTitle();
		} else if (model instanceof ModelTask) {
			color = ((ModelTask)model).getColor();
			title = (((ModelTask)model).isCompleted() ? "\u2713 " : "\u25a1 ") + ((ModelTask)model).getTitle();
		} else if (model instanceof ModelNote) {
			color = ((ModelNote)model).getColor();
			title = ((ModelNote)model).getTitle();
		} else if (model instanceof ModelWeather) {
			// Colour 0 means no filled box; the text then uses theme colour 4.
			color = 0;
			title = ((ModelWeather)model).mDayInfo.mDescription;
		} else
			return;

		if (color != 0) {
			mFillPaint.setColor(color);
			canvas.drawRect(rect, mFillPaint);
		}
		// Text on a filled box uses the contrast colour of the fill.
		mTextPaint.setColor(color != 0 ? Utils.getContrastColor(color) : mTheme.getColor(4));
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		canvas.save();
		// Clipping keeps long titles inside narrow boxes and sub-columns.
		canvas.clipRect(rect);
		// Ascent is negative, so the first line's glyph tops sit mPadding below the box top.
		float y = rect.top + mPadding - mTextPaint.ascent();
		// Null or empty time, as for all-day items or more than three days, shows the title alone.
		String text = TextUtils.isEmpty(time) ? title : time + " " + title;
		canvas.drawText(text == null ? "" : text, rect.left + mPadding * 2, y, mTextPaint);
		canvas.restore();
	}

	String formatTime(int minutes)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// Hour labels and block times both follow the system 12/24-hour setting read in the
		// constructor.
		UtilsDate.minutesToTimeString(mIs24, sb, minutes, true);
		return sb.toString();
	}

	/**
	 * Touch handling shared by the all-day area and the grid: a tap opens the item under the
	 * finger, a long press shows its menu.
	 */
	abstract class ItemTouchView extends View
	{
		GestureDetector mGestureDetector;

		ItemTouchView(Context context)
		{
			super(context);
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true on down lets the detector see the rest of the gesture,
					// including taps and long presses.
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					BaseModel model = findModel(e.getX(), e.getY());
					if (model == null)
						return false;
					openModel(model);
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					BaseModel model = findModel(e.getX(), e.getY());
					if (model != null)
						ActionMenu.showMainViewContextMenu(DayHourViewContainer.this.mParent, ItemTouchView.this, model);
					else if (DayHourViewContainer.this.mParent.getClipboard().size() != 0 && e.getX() >= mTimeWidth)
						showPasteMenu(e);
				}
			});
		}

		abstract BaseModel findModel(float x, float y);

		/**
		 * Offers to paste the clipboard on the day pressed, in the grid at the hour pressed.
		 */
		void showPasteMenu(MotionEvent e)
		{
			final MainActivity activity = DayHourViewContainer.this.mParent;
			// The day follows from x: width 730, gutter 30, 7 days and x = 400 give (370 × 7 /
			// 700) = 3, so mBaseDay + 3.
			final int jd = mBaseDay + (int)((e.getX() - mTimeWidth) * mNumDays / (getWidth() - mTimeWidth));
			// In the grid, y is in grid content coordinates, so y = 500 with 96px hours gives hour
			// 5, that is 300 minutes; in the all-day area, 0.
			final int minutes = this instanceof HourGridView ? (int)(e.getY() / mHourHeight) * 60 : 0;
			Point p = new Point((int)e.getX(), (int)e.getY());
			// The press point is turned into popup wrapper coordinates for placing the menu.
			Utils.translateCoordinates(p, this, activity.getPopupWrapper());
			PopupEngine.showPopupMenu(activity.getPopupWrapper(), new CharSequence[] { activity.getText(R.string.title_paste) },
					new int[] { 1 }, p, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
						@Override
						public void itemSelected(int value) {
							ActionEvent.doPaste(activity, jd, minutes);
						}
					});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			mGestureDetector.onTouchEvent(event);
			// Always consumes the event so the detector keeps receiving the gesture.
			return true;
		}
	}

	/**
	 * The day names over the columns.
	 */
	class DayHeaderView extends View
	{
		DayHeaderView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int width = getWidth();
			int height = getHeight();
			// This fill stays visible only over the gutter; each day cell is drawn over it.
			mFillPaint.setColor(mTheme.getColor(9));
			canvas.drawRect(0, 0, width, height, mFillPaint);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < mNumDays; i++) {
				int jd = mBaseDay + i;
				float left = getColumnLeft(width, i);
				float right = getColumnLeft(width, i + 1);
				int color = mTheme.getDayHeaderColor(jd, mTodayJd);
				mFillPaint.setColor(color);
				canvas.drawRect(left, 0, right, height, mFillPaint);
				String label = UtilsDate.formatDayName(getContext(), jd, mTodayJd,
						mNumDays > 3 ? UtilsDate.WEEKDAY_3 : UtilsDate.WEEKDAY_FULL)
						+ " " + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd));
				mTextPaint.setColor(Utils.getContrastColor(color));
				canvas.save();
				canvas.clipRect(left, 0, right, height);
				// The baseline that centres the text vertically is (height − ascent − descent) /
				// 2.
				canvas.drawText(label, (left + right) / 2, (height - mTextPaint.ascent() - mTextPaint.descent()) / 2, mTextPaint);
				canvas.restore();
				canvas.drawLine(left, 0, left, height, mLinePaint);
			}
			// Drawn at height − 1 so the bottom line stays inside the view.
			canvas.drawLine(0, height - 1, width, height - 1, mLinePaint);
		}
	}

	/**
	 * The all-day items, stacked in the column of their day.
	 */
	class AllDayView extends ItemTouchView
	{
		AllDayView(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// At least one row, so an empty strip keeps one line of height.
			int rows = 1;
			for (ArrayList<BaseModel> day : mAllDayModels)
				rows = Math.max(rows, day.size());
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * mLineHeight);
		}

		RectF getItemRect(int dayIndex, int row)
		{
			int width = getWidth();
			// Boxes are inset by mPadding on the sides and top and run to the row's end, so the
			// top padding separates rows.
			return new RectF(getColumnLeft(width, dayIndex) + mPadding, row * mLineHeight + mPadding,
					getColumnLeft(width, dayIndex + 1) - mPadding, (row + 1) * mLineHeight);
		}

		@Override
		BaseModel findModel(float x, float y)
		{
			// Uses the same rectangles as onDraw, so a tap hits what is drawn.
			for (int i = 0; i < mAllDayModels.size(); i++) {
				ArrayList<BaseModel> day = mAllDayModels.get(i);
				for (int row = 0; row < day.size(); row++)
					if (getItemRect(i, row).contains(x, y))
						return day.get(row);
			}
			return null;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int width = getWidth();
			int height = getHeight();
			for (int i = 0; i < mNumDays; i++) {
				float left = getColumnLeft(width, i);
				mFillPaint.setColor(Utils.getDayColor(getContext(), mBaseDay + i, mTodayJd));
				canvas.drawRect(left, 0, getColumnLeft(width, i + 1), height, mFillPaint);
				canvas.drawLine(left, 0, left, height, mLinePaint);
			}
			for (int i = 0; i < mAllDayModels.size(); i++) {
				ArrayList<BaseModel> day = mAllDayModels.get(i);
				for (int row = 0; row < day.size(); row++)
					drawItem(canvas, getItemRect(i, row), day.get(row), null);
			}
		}
	}

	/**
	 * The 24 hours with the timed blocks and the current time bar.
	 */
	class HourGridView extends ItemTouchView
	{
		HourGridView(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Always 24 hours tall, whatever the data.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHourHeight * 24);
		}

		void layoutBlocks()
		{
			int width = getWidth();
			int minMinutes = getMinMinutes();
			for (Block block : mBlocks) {
				float left = getColumnLeft(width, block.mDayIndex);
				float colWidth = (getColumnLeft(width, block.mDayIndex + 1) - left) / block.mColumns;
				int end = Math.max(block.mEnd, block.mStart + minMinutes);
				// Example: start 600, end 615, 96px hours, 21 minimum minutes gives end 621, top
				// 961, bottom 992.6; the bottom never passes the grid's end.
				block.mRect.set(left + colWidth * block.mColumn + mPadding,
						block.mStart * mHourHeight / 60f + 1,
						left + colWidth * (block.mColumn + 1) - mPadding,
						Math.min(24 * mHourHeight, end * mHourHeight / 60f) - 1);
			}
		}

		@Override
		BaseModel findModel(float x, float y)
		{
			// Rectangles are rebuilt first so hit testing uses the current width and data even
			// before the next draw.
			layoutBlocks();
			// Searches from the last block, the one drawn on top, so it wins where boxes overlap.
			for (int i = mBlocks.size() - 1; i >= 0; i--)
				if (mBlocks.get(i).mRect.contains(x, y))
					return mBlocks.get(i).mModel;
			return null;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int width = getWidth();
			int height = getHeight();

			for (int i = 0; i < mNumDays; i++) {
				float left = getColumnLeft(width, i);
				mFillPaint.setColor(Utils.getDayColor(getContext(), mBaseDay + i, mTodayJd));
				canvas.drawRect(left, 0, getColumnLeft(width, i + 1), height, mFillPaint);
				canvas.drawLine(left, 0, left, height, mLinePaint);
			}

			mTextPaint.setColor(mTheme.getColor(4));
			mTextPaint.setTextAlign(Paint.Align.RIGHT);
			for (int hour = 0; hour < 24; hour++) {
				int y = hour * mHourHeight;
				canvas.drawLine(0, y, width, y, mLinePaint);
				// Hour 0 gets no label; the others sit just below their hour line.
				if (hour != 0)
					canvas.drawText(formatTime(hour * 60), mTimeWidth - mPadding * 2, y - mTextPaint.ascent(), mTextPaint);
			}

			layoutBlocks();
			for (Block block : mBlocks)
				drawItem(canvas, block.mRect, block.mModel, mNumDays > 3 ? null : formatTime(block.mStart));

			// current time
			int todayIndex = mTodayJd - mBaseDay;
			// The bar shows only when enabled and today is among the shown days.
			if (mTimeBar && todayIndex >= 0 && todayIndex < mNumDays) {
				// A 3px bar across today's column at the current minute, for example 14:30 with
				// 96px hours at y = 870 × 96 / 60 = 1392.
				float y = UtilsDate.computeMinutes(System.currentTimeMillis()) * mHourHeight / 60f;
				mFillPaint.setColor(mTheme.getColor(80));
				canvas.drawRect(getColumnLeft(width, todayIndex), y - 1, getColumnLeft(width, todayIndex + 1), y + 2, mFillPaint);
			}
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			// Saved when the grid leaves the window, and read back by adjustInitialScrolling.
			DayHourViewContainer.this.mParent.getPrefs().setInt("appXDayHourScroll", mScroll.getScrollY());
		}
	}
}

/*
 * Draws one seven-day row of a month grid as an Android view or, after initHeaderMode, a row of
 * weekday names. init aligns the row's first Julian day to mFirstDayOfWeek and fills per-day Time,
 * label and background-colour arrays, then applies trip shading and the selected day. initModels
 * fills per-day item lists from the adapter's per-day model lists, and setSwipedCells recolours a
 * dragged range. onSizeChanged splits the width into day rectangles, which onDraw, getDatePoint
 * and the location lookups read, so those need a layout pass first. onDraw paints cell
 * backgrounds, item rows with multi-day items merged into one wide row, day numbers, optional
 * weather icons and separator lines.
 */
package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.TravelAssist;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.Weather;

/**
 * Each instance holds one week; every per-day array below is indexed by column, column 0 being the
 * day that falls on mFirstDayOfWeek.
 */
public class MonthWeekView
    extends View implements MonthListViewItem
{
    /**
     * Sizes every per-day array and bounds the column loops.
     */
    public static final int DAYS_IN_WEEK = 7;
    /**
     * Prefix glyph drawn before the title of a task that is not completed.
     */
    private static final String msTask =
        "\u25A1";
    /**
     * Prefix glyph drawn before the title of a completed task.
     */
    private static final String msTaskCompleted =
        "\u2713";
    /**
     * Prefix drawn before note titles, built from a single char.
     */
    private static final String msNote =
        new String(new char[]{(char)0x00B7});

    // painting
    int mHeight;
    /**
     * Column holding today's date, or -1 when today is outside this row; getTodayWeek relies on
     * the -1.
     */
    int mTodayIndex;
    /**
     * Column of the selected day, or -1 when the selected day is outside this row.
     */
    int mSelectedDateIndex;
    /**
     * baseMonth from init; cells of other months get the out-of-month theme colours and half-alpha
     * text unless mAlwaysHighlighted is set.
     */
    int mHighlightedMonth;
    /**
     * Julian day of column 0, so column i is mFirstJulianDay + i; compared with item start days,
     * task ranges and used for weather lookups.
     */
    int mFirstJulianDay;
    MonthListAdapter mAdapter;
    boolean mIs24;
    /**
     * Reused for each item's text in onDraw and cleared before every item.
     */
    SpannableStringBuilder mBuffer;
    Prefs mPrefs;
    ThemePrefs mTheme;
    /**
     * 0 hides item start times; otherwise the comparison with 1 is passed as a flag to
     * minutesToTimeString.
     */
    int mShowTime;
    boolean mShowWeekNumber;
    /**
     * True when the MonthGridPreviewMode pref is nonzero; onDraw draws item rows only when set.
     */
    boolean mShowItems;
    int mColorNhBg;
    int mColorNhText;
    int mColorNhSeparators;
    int mColorSeparators;
    int mColorText;
    /**
     * True when the OverdueColor pref is 0: overdue tasks then get a filled row in mOverdueColor;
     * when false, mOverdueColor colours their text instead.
     */
    boolean mOverdueBg;
    int mOverdueColor;

    /**
     * True when the monthShading pref is off, in which case every cell is drawn as if in the
     * highlighted month.
     */
    boolean mAlwaysHighlighted;

    /**
     * Pixel size of day numbers and header text; MINI_TEXT_SIZE is the size for item rows.
     */
    float TEXT_SIZE;
    float MINI_TEXT_SIZE;
    boolean mShowWeather;
    /**
     * Drawable per weather icon resource id, tinted with mColorText; built only when mShowWeather
     * is set.
     */
    SparseArray<Drawable> mWeatherIcons;
    /**
     * Factor applied to an icon's intrinsic width and height when it is placed in a cell.
     */
    float mWeatherSizeScale;

    /**
     * Width of the week-number strip left of column 0, reserved only when mShowWeekNumber is set.
     */
    int WEEK_NUMBER_WIDTH;

    int GRID_STROKE_WIDTH;
    int START_TIME_THRESHOLD;
    int END_TIME_THRESHOLD;

    /**
     * Set only by initHeaderMode; switches onDraw to the weekday-name row.
     */
    boolean mHeaderMode;
    /**
     * First and last swiped column, -1 when there is no swipe; reset by init and setSwipedCells.
     */
    int mSwipedFrom;
    int mSwipedTo;

    Paint mTextPaint;
    Paint mMiniTextPaint;
    Paint mDrawPaint;
    int mFirstDayOfWeek;

    // dynamic lists
    private Rect[] mDayRects;
    private Time[] mDayTimes;
    private String[] mDayLabels;
    private int[] mDayLabelWidths;
    private int[] mDayColors;
    /**
     * Per-day items from initModels; null for days not covered by the models list. A null element
     * inside a list is drawn as an empty row.
     */
    private ArrayList<BaseModel>[] mDayEvents;
    /**
     * Row indexes per column already taken by items that started in an earlier column and were
     * widened into this one; rebuilt on each draw.
     */
    private ArrayList<Integer>[] mBusyPositions;
    /**
     * Weekday names per column, set only in header mode.
     */
    private String[] mWeekdays;

    // dynamic objects for custom drawing
    Rect mHeaderRect;
    /**
     * Reused for the bounds of each item row while drawing.
     */
    Rect mEventRect;

    /** {@inheritDoc} */
    @Override
    public int getTodayIndex()
    {
        return mTodayIndex;
    }

    /** {@inheritDoc} */
    @Override
    public MonthWeekView getTodayWeek()
    {
        // Returns this view only when today falls inside the row.
        return (mTodayIndex != -1 ? this : null);
    }


    /**
     * Display options, sizes and most colours are read once here; the per-item colour-mode prefs
     * are read later in onDraw, and the day colours in init.
     */
    public MonthWeekView(Context context,
                         MonthListAdapter adapter)
    {
        super(context);

        mAdapter = adapter;

        mIs24 = DateFormat.is24HourFormat(context);
        mBuffer = new SpannableStringBuilder();
        mPrefs = Prefs.getInstance(context);
        mTheme = ThemePrefs.getInstance(context);

        mShowTime = mPrefs.getInt("MonthGridShowTime1");
        mShowWeekNumber = mPrefs.getBoolean("MonthGridShowWeekNumber");
        mShowItems = mPrefs.getInt("MonthGridPreviewMode") != 0;

        ThemePrefs theme = ThemePrefs.getInstance(context);
        mColorNhBg         = theme.getColor(40);
        mColorNhText       = theme.getColor(41);
        mColorNhSeparators = theme.getColor(42);
        mColorSeparators   = theme.getColor(3);
        mColorText         = theme.getColor(4);
        // Pref value 0 selects background mode with theme colour 15; any other value selects
        // colour 18, used for text.
        mOverdueBg = mPrefs.getInt("OverdueColor") == 0;
        mOverdueColor = theme.getColor(mOverdueBg ? 15 : 18);

        mAlwaysHighlighted = !mPrefs.getBoolean("monthShading");

        // Base sizes follow the font scale and are larger on tablets, then the fontMonthGridP pref
        // adjusts them.
        TEXT_SIZE = Utils.scaleFontFloat (context, Utils.isTablet (context) ? 14.0f : 12.0f);
        MINI_TEXT_SIZE = Utils.scaleFontFloat (context, Utils.isTablet (context) ? 12.0f : 9.0f);

        TEXT_SIZE = mPrefs.applySize ("fontMonthGridP", TEXT_SIZE);
        MINI_TEXT_SIZE = mPrefs.applySize ("fontMonthGridP", MINI_TEXT_SIZE);

        mShowWeather = mPrefs.getBoolean("weatherShowMonth");
        // Tinted weather drawables are built for every icon Weather reports, so onDraw only looks
        // them up by resource id.
        if (mShowWeather)
        {
            Collection<Integer> iconNums = Weather.getIcons();
            mWeatherIcons = new SparseArray<Drawable>();
            Resources resources = context.getResources();
            mWeatherSizeScale = mPrefs.applySize ("fontMonthGridP", 0.6f);
            for (int iconNum : iconNums)
            {
                mWeatherIcons.put (iconNum, new FilteredDrawable
                            (resources.getDrawable (iconNum), mColorText));
            }
        }

        // Pixel dimensions scaled from density-independent values.
        WEEK_NUMBER_WIDTH = Utils.scale (context, 20.0f);
        GRID_STROKE_WIDTH = Utils.scale (context, 2.0f);
        START_TIME_THRESHOLD = Utils.scale (context, 70.0f);
        END_TIME_THRESHOLD = Utils.scale (context, 200.0f);

        mHeaderMode = false;
        mSwipedFrom = -1;
        mSwipedTo = -1;

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias (true);
        mTextPaint.setTextSize (TEXT_SIZE);
        mMiniTextPaint = new Paint();
        mMiniTextPaint.setAntiAlias (true);
        mMiniTextPaint.setTextSize (MINI_TEXT_SIZE);
        mMiniTextPaint.setTextAlign (Paint.Align.LEFT);
        mDrawPaint = new Paint();
        mDrawPaint.setStyle (Paint.Style.FILL);
        mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(context);

        mDayRects = new Rect[DAYS_IN_WEEK];
        mDayTimes = new Time[DAYS_IN_WEEK];
        mDayLabels = new String[DAYS_IN_WEEK];
        mDayLabelWidths = new int[DAYS_IN_WEEK];
        mDayColors = new int[DAYS_IN_WEEK];
        // Arrays of generic lists must be created raw, so these are unchecked; the day lists stay
        // null until initModels fills them.
        mDayEvents = new ArrayList[DAYS_IN_WEEK];
        mBusyPositions = new ArrayList[DAYS_IN_WEEK];
        // Busy lists are created once and only cleared afterwards.
        for (int i = 0; i < DAYS_IN_WEEK; i++)
        {
            mBusyPositions[i] = new ArrayList<Integer>();
        }

        mHeaderRect = new Rect();
        // The header rect starts slightly above the top and is 1.1 times the text size tall.
        mHeaderRect.top = Utils.scale (context, -2.0f);
        mHeaderRect.bottom = (int)(mTextPaint.getTextSize() * 1.1f);

        mEventRect = new Rect();
    }

    /**
     * Switches the row to header mode: its height becomes 1.3 times TEXT_SIZE, e.g. 12 px text
     * gives a 15 px row, and weekday names are rotated so column 0 is mFirstDayOfWeek.
     */
    public void initHeaderMode()
    {
        mHeaderMode = true;

        mHeight = (int)(TEXT_SIZE * 1.3f);

        mWeekdays = new String[mDayRects.length];
        // The i % 7 wraps past the end of the week; with mFirstDayOfWeek 1, columns take indexes 1
        // to 6 and then 0.
        for (int i = mFirstDayOfWeek; i < (mFirstDayOfWeek + DAYS_IN_WEEK); i++)
        {
            mWeekdays[i - mFirstDayOfWeek] = UtilsDate.WEEKDAY_3[i % 7];
        }
    }

    /** {@inheritDoc} */
    @Override
    public void init(int week,
                     int height,
                     int selectedDay,
                     int baseMonth)
    {
        // Prepares the row for a week: clears swipe marks, stores the height, computes the seven
        // dates and their colours, then applies trip shading and the selection before redrawing.
        mSwipedFrom = -1;
        mSwipedTo = -1;

        mHeight = height;
        Time time = new Time();
        // If the computed day is not on mFirstDayOfWeek, the row start moves back by the weekday
        // difference mod 7. Example: weekday 1 with first day 0 gives diff 1, one day back;
        // weekday 0 with first day 1 gives -1 + 7 = 6, six days back.
        mFirstJulianDay = UtilsDate.getJulianMondayFromWeeksSinceFirstDay (week);
        UtilsDate.jdToTime(mFirstJulianDay, time);
        if (time.weekDay != mFirstDayOfWeek)
        {
            int diff = time.weekDay - mFirstDayOfWeek;
            if (diff < 0)
            {
                diff += DAYS_IN_WEEK;
            }
            time.monthDay -= diff;
            mFirstJulianDay -= diff;
            // Normalising recomputes month, year and weekday after monthDay drops below 1.
            time.normalize(true);
        }

        final Time today = new Time();
        today.setToNow();

        // Both indexes start at -1 so a row without today or the selection keeps -1.
        mTodayIndex = -1;
        mSelectedDateIndex = -1;
        for (int i = 0; i < mDayTimes.length; i++)
        {
            // Drops items from any earlier init; they stay null until initModels runs.
            mDayEvents[i] = null;
            // Each column gets a copy because the loop keeps advancing the same Time.
            mDayTimes[i] = new Time(time);
            // Today is matched on year and yearDay; only the first match is kept.
            if (mTodayIndex == -1
                    && time.year == today.year
                    && time.yearDay == today.yearDay)
            {
                mTodayIndex = i;
            }
            mDayLabels[i] = Integer.toString (time.monthDay);
            // Label widths are kept for getDatePoint.
            mDayLabelWidths[i] = (int)Math.ceil (mTextPaint.measureText (mDayLabels[i]));

            // Moving one day forward; normalize rolls the date over month and year ends.
            time.monthDay += 1;
            time.normalize(true);
        }

        mHighlightedMonth = baseMonth;
        ThemePrefs theme = ThemePrefs.getInstance(getContext());
        for (int i = 0; i < mDayTimes.length; i++)
        {
            Time time1 = mDayTimes[i];
            // Three cases set the background: today, non-working weekday, other day; each picks
            // one theme colour inside the highlighted month and another outside it.
            boolean monthFound = mAlwaysHighlighted || mHighlightedMonth == time1.month;
            mDayColors[i] = mTodayIndex == i ?
                theme.getColor(monthFound ? 10 : 20)
                : (!UtilsDate.isWorking (getContext(), time1.weekDay)) ?
                    theme.getColor(monthFound ? 12 : 21)
                    : theme.getColor(monthFound ? 13 : 22);
        }

        // travel assistance --begin--
        if (Prefs.getInstance (getContext()).getBoolean("tripShadeCalendar"))
        {
            for (BaseModel model : TravelAssist.getTrips (getContext()))
            {
                // The cast requires every trip returned to be a ModelInstance.
                ModelInstance modelInstance = (ModelInstance)model;
                int tripBegin = modelInstance.startDay - mFirstJulianDay;
                int tripEnd = modelInstance.endDay - mFirstJulianDay;
                for (int i = Math.max (0, tripBegin); i <= tripEnd; i++)
                {
                    // Stops at the row end when the trip runs past it.
                    if (i >= mDayColors.length)
                    {
                        break;
                    } // if
                    mDayColors[i] = modelInstance.getColor();
                } // for
            } // for
        } // if
        // travel assistance --end--

        setSelectedDate(selectedDay);

        invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public void initModels(int firstJulianDay, ArrayList<ArrayList<BaseModel>> models)
    {
        // List index 0 of models belongs to firstJulianDay, so column 0 reads index
        // mFirstJulianDay - firstJulianDay. Example: lists starting at day 95 and a row at 100
        // give offset 5, so columns 0 to 6 read lists 5 to 11. A negative offset leaves leading
        // columns null, and the loop stops when the lists run out.
        int firstItemIndex = mFirstJulianDay - firstJulianDay;
        // Event instances are always kept; tasks and notes only when their adapter prefs are on;
        // any other type is dropped.
        boolean showTasks = mAdapter.mPrefs.getBoolean ("MonthGridShowTasks");
        boolean showNotes = mAdapter.mPrefs.getBoolean ("noteMonthGrid");
        for (int dayIndex = 0, itemIndex = firstItemIndex;
            dayIndex < DAYS_IN_WEEK && itemIndex < models.size();
            dayIndex++, itemIndex++)
        {
            if (itemIndex >= 0 && itemIndex < models.size())
            {
                mDayEvents[dayIndex] = new ArrayList<BaseModel>();
                for (BaseModel model : models.get(itemIndex))
                {
                    if (model instanceof ModelInstance)
                    {
                        mDayEvents[dayIndex].add(model);
                    }
                    else
                    if (model instanceof ModelTask && showTasks)
                    {
                        mDayEvents[dayIndex].add(model);
                    }
                    else
                    if (model instanceof ModelNote && showNotes)
                    {
                        mDayEvents[dayIndex].add(model);
                    } // if
                } // for

                // The comparator order becomes the top-to-bottom row order in onDraw.
                Collections.sort (
                    mDayEvents[dayIndex],
                    ModelComparators.eventTaskComparator(getContext()));
            } // if
        } // for
    }

    /** {@inheritDoc} */
    @Override
    public void setSwipedCells(Time downDay, Time upDay)
    {
        // Marks the columns between downDay and upDay with theme colour 31, only when downDay is
        // within this row. If upDay lies outside, one index stays -1 after the swap and nothing is
        // coloured. Exceptions are caught and ignored.
        mSwipedFrom = -1;
        mSwipedTo = -1;
        try
        {
            ThemePrefs theme = ThemePrefs.getInstance(getContext());
            int selectColor = theme.getColor(31);
            if (Time.compare (downDay, mDayTimes[0]) >= 0
                    && Time.compare (downDay, mDayTimes[mDayTimes.length - 1]) <= 0)
            {
                for (int i = 0; i < mDayTimes.length; i++)
                {
                    if ((downDay.year == mDayTimes[i].year)
                            && downDay.yearDay == mDayTimes[i].yearDay)
                    {
                        mSwipedFrom = i;
                    }
                    if ((upDay.year == mDayTimes[i].year)
                            && upDay.yearDay == mDayTimes[i].yearDay)
                    {
                        mSwipedTo = i;
                    }
                } // for
                // Ordering the two ends lets a drag run in either direction.
                if (mSwipedFrom > mSwipedTo)
                {
                    int swap = mSwipedFrom;
                    mSwipedFrom = mSwipedTo;
                    mSwipedTo = swap;
                }
                if (mSwipedFrom != -1
                        && mSwipedTo != -1)
                {
                    // This overwrites the day colours, selection included; init rebuilds them.
                    for (int i = mSwipedFrom; i <= mSwipedTo; i++)
                    {
                        mDayColors[i] = selectColor;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // ignored
        }
    }

    /** {@inheritDoc} */
    @Override
    public long getFirstDay ()
    {
        // Start of column 0 in milliseconds, with the DST flag set to true.
        return mDayTimes[0].toMillis (true);
    }

    /** {@inheritDoc} */
    @Override
    public int getFirstJulianDay ()
    {
        return mFirstJulianDay;
    }

    /** {@inheritDoc} */
    @Override
    public Time getFirstTime(int y)
    {
        // The y argument is not used; the row's first day is returned.
        return mDayTimes[0];
    }

    /** {@inheritDoc} */
    @Override
    public Time getLastTime(int y)
    {
        return mDayTimes[mDayTimes.length - 1];
    }

    /** {@inheritDoc} */
    @Override
    public int getFirstMonth()
    {
        return mDayTimes[0].month;
    }

    /** {@inheritDoc} */
    @Override
    public int getLastMonth()
    {
        return mDayTimes[mDayTimes.length - 1].month;
    }

    /**
     * Converts the Julian day to a Time and matches it by year and yearDay; at most one column
     * takes theme colour 30. With no match the index stays -1.
     */
    private void setSelectedDate(int julianDay)
    {
        mSelectedDateIndex = -1;
        Time time = new Time();
        UtilsDate.jdToTime(julianDay, time);
        time.normalize(true);
        int selectColor = ThemePrefs.getInstance(getContext()).getColor(30);
        for (int i = 0; i < mDayTimes.length; i++)
        {
            if ((time.year == mDayTimes[i].year)
                    && time.yearDay == mDayTimes[i].yearDay)
            {
                mSelectedDateIndex = i;
                mDayColors[i] = selectColor;
                break;
            }
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width comes from the parent spec; height is mHeight from init or initHeaderMode,
        // whatever the height spec says.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The week-number strip is reserved on the left, and the remaining width is split into
        // seven widths by getSizeArray and laid out left to right; each cell spans from 0 to
        // mHeight.
        int aX = 0;
        if (mShowWeekNumber)
        {
            w -= WEEK_NUMBER_WIDTH;
            aX += WEEK_NUMBER_WIDTH;
        }

        int[] widthList = Utils.getSizeArray(w, mDayRects.length);
        for (int i = 0; i < mDayRects.length; i++)
        {
            mDayRects[i] = new Rect(
                aX,
                0,
                aX + widthList[i],
                mHeight);
            aX += widthList[i];
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Header mode paints each column with a working or non-working weekday colour, its name in
        // a contrasting colour, and vertical separators.
        if (mHeaderMode)
        {
            mDrawPaint.setColor(mColorNhBg);
            canvas.drawRect(
                0,
                0,
                getMeasuredWidth(),
                getMeasuredHeight(),
                mDrawPaint);

            mTextPaint.setColor(mColorNhText);
            mTextPaint.setTextAlign (Paint.Align.CENTER);
            // Baseline centres the text vertically, raised by an eighth of the text size. Example:
            // height 15, size 12: (15 + 12) / 2 = 13, minus 12 >> 3 = 1, gives 12.
            int aY = (int)((mHeight + TEXT_SIZE) / 2) - ((int)TEXT_SIZE >> 3);
            for (int i = 0; i < mDayRects.length; i++)
            {
                // Uses the same weekday wrap as initHeaderMode, so colours match the names.
                boolean workDay = UtilsDate.isWorking(getContext(), (mFirstDayOfWeek + i) % 7);
                int headerColor = workDay ? mTheme.getColor(51) : mTheme.getColor(52);

                mDrawPaint.setColor(headerColor);
                canvas.drawRect(
                    mDayRects[i],
                    mDrawPaint);

                mTextPaint.setColor(Utils.getContrastColor(headerColor));
                canvas.drawText(
                    mWeekdays[i],
                    mDayRects[i].centerX(),
                    aY,
                    mTextPaint);
            } // for

            // One vertical line between each pair of columns: six lines of four floats.
            float[] lines = new float[4 * (mDayRects.length - 1)];
            int aIX = 0;
            for (int i = 0; i < mDayRects.length - 1; i++)
            {
                Rect rect = mDayRects[i];
                lines[aIX++] = rect.right;
                lines[aIX++] = rect.top;
                lines[aIX++] = rect.right;
                lines[aIX++] = rect.bottom;
            } // for

            mDrawPaint.setColor(mColorNhSeparators);
            canvas.drawLines(lines, mDrawPaint);
        } // if (mHeaderMode)
        else
        {
            Context context = getContext();

            // Backgrounds come first so everything after paints over them.
            for (int i = 0; i < mDayTimes.length; i++)
            {
                mDrawPaint.setColor(mDayColors[i]);
                canvas.drawRect(
                    mDayRects[i],
                    mDrawPaint);
            } // for

            // Today's Julian day, used for the overdue check of each task.
            int todayJulianDay = UtilsDate.getTodayJulianDay();

            if (mShowWeekNumber)
            {
                mDrawPaint.setColor(mColorNhBg);
                canvas.drawRect(
                        0.5f,
                        0.5f,
                        mDayRects[0].left,
                        mHeight,
                        mDrawPaint);
                mTextPaint.setColor(mColorNhText);
                mTextPaint.setTextAlign (Paint.Align.CENTER);
                // The week number is taken from column 2's date and centred in the strip.
                canvas.drawText(
                    Integer.toString(
                        mDayTimes[2].getWeekNumber()),
                        mDayRects[0].left / 2,
                        (mHeight + TEXT_SIZE) / 2,
                        mTextPaint);
            } // if
            mTextPaint.setColor(mColorText);
            mTextPaint.setTextAlign (Paint.Align.RIGHT);

            // Busy rows are cleared because the widening pass below fills them again on each draw.
            for (ArrayList<Integer> pArrayList : mBusyPositions)
            {
                pArrayList.clear();
            } // for

            for (int i = 0; i < mDayRects.length; i++)
            {
                // Mask ANDed into colours: full alpha in the highlighted month, otherwise at most
                // 0x80; e.g. 0xFF336699 & 0x80FFFFFF = 0x80336699.
                int highlight =
                    ((mAlwaysHighlighted || (mDayTimes[i].month == mHighlightedMonth)) ? 0xFFFFFFFF : 0x80FFFFFF);
                Rect rect = mDayRects[i];

                // do we have any events?
                if (mShowItems && mDayEvents[i] != null)
                {
                    int textSize =
                        (int)Math.ceil(mMiniTextPaint.getTextSize());

                    // Addition binds tighter than the shift, so this is (textSize + 7) >> 3; e.g.
                    // 9 px text gives 16 >> 3 = 2.
                    int boxSize = textSize + 7 >> 3;

                    // Text starts a third of the text size in, rows start below the day number,
                    // and each row takes textSize + 3 + aSep pixels.
                    int aX = rect.left + (textSize / 3),
                        aY = rect.top + (int)mTextPaint.getTextSize() + boxSize,
                        aIndex = 0,
                        aSep = textSize / 8;

                    mEventRect.left = rect.left + 1;
                    for (BaseModel model : mDayEvents[i])
                    {
                        // collapse blanks
                        if (model == null)
                        {
                            aIndex++;
                            aY += textSize + 3 + aSep;
                            continue;
                        }

                        // skip the busy indexes
                        while (mBusyPositions[i].contains(aIndex))
                        {
                            aIndex++;
                            aY += textSize + 3 + aSep;
                        }
                        mEventRect.right = rect.right - 1;

                        // was this item already drawn as a span starting in the previous cell?
                        if ((i > 0)
                                && (mDayEvents[i - 1] != null))
                        {
                            boolean found = false;
                            if (!checkTaskRange(model, i))
                            {
                                for (int pIndex = 0; !found && pIndex < mDayEvents[i - 1].size(); pIndex++)
                                {
                                    if (model.equals(mDayEvents[i - 1].get(pIndex)))
                                    {
                                        found = true;
                                    }
                                }
                            }
                            if (found)
                            {
                                continue;
                            }
                        }

                        // does this task extend into the following cells?
                        int aPos = i + 1;
                        boolean spanEnd = false;
                        do
                        {
                            boolean spans = false;
                            if ((aPos < mDayRects.length)
                                    && (mDayEvents[aPos] != null))
                            {
                                for (int sIndex = 0; sIndex < mDayEvents[aPos].size(); sIndex++)
                                {
                                    if (model.equals(mDayEvents[aPos].get(sIndex)))
                                    {
                                        spans = true;
                                        if (!checkTaskRange(model, aPos))
                                        {
                                            spanEnd = true;
                                            mEventRect.right += mDayRects[aPos].width();
                                            mBusyPositions[aPos].add(aIndex);
                                            break;
                                        }
                                        else
                                        {
                                            spans = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!spans)
                            {
                                break;
                            }
                            aPos++;
                        }
                        while (true);

                        // The row index is taken before the type check, so a skipped model still
                        // leaves its row empty.
                        aIndex++;
                        CharSequence eventName;
                        int eventColor;
                        int eventStartMinute;
                        int eventStartDay;
                        // -1 has every bit set, so ANDing it leaves the other masks unchanged;
                        // completed tasks use 0x60FFFFFF to lower the alpha.
                        int textColor = -1;
                        boolean allDay;
                        boolean overdue = false;
                        // 2: colour margin, 1: coloured text, otherwise: filled background
                        int colorHint;
                        if (model instanceof ModelInstance)
                        {
                            ModelInstance instance = (ModelInstance)model;
                            eventStartDay = instance.startDay;
                            eventStartMinute = instance.startTime;
                            eventColor = instance.getColor();
                            eventName = instance.title;
                            allDay = instance.allDay;
                            colorHint = mPrefs.getInt (
                                            allDay
                                            ? "EventDayColor"
                                            : "EventRegColor");
                        }
                        else if (model instanceof ModelTask)
                        {
                            ModelTask task = (ModelTask)model;
                            eventStartDay = task.getStartDay();
                            eventStartMinute = task.getStartTime();
                            eventColor = task.getColor();
                            if (task.isCompleted())
                            {
                                textColor = 0x60FFFFFF;
                            }
                            eventName = new StringBuilder()
                                        .append (task.isCompleted()
                                                 ? msTaskCompleted
                                                 : msTask)
                                        .append ((Object)task.getTitle())
                                        .toString();
                            allDay = task.drawAsAllDay();
                            colorHint = mPrefs.getInt (
                                            allDay
                                            ? "TaskDayColor"
                                            : "TaskRegColor");
                            // Only tasks can be overdue.
                            overdue = task.isOverdue(todayJulianDay);
                        }
                        else if (model instanceof ModelNote)
                        {
                            ModelNote note = (ModelNote)model;
                            eventStartDay = note.getPinDay();
                            eventStartMinute = 0;
                            eventColor = note.getColor();
                            eventName = new StringBuilder()
                                        .append (msNote)
                                        .append ((Object)note.getTitle())
                                        .toString();
                            allDay = note.drawAsAllDay();
                            colorHint = mPrefs.getInt ("NoteColor");
                        } // if else
                        else
                        {
                            continue;
                        } // if else

                        // position the item row in the cell
                        mEventRect.top = aY + 1;
                        mEventRect.bottom = aY + textSize + 3 + aSep;
                        aY += textSize;

                        // setup color and alignment for event text
                        mBuffer.clear();
                        mBuffer.clearSpans();
                        // When overdue tasks are shown as coloured text, the overdue colour
                        // replaces the normal text colour.
                        int foreground = overdue && !mOverdueBg
                                         ? mOverdueColor
                                         : mColorText;
                        // Margin mode: widened items get a faint row fill and overdue tasks a
                        // filled row, then a boxSize-wide bar in the item colour is drawn at the
                        // left and the text is shifted right by boxSize.
                        if (colorHint == 2)
                        {
                            if (spanEnd)
                            {
                                // Keeps at most alpha 0x10 of the foreground, e.g. 0xFF000000
                                // becomes 0x10000000.
                                mDrawPaint.setColor(foreground & 0x10FFFFFF);
                                canvas.drawRect(
                                    mEventRect.left,
                                    mEventRect.top,
                                    mEventRect.right,
                                    mEventRect.bottom,
                                    mDrawPaint);
                            }
                            else
                            if (overdue && mOverdueBg)
                            {
                                mDrawPaint.setColor(mOverdueColor);
                                canvas.drawRect (mEventRect, mDrawPaint);
                            }
                            mMiniTextPaint.setColor(textColor & highlight & foreground);
                            mDrawPaint.setColor(highlight & eventColor);
                            canvas.drawRect(
                                mEventRect.left,
                                mEventRect.top,
                                mEventRect.left + boxSize,
                                mEventRect.bottom,
                                mDrawPaint);
                            aX += boxSize;
                        } // if (colorHint == 2)
                        else
                        {
                            // Coloured-text mode adjusts the item colour for contrast with the
                            // cell; the filled mode picks between foreground and item colour by
                            // contrast with the cell.
                            mMiniTextPaint.setColor(textColor & highlight &
                                (colorHint == 1
                                     ? Utils.makeColorContrast (mDayColors[i], eventColor)
                                     : Utils.pickContrastColor (mDayColors[i], foreground, eventColor)));

                            // and fill in the event background
                            if (colorHint == 1)
                            {
                                if (spanEnd)
                                {
                                    mDrawPaint.setColor (0x10FFFFFF & foreground);
                                    canvas.drawRect (mEventRect, mDrawPaint);
                                }
                                else
                                if (overdue && mOverdueBg)
                                {
                                    mDrawPaint.setColor(mOverdueColor);
                                    canvas.drawRect(mEventRect, mDrawPaint);
                                }
                            }
                            else
                            {
                                // Filled mode paints the whole row in the item colour, or the
                                // overdue colour for overdue tasks in background mode.
                                mDrawPaint.setColor((overdue && mOverdueBg ? mOverdueColor : eventColor) & highlight);
                                canvas.drawRect (mEventRect, mDrawPaint);
                            } // if (colorHint == 1) else

                            // insert time string into drawing buffer if appropriate
                            if (mShowTime != 0
                                    && eventStartDay == mFirstJulianDay + i
                                    && !allDay)
                            {
                                UtilsDate.minutesToTimeString(mIs24, mBuffer, eventStartMinute, mShowTime == 1);
                                mBuffer.append(" ");
                            } // if
                        } // if

                        //============ draw task icons  --begin--=================
                        if (model instanceof ModelInstance)
                        {
                            ModelInstance event = (ModelInstance)model;
                            mBuffer.append(UtilsText.emojiToString(event.mEventIcon));
                            mBuffer.append(UtilsText.emojiToString(event.mTagIcon));
                            mBuffer.append(UtilsText.emojiToString(CalendarInfoCache.getInstance (context).getIcon (event.mCalendarId)));
                        } // if
                        else
                        if (model instanceof ModelTask)
                        {
                            ModelTask task = (ModelTask)model;
                            mBuffer.append(UtilsText.emojiToString(task.mIcon));
                            mBuffer.append(UtilsText.emojiToString(task.mTagIcon));
                            mBuffer.append(UtilsText.emojiToString(task.mContextIcon));
                        } // if
                        //============ draw task icons  --end--=============

                        mBuffer.append(eventName);

                        // draw it
                        canvas.save();

                        // Clipping to the row keeps long titles inside it; restore removes the
                        // clip before the next item.
                        canvas.clipRect(
                            mEventRect.left - 1,
                            mEventRect.top,
                            mEventRect.right,
                            mEventRect.bottom);
                        canvas.drawText(
                            mBuffer.toString(),
                            aX - aSep,
                            aY,
                            mMiniTextPaint);

                        canvas.restore();
                        // Undoes the margin shift so the next item starts at the same x.
                        if (colorHint == 2)
                        {
                            aX -= boxSize;
                        }
                        // Moves past the rest of the row height.
                        aY += 3 + aSep;
                    }
                }

                mDrawPaint.setColor(highlight & mColorNhBg);
                mHeaderRect.left = rect.left + 0;
                mHeaderRect.right = rect.right + 0;
                canvas.save();
                // Day number and weather icon are clipped to the cell.
                canvas.clipRect(rect);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                mTextPaint.setColor(highlight & mColorText);
                int textSize = (int)mTextPaint.getTextSize();
                // Day number sits a quarter of the text size from the left, with its baseline one
                // text size below the top.
                canvas.drawText(
                    mDayLabels[i],
                    rect.left + (textSize >> 2),
                    textSize,
                    mTextPaint);

                // The weather icon is placed at the top-right corner, scaled by mWeatherSizeScale;
                // a day without info or without a matching icon gets none.
                if (mShowWeather)
                {
                    int dayJulianDay = mFirstJulianDay + i;
                    Weather.DayInfo dayInfo = Weather.getInstance(context).getDayInfo (dayJulianDay);
                    if (dayInfo != null)
                    {
                        Drawable icon = mWeatherIcons.get (dayInfo.mIconResId, null);
                        if (icon != null)
                        {
                            icon.setBounds (
                                (int)(rect.right - mWeatherSizeScale * icon.getIntrinsicWidth()),
                                rect.top,
                                rect.right,
                                (int)(rect.top + mWeatherSizeScale * icon.getIntrinsicHeight()));
                            icon.draw (canvas);
                        } // if
                    } // if
                } // if

                canvas.restore();
            } // for

            // Room for a top and a right edge per cell plus the strip's top edge; only the first
            // aPos floats are drawn.
            int aPos = mShowWeekNumber ? 2 : 0,
                borderSize = 4 * (mDayRects.length * 2 + aPos);
            float[] lines = new float[borderSize];

            aPos = 0;
            if (mShowWeekNumber)
            {
                lines[aPos++] = 0;
                lines[aPos++] = mDayRects[0].top + 0.5f;
                lines[aPos++] = mDayRects[0].left + 0.5f;
                lines[aPos++] = mDayRects[0].top + 0.5f;
            }
            // Counts month-boundary lines: a vertical one right of a cell followed by day 1, and a
            // top edge over each cell dated 1 to 7. Example: 29, 30, 31, 1, 2, 3, 4 gives one
            // vertical plus four top edges, 5 in all.
            int boundary = 0;
            for (int i = 0; i < mDayRects.length; i++)
            {
                Rect rect = mDayRects[i];
                lines[aPos++] = rect.left;
                lines[aPos++] = rect.top + 0.5f;
                lines[aPos++] = rect.right;
                lines[aPos++] = rect.top + 0.5f;

                lines[aPos++] = rect.right;
                lines[aPos++] = rect.top;
                lines[aPos++] = rect.right;
                lines[aPos++] = rect.bottom;

                if ((i != mDayRects.length - 1) && (mDayTimes[i + 1].monthDay == 1))
                {
                    boundary++;
                } // if
                if (mDayTimes[i].monthDay <= 7)
                {
                    boundary++;
                } // if
            }

            mDrawPaint.setColor(mColorNhSeparators);
            // Stroke width 1 is also used for the second pass below.
            mDrawPaint.setStrokeWidth(1.0f);
            canvas.drawLines(lines, 0, aPos, mDrawPaint);
            // Month-boundary lines are drawn again in mColorSeparators over the first pass; the
            // existing array is reused when large enough.
            if (boundary != 0)
            {
                borderSize = 4 * boundary;
                lines = borderSize > lines.length ? new float[borderSize] : lines;
                aPos = 0;
                for (int i = 0; i < mDayRects.length; i++)
                {
                    Rect rect = mDayRects[i];
                    if (i != mDayRects.length - 1 && mDayTimes[i + 1].monthDay == 1)
                    {
                        lines[aPos++] = rect.right;
                        lines[aPos++] = rect.top;
                        lines[aPos++] = rect.right;
                        lines[aPos++] = rect.bottom;
                    } // if
                    if (mDayTimes[i].monthDay <= 7)
                    {
                        lines[aPos++] = rect.left;
                        lines[aPos++] = rect.top + 0.5f;
                        lines[aPos++] = rect.right;
                        lines[aPos++] = rect.top + 0.5f;
                    } // if
                }
                mDrawPaint.setColor(mColorSeparators);
                canvas.drawLines(lines, 0, aPos, mDrawPaint);
            } // if(boundary != 0)
        } // if else
    } // onDraw

    /**
     * Returns true only for a task whose date range does not include column i; other models return
     * false. A zero end day makes the range open-ended, and a zero start day makes the start equal
     * the end. Example: start 100, end 0, column day 105: range 100 to Integer.MAX_VALUE, so
     * false.
     */
    private boolean checkTaskRange(final BaseModel model,
                                   final int i)
    {
        boolean bResult = false;
        if (model instanceof ModelTask)
        {
            ModelTask task = (ModelTask)model;
            int taskEndDay = 0,
                taskStartDay = task.getStartDay();
            taskEndDay = task.getEndDay();
            if (taskStartDay != 0 && taskEndDay == 0)
            {
                taskEndDay = Integer.MAX_VALUE;
            } // if
            if (taskStartDay == 0 && taskEndDay != 0)
            {
                taskStartDay = taskEndDay;
            } // if
            if (mFirstJulianDay + i < taskStartDay || mFirstJulianDay + i > taskEndDay)
            {
                bResult = true;
            } // if
        } // if
        return bResult;
    } // checkTaskRange

    /**
     * Centre of the day number in a cell: left edge plus half the label width plus the same
     * quarter-size indent as onDraw, and 0.6 times the text size below the top. Example: size 12,
     * label width 14: x = left + 10, y = top + 7.
     */
    public Point getDatePoint(int day)
    {
        Rect rect = mDayRects[day];
        int aTextSize = (int)mTextPaint.getTextSize();
        return new Point(
            rect.left + (mDayLabelWidths[day] / 2) + (aTextSize >> 2),
            (int)(rect.top + (aTextSize * 1.2f / 2)));
    }

    /** {@inheritDoc} */
    @Override
    public Time getDayFromLocation(int x, int y)
    {
        // x must lie strictly inside a cell; a point on a cell edge or in the week-number strip
        // returns null. y is not used.
        Time firstDay = null;
        for (int i = 0; i < mDayRects.length; i++)
        {
            if (mDayRects[i].left < x && mDayRects[i].right > x)
            {
                firstDay = mDayTimes[i];
                break;
            }
        }
        return firstDay;
    }

    /** {@inheritDoc} */
    @Override
    public Time getWeekFromLocation(int x, int y)
    {
        // Returns the row's first day when the week-number strip is shown and x lies in it,
        // otherwise null.
        Time fLocation =
            (mShowWeekNumber && x <= mDayRects[0].left)
            ? getFirstTime(y)
            : null;
        return (fLocation);
    }
} // MonthWeekView

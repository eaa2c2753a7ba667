/*
 * Draws one page of a calendar: one or more months side by side, each with a header, a row of
 * weekday labels and a grid of up to six weeks of day numbers. init(position, numMonths) fills the
 * per-month julian-day and label arrays and the view height; it must run before measuring and
 * drawing, since those use the arrays it allocates. The constructor builds cell rectangles and
 * column centers once, shared by every month, and onDraw shifts them under each month's center.
 * While drawing, onDraw shades days in the adapter parent's selected range and splits a cell into
 * colored pieces from the adapter's day colors. getDayFromLocation maps a point back to a julian
 * day with the same geometry.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

// Draws a view showing one or more months of days.
public class CalendarMonthView extends View {
    /**
     * Six rows of seven cells, 42 in all, enough for a 31-day month whose first day falls in the
     * last column.
     */
    public static final int MAX_DAY_GRID_SIZE = 6 * 7;
    /**
     * init and julianDayToPosition count months from this same base, so a page index and this day
     * agree.
     */
    public static final int POSITION_0_JULIAN_DAY; // Julian day of first day in page 0
    static {
        // Start from the epoch in local time and step back 816 months; normalize(true) folds the
        // negative month into the year.
        Time t = new Time();
        t.set(0);
        t.month -= 12 * 68; // 816 months before 1970
        POSITION_0_JULIAN_DAY = UtilsDate.getJulianDay(t.normalize(true));
    }
    /**
     * Full month name and four-digit year, shared by all instances.
     */
    public static SimpleDateFormat mHeaderFormat = new SimpleDateFormat("MMMM yyyy");
    /**
     * Sizes before scaling; the constructor and getHeightForWeeks scale them and apply the
     * "fontCalendarP" preference.
     */
    private static int U_HEADER_TEXT_SIZE = 18;
    private static int U_DAYS_TEXT_SIZE = 13;
    private static int U_BASE_MARGIN = 5;

    CalendarListAdapter mAdapter;
    int mGridWidth;
    Paint mTextPaint; // Used for drawing text
    Paint mBgPaint;
    Paint mLinePaint;
    /**
     * Cell rectangles with x relative to the left edge of one month's grid and y in view
     * coordinates; onDraw adds that month's x0.
     */
    Rect mDayRects[]; // Days (grid positions) 0-MAX_DAY_GRID_SIZE
    String mWeekdays[]; //  Weekday labels
    /**
     * Center x of each of the seven columns, relative to the grid's left edge.
     */
    int mDayX[];
    int mFirstWeekday;
    int mHeight; // view height
    int mPosition;
    /**
     * Set by init when any shown month is December; onDraw then draws a line along the bottom
     * edge.
     */
    boolean mYearEnd;
    /**
     * Reset on every draw; x stays 0 unless today's cell was drawn.
     */
    Point mTodayPoint;
    Point mLastCoordinates;

    ThemePrefs mTheme;

    /**
     * Up to four colored pieces of the current day cell, rebuilt for each cell.
     */
    Rect[] mColorRects;

    /**
     * A zero entry marks an empty cell before the 1st or after the last day.
     */
    int[][] mDays; // [month][grid position]=julian day
    int mNumMonths;
    /**
     * Filled lazily in onDraw from the measured width; a zero first entry means not yet computed.
     */
    int[] mMonthCenterX; // [month]
    int mNumWeeks;
    String[] mHeaders;
    String[][] mDayLabels; // [month][grid position]=label

    private float HEADER_TEXT_SIZE;
    private float DAYS_TEXT_SIZE;
    private float BASE_MARGIN;

    public int getPosition() {
        return mPosition;
    }

    public Point getTodayPoint() {
        // Null when today is not on this page.
        return mTodayPoint.x == 0 ? null : mTodayPoint;
    }

    public Point getLastCoordinates() {
        return mLastCoordinates;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event updates the point before default handling, so click handlers can read
        // where the view was touched.
        mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
        return super.onTouchEvent(event);
    }

    /**
     * The width of seven " XX " strings at the day font size sets one month's grid width,
     * independent of the view width.
     */
    public static int getGridWidth(Context context) {
        Paint paint = new Paint();
        Float font_size = Utils.scaleFont(context, U_DAYS_TEXT_SIZE);
        font_size = Prefs.getInstance(context).applySize("fontCalendarP", font_size);
        paint.setTextSize(font_size);
        return (int)(paint.measureText(" XX ") * 7);
    }

    /**
     * Whole months between the day and page 0, divided by months per page; for example, 7 months
     * after the base with 3 per page gives page 2.
     */
    public static int julianDayToPosition(int julianDay, int monthsPerPage) {
        Time t = new Time();
        UtilsDate.jdToTime(julianDay, t);
        Time t0 = new Time();
        UtilsDate.jdToTime(POSITION_0_JULIAN_DAY, t0);
        return ((t.year - t0.year) * 12 + (t.month - t0.month)) / monthsPerPage;
    }

    /**
     * Returns the first filled cell of the first month, which is its 1st, or 0 if nothing is
     * filled.
     */
    public int getFirstJulianDay() {
        for (int x = 0; x < mDays[0].length; ++x) {
            if (mDays[0][x] != 0)
                return mDays[0][x];
        }
        return 0;
    }

    public void init(int position, int numMonths) {
        mPosition = position;
        // Months from page 0 to the first month of this page; for example, position 5 with 2
        // months per page starts at month 10.
        int month = mPosition * numMonths;

        // Arrays are reallocated only when the month count changes; otherwise the month centers
        // are zeroed so onDraw recomputes them.
        if (mNumMonths != numMonths) {
            mDays = new int[numMonths][MAX_DAY_GRID_SIZE];
            mDayLabels = new String[numMonths][MAX_DAY_GRID_SIZE];
            mMonthCenterX = new int[numMonths];
            mHeaders = new String[numMonths];
            mNumMonths = numMonths;
        }
        else {
            Arrays.fill(mMonthCenterX, 0);
        }
        mNumWeeks = 0;

        mYearEnd = false;
        for (int i = 0; i < mNumMonths; ++i) {
            Time t = new Time();
            t.set(0);
            t.monthDay = 1;
            // Same base as the static block: the epoch month minus 816, then forward by the month
            // offset.
            t.month += month - 816; // months counted from page 0
            long startTime = t.normalize(true);

            mHeaders[i] = mHeaderFormat.format(new Date(startTime));
            Arrays.fill(mDays[i], 0);
            Arrays.fill(mDayLabels[i], null);

            // Build Month grid (MAX_DAY_GRID_SIZE, 7 columns).
            int x = t.weekDay - mFirstWeekday;
            if (x < 0)
                x += 7;
            int day = UtilsDate.getJulianDay(startTime);
            // Advancing monthDay and normalizing rolls into the next month, and monthDay back at 1
            // ends the loop.
            do {
                if (t.month == 11) // December
                    mYearEnd = true;
                // Stops at the 42nd cell so the arrays never overflow.
                if (x >= mDays[i].length)
                    break;
                mDays[i][x] = day++;
                mDayLabels[i][x] = Integer.toString(t.monthDay);
                ++x;
                ++t.monthDay;
                t.normalize(true);
            } while (t.monthDay > 1);

            // x is one past the last filled cell, so (x + 6) / 7 rounds up to whole weeks; for
            // example, x = 36 gives 6. The page uses the largest month.
            mNumWeeks = Math.max(mNumWeeks, (x + 6) / 7);
            ++month;
        }

        // The height depends on the week count, so a five-week page is shorter than a six-week
        // one.
        mHeight = getHeightForWeeks(getContext(), mNumWeeks);
    }

    private static int
    getHeightForWeeks(Context context, int numWeeks) {
        Prefs prefs = Prefs.getInstance(context);
        // Sum of unscaled units: top margins, header, margins, weekday row, one row per week,
        // bottom margins; six weeks give 10+18+10+13+5+108+10 = 174 before scaling.
        int height = (U_BASE_MARGIN * 2 + U_HEADER_TEXT_SIZE + U_BASE_MARGIN * 2 +
                U_DAYS_TEXT_SIZE + U_BASE_MARGIN +
                (numWeeks * (U_DAYS_TEXT_SIZE + U_BASE_MARGIN)) +
                U_BASE_MARGIN * 2);
        int new_height =
            (int)prefs.applySize("fontCalendarP", Utils.scale(context, height));
        return new_height;
    }

    public static int
    getMaxHeight(Context context) {
        // Six weeks is the most the grid can hold, so this bounds every page's height.
        return getHeightForWeeks(context, 6);
    }

    public CalendarMonthView(Context context, CalendarListAdapter adapter) {
        super(context);
        mAdapter = adapter;
        mNumMonths = 0;

        mTodayPoint = new Point(0, 0);

        mTheme = ThemePrefs.getInstance(context);
        mColorRects = new Rect[4];

        HEADER_TEXT_SIZE = Utils.scaleFont(context, U_HEADER_TEXT_SIZE);
        DAYS_TEXT_SIZE = Utils.scaleFont(context, U_DAYS_TEXT_SIZE);
        BASE_MARGIN = Utils.scaleFont(context, U_BASE_MARGIN);

        Prefs prefs = Prefs.getInstance(context);
        // The same size preference is applied here, in getGridWidth and in getHeightForWeeks, so
        // text, grid and height scale together.
        HEADER_TEXT_SIZE =
            prefs.applySize("fontCalendarP", HEADER_TEXT_SIZE);
        DAYS_TEXT_SIZE =
            prefs.applySize("fontCalendarP", DAYS_TEXT_SIZE);
        BASE_MARGIN =
            prefs.applySize("fontCalendarP", BASE_MARGIN);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mTheme.getColor(4));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint();
        mLinePaint.setColor(mTheme.getColor(42));
        mLinePaint.setStrokeWidth(Utils.scale(context, 2.0F));

        mDayRects = new Rect[MAX_DAY_GRID_SIZE];
        mDayX = new int[7];
        mWeekdays = new String[7];
        mFirstWeekday = UtilsDate.getFirstDayOfWeek(context);
        for (int i = 0; i < mWeekdays.length; i++) {
            // Label i is weekday (first + i) mod 7; adding 7 keeps the operand non-negative.
            int j = (mFirstWeekday + 7 + i) % 7;
            mWeekdays[i] = UtilsDate.WEEKDAY_1[j];
        }

        mGridWidth = getGridWidth(context);
        // Column widths from Utils.getSizeArray, looked up by column index so that the rectangles
        // and the centers line up.
        int gridCol[] = Utils.getSizeArray(mGridWidth, 7);
        // Build the day grid, 7 columns per week starting at the first weekday.
        int y = (int)((int)(BASE_MARGIN * 2 + HEADER_TEXT_SIZE +
                        BASE_MARGIN * 2 + DAYS_TEXT_SIZE +
                        BASE_MARGIN / 2) +
                DAYS_TEXT_SIZE / 6);
        // Row-major fill: each column advances x, and after column 6 x returns to 0 and y moves
        // down one row of day text plus margin.
        for (int i = 0, x = 0; i < mDayRects.length; ++i) {
            int c = i % 7;
            mDayRects[i] = new Rect(
                    x, y,
                    x + gridCol[c],
                    (int)(y + DAYS_TEXT_SIZE + BASE_MARGIN));
            x += gridCol[c];
            if (c == 6) {
                x = 0;
                y += DAYS_TEXT_SIZE + BASE_MARGIN;
            }
        }

        // Each center is the column's left edge plus half its width.
        for (int i = 0, x = 0; i < 7; ++i) {
            mDayX[i] = gridCol[i] / 2 + x;
            x += gridCol[i];
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height comes from init and ignores the parent's height spec.
        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTodayPoint.x = 0;
        mTodayPoint.y = 0;
        int today = UtilsDate.getTodayJulianDay();
        // Splits the measured width into one column per month; this happens only after init has
        // cleared the centers.
        if (mMonthCenterX[0] == 0) {
            int col[] = Utils.getSizeArray(
                    getMeasuredWidth(), mNumMonths);
            for (int i = 0, x = 0; i < mNumMonths; ++i) {
                mMonthCenterX[i] = col[i] / 2 + x;
                x += col[i];
            }
        }
        for (int i = 0; i < mNumMonths; ++i) {
            // Draw header text.
            int y = (int)(BASE_MARGIN * 2);
            mTextPaint.setTextSize(HEADER_TEXT_SIZE);
            canvas.drawText(
                    mHeaders[i],
                    mMonthCenterX[i],
                    y + HEADER_TEXT_SIZE,
                    mTextPaint);

            // Draw weekday text.
            y += HEADER_TEXT_SIZE + BASE_MARGIN * 2;
            // Left edge of this month's grid, centered under the header; every cell rectangle is
            // shifted by it.
            int x0 = mMonthCenterX[i] - mGridWidth / 2;
            mTextPaint.setTextSize(DAYS_TEXT_SIZE);
            mTextPaint.setFakeBoldText(true);
            for (int j = 0; j < mWeekdays.length; ++j) {
                canvas.drawText(
                        mWeekdays[j],
                        x0 + mDayX[j],
                        y + DAYS_TEXT_SIZE,
                        mTextPaint);
            }
            // y is now the top of the first day row; it moves down one row after each seventh
            // cell.
            y += (int)(DAYS_TEXT_SIZE + BASE_MARGIN);
            mTextPaint.setFakeBoldText(false);

            // Draw days-of-month text
            for (int j = 0; j < mDayLabels[i].length; ++j) {
                int day = mDays[i][j];
                if (mDayLabels[i][j] != null) {
                    if (day == today) { // Today's date
                        Rect r = mDayRects[j];

                        // Stored in view coordinates, for callers of getTodayPoint.
                        mTodayPoint.x = x0 + r.centerX();
                        mTodayPoint.y = (int)(y + 0.6d *
                                DAYS_TEXT_SIZE);
                    }

                    // Inclusive range taken from the adapter's parent; cells inside it get a
                    // background before any day colors.
                    if (day >= mAdapter.mParent.mSelectedFrom &&
                        day <= mAdapter.mParent.mSelectedTo) {

                        Rect r = mDayRects[j];
                        mBgPaint.setColor(mTheme.getColor(8));
                        canvas.drawRect(x0 + r.left,
                                r.top,
                                x0 + r.right,
                                r.bottom,
                                mBgPaint);
                    }
                }
                // Colors are looked up for every cell, including empty ones where day is 0; labels
                // are still drawn only for filled cells.
                ArrayList<Integer> day_colors =
                    mAdapter.getDayColors(day);
                if (day_colors != null && day_colors.size() > 0) {
                    Rect r = mDayRects[j];
                    // Shrinks the shared cell rectangle in place; it is grown back below, or the
                    // cell would shrink on each draw.
                    r.inset((int)(BASE_MARGIN / 2),
                            (int)(BASE_MARGIN / 2));
                    // One color fills the cell, two split it into halves, three into thirds; four
                    // or more make a 2x2 split at one third. A 30x24 cell gives pieces of 10x8,
                    // 20x8, 10x16 and 20x16.
                    switch (day_colors.size()) {
                        case 1:
                            mBgPaint.setColor(day_colors.get(0));
                            mColorRects[0] = new Rect(
                                    x0 + r.left,
                                    r.top,
                                    x0 + r.right,
                                    r.bottom);
                            break;
                        case 2: {
                            int w2 = r.width() / 2;
                            mColorRects[0] = new Rect(
                                    x0 + r.left,
                                    r.top,
                                    x0 + r.left + w2,
                                    r.bottom);
                            mColorRects[1] = new Rect(
                                    x0 + r.left + w2,
                                    r.top,
                                    x0 + r.right,
                                    r.bottom);
                        }
                            break;
                        case 3: {
                            int w3 = r.width() / 3;
                            mColorRects[0] = new Rect(
                                    x0 + r.left,
                                    r.top,
                                    x0 + r.left + w3,
                                    r.bottom);
                            mColorRects[1] = new Rect(
                                    x0 + r.left + w3,
                                    r.top,
                                    x0 + r.left + w3 * 2,
                                    r.bottom);
                            mColorRects[2] = new Rect(
                                    x0 + r.left + w3 * 2,
                                    r.top,
                                    x0 + r.right,
                                    r.bottom);
                        }
                            break;
                        default: {
                            int w3 = r.width() / 3;
                            int h3 = r.height() / 3;
                            mColorRects[0] = new Rect(
                                    x0 + r.left,
                                    r.top,
                                    x0 + r.left + w3,
                                    r.top + h3);
                            mColorRects[1] = new Rect(
                                    x0 + r.left + w3,
                                    r.top,
                                    x0 + r.right,
                                    r.top + h3);
                            mColorRects[2] = new Rect(
                                    x0 + r.left,
                                    r.top + h3,
                                    x0 + r.left + w3,
                                    r.bottom);
                            mColorRects[3] = new Rect(
                                    x0 + r.left + w3,
                                    r.top + h3,
                                    x0 + r.right,
                                    r.bottom);
                        }
                    }
                    // At most four pieces are drawn; more colors are ignored.
                    for (int k = 0;
                            k < Math.min(day_colors.size(), 4);
                            ++k) {
                        mBgPaint.setColor(day_colors.get(k));
                        canvas.drawRect(mColorRects[k], mBgPaint);

                        // The label is drawn again inside each clipped piece in a contrasting
                        // color, so a number that crosses pieces changes color at the edges;
                        // restore removes the clip.
                        canvas.save();
                        canvas.clipRect(mColorRects[k]);

                        mTextPaint.setColor(Utils.getContrastColor(
                                    day_colors.get(k)));
                        if (mDayLabels[i][j] != null)
                            canvas.drawText(
                                    mDayLabels[i][j],
                                    x0 + mDayX[j % 7],
                                    y + DAYS_TEXT_SIZE,
                                    mTextPaint);
                        canvas.restore();
                    }
                    r.inset(-(int)(BASE_MARGIN / 2),
                            -(int)(BASE_MARGIN / 2));
                }
                else {
                    // Restores the default text color, since the colored branch leaves the paint
                    // set to a contrast color.
                    mTextPaint.setColor(
                            mTheme.getColor(4));
                    if (mDayLabels[i][j] != null)
                        canvas.drawText(
                                mDayLabels[i][j],
                                x0 + mDayX[j % 7],
                                y + DAYS_TEXT_SIZE,
                                mTextPaint);
                }
                // The seventh cell ends a row, so y steps down to the next week.
                if (j % 7 == 6) {
                    y += (int)(BASE_MARGIN + DAYS_TEXT_SIZE);
                }
            }
        }

        // Drawn one pixel above the bottom so the line lies inside the view.
        if (mYearEnd) {
            // Draw a line at the bottom when a shown month is December
            canvas.drawLine(
                    0,
                    getMeasuredHeight() - 1,
                    getMeasuredWidth(),
                    getMeasuredHeight() - 1,
                    mLinePaint);
        }
    }

    /**
     * x picks the month whose grid spans it; with only_one_day that month's 1st is returned,
     * otherwise the point is tested against each filled cell. Edges are inclusive, so a point on a
     * shared border matches the earlier cell; 0 means no day.
     */
    public int getDayFromLocation(int x, int y, boolean only_one_day) {
        for (int i = 0; i < mNumMonths; ++i) {
            if (x < (mMonthCenterX[i] - (mGridWidth / 2)) ||
                x > (mMonthCenterX[i] + (mGridWidth / 2)))
                continue;
            if (only_one_day) {
                for (int j = 0; j < mDays[i].length; ++j) {
                    if (mDays[i][j] != 0)
                        return mDays[i][j];
                }
                continue;
            }
            // The cell rectangles hold absolute y but grid-relative x, so only x gets the month's
            // offset.
            int start_x = mMonthCenterX[i] - (mGridWidth / 2);
            for (int j = 0; j < mDayLabels[i].length; ++j) {
                int j_day = mDays[i][j];
                if (j_day == 0)
                    continue;

                Rect cell = mDayRects[j];
                if (x >= start_x + cell.left &&
                    x <= start_x + cell.right &&
                    y >= cell.top &&
                    y <= cell.bottom) {
                    return j_day;
                }
            }
        }
        return 0;
    }
}

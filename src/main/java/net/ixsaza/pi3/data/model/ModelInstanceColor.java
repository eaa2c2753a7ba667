/*
 * Spreads calendar instance colors across a range of days so each day gets the list of colors of
 * the instances on it. Rows must come from a query using EVENT_PROJECTION, because colors are read
 * by fixed column index. A calendar's color is taken from CalendarInfoCache first, and the row's
 * own calendar color is used only when the cache returns zero.
 */
package net.ixsaza.pi3.data.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import java.util.ArrayList;

import net.ixsaza.pi3.prefs.CalendarInfoCache;

public class ModelInstanceColor {
    public int startDay;
    public int endDay;
    public int color;

    /**
     * Indexes into EVENT_PROJECTION; reordering that array requires updating these.
     */
    private static final int PROJECTION_COLOR_INDEX = 0;
    private static final int PROJECTION_CALENDAR_ID = 1;
    private static final int PROJECTION_START_DAY_INDEX = 2;
    private static final int PROJECTION_END_DAY_INDEX = 3;
    private static final String DISPLAY_AS_ALLDAY = "dispAllday";
    
    /**
     * The last column is computed in SQL: it is 1 for all-day events or instances lasting at least
     * one day, so ALLDAY_WHERE can select them.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
        Instances.CALENDAR_COLOR,
        Instances.CALENDAR_ID,
        Instances.START_DAY,
        Instances.END_DAY,
        "allDay=1 OR (end-begin)>=" + DateUtils.DAY_IN_MILLIS + " AS " + DISPLAY_AS_ALLDAY
    };

    public static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";

    /**
     * colors[0] is julianDay, and each slot holds the colors of instances covering that day; a
     * slot is created only when a color is added to it.
     */
    public static void buildColorsFromCursor(ArrayList<Integer>[] colors, Cursor c, Context context, int julianDay, int lastJulianDay) {
        
        if ((c == null) || (colors == null)) {
            return;
        }
        
        if (c.getCount() == 0) {
            return; // nothing to read
        }
        
        while (c.moveToNext()) {
            ModelInstanceColor columns = generateColorFromCursor(context, c);
            // Instances entirely outside julianDay..lastJulianDay, or with no usable color, add
            // nothing.
            if ((columns.startDay > lastJulianDay) || (columns.endDay < julianDay) || (columns.color == 0)) {
                // skip this one
                continue;
            }
            // populate daily color
            int startIndex = columns.startDay - julianDay;
            // The index can start negative or run past the array; with julianDay 100, seven slots
            // and an instance from day 98 to 101, the indexes are -2 to 1, and only slots 0 and 1
            // get the color.
            for (int i = columns.startDay; (i <= columns.endDay); i++, startIndex++) {
                if ((startIndex >= 0) && (startIndex < colors.length)) {
                    ArrayList<Integer> colorList = colors[startIndex];
                    if (colorList == null) {
                        colorList = new ArrayList<Integer>();
                        colors[startIndex] = colorList;
                    }
                    colorList.add(columns.color);
                }
            }
        }
        
    }
    
    private static ModelInstanceColor generateColorFromCursor(Context context, Cursor c) {
        ModelInstanceColor ret = new ModelInstanceColor();

        long calendarId = c.getLong(PROJECTION_CALENDAR_ID);
        // A non-zero cached color takes precedence over the cursor's calendar color.
        ret.color = CalendarInfoCache.getInstance(context).getColor(calendarId);
        if (ret.color == 0) {
            if (!c.isNull(PROJECTION_COLOR_INDEX)) {
                // Android colors are ARGB ints, so setting the top byte makes the cursor color
                // fully opaque.
                ret.color = c.getInt(PROJECTION_COLOR_INDEX) | 0xFf000000; 
            }
            else {
                ret.color = 0;
            }
        }
                    
        ret.startDay = c.getInt(PROJECTION_START_DAY_INDEX);
        ret.endDay = c.getInt(PROJECTION_END_DAY_INDEX);
        return ret;
    }
}

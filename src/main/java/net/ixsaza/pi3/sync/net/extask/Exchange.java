package net.ixsaza.pi3.sync.net.extask;

import android.text.format.Time;

import java.util.Date;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Handle shared operations and constants for Exchange syncing.
 */
@SuppressWarnings("unused")
public class Exchange {


    public static final String CLASS_TASK = "IPF.Task";

    public static final String KEY_EMAIL = "email";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_URI = "uri";
    public static final String KEY_FOLDERS_SYNC_STATE = "foldersSyncState";
    public static final String KEY_FOLDER_ITEMS_SYNC_STATE = "folderItemsSyncState_";

    public static final int SYNC_PAGE = 512;


    /**
     * Convert server-side date+time to device-side time-only.
     */
    public static long dateServerToDevice(long timeMillis, Date date) {
        // A null server date means no date and returns 0. With no time part, the UTC instant is
        // shifted by the local offset so the device reads the same wall-clock value.
        if (date == null)
            return 0;
        else if (timeMillis == 0)
            return date.getTime() + TimeZone.getDefault().getOffset(date.getTime());

        // Get new time part
        Time time = new Time();
        time.set(timeMillis);

        // Get date part
        Time dateSource = new Time();
        // Year, month and day come from the shifted server date. Hour and minute come from
        // timeMillis, so only the time of day survives from the device value.
        dateSource.set(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
        dateSource.normalize(true);

        // Merge together so we have local time, but correct date
        time.year = dateSource.year;
        time.month = dateSource.month;
        time.monthDay = dateSource.monthDay;
        timeMillis = time.toMillis(true);

        return timeMillis;
    }

    /**
     * Convert device-side time-only to Server-side date+time.
     */
    public static Date dateDeviceToServer(long timeMillis, boolean preserveTime) {
        return dateDeviceToServer(timeMillis, preserveTime, 0);
    }

    /**
     * Convert device-side time-only to Server-side date+time.
     */
    public static Date dateDeviceToServer(long timeMillis, boolean preserveTime, long fakeDate) {
        // 0 means no date and becomes null, which mirrors dateServerToDevice returning 0 for null.
        if (timeMillis == 0)
            return null;

        // Strip time off date
        if (!preserveTime)
            timeMillis = UtilsDate.truncateDate(timeMillis) + fakeDate;

        // Transform to UTC timestamp
        timeMillis -= TimeZone.getDefault().getOffset(timeMillis);

        return new Date(timeMillis);
    }

}

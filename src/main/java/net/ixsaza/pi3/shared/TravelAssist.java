/*
 * Keeps a hidden travel calendar in the app's own calendar provider and reads its events as trips.
 * getCreateCalendar finds or inserts that calendar. getTrips returns either all of its events,
 * cached in LAST_TRIPS until invalidateLastTrips, or only the events running at a given time.
 * updateDisplayTz uses the earliest running trip to switch the JVM default time zone to that
 * trip's end zone, and switches it back when no trip is running.
 */
package net.ixsaza.pi3.shared;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class TravelAssist {

    /**
     * Cached unfiltered trip list, null when not loaded. Every caller gets the same list object,
     * and an empty list is cached as well when the calendar does not exist yet.
     */
    static ArrayList<BaseModel> LAST_TRIPS;

    /**
     * Finds the calendar by its fixed sync id and the app account type. Returns 0, the not-found
     * value used throughout, when there is no cursor or no row.
     */
    public static long getCalendar(final Context mContext) {
        long calendarId = 0;
        Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI;

        Cursor cur = mContext.getContentResolver().query(calUri, new String[] { "_id" },
                "_sync_id=? AND account_type=?", new String[] { "InternalTravelCalendarUID",
                        PI.PIO_ACCOUNT_TYPE }, null);

        if (cur != null) {
            if (cur.moveToFirst())
                calendarId = cur.getLong(0);
            cur.close();
        }

        return calendarId;
    }

    /**
     * Returns the existing calendar id or inserts a new calendar; returns 0 when the insert
     * returns no URI.
     */
    public static long getCreateCalendar(final Context mContext) {
        long calendarId = getCalendar(mContext);;
        if (calendarId == 0) {
            ContentValues values = new ContentValues();
            values.put("name", "Default Travel Calendar");
            values.put("calendar_displayName", "Default Travel Calendar");
            values.put("_sync_id", "InternalTravelCalendarUID");
            values.put("account_name", "PIO Calendar");
            values.put("account_type", PI.PIO_ACCOUNT_TYPE);
            values.put("calendar_access_level", 700);
            values.put("calendar_timezone", TimeZone.getDefault().getID());
            values.put("calendar_color", 0);
            values.put("sync_events", 1);
            values.put("dirty", 1);
            values.put("calendar_access_level", 700);
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                values.put("canOrganizerRespond", 0);
            }
            values.put("visible", 0);

            Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name",
                            values.getAsString("account_name"))
                    .appendQueryParameter("account_type",
                            values.getAsString("account_type"))
                    .build();
            Uri uri = mContext.getContentResolver().insert(calUri, values);
            if (uri != null) {
                // The new id is the last path segment of the returned URI. The preferences also
                // mark the calendar invisible, matching visible=0 above.
                calendarId = Long.parseLong(uri.getLastPathSegment());
                Prefs.getInstance(mContext).setCalendarVisibility(calendarId, false);
            }
        }

        return calendarId;
    }

    public static void invalidateLastTrips() {
        LAST_TRIPS = null;
    }

    public static ArrayList<BaseModel> getTrips(final Context mContext) {
        return getTrips(mContext, 0);
    }
    /**
     * Timestamp 0 returns all travel events, from the cache when it is set. Any other value
     * returns only events with dtstart < timestamp < dtend, and that result is never cached. Rows
     * come ordered by dtstart ascending.
     */
    public static ArrayList<BaseModel> getTrips(final Context mContext, final long timestamp) {
        if (timestamp == 0) {
            if (LAST_TRIPS != null) {
                return LAST_TRIPS;
            }
        }
        ArrayList<BaseModel> events = new ArrayList<BaseModel>();
        long calendarId = getCalendar(mContext);

        if (calendarId != 0) {
            ContentResolver cr = mContext.getContentResolver();
            String selection = "calendar_id" + "=" + calendarId;
            if (timestamp != 0) {
                selection += " AND " + "dtstart" + "<" + timestamp
                        + " AND " + "dtend" + ">" + timestamp;
            }
            Cursor cursor = cr.query(
                    PIOwnCalendarContract.Events.CONTENT_URI,
                    ModelInstance.EVENT_SEARCH_PROJECTION,
                    selection,
                    null,
                    "dtstart");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    events.add(ModelInstance.generateSearchEventFromCursor(mContext, cursor));
                }

                cursor.close();
            }
            ModelInstance.loadEventInfo(mContext, events);
        }

        if (timestamp == 0) {
            LAST_TRIPS = events;
        }

        return events;
    }

    /**
     * sDeviceTz remembers the zone to return to when no trip is running; sDisplayTz is the zone
     * that updateDisplayTz chose last time.
     */
    static String sDeviceTz;
    static String sDisplayTz;

    /*
     * Switches the display time zone (the default zone) to the end timezone of the trip ongoing
     * now, and back to the device's zone once no trip is.
     */
    public static void updateDisplayTz(final Context mContext) {
        String current = TimeZone.getDefault().getID();
        // A default that differs from the last chosen zone was set elsewhere, or this is the first
        // call with sDisplayTz null, so it becomes the device zone. Example: device Europe/Berlin,
        // trip ending in America/New_York. The first call records Berlin and switches to New York;
        // later calls keep Berlin and switch back once no trip runs.
        if (!current.equals(sDisplayTz)) {
            // a zone not set here is the device's own
            sDeviceTz = current;
        }
        sDisplayTz = updateTz(mContext, sDeviceTz, System.currentTimeMillis());
        if (!sDisplayTz.equals(current)) {
            TimeZone.setDefault(TimeZone.getTimeZone(sDisplayTz));
        }
    }

    /*
     * Returns the end timezone of the first trip ongoing at the given time.
     * passed TZ will be returned if there are no trips.
     */
    public static String updateTz(final Context mContext, String displayTz, final long currentMsToEvaluate) {
        // Each call queries the provider, because time-filtered trips bypass the cache.
        for (BaseModel event : getTrips(mContext, currentMsToEvaluate)) {
            ParcelableEntity entity = PICalendarContractUtils.getEvent(mContext,
                    new String[] { "_id", "eventEndTimezone" }, event.mId);
            if (entity != null) {
                String tz = entity.getEntityValues().getAsString("eventEndTimezone");
                if (!TextUtils.isEmpty(tz)) {
                    displayTz = tz;
                }
            }
            // Only the trip with the earliest dtstart counts. If it has no end zone, the passed
            // zone is returned even when an overlapping later trip has one.
            break;
        }
        return displayTz;
    }

}

/*
 * Maps calendar events and their recurrence exceptions between the server's JSON form and rows of
 * the device calendar provider, and runs the two-way event sync. syncEvents drives the work: it
 * first pulls server changes and deletions and writes each change through saveToDevice into an
 * existing or new device row. It then collects dirty and deleted device rows, converts them with
 * loadFromDevice, and pushes deletes, creates and updates back in that order. The JSON constructor
 * and toJson handle the wire side, while msUpdater builds per-model provider operations that
 * finish a created, updated or deleted event on the device. msCtx is shared static state:
 * syncEvents sets it and msUpdater's callbacks read it, so those callbacks depend on syncEvents
 * having run first.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Represents an event/appointment
 *
 */
public class ModelPIOEvent extends BasePIOModel {

    /**
     * Context captured by syncEvents for msUpdater, whose callbacks take no context parameter; it
     * stays null until syncEvents has run at least once.
     */
    static Context msCtx;



    /**
     * Columns read for each dirty device event in getModifiedEvents; loadFromDevice reads its
     * values by these same names, so a column removed here reads as null there.
     */
    public static final String[] PROJECTION_EVENT = new String[] {
        "_id",
        "_sync_id",
        "calendar_id",
        "title",
        "eventLocation",
        "dtstart",
        "dtend",
        "duration",
        "allDay",
        "rrule",
        "eventTimezone",
        "eventEndTimezone",
        "original_sync_id",
        "originalInstanceTime",
        "originalAllDay",
        "eventStatus",
        "availability",
        "description",
        "accessLevel"
    };


    
    /* ----------------------------------------------------------------------------------------------------------------
     * Member data
     * ---------------------------------------------------------------------------------------------------------------- */
    String mCalendarUid;
    /**
     * Sent as "..." by toJson when empty, and used to match a device row by title in syncEvents
     * when no row carries the server uid.
     */
    String mTitle;
    /**
     * Also written as originalAllDay for exceptions; for all-day events the end date is adjusted
     * in both directions, in the JSON constructor and in loadFromDevice.
     */
    boolean mAllDay;
    /**
     * Start and end are epoch milliseconds; for recurring events only the span between them
     * reaches the device, written as a duration.
     */
    long mStartDate;
    long mEndDate;
    /**
     * Time zone identifiers are passed through tzServerToDevice and tzDeviceToServer when moving
     * to or from the device.
     */
    String mStartDateTz;
    String mEndDateTz;
    /**
     * Holds one of the BUSY_STATUS_ constants; the device side keeps only free or busy, so
     * tentative and out-of-office come back from the device as busy.
     */
    int mBusyStatus;
    /**
     * Server tag uids; null rather than an empty array when the device has no known tags, see
     * loadTagsFromDevice.
     */
    PIJSONArray mTags;
    /**
     * Nonzero is written to the device as accessLevel 2 and zero as 3; reading back, accessLevel 2
     * gives 2 and any other level gives 0.
     */
    int mSensitivity;
    String mNote;
    /**
     * Icon and color are not columns of the event row; they are written separately through
     * saveIconColorToDevice and read back only when extras are loaded.
     */
    String mIcon;
    String mColor;

    //Exception properties
    String mOriginalUid;
    /**
     * The exception fields here matter only when mOriginalUid, declared just above, is non-empty,
     * which is the test used across this class to tell an exception from a normal event.
     */
    boolean mOriginalHasTime;
    long mOriginalInstanceTime;
    /**
     * A cancelled occurrence; written to the device as eventStatus 2 and read back from that same
     * value.
     */
    boolean mOriginalIsDeleted;

    /**
     * Non-null only for recurring events; it decides whether saveToDevice writes rrule and
     * duration or a plain dtend.
     */
    ModelPIORecur mRecur;
    

    /* ----------------------------------------------------------------------------------------------------------------
     * Keys for JSON representations
     * ---------------------------------------------------------------------------------------------------------------- */
    public static final String JSON_CALENDAR = "cal";
    public static final String JSON_TITLE = "title";
    public static final String JSON_START_DATE = "startDate";
    public static final String JSON_END_DATE = "endDate";
    public static final String JSON_START_DATE_TZ = "startDateTz";
    public static final String JSON_END_DATE_TZ = "endDateTz";
    public static final String JSON_ALL_DAY = "isAllDay";
    public static final String JSON_BUSY_STATUS = "busyStatus";
    public static final String JSON_TAGS = "tags";
    public static final String JSON_SENSITIVITY = "sensitivity";
    public static final String JSON_NOTE = "note";
    public static final String JSON_LOCATION = "location";
    public static final String JSON_RECUR = "recurrence";
    public static final String JSON_ICON = "icon";
    public static final String JSON_COLOR = "color";

    public static final String JSON_EX_EVENT_UID = "event";            //This line, and the ones below, indicate it is an exception
    /**
     * Exception keys: the start of the parent occurrence being replaced, whether that occurrence
     * is timed, and whether it is cancelled; toJson sends all three only together with the parent
     * uid key.
     */
    public static final String JSON_EX_EVENT_OCCURRENCE = "occurrence";
    public static final String JSON_EX_EVENT_OCCURRENCE_HAS_TIME = "occurrenceHasTime";
    public static final String JSON_EX_IS_DELETED = "isDeleted";

    
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Constructor
     * ---------------------------------------------------------------------------------------------------------------- */
    public ModelPIOEvent() {
        super();
    }
    

    public ModelPIOEvent(PIJSONObject event) {
        super(event);
        
        // Every key is optional, so an absent key leaves the field default; any parse error is
        // logged and leaves the remaining fields unset, giving a partly filled event rather than a
        // thrown exception.
        try {
            if(event.has(JSON_CALENDAR)) mCalendarUid = event.getString(JSON_CALENDAR);
            if(event.has(JSON_TITLE)) mTitle = event.getString(JSON_TITLE);
            if(event.has(JSON_ALL_DAY)) mAllDay = event.getInt(JSON_ALL_DAY) == 1;
         
            /*
             * Exceptions take their dates as given.  For other events, all day end times are
             * rounded up to whole days.
             */                
            if (event.has(JSON_EX_EVENT_UID)) {
                if (event.has(JSON_START_DATE)) mStartDate = PIOUtils.stringToDate(event.getString(JSON_START_DATE), true);
                if (event.has(JSON_END_DATE)) mEndDate = PIOUtils.stringToDate(event.getString(JSON_END_DATE), true);
            } else {
                if (event.has(JSON_START_DATE)) mStartDate = PIOUtils.stringToDate(event.getString(JSON_START_DATE), true);
                if (event.has(JSON_END_DATE)) mEndDate = PIOUtils.stringToDate(event.getString(JSON_END_DATE), true);
                
                //For all day events, round the end time up to the next day
                if (mAllDay) {
                    // Counts whole days, rounded up with one second of slack: start 0 and end
                    // 86399000 give (86399000 + 86399000) / 86400000 = 1, so the end becomes
                    // 86400000; an end equal to the start gives 0 days and stays on the start; a
                    // span of 86400500 also gives 1, since less than a second past a day boundary
                    // is dropped.
                    int days = (int) ((mEndDate - mStartDate + 86400000L - 1000L) / 86400000L);
                    mEndDate = mStartDate + (days * 86400000L);
                }
            }
            
            if(event.has(JSON_START_DATE_TZ)) mStartDateTz = event.getString(JSON_START_DATE_TZ);
            if(event.has(JSON_END_DATE_TZ)) mEndDateTz = event.getString(JSON_END_DATE_TZ);
            if(event.has(JSON_BUSY_STATUS)) mBusyStatus = event.getInt(JSON_BUSY_STATUS);
            if(event.has(JSON_TAGS)) mTags = event.getJSONArray(JSON_TAGS);
            if(event.has(JSON_SENSITIVITY)) mSensitivity = event.getInt(JSON_SENSITIVITY);
            if(event.has(JSON_NOTE)) mNote = event.getString(JSON_NOTE);
            if(event.has(JSON_ICON)) mIcon = event.getString(JSON_ICON);
            if(event.has(JSON_COLOR)) mColor = event.getString(JSON_COLOR);
    
            //Exception properties
            if(event.has(JSON_EX_EVENT_UID)) {
                mOriginalUid = event.getString(JSON_EX_EVENT_UID);
            }
            if(event.has(JSON_EX_EVENT_OCCURRENCE_HAS_TIME)) {
                mOriginalHasTime = event.getInt(JSON_EX_EVENT_OCCURRENCE_HAS_TIME) == 1;
            }
            if(event.has(JSON_EX_EVENT_OCCURRENCE)) {
                // The occurrence time is stored as parsed, with none of the all-day rounding
                // applied to normal events.
                mOriginalInstanceTime = PIOUtils.stringToDate(event.getString(JSON_EX_EVENT_OCCURRENCE), true);
            }
            if(event.has(JSON_EX_IS_DELETED)) {
                mOriginalIsDeleted = event.getInt(JSON_EX_IS_DELETED) == 1;
            }
            
            //Recurrence
            if(event.has(JSON_RECUR)) {
                // The recurrence is built from mStartDate, so it must come after the dates are
                // parsed; if the start key was absent the recurrence starts at epoch 0.
                Time start = new Time();
                start.set(mStartDate);
                mRecur = new ModelPIORecur(event.getJSONObject(JSON_RECUR), start);
            }
            
        } catch(Exception ex) {
            Log.e("PIA3", "", ex);
        }
    }
    


    /* ----------------------------------------------------------------------------------------------------------------
     * Serializer
     * ---------------------------------------------------------------------------------------------------------------- */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject event = super.toJson();

        try {

            //If NOT an exception, include the calendar property.
            if (TextUtils.isEmpty(mOriginalUid)) event.put(JSON_CALENDAR, mCalendarUid);
            // An empty or null title is sent as "..." so the server always receives one; the
            // calendar key above is left out for exceptions, which syncEvents places in the
            // parent's calendar.
            event.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            
            //Dates are sent the same way for events and exceptions
            if (TextUtils.isEmpty(mOriginalUid)) {
                event.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
                event.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
            } else {
                event.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
                event.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
            }
                
            // These fields are written the same way for events and exceptions.
            event.put(JSON_START_DATE_TZ, mStartDateTz);
            event.put(JSON_END_DATE_TZ, mEndDateTz);
            event.put(JSON_ALL_DAY, mAllDay ? 1 : 0);
            event.put(JSON_BUSY_STATUS, mBusyStatus);
            event.put(JSON_TAGS, mTags);
            event.put(JSON_SENSITIVITY, mSensitivity);
            event.put(JSON_NOTE, mNote);
            event.put(JSON_ICON, mIcon);
            event.put(JSON_COLOR, mColor);
            
            //Exception properties
            if (!TextUtils.isEmpty(mOriginalUid)) {
                // The occurrence time uses the same date string format as the start and end dates.
                event.put(JSON_EX_EVENT_UID, mOriginalUid);
                event.put(JSON_EX_EVENT_OCCURRENCE, PIOUtils.dateToString(mOriginalInstanceTime, true));
                event.put(JSON_EX_EVENT_OCCURRENCE_HAS_TIME, mOriginalHasTime ? 1 : 0);
                event.put(JSON_EX_IS_DELETED, mOriginalIsDeleted ? 1 : 0);
            }
            
            //Recurrence
            if (mRecur != null) event.put(JSON_RECUR, mRecur.toJson());
            
        } catch(Exception ex) {
            Log.e("PIA3", "", ex);
        }

        // If a put fails, the error is logged and the partly filled object is still returned.
        return event;
    }
    
    
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Public accessors
     * ---------------------------------------------------------------------------------------------------------------- */
    @Override
    public String getLogName() {
        // The title doubles as the log name and may be null.
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "event";
    }

    public String getTitle() {
        return mTitle;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public long getEndDate() {
        return mEndDate;
    }



    /* ----------------------------------------------------------------------------------------------------------------
     * Static utilities
     * ---------------------------------------------------------------------------------------------------------------- */

    public static BiMap<String, Long> buildEventIndex (ContentResolver cr) {
        
        //Get the projection that we care about
        String[] projection = new String[] {
            "_sync_id",
            "_id"
        };
        
        // Maps each event's server uid to its device row id for calendars of this account type
        // that have a sync id; the sync id filter applies to the calendar, not to the event rows.
        return SyncUtils.buildIndexAndCloseCursor(cr.query(EVENTS_URI, projection, "calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)", new String[] { PI.PIO_ACCOUNT_TYPE }, null));
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        // Returns the shared msUpdater, whose callbacks read msCtx as set by syncEvents.
        return msUpdater;
    }


    /* ----------------------------------------------------------------------------------------------------------------
     * Serializers
     * ---------------------------------------------------------------------------------------------------------------- */

    
    /**
     * Write this event into content values for the device.
     * @param ctx
     * @param eventValues
     */
    public void saveToDevice(Context ctx, ContentValues eventValues) {
        // The server uid becomes _sync_id, which is how later syncs find this row again.
        eventValues.put("_sync_id", mUid);
        eventValues.put("title", mTitle);
        eventValues.put("description", mNote);
        eventValues.put("availability", availabilityServerToDevice(mBusyStatus));
        eventValues.put("allDay", mAllDay ? 1 : 0);
        eventValues.put("dtstart", mStartDate);
        
        if (mRecur != null) {
            // Recurring rows carry rrule plus a duration and a null dtend, while single rows carry
            // dtend with null rrule and duration; both sets are always written, so a row that
            // changes kind loses its old columns.
            eventValues.put("rrule", mRecur.toRfc2445(ctx));
            eventValues.put("duration", UtilsRRule.getDuration(mStartDate, mEndDate, mAllDay));
            eventValues.putNull("dtend");
        } else {
            eventValues.putNull("rrule");
            eventValues.putNull("duration");
            eventValues.put("dtend", mEndDate);
        }
        
        eventValues.put("eventTimezone", tzServerToDevice(mStartDateTz));
        eventValues.put("eventEndTimezone", tzServerToDevice(mEndDateTz));
        // The row is written as not dirty, so getModifiedEvents does not pick it up and send it
        // back to the server.
        eventValues.put("dirty", 0);
        eventValues.put("accessLevel", mSensitivity != 0 ? 2 : 3);
        
        if (!TextUtils.isEmpty(mOriginalUid)) {
            // Exception columns are written only for exceptions; originalAllDay mirrors this
            // event's own all-day flag and eventStatus 2 marks a cancelled occurrence.
            eventValues.put("original_sync_id", mOriginalUid);
            eventValues.put("originalInstanceTime", mOriginalInstanceTime);
            eventValues.put("originalAllDay", mAllDay ? 1 : 0);
            eventValues.put("eventStatus", mOriginalIsDeleted ? 2 : 0);
        }
    }
    
    
    /**
     * Load this event from the device's content values.
     * @return true if the event had no server uid yet and a new one was assigned
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues eventValues, boolean skipExtras) {
        mLocalId = eventValues.getAsLong("_id");
        mUid = eventValues.getAsString("_sync_id");
        
        //Events without a server uid, or with an account-named one, get a fresh uid
        boolean isInsert = TextUtils.isEmpty(mUid) || mUid.startsWith("PIO Calendar");
        // A row with no server uid, or one whose uid starts with the account name used in
        // EVENTS_URI, gets a fresh uid and is reported as an insert, which sends it down the
        // create path in syncEvents.
        if (isInsert) mUid = "PIA_" + UUID.randomUUID().toString();
        
        mTitle = eventValues.getAsString("title");
        mNote = PICalendarContractUtils.cleanNotes(eventValues.getAsString("description"));
        // The unboxed reads of availability, allDay, dtstart, a non-recurring dtend and
        // accessLevel throw NullPointerException when the value is missing; syncEvents catches
        // this per event and logs it.
        mBusyStatus = availabilityDeviceToServer(eventValues.getAsInteger("availability"));
        mAllDay = eventValues.getAsInteger("allDay").intValue() == 1;
        mStartDate = eventValues.getAsLong("dtstart");
        
        if (eventValues.get("rrule") != null) {
            // For recurring rows the end is rebuilt as the start plus the stored duration: for
            // example, start 1000 with a one-hour duration gives an end of 3601000.
            mRecur = ModelPIORecur.fromRfc2445(engine.mCtx, mStartDate, eventValues.getAsString("rrule"));
            UtilsRRule.Duration duration = new UtilsRRule.Duration();
            duration.parse(eventValues.getAsString("duration"));
            mEndDate = mStartDate + duration.getMillis();
        } else {
            mRecur = null;
            mEndDate = eventValues.getAsLong("dtend");
        }
        
        //All day events end one second before the next day; short ones end on their start
        if (mAllDay) {
            // Undoes the constructor's rounding: a one-day event stored from 0 to 86400000 comes
            // back ending at 86399000, which the constructor rounds up to 86400000 again; a span
            // under 12 hours, or a stored end equal to the start, collapses so the end equals the
            // start.
            mEndDate = mEndDate - 1000L;
            if (mEndDate < mStartDate || Math.abs(mEndDate - mStartDate) < 43200000L) {
                mEndDate = mStartDate;
            }
        }
        
        mStartDateTz = tzDeviceToServer(eventValues.getAsString("eventTimezone"));
        mEndDateTz = tzDeviceToServer(eventValues.getAsString("eventEndTimezone"));
        mSensitivity = eventValues.getAsInteger("accessLevel").intValue() == 2 ? 2 : 0;
        
        if (!skipExtras) {
            // Tags, icon and color each need extra provider queries for the event, which
            // skipExtras avoids.
            mTags = loadTagsFromDevice(engine, mLocalId);
            final ContentResolver cr = engine.mCtx.getContentResolver();
            mIcon = PICalendarContractUtils.loadEventIcon(cr, mLocalId);
            mColor = getServerColor(PICalendarContractUtils.loadEventColor(cr, mLocalId));
        }
        
        //Exception properties
        if (!TextUtils.isEmpty(eventValues.getAsString("original_sync_id"))) {
            mOriginalUid = eventValues.getAsString("original_sync_id");
            try {
                // Unboxing a missing originalInstanceTime throws; the exception is swallowed and
                // the field keeps its previous value, which is 0 for a fresh model.
                mOriginalInstanceTime = eventValues.getAsLong("originalInstanceTime");
            } catch (Exception ex) {
                //A missing instance time is ignored
            }
            // originalHasTime is the inverse of originalAllDay, matching how saveToDevice writes
            // that column from mAllDay.
            mOriginalHasTime = eventValues.getAsInteger("originalAllDay").intValue() == 0;
            mOriginalIsDeleted = eventValues.getAsInteger("eventStatus").intValue() == 2;
        }
        
        return isInsert;
    }
    
    
    /**
     * Save tags to the device.
     */
    protected static void saveTagsToDevice (PIOSyncEngine engine, long localId, PIJSONArray json, HashMap<Long, ArrayList<Long>> eventTagIndex) {
        
        
        //Save tags
        ArrayList<Long> tags = new ArrayList<Long>();
        // Tag uids missing from the engine's tag index are dropped; a null array yields an empty
        // list, which is still passed on for this row.
        if (json != null) {
            for(int i = 0; i < json.length(); i++) {
                try {
                    String uid = json.getString(i);
                    if(engine.mTagIndex.containsKey(uid)) tags.add(engine.mTagIndex.get(uid));
                } catch(PIJSONException ex) {
                    Log.e("PIA3", "", ex);
                }
            }
        }
        
        PICalendarContractUtils.saveEventTags(engine.mCtx.getContentResolver(), localId, tags);
    }
    
    
    protected static void saveIconColorToDevice (PIOSyncEngine engine, long localId, String icon, int color) {
        // Both values are written through the provider for the given row id; the caller passes a
        // color already converted by getDeviceColor.
        final ContentResolver cr = engine.mCtx.getContentResolver();
        PICalendarContractUtils.saveEventIcon(cr, localId, icon);
        PICalendarContractUtils.saveEventColor(cr, localId, color);
    }
    
    
    protected PIJSONArray loadTagsFromDevice (PIOSyncEngine engine, long localId) {
        final ContentResolver cr = engine.mCtx.getContentResolver();
        // Reads the row's tag ids and converts them to server uids through the overload below.
        final long tags[] = PICalendarContractUtils.loadEventTagsAsLong(cr, localId);
        return loadTagsFromDevice(engine, tags);
    }
    
    
    protected PIJSONArray loadTagsFromDevice (PIOSyncEngine engine, long tags[]) {
        PIJSONArray result = null;
        
        if (tags != null) {
            result = new PIJSONArray();
            
            for (long tag : tags) {
                // Only ids present in the engine's tag index are kept; for example, ids {5, 9}
                // with only 5 indexed give a one-element array.
                if (engine.mTagIndex.containsValue(tag)) result.put(engine.mTagIndex.getKeyByValue(tag));
            }
        }
        
        //An empty tag list is returned as null
        return result == null || result.length() == 0 ? null : result;
    }



    /**
     * Synchronize events
     * @param engine
     */
    public static void syncEvents(PIOSyncEngine engine) {
        
        // Set before any server work, because msUpdater's callbacks read this context.
        msCtx = engine.mCtx;

        //Get the content resolver
        ContentResolver cr = engine.mCtx.getContentResolver();
        // A last server change of 0 marks a full sync: in that case server deletions are not
        // fetched and device deletions are not sent.
        final boolean isFullSync = engine.mAccount.mLastServerChange == 0;

        //Build a map of owners for each calendar
        Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id", "ownerAccount" }, null, null, null);
        // Maps calendar row id to ownerAccount and is used to set organizer on each event written
        // below; calendars created during this sync are added with the account's username.
        HashMap<Long, String> calIdToAuthority = new HashMap<Long, String>();
        
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    calIdToAuthority.put(c.getLong(0), c.getString(1));
                } while (c.moveToNext());
            }
            c.close();
        }

        /*
         * Get all modifications from the server and apply them on the device.
         */
        ArrayList<ModelPIOEvent> remoteAdds = PIONetUtils.getEvents(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
        // Events and exceptions are processed as one list; each record's parent uid key tells them
        // apart.
        remoteAdds.addAll(PIONetUtils.getExceptions(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext));

        if (!isFullSync) {
            ArrayList<String> remoteDeletes = PIONetUtils.getDeletedEvents(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            remoteDeletes.addAll(PIONetUtils.getDeletedExceptions(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext));
            // Server deletions are applied before the adds below, so a uid present in both lists
            // is removed and then written again.
            engine.endSession(remoteDeletes);

            for (String uid : remoteDeletes) {
                // Deletes every device row carrying this uid, going through EVENTS_URI with its
                // sync-adapter and account parameters.
                cr.delete(EVENTS_URI, "_sync_id = ?", new String[] { uid });
            }
        }

        engine.endSession(remoteAdds);

        HashMap<Long, ArrayList<Long>> eventTagIndex = PIOUtils.buildEventTagIndex(engine);
        
        for (ModelPIOEvent event : remoteAdds) {
            
            //Determine if this event already exists on the phone
            long foundEvent = 0;
            // A server record is matched first by its uid in _sync_id.
            Cursor localEvent = cr.query(EVENTS_URI, new String[] { "_id" }, "_sync_id = ?", new String[] { event.getUid() }, null);
            
            if (localEvent != null) {
                if (localEvent.getCount() > 0) {
                    localEvent.moveToFirst();
                    foundEvent = localEvent.getLong(0);
                } else {
                    //Otherwise look for an event with the same title, start and end
                    Cursor e = cr.query(EVENTS_URI, new String[] { "_id" }, "title=? AND dtstart=" + event.getStartDate() + " AND dtend=" + event.getEndDate(), new String[] { event.getTitle() }, null);
                    // The fallback query matches title, start and end, binding the title as an
                    // argument and inlining the two longs; rows with a null dtend, as recurring
                    // rows have, never match it, and when several rows match the first is taken.
                    if (e != null) {
                        if (e.getCount() > 0) {
                            e.moveToFirst();
                            foundEvent = e.getLong(0);
                        }
                        e.close();
                    }
                }
                localEvent.close();
            }
            
            
            ContentValues eventValues = new ContentValues();
            // Values are built before the calendar is chosen; calendar_id and organizer are added
            // below.
            event.saveToDevice(engine.mCtx, eventValues);
            

            //If this is an exception AND it doesn't have a calendar, try to find the calendar of its parent
            boolean done = false;
            
            // An exception with no calendar of its own takes calendar_id and organizer from its
            // parent's device row, found by the parent's uid; done records that this succeeded.
            if (TextUtils.isEmpty(event.mCalendarUid) && !TextUtils.isEmpty(event.mOriginalUid)) {
                Cursor parentEvent = cr.query(EVENTS_URI, new String[] { "calendar_id" }, "_sync_id = ?", new String[] { event.mOriginalUid }, null);
                if (parentEvent != null) {
                    if (parentEvent.moveToFirst()) {
                        eventValues.put("calendar_id", parentEvent.getLong(0));
                        eventValues.put("organizer", calIdToAuthority.get(parentEvent.getLong(0)));
                        done = true;
                    }
                    
                    parentEvent.close();
                }
            }
            
            //If we were not able to find this event's parent and its calendar is unknown, attempt to create the calendar
            if (!done && !engine.mCalendarIndex.containsKey(event.mCalendarUid)) {
                // Otherwise an unknown calendar uid is created on the device; a returned id of 0
                // means creation failed, and the check below then skips the event.
                long calId = ModelPIOCalendar.createCalendar(engine, event.mCalendarUid);
                
                if (calId != 0) {
                    engine.mCalendarIndex.put(event.mCalendarUid, calId);
                    calIdToAuthority.put(calId, engine.mAccount.mUsername);
                }
            }
                    
            // An event whose calendar is still unresolved is not written to the device at all.
            if (done || engine.mCalendarIndex.containsKey(event.mCalendarUid)) {
                
                //If the event's calendar is specified, add to that calendar.  Otherwise it was set from the parent.
                if (!done) {
                    eventValues.put("calendar_id", engine.mCalendarIndex.get(event.mCalendarUid));
                    eventValues.put("organizer", calIdToAuthority.get(engine.mCalendarIndex.get(event.mCalendarUid)));
                }
                
                if (foundEvent == 0) {
                    try {
                        Uri eventUri = cr.insert(EVENTS_URI, eventValues);
                        // The new row id is parsed from the last path segment of the returned URI;
                        // a null result or a caught failure leaves foundEvent at 0, so no extras
                        // are saved.
                        foundEvent = eventUri != null ? Long.parseLong(eventUri.getLastPathSegment()) : 0;
                    } catch (Exception ex) {
                        //A failed insert leaves the event off the device
                    }
                } else {
                    // An update addresses the row by appending its id to EVENTS_URI.
                    cr.update(EVENTS_URI.buildUpon().appendPath(foundEvent + "").build(), eventValues, null, null);
                }
                
                //If the event is on the device, save tags, icon and color
                if (foundEvent != 0) {
                    saveTagsToDevice(engine, foundEvent, event.mTags, eventTagIndex);
                    saveIconColorToDevice(engine, foundEvent, event.mIcon, getDeviceColor(event.mColor));
                    
                    // dirty is reset in a separate update after the tag, icon and color writes, so
                    // the row ends this pass with dirty set to 0.
                    ContentValues clearDirty = new ContentValues();
                    clearDirty.put("dirty", 0);
                    cr.update(EVENTS_URI.buildUpon().appendPath(foundEvent + "").build(), clearDirty, null, null);
                }
            }
            
        }
        

        
        /*
         * Find all changes on the device, and send to the server.
         */
        ArrayList<ParcelableEntity> localUpdates = getModifiedEvents(cr);
        // Device changes are split four ways, by exception or not and by insert or update, and
        // deletions two ways, because each kind goes to its own server call.
        ArrayList<ModelPIOEvent> remoteUpdates = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> remoteCreates = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> remoteExUpdates = new ArrayList<ModelPIOEvent>();
        ArrayList<ModelPIOEvent> remoteExCreates = new ArrayList<ModelPIOEvent>();
        ArrayList<String> remoteDeletes = new ArrayList<String>();
        ArrayList<String> remoteExDeletes = new ArrayList<String>();
        
        //Get all events that were deleted on the phone
        if (!isFullSync) {
            // A non-empty original_sync_id on a deleted row marks it as an exception deletion.
            ArrayList<ParcelableEntity> deletedEvents = getDeletedEvents(cr);
            for (ParcelableEntity event : deletedEvents) {
                String serverUid = event.getEntityValues().getAsString("_sync_id");
                
                if (!TextUtils.isEmpty(event.getEntityValues().getAsString("original_sync_id"))) {
                    remoteExDeletes.add(serverUid);
                } else {
                    remoteDeletes.add(serverUid);
                }
            }
        }
        

        //Extract events
        for (ParcelableEntity event : localUpdates) {            
            try {
                // Each dirty row is loaded with extras, then its calendar uid is looked up from
                // calendar_id in the engine's calendar index.
                ModelPIOEvent localEvent = new ModelPIOEvent();
                boolean isInsert = localEvent.loadFromDevice(engine, event.getEntityValues(), false);
                // The lookup yields null when the row's calendar id is not in the index.
                localEvent.mCalendarUid = engine.mCalendarIndex.getKeyByValue(event.getEntityValues().getAsLong("calendar_id"));
    
                if (!TextUtils.isEmpty(event.getEntityValues().getAsString("original_sync_id"))) {
                    if (isInsert) {
                        remoteExCreates.add(localEvent);
                    } else {
                        remoteExUpdates.add(localEvent);
                    }
                } else {
                    if (isInsert) {
                        remoteCreates.add(localEvent);
                    } else {
                        remoteUpdates.add(localEvent);
                    }
                }
            } catch (Exception ex) {
                // A row that fails to convert, for example because allDay is missing, is logged
                // and left out, and it stays dirty for a later sync.
                Log.w("PIA3", "Problem converting device event to server", ex);
            }
        }



        // The upload starts only after the download half is done; deletes go first, then creates,
        // then updates, each with events before exceptions.
        engine.startSession();
        
        PIONetUtils.deleteEvents(engine.mCtx, engine.mSessionInfo, remoteDeletes, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.deleteExceptions(engine.mCtx, engine.mSessionInfo, remoteExDeletes, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.addEvents(engine.mCtx, engine.mSessionInfo, remoteCreates, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.addExceptions(engine.mCtx, engine.mSessionInfo, remoteExCreates, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateEvents(engine.mCtx, engine.mSessionInfo, remoteUpdates, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateExceptions(engine.mCtx, engine.mSessionInfo, remoteExUpdates, engine.mErrorContext, engine.mAccount.mId);
    }
    


    public static ArrayList<ParcelableEntity> getModifiedEvents(ContentResolver cr) {        
        ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();
        
        // Selects rows that are dirty and not deleted in this account type's synced calendars; a
        // null cursor gives an empty list, and the iterator is closed after collecting.
        Cursor c = cr.query(EVENTS_URI, PROJECTION_EVENT, "dirty = 1 AND deleted = 0 AND calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)", new String[] { PI.PIO_ACCOUNT_TYPE }, null);
        
        if (c != null) {
            ParcelableEntityIterator entityIt = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, cr);
            while (entityIt.hasNext()) {
                entities.add(entityIt.next());
            }
            entityIt.close();
        }
        
        return entities;
    }
    
    
    /**
     * @return A list of events that were deleted.  Note that only the _id, _sync_id and original_sync_id columns will be valid!
     */
    public static ArrayList<ParcelableEntity> getDeletedEvents(ContentResolver cr) {        
        ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();

        String[] projection = new String[] {
            "_id",
            "_sync_id",
            "original_sync_id"
        };
                    
        // Only deleted rows that have a server uid are returned, so a row deleted before its first
        // upload is never reported to the server.
        Cursor c = cr.query(EVENTS_URI, projection, "deleted = 1 AND _sync_id IS NOT NULL AND calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)", new String[] { PI.PIO_ACCOUNT_TYPE }, null);
        
        if (c != null) {
            ParcelableEntityIterator entityIt = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, (ContentResolver)null);
            while (entityIt.hasNext()) {
                entities.add(entityIt.next());
            }
            entityIt.close();
        }
        
        return entities;
    }
    
    
    
    /* ----------------------------------------------------------------------------------------------------------------
     * URIs
     * ---------------------------------------------------------------------------------------------------------------- */
    static Uri EVENTS_URI = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
        .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter("account_name", "PIO Calendar")
        .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
        .build();


    /**
     * The callbacks address the row through model.mLocalId and call the reminder and attendee
     * helpers with msCtx, so syncEvents must have set that context first.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
        
        @Override
        public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
            // A created event first gets its reminders and attendees, then its row receives the
            // server uid and a cleared dirty flag.
            ModelPIOAlarm.createReminders(msCtx, model);
            ModelPIOAttendee.createAttendees(msCtx, model);
            
            return ContentProviderOperation
            .newUpdate(EVENTS_URI.buildUpon().appendPath("" + model.mLocalId).build())
            .withValue("_sync_id", model.mUid)
            .withValue("dirty", 0)
            .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
            // An update replaces reminders and attendees by deleting those for the uid and
            // creating them again.
            ModelPIOAlarm.deleteReminders(msCtx, model.mUid);
            ModelPIOAlarm.createReminders(msCtx, model);
            ModelPIOAttendee.deleteAttendees(msCtx, model.mUid);
            ModelPIOAttendee.createAttendees(msCtx, model);
            
            return ContentProviderOperation
            .newUpdate(EVENTS_URI.buildUpon().appendPath("" + model.mLocalId).build())
            .withValue("dirty", 0)
            .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long localId, String uid) {
            ModelPIOAlarm.deleteReminders(msCtx, uid);
            ModelPIOAttendee.deleteAttendees(msCtx, uid);
            
            // Only rows flagged deleted=1 with this uid are removed, so a row with the same uid
            // that is not flagged is left in place.
            return ContentProviderOperation
            .newDelete(EVENTS_URI)
            .withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
            .build();
        }
        
        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.provider.calendar";
        }
        
    };
    
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Constants
     * ---------------------------------------------------------------------------------------------------------------- */
    public static final int BUSY_STATUS_BUSY = 0;
    public static final int BUSY_STATUS_FREE = 1;
    public static final int BUSY_STATUS_TENTATIVE = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE = 3;
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Private helpers
     * ---------------------------------------------------------------------------------------------------------------- */
    private static int availabilityDeviceToServer(int device) {
        // Device availability 1 means free; every other device value maps to busy.
        return device == 1 ? BUSY_STATUS_FREE : BUSY_STATUS_BUSY;
    }
    
    
    private static int availabilityServerToDevice(int server) {
        // Only free maps to device value 1; busy, tentative and out of office all become 0.
        return server == BUSY_STATUS_FREE ? 1 : 0;
    }

}

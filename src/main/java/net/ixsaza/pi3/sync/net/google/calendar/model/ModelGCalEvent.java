/*
 * Two-way sync of events between a local calendar provider and the Google Calendar API. syncEvents
 * runs one pass in this order: it first collects changed and cancelled server events, then queues
 * inserts and deletes for local rows, applies server changes to the device, removes server-deleted
 * events locally, and finally pushes the remaining dirty local edits. deviceToServer and
 * serverToDevice translate between provider ContentValues and API Event objects, using small
 * helpers to map status, reminders, attendees and all-day dates. Engine indexes link server event
 * ids to server calendar ids, and server calendar ids to local calendar ids. Batch callbacks
 * append provider operations to a shared list, which applyChanges writes after the HTTP batch has
 * run.
 */
package net.ixsaza.pi3.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ixsaza.pi3.provider.calendar.CalendarProvider2;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Pairs one API event with the server calendar it is sent to and the local row it came from, so a
 * queued request and its callback can reach both.
 */
public class ModelGCalEvent {

    /**
     * Attendee response-status strings used by the API; attendeeStatusServerToDevice and
     * attendeeStatusDeviceToServer map them to and from provider integers.
     */
    private static final String ATTENDEE_STATUS_INVITED = "needsAction";
    private static final String ATTENDEE_STATUS_ACCEPTED = "accepted";
    private static final String ATTENDEE_STATUS_TENTATIVE = "tentative";
    private static final String ATTENDEE_STATUS_DECLINED = "declined";

    /**
     * Event status strings on the API side. statusServerToDevice maps cancelled to 2, tentative to
     * 0 and anything else to 1.
     */
    public static final String STATUS_CONFIRMED = "confirmed";
    public static final String STATUS_TENTATIVE = "tentative";
    public static final String STATUS_DELETED = "cancelled";

    /**
     * Columns read by the event queries. Below API 14 the end-timezone column is replaced by a
     * second eventTimezone, so the array keeps the same length; deviceToServer likewise uses the
     * start zone for the end on those levels.
     */
    public static final String[] PROJECTION_EVENT = new String[]{
        "_id",
        "_sync_id",
        "calendar_id",
        "title", "eventLocation",
        "dtstart", "dtend", "duration", "allDay", "rrule", "eventTimezone",
        Utils.isAPI(14) ? "eventEndTimezone" : "eventTimezone",
        "original_sync_id", "originalInstanceTime", "originalAllDay",
        "eventStatus",
        "availability",
        "description",
        "accessLevel",
        "dirty"
    };

    /**
     * Reminder method strings; popup is the fallback in both directions of the reminder mapping.
     */
    public static final String METHOD_EMAIL = "email";
    public static final String METHOD_POPUP = "popup";
    public static final String METHOD_SMS = "sms";

    /**
     * Server-side event; its id is empty for a local event that has not yet been inserted on the
     * server.
     */
    public com.google.api.services.calendar.model.Event mEvent;
    /**
     * Provider _id of the local event row, used by the callbacks to address that row.
     */
    public long mLocalId;
    /**
     * Server calendar id the request targets, looked up from the local calendar id.
     */
    public String mCalendarId;

    public ModelGCalEvent(com.google.api.services.calendar.model.Event event, String calendarId, long localId) {
        mEvent = event;
        mCalendarId = calendarId;
        mLocalId = localId;
    }

    /**
     * Each call returns a new builder, so a caller can append a row id without affecting other
     * callers. The account and caller_is_syncadapter parameters mark reads and writes as coming
     * from the sync adapter for this account type.
     */
    static Uri.Builder getContentUri() {
        Uri.Builder builder = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("account_name", "Google Calendar");
        builder.appendQueryParameter("account_type", "net.ixsaza.gcal");
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        return builder;
    }

    /**
     * Reminders counterpart of getContentUri, with the same account and sync-adapter parameters.
     */
    static Uri.Builder getRemindersUri() {
        Uri.Builder builder = PIOwnCalendarContract.Reminders.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("account_name", "Google Calendar");
        builder.appendQueryParameter("account_type", "net.ixsaza.gcal");
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        return builder;
    }

    static Uri.Builder getAttendeesUri() {
        Uri.Builder builder = PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("account_name", "Google Calendar");
        builder.appendQueryParameter("account_type", "net.ixsaza.gcal");
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        return builder;
    }

    /**
     * Builds the API event for one local entity, or returns null when its local calendar has no
     * server calendar in engine.mCalendarIndex. _id, dtstart and allDay are unboxed directly, so
     * they must be present. Reminders and attendees are read from the entity's sub-values. The
     * result keeps the local id so that callbacks can update the row.
     */
    public static ModelGCalEvent deviceToServer(GCalSyncEngine engine, ParcelableEntity local) {

        ContentValues event = local.getEntityValues();

        long id = event.getAsLong("_id");

        com.google.api.services.calendar.model.Event google = new com.google.api.services.calendar.model.Event();
        String syncId = event.getAsString("_sync_id");
        // A row created on the device has no sync id yet; leaving the id unset lets the server
        // assign one on insert.
        if(!TextUtils.isEmpty(syncId)) {
            google.setId(syncId);
        }
        google.setSummary(event.getAsString("title"));
        google.setLocation(event.getAsString("eventLocation"));
        boolean allDay = event.getAsInteger("allDay") == 1;

        long startMillis = event.getAsLong("dtstart");
        long endMillis = 0L;

        // With no end time, the end is worked out from the duration column. With neither an end
        // nor a duration, a 30-minute event is assumed: 30 * 60 * 1000 = 1,800,000 ms after the
        // start.
        if(event.get("dtend") == null || event.getAsLong("dtend") == 0L) {
            String duration = event.getAsString("duration");
            if(!TextUtils.isEmpty(duration)) {
                UtilsRRule.Duration dur = new UtilsRRule.Duration();
                dur.parse(duration);
                if(allDay) {
                    // All-day durations are sent one day shorter
                    dur.days--;
                }
                endMillis = startMillis + dur.getMillis();
            } else {
                endMillis = startMillis + 30 * 60 * 1000;
            }
        } else {
            endMillis = event.getAsLong("dtend");
        }

        // All-day events use UTC at both ends. Timed events take the end zone from
        // eventEndTimezone on API 14 and later, and fall back to the start zone when that value is
        // empty.
        String tz1 = allDay ? "UTC" : event.getAsString("eventTimezone");
        String tz2 = allDay ? "UTC" : (Utils.isAPI(14) ? event.getAsString("eventEndTimezone") : tz1);
        if(TextUtils.isEmpty(tz2)) tz2 = tz1;

        EventDateTime start = new EventDateTime();
        EventDateTime end = new EventDateTime();

        // All-day events are sent as date-only values, and timed events as an instant plus a zone.
        if(allDay) {
            start.setDate(allDayDeviceToServer(startMillis));
            end.setDate(allDayDeviceToServer(endMillis));
        } else {
            start.setDateTime(new DateTime(startMillis));
            start.setTimeZone(tz1);
            end.setDateTime(new DateTime(endMillis));
            end.setTimeZone(tz2);
        }

        google.setStart(start);
        google.setEnd(end);

        // Recurrence rules
        String rrule = event.getAsString("rrule");
        if(!TextUtils.isEmpty(rrule)) {
            List<String> recurrence = new ArrayList<String>();
            // A single rule is sent, converted from the provider format by UtilsRRule.
            recurrence.add(UtilsRRule.stringToRRuleString(rrule));
            google.setRecurrence(recurrence);
        }

        // Status
        if(event.get("eventStatus") != null) {
            google.setStatus(ModelGCalEvent.statusDeviceToServer(event.getAsInteger("eventStatus")));
        }

        // Recurring event instances
        String origin = event.getAsString("original_sync_id");
        // Set on every event, with null or empty when there is no original_sync_id. When it is
        // set, originalInstanceTime and originalAllDay are unboxed and must be present.
        google.setRecurringEventId(origin);
        if(!TextUtils.isEmpty(origin)) {
            long originalTime = event.getAsLong("originalInstanceTime");
            boolean originalAllDay = event.getAsInteger("originalAllDay") == 1;
            EventDateTime originalDate = new EventDateTime();
            if(originalAllDay) {
                originalDate.setDate(new DateTime(originalTime));
            } else {
                originalDate.setDateTime(new DateTime(originalTime));
            }
            google.setOriginalStartTime(originalDate);
        }

        // Description
        google.setDescription(event.getAsString("description"));
        // An empty description is sent as null rather than as an empty string.
        if(TextUtils.isEmpty(google.getDescription())) google.setDescription(null);

        // Calendar
        long localCal = event.getAsLong("calendar_id");
        // An event whose local calendar has no server counterpart is dropped by returning null;
        // callers skip it and continue with the next event.
        if(!engine.mCalendarIndex.containsValue(localCal)) {
            Log.e("PIA3", "Cannot find calendar with ID " + localCal + " on server");
            return null;
        }
        String serverCal = engine.mCalendarIndex.getKeyByValue(localCal);

        // Reminders
        ArrayList<ContentValues> reminders = local.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI);
        // When the row has reminders, server defaults are turned off so that these reminders
        // replace them. With no reminders, the reminders field is left unset.
        if(reminders.size() != 0) {
            com.google.api.services.calendar.model.Event.Reminders compiledReminders = new com.google.api.services.calendar.model.Event.Reminders();
            compiledReminders.setUseDefault(false);
            List<EventReminder> all = new ArrayList<EventReminder>();
            for(ContentValues c : reminders) {
                EventReminder r = new EventReminder();
                r.setMethod(reminderMethodDeviceToServer(c.getAsInteger("method")));
                r.setMinutes(c.getAsInteger("minutes"));
                all.add(r);
            }
            compiledReminders.setOverrides(all);
            google.setReminders(compiledReminders);
        }

        // Attendees
        ArrayList<ContentValues> attendees = local.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI);
        if(attendees.size() != 0) {
            List<EventAttendee> allAttendees = new ArrayList<EventAttendee>();
            for(ContentValues c : attendees) {
                EventAttendee a = new EventAttendee();
                a.setDisplayName(c.getAsString("attendeeName"));
                a.setEmail(c.getAsString("attendeeEmail"));
                // Unknown status integers map to null, which leaves the response status unset.
                // Only attendeeType 2 becomes optional.
                a.setResponseStatus(attendeeStatusDeviceToServer(c.getAsInteger("attendeeStatus")));
                a.setOptional(attendeeTypeDeviceToServer(c.getAsInteger("attendeeType")));
                allAttendees.add(a);
            }
            google.setAttendees(allAttendees);
        }

        return new ModelGCalEvent(google, serverCal, id);

    }

    /**
     * Builds a provider entity from a server event, with reminders and attendees as sub-values.
     * Returns null if CalendarProvider2.validateRecurrenceRule rejects the time fields or if the
     * event's calendar cannot be resolved through the engine indexes. The row is marked clean
     * (dirty 0) and carries the server id as _sync_id.
     */
    public static ParcelableEntity serverToDevice(GCalSyncEngine engine, com.google.api.services.calendar.model.Event google, long id) {

        ContentValues event = new ContentValues();

        event.put("title", google.getSummary());
        event.put("eventLocation", google.getLocation());

        String rrule = null;
        List<String> rruleStrings = google.getRecurrence();
        // Only the first line starting with RRULE: is converted; other recurrence lines are
        // ignored.
        if(rruleStrings != null && rruleStrings.size() != 0) {
            for(String rString : rruleStrings) {
                if(rString.startsWith("RRULE:")) {
                    rrule = UtilsRRule.rruleStringToString(rString);
                    break;
                }
            }
        }

        EventDateTime start = google.getStart();
        EventDateTime end = google.getEnd();
        // A start with a date part marks an all-day event; both start and end must be non-null.
        boolean allDay = start.getDate() != null;

        long startMillis = 0L;
        long endMillis = 0L;

        // All-day dates become millis through allDayServerToDevice and are stored with UTC zones,
        // which is what deviceToServer assumes when it sends them back.
        if(allDay) {
            startMillis = allDayServerToDevice(start.getDate());
            endMillis = allDayServerToDevice(end.getDate());

            Log.i("PIA3", "All-day event from " + start.getDate().toStringRfc3339() + " to " + end.getDate().toStringRfc3339());
            Log.i("PIA3", "Converted to " + startMillis + " to " + endMillis);
            if(!TextUtils.isEmpty(rrule)) {
                Log.i("PIA3", "This event was recurring");
            }

            event.put("eventTimezone", "UTC");
            if(Utils.isAPI(14)) {
                event.put("eventEndTimezone", "UTC");
            }
        } else {
            startMillis = start.getDateTime().getValue();
            endMillis = end.getDateTime().getValue();

            event.put("eventTimezone", start.getTimeZone());
            if(Utils.isAPI(14)) {
                event.put("eventEndTimezone", end.getTimeZone());
            }
        }

        event.put("dtstart", startMillis);
        // A non-recurring event stores dtend, and a recurring one stores a duration from
        // UtilsRRule.getDuration. The other column of the pair is set to null so that an update
        // does not keep a stale value from an earlier version of the row.
        if(TextUtils.isEmpty(rrule)) {
            event.put("dtend", endMillis);
            event.putNull("duration");
        } else {
            event.putNull("dtend");
            event.put("duration", UtilsRRule.getDuration(startMillis, endMillis, allDay));
        }
        event.put("allDay", allDay ? 1 : 0);
        event.put("rrule", rrule);

        // Checked once the time and recurrence fields are filled in; a rejected event is dropped
        // by returning null.
        if(!CalendarProvider2.validateRecurrenceRule(event)) {
            return null;
        }

        if(google.getStatus() != null) {
            event.put("eventStatus", ModelGCalEvent.statusServerToDevice(google.getStatus()));
        }

        // An instance of a recurring event records its parent's server id and original start, and
        // a date-only original start sets originalAllDay. Otherwise original_sync_id is set to
        // null so that an update removes any old parent link.
        if(!TextUtils.isEmpty(google.getRecurringEventId())) {
            event.put("original_sync_id", google.getRecurringEventId());
            EventDateTime originalDate = google.getOriginalStartTime();
            long originalTime = 0;
            boolean originalAllDay = false;
            if(originalDate.getDate() == null) {
                originalAllDay = false;
                originalTime = originalDate.getDateTime().getValue();
            } else {
                originalAllDay = true;
                originalTime = originalDate.getDate().getValue();
            }
            event.put("originalAllDay", originalAllDay ? 1 : 0);
            event.put("originalInstanceTime", originalTime);
        } else {
            event.putNull("original_sync_id");
        }

        event.put("description", google.getDescription());

        String calendar;
        // The server calendar comes from the index filled while listing server events, and is then
        // turned into a local calendar id. An event missing from either index is skipped.
        if(engine.mEventCalendarIndex.containsKey(google.getId())) {
            calendar = engine.mEventCalendarIndex.get(google.getId());
            if(engine.mCalendarIndex.containsKey(calendar)) {
                event.put("calendar_id", engine.mCalendarIndex.get(calendar));
            } else {
                Log.e("PIA3", "Cannot find calendar with ID " + calendar + " on server");
                return null;
            }
        } else {
            Log.e("PIA3", "Cannot find calendar for event with ID " + google.getId() + " on server");
            return null;
        }

        event.put("dirty", 0);
        event.put("_sync_id", google.getId());

        ParcelableEntity entity = new ParcelableEntity(event);

        // Reminders
        Event.Reminders reminders = google.getReminders();
        if(reminders != null) {
            List<EventReminder> a = reminders.getOverrides();
            // If the event has no overrides or asks for defaults, the server calendar's default
            // reminders from engine.mCalendarRemindersIndex are used instead. A null reminders
            // object adds no reminder rows.
            if(a == null || reminders.getUseDefault()) {
                a = engine.mCalendarRemindersIndex.get(calendar);
            }
            if(a != null) {
                for(EventReminder g : a) {
                    ContentValues c = new ContentValues();
                    c.put("minutes", g.getMinutes());
                    c.put("method", reminderMethodServerToDevice(g.getMethod()));
                    entity.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, c);
                }
            }
        }

        // Attendees
        List<EventAttendee> attendees = google.getAttendees();
        if(attendees != null) {
            for(EventAttendee a : attendees) {
                ContentValues c = new ContentValues();
                c.put("attendeeName", a.getDisplayName());
                c.put("attendeeEmail", a.getEmail());
                // If the mapping throws, attendeeStatus is left out of the row but the attendee is
                // still kept.
                try {
                    c.put("attendeeStatus", attendeeStatusServerToDevice(a.getResponseStatus()));
                } catch(Exception e) {
                    
                }
                // The server leaves out "optional" for a required attendee, so a null counts as
                // false.
                try {
                    c.put("attendeeType", attendeeTypeServerToDevice(Boolean.TRUE.equals(a.getOptional())));
                } catch(Exception e) {
                    
                }
                entity.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, c);
            }
        }

        return entity;

    }

    /**
     * Runs one sync pass for the account. Server changes are fetched before anything is written,
     * which fills the engine's event-to-calendar index used by later lookups. Queued work is
     * flushed whenever the target calendar changes. On a first sync (mLastServerChange 0),
     * deletions are not propagated in either direction. Edits to events already on the server are
     * sent last, after the server changes have been applied.
     */
    public static void syncEvents(GCalSyncEngine engine) throws IOException {

        ContentResolver resolver = engine.mCtx.getContentResolver();
        // A zero last-change time switches the fetch to a full year-by-year listing and skips both
        // deletion steps.
        boolean firstSync = engine.mAccount.mLastServerChange == 0L;

        // Part 1: Get recently changed events from the server

        ArrayList<Event> mCalendarRead = new ArrayList<Event>();
        ArrayList<Event> mCalendarReadDeleted = new ArrayList<Event>();
        getEventsModifiedDeletedAfter(engine, engine.mAccount.mLastServerChange, mCalendarRead, mCalendarReadDeleted);
        Log.i("PIA3", "GCal: Modified events on server: " + mCalendarRead.size());
        Log.i("PIA3", "GCal: Deleted events on server: " + mCalendarReadDeleted.size());

        // Part 2: Push new and deleted local events to the server

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The callbacks write into operations. applyChanges runs the HTTP batch first so that the
        // callbacks can add their provider updates to this list, and then applies the list.
        BatchRequest batch1 = engine.mClient.batch();
        int calWritten = 0;
        // Server calendar id of the last queued request; a different calendar triggers a flush
        // before the next request is queued. Example: inserts for calendars A, A, B put two
        // requests in one batch and flush before the request for B.
        String lastEventSent = null;

        ArrayList<ParcelableEntity> mCalendarWrite = getModifiedEvents(resolver);
        for(ParcelableEntity e : mCalendarWrite) {
            // Only rows without a sync id are inserted here; dirty rows already on the server are
            // handled by the update steps further down.
            if(TextUtils.isEmpty(e.getEntityValues().getAsString("_sync_id"))) {
                ModelGCalEvent model = deviceToServer(engine, e);
                if(model == null) continue;
                if(lastEventSent != null && model.mCalendarId != null && !model.mCalendarId.equals(lastEventSent)) {
                    // After the flush, a new batch is started and the applied operations are
                    // cleared so they are not applied a second time.
                    applyChanges(resolver, batch1, operations);
                    operations.clear();
                    batch1 = engine.mClient.batch();
                }
                lastEventSent = model.mCalendarId;
                engine.mClient.events().insert(model.mCalendarId, model.mEvent).queue(batch1, new InsertCallback(model.mLocalId, model.mCalendarId, operations));
                calWritten++;
            }
        }
        Log.i("PIA3", "GCal: Pushed to server: " + calWritten);

        if(!firstSync) {
            int deleted = 0;
            mCalendarWrite = getDeletedEvents(resolver);
            for(ParcelableEntity e : mCalendarWrite) {
                ContentValues values = e.getEntityValues();
                String server_id = values.getAsString("_sync_id");
                long localCalId = values.getAsLong("calendar_id");
                // A row without a server id, or whose calendar has no server counterpart, cannot
                // be deleted remotely; it is skipped and stays flagged deleted on the device.
                if(TextUtils.isEmpty(server_id)) continue;
                if(!engine.mCalendarIndex.containsValue(localCalId)) continue;
                String cal = engine.mCalendarIndex.getKeyByValue(localCalId);
                if(lastEventSent != null && cal != null && !cal.equals(lastEventSent)) {
                    applyChanges(resolver, batch1, operations);
                    operations.clear();
                    batch1 = engine.mClient.batch();
                }
                // The local row is removed only after the server confirms the delete, through
                // DeleteCallback.
                engine.mClient.events().delete(cal, server_id).queue(batch1, new DeleteCallback(server_id, operations, localCalId));
                deleted++;
                lastEventSent = cal;
            }
            Log.i("PIA3", "GCal: Deleted on server: " + deleted);
        }

        int created = 0;
        int updated = 0;
        // Set at the first recurring instance, so the flush before instances happens just once.
        // getEventsModifiedDeletedAfter sorts instances after other events, so the changes queued
        // for non-instance events are applied before any instance is handled.
        boolean keepNextBatchSeparate = false;

        for(Event server : mCalendarRead) {

            String serverCal = null;
            if(engine.mEventCalendarIndex.containsKey(server.getId()))
                serverCal = engine.mEventCalendarIndex.get(server.getId());

            // Flushes when the calendar differs from the previous event's calendar, or once before
            // the first recurring instance.
            if((lastEventSent != null && serverCal != null && !serverCal.equals(lastEventSent)) || 
               (!keepNextBatchSeparate && !TextUtils.isEmpty(server.getRecurringEventId()))) {
                if(!keepNextBatchSeparate && !TextUtils.isEmpty(server.getRecurringEventId())) {
                    keepNextBatchSeparate = true;
                }
                applyChanges(resolver, batch1, operations);
                operations.clear();
                batch1 = engine.mClient.batch();
            }

            long localId = 0L;

            // Finds the local copy by server id, limited to synced calendars of this account type.
            Cursor cursor = resolver.query(
                    getContentUri().build(), PROJECTION_EVENT,
                    "_sync_id=? AND calendar_id IN (SELECT _id FROM Calendars" +
                            " WHERE account_type=? AND _sync_id IS NOT NULL)",
                    new String[]{server.getId(), "net.ixsaza.gcal"}, null);
            if(cursor != null) {
                ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
                if(i.hasNext()) {
                    ParcelableEntity e = i.next();
                    ContentValues eventFromDevice = e.getEntityValues();
                    localId = eventFromDevice.getAsLong("_id");
                    boolean dirty = eventFromDevice.getAsInteger("dirty") != 0;
                    // A dirty local copy takes priority: its local state is queued as a server
                    // update and the server version is not applied. UpdateCallback clears dirty on
                    // success.
                    if(dirty) {
                        // Local changes are pending; push them to the server
                        ModelGCalEvent toServer = deviceToServer(engine, e);
                        if(toServer != null) {
                            engine.mClient.events().update(toServer.mCalendarId, toServer.mEvent.getId(), toServer.mEvent).queue(batch1, new UpdateCallback(toServer.mLocalId, operations));
                        }
                    } else {
                        // The local row is overwritten with the server version. Its reminders and
                        // attendees are deleted and re-added from the server lists, so entries
                        // removed on the server do not remain.
                        ParcelableEntity deviceToServer = serverToDevice(engine, server, localId);
                        if(deviceToServer != null) {
                            operations.add(ContentProviderOperation
                                .newUpdate(getContentUri().appendPath(localId + "").build())
                                .withValues(deviceToServer.getEntityValues()).build());
                            operations.add(ContentProviderOperation
                                .newDelete(getRemindersUri().build())
                                .withSelection("event_id=" + localId, null).build());
                            for(ContentValues reminder : deviceToServer.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
                                reminder.put("event_id", localId);
                                operations.add(ContentProviderOperation.newInsert(getRemindersUri().build()).withValues(reminder).build());
                            }
                            operations.add(ContentProviderOperation
                                .newDelete(getAttendeesUri().build())
                                .withSelection("event_id=" + localId, null).build());
                            for(ContentValues attendee : deviceToServer.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
                                attendee.put("event_id", localId);
                                operations.add(ContentProviderOperation.newInsert(getAttendeesUri().build()).withValues(attendee).build());
                            }
                            updated++;
                        }
                    }
                }
                i.close();
                // No local copy exists. The event is inserted straight away instead of being
                // batched, because the new row id (the last segment of the returned Uri) is needed
                // as event_id for its reminders and attendees, which are batched.
                if(localId == 0L) {
                    ParcelableEntity deviceToServer = serverToDevice(engine, server, localId);
                    if(deviceToServer != null) {
                        Uri result = resolver.insert(getContentUri().build(), deviceToServer.getEntityValues());
                        if(result != null) {
                            String eventId = result.getLastPathSegment();

                            for(ContentValues reminder : deviceToServer.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
                                reminder.put("event_id", eventId);
                                operations.add(ContentProviderOperation.newInsert(getRemindersUri().build()).withValues(reminder).build());
                            }
                            for(ContentValues attendee : deviceToServer.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
                                attendee.put("event_id", eventId);
                                operations.add(ContentProviderOperation.newInsert(getAttendeesUri().build()).withValues(attendee).build());
                            }
                        }
                        created++;
                    }
                }
            }

            // Kept even when null. A null value means the next event does not trigger a
            // calendar-change flush.
            lastEventSent = serverCal;

        }

        Log.i("PIA3", "GCal: Updated on device: " + updated);
        Log.i("PIA3", "GCal: Created on device: " + created);

        // Server-cancelled events are removed locally by sync id within the matching local
        // calendar; events whose calendar cannot be resolved are left in place.
        if(!firstSync) {
            int deleted = 0;
            for(Event server : mCalendarReadDeleted) {
                Uri uri = getContentUri().build();
                if(engine.mEventCalendarIndex.containsKey(server.getId())) {
                    String cal = engine.mEventCalendarIndex.get(server.getId());
                    if(engine.mCalendarIndex.containsKey(cal)) {
                        operations.add(
                            ContentProviderOperation.newDelete(uri)
                                .withSelection("_sync_id=? AND calendar_id=" + engine.mCalendarIndex.get(cal),
                                    new String[]{server.getId()})
                                .build()
                        );
                        deleted++;
                    }
                }
            }
            Log.i("PIA3", "GCal: Deleted on device: " + deleted);
        }

        // Writes everything still queued from the earlier steps before the dirty rows are read
        // again.
        applyChanges(resolver, batch1, operations);
        operations.clear();

        BatchRequest batch2 = engine.mClient.batch();

        // Re-reading after the apply finds edits to events that already exist on the server. Rows
        // cleared by earlier callbacks are no longer dirty, and rows still without a server id are
        // skipped below until a later insert succeeds.
        mCalendarWrite = getModifiedEvents(resolver);
        if(mCalendarWrite.size() == 0) return;

        for(ParcelableEntity local : mCalendarWrite) {
            ModelGCalEvent model = deviceToServer(engine, local);
            if(model == null || TextUtils.isEmpty(model.mEvent.getId())) continue;
            try {
                // The server copy is fetched synchronously so that its sequence number can be
                // reused in the update. A failed fetch is printed, and the event stays dirty for a
                // later sync.
                com.google.api.services.calendar.model.Event old = engine.mClient.events().get(model.mCalendarId, model.mEvent.getId()).execute();
                model.mEvent.setSequence(old.getSequence());
                engine.mClient.events().update(model.mCalendarId, model.mEvent.getId(), model.mEvent).queue(batch2, new UpdateCallback(model.mLocalId, operations));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        applyChanges(resolver, batch2, operations);
        Log.i("PIA3", "GCal: Updated on server: " + batch2.size());

    }

    /**
     * Lists local events with dirty = 1 and deleted = 0 in synced calendars of this account type,
     * as entities read with the given resolver.
     */
    public static ArrayList<ParcelableEntity> getModifiedEvents(ContentResolver resolver) {
        ArrayList<ParcelableEntity> result = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(
                getContentUri().build(), PROJECTION_EVENT,
                "dirty = 1 AND deleted = 0 AND calendar_id" +
                    " IN (SELECT _id FROM Calendars" +
                    " WHERE account_type=? AND _sync_id IS NOT NULL)",
                new String[]{"net.ixsaza.gcal"}, null);

        if(cursor != null) {
            ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
            while(i.hasNext()) result.add(i.next());
            i.close();
        }
        return result;
    }

    /**
     * Lists locally deleted events that still have a server id, in synced calendars of this
     * account type.
     */
    public static ArrayList<ParcelableEntity> getDeletedEvents(ContentResolver resolver) {
        ArrayList<ParcelableEntity> result = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(
                getContentUri().build(), PROJECTION_EVENT,
                "deleted = 1 AND _sync_id IS NOT NULL AND calendar_id" +
                    " IN (SELECT _id FROM Calendars" +
                    " WHERE account_type=? AND _sync_id IS NOT NULL)",
                new String[]{"net.ixsaza.gcal"}, null);

        if(cursor != null) {
            ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, null);
            while(i.hasNext()) result.add(i.next());
            i.close();
        }
        return result;
    }

    /**
     * Splits listed server events into changed and deleted for the calendars in engine.mCalendars,
     * and records each collected event's calendar in engine.mEventCalendarIndex. With time 0 it
     * walks one-year windows from 1920 to ten years past the current year and leaves out deleted
     * entries. Otherwise it makes one unbounded pass for events updated since time, including
     * deleted ones. Untitled events and events already in the index are skipped.
     */
    public static void getEventsModifiedDeletedAfter(GCalSyncEngine engine, long time, ArrayList<Event> changed, ArrayList<Event> deleted) throws IOException {
        
        // An offset of zero minutes renders the bound in UTC.
        DateTime timeFrom = new DateTime(time, 0);

        java.util.Calendar oldest = null;
        java.util.Calendar current = null;
        int newest = 0;
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Last year fetched on a full sync. If the current year is Y, the final window runs from
        // the start of Y+10 to the start of Y+11.
        newest = now.get(java.util.Calendar.YEAR) + 10;

        if(time == 0L) {
            oldest = java.util.Calendar.getInstance();
            oldest.set(1920, 0, 1, 0, 0, 0);
            current = oldest;
        }

        // Trace: current starts at 1920, and each pass uses the window from the start of that year
        // to the start of the next, then moves current on. After the window beginning in Y+10,
        // current is Y+11, which fails the loop test. When time is non-zero, current stays null
        // and the loop body runs once.
        do {

            long currentViewMin = Long.MIN_VALUE;
            long currentViewMax = Long.MAX_VALUE;
            if(time == 0L) {
                currentViewMin = current.getTimeInMillis();
                int year = current.get(java.util.Calendar.YEAR);
                Log.i("PIA3", "Syncing year: " + year);
                current.set(java.util.Calendar.YEAR, year + 1);
                currentViewMax = current.getTimeInMillis();
            }

            for(CalendarListEntry calendarEntry : engine.mCalendars) {
                Events events = null;
                do {
                    com.google.api.services.calendar.Calendar.Events.List eventsList = engine.mClient.events().list(calendarEntry.getId());
                    // Pages of up to 1000 items are followed through nextPageToken until no token
                    // is returned.
                    eventsList.setMaxResults(1000);
                    if(events != null) eventsList.setPageToken(events.getNextPageToken());
                    if(time != 0L) eventsList.setUpdatedMin(timeFrom);
                    if(currentViewMin != Long.MIN_VALUE) eventsList.setTimeMin(new DateTime(currentViewMin, 0));
                    if(currentViewMax != Long.MAX_VALUE) eventsList.setTimeMax(new DateTime(currentViewMax, 0));
                    // Deleted events are requested only on incremental runs, so a first sync does
                    // not import cancelled entries.
                    eventsList.setShowDeleted(time > 0L);

                    try {
                        events = eventsList.execute();
                    } catch(Exception e) {
                        // A failed request jumps straight to the loop test. events is set to null,
                        // so that calendar is dropped for this window.
                        events = null;
                        continue;
                    }

                    if(events == null) break;

                    try {

                        if(events.getItems() != null) {

                            for(com.google.api.services.calendar.model.Event event : events.getItems()) {

                                // Events without a title are skipped
                                if(!TextUtils.isEmpty(event.getSummary())) {

                                    // An event already seen in an earlier window or calendar keeps
                                    // its first listing, so an event that overlaps two year
                                    // windows is added once.
                                    if(engine.mEventCalendarIndex.containsKey(event.getId())) {
                                        // Already collected
                                        continue;
                                    }

                                    // A cancelled recurring instance goes to changed and is stored
                                    // locally with the cancelled status through
                                    // statusServerToDevice. Only cancelled events without a parent
                                    // count as deletions.
                                    if("cancelled".equals(event.getStatus()) && event.getRecurringEventId() == null) {
                                        deleted.add(event);
                                    } else {
                                        changed.add(event);
                                    }

                                    engine.mEventCalendarIndex.put(event.getId(), calendarEntry.getId());

                                }
                            }
                        }

                    } catch(Exception e) {
                        
                    }

                } while(events != null && events.getNextPageToken() != null);
            }
        } while(current != null && current.get(java.util.Calendar.YEAR) <= newest);

        // Events that are not recurring instances come first
        Collections.sort(changed, new Comparator<Event>() {
            // Collections.sort is stable, so events keep their listing order within each group
            // while non-instances move ahead of instances.
            @Override
            public int compare(Event lhs, Event rhs) {
                if(lhs.getRecurringEventId() == null && rhs.getRecurringEventId() == null) {
                    return 0;
                } else if(lhs.getRecurringEventId() == null && rhs.getRecurringEventId() != null) {
                    return -1;
                } else if(lhs.getRecurringEventId() != null && rhs.getRecurringEventId() == null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

    }

    /**
     * The HTTP batch runs before the provider batch because the batch callbacks append to
     * operations while it executes. A batch failure throws IOException to the caller; a provider
     * failure is logged without being rethrown, so the sync continues.
     */
    public static void applyChanges(ContentResolver resolver,
        BatchRequest batch, ArrayList<ContentProviderOperation> operations) throws IOException {
        if(batch.size() != 0) batch.execute();
        if(operations.size() != 0) {
            try {
                resolver.applyBatch("net.ixsaza.informant.provider.calendar", operations);
            } catch(Exception e) {
                Log.e("PIA3", "Error while applying changes", e);
            }
        }
    }

    public static int statusServerToDevice(String status) {
        if(STATUS_DELETED.equals(status)) {
            return 2;
        } else if(STATUS_TENTATIVE.equals(status)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Inverse of statusServerToDevice; device values other than 0 and 2 are sent as confirmed.
     */
    public static String statusDeviceToServer(int status) {
        switch(status) {
            case 2: return STATUS_DELETED;
            case 0: return STATUS_TENTATIVE;
            default: return STATUS_CONFIRMED;
        }
    }

    /**
     * Email maps to 2, sms to 3, and popup, null or any other string to 1.
     * reminderMethodDeviceToServer reverses this, with popup as its default.
     */
    public static int reminderMethodServerToDevice(String method) {
        if(METHOD_EMAIL.equals(method)) {
            return 2;
        } else if(METHOD_SMS.equals(method)) {
            return 3;
        } else {
            return 1;
        }
    }

    public static String reminderMethodDeviceToServer(int method) {
        switch(method) {
            case 2: return METHOD_EMAIL;
            case 3: return METHOD_SMS;
            default: return METHOD_POPUP;
        }
    }

    /**
     * Reads year, month and day from fixed positions of the RFC 3339 text (indexes 0-3, 5-6 and
     * 8-9) and subtracts one from the month because Time months are zero-based. It then converts
     * that day to millis in GMT through a Julian day number via UtilsDate. If parsing fails, the
     * raw DateTime value is returned.
     */
    public static long allDayServerToDevice(DateTime server) {
        try {
            String rfc = server.toStringRfc3339();
            Time timeDevice = new Time();
            timeDevice.year = Integer.parseInt(rfc.substring(0, 4));
            timeDevice.month = Integer.parseInt(rfc.substring(5, 7)) - 1;
            timeDevice.monthDay = Integer.parseInt(rfc.substring(8, 10));
            long jdServer = UtilsDate.getJulianDay(timeDevice.normalize(true));
            long msServer = UtilsDate.julianDayToDate(jdServer, "GMT");
            return msServer;
        } catch(Exception e) {
            return server.getValue();
        }
    }

    /**
     * Formats the UTC calendar day of the millis as a date-only yyyy-MM-dd value. Time months are
     * zero-based, hence month + 1: a month field of 0 with monthDay 7 gives "-01-07".
     */
    public static DateTime allDayDeviceToServer(long device) {
        Time time = new Time("UTC");
        time.set(device);
        return new DateTime(String.format("%04d-%02d-%02d", time.year, time.month + 1, time.monthDay));
    }

    /**
     * Null and unrecognised strings map to 0; needsAction maps to 3, declined to 2, tentative to 4
     * and accepted to 1.
     */
    public static int attendeeStatusServerToDevice(String status) {
        if(status == null) return 0;
        if(status.equals(ATTENDEE_STATUS_INVITED)) {
            return 3;
        } else if(status.equals(ATTENDEE_STATUS_DECLINED)) {
            return 2;
        } else if(status.equals(ATTENDEE_STATUS_TENTATIVE)) {
            return 4;
        } else if(status.equals(ATTENDEE_STATUS_ACCEPTED)) {
            return 1;
        } else return 0;
    }

    /**
     * Reverses attendeeStatusServerToDevice; 0 and other unmapped values give null.
     */
    public static String attendeeStatusDeviceToServer(int status) {
        switch(status) {
            case 3: return ATTENDEE_STATUS_INVITED;
            case 2: return ATTENDEE_STATUS_DECLINED;
            case 4: return ATTENDEE_STATUS_TENTATIVE;
            case 1: return ATTENDEE_STATUS_ACCEPTED;
            default: return null;
        }
    }

    /**
     * Optional attendees become type 2 and required ones become 1; attendeeTypeDeviceToServer
     * treats only 2 as optional.
     */
    public static int attendeeTypeServerToDevice(boolean optional) {
        return optional ? 2 : 1;
    }

    public static boolean attendeeTypeDeviceToServer(int type) {
        return type == 2;
    }

    /*
     * Callback classes
     */

    static class UpdateCallback extends JsonBatchCallback<com.google.api.services.calendar.model.Event> {

        long mLocalId;
        ArrayList<ContentProviderOperation> mOperations;

        public UpdateCallback(long localId, ArrayList<ContentProviderOperation> operations) {
            mLocalId = localId;
            mOperations = operations;
        }

        /**
         * Clears the local row's dirty flag once the server accepts the update; the operation
         * takes effect when applyChanges applies the list.
         */
        @Override
        public void onSuccess(com.google.api.services.calendar.model.Event event, HttpHeaders responseHeaders) throws IOException {
            Uri uri = getContentUri().appendPath(Long.toString(mLocalId)).build();
            mOperations.add(ContentProviderOperation.newUpdate(uri)
                .withValue("dirty", 0).build());
        }
        /**
         * Only logs, so the row stays dirty and is sent again on a later sync.
         */
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            Log.w("PIA3", "Update callback");
            Log.w("PIA3", e.toString());
        }
    }

    static class InsertCallback extends JsonBatchCallback<com.google.api.services.calendar.model.Event> {

        long mLocalId;
        String mCalendarId;
        ArrayList<ContentProviderOperation> mOperations;

        public InsertCallback(long localId, String calendarId, ArrayList<ContentProviderOperation> operations) {
            mLocalId = localId;
            mCalendarId = calendarId;
            mOperations = operations;
        }

        @Override
        public void onSuccess(com.google.api.services.calendar.model.Event event, HttpHeaders responseHeaders) throws IOException {
            // Stores the server id as _sync_id and clears dirty, so the row is not inserted again
            // and later steps find it by sync id.
            Uri uri = getContentUri().appendPath(Long.toString(mLocalId)).build();
            mOperations.add(ContentProviderOperation.newUpdate(uri)
                .withValue("dirty", 0)
                .withValue("_sync_id", event.getId())
            .build());
        }
        /**
         * A failed insert leaves the row without a sync id, so the next sync tries the insert
         * again.
         */
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            Log.w("PIA3", "Insert callback");
            Log.w("PIA3", e.toString());
        }
    }

    static class DeleteCallback extends JsonBatchCallback<Void> {

        String mUid;
        ArrayList<ContentProviderOperation> mOperations;
        /**
         * Local calendar id, not the server one; it narrows the delete selection.
         */
        long mCalendarId;

        public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long calendarId) {
            mUid = uid;
            mOperations = operations;
            mCalendarId = calendarId;
        }

        @Override
        public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
            // Once the event is deleted on the server, the local row can be removed
            Uri uri = getContentUri().build();
            // The selection matches only rows in that local calendar that are still flagged
            // deleted.
            mOperations.add(ContentProviderOperation.newDelete(uri)
                .withSelection("_sync_id=? AND deleted=1 AND calendar_id=" + mCalendarId,
                        new String[]{mUid}).build());
        }
        /**
         * Only logs; the row stays flagged deleted and the server delete is tried again on the
         * next non-first sync.
         */
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            Log.w("PIA3", "Delete callback");
            Log.w("PIA3", e.toString());
        }
    }

}

/*
 * Robolectric tests of the calendar provider reached through PIOwnCalendarContract. They cover
 * event and reminder saving with app and sync-adapter deletes, saving an event read back as an
 * entity, instance expansion of weekly rules and of a cancelled exception, and recurrence-rule
 * checks. Each setUp pins UTC and inserts, as sync adapter for a test account, the calendar that
 * every inserted event uses. insertEvent makes a one-hour event at START, and instanceBegins reads
 * back the begin times of that event's instances in a range.
 */
package net.ixsaza.pi3.provider.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class CalendarProvider2Test {
	private static final long HOUR = 3600 * 1000L;
	private static final long WEEK = 7 * 24 * HOUR;
	/** Monday 2024-01-01 10:00 UTC */
	private static final long START = 1704103200000L;

	private ContentResolver mCr;
	/**
	 * Id of the calendar that setUp inserts.
	 */
	private long mCalendarId;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Context ctx = RuntimeEnvironment.getApplication();
		mCr = ctx.getContentResolver();
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Work");
		cal.put("calendar_color", 0xff0000ff);
		// The calendar is inserted with the sync-adapter flag and the account name and type as URI
		// query parameters.
		Uri uri = mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "test").build(), cal);
		mCalendarId = ContentUris.parseId(uri);
	}

	private long insertEvent(String title, String rrule, String syncId) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", mCalendarId);
		ev.put("title", title);
		ev.put("dtstart", START);
		ev.put("eventTimezone", "UTC");
		// A recurring event gets a duration instead of dtend; recurrenceRuleValidation shows that
		// a rule together with a dtend is rejected.
		if (rrule == null) {
			ev.put("dtend", START + HOUR);
		} else {
			ev.put("rrule", rrule);
			ev.put("duration", "P3600S");
		}
		if (syncId != null) ev.put("_sync_id", syncId);
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, ev));
	}

	/** Begin times of the event's instances in [begin, end]. */
	private ArrayList<Long> instanceBegins(long eventId, long begin, long end) {
		// The instances URI takes the range's begin and end in milliseconds as two path segments.
		Uri.Builder b = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(b, begin);
		ContentUris.appendId(b, end);
		Cursor c = mCr.query(b.build(), new String[] { "_id", "begin", "startDay", "startMinute", "title" },
				"visible=1 AND event_id=" + eventId, null, "begin");
		ArrayList<Long> begins = new ArrayList<Long>();
		while (c.moveToNext()) begins.add(c.getLong(1));
		c.close();
		return begins;
	}

	@Test
	public void eventWithReminderIsSavedReadChangedAndDeleted() throws Exception {
		long id = insertEvent("Meeting", null, "server-1");
		// Event ids are at least CalendarDatabaseHelper.MIN_ID.
		assertTrue(id >= CalendarDatabaseHelper.MIN_ID);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI)
				.withValue("event_id", id).withValue("minutes", 15).withValue("method", 1).build());
		// The reminder goes in through a batch, after which the event reads back with hasAlarm 1.
		mCr.applyBatch(PIOwnCalendarContract.AUTHORITY, ops);

		ParcelableEntity event = PICalendarContractUtils.getEvent(mCr, null, id);
		assertEquals("Meeting", event.getEntityValues().getAsString("title"));
		assertEquals(1, event.getEntityValues().getAsInteger("hasAlarm").intValue());
		// dirty is 1 because the app, not a sync adapter, inserted the event; calendar_color comes
		// from the calendar row.
		assertEquals(1, event.getEntityValues().getAsInteger("dirty").intValue());
		assertEquals(0xff0000ff, event.getEntityValues().getAsInteger("calendar_color").intValue());
		assertEquals(15, event.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI).get(0)
				.getAsInteger("minutes").intValue());

		ContentValues cv = new ContentValues();
		cv.put("title", "Board meeting");
		Uri eventUri = ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id);
		assertEquals(1, mCr.update(eventUri, cv, null, null));
		assertEquals("Board meeting", PICalendarContractUtils.getEvent(mCr, null, id).getEntityValues().getAsString("title"));

		// The app's delete of a synced event leaves a deleted, dirty row for the sync adapter
		assertEquals(1, mCr.delete(eventUri, null, null));
		ParcelableEntity deleted = PICalendarContractUtils.getEvent(mCr, null, id);
		assertEquals(1, deleted.getEntityValues().getAsInteger("deleted").intValue());
		// A deleted event yields no instances in a two-week window around START.
		assertTrue(instanceBegins(id, START - WEEK, START + WEEK).isEmpty());

		// The sync adapter's delete removes it
		mCr.delete(eventUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
		// After the sync adapter's delete, getEvent returns null and the event's reminder rows are
		// gone too.
		assertNull(PICalendarContractUtils.getEvent(mCr, null, id));
		Cursor c = mCr.query(PIOwnCalendarContract.Reminders.CONTENT_URI, null, "event_id=" + id, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void eventReadBackCanBeSavedAgainAndCopied() {
		long id = insertEvent("Lunch", null, "server-2");
		ParcelableEntity event = PICalendarContractUtils.getEvent(mCr, null, id);
		// the entity carries the calendar columns of the events view (calendar_color, displayColor, ...)
		assertEquals(1, mCr.update(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id),
				event.getEntityValues(), null, null));

		// The sync fields and _id are dropped, so that commit inserts a new event, with an id
		// different from the original.
		PICalendarContractUtils.removeSyncFields(event);
		event.getEntityValues().remove("_id");
		// commit is given two empty operation lists and returns the id of the saved event.
		long copyId = PICalendarContractUtils.commit(mCr, event, new ArrayList<ContentProviderOperation>(),
				new ArrayList<ContentProviderOperation>());
		assertTrue(copyId != id);
		assertEquals("Lunch", PICalendarContractUtils.getEvent(mCr, null, copyId).getEntityValues().getAsString("title"));
	}

	@Test
	public void weeklyEventGivesOneInstancePerWeekOfTheRange() {
		long id = insertEvent("Weekly", "FREQ=WEEKLY;BYDAY=MO", null);
		// January 2024 has five Mondays
		long monthBegin = START - 10 * HOUR;
		long monthEnd = monthBegin + 31 * 24 * HOUR - 1;
		ArrayList<Long> begins = instanceBegins(id, monthBegin, monthEnd);
		assertEquals(5, begins.size());
		// The i-th instance begins i weeks after START.
		for (int i = 0; i < begins.size(); i++) assertEquals(START + i * WEEK, begins.get(i).longValue());

		Uri.Builder b = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(b, monthBegin);
		ContentUris.appendId(b, monthEnd);
		Cursor c = mCr.query(b.build(), new String[] { "_id", "event_id", "startDay", "startMinute", "endMinute" },
				"event_id=" + id, null, "begin");
		assertTrue(c.moveToFirst());
		// For this event, the instance row's _id equals the event id.
		assertEquals(id, c.getLong(0));
		assertEquals(id, c.getLong(1));
		assertEquals(2460311, c.getInt(2)); // Julian day of 2024-01-01
		// startMinute 600 is 10:00 and endMinute 660 is 11:00, counted in minutes since midnight.
		assertEquals(600, c.getInt(3));
		assertEquals(660, c.getInt(4));
		c.close();
	}

	@Test
	public void cancelledExceptionRemovesOneOccurrence() {
		long id = insertEvent("Weekly", "FREQ=WEEKLY", "series-1");
		ParcelableEntity series = PICalendarContractUtils.getEvent(mCr, null, id);
		ContentValues exception = new ContentValues();
		// setupException builds, from the series values, an exception for the occurrence at START
		// + WEEK; inserting it is expected to cancel that occurrence.
		PICalendarContractUtils.setupException(series.getEntityValues(), exception, START + WEEK, START + WEEK + HOUR, true);
		mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, exception);

		// A window of three weeks minus 1 ms holds three weekly occurrences; with the middle one
		// cancelled, two remain.
		ArrayList<Long> begins = instanceBegins(id, START, START + 3 * WEEK - 1);
		assertEquals(2, begins.size());
		assertFalse(begins.contains(START + WEEK));
	}

	@Test
	public void recurrenceRuleValidation() {
		ContentValues ok = new ContentValues();
		ok.put("rrule", "FREQ=WEEKLY;BYDAY=MO");
		ok.put("duration", "P3600S");
		// A rule with a duration passes, while an unknown FREQ fails and so does a rule with a
		// dtend.
		assertTrue(CalendarProvider2.validateRecurrenceRule(ok));
		ContentValues bad = new ContentValues(ok);
		bad.put("rrule", "FREQ=SOMETIMES");
		assertFalse(CalendarProvider2.validateRecurrenceRule(bad));
		ContentValues withEnd = new ContentValues(ok);
		withEnd.put("dtend", START);
		assertFalse(CalendarProvider2.validateRecurrenceRule(withEnd));
	}
}

/*
 * Runs GCalSyncEngine against a local GoogleApiServer stub. Setup registers the user's Google
 * account and token in AccountManager and stores an account with no calendar ids. It also builds a
 * second Calendar client on the same token to play another client. The one test syncs calendars
 * and events down, changes both sides, and syncs again to check each direction, then renames a
 * calendar locally.
 */
package net.ixsaza.pi3.sync.net.google.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import stubs.google.GoogleApiServer;

/**
 * Syncing an existing Google Calendar account through the engine against the replacement server.
 */
@RunWith(PIRunner.class)
public class GCalSyncEngineTest {
	/**
	 * Also the id of the user's primary calendar, used to insert events and to find that
	 * calendar's local _sync_id.
	 */
	static final String USER = "ann@example.com";

	GoogleApiServer mServer;
	Context mCtx;
	ContentResolver mCr;
	SyncAccount mAccount;
	Calendar mOther;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mServer = GoogleApiServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(GCalSyncEngine.PREF_ROOT_URL, mServer.getUrl()).commit();
		final String token = mServer.addUser(USER);
		Account account = new Account(USER, "com.google");
		shadowOf(AccountManager.get(mCtx)).addAccount(account);
		// The auth token is stored under the calendar scope string so the engine can fetch it for
		// this account.
		AccountManager.get(mCtx).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/calendar", token);
		// an account as GCalAuth made it
		mAccount = new SyncAccount(5, 0, 0);
		mAccount.mUsername = USER;
		SyncPrefs.getInstance(mCtx).addAccount(mAccount);
		// Second client sending the same bearer token straight to the stub.
		mOther = new Calendar.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
				r -> r.getHeaders().setAuthorization("Bearer " + token)).setRootUrl(mServer.getUrl()).setApplicationName("test").build();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	void sync() {
		// Re-reads the stored account so the sync point saved by the previous run is used.
		new GCalSyncEngine(mCtx).syncAccount(SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId));
	}

	static EventDateTime at(String rfc3339) {
		// A 10-character value such as "2026-05-01" is a date only, giving an all-day time;
		// anything longer becomes a date-time in UTC.
		return rfc3339.length() == 10 ? new EventDateTime().setDate(new DateTime(rfc3339))
				: new EventDateTime().setDateTime(new DateTime(rfc3339)).setTimeZone("UTC");
	}

	/** A value of the one local row that matches (the column, then the selection). */
	String local(Uri uri, String column, String selection, String... args) {
		Cursor c = mCr.query(uri, new String[] { column }, selection, args, null);
		try {
			// Null when no row matches; a second matching row fails the test.
			if (!c.moveToFirst())
				return null;
			String value = c.getString(0);
			assertFalse(c.moveToNext());
			return value;
		} finally {
			c.close();
		}
	}

	Event server(String calendar, String summary) throws Exception {
		// Deleted events are listed too, so a cancelled event can still be found by summary.
		for (Event e : mOther.events().list(calendar).setShowDeleted(true).execute().getItems())
			if (summary.equals(e.getSummary()))
				return e;
		return null;
	}

	@Test
	public void calendarsAndEventsSyncBothWays() throws Exception {
		mOther.events().insert(USER, new Event().setSummary("Dentist").setStart(at("2026-02-02T09:00:00Z")).setEnd(at("2026-02-02T10:00:00Z"))
				.setReminders(new Event.Reminders().setUseDefault(false).setOverrides(Arrays.asList(new EventReminder().setMethod("popup").setMinutes(10))))
				.setAttendees(Arrays.asList(new EventAttendee().setEmail("bob@example.com").setDisplayName("Bob").setResponseStatus("accepted"))))
				.execute();
		String work = mOther.calendars().insert(new com.google.api.services.calendar.model.Calendar().setSummary("Work")
				.setTimeZone("Europe/Vienna")).execute().getId();
		mOther.events().insert(work, new Event().setSummary("Holiday").setStart(at("2026-05-01")).setEnd(at("2026-05-02"))).execute();

		sync();

		Uri calendars = PIOwnCalendarContract.Calendars.CONTENT_URI;
		long primaryCal = Long.parseLong(local(calendars, "_id", "_sync_id=?", USER));
		long workCal = Long.parseLong(local(calendars, "_id", "_sync_id=?", work));
		assertEquals("Work", local(calendars, "calendar_displayName", "_id=" + workCal));
		Uri events = PIOwnCalendarContract.Events.CONTENT_URI;
		String dentist = local(events, "_id", "title=? AND calendar_id=" + primaryCal, "Dentist");
		// The event's 09:00 UTC start in epoch milliseconds.
		assertEquals("1770022800000", local(events, "dtstart", "_id=" + dentist));
		// The 10-minute popup override arrives as a local reminder.
		assertEquals("10", local(PIOwnCalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=" + dentist));
		assertEquals("Bob", local(PIOwnCalendarContract.Attendees.CONTENT_URI, "attendeeName", "event_id=" + dentist));
		String holiday = local(events, "_id", "title=? AND calendar_id=" + workCal, "Holiday");
		// The date-only holiday is stored as all-day.
		assertEquals("1", local(events, "allDay", "_id=" + holiday));

		// both sides change
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", workCal);
		cv.put("title", "Lunch");
		// 12:00 to 13:00 UTC of the day after the dentist, in epoch milliseconds.
		cv.put("dtstart", 1770120000000L);
		cv.put("dtend", 1770123600000L);
		cv.put("eventTimezone", "UTC");
		long lunch = ContentUris.parseId(mCr.insert(events, cv));
		cv = new ContentValues();
		cv.put("title", "Dentist (moved)");
		mCr.update(ContentUris.withAppendedId(events, Long.parseLong(dentist)), cv, null, null);
		mCr.delete(ContentUris.withAppendedId(events, Long.parseLong(holiday)), null, null);
		mOther.events().insert(USER, new Event().setSummary("Gym").setStart(at("2026-02-03T18:00:00Z")).setEnd(at("2026-02-03T19:00:00Z")))
				.execute();

		sync();

		// The local insert went up and the row took the server event's id as _sync_id.
		assertEquals(server(work, "Lunch").getId(), local(events, "_sync_id", "_id=" + lunch));
		assertNotNull(server(USER, "Dentist (moved)"));
		// The locally deleted event is cancelled on the server and gone locally.
		assertEquals("cancelled", server(work, "Holiday").getStatus());
		assertNull(local(events, "_id", "_id=" + holiday));
		assertNotNull(local(events, "_id", "title=? AND calendar_id=" + primaryCal, "Gym"));
		// The sync point is now above 0.
		assertTrue(SyncPrefs.getInstance(mCtx).getAccount(mAccount.mId).mLastServerChange > 0);

		// a calendar renamed here is renamed on the server, and stays one row
		cv = new ContentValues();
		// Both name and calendar_displayName are set to the new name.
		cv.put("name", "Office");
		cv.put("calendar_displayName", "Office");
		mCr.update(ContentUris.withAppendedId(calendars, workCal), cv, null, null);
		sync();
		assertEquals("Office", mOther.calendarList().get(work).execute().getSummary());
		// Still the same local row, matched by the server calendar id.
		assertEquals(String.valueOf(workCal), local(calendars, "_id", "_sync_id=?", work));
	}
}

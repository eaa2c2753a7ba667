/*
 * Sets up the test world for the model tests. The constructor forces UTC, registers both content
 * providers with Robolectric and opens the database. It then reads the default task and note
 * calendars and the account that owns them. The insert helpers write every row through the
 * ContentResolver, and day() gives the millisecond times those rows use. Create one per test
 * before inserting, since the fields are only valid after the constructor.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.TimeZone;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.provider.calendar.CalendarProvider2;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: both providers set up (in UTC) and rows stored through them.
 */
public class ModelTestStore {
	/**
	 * One hour in milliseconds, 3,600,000; the L keeps the products in day() long.
	 */
	public static final long HOUR = 3600 * 1000L;

	public final Context mCtx;
	public final ContentResolver mCr;
	/**
	 * Julian day number of today, the base that day() offsets.
	 */
	public final int mToday;
	public final long mTaskCalendar;
	public final long mNoteCalendar;
	/** the local sync account that owns the default calendars */
	public final long mAccount;

	public ModelTestStore() {
		// With UTC as the default, day() gives midnight UTC, and events stored with eventTimezone
		// UTC fall on the same days.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Robolectric.setupContentProvider(CalendarProvider2.class, PIOwnCalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(PIProvider.class, PIContract.AUTHORITY);
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mToday = UtilsDate.getTodayJulianDay();
		mCr.query(PIContract.PICalendars.CONTENT_URI, null, null, null, null).close(); // opens the database
		Prefs prefs = Prefs.getInstance(mCtx);
		mTaskCalendar = prefs.getLong("defaultTaskCalendar");
		mNoteCalendar = prefs.getLong("defaultNoteCalendar");
		android.database.Cursor c = mCr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id" },
				"taskCalendarId=?", new String[] { String.valueOf(mTaskCalendar) }, null);
		// Expects one account whose taskCalendarId is the default task calendar; its id is kept in
		// mAccount.
		c.moveToFirst();
		mAccount = c.getLong(0);
		c.close();
	}

	/** Midnight of today + days, plus hours. */
	public long day(int days, int hours) {
		// For example, day(2, 12) is midnight two days after today plus 12 * 3,600,000 =
		// 43,200,000 ms. Hours may be negative, so day(1, -2) is 22:00 today.
		return UtilsDate.julianDayToDate(mToday + days) + hours * HOUR;
	}

	/** A task with the given columns (key, value pairs) in the default task calendar. */
	public long task(String title, Object... columns) {
		ContentValues cv = new ContentValues();
		// calendar_id and title go in before the pairs, so a pair with the same key replaces them.
		cv.put("calendar_id", mTaskCalendar);
		cv.put("title", title);
		put(cv, columns);
		return ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
	}

	public long note(String title, Object... columns) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", mNoteCalendar);
		cv.put("title", title);
		put(cv, columns);
		return ContentUris.parseId(mCr.insert(PIContract.PINotes.CONTENT_URI, cv));
	}

	public long insert(Uri uri, Object... columns) {
		ContentValues cv = new ContentValues();
		put(cv, columns);
		return ContentUris.parseId(mCr.insert(uri, cv));
	}

	public long eventCalendar() {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Work");
		cal.put("calendar_color", 0xff0000ff);
		// visible is set to 1; ModelTaskTest shows that rows of a calendar with visible 0 are left
		// out.
		cal.put("visible", 1);
		// The insert goes as a sync adapter with an account name and type, as Android's calendar
		// provider requires for creating calendars.
		Uri uri = mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "test").build(), cal);
		return ContentUris.parseId(uri);
	}

	/** A one-hour event (rrule null) or a series of one-hour occurrences. */
	public long event(long calendarId, String title, long start, String rrule, String description) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calendarId);
		ev.put("title", title);
		ev.put("dtstart", start);
		ev.put("eventTimezone", "UTC");
		ev.put("description", description);
		if (rrule == null) {
			ev.put("dtend", start + HOUR);
		} else {
			ev.put("rrule", rrule);
			// A repeating event gets a one-hour duration instead of dtend, the form Android's
			// calendar provider expects for recurring events.
			ev.put("duration", "P3600S");
		}
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, ev));
	}

	private static void put(ContentValues cv, Object[] columns) {
		// Columns are read as key, value pairs; the test i + 1 < length skips a trailing key that
		// has no value.
		for (int i = 0; i + 1 < columns.length; i += 2) {
			Object v = columns[i + 1];
			// Integer and Long values stay numbers. Null stays null, and any other value, such as
			// a Boolean, is stored as its toString text.
			if (v instanceof Integer)
				cv.put((String) columns[i], (Integer) v);
			else if (v instanceof Long)
				cv.put((String) columns[i], (Long) v);
			else
				cv.put((String) columns[i], v == null ? null : v.toString());
		}
	}
}

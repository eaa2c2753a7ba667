package net.ixsaza.pi3.provider.calendar;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import net.ixsaza.pi3.provider.SQLiteContentProvider;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper.Tables;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper.Views;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The app's own calendar provider (PIOwnCalendarContract): calendars, events, their attendees,
 * reminders and extended properties, the instances of (recurring) events for a time range, and
 * the alerts of event reminders, with the semantics of android.provider.CalendarContract:
 * changes from the app mark rows dirty, an app's delete of a synced event only marks it deleted,
 * a sync adapter's delete removes it, and "account_name"/"account_type" restrict calendar and
 * event calls to that account.
 */
public class CalendarProvider2 extends SQLiteContentProvider {

	private static final int CALENDARS = 1;
	private static final int CALENDARS_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENTS_ID = 4;
	private static final int INSTANCES = 5;
	private static final int ATTENDEES = 6;
	private static final int ATTENDEES_ID = 7;
	private static final int REMINDERS = 8;
	private static final int REMINDERS_ID = 9;
	private static final int EXTENDED_PROPERTIES = 10;
	private static final int EXTENDED_PROPERTIES_ID = 11;
	private static final int CALENDAR_ALERTS = 12;
	private static final int CALENDAR_ALERTS_ID = 13;

	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	/** Alerts this far in the past are still created (the device may have been off). */
	private static final long ALARM_SLACK = 2 * 60 * 60 * 1000L;
	/** Event reminders are turned into alerts this far ahead. */
	private static final long ALARM_LOOKAHEAD = 7 * DAY_MILLIS;
	/** Upper bound of instances of one event in one expansion. */
	private static final int MAX_INSTANCES_PER_EVENT = 5000;

	private static final int STATE_SCHEDULED = 0;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = PIOwnCalendarContract.AUTHORITY;
		sUriMatcher.addURI(a, "calendars", CALENDARS);
		sUriMatcher.addURI(a, "calendars/#", CALENDARS_ID);
		sUriMatcher.addURI(a, "events", EVENTS);
		sUriMatcher.addURI(a, "events/#", EVENTS_ID);
		sUriMatcher.addURI(a, "instances/when/*/*", INSTANCES);
		sUriMatcher.addURI(a, "attendees", ATTENDEES);
		sUriMatcher.addURI(a, "attendees/#", ATTENDEES_ID);
		sUriMatcher.addURI(a, "reminders", REMINDERS);
		sUriMatcher.addURI(a, "reminders/#", REMINDERS_ID);
		sUriMatcher.addURI(a, "extendedproperties", EXTENDED_PROPERTIES);
		sUriMatcher.addURI(a, "extendedproperties/#", EXTENDED_PROPERTIES_ID);
		sUriMatcher.addURI(a, "calendar_alerts", CALENDAR_ALERTS);
		sUriMatcher.addURI(a, "calendar_alerts/#", CALENDAR_ALERTS_ID);
	}

	private CalendarDatabaseHelper mDbHelper;

	/** The time range the Instances table holds; null when it holds nothing. */
	private volatile Long mInstancesBegin;
	private volatile Long mInstancesEnd;
	/** Set by changes of events or reminders; the alerts are made again when the transaction ends. */
	private volatile boolean mAlarmsChanged;

	@Override
	public boolean onCreate() {
		super.onCreate();
		mDbHelper = (CalendarDatabaseHelper) getDatabaseHelper();
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.delete(Tables.INSTANCES, null, null);
			db.beginTransaction();
			try {
				scheduleNextAlarm(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (RuntimeException e) {
			Log.e("PIA3", "CalendarProvider2.onCreate()", e);
		}
		return true;
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return CalendarDatabaseHelper.getInstance(context);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	protected void notifyChange(boolean syncToNetwork) {
		getContext().getContentResolver().notifyChange(PIOwnCalendarContract.CONTENT_URI, null, syncToNetwork);
	}

	@Override
	protected void onEndTransaction(boolean callerIsSyncAdapter) {
		super.onEndTransaction(callerIsSyncAdapter);
		if (mAlarmsChanged) {
			mAlarmsChanged = false;
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				scheduleNextAlarm(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * "account_name=? AND account_type=?" from the query parameters, null without them.
	 */
	private static String accountSelection(Uri uri, ArrayList<String> args) {
		String name = uri.getQueryParameter("account_name");
		String type = uri.getQueryParameter("account_type");
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) return null;
		args.add(name);
		args.add(type);
		return "account_name=? AND account_type=?";
	}

	private static String and(String a, String b) {
		if (TextUtils.isEmpty(a)) return b;
		if (TextUtils.isEmpty(b)) return a;
		return "(" + a + ") AND (" + b + ")";
	}

	private static String[] concat(ArrayList<String> first, String[] rest) {
		ArrayList<String> all = new ArrayList<String>(first);
		if (rest != null) for (String s : rest) all.add(s);
		return all.isEmpty() ? null : all.toArray(new String[all.size()]);
	}

	/**
	 * "_id=?" (its argument added to args) for a URI ending in a row id, else null.
	 */
	private static String idSelection(int match, Uri uri, ArrayList<String> args) {
		switch (match) {
		case CALENDARS_ID:
		case EVENTS_ID:
		case ATTENDEES_ID:
		case REMINDERS_ID:
		case EXTENDED_PROPERTIES_ID:
		case CALENDAR_ALERTS_ID:
			args.add(uri.getPathSegments().get(1));
			return "_id=?";
		default:
			return null;
		}
	}

	// Query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		ArrayList<String> prefixArgs = new ArrayList<String>();
		int match = sUriMatcher.match(uri);
		String prefix = idSelection(match, uri, prefixArgs);
		switch (match) {
		case CALENDARS:
		case CALENDARS_ID:
			qb.setTables(Tables.CALENDARS);
			prefix = and(prefix, accountSelection(uri, prefixArgs));
			break;
		case EVENTS:
		case EVENTS_ID:
			qb.setTables(Views.EVENTS);
			prefix = and(prefix, accountSelection(uri, prefixArgs));
			break;
		case INSTANCES: {
			long begin;
			long end;
			try {
				begin = Long.parseLong(uri.getPathSegments().get(2));
				end = Long.parseLong(uri.getPathSegments().get(3));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse the range of " + uri);
			}
			ensureInstances(begin, end);
			qb.setTables(Views.INSTANCES);
			prefix = "begin<=? AND end>=?";
			prefixArgs.add(String.valueOf(end));
			prefixArgs.add(String.valueOf(begin));
			break;
		}
		case ATTENDEES:
		case ATTENDEES_ID:
			qb.setTables(Tables.ATTENDEES);
			break;
		case REMINDERS:
		case REMINDERS_ID:
			qb.setTables(Tables.REMINDERS);
			break;
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			qb.setTables(Tables.EXTENDED_PROPERTIES);
			break;
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			qb.setTables(Views.CALENDAR_ALERTS);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		Cursor c = qb.query(db, projection, and(prefix, selection), concat(prefixArgs, selectionArgs), null, null,
				sortOrder);
		if (c != null) c.setNotificationUri(getContext().getContentResolver(), PIOwnCalendarContract.CONTENT_URI);
		return c;
	}

	// Insert

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
		long id;
		values = new ContentValues(values);
		switch (sUriMatcher.match(uri)) {
		case CALENDARS:
			if (!values.containsKey("account_name") && uri.getQueryParameter("account_name") != null) {
				values.put("account_name", uri.getQueryParameter("account_name"));
			}
			if (!values.containsKey("account_type") && uri.getQueryParameter("account_type") != null) {
				values.put("account_type", uri.getQueryParameter("account_type"));
			}
			id = mDb.insert(Tables.CALENDARS, null, values);
			break;
		case EVENTS:
			if (!callerIsSyncAdapter && !values.containsKey("dirty")) values.put("dirty", 1);
			fillOriginalId(values);
			keepEventColumns(values);
			id = mDb.insert(Tables.EVENTS, null, values);
			Long originalId = values.getAsLong("original_id");
			if (id > 0) eventsChanged(originalId == null ? new long[] { id } : new long[] { id, originalId });
			break;
		case ATTENDEES:
			id = mDb.insert(Tables.ATTENDEES, null, values);
			if (id > 0) touchEvent(values.getAsLong("event_id"), "hasAttendeeData", callerIsSyncAdapter);
			break;
		case REMINDERS:
			id = mDb.insert(Tables.REMINDERS, null, values);
			if (id > 0) {
				touchEvent(values.getAsLong("event_id"), "hasAlarm", callerIsSyncAdapter);
				alarmsChanged(values.getAsLong("event_id"));
			}
			break;
		case EXTENDED_PROPERTIES:
			id = mDb.insert(Tables.EXTENDED_PROPERTIES, null, values);
			if (id > 0) touchEvent(values.getAsLong("event_id"), "hasExtendedProperties", callerIsSyncAdapter);
			break;
		case CALENDAR_ALERTS:
			if (!values.containsKey("creationTime")) values.put("creationTime", System.currentTimeMillis());
			id = mDb.insert(Tables.CALENDAR_ALERTS, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		if (id <= 0) return null;
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	/**
	 * An exception given only its series' _sync_id gets the series' _id as original_id.
	 */
	private void fillOriginalId(ContentValues values) {
		String originalSyncId = values.getAsString("original_sync_id");
		if (values.get("original_id") != null || TextUtils.isEmpty(originalSyncId)) return;
		Long calendarId = values.getAsLong("calendar_id");
		Cursor c = mDb.query(Tables.EVENTS, new String[] { "_id" },
				"_sync_id=?" + (calendarId == null ? "" : " AND calendar_id=" + calendarId),
				new String[] { originalSyncId }, null, null, null);
		if (c.moveToFirst()) values.put("original_id", c.getLong(0));
		c.close();
	}

	/**
	 * Drops the values of columns the Events table lacks: an event read back from view_events
	 * also carries the joined calendar columns (calendar_color, displayColor, ...).
	 */
	private void keepEventColumns(ContentValues values) {
		Cursor c = mDb.query(Tables.EVENTS, null, "0", null, null, null, null);
		java.util.List<String> columns = java.util.Arrays.asList(c.getColumnNames());
		c.close();
		for (String key : new ArrayList<String>(values.keySet())) if (!columns.contains(key)) values.remove(key);
	}

	/**
	 * Sets the flag column of the event to 1 (when given) and, for a change that does not come
	 * from a sync adapter, marks the event dirty.
	 */
	private void touchEvent(Long eventId, String flagColumn, boolean callerIsSyncAdapter) {
		if (eventId == null) return;
		ContentValues cv = new ContentValues();
		if (flagColumn != null) cv.put(flagColumn, 1);
		if (!callerIsSyncAdapter) cv.put("dirty", 1);
		if (cv.size() != 0) mDb.update(Tables.EVENTS, cv, "_id=?", new String[] { String.valueOf(eventId) });
	}

	// Update

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs,
			boolean callerIsSyncAdapter) {
		int match = sUriMatcher.match(uri);
		ArrayList<String> prefixArgs = new ArrayList<String>();
		String prefix = idSelection(match, uri, prefixArgs);
		values = new ContentValues(values);
		int count;
		switch (match) {
		case CALENDARS:
		case CALENDARS_ID: {
			String where = and(and(prefix, accountSelection(uri, prefixArgs)), selection);
			if (!callerIsSyncAdapter && !values.containsKey("dirty")) values.put("dirty", 1);
			count = mDb.update(Tables.CALENDARS, values, where, concat(prefixArgs, selectionArgs));
			if (count > 0) {
				mDb.delete(Tables.CALENDAR_ALERTS, "state=" + STATE_SCHEDULED
						+ " AND event_id IN (SELECT _id FROM Events WHERE calendar_id IN"
						+ " (SELECT _id FROM Calendars WHERE deleted!=0))", null);
				instancesChanged();
				mAlarmsChanged = true;
			}
			break;
		}
		case EVENTS:
		case EVENTS_ID: {
			String where = and(and(prefix, accountSelection(uri, prefixArgs)), selection);
			long[] ids = selectIds(Views.EVENTS, where, concat(prefixArgs, selectionArgs));
			if (ids.length == 0) return 0;
			if (!callerIsSyncAdapter && !values.containsKey("dirty")) values.put("dirty", 1);
			keepEventColumns(values);
			count = mDb.update(Tables.EVENTS, values, "_id IN (" + join(ids) + ")", null);
			eventsChanged(ids);
			break;
		}
		case ATTENDEES:
		case ATTENDEES_ID:
			count = updateChildren(Tables.ATTENDEES, values, and(prefix, selection), concat(prefixArgs, selectionArgs),
					callerIsSyncAdapter, false);
			break;
		case REMINDERS:
		case REMINDERS_ID:
			count = updateChildren(Tables.REMINDERS, values, and(prefix, selection), concat(prefixArgs, selectionArgs),
					callerIsSyncAdapter, true);
			break;
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			count = mDb.update(Tables.EXTENDED_PROPERTIES, values, and(prefix, selection),
					concat(prefixArgs, selectionArgs));
			break;
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			count = mDb.update(Tables.CALENDAR_ALERTS, values, and(prefix, selection), concat(prefixArgs, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return count;
	}

	private int updateChildren(String table, ContentValues values, String where, String[] args,
			boolean callerIsSyncAdapter, boolean reminders) {
		long[] eventIds = selectEventIds(table, where, args);
		int count = mDb.update(table, values, where, args);
		for (long eventId : eventIds) {
			if (!callerIsSyncAdapter) touchEvent(eventId, null, false);
			if (reminders) alarmsChanged(eventId);
		}
		return count;
	}

	// Delete

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		int match = sUriMatcher.match(uri);
		ArrayList<String> prefixArgs = new ArrayList<String>();
		String prefix = idSelection(match, uri, prefixArgs);
		int count = 0;
		switch (match) {
		case CALENDARS:
		case CALENDARS_ID:
			// Removes the calendars and (trigger) their events; a sync adapter marks a calendar
			// deleted by an update
			count = mDb.delete(Tables.CALENDARS, and(and(prefix, accountSelection(uri, prefixArgs)), selection),
					concat(prefixArgs, selectionArgs));
			if (count > 0) {
				instancesChanged();
				mAlarmsChanged = true;
			}
			break;
		case EVENTS:
		case EVENTS_ID: {
			String where = and(and(prefix, accountSelection(uri, prefixArgs)), selection);
			long[] ids = selectIds(Views.EVENTS, where, concat(prefixArgs, selectionArgs));
			for (long id : ids) count += deleteEvent(id, callerIsSyncAdapter);
			if (count > 0) eventsChanged(new long[0]);
			break;
		}
		case ATTENDEES:
		case ATTENDEES_ID:
		case REMINDERS:
		case REMINDERS_ID: {
			boolean reminders = match == REMINDERS || match == REMINDERS_ID;
			String table = reminders ? Tables.REMINDERS : Tables.ATTENDEES;
			String where = and(prefix, selection);
			String[] args = concat(prefixArgs, selectionArgs);
			long[] eventIds = selectEventIds(table, where, args);
			count = mDb.delete(table, where, args);
			for (long eventId : eventIds) {
				if (!callerIsSyncAdapter) touchEvent(eventId, null, false);
				if (reminders) {
					ContentValues cv = new ContentValues();
					cv.put("hasAlarm", hasReminders(eventId) ? 1 : 0);
					mDb.update(Tables.EVENTS, cv, "_id=" + eventId, null);
					alarmsChanged(eventId);
				}
			}
			break;
		}
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			count = mDb.delete(Tables.EXTENDED_PROPERTIES, and(prefix, selection), concat(prefixArgs, selectionArgs));
			break;
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			count = mDb.delete(Tables.CALENDAR_ALERTS, and(prefix, selection), concat(prefixArgs, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return count;
	}

	/**
	 * A sync adapter's delete, or the delete of an event never synced, removes the row (triggers
	 * remove what hangs on it). Otherwise the event is marked deleted and dirty for the next sync,
	 * and its instances, reminders, alerts and extended properties go. Exceptions of the event
	 * are deleted the same way.
	 */
	private int deleteEvent(long id, boolean callerIsSyncAdapter) {
		String[] args = new String[] { String.valueOf(id) };
		for (long exceptionId : selectIds(Tables.EVENTS, "original_id=?", args)) {
			deleteEvent(exceptionId, callerIsSyncAdapter);
		}
		Cursor c = mDb.query(Tables.EVENTS, new String[] { "_sync_id" }, "_id=?", args, null, null, null);
		boolean synced = c.moveToFirst() && !TextUtils.isEmpty(c.getString(0));
		c.close();
		if (callerIsSyncAdapter || !synced) return mDb.delete(Tables.EVENTS, "_id=?", args);
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		cv.put("dirty", 1);
		int count = mDb.update(Tables.EVENTS, cv, "_id=?", args);
		mDb.delete(Tables.INSTANCES, "event_id=?", args);
		mDb.delete(Tables.REMINDERS, "event_id=?", args);
		mDb.delete(Tables.CALENDAR_ALERTS, "event_id=?", args);
		mDb.delete(Tables.EXTENDED_PROPERTIES, "event_id=?", args);
		return count;
	}

	private boolean hasReminders(long eventId) {
		Cursor c = mDb.query(Tables.REMINDERS, new String[] { "_id" }, "event_id=" + eventId, null, null, null, null);
		boolean has = c.moveToFirst();
		c.close();
		return has;
	}

	private long[] selectIds(String table, String where, String[] args) {
		Cursor c = mDb.query(table, new String[] { "_id" }, where, args, null, null, null);
		long[] ids = new long[c.getCount()];
		int i = 0;
		while (c.moveToNext()) ids[i++] = c.getLong(0);
		c.close();
		return ids;
	}

	private long[] selectEventIds(String table, String where, String[] args) {
		Cursor c = mDb.query(true, table, new String[] { "event_id" }, where, args, null, null, null, null);
		ArrayList<Long> list = new ArrayList<Long>();
		while (c.moveToNext()) {
			if (!c.isNull(0)) list.add(c.getLong(0));
		}
		c.close();
		long[] ids = new long[list.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = list.get(i);
		return ids;
	}

	private static String join(long[] ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i != 0) sb.append(',');
			sb.append(ids[i]);
		}
		return sb.toString();
	}

	// Recurrence rules

	/**
	 * True when the event is not recurring, or its rrule parses, it has a duration and no dtend.
	 */
	public static boolean validateRecurrenceRule(ContentValues event) {
		String rrule = event.getAsString("rrule");
		String rdate = event.getAsString("rdate");
		if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate)) return true;
		if (TextUtils.isEmpty(event.getAsString("duration"))) return false;
		if (event.get("dtend") != null) return false;
		if (!TextUtils.isEmpty(rrule)) {
			for (String rule : rrule.split("\n")) {
				rule = rule.trim();
				if (rule.length() == 0) continue;
				try {
					new RRule(rule.startsWith("RRULE:") ? rule : "RRULE:" + rule);
				} catch (Exception e) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Milliseconds of an RFC 2445 duration such as "P1D", "PT1H30M", "P3600S" or "-P1W"; 0 when it
	 * cannot be read.
	 */
	static long parseDuration(String duration) {
		if (TextUtils.isEmpty(duration)) return 0;
		String s = duration.trim().toUpperCase();
		int sign = 1;
		int i = 0;
		if (s.startsWith("-")) {
			sign = -1;
			i = 1;
		} else if (s.startsWith("+")) {
			i = 1;
		}
		if (i >= s.length() || s.charAt(i) != 'P') return 0;
		long total = 0;
		long number = 0;
		for (i = i + 1; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= '0' && ch <= '9') {
				number = number * 10 + (ch - '0');
				continue;
			}
			switch (ch) {
			case 'W': total += number * 7 * DAY_MILLIS; break;
			case 'D': total += number * DAY_MILLIS; break;
			case 'H': total += number * 3600000L; break;
			case 'M': total += number * 60000L; break;
			case 'S': total += number * 1000L; break;
			case 'T': break;
			default: return 0;
			}
			number = 0;
		}
		return sign * total;
	}

	// Instances

	private void instancesChanged() {
		mInstancesBegin = null;
		mInstancesEnd = null;
		mDb.delete(Tables.INSTANCES, null, null);
	}

	/**
	 * After events changed: the instances are computed again on the next instance query, and the
	 * scheduled alerts of the changed events are made again.
	 */
	private void eventsChanged(long[] ids) {
		instancesChanged();
		for (long id : ids) {
			mDb.delete(Tables.CALENDAR_ALERTS, "event_id=? AND state=" + STATE_SCHEDULED,
					new String[] { String.valueOf(id) });
		}
		mAlarmsChanged = true;
	}

	private void alarmsChanged(Long eventId) {
		if (eventId != null) {
			mDb.delete(Tables.CALENDAR_ALERTS, "event_id=? AND state=" + STATE_SCHEDULED,
					new String[] { String.valueOf(eventId) });
		}
		mAlarmsChanged = true;
	}

	/**
	 * Makes the Instances table cover [begin, end]: when it does not yet, it is filled anew for
	 * the union of that range and the one it held. The check runs inside the transaction, which
	 * excludes the writes that clear the table.
	 */
	private void ensureInstances(long begin, long end) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Long b = mInstancesBegin;
			Long e = mInstancesEnd;
			if (b == null || e == null || b > begin || e < end) {
				long newBegin = (b == null) ? begin : Math.min(b, begin);
				long newEnd = (e == null) ? end : Math.max(e, end);
				db.delete(Tables.INSTANCES, null, null);
				expandInstances(db, newBegin, newEnd);
				mInstancesBegin = newBegin;
				mInstancesEnd = newEnd;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the instances of every event that is not deleted (in a calendar that is not deleted)
	 * overlapping [rangeBegin, rangeEnd]. A recurring event gives one instance per occurrence of
	 * its RRULE/RDATE less its EXRULE/EXDATE and less the original times of its exceptions; an
	 * exception gives its own instance unless it is cancelled (eventStatus 2).
	 */
	private static void expandInstances(SQLiteDatabase db, long rangeBegin, long rangeEnd) {
		Cursor c = db.rawQuery("SELECT Events._id, dtstart, dtend, duration, allDay, rrule, rdate, exrule, exdate,"
				+ " eventTimezone, Events._sync_id, calendar_id, original_id, original_sync_id, originalInstanceTime,"
				+ " eventStatus FROM Events JOIN Calendars ON (Events.calendar_id=Calendars._id)"
				+ " WHERE Events.deleted=0 AND Calendars.deleted=0 AND dtstart IS NOT NULL", null);
		// Original instance times taken over by exceptions, by series _id and by calendar/_sync_id
		HashMap<String, HashSet<Long>> exceptionTimes = new HashMap<String, HashSet<Long>>();
		while (c.moveToNext()) {
			if (c.isNull(14)) continue;
			long time = c.getLong(14);
			if (!c.isNull(12)) addException(exceptionTimes, "id:" + c.getLong(12), time);
			if (!c.isNull(13)) addException(exceptionTimes, "sync:" + c.getLong(11) + ":" + c.getString(13), time);
		}
		ContentValues cv = new ContentValues();
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			long id = c.getLong(0);
			long dtstart = c.getLong(1);
			boolean allDay = c.getInt(4) != 0;
			long duration = parseDuration(c.getString(3));
			if (duration == 0 && !c.isNull(2)) duration = c.getLong(2) - dtstart;
			if (duration < 0) duration = 0;
			boolean isException = !c.isNull(12) || !c.isNull(13);
			String rrule = c.getString(5);
			String rdate = c.getString(6);
			if (isException || (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate))) {
				if (isException && !c.isNull(15) && c.getInt(15) == 2) continue;
				long end = c.isNull(2) ? dtstart + duration : c.getLong(2);
				if (dtstart <= rangeEnd && end >= rangeBegin) insertInstance(db, cv, id, dtstart, end, allDay);
				continue;
			}
			HashSet<Long> skip = new HashSet<Long>();
			HashSet<Long> byId = exceptionTimes.get("id:" + id);
			if (byId != null) skip.addAll(byId);
			if (!c.isNull(10)) {
				HashSet<Long> bySync = exceptionTimes.get("sync:" + c.getLong(11) + ":" + c.getString(10));
				if (bySync != null) skip.addAll(bySync);
			}
			String tzId = c.getString(9);
			TimeZone tz = allDay ? TimeZone.getTimeZone("UTC")
					: (TextUtils.isEmpty(tzId) ? TimeZone.getDefault() : TimeZone.getTimeZone(tzId));
			try {
				DateIterator it = DateIteratorFactory.createDateIterator(
						recurrenceData(rrule, rdate, c.getString(7), c.getString(8)), new Date(dtstart), tz, true);
				it.advanceTo(new Date(rangeBegin - duration));
				int n = 0;
				while (it.hasNext() && n++ < MAX_INSTANCES_PER_EVENT) {
					long begin = it.next().getTime();
					if (begin > rangeEnd) break;
					if (begin + duration < rangeBegin || skip.contains(begin)) continue;
					insertInstance(db, cv, id, begin, begin + duration, allDay);
				}
			} catch (Exception e) {
				Log.e("PIA3", "Cannot expand event " + id + " rrule " + rrule, e);
			}
		}
		c.close();
	}

	private static void addException(HashMap<String, HashSet<Long>> map, String key, long time) {
		HashSet<Long> set = map.get(key);
		if (set == null) {
			set = new HashSet<Long>();
			map.put(key, set);
		}
		set.add(time);
	}

	/**
	 * The RFC 2445 lines of the recurrence columns (each may hold several lines).
	 */
	private static String recurrenceData(String rrule, String rdate, String exrule, String exdate) {
		StringBuilder sb = new StringBuilder();
		appendLines(sb, "RRULE", rrule);
		appendLines(sb, "RDATE", rdate);
		appendLines(sb, "EXRULE", exrule);
		appendLines(sb, "EXDATE", exdate);
		return sb.toString();
	}

	private static void appendLines(StringBuilder sb, String name, String value) {
		if (TextUtils.isEmpty(value)) return;
		for (String line : value.split("\n")) {
			line = line.trim();
			if (line.length() == 0) continue;
			if (sb.length() != 0) sb.append('\n');
			if (!line.startsWith(name + ":") && !line.startsWith(name + ";")) sb.append(name).append(':');
			sb.append(line);
		}
	}

	/**
	 * One Instances row; days and minutes are those of the device's time zone, or UTC for all-day
	 * events. An instance ending at midnight ends at minute 1440 of the day before.
	 */
	private static void insertInstance(SQLiteDatabase db, ContentValues cv, long eventId, long begin, long end,
			boolean allDay) {
		TimeZone tz = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
		long localBegin = begin + tz.getOffset(begin);
		long localEnd = end + tz.getOffset(end);
		int startDay = julianDay(localBegin);
		int startMinute = (int) (Math.floorMod(localBegin, DAY_MILLIS) / 60000L);
		int endDay = julianDay(localEnd);
		int endMinute = (int) (Math.floorMod(localEnd, DAY_MILLIS) / 60000L);
		if (endMinute == 0 && endDay > startDay) {
			endMinute = 24 * 60;
			endDay--;
		}
		cv.clear();
		cv.put("event_id", eventId);
		cv.put("begin", begin);
		cv.put("end", end);
		cv.put("startDay", startDay);
		cv.put("endDay", endDay);
		cv.put("startMinute", startMinute);
		cv.put("endMinute", endMinute);
		db.insertWithOnConflict(Tables.INSTANCES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Julian day of a local time in milliseconds (as android.text.format.Time numbers them). */
	private static int julianDay(long localMillis) {
		return (int) (Math.floorDiv(localMillis, DAY_MILLIS) + 2440588);
	}

	// Alerts

	/**
	 * Creates a scheduled alert for each reminder of each instance whose alert time lies between
	 * a little before now and ALARM_LOOKAHEAD ahead (one per event, begin and minutes; an
	 * existing one, maybe snoozed, is kept), and sets the alarm for the earliest scheduled alert.
	 */
	private void scheduleNextAlarm(SQLiteDatabase db) {
		try {
			long now = System.currentTimeMillis();
			long lastBegin = now + ALARM_LOOKAHEAD + 7 * DAY_MILLIS;
			ensureInstances(now - ALARM_SLACK, lastBegin);
			Cursor c = db.rawQuery("SELECT Instances.event_id, begin, end, minutes FROM Instances"
					+ " JOIN Reminders ON (Reminders.event_id=Instances.event_id)"
					+ " JOIN Events ON (Events._id=Instances.event_id)"
					+ " WHERE Events.selfAttendeeStatus!=2 AND begin>=? AND begin<=?",
					new String[] { String.valueOf(now - ALARM_SLACK), String.valueOf(lastBegin) });
			while (c.moveToNext()) {
				long eventId = c.getLong(0);
				long begin = c.getLong(1);
				int minutes = c.getInt(3);
				long alarmTime = begin - minutes * 60000L;
				if (alarmTime < now - ALARM_SLACK || alarmTime > now + ALARM_LOOKAHEAD) continue;
				Cursor e = db.query(Tables.CALENDAR_ALERTS, new String[] { "_id" },
						"event_id=? AND begin=? AND minutes=?",
						new String[] { String.valueOf(eventId), String.valueOf(begin), String.valueOf(minutes) }, null,
						null, null);
				boolean exists = e.moveToFirst();
				e.close();
				if (exists) continue;
				ContentValues cv = new ContentValues();
				cv.put("event_id", eventId);
				cv.put("begin", begin);
				cv.put("end", c.getLong(2));
				cv.put("alarmTime", alarmTime);
				cv.put("creationTime", now);
				cv.put("state", STATE_SCHEDULED);
				cv.put("minutes", minutes);
				db.insertWithOnConflict(Tables.CALENDAR_ALERTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}
			c.close();

			long next = 0;
			c = db.rawQuery("SELECT MIN(alarmTime) FROM CalendarAlerts WHERE state=" + STATE_SCHEDULED, null);
			if (c.moveToFirst() && !c.isNull(0)) next = c.getLong(0);
			c.close();
			if (next != 0) {
				Context context = getContext();
				PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(context,
						(AlarmManager) context.getSystemService(Context.ALARM_SERVICE), Math.max(next, now));
			}
		} catch (RuntimeException e) {
			Log.e("PIA3", "CalendarProvider2.scheduleNextAlarm()", e);
		}
	}
}

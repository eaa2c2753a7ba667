/*
 * Builds the schema of the app's calendar database in one onCreate pass: the tables and their
 * indexes, then cleanup and sync-id triggers, then views that join events and alerts with their
 * calendars. Last, it seeds sqlite_sequence so the four id-bearing tables start numbering at
 * MIN_ID. The single helper is kept on the application context and is shared by all callers of
 * getInstance. With version 1 and an empty onUpgrade, onCreate is the only place the schema is
 * built.
 */
package net.ixsaza.pi3.provider.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the app's own calendar provider. Tables and columns follow
 * android.provider.CalendarContract. Calendars, events, instances and alerts get ids from MIN_ID
 * up, so they never meet the ids of the device's calendar provider.
 */
public class CalendarDatabaseHelper extends SQLiteOpenHelper {

	/** Lowest _id of the rows of this provider; lower ids belong to the device's provider. */
	public static final long MIN_ID = 1000000000L;

	static final String DATABASE_NAME = "pi_calendar.db";
	static final int DATABASE_VERSION = 1;

	public interface Tables {
		String CALENDARS = "Calendars";
		String EVENTS = "Events";
		String INSTANCES = "Instances";
		String ATTENDEES = "Attendees";
		String REMINDERS = "Reminders";
		String CALENDAR_ALERTS = "CalendarAlerts";
		String EXTENDED_PROPERTIES = "ExtendedProperties";
	}

	public interface Views {
		String EVENTS = "view_events";
		String INSTANCES = "view_instances";
		String CALENDAR_ALERTS = "view_calendar_alerts";
	}

	private static CalendarDatabaseHelper sSingleton;

	public static synchronized CalendarDatabaseHelper getInstance(Context context) {
		// Takes the application context, so the process-wide instance holds no Activity.
		if (sSingleton == null) sSingleton = new CalendarDatabaseHelper(context.getApplicationContext());
		return sSingleton;
	}

	CalendarDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Example: "cal_sync" gives "cal_sync1 TEXT,cal_sync2 TEXT,…,cal_sync10 TEXT". There is no
	 * trailing comma, so both callers place it as the last column.
	 */
	private static String syncColumns(String prefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 10; i++) sb.append(i == 1 ? "" : ",").append(prefix).append(i).append(" TEXT");
		return sb.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column defaults are what a row gets when an insert leaves the column out.
		db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "account_name TEXT,"
				+ "account_type TEXT,"
				+ "_sync_id TEXT,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "mutators TEXT,"
				+ "name TEXT,"
				+ "calendar_displayName TEXT,"
				+ "calendar_color INTEGER,"
				+ "calendar_color_index TEXT,"
				+ "calendar_access_level INTEGER NOT NULL DEFAULT 700,"
				+ "visible INTEGER NOT NULL DEFAULT 1,"
				+ "sync_events INTEGER NOT NULL DEFAULT 0,"
				+ "calendar_location TEXT,"
				+ "calendar_timezone TEXT,"
				+ "ownerAccount TEXT,"
				+ "isPrimary INTEGER,"
				+ "canOrganizerRespond INTEGER NOT NULL DEFAULT 1,"
				+ "canModifyTimeZone INTEGER NOT NULL DEFAULT 1,"
				+ "canPartiallyUpdate INTEGER NOT NULL DEFAULT 0,"
				+ "maxReminders INTEGER NOT NULL DEFAULT 5,"
				+ "allowedReminders TEXT NOT NULL DEFAULT '0,1',"
				+ "allowedAvailability TEXT NOT NULL DEFAULT '0,1',"
				+ "allowedAttendeeTypes TEXT NOT NULL DEFAULT '0,1,2',"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ syncColumns("cal_sync")
				+ ");");

		// calendar_id is NOT NULL, so an event insert without a calendar fails.
		db.execSQL("CREATE TABLE " + Tables.EVENTS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_sync_id TEXT,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "mutators TEXT,"
				+ "lastSynced INTEGER NOT NULL DEFAULT 0,"
				+ "calendar_id INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "eventLocation TEXT,"
				+ "description TEXT,"
				+ "eventColor INTEGER,"
				+ "eventColor_index TEXT,"
				+ "eventStatus INTEGER,"
				+ "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "dtstart INTEGER,"
				+ "dtend INTEGER,"
				+ "eventTimezone TEXT,"
				+ "duration TEXT,"
				+ "allDay INTEGER NOT NULL DEFAULT 0,"
				+ "accessLevel INTEGER NOT NULL DEFAULT 0,"
				+ "availability INTEGER NOT NULL DEFAULT 0,"
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0,"
				+ "hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "rdate TEXT,"
				+ "exrule TEXT,"
				+ "exdate TEXT,"
				+ "original_id INTEGER,"
				+ "original_sync_id TEXT,"
				+ "originalInstanceTime INTEGER,"
				+ "originalAllDay INTEGER,"
				+ "lastDate INTEGER,"
				+ "hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanModify INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
				+ "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
				+ "organizer STRING,"
				+ "isOrganizer INTEGER,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "eventEndTimezone TEXT,"
				+ "customAppPackage TEXT,"
				+ "customAppUri TEXT,"
				+ "uid2445 TEXT,"
				+ syncColumns("sync_data")
				+ ");");
		// Serves the Events-to-Calendars join in the views and the calendar_cleanup trigger's
		// delete.
		db.execSQL("CREATE INDEX eventsCalendarIdIndex ON " + Tables.EVENTS + " (calendar_id);");

		// The unique key keeps one row per event occurrence, so a second insert of the same event,
		// begin and end fails.
		db.execSQL("CREATE TABLE " + Tables.INSTANCES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "begin INTEGER,"
				+ "end INTEGER,"
				+ "startDay INTEGER,"
				+ "endDay INTEGER,"
				+ "startMinute INTEGER,"
				+ "endMinute INTEGER,"
				+ "UNIQUE (event_id, begin, end));");
		// Indexes startDay for lookups of instances by day.
		db.execSQL("CREATE INDEX instancesStartDayIndex ON " + Tables.INSTANCES + " (startDay);");

		db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "attendeeName TEXT,"
				+ "attendeeEmail TEXT,"
				+ "attendeeStatus INTEGER,"
				+ "attendeeRelationship INTEGER,"
				+ "attendeeType INTEGER,"
				+ "attendeeIdentity TEXT,"
				+ "attendeeIdNamespace TEXT);");
		db.execSQL("CREATE INDEX attendeesEventIdIndex ON " + Tables.ATTENDEES + " (event_id);");

		db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "minutes INTEGER,"
				+ "method INTEGER NOT NULL DEFAULT 0);");
		db.execSQL("CREATE INDEX remindersEventIdIndex ON " + Tables.REMINDERS + " (event_id);");

		// The unique key allows one alert per event occurrence and alarm time. A second insert
		// with the same alarmTime, begin and event_id fails.
		db.execSQL("CREATE TABLE " + Tables.CALENDAR_ALERTS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "begin INTEGER NOT NULL,"
				+ "end INTEGER NOT NULL,"
				+ "alarmTime INTEGER NOT NULL,"
				+ "creationTime INTEGER NOT NULL DEFAULT 0,"
				+ "receivedTime INTEGER NOT NULL DEFAULT 0,"
				+ "notifyTime INTEGER NOT NULL DEFAULT 0,"
				+ "state INTEGER NOT NULL,"
				+ "minutes INTEGER,"
				+ "UNIQUE (alarmTime, begin, event_id));");

		db.execSQL("CREATE TABLE " + Tables.EXTENDED_PROPERTIES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "name TEXT,"
				+ "value TEXT);");
		db.execSQL("CREATE INDEX extendedPropertiesEventIdIndex ON " + Tables.EXTENDED_PROPERTIES + " (event_id);");

		// A hard delete of a calendar removes its events; a hard delete of an event removes what
		// hangs on it.
		db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON " + Tables.CALENDARS + " BEGIN"
				+ " DELETE FROM " + Tables.EVENTS + " WHERE calendar_id=old._id;"
				+ " END");
		// A calendar delete removes its events through calendar_cleanup, which fires this trigger
		// for each of those events. Its instances, attendees, reminders, alerts and extended
		// properties then go too.
		db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON " + Tables.EVENTS + " BEGIN"
				+ " DELETE FROM " + Tables.INSTANCES + " WHERE event_id=old._id;"
				+ " DELETE FROM " + Tables.ATTENDEES + " WHERE event_id=old._id;"
				+ " DELETE FROM " + Tables.REMINDERS + " WHERE event_id=old._id;"
				+ " DELETE FROM " + Tables.CALENDAR_ALERTS + " WHERE event_id=old._id;"
				+ " DELETE FROM " + Tables.EXTENDED_PROPERTIES + " WHERE event_id=old._id;"
				+ " END");
		// Exceptions follow a change of their series' _sync_id.
		db.execSQL("CREATE TRIGGER original_sync_update UPDATE OF _sync_id ON " + Tables.EVENTS + " BEGIN"
				+ " UPDATE " + Tables.EVENTS + " SET original_sync_id=new._sync_id"
				+ " WHERE original_id=old._id;"
				+ " END");

		// Views come after the tables and triggers they read.
		createViews(db);

		// Ids start at MIN_ID
		for (String table : new String[] { Tables.CALENDARS, Tables.EVENTS, Tables.INSTANCES, Tables.CALENDAR_ALERTS }) {
			// AUTOINCREMENT hands out one more than the stored seq, so the first row of each of
			// these tables gets MIN_ID. Attendees, Reminders and ExtendedProperties are not seeded
			// and start from 1. The sqlite_sequence table exists because the tables above use
			// AUTOINCREMENT.
			db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('" + table + "', " + (MIN_ID - 1) + ")");
		}
	}

	/**
	 * Each view is dropped first, so this can rebuild views over an existing database.
	 */
	private static void createViews(SQLiteDatabase db) {
		// displayColor is the event's own color when set, else its calendar's color.
		String calendarColumns = "Calendars.account_name AS account_name,"
				+ "Calendars.account_type AS account_type,"
				+ "Calendars.name AS name,"
				+ "Calendars.calendar_displayName AS calendar_displayName,"
				+ "Calendars.calendar_color AS calendar_color,"
				+ "Calendars.calendar_color_index AS calendar_color_index,"
				+ "Calendars.calendar_access_level AS calendar_access_level,"
				+ "Calendars.visible AS visible,"
				+ "Calendars.sync_events AS sync_events,"
				+ "Calendars.calendar_timezone AS calendar_timezone,"
				+ "Calendars.ownerAccount AS ownerAccount,"
				+ "Calendars.canOrganizerRespond AS canOrganizerRespond,"
				+ "Calendars.canModifyTimeZone AS canModifyTimeZone,"
				+ "Calendars.canPartiallyUpdate AS canPartiallyUpdate,"
				+ "Calendars.maxReminders AS maxReminders,"
				+ "Calendars.allowedReminders AS allowedReminders,"
				+ "Calendars.allowedAvailability AS allowedAvailability,"
				+ "Calendars.allowedAttendeeTypes AS allowedAttendeeTypes,"
				+ "Calendars.cal_sync1 AS cal_sync1, Calendars.cal_sync2 AS cal_sync2, Calendars.cal_sync3 AS cal_sync3,"
				+ "Calendars.cal_sync4 AS cal_sync4, Calendars.cal_sync5 AS cal_sync5, Calendars.cal_sync6 AS cal_sync6,"
				+ "Calendars.cal_sync7 AS cal_sync7, Calendars.cal_sync8 AS cal_sync8, Calendars.cal_sync9 AS cal_sync9,"
				+ "Calendars.cal_sync10 AS cal_sync10,"
				+ "COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor";
		db.execSQL("DROP VIEW IF EXISTS " + Views.EVENTS);
		// An inner join, so an event whose calendar row is missing does not appear in the view.
		db.execSQL("CREATE VIEW " + Views.EVENTS + " AS SELECT Events.*, " + calendarColumns
				+ " FROM " + Tables.EVENTS + " JOIN " + Tables.CALENDARS + " ON (Events.calendar_id=Calendars._id)");

		// _id is the event's id, as the app's instance models expect
		db.execSQL("DROP VIEW IF EXISTS " + Views.INSTANCES);
		// The Instances row's own _id is not selected; the occurrence is told apart by begin and
		// end. Being built on view_events, it also drops instances of events without a calendar.
		db.execSQL("CREATE VIEW " + Views.INSTANCES + " AS SELECT view_events.*,"
				+ " Instances.event_id AS event_id, Instances.begin AS begin, Instances.end AS end,"
				+ " Instances.startDay AS startDay, Instances.endDay AS endDay,"
				+ " Instances.startMinute AS startMinute, Instances.endMinute AS endMinute"
				+ " FROM " + Tables.INSTANCES + " JOIN " + Views.EVENTS + " ON (Instances.event_id=view_events._id)");

		db.execSQL("DROP VIEW IF EXISTS " + Views.CALENDAR_ALERTS);
		// Here _id is the alert's own id, unlike the instances view. Event and calendar fields
		// come from view_events, so an alert with no matching event is left out.
		db.execSQL("CREATE VIEW " + Views.CALENDAR_ALERTS + " AS SELECT CalendarAlerts._id AS _id,"
				+ " CalendarAlerts.event_id AS event_id, CalendarAlerts.begin AS begin, CalendarAlerts.end AS end,"
				+ " alarmTime, creationTime, receivedTime, notifyTime, state, minutes,"
				+ " title, eventLocation, description, allDay, calendar_id, eventTimezone, dtstart, rrule,"
				+ " hasAlarm, selfAttendeeStatus, eventStatus, visible, calendar_color, displayColor, account_name, account_type"
				+ " FROM " + Tables.CALENDAR_ALERTS + " JOIN " + Views.EVENTS + " ON (CalendarAlerts.event_id=view_events._id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

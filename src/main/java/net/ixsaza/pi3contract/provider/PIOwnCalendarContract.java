package net.ixsaza.pi3contract.provider;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Contract of the app's own calendar provider (net.ixsaza.pi3.provider.calendar.CalendarProvider2).
 * URIs, column names and query parameters ("caller_is_syncadapter", "account_name",
 * "account_type") are those of android.provider.CalendarContract, under the authority below.
 */
public final class PIOwnCalendarContract {

	public static final String AUTHORITY = "net.ixsaza.informant.provider.calendar";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private PIOwnCalendarContract() {
	}

	public static final class Calendars {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "calendars");
	}

	public static final class Events {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "events");
		/** The device's calendar provider, for change observers. */
		public static final Uri ANDROID_CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;

		public static final String _ID = "_id";
		public static final String CALENDAR_ID = "calendar_id";
		public static final String TITLE = "title";
		public static final String EVENT_LOCATION = "eventLocation";
		public static final String EVENT_COLOR = "eventColor";
		public static final String DTSTART = "dtstart";
		public static final String DTEND = "dtend";
		public static final String EVENT_TIMEZONE = "eventTimezone";
		public static final String EVENT_END_TIMEZONE = "eventEndTimezone";
		public static final String ALL_DAY = "allDay";
	}

	/** Append the first and the last millisecond of the window: instances/when/&lt;begin&gt;/&lt;end&gt;. */
	public static final class Instances {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "instances/when");
	}

	public static final class Attendees {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "attendees");
	}

	public static final class Reminders {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "reminders");
	}

	/** Written only as a sync adapter (caller_is_syncadapter with account_name and account_type). */
	public static final class ExtendedProperties {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "extendedproperties");
	}

	/** Alerts of event reminders (state 0 scheduled, 1 fired, 2 dismissed). */
	public static final class CalendarAlerts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIOwnCalendarContract.CONTENT_URI, "calendar_alerts");

		/**
		 * Sets a wake-up alarm at alarmTime whose broadcast (action EVENT_REMINDER, data
		 * calendar_alerts/&lt;alarmTime&gt;, extra "alarmTime") goes to the alert receiver.
		 */
		public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
			PIContract.scheduleAlarm(context, manager, CONTENT_URI, alarmTime);
		}
	}

	public static final class CalendarEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
			return new ParcelableEntityIterator(cursor) {
			};
		}
	}

	/**
	 * Event rows; with a resolver each also gets its attendees, reminders and extended properties
	 * and the PI provider's attachments (parent_type 2), locations and reminders (parent_type 0).
	 */
	public static final class EventsEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor cursor, final ContentResolver r) {
			return new ParcelableEntityIterator(cursor) {
				@Override
				protected void addSubValues(ParcelableEntity entity) {
					if (r == null) return;
					PIContract.addChildren(r, entity, Attendees.CONTENT_URI, "event_id=?");
					PIContract.addChildren(r, entity, Reminders.CONTENT_URI, "event_id=?");
					PIContract.addChildren(r, entity, ExtendedProperties.CONTENT_URI, "event_id=?");
					PIContract.addChildren(r, entity, PIContract.PIAttachments.CONTENT_URI, "parent_type=2 AND parent_id=?");
					PIContract.addChildren(r, entity, PIContract.PILocations.CONTENT_URI, "parent_type=0 AND parent_id=?");
					PIContract.addChildren(r, entity, PIContract.PIReminders.CONTENT_URI, "parent_type=0 AND parent_id=?");
				}
			};
		}
	}
}

package net.ixsaza.pi3contract.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Contract of the PI provider (net.ixsaza.pi3.provider.PIProvider). Each nested class names one
 * URI path; the columns are those of the tables and views that PIDatabaseHelper creates.
 * Queries accept the parameters "caller_is_syncadapter=true" (no deleted filter, hard deletes)
 * and, for tags, "account_id" (the sync state of that account).
 */
public final class PIContract {

	public static final String AUTHORITY = "net.ixsaza.informant.data";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Class name of the receiver of reminder alarms (written in net.ixsaza.pi3.alerts).
	 */
	static final String ALERT_RECEIVER_CLASS = "net.ixsaza.pi3.alerts.AlertReceiver";

	private PIContract() {
	}

	/** Task and note calendars (item_type 0 task, 1 note). */
	public static final class PICalendars {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "calendars");

		/**
		 * The _id of the calendar with that _sync_id, 0 when there is none.
		 */
		public static long getCalendarIdBySyncId(ContentResolver cr, String syncId) {
			long id = 0;
			Cursor c = cr.query(CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { syncId }, null);
			if (c != null) {
				if (c.moveToFirst()) id = c.getLong(0);
				c.close();
			}
			return id;
		}
	}

	/** Colour and icon overrides of calendar-provider calendars. */
	public static final class PICalendarInfo {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "calendar_info");
	}

	public static final class PITasks {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasks");
		/** Append the first and the last Julian day of the window. */
		public static final Uri CONTENT_BY_DAY_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasks/whenbyday");
		public static final Uri STATS_FOLDERS_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasksStatsFolders");
		public static final Uri STATS_CONTEXTS_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasksStatsContexts");
		public static final Uri STATS_TAGS_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasksStatsTags");
	}

	public static final class PITaskTemplates {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "task_templates");
	}

	/** Tag links of tasks (is_template 1 for task templates). */
	public static final class PITasksTags {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tasks_tags");
	}

	public static final class PINotes {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "notes");
		public static final Uri STATS_FOLDERS_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "notesStatsFolders");
		public static final Uri STATS_TAGS_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "notesStatsTags");
	}

	public static final class PINotesTags {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "notes_tags");
	}

	public static final class PITags {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "tags");
	}

	public static final class PIFolders {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "folders");
	}

	public static final class PIContexts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "contexts");
	}

	public static final class PISyncAccounts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "sync_accounts");
	}

	/** Attachments; parent_type 1 note, 2 event, 3 task, 4 event template, 5 task template. */
	public static final class PIAttachments {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "attachments");
		/** Append the file name; opened with ContentResolver.openFileDescriptor. */
		public static final Uri CONTENT_FILE_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "attachment_file");
	}

	/** Reminders; parent_type 1 task, 3 task template (events keep theirs in the calendar provider). */
	public static final class PIReminders {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "reminders");
	}

	/** Fired and scheduled task reminders (state 0 scheduled, 1 fired, 2 dismissed). */
	public static final class PITaskAlerts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "task_alerts");

		/**
		 * Sets a wake-up alarm at alarmTime whose broadcast (action EVENT_REMINDER, data
		 * task_alerts/&lt;alarmTime&gt;, extra "alarmTime") goes to the alert receiver.
		 */
		public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
			PIContract.scheduleAlarm(context, manager, CONTENT_URI, alarmTime);
		}
	}

	public static final class PISmartGroups {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "smartGroups");
	}

	/** Locations; parent_type 0 event, 1 task, 2 context, 5 task template. */
	public static final class PILocations {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "locations");
	}

	/** Attendees of event templates (is_template 1). */
	public static final class PIAttendees {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "attendees");
	}

	/** vCards of attached contacts. */
	public static final class PIContacts {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "contacts");
	}

	public static final class PIEventTemplates {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PIContract.CONTENT_URI, "event_templates");
	}

	public static final class CalendarInstances {
		public static final String _ID = "_id";
	}

	/**
	 * Shared by PITaskAlerts and PIOwnCalendarContract.CalendarAlerts.
	 */
	static void scheduleAlarm(Context context, AlarmManager manager, Uri alertsUri, long alarmTime) {
		if (manager == null) manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(CalendarContract.ACTION_EVENT_REMINDER);
		intent.setClassName(context.getPackageName(), ALERT_RECEIVER_CLASS);
		intent.setData(ContentUris.withAppendedId(alertsUri, alarmTime));
		intent.putExtra("alarmTime", alarmTime);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
		manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
	}

	/**
	 * Loads child rows through the resolver; "selection" has the parent id as its only argument.
	 */
	static void addChildren(ContentResolver r, ParcelableEntity entity, Uri uri, String selection) {
		Long id = entity.getEntityValues().getAsLong("_id");
		if (id == null) return;
		Cursor c = r.query(uri, null, selection, new String[] { String.valueOf(id) }, null);
		if (c != null) {
			while (c.moveToNext()) entity.addSubValue(uri, ParcelableEntityIterator.rowToValues(c));
			c.close();
		}
	}

	private static class RowIterator extends ParcelableEntityIterator {
		RowIterator(Cursor c) {
			super(c);
		}
	}

	/** Rows of a task query; with a resolver also its reminders, locations, attachments and tag links. */
	public static final class PITaskEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c, final ContentResolver r) {
			return new ParcelableEntityIterator(c) {
				@Override
				protected void addSubValues(ParcelableEntity entity) {
					if (r == null) return;
					addChildren(r, entity, PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=?");
					addChildren(r, entity, PILocations.CONTENT_URI, "parent_type=1 AND parent_id=?");
					addChildren(r, entity, PIAttachments.CONTENT_URI, "parent_type=3 AND parent_id=?");
					addChildren(r, entity, PITasksTags.CONTENT_URI, "is_template=0 AND task_id=?");
				}
			};
		}
	}

	/** Rows of a task template query; with a resolver also its children (template parent types). */
	public static final class PITaskTemplateEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c, final ContentResolver r) {
			return new ParcelableEntityIterator(c) {
				@Override
				protected void addSubValues(ParcelableEntity entity) {
					if (r == null) return;
					addChildren(r, entity, PIReminders.CONTENT_URI, "parent_type=3 AND parent_id=?");
					addChildren(r, entity, PILocations.CONTENT_URI, "parent_type=5 AND parent_id=?");
					addChildren(r, entity, PIAttachments.CONTENT_URI, "parent_type=5 AND parent_id=?");
					addChildren(r, entity, PITasksTags.CONTENT_URI, "is_template=1 AND task_id=?");
				}
			};
		}
	}

	/** Rows of a note query; with a resolver also its tag links and attachments. */
	public static final class PINoteEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c, final ContentResolver r) {
			return new ParcelableEntityIterator(c) {
				@Override
				protected void addSubValues(ParcelableEntity entity) {
					if (r == null) return;
					addChildren(r, entity, PINotesTags.CONTENT_URI, "note_id=?");
					addChildren(r, entity, PIAttachments.CONTENT_URI, "parent_type=1 AND parent_id=?");
				}
			};
		}
	}

	/**
	 * Rows of an event template query; with a resolver also its attachments (parent_type 4),
	 * attendees (is_template 1) and reminders (parent_type 2).
	 */
	public static final class PIEventTemplateEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c, final ContentResolver r) {
			return new ParcelableEntityIterator(c) {
				@Override
				protected void addSubValues(ParcelableEntity entity) {
					if (r == null) return;
					addChildren(r, entity, PIAttachments.CONTENT_URI, "parent_type=4 AND parent_id=?");
					addChildren(r, entity, PIAttendees.CONTENT_URI, "is_template=1 AND event_id=?");
					addChildren(r, entity, PIReminders.CONTENT_URI, "parent_type=2 AND parent_id=?");
				}
			};
		}
	}

	public static final class PICalendarEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PIContextEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PIFolderEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PITagEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PISmartGroupEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PIContactEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PIAttachmentEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

	public static final class PIReminderEntity {
		public static ParcelableEntityIterator newEntityIterator(Cursor c) {
			return new RowIterator(c);
		}
	}

}

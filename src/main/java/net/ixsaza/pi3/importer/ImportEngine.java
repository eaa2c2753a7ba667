package net.ixsaza.pi3.importer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import junit.framework.Assert;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

/**
 * Import engine import Pocket Informant 2 data into PI3
 *
 */
public class ImportEngine {
	
	// Pocket Informant 2 database path
	public static final String PI2_DB_PATHNAME = Environment.getExternalStorageDirectory().getPath() + "/PocketInformant/pi_data";		// Path of PI2 database
	private static final int PI2_DB_VERSION = 18;										// Minimum version supported
	
	// Importance flags
	private static final int IMPORTANCE_DB_NONE = 4;
	private static final int IMPORTANCE_DB_TOP = 3;
	private static final int IMPORTANCE_DB_HIGH = 2;
	private static final int IMPORTANCE_DB_NORMAL = 1;
	private static final int IMPORTANCE_DB_LOW = 0;
	
	// Interface to the parent service
	Service mParent;
	
	// Local account
	long mLocalAccountId;
	long mTaskCalendarId;
	
	// Mapping between PI2 task/folder/context id and PI3 ones
	private HashMap<Long, Long> mTaskIdMap;
	private HashMap<Long, Long> mFolderIdMap;
	private HashMap<Long, Long> mContextIdMap;
	private HashMap<String, Long> mTagIdMap;

	/**
	 * Exception class use to signal an error that occurred during import
	 *
	 */
	private class ErrorReportException extends Exception {
		/**
		 * This is the string resource id that is broadcast to the UI through reportError.
		 */
		int mMessageId;
		
		public ErrorReportException(int messageId) {
			mMessageId = messageId;
		}
	}
	
	/**
	 * Helper function to report an error to UI
	 * @param messageId
	 */
	public void reportError(int messageId) {
    	// Prepare intent
    	Intent intent = new Intent("net.ixsaza.informant.importer.ImportService.ACTION_REPORT_ERROR");
    	intent.putExtra("messageId", messageId);
    	mParent.sendBroadcast(intent);
    }
    
	/**
	 * Helper function to report import progress to UI
	 * @param messageId
	 */
    public void reportProgress(int messageId, int index, int total) {
    	// Prepare intent
    	Intent intent = new Intent("net.ixsaza.informant.importer.ImportService.ACTION_REPORT_PROGRESS");
    	intent.putExtra("messageId", messageId);
    	intent.putExtra("index", index);
    	// Callers pass -1 for index and total when no count applies, as in the finished and
    	// parent-update messages.
    	intent.putExtra("total", total);
    	mParent.sendBroadcast(intent);
    }
	
	/**
	 * Class constructor
	 * @param parent
	 */
	public ImportEngine(Service parent) {
		mParent = parent;
	}

	/**
	 * Main import function
	 */
	public void startImport() {
		// Open PI2 database
		SQLiteDatabase db = openDatabase();
		if (db != null) {
			// We are good
			try {
				// Retrieve local account id
		    	Cursor cursor = mParent.getContentResolver().query(
		    			PIContract.PISyncAccounts.CONTENT_URI, 
		    			new String[]{"_id", "taskCalendarId"}, 
						"account_type=0", 
						null, null);
		    	
		    	// A local account (account_type=0) must already exist. A failed assert throws
		    	// AssertionFailedError, which the ErrorReportException handler below does not
		    	// catch.
		    	Assert.assertNotNull(cursor);
		    	Assert.assertTrue(cursor.moveToFirst());
		    	
		    	// Only the first matching account row is used.
		    	mLocalAccountId = cursor.getLong(0);
		    	mTaskCalendarId = cursor.getLong(1);
		    	cursor.close();
		    	
				// Import contexts, projects and build lookup maps
				importLookups(db);
				
				// Import tags
				importTags(db);
				
				// Import tasks and build task id map
				importTasks(db);
				
				// Import events
				importEvents(db);
				
				// Report we are done
				reportProgress(R.string.message_importing_finished, -1, -1);
			} catch (ErrorReportException ex) {
				// Report the error to UI
				this.reportError(ex.mMessageId);
			} catch (SQLiteException ex) {
				Log.e("PIA3", "", ex);
				this.reportError(R.string.error_import_invalid_structure);
			}
			
			// Close database
			db.close();
		}
	}
	
	/**
	 * Open PI2 database
	 * @return	SQLiteDatabase if successful, null otherwise
	 */
	SQLiteDatabase openDatabase() {
		// Check if the file really exists
		File file = new File(PI2_DB_PATHNAME);
		// A missing file is reported here, and startImport then does nothing.
		if (!file.exists()) {
			reportError(R.string.error_import_file_does_not_exist);
			return null;
		}
		
		// Open the database
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PI2_DB_PATHNAME, null, SQLiteDatabase.OPEN_READONLY);
		
		// Check database version
		int version = db.getVersion();
		// Only versions below 18 are rejected. Any newer version is read with the same column
		// lists.
		if (version < PI2_DB_VERSION) {
			// Unsupported version
			reportError(R.string.error_import_file_incorrect_version);
			db.close();
			db = null;
		}
		
		return db;
	}
	
	/**
	 * Import tasks
	 * @param db PI2 database
	 * @throws ErrorReportException 
	 */
	@SuppressWarnings("unchecked")
	private void importTasks(SQLiteDatabase db) throws ErrorReportException {
		// Create task id maps
		mTaskIdMap = new HashMap<Long, Long>();
		
		// Columns to read from PI2 task database
		String[] columns = {
			"task_id",
			"subject",
			"date_start",
			"date_end",
			"date_start_time",
			"date_end_time",
			"date_alarm",
			"date_completed",
			"status",
			"progress",
			"importance",
			"recur_id",
			"recur_details",
			"categories",
			"note",
			"privacy",
			"external_uid",
			"modified",
			"project_id",
			"context_id",
			"starred",
			"gtd_status",
			"template_name",
			"icon",
			"color",
			"links",
			"priority",
			"parent_id",
			"calendar_id"
		};
		
		// Content resolver
		ContentResolver provider = mParent.getContentResolver();
		
		// Do the query
		Cursor cursor;
		try {
			cursor = db.query(
					"task",
					columns,
					null,
					null,
					null,
					null,
					null);
		} catch (SQLiteException ex) {
			cursor = null;
		}
		
		// If we failed to retrieve tasks
		if (cursor == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		
		// Task parent ids in the PI2 table are PI2 task ids. Each task is first inserted with that
		// raw id, and all of them are remapped in a second pass once every task has a new id. A
		// parent may come later in the cursor than its child, so the mapping cannot be done during
		// the insert loop.
		boolean needParentUpdate = false;
		int count = cursor.getCount();
		
		if (cursor.moveToFirst()) {
			int index = 0;
			
			// Handle each task
			do {
				// Update progress
				reportProgress(R.string.message_importing_tasks_template, index++, count);
				
				// Check template flag, this is flag that indicate this is a draft or template of a task
				String templateName = cursor.getString(cursor.getColumnIndexOrThrow("template_name"));
				// Templates are skipped before they get an id mapping. The progress index still
				// counts them.
				if (!TextUtils.isEmpty(templateName))
					continue;		// Ignore the template
				
				// Task column
				long pi2TaskId = cursor.getLong(cursor.getColumnIndexOrThrow("task_id"));
				
				// Prepare content value for task
				ContentValues values = new ContentValues();
				values.put("title", cursor.getString(cursor.getColumnIndexOrThrow("subject")));
				values.put("note", cursor.getString(cursor.getColumnIndexOrThrow("note")));
				// Every imported task goes into the local account's task calendar, whatever its
				// PI2 calendar_id.
				values.put("calendar_id", mTaskCalendarId);
				values.put("starred", cursor.getInt(cursor.getColumnIndexOrThrow("starred")));
				values.put("action", cursor.getInt(cursor.getColumnIndexOrThrow("gtd_status")));
				values.put("completed", cursor.getLong(cursor.getColumnIndexOrThrow("date_completed")));
				values.put("importance", importancePI2ToPI3(cursor.getInt(cursor.getColumnIndexOrThrow("importance"))));
				values.put("progress", cursor.getInt(cursor.getColumnIndexOrThrow("progress")));
				String strColor = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				if (!TextUtils.isEmpty(strColor)) {
					try {
						// A color that does not parse as an int is dropped and the task is stored
						// without task_color.
						values.put("task_color", Integer.parseInt(strColor));
					}
					catch (Exception ex) {
					}
				}
				
				// Check if we have a start and end date
				long startDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_start"));
				Time startTime = new Time();
				// A date of 0 means "no date". In that case neither the date nor its with-time
				// flag is written.
				if (startDate != 0) {
					// Set start date
					values.put("startDate", startDate);
					values.put("startDateWithTime", cursor.getInt(cursor.getColumnIndexOrThrow("date_start_time")));
				}
				
				// Check if we have a end date
				long endDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_end"));
				if (endDate != 0) {
					// Set end date
					values.put("endDate", endDate);
					values.put("endDateWithTime", cursor.getInt(cursor.getColumnIndexOrThrow("date_end_time")));
				}
				
				// Check if the task belongs to a folder
				long pi2FolderId = cursor.getLong(cursor.getColumnIndexOrThrow("project_id"));
				// A folder id of 0 means none. An id that is missing from mFolderIdMap is dropped
				// rather than stored unmapped.
				if (pi2FolderId != 0) {
					if (mFolderIdMap.containsKey(pi2FolderId)) {
						// Yes we have the folder in the new database
						values.put("folderId", mFolderIdMap.get(pi2FolderId));
					}
				}
				
				// Check if the task belongs to a context
				long pi2ContextId = cursor.getLong(cursor.getColumnIndexOrThrow("context_id"));
				if (pi2ContextId != 0) {
					// Yes we have the context in the new database
					if (mContextIdMap.containsKey(pi2ContextId))
						values.put("contextId", mContextIdMap.get(pi2ContextId));
				}

				// Import RRULE if available
				String rrule = loadRRule(db, cursor.getLong(cursor.getColumnIndexOrThrow("recur_id")));
				if (!TextUtils.isEmpty(rrule)) {
					values.put("rrule", rrule);
					
					// Recurrence type
					switch (cursor.getInt(cursor.getColumnIndexOrThrow("recur_details"))) {
					case 0:
						values.put("recType", 0);
						break;
					case 1:
						values.put("recType", 1);
						break;
					case 2:
						values.put("recType", 2);
						break;
					}
				}
				
				// Retrieve tags
				ArrayList<Long> tagIds = null;
				String strTags = cursor.getString(cursor.getColumnIndexOrThrow("categories"));
				if (!TextUtils.isEmpty(strTags)) {
					// We have tags, split tags
					String[] tags = strTags.split(",");
					tagIds = new ArrayList<Long>();
					for (String tag : tags) {
						// Find the mapping id for each tag
						if (mTagIdMap.containsKey(tag)) {
							tagIds.add(mTagIdMap.get(tag));
						}
					}
				}
				
				// Retrieve reminder if available
				long reminderDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_alarm"));
				
				// Retrieve parent id if available
				long parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent_id"));
				if (!needParentUpdate && parentId != 0)
					needParentUpdate = true;
				// This is still the PI2 parent id. The pass after the loop replaces it through
				// mTaskIdMap.
				values.put("parentId", parentId);
				
				// Insert the task into database
				Uri uri = provider.insert(PIContract.PITasks.CONTENT_URI, values);
				// If the insert returns null, the task gets no id mapping, reminder or tags, and
				// the loop goes on.
				if (uri != null) {
					// Get the task ID
					long newTaskId = Long.parseLong(uri.getLastPathSegment());
					
					// Save a map of PI2 task ID and the newly created task ID
					mTaskIdMap.put(pi2TaskId, newTaskId);

					// Add task links to database
					ArrayList<ContentProviderOperation> operations = 
							new ArrayList<ContentProviderOperation>();
					
					// Process reminder table
					if (reminderDate != 0) {
						// The reminder is stored as the absolute date_alarm value against the new
						// task id.
						operations.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI)
								.withValue("parent_id", newTaskId)
								.withValue("parent_type", 1)
								.withValue("date", reminderDate)
								.build());
					}
					
					// Process task-tag table
					if (tagIds != null && tagIds.size() != 0) {
						for (Long id : tagIds) {
							operations.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI)
									.withValue("task_id", newTaskId)
									.withValue("tag_id", id)
									.build());
						}
					}
					
					// Apply the operations
					try {
						// The batch is skipped when there is no reminder and no matched tag.
						if (operations.size() != 0)
							provider.applyBatch("net.ixsaza.informant.data", operations);
					} catch (Exception ex) {
						Log.e("PIA3", "", ex);
						// A batch failure aborts the whole import. Rows inserted before it stay in
						// place.
						cursor.close();
						throw new ErrorReportException(R.string.error_unknown);
					}
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		// Update parent id if needed
		if (needParentUpdate) {
			// Do the query
			cursor = provider.query(PIContract.PITasks.CONTENT_URI,
						new String[]{"_id", "parentId"},
						"parentId != 0",
						null,
						null);
			
			// If we failed to retrieve tasks
			if (cursor == null)
				throw new ErrorReportException(R.string.error_import_invalid_structure);
			
			// Report update parent id
			reportProgress(R.string.message_updating_parent_ids, -1, -1);
			
			// Array list to receive batch updates
			ArrayList<ContentProviderOperation> operations = 
					new ArrayList<ContentProviderOperation>();
			
			// If we have any tasks
			if (cursor.getCount() != 0) {
				// Move to the first record
				cursor.moveToFirst();
				
				// The selection covers every task row in the provider with a nonzero parentId; the
				// check below keeps rows that this run did not insert.
				while (!cursor.isAfterLast()) {
					long taskId = cursor.getLong(0);
					long parentId = cursor.getLong(1);
					
					// Only the tasks of this import are remapped; rows whose parent id is not a key
					// of mTaskIdMap keep the value they have. A skipped template or a failed insert
					// never enters the map.
					if (mTaskIdMap.containsKey(parentId) && mTaskIdMap.containsValue(taskId)) {
						operations.add(ContentProviderOperation
								.newUpdate(PIContract.PITasks.CONTENT_URI)
								.withSelection("_id = " + taskId, null)
								.withValue("parentId", mTaskIdMap.get(parentId))
								.build());
					}
					
					// Move to next task
					cursor.moveToNext();
				}
			}
			cursor.close();
			
			// Apply the operations
			try {
				provider.applyBatch("net.ixsaza.informant.data", operations);
			} catch (Exception ex) {
				Log.e("PIA3", "", ex);
				throw new ErrorReportException(R.string.error_unknown);
			}
		}
	}
	
	/**
	 * Import events
	 * @param db PI2 database
	 * @throws ErrorReportException 
	 */
	private void importEvents(SQLiteDatabase db) throws ErrorReportException {
		// Columns to read from PI2 event database
		String[] columns = {
			"event_id",
			"subject",
			"location",
			"date_start",
			"date_end",
			"all_day",
			"attendees",
			"alarm",
			"status",
			"note",
			"recur_id",
			"categories",
			"privacy",
			"exception_id",
			"external_uid",
			"modified",
			"template_name",
			"icon",
			"color",
			"links",
			"calendar_id",
			"time_zone",
			"time_zone_end"
		};
		
		// Content resolver
		ContentResolver provider = mParent.getContentResolver();
		
		// Do the query
		Cursor cursor = db.query(
					"event",
					columns,
					null,
					null,
					null,
					null,
					null);
		
		// If we failed to retrieve events
		if (cursor == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		
		// Create a new calendar for the event
		long calendarId = 0;
		// The calendar is created only when the event table has rows. Each run creates another
		// calendar.
		if (cursor.getCount() != 0) {
			// First create the new calendar
			Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_name", "PIO Calendar")
					.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
					.build();
		
			ContentValues calValues = new ContentValues();
			calValues.put("account_name", "PIO Calendar");
			calValues.put("account_type", PI.PIO_ACCOUNT_TYPE);
			calValues.put("calendar_access_level", 700);
			calValues.put("name", "PI2 Imported Calendar");
			calValues.put("calendar_displayName", "PI2 Imported Calendar");
			calValues.put("calendar_color", 0xff409040);
			calValues.put("calendar_timezone", TimeZone.getDefault().getID());
			calValues.put("dirty", 0);
			calValues.put("sync_events", 1);
			calValues.put("calendar_access_level", 700);
			// canOrganizerRespond is set only on API level 14 and up.
			if (Utils.isAPI(14))
				calValues.put("canOrganizerRespond", 0);
			calValues.put("visible", 1);
			
			// Write to database
			try {
				// If this insert fails, the import stops with an error report.
				calendarId = Long.parseLong(provider.insert(calUri, calValues).getLastPathSegment());			
			} catch (Exception e) {
				// We didn't manage to create the calendar
				Log.e("PIA3", "", e);
				cursor.close();
				throw new ErrorReportException(R.string.error_unknown);
			}
		}
		
		// Now importing the events
		int count = cursor.getCount();
		
		// If we have successfully create a calendar and there are events
		if (calendarId != 0 && cursor.moveToFirst()) {
			int index = 0;
			
			// Handle each event
			do {
				// Update progress
				reportProgress(R.string.message_importing_events_template, index++, count);
				
				// Check template flag, this is flag that indicate this is a draft or template of an event
				String templateName = cursor.getString(cursor.getColumnIndexOrThrow("template_name"));
				if (!TextUtils.isEmpty(templateName))
					continue;		// Ignore the template
				
				// Prepare content value for event
				ContentValues values = new ContentValues();
				values.put("title", cursor.getString(cursor.getColumnIndexOrThrow("subject")));
				values.put("description", cursor.getString(cursor.getColumnIndexOrThrow("note")));
				values.put("calendar_id", calendarId);
				values.put("eventLocation", cursor.getString(cursor.getColumnIndexOrThrow("location")));
				
				long startDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_start"));
				long endDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_end"));
				boolean isAllDay = cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) != 0;
				
				// Fix issue with date and time for all day events
				if (isAllDay) {
					// All-day dates are moved to midnight GMT of their Julian day.
					startDate = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(startDate), "GMT");
					endDate = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(endDate), "GMT");
					
					// If the end falls before the start, the event ends one second before the next
					// midnight. For example, 24*60*60*1000 - 1000 = 86,399,000 ms after the start
					// gives 23:59:59 on the same day.
					if (endDate < startDate)
						endDate = startDate + 24 * 60 * 60 * 1000 - 1000;
				}
				
				// Set start date
				values.put("dtstart", startDate);
				
				// Import RRULE if available
				String rrule = loadRRule(db, cursor.getLong(cursor.getColumnIndexOrThrow("recur_id")));
				// The Android calendar model uses dtend for single events and a duration for
				// recurring ones. That is why only one of the two is written.
				if (TextUtils.isEmpty(rrule)) {
					// Set end date
					values.put("dtend", endDate);
				} else {
					// Set RRULE
					values.put("rrule", rrule);
					values.put("duration", UtilsRRule.getDuration(startDate, endDate, isAllDay));
				}
				values.put("allDay", isAllDay ? 1 : 0);
				values.put("calendar_id", calendarId);
				// Events are tagged with the device's current time zone, not the PI2 time_zone
				// column.
				values.put("eventTimezone", TimeZone.getDefault().getID());
				
				// Retrieve tags
				ArrayList<Long> tagIds = null;
				String strTags = cursor.getString(cursor.getColumnIndexOrThrow("categories"));
				if (!TextUtils.isEmpty(strTags)) {
					// We have tags, split tags
					String[] tags = strTags.split(",");
					tagIds = new ArrayList<Long>();
					for (String tag : tags) {
						// Find the mapping id for each tag
						if (mTagIdMap.containsKey(tag)) {
							tagIds.add(mTagIdMap.get(tag));
						}
					}
				}
				
				// Insert the event into database
				Uri uri = provider.insert(PIOwnCalendarContract.Events.CONTENT_URI, values);
				if (uri != null) {
					// Get the event ID
					long newEventId = Long.parseLong(uri.getLastPathSegment());

					// First set the color for the event if needed
					String strColor = cursor.getString(cursor.getColumnIndexOrThrow("color"));
					if (!TextUtils.isEmpty(strColor)) {
						try {
							// A color of 0 and an unparsable color are both left unset.
							int color = Integer.parseInt(strColor);
							// Import only if color other than 0
							if (color != 0)
								PICalendarContractUtils.saveEventColor(provider, newEventId, color);
						}
						catch (Exception ex) {
						}
					}
					
					// Create the reminders if needed
					String strAlarms = cursor.getString(cursor.getColumnIndexOrThrow("alarm"));
					if (TextUtils.isEmpty(strAlarms) == false) {
						// Split the alarms
						String[] alarms = strAlarms.split(",");
						if (alarms != null && alarms.length != 0) {
							// Now add the reminders
							ArrayList<ContentProviderOperation> operations = 
									new ArrayList<ContentProviderOperation>();
							for (String strAlarm : alarms) {
								// Parse the value
								int alarm = 0;
								try {
									// Entries that are not numbers are skipped. Every other entry
									// becomes one reminder whose minutes value is taken as stored.
									alarm = Integer.parseInt(strAlarm);
								} catch (Exception ex) {
									// Ignore this alarm
									continue;
								}
								
								operations.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI)
										.withValue("event_id", newEventId)
										.withValue("minutes", alarm)
										.withValue("method", 1)
										.build());
							}
							
							// Apply the operations
							try {
								provider.applyBatch("net.ixsaza.informant.provider.calendar", operations);
							} catch (Exception ex) {
								Log.e("PIA3", "", ex);
								cursor.close();
								throw new ErrorReportException(R.string.error_unknown);
							}
						}
					}
					
					// Process tags
					if (tagIds != null) {
						// An empty list is passed on when none of the event's tag names matched.
						PICalendarContractUtils.saveEventTags(provider, newEventId, tagIds);
					}
				}
			} while (cursor.moveToNext());
		}
		
		// Close the cursor
		cursor.close();
	}
	
	/**
	 *  Import context and folder lookups 
	 * @param db PI2 database
	 * @throws ErrorReportException 
	 */
	private void importLookups(SQLiteDatabase db) throws ErrorReportException {
		mContextIdMap = new HashMap<Long, Long>();
		mFolderIdMap = new HashMap<Long, Long>();
		
		// Columns to read from PI2 database
		String[] columns = {
				"lookup_id",
				"type",
				"value",
				"custom_field_1",
				"custom_field_2",
				"custom_field_3",
				"custom_field_4",
				"custom_field_5",
				"external_uid",
				"modified"
		};
			
		// Do the query
		ContentResolver provider = mParent.getContentResolver();
		Cursor cursor = db.query(
					"lookup",
					columns,
					null,
					null,
					null,
					null,
					null);
		
		if (cursor == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		
		int count = cursor.getCount();
		int index = 0;
		
		// If we successfully retrieve any lookups
		if (cursor.moveToFirst()) {			
			// Insert the lookups into database
			do {
				// Report the progress
				reportProgress(R.string.message_importing_contexts_folders_template, index++, count);
				
				// Lookup id
				long lookupId = cursor.getLong(cursor.getColumnIndexOrThrow("lookup_id"));
				// Lookup rows whose type is neither 1 nor 2 are read but not imported.
				int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				
				// Prepare value
				ContentValues values = new ContentValues();
				
				// Type 1 is a context, type 2 is a project (folder)
				if (type == 1) {
					values.put("context_title", cursor.getString(cursor.getColumnIndexOrThrow("value")));
					values.put("context_account_id", mLocalAccountId);
					
					// Insert the lookup into the database
					Uri uri = provider.insert(PIContract.PIContexts.CONTENT_URI, values);
					if (uri != null) {
						// Get the context id and map the ID
						long pi3ContextId = Long.parseLong(uri.getLastPathSegment());
						// Both maps are keyed by PI2 lookup_id. The tasks' context_id and
						// project_id columns are looked up with that key.
						mContextIdMap.put(lookupId, pi3ContextId);
					}
				} else if (type == 2) {
					values.put("folder_title", cursor.getString(cursor.getColumnIndexOrThrow("value")));
					values.put("folder_account_id", mLocalAccountId);
					
					// Insert the folder into the database
					Uri uri = provider.insert(PIContract.PIFolders.CONTENT_URI, values);
					if (uri != null) {
						// Get the folder id and map the ID
						long pi3FolderId = Long.parseLong(uri.getLastPathSegment());
						mFolderIdMap.put(lookupId, pi3FolderId);
					}
				}
			} while (cursor.moveToNext());
		}
		
		// Close the cursor
		cursor.close();
	}
	
	/**
	 * Import tags
	 * @param db 
	 * @throws ErrorReportException 
	 */
	private void importTags(SQLiteDatabase db) throws ErrorReportException {
		// Columns to read from PI2 database
		String[] columns = {
				"category_id",
				"name",
				"icon",
				"color",
				"external_uid",
				"modified",
				"flags"
		};
		
		mTagIdMap = new HashMap<String, Long>();
		
		// Do the query
		ContentResolver provider = mParent.getContentResolver();
		Cursor cursor = db.query(
					"category",
					columns,
					null,
					null,
					null,
					null,
					null);
		
		if (cursor == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		
		int count = cursor.getCount();
		int index = 0;
		
		// If we successfully retrieve any tags
		if (cursor.moveToFirst()) {			
			// Insert the tags into database
			do {
				// Report the progress
				reportProgress(R.string.message_importing_tags_template, index++, count);
				
				// Tag name
				String tagName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				
				// Prepare value
				ContentValues values = new ContentValues();
				
				values.put("tag_title", tagName);
				String strColor = cursor.getString(cursor.getColumnIndexOrThrow("color"));
				if (!TextUtils.isEmpty(strColor)) {
					try {
						values.put("tag_color", Integer.parseInt(strColor));
					}
					catch (Exception ex) {
					}
				}
				values.put("tag_icon", cursor.getString(cursor.getColumnIndexOrThrow("icon")));
				
				// Insert the tag into the database
				Uri uri = provider.insert(PIContract.PITags.CONTENT_URI, values);
				if (uri != null) {
					// Get the tag id and map the title
					long pi3tagId = Long.parseLong(uri.getLastPathSegment());
					// The map is keyed by tag name. When two categories share a name, the later
					// one's id replaces the earlier one's for all tag lookups.
					mTagIdMap.put(tagName, pi3tagId);
				}
			} while (cursor.moveToNext());
		}
		
		// Close the cursor
		cursor.close();
	}
	
	/**
	 * Load RRULE
	 * @param db PI2 database
	 * @param recurId ID of the recurrence record
	 * @return The string representation of the RRULE, return null if the recurrence is invalid
	 */
	private String loadRRule(SQLiteDatabase db, long recurId) {
		// If we don't have a recur ID, nothing to do
		if (recurId == 0)
			return null;
		
		// Recurrence information table
		String[] columns = {
				"recur_id",
				"parent_id",
				"parent_type",
				"type",
				"interval",
				"time_start",
				"time_end",
				"pattern_start",
				"pattern_end",
				"occurrences",
				"day_of_week_mask",
				"day_of_month",
				"month_of_year",
				"instance",
				"modified",
				"time_zone"
		};
		
		// Where clause
		String whereClause = "recur_id=" + recurId;
		
		// Do the query
		Cursor cursor = db.query("recur",
				columns,
				whereClause,
				null,
				null,
				null,
				null);
		
		String rrule = null;
		if (cursor != null) {
			// We have a cursor, move to the first record
			if (cursor.moveToFirst()) {
				// Initialize RRULE object
				RRule rRule = new RRule();
				
				// Any exception while building the rule leaves rrule null, so the item is imported
				// without recurrence.
				try {
					// Recurrence type
					int recurType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
					// Types 0 to 5 map to these frequencies. Types 3 and 5 also use the instance
					// column, and any other type gives no recurrence.
					switch (recurType) {
					case 0:
						rRule.setFreq(Frequency.DAILY);
						break;
						
					case 1:
						rRule.setFreq(Frequency.WEEKLY);
						break;
						
					case 2:
					case 3:
						rRule.setFreq(Frequency.MONTHLY);
						break;
						
					case 4:
					case 5:
						rRule.setFreq(Frequency.YEARLY);
						break;
		
					default:
						// Unsupported recurrence type
						cursor.close();
						return null;
					}
					
					// Interval
					int interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));
					
					// Interval of 0 is interpreted of value of 1
					interval = interval < 1 ? 1 : interval;
					rRule.setInterval(interval);
					
					// INSTANCE
					int dayOfWeekMask = cursor.getInt(cursor.getColumnIndexOrThrow("day_of_week_mask"));
					int instance = 0;
					// For the other types, instance stays 0 and the weekday carries no ordinal.
					if (recurType == 3 || recurType == 5) {
						instance = cursor.getInt(cursor.getColumnIndexOrThrow("instance"));
					}
					if (recurType == 5) {
						rRule.setByMonth(new int[] { cursor.getInt(cursor.getColumnIndexOrThrow("month_of_year")) });
					}
					
					// BYDAY
					if ((dayOfWeekMask != 0) && 
						recurType != 4 && 
						recurType != 0) {
						// Handle the retrieved mask
						ArrayList<WeekdayNum> wDays = new ArrayList<WeekdayNum>(); 
						// The mask bits run from 0x01 for Sunday up to 0x40 for Saturday. For
						// example, 0x22 gives Monday and Friday.
						if ((dayOfWeekMask & 0x01) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.SU));
						if ((dayOfWeekMask & 0x02) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.MO));
						if ((dayOfWeekMask & 0x04) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.TU));
						if ((dayOfWeekMask & 0x08) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.WE));
						if ((dayOfWeekMask & 0x10) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.TH));
						if ((dayOfWeekMask & 0x20) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.FR));
						if ((dayOfWeekMask & 0x40) != 0)
							wDays.add(new WeekdayNum(instance, Weekday.SA));
						
						rRule.setByDay(wDays);
					}
					
					// Repeat option
					int occurrences = cursor.getInt(cursor.getColumnIndexOrThrow("occurrences"));
					// A positive occurrence count wins over pattern_end. When both are 0, the rule
					// has no end.
					if (occurrences > 0) {
						rRule.setCount(occurrences);
					} else {
						long patternEnd = cursor.getLong(cursor.getColumnIndexOrThrow("pattern_end"));
						if (patternEnd != 0) {
							Time until = new Time();
							until.set(patternEnd);
							// Time.month is zero-based, so 1 is added. The until date is the local
							// calendar day of pattern_end.
							DateValueImpl endDate = new DateValueImpl(until.year, 1 + until.month, until.monthDay);
							rRule.setUntil(endDate);
						}
					}
					
					// Convert RRULE to string
					rrule = UtilsRRule.rruleToString(rRule);
				} catch (Exception ex) {
					// Ignore any errors that occurred
				}
			}
			
			// Close the cursor when done
			cursor.close();
		}
		
		// Return the loaded RRULE
		return rrule;
	}
	
	/**
	 * Sub-routine that converts importance flag from PI2 to PI3
	 * @param impPI2	Importance value in PI2
	 * @return			Importance value in PI3
	 */
	static int importancePI2ToPI3(int impPI2) {
		// Initialize value
		int impPI3 = 0;
		
		// Convert the importance
		switch (impPI2) {
		// PI2 values 0 to 3 map to 1 to 4. IMPORTANCE_DB_NONE and any unknown value map to 0.
		case IMPORTANCE_DB_LOW:
			impPI3 = 1;
			break;
		case IMPORTANCE_DB_NORMAL:
			impPI3 = 2;
			break;
		case IMPORTANCE_DB_HIGH:
			impPI3 = 3;
			break;
		case IMPORTANCE_DB_TOP:
			impPI3 = 4;
			break;
		case IMPORTANCE_DB_NONE:
			break;
		}
		
		return impPI3;
	}
}

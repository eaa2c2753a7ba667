/*
 * Static helpers that act on tasks, either by launching an editor or picker screen or by writing
 * straight to the task provider. Launcher methods pack the current values and a "cookie" (the task
 * id as text) into an Intent and call startActivityForResult with a fixed request code. The
 * matching process* and edit* overloads then apply the returned values. Multi-task methods take
 * task ids as strings and either join them into an SQL IN list or batch one operation per id
 * against the authority "net.ixsaza.informant.data". Most writes end with Sync.triggerSync.
 * Completing a repeating task inserts the next occurrence, with its tags, locations, reminders,
 * attachments and list children, before the original row is updated.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.alerts.AlertTask;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.UtilsText;

/**
 * Holds no state; every member is static, and the dialog and picker callbacks keep what they need
 * in final locals or captured parameters.
 */
public class ActionTask {
	
	/**
	 * Plain entry point: no contact (0) and no title, so the editor gets only the optional filter
	 * and default-template extras.
	 */
	public static void newTask(BaseActivity activity, ModelTask.TaskFilter filter) {
		newTask(activity, filter, 0, null);
	}
	
	/**
	 * The checks run in order: default calendar, basic task limit, demo limit. The first one that
	 * fails ends the call without opening the editor. Extras are added only for a non-null filter,
	 * a non-zero contact and a non-null title, so the editor can tell which of them were supplied.
	 */
	public static void newTask(BaseActivity activity, ModelTask.TaskFilter filter, long contactId, String title) {
		if( !checkForDefaultCalendar(activity) )
			return;

		if( !MainActivityUtils.checkBasicTasksLimit(activity) )
			return;

		if( !MainActivityUtils.checkDemoLimit(activity, PIContract.PITasks.CONTENT_URI) )
			return;
		
	    Intent i = new Intent(activity, TaskEditorActivity.class);
	    if( filter != null )
	    	i.putExtra("filter", filter.toString());
	    if( contactId != 0 )
	    	i.putExtra("contactId", contactId);
	    if( title != null )
	    	i.putExtra("title", title);
	    
	    // A stored template id of 0 means no default template, and then the "applyTemplate" extra
	    // is left out.
	    long defaultTemplate = Prefs.getInstance(activity).getLong("defaultTaskTemplate");
	    if( defaultTemplate != 0 ) 
	    	i.putExtra("applyTemplate", defaultTemplate);
	    // Every launch of TaskEditorActivity from this class uses request code 200; the only other
	    // editor, the event editor in convertToEvent, uses 201.
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * Passes -1 for hour and minutes, the value the four-argument overload treats as not given.
	 */
	public static void newTask(BaseActivity activity, int day) {
		newTask(activity, day, -1, -1);
	}

	public static void newTask(BaseActivity activity, String title) {
		Log.i("PIA3", "New task with title");
		newTask(activity, null, 0, title);
	}

	/**
	 * Checks only the default calendar, not the task or demo limits. It hands the editor a
	 * prefilled "model" entity holding just the title, instead of the "title" extra that the other
	 * overloads use.
	 */
	public static void newTaskNoSave(Activity activity, String title) {
		if( !checkForDefaultCalendar(activity) )
			return;

		Intent i = new Intent(activity, TaskEditorActivity.class);
	    ParcelableEntity model = new ParcelableEntity();
	    model.getEntityValues().put("title", title);
	    i.putExtra("model", model);
	    activity.startActivityForResult(i, 200);
	}

	public static void newTask(BaseActivity activity, ModelContact modelContact) {
		newTask(activity, null, modelContact.mId, null);
	}
	
	/**
	 * Makes sure a task calendar (item_type=0) exists and stores the one found in the
	 * "defaultTaskCalendar" preference. The first row of the query wins and is written back. No
	 * rows means 0, which shows the no-accounts dialog and returns false. A null cursor keeps the
	 * stored id, so the result then depends only on whether that id is non-zero.
	 */
	public static boolean checkForDefaultCalendar(Activity activity) {
		Prefs prefs = Prefs.getInstance(activity);
		long defaultCalendarId = prefs.getLong("defaultTaskCalendar");
		// Sorting by the expression _id!=default puts the stored calendar first, because it
		// evaluates to 0 for that row and 1 for the rest; visible calendars follow. Example:
		// stored id 5 and rows 3 and 5 give keys 1 and 0, so 5 comes first; if 5 is gone, a
		// visible calendar comes first.
		Cursor cursor = activity.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] {"_id"}, "item_type=0", null, "_id!=" + defaultCalendarId + ", visible DESC");
		// Keep the default calendar if it still exists, otherwise pick another one
		if( cursor != null ) {
			if( cursor.moveToFirst() ) {
				defaultCalendarId = cursor.getLong(0);
				prefs.setLong("defaultTaskCalendar", defaultCalendarId);
			}
			else
				defaultCalendarId = 0;
			cursor.close();
		}
		if( defaultCalendarId == 0 ) {
			Utils.showOkDialog(activity, R.string.title_no_accounts, R.string.message_no_accounts);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Opens the editor in template mode for a new template; only the calendar check applies.
	 */
	public static void newTemplate(Activity activity) {
		if( !checkForDefaultCalendar(activity) )
			return;

		Intent i = new Intent(activity, TaskEditorActivity.class);
	    i.putExtra("templateEdit", true);
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * A day of 0 or less means today's Julian day. The hour argument goes into the "minutes" extra
	 * and the minutes argument into "duration", each only when it is not -1. Unlike the filter
	 * overload, this path checks only the demo limit, not the basic task limit.
	 */
	public static void newTask(Activity activity, int day, int hour, int minutes) {
		if( !checkForDefaultCalendar(activity) )
			return;

		if( !MainActivityUtils.checkDemoLimit(activity, PIContract.PITasks.CONTENT_URI) )
			return;
		
	    Intent i = new Intent(activity, TaskEditorActivity.class);
		if( day <= 0 )
			day = UtilsDate.getTodayJulianDay();
	    i.putExtra("day", day);
	    if( hour != -1 )
	    	i.putExtra("minutes", hour);
	    if( minutes != -1 )
	    	i.putExtra("duration", minutes);

	    // The same default-template lookup as the filter overload: 0 leaves the extra out.
	    long defaultTemplate = Prefs.getInstance(activity).getLong("defaultTaskTemplate");
	    if( defaultTemplate != 0 ) 
	    	i.putExtra("applyTemplate", defaultTemplate);
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * Opens an existing task by row id.
	 */
	public static void edit(Activity activity, long taskId) {
	    Intent i = new Intent(activity, TaskEditorActivity.class);
	    i.putExtra("rowId", taskId);
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * The same as edit, but the "templateEdit" flag makes the editor treat the row as a template.
	 */
	public static void editTemplate(Activity activity, long taskId) {
	    Intent i = new Intent(activity, TaskEditorActivity.class);
	    i.putExtra("rowId", taskId);
	    i.putExtra("templateEdit", true);
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * Merges template data across two entities. Values are read from targetEntity and written into
	 * srcEntity and its sub-values, while targetEntity itself is left unchanged. The title and
	 * note from targetEntity are used only where srcEntity has none. Attachments, locations and
	 * tags are copied as new rows, and checklist items come from the template's open children.
	 */
	public static void applyTemplate(Context context, ParcelableEntity srcEntity, ParcelableEntity targetEntity) {
		ContentValues targetTask = targetEntity.getEntityValues();
		ContentValues srcTask = srcEntity.getEntityValues();
		
		// Default title and note if needed
		String value;
		// TextUtils.isEmpty treats null and "" alike, so an empty title in srcTask is replaced by
		// the target title, even when that title is null.
		value = targetTask.getAsString("title");
		if( TextUtils.isEmpty(srcTask.getAsString("title")) ) 
			srcTask.put("title", value);
		value = targetTask.getAsString("note");
		if( TextUtils.isEmpty(srcTask.getAsString("note")) ) 
			srcTask.put("note", value);
		
		// Default basic values
		Utils.putContentValues(srcTask, targetTask, new String[] { 
				"calendar_id",
				"parentId",
				"contextId",
				"folderId",
				"starred",
				"action",
				"importance",
				"progress",
				"rrule",
				"recType",
				"task_icon",
				"task_color",
				"sensitivity",
				"fc_priority",
				"task_type"
		});
		
		// Copy over related data
		ContentValues entityValues;
		ArrayList<ContentValues> subValues;
        // Each copied sub-row loses its _id so it is inserted as a new row. Attachments and
        // locations lose parent_id and get a parent_type (3 and 1), so the owner is linked when
        // the entity is saved. Sub-rows with any other URI, such as reminders, are not copied by
        // this loop.
        for (Entity.NamedContentValues ent : targetEntity.getSubValues()) {
            entityValues = new ContentValues(ent.values);
            if( entityValues.containsKey("_id") )
                entityValues.remove("_id");
            if( ent.uri.equals(PIContract.PIAttachments.CONTENT_URI) ) {
                entityValues.remove("parent_id");
                entityValues.put("parent_type", 3);
                srcEntity.addSubValue(PIContract.PIAttachments.CONTENT_URI, entityValues);
            } else if( ent.uri.equals(PIContract.PILocations.CONTENT_URI) ) {
                entityValues.remove("parent_id");
                entityValues.put("parent_type", 1);
                srcEntity.addSubValue(PIContract.PILocations.CONTENT_URI, entityValues);
            } else if( ent.uri.equals(PIContract.PITasksTags.CONTENT_URI) ) {
                // Tag links lose task_id and get is_template 0. A tag is added only if srcEntity
                // has no link with the same tag_id. Example: source tags {4, 9} and template tags
                // {9, 12} add only 12. Any exception in this block, such as a missing tag_id
                // failing on unboxing, skips that tag silently.
                try {
                    // Add tags if they are not the same
                    entityValues.remove("task_id");
                    entityValues.put("is_template", 0);
                    boolean found = false;
                    subValues = srcEntity.getSubValues(PIContract.PITasksTags.CONTENT_URI);
                    long newTagId = entityValues.getAsLong("tag_id");
                    for( ContentValues val : subValues ) {
                        if( newTagId == val.getAsLong("tag_id") ) {
                            found = true;
                            break;
                        }
                    }
                    if( !found )
                        srcEntity.addSubValue(PIContract.PITasksTags.CONTENT_URI, entityValues);
                } catch (Exception e) {
                	// Do nothing
                }
            }
        }
        
        // Process checklists
        if( srcTask.getAsInteger("task_type") == 1 ) {
        	// Checklist items are read from template child rows (parentId = template _id,
        	// completed=0), so without a template _id nothing is added. Each title becomes a
        	// "text" sub-value under the editor's checklist URI. task_type is read from srcTask
        	// after the field merge above.
        	String tplId = targetTask.getAsString("_id");
        	if( tplId != null ) {
        		Cursor c = context.getContentResolver().query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { "_id", "title" }, "parentId=" + tplId + " AND completed=0", null, null);
        		if( c != null ) {
        			while( c.moveToNext() ) {
        				ContentValues cl = new ContentValues();
        				cl.put("text", c.getString(1));
        				srcEntity.addSubValue(TaskEditorActivity.CHECKLIST_CONTENT_URI, cl);
        			}
        			c.close();
        		}
        	}
        }
	}
	
	/**
	 * Loads the full task with sub-rows and removes its ids, sync fields and view-only fields, so
	 * the editor treats it as a new task. For a list (task_type 1), the titles of its open
	 * children become checklist items. For any other type, the editor is told which task id the
	 * copy came from.
	 */
	public static void copy(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, TaskEditorActivity.class);
		
		ParcelableEntity copy = PIContractUtils.getTask(activity, null, task.mId);
		// Remove fields specific to the original task
		ActionUtils.deleteIds(copy);
		PIContractUtils.removeTaskSyncFields(copy);
		PIContractUtils.removeTaskViewFields(copy.getEntityValues());
		
		// getAsInteger returns an Integer, so a row without task_type would fail on unboxing here.
		if( copy.getEntityValues().getAsInteger("task_type") == 1 ) {
			// Add any checklist items that may exist
			Cursor c = activity.getContentResolver().query(PIContract.PITasks.CONTENT_URI, new String[] { "title" }, "parentId=" + task.mId + " AND completed=0", null, null);
			if( c != null ) {
				while( c.moveToNext() ) {
					ContentValues cl = new ContentValues();
					cl.put("text", c.getString(0));
					copy.addSubValue(TaskEditorActivity.CHECKLIST_CONTENT_URI, cl);
				}
				c.close();
			}
		} else {
			// Otherwise, add a notice which task was copied
			i.putExtra("copiedFrom", task.mId);
		}
		
		i.putExtra("model", copy);
	    activity.startActivityForResult(i, 200);
	}
	
	/**
	 * Hands the whole task entity to the event editor under request code 201, so the result can be
	 * told apart from the task editor's 200.
	 */
	public static void convertToEvent(Activity activity, ModelTask task) {
		ParcelableEntity taskEntity = PIContractUtils.getTask(activity, null, task.mId);
	    Intent i = new Intent(activity, EventEditorActivity.class);
	    i.putExtra("task", taskEntity);
	    activity.startActivityForResult(i, 201);
	}
	
	/**
	 * Builds a new task that inherits the calendar and folder and points parentId at the task.
	 * task_type is read from a fresh load of the parent row, not from the model. A list-type child
	 * (type 1) starts with importance 0 and with both dates and both with-time flags cleared.
	 */
	public static void newChild(Activity activity, ModelTask task) {
	    Intent i = new Intent(activity, TaskEditorActivity.class);

	    ParcelableEntity model = new ParcelableEntity();
		model.getEntityValues().put("calendar_id", task.mCalendarId);
		model.getEntityValues().put("parentId", task.mId);
		model.getEntityValues().put("folderId", task.mFolderId);

		ParcelableEntity parentTask = PIContractUtils.getTask(activity, null, task.mId);
		int type = parentTask.getEntityValues().getAsInteger("task_type");
		model.getEntityValues().put("task_type", type);
		if( type == 1 ) {
			model.getEntityValues().put("importance", 0);
			model.getEntityValues().put("startDate", 0L);
			model.getEntityValues().put("startDateWithTime", 0);
			model.getEntityValues().put("endDate", 0L);
			model.getEntityValues().put("endDateWithTime", 0);
		}
		
	  i.putExtra("model", model);
	  activity.startActivityForResult(i, 200);
	}
	
	/**
	 * Opens the date picker in mode 4 with empty allowed. The initial date is the task's date, or
	 * today when it has none. The cookie comes back with the result so processMove knows which
	 * task to move; the request code is 501.
	 */
	public static void move(Activity activity, ModelTask task) {
		// Show date dialog
		Intent i = new Intent(activity, DateTimeSelectionActivity.class);
		i.putExtra("mode", 4);
		i.putExtra("allowEmpty", true);
		i.putExtra("date1", task.getDate() == 0 ? UtilsDate.getToday() : task.getDate());
		i.putExtra("cookie", task.getUniqueId());
		activity.startActivityForResult(i, 501);
	}
	
	/**
	 * Applies the picker result to the one task in the cookie. Sync is triggered here again
	 * because justMove returns early, without syncing, when the picked date is 0.
	 */
	public static void processMove(Activity activity, Bundle extras) {
		ArrayList<String> tasks = new ArrayList<String>();
		tasks.add(extras.getString("cookie"));
		long millis = extras.getLong("date1");
		justMove(activity, tasks, millis);
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * Toggles completion from the list view. Reopening a task whose parent is complete asks
	 * whether to reopen both. Completing a task with open direct children asks whether to complete
	 * them too. Answering no changes nothing and skips the runnable, so the runnable runs only
	 * after something was written.
	 */
	public static void completeFromMainView(final Context ctx, final ModelTask task, final Runnable runnable) {
		final ContentResolver cr = ctx.getContentResolver();
		if( task.isCompleted() ) {		
			// Check if parent is completed
			if( task.mParentId != 0 ) {
				boolean hasParent = false;
				// The count is non-zero only when the parent row exists and is marked complete;
				// that is what hasParent means here.
				Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "COUNT(*)" }, "completed!=0 AND _id=" + task.mParentId, null, null);
				if( cursor != null ) {
					if( cursor.moveToFirst() ) 
						hasParent = cursor.getInt(0) != 0 ? true : false;
					cursor.close();
				}

				if( hasParent ) {
					// Show parent alert
					Utils.showYesNoDialog(ctx, R.string.title_activate_task, R.string.message_has_completed_parent, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							setCompleted(ctx, task, 0);
							ContentValues values = new ContentValues();
							values.put("completed", 0L);
							values.put("progress", 0);
							// The parent is reopened by a direct update rather than setCompleted,
							// so no recurrence handling runs for it. The sync was already
							// triggered by the setCompleted call for the child just before.
							cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mParentId).build(), values, null, null);
							if( runnable != null )
								runnable.run();
						}
					});
				} else {
					setCompleted(ctx, task, 0);
					if( runnable != null )
						runnable.run();
				}
			} else {
				setCompleted(ctx, task, 0);
				if( runnable != null )
					runnable.run();
			}
		} else {
			// Check if any children exist first
			int count = 0;
			// Only direct, still-open children are counted; grandchildren are not checked.
			Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "COUNT(*)" }, "completed=0 AND parentId=" + task.mId, null, null);
			if( cursor != null ) {
				if( cursor.moveToFirst() ) 
					count = cursor.getInt(0);
				cursor.close();
			}

			if( count == 0 ) {
				setCompleted(ctx, task, System.currentTimeMillis());
				if( runnable != null )
					runnable.run();
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(ctx);
				b.setInverseBackgroundForced(true);
				b.setTitle(R.string.title_complete_task);
				// One child uses a fixed message; more than one uses a format template that takes
				// the count.
				if( count == 1 ) 
					b.setMessage(R.string.message_has_active_child);
				else
					b.setMessage(String.format(ctx.getString(R.string.message_has_active_children_template), count));
				b.setNegativeButton(R.string.button_no, null);
				b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						long millis = System.currentTimeMillis();
						// The parent is completed first and its open children are loaded
						// afterwards. Each child goes through setCompleted with its own timestamp,
						// so a repeating child also produces its next occurrence.
						setCompleted(ctx, task, millis);
						// Complete children
						ContentValues values = new ContentValues();
						Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION, "completed=0 AND parentId=" + task.mId, null, null);
						if( cursor != null ) {
							ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
							ModelTask.buildTasksFromCursor(tasks, cursor, ctx, 0, 0);
							cursor.close();
							for( BaseModel task : tasks ) 
								setCompleted(ctx, (ModelTask)task, System.currentTimeMillis());
						}
						if( runnable != null )
							runnable.run();
					}
				});
				b.show();						
			}
					
		}
	}

	/**
	 * The same toggle rules as completeFromMainView, without dialogs. A completed parent is
	 * reopened together with the task, and completing a task with open direct children completes
	 * them too.
	 */
	public static void complete(Context ctx, ModelTask task) {
		ContentResolver cr = ctx.getContentResolver();
		if( task.isCompleted() ) {		
			// Check if parent is completed
			if( task.mParentId != 0 ) {
				boolean hasParent = false;
				Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "COUNT(*)" }, "completed!=0 AND _id=" + task.mParentId, null, null);
				if( cursor != null ) {
					if( cursor.moveToFirst() ) 
						hasParent = cursor.getInt(0) != 0 ? true : false;
					cursor.close();
				}

				// A completed parent is reopened without asking, by writing completed 0 and
				// progress 0 to its row.
				if( hasParent ) {
					setCompleted(ctx, task, 0);
					ContentValues values = new ContentValues();
					values.put("completed", 0L);
					values.put("progress", 0);
					cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mParentId).build(), values, null, null);
				} else {
					setCompleted(ctx, task, 0);
				}
			} else {
				setCompleted(ctx, task, 0);
			}
		} else {
			// Check if any children exist first
			int count = 0;
			Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "COUNT(*)" }, "completed=0 AND parentId=" + task.mId, null, null);
			if( cursor != null ) {
				if( cursor.moveToFirst() ) 
					count = cursor.getInt(0);
				cursor.close();
			}

			if( count == 0 ) 
				setCompleted(ctx, task, System.currentTimeMillis());
			else {
				// The task is completed before its children are loaded, so the query still sees
				// the same open children it counted above.
				long millis = System.currentTimeMillis();
				setCompleted(ctx, task, millis);
				// Complete children
				Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION, "completed=0 AND parentId=" + task.mId, null, null);
				if( c != null ) {
					ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
					ModelTask.buildTasksFromCursor(tasks, c, ctx, 0, 0);
					c.close();
					for( BaseModel ct : tasks ) {
						setCompleted(ctx, (ModelTask)ct, System.currentTimeMillis());
					}
				}
			}
					
		}
	}
	
	/**
	 * Writes completed=millis and progress 0 or 100. A millis of 0 means reopen. When a repeating
	 * task is completed, a new row for the next occurrence is inserted first, and the original
	 * then loses its rrule so that only the new row keeps repeating. Any failure during the copy
	 * is logged, and the final update of the original still runs.
	 */
	public static void setCompleted(Context ctx, ModelTask task, long millis) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("completed", millis);
		values.put("progress", millis == 0 ? 0 : 100);
		// If just made the task complete, duplicate it if needed
		done:
		if( millis != 0 && task.isRepeating() ) {
			try {
				// Dismiss all active alerts
				AlertTask.dismissAlerts(ctx, task.mId);

				ParcelableEntity entity = PIContractUtils.getTask(ctx, null, task.mId);
				ContentValues task2 = entity.getEntityValues();

				// Determine the next date to use
				long endDate = task.getEndMillis();
				long startDate = task.getStartMillis();
				// recType 2 bases the next date on the start date, and every other value bases it
				// on the end date. An empty base date falls back to the current time.
				int recurrenceType = task2.getAsInteger("recType");

				// Determine base date
				Time baseDate = new Time();
				long baseStart = startDate;
				long baseEnd = endDate;
				if( recurrenceType == 2 ) {
					// Due date - base off start date
					baseStart = startDate == 0 ? System.currentTimeMillis() : startDate;
					baseDate.set(baseStart);
				} else {
					// Base off the end date if it exists
					baseEnd = endDate == 0 ? System.currentTimeMillis() : endDate;
					baseDate.set(baseEnd);
					// If monthly, use the correct day of the month
					if( recurrenceType == 1 ) {
						Time now = new Time();
						now.set(System.currentTimeMillis());
						baseDate.monthDay = now.monthDay;
						baseDate.month = now.month;
						baseDate.year = now.year;
					}
				}
				// android.text.format.Time months run from 0 to 11, while DateValue months run
				// from 1 to 12, hence the +1 here and the -1 when converting back.
				DateValue startDateRR = new DateValueImpl(baseDate.year, baseDate.month + 1, baseDate.monthDay);
				// Skip all dates before or equal to the start
				RRule rrule = UtilsRRule.stringToRRule(task.mRRule);
				RecurrenceIterator rrIt = RecurrenceIteratorFactory.createRecurrenceIterator(rrule, startDateRR, TimeZone.getDefault());
				DateValue nextOccurrence = null;
				// The iterator is seeded at the base date. Only a date equal to the seed is
				// skipped, so the first generated date that differs from the seed becomes the next
				// occurrence. Example: seeded on 3 March and yielding 3 March then 10 March, the
				// next occurrence is 10 March.
				while(true) {
					if( !rrIt.hasNext() ) {
						nextOccurrence = null;
						break;
					}
					DateValue nextDate = rrIt.next(); 
					// Skip all times before and equal to startDate
					if( nextDate.equals(startDateRR) )
						continue;
					nextOccurrence = nextDate;
					break;
				}
				// An exhausted iterator leaves nextOccurrence null. The original is then just
				// marked complete, and its rrule is not cleared because putNull below is never
				// reached.
				if( nextOccurrence == null ) 
					// Task has reached count/end date condition
					break done;

				// Determine start and end times
				baseDate.year = nextOccurrence.year();
				baseDate.month = nextOccurrence.month() - 1;
				baseDate.monthDay = nextOccurrence.day();
				long diff;
				// For recType 2, the new start is the next date at the base time, and diff is how
				// far it moved; a set end date moves by the same diff. Example: no start, end 10
				// March 17:00, base now 1 March 09:00, next 8 March: diff is 7 days, the end
				// becomes 17 March 17:00 and the start stays 0.
				if( recurrenceType == 2 ) {
					long newStart = baseDate.normalize(true);
					diff = newStart - baseStart;
					if( endDate == 0 )
						endDate = 0;
					else
						endDate += diff;
					// Keep start date empty when the task only had an end date
					if( endDate != 0 && startDate == 0 )
						newStart = 0;
					startDate = newStart;
				} else {
					long newEndDate;
					// When only a start exists, the base came from the current time. The new start
					// therefore takes the time of day of the moment of completion, and the end
					// stays 0.
					if( endDate == 0 && startDate != 0 ) {
						newEndDate = 0;
						long newStart = baseDate.normalize(true);
						diff = newStart - startDate;
						startDate = newStart;
						endDate = newEndDate;
					} else {
						// Otherwise the end moves to the next date at its own time of day, and a
						// set start moves by the same diff, so the duration is kept. Example:
						// start 1 March 09:00, end 1 March 17:00, next 8 March: diff is 7 days,
						// and the result is 8 March 09:00 to 17:00.
						newEndDate = baseDate.normalize(true);
						diff = newEndDate - baseEnd;
						if( startDate == 0 ) 
							startDate = 0;
						else
							startDate += diff;
						// Do not set end date when the task only had a start date
						if( startDate != 0 && endDate == 0 )
							newEndDate = 0;
						endDate = newEndDate;
					}
				}
				
				// The new row starts from a full copy of the original columns, with the id, sync
				// and view columns stripped by cleanupTask.
				ContentValues newTask = new ContentValues(task2);
				cleanupTask(newTask);
				newTask.put("startDate", startDate);
				newTask.put("endDate", endDate);
				newTask.put("progress", 0);
				// Decrement count of repeating
				if( rrule.getCount() != 0 ) {
					rrule.setCount(rrule.getCount() - 1);
					// Reset repeat RRULE if not forever
					newTask.put("rrule", UtilsRRule.rruleToString(rrule));
				}
				
				// The new task id is parsed from the last path segment of the returned URI; the
				// sub-rows below need it to point at the new task.
				Uri taskUri = cr.insert(PIContract.PITasks.CONTENT_URI, newTask);
				// The original row loses its rrule in the final update, so the recurrence lives on
				// only in the new row.
				values.putNull("rrule");

				// Duplicate all tags, locations, alerts, attachments
				long newTaskId = Long.parseLong(taskUri.getLastPathSegment());
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		        // Each sub-row is re-inserted without its _id and pointed at the new task through
		        // task_id or parent_id. Absolute reminder dates (non-zero) move by the same diff
		        // as the task. Example: a reminder one day before the old end stays one day before
		        // the new end.
		        for(Entity.NamedContentValues ns : entity.getSubValues()) {
		        	ContentValues values2 = new ContentValues(ns.values);
                    if( values2.containsKey("_id") )
                        values2.remove("_id");
		        	if( ns.uri.equals(PIContract.PITasksTags.CONTENT_URI) ) {
		        		values2.put("task_id", newTaskId);
		        	} else if( ns.uri.equals(PIContract.PILocations.CONTENT_URI) ) {
		        		values2.put("parent_id", newTaskId);
		        	} else if( ns.uri.equals(PIContract.PIReminders.CONTENT_URI) ) {
		        		values2.put("parent_id", newTaskId);
		        		long alertDate = values2.getAsLong("date");
		        		if( alertDate != 0 )
		        			values2.put("date", alertDate + diff);
		        	} else if( ns.uri.equals(PIContract.PIAttachments.CONTENT_URI) ) {
		        		values2.put("parent_id", newTaskId);
		        	}
		    		ops.add(ContentProviderOperation.newInsert(ns.uri).withValues(values2).build());
		        }

		        // If this is a list, add unchecked items
		        if( task2.getAsInteger("task_type") == 1 ) {
					Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION, "parentId=" + task.mId, null, null);
					ArrayList<ContentValues> children = new ArrayList<ContentValues>();
					ParcelableEntityIterator iter = PIContract.PITaskEntity.newEntityIterator(cursor, null);
					while(iter.hasNext()) {
					  children.add(iter.next().getEntityValues());
					}
					iter.close();
					for (ContentValues valuesChild : children) {
						cleanupTask(valuesChild);
						valuesChild.put("parentId", newTaskId);
						valuesChild.put("completed", 0);
						valuesChild.put("completedDay", 0);
						ops.add(ContentProviderOperation.newInsert(PIContract.PITasks.CONTENT_URI).withValues(valuesChild).build());
					}
		        }
		        
		        // Commit changes to database
		        if( ops.size() == 0 )
		        	break done;
		        try {
		        	// A failed batch is only logged. The new task row was already inserted by the
		        	// separate insert above and stays in place.
		        	cr.applyBatch("net.ixsaza.informant.data", ops);
		        } catch (Exception e) {
		        	Log.e("PIA3", "", e);
		        }
		        
		        // Reset cache
		        ModelTask.resetAttachments();
			} catch (Exception e) {
				Log.e("PIA3", "", e);
			}
		}
		// Always reached, whether or not a next occurrence was made. It writes the completion
		// time, the progress and, if set above, the null rrule to the original row.
		cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + task.mId).build(), values, null, null);
		Sync.triggerSync(ctx, "account_type!=0");
	}
	
	/**
	 * Strips the row id, the sync columns (_sync_id, dirty, deleted), startDay, endDay, visible,
	 * and the joined calendar, tag, context and folder display columns from a copied task row
	 * before it is inserted as a new row.
	 */
	private static void cleanupTask(ContentValues values) {
        values.remove("_id");
		values.remove("_sync_id");
		values.remove("dirty");
		values.remove("deleted");
		values.remove("startDay");
		values.remove("endDay");
		values.remove("visible");
		values.remove("calendar_color");
		values.remove("tag_color");
		values.remove("tag_icon");
		values.remove("context_title");
		values.remove("context_icon");
		values.remove("folder_title");
	}

	/**
	 * Wraps the model in the two columns the ContentValues overload reads: _id for the deletes and
	 * title for the confirmation text.
	 */
	public static void delete(View rootView, ModelTask model, Runnable runnable) {
		ContentValues task = new ContentValues();
		task.put("_id", model.mId);
		task.put("title", model.mTitle);
		delete(rootView, task, runnable);
	}
	
	/**
	 * Confirms through ActionUtils.actionConfirmation with the "confirmDelete" key. If the task
	 * has child rows (completed or not), a second dialog offers three choices: yes deletes the
	 * children and the task, no deletes only the task, and cancel stops.
	 */
	public static void delete(final View rootView, final ContentValues task, final Runnable runnable) {
		final Context ctx = rootView.getContext();
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_task), String.format(ctx.getString(R.string.message_confirm_task_delete_template), task.getAsString("title")), new Runnable() {
			@Override public void run() {
				final ContentResolver cr = ctx.getContentResolver();
				// Get the number of children
				int childrenCount = 0;
				Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "COUNT(*)" }, "parentId=" + task.getAsString("_id"), null, null);
				if( cursor != null ) {
					if( cursor.moveToFirst() ) {
						childrenCount = cursor.getInt(0);
					}
					cursor.close();
				}
				
				if( childrenCount == 0 ) {
					doDelete(ctx, rootView, task, runnable);
				} else {
					// If has children, show dialog
					AlertDialog.Builder b = new AlertDialog.Builder(ctx);
					b.setInverseBackgroundForced(true);
					b.setTitle(R.string.title_delete_task);
					if( childrenCount == 1 ) 
						b.setMessage(R.string.message_delete_has_active_child);
					else
						b.setMessage(String.format(ctx.getString(R.string.message_delete_has_active_children_template), childrenCount));
					b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete children
							Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "parentId=" + task.getAsString("_id"), null, null);
							if( cursor != null ) {
								ArrayList<String> ids = new ArrayList<String>();
								while(cursor.moveToNext()) {
									ids.add(cursor.getString(0));
								}
								cursor.close();
								for( String id : ids ) {
									// These child deletions are immediate. The undo offered later
									// by doDelete writes only to the parent row.
									cr.delete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id), null, null);
								}
							}
							// Delete parent task
							doDelete(ctx, rootView, task, runnable);
						}
					});
					b.setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete parent task
							doDelete(ctx, rootView, task, runnable);
						}
					});
					b.setNegativeButton(R.string.button_cancel, null);
					b.show();						
				}
			}});
	}
	
	/**
	 * Deletes the task row and shows a toast with an undo button for 3000 ms. Undo writes
	 * deleted=0 to the same row id and then triggers sync. The runnable runs only on undo, and the
	 * delete itself triggers no sync here.
	 */
	private static void doDelete(final Context ctx, final View rootView, final ContentValues task, final Runnable runnable) {
		final ContentResolver cr = ctx.getContentResolver();
		cr.delete(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath(task.getAsString("_id")).build(), null, null);
		// Show recover option. Delete at a later time
		PopupEngine.showToast(rootView, ctx.getString(R.string.toast_task_deleted), R.drawable.btn_undo, new Runnable() {
			@Override public void run() {
				ContentValues values = new ContentValues();
				values.put("deleted", 0);
				cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath(task.getAsString("_id")).build(), values, null, null);
				Sync.triggerSync(ctx, "account_type!=0");
				if( runnable != null ) 
					runnable.run();
			}}, 3000);
	}
	
	/**
	 * Deletes a task template after confirmation. Sync is limited to account_type=1. Unlike
	 * doDelete, the runnable runs right after the delete and again if undo is pressed.
	 */
	public static void deleteTemplate(final View rootView, final ContentValues task, final Runnable runnable) {
		final Context ctx = rootView.getContext();
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_template), String.format(ctx.getString(R.string.message_confirm_template_delete_template), task.getAsString("template_title")), new Runnable() {
			@Override public void run() {
				final ContentResolver cr = ctx.getContentResolver();
				cr.delete(Uri.withAppendedPath(PIContract.PITaskTemplates.CONTENT_URI, task.getAsString("_id")), null, null);
				Sync.triggerSync(ctx, "account_type=1");
				if( runnable != null ) 
					runnable.run();
				
				// Show recover option. Delete at a later time
				PopupEngine.showToast(rootView, ctx.getString(R.string.toast_template_deleted), R.drawable.btn_undo, new Runnable() {
					@Override public void run() {
						ContentValues values = new ContentValues();
						values.put("deleted", 0);
						cr.update(Uri.withAppendedPath(PIContract.PITaskTemplates.CONTENT_URI, task.getAsString("_id")), values, null, null);
						Sync.triggerSync(ctx, "account_type=1");
						if( runnable != null ) 
							runnable.run();
					}}, 3000);
			}});
	}

	/**
	 * Batch-deletes the given task ids without confirmation or child handling. A failed batch is
	 * passed to PI.log, and sync is still triggered.
	 */
	public static void justDelete(Activity activity, ArrayList<String> cookies) {
		if( cookies.size() == 0 )
			return;
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for( String cookie : cookies ) 
			ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).build());
		try {
			activity.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
			PI.log(e);
		}
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * True when any of the tasks has a reminder with parent_type=1 and relative=0, the kind that
	 * moveAlarms shifts; a null cursor counts as none.
	 */
	public static boolean haveAlarms(Activity activity, ArrayList<String> cookies) {
		ContentResolver cr = activity.getContentResolver();
		Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "_id" }, "parent_type=1 AND relative=0 AND parent_id IN (" + Utils.listStrToString(cookies) + ")", null, null);
		if( cursor != null ) {
			boolean ret = cursor.getCount() > 0;
			cursor.close();
			return ret;
		}
		return false;
	}
	
	/**
	 * Moves each matching reminder with a non-zero date onto the target calendar day, keeping its
	 * time of day. Example: a reminder on 2 March 07:30 with target 9 March 18:00 becomes 9 March
	 * 07:30. The return value is always false.
	 */
	public static boolean moveAlarms(Activity activity, ArrayList<String> cookies, long date) {
		ContentResolver cr = activity.getContentResolver();
		Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "_id", "date" }, "parent_type=1 AND relative=0 AND parent_id IN (" + Utils.listStrToString(cookies) + ")", null, null);
		if( cursor != null ) {
			Time targetTime = new Time();
			targetTime.set(date);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			while(cursor.moveToNext()) {
				long id = cursor.getLong(0);
				long alarmDate = cursor.getLong(1);
				if( alarmDate == 0 )
					continue;
				Time alertTime = new Time();
				alertTime.set(alarmDate);
				alertTime.year = targetTime.year;
				alertTime.month = targetTime.month;
				alertTime.monthDay = targetTime.monthDay;
				ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, "" + id)).withValue("date", alertTime.toMillis(true)).build());
			}
			cursor.close();
			if( ops.size() != 0 ) {
				// Commit changes in the database
				try {
					cr.applyBatch("net.ixsaza.informant.data", ops);
				} catch (Exception e) {
					Log.e("PIA3", "Exception when moving alarms", e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Shifts task dates by whole days, using calendar fields so month ends roll over: 30 January
	 * plus 3 days normalizes to 2 February. Rows are written even for tasks without dates. The
	 * millisecond shift of each task is then applied to its reminders.
	 */
	public static void justMoveNDays(Activity activity, ArrayList<String> cookies, long datesDiff) {
		if( cookies.size() == 0 )
			return;
		// Generate updates
		ContentResolver cr = activity.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		long start, end;
		Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "startDate", "endDate" }, "_id IN (" + TextUtils.join(",", cookies) + ")", null, null);
		Map<String, Long> taskDiffs = new HashMap<String, Long>();
		Time time = new Time();
		if( cursor != null ) {
			while(cursor.moveToNext()) {
				String cookie = cursor.getString(0);
				start = cursor.getLong(1);
				// When both dates are set, the end date's shift overwrites the start's, and only
				// that value is used for the reminders. A task with no dates keeps a shift of 0,
				// so its reminders stay where they are.
				long datesDiff2 = 0;
				if( start != 0 ) {
					time.set(start);
					time.monthDay += datesDiff;
					long start2 = time.normalize(true);
					datesDiff2 = start2 - start;
					start = start2;
				}
				end = cursor.getLong(2);
				if( end != 0 ) {
					time.set(end);
					time.monthDay += datesDiff;
					long end2 = time.normalize(true);
					datesDiff2 = end2 - end;
					end = end2;
				}
				if( datesDiff2 != 0 )
					taskDiffs.put(cookie, datesDiff2);
	    		ContentValues values = new ContentValues();
	    		values.put("startDate", start);
	    		values.put("endDate", end);
	    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).withValues(values).build());
			}
			cursor.close();
		}
		// Move alarms as well
		cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "_id", "parent_id", "date" }, "parent_type=1 AND parent_id IN (" + TextUtils.join(",", cookies) + ")", null, null);
		if( cursor != null ) {
			while(cursor.moveToNext()) {
				String cookie = cursor.getString(0);
				String taskCookie = cursor.getString(1);
				long date = cursor.getLong(2);
				
				if( !taskDiffs.containsKey(taskCookie) )
					continue;
				
				date += taskDiffs.get(taskCookie);
	    		ContentValues values = new ContentValues();
	    		values.put("date", date);
	    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, cookie)).withValues(values).build());
			}
			cursor.close();
		}
		try {
			if( ops.size() != 0 ) 
				activity.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
			PI.log(e);
		}
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * Moves tasks to the calendar day of date while keeping their times of day. A date of 0 clears
	 * both dates in one update and returns early, with no reminder changes and no sync.
	 */
	public static void justMove(Activity activity, ArrayList<String> cookies, long date) {
		if( cookies.size() == 0 )
			return;
		ContentResolver cr = activity.getContentResolver();
		if( date == 0 ) {
    		ContentValues values = new ContentValues();
    		values.put("startDate", 0);
    		values.put("endDate", 0);
    		cr.update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
    		return;
		} else {
			Time time = new Time();
			time.set(date);
			Prefs prefs = Prefs.getInstance(activity);
			// Generate updates
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			long start, end;
			Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "startDate", "endDate" }, "_id IN (" + TextUtils.join(",", cookies) + ")", null, null);
			Map<String, Long> taskDiffs = new HashMap<String, Long>();
			if( cursor != null ) {
				if( cursor.moveToFirst() ) {
					do {
						String cookie = cursor.getString(0);
						start = cursor.getLong(1);
						end = cursor.getLong(2);
						long datesDiff = 0;
						// With both dates set, the end moves to the target day and the start moves
						// by the same amount, keeping the duration. Example: 1 March 09:00 to
						// 11:00 with target 5 March gives 5 March 09:00 to 11:00, a shift of 4
						// days.
						if( start != 0 && end != 0 ) {
							Time time2 = new Time();
							time2.set(end);
							time2.year = time.year;
							time2.month = time.month;
							time2.monthDay = time.monthDay;
							long end2 = time2.normalize(true);
							// Determine difference
							datesDiff = end2 - end;
							start += datesDiff;
							end = end2;
						} else if( start != 0 ) {
							Time time2 = new Time();
							time2.set(start);
							time2.year = time.year;
							time2.month = time.month;
							time2.monthDay = time.monthDay;
							long start2 = time2.normalize(true);
							// Determine difference
							datesDiff = start2 - start;
							start = start2;
						} else if( end != 0 ) {
							Time time2 = new Time();
							time2.set(end);
							time2.year = time.year;
							time2.month = time.month;
							time2.monthDay = time.monthDay;
							long end2 = time2.normalize(true);
							// Determine difference
							datesDiff = end2 - end;
							end = end2;
						} else {
			    			// A task with no dates gets 08:00 and 18:00 on the target day, and the
			    			// display preferences decide which are set. Start only shown sets only
			    			// the start, end only shown sets only the end, and both or neither
			    			// sets both. These fields of time are changed here, but later rows
			    			// read only its date fields.
			    			time.second = 0;
			    			time.minute = 0;
			    			time.hour = 8;
			    			boolean showStart = prefs.getBoolean("appTaskStartDateShow");
			    			boolean showEnd = prefs.getBoolean("appTaskEndDateShow");
			    			// Set start date unless only the end date is displayed
			    			if( showStart || !showEnd )
			    				start = time.normalize(true);
			    			time.hour = 18;
			    			// Set end date unless only the start date is displayed
			    			if( !showStart || showEnd )
			    				end = time.normalize(true);
			    			// Newly set dates record no shift, so reminders of tasks that had no
			    			// dates are not moved.
			    			datesDiff = 0;
						}
						if( datesDiff != 0 )
							taskDiffs.put(cookie, datesDiff);
			    		ContentValues values = new ContentValues();
			    		values.put("startDate", start);
			    		values.put("endDate", end);
			    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).withValues(values).build());
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
			// Move alarms as well
			cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "_id", "parent_id", "date" }, "parent_type=1 AND parent_id IN (" + TextUtils.join(",", cookies) + ")", null, null);
			if( cursor != null ) {
				while(cursor.moveToNext()) {
					String cookie = cursor.getString(0);
					String taskCookie = cursor.getString(1);
					// The date parameter is no longer needed by this point and is reused to hold
					// each reminder's date.
					date = cursor.getLong(2);

					if( !taskDiffs.containsKey(taskCookie) )
						continue;
					date += taskDiffs.get(taskCookie);
		    		ContentValues values = new ContentValues();
		    		values.put("date", date);
		    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, cookie)).withValues(values).build());
				}
				cursor.close();
			}
			
			try {
				if( ops.size() != 0 ) 
					cr.applyBatch("net.ixsaza.informant.data", ops);
			} catch (Exception e) {
				PI.log(e);
			}
		}
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * Writes starred to every task id through ActionUtils.setMultiple, then syncs.
	 */
	public static void setStarred(Activity activity, ArrayList<String> cookies, int value) {
		ContentValues values = new ContentValues();
		values.put("starred", value);
		ActionUtils.setMultiple(activity, cookies, PIContract.PITasks.CONTENT_URI, values);
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * Opens the colour picker with empty allowed and request code 162; processEditColor applies
	 * the result.
	 */
	public static void editColor(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, ColorSelectionActivity.class);
		i.putExtra("cookie", String.valueOf(task.mId));
		i.putExtra("allowEmpty", true);
		activity.startActivityForResult(i, 162);
	}

	
	/**
	 * Builds an e-mail subject of the form "<task label>: <title>", and a body with the title,
	 * start and end blocks, list items and note, then hands both to ActionUtils.sendEmail.
	 */
	public static void send(Activity activity, ModelTask task) {
    	String title, note;

    	StringBuffer subject = new StringBuffer();
		subject.append(activity.getString(R.string.label_task));
		subject.append(": ");
    	subject.append(task.getDisplayTitle(activity));
    	title = subject.toString();
    	
    	StringBuffer message = new StringBuffer();
		message.append(task.getDisplayTitle(activity));
		message.append("\n");
    	
		message.append("\n");
        long millis1 = task.getStartMillis();
        long millis2 = task.getEndMillis();
        
        int today = UtilsDate.getTodayJulianDay();
        StringBuilder startDate = new StringBuilder();
        StringBuilder endDate = new StringBuilder();
        
        // Each date reads "<day name>, <date>", and the day name is left out when UtilsDate
        // returns none. When the time is shown, the text becomes "<time> (<day name>, <date>)":
        // the closing bracket is appended, then " (" and the time are inserted at the front.
        if( millis1 != 0 ) {
        	String day = UtilsDate.getDayName(activity, task.getStartDay(), today);
        	if( !TextUtils.isEmpty(day) ) {
        		startDate.append(day);
        		startDate.append(", ");
        	}
        	startDate.append(UtilsDate.dateToWeekDateMonth(activity, millis1));
        	if( task.getStartDateWithTime() ) {
        		startDate.append(")");
        		startDate.insert(0, " (");
        		startDate.insert(0, UtilsDate.dateToHoursMinutesStr(activity, millis1));
        	}
        }
        
        if( millis2 != 0 ) {
        	String day = UtilsDate.getDayName(activity, task.getEndDay(), today);
        	if( !TextUtils.isEmpty(day) ) {
        		endDate.append(day);
        		endDate.append(", ");
        	}
        	endDate.append(UtilsDate.dateToWeekDateMonth(activity, millis2));
        	if( task.getEndDateWithTime() ) {
        		endDate.append(")");
        		endDate.insert(0, " (");
        		endDate.insert(0, UtilsDate.dateToHoursMinutesStr(activity, millis2));
        	}
        }

        // The From and To blocks are added only for dates that are set, so a task without dates
        // sends just the title and note.
        if( startDate.length() != 0 ) {
        	message.append(activity.getString(R.string.label_from));
            message.append(":\n");
            message.append(startDate);
            message.append("\n");
        }
        if( endDate.length() != 0 ) {
        	message.append(activity.getString(R.string.label_to));
            message.append(":\n");
            message.append(endDate);
            message.append("\n");
        }

        
    	// For list tasks (mType 1), each child with a non-empty title becomes a " - title" line,
    	// whether completed or not. The trailing newline is added only when at least one line was
    	// written.
    	if( task.mType == 1 ) {
            boolean blank = true;
			Cursor cursor = activity.getContentResolver().query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "title" }, "parentId=" + task.mId, null, null);
			if( cursor != null ) {
				while(cursor.moveToNext()) {
	    			String title2 = cursor.getString(1);
	            	if( !TextUtils.isEmpty(title2) ) {
	            		blank = false;
	            		message.append("\n");
	            		message.append(" - ");
	            		message.append(title2);
	                }
	            }
				if( !blank )
	        		message.append("\n");
				cursor.close();
            }
        }
    	
    	// Load note if needed
    	ParcelableEntity entity = PIContractUtils.getTask(activity, new String[] { "_id", "note" }, task.mId);
    	if( entity != null ) {
        	String text = entity.getEntityValues().getAsString("note");
        	if( !TextUtils.isEmpty(text) ) {
        		message.append("\n");
        		message.append(UtilsText.formatCS(activity.getString(R.string.label_note)).toString());
            	message.append(": ");
            	message.append("\n");
            	message.append(text);
        	}
    	}
    	
    	note = message.toString();
    	
    	ActionUtils.sendEmail(activity, title, note);
	}
	

	
	/**
	 * Opens the icon picker with request code 163; processEditIcon applies the chosen icon.
	 */
	public static void editIcon(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, IconSelectionActivity.class);
		i.putExtra("cookie", String.valueOf(task.mId));
		activity.startActivityForResult(i, 163);
	}
	
	/**
	 * Reads back the cookie and colour returned by the picker and applies them to that one task.
	 */
	public static void processEditColor(Activity activity, Bundle extras) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(extras.getString("cookie"));
		setColor(activity, cookies, extras.getInt("color"));
	}
	
	public static void processEditIcon(Activity activity, Bundle extras) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(extras.getString("cookie"));
		setIcon(activity, cookies, extras.getString("icon"));
	}
	
	/**
	 * Writes task_color to all ids; unlike setIcon, it does not trigger sync itself.
	 */
	public static void setColor(Activity activity, ArrayList<String> cookies, int value) {
		ContentValues values = new ContentValues();
		values.put("task_color", value);
		ActionUtils.setMultiple(activity, cookies, PIContract.PITasks.CONTENT_URI, values);
	}
	
	/**
	 * Writes task_icon to all ids, then syncs only accounts with account_type=1.
	 */
	public static void setIcon(Activity activity, ArrayList<String> cookies, String value) {
		ContentValues values = new ContentValues();
		values.put("task_icon", value);
		ActionUtils.setMultiple(activity, cookies, PIContract.PITasks.CONTENT_URI, values);
		Sync.triggerSync(activity, "account_type=1");
	}
	
	/**
	 * A value of 1 completes each task at the current time, and any other value reopens it. Each
	 * task is reloaded and goes through the single-task setCompleted, so recurrence copies and one
	 * sync per task apply.
	 */
	public static void setCompleted(Activity activity, ArrayList<String> cookies, int value) {
		for( String cookie : cookies )  
			setCompleted(activity, (ModelTask)ModelTask.loadTask(activity, Long.parseLong(cookie)), value == 1 ? System.currentTimeMillis() : 0);
	}
	
	/**
	 * Replaces the tag set of every task. All delete operations come first in the batch, so the
	 * inserts that follow are not removed by them. Each task gets one link per tag, dirty=1, and
	 * firstTagId set to the first tag or 0. Example: tags [7, 3] give firstTagId 7. Batch errors
	 * are ignored without logging.
	 */
	public static void setTags(Activity activity, ArrayList<String> cookies, ArrayList<Long> tags) {
		if( cookies.size() == 0 )
			return;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for( String cookie : cookies )
			ops.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI).withSelection("task_id=" + cookie, null).build());
		for( String cookie : cookies ) {
			for( Long id : tags ) {
				ContentValues values = new ContentValues();
				values.put("task_id", cookie);
				values.put("tag_id", id);
				ops.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(values).build());
			}
			ContentValues values = new ContentValues();
			values.put("dirty", 1);
			values.put("firstTagId", tags.size() == 0 ? 0 : tags.get(0));
    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, "" + cookie)).withValues(values).build());
		}
		try {
    		activity.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
		}
		Sync.triggerSync(activity, "account_type!=0");
	}
	
	/**
	 * Moves tasks to another calendar by deleting each row and re-creating it with the new
	 * calendar_id. The preselection is the shared calendar id, or -1 when the tasks differ or none
	 * could be loaded. After the batch, the caller's cookies list is cleared and refilled with the
	 * new ids, so the runnable and later code see the re-created tasks.
	 */
	public static void setAccount(final Activity activity, final ArrayList<String> cookies, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;

		final Utils.LongArg id = new Utils.LongArg(-1);
		for( String cookie : cookies ) {
			ModelTask task = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(cookie));
    		if( task == null )
    			continue;
    		if( id.getValue() == -1 )
    			id.setValue(task.mCalendarId);
    		else if( id.getValue() != task.mCalendarId ) {
    			id.setValue(-1);
    			break;
    		}
		}
		
		ActionUtils.selectAccount(activity, 0, id, new Runnable() {
			@Override public void run() {
				// A value of -1 after the picker means nothing was chosen, and nothing is changed.
				long calendarId = id.getValue();
				if( calendarId == -1 )
					return;
	    		ArrayList<String> ids = new ArrayList<String>();
	    		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    		ContentResolver cr = activity.getContentResolver();
				for( String cookie : cookies ) {
					ParcelableEntity entity = PIContractUtils.getTask(activity, null, Long.parseLong(cookie));
		    		// An empty entity means the task row could not be loaded, and it is skipped.
		    		if( entity.getEntityValues().size() == 0 )
		    			continue;
		    		
		    		// The delete of the old row is queued before the operations for the new row.
		    		// The id returned by commitTask is kept as the task's new cookie.
		    		ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).build());
					ActionUtils.deleteIds(entity);
					PIContractUtils.removeTaskSyncFields(entity);
					PIContractUtils.removeTaskViewFields(entity.getEntityValues());
		    		
		    		// Recreate the task in the selected calendar
		    		entity.getEntityValues().put("calendar_id", calendarId);
            		long taskId = PIContractUtils.commitTask(cr, entity, ops);
            		ids.add(String.valueOf(taskId));
				}
				if( ops.size() != 0 ) {
					try {
						cr.applyBatch("net.ixsaza.informant.data", ops);
					} catch (Exception e) {}
				}
				cookies.clear();
				for( String cookie : ids )
					cookies.add(cookie);
				if( runnable != null )
					runnable.run();
				Sync.triggerSync(activity, "account_type!=0");
			}
		});
	}
	
	/**
	 * -1 means no context is preselected.
	 */
	public static void setContext(Activity activity, ArrayList<String> cookies, Runnable runnable) {
		setContext(activity, cookies, -1, runnable);
	}
	
	/**
	 * If the tasks span more than one account, the user is asked to move them to one account
	 * first. On yes, setAccount rewrites cookies and then runs this method again with the new ids.
	 * Otherwise the context picker is scoped to the account shared by the tasks, and the chosen
	 * contextId is written to all ids in one update.
	 */
	public static void setContext(final Activity activity, final ArrayList<String> cookies, final long id, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;
		
		final Utils.LongArg accountId = new Utils.LongArg(-1);
		if( !checkUpdateAccount(activity, cookies, accountId, null, new Runnable() {
			@Override public void run() {
				setContext(activity, cookies, id, runnable);
			}
		}) )
			return;
		
		final Utils.LongArg arg = new Utils.LongArg(id);
		ActionUtils.selectContext(activity, accountId.getValue(), arg, new Runnable() {
			@Override public void run() {
	    		ContentValues values = new ContentValues();
	    		values.put("contextId", arg.getValue());
        		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
        		Sync.triggerSync(activity, "account_type!=0");
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * -1 means no folder is preselected.
	 */
	public static void setFolder(Activity activity, ArrayList<String> cookies, Runnable runnable) {
		setFolder(activity, cookies, -1, runnable);
	}
	
	/**
	 * Follows the same account check and re-entry as setContext, then writes the chosen folderId
	 * to all ids in one update and syncs.
	 */
	public static void setFolder(final Activity activity, final ArrayList<String> cookies, final long id, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;
		
		final Utils.LongArg accountId = new Utils.LongArg(-1);
		if( !checkUpdateAccount(activity, cookies, accountId, null, new Runnable() {
			@Override public void run() {
				setFolder(activity, cookies, id, runnable);
			}
		}) )
			return;
		
		final Utils.LongArg arg = new Utils.LongArg(id);
		ActionUtils.selectFolder(activity, accountId.getValue(), arg, new Runnable() {
			@Override public void run() {
	    		ContentValues values = new ContentValues();
	    		values.put("folderId", arg.getValue());
        		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
        		Sync.triggerSync(activity, "account_type!=0");
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * -1 means no parent is preselected.
	 */
	public static void setParent(final Activity activity, final ArrayList<String> cookies, Runnable runnable) {
		setParent(activity, cookies, -1, runnable);
	}
	
	/**
	 * Uses the same account check, but passes parentAccountId, which checkSameAccount fills with
	 * the calendar id of the first mapped task, to the parent picker. The chosen parentId is
	 * written without triggering sync.
	 */
	public static void setParent(final Activity activity, final ArrayList<String> cookies, final long id, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;
		
		final Utils.LongArg accountId = new Utils.LongArg(-1);
		final Utils.LongArg parentAccountId = new Utils.LongArg(-1);
		if( !checkUpdateAccount(activity, cookies, accountId, parentAccountId, new Runnable() {
			@Override public void run() {
				setParent(activity, cookies, id, runnable);
			}
		}) )
			return;
		
		final Utils.LongArg arg = new Utils.LongArg(id);
		ActionUtils.selectParent(activity, cookies, parentAccountId.getValue(), arg, new Runnable() {
			@Override public void run() {
	    		ContentValues values = new ContentValues();
	    		values.put("parentId", arg.getValue());
        		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	public static void setAction(Activity activity, ArrayList<String> cookies, Runnable runnable) {
		setAction(activity, cookies, -1, runnable);
	}
	
	/**
	 * No account check is done here. The chosen action value is written to all ids in one update,
	 * without triggering sync.
	 */
	public static void setAction(final Activity activity, final ArrayList<String> cookies, int value, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;
		
		final Utils.IntegerArg arg = new Utils.IntegerArg(value);
		ActionUtils.selectAction(activity, arg, new Runnable() {
			@Override public void run() {
	    		ContentValues values = new ContentValues();
	    		values.put("action", arg.getValue());
        		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * Preselects the shared importance, or -1 as soon as two tasks differ, and then writes the
	 * chosen value to all ids. Each cookie must load a task, because the model is used without a
	 * null check.
	 */
	public static void setImportance(final Activity activity, final ArrayList<String> cookies, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;

		final Utils.IntegerArg arg = new Utils.IntegerArg(-1);
		for( String cookie : cookies ) {
			ModelTask task = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(cookie));
			if( arg.getValue() == -1 )
				arg.setValue(task.mImportance);
			else if( arg.getValue() != task.mImportance) {
				arg.setValue(-1);
				break;
			}
		}
		
		ActionUtils.selectImportance(activity, arg, new Runnable() {
			@Override public void run() {
	    		ContentValues values = new ContentValues();
	    		values.put("importance", arg.getValue());
        		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "_id IN (" + TextUtils.join(",", cookies) + ")", null);
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * Changes only the letter part of each task's fc_priority and keeps each task's own digit,
	 * using the values captured before the picker opened. Choosing letter 0 also forces the digit
	 * to 0.
	 */
	public static void setImportanceLetter(final Activity activity, final ArrayList<String> cookies, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;

		final Utils.IntegerArg arg = new Utils.IntegerArg(-1);
		boolean allSame = true;
		final HashMap<String, String> fcPriorities = new HashMap<String, String>();
		for( String cookie : cookies ) {
			ModelTask task = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(cookie));
			fcPriorities.put(cookie, task.mFCPriority);
			// allSame stops the comparison after the first mismatch. Without it, the next task
			// would find -1 and preselect its own letter again. Example: letters A, B, A give -1,
			// not A.
			if( allSame ) {
				if( arg.getValue() == -1 )
					arg.setValue((int)Utils.fcToLetter(task.mFCPriority));
				else if( arg.getValue() != (int)Utils.fcToLetter(task.mFCPriority)) {
					allSame = false;
					arg.setValue(-1);
				}
			}
		}
		
		ActionUtils.selectImportanceLetter(activity, arg, new Runnable() {
			@Override public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				int letter = arg.getValue();
				for( String cookie : cookies ) {
					String fc = fcPriorities.containsKey(cookie) ? fcPriorities.get(cookie) : null;
					long digit = Utils.fcToDigit(fc);
					if( letter == 0 )
						digit = 0;
		    		fc = Utils.letterDigitToFc(letter, digit, true);
		    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).withValue("fc_priority", fc).build());
				}
				if( ops.size() != 0 ) {
					try {
		        		activity.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * The mirror of setImportanceLetter: the digit is replaced and each task keeps its letter. The
	 * same allSame rule decides the preselected digit.
	 */
	public static void setImportanceDigit(final Activity activity, final ArrayList<String> cookies, final Runnable runnable) {
		if( cookies.size() == 0 )
			return;

		final Utils.IntegerArg arg = new Utils.IntegerArg(-1);
		boolean allSame = true;
		final HashMap<String, String> fcPriorities = new HashMap<String, String>();
		for( String cookie : cookies ) {
			ModelTask task = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(cookie));
			fcPriorities.put(cookie, task.mFCPriority);
			if( allSame ) {
				if( arg.getValue() == -1 )
					arg.setValue((int)Utils.fcToDigit(task.mFCPriority));
				else if( arg.getValue() != (int)Utils.fcToDigit(task.mFCPriority)) {
					allSame = false;
					arg.setValue(-1);
				}
			}
		}
		
		ActionUtils.selectImportanceDigit(activity, arg, new Runnable() {
			@Override public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				int digit = arg.getValue();
				for( String cookie : cookies ) {
					String fc = fcPriorities.containsKey(cookie) ? fcPriorities.get(cookie) : null;
		    		fc = Utils.letterDigitToFc(Utils.fcToLetter(fc), digit, false);
		    		ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, cookie)).withValue("fc_priority", fc).build());
				}
				if( ops.size() != 0 ) {
					try {
		        		activity.getContentResolver().applyBatch("net.ixsaza.informant.data", ops);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
        		if( runnable != null )
        			runnable.run();
			}
		});
	}
	
	/**
	 * Returns true when all mapped tasks share one account. Otherwise it shows a yes/no dialog and
	 * returns false, and on yes setAccount moves the tasks and then calls runnable, which re-runs
	 * the action that was asked for.
	 */
	public static boolean checkUpdateAccount(final Activity activity, final ArrayList<String> cookies, Utils.LongArg accountId, Utils.LongArg parentAccountId, final Runnable runnable) {
		if( !checkSameAccount(activity, cookies, accountId, parentAccountId) ) {
			Utils.showYesNoDialog(activity, R.string.title_multiple_acconts, R.string.message_multiple_accounts, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					setAccount(activity, cookies, runnable);
				}
			});
			return false;
		}
		return true;
	}
	
	public static boolean checkSameAccount(Context ctx, ArrayList<String> cookies, Utils.LongArg id) {
		return checkSameAccount(ctx, cookies, id, null);
	}
	
	/**
	 * Maps each task's calendar to its account. Tasks whose calendar is not in the map are
	 * skipped. The first mapped task sets id to its account and parentId to its calendar id, and a
	 * later task on another account returns false at once. If no task maps, id stays -1 and the
	 * result is true.
	 */
	public static boolean checkSameAccount(Context ctx, ArrayList<String> cookies, Utils.LongArg id, Utils.LongArg parentId) {
		id.setValue(-1);
		BiMap<Long, Long> calendarAccounts = PIContractUtils.getCalendarAccounts(ctx, true);
		for( String cookie : cookies ) {
			ParcelableEntity task = PIContractUtils.getTask(ctx, new String[] { "_id", "calendar_id" }, Long.parseLong(cookie));
			long calendarId = task.getEntityValues().getAsLong("calendar_id");
			if( !calendarAccounts.containsKey(calendarId) )
				continue;
			long accountId = calendarAccounts.get(calendarId);
			if( id.getValue() == -1 ) {
				if( parentId != null )
					parentId.setValue(calendarId);
				id.setValue(accountId);
			}
			else if( id.getValue() != accountId )
				return false;
		}
		return true;
	}
	
	/**
	 * Opens the date picker in mode 1 with both dates, both with-time flags and the model; request
	 * code 112.
	 */
	public static void editDateTime(Activity activity, ModelTask task) {
    	Intent i = new Intent(activity, DateTimeSelectionActivity.class);
    	i.putExtra("mode", 1);
    	i.putExtra("date1", task.mStartDate);
    	i.putExtra("date2", task.mEndDate);
    	i.putExtra("time1", task.mStartDateWithTime);
    	i.putExtra("time2", task.mEndDateWithTime);
    	i.putExtra("rowId", task.mId);
    	i.putExtra("model", task);
    	i.putExtra("cookie", task.getUniqueId());
    	activity.startActivityForResult(i, 112);
	}
	
	/**
	 * Writes both dates and time flags. If either Julian day changed and the task has absolute
	 * reminders, it offers to move them onto the new end day, or the start day when there is no
	 * end; with both dates 0 nothing is offered.
	 */
	public static void editDate(final Activity activity, final ModelTask task, long newDate1, long newDate2, boolean time1, boolean time2) {
		ContentValues values = new ContentValues();
		values.put("startDate", newDate1);
		values.put("endDate", newDate2);
		values.put("startDateWithTime", time1 ? 1 : 0);
		values.put("endDateWithTime", time2 ? 1 : 0);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(task.mId)), values, null, null);
		if( UtilsDate.getJulianDay(newDate1) != task.mStartDay ||
				UtilsDate.getJulianDay(newDate2) != task.mEndDay ) {
			final ArrayList<String> list = new ArrayList<String>();
			list.add("" + task.mId);
			if( haveAlarms(activity, list) ) {
				long targetDate = newDate2 != 0 ? newDate2 : newDate1;
				if( targetDate != 0 ) {
					final long alertDate = targetDate;
					Utils.showYesNoDialog(activity, R.string.title_move_alarms, R.string.message_move_alarms, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							moveAlarms(activity, list, alertDate);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Passes the task's location sub-rows to the shared map helper.
	 */
	public static void showOnMap(Activity activity, long id) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, null, id);
		ArrayList<ContentValues> list = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
		ActionUtils.showOnMap(activity, list);
	}
	
	/**
	 * Runs the multi-task account change on one task, with no follow-up runnable.
	 */
	public static void editAccount(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(task.getUniqueId());
		ActionTask.setAccount(activity, cookies, null);
	}
	
	public static void editImportance(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(task.getUniqueId());
		ActionTask.setImportance(activity, cookies, null);
	}
	
	public static void editImportanceLetter(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(task.getUniqueId());
		ActionTask.setImportanceLetter(activity, cookies, null);
	}
	
	public static void editImportanceDigit(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(task.getUniqueId());
		ActionTask.setImportanceDigit(activity, cookies, null);
	}
	
	/**
	 * The rule editor gets the end date as its reference date, or the start date, or now when the
	 * task has neither; the rule-end editor below uses the same choice and the same request code
	 * 113.
	 */
	public static void editRecurrence(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, RRuleConfigureActivity.class);
		i.putExtra("cookie", task.getUniqueId());
		i.putExtra("rule", task.mRRule);
		long targetDate = task.mEndDate;
		if( targetDate == 0 )
			targetDate = task.mStartDate;
		i.putExtra("date", targetDate == 0 ? System.currentTimeMillis() : targetDate);
		activity.startActivityForResult(i, 113);
	}
	
	public static void editRecurrenceEnd(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, RRuleEndConfigureActivity.class);
		i.putExtra("cookie", task.getUniqueId());
		i.putExtra("rule", task.mRRule);
		long targetDate = task.mEndDate;
		if( targetDate == 0 )
			targetDate = task.mStartDate;
		i.putExtra("date", targetDate == 0 ? System.currentTimeMillis() : targetDate);
		activity.startActivityForResult(i, 113);
	}
	
	/**
	 * Stores the rule string exactly as given, including null; it does not touch dates or other
	 * rows.
	 */
	public static void editRecurrence(Activity activity, long taskId, String rrule) {
		ContentValues values = new ContentValues();
		values.put("rrule", rrule);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(taskId)), values, null, null);
	}
	
	/**
	 * Opens the location editor with the task's current location sub-rows; request code 132.
	 */
	public static void editLocations(Activity activity, ModelTask task) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, null, task.mId);
    	Intent i = new Intent(activity, LocationConfigureActivity.class);
    	i.putParcelableArrayListExtra("list", entity.getSubValues(PIContract.PILocations.CONTENT_URI));
    	i.putExtra("cookie", task.getUniqueId());
    	activity.startActivityForResult(i, 132);
	}
	
	/**
	 * Opens the alarm editor in mode 2 for a task (not a template), with the current reminders and
	 * the task date; request code 116.
	 */
	public static void editAlarms(Activity activity, ModelTask task) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, null, task.mId);
		Intent i = new Intent(activity, AlarmConfigureActivity.class);
		i.putExtra("mode", 2);
		i.putExtra("templateEdit", false);
		i.putParcelableArrayListExtra("list", entity.getSubValues(PIContract.PIReminders.CONTENT_URI));
		i.putExtra("date", task.getDate());
		i.putExtra("cookie", task.getUniqueId());
		activity.startActivityForResult(i, 116);
	}
	
	/**
	 * A null title is sent as an empty string, and the editor is told not to allow empty text or
	 * rich editing; request code 135.
	 */
	public static void editTitle(Activity activity, ModelTask task) {
		Intent i = new Intent(activity, NoteEditActivity.class);
		i.putExtra("note", task.mTitle == null ? "" : task.mTitle.toString());
		i.putExtra("allowEmpty", false);
		i.putExtra("richEdit", false);
		i.putExtra("cookie", task.getUniqueId());
		activity.startActivityForResult(i, 135);
	}
	
	public static void editTitle(Activity activity, long taskId, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(taskId)), values, null, null);
	}
	
	/**
	 * The note is loaded from the full row, not from the model; request code 141.
	 */
	public static void editNote(Activity activity, ModelTask task) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, null, task.mId);
		Intent i = new Intent(activity, NoteEditActivity.class);
		i.putExtra("note", entity.getEntityValues().getAsString("note"));
		i.putExtra("cookie", task.getUniqueId());
		activity.startActivityForResult(i, 141);
	}
	
	public static void editNote(Activity activity, long taskId, String text) {
		ContentValues values = new ContentValues();
		values.put("note", text);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(taskId)), values, null, null);
	}

	/**
	 * Inverts the starred flag as held by the model, which may differ from the stored row if the
	 * model is out of date.
	 */
	public static void toggleStarred(Activity activity, ModelTask task) {
		ContentValues values = new ContentValues();
		values.put("starred", !task.isStarred() ? 1 : 0);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(task.mId)), values, null, null);
	}
	
	/**
	 * Replaces all locations of the task. The old rows are deleted at once, and the new ones are
	 * inserted in one batch whose errors are ignored. An empty list only clears. The given
	 * ContentValues are changed in place: _id is removed and parent_type 1 and parent_id are set.
	 */
	public static void editLocations(Activity activity, ModelTask task, ArrayList<ContentValues> locations) {
		ContentResolver cr = activity.getContentResolver();
		// Clear old locations
		cr.delete(PIContract.PILocations.CONTENT_URI, "parent_id=" + task.mId + " AND parent_type=1", null);
		// Save locations
		if( locations.size() == 0 )
			return;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for( ContentValues location : locations ) {
			if( location.containsKey("_id") ) 
				location.remove("_id");
			location.put("parent_type", 1);
			location.put("parent_id", task.mId);
			ops.add(ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(location).build());
		}
		try {
			if( ops.size() != 0 ) 
				cr.applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
		}
	}
	
	/**
	 * An empty list means editAlarms only clears the existing reminders.
	 */
	public static void deleteAlarms(Activity activity, ModelTask task) {
		ActionTask.editAlarms(activity, task, new ArrayList<ContentValues>());
	}
	
	/**
	 * Replaces all reminders of the task, following the same pattern as editLocations: immediate
	 * delete, then a batched insert. The given ContentValues are changed in place, and batch
	 * errors are ignored.
	 */
	public static void editAlarms(Activity activity, ModelTask task, ArrayList<ContentValues> templateReminders) {
		ContentResolver cr = activity.getContentResolver();
		// Clear old reminders
		cr.delete(PIContract.PIReminders.CONTENT_URI, "parent_id=" + task.mId + " AND parent_type=1", null);
		// Save reminders
		if( templateReminders.size() == 0 )
			return;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for( ContentValues reminder : templateReminders ) {
			if( reminder.containsKey("_id") ) 
				reminder.remove("_id");
			reminder.put("parent_type", 1);
			reminder.put("parent_id", task.mId);
			ops.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(reminder).build());
		}
		try {
			if( ops.size() != 0 ) 
				cr.applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Preselects the task's current tag ids. When the picker calls back, the same list object is
	 * handed to setTags, so whatever it holds at that moment becomes the task's tags.
	 */
	public static void editTags(final Activity activity, final ModelTask task) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, new String[] { "_id" }, task.mId);
		final ArrayList<Long> selected = new ArrayList<Long>();
        for(ContentValues data : entity.getSubValues(PIContract.PITasksTags.CONTENT_URI)) 
        	selected.add(data.getAsLong("tag_id"));
		
		ActionUtils.selectTags(activity, selected, new Runnable() {
			@Override public void run() {
	    		ArrayList<String> cookies = new ArrayList<String>();
	    		cookies.add(String.valueOf(task.mId));
	    		setTags(activity, cookies, selected);
			}
		});
	}
	/**
	 * Removes every tag link of the task in one delete, without marking the task dirty or
	 * triggering sync.
	 */
	public static void deleteTags(Activity activity, ModelTask task) {
		activity.getContentResolver().delete(PIContract.PITasksTags.CONTENT_URI, "task_id=" + task.mId, null);
	}
	
	/**
	 * Hands the full task entity to the shared attachment editor with request code 151.
	 */
	public static void editAttachments(Activity activity, ModelTask task) {
		ActionUtils.editAttachments(activity, PIContractUtils.getTask(activity, null, task.mId), task.getUniqueId(), 151);
	}
	
	/**
	 * Saves the edited attachments as parent type 3 for this task, under the account mapped from
	 * its calendar. It commits them in one batch with errors ignored, then resets the attachment
	 * cache.
	 */
	public static void editAttachments(Activity activity, long taskId, ArrayList<ContentValues> attachments) {
		ParcelableEntity entity = PIContractUtils.getTask(activity, null, taskId);
		
		// Save attachments
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = activity.getContentResolver();
		long accountId = PIContractUtils.getCalendarAccounts(activity, true).get(entity.getEntityValues().getAsLong("calendar_id"));
		BaseEditorActivity.saveAttachments(cr, attachments, String.valueOf(taskId), 3, false, accountId, ops);
		// Commit updates
		try {
			if( ops.size() != 0 ) 
				cr.applyBatch("net.ixsaza.informant.data", ops);
		} catch (Exception e) {
		}
    	// Reset cache if needed
    	ModelTask.resetAttachments();
	}
	
	/**
	 * Opens the folder change for one task with its current folder preselected.
	 */
	public static void editFolder(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(String.valueOf(task.mId));
		setFolder(activity, cookies, task.mFolderId, null);
	}
	
	/**
	 * Opens the context change for one task with its current context preselected.
	 */
	public static void editContext(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(String.valueOf(task.mId));
		setContext(activity, cookies, task.mContextId, null);
	}
	
	/**
	 * Opens the parent change for one task with its current parent preselected.
	 */
	public static void editParent(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(String.valueOf(task.mId));
		setParent(activity, cookies, task.mParentId, null);
	}
	
	/**
	 * Opens the action change for one task with its current action preselected.
	 */
	public static void editAction(Activity activity, ModelTask task) {
		ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(String.valueOf(task.mId));
		setAction(activity, cookies, task.mAction, null);
	}
	
	/**
	 * Detaches the direct children by setting their parentId to 0; the task itself and deeper
	 * descendants are not changed.
	 */
	public static void removeChildren(Activity activity, ModelTask task) {
		ContentValues values = new ContentValues();
		values.put("parentId", 0);
		activity.getContentResolver().update(PIContract.PITasks.CONTENT_URI, values, "parentId=" + task.mId, null);
	}
}

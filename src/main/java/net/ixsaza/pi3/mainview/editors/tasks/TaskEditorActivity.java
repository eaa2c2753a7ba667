/*
 * Edits either a task or a task template, choosing the provider table from mTemplateEdit. On a
 * fresh start, onCreate builds a ParcelableEntity from an attached model or a row loaded by ID. It
 * then layers on event data, a template, a contact, a title, default dates, a filter and a
 * calendar, and loads open checklist items. initAdapter turns that entity into the editing UI and
 * menu, and mInitialEntity keeps its starting state. Saving runs doSave, then doSaveInternal: the
 * main row is inserted or updated first, then checklist items or copied subtasks, tags, reminders,
 * locations and attachments go to the provider in one batch. After that a sync is triggered and
 * the user may be offered deletion of the event the task came from.
 */
package net.ixsaza.pi3.mainview.editors.tasks;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Task editor UI: handles both tasks and task templates.
 */
public class TaskEditorActivity extends BaseEditorActivity {
	/**
	 * Columns read for a task; in template mode onCreate appends "template_title" to this list
	 * before loading.
	 */
	public static final String[] PROJECTION = {"_id", 
		"title", 
		"starred", 
		"startDate",
		"startDateWithTime", 
		"endDate",
		"endDateWithTime",
		"completed",
		"calendar_id",
		"contextId",
		"folderId",
		"parentId",
		"action",
		"importance",
		"progress",
		"rrule",
		"recType",
		"task_icon",
		"task_color",
		"note",
		"task_type",
		"sensitivity",
		"fc_priority",
		"locAlarm"
		};

	/**
	 * Key under which the entity holds the working checklist items, each a ContentValues with
	 * "text" and, for stored rows, "rowId"; it is only used with addSubValue and getSubValues.
	 */
	public static final Uri CHECKLIST_CONTENT_URI = Uri.parse("content://net.ixsaza.pi3.mainview.editors.TaskEditorActivity/checklist");
	/**
	 * Key for a copy of the checklist items as first loaded; at save time, any of these whose
	 * rowId no longer appears under CHECKLIST_CONTENT_URI is deleted.
	 */
	public static final Uri CHECKLIST_INITIAL_CONTENT_URI = Uri.parse("content://net.ixsaza.pi3.mainview.editors.TaskEditorActivity/checklistInitial");
	
	/** Edit template flag. */
	boolean mTemplateEdit;
	/**
	 * True while the task is edited as a checklist; toCheckList toggles it, the adapter and menu
	 * read it, and doSaveInternal writes "task_type" from it rather than from the model.
	 */
	public boolean mChecklistEdit;
	/**
	 * Toggled from the menu and passed to the adapter to show or hide optional fields.
	 */
	boolean mShowOptional;
	/**
	 * Set at the start of onCreate; the default-date and save code read it.
	 */
	Prefs mPrefs;
	
	/** Unique instance ID of the event to remove on task save. */
	String mEventDeleteOnSave;
	/** Delete event mode. */
	int mEventDeleteMode;
	
	/**
	 * Maps title bar menu item IDs to actions; initMenu decides which of these IDs are offered.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			/** {@inheritDoc} */
			@Override
			public void itemSelected(int resId)
			{
				switch (resId)
				{
				case R.id.id_menu_delete:
					// Delete task or template
					if (mTemplateEdit) {
						// mOkCloseRunnable is handed on so the delete action can close the editor
						// once it finishes.
						ActionTask.deleteTemplate(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
					}
					else {
						ActionTask.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
					}
					break;
				case R.id.id_menu_edit_fields_list:
					showEditListActivity(Prefs.TASK_EDIT_FIELDS);
					break;
				case R.id.id_menu_show_optional:
					// The adapter is rebuilt from its own current entity, so unsaved edits survive
					// the toggle.
					mShowOptional = !mShowOptional;
					initAdapter(mAdapter.getEntity());
					break;
				case R.id.id_menu_apply_template:
					// The template action is dropped when checkShowDemoWarning returns false.
					if (!Prefs.getInstance(TaskEditorActivity.this).checkShowDemoWarning(TaskEditorActivity.this, R.string.label_templates_demo)) {
						return;
					}
					applyTemplate();
					// Applying a template can replace values, so absent keys are filled again with
					// defaults before editing continues.
					addMissingFields(mAdapter.getEntity());
					break;
				case R.id.id_menu_save_as_new_template:
					if (!Prefs.getInstance(TaskEditorActivity.this).checkShowDemoWarning(TaskEditorActivity.this, R.string.label_templates_demo)) {
						return;
					}
					saveAsNewTemplate();
					break;
				case R.id.id_menu_convert_to_checklist:
					toCheckList();
					break;
				case R.id.id_menu_convert_to_event:
					toEvent();
					break;								
				}
			}
		};
	}

	private Uri getContentUri()
	{
		// Picks the task or template table from the editor's mode.
		return getContentUri(mTemplateEdit);
	}
	
	
	/**
	 * Static form used where the caller passes the mode, for example the auto-save path that
	 * always passes false.
	 */
	private static Uri getContentUri(boolean templateMode)
	{		
		return templateMode ? PIContract.PITaskTemplates.CONTENT_URI : PIContract.PITasks.CONTENT_URI;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPrefs = Prefs.getInstance(this);

		// All set-up runs only on a fresh start; after recreation the flags come back through
		// onRestoreInstanceState.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			
			mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
			mChecklistEdit = false;
			
			mShowOptional = false;
			
			ParcelableEntity entity;
					
			// Check if model attached to intent
			if (intent.hasExtra("model")) {
				// Use model from intent
				entity = intent.getParcelableExtra("model");
			}
			else {
				// Load model by row ID
				if (mTemplateEdit) {
					// Templates also need "template_title", so it is joined to PROJECTION; a
					// missing "rowId" extra gives row ID 0.
					entity = PIContractUtils.getTaskTemplate(
							this, Utils.combine(new String[][] { PROJECTION, { "template_title" } }), intent.getLongExtra("rowId", 0));
				}
				else {
					entity = PIContractUtils.getTask(
							this, PROJECTION, intent.getLongExtra("rowId", 0));
				}
			}

			// cvModel is the entity's own values object, so every put below changes the entity.
			ContentValues cvModel = entity.getEntityValues();
			
			// Apply from event
			if (intent.hasExtra("event")) {
				ParcelableEntity eventEntity = intent.getParcelableExtra("event");
				// Remember the event to remove
				if (eventEntity.getEntityValues().getAsString("_id") != null) {
					// The event instance is identified by its _id together with its dtstart; after
					// a save the user is asked whether to delete that instance, using the mode
					// from "eventMode".
					mEventDeleteOnSave = ModelInstance.getUniqueId(
							eventEntity.getEntityValues().getAsString("_id"), 
							eventEntity.getEntityValues().getAsString("dtstart"));
					mEventDeleteMode = intent.getIntExtra("eventMode", 0);
				}
				// Event data is applied before templates, contact and title, so each of those
				// later steps can overwrite it.
				applyEventTask(eventEntity, false, entity);
			}
			
			// Apply a template right at the start 
			if (intent.hasExtra("applyTemplate")) {
				applyTemplate(intent.getLongExtra("applyTemplate", 0), false, entity, false);
			}

			// Apply from intent contact
			if (intent.hasExtra("contactId")) {
				// The task title becomes the name read from the value attachContact returns for
				// the given contact.
				cvModel.put("title", UtilsVCard.getName(attachContact(entity, intent.getLongExtra("contactId", 0), 3)));
			}

			// Apply a title if provided
			if (intent.hasExtra("title")) {
				Log.i("PIA3", "Setting title to new task");
				// A "title" extra also makes the task save itself and close at the end of
				// onCreate.
				cvModel.put("title", intent.getStringExtra("title"));
			}

			// Add default start and end dates-time, if needed
			int today = UtilsDate.getTodayJulianDay();
			// Defaults are added only when either date key is missing, and then both dates and
			// both time flags are overwritten.
			if (!cvModel.containsKey("startDate") || !cvModel.containsKey("endDate")) {
				// Reset start and end date offsets of 100 days or more
				if (mPrefs.getInt("appTaskStartDate") >= 100) {
					mPrefs.setInt("appTaskStartDate", 0);
				}
				if (mPrefs.getInt("appTaskEndDate") >= 100) {
					mPrefs.setInt("appTaskEndDate", 0);
				}
				
				Time time = new Time();
				// The "day" extra is a Julian day; without it today is used.
				UtilsDate.jdToTime(intent.getIntExtra("day", today), time);
				
				// Shift start date only for today
				if (intent.getIntExtra("day", today) == today) {
					// Adding the offset may push monthDay past the month's end; normalize rolls it
					// over, so day 30 plus an offset of 5 lands in the following month.
					time.monthDay += mPrefs.getInt("appTaskStartDate");
				}
				time.second = 0;
				
				if (!intent.hasExtra("minutes")) {
					// Get default time vals
					int startTime = mPrefs.getInt("appTaskStartTime");
					int endTime = mPrefs.getInt("appTaskEndTime");
					
					// Set start time anyway
					time.minute = startTime % 60;
					time.hour = startTime / 60;
					// normalize(true) returns epoch milliseconds, and that value is stored as
					// "startDate".
					cvModel.put("startDate", time.normalize(true));
					
					// Set end time
					time.minute = endTime % 60;
					time.hour = endTime / 60;
					// Shift end date only if no day given
					if (!intent.hasExtra("day")) {
						// time already carries the start offset, so only the difference is added;
						// a start offset of 1 and an end offset of 3 put the end two days after
						// the start.
						time.monthDay += mPrefs.getInt("appTaskEndDate") - mPrefs.getInt("appTaskStartDate");
					}
					cvModel.put("endDate", time.normalize(true));
					// Set time flag
					cvModel.put("startDateWithTime", mPrefs.getBoolean("appTaskStartTimeShow") ? 1 : 0);
					cvModel.put("endDateWithTime", mPrefs.getBoolean("appTaskEndTimeShow") ? 1 : 0);
				}
				else {
					// Fill minutes 
					int minutes = intent.getIntExtra("minutes", 0);
					// A "minutes" extra of 600 starts the task at 10:00.
					time.minute = minutes % 60;
					time.hour = minutes / 60;
					cvModel.put("startDate", time.normalize(true));
					// Fill duration
					int duration = intent.getIntExtra("duration", 60);
					// With the default duration of 60 the end is 11:00; normalize carries overflow
					// past midnight into the next day.
					time.minute += duration;
					cvModel.put("endDate", time.normalize(true));
					// Set time flag
					cvModel.put("startDateWithTime", 1);
					cvModel.put("endDateWithTime", 1);
				}
				
				// Disable start date if not shown
				if (!mPrefs.getBoolean("appTaskStartDateShow")) {
					// A date of 0 leaves the task without that date.
					cvModel.put("startDate", 0);
				}
				// Disable end date if not shown
				if (!mPrefs.getBoolean("appTaskEndDateShow")) {
					cvModel.put("endDate", 0);
				}
			}
			
			// Ensure all task fields exists, provide default values.
			addMissingFields(entity);

			// The filter is applied after all defaults, so its values win over them.
			if (intent.hasExtra("filter")) {
				// Apply filter
				ModelTask.TaskFilter filter = new ModelTask.TaskFilter(intent.getStringExtra("filter"));
				filter.applyToModel(this, entity);
			}
			
			// Ensure calendar is set
			if (entity != null && entity.getEntityValues().get("calendar_id") == null) {
				// Set defaults, if missing
				ActionTask.checkForDefaultCalendar(this);
				// Set default account
				entity.getEntityValues().put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
			}

			// Check checklist mode
			if (entity != null && entity.getEntityValues().getAsInteger("task_type") == 1) {
				// Checklist items are stored as open child rows (completed=0) of this task in the
				// same table.
				mChecklistEdit = true;
				// Load checklist from provider
				String taskId = entity.getEntityValues().getAsString("_id");
				
				if (taskId != null) {
					// getContentUri makes template checklists load from the template table; a new
					// entity has no _id and so loads nothing.
					Cursor cursor = getContentResolver().query(getContentUri(), 
							new String[] { "_id", "title" },
							"parentId=" + taskId + " AND completed=0", null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							ContentValues cvCheckList = new ContentValues();
							cvCheckList.put("rowId", cursor.getLong(0));
							cvCheckList.put("text", cursor.getString(1));
							// Each item is added twice: a working copy the UI edits, and a
							// separate ContentValues under the initial key used at save to find
							// deletions.
							entity.addSubValue(CHECKLIST_CONTENT_URI, cvCheckList);
							entity.addSubValue(CHECKLIST_INITIAL_CONTENT_URI, new ContentValues(cvCheckList));
						}
						cursor.close();
					}					
				}				
			}
			
			// The snapshot is taken after the adapter is built; doSave compares its calendar_id
			// with the edited one.
			initAdapter(entity);
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
			
			// The multi-task help is shown only when creating a task.
			if (entity.getEntityValues().get("_id") == null) {
				Utils.showHelp(this, getPopupWrapper(), R.string.label_multi_task_help, "helpMultiTask");
			}
			
			// Auto-save a created task 
			if (intent.hasExtra("title")) {
				Log.i("PIA3", "Auto-save new task");
				// Auto-save always uses task mode, whatever mTemplateEdit says, and the editor
				// then finishes without being shown.
				doSave(entity, false);

				// UI should be closed, we go
				finish();
			}
		}
	}

	/**
	 * Fills each listed key only when it is absent, so a key that is present but holds null stays
	 * null; importance defaults to 2 and the calendar to the "defaultTaskCalendar" preference.
	 */
	private void addMissingFields(ParcelableEntity entity) {
		ContentValues cvModel = entity.getEntityValues();
		
		if (!cvModel.containsKey("starred")) {
			cvModel.put("starred", 0);
		}
		if (!cvModel.containsKey("completed")) {
			cvModel.put("completed", 0);
		}
		if (!cvModel.containsKey("calendar_id")) {
			cvModel.put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
		}
		if (!cvModel.containsKey("contextId")) {
			cvModel.put("contextId", 0L);
		}
		if (!cvModel.containsKey("folderId")) {
			cvModel.put("folderId", 0L);
		}
		if (!cvModel.containsKey("parentId")) {
			cvModel.put("parentId", 0L);
		}
		if (!cvModel.containsKey("action")) {
			cvModel.put("action", 0);
		}
		if (!cvModel.containsKey("importance")) {
			cvModel.put("importance", 2);
		}
		if (!cvModel.containsKey("progress")) {
			cvModel.put("progress", 0);
		}
		if (!cvModel.containsKey("recType")) {
			cvModel.put("recType", 0);
		}
		if (!cvModel.containsKey("task_color")) {
			cvModel.put("task_color", 0);
		}
		if (!cvModel.containsKey("sensitivity")) {
			cvModel.put("sensitivity", 0);
		}
		if (!cvModel.containsKey("task_type")) {
			cvModel.put("task_type", 0);
		}
		if (!cvModel.containsKey("locAlarm")) {
			cvModel.put("locAlarm", 0);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps the editor flags and the pending event deletion across recreation; the event key
		// is stored as "idToDelete".
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putBoolean("checklistEdit", mChecklistEdit);
		outState.putBoolean("showOptional", mShowOptional); 
		outState.putString("idToDelete", mEventDeleteOnSave);
		outState.putInt("eventMode", mEventDeleteMode);
		super.onSaveInstanceState(outState);
	}	
	
	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// Restores what onSaveInstanceState stored, under the same keys.
		mTemplateEdit = state.getBoolean("templateEdit");
		mChecklistEdit = state.getBoolean("checklistEdit");
		mShowOptional = state.getBoolean("showOptional"); 
		mEventDeleteOnSave = state.getString("idToDelete");
		mEventDeleteMode = state.getInt("eventMode");
		super.onRestoreInstanceState(state);
	}	
	
	/** {@inheritDoc} */
	@Override
	protected void initAdapter(ParcelableEntity entity)
	{
		// A new adapter is made on every call because the template, optional and checklist flags
		// are fixed when it is constructed; views and menu are then rebuilt to match.
		mAdapter = new TaskEditorAdapter(this, entity, mTemplateEdit, mShowOptional, mChecklistEdit);
		initViews();
		initMenu();

		// The soft input mode is set only when editing an existing task, not when creating one.
		if (!isNew()) {
			// Task edit mode
			if (!Utils.isTablet(this)) {
				// Phone mode: keep keyboard hidden
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			else {
				// Tablet mode: resize on keyboard
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
			}
		}
	}
	
	/** Initialize TitleBar menu. */
	@Override
	protected void initMenu()
	{
		// Parallel lists of label and item ID; a 0 in both marks a separator.
		ArrayList<Integer> nameItems = new ArrayList<Integer>();
		ArrayList<Integer> idItems = new ArrayList<Integer>();
		
		if (!isNew())
		{
			nameItems.add(R.string.menu_delete);
			idItems.add(R.id.id_menu_delete);
		}
		
		// Separator after delete item
		if (nameItems.size() != 0) {
			// A separator follows delete only when delete was added, so new tasks do not start
			// with one.
			nameItems.add(0);
			idItems.add(0);
		}
		// Convert item
		nameItems.add(mChecklistEdit ? R.string.menu_convert_to_regular_task : R.string.menu_convert_to_checklist);
		// Both directions use the same ID, and toCheckList works out which way to go from
		// mChecklistEdit.
		idItems.add(R.id.id_menu_convert_to_checklist);

		// Template editing offers only delete and the checklist toggle.
		if (!mTemplateEdit)
		{
			// Convert item
			nameItems.add(R.string.menu_convert_to_event);
			idItems.add(R.id.id_menu_convert_to_event);
			// Separator
			nameItems.add(0);
			idItems.add(0);
			// Edit fields
			nameItems.add(R.string.menu_edit_fields_list);
			idItems.add(R.id.id_menu_edit_fields_list);
			// Show optional fields
			nameItems.add(mShowOptional ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields);
			idItems.add(R.id.id_menu_show_optional);
			// Separator
			nameItems.add(0);
			idItems.add(0);
			// Template operations
			nameItems.add(R.string.menu_apply_template);
			idItems.add(R.id.id_menu_apply_template);
			nameItems.add(R.string.menu_save_as_new_template);
			idItems.add(R.id.id_menu_save_as_new_template);
		}
		
		// Hide menu if it has no elements
		if (nameItems.size() == 0) {
			mActionBar.hideMenu();
		}
		else {
			mActionBar.setMenuInt(nameItems, idItems);
		}
	}
	
	/**
	 * Toggle between checklist and regular task.
	 */
	private void toCheckList()
	{
		// Turning a task into a checklist is refused when it has a non-zero parent, unless its
		// stored task_type is already 1; converting back runs no checks.
		Long parentId = mAdapter.getEntity().getEntityValues().getAsLong("parentId");
		int type = mAdapter.getEntity().getEntityValues().getAsInteger("task_type");
		// A child task can't become a checklist
		if (!mChecklistEdit && parentId != null && parentId.longValue() != 0 && type != 1) {
			Utils.showOkDialog(this, R.string.title_checklist, R.string.message_child_checklist_not_possible);
			return;
		}
		
		Long taskId = mAdapter.getEntity().getEntityValues().getAsLong("_id");
		// A task with subtasks can't become a checklist
		if (!mChecklistEdit && taskId != null && taskId.longValue() != 0) {
			// An existing task with any child rows cannot become a checklist, because its children
			// would be treated as checklist items.
			Cursor cursor = getContentResolver().query(getContentUri(), new String[] { "COUNT(*)" },
					"parentId=" + taskId, null, null);
			if (cursor != null) {
				boolean hasSubtasks = false;
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					Utils.showOkDialog(this, R.string.title_checklist, R.string.message_already_has_subtasks);
					hasSubtasks = true;
				}
				cursor.close();
				if (hasSubtasks) {
					return;
				}
			}
		}
		
		// Only the flag changes here; the new task_type is written on the next save.
		mChecklistEdit = !mChecklistEdit;
		initAdapter(mAdapter.getEntity());
	}
	
	/**
	 * Adapt task to calendar event. 
	 */
	private void toEvent()
	{
		Intent intent = new Intent(this, EventEditorActivity.class);
		// The whole current entity, unsaved edits included, is handed to the event editor, and
		// this editor finishes at once.
		intent.putExtra("task", mAdapter.getEntity());
		startActivityForResult(intent, R.id.id_activity_create_event);
		finish();
	}
	
	/** {@inheritDoc} */
	@Override
	protected int verify(ParcelableEntity entity)
	{
		// Returns 0 when valid, a string ID for an empty title, and a negated string ID when the
		// chosen calendar is not visible, so the two cases can be told apart.
		ContentValues cvModel = entity.getEntityValues();
		// Template mode
		if (mTemplateEdit) {
			// Check if title is empty
			if (TextUtils.isEmpty(cvModel.getAsString("template_title"))) {
				return R.string.error_template_title_empty;
			}
		}
		else {
			// Normal edit mode
			// Title is empty
			if (TextUtils.isEmpty(cvModel.getAsString("title"))) {
				return R.string.error_task_title_empty;
			}
		}
		
		// Calendar is invisible
		if (!PIContractUtils.isCalendarVisible(this, cvModel.getAsLong("calendar_id"))) {
			return -R.string.warning_account_invisible;
		}		
		
		return 0;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reload tags
		if (requestCode == 106) {
			((TaskEditorAdapter)mAdapter).refreshTags();
		}
		else if (requestCode == 109) {
			((TaskEditorAdapter)mAdapter).refreshFolders();
		}
		else if (requestCode == 111) {
			((TaskEditorAdapter)mAdapter).refreshContexts();
		}
		else {
			// Request codes 106, 109 and 111 only refresh the adapter's tag, folder and context
			// lists; any other code goes to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean doSave(ParcelableEntity entity)
	{
		// Saves in the editor's own mode; the public two-argument form also lets callers force
		// task mode.
		return doSave(entity, mTemplateEdit);
	}
	
	public boolean doSave(ParcelableEntity entity, boolean templateMode)
	{
		ContentValues cvModel = entity.getEntityValues();
		
		// If we need to update and calendar is changed, then delete previous task.
		ContentResolver cr = getContentResolver();
		boolean idRemoveMode = false;
		// For an existing row whose calendar differs from the one loaded, the old row is deleted
		// and a new one is inserted; for example, _id 42 moving from calendar 3 to 5 deletes row
		// 42 and saves with a new ID.
		if (mInitialEntity.getEntityValues().getAsLong("calendar_id").longValue() != cvModel.getAsLong("calendar_id").longValue() && 
				cvModel.get("_id") != null) {
			// Delete initial task
			cr.delete(getContentUri(templateMode).buildUpon().appendPath(cvModel.getAsString("_id")).build(), null, null);
			// Save new task
			idRemoveMode = true;
			// A null _id sends doSaveInternal down the insert path, and idRemoveMode turns off
			// title splitting and makes every stored reminder row found for the task be deleted.
			cvModel.putNull("_id");
		}
		
		// Save as usual
		return doSaveInternal(entity, templateMode, idRemoveMode);
	}
	
	/**
	 * Writes the main row first and, only when a row ID results, queues all related changes into
	 * one batch.
	 */
	private boolean doSaveInternal(ParcelableEntity entity, boolean templateMode, boolean isRemoveId)
	{
		ContentValues cvModel = entity.getEntityValues();
		
		ContentValues cvTask = new ContentValues();
		ContentResolver cr = getContentResolver();
		
		if (templateMode)
		{
			// Templates keep their own template title next to the task title, and are never split
			// into several tasks.
			cvTask.put("template_title", UtilsText.trim(cvModel.getAsString("template_title")));
			cvTask.put("title", UtilsText.trim(cvModel.getAsString("title")));
		}
		else {
			String title = cvModel.getAsString("title");
			// Multi-task mode
			if (!isRemoveId && cvModel.get("_id") == null && mPrefs.getBoolean("appMultitask") && title.contains("\n")) {
				// Auto-split
				String[] titlesArray = TextUtils.split(title, "\n");
				ArrayList<String> titles = new ArrayList<String>();
				
				for (String title2 : titlesArray) {
					if (!TextUtils.isEmpty(title2)) {
						titles.add(title2);
					}
				}				
				
				if (titles.size() > 1) {
					for (String title2 : titles) {
						ParcelableEntity taskNext = new ParcelableEntity(entity);
						taskNext.getEntityValues().put("title", UtilsText.trim(title2));
						// Each copy shares the other entity data but has its own title and is
						// saved in task mode; a title taken from one line has no newline, so it is
						// not split again.
						doSaveInternal(taskNext, false, false);
					}
					
					// Close activity
					return true;
				}
			}
			
			cvTask.put("title", UtilsText.trim(title));
		}
		
		// Reset complete status if rrule task
		boolean isComplete = false;
		// For an existing recurring task marked completed, the column is written as 0 here and
		// ActionTask.setCompleted is called after the save with the completed value.
		if (cvModel.get("_id") != null && !TextUtils.isEmpty(cvModel.getAsString("rrule"))) {
			isComplete = cvModel.getAsLong("completed") != 0;
		}
		
		// Add task values
		cvTask.put("starred", cvModel.getAsInteger("starred"));

		cvTask.put("startDate", cvModel.getAsLong("startDate"));
		cvTask.put("endDate", cvModel.getAsLong("endDate"));
		cvTask.put("startDateWithTime", cvModel.getAsInteger("startDateWithTime"));
		cvTask.put("endDateWithTime", cvModel.getAsInteger("endDateWithTime"));

		cvTask.put("calendar_id", cvModel.getAsLong("calendar_id"));
		cvTask.put("completed", isComplete ? 0L : cvModel.getAsLong("completed").longValue());
		
		cvTask.put("contextId", cvModel.getAsLong("contextId"));
		cvTask.put("folderId", cvModel.getAsLong("folderId"));
		cvTask.put("parentId", cvModel.getAsLong("parentId"));
		cvTask.put("action", cvModel.getAsInteger("action"));
		cvTask.put("importance", cvModel.getAsInteger("importance"));
		cvTask.put("progress", cvModel.getAsInteger("progress"));
		cvTask.put("rrule", cvModel.getAsString("rrule"));
		cvTask.put("recType", cvModel.getAsString("recType"));
		cvTask.put("task_icon", cvModel.getAsString("task_icon"));
		cvTask.put("task_color", cvModel.getAsInteger("task_color"));
		cvTask.put("note", cvModel.getAsString("note"));
		cvTask.put("sensitivity", cvModel.getAsInteger("sensitivity"));
		cvTask.put("fc_priority", cvModel.getAsString("fc_priority"));
		// The task type comes from the checklist flag, so a toggle in the menu takes effect here.
		cvTask.put("task_type", mChecklistEdit ? 1 : 0);
		// The location alarm flag is kept only when at least one location has a position.
		if (hasLocationsWithPosition(entity)) {
			// Keep location alarm flag
			cvTask.put("locAlarm", cvModel.getAsInteger("locAlarm").intValue());
		}
		else {
			// No positioned locations: clear location alarm flag
			cvTask.put("locAlarm", 0);
		}
		
		String taskId = null;
		// A row without _id is inserted and its new ID taken from the last path segment of the
		// returned URI; if insert returns null, no related data is written.
		if (cvModel.get("_id") == null) {
			Uri uri = cr.insert(getContentUri(templateMode), cvTask);
			if (uri != null) taskId = uri.getLastPathSegment();
		}
		else {
			taskId = cvModel.getAsString("_id");
			cr.update(getContentUri(templateMode).buildUpon().appendPath(taskId).build(), cvTask, null, null);
		}

		// Child tasks and related data
		if (taskId != null) {
			Log.i("PIA3", "Task saved");
			
			// All related changes go into this list and are applied at once in applyBatch below.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			// Checklist items are written only for a top-level task; a child task takes the other
			// branch.
			boolean isChild = cvModel.get("parentId") != null && cvModel.getAsLong("parentId") != 0;
			// Checklist mode
			if (mChecklistEdit && !isChild) {
				// Initial rowIds 7 and 8, with current items holding rowId 8 plus one new item
				// without rowId, give: delete 7, update 8, insert the new item.
				ArrayList<ContentValues> currents = entity.getSubValues(CHECKLIST_CONTENT_URI);
				ArrayList<ContentValues> initials = entity.getSubValues(CHECKLIST_INITIAL_CONTENT_URI);

				Log.i("PIA3", "Saving checklist");
				Log.i("PIA3", "current: " + currents.toString());
				Log.i("PIA3", "initial: " + initials.toString());
				
				// Scan initial, if entry has been deleted we have to create ops
				for (ContentValues cvInitial : initials) {
					Log.i("PIA3", "Evaluating: " + cvInitial.toString());
					boolean found = false;
					for (ContentValues cvCurrent : currents) {
						Log.i("PIA3", "\tComparing to: " + cvCurrent.toString());
						// Compare using rowId
						if (cvCurrent.containsKey("rowId")) {
							Log.i("PIA3", "\t\tHas rowId!");
							if (cvInitial.getAsLong("rowId").longValue() == cvCurrent.getAsLong("rowId").longValue()) {
								found = true;
								Log.i("PIA3", "\t\tEqual!");
								break;
							}
						}
					}					
					if (!found) {
						Log.i("PIA3", "Not found, deleting: " + cvInitial.toString());
						ops.add(ContentProviderOperation.newDelete(
										ContentUris.withAppendedId(getContentUri(templateMode), cvInitial.getAsLong("rowId"))).build());
					}
				}

				// Scan current, add new entries
				for (ContentValues cvCurrent : currents) {
					// Items whose text is empty produce no operation.
					ContentValues cvItem = new ContentValues();
					
					String text = cvCurrent.getAsString("text");
					if (!TextUtils.isEmpty(text)) {
						// Items are stored as checklist children of the saved task and copy its
						// calendar, action and folder.
						cvItem.put("title", text);
						cvItem.put("task_type", 1);
						cvItem.put("parentId", taskId);
						// Copy some parent fields
						cvItem.put("calendar_id", cvModel.getAsLong("calendar_id"));
						cvItem.put("action", cvModel.getAsInteger("action"));
						cvItem.put("folderId", cvModel.getAsLong("folderId"));
	
						// Update or insert
						if (cvCurrent.containsKey("rowId")) {
							Log.i("PIA3", "Updating: " + cvCurrent.toString());
							ops.add(ContentProviderOperation.newUpdate(
											ContentUris.withAppendedId(getContentUri(templateMode), cvCurrent.getAsLong("rowId")))
										.withValues(cvItem).build());
						}
						else {
							Log.i("PIA3", "Inserting: " + cvCurrent.toString());
							ops.add(ContentProviderOperation.newInsert(getContentUri(templateMode)).withValues(cvItem).build());
						}
					}
				}				
			}
			
			// Normal child copy mode
			else { 
				// Create a child task
				if (getIntent() != null && getIntent().hasExtra("copiedFrom")) {
					// Copy from
					long copiedFrom = getIntent().getLongExtra("copiedFrom", 0);
					// When the editor was opened as a copy, each child of the source task is
					// re-inserted under the new task; its IDs, sync fields and view-only fields
					// are stripped first.
					Cursor cursor = getContentResolver().query(PIContract.PITasks.CONTENT_URI, null , "parentId=" + copiedFrom, null, null);
					if (cursor != null) {
						ParcelableEntityIterator it = PIContract.PITaskEntity.newEntityIterator(cursor, cr);
						// Write parent to sub-tasks
						while (it.hasNext()) {
							ParcelableEntity taskEntity = it.next();
							ContentValues cvChild = taskEntity.getEntityValues();
							
							ActionUtils.deleteIds(taskEntity);
							// Remove old ids for synced fields
							PIContractUtils.removeTaskSyncFields(taskEntity);
							// Remove old fields
							PIContractUtils.removeTaskViewFields(cvChild);
							// Set parentId
							cvChild.put("parentId", taskId);
							// Schedule insert to new position
							ops.add(ContentProviderOperation.newInsert(PIContract.PITasks.CONTENT_URI).withValues(cvChild).build());
						}
						// Closes the iterator that wraps the child cursor.
						it.close();
					}
				}
			}
			
			/// Save tags
			ArrayList<ContentValues> valuesTags = entity.getSubValues(PIContract.PITasksTags.CONTENT_URI);
			// Remove deleted tags
			Cursor cursorRemove = cr.query(PIContract.PITasksTags.CONTENT_URI, 
					new String[] { "tag_id" }, 
					"task_id=" + taskId + " AND is_template=" + (templateMode ? 1 : 0), null,
					"tag_title COLLATE NOCASE");
			// Stored links found in the selection are removed from the list, since they already
			// exist, and the rest are deleted; stored {1,2} with selected {2,3} deletes link 1 and
			// inserts 3.
			if (cursorRemove != null) {
				if (cursorRemove.moveToFirst()) {
					do {
						// If not in selection, delete
						long tagId = cursorRemove.getLong(0);
						// Looks up the selected tag by its tag_id among the entity's tag values.
						ContentValues cvTag = Utils.cvGet(valuesTags, "tag_id", tagId);
						if (cvTag != null) {
							valuesTags.remove(cvTag);
						}
						else {
							ops.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI).withSelection(
									"tag_id=" + tagId + " AND " + 
									"task_id=" + taskId + " AND " +
									"is_template=" + (templateMode ? 1 : 0), null).build());
						}
					}
					while (cursorRemove.moveToNext());
				}
				cursorRemove.close();
			}
			// Save rest of the tags
			for (ContentValues tag : valuesTags) {
				// Whatever is left in the selection is new and gets a link row for this task,
				// flagged as template or not.
				ContentValues values = new ContentValues();
				values.put("tag_id", tag.getAsLong("tag_id"));
				values.put("task_id", taskId);
				values.put("is_template", templateMode ? 1 : 0);
				ops.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(values).build());
			}
	
			// Reminders
			ArrayList<ContentValues> reminders = entity.getSubValues(PIContract.PIReminders.CONTENT_URI);
			// Remove deleted reminders
			cursorRemove = cr.query(PIContract.PIReminders.CONTENT_URI, 
					new String[] { "_id" }, 
					"parent_type=" + (templateMode ? 3 : 1) + " AND " +
					"parent_id=" + taskId, null, null);
			// Reminders are keyed by parent_type 3 for templates and 1 for tasks; a stored
			// reminder still in the entity is updated, and any other one is deleted.
			if (cursorRemove != null) {
				if (cursorRemove.moveToFirst()) {
					do {
						long reminderId = cursorRemove.getLong(0);
						Uri uri = PIContract.PIReminders.CONTENT_URI.buildUpon().appendPath("" + reminderId).build();
						
						// Find values
						ContentValues cvInstef;
						// In remove-ID mode no stored reminder is matched, so each one found is
						// deleted and the entity's reminders are all inserted below.
						if (isRemoveId) {
							// Delete mode, just remove existing
							cvInstef = null;
						}
						else {
							// Normal mode, try finding, if none, delete
							cvInstef = Utils.cvGet(reminders, "_id", reminderId);
						}
						if (cvInstef != null) {
							// Found, update
							ContentValues cvReminder = new ContentValues(cvInstef);
							// Do not update ID
							cvReminder.remove("_id");
							ops.add(ContentProviderOperation.newUpdate(uri).withValues(cvReminder).build());
							reminders.remove(cvInstef);
						}
						else {
							// Not found, delete
							ops.add(ContentProviderOperation.newDelete(uri).build());
						}
					}
					while (cursorRemove.moveToNext());
				}
				cursorRemove.close();
			}
			// Save rest of the reminders
			for (ContentValues cvReminder : reminders) {
				// Works on a copy so the entity's own reminder values keep their _id and are not
				// given parent fields.
				cvReminder = new ContentValues(cvReminder);
				cvReminder.remove("_id");
				cvReminder.put("parent_type", templateMode ? 3 : 1);
				cvReminder.put("parent_id", taskId);
				ops.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(cvReminder).build());
			}
			
			// Save locations
			saveLocations(cr, entity, taskId, templateMode ? 5 : 1, isRemoveId, ops);
			
			// Save attachments
			ArrayList<ContentValues> attachments = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
			// Attachments take the account mapped to the task's calendar in the adapter's
			// mCalendarAccounts; their parent type is 5 for templates and 3 for tasks.
			saveAttachments(cr, attachments, taskId, templateMode ? 5 : 3, isRemoveId, 
					((TaskEditorAdapter)mAdapter).mCalendarAccounts.get(cvModel.getAsLong("calendar_id")).longValue(), ops);
			
			// Apply all collected operations
			try {
				Log.d("PIA3", "TaskEditorActivity.doSaveInternal() Saving alarms: " + ops.toString());
				// A failing batch is only logged; the main row written above stays as it is.
				cr.applyBatch("net.ixsaza.informant.data", ops);
			} catch (Exception e) {
				Log.e("PIA3", "", e);
			}
			// Run after the batch whether or not it succeeded.
			ModelTask.resetAttachments();
		}

		// Completing a recurring task goes through ActionTask rather than the column write above.
		if (isComplete) {
			ActionTask.setCompleted(this, ModelTask.generateTaskFromCV(cvModel), cvModel.getAsLong("completed"));
		}

		// Trigger sync
		Sync.triggerSync(this, templateMode ? "account_type=1" : "account_type!=0");
		
		// Offer to delete the original event
		if (mEventDeleteOnSave != null)
		{
			// The deletion prompt appears only if the event instance can still be found; this
			// method then returns false, and both buttons finish the activity themselves.
			final ModelInstance instance = ModelInstance.getInstanceById(this, mEventDeleteOnSave);
			if (instance != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_delete_event);
				builder.setMessage(R.string.message_delete_original_event);
				builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The event is loaded again by the instance's ID, and the instance's
						// start, end and the stored mode pick what is deleted.
						ParcelableEntity eventEntity = PICalendarContractUtils.getEvent(TaskEditorActivity.this, null, instance.mId);
						ActionEvent.doDelete(mContentView, eventEntity.getEntityValues(), instance.startMillis, instance.endMillis, mEventDeleteMode, null);
						finish();
					}
				});
				builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				builder.show();
				return false;	
			}
		}
		
		return true;
	}

	/**
	 * Returns true when any location has both a latitude and a longitude that are present and
	 * non-zero; lat 0.0 with long 12.5 does not count.
	 */
	public static boolean hasLocationsWithPosition(ParcelableEntity entity) {
		boolean hasCoor = false;
		ArrayList<ContentValues> locations = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
		for (ContentValues cvLoc : locations) {
			Double lat = cvLoc.getAsDouble("lat");
			Double lng = cvLoc.getAsDouble("long");
			
			if (lat != null && lng != null && lat != 0 && lng != 0) {
				// Has coordinates entry
				hasCoor = true;
				break;
			}
		}
		
		return hasCoor;
	}
}

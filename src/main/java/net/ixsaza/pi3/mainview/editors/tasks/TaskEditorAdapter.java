/*
 * Builds and drives the field list of the task editor: the constructor appends a FieldInfo for
 * each visible task property to mFields in display order, and it picks which ones appear from the
 * template, optional and checklist flags plus per-field preferences. Most fields get an anonymous
 * initializer that draws the current value into a ButtonFieldView, starts a picker activity on
 * click, and copies the returned extras into the entity's ContentValues before calling
 * notifyDataSetChanged. The entity values are the shared state, and the calendar id ties several
 * fields together. Changing the account refreshes the context, folder and parent lists, and any
 * stored id that the new lists lack is reset to 0. Typing in the title schedules a delayed message
 * on mHandler, which passes the title to the optional natural-language processor.
 */
package net.ixsaza.pi3.mainview.editors.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.google.ical.values.RRule;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Adapter whose fields are built once in the constructor; later changes only swap option lists,
 * flip field types or rewrite entity values.
 */
public class TaskEditorAdapter extends BaseEditorAdapter
{
	/**
	 * Preference store read while building fields and written by the "make default" calendar
	 * action.
	 */
	Prefs mPrefs;
	/**
	 * True when the taskImportance preference equals 1; addImportance then adds the letter and
	 * digit fields and their separators.
	 */
	boolean mFC;
	FieldInfo mCalendarsField;
	/**
	 * Kept with mRRuleEndsField so notifyDataSetChanged can switch both field types whenever the
	 * rrule value changes; both stay null when addRRule is never called.
	 */
	FieldInfo mRRuleTypeField;
	FieldInfo mRRuleField;
	FieldInfo mRRuleEndsField;
	/**
	 * Its type is recalculated by the runnable given to addLocations, so it follows whether any
	 * location has a position.
	 */
	FieldInfo mLocAlarmField;
	/**
	 * Set only by addContexts; refreshContexts skips its list work while this is null. The folder,
	 * parent and tags fields below follow the same null-means-hidden pattern.
	 */
	FieldInfo mContextsField;
	FieldInfo mFoldersField;
	FieldInfo mParentsField;
	FieldInfo mTagsField;
	/**
	 * Its type is flipped by StatusInitializer when the task is marked completed or active.
	 */
	FieldInfo mCompletionDateField;
	IdValueInitializer mContextInitializer;
	IdValueInitializer mFolderInitializer;
	/**
	 * Null in template edit, where no status field is added; the progress callback checks for null
	 * before toggling status.
	 */
	StatusInitializer mStatusInitializer;
	CalendarInitializer mCalendarInitializer;
	/**
	 * Set by addParent from a child-count query for a saved task, and cleared after the children
	 * are detached.
	 */
	boolean mHasChildren;
	/**
	 * Created only when the appUseNlp preference is on; mHandler returns early when it is null.
	 */
	TaskNLProcessor mNLProcessor;

	boolean mTemplateEdit;
	boolean mShowOptional;
	boolean mChecklistEdit;
	/**
	 * Keys are calendar ids; the value for a key is used as the account id in context and folder
	 * lookups, and checkCalendar uses the key set to validate calendar_id.
	 */
	BiMap<Long, Long> mCalendarAccounts;
	/**
	 * Calendar rows whose "rowId" and "value" entries are read by getCurrentCalendarTitle; the
	 * same list backs the account field's choices.
	 */
	ArrayList<ContentValues> mCalendars;

	/**
	 * The order of the add calls below is the on-screen order. Most optional fields share one
	 * test: they are shown when mShowOptional or mTemplateEdit is set, when their hide preference
	 * is off, or when editShowNotEmptyOptional is on and the entity already holds a non-empty
	 * value. The refresh calls at the end must run after every field exists, so that each option
	 * list is filled.
	 */
	public TaskEditorAdapter(TaskEditorActivity ctx, ParcelableEntity entity, boolean templateEdit, boolean showOptional, boolean checklistEdit)
	{
		super(ctx, entity);
		ContentResolver cr = mCtx.getContentResolver();
		mPrefs = Prefs.getInstance(ctx);
		mFC = mPrefs.getInt("taskImportance") == 1;
		// The processor gets this adapter and the entity, so it can change values in place;
		// mHandler asks it to parse the title after the typing pause.
		mNLProcessor = mPrefs.getBoolean("appUseNlp") ? new TaskNLProcessor(ctx, this, entity) : null;

		mTemplateEdit = templateEdit;
		mShowOptional = showOptional;
		mChecklistEdit = checklistEdit;
		
		// When on, a field hidden by its preference is still added if the matching has...() check
		// finds data, so existing values stay visible.
		boolean optShowBlank = mPrefs.getBoolean("editShowNotEmptyOptional");
		
		ContentValues values = entity.getEntityValues();

		mCalendarAccounts = PIContractUtils.getCalendarAccounts(ctx, true);
		mCalendars = BaseEditorActivity.loadCalendars(cr, 0);
		mCalendarsField = new FieldInfo(mCtx.getString(R.string.label_account), "calendar_id", 1, mCalendars);
		// Account picker whose hooks keep dependent lists consistent with the chosen calendar.
		mCalendarInitializer = new CalendarInitializer(ctx, mCalendars)
		{
			/** Called when calendar (account) value is changed. */
			protected void onCalendarChange()
			{
				// Contexts and folders are per account and parents per calendar, so each list is
				// rebuilt, and refreshContexts and refreshParents reset a stored id to 0 when the
				// new list does not contain it.
				refreshContexts();
				refreshFolders();
				refreshParents();
			}

			/** Called when "make default" option is selected */
			protected void onMakeDefault()
			{
				// Saves the currently selected calendar id as defaultTaskCalendar and confirms it
				// with a 1500 ms toast showing that calendar's display name.
				long defaultAccountId = getEntity().getEntityValues().getAsLong("calendar_id");
				mPrefs.setLong("defaultTaskCalendar", defaultAccountId);
				ParcelableEntity defAccount = PIContractUtils.getCalendar(ctx, new String[] { "_id", "calendar_displayName" }, defaultAccountId);
				PopupEngine.showToast(ctx.mContentView, String.format(ctx.getString(R.string.label_default_task_calendar_template), defAccount.getEntityValues().getAsString("calendar_displayName")), 1500 );
			}
		};
		
		mCalendarsField.setCustomInitializer(mCalendarInitializer);
		mFields.add(mCalendarsField);

		if (mTemplateEdit)
		{		
			// A template-only title, stored under "template_title" beside the task's own title.
			mFields.add(new FieldInfo(ctx.getString(R.string.label_template_title), "template_title", 0));
		}
		
		FieldInfo titleField = new FieldInfo(mCtx.getString(R.string.label_title), "title", 0);
		
		// The title field is combined with the "starred" flag through TitleStarredInitializer, and
		// the overrides below add behavior on top of it.
		titleField.setCustomInitializer(new TitleStarredInitializer("starred")
		{
			public void init(Object view, final FieldInfo info)
			{
				super.init(view, info);
				if (view instanceof EditFieldView)
				{
					EditFieldView editFieldView = (EditFieldView)view;
					// Only a new task (no _id yet) with the appMultitask preference on gets a
					// multi-line title box.
					if (getEntity().getEntityValues().get("_id") == null) 
					{
						if (mPrefs.getBoolean("appMultitask")) 
						{
							editFieldView.mEdit.setSingleLine(false);
						}
					}
					// Puts the cursor after the existing text, so typing continues at the end.
					editFieldView.mEdit.setSelection(editFieldView.mEdit.getText().length());
				}				
			}

			@Override
			public void onValueChange()
			{
				// Debounce: each change cancels any pending message 0 and schedules a new one 2000
				// ms later. Keystrokes at 0, 500 and 1200 ms therefore lead to one parse at about
				// 3200 ms.
				if (mHandler.hasMessages(0)) mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}			
		});
		mFields.add(titleField);

		if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskLocationHide") || (optShowBlank && hasLocations()) )
		{
			// The runnable sets the location alarm field's type to 1 when some location has a
			// position and to 5 otherwise; the null check covers a call made before
			// addLocationAlarm has run.
			addLocations(false, new Runnable() { @Override public void run() { if (mLocAlarmField != null) mLocAlarmField.mType = TaskEditorActivity.hasLocationsWithPosition(getEntity()) ? 1 : 5;	} } );
			addLocationAlarm();
		}
				
		addSeparator();
		// A task counts as a subtask only when parentId is present and non-zero.
		boolean isSubtask = values.get("parentId") != null && values.getAsLong("parentId") != 0;

		// Templates carry no start or due dates, so the dates field is left out in template edit.
		if (!mTemplateEdit)
		{
			addDates();
			addSeparator(mChecklistEdit && !isSubtask);
		}
		
		// The checklist items field appears only for a top-level task edited in checklist mode.
		if (mChecklistEdit && !isSubtask)
		{
			FieldInfo checklistField = new FieldInfo(mCtx.getString(R.string.label_checklist_items), TaskEditorActivity.CHECKLIST_CONTENT_URI, 6);
			checklistField.setExtra("hint", mCtx.getString(R.string.label_checklist_hint));
			mFields.add(checklistField);
			addSeparator(true);
		}
		
		// Recurrence is left out only for a subtask in checklist mode.
		if (!mChecklistEdit || !isSubtask)
		{
			addRRule();
			addSeparator();
		}
		
		// Alarms need dates, so they are skipped for templates, and also for subtasks in checklist
		// mode.
		if (!mTemplateEdit && (!mChecklistEdit || !isSubtask))
		{
			
			FieldInfo alarmsField = new FieldInfo(mCtx.getString(R.string.label_alarms), PIContract.PIReminders.CONTENT_URI, 1);
			alarmsField.setCustomInitializer(new BasicCustomInitializer()
			{
				public void init(Object view, FieldInfo info)
				{
					ButtonFieldView buttonView = (ButtonFieldView)view;
					buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
					// Alarms are formatted relative to getBaseDate, so the text follows the due
					// date, then the start date, then the current time.
					CharSequence alarms = AlarmConfigureActivity.formatTaskAlarms(mCtx, getBaseDate(), getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI) );
					if (TextUtils.isEmpty(alarms)) alarms = mCtx.getText(R.string.label_none);
					buttonView.mValue.setText(alarms);
					buttonView.mValue.setCompoundDrawables(null,null,null,null);
				}
				
				public void onClick(Object view)
				{
					ButtonFieldView buttonView = (ButtonFieldView)view;
					
					// Sends the current reminder rows in mode 2, with the field key as the cookie
					// and the base date, under request code 116.
					Intent intent = new Intent(ctx, AlarmConfigureActivity.class);
					intent.putExtra("mode", 2);
					intent.putParcelableArrayListExtra("list", getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI) );
					intent.putExtra("cookie", buttonView.mInfo.mKey.toString());
					intent.putExtra("date", getBaseDate() );
					((Activity)mCtx).startActivityForResult(intent, 116);
				}
				
				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle extras, Uri uri)
				{
					// The returned list replaces all reminder sub-values of the entity at once.
					ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
					getEntity().setSubValues(PIContract.PIReminders.CONTENT_URI, list);
					notifyDataSetChanged();
				}
			});
			mFields.add(alarmsField);
			addSeparator();
		}		
		// Everything from contexts to note is skipped only for a checklist subtask, unless
		// optional fields were requested.
		if (!mChecklistEdit || !isSubtask || mShowOptional)
		{
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskContextHide") || (optShowBlank && hasContexts()) )
			{
				addContexts();
			}

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskFolderHide") || (optShowBlank && hasFolders()) )
			{
				addFolders();
			}
			
			// The parent field is never offered in checklist mode.
			if (!mChecklistEdit)
			{
				if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskParentHide") || (optShowBlank && hasParent()) )
				{
					addParent();
				}							
			}

			addSeparator();

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskActionHide") || (optShowBlank && hasAction()) )
			{
				ArrayList<ContentValues> listActions = new ArrayList<ContentValues>();
				// Eleven action entries are built from the ModelTask label and icon arrays, and
				// each row id is the array index.
				for(int i = 0; i < 11; i++) addToListIcon(listActions, i, ctx.getString(ModelTask.LABELS_ACTION[i]), ModelTask.ICONS_ACTION[i]);
				FieldInfo actionField = new FieldInfo(mCtx.getString(R.string.label_action), "action", 1, listActions);
				actionField.setCustomInitializer(new IdValueInitializer());
				mFields.add(actionField);
			}

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskImportanceHide") || (optShowBlank && hasImportance()) )
			{
				addImportance();
			}
			
			// Status and completion date exist only for real tasks, not templates.
			if (!mTemplateEdit)
			{
				FieldInfo completedField = new FieldInfo(mCtx.getString(R.string.label_edit_task_status), "completed", 1);
				mStatusInitializer = new StatusInitializer(mCtx);
				completedField.setCustomInitializer(mStatusInitializer);				
				mFields.add(completedField);

				long completedDate = values.getAsLong("completed");
				// The completion date field takes type 5 while the task has no completion
				// timestamp, and type 1 once it has one.
				mCompletionDateField = new FieldInfo(mCtx.getString(R.string.label_edit_task_status_completed), "completed", completedDate == 0 ? 5 : 1);
				mCompletionDateField.setCustomInitializer(new BasicCustomInitializer()
				{
					public void init(Object view, FieldInfo info)
					{
						ButtonFieldView buttonView = (ButtonFieldView)view;
						buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
						ContentValues values = buttonView.getModel();					
						// Shows the completion timestamp as day and time, with the time part
						// always included.
						buttonView.mValue.setText(UtilsDate.formatDayTime(mCtx, values.getAsLong("completed"), true));
						buttonView.mValue.setCompoundDrawables(null,null,null,null);
					}
					
					@Override
					public void onClick(Object view)
					{
						ButtonFieldView buttonView = (ButtonFieldView)view;
						ContentValues values = buttonView.getModel();
						Intent intent = new Intent(mCtx, DateTimeSelectionActivity.class);
						intent.putExtra("mode", 3);
						// Mode 3 edits a single date. Request code 112 is the same one the dates
						// field uses, but the cookie carries this field's key "completed" instead
						// of "startDate".
						intent.putExtra("date1", values.getAsLong("completed") );
						intent.putExtra("cookie", (String)buttonView.mInfo.mKey);		
						((Activity)mCtx).startActivityForResult(intent, 112);	
					}
					
					@Override
					public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle extras, Uri uri)
					{
						ContentValues values = entity.getEntityValues();
						// Overwrites the completion timestamp with the chosen date; it does not
						// change the completed state.
						values.put("completed",  extras.getLong("date1"));
						notifyDataSetChanged();
					}				
				});
				mFields.add(mCompletionDateField);
			}
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskProgressHide") || (optShowBlank && hasProgress()) )
			{
				FieldInfo progressField = new FieldInfo(mCtx.getString(R.string.label_progress), "progress", 3);
				progressField.setCustomInitializer(new BasicCustomInitializer()
				{
					public void onValueChange() 
					{
						// Keeps progress and status in step. When progress reaches 100 and no
						// completion timestamp exists, the status is toggled to completed; when
						// progress falls below 100 and a timestamp exists, it is toggled back to
						// active. Each toggle goes through StatusInitializer.onClick.
						int progress = getEntity().getEntityValues().getAsInteger("progress");
						boolean hasCompletedDate = getEntity().getEntityValues().getAsInteger("completed") != 0; 
						if (mStatusInitializer != null)
						{
							if (progress == 100)
							{
								if (!hasCompletedDate) mStatusInitializer.onClick(null);
							}
							else if (hasCompletedDate) mStatusInitializer.onClick(null);
						}
					}
					
				});
				mFields.add(progressField);
			}
			
			addSeparator();

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskTagsHide") || (optShowBlank && hasTags()) )
			{
				addTags();
			}			

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskIconHide") || (optShowBlank && hasIcon()) )
			{
				FieldInfo iconField = new FieldInfo(mCtx.getString(R.string.label_icon), "task_icon", 1);
				iconField.setCustomInitializer(new IconInitializer());
				mFields.add(iconField);
			}

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskColorHide") || (optShowBlank && hasColor()) )
			{
				FieldInfo colorField = new FieldInfo(mCtx.getString(R.string.label_color), "task_color", 1);
				// Colour choice allows "none", matching hasColor, which treats 0 or a missing
				// value as no colour.
				colorField.setCustomInitializer(new ColorInitializer().setAllowNone(true));
				mFields.add(colorField);
			}		

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskAttachmentsHide") || (optShowBlank && hasAttachments()) )
			{
				addAttachments();
			}
					
			addSeparator();

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskSensitivityHide") || (optShowBlank && hasPrivacy()) )
			{
				ArrayList<ContentValues> listSens = new ArrayList<ContentValues>();
				// One sensitivity entry per SENS_LABELS element, with the row id equal to the
				// index.
				for(int i = 0; i < BaseModel.SENS_LABELS.length; i++) addToList(listSens, i, ctx.getString(BaseModel.SENS_LABELS[i]));
				FieldInfo privacyField = new FieldInfo(mCtx.getString(R.string.label_sensitivity), "sensitivity", 1, listSens);
				privacyField.setCustomInitializer(new IdValueInitializer());
				mFields.add(privacyField);
			}

			addSeparator();

			FieldInfo noteField = new FieldInfo(mCtx.getString(R.string.label_note), "note", 1);
			noteField.setCustomInitializer(new NoteInitializer());
			mFields.add(noteField);
		}
		
		// refreshContexts runs first because it validates calendar_id through checkCalendar, and
		// the folder and parent queries rely on that id.
		refreshContexts();
		refreshFolders();
		refreshParents();
		refreshTags();
		
	}
	
	/**
	 * Linear search of the calendar rows for the one whose rowId equals calendar_id; returns ""
	 * when none matches. Used in the "for account" dialog titles.
	 */
	private String getCurrentCalendarTitle(ArrayList<ContentValues> calendars)
	{
		long id = getEntity().getEntityValues().getAsLong("calendar_id");
		for(ContentValues calendar : calendars)
		{
			if (calendar.getAsLong("rowId") == id) return calendar.getAsString("value");
		}
		return "";
	}
	
	/**
	 * Reference date for alarms: endDate, then startDate if endDate is 0, then the current time.
	 * For example, endDate 0 and startDate X give X.
	 */
	private long getBaseDate()
	{
		long date = getEntity().getEntityValues().getAsLong("endDate");
		if (date == 0) date = getEntity().getEntityValues().getAsLong("startDate");
		if (date == 0) date = System.currentTimeMillis();
		return date;
	}
		
	/**
	 * Rebuilds every option list, attachments included, before one redraw, so all pickers reflect
	 * the current database contents.
	 */
	public void refreshEverything()
	{
		refreshContexts();
		refreshFolders();
		refreshParents();
		refreshTags();
		refreshAttachments();

		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Both fields exist only after addRRule. A non-empty rrule sets both to type 1, and an
		// empty one sets both to type 5.
		if (mRRuleEndsField != null && mRRuleTypeField != null)
		{
			boolean hasRepeating = !TextUtils.isEmpty(getEntity().getEntityValues().getAsString("rrule"));
			mRRuleEndsField.mType = hasRepeating ? 1 : 5;
			mRRuleTypeField.mType = !hasRepeating ? 5 : 1;
		}
		super.notifyDataSetChanged();
	}
	
	/** Falls back to the first known calendar when the current one is missing or unknown. */
	private void checkCalendar()
	{
		long calendarId = -1;
		// A missing calendar_id makes the unboxing of getAsLong throw; the catch leaves -1 so the
		// fallback below is used.
		try {
			calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
			if (!mCalendarAccounts.containsKey(calendarId)) calendarId = -1;
		} catch(Exception e) {}
		
		// Falls back to the first key returned by the account map's key-set iterator, then writes
		// the chosen id back into the entity.
		if (calendarId == -1) calendarId = mCalendarAccounts.keySet().iterator().next();
		getEntity().getEntityValues().put("calendar_id", calendarId);
	}
	
	void refreshContexts()
	{
		// Runs before the null check, so calendar_id is validated even when the contexts field is
		// hidden; the constructor relies on this.
		checkCalendar();
		if (mContextsField == null) return;
		
		ArrayList<ContentValues> listItems = new ArrayList<ContentValues>();
		// Row id 0 is the "None" entry, so a stored contextId of 0 is always a valid choice.
		ContentValues nullCV = new ContentValues();
		nullCV.put("rowId", 0);
		nullCV.put("value", mCtx.getString(R.string.label_none));
		nullCV.put("color", 0);
		listItems.add(nullCV);
		
		long oldId = getEntity().getEntityValues().getAsLong("contextId");
		// found starts true for id 0; otherwise it turns true only when a queried row has the same
		// id.
		boolean found = oldId == 0;
		
		ContentResolver cr = mCtx.getContentResolver();
		
		checkCalendar();
		long accId =mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id"));
		
		// Only contexts of the account owning the selected calendar are listed, sorted by title
		// without regard to case.
		Cursor cursor =  cr.query(
			PIContract.PIContexts.CONTENT_URI,
			new String[] { "_id", "context_title" },
			"context_account_id=" + accId,
			null,
			"context_title COLLATE NOCASE");

		if (cursor != null) 
		{
			if (cursor.moveToFirst())
			{
				do
				{
					long rowId = cursor.getLong(0);
					if (!found) found = oldId == rowId;
					addToListIcon(listItems, rowId, cursor.getString(1), R.drawable.icon_context);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		// A context that does not belong to the current account is cleared, so the entity never
		// keeps an id the picker cannot show.
		if (!found) getEntity().getEntityValues().put("contextId", 0);
		
		mContextsField.mExtraValues = listItems;
	}
	
	void refreshFolders()
	{
		if (mFoldersField == null) return;
		
		long accId =mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id"));		
		// The shared helper builds the folder list for this account and is given "folderId" as the
		// key it checks.
		mFoldersField.mExtraValues = refreshFolders(mCtx, accId, "folderId");
	}
	
	/**
	 * Parent candidates are tasks in the same calendar that are not completed and are themselves
	 * top level (parentId 0), so only one level of nesting can be chosen. A saved task is excluded
	 * so it cannot be its own parent, as in "calendar_id=3 AND completed=0 AND parentId=0 AND
	 * _id!=42".
	 */
	private void refreshParents()
	{
		if (mParentsField == null) return;

		ArrayList<ContentValues> listItems = new ArrayList<ContentValues>();
		ContentValues nullCV = new ContentValues();
		nullCV.put("rowId", 0);
		nullCV.put("value", mCtx.getString(R.string.label_none));
		nullCV.put("color", 0);
		listItems.add(nullCV);

		long oldId = getEntity().getEntityValues().getAsLong("parentId");
		boolean found = oldId == 0;

		ContentResolver cr = mCtx.getContentResolver();

		long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");		

		StringBuilder selection = new StringBuilder();
		selection.append("calendar_id");
		selection.append('=');
		selection.append(calendarId);
		selection.append(" AND ");
		selection.append("completed");
		selection.append("=0 AND ");
		selection.append("parentId");
		selection.append("=0");
		if (getEntity().getEntityValues().get("_id") != null)
		{
			selection.append(" AND ");
			selection.append("_id");
			selection.append("!=");
			selection.append(getEntity().getEntityValues().getAsLong("_id"));
		}

		Cursor cursor =  cr.query(
			PIContract.PITasks.CONTENT_URI,
			new String[] { "_id", "title" },
			selection.toString(),
			null,
			"title COLLATE NOCASE" );
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					long rowId = cursor.getLong(0);
					if (!found) found = oldId == rowId;
					addToListIcon(listItems, rowId, cursor.getString(1), R.drawable.icon_task);
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}

		// A parent id outside the candidate list is reset to 0, the "None" row.
		if (!found) getEntity().getEntityValues().put("parentId", 0);

		mParentsField.mExtraValues = listItems;
	}

	void refreshTags()
	{
		if (mTagsField == null) return;
		// Fills the tags field's choices through the shared helper, using the task-tag URI and the
		// "tag_id" key.
		mTagsField.mExtraValues = refreshTags(mCtx.getContentResolver(), PIContract.PITasksTags.CONTENT_URI, "tag_id");
	}

	private void addLocationAlarm()
	{
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		// Three choices with row ids 0, 1 and 2: none, arriving and leaving.
		addToList(list, 0, mCtx.getString(R.string.label_loc_alarm_none));
		addToList(list, 1, mCtx.getString(R.string.label_loc_alarm_arriving));
		addToList(list, 2, mCtx.getString(R.string.label_loc_alarm_leaving));
		// The initial type follows the same position test as the runnable in the constructor: 1
		// with a positioned location, 5 without.
		mLocAlarmField = new FieldInfo(mCtx.getString(R.string.label_loc_alarm), "locAlarm", TaskEditorActivity.hasLocationsWithPosition(getEntity()) ? 1 : 5, list);
		mLocAlarmField.setCustomInitializer(new IdValueInitializer());
		mFields.add(mLocAlarmField);		
	}
	
	private void addDates()
	{
		// One field edits both dates; the label and the value each put start and due on two lines.
		FieldInfo datesField = new FieldInfo(mCtx.getString(R.string.label_start) + "\n" + mCtx.getString(R.string.label_due), "startDate", 1);
		datesField.setCustomInitializer(new BasicCustomInitializer()
		{
			public void init(Object view, FieldInfo info)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
				ContentValues values = buttonView.getModel();					
				// Each date shows its time only when its matching WithTime flag is non-zero.
				buttonView.mValue.setText(
					UtilsDate.formatDayTime(mCtx, values.getAsLong("startDate"), values.getAsInteger("startDateWithTime") != 0) + "\n" +
					UtilsDate.formatDayTime(mCtx, values.getAsLong("endDate"), values.getAsInteger("endDateWithTime") != 0) );
				buttonView.mValue.setCompoundDrawables(null,null,null,null);
			}
			
			@Override
			public void onClick(Object view)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				Intent intent = new Intent(mCtx, DateTimeSelectionActivity.class);
				intent.putExtra("mode", 1);
				intent.putExtra("date1", buttonView.getModel().getAsLong("startDate"));
				intent.putExtra("date2", buttonView.getModel().getAsLong("endDate"));
				intent.putExtra("time1", buttonView.getModel().getAsInteger("startDateWithTime") != 0);
				intent.putExtra("time2", buttonView.getModel().getAsInteger("endDateWithTime") != 0);
				// Besides both dates and time flags, the picker gets the row id and a ModelTask
				// built from the current values.
				intent.putExtra("rowId", buttonView.getModel().getAsLong("_id") );
				intent.putExtra("model", ModelTask.generateTaskFromCV(buttonView.getModel()) );
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);		
				((Activity)mCtx).startActivityForResult(intent, 112);
			}		
			
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle extras, Uri uri)
			{
				// The old dates are captured before overwriting, because the alarm shift below
				// needs to compare old and new days.
				ContentValues values = entity.getEntityValues();
				long oldDate1 = values.getAsLong("startDate");
				long oldDate2 = values.getAsLong("endDate");
				
				long date1 = extras.getLong("date1");
				long date2 = extras.getLong("date2");
				
				values.put("startDate", date1);
				values.put("endDate", date2);
				values.put("startDateWithTime", extras.getBoolean("time1") ? 1 : 0);
				values.put("endDateWithTime", extras.getBoolean("time2") ? 1 : 0);
				
				notifyDataSetChanged();				
				// Alarms are offered for moving only when at least one new date is set, reminders
				// exist, and the start or due day number actually changed.
				if ((date1 != 0 || date2 != 0) && entity.hasSubValues(PIContract.PIReminders.CONTENT_URI))
				{
					// An unset date maps to 0 instead of a day number, so "no date" never matches
					// a real day.
					int oldDiff1 = oldDate1 == 0 ? 0 : UtilsDate.getJulianDay(oldDate1);
					int oldDiff2 = oldDate2 == 0 ? 0 : UtilsDate.getJulianDay(oldDate2);
					int newDiff1 = date1 == 0 ? 0 : UtilsDate.getJulianDay(date1);
					int newDiff2 = date2 == 0 ? 0 : UtilsDate.getJulianDay(date2);
					
					if (oldDiff1 != newDiff1 || oldDiff2 != newDiff2)
					{
						Utils.showYesNoDialog(mCtx, R.string.title_move_alarms, R.string.message_move_alarms, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Each alarm with a non-zero date is moved as follows. If it sat
								// on the old start day it goes to the new start day; if it sat on
								// the old due day it goes to the new due day. Otherwise it goes to
								// the new due day, or to the new start day when no due date
								// exists. For example, start moved from day D to D+2 takes an
								// alarm on D to D+2 through moveToJulianDay.
								for(ContentValues alarm : entity.getSubValues(PIContract.PIReminders.CONTENT_URI))
								{
									Long oldDate = alarm.getAsLong("date");
									if (oldDate != null && oldDate != 0)
									{
										int oldAlarmDiff = UtilsDate.getJulianDay(oldDate);
										long newDate = 0;
										if (oldAlarmDiff == oldDiff1 && newDiff1 != 0)
										{
											newDate = UtilsDate.moveToJulianDay(oldDate, newDiff1);
										}
										else if (oldAlarmDiff == oldDiff2 && newDiff2 != 0)
										{
											newDate = UtilsDate.moveToJulianDay(oldDate, newDiff2);
										}
										else
										{
											int diff = newDiff2 == 0 ? newDiff1 : newDiff2;
											if (diff != 0) newDate = UtilsDate.moveToJulianDay(oldDate, diff);
										}
										if (newDate != 0) alarm.put("date", newDate);
									}
								}
								notifyDataSetChanged();
							}
						} );
					}
				}
			}
		});
		mFields.add(datesField);
	}
	
	/**
	 * Virtual keys exist only in the edit values, so fields that share one column, or split one,
	 * can each have a distinct key.
	 */
	public static final String KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";

	public static final String KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";
	
	public static final String KEY_VIRTUAL_FC_LETTER = "virtualFCLetter";
	
	public static final String KEY_VIRTUAL_FC_DIGIT = "virtualFCDigit";
	
	private void addRRule()
	{
		ContentValues values = mEntity.getEntityValues();
		// Both recurrence fields copy rrule into their own virtual key. Each field therefore has a
		// unique key for its cookie, while both read and write the real "rrule" value.
		values.put(KEY_VIRTUAL_RRULE_RULE, values.getAsString("rrule"));
		values.put(KEY_VIRTUAL_RRULE_ENDS, values.getAsString("rrule"));
		
		boolean hasRRule = !TextUtils.isEmpty(values.getAsString("rrule"));
		
		mRRuleField = new FieldInfo(mCtx.getString(R.string.label_recurrence), KEY_VIRTUAL_RRULE_RULE, 1);
		mRRuleField.setCustomInitializer(new BasicCustomInitializer()
		{
			@Override
			public void init(Object view, FieldInfo info)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				String desc = buttonView.getModel().getAsString("rrule");
				RRule rule = null;
				// An empty or unparsable rule shows as "None".
				if (!TextUtils.isEmpty(desc)) rule = UtilsRRule.stringToRRule(desc);
				if (rule == null)
				{
					desc = mCtx.getString(R.string.label_none);
				}
				else
				{
					desc = UtilsRRule.rruleToDesc(mCtx, rule, UtilsRRule.DESC_RULE);
				}			
					buttonView.mValue.setText(desc);
				buttonView.mValue.setCompoundDrawables(null,null,null,null);
			}
			
			@Override
			public void onClick(Object view)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				ContentValues values = buttonView.getModel();					
				Intent intent = new Intent(mCtx, RRuleConfigureActivity.class);
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);		
				intent.putExtra("rule", values.getAsString("rrule"));
				// Same fallback as getBaseDate: due date, then start date, then now.
				long date = values.getAsLong("endDate");
				if (date == 0) date = values.getAsLong("startDate");
				if (date == 0) date = System.currentTimeMillis();
				intent.putExtra("date", date);
				((Activity)mCtx).startActivityForResult(intent, 113);	
			}		
			
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle extras, Uri uri)
			{
				ContentValues values = entity.getEntityValues();
				// Stores the rule returned by the picker; notifyDataSetChanged then updates the
				// types of the ends and basis fields.
				values.put("rrule", extras.getString("rule"));
				notifyDataSetChanged();
			}
		});
		mFields.add(mRRuleField);
		
		mRRuleEndsField = new FieldInfo(mCtx.getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS, hasRRule ? 1 : 5);
		mRRuleEndsField.setCustomInitializer(new BasicCustomInitializer()
		{
			@Override
			public void init(Object view, FieldInfo info)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				String desc = buttonView.getModel().getAsString("rrule");
				RRule rule = null;
				if (!TextUtils.isEmpty(desc)) rule = UtilsRRule.stringToRRule(desc);
				if (rule == null)
				{
					desc = mCtx.getString(R.string.label_never);
				}
				else
				{
					desc = UtilsRRule.rruleToDesc(mCtx, rule, UtilsRRule.DESC_ENDS);
					// A rule with no end description, as well as no rule at all, shows "Never".
					if (TextUtils.isEmpty(desc)) desc = mCtx.getString(R.string.label_never);
				}
				buttonView.mValue.setText(desc);
				buttonView.mValue.setCompoundDrawables(null,null,null,null);
			}
			
			@Override
			public void onClick(Object view)
			{
				ButtonFieldView buttonView = (ButtonFieldView)view;
				ContentValues values = buttonView.getModel();					
				Intent intent = new Intent(mCtx, RRuleEndConfigureActivity.class);
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);		
				intent.putExtra("rule", values.getAsString("rrule"));
				long date = values.getAsLong("endDate");
				if (date == 0) date = values.getAsLong("startDate");
				if (date == 0) date = System.currentTimeMillis();
				intent.putExtra("date", date );
				((Activity)mCtx).startActivityForResult(intent, 114);	
			}		
			
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle extras, Uri uri)
			{
				ContentValues values = entity.getEntityValues();
				values.put("rrule", extras.getString("rule"));
				notifyDataSetChanged();
			}
		});
		mFields.add(mRRuleEndsField);
		
		// Three recurrence basis choices, row ids 0 to 2, labeled with the due, completed and
		// start strings; they are stored under "recType".
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		addToList(list, 0, mCtx.getString(R.string.label_task_recur_details_desc_due_short));
		addToList(list, 1, mCtx.getString(R.string.label_task_recur_details_desc_completed_short));
		addToList(list, 2, mCtx.getString(R.string.label_task_recur_details_desc_start_short));
		mRRuleTypeField = new FieldInfo(mCtx.getString(R.string.label_recur_based), "recType", !hasRRule ? 5 : 1, list);
		mRRuleTypeField.setCustomInitializer(new IdValueInitializer());
		mFields.add(mRRuleTypeField);		
	}
	
	private boolean hasContexts()
	{
		// A missing id or an id of 0 both count as no context.
		Integer id = getEntity().getEntityValues().getAsInteger("contextId");
		if (id == null) return false;
		return id != 0;		
	}
	
	private void addContexts()
	{
		mContextsField = new FieldInfo(mCtx.getString(R.string.label_context), "contextId", 1);
		// Context picker whose dialog title names the current account. It also offers two actions:
		// changing the account first, or opening the context manager.
		mContextInitializer = new IdValueInitializer()
		{
			@Override
			protected void configureAlert(AlertDialog.Builder alert)	
			{
				super.configureAlert(alert);

				SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
				titleBuilder.append(mCtx.getString(R.string.label_context));
				// ss marks where the account suffix starts, so only " for <account>" is drawn at
				// 0.75 of the title size.
				int ss = titleBuilder.length();
				titleBuilder.append(" ");
				titleBuilder.append(String.format(mCtx.getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
				titleBuilder.setSpan(new RelativeSizeSpan((float)0.75), ss, titleBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				alert.setTitle(titleBuilder);

				alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The view is created only to drive the account picker without a visible
						// row. After an account is picked, the context picker reopens for the new
						// account, and the list is redrawn when it closes.
						final ButtonFieldView buttonView1 = new ButtonFieldView(TaskEditorAdapter.this);
						buttonView1.setFieldInfo(mCalendarsField, 0);
						mCalendarInitializer.onClick(buttonView1, new Runnable()
						{
							@Override
							public void run()
							{
								ButtonFieldView buttonView2 = new ButtonFieldView(TaskEditorAdapter.this);
								buttonView2.setFieldInfo(mContextsField, 0);
								mContextInitializer.onClick(buttonView2, new Runnable()
								{
									@Override
									public void run()
									{
										notifyDataSetChanged();
									}
								} );						
							}
						});
					}
				});

				alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The context manager is started in mode 0 with request code 111.
						Intent intent = new Intent(mCtx, ContextManagerActivity.class);
						intent.putExtra("mode", 0);		
						((Activity)mCtx).startActivityForResult(intent, 111);					
					}
				});
			}
		};
		mContextsField.setCustomInitializer(mContextInitializer);
		mFields.add(mContextsField);
	}

	private boolean hasFolders()
	{
		// A missing id or an id of 0 both count as no folder.
		Integer id = getEntity().getEntityValues().getAsInteger("folderId");
		if (id == null) return false;
		return id != 0;		
	}
	
	private void addFolders()
	{
		mFoldersField = new FieldInfo(mCtx.getString(R.string.label_folder), "folderId", 1);
		// Mirrors the context picker: it has an account-suffixed title, a chained
		// account-then-folder selection and a manager button.
		mFolderInitializer = new IdValueInitializer()
		{
			@Override
			protected void configureAlert(AlertDialog.Builder alert)	
			{
				super.configureAlert(alert);

				SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
				titleBuilder.append(mCtx.getString(R.string.label_folder));
				int ss = titleBuilder.length();
				titleBuilder.append(" ");
				titleBuilder.append(String.format(mCtx.getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
				titleBuilder.setSpan(new RelativeSizeSpan((float)0.75), ss, titleBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				alert.setTitle(titleBuilder);
				
				alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						final ButtonFieldView buttonView1 = new ButtonFieldView(TaskEditorAdapter.this);
						buttonView1.setFieldInfo(mCalendarsField, 0);
						mCalendarInitializer.onClick(buttonView1, new Runnable()
						{
							@Override
							public void run()
							{
								ButtonFieldView buttonView2 = new ButtonFieldView(TaskEditorAdapter.this);
								buttonView2.setFieldInfo(mFoldersField, 0);
								mFolderInitializer.onClick(buttonView2, new Runnable()
								{
									@Override
									public void run()
									{
										notifyDataSetChanged();
									}
								} );						
							}
						});
					}
				});
				
				alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The folder manager is started in mode 0 with request code 109.
						Intent intent = new Intent(mCtx, FolderManagerActivity.class);
						intent.putExtra("mode", 0);		
						((Activity)mCtx).startActivityForResult(intent, 109);					
					}
				});
			}

		};
		mFoldersField.setCustomInitializer(mFolderInitializer);
		mFields.add(mFoldersField);		
	}

	private boolean hasParent()
	{
		// A missing id or an id of 0 both count as no parent.
		Integer id = getEntity().getEntityValues().getAsInteger("parentId");
		if (id == null) return false;
		return id != 0;		
	}
	
	private void addParent()
	{
		final String taskId = mEntity.getEntityValues().getAsString("_id");
		final ContentResolver cr = mCtx.getContentResolver();
		// Only a saved task can have children; for a new task mHasChildren keeps its default of
		// false.
		if (taskId != null)
		{
			Cursor cursor = cr.query(
				PIContract.PITasks.CONTENT_URI, 
				new String[] { "COUNT(*)" }, 
				"parentId=" + taskId, 
				null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					mHasChildren = cursor.getInt(0) != 0;
				}
				cursor.close();
			}
		}			
		
		mParentsField = new FieldInfo(mCtx.getString(R.string.label_parent), "parentId", 1);
		mParentsField.setCustomInitializer(new IdValueInitializer()
		{
			@Override
			public void onClick(final Object buttonView)
			{
				// A task that already has children cannot get a parent here. The dialog offers OK
				// or Detach. Detach asks for confirmation, then sets parentId to 0 on every child
				// directly through the provider, outside the edited entity. It clears the flag and
				// calls onClick again, which now opens the normal picker.
				if (mHasChildren)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
					alert.setInverseBackgroundForced(true);
					alert.setTitle(R.string.title_already_has_children);
					alert.setMessage(R.string.message_already_has_children);
					alert.setNeutralButton(R.string.button_ok, null);
					final IdValueInitializer that = this;
					alert.setPositiveButton(R.string.button_detach, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Utils.showYesNoDialog(mCtx, R.string.title_detach_children, R.string.message_detach_children, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ContentValues values = new ContentValues();
									values.put("parentId", 0);
									cr.update(PIContract.PITasks.CONTENT_URI, values, "parentId=" + taskId, null);
									mHasChildren = false;
									that.onClick(buttonView);
								}
							});					
						}
					});						
					alert.show();					
					return;
				}
				super.onClick(buttonView);
			}
		});
		mFields.add(mParentsField);		
	}
	
	private void addImportance()
	{
		if (mFC)
		{
			addSeparator();
		}
		// Five importance entries with their theme colours. Each row id is the importance value
		// from ActionUtils.IMPORTANCES, not the loop index.
		ArrayList<ContentValues> listImportance = new ArrayList<ContentValues>();
		ThemePrefs themePrefs = ThemePrefs.getInstance(mCtx);
		for(int i = 0; i < 5; i++)
		{
			int imp = ActionUtils.IMPORTANCES[i];
			addToListColor(listImportance, imp, mCtx.getString(ModelTask.LABELS_IMPORTANCE[imp]), ModelTask.getImportanceColor(themePrefs, imp));
		}

		FieldInfo importanceField = new FieldInfo(mCtx.getString(R.string.label_importance), "importance", 1, listImportance);	
		importanceField.setCustomInitializer(new IdValueInitializer());
		mFields.add(importanceField);
		
		if (mFC)
		{
			ContentValues values = mEntity.getEntityValues();
			// Splits fc_priority into a letter and a digit under virtual keys, so each has its own
			// picker.
			String prior = values.getAsString("fc_priority");
			values.put(KEY_VIRTUAL_FC_LETTER, Utils.fcToLetter(prior));
			values.put(KEY_VIRTUAL_FC_DIGIT, Utils.fcToDigit(prior));		
			
			ArrayList<ContentValues> listLetters = new ArrayList<ContentValues>();
			ArrayList<ContentValues> listDigits = new ArrayList<ContentValues>();
			addToList(listLetters, 0, mCtx.getString(R.string.label_none));
			addToList(listDigits, 0, mCtx.getString(R.string.label_none));
			// Letters map to row ids 1 to 26, with 0 meaning none; for example 'C' gives 3.
			for(char ch = 'A'; ch <= 'Z'; ch++)
			{
				addToList(listLetters, ch - 'A' + 1, String.valueOf(ch));
			}
			// Digits use row ids 1 to 99, with 0 meaning none.
			for(int i = 1; i <= 99; i++)
			{
				addToList(listDigits, i, String.valueOf(i));
			}

			FieldInfo letterField = new FieldInfo(mCtx.getString(R.string.label_fc_letter), KEY_VIRTUAL_FC_LETTER, 1, listLetters );			
			letterField.setCustomInitializer(new IdValueInitializer() 
			{
				@Override
				public void onValueUpdated()
				{
					ContentValues values = mEntity.getEntityValues();
					// Choosing no letter also clears the digit; the pair is then combined back
					// into fc_priority with the flag set to true.
					long letter = values.getAsLong(KEY_VIRTUAL_FC_LETTER);
					if (letter == 0)
					{
						values.put(KEY_VIRTUAL_FC_DIGIT, 0L);
					}
					values.put("fc_priority", Utils.letterDigitToFc(
						letter, 
						values.getAsLong(KEY_VIRTUAL_FC_DIGIT), 
						true));
				}
			});
			mFields.add(letterField);
			
			FieldInfo digitField = new FieldInfo(mCtx.getString(R.string.label_fc_digit), KEY_VIRTUAL_FC_DIGIT, 1, listDigits );			
			digitField.setCustomInitializer(new IdValueInitializer() 
			{
				@Override
				public void onValueUpdated()
				{
					ContentValues values = mEntity.getEntityValues();
					// A digit change recombines the current letter and digit into fc_priority,
					// passing false as the flag.
					values.put("fc_priority", Utils.letterDigitToFc(
						values.getAsLong(KEY_VIRTUAL_FC_LETTER), 
						values.getAsLong(KEY_VIRTUAL_FC_DIGIT), 
						false));
				}
			});			
			mFields.add(digitField);
			
			addSeparator();
		}
	}

	private boolean hasTags()
	{
		return getEntity().hasSubValues(PIContract.PITasksTags.CONTENT_URI);
	}
	
	private void addTags()
	{
		mTagsField = new FieldInfo(mCtx.getString(R.string.label_tags), PIContract.PITasksTags.CONTENT_URI, 4);
		// Multi-select over task tags keyed by "tag_id". It has a manager button that uses request
		// code 106 and a message for when no tags exist.
		mTagsField.setCustomInitializer(new MultiIdValueInitializer()
		{
			@Override
			protected void configureAlert(AlertDialog.Builder alert)
			{
				super.configureAlert(alert);
				alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(mCtx, TagManagerActivity.class);
						intent.putExtra("mode", 0);		
						((Activity)mCtx).startActivityForResult(intent, 106);
					}
				});
			}
			
			@Override
			protected void configureEmptyAlert(AlertDialog.Builder alert)
			{
				super.configureEmptyAlert(alert);
				alert.setMessage(R.string.message_no_tags);
			}

			@Override
			protected String getIdKey()
			{
				return "tag_id";
			}
		});
		mFields.add(mTagsField);
	}

	private boolean hasAction()
	{
		// Any non-zero action counts as set.
		int value =getEntity().getEntityValues().getAsInteger("action");
		return value != 0;
	}
	
	private boolean hasImportance()
	{
		int value =getEntity().getEntityValues().getAsInteger("importance");
		// Importance values 0 and 2 both count as not set.
		return value != 0 && value != 2;
	}
	
	private boolean hasProgress()
	{
		Integer progress = getEntity().getEntityValues().getAsInteger("progress");
		return progress != 0;
	}
	
	private boolean hasColor()
	{
		Integer value = getEntity().getEntityValues().getAsInteger("task_color");
		if (value == null) return false;
		return value != 0;
	}
	
	private boolean hasIcon()
	{
		// An icon counts as set when its name is non-empty.
		return !TextUtils.isEmpty(getEntity().getEntityValues().getAsString("task_icon"));
	}
	
	private boolean hasPrivacy()
	{
		return getEntity().getEntityValues().getAsInteger("sensitivity") != 0;
	}

	/**
	 * Status row that toggles the task between active and completed on a click, replacing the
	 * checkbox behavior it inherits.
	 */
	private class StatusInitializer extends CheckBoxInitializer implements View.OnClickListener
	{
		ButtonFieldView mCheckView;
		public StatusInitializer(Context ctx)
		{
			super(ctx);
		}

		@Override
		public void init(Object view, FieldInfo info)
		{
			super.init(view, info);
			if (view instanceof ButtonFieldView)
			{
				// The last bound view is kept so that onClick, including the null-argument calls
				// from the progress field, always acts on the status row.
				mCheckView = (ButtonFieldView)view;
				long completed = getEntity().getEntityValues().getAsLong("completed");
				if (completed == 0)
				{
					mCheckView.mValue.setText(R.string.label_edit_task_status_active);
				}
				else
				{
					mCheckView.mValue.setText(R.string.label_edit_task_status_completed);
				}
				mCheckView.mButton.setOnClickListener(this);
			}
		}

		public void onClick(View view)
		{
			// Reads the completion value through the field key. If it is non-zero, the task is set
			// back to active with 0; otherwise it is set to the current time. The completion date
			// field takes type 5 or 1 to match, and re-running init updates the label before the
			// redraw.
			boolean checked = mCheckView.getModel().getAsInteger((String)mCheckView.mInfo.mKey) != 0;
			getEntity().getEntityValues().put("completed", checked ? 0 : System.currentTimeMillis());
			mCompletionDateField.mType = checked ? 5 : 1;
			init(mCheckView, mCheckView.mInfo);
			notifyDataSetChanged();
		}
	}

	/**
	 * Receives the debounced message 0 sent by title edits, re-parses the current title, and
	 * redraws only when updateData reports a change.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			if (mNLProcessor == null) return;
			String title = getEntity().getEntityValues().getAsString("title");
			if (mNLProcessor.updateData(title)) notifyDataSetChanged();
		}
	};
	
}

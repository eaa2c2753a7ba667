/*
 * Exercises TaskEditorActivity through the EditorScreens helpers. Each test opens the editor with
 * an intent whose extras choose the mode: none for a new task, "rowId" to edit, "templateEdit" for
 * a template and "applyTemplate" to start from one. The test then drives the fields and reads back
 * what the PI provider stored. setUp seeds a tag, a folder, a context and a parent task under the
 * default task calendar's account, so the choice dialogs have entries, and keeps their ids for the
 * assertions. task(title) returns the one saved task with that title.
 */
package net.ixsaza.pi3.mainview.editors;

import static net.ixsaza.pi3.mainview.editors.EditorScreens.answer;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.choose;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.done;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.field;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.list;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.menu;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.pause;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.rows;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.tap;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.type;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditListFieldView;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

/**
 * Tasks, checklists and task templates made and changed in the task editor, read back from the
 * PI provider.
 */
@RunWith(PIRunner.class)
public class TaskEditorActivityTest {
	/** 2030-01-07 10:00 UTC */
	static final long START = 1894010400000L;
	/**
	 * One hour is 3,600,000 ms and one day 86,400,000 ms, so START + DAY is 2030-01-08 10:00 UTC.
	 */
	static final long HOUR = 3600 * 1000L;
	static final long DAY = 24 * HOUR;

	Context mCtx;
	ContentResolver mCr;
	/**
	 * The ids below are kept from setUp, so assertions can compare stored foreign keys against
	 * them.
	 */
	long mCalendarId;
	long mTagId;
	long mFolderId;
	long mContextId;
	long mParentId;

	@Before
	public void setUp() {
		// both providers, in UTC
		mCtx = new ModelTestStore().mCtx;
		mCr = mCtx.getContentResolver();
		mCalendarId = Prefs.getInstance(mCtx).getLong("defaultTaskCalendar");
		// Account of the default task calendar. The Errands folder and the Phone context are
		// created in it.
		long account = PIContractUtils.getCalendarAccounts(mCtx, true).get(mCalendarId);
		mTagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, values("tag_title", "work")));
		mFolderId = ContentUris.parseId(mCr.insert(PIContract.PIFolders.CONTENT_URI, values("folder_title", "Errands", "folder_account_id", account)));
		mContextId = ContentUris.parseId(mCr.insert(PIContract.PIContexts.CONTENT_URI, values("context_title", "Phone", "context_account_id", account)));
		// The Project task is given no dates; undatedTaskShowsNoDate opens it to check the empty
		// date display.
		mParentId = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, values("title", "Project", "calendar_id", mCalendarId)));
	}

	TaskEditorActivity open(Intent intent) {
		intent.setClass(mCtx, TaskEditorActivity.class);
		return Robolectric.buildActivity(TaskEditorActivity.class, intent).setup().get();
	}

	/**
	 * The title is quoted into the selection. The size check makes a missing or repeated title
	 * fail before any field is read.
	 */
	ContentValues task(String title) {
		ArrayList<ContentValues> tasks = rows(mCr, PIContract.PITasks.CONTENT_URI, "title='" + title + "'", null);
		assertEquals(1, tasks.size());
		return tasks.get(0);
	}

	@Test
	public void newSubtaskKeepsEveryField() {
		TaskEditorActivity a = open(new Intent());
		type(a, "title", "Write report");
		// date1 and date2 are the start and end. time1 true and time2 false are expected back as
		// startDateWithTime 1 and endDateWithTime 0.
		answer(a, "startDate", DateTimeSelectionActivity.class,
				new Intent().putExtra("date1", START).putExtra("date2", START + DAY).putExtra("time1", true).putExtra("time2", false));
		// One reminder an hour before START, with relative 0. It is read back with parent_type=1
		// and the new task's id as parent_id.
		answer(a, PIContract.PIReminders.CONTENT_URI, AlarmConfigureActivity.class, list("list", values("date", START - HOUR, "relative", 0)));
		tap(a, "contextId");
		choose("Phone");
		tap(a, "folderId");
		choose("Errands");
		tap(a, "parentId");
		choose("Project");
		tap(a, "importance");
		// Picks the label at index 4 of LABELS_IMPORTANCE; the stored importance is expected to be
		// that index, 4.
		choose(mCtx.getString(ModelTask.LABELS_IMPORTANCE[4]));
		tap(a, PIContract.PITasksTags.CONTENT_URI);
		choose("work");
		done(a);
		assertTrue(a.isFinishing());

		ContentValues t = task("Write report");
		long id = t.getAsLong("_id");
		assertEquals(START, t.getAsLong("startDate").longValue());
		assertEquals(START + DAY, t.getAsLong("endDate").longValue());
		assertEquals(1, t.getAsInteger("startDateWithTime").intValue());
		assertEquals(0, t.getAsInteger("endDateWithTime").intValue());
		assertEquals(mContextId, t.getAsLong("contextId").longValue());
		assertEquals(mFolderId, t.getAsLong("folderId").longValue());
		assertEquals(mParentId, t.getAsLong("parentId").longValue());
		assertEquals(4, t.getAsInteger("importance").intValue());
		assertEquals(mTagId, rows(mCr, PIContract.PITasksTags.CONTENT_URI, "task_id=" + id, null).get(0).getAsLong("tag_id").longValue());
		ContentValues alarm = rows(mCr, PIContract.PIReminders.CONTENT_URI, "parent_type=1 AND parent_id=" + id, null).get(0);
		assertEquals(START - HOUR, alarm.getAsLong("date").longValue());
	}

	@Test
	public void newTaskTakesTheDefaultDayOffsets() {
		// as DateControlsTask.setDefault stores them: start in 2 days, due in 3
		Prefs.getInstance(mCtx).setInt("appTaskStartDate", 2);
		Prefs.getInstance(mCtx).setInt("appTaskEndDate", 3);
		TaskEditorActivity a = open(new Intent());
		type(a, "title", "Plan trip");
		done(a);

		ContentValues t = task("Plan trip");
		// Comparing Julian days ignores the time of day: start is expected on today + 2 and due on
		// today + 3.
		int today = UtilsDate.getTodayJulianDay();
		assertEquals(today + 2, UtilsDate.getJulianDay(t.getAsLong("startDate")));
		assertEquals(today + 3, UtilsDate.getJulianDay(t.getAsLong("endDate")));
	}

	@Test
	public void undatedTaskShowsNoDate() {
		// as ActionTask.edit opens a task
		TaskEditorActivity a = open(new Intent().putExtra("rowId", mParentId));
		// For a task without dates, the start button's value text is a bare line break.
		assertEquals("\n", ((ButtonFieldView)field(a, "startDate")).mValue.getText().toString());
	}

	@Test
	public void checklistItemsAreAddedAndRemoved() {
		TaskEditorActivity a = open(new Intent());
		type(a, "title", "Packing");
		// Converting to a checklist makes the CHECKLIST_CONTENT_URI field appear. Each mAdd click
		// adds a row whose child 0 is its text box.
		menu(a, R.string.menu_convert_to_checklist);
		EditListFieldView items = (EditListFieldView)field(a, TaskEditorActivity.CHECKLIST_CONTENT_URI);
		items.mAdd.performClick();
		items.mAdd.performClick();
		((TextView)((LinearLayout)items.mItems.getChildAt(0)).getChildAt(0)).setText("Passport");
		((TextView)((LinearLayout)items.mItems.getChildAt(1)).getChildAt(0)).setText("Charger");
		done(a);

		ContentValues list = task("Packing");
		long id = list.getAsLong("_id");
		// The list itself has task_type 1, and so does each of its two items, stored as tasks
		// whose parentId is the list's id.
		assertEquals(1, list.getAsInteger("task_type").intValue());
		assertEquals(2, rows(mCr, PIContract.PITasks.CONTENT_URI, "parentId=" + id + " AND task_type=1", null).size());

		// ActionTask.edit: the first item is removed again
		a = open(new Intent().putExtra("rowId", id));
		// Child 1 of the first row is its remove control. After the save, only "Charger" remains
		// among the list's children.
		items = (EditListFieldView)field(a, TaskEditorActivity.CHECKLIST_CONTENT_URI);
		((LinearLayout)items.mItems.getChildAt(0)).getChildAt(1).performClick();
		done(a);
		ArrayList<ContentValues> left = rows(mCr, PIContract.PITasks.CONTENT_URI, "parentId=" + id, null);
		assertEquals(1, left.size());
		assertEquals("Charger", left.get(0).getAsString("title"));
	}

	@Test
	public void templateIsSavedAndAppliedToANewTask() {
		// ActionTask.newTemplate
		TaskEditorActivity a = open(new Intent().putExtra("templateEdit", true));
		type(a, "template_title", "Weekly review");
		type(a, "title", "Review the week");
		tap(a, "folderId");
		choose("Errands");
		tap(a, PIContract.PITasksTags.CONTENT_URI);
		choose("work");
		done(a);

		ArrayList<ContentValues> templates = rows(mCr, PIContract.PITaskTemplates.CONTENT_URI, null, null);
		assertEquals(1, templates.size());
		long templateId = templates.get(0).getAsLong("_id");
		assertEquals("Weekly review", templates.get(0).getAsString("template_title"));
		assertEquals(mFolderId, templates.get(0).getAsLong("folderId").longValue());
		// Template tag links share the PITasksTags table: is_template=1 marks them, and task_id
		// holds the template's id.
		assertEquals(1, rows(mCr, PIContract.PITasksTags.CONTENT_URI, "task_id=" + templateId + " AND is_template=1", null).size());

		// Applying the template fills the title, folder and tags, so done() alone saves a task.
		// The task's tag link is written with is_template=0.
		a = open(new Intent().putExtra("applyTemplate", templateId));
		done(a);
		ContentValues t = task("Review the week");
		assertEquals(mFolderId, t.getAsLong("folderId").longValue());
		assertEquals(mTagId, rows(mCr, PIContract.PITasksTags.CONTENT_URI, "task_id=" + t.getAsLong("_id") + " AND is_template=0", null)
				.get(0).getAsLong("tag_id").longValue());
	}

	@Test
	public void tagMadeInTheTagManagerCanBePicked() {
		TaskEditorActivity a = open(new Intent());
		type(a, "title", "Pay bills");
		tap(a, PIContract.PITasksTags.CONTENT_URI);
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The tag dialog's neutral button starts the tag manager; idling lets that start be
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult manager = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TagManagerActivity.class.getName(), manager.intent.getComponent().getClassName());
		// The tag is inserted directly, as if made in the manager, and the manager then returns
		// RESULT_CANCELED with no data. The next tap still offers "bills", so the editor is
		// expected to reload tags on return even after a cancel.
		long billsId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, values("tag_title", "bills")));
		shadowOf(a).callOnActivityResult(manager.requestCode, Activity.RESULT_CANCELED, null);

		tap(a, PIContract.PITasksTags.CONTENT_URI);
		choose("bills");
		done(a);
		assertEquals(billsId, rows(mCr, PIContract.PITasksTags.CONTENT_URI, "task_id=" + task("Pay bills").getAsLong("_id"), null)
				.get(0).getAsLong("tag_id").longValue());
	}

	@Test
	public void taskWithoutTitleIsRefused() {
		// Task count before opening; after the refused done() it must stay the same and the editor
		// must stay open.
		int tasks = rows(mCr, PIContract.PITasks.CONTENT_URI, null, null).size();
		TaskEditorActivity a = open(new Intent());
		done(a);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(mCtx.getString(R.string.error_task_title_empty),
				((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(a.isFinishing());
		assertEquals(tasks, rows(mCr, PIContract.PITasks.CONTENT_URI, null, null).size());
	}

	@Test
	public void typedSentenceFillsTheTask() {
		// With appUseNlp on, the typed sentence is parsed. pause() gives the parser time before
		// done(), and the title is expected to shrink to "Call Bob".
		Prefs.getInstance(mCtx).setBoolean("appUseNlp", true);
		TaskEditorActivity a = open(new Intent());
		type(a, "title", "Call Bob friday 9am remind me tag work");
		pause();
		done(a);

		ContentValues t = task("Call Bob");
		Calendar c = Calendar.getInstance();
		// The expected due time is 9:00 local on the coming Friday, which is today if today is a
		// Friday. (FRIDAY - today + 7) % 7 gives the days ahead: on a Wednesday (4) it is (6 - 4 +
		// 7) % 7 = 2, and on a Friday it is 0.
		c.add(Calendar.DAY_OF_MONTH, (Calendar.FRIDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		assertEquals(c.getTimeInMillis(), t.getAsLong("endDate").longValue());
		assertEquals(1, t.getAsInteger("endDateWithTime").intValue());
		assertEquals(mTagId, rows(mCr, PIContract.PITasksTags.CONTENT_URI, "task_id=" + t.getAsLong("_id"), null).get(0)
				.getAsLong("tag_id").longValue());
	}
}

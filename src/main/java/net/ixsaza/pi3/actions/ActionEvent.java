/*
 * Carries out user actions on calendar events: creating, editing, copying, moving, pasting,
 * deleting, converting to tasks and changing single properties. Entry points either start an
 * editor or picker with a request code and a cookie, or write through content providers,
 * collecting ContentProviderOperations in two lists applied as batches to the calendar and data
 * authorities. For repeating events the user picks this occurrence, all, or this and future.
 * Single occurrences become exception rows via getEditException, which needs populateSyncId to
 * have supplied a sync id, and this-and-future splits the series by limiting the old rule. Many
 * writes then trigger a sync.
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
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ActionEvent
{
	/**
	 * Target time in milliseconds of the most recent move, set by processMove from the date picker
	 * result just before the move is applied; being public and static, the value outlives the
	 * call.
	 */
	public static long msLastMove;

	/**
	 * Modes for confirmRecur: they choose which labels the recurrence dialog shows, and
	 * ACTION_MOVE skips that dialog altogether.
	 */
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_EDIT = 2;
	public static final int ACTION_MOVE = 3;

	/**
	 * Recurrence scopes whose values equal the item positions in every this/all/this-and-future
	 * dialog here, so a dialog's "which" index can be passed on directly, as delete and
	 * confirmRecur do.
	 */
	public static final int RECUR_THIS = 0;
	public static final int RECUR_ALL = 1;
	public static final int RECUR_THIS_AND_FUTURE = 2;

	/**
	 * Opens the editor for a new event on the given Julian day with no preset time; a day of zero
	 * or less is replaced by today further down.
	 */
	public static void newEvent(Activity context, int julianDay)
	{
		newEvent(context, julianDay, -1, -1);
	}

	public static void newEvent(Activity context, int julianDay, int time, int end)
	{
		newEvent(context, julianDay, time, end, 0);
	}

	/**
	 * Starts the event editor only after two gates pass: a usable default calendar must exist and
	 * the demo limit check must succeed, otherwise nothing opens. Extras are the default template
	 * id when that preference is non-zero, the contact id when non-zero, the day and, only when
	 * time is not -1, the start in minutes.
	 */
	public static void newEvent(Activity context, int julianDay, int time, int end, long contactId)
	{
		if (!checkForDefaultCalendar(context))
			return;
		if (!MainActivityUtils.checkDemoLimit(context, PIOwnCalendarContract.Events.CONTENT_URI))
			return;
		Intent it = new Intent(context, EventEditorActivity.class);

		Prefs prefs = Prefs.getInstance(context);
		long def = prefs.getLong("defaultEventTemplate");
		if (def != 0)
			it.putExtra("applyTemplate", def);
		if (contactId != 0)
			it.putExtra("contactId", contactId);
		// Zero or negative days mean no day was chosen, e.g. newEvent(ctx, 0) opens on today's
		// Julian day.
		if (julianDay <= 0)
			julianDay = UtilsDate.getTodayJulianDay();
		it.putExtra("day", julianDay);
		if (time != -1)
			it.putExtra("minutes", time);
		// Request code 201 is used by every event editor launch in this class, so all of their
		// results arrive under the same code.
		context.startActivityForResult(it, 201);

	}

	/**
	 * Preselects the contact for a new event today, with no preset time.
	 */
	public static void newEvent(Activity context, ModelContact model)
	{
		newEvent(context, UtilsDate.getTodayJulianDay(), -1, -1, model.mId);
	}

	/**
	 * Builds an unsaved event from extras using insert-intent style keys, mapping beginTime to
	 * dtstart and endTime to dtend and copying title, description and eventLocation under the same
	 * names; the editor receives the entity under "event".
	 */
	public static void newEvent(Activity context, Bundle bundle)
	{
		if (!checkForDefaultCalendar(context))
			return;
		Intent it = new Intent(context, EventEditorActivity.class);
		ParcelableEntity pe = new ParcelableEntity();
		ContentValues cv = pe.getEntityValues();
		// Defaults are set before the loop, so a bundle can never leave allDay or accessLevel
		// unset.
		cv.put("allDay", 0);
		cv.put("accessLevel", 0);
		for (String key : bundle.keySet())
		{
			Object value = bundle.get(key);
			String dst = null;

			if (key.equals("title"))
				dst = "title";
			else if (key.equals("description"))
				dst = "description";
			else if (key.equals("beginTime"))
				dst = "dtstart";
			else if (key.equals("endTime"))
				dst = "dtend";
			else if (key.equals("eventLocation"))
				dst = "eventLocation";
			else
				continue;

			// Only Long, Integer and String values are copied; a null or any other type leaves the
			// column absent. For example beginTime=1700000000000L becomes dtstart=1700000000000.
			if (value == null)
				continue;
			else if (value instanceof Long)
				cv.put(dst, (Long) value);
			else if (value instanceof Integer)
				cv.put(dst, (Integer) value);
			else if (value instanceof String)
				cv.put(dst, (String) value);
		}
		it.putExtra("event", pe);
		context.startActivityForResult(it, 201);
	}

	/**
	 * Turns a parsed iCalendar VEvent into an unsaved event entity and opens the editor on it.
	 */
	public static void newEvent(Activity context, VEvent vEvent)
	{
		if (!checkForDefaultCalendar(context))
			return;
		Intent it = new Intent(context, EventEditorActivity.class);
		ParcelableEntity pe = new ParcelableEntity();
		ContentValues cv = pe.getEntityValues();
		// Each property sits in its own try, so a VEvent lacking, say, a DTEND fails only for that
		// field while the others are still filled.
		try
		{
			cv.put("title", vEvent.getSummary().getValue());
		}
		catch (Exception e)
		{
		}
		try
		{
			cv.put("description", vEvent.getDescription().getValue());
		}
		catch (Exception e)
		{
		}
		try
		{
			cv.put("dtstart", vEvent.getDateStart().getValue().getTime());
		}
		catch (Exception e)
		{
		}
		try
		{
			cv.put("dtend", vEvent.getDateEnd().getValue().getTime());
		}
		catch (Exception e)
		{
		}
		try
		{
			cv.put("eventLocation", vEvent.getLocation().getValue());
		}
		catch (Exception e)
		{
		}
		// Time zone ids are read from the start and end properties separately, so an event whose
		// end uses another zone keeps both.
		try
		{
			cv.put("eventTimezone", vEvent.getDateStart().getTimezoneId());
		}
		catch (Exception e)
		{
		}
		try
		{
			cv.put("eventEndTimezone", vEvent.getDateEnd().getTimezoneId());
		}
		catch (Exception e)
		{
		}
		cv.put("allDay", 0);
		cv.put("accessLevel", 0);
		// A recurrence rule is written back to RRULE text with the biweekly scribe; a failure
		// there only prints the stack trace and the event opens without repetition.
		RecurrenceRule rrule = vEvent.getRecurrenceRule();
		if (rrule != null)
		{
			RecurrenceRuleScribe scribe = new RecurrenceRuleScribe();
			try
			{
				String str = scribe.writeText(rrule);
				cv.put("rrule", str);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		it.putExtra("event", pe);
		context.startActivityForResult(it, 201);
	}

	/**
	 * Makes sure the stored default event calendar still exists and returns false, after a dialog,
	 * when no calendar can be used. Calendars are read visible-first, birthday-type calendars are
	 * skipped, and if the stored id is not among the rest the first remaining one becomes the new
	 * default. Example: stored id 9 with rows [3 (birthday), 5, 7] gives firstCalId 5, so 5 is
	 * saved and used; stored id 7 would be found and kept.
	 */
	public static boolean checkForDefaultCalendar(Activity context)
	{
		Prefs prefs = Prefs.getInstance(context);
		long calendarId = prefs.getLong("defaultEventCalendar");
		// The deleted column is filtered only from API level 14; below that the where clause is
		// empty and every calendar row is read.
		String fullwhere = Utils.isAPI(14) ? "deleted = 0" : "";
		Cursor cursor = context.getContentResolver().query(PIOwnCalendarContract.Calendars.CONTENT_URI,
			new String[] { "_id", "account_type" }, fullwhere, null, " visible DESC");
		boolean found = false;
		long firstCalId = 0;
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String accType = cursor.getString(1);
				if ("net.ixsaza.pi3.birthday".equals(accType))
					continue;

				long id = cursor.getLong(0);
				if (id == calendarId)
				{
					found = true;
					break;
				}
				// Only the first usable row is remembered, and with the visible DESC ordering it
				// is a visible calendar whenever a visible one exists.
				if (firstCalId == 0)
					firstCalId = id;
			}
			cursor.close();
		}

		// With no usable calendar firstCalId is still 0, so 0 is stored and the check below fails.
		if (!found)
		{
			prefs.setLong("defaultEventCalendar", firstCalId);
			calendarId = firstCalId;
		}

		//no usable calendar at all
		if (calendarId == 0)
		{
			Utils.showOkDialog(context, R.string.title_no_calendars, R.string.message_no_calendars);
			return false;
		}
		return true;
	}

	/**
	 * Opens the event editor in template mode; a default calendar is still required first.
	 */
	public static void newTemplate(Activity context)
	{
		if (!checkForDefaultCalendar(context))
			return;
		Intent it = new Intent(context, EventEditorActivity.class);
		it.putExtra("templateEdit", true);
		context.startActivityForResult(it, 201);
	}

	/**
	 * For a repeating instance offers three scopes: this occurrence edits an exception entity
	 * built by getEditException, all opens the series row by id, and this-and-future opens an
	 * unsaved copy of the series starting at this instance. Non-repeating instances open directly
	 * by row id.
	 */
	public static void edit(final Activity context, final ModelInstance instance)
	{
		if (instance.isRepeating())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_edit_event);
			CharSequence[] items = { context.getString(R.string.label_edit_event_this),
				context.getString(R.string.label_edit_event_all), context.getString(R.string.label_edit_event_this_and_future) };
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case 0:
							// A null result means the event has no usable sync id, and an
							// occurrence cannot be split off without one, so an explanation dialog
							// is shown instead.
							ParcelableEntity pe = getEditException(context, instance);
							if (pe != null)
							{
								Intent it = new Intent(context, EventEditorActivity.class);
								it.putExtra("event", pe);
								it.putExtra("singleInstance", true);
								context.startActivityForResult(it, 201);
							}
							else
								Utils.showOkDialog(context, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
							break;

						case 1:
							Intent it = new Intent(context, EventEditorActivity.class);
							it.putExtra("rowId", instance.mId);
							context.startActivityForResult(it, 201);
							break;
						case 2:
						{
							// The copy loses its sync fields and ids so saving creates a new row;
							// dtstart and dtend move to this occurrence, and the instance itself
							// goes along as thisAndFutureInstance for the editor.
							pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
							ContentValues cv = pe.getEntityValues();
							PICalendarContractUtils.removeSyncFields(pe);
							ActionUtils.deleteIds(pe);
							cv.put("dtstart", instance.startMillis);
							cv.put("dtend", instance.endMillis);
							it = new Intent(context, EventEditorActivity.class);
							it.putExtra("event", pe);
							it.putExtra("thisAndFutureInstance", instance);
							context.startActivityForResult(it, 201);
							break;
						}
					}
					// The dialog is dismissed after the editor has been started, whichever item
					// was chosen.
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			Intent it = new Intent(context, EventEditorActivity.class);
			it.putExtra("rowId", instance.mId);
			context.startActivityForResult(it, 201);
		}

	}

	/**
	 * Opens an existing template row in the event editor in template mode.
	 */
	public static void editTemplate(final Activity context, long rowId)
	{
		Intent it = new Intent(context, EventEditorActivity.class);
		it.putExtra("rowId", rowId);
		it.putExtra("templateEdit", true);
		context.startActivityForResult(it, 201);
	}

	/**
	 * Merges a template entity (pe2) into an event entity (pe): title and description are filled
	 * only when empty, a fixed set of columns is copied over, template children are added as new
	 * children, and tags, icon and color come from template columns. The event must already carry
	 * dtstart and dtend, because both are unboxed into long at the start.
	 */
	public static void applyTemplate(ContentResolver cr, ParcelableEntity pe, ParcelableEntity pe2)
	{
		ContentValues cv2 = pe2.getEntityValues();
		ContentValues cv = pe.getEntityValues();

		String title2 = cv2.getAsString("title");
		if (TextUtils.isEmpty(cv.getAsString("title")))
			cv.put("title", title2);

		String desc2 = cv2.getAsString("description");
		if (TextUtils.isEmpty(cv.getAsString("description")))
			cv.put("description", desc2);

		long startTime1 = cv.getAsLong("dtstart");
		long endTime1 = cv.getAsLong("dtend");
		// The template counts as timed when it has a non-zero dtend or any duration; only then are
		// the date columns copied and later re-based onto the event's day.
		boolean dtEnd = (cv2.get("dtend") != null && cv2.getAsLong("dtend") != 0) || cv2.get("duration") != null;

		String[] fields = null;
		if (dtEnd)
			fields = new String[] {
				"calendar_id", "eventLocation", "dtstart", "accessLevel", "dtend", "allDay",
				"duration", "rrule", "availability" };
		else
			fields = new String[] { "calendar_id", "eventLocation", "accessLevel", "rrule", "availability" };
		// The date adjustment below reads cv's dtstart again after this copy, while startTime1,
		// read before it, still holds the event's own start and day.
		Utils.putContentValues(cv, cv2, fields);

		for (Entity.NamedContentValues ncv : pe2.getSubValues())
		{
			// Each child is copied without its _id so it is inserted as a new row for the event.
			ContentValues cv3 = new ContentValues(ncv.values);
			if (cv3.containsKey("_id"))
				cv3.remove("_id");

			// Attachments drop parent_id and get parent_type 2, the same type editAttachments
			// passes when saving event attachments.
			if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI))
			{
				cv3.remove("parent_id");
				cv3.put("parent_type", 2);
				pe.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv3);
			}
			else if (ncv.uri.equals(PIContract.PIAttendees.CONTENT_URI))
			{
				// Attendees are re-filed under the calendar attendees URI with their name and
				// email.
				cv3 = new ContentValues(ncv.values);
				cv3.put("attendeeName", ncv.values.getAsString("attendeeName"));
				cv3.put("attendeeEmail", ncv.values.getAsString("attendeeEmail"));
				pe.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, cv3);
			}
			else if (ncv.uri.equals(PIContract.PIReminders.CONTENT_URI))
			{
				// Template reminders keep only their offset: relative is divided by 60, so 900
				// becomes 15 in the minutes column, and the method is fixed to 1.
				cv3 = new ContentValues();
				cv3.put("minutes", ncv.values.getAsInteger("relative") / 60);
				cv3.put("method", 1);
				pe.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, cv3);
			}
			else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI))
			{
				// Locations drop parent_id and get parent_type 0, the type editLocations uses for
				// event locations.
				cv3.remove("parent_id");
				cv3.put("parent_type", 0);
				pe.addSubValue(PIContract.PILocations.CONTENT_URI, cv3);
			}
		}

		PICalendarContractUtils.saveEventTags(cr, pe, cv2.getAsString("template_tags"));
		PICalendarContractUtils.saveEventIcon(pe, cv2.getAsString("template_icon"));
		String strColor = cv2.getAsString("eventColor");
		// A missing template color is passed as 0; otherwise the stored text is parsed as an
		// integer.
		PICalendarContractUtils.saveEventColor(pe, strColor == null ? 0 : Integer.parseInt(strColor));

		//adjust dates: keep the event's day, take the template's time
		if (dtEnd)
		{
			// t2 starts at the template's time and takes the event's year, month and day, so
			// t1Adjusted is the event day at the template's clock time. Example: an event on 10
			// March and a template starting 1 January 14:30 give 10 March 14:30.
			Time t1 = new Time();
			t1.set(startTime1);
			Time t2 = new Time();
			t2.set(cv.getAsLong("dtstart"));
			t2.year = t1.year;
			t2.month = t1.month;
			t2.monthDay = t1.monthDay;
			long t1Adjusted = t2.normalize(true);

			long t2Begin = cv2.getAsLong("dtstart");
			long t2End = 0;
			if (cv2.get("dtend") != null && cv2.getAsLong("dtend") != 0)
				t2End = cv2.getAsLong("dtend");
			else
			{
				// Without a dtend the template end is its start plus the parsed duration, one day
				// shorter for all-day templates.
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				dur.parse(cv2.getAsString("duration"));
				if (cv2.getAsInteger("allDay") == 1)
					dur.days--;
				t2End = t2Begin + dur.getMillis();
			}

			long t2EndAdjusted = t2End;
			// All-day: the span is rounded up to whole days, reduced by 2 and kept at 0 or more,
			// then added to the adjusted start. Example: a span of exactly 3 days gives 3-2 = 1,
			// so the end is one day after t1Adjusted; a 1-day span gives 0 and the end stays on
			// the start day.
			if (cv.getAsInteger("allDay") == 1)
			{
				int days = (int) ((t2End - t2Begin + 86400000L - 1) / 86400000L) - 2;
				days = days >= 0 ? days : 0;
				t2.monthDay += days;
				t2EndAdjusted = t2.normalize(true);
			}
			else
			{
				// Timed: the template end is shifted by the same offset as the start, which keeps
				// the template's length; 14:30 to 16:00 on 1 January becomes 14:30 to 16:00 on 10
				// March.
				t2EndAdjusted += t1Adjusted - t2Begin;
			}
			// Ensures the end is not before the start by adding whole days, e.g. when the re-based
			// end time fell before the start.
			while (t1Adjusted > t2EndAdjusted)
				t2EndAdjusted = UtilsDate.addDays(t2EndAdjusted, 1);

			cv.put("dtstart", t1Adjusted);
			cv.put("dtend", t2EndAdjusted);
		}
	}

	/**
	 * Copies an event into a new unsaved entity for the editor; for repeating events the user
	 * chooses this occurrence or the whole series.
	 */
	public static void copy(final Activity context, final ModelInstance instance)
	{
		if (instance.isRepeating())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_copy_event);
			CharSequence[] items = { context.getString(R.string.label_copy_event_this),
				context.getString(R.string.label_copy_event_all) };
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ParcelableEntity pe;
					Intent it;
					switch (which)
					{
						case 0:
							// A single non-repeating copy of this occurrence: getEditInstance
							// drops _id, duration and rrule and sets this instance's start and
							// end.
							pe = getEditInstance(context, instance);
							it = new Intent(context, EventEditorActivity.class);
							it.putExtra("event", pe);
							context.startActivityForResult(it, 201);
							break;

						case 1:
							it = new Intent(context, EventEditorActivity.class);
							// The whole series is copied; without sync fields and ids the editor
							// saves it as a new event, and nothing opens when the event cannot be
							// loaded.
							pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
							if (pe != null)
							{
								PICalendarContractUtils.removeSyncFields(pe);
								ActionUtils.deleteIds(pe);
								it.putExtra("event", pe);
								context.startActivityForResult(it, 201);
							}
							break;
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			// Non-repeating events get the same stripping of sync fields and ids as the series
			// copy.
			Intent it = new Intent(context, EventEditorActivity.class);
			ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
			PICalendarContractUtils.removeSyncFields(pe);
			ActionUtils.deleteIds(pe);
			it.putExtra("event", pe);
			context.startActivityForResult(it, 201);
		}

	}

	/**
	 * Hands an event to the task editor with request code 200; eventMode carries the chosen scope,
	 * 0 this, 1 all, 2 this and future, matching the RECUR_ values.
	 */
	public static void convertToTask(final Activity context, final ModelInstance instance)
	{
		if (instance.isRepeating())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_convert_event);
			CharSequence[] items = { context.getString(R.string.label_convert_event_this),
				context.getString(R.string.label_convert_event_all), context.getString(R.string.label_convert_event_this_and_future) };
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ParcelableEntity pe;
					Intent it;
					switch (which)
					{
						case 0:
							pe = getEditInstance(context, instance);
							// The entity from getEditInstance has no _id, so the series id is put
							// back on it.
							pe.getEntityValues().put("_id", instance.mId);
							it = new Intent(context, TaskEditorActivity.class);
							it.putExtra("event", pe);
							it.putExtra("eventMode", 0);
							context.startActivityForResult(it, 200);
							break;

						case 1:
							it = new Intent(context, TaskEditorActivity.class);
							it.putExtra("event", PICalendarContractUtils.getEvent(context, null, instance.mId));
							it.putExtra("eventMode", 1);
							context.startActivityForResult(it, 200);
							break;
						case 2:
							// Unlike the edit flow, ids and sync fields stay in place here; only
							// start and end move to this occurrence.
							pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
							ContentValues cv = pe.getEntityValues();
							cv.put("dtstart", instance.startMillis);
							cv.put("dtend", instance.endMillis);
							it = new Intent(context, TaskEditorActivity.class);
							it.putExtra("event", pe);
							it.putExtra("eventMode", 2);
							context.startActivityForResult(it, 200);
							break;
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			Intent it = new Intent(context, TaskEditorActivity.class);
			it.putExtra("event", PICalendarContractUtils.getEvent(context, null, instance.mId));
			// A non-repeating event is removed as a whole.
			it.putExtra("eventMode", RECUR_ALL);
			context.startActivityForResult(it, 200);
		}

	}

	/**
	 * Opens the date picker in mode 4 with request code 500; processMove later reads back the
	 * cookie, the instance's unique id, and the chosen date1. All-day instances pass their start
	 * day converted to millis instead of startMillis.
	 */
	public static void move(final Activity context, final ModelInstance instance)
	{
		Intent it = new Intent(context, DateTimeSelectionActivity.class);
		it.putExtra("mode", 4);
		long date1 = instance.allDay ? UtilsDate.julianDayToDate(instance.startDay) : instance.startMillis;
		it.putExtra("date1", date1);
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 500);
	}

	/**
	 * Resolves the cookie to its instance through confirmRecur, which fills the instances list
	 * before running the callback; in ACTION_MOVE mode no dialog appears, and justMove always
	 * targets the single occurrence. The number of instances that could not be moved is shown in a
	 * formatted message.
	 */
	public static void processMove(final Activity context, final Bundle bundle)
	{
		final ArrayList<String> cookies = new ArrayList<String>();
		cookies.add(bundle.getString("cookie"));
		final ArrayList<ModelInstance> instances = new ArrayList<ModelInstance>();
		confirmRecur(context, cookies, instances, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				msLastMove = bundle.getLong("date1");
				int error = justMove(context, instances, msLastMove);

				if (error != 0)
				{
					Utils.showOkDialog(
						context,
						R.string.title_cannot_move,
						String.format(context.getString(R.string.message_cannot_move_n_items), error));
				}
			}
		}, ACTION_MOVE);
	}

	/**
	 * Asks how to delete and then calls doDelete. The event row is loaded first, so the choice of
	 * dialog rests on its stored rrule, and the same values are handed to doDelete for the undo
	 * actions.
	 */
	public static void delete(final View context, final ModelInstance instance, final Runnable onDelete)
	{
		Context ctx = context.getContext();
		final ContentValues cv = PICalendarContractUtils.getEvent(ctx, null, instance.mId).getEntityValues();
		if (!TextUtils.isEmpty(cv.getAsString("rrule")))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_delete_event);
			CharSequence[] items = { ctx.getString(R.string.label_delete_event_this), ctx.getString(R.string.label_delete_event_all),
				ctx.getString(R.string.label_delete_event_this_and_future) };
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The chosen index maps straight onto RECUR_THIS, RECUR_ALL or
					// RECUR_THIS_AND_FUTURE.
					doDelete(context, cv, instance.startMillis, instance.endMillis, which, onDelete);
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			String msg = String.format(ctx.getString(R.string.message_confirm_event_delete_template), cv.getAsString("title"));
			// A non-repeating event gets a confirmation with its title filled into the message
			// template, and then the whole row is deleted.
			ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_event), msg, new Runnable()
			{
				@Override
				public void run()
				{
					doDelete(context, cv, instance.startMillis, instance.endMillis, RECUR_ALL, onDelete);
				}
			});

		}
	}

	/**
	 * Confirms and then deletes an event template; template_title is the column shown in the
	 * message.
	 */
	public static void deleteTemplate(final View context, final ContentValues cv, final Runnable onDelete)
	{
		Context ctx = context.getContext();
		String msg = String.format(ctx.getString(R.string.message_confirm_template_delete_template), cv.getAsString("template_title"));
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_template), msg, new Runnable()
		{
			@Override
			public void run()
			{
				doDeleteTemplate(context, cv, onDelete);
			}
		});
	}

	/**
	 * Deletes the template row, triggers a sync for account type 1, runs onDelete to refresh, and
	 * offers a 3-second undo toast. Undo writes deleted=0 back to the same row id, then syncs and
	 * refreshes again.
	 */
	public static void doDeleteTemplate(View context, final ContentValues cv, final Runnable onDelete)
	{
		final Context ctx = context.getContext();
		final ContentResolver cr = ctx.getContentResolver();
		Uri uri = Uri.withAppendedPath(PIContract.PIEventTemplates.CONTENT_URI, cv.getAsString("_id"));
		cr.delete(uri, null, null);
		Sync.triggerSync(ctx, "account_type=1");

		if (onDelete != null)
			onDelete.run();
		PopupEngine.showToast(context, ctx.getString(R.string.toast_template_deleted), R.drawable.btn_undo, new Runnable()
		{
			@Override
			public void run()
			{
				ContentValues values = new ContentValues();
				values.put("deleted", 0);
				Uri uri = Uri.withAppendedPath(PIContract.PIEventTemplates.CONTENT_URI, cv.getAsString("_id"));
				cr.update(uri, values, null, null);
				Sync.triggerSync(ctx, "account_type=1");
				if (onDelete != null)
					onDelete.run();
			}
		}, 3000);
	}

	/**
	 * Applies a delete in the given scope and offers an undo for 3 seconds where one is possible.
	 * Each branch that writes triggers a sync for account types 1 and 5 and runs onDelete before
	 * the toast, so the caller refreshes at once.
	 */
	public static void doDelete(View context, final ContentValues cv, long millisStart, long millisEnd, int which,
		final Runnable onDelete)
	{
		final Context ctx = context.getContext();
		final ContentResolver cr = ctx.getContentResolver();
		final Uri uri;
		// Deleting this and future from the very first occurrence would leave an empty series, so
		// it is handled as deleting all.
		if (which == RECUR_THIS_AND_FUTURE && cv.getAsLong("dtstart") == millisStart)
			which = RECUR_ALL;
		switch (which)
		{
			case RECUR_THIS:
			{
				// A single occurrence is removed by inserting an exception row; that needs a sync
				// id, which populateSyncId creates for events in calendars that have none.
				populateSyncId(ctx, cv);
				String syncId = cv.getAsString("_sync_id");
				if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar"))
				{
					ContentValues values = new ContentValues();
					// The exception is built from the series values for this occurrence's start
					// and end, with true as the last argument where getEditException passes false;
					// undo deletes the inserted row through the URI insert returned.
					PICalendarContractUtils.setupException(cv, values, millisStart, millisEnd, true);
					uri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, values);
					Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
					if (onDelete != null)
						onDelete.run();
					PopupEngine.showToast(context, ctx.getString(R.string.toast_event_deleted), R.drawable.btn_undo, new Runnable()
					{
						@Override
						public void run()
						{
							cr.delete(uri, null, null);
							Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
							if (onDelete != null)
								onDelete.run();

						}
					}, 3000);
				}
				else
					Utils.showOkDialog(ctx, R.string.title_cannot_delete, R.string.message_cannot_delete_single_event);
				break;
			}

			case RECUR_ALL:
			{
				// The row is deleted by id. Undo is offered only when the event has a sync id, and
				// it writes back the saved values without sync fields and with deleted=0.
				final Uri deleteUri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
						.appendPath(cv.getAsString("_id")).build();
				cr.delete(deleteUri, null, null);
				Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
				if (onDelete != null)
					onDelete.run();
				if (TextUtils.isEmpty(cv.getAsString("_sync_id")))
					PopupEngine.showToast(context, ctx.getString(R.string.toast_event_deleted), 1500);
				else PopupEngine.showToast(context, ctx.getString(R.string.toast_event_deleted), R.drawable.btn_undo,
					new Runnable()
					{
						@Override
						public void run()
						{
							ContentValues values = new ContentValues();
							values.putAll(cv);
							PICalendarContractUtils.removeSyncFields(new ParcelableEntity(values));
							values.put("deleted", 0);
							cr.update(deleteUri, values, null, null);
							Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
							if (onDelete != null)
								onDelete.run();
						}
					}, 3000);
				break;
			}

			case RECUR_THIS_AND_FUTURE:
			{
				// The series is cut by giving it an UNTIL on the day before this occurrence and
				// clearing COUNT, since iCalendar rules may not carry both. Example: an occurrence
				// on 15 May sets UNTIL to 14 May, so 15 May and everything after disappear. Undo
				// restores the original rule string.
				String recur = cv.getAsString("rrule");
				RRule rruleObj = UtilsRRule.stringToRRule(recur);
				// If the stored rule cannot be parsed, nothing is changed and no toast appears.
				if (rruleObj != null)
				{
					Time until = new Time();
					until.set(millisStart);

					//a day earlier, so that the until date still stays within the time zone
					until.monthDay--;
					until.normalize(true);
					// android.text.format.Time months run 0 to 11 while DateValueImpl expects 1 to
					// 12, hence the +1.
					DateValueImpl dateVal = new DateValueImpl(until.year, until.month + 1, until.monthDay);
					rruleObj.setUntil(dateVal);
					rruleObj.setCount(0);
					recur = UtilsRRule.rruleToString(rruleObj);

					final String oldRRule = cv.getAsString("rrule");
					ContentValues values = new ContentValues();
					values.put("rrule", recur);

					//keep dtstart when modifying the recurrence
					values.put("dtstart", cv.getAsLong("dtstart"));
					uri = Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id"));
					cr.update(uri, values, null, null);
					Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
					if (onDelete != null)
						onDelete.run();
					PopupEngine.showToast(context, ctx.getString(R.string.toast_event_deleted), R.drawable.btn_undo, new Runnable()
					{
						@Override
						public void run()
						{
							ContentValues values = new ContentValues();
							values.put("rrule", oldRRule);
							values.put("dtstart", cv.getAsLong("dtstart"));
							Uri uri = Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id"));
							cr.update(uri, values, null, null);
							Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
							if (onDelete != null)
								onDelete.run();
						}
					}, 3000);
				}
				break;
			}
		}
	}

	/**
	 * Loads each id as an instance into the caller's list and counts the repeating ones, then runs
	 * onConfirm with a scope cookie. The scope is asked only when at least one instance repeats
	 * and the mode is not a move; otherwise the cookie is RECUR_ALL, or RECUR_THIS for moves. Ids
	 * that resolve to no instance are skipped, and nothing is collected when instances is null.
	 */
	public static void confirmRecur(final Activity context, ArrayList<String> ids, ArrayList<ModelInstance> instances,
		final Utils.CookieRunnable onConfirm, int mode)
	{
		int nRecur = 0;
		for (String id : ids)
		{
			ModelInstance instance = ModelInstance.getInstanceById(context, id);
			if (instances != null && instance != null)
			{
				instances.add(instance);
				if (instance.isRepeating())
					nRecur++;

			}
		}

		if ((nRecur != 0) && (mode != ACTION_MOVE))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_confirm_recurring_events);
			int[] resIds = null;
			// Edit and move share the edit labels, and only ACTION_DELETE uses the delete labels;
			// the order must stay this/all/this-and-future so the index matches the RECUR_ values.
			switch (mode)
			{
				case ACTION_EDIT:
				case ACTION_MOVE:
				default:
					resIds = new int[] { R.string.label_edit_event_this, R.string.label_edit_event_all,
						R.string.label_edit_event_this_and_future };
					break;

				case ACTION_DELETE:
					resIds = new int[] { R.string.label_delete_event_this, R.string.label_delete_event_all,
						R.string.label_delete_event_this_and_future };
					break;
			}
			CharSequence[] items = UtilsText.getStringArray(context, resIds);
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The clicked position becomes the cookie, which the callback reads as a
					// RECUR_ value.
					onConfirm.setCookie(which);
					onConfirm.run();
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			onConfirm.setCookie((mode != ACTION_MOVE) ? RECUR_ALL : RECUR_THIS);
			onConfirm.run();
		}
	}

	/**
	 * Turns a chosen scope into the id of the row a property edit should change and passes it to
	 * onSelect as a long cookie. This occurrence commits an exception and uses its id; all uses
	 * the series id; this and future commits a copy starting here and limits the original series
	 * to end before this instance. When no exception can be built, onSelect is not run.
	 */
	public static void prepareInstanceForEditing(final Activity context, final ModelInstance model,
		final Utils.CookieRunnable onSelect)
	{
		if (model.isRepeating())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_confirm_recurring_events);
			int[] resIds = new int[] { R.string.label_edit_event_this, R.string.label_edit_event_all,
				R.string.label_edit_event_this_and_future };

			CharSequence[] items = UtilsText.getStringArray(context, resIds);
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean ok = true;

					// Operations from commit are collected in two lists and applied after the
					// switch, calendar authority first and then the data authority; a failure is
					// only logged.
					ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
					ArrayList<ContentProviderOperation> calCon = new ArrayList<ContentProviderOperation>();
					ContentResolver cr = context.getContentResolver();

					switch (which)
					{
						case 0:
							ParcelableEntity pe = getEditException(context, model);
							if (pe != null)
								onSelect.setCookie(PICalendarContractUtils.commit(cr, pe, dubliCon, calCon));
							else
								ok = false;
							break;

						case 1:
							onSelect.setCookie(model.mId);
							break;

						case 2:
							pe = PICalendarContractUtils.getEvent(context, null, model.mId);
							ContentValues cv = pe.getEntityValues();
							PICalendarContractUtils.removeSyncFields(pe);
							ActionUtils.deleteIds(pe);
							// The original start is kept so the shortened series still begins
							// where it did; only its rule changes, through limitToDate with this
							// instance's start.
							long oldDtStart = cv.getAsLong("dtstart");
							cv.put("dtstart", model.startMillis);

							//save current event
							onSelect.setCookie(PICalendarContractUtils.commit(cr, pe, dubliCon, calCon));

							//update existing event
							RRule rruleObj = UtilsRRule.stringToRRule(model.mRRule);
							UtilsRRule.limitToDate(rruleObj, model.startMillis);
							ContentValues values = new ContentValues();
							values.put("rrule", UtilsRRule.rruleToString(rruleObj));
							values.put("dtstart", oldDtStart);
							cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, model.mId + ""), values, null, null);
							break;
					}

					try
					{
						if (calCon.size() != 0)
							cr.applyBatch("net.ixsaza.informant.provider.calendar", calCon);
						if (dubliCon.size() != 0)
							cr.applyBatch("net.ixsaza.informant.data", dubliCon);
					}
					catch (Exception e)
					{
						PI.log(e);
					}
					dialog.dismiss();
					// The dialog is closed before onSelect runs, and onSelect runs only after the
					// batches have been applied.
					if (ok)
						onSelect.run();
				}
			});
			builder.show();
		}
		else
		{
			onSelect.setCookie(model.mId);
			onSelect.run();
		}
	}

	/**
	 * Deletes instances in one batch against the calendar authority, honouring recur for repeating
	 * ones and deleting non-repeating ones outright. The result counts instances for which no
	 * operation was queued; with the three RECUR_ values that happens only for RECUR_THIS without
	 * a usable sync id. Example: 5 instances, one a repeating event without sync id, with recur
	 * THIS, queue 4 operations and return 1.
	 */
	public static int justDelete(Activity context, ArrayList<ModelInstance> instances, int recur)
	{
		ContentValues cv = null;
		ContentProviderOperation cpo;
		if (instances.size() == 0)
			return 0;
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		for (ModelInstance instance : instances)
		{
			if (instance.isRepeating())
			{
				int which = recur;
				// The stored event is loaded only for the scopes that need its rrule, dtstart or
				// sync id; for RECUR_ALL the instance id alone is enough.
				if ((which == RECUR_THIS_AND_FUTURE) || (which == RECUR_THIS))
					cv = PICalendarContractUtils.getEvent(context, null, instance.mId).getEntityValues();
				// As in doDelete, cutting from the first occurrence becomes a full delete.
				if ((which == RECUR_THIS_AND_FUTURE) && (cv.getAsLong("dtstart") == instance.startMillis))
					which = RECUR_ALL;
				switch (which)
				{
					case RECUR_THIS:
						populateSyncId(context, cv);
						String syncId = cv.getAsString("_sync_id");
						if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar"))
						{
							ContentValues values = new ContentValues();
							PICalendarContractUtils.setupException(cv, values, instance.startMillis, instance.endMillis, true);
							cpo = ContentProviderOperation.newInsert(PIOwnCalendarContract.Events.CONTENT_URI).withValues(values)
								.build();
							dubliCon.add(cpo);
						}
						break;

					case RECUR_ALL:
						cpo = ContentProviderOperation.newDelete(
							PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build()).build();
						dubliCon.add(cpo);
						break;

					// The rule is limited to before this instance while dtstart is written back
					// unchanged.
					case RECUR_THIS_AND_FUTURE:
						RRule rruleObj = UtilsRRule.stringToRRule(cv.getAsString("rrule"));
						UtilsRRule.limitToDate(rruleObj, instance.startMillis);
						ContentValues values = new ContentValues();
						values.put("rrule", UtilsRRule.rruleToString(rruleObj));
						values.put("dtstart", cv.getAsLong("dtstart"));
						cpo = ContentProviderOperation.newUpdate(
							Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, cv.getAsString("_id"))).withValues(
							values).build();
						dubliCon.add(cpo);
						break;
				}
			}
			else
			{
				cpo = ContentProviderOperation
						.newDelete(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build())
						.build();
				dubliCon.add(cpo);
			}
		}
		try
		{
			if (dubliCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.provider.calendar", dubliCon);
		}
		catch (Exception e)
		{
			PI.log(e);
		}
		// Sync is triggered even when nothing was queued or the batch threw.
		Sync.triggerSync(context, "account_type=1 OR account_type=5");
		return instances.size() - dubliCon.size();
	}

	/**
	 * Builds an unsaved exception entity for one occurrence of a repeating event, or returns null
	 * when the event still has no usable sync id after populateSyncId; the caller commits it.
	 * setupException fills the series link from the original values, then sync fields, _id,
	 * duration and rrule are removed and the occurrence's start and end set, giving a single
	 * non-repeating row. Series children are attached with ids cleared by deleteIds so they save
	 * as new rows.
	 */
	public static ParcelableEntity getEditException(Context context, ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		ContentValues cv = pe.getEntityValues();
		populateSyncId(context, cv);
		String syncId = cv.getAsString("_sync_id");
		// An empty sync id, or one with this prefix, is treated as unusable for exceptions;
		// doDelete and justDelete apply the same test.
		if (TextUtils.isEmpty(syncId) || syncId.startsWith("PIO Calendar"))
		{
			return null;
		}
		ContentValues values = new ContentValues(cv);
		PICalendarContractUtils.setupException(cv, values, instance.startMillis, instance.endMillis, false);
		PICalendarContractUtils.removeSyncFields(new ParcelableEntity(values));
		values.remove("_id");
		values.remove("duration");
		values.remove("rrule");
		values.put("dtstart", instance.startMillis);
		values.put("dtend", instance.endMillis);
		ParcelableEntity exception = new ParcelableEntity(values);
		exception.setSubValues(pe.getSubValues());
		ActionUtils.deleteIds(exception);
		return exception;
	}

	/**
	 * Like getEditException but without the sync id check or the series link: the result is a
	 * plain single event at the occurrence's time, used by copy and convertToTask. Sync fields are
	 * removed from the loaded entity before its values are reused, and child rows keep whatever
	 * ids they had.
	 */
	public static ParcelableEntity getEditInstance(Context context, ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		ContentValues values = pe.getEntityValues();
		PICalendarContractUtils.removeSyncFields(pe);
		values.remove("_id");
		values.remove("duration");
		values.remove("rrule");
		values.put("dtstart", instance.startMillis);
		values.put("dtend", instance.endMillis);
		ParcelableEntity single = new ParcelableEntity(values);
		single.setSubValues(pe.getSubValues());
		return single;
	}

	/**
	 * Moves each instance to newMillis and returns how many repeating instances could not be moved
	 * because no exception could be built. Repeating instances get a committed exception at the
	 * new time; others get a direct update of allDay, dtstart and dtend. moveTo changes the
	 * in-memory instance, so its fields are read after the call.
	 */
	public static int justMove(Activity context, ArrayList<ModelInstance> instances, long newMillis)
	{
		ContentValues cv = null;
		ContentProviderOperation cpo;
		if (instances.size() == 0)
			return 0;
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
		int error = 0;
		for (ModelInstance instance : instances)
		{
			if (instance.isRepeating())
			{
				ParcelableEntity pe = getEditException(context, instance);
				if (pe != null)
				{
					instance.moveTo(newMillis);
					pe.getEntityValues().put("allDay", instance.allDay ? 1 : 0);
					pe.getEntityValues().put("dtstart", instance.startMillis);
					pe.getEntityValues().put("dtend", instance.endMillis);
					PICalendarContractUtils.commit(context.getContentResolver(), pe, dubliCon, cardCon);
				}
				else
				{
					error++;
					continue;
				}
			}
			else
			{
				instance.moveTo(newMillis);
				cv = new ContentValues();
				cv.put("allDay", instance.allDay ? 1 : 0);
				cv.put("dtstart", instance.startMillis);
				cv.put("dtend", instance.endMillis);
				cpo = ContentProviderOperation.newUpdate(
					PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build()).withValues(cv).build();
				cardCon.add(cpo);
			}
		}
		try
		{
			// Direct updates go to the calendar authority first, then the operations from commit
			// to the data authority; an exception during applyBatch is only logged and does not
			// change the returned count.
			if (cardCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
			if (dubliCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.data", dubliCon);
		}
		catch (Exception e)
		{
			PI.log(e);
		}
		return error;
	}

	/**
	 * Same flow as justMove, but each instance is shifted by nDays through moveBy instead of being
	 * placed at a given time.
	 */
	public static int justMoveNDays(Activity context, ArrayList<ModelInstance> instances, int nDays)
	{
		ContentValues cv = null;
		ContentProviderOperation cpo;
		if (instances.size() == 0)
			return 0;
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
		int error = 0;
		for (ModelInstance instance : instances)
		{
			if (instance.isRepeating())
			{
				ParcelableEntity pe = getEditException(context, instance);
				if (pe != null)
				{
					instance.moveBy(nDays);
					pe.getEntityValues().put("allDay", instance.allDay ? 1 : 0);
					pe.getEntityValues().put("dtstart", instance.startMillis);
					pe.getEntityValues().put("dtend", instance.endMillis);
					PICalendarContractUtils.commit(context.getContentResolver(), pe, dubliCon, cardCon);
				}
				else
				{
					error++;
					continue;
				}
			}
			else
			{
				instance.moveBy(nDays);
				cv = new ContentValues();
				cv.put("allDay", instance.allDay ? 1 : 0);
				cv.put("dtstart", instance.startMillis);
				cv.put("dtend", instance.endMillis);
				cpo = ContentProviderOperation.newUpdate(
					PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build()).withValues(cv).build();
				cardCon.add(cpo);
			}
		}
		try
		{
			if (cardCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
			if (dubliCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.data", dubliCon);
		}
		catch (Exception e)
		{
			PI.log(e);
		}
		return error;
	}

	/**
	 * Pastes the clipboard at the given day and minutes, asking first about the time when several
	 * entries are pasted.
	 */
	public static void doPaste(MainActivity context, int jday, int minutes)
	{
		doPaste(context, jday, minutes, true);
	}

	/**
	 * Clipboard entries pair a Boolean cut flag with an instance's unique id. Cut entries are
	 * moved, through an exception for repeating events and a direct update otherwise; copied
	 * entries become new single events. With more than one entry and non-zero minutes the user is
	 * asked whether to apply the time: yes repeats the call with the minutes, no with -1, and
	 * askMinutes false keeps the question from coming back.
	 */
	public static void doPaste(final MainActivity context, final int jday, final int minutes, boolean askMinutes)
	{
		if ((context.getClipboard().size() > 1) && (minutes != 0) && askMinutes)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.title_paste);
			builder.setMessage(R.string.message_multi_paste_time);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					doPaste(context, jday, minutes, false);
				}
			});
			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					doPaste(context, jday, -1, false);
				}
			});
			builder.show();
			return;
		}
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
		boolean moved = false;
		for (ParcelablePair entry : context.getClipboard())
		{
			ModelInstance instance = ModelInstance.getInstanceById(context, (String) entry.second);
			//first tells whether the entry is moved (cut) rather than copied
			if ((Boolean) entry.first)
			{
				if (instance.isRepeating())
				{
					// When no exception can be built the cut entry stays where it was, yet moved
					// is still set below.
					ParcelableEntity pe = getEditException(context, instance);
					if (pe != null)
					{
						instance.moveTo(jday, minutes);
						pe.getEntityValues().put("allDay", instance.allDay ? 1 : 0);
						pe.getEntityValues().put("dtstart", instance.startMillis);
						pe.getEntityValues().put("dtend", instance.endMillis);
						PICalendarContractUtils.commit(context.getContentResolver(), pe, dubliCon, cardCon);
					}
				}
				else
				{
					instance.moveTo(jday, minutes);
					ContentValues cv = new ContentValues();
					cv.put("allDay", instance.allDay ? 1 : 0);
					cv.put("dtstart", instance.startMillis);
					cv.put("dtend", instance.endMillis);
					ContentProviderOperation cpo = ContentProviderOperation.newUpdate(
						PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build()).withValues(cv)
						.build();
					cardCon.add(cpo);
				}
				moved = true;
			}
			else
			{
				// A copy loses its ids, sync fields, duration and rrule, so pasting a repeating
				// event creates one non-repeating event at the target.
				instance.moveTo(jday, minutes);
				ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
				ContentValues cv = pe.getEntityValues();
				PICalendarContractUtils.removeSyncFields(pe);
				ActionUtils.deleteIds(pe);
				cv.put("dtstart", instance.startMillis);
				cv.put("dtend", instance.endMillis);
				cv.remove("duration");
				cv.remove("rrule");
				// Only an existing time zone column is overwritten, with the device's default zone
				// id.
				if (cv.containsKey("eventTimezone"))
					cv.put("eventTimezone", TimeZone.getDefault().getID());
				PICalendarContractUtils.commit(context.getContentResolver(), pe, dubliCon, cardCon);
			}
		}
		try
		{
			if (cardCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
			if (dubliCon.size() != 0)
				context.getContentResolver().applyBatch("net.ixsaza.informant.data", dubliCon);
		}
		catch (Exception e)
		{
			PI.log(e);
		}
		// Cut entries are used up once pasted, so the clipboard is emptied and its display
		// updated; a pure copy leaves the clipboard for further pastes.
		if (moved)
		{
			context.getClipboard().clear();
			context.updateClipboard();
		}
	}

	/**
	 * Replaces the tags of the given instances with listSelected and returns how many RECUR_THIS
	 * instances failed because no exception could be built. Non-repeating events and RECUR_ALL
	 * clear the tags of the existing row first; this-and-future splits the series as
	 * prepareInstanceForEditing does; this occurrence commits an exception. Tags are saved to the
	 * resulting id, then pending batches are applied and a sync is triggered.
	 */
	public static int setTags(Activity context, ArrayList<ModelInstance> instances, ArrayList<Long> listSelected, int recur)
	{
		if (instances.size() == 0)
			return 0;
		ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = context.getContentResolver();
		for (ModelInstance instance : instances)
		{
			// Tags are cleared on every affected existing row before any new ones are saved in the
			// second pass.
			if (!instance.isRepeating() || recur == RECUR_ALL)
				PICalendarContractUtils.saveEventTags(context.getContentResolver(), instance.mId, (String) null);
		}

		int error = 0;
		for (ModelInstance instance : instances)
		{
			long id = 0;
			if (!instance.isRepeating() || recur == RECUR_ALL)
				id = instance.mId;
			else if (recur == RECUR_THIS_AND_FUTURE)
			{
				ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
				ContentValues cv = pe.getEntityValues();
				PICalendarContractUtils.removeSyncFields(pe);
				ActionUtils.deleteIds(pe);
				// The old start is kept for the shortened original series, which is updated after
				// the copy has been committed.
				long oldDtStart = cv.getAsLong("dtstart");
				cv.put("dtstart", instance.startMillis);
				cv.put("dtend", instance.endMillis);

				//remove the event tags extended property, so that they are not duplicated
				for (int i = pe.getSubValues().size() - 1; i >= 0; i--)
				{
					Entity.NamedContentValues ncv = (Entity.NamedContentValues) pe.getSubValues().get(i);
					if (ncv.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)
						&& "net.ixsaza.pi3.tags".equals(ncv.values.getAsString("name")))
						pe.getSubValues().remove(i);
				}

				//save current event
				id = PICalendarContractUtils.commit(cr, pe, dubliCon, cardCon);

				//update existing event
				RRule rruleObj = UtilsRRule.stringToRRule(instance.mRRule);
				UtilsRRule.limitToDate(rruleObj, instance.startMillis);
				ContentValues values = new ContentValues();
				values.put("rrule", UtilsRRule.rruleToString(rruleObj));
				values.put("dtstart", oldDtStart);
				cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, instance.mId + ""), values, null, null);

			}
			else if (recur == RECUR_THIS)
			{
				ParcelableEntity pe = getEditException(context, instance);
				if (pe != null)
				{
					//remove all tags
					for (int i = pe.getSubValues().size() - 1; i >= 0; i--)
					{
						Entity.NamedContentValues ncv = (Entity.NamedContentValues) pe.getSubValues().get(i);
						if (ncv.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)
							&& "net.ixsaza.pi3.tags".equals(ncv.values.getAsString("name")))
							pe.getSubValues().remove(i);
					}
					id = PICalendarContractUtils.commit(context.getContentResolver(), pe, dubliCon, cardCon);
				}
				else
					error++;
			}
			// id stays 0 for failed exceptions, and for repeating instances when recur is none of
			// the three RECUR_ values, so no tags are written for them.
			if (id != 0)
				PICalendarContractUtils.saveEventTags(cr, id, listSelected);
		}

		// Data operations are applied first here, calendar operations second, and any failure is
		// ignored.
		try
		{
			if (dubliCon.size() != 0)
				cr.applyBatch("net.ixsaza.informant.data", dubliCon);
			if (cardCon.size() != 0)
			{
				cr.applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
			}
		}
		catch (Exception e)
		{
		}

		Sync.triggerSync(context, "account_type=1 OR account_type=5");

		return error;
	}

	/**
	 * Moves the events behind the given unique ids to another calendar. The picker starts on the
	 * common calendar when all instances share one, else on -1; the LongArg holder is shared with
	 * the callback, which reads the chosen id from it. Each event is moved by deleting its row and
	 * committing a copy without ids or sync fields under the new calendar_id.
	 */
	public static void setCalendar(final Activity context, final ArrayList<String> ids, final Runnable onChange)
	{
		if (ids.size() == 0)
			return;
		final Utils.LongArg newCalendarId = new Utils.LongArg(-1L);
		ArrayList<ModelInstance> instances = new ArrayList<ModelInstance>();
		boolean same = true;
		for (String id : ids)
		{
			ModelInstance instance = ModelInstance.getInstanceById(context, id);
			instances.add(instance);

			if (same)
			{
				if (newCalendarId.getValue() == -1)
					newCalendarId.setValue(instance.mCalendarId);
				else if (newCalendarId.getValue() != instance.mCalendarId)
				{
					same = false;
					newCalendarId.setValue(-1L);
				}
			}
		}
		ActionUtils.selectCalendar(context, newCalendarId, new Runnable()
		{
			@Override
			public void run()
			{
				long newCalendarId1 = newCalendarId.getValue();
				// -1 means no calendar was picked, so nothing changes and onChange is not called.
				if (newCalendarId1 == -1)
					return;

				ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
				ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
				ContentResolver cr = context.getContentResolver();
				ModelInstance instance;
				ContentProviderOperation cpo;
				ArrayList<Long> processedIds = new ArrayList<Long>();
				for (String id : ids)
				{
					try
					{
						instance = ModelInstance.getInstanceById(context, id);
						if (instance == null || processedIds.contains(instance.mId))
							continue;

						//several instances can belong to the same event
						processedIds.add(instance.mId);

						ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);

						// The delete is queued in the same calendar batch, ahead of the operations
						// commit adds for the copy; a failure for one event is logged and the loop
						// goes on with the others.
						cpo = ContentProviderOperation.newDelete(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI,
							String.valueOf(instance.mId))).build();
						cardCon.add(cpo);

						ActionUtils.deleteIds(pe);
						PICalendarContractUtils.removeSyncFields(pe);
						pe.getEntityValues().put("calendar_id", newCalendarId1);
						PICalendarContractUtils.commit(cr, pe, dubliCon, cardCon);
					}
					catch (Exception e)
					{
						Log.e("PIA3", "ActionEvent.setCalendar().run()", e);
					}
				}

				try
				{
					if (cardCon.size() != 0)
						cr.applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
					if (dubliCon.size() != 0)
						cr.applyBatch("net.ixsaza.informant.data", dubliCon);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (onChange != null)
					onChange.run();
			}
		});
	}

	/**
	 * Opens the date-time picker in mode 0 on the instance's start and end, both in its time zone,
	 * with request code 112. All-day instances pass their start and end days converted to millis.
	 */
	public static void editDateTime(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, DateTimeSelectionActivity.class);
		it.putExtra("mode", 0);
		long date1 = instance.allDay ? UtilsDate.julianDayToDate(instance.startDay) : instance.startMillis;
		it.putExtra("date1", date1);
		long date2 = instance.allDay ? UtilsDate.julianDayToDate(instance.endDay) : instance.endMillis;
		it.putExtra("date2", date2);
		it.putExtra("allDay", instance.allDay);
		it.putExtra("rowId", instance.mId);

		//the instance model itself is passed along
		it.putExtra("model", instance);
		it.putExtra("cookie", instance.getUniqueId());
		it.putExtra("tz1", instance.mTimeZone);
		it.putExtra("tz2", instance.mTimeZone);

		context.startActivityForResult(it, 112);
	}

	/**
	 * Calendar change for a single instance, with no follow-up callback.
	 */
	public static void editCalendar(Activity context, ModelInstance instance)
	{
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(instance.getUniqueId());
		setCalendar(context, ids, null);
	}

	/**
	 * Opens the location editor with request code 132 on the event's location children, after
	 * addMissingLocations has run on the loaded entity.
	 */
	public static void editLocations(Activity context, final ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);

		PICalendarContractUtils.addMissingLocations(pe);

		Intent it = new Intent(context, LocationConfigureActivity.class);
		it.putParcelableArrayListExtra("list", pe.getSubValues(PIContract.PILocations.CONTENT_URI));
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 132);
	}

	/**
	 * Replaces all event locations (parent_type 0) of the row chosen by prepareInstanceForEditing.
	 * The first location's title is copied into eventLocation, while an empty list clears
	 * eventLocation instead. The passed ContentValues are changed in place: _id removed,
	 * parent_type and parent_id set.
	 */
	public static void editLocations(final Activity context, ModelInstance instance, final ArrayList<ContentValues> locations)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				Long id = (Long) mCookie;

				ContentValues cv;
				ContentResolver cr = context.getContentResolver();
				cr.delete(PIContract.PILocations.CONTENT_URI, "parent_id=" + id + " AND parent_type=0", null);
				if (locations.size() == 0)
				{
					//no locations means we are deleting the event locations
					cv = new ContentValues();
					cv.putNull("eventLocation");
					cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(id)), cv, null, null);
				}
				else
				{
					boolean updatedEventLocation = false;
					ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
					for (ContentValues cv2 : locations)
					{
						if (!updatedEventLocation)
						{
							//update event location with the first location from the list
							cv = new ContentValues();
							cv.put("eventLocation", cv2.getAsString("title"));
							cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(id)), cv, null, null);
							updatedEventLocation = true;
						}
						if (cv2.containsKey("_id"))
							cv2.remove("_id");
						cv2.put("parent_type", 0);
						cv2.put("parent_id", id);
						ContentProviderOperation cpo = ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(cv2)
								.build();
						dubliCon.add(cpo);
					}

					try
					{
						if (dubliCon.size() != 0)
							cr.applyBatch("net.ixsaza.informant.data", dubliCon);
					}
					catch (Exception e)
					{

					}
				}
			}
		});

	}

	/**
	 * Opens the alarm editor in mode 1, not as a template, with request code 116 on the event's
	 * reminder children.
	 */
	public static void editAlarms(Activity context, ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		Intent it = new Intent(context, AlarmConfigureActivity.class);
		it.putExtra("mode", 1);
		it.putExtra("templateEdit", false);
		it.putParcelableArrayListExtra("list", pe.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI));
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 116);
	}

	/**
	 * Deleting alarms is editing them to an empty list, which removes every reminder of the chosen
	 * row.
	 */
	public static void deleteAlarms(Activity context, ModelInstance instance)
	{
		editAlarms(context, instance, new ArrayList<ContentValues>());
	}

	/**
	 * Deletes all reminders of the target row, then inserts the given ones with that event_id in
	 * one calendar batch; a batch failure is ignored.
	 */
	public static void editAlarms(final Activity context, ModelInstance instance, final ArrayList<ContentValues> alarms)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				Long id = (Long) mCookie;

				ContentResolver cr = context.getContentResolver();
				cr.delete(PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + id, null);
				ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();
				for (ContentValues cv2 : alarms)
				{
					if (cv2.containsKey("_id"))
						cv2.remove("_id");
					cv2.put("event_id", id);
					ContentProviderOperation cpo = ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI)
							.withValues(cv2).build();
					cardCon.add(cpo);
				}

				try
				{
					if (cardCon.size() != 0)
						cr.applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
				}
				catch (Exception e)
				{

				}
			}
		});

	}

	/**
	 * Shows the event's locations on a map, after addMissingLocations has run on the entity.
	 */
	public static void showOnMap(Activity context, long eventId)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, eventId);
		PICalendarContractUtils.addMissingLocations(pe);
		ActionUtils.showOnMap(context, pe.getSubValues(PIContract.PILocations.CONTENT_URI));
	}

	/**
	 * Opens the recurrence editor with request code 113 on the current rule, starting at the
	 * instance's start or, when that is 0, at the current time.
	 */
	public static void editRecurrence(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, RRuleConfigureActivity.class);
		it.putExtra("cookie", instance.getUniqueId());
		it.putExtra("rule", instance.mRRule);
		long millis = instance.startMillis == 0 ? System.currentTimeMillis() : instance.startMillis;
		it.putExtra("date", millis);
		context.startActivityForResult(it, 113);
	}

	/**
	 * Same as editRecurrence but opens the editor for the rule's end; both share request code 113
	 * and the cookie.
	 */
	public static void editRecurrenceEnd(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, RRuleEndConfigureActivity.class);
		it.putExtra("cookie", instance.getUniqueId());
		it.putExtra("rule", instance.mRRule);
		long millis = instance.startMillis == 0 ? System.currentTimeMillis() : instance.startMillis;
		it.putExtra("date", millis);
		context.startActivityForResult(it, 113);
	}

	/**
	 * Stores a new rule on the series row. Turning a repeating event into one without a rule
	 * replaces dtend with a duration computed from the instance; giving a non-repeating event a
	 * rule clears duration and, under the condition below, sets dtend. In other combinations only
	 * rrule changes.
	 */
	public static void editRecurrence(Activity context, ModelInstance instance, String rrule)
	{
		ContentValues values = new ContentValues();
		values.put("rrule", rrule);

		if (instance.isRepeating() && TextUtils.isEmpty(rrule))
		{
			//clearing the recurrence replaces dtend with a duration
			values.putNull("dtend");
			String duration = UtilsRRule.getDuration(instance.startMillis, instance.endMillis, instance.allDay);
			values.put("duration", duration);
		}
		else if (!instance.isRepeating() && !TextUtils.isEmpty(rrule))
		{
			//check if current event has duration
			//if it does, calculate the end date from it
			values.putNull("duration");
			ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
			String duration = pe.getEntityValues().getAsString("duration");
			long dtstart = pe.getEntityValues().getAsLong("dtstart");
			// 30 minutes (1,800,000 ms) is the fallback length when the row has no duration, e.g.
			// a dtstart of 9:00 gives a dtend of 9:30.
			long dur2 = 30 * 60000L;
			if (!TextUtils.isEmpty(duration))
			{
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				dur.parse(duration);
				// All-day durations are shortened by one day before use, as in applyTemplate.
				if (pe.getEntityValues().getAsInteger("allDay") == 1)
					dur.days--;
				dur2 = dur.getMillis();
			}
			long dtend = dtstart + dur2;
			// a row that already has an end keeps it
			if (!TextUtils.isEmpty(duration) || pe.getEntityValues().get("dtend") == null)
				values.put("dtend", dtend);
		}

		context.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(instance.mId)),
			values, null, null);
	}

	/**
	 * Offers a list of lengths and rewrites the instance's end from its start. All-day events get
	 * 1 to 31 days, timed ones fixed minute values from 15 to 1440; the entry equal to the current
	 * length, if any, is marked selected.
	 */
	public static void editDuration(final Activity context, final ModelInstance instance)
	{
		int index = -1;
		int[] durValues;

		if (instance.allDay)
		{
			int N = 31;
			durValues = new int[N];
			for (int i = 0; i < N; i++)
				durValues[i] = i + 1;
		}
		else
		{
			durValues = new int[] { 15, 30, 45, 60, 90, 120, 180, 240, 300, 360, 540, 720, 1080, 1440 };
		}
		CharSequence[] items = new CharSequence[durValues.length];
		// The all-day length counts both end days: startDay 10 and endDay 12 give 3, which matches
		// the 3-day entry.
		int day = instance.allDay ? (instance.endDay - instance.startDay + 1) : (instance.endTime - instance.startTime);
		for (int i = 0; i < durValues.length; i++)
		{
			if (durValues[i] == day)
				index = i;
			items[i] = instance.allDay ? UtilsDate.formatInterval(context, durValues[i], R.string.label_day, R.string.label_days)
					: UtilsDate.formatInterval(context, durValues[i] * 60000L, false);
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, items, null);
		adapter.setSelectedItem(index);
		adapter.setMinHeight(Utils.scale(context, 40));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_duration);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// All-day: start plus n-1 days, e.g. 3 days gives start + 2 × 86,400,000 ms, and
				// setDateFields then puts the end at the following midnight, spanning 3 days.
				// Timed: start plus n minutes, e.g. 90 gives start + 5,400,000 ms.
				long newEnd = instance.startMillis + (((long) durValues[which] - (instance.allDay ? 1 : 0)) * (instance.allDay ? 86400000L
						: 60000L));
				editDate(context, instance, instance.startMillis, newEnd, instance.allDay);
			}
		});
		builder.show();
	}

	/**
	 * Writes a new start, end and all-day flag. Non-repeating instances get a direct update of
	 * their row. Batches are applied calendar first, then data, and errors are ignored.
	 */
	public static void editDate(final Activity context, ModelInstance instance, final long millis1, final long millis2,
		boolean allDay)
	{
		ContentResolver cr = context.getContentResolver();
		ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> cardCon = new ArrayList<ContentProviderOperation>();

		Uri uri;
		ContentValues cv;

		//for repeating events we can only modify a single event occurance
		//we have to save an exception with the new time
		//if no exception is found, we cannot edit this event
		if (instance.isRepeating())
		{
			ParcelableEntity pe = getEditException(context, instance);
			if (pe != null)
			{
				cv = pe.getEntityValues();
				setDateFields(cv, millis1, millis2, allDay);
				PICalendarContractUtils.commit(cr, pe, dubliCon, cardCon);
			}
			else
				//error
				Utils.showOkDialog(context, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
		}
		else
		{
			cv = new ContentValues();
			setDateFields(cv, millis1, millis2, allDay);
			uri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(instance.mId + "").build();
			cardCon.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
		}

		try
		{
			if (cardCon.size() != 0)
				cr.applyBatch("net.ixsaza.informant.provider.calendar", cardCon);
			if (dubliCon.size() != 0)
				cr.applyBatch("net.ixsaza.informant.data", dubliCon);
		}
		catch (Exception e)
		{
		}
	}

	public static void setDateFields(ContentValues cv, long millis1, long millis2, boolean allDay)
	{
		//all day events are stored as GMT midnights, with the end on the following day
		if (allDay)
		{
			// Example: millis1 and millis2 both on Julian day J give dtstart at GMT midnight of J
			// and dtend at GMT midnight of J+1. Only when the end day lies two or more days before
			// the start day does the fallback below apply, making dtend one day minus one second
			// after dtstart. Timed values are stored as given.
			millis1 = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(millis1), "GMT");
			millis2 = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(millis2) + 1, "GMT");
			if (millis2 < millis1)
				millis2 = millis1 + 86400000L - 1000;
		}
		cv.put("dtstart", millis1);
		cv.put("dtend", millis2);
		cv.put("allDay", allDay ? 1 : 0);
	}

	/**
	 * Opens the note editor for the title with request code 134, with empty text and rich editing
	 * both disallowed; a null title starts as empty text.
	 */
	public static void editTitle(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, NoteEditActivity.class);
		it.putExtra("note", instance.title == null ? "" : instance.title.toString());
		it.putExtra("allowEmpty", false);
		it.putExtra("richEdit", false);
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 134);
	}

	/**
	 * Saves the new title to the row chosen by prepareInstanceForEditing.
	 */
	public static void editTitle(final Activity context, ModelInstance instance, final String newTitle)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				Long id = (Long) mCookie;
				ContentValues values = new ContentValues();
				values.put("title", newTitle);
				context.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(id)),
					values, null, null);
			}
		});
	}

	/**
	 * Opens the note editor with request code 140 on the description, after cleanNotes has
	 * processed it.
	 */
	public static void editNote(Activity context, final ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		Intent it = new Intent(context, NoteEditActivity.class);
		String notes = pe.getEntityValues().getAsString("description");
		notes = PICalendarContractUtils.cleanNotes(notes);

		it.putExtra("note", notes);
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 140);
	}

	/**
	 * Writes the edited note to the row chosen by prepareInstanceForEditing, while the Icon and
	 * Tags values are taken from the description of the series row model.mId rather than from the
	 * chosen row.
	 */
	public static void editNote(final Activity context, final ModelInstance model, final String note)
	{
		prepareInstanceForEditing(context, model, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				Long id = (Long) mCookie;

				ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, model.mId);
				String oldNotes = pe.getEntityValues().getAsString("description");

				String notes = note;

				//remember various properties, because they are hidden and need to be preserved
				String icon = PICalendarContractUtils.getPropertyFromNotes(oldNotes, "Icon");
				notes = PICalendarContractUtils.setPropertyToNotes(notes, "Icon", icon);

				String eventTags = PICalendarContractUtils.getPropertyFromNotes(oldNotes, "Tags");
				notes = PICalendarContractUtils.setPropertyToNotes(notes, "Tags", eventTags);

				//save new note
				ContentValues values = new ContentValues();
				values.put("description", notes);
				context.getContentResolver().update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(id)),
					values, null, null);
			}
		});
	}

	/**
	 * Loads the tag ids of the chosen row, lets the user pick, and afterwards saves that same list
	 * object, so the stored tags are whatever selectTags leaves in it.
	 */
	public static void editTags(final Activity context, ModelInstance instance)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				final Long eventId = (Long) mCookie;
				final ArrayList<Long> list = Utils.fromArrayLong(PICalendarContractUtils
						.loadEventTagsAsLong(context.getContentResolver(), eventId));

				ActionUtils.selectTags(context, list, new Runnable()
				{
					@Override
					public void run()
					{
						PICalendarContractUtils.saveEventTags(context.getContentResolver(), eventId, list);
					}
				});
			}
		});
	}

	/**
	 * Removes all tags from the chosen row by saving a null tag string.
	 */
	public static void deleteTags(final Activity context, ModelInstance instance)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				final Long eventId = (Long) mCookie;
				PICalendarContractUtils.saveEventTags(context.getContentResolver(), eventId, (String) null);
			}
		});
	}

	/**
	 * Opens the attendee editor with request code 130 on the event's attendee children.
	 */
	public static void editAttendees(Activity context, ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		Intent it = new Intent(context, AttendeesConfigureActivity.class);
		it.putExtra("templateEdit", false);
		it.putParcelableArrayListExtra("list", pe.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI));
		it.putExtra("cookie", instance.getUniqueId());
		context.startActivityForResult(it, 130);
	}

	/**
	 * Like deleteAlarms: an empty list clears every attendee of the chosen row.
	 */
	public static void deleteAttendees(Activity context, ModelInstance instance)
	{
		editAttendees(context, instance, new ArrayList<ContentValues>());
	}

	/**
	 * Deletes the attendees of the chosen row and inserts the given ones with its event_id,
	 * batched against the calendar authority; the passed values lose _id in place.
	 */
	public static void editAttendees(final Activity context, ModelInstance instance, final ArrayList<ContentValues> attendees)
	{
		prepareInstanceForEditing(context, instance, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				Long id = (Long) mCookie;
				ContentResolver cr = context.getContentResolver();
				cr.delete(PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=" + id, null);
				ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
				for (ContentValues cv2 : attendees)
				{
					if (cv2.containsKey("_id"))
						cv2.remove("_id");
					cv2.put("event_id", id);
					ContentProviderOperation cpo = ContentProviderOperation.newInsert(PIOwnCalendarContract.Attendees.CONTENT_URI)
							.withValues(cv2).build();
					dubliCon.add(cpo);
				}

				try
				{
					if (dubliCon.size() != 0)
						cr.applyBatch("net.ixsaza.informant.provider.calendar", dubliCon);
				}
				catch (Exception e)
				{

				}
			}
		});

	}

	/**
	 * Attachment editing is handed to ActionUtils with request code 150 and the instance's unique
	 * id.
	 */
	public static void editAttachments(Activity context, final ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		ActionUtils.editAttachments(context, pe, instance.getUniqueId(), 150);
	}

	/**
	 * Saves the attachments for the chosen row with parent type 2 and the sync account of the
	 * event's calendar, then applies the data batch, ignoring failures.
	 */
	public static void editAttachments(final Activity context, final ModelInstance model, final ArrayList<ContentValues> attachments)
	{
		prepareInstanceForEditing(context, model, new Utils.CookieRunnable()
		{
			@Override
			public void run()
			{
				final Long id = (Long) mCookie;
				ArrayList<ContentProviderOperation> dubliCon = new ArrayList<ContentProviderOperation>();
				final ContentResolver cr = context.getContentResolver();
				long account = SyncPrefs.getInstance(context).getAccountForEventCalendar(model.mCalendarId);
				BaseEditorActivity.saveAttachments(cr, attachments, String.valueOf(id), 2, false, account,
					dubliCon);
				try
				{
					if (dubliCon.size() != 0)
						cr.applyBatch("net.ixsaza.informant.data", dubliCon);
				}
				catch (Exception e)
				{
				}
			}
		});
		ModelInstance.resetAttachments();
	}

	/**
	 * Opens the color picker with request code 160; here the cookie is the plain event id, which
	 * processEditColor parses with Long.parseLong. An empty choice is allowed.
	 */
	public static void editColor(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, ColorSelectionActivity.class);
		it.putExtra("cookie", String.valueOf(instance.mId));
		it.putExtra("allowEmpty", true);
		context.startActivityForResult(it, 160);
	}

	/**
	 * Icon picker counterpart with request code 161; processEditIcon parses the cookie the same
	 * way.
	 */
	public static void editIcon(Activity context, ModelInstance instance)
	{
		Intent it = new Intent(context, IconSelectionActivity.class);
		it.putExtra("cookie", String.valueOf(instance.mId));
		context.startActivityForResult(it, 161);
	}

	/**
	 * Saves the picked color to the event id in the cookie and triggers a sync for account type 1.
	 */
	public static void processEditColor(Activity context, Bundle bundle)
	{
		PICalendarContractUtils.saveEventColor(context.getContentResolver(), Long.parseLong(bundle.getString("cookie")),
			bundle.getInt("color"));

		Sync.triggerSync(context, "account_type=1");
	}

	public static void processEditIcon(Activity context, Bundle bundle)
	{
		PICalendarContractUtils.saveEventIcon(context.getContentResolver(), Long.parseLong(bundle.getString("cookie")),
			bundle.getString("icon"));

		Sync.triggerSync(context, "account_type=1");
	}

	/**
	 * Applies one color to the events behind the unique ids, once per event even when several of
	 * its instances are selected.
	 */
	public static void setColor(Activity context, ArrayList<String> ids, int color)
	{
		for (String id : uniqueToRegularIds(ids))
		{
			PICalendarContractUtils.saveEventColor(context.getContentResolver(), Long.parseLong(id), color);
		}

		Sync.triggerSync(context, "account_type=1");
	}

	public static void setIcon(Activity context, ArrayList<String> ids, String icon)
	{
		for (String id : uniqueToRegularIds(ids))
		{
			PICalendarContractUtils.saveEventIcon(context.getContentResolver(), Long.parseLong(id), icon);
		}

		Sync.triggerSync(context, "account_type=1");
	}

	/**
	 * Keeps the part of each unique id before the first ':' and drops duplicates, keeping
	 * first-seen order; e.g. "42:a", "42:b", "7:c" yield ["42", "7"]. An entry that throws is
	 * skipped.
	 */
	private static ArrayList<String> uniqueToRegularIds(ArrayList<String> ids)
	{
		ArrayList<String> list = new ArrayList<String>();
		String[] arr;
		String strId;
		for (String id : ids)
		{
			try
			{
				arr = TextUtils.split(id, ":");
				strId = arr[0];
				if (!list.contains(strId))
					list.add(strId);
			}
			catch (Exception e)
			{
			}
		}
		return list;
	}

	/**
	 * Mails the attendees that have an email address: directly when there is one, through a
	 * selection when there are several.
	 */
	public static void sendEmail(Activity context, final ModelInstance instance)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
		ArrayList<ContentValues> attendees = pe.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI);

		//if there are no attendees, we simply do not show anything
		final ArrayList<String> emails = new ArrayList<String>();
		for (ContentValues cv : attendees)
		{
			String email = cv.getAsString("attendeeEmail");
			if (!TextUtils.isEmpty(email))
				emails.add(email);
		}

		if (emails.size() != 0)
		{
			if (emails.size() == 1)
				ActionUtils.sendEmail(context, emails, getEmailSubject(context, instance), getEmailBody(context, instance));
			else
				ActionUtils.selectAndSendEmail(context, emails, getEmailSubject(context, instance), getEmailBody(context, instance));
		}
	}

	/**
	 * Writes the event to an .ics file named after its title in a fixed folder on external storage
	 * and mails it as text/calendar. Start and end come from this instance, while title,
	 * description, location and rule come from the series row. Any IOException shows its message
	 * in a dialog and nothing is sent.
	 */
	public static void send(Activity context, final ModelInstance instance)
	{
		File f = null;
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PocketInformant/");
			File target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PocketInformant/"
					+ instance.getTitle().toString().replace('/', '_') + ".ics");
			// '/' in the title is replaced with '_', and a name whose canonical path does not lie
			// inside the folder is rejected with an IOException before anything is created.
			if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				throw new IOException("Invalid file name: " + target.getName());
			f = target;
			dir.mkdirs();
			f.createNewFile();

			ICalendar ical = new ICalendar();
			ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, instance.mId);
			ContentValues cv = pe.getEntityValues();
			VEvent ev = new VEvent();
			ev.setSummary(cv.getAsString("title"));
			ev.setDescription(cv.getAsString("description"));
			ev.setDateStart(new Date(instance.getStartMillis()));
			ev.setDateEnd(new Date(instance.getEndMillis()));
			ev.setLocation(cv.getAsString("eventLocation"));

			String rrule = cv.getAsString("rrule");
			if (!TextUtils.isEmpty(rrule))
			{
				RecurrenceRuleScribe scribe = new RecurrenceRuleScribe();
				try
				{
					// The stored rule text is parsed back into a RecurrenceRule; a parse failure
					// only leaves the rule out of the file.
					ev.setRecurrenceRule((RecurrenceRule) scribe.parseText(rrule, null, new ICalParameters()).getProperty());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			ical.addEvent(ev);
			ical.write(f);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Utils.showOkDialog(context, R.string.title_error, String.valueOf(e.getLocalizedMessage()));
			return;
		}

		ActionUtils.sendEmail(context, getEmailSubject(context, instance), getEmailBody(context, instance), "text/calendar", f);
	}

	/**
	 * The subject is the event label, then ": " and the display title.
	 */
	private static String getEmailSubject(Context context, ModelInstance instance)
	{
		return new StringBuffer().append(context.getString(R.string.label_event)).append(": ")
				.append(instance.getDisplayTitle(context)).toString();
	}

	/**
	 * Body lines: title, optional location, then From and To with time and date, and the
	 * description when there is one.
	 */
	private static String getEmailBody(Context context, ModelInstance instance)
	{
		StringBuffer body = new StringBuffer();
		body.append(instance.getDisplayTitle(context));
		body.append("\n");
		if (!TextUtils.isEmpty(instance.location))
		{
			body.append(context.getString(R.string.label_location));
			body.append(": ");
			body.append(instance.location);
			body.append("\n");
		}
		body.append("\n");
		// For all-day events the end is one second before the midnight after the end day, so the
		// shown date is the end day itself: endDay J gives 23:59:59 on J.
		long millis1 = instance.allDay ? UtilsDate.julianDayToDate(instance.getStartDay()) : instance.getStartMillis();
		long millis2 = instance.allDay ? UtilsDate.julianDayToDate(instance.getEndDay() + 1) - 1000 : instance.getEndMillis();
		body.append(context.getString(R.string.label_from));
		body.append(":\n");
		if (!instance.allDay)
		{
			body.append(UtilsDate.dateToHoursMinutesStr(context, millis1));
			body.append(", ");
		}
		body.append(UtilsDate.dateToWeekDateMonth(context, millis1));
		body.append("\n");
		body.append(context.getString(R.string.label_to));
		body.append(":\n");
		if (!instance.allDay)
		{
			body.append(UtilsDate.dateToHoursMinutesStr(context, millis2));
			body.append(", ");
		}
		body.append(UtilsDate.dateToWeekDateMonth(context, millis2));
		body.append("\n");

		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, new String[] { "_id", "description" }, instance.mId);

		if (pe != null)
		{
			String note = pe.getEntityValues().getAsString("description");
			if (!TextUtils.isEmpty(note))
			{
				body.append("\n");
				body.append(UtilsText.formatCS(context.getString(R.string.label_note)).toString());
				body.append(": ");
				body.append("\n");
				body.append(note);
			}
		}

		return body.toString();
	}

	/**
	 * When the event has no sync id and its calendar has none either, a local id "PIA_LOCAL_" plus
	 * a random UUID is generated, put into cv so the caller sees it, and written to the row. The
	 * update goes through the sync-adapter form of the events URI, with caller_is_syncadapter and
	 * account parameters.
	 */
	private static void populateSyncId(Context context, ContentValues cv)
	{
		//if the sync id is missing, create and store one here,
		//so that single instances of repeating events can get exceptions
		if (TextUtils.isEmpty(cv.getAsString("_sync_id")))
		{

			//only for events which belong to a calendar without a sync id
			ParcelableEntity pe = PICalendarContractUtils.getCalendar(context, cv.getAsLong("calendar_id"));
			// If the calendar has a sync id, or cannot be loaded, the event keeps its empty sync
			// id, and callers then refuse to create exceptions.
			if (pe != null)
			{
				ContentValues cvCalendar = pe.getEntityValues();
				if (TextUtils.isEmpty(cvCalendar.getAsString("_sync_id")))
				{
					String newSyncId = "PIA_LOCAL_" + UUID.randomUUID().toString();
					cv.put("_sync_id", newSyncId);

					Uri eventUri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_name", "PIO Calendar")
							.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
					ContentValues values = new ContentValues();
					values.put("_sync_id", newSyncId);
					context.getContentResolver().update(
						Uri.withAppendedPath(eventUri, cv.getAsString("_id")), values, null, null);
				}
			}
		}
	}

	/**
	 * Shows the attendee status choices with the current selfAttendeeStatus preselected; a choice
	 * updates this event's attendee row whose email equals the calendar's ownerAccount.
	 */
	public static void meetingStatus(final Activity context, final ModelInstance model)
	{
		ParcelableEntity pe = PICalendarContractUtils.getEvent(context, null, model.mId);
		final Integer status = pe.getEntityValues().getAsInteger("selfAttendeeStatus");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_meeting_status);
		CharSequence[] items = new CharSequence[ModelInstance.ATTENDEE_STATUS_LABELS.length];
		int selected = -1;
		for (int i = 0; i < ModelInstance.ATTENDEE_STATUS_LABELS.length; i++)
		{
			items[i] = context.getString(ModelInstance.ATTENDEE_STATUS_LABELS[i]);
			if (status == ModelInstance.ATTENDEE_STATUS_VALUES[i])
				selected = i;
		}

		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int value = ModelInstance.ATTENDEE_STATUS_VALUES[which];
				String email = PICalendarContractUtils.getCalendar(context, model.mCalendarId).getEntityValues()
						.getAsString("ownerAccount");
				ContentValues values = new ContentValues();
				values.put("attendeeStatus", value);
				context.getContentResolver().update(PIOwnCalendarContract.Attendees.CONTENT_URI, values,
					"event_id=" + model.mId + " AND attendeeEmail=?",
					new String[] { email });
				dialog.dismiss();
			}
		});
		builder.show();
	}
}

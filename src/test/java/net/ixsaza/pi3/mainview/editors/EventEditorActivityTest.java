/*
 * Drives EventEditorActivity through EditorScreens and checks what the calendar and PI providers
 * hold afterwards. setUp makes a calendar set as the default in Prefs and a "work" tag. Each test
 * opens the editor with the extras its mode needs: day and minutes for a new event, rowId to edit,
 * templateEdit for a template, applyTemplate to start from one. Saved events are read back as raw
 * rows through events(), and their tags, icon and sub-rows through
 * PICalendarContractUtils.getEvent. The tests cover every field of a new event, an edit to
 * all-day, all-day storage across time zones, the default alarm, templates, a refused empty title
 * and title sentence parsing.
 */
package net.ixsaza.pi3.mainview.editors;

import static net.ixsaza.pi3.mainview.editors.EditorScreens.answer;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.choose;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.done;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.list;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.pause;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.rows;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.tap;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.type;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attachment.AttachmentConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Events and event templates made and changed in the event editor, read back from the calendar
 * and the PI providers.
 */
@RunWith(PIRunner.class)
public class EventEditorActivityTest {
	/** 2030-01-07 10:00 UTC */
	static final long START = 1894010400000L;
	/**
	 * One hour in milliseconds; START + 2 * HOUR ends the first event two hours after it starts.
	 */
	static final long HOUR = 3600 * 1000L;

	Context mCtx;
	ContentResolver mCr;
	/**
	 * The "Home" calendar, stored as "defaultEventCalendar" so new events land in it unless
	 * another calendar is chosen.
	 */
	long mCalendarId;
	/**
	 * The "work" tag's id. The tag dialog lists the tag by its title, and saved tags are compared
	 * to this id.
	 */
	long mTagId;

	@Before
	public void setUp() {
		// both providers, in UTC
		mCtx = new ModelTestStore().mCtx;
		mCr = mCtx.getContentResolver();
		mCalendarId = calendar("Home");
		Prefs.getInstance(mCtx).setLong("defaultEventCalendar", mCalendarId);
		mTagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, values("tag_title", "work")));
	}

	long calendar(String name) {
		ContentValues cal = values("calendar_displayName", name, "calendar_color", 0x3366cc);
		// The calendar is inserted as a sync adapter for a local account, passed through query
		// parameters on the URI. Its id is parsed from the returned row URI.
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "LOCAL").build(), cal));
	}

	EventEditorActivity open(Intent intent) {
		intent.setClass(mCtx, EventEditorActivity.class);
		return Robolectric.buildActivity(EventEditorActivity.class, intent).setup().get();
	}

	/**
	 * Sorting by _id gives insertion order, which the default alarm test relies on to tell the
	 * first two events from the third.
	 */
	ArrayList<ContentValues> events() {
		return rows(mCr, PIOwnCalendarContract.Events.CONTENT_URI, null, "_id");
	}

	@Test
	public void newEventKeepsEveryField() {
		// as ActionEvent.newEvent(activity, day, 10:00) opens it
		long travel = calendar("Travel");
		EventEditorActivity a = open(new Intent().putExtra("day", UtilsDate.getJulianDay(START)).putExtra("minutes", 600));
		// The calendar row opens a choice dialog, and picking "Travel" moves the event off the
		// default calendar, checked against travel below.
		tap(a, "calendar_id");
		choose("Travel");
		type(a, "title", "Team meeting");
		// The date picker replies with start and end in date1 and date2, their zones in tz1 and
		// tz2, and the allDay flag.
		answer(a, "dtstart", DateTimeSelectionActivity.class, new Intent().putExtra("date1", START).putExtra("date2", START + 2 * HOUR)
				.putExtra("tz1", "Europe/Berlin").putExtra("tz2", "Europe/Berlin").putExtra("allDay", false));
		answer(a, "virtualRRuleRule", RRuleConfigureActivity.class, new Intent().putExtra("rule", "FREQ=WEEKLY;BYDAY=MO"));
		// Reminder, attendee, location and attachment rows are keyed by their content URIs and
		// answered as lists of rows under "list".
		answer(a, PIOwnCalendarContract.Reminders.CONTENT_URI, AlarmConfigureActivity.class, list("list", values("minutes", 15, "method", 1)));
		answer(a, PIOwnCalendarContract.Attendees.CONTENT_URI, AttendeesConfigureActivity.class,
				list("list", values("attendeeName", "Ann", "attendeeEmail", "ann@example.com")));
		answer(a, PIContract.PILocations.CONTENT_URI, LocationConfigureActivity.class,
				list("list", values("title", "Room 1", "lat", 48.1, "long", 11.5)));
		// Tags are picked in a choice dialog on this screen, not in a separate picker activity.
		tap(a, "template_tags");
		choose("work");
		answer(a, "template_icon", IconSelectionActivity.class, new Intent().putExtra("icon", "\u2615"));
		answer(a, "eventColor", ColorSelectionActivity.class, new Intent().putExtra("color", 0xff00aa00));
		answer(a, PIContract.PIAttachments.CONTENT_URI, AttachmentConfigureActivity.class,
				list("list", values("type", 1, "data_uri", "file:///sdcard/agenda.pdf")));
		answer(a, "description", NoteEditActivity.class, new Intent().putExtra("note", "Bring the plan"));
		done(a);
		assertTrue(a.isFinishing());

		ArrayList<ContentValues> events = events();
		assertEquals(1, events.size());
		ContentValues ev = events.get(0);
		long id = ev.getAsLong("_id");
		assertEquals("Team meeting", ev.getAsString("title"));
		assertEquals(travel, ev.getAsLong("calendar_id").longValue());
		assertEquals(START, ev.getAsLong("dtstart").longValue());
		assertEquals(START + 2 * HOUR, ev.getAsLong("dtend").longValue());
		assertEquals("Europe/Berlin", ev.getAsString("eventTimezone"));
		assertEquals(0, ev.getAsInteger("allDay").intValue());
		// Any "RRULE:" prefix is stripped before comparing, so the check holds whether or not the
		// stored rule carries it.
		assertEquals("FREQ=WEEKLY;BYDAY=MO", ev.getAsString("rrule").replace("RRULE:", ""));
		// The location row's title is stored in the event's eventLocation column, while its
		// coordinates stay in the location sub-row checked below.
		assertEquals("Room 1", ev.getAsString("eventLocation"));
		assertEquals(0xff00aa00, ev.getAsInteger("eventColor").intValue());
		// Checked with contains, so the stored description may hold more than the note text.
		assertTrue(ev.getAsString("description").contains("Bring the plan"));

		// Tags and the icon are read through utility helpers from the loaded entity, and the other
		// sub-rows through getSubValues.
		ParcelableEntity saved = PICalendarContractUtils.getEvent(mCtx, null, id);
		assertArrayEquals(new long[] { mTagId }, PICalendarContractUtils.loadEventTagsAsLong(mCr, saved));
		assertEquals("\u2615", PICalendarContractUtils.loadEventIcon(saved));
		assertEquals(15, saved.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI).get(0).getAsInteger("minutes").intValue());
		assertEquals("ann@example.com", saved.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI).get(0).getAsString("attendeeEmail"));
		assertEquals(48.1, saved.getSubValues(PIContract.PILocations.CONTENT_URI).get(0).getAsDouble("lat"), 1e-6);
		assertEquals("file:///sdcard/agenda.pdf", saved.getSubValues(PIContract.PIAttachments.CONTENT_URI).get(0).getAsString("data_uri"));
	}

	@Test
	public void editedEventIsUpdatedAndAllDayBecomesFree() {
		// Availability starts at 0, and after the change to all-day it is expected to be 1.
		ContentValues ev = values("calendar_id", mCalendarId, "title", "Dentist", "dtstart", START, "dtend", START + HOUR,
				"eventTimezone", "UTC", "availability", 0);
		long id = ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, ev));
		mCr.insert(PIOwnCalendarContract.Reminders.CONTENT_URI, values("event_id", id, "minutes", 30, "method", 1));

		// as ActionEvent.edit opens a single event
		EventEditorActivity a = open(new Intent().putExtra("rowId", id));
		type(a, "title", "Dentist (check-up)");
		// START is 10:00 UTC, so subtracting ten hours gives midnight UTC of the same day.
		long day = START - 10 * HOUR;
		answer(a, "dtstart", DateTimeSelectionActivity.class, new Intent().putExtra("date1", day).putExtra("date2", day)
				.putExtra("tz1", "UTC").putExtra("tz2", "UTC").putExtra("allDay", true));
		// An empty list clears the alarms, so the event's 30-minute reminder must be deleted, as
		// the last check confirms.
		answer(a, PIOwnCalendarContract.Reminders.CONTENT_URI, AlarmConfigureActivity.class, list("list"));
		done(a);

		ContentValues saved = events().get(0);
		assertEquals(1, events().size());
		assertEquals("Dentist (check-up)", saved.getAsString("title"));
		assertEquals(1, saved.getAsInteger("allDay").intValue());
		assertEquals(day, saved.getAsLong("dtstart").longValue());
		assertEquals(1, saved.getAsInteger("availability").intValue());
		assertEquals(0, rows(mCr, PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + id, null).size());
	}

	@Test
	public void oneDayAllDayEventIsStoredAsGmtMidnightsAndOpensAsThatDay() {
		// In New York, local midnight and GMT midnight differ by several hours, so the test can
		// tell which one is stored.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		int day = UtilsDate.getJulianDay(START);
		// Without a zone argument this gives the local midnight of the day, as the date picker
		// would report it.
		long midnight = UtilsDate.julianDayToDate(day);
		EventEditorActivity a = open(new Intent().putExtra("day", day).putExtra("minutes", 600));
		type(a, "title", "Holiday");
		// the picker (DateControlsEvent) gives the local midnights of the first and the last day
		answer(a, "dtstart", DateTimeSelectionActivity.class, new Intent().putExtra("date1", midnight).putExtra("date2", midnight)
				.putExtra("allDay", true));
		done(a);

		ContentValues ev = events().get(0);
		// dtstart is expected at GMT midnight of the same day and dtend one 24-hour day later, so
		// the one-day event covers exactly that GMT day.
		long gmt = UtilsDate.julianDayToDate(day, "GMT");
		assertEquals(gmt, ev.getAsLong("dtstart").longValue());
		assertEquals(gmt + 24 * HOUR, ev.getAsLong("dtend").longValue());
		// Read at its GMT start, the instance must begin and end on the same Julian day, so the
		// midnight end does not reach the next day.
		ModelInstance shown = ModelInstance.getInstance(mCtx, ev.getAsLong("_id"), gmt);
		assertEquals(day, shown.startDay);
		assertEquals(day, shown.endDay);

		// Reopening converts back: the row shows the local date as both start and end, and the
		// picker receives local midnights again.
		a = open(new Intent().putExtra("rowId", ev.getAsLong("_id")));
		String date = UtilsDate.formatDayTime(mCtx, midnight, false);
		assertEquals(date + "\n" + date, ((ButtonFieldView)EditorScreens.field(a, "dtstart")).mValue.getText().toString());
		tap(a, "dtstart");
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(midnight, picker.getLongExtra("date1", 0));
		assertEquals(midnight, picker.getLongExtra("date2", 0));
	}

	@Test
	public void newEventsGetTheDefaultAlarmWhileItIsOn() {
		Prefs prefs = Prefs.getInstance(mCtx);
		// Each default alarm is 30 minutes. "alarmDefaultEvent" is not set for the first two
		// events and set to false before the third, so the first two expect one 30-minute reminder
		// and hasAlarm 1, and the third neither.
		prefs.setInt("alarmDefaultEventValue", 30);
		for (String title : new String[] { "First", "Second" }) {
			EventEditorActivity a = open(new Intent().putExtra("day", UtilsDate.getJulianDay(START)).putExtra("minutes", 600));
			type(a, "title", title);
			done(a);
		}
		prefs.setBoolean("alarmDefaultEvent", false);
		EventEditorActivity a = open(new Intent().putExtra("day", UtilsDate.getJulianDay(START)).putExtra("minutes", 600));
		type(a, "title", "Third");
		done(a);

		ArrayList<ContentValues> events = events();
		// i < 2 selects the two events made while the default alarm was on.
		for (int i = 0; i < 3; i++) {
			ArrayList<ContentValues> reminders = rows(mCr, PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=" + events.get(i).getAsLong("_id"), null);
			assertEquals(i < 2 ? 1 : 0, reminders.size());
			assertEquals(i < 2 ? 1 : 0, events.get(i).getAsInteger("hasAlarm").intValue());
			if (i < 2)
				assertEquals(30, reminders.get(0).getAsInteger("minutes").intValue());
		}
	}

	@Test
	public void templateIsSavedAndAppliedToANewEvent() {
		// as ActionEvent.newTemplate opens it
		EventEditorActivity a = open(new Intent().putExtra("templateEdit", true));
		// With templateEdit set, the editor shows template rows such as template_title beside the
		// event fields.
		type(a, "template_title", "Standup");
		type(a, "title", "Daily standup");
		// Template alarms are PIReminders rows with a relative value. The stored 600 is read back
		// below, and on the event made from the template it appears as a 10-minute reminder.
		answer(a, PIContract.PIReminders.CONTENT_URI, AlarmConfigureActivity.class, list("list", values("relative", 600)));
		tap(a, "template_tags");
		choose("work");
		done(a);

		ArrayList<ContentValues> templates = rows(mCr, PIContract.PIEventTemplates.CONTENT_URI, null, null);
		assertEquals(1, templates.size());
		ContentValues t = templates.get(0);
		assertEquals("Standup", t.getAsString("template_title"));
		assertEquals("Daily standup", t.getAsString("title"));
		// Tags are stored on the template as text, so the single tag reads back as its id written
		// out.
		assertEquals("" + mTagId, t.getAsString("template_tags"));
		long templateId = t.getAsLong("_id");
		assertEquals(600, rows(mCr, PIContract.PIReminders.CONTENT_URI, "parent_id=" + templateId, null).get(0)
				.getAsInteger("relative").intValue());

		// ActionEvent.newEvent passes the default template
		a = open(new Intent().putExtra("day", UtilsDate.getJulianDay(START)).putExtra("minutes", 540).putExtra("applyTemplate", templateId));
		done(a);
		// The event was opened with applyTemplate set to the new template, so its title and tags
		// come from it. get(1) takes the second reminder, which is the template's.
		ParcelableEntity ev = PICalendarContractUtils.getEvent(mCtx, null, events().get(0).getAsLong("_id"));
		assertEquals("Daily standup", ev.getEntityValues().getAsString("title"));
		// the template's alarm beside the default alarm of new events
		assertEquals(10, ev.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI).get(1).getAsInteger("minutes").intValue());
		assertArrayEquals(new long[] { mTagId }, PICalendarContractUtils.loadEventTagsAsLong(mCr, ev));
	}

	@Test
	public void eventWithoutTitleIsRefused() {
		// No title is typed before done.
		EventEditorActivity a = open(new Intent().putExtra("day", UtilsDate.getJulianDay(START)));
		done(a);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(mCtx.getString(R.string.error_event_title_empty),
				((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(a.isFinishing());
		// Nothing is written when the save is refused.
		assertEquals(0, events().size());
	}

	@Test
	public void typedSentenceFillsTheEvent() {
		// Turns on the parsing of the typed title into event fields.
		Prefs.getInstance(mCtx).setBoolean("appUseNlp", true);
		EventEditorActivity a = open(new Intent().putExtra("minutes", 600));
		ContentValues cv = a.mAdapter.getEntity().getEntityValues();
		// The length of the event the editor starts with, which should be kept when the sentence
		// moves the start.
		long duration = cv.getAsLong("dtend") - cv.getAsLong("dtstart");
		// Expected to give a start tomorrow at 12:30 local time, the location "The cafe", a weekly
		// rule and the title trimmed to "Lunch with Ann".
		type(a, "title", "Lunch with Ann tomorrow 12:30 at the cafe every week");
		pause();
		done(a);

		ContentValues ev = events().get(0);
		// Built in the default zone: today plus one day, set to 12:30:00.000.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		assertEquals(c.getTimeInMillis(), ev.getAsLong("dtstart").longValue());
		assertEquals(c.getTimeInMillis() + duration, ev.getAsLong("dtend").longValue());
		assertEquals("The cafe", ev.getAsString("eventLocation"));
		assertTrue(ev.getAsString("rrule").contains("FREQ=WEEKLY"));
		assertEquals("Lunch with Ann", ev.getAsString("title"));
	}

	@Test
	public void sentenceWithoutDateChangesNothingElse() {
		Prefs.getInstance(mCtx).setBoolean("appUseNlp", true);
		EventEditorActivity a = open(new Intent().putExtra("minutes", 600));
		// A copy, so later changes to the editor's live values cannot alter the baseline.
		ContentValues before = new ContentValues(a.mAdapter.getEntity().getEntityValues());
		type(a, "title", "Buy a present for Ann");
		pause();
		ContentValues after = a.mAdapter.getEntity().getEntityValues();
		assertEquals(before.getAsLong("dtstart"), after.getAsLong("dtstart"));
		assertEquals(before.getAsLong("dtend"), after.getAsLong("dtend"));
		assertEquals("Buy a present for Ann", after.getAsString("title"));
		// No location row is added when the sentence names no place.
		assertFalse(a.mAdapter.getEntity().hasSubValues(PIContract.PILocations.CONTENT_URI));
	}
}

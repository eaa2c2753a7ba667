/*
 * Drives reminders end to end under Robolectric: rows inserted through the app's provider lead to
 * alarms, the test sends the alarms' PendingIntents by hand, and it then checks the alert rows,
 * the posted notifications and an AlertActivity started from a notification's content intent. The
 * helpers share the context, the resolver and the shadowed AlarmManager and NotificationManager
 * that setUp gets before each test. fireAlarms drains every scheduled alarm and then idles the
 * main looper, so the broadcast and service work queued there finishes before anything is
 * asserted. The tests expect an alert state of 1 after firing, 0 after a snooze and 2 after
 * dismiss or complete. Location reminders are driven by sending a proximity broadcast straight to
 * LocationReceiver.
 */
package net.ixsaza.pi3.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(PIRunner.class)
public class AlertsTest {
	/**
	 * One minute in milliseconds; every time offset below is built from it.
	 */
	private static final long MINUTE = 60000L;

	private Context mCtx;
	private ContentResolver mCr;
	private AlarmManager mAlarmManager;
	private NotificationManager mNm;

	@Before
	public void setUp() {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mAlarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		mNm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private long taskCalendar() {
		// The task calendar is the calendars row with item_type 0; the test fails if there is none
		// and takes the first row if there are several.
		Cursor c = mCr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "item_type=0", null, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** A task due in an hour whose reminder was due a minute ago. */
	private long insertTaskWithReminder(String title) {
		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", taskCalendar());
		cv.put("title", title);
		// The task is due an hour ahead while its reminder date is a minute in the past, so the
		// reminder is already due when the alarms fire.
		cv.put("endDate", now + 60 * MINUTE);
		long id = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
		ContentValues reminder = new ContentValues();
		reminder.put("parent_id", id);
		// parent_type 1 goes with a task id here, for reminders and, further down, for locations.
		reminder.put("parent_type", 1);
		reminder.put("date", now - MINUTE);
		mCr.insert(PIContract.PIReminders.CONTENT_URI, reminder);
		return id;
	}

	/** Delivers every alarm set with AlarmManager; returns the latest alarm time. */
	private long fireAlarms() throws Exception {
		long last = 0;
		ShadowAlarmManager.ScheduledAlarm alarm;
		// getNextScheduledAlarm removes the alarm it returns, so the loop ends when none is left,
		// and an alarm set while sending is delivered in the same pass.
		while ((alarm = shadowOf(mAlarmManager).getNextScheduledAlarm()) != null) {
			alarm.operation.send();
			last = Math.max(last, alarm.getTriggerAtMs());
		}
		// Fails when nothing was scheduled, so a test cannot pass without any alarm.
		assertTrue(last > 0);
		// Runs the receivers and services that the sends queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return last;
	}

	/**
	 * Unlike fireAlarms, it only reads the scheduled alarms and leaves them in place; it returns 0
	 * when none is set.
	 */
	private long lastAlarm() {
		long last = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
			last = Math.max(last, alarm.getTriggerAtMs());
		}
		return last;
	}

	private int taskAlertState(long taskId) {
		// Reads the state of the first alert row for the task; the id is concatenated into the
		// selection.
		Cursor c = mCr.query(PIContract.PITaskAlerts.CONTENT_URI, new String[] { "state" }, "task_id=" + taskId, null, null);
		assertTrue(c.moveToFirst());
		int state = c.getInt(0);
		c.close();
		return state;
	}

	private AlertActivity openFromNotification(int id) {
		Notification n = shadowOf(mNm).getNotification(id);
		assertNotNull(n);
		// getSavedIntent gives the Intent wrapped in the notification's PendingIntent, so the
		// activity starts with exactly the extras the notification carries.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
	}

	@Test
	public void taskReminderFiresPostsNotificationAndOpensAlertList() throws Exception {
		long id = insertTaskWithReminder("Pay rent");
		fireAlarms();

		assertEquals(1, taskAlertState(id));
		Notification n = shadowOf(mNm).getNotification(AlertService.NOTIFICATION_ID_TASKS);
		assertEquals("Pay rent", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		AlertActivity activity = openFromNotification(AlertService.NOTIFICATION_ID_TASKS);
		assertTrue(activity.isTask());
		assertEquals(1, activity.mListView.getAdapter().getCount());
		// The single list entry must be the inserted task, matched by its mId.
		assertEquals(id, ((net.ixsaza.pi3.data.model.ModelTask) activity.mListView.getAdapter().getItem(0)).mId);
	}

	@Test
	public void eventReminderFiresAndPostsNotification() throws Exception {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Work");
		cal.put("calendar_color", 0xff0000ff);
		cal.put("visible", 1);
		// The insert URI carries the caller_is_syncadapter and account query parameters together
		// with the calendar values.
		long calendarId = ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "test").build(), cal));
		// Rounds now down to a whole minute and adds ten. For example, 12:03:40 becomes 12:13:00,
		// and the 15-minute reminder then falls at 11:58:00, already past when the alarms fire.
		long begin = (System.currentTimeMillis() / MINUTE + 10) * MINUTE;
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calendarId);
		ev.put("title", "Dentist");
		ev.put("eventLocation", "Main St");
		ev.put("dtstart", begin);
		ev.put("dtend", begin + 60 * MINUTE);
		ev.put("eventTimezone", "UTC");
		long eventId = ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, ev));
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", eventId);
		reminder.put("minutes", 15);
		reminder.put("method", 1);
		mCr.insert(PIOwnCalendarContract.Reminders.CONTENT_URI, reminder);

		fireAlarms();
		Cursor c = mCr.query(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, new String[] { "state" },
				"event_id=" + eventId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();

		Notification n = shadowOf(mNm).getNotification(AlertService.NOTIFICATION_ID_EVENTS);
		assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// endsWith allows other text before the location in the notification body.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Main St"));
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		// The "list" extra holds the unique instance id built from the event id and the begin
		// time.
		assertEquals(ModelInstance.getUniqueId(String.valueOf(eventId), String.valueOf(begin)),
				intent.getStringArrayListExtra("list").get(0));
	}

	@Test
	public void rowSnoozeReschedulesAndRowDismissClosesTheList() throws Exception {
		long first = insertTaskWithReminder("Call Bob");
		long second = insertTaskWithReminder("Water plants");
		fireAlarms();
		AlertActivity activity = openFromNotification(AlertService.NOTIFICATION_ID_TASKS);
		assertEquals(2, activity.mListView.getAdapter().getCount());

		// The times taken before and after the snooze bound the expected alarm at ten minutes from
		// the moment of snoozing.
		long before = System.currentTimeMillis();
		activity.snoozeTaskAlarm(first, 10);
		// The snoozed alert goes back to state 0, and the list drops that row and keeps the other
		// one.
		assertEquals(0, taskAlertState(first));
		assertEquals(1, activity.mListView.getAdapter().getCount());
		long alarm = lastAlarm();
		// For example, a snooze at time t must give an alarm between t + 600000 ms and the time of
		// this check + 600000 ms.
		assertTrue(alarm >= before + 10 * MINUTE && alarm <= System.currentTimeMillis() + 10 * MINUTE);

		activity.dismissTaskAlarm(second);
		assertEquals(2, taskAlertState(second));
		// Dismissing the last row finishes the activity, empties its id list and cancels the task
		// notification.
		assertTrue(activity.isFinishing());
		assertTrue(activity.mIds.isEmpty());
		assertNull(shadowOf(mNm).getNotification(AlertService.NOTIFICATION_ID_TASKS));
	}

	@Test
	public void menuSnoozeAllCustomSnoozeAllAndCompleteAllReachTheReceiver() throws Exception {
		long id = insertTaskWithReminder("Renew passport");
		fireAlarms();

		AlertActivity activity = openFromNotification(AlertService.NOTIFICATION_ID_TASKS);
		// The item constant is fed straight to the listener from prepareMenuListener, with no menu
		// view involved.
		activity.prepareMenuListener().itemSelected(AlertActivity.MENU_SNOOZE_ALL);
		// The action is handed on asynchronously, so the looper is idled before the state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, taskAlertState(id));
		assertNull(shadowOf(mNm).getNotification(AlertService.NOTIFICATION_ID_TASKS));
		// The snoozed alert fires again at its new time (the default snooze is 15 minutes)
		long alarm = fireAlarms();
		// The new alarm must lie more than 14 minutes ahead, which leaves a minute of slack for
		// the 15-minute default.
		assertTrue(alarm > System.currentTimeMillis() + 14 * MINUTE);
		// Firing it brought the alert back to state 1 and posted a fresh notification, which the
		// next step opens.
		assertEquals(1, taskAlertState(id));

		// Custom snooze for all: the chosen value (item 1 = 10 minutes)
		activity = openFromNotification(AlertService.NOTIFICATION_ID_TASKS);
		activity.prepareMenuListener().itemSelected(AlertActivity.MENU_CUSTOM_SNOOZE_ALL);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, taskAlertState(id));
		alarm = fireAlarms();
		// A window from 9 to 11 minutes ahead accepts the chosen 10 minutes.
		assertTrue(alarm > System.currentTimeMillis() + 9 * MINUTE && alarm < System.currentTimeMillis() + 11 * MINUTE);

		activity = openFromNotification(AlertService.NOTIFICATION_ID_TASKS);
		activity.prepareMenuListener().itemSelected(AlertActivity.MENU_COMPLETE_ALL);
		shadowOf(Looper.getMainLooper()).idle();
		// Completing sets state 2 and, unlike dismissing, also writes a nonzero completed value
		// into the task row.
		assertEquals(2, taskAlertState(id));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(mNm).getNotification(AlertService.NOTIFICATION_ID_TASKS));
		Cursor c = mCr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id),
				new String[] { "completed" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getLong(0) != 0);
		c.close();
	}

	@Test
	public void arrivingAtATaskLocationPostsItsReminder() {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", taskCalendar());
		cv.put("title", "Buy stamps");
		// The task's locAlarm selects an arriving trigger; the broadcast carries the same constant
		// as an extra.
		cv.put("locAlarm", LocationReceiver.LOC_ALARM_ARRIVING);
		long taskId = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
		ContentValues loc = new ContentValues();
		loc.put("parent_id", taskId);
		loc.put("parent_type", 1);
		loc.put("title", "Post office");
		loc.put("lat", 48.2);
		loc.put("long", 16.37);
		long locId = ContentUris.parseId(mCr.insert(PIContract.PILocations.CONTENT_URI, loc));

		Intent intent = new Intent(mCtx, LocationReceiver.class);
		intent.setData(ContentUris.withAppendedId(PIContract.PILocations.CONTENT_URI, locId));
		intent.putExtra("task_id", taskId);
		intent.putExtra("locAlarm", LocationReceiver.LOC_ALARM_ARRIVING);
		// Entering false means leaving the area, which must not post a notification for an
		// arriving alarm.
		intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		mCtx.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// These notifications are keyed by a tag plus the location row id cast to int.
		assertNull(shadowOf(mNm).getNotification(LocationReceiver.NOTIFICATION_TAG, (int) locId));

		// The same intent is sent again, now entering, which posts the reminder.
		intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
		mCtx.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(mNm).getNotification(LocationReceiver.NOTIFICATION_TAG, (int) locId);
		assertEquals("Buy stamps", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Here the list extra holds the plain task id as a string.
		assertEquals(String.valueOf(taskId), shadowOf(n.contentIntent).getSavedIntent().getStringArrayListExtra("list").get(0));
	}
}

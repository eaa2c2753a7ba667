package net.ixsaza.pi3.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Receives the alarms the providers set (action EVENT_REMINDER, data task_alerts/&lt;time&gt; or
 * calendar_alerts/&lt;time&gt;) and fires the due alerts, and the "delete" (dismiss all fired
 * alerts) and "snooze" (extra "value" in minutes) actions AlertActivity sends for the alerts under
 * the data URI.
 */
public class AlertReceiver extends BroadcastReceiver {

	static final String ACTION_EVENT_REMINDER = "android.intent.action.EVENT_REMINDER";
	static final String ACTION_DELETE = "delete";
	static final String ACTION_SNOOZE = "snooze";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		if (action == null || uri == null) return;
		try {
			if (ACTION_EVENT_REMINDER.equals(action)) {
				AlertService.fireDueAlerts(context, uri, intent.getLongExtra("alarmTime", 0));
			}
			else if (ACTION_DELETE.equals(action)) {
				setFiredAlerts(context, AlertActivity.isTask(uri), AlertService.STATE_DISMISSED, 0);
				AlertService.updateAlertNotification(context);
			}
			else if (ACTION_SNOOZE.equals(action)) {
				boolean task = AlertActivity.isTask(uri);
				long snoozeTime = System.currentTimeMillis() + intent.getIntExtra("value", 0) * 60000L;
				setFiredAlerts(context, task, AlertService.STATE_SCHEDULED, snoozeTime);
				scheduleNextAlarm(context, task);
				AlertService.updateAlertNotification(context);
			}
		}
		catch (Exception e) {
			Log.e("PIA3", "AlertReceiver " + action, e);
		}
	}

	/**
	 * Gives the fired alerts of one kind a new state, and with state 0 (snooze) the new alarm time.
	 */
	private static void setFiredAlerts(Context ctx, boolean task, int state, long alarmTime) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		if (state == AlertService.STATE_SCHEDULED) values.put(task ? "alarm_time" : "alarmTime", alarmTime);
		ctx.getContentResolver().update(
				task ? PIContract.PITaskAlerts.CONTENT_URI : PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values,
				"state=" + AlertService.STATE_FIRED, null);
	}

	/**
	 * Sets the alarm for the earliest scheduled alert of one kind.
	 */
	static void scheduleNextAlarm(Context ctx, boolean task) {
		String column = task ? "alarm_time" : "alarmTime";
		Cursor c = ctx.getContentResolver().query(
				task ? PIContract.PITaskAlerts.CONTENT_URI : PIOwnCalendarContract.CalendarAlerts.CONTENT_URI,
				new String[] { column }, "state=" + AlertService.STATE_SCHEDULED, null, column + " ASC");
		if (c == null) return;
		long next = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		if (next == 0) return;

		long time = Math.max(next, System.currentTimeMillis());
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if (task) {
			PIContract.PITaskAlerts.scheduleAlarm(ctx, am, time);
		}
		else {
			PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(ctx, am, time);
		}
	}
}

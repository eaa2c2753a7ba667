/*
 * Turns alert rows of the task and event providers into the two alarm notifications.
 * fireDueAlerts, called by AlertReceiver, moves due scheduled rows to fired, sets the next alarm
 * and rebuilds both notifications, with sound on the one whose kind just fired.
 * updateAlertNotification and the service's onStartCommand rebuild both without sound.
 * postNotifications reads the fired rows of each kind, collapses them to one entry per task or
 * instance, and notify posts or cancels the notification from those entries.
 */
package net.ixsaza.pi3.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The alarm notifications: one for the fired task alerts and one for the fired event alerts
 * (state 1). Each opens AlertActivity with the alerts URI and the list of task ids or event
 * instance unique ids. AlertReceiver fires the due alerts through fireDueAlerts.
 */
public class AlertService extends Service {

	/**
	 * One channel serves both notifications.
	 */
	static final String CHANNEL_ID = "alerts";

	/**
	 * Also used as the PendingIntent request codes, so the two notifications keep separate content
	 * intents and extras.
	 */
	static final int NOTIFICATION_ID_TASKS = 1;
	static final int NOTIFICATION_ID_EVENTS = 2;

	/**
	 * Alert row states shared with AlertReceiver: scheduled rows wait for their alarm, fired rows
	 * are shown, and dismissed rows are left out of every query here.
	 */
	static final int STATE_SCHEDULED = 0;
	static final int STATE_FIRED = 1;
	static final int STATE_DISMISSED = 2;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Rebuilds the notifications off any caller's path, then stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A failure is logged so the service still stops below.
			updateAlertNotification(this);
		}
		catch (Exception e) {
			Log.e("PIA3", "AlertService", e);
		}
		// Stops only if no newer start has arrived. START_NOT_STICKY keeps the system from
		// restarting the service after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Marks the scheduled alerts of the alarm's kind that are due by now (or by the alarm time)
	 * as fired, sets the alarm for the next scheduled one and posts the notification with sound.
	 */
	static void fireDueAlerts(Context ctx, Uri alarmUri, long alarmTime) {
		boolean task = AlertActivity.isTask(alarmUri);
		long now = System.currentTimeMillis();
		// An alarm delivered before its time still fires the rows due by that time. For example,
		// an alarm for 10:00 arriving at 09:59:58 fires every row with an alarm time up to 10:00.
		long due = Math.max(now, alarmTime);

		ContentValues values = new ContentValues();
		values.put("state", STATE_FIRED);
		int count;
		if (task) {
			values.put("received_time", now);
			values.put("notify_time", now);
			// The two providers name their columns differently (snake case for tasks, camel case
			// for events), so each kind has its own values and selection.
			count = ctx.getContentResolver().update(PIContract.PITaskAlerts.CONTENT_URI, values,
					"state=" + STATE_SCHEDULED + " AND alarm_time<=?", new String[] { String.valueOf(due) });
		}
		else {
			values.put("receivedTime", now);
			values.put("notifyTime", now);
			count = ctx.getContentResolver().update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values,
					"state=" + STATE_SCHEDULED + " AND alarmTime<=?", new String[] { String.valueOf(due) });
		}
		Log.d("PIA3", "AlertService: " + count + (task ? " task" : " event") + " alerts fired");

		// Runs after the update, so the rows just fired are no longer scheduled and cannot be
		// chosen as the next alarm.
		AlertReceiver.scheduleNextAlarm(ctx, task);
		// Sound only on the notification of this kind and only if some row actually fired; an
		// empty firing just rebuilds both quietly.
		postNotifications(ctx, count > 0 ? (task ? 1 : 2) : 0);
	}

	/**
	 * Rebuilds (or clears) both alarm notifications from the fired alerts, without sound.
	 */
	public static void updateAlertNotification(Context ctx) {
		postNotifications(ctx, 0);
	}

	/**
	 * The id of the app's notification channel, created on first use (Android O and later).
	 */
	public static String findNotificationChannelID(Context ctx) {
		// Below Android O nothing is created and the same id is returned, which is used only from
		// O on.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
						ctx.getString(R.string.label_alarms), NotificationManager.IMPORTANCE_HIGH);
				// Vibration is decided by the setting read when the channel is first created; an
				// existing channel is returned unchanged.
				channel.enableVibration(
						Prefs.getInstance(ctx).getInt(Prefs.ALARM_VIBRATE_HOW) != Prefs.ALARM_VIBRATE_NONE);
				nm.createNotificationChannel(channel);
			}
		}
		return CHANNEL_ID;
	}

	public static void setNotificationChannel(NotificationCompat.Builder builder, String id) {
		builder.setChannelId(id);
	}

	/**
	 * alertKind: 1 the task notification, 2 the event one sounds (new alerts fired); 0 none.
	 */
	private static void postNotifications(Context ctx, int alertKind) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;

		// Fired task alerts: one entry per task
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		String text = null;
		try {
			Cursor c = ctx.getContentResolver().query(PIContract.PITaskAlerts.CONTENT_URI,
					new String[] { "task_id", "title", "startDate", "endDate", "startDateWithTime", "endDateWithTime" },
					"state=" + STATE_FIRED, null, "alarm_time ASC");
			if (c != null) {
				while (c.moveToNext()) {
					String id = c.getString(0);
					// Rows come earliest alarm first, so each task keeps its first row and later
					// alerts of the same task are skipped.
					if (ids.contains(id)) continue;
					ids.add(id);
					titles.add(c.getString(1));
					// Only the first (earliest) entry's date becomes the text; it is shown as-is
					// when a single entry remains.
					if (text == null) {
						// The end date is used when set, otherwise the start date, each with its
						// own with-time flag. For example, end 0, start set and start-with-time 1
						// give the start day with its time; both dates 0 give an empty text.
						boolean end = c.getLong(3) != 0;
						long date = end ? c.getLong(3) : c.getLong(2);
						text = date == 0 ? "" : UtilsDate.formatDayTime(ctx, date, c.getInt(end ? 5 : 4) != 0);
					}
				}
				c.close();
			}
		}
		catch (Exception e) {
			Log.e("PIA3", "AlertService task alerts", e);
		}
		// Runs even if the query failed; with no entries collected, the task notification is
		// cancelled.
		notify(ctx, nm, NOTIFICATION_ID_TASKS, PIContract.PITaskAlerts.CONTENT_URI, ids, titles, text,
				R.string.title_task_alarms, alertKind == 1);

		// Fired event alerts: one entry per instance
		ids = new ArrayList<String>();
		titles = new ArrayList<String>();
		text = null;
		try {
			Cursor c = ctx.getContentResolver().query(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI,
					new String[] { "event_id", "begin", "title", "eventLocation", "allDay" },
					"state=" + STATE_FIRED + " AND visible=1", null, "begin ASC");
			if (c != null) {
				while (c.moveToNext()) {
					// Event and begin time together identify an instance, so a repeating event's
					// separate occurrences stay separate entries.
					String id = ModelInstance.getUniqueId(c.getString(0), c.getString(1));
					if (ids.contains(id)) continue;
					ids.add(id);
					titles.add(c.getString(2));
					if (text == null) {
						boolean allDay = c.getInt(4) != 0;
						// All-day begins are formatted in UTC, with weekday and date and no time.
						// Timed ones use the day and time.
						text = allDay ? DateUtils.formatDateTime(ctx, c.getLong(1), DateUtils.FORMAT_SHOW_WEEKDAY
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_UTC)
								: UtilsDate.formatDayTime(ctx, c.getLong(1), true);
						// The location, when present, follows the date.
						if (!TextUtils.isEmpty(c.getString(3))) text += ", " + c.getString(3);
					}
				}
				c.close();
			}
		}
		catch (Exception e) {
			Log.e("PIA3", "AlertService event alerts", e);
		}
		notify(ctx, nm, NOTIFICATION_ID_EVENTS, PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, ids, titles, text,
				R.string.title_event_alarms, alertKind == 2);
	}

	private static void notify(Context ctx, NotificationManager nm, int notificationId, Uri uri,
			ArrayList<String> ids, ArrayList<String> titles, String text, int titleId, boolean sound) {
		// With no fired entries of this kind, any earlier notification is removed instead of
		// posted.
		if (ids.size() == 0) {
			nm.cancel(notificationId);
			return;
		}

		Intent intent = new Intent(ctx, AlertActivity.class);
		intent.setData(uri);
		intent.putStringArrayListExtra("list", ids);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// UPDATE_CURRENT replaces the extras of an existing intent with this request code, so the
		// list always matches the current entries.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, intent, flags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		builder.setSmallIcon(R.drawable.icon_alarm);
		builder.setContentIntent(contentIntent);
		builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setNumber(ids.size());
		// One entry shows its own title and date text. Several show the kind's title with the
		// count, and the titles joined and listed in inbox style.
		if (ids.size() == 1) {
			builder.setContentTitle(titles.get(0));
			builder.setContentText(text);
		}
		else {
			builder.setContentTitle(ctx.getString(titleId) + " (" + ids.size() + ")");
			builder.setContentText(TextUtils.join(", ", titles));
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (String title : titles) style.addLine(title);
			builder.setStyle(style);
		}
		builder.setTicker(titles.get(0));

		if (sound) {
			applyAlarmPrefs(ctx, builder);
		}
		else {
			// A quiet rebuild of a notification already showing does not alert again.
			builder.setOnlyAlertOnce(true);
		}

		if (Build.VERSION.SDK_INT >= 26) setNotificationChannel(builder, findNotificationChannelID(ctx));
		nm.notify(notificationId, builder.build());
	}

	/**
	 * Sound, vibration and light from the alarm settings (Android O and later take them from the
	 * channel).
	 */
	private static void applyAlarmPrefs(Context ctx, NotificationCompat.Builder builder) {
		Prefs prefs = Prefs.getInstance(ctx);
		int defaults = 0;
		if (!prefs.getBoolean(Prefs.ALARM_SILENT)) {
			String sound = prefs.getString(Prefs.ALARM_SOUND);
			if (TextUtils.isEmpty(sound)) defaults |= Notification.DEFAULT_SOUND;
			else builder.setSound(Uri.parse(sound));
		}
		int times = prefs.getInt(Prefs.ALARM_VIBRATE_HOW);
		if (times > 0) {
			// Builds an off/on pattern starting at once. For example, 3 gives {0, 400, 400, 400,
			// 400, 400}: three 400 ms pulses separated by 400 ms pauses.
			long[] pattern = new long[times * 2];
			for (int i = 0; i < pattern.length; i++) pattern[i] = i == 0 ? 0 : 400;
			builder.setVibrate(pattern);
		}
		// Any value other than the three blink settings uses the device's default lights.
		switch (prefs.getInt(Prefs.ALARM_LED)) {
		case Prefs.ALARM_LED_BLINK_500: builder.setLights(0xffffffff, 500, 500); break;
		case Prefs.ALARM_LED_BLINK_1000: builder.setLights(0xffffffff, 1000, 1000); break;
		case Prefs.ALARM_LED_BLINK_2000: builder.setLights(0xffffffff, 2000, 2000); break;
		default: defaults |= Notification.DEFAULT_LIGHTS; break;
		}
		builder.setDefaults(defaults);
	}
}

package net.ixsaza.pi3.provider;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashSet;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Keeps task_alerts in step with the task reminders and sets one AlarmManager alarm for the
 * earliest scheduled alert; the alert receiver fires the alerts that are due.
 */
public class PIAlarmManager {

	/** Alerts this far in the past are still created (the device may have been off). */
	static final long SCHEDULE_ALARM_SLACK = 2 * 60 * 60 * 1000L;
	private static final long WAKE_LOCK_TIMEOUT = 5000L;

	static final int STATE_SCHEDULED = 0;

	private final Context mContext;
	private PowerManager.WakeLock mScheduleNextAlarmWakeLock;

	public PIAlarmManager(Context context) {
		mContext = context;
	}

	/**
	 * Holds the CPU awake for the scheduling pass that follows.
	 */
	public void getScheduleNextAlarmWakeLock() {
		try {
			if (mScheduleNextAlarmWakeLock == null) {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mScheduleNextAlarmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PIA3:ScheduleNextAlarm");
				mScheduleNextAlarmWakeLock.setReferenceCounted(false);
			}
			mScheduleNextAlarmWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		} catch (Exception e) {
			Log.e("PIA3", "PIAlarmManager wake lock", e);
		}
	}

	private void releaseWakeLock() {
		if (mScheduleNextAlarmWakeLock != null && mScheduleNextAlarmWakeLock.isHeld()) {
			mScheduleNextAlarmWakeLock.release();
		}
	}

	/**
	 * Creates a scheduled alert for each reminder of an open task that has none yet, at the
	 * reminder's date or its relative seconds before the task's due date, else its start date.
	 * An existing alert (maybe snoozed or dismissed) is kept; PIProvider drops a task's alerts
	 * when its reminders change. Scheduled alerts of reminders that are gone or whose task is
	 * deleted or completed are dropped. Then the alarm is set for the earliest scheduled alert.
	 * removeAlarms first drops every scheduled alert.
	 */
	public synchronized void scheduleNextAlarm(boolean removeAlarms) {
		try {
			SQLiteDatabase db = PIDatabaseHelper.getInstance(mContext).getWritableDatabase();
			long now = System.currentTimeMillis();
			db.beginTransaction();
			try {
				if (removeAlarms) db.delete("task_alerts", "state=" + STATE_SCHEDULED, null);

				HashSet<Long> liveReminders = new HashSet<Long>();
				Cursor c = db.rawQuery("SELECT reminders._id, reminders.parent_id, reminders.date, reminders.relative,"
						+ " tasks.startDate, tasks.endDate FROM reminders, tasks"
						+ " WHERE reminders.parent_type=1 AND reminders.parent_id=tasks._id"
						+ " AND reminders.deleted=0 AND tasks.deleted=0 AND tasks.completed=0", null);
				if (c != null) {
					while (c.moveToNext()) {
						long reminderId = c.getLong(0);
						long taskId = c.getLong(1);
						long alarmTime = c.getLong(2);
						if (alarmTime == 0) {
							long taskTime = c.getLong(5) != 0 ? c.getLong(5) : c.getLong(4);
							if (taskTime == 0) continue;
							alarmTime = taskTime - c.getLong(3) * 1000L;
						}
						liveReminders.add(reminderId);
						if (alarmTime < now - SCHEDULE_ALARM_SLACK) continue;
						if (alertExists(db, reminderId)) continue;
						ContentValues cv = new ContentValues();
						cv.put("task_id", taskId);
						cv.put("reminder_id", reminderId);
						cv.put("alarm_time", alarmTime);
						cv.put("creation_time", now);
						cv.put("state", STATE_SCHEDULED);
						db.insert("task_alerts", null, cv);
					}
					c.close();
				}

				c = db.query("task_alerts", new String[] { "_id", "reminder_id" }, "state=" + STATE_SCHEDULED,
						null, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						if (!liveReminders.contains(c.getLong(1))) {
							db.delete("task_alerts", "_id=?", new String[] { c.getString(0) });
						}
					}
					c.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			long nextAlarm = 0;
			Cursor c = db.rawQuery("SELECT MIN(alarm_time) FROM task_alerts WHERE state=" + STATE_SCHEDULED, null);
			if (c != null) {
				if (c.moveToFirst() && !c.isNull(0)) nextAlarm = c.getLong(0);
				c.close();
			}
			if (nextAlarm != 0) {
				PIContract.PITaskAlerts.scheduleAlarm(mContext,
						(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE), Math.max(nextAlarm, now));
			}
		} catch (Exception e) {
			Log.e("PIA3", "PIAlarmManager.scheduleNextAlarm()", e);
		} finally {
			releaseWakeLock();
		}
	}

	private static boolean alertExists(SQLiteDatabase db, long reminderId) {
		Cursor c = db.query("task_alerts", new String[] { "_id" }, "reminder_id=?",
				new String[] { String.valueOf(reminderId) }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
}

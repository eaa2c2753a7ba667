/*
 * Keeps one proximity alert registered per located task that has a location alarm, and turns each
 * alert's broadcast into a notification. registerReminders first removes the alerts whose location
 * ids it stored in its own preferences. It then queries open tasks with a location alarm and their
 * positioned locations, and adds one alert per location, saving the new ids. Each alert's
 * broadcast carries the location URI as data, plus the task id and alarm kind as extras. onReceive
 * checks the crossing direction against the alarm kind and looks up the task and place titles
 * before posting.
 */
package net.ixsaza.pi3.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Location reminders of tasks: a task with locAlarm 1 (when arriving) or 2 (when leaving) gets a
 * proximity alert for each of its locations with a position. The alert's broadcast comes back
 * here and posts a notification that opens AlertActivity for the task.
 */
public class LocationReceiver extends BroadcastReceiver {

	/**
	 * Task column locAlarm values; 0 means no location alarm, which the task query excludes.
	 */
	static final int LOC_ALARM_ARRIVING = 1;
	static final int LOC_ALARM_LEAVING = 2;

	/** Radius in meters of a location without one. */
	static final float DEFAULT_RADIUS = 100f;

	static final String NOTIFICATION_TAG = "location";

	/**
	 * The saved location ids let the next run remove alerts even after their tasks changed or were
	 * deleted.
	 */
	private static final String PREFS_NAME = "net.ixsaza.pi3.alerts.LocationReceiver";
	private static final String KEY_REGISTERED = "registered";

	/**
	 * Replaces the registered proximity alerts with those of the current open tasks that have a
	 * location alarm.
	 */
	public static void registerReminders(Context ctx) {
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			if (lm == null) return;
			SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// Forget the alerts set before
			for (String locId : sp.getStringSet(KEY_REGISTERED, new HashSet<String>())) {
				try {
					// Removal matches by PendingIntent equality, which compares the component,
					// data and request code but not extras, so zero extras still find the alert.
					lm.removeProximityAlert(getPendingIntent(ctx, Long.parseLong(locId), 0, 0));
				}
				catch (Exception e) {
					Log.e("PIA3", "LocationReceiver.removeProximityAlert", e);
				}
			}
			// Starts empty, so without the location permission the saved set is cleared after the
			// old alerts are removed.
			Set<String> registered = new HashSet<String>();

			if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.ACCESS_FINE_LOCATION" })) {
				HashMap<Long, Integer> tasks = new HashMap<Long, Integer>();
				Cursor c = ctx.getContentResolver().query(PIContract.PITasks.CONTENT_URI,
						new String[] { "_id", "locAlarm" }, "locAlarm!=0 AND completed=0", null, null);
				if (c != null) {
					while (c.moveToNext()) tasks.put(c.getLong(0), c.getInt(1));
					c.close();
				}

				if (tasks.size() > 0) {
					c = ctx.getContentResolver().query(PIContract.PILocations.CONTENT_URI,
							new String[] { "_id", "parent_id", "lat", "long", "radius" },
							"parent_type=1 AND (lat!=0 OR long!=0)", null, null);
					if (c != null) {
						while (c.moveToNext()) {
							// Skips locations whose parent is not one of the open tasks found
							// above.
							Integer locAlarm = tasks.get(c.getLong(1));
							if (locAlarm == null) continue;
							// A radius of 0 or below falls back to 100 meters.
							float radius = c.getFloat(4) > 0 ? c.getFloat(4) : DEFAULT_RADIUS;
							try {
								// An expiration of -1 keeps the alert until it is removed.
								lm.addProximityAlert(c.getDouble(2), c.getDouble(3), radius, -1,
										getPendingIntent(ctx, c.getLong(0), c.getLong(1), locAlarm));
								// Only alerts that were added are saved, so a failed add is never
								// removed later.
								registered.add(c.getString(0));
							}
							catch (Exception e) {
								Log.e("PIA3", "LocationReceiver.addProximityAlert", e);
							}
						}
						c.close();
					}
				}
			}
			sp.edit().putStringSet(KEY_REGISTERED, registered).apply();
		}
		catch (Exception e) {
			Log.e("PIA3", "LocationReceiver.registerReminders", e);
		}
	}

	/**
	 * The broadcast of one location's proximity alert; alerts are told apart by their data.
	 */
	private static PendingIntent getPendingIntent(Context ctx, long locationId, long taskId, int locAlarm) {
		Intent intent = new Intent(ctx, LocationReceiver.class);
		intent.setData(ContentUris.withAppendedId(PIContract.PILocations.CONTENT_URI, locationId));
		intent.putExtra("task_id", taskId);
		intent.putExtra("locAlarm", locAlarm);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// The location service adds the entering flag to the intent
		if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
		return PendingIntent.getBroadcast(ctx, 0, intent, flags);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only proximity broadcasts carry the entering extra and a location URI.
		if (intent.getData() == null || !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) return;
		boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		int locAlarm = intent.getIntExtra("locAlarm", 0);
		// Arriving (1) needs entering true, and leaving (2) needs entering false. For example,
		// locAlarm 2 with entering true gives false != true, so the method returns.
		if ((locAlarm == LOC_ALARM_ARRIVING) != entering || locAlarm == 0) return;

		long taskId = intent.getLongExtra("task_id", 0);
		long locationId = ContentUris.parseId(intent.getData());
		try {
			String title = null;
			Cursor c = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI,
					new String[] { "title" }, "_id=? AND completed=0", new String[] { String.valueOf(taskId) }, null);
			if (c != null) {
				if (c.moveToFirst()) title = c.getString(0);
				c.close();
			}
			// No notification is posted if the task was completed or deleted after its alert was
			// registered.
			if (title == null) return;

			String place = null;
			c = context.getContentResolver().query(PIContract.PILocations.CONTENT_URI, new String[] { "title" },
					"_id=?", new String[] { String.valueOf(locationId) }, null);
			if (c != null) {
				if (c.moveToFirst()) place = c.getString(0);
				c.close();
			}

			// AlertActivity receives a list holding this single task id.
			ArrayList<String> list = new ArrayList<String>();
			list.add(String.valueOf(taskId));
			Intent alert = new Intent(context, AlertActivity.class);
			alert.setData(PIContract.PITaskAlerts.CONTENT_URI);
			alert.putStringArrayListExtra("list", list);
			alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;

			String label = context.getString(locAlarm == LOC_ALARM_ARRIVING ? R.string.label_loc_alarm_arriving
					: R.string.label_loc_alarm_leaving);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.icon_location);
			builder.setContentTitle(title);
			builder.setContentText(place != null && place.length() > 0 ? label + ": " + place : label);
			builder.setTicker(title);
			builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
			builder.setAutoCancel(true);
			// All these intents share the same data, so the location id as request code keeps one
			// PendingIntent per location.
			builder.setContentIntent(PendingIntent.getActivity(context, (int) locationId, alert, flags));
			if (Build.VERSION.SDK_INT >= 26) {
				AlertService.setNotificationChannel(builder, AlertService.findNotificationChannelID(context));
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Tag plus location id means a repeat alert for the same location replaces its earlier
			// notification. The cast keeps only the low 32 bits of the id.
			nm.notify(NOTIFICATION_TAG, (int) locationId, builder.build());
		}
		catch (Exception e) {
			Log.e("PIA3", "LocationReceiver.onReceive", e);
		}
	}
}

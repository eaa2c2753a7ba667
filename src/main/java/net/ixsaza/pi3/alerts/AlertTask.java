package net.ixsaza.pi3.alerts;

import android.content.ContentValues;
import android.content.Context;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Alert helpers for tasks.
 */
public final class AlertTask {

	private AlertTask() {
	}

	/**
	 * Dismisses every alert of the task (state 2) and refreshes the alarm notification.
	 */
	public static void dismissAlerts(Context ctx, long taskId) {
		ContentValues values = new ContentValues();
		values.put("state", AlertService.STATE_DISMISSED);
		ctx.getContentResolver().update(PIContract.PITaskAlerts.CONTENT_URI, values, "task_id=?",
				new String[] { String.valueOf(taskId) });
		AlertService.updateAlertNotification(ctx);
	}
}

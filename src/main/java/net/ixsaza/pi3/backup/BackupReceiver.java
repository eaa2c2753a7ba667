/*
 * Reacts to broadcasts for automatic backup: after boot it re-schedules the backup alarm, and on
 * the auto-backup action it checks whether enough days have passed since the last automatic
 * backup. If so, it starts the backup, either as a JobScheduler job on API 21 and later or as a
 * plain thread on older releases. Both paths end in doBackup, which records today's Julian day as
 * the last backup day.
 */
package net.ixsaza.pi3.backup;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Handles auto backup.
 */
public class BackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (null == action)
			return;
		
		// re-schedule auto-backup task after restart
		if(action.equals("android.intent.action.BOOT_COMPLETED")) {
			Backup.reschedule(context);
			return;
		}
		
		if (!action.equals("net.ixsaza.informant.backup.ACTION_AUTO_BACKUP")) {
			return;
		}

		PI.log("Auto backup intent received");

    	// determine if we need to run auto-backup		
		Prefs prefs = Prefs.getInstance(context);		
        // Example: last backup on Julian day 100, today 107 and backupEvery 7 give 7 >= 7, so a
        // backup starts.
        int days = UtilsDate.getTodayJulianDay() - prefs.getInt("backupAutoLastJD");
        if(days >= prefs.getInt("backupEvery")) {
        	PI.log("Starting auto backup");
			startBackup(context);			
		} else {
			PI.log("Backup: not enough time passed");
		}
	}

	protected void startBackup(Context context) {
		// JobScheduler is only available since 5.0
		if(Build.VERSION.SDK_INT >= 21) {
			startBackup21(context);
		} else {
			startBackupOld(context);
		}		
	}

	@TargetApi(21)
	protected void startBackup21(Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		ComponentName componentName = new ComponentName(context, BackupJobService.class);
		// The job id is fixed, so each new schedule call replaces any pending job with the same id
		// instead of adding a second one.
		JobInfo.Builder builder = new JobInfo.Builder(33411, componentName);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		JobInfo ji = builder.build();

		jobScheduler.schedule(ji);		
	}

	protected void startBackupOld(Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doBackup(context);
			}
		}).start();		
	}

	protected static void doBackup(Context context) {
		Prefs prefs = Prefs.getInstance(context);

		if (Backup.doBackup(context, false)) {
			PI.log("Auto backup successful");
			prefs.setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay());
		} else {
			PI.log("Auto backup failed");
			// Both branches store today's day, so after a failed run the next attempt also waits
			// the full interval.
			prefs.setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay());
		}		
	}

	@TargetApi(21)
	public static class BackupJobService extends JobService {
		@Override
		public boolean onStartJob(JobParameters params) {
			BackupAsyncTask task = new BackupAsyncTask();
			task.Params = params;
			task.execute(this);
			// Returning true keeps the job running until the task calls jobFinished. Params must
			// be set before execute so that call can find the job.
			return true;
		}

		@Override
		public boolean onStopJob(JobParameters params) {
			return false;
		}
	}

	public static class BackupAsyncTask extends AsyncTask<Context, Void, Void> {
		public JobParameters Params = null;

		@Override
		protected Void doInBackground(Context... context) {
			doBackup(context[0]);
			((JobService) context[0]).jobFinished(Params, false);

			return null;
		}
	}


}

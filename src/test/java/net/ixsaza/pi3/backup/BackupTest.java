/*
 * Tests Backup and BackupReceiver against a temporary backup folder and, in one test, a local stub
 * Dropbox server. setUp points backupPath at the folder, clears the Dropbox token and deletes
 * every task, so each test starts with no cloud account and no tasks; tearDown stops the stub
 * server if one was started. The tests cover a manual backup with partial restores, pruning of
 * automatic backups by backupKeep, the daily alarm and the job that run automatic backups, the
 * scheduling and toolbar button in MainActivity, and an upload, list, restore and delete cycle in
 * the cloud.
 */
package net.ixsaza.pi3.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipFile;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.dropbox.DropboxServer;

@RunWith(PIRunner.class)
public class BackupTest {
	/**
	 * TemporaryFolder removes the backup folder after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private Context mCtx;
	private ContentResolver mCr;
	private Prefs mPrefs;
	private File mDir;
	private DropboxServer mServer;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mCr = mCtx.getContentResolver();
		mPrefs = Prefs.getInstance(mCtx);
		mDir = mTmp.newFolder("backups");
		mPrefs.setString("backupPath", mDir.getAbsolutePath());
		// Cleared so that the local tests run without a Dropbox account.
		mPrefs.setString("dropBoxAccessToken", "");
		mCr.delete(PIContract.PITasks.CONTENT_URI, null, null);
	}

	@After
	public void tearDown() {
		if (mServer != null)
			mServer.stop();
	}

	private void commitPrefs() {
		// Runs 500 ms of main-looper time, so work queued there by prefs changes has run before
		// the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void insertTask(String title) {
		Cursor c = mCr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "item_type=0", null, null);
		assertTrue(c.moveToFirst());
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", c.getLong(0));
		cv.put("title", title);
		c.close();
		mCr.insert(PIContract.PITasks.CONTENT_URI, cv);
	}

	private List<String> taskTitles() {
		// Sorted by title, so the comparisons below do not depend on insert order.
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "title" }, null, null, "title");
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext())
			titles.add(c.getString(0));
		c.close();
		return titles;
	}

	private void touch(String name) throws Exception {
		// createNewFile fails the test if the name already exists; the empty files matter only by
		// their names.
		assertTrue(new File(mDir, name).createNewFile());
	}

	@Test
	public void backupNowWritesZipAndRestoreBringsBackSettingsThenData() throws Exception {
		insertTask("Pay rent");
		mPrefs.setString("weatherLocationName", "Zürich");	// non-ASCII travels whole
		mPrefs.setInt("backupKeep", 3);
		commitPrefs();

		assertTrue(Backup.doBackup(mCtx, true));
		ArrayList<BackupInfoModel> list = Backup.getSortedList(mCtx);
		assertEquals(1, list.size());
		BackupInfoModel model = list.get(0);
		assertEquals(BackupInfoModel.TYPE_MANUAL, model.mType);
		// The name is backup_, a four-digit year, five dot-separated two-digit fields and _m for
		// manual, for example backup_2020.01.03.10.00.00_m.zip.
		assertTrue(model.mFile.getName().matches("backup_\\d{4}(\\.\\d{2}){5}_m\\.zip"));
		ZipFile zip = new ZipFile(model.mFile);
		// The archive must hold exactly two entries.
		assertEquals(2, zip.size());
		zip.close();

		mCr.delete(PIContract.PITasks.CONTENT_URI, null, null);
		insertTask("Later task");
		mPrefs.setString("weatherLocationName", "Oslo");
		mPrefs.setInt("backupKeep", 7);
		commitPrefs();

		// settings only: the data stays as it is now
		assertTrue(Backup.doRestore(mCtx, model, 1));
		assertEquals("Zürich", mPrefs.getString("weatherLocationName"));
		assertEquals(3, mPrefs.getInt("backupKeep"));
		assertEquals(mDir.getAbsolutePath(), mPrefs.getString("backupPath"));
		assertEquals(Arrays.asList("Later task"), taskTitles());

		// data only
		mPrefs.setString("weatherLocationName", "Oslo");
		assertTrue(Backup.doRestore(mCtx, model, 2));
		assertEquals(Arrays.asList("Pay rent"), taskTitles());
		assertEquals("Oslo", mPrefs.getString("weatherLocationName"));
	}

	@Test
	public void onlyBackupKeepAutomaticBackupsAreKept() throws Exception {
		// With backupKeep 2, the three older automatic files plus the new one must shrink to two,
		// and the manual file is not counted against the limit.
		mPrefs.setInt("backupKeep", 2);
		touch("backup_2020.01.01.10.00.00_a.zip");
		touch("backup_2020.01.02.10.00.00_a.zip");
		touch("backup_2020.01.03.10.00.00_a.zip");
		touch("backup_2019.06.01.10.00.00_m.zip");

		assertTrue(Backup.doBackup(mCtx, false));

		ArrayList<BackupInfoModel> list = Backup.getSortedList(mCtx);
		// Three files remain: the new automatic backup, the newest of the older automatic ones and
		// the manual one, newest first.
		assertEquals(3, list.size());
		assertEquals(BackupInfoModel.TYPE_AUTO, list.get(0).mType);	// the new one, newest first
		assertEquals("backup_2020.01.03.10.00.00_a.zip", list.get(1).mFile.getName());
		assertEquals("backup_2019.06.01.10.00.00_m.zip", list.get(2).mFile.getName());
	}

	@Test
	public void automaticBackupRunsOnItsSchedule() throws Exception {
		AlarmManager am = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager sam = shadowOf(am);
		mPrefs.setBoolean("backupEnabled", true);
		// 150 minutes after midnight is 02:30, the time checked on the alarm below.
		mPrefs.setInt("backupMinutes", 150);
		mPrefs.setInt("backupEvery", 3);
		// The last automatic run is set to yesterday, while backupEvery asks for three days.
		mPrefs.setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay() - 1);
		Backup.reschedule(mCtx);

		assertEquals(1, sam.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = sam.peekNextScheduledAlarm();
		// The alarm repeats daily, and the every-three-days rule is applied only when it fires.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

		// too early: a day since the last backup, three are asked for
		JobScheduler js = (JobScheduler) mCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(js.getAllPendingJobs().isEmpty());

		// Moving the last run three days back makes the next firing schedule the backup job.
		mPrefs.setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay() - 3);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, js.getAllPendingJobs().size());
		JobInfo job = js.getAllPendingJobs().get(0);
		assertEquals(33411, job.getId());

		BackupReceiver.BackupJobService service = Robolectric.setupService(BackupReceiver.BackupJobService.class);
		// onStartJob returns true while the work carries on elsewhere; the loop waits up to 200 ×
		// 50 ms, idling the looper each round, until the job reports finished.
		assertTrue(service.onStartJob(null));
		for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(service).getIsJobFinished());
		ArrayList<BackupInfoModel> list = Backup.getSortedList(mCtx);
		assertEquals(1, list.size());
		assertEquals(BackupInfoModel.TYPE_AUTO, list.get(0).mType);
		// The job records today's Julian day as the last automatic run.
		assertEquals(UtilsDate.getTodayJulianDay(), mPrefs.getInt("backupAutoLastJD"));

		// switched off: the alarm goes
		mPrefs.setBoolean("backupEnabled", false);
		Backup.reschedule(mCtx);
		assertTrue(sam.getScheduledAlarms().isEmpty());
	}

	@Test
	public void mainActivitySchedulesTheBackupAndItsToolbarButtonBacksUp() throws Exception {
		mPrefs.setBoolean("backupEnabled", true);
		mPrefs.setBoolean("backupOnToolbar", true);
		Intent intent = new Intent(mCtx, MainActivity.class).putExtra("startup", false);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		commitPrefs();
		AlarmManager am = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		// Creating MainActivity with backups enabled must leave exactly one alarm scheduled.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		// With backupOnToolbar set, mSyncButton starts a backup; the loop polls up to 200 × 25 ms
		// for its file.
		m.mSyncButton.performClick();
		for (int i = 0; i < 200 && Backup.getSortedList(mCtx).isEmpty(); i++) {
			Thread.sleep(25);
			commitPrefs();
		}
		assertEquals(1, Backup.getSortedList(mCtx).size());
	}

	@Test
	public void cloudBackupIsUploadedListedRestoredAndDeleted() throws Exception {
		mServer = DropboxServer.start();
		String token = mServer.addAccount();
		// The Dropbox client is pointed at the stub server through this default shared preference,
		// which commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString("dropboxServerUrl", mServer.getUrl()).commit();
		mPrefs.setString("dropBoxAccessToken", token);
		insertTask("Cloud task");
		commitPrefs();
		assertTrue(Backup.isDropBoxSetup(mCtx));

		assertTrue(Backup.doBackup(mCtx, true));
		assertEquals(1, mServer.getFileNames(token).size());
		// With a token set, the backup goes to the server and no local file is written.
		assertTrue(Backup.getSortedList(mCtx).isEmpty());	// nothing local

		DbxClientV2 client = Backup.getDropboxClient(mCtx);
		ArrayList<BackupInfoModel> list = Backup.getDropboxSortedList(client);
		assertEquals(1, list.size());
		BackupInfoModel model = list.get(0);
		assertNotNull(model.mDropboxFile);
		assertEquals(mServer.getFileNames(token).get(0), model.mDropboxFile.getName());

		mCr.delete(PIContract.PITasks.CONTENT_URI, null, null);
		// Mode 255 brings the task back from the cloud copy.
		assertTrue(Backup.doRestore(mCtx, model, 255));
		assertEquals(Arrays.asList("Cloud task"), taskTitles());

		ArrayList<Metadata> entries = new ArrayList<Metadata>();
		entries.add(model.mDropboxFile);
		Backup.deleteFiles(mCtx, entries);
		assertTrue(mServer.getFileNames(token).isEmpty());
		assertTrue(Backup.getDropboxSortedList(client).isEmpty());
		// Restoring from the deleted file's metadata returns false.
		assertFalse(Backup.doRestore(mCtx, model, 255));	// gone from the server
	}
}

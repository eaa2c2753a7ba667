package net.ixsaza.pi3.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Backup and restore of the data (PIProvider's database) and the settings (Prefs, through
 * BackupPrefs) as one zip file named by BackupInfoModel. Backups go to the folder in "backupPath",
 * or to the app folder in Dropbox when a Dropbox token is stored. Automatic backups run from an
 * alarm that BackupReceiver receives.
 */
public class Backup {
	private static final String ACTION_AUTO_BACKUP = "net.ixsaza.informant.backup.ACTION_AUTO_BACKUP";

	// restore masks (PageBackup): 1 settings, 2 data, 255 both
	private static final int RESTORE_SETTINGS = 0x01;
	private static final int RESTORE_DATA = 0x02;

	/** Setting (default shared preferences): Dropbox's base URL in place of the SDK's own hosts. */
	public static final String PREF_DROPBOX_SERVER_URL = "dropboxServerUrl";

	private static final String ENTRY_DATA = "data";		// zip entry of the database
	private static final String ENTRY_SETTINGS = "settings";	// zip entry of the encrypted settings

	private static final String URI_BACKUP = "content://net.ixsaza.informant.data/backup";
	private static final String URI_RESTORE = "content://net.ixsaza.informant.data/restore";

	private static final Comparator<BackupInfoModel> NEWEST_FIRST = new Comparator<BackupInfoModel>() {
		@Override
		public int compare(BackupInfoModel lhs, BackupInfoModel rhs) {
			return lhs.mDate < rhs.mDate ? 1 : (lhs.mDate > rhs.mDate ? -1 : 0);
		}
	};

	/**
	 * Sets the daily alarm at "backupMinutes" after midnight that starts the automatic backup
	 * (BackupReceiver decides from "backupEvery" whether one is due), or cancels it when automatic
	 * backup is off.
	 */
	public static void reschedule(Context context) {
		Prefs prefs = Prefs.getInstance(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null)
			return;

		Intent intent = new Intent(ACTION_AUTO_BACKUP);
		intent.setClass(context, BackupReceiver.class);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
		am.cancel(pi);

		if (!prefs.getBoolean("backupEnabled")) {
			PI.log("Backup: auto backup off");
			return;
		}

		int minutes = prefs.getInt("backupMinutes");
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, minutes / 60);
		at.set(Calendar.MINUTE, minutes % 60);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		if (at.getTimeInMillis() <= System.currentTimeMillis())
			at.add(Calendar.DAY_OF_MONTH, 1);

		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		PI.log("Backup: auto backup scheduled at " + at.getTime());
	}

	/**
	 * Writes a backup of the data and settings, to Dropbox when it is set up, else to the backup
	 * folder, then deletes the automatic backups beyond "backupKeep" there.
	 * @return true on success.
	 */
	public static boolean doBackup(Context context, boolean manual) {
		Prefs prefs = Prefs.getInstance(context);
		int type = manual ? BackupInfoModel.TYPE_MANUAL : BackupInfoModel.TYPE_AUTO;
		String name = BackupInfoModel.generateFileName(System.currentTimeMillis(), type);

		boolean dropbox = isDropBoxSetup(context);
		File dbFile = null;
		File prefsFile = null;
		File zipFile = null;
		boolean written = false;
		try {
			// the provider copies its database to a temp file and answers its path
			Cursor c = context.getContentResolver().query(
					Uri.parse(URI_BACKUP).buildUpon().appendQueryParameter("backup_prefix", "backup_data_").build(),
					null, null, null, null);
			if (c == null) {
				PI.log("Backup: database copy failed");
				return false;
			}
			try {
				if (c.moveToFirst())
					dbFile = new File(c.getString(0));
			} finally {
				c.close();
			}
			if (dbFile == null || !dbFile.exists()) {
				PI.log("Backup: database copy missing");
				return false;
			}

			prefsFile = BackupPrefs.exportSharedPrefsToTempFile(prefs.mPrefs, "backup_prefs_", prefs.doNotExportKeys());
			if (prefsFile == null) {
				PI.log("Backup: settings export failed");
				return false;
			}

			if (dropbox) {
				zipFile = File.createTempFile("backup_zip_", null);
			} else {
				File dir = new File(prefs.getString("backupPath"));
				if (!dir.exists())
					dir.mkdirs();
				zipFile = new File(dir, name);
			}

			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				addEntry(zos, ENTRY_DATA, dbFile);
				addEntry(zos, ENTRY_SETTINGS, prefsFile);
			} finally {
				zos.close();
			}

			if (dropbox) {
				DbxClientV2 client = getDropboxClient(context);
				InputStream is = new FileInputStream(zipFile);
				try {
					client.files().uploadBuilder("/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(is);
				} finally {
					is.close();
				}
				deleteOldBackups(context, getDropboxSortedList(client));
			} else {
				deleteOldBackups(context, getSortedList(context));
			}

			written = true;
			PI.log("Backup written: " + name);
			return true;
		} catch (Exception e) {
			Log.e("PIA3", "Backup failed", e);
			return false;
		} finally {
			if (dbFile != null)
				dbFile.delete();
			if (prefsFile != null)
				prefsFile.delete();
			// the temp zip of an upload, or a partial local zip
			if (zipFile != null && (dropbox || !written))
				zipFile.delete();
		}
	}

	/**
	 * Runs doBackup off the UI thread with a progress dialog, then shows a toast or an error.
	 */
	public static void doBackupAsync(final Activity activity, final boolean manual) {
		new AsyncTask<Void, Void, Boolean>() {
			ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				try {
					mDialog = new ProgressDialog(activity);
					mDialog.setMessage(activity.getText(R.string.label_progress_backup));
					mDialog.setIndeterminate(true);
					mDialog.setCancelable(false);
					mDialog.show();
				} catch (Exception e) {
					mDialog = null;
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return doBackup(activity, manual);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					if (mDialog != null)
						mDialog.dismiss();
					if (result != null && result) {
						Toast.makeText(activity, R.string.toast_backup_success, Toast.LENGTH_SHORT).show();
					} else {
						Utils.showOkDialog(activity, R.string.title_backup_error, R.string.message_backup_error);
					}
				} catch (Exception e) {
					Log.e("PIA3", "Error during backup post execute", e);
				}
			}
		}.execute();
	}

	/**
	 * Restores from the backup the settings (mask 1), the data (mask 2) or both (255).
	 * @return true on success.
	 */
	public static boolean doRestore(Context context, BackupInfoModel model, int mask) {
		File source = null;
		boolean downloaded = false;
		File dbFile = null;
		File prefsFile = null;
		try {
			if (model.mFile != null) {
				source = model.mFile;
			} else if (model.mDropboxFile != null) {
				source = File.createTempFile("restore_zip_", null);
				downloaded = true;
				OutputStream os = new FileOutputStream(source);
				try {
					getDropboxClient(context).files().download(model.mDropboxFile.getPathLower()).download(os);
				} finally {
					os.close();
				}
			} else {
				return false;
			}

			ZipInputStream zis = new ZipInputStream(new FileInputStream(source));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					if (ENTRY_DATA.equals(entry.getName()) && (mask & RESTORE_DATA) != 0) {
						dbFile = File.createTempFile("restore_data_", null);
						copy(zis, dbFile);
					} else if (ENTRY_SETTINGS.equals(entry.getName()) && (mask & RESTORE_SETTINGS) != 0) {
						prefsFile = File.createTempFile("restore_prefs_", null);
						copy(zis, prefsFile);
					}
				}
			} finally {
				zis.close();
			}

			if (((mask & RESTORE_DATA) != 0 && dbFile == null)
					|| ((mask & RESTORE_SETTINGS) != 0 && prefsFile == null)) {
				PI.log("Backup: restore file lacks a part");
				return false;
			}

			if (prefsFile != null) {
				Prefs prefs = Prefs.getInstance(context);
				if (!BackupPrefs.importSharedPrefsFromFile(prefs.mPrefs, prefsFile, true))
					return false;
				prefs.readData();
			}

			if (dbFile != null) {
				Cursor c = context.getContentResolver().query(
						Uri.parse(URI_RESTORE).buildUpon().appendQueryParameter("restore_file_name", dbFile.getAbsolutePath()).build(),
						null, null, null, null);
				if (c != null)
					c.close();
			}

			PI.log("Backup restored (" + mask + ")");
			return true;
		} catch (Exception e) {
			Log.e("PIA3", "Restore failed", e);
			return false;
		} finally {
			if (downloaded && source != null)
				source.delete();
			if (dbFile != null)
				dbFile.delete();
			if (prefsFile != null)
				prefsFile.delete();
		}
	}

	/** True when a Dropbox token is stored, so backups go to Dropbox. */
	public static boolean isDropBoxSetup(Context context) {
		return !TextUtils.isEmpty(Prefs.getInstance(context).getString("dropBoxAccessToken"));
	}

	/** The local backups in "backupPath", newest first. */
	public static ArrayList<BackupInfoModel> getSortedList(Context context) {
		ArrayList<BackupInfoModel> list = BackupInfoModel.buildList(
				Prefs.getInstance(context).getString("backupPath"), BackupInfoModel.TYPE_ALL);
		Collections.sort(list, NEWEST_FIRST);
		return list;
	}

	/** A Dropbox client with the stored token (on the hosts of the setting, if one is set). */
	public static DbxClientV2 getDropboxClient(Context context) {
		String token = Prefs.getInstance(context).getString("dropBoxAccessToken");
		String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DROPBOX_SERVER_URL, null);
		if (TextUtils.isEmpty(serverUrl)) {
			return new DbxClientV2(DbxRequestConfig.newBuilder("PIA3").build(), token);
		}

		try {
			String host = new URL(serverUrl).getHost();
			DbxRequestConfig config = DbxRequestConfig.newBuilder("PIA3")
					.withHttpRequestor(new ServerRequestor(host, serverUrl))
					.build();
			return new DbxClientV2(config, token, new DbxHost(host, host, host, host));
		} catch (IOException e) {
			Log.e("PIA3", "Bad Dropbox server URL " + serverUrl, e);
			return new DbxClientV2(DbxRequestConfig.newBuilder("PIA3").build(), token);
		}
	}

	/** The Dropbox backups, newest first. */
	public static ArrayList<BackupInfoModel> getDropboxSortedList(DbxClientV2 client) {
		ArrayList<BackupInfoModel> list = BackupInfoModel.buildDropboxList(client, BackupInfoModel.TYPE_ALL);
		Collections.sort(list, NEWEST_FIRST);
		return list;
	}

	/** Deletes the local backup files. */
	public static void deleteFiles(ArrayList<File> files) {
		for (File file : files) {
			if (!file.delete())
				PI.log("Backup: could not delete " + file);
		}
	}

	/** Deletes the Dropbox backup files. */
	public static void deleteFiles(Context context, ArrayList<Metadata> files) {
		if (files.isEmpty())
			return;
		DbxClientV2 client = getDropboxClient(context);
		for (Metadata file : files) {
			try {
				client.files().deleteV2(file.getPathLower());
			} catch (Exception e) {
				Log.w("PIA3", "Failed to delete Dropbox file " + file.getName(), e);
			}
		}
	}

	/** Deletes every backup, the local ones and, when set up, those in Dropbox. */
	public static void deleteAll(Context context) {
		ArrayList<File> files = new ArrayList<File>();
		for (BackupInfoModel model : getSortedList(context))
			files.add(model.mFile);
		deleteFiles(files);

		if (isDropBoxSetup(context)) {
			ArrayList<Metadata> entries = new ArrayList<Metadata>();
			for (BackupInfoModel model : getDropboxSortedList(getDropboxClient(context)))
				entries.add(model.mDropboxFile);
			deleteFiles(context, entries);
		}
	}

	/** Keeps the newest "backupKeep" automatic backups of the list (newest first). */
	private static void deleteOldBackups(Context context, ArrayList<BackupInfoModel> list) {
		int keep = Prefs.getInstance(context).getInt("backupKeep");
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<Metadata> entries = new ArrayList<Metadata>();
		int autos = 0;
		for (BackupInfoModel model : list) {
			if (model.mType != BackupInfoModel.TYPE_AUTO)
				continue;
			if (++autos <= keep)
				continue;
			if (model.mFile != null)
				files.add(model.mFile);
			else if (model.mDropboxFile != null)
				entries.add(model.mDropboxFile);
		}
		deleteFiles(files);
		deleteFiles(context, entries);
	}

	private static void addEntry(ZipOutputStream zos, String name, File file) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) > 0)
				zos.write(buffer, 0, len);
		} finally {
			is.close();
		}
		zos.closeEntry();
	}

	private static void copy(InputStream is, File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) > 0)
				os.write(buffer, 0, len);
		} finally {
			os.close();
		}
	}

	/**
	 * Sends the SDK's requests for the setting's host to the setting's base URL (scheme and port),
	 * since the SDK itself always speaks https to the default port.
	 */
	private static class ServerRequestor extends StandardHttpRequestor {
		private final String mPrefix;
		private final String mBaseUrl;

		ServerRequestor(String host, String baseUrl) {
			super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
			mPrefix = "https://" + host + "/";
			mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		}

		@Override
		protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
			if (url.startsWith(mPrefix))
				url = mBaseUrl + url.substring(mPrefix.length());
			return super.prepRequest(url, headers, streaming);
		}
	}
}

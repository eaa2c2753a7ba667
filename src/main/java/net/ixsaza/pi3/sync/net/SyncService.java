/*
 * Runs sync engines on worker threads, driven by the serviceCommand extra. Command 2 syncs one
 * account, 9 asks each cached engine to broadcast its status, and 10 resets the server through the
 * engines for type-1 accounts using the given credentials. Engines are cached per account id in
 * one map per account type and reused, so their syncing state lasts as long as the service. The
 * service also listens for error broadcasts and shows their text as long toasts on the main
 * thread.
 */
package net.ixsaza.pi3.sync.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.concurrent.ConcurrentHashMap;

import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.model.SyncAccount;

public class SyncService extends Service {

	/**
	 * Broadcast intent sent when a sync is finished.
	 */
	public static final String ACTION_REPORT_FINISH = "net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_FINISH";

	/**
	 * Broadcast intent sent when an error occurs and should be reported.
	 */
	public static final String ACTION_REPORT_ERROR = "net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_ERROR";

	/**
	 * Broadcast intent sent when an error occurs and should be reported through a toast.
	 */
	public static final String ACTION_SHOW_ERROR = "net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR";

	/**
	 * Broadcast intent sent to report sync progress.
	 */
	public static final String ACTION_REPORT_PROGRESS = "net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_PROGRESS";

	/**
	 * Broadcast intent sent when there's a notification of a pio expiration
	 */
	public static final String ACTION_PIO_EXPIRATION = "net.ixsaza.informant.sync.net.SyncService.ACTION_PIO_EXPIRATION";

	/**
	 * These maps are keyed by account id. They are concurrent because worker threads add engines
	 * while onStartCommand iterates them on the main thread.
	 */
	ConcurrentHashMap<Long, PIOSyncEngine> mPIOEngines;
	ConcurrentHashMap<Long, ToodledoSyncEngine> mToodledoEngines;
	ConcurrentHashMap<Long, GTaskSyncEngine> mGTaskEngines;
	ConcurrentHashMap<Long, GCalSyncEngine> mGCalEngines;
	ConcurrentHashMap<Long, ExTaskSyncEngine> mExTaskEngines;
	ConcurrentHashMap<Long, EvernoteSyncEngine> mEvernoteEngines;
	
	/**
	 * The handler is created when the service is constructed on the main thread, so the posted
	 * toasts run there.
	 */
	public Handler mHandler = new Handler();

	@Override
	public void onCreate() {

		mPIOEngines = new ConcurrentHashMap<Long, PIOSyncEngine>();
		mToodledoEngines = new ConcurrentHashMap<Long, ToodledoSyncEngine>();
		mGTaskEngines = new ConcurrentHashMap<Long, GTaskSyncEngine>();
		mGCalEngines = new ConcurrentHashMap<Long, GCalSyncEngine>();
		mExTaskEngines = new ConcurrentHashMap<Long, ExTaskSyncEngine>();
		mEvernoteEngines = new ConcurrentHashMap<Long, EvernoteSyncEngine>();

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context ctx, Intent intent) {
				String text = null;
				// A plain text extra takes precedence over a string resource. An intent with
				// neither shows nothing.
				if(intent.hasExtra("text")) {
					text = intent.getStringExtra("text");
				} else if(intent.hasExtra("stringResource")) {
					text = ctx.getString(intent.getIntExtra("stringResource", 0));
				}
				if(text != null) {
					final String fText = text;
					mHandler.post(new Runnable() {
						@Override public void run() {
							Toast.makeText(ctx, fText, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		};
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it. Older versions instead require senders to hold the named permission.
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, new IntentFilter(ACTION_SHOW_ERROR), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter(ACTION_SHOW_ERROR), "net.ixsaza.pi3.permission.SHOW_SYNC_ERROR", null);
	}

	/**
	 * Each call starts its own thread. A missing account ends the thread silently.
	 */
	private void syncAccount(final long accountId) {
		Thread t = new Thread() {
			public void run() {
				SyncAccount account = SyncPrefs.getInstance(SyncService.this).getAccount(accountId);
				if(account == null) return;
				// The pending flag is cleared and saved before the engine runs, so a trigger that
				// arrives during the sync flags the account again. Any type without a case below
				// still loses its flag and syncs nothing.
				account.mSyncPending = false;
				SyncPrefs.getInstance(SyncService.this).updateAccount(account);
				switch (account.mType) {
					case 1:
						PIOSyncEngine piosync;
						// The engine for this id is reused, so its syncing set and account carry
						// over between runs. It is created on the account's first sync.
						if(mPIOEngines.containsKey(accountId)) {
							piosync = mPIOEngines.get(accountId);
						} else {
							piosync = new PIOSyncEngine(SyncService.this);
							mPIOEngines.put(accountId, piosync);
						}
						piosync.syncAccount(account);
						break;
					case 7:
						ToodledoSyncEngine trsync;
						if(mToodledoEngines.containsKey(accountId)) {
							trsync = mToodledoEngines.get(accountId);
						} else {
							trsync = new ToodledoSyncEngine(SyncService.this);
							mToodledoEngines.put(accountId, trsync);
						}
						trsync.syncAccount(account);
						break;
					case 3:
						GTaskSyncEngine gtsync;
						if(mGTaskEngines.containsKey(accountId)) {
							gtsync = mGTaskEngines.get(accountId);
						} else {
							gtsync = new GTaskSyncEngine(SyncService.this);
							mGTaskEngines.put(accountId, gtsync);
						}
						gtsync.syncAccount(account);
						break;
					case 5:
						GCalSyncEngine gcsync;
						if(mGCalEngines.containsKey(accountId)) {
							gcsync = mGCalEngines.get(accountId);
						} else {
							gcsync = new GCalSyncEngine(SyncService.this);
							mGCalEngines.put(accountId, gcsync);
						}
						gcsync.syncAccount(account);
						break;
					case 4:
						ExTaskSyncEngine etsync;
						if(mExTaskEngines.containsKey(accountId)) {
							etsync = mExTaskEngines.get(accountId);
						} else {
							etsync = new ExTaskSyncEngine(SyncService.this);
							mExTaskEngines.put(accountId, etsync);
						}
						etsync.syncAccount(account);
						break;
					case 6:
						EvernoteSyncEngine ensync;
						if(mEvernoteEngines.containsKey(accountId)) {
							ensync = mEvernoteEngines.get(accountId);
						} else {
							ensync = new EvernoteSyncEngine(SyncService.this);
							mEvernoteEngines.put(accountId, ensync);
						}
						ensync.syncAccount(account);
						break;
				}
			}
		};
		// Runs just below normal priority, so sync work yields to the UI thread.
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // it's not a binding service
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The default return is a sticky start, so after a restart the system may deliver a null
		// intent, which is handled next.
		int ret = super.onStartCommand(intent, flags, startId);

		if(intent == null) return ret;

		// A missing command becomes 0, which matches no branch.
		int cmd = intent.getIntExtra("serviceCommand", 0);

		if(cmd == 2) {
			// A missing account id becomes 0 and is passed on as is.
			long accountId = intent.getLongExtra("accountId", 0);
			syncAccount(accountId);
		}

		else if(cmd == 9) {
			// Only engines that are already cached reply. A fresh service therefore sends no
			// status at all.
			for(PIOSyncEngine en : mPIOEngines.values()) {
				en.reportSyncStatus();
			}
			for(ToodledoSyncEngine en : mToodledoEngines.values()) {
				en.reportSyncStatus();
			}
			for(GTaskSyncEngine en : mGTaskEngines.values()) {
				en.reportSyncStatus();
			}
			for(GCalSyncEngine en : mGCalEngines.values()) {
				en.reportSyncStatus();
			}
			for(ExTaskSyncEngine en : mExTaskEngines.values()) {
				en.reportSyncStatus();
			}
			for(EvernoteSyncEngine en : mEvernoteEngines.values()) {
				en.reportSyncStatus();
			}
		}

		else if(cmd == 10) {
			// Engines are created for every type-1 account only when no PIO engine exists yet.
			// Otherwise only the cached ones are reset.
			Thread t = new Thread() {
				@Override
				public void run() {
					// a service started only for the reset has no engine yet
					if(mPIOEngines.isEmpty()) {
						for(SyncAccount a : SyncPrefs.getInstance(SyncService.this).getAccounts())
							if(a.mType == 1) mPIOEngines.put(a.mId, new PIOSyncEngine(SyncService.this));
					}
					for(PIOSyncEngine en : mPIOEngines.values()) {
						// Every engine receives the same credentials, which are read from the
						// intent on each pass.
						String user = intent.getStringExtra("userName");
						String pass = intent.getStringExtra("password");
						en.resetServer(user, pass);
					}
				}
			};
			t.start();
		}

		// The same super value is returned whatever the command.
		return ret;
	}

}

package net.ixsaza.pi3.shared;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.ixsaza.pi3.BuildConfig;
import net.ixsaza.pi3.Constants;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.importer.ImportEngine;
import net.ixsaza.pi3.importer.ImportService;
import net.ixsaza.pi3.mainview.BaseMainViewDemo;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * The parts of MainActivity that live outside it: the view history element, the notices shown at
 * start, the demo limits, the licence and beta checks, the import and sync status receivers and
 * the tag filtering of loaded models.
 */
public class MainActivityUtils {

	/** Items of one kind the basic version keeps (events, tasks, notes, contacts). */
	public static final int DEMO_ITEM_LIMIT = 50;
	/** Open tasks the basic version keeps. */
	public static final int BASIC_OPEN_TASKS_LIMIT = 20;
	/** A beta build runs this long after it was installed or updated. */
	public static final long BETA_PERIOD = 60L * 24 * 60 * 60 * 1000;
	/** The subscription expiry notice is shown this long before the end, at most once a day. */
	static final long EXPIRATION_NOTICE_PERIOD = 7L * 24 * 60 * 60 * 1000;
	static final long DAY = 24L * 60 * 60 * 1000;

	/** No licence key ships with the code, so no licence check can pass. */
	static final String LICENSE_PUBLIC_KEY = "";
	/** Salt of the obfuscator that keeps the licence answers. */
	static final byte[] LICENSE_SALT = new byte[] { 17, -52, 93, 4, -118, 60, 27, -7, 101, -33, 48, 12, -90, 75, 3,
			-64, 29, 88, -15, 42 };

	/** Sync accounts of type 2 use the old connection that no sync engine serves any more. */
	static final int OLD_ACCOUNT_TYPE = 2;

	static final String GCM_REGISTERED_VERSION = "gcmRegisteredVersion";
	/** No push sender id ships with the code, so no registration is made. */
	static final String GCM_SENDER_ID = "";

	/**
	 * One entry of the view history: the mode, the day count, the shown day (a Julian day) and the
	 * x-day slot of a view that was left.
	 */
	public static class ViewHistoryElement implements Parcelable {
		int mMode;
		int mNumDays;
		int mDay;
		int m7DayMode;

		public ViewHistoryElement(int mode, int numDays, int day, int sevenDayMode) {
			mMode = mode;
			mNumDays = numDays;
			mDay = day;
			m7DayMode = sevenDayMode;
		}

		public int getMode() {
			return mMode;
		}

		public int getNumDays() {
			return mNumDays;
		}

		public int getDay() {
			return mDay;
		}

		public int get7DayMode() {
			return m7DayMode;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mMode);
			dest.writeInt(mNumDays);
			dest.writeInt(mDay);
			dest.writeInt(m7DayMode);
		}

		public static final Parcelable.Creator<ViewHistoryElement> CREATOR = new Parcelable.Creator<ViewHistoryElement>() {
			@Override
			public ViewHistoryElement createFromParcel(Parcel in) {
				return new ViewHistoryElement(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			}

			@Override
			public ViewHistoryElement[] newArray(int size) {
				return new ViewHistoryElement[size];
			}
		};
	}

	// ---------------------------------------------------------------------------------------------
	// notices at start

	/**
	 * The first-launch notice. When data of the older version lies on the device, it offers to
	 * import it (ImportService with command 1; the progress reaches getImportStatusReceiver).
	 */
	public static Runnable getWelcomeMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.title_welcome);
				if (new File(ImportEngine.PI2_DB_PATHNAME).exists()) {
					builder.setMessage(activity.getString(R.string.message_welcome) + "\n\n"
							+ activity.getString(R.string.message_welcome_import));
					builder.setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startImport(activity);
						}
					});
					builder.setNegativeButton(R.string.button_later, null);
				} else {
					builder.setMessage(R.string.message_welcome);
					builder.setPositiveButton(R.string.button_ok, null);
				}
				builder.show();
			}
		};
	}

	/**
	 * Starts the import of the older version's database once the storage can be read.
	 */
	static void startImport(final BaseActivity activity) {
		activity.requestPermission(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ImportService.class);
				intent.putExtra("serviceCommand", 1);
				activity.startService(intent);
			}
		});
	}

	/**
	 * The notice for starts without a purchase or subscription. A licensed copy from the store
	 * counts as purchased: the licence is checked first, and the basic version notice (with buy and
	 * restore) is shown only when the licence does not allow the app.
	 */
	public static Runnable getDemoMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				if (!Constants.PLAY_LICENSING) {
					showDemoMessage(activity);
					return;
				}
				activity.mLicenseCheckerCallback = new LicenseCheckerCallback() {
					@Override
					public void allow(int reason) {
						Prefs prefs = Prefs.getInstance(activity);
						prefs.setBoolean(Prefs.APP_LICENSE_VERIFIED, true);
						prefs.setBoolean(Prefs.APP_PURCHASED, true);
					}

					@Override
					public void dontAllow(int reason) {
						showDemoMessageOnUi(activity);
					}

					@Override
					public void applicationError(int errorCode) {
						Log.i("PIA3", "Licence check error " + errorCode);
						showDemoMessageOnUi(activity);
					}
				};
				try {
					if (activity.mChecker != null)
						activity.mChecker.onDestroy();
					String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
					activity.mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
							new AESObfuscator(LICENSE_SALT, activity.getPackageName(), deviceId)), LICENSE_PUBLIC_KEY);
					activity.mChecker.checkAccess(activity.mLicenseCheckerCallback);
				} catch (Exception e) {
					// a checker that cannot be built allows nothing
					Log.i("PIA3", "Licence check not possible", e);
					activity.mChecker = null;
					showDemoMessage(activity);
				}
			}
		};
	}

	static void showDemoMessageOnUi(final MainActivity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDemoMessage(activity);
			}
		});
	}

	static void showDemoMessage(MainActivity activity) {
		if (activity.isFinishing())
			return;
		Prefs.getInstance(activity).showDemoWarning(activity, R.string.message_demo);
	}

	public static Runnable getWidgetMessageRunnable(final MainActivity activity) {
		return getMessageRunnable(activity, R.string.title_widget, R.string.message_widget);
	}

	public static Runnable getTriggerWidgetMessageRunnable(final MainActivity activity) {
		return getMessageRunnable(activity, R.string.title_trigger_widget, R.string.message_trigger_widget);
	}

	static Runnable getMessageRunnable(final MainActivity activity, final int titleId, final int msgId) {
		return new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing())
					Utils.showOkDialog(activity, titleId, msgId);
			}
		};
	}

	/**
	 * Asks whether the user wants news and tips; the support page of the settings is where the
	 * user reaches the vendor.
	 */
	public static Runnable getEmailSubscriptionMessageRunnable(final MainActivity activity) {
		return getSettingsMessageRunnable(activity, R.string.title_email_subscription,
				R.string.message_email_subscription, R.string.button_support, SettingsActivity.PAGE_SUPPORT);
	}

	/**
	 * Tells about sync accounts of the old type and offers the sync settings, where they are
	 * removed and added again.
	 */
	public static Runnable getOldAccountsMessageRunnable(final MainActivity activity) {
		return getSettingsMessageRunnable(activity, R.string.title_old_accounts,
				R.string.message_old_accounts, R.string.button_settings, SettingsActivity.PAGE_SYNC);
	}

	static Runnable getSettingsMessageRunnable(final MainActivity activity, final int titleId, final int msgId,
			final int buttonId, final int page) {
		return new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(titleId);
				builder.setMessage(msgId);
				builder.setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(activity, SettingsActivity.class);
						i.putExtra("page", page);
						// 100 lets MainActivity relaunch when the settings ask for it
						activity.startActivityForResult(i, 100);
					}
				});
				builder.setNegativeButton(R.string.button_later, null);
				builder.show();
			}
		};
	}

	/**
	 * True when a sync account of the old type exists.
	 */
	public static boolean hasOldAccounts(Context context) {
		for (SyncAccount account : SyncPrefs.getInstance(context).getAccounts()) {
			if (account.mType == OLD_ACCOUNT_TYPE)
				return true;
		}
		return false;
	}

	/**
	 * Registers the app for push messages with the platform's push service, once per app version.
	 * Without a sender id or without that service on the device nothing is registered, and the
	 * next start tries again.
	 */
	public static void registerGcm(MainActivity activity) {
		Prefs prefs = activity.getPrefs();
		if (GCM_SENDER_ID.length() == 0 || prefs.getInt(GCM_REGISTERED_VERSION) == BuildConfig.VERSION_CODE)
			return;
		try {
			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gms");
			intent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			intent.putExtra("sender", GCM_SENDER_ID);
			if (activity.startService(intent) != null)
				prefs.setInt(GCM_REGISTERED_VERSION, BuildConfig.VERSION_CODE);
		} catch (Exception e) {
			Log.i("PIA3", "Push registration not possible");
		}
	}

	/**
	 * A beta build stops BETA_PERIOD after it was installed or updated: it then shows a notice
	 * and closes.
	 */
	public static void checkBetaExpiration(final MainActivity activity) {
		if (!Constants.BETA)
			return;
		long installed;
		try {
			installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			installed = 0;
		}
		if (System.currentTimeMillis() < installed + BETA_PERIOD)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_beta_expired);
		builder.setMessage(R.string.message_beta_expired);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}

	// ---------------------------------------------------------------------------------------------
	// purchases and limits

	/**
	 * Buys (restoreOnly false) or restores (true) the item: the purchases known to the server are
	 * applied first, and only what is not owned yet goes to the store's purchase flow.
	 */
	public static Runnable getTriggerPurchasesOnServerRunnable(final BaseActivity activity, final String sku,
			final boolean restoreOnly) {
		return new Runnable() {
			@Override
			public void run() {
				Prefs.getInstance(activity).triggerPurchase(activity, activity.getInAppHelper(), sku, restoreOnly);
			}
		};
	}

	static boolean isPurchased(Context context) {
		Prefs prefs = Prefs.getInstance(context);
		return prefs.getBoolean(Prefs.APP_PURCHASED) || prefs.isSubscriptionValid();
	}

	/**
	 * False (after the basic version notice) when the basic version already keeps
	 * DEMO_ITEM_LIMIT items in the table of contentUri.
	 */
	public static boolean checkDemoLimit(Activity activity, Uri contentUri) {
		if (isPurchased(activity))
			return true;
		// contacts have no soft-deleted rows
		String selection = ContactsContract.AUTHORITY.equals(contentUri.getAuthority()) ? null : "deleted=0";
		if (countRows(activity, contentUri, selection, null) < DEMO_ITEM_LIMIT)
			return true;
		showLimitWarning(activity, R.string.label_items_demo);
		return false;
	}

	/**
	 * False (after the basic version notice) when the basic version already keeps
	 * BASIC_OPEN_TASKS_LIMIT open tasks.
	 */
	public static boolean checkBasicTasksLimit(Activity activity) {
		if (isPurchased(activity))
			return true;
		if (countRows(activity, PIContract.PITasks.CONTENT_URI, "deleted=0 AND completed=?", new String[] { "0" })
				< BASIC_OPEN_TASKS_LIMIT)
			return true;
		showLimitWarning(activity, R.string.label_open_tasks_demo);
		return false;
	}

	static int countRows(Context context, Uri uri, String selection, String[] args) {
		int count = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { "_id" }, selection, args, null);
			if (c != null)
				count = c.getCount();
		} catch (Exception e) {
			Log.e("PIA3", "countRows", e);
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}

	static void showLimitWarning(Activity activity, int msgId) {
		if (activity instanceof BaseActivity) {
			Prefs.getInstance(activity).showDemoWarning((BaseActivity) activity, msgId);
		} else {
			Utils.showOkDialog(activity, R.string.title_basic_version, String.format(activity.getString(msgId),
					Prefs.getInstance(activity).getString(Prefs.FULL_VERSION_PRICE)));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// status receivers

	/**
	 * Shows the progress and errors that ImportService reports; when the import has finished the
	 * views reload.
	 */
	public static BroadcastReceiver getImportStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int messageId = intent.getIntExtra("messageId", 0);
				if (messageId == 0)
					return;
				if (ImportService.ACTION_REPORT_ERROR.equals(intent.getAction())) {
					Utils.showOkDialog(activity, R.string.title_import, messageId);
				} else if (ImportService.ACTION_REPORT_PROGRESS.equals(intent.getAction())) {
					int index = intent.getIntExtra("index", -1);
					int total = intent.getIntExtra("total", -1);
					// -1 means the message has no count
					String text = total == -1 ? activity.getString(messageId)
							: activity.getString(messageId, index, total);
					if (activity.mContentView != null)
						PopupEngine.showToast(activity.mContentView, text, 1500);
					if (messageId == R.string.message_importing_finished)
						activity.dataChanged();
				}
			}
		};
	}

	/**
	 * Follows the accounts that SyncService reports as syncing (the sync button turns while any
	 * does), shows sync errors, and reacts on a new subscription expiry date.
	 */
	public static BroadcastReceiver getSyncStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			HashSet<Long> mSyncing = new HashSet<Long>();

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				long accountId = intent.getLongExtra("accountId", 0);
				if (SyncService.ACTION_REPORT_PROGRESS.equals(action)) {
					mSyncing.add(accountId);
				} else if (SyncService.ACTION_REPORT_FINISH.equals(action)) {
					mSyncing.remove(accountId);
				} else if (SyncService.ACTION_REPORT_ERROR.equals(action)) {
					int messageId = intent.getIntExtra("messageId", 0);
					if (messageId != 0)
						Utils.showOkDialog(activity, R.string.title_sync_error, messageId);
				} else if (SyncService.ACTION_PIO_EXPIRATION.equals(action)) {
					subscriptionChanged(activity, intent.getLongExtra("date", 0));
				}
				boolean syncing = mSyncing.size() != 0;
				if (syncing != activity.mSyncInProgress) {
					activity.mSyncInProgress = syncing;
					updateSyncStatus(activity);
				}
			}
		};
	}

	/**
	 * The subscription's end date has been read from the server (and stored by the sync). A demo
	 * view that the subscription now unlocks (or a full view it no longer allows) is rebuilt by a
	 * relaunch, and an end within EXPIRATION_NOTICE_PERIOD is told once a day.
	 */
	static void subscriptionChanged(MainActivity activity, long expiration) {
		Prefs prefs = activity.getPrefs();
		long now = System.currentTimeMillis();
		if (expiration > 0 && expiration - now < EXPIRATION_NOTICE_PERIOD && activity.mContentView != null
				&& now - prefs.getLong(Prefs.APP_LAST_EXPIRATION_MESSAGE) > DAY) {
			prefs.setLong(Prefs.APP_LAST_EXPIRATION_MESSAGE, now);
			long days = (expiration - now) / DAY;
			String text = expiration <= now ? activity.getString(R.string.label_expired)
					: days < 1 ? activity.getString(R.string.label_expires_in_1)
							: activity.getString(R.string.label_expires_in, (int) days);
			PopupEngine.showToast(activity.mContentView, text, 3000);
		}
		boolean demoView = activity.getMainView() instanceof BaseMainViewDemo;
		int mode = prefs.getInt("appViewMode");
		if ((mode == MainActivity.MODE_CONTACT || mode == MainActivity.MODE_NOTE)
				&& demoView == isPurchased(activity))
			activity.onThemeChanged();
	}

	/**
	 * Turns the sync button while a sync runs and stops it otherwise.
	 */
	public static void updateSyncStatus(MainActivity activity) {
		View button = activity.mSyncButton;
		if (button == null)
			return;
		if (activity.mSyncInProgress) {
			if (button.getAnimation() == null) {
				RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(1000);
				animation.setRepeatCount(Animation.INFINITE);
				animation.setInterpolator(new LinearInterpolator());
				button.startAnimation(animation);
			}
		} else if (button.getAnimation() != null) {
			button.getAnimation().cancel();
			button.setAnimation(null);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// tag filter

	/**
	 * Removes the model at index from list when its tags do not match the filter. OR keeps models
	 * with any of the tags, AND those with all of them, NOT those with none of them. When
	 * zeroMeansUntagged is set, tag 0 of the filter stands for "no tags": OR and AND let untagged
	 * models match it, NOT removes them.
	 */
	public static void filterByTags(ArrayList<BaseModel> list, int index, HashSet<Long> itemTags,
			ArrayList<Long> filter, int mode, boolean zeroMeansUntagged) {
		if (filter == null || filter.size() == 0)
			return;
		boolean untagged = itemTags == null || itemTags.size() == 0;
		boolean keep;
		switch (mode) {
		case MainActivity.TAG_FILTER_MODE_AND:
			keep = true;
			for (Long tag : filter) {
				boolean has = tag == 0 && zeroMeansUntagged ? untagged : !untagged && itemTags.contains(tag);
				if (!has) {
					keep = false;
					break;
				}
			}
			break;
		case MainActivity.TAG_FILTER_MODE_NOT:
			keep = true;
			for (Long tag : filter) {
				boolean has = tag == 0 && zeroMeansUntagged ? untagged : !untagged && itemTags.contains(tag);
				if (has) {
					keep = false;
					break;
				}
			}
			break;
		case MainActivity.TAG_FILTER_MODE_OR:
		default:
			keep = false;
			for (Long tag : filter) {
				boolean has = tag == 0 && zeroMeansUntagged ? untagged : !untagged && itemTags.contains(tag);
				if (has) {
					keep = true;
					break;
				}
			}
			break;
		}
		if (!keep)
			list.remove(index);
	}

	/**
	 * Removes the models whose tags (itemTags, keyed by model id) do not match the filter, tag 0
	 * standing for "no tags".
	 */
	public static void filterByTags(ArrayList<BaseModel> list, HashMap<Long, HashSet<Long>> itemTags,
			ArrayList<Long> filter, int mode) {
		if (filter == null || filter.size() == 0)
			return;
		for (int i = list.size() - 1; i >= 0; i--) {
			filterByTags(list, i, itemTags == null ? null : itemTags.get(list.get(i).mId), filter, mode, true);
		}
	}
}

package net.ixsaza.pi3.controls.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.inapp.IabHelper;
import net.ixsaza.pi3.shared.inapp.IabResult;
import net.ixsaza.pi3.shared.inapp.Inventory;

/**
 * Base of the app's activities: runtime permissions requested with callbacks, and the in-app
 * purchase helper (set up on create, fed with activity results, released on destroy).
 */
public class BaseActivity extends Activity {

	/** Request codes of permission requests count up from here (lower 8 bits are enough). */
	static final int PERMISSION_REQUEST_BASE = 0x70;

	/**
	 * The callbacks of one permission request; they run once the user has answered.
	 */
	static class PermissionCallback {
		String[] mPermissions;
		Runnable mOnGranted;
		Runnable mOnDenied;

		PermissionCallback(String[] permissions, Runnable onGranted, Runnable onDenied) {
			mPermissions = permissions;
			mOnGranted = onGranted;
			mOnDenied = onDenied;
		}
	}

	SparseArray<ArrayList<PermissionCallback>> mPermissionRequests = new SparseArray<ArrayList<PermissionCallback>>();
	int mNextPermissionRequest = 0;

	// Delayed requests are collected and asked together once the current work has finished.
	ArrayList<PermissionCallback> mDelayedRequests = new ArrayList<PermissionCallback>();
	HashSet<String> mDelayedAsked = new HashSet<String>();
	Handler mPermissionHandler = new Handler();
	boolean mDelayedPosted = false;

	IabHelper mInAppHelper;

	/**
	 * True when every one of the permissions is granted.
	 */
	public static boolean hasPermission(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	public boolean hasPermission(String[] permissions) {
		return hasPermission(this, permissions);
	}

	public boolean hasPermission(String permission) {
		return hasPermission(this, new String[] { permission });
	}

	public boolean hasPermissionForSDCard() {
		return hasPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE });
	}

	public void requestPermission(String permission, Runnable onGranted) {
		requestPermission(new String[] { permission }, onGranted, null);
	}

	public void requestPermission(String[] permissions, Runnable onGranted) {
		requestPermission(permissions, onGranted, null);
	}

	/**
	 * Asks for the permissions not yet granted. onGranted runs when all of them are granted (at
	 * once when they already are), onDenied when any is refused. Either may be null.
	 */
	public void requestPermission(String[] permissions, Runnable onGranted, Runnable onDenied) {
		ArrayList<PermissionCallback> callbacks = new ArrayList<PermissionCallback>();
		callbacks.add(new PermissionCallback(permissions, onGranted, onDenied));
		askPermissions(missingPermissions(permissions), callbacks);
	}

	/**
	 * Like requestPermission, but the request is made after the current work (e.g. onResume) has
	 * finished, together with the other delayed requests, and a permission is asked this way at
	 * most once in the activity's life, so a refusal does not bring the question back on every
	 * resume.
	 */
	public void delayedRequestPermission(String[] permissions, Runnable onGranted, Runnable onDenied) {
		mDelayedRequests.add(new PermissionCallback(permissions, onGranted, onDenied));
		if (mDelayedPosted)
			return;
		mDelayedPosted = true;
		mPermissionHandler.post(new Runnable() {
			@Override
			public void run() {
				mDelayedPosted = false;
				ArrayList<PermissionCallback> callbacks = new ArrayList<PermissionCallback>(mDelayedRequests);
				mDelayedRequests.clear();
				ArrayList<String> toAsk = new ArrayList<String>();
				for (PermissionCallback callback : callbacks) {
					for (String permission : missingPermissions(callback.mPermissions)) {
						if (!mDelayedAsked.contains(permission) && !toAsk.contains(permission))
							toAsk.add(permission);
					}
				}
				mDelayedAsked.addAll(toAsk);
				askPermissions(toAsk, callbacks);
			}
		});
	}

	ArrayList<String> missingPermissions(String[] permissions) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (!hasPermission(permission))
				missing.add(permission);
		}
		return missing;
	}

	/**
	 * Asks the system for the permissions; with nothing to ask (or before runtime permissions
	 * existed) the callbacks run at once.
	 */
	void askPermissions(ArrayList<String> permissions, ArrayList<PermissionCallback> callbacks) {
		if (permissions.isEmpty() || Build.VERSION.SDK_INT < 23) {
			runCallbacks(callbacks);
			return;
		}
		int requestCode = PERMISSION_REQUEST_BASE + (mNextPermissionRequest++ % 0x80);
		mPermissionRequests.put(requestCode, callbacks);
		requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
	}

	void runCallbacks(ArrayList<PermissionCallback> callbacks) {
		for (PermissionCallback callback : callbacks) {
			Runnable r = hasPermission(callback.mPermissions) ? callback.mOnGranted : callback.mOnDenied;
			if (r != null)
				r.run();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ArrayList<PermissionCallback> callbacks = mPermissionRequests.get(requestCode);
		if (callbacks == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		mPermissionRequests.remove(requestCode);
		// Each callback checks its own permissions, so batched requests get their own answers.
		runCallbacks(callbacks);
	}

	/**
	 * The in-app purchase helper, or null when it could not be created.
	 */
	public IabHelper getInAppHelper() {
		return mInAppHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No licence key ships with the code, so the helper cannot verify a purchase and none
		// passes; the owned items it reports still update the prefs through processInventory.
		try {
			mInAppHelper = new IabHelper(this, null);
			mInAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess() || mInAppHelper == null)
						return;
					mInAppHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isSuccess() && mInAppHelper != null)
								Prefs.getInstance(BaseActivity.this).processInventory(mInAppHelper, inventory);
						}
					});
				}
			});
		} catch (Exception e) {
			Log.i("PIA3", "Problem initializing in-app purchase");
			mInAppHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase flow's result goes to the helper; every other result to the activity.
		if (mInAppHelper != null && mInAppHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (mInAppHelper != null) {
			try {
				mInAppHelper.dispose();
			} catch (Exception e) {
			}
			mInAppHelper = null;
		}
		super.onDestroy();
	}
}

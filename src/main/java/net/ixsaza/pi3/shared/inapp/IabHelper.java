/*
 * Wraps one connection to the store's billing service. startSetup binds and sets mSetupDone only
 * when isBillingSupported answers OK, and queryInventoryAsync, launchPurchaseFlow and consumeAsync
 * fail with IABHELPER_NOT_SET_UP until then. Inventory queries and consumes run on their own
 * threads against a snapshot of mService, then post their result through mHandler, where mDisposed
 * is checked so nothing reaches a listener after dispose. A purchase keeps its listener and
 * request code in fields from launchPurchaseFlow until handleActivityResult, so the activity's
 * results must be passed to that method.
 */
package net.ixsaza.pi3.shared.inapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.app.PendingIntent;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, lists the owned items,
 * starts the store's purchase screen and reads its answer, and consumes consumable items.
 * Listeners are called on the main thread.
 *
 * The second constructor argument is the app's licence key for the store's signatures; the app
 * passes none, and the purchase data is taken as the billing service hands it back.
 */
public class IabHelper {
	/**
	 * Service codes the helper tests for. Any other service code is passed on unchanged inside an
	 * IabResult.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures, apart from the service's response codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_NOT_SET_UP = -1008;

	/**
	 * Every service call sends this version and the in-app item type.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Bundle keys of the service's requests and answers. They must match the names the service
	 * uses, so they are not the helper's to rename.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context is kept so the binding outlives no activity. mHandler posts to the
	 * main looper, which is how background results reach listeners.
	 */
	Context mContext;
	Handler mHandler;
	/**
	 * Set on connection and cleared on disconnection or dispose. Worker threads read it once into
	 * a local, so a later clear does not change a call already running.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mDisposed is never reset, so a disposed helper ignores a later connection and never becomes
	 * set up again.
	 */
	boolean mSetupDone = false;
	boolean mDisposed = false;

	// the purchase screen whose answer is awaited
	int mRequestCode;
	/**
	 * Non-null only while a purchase screen is awaited.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Binds to the billing service and checks that it sells in-app items to this package.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection callbacks run on the main thread, so the setup listener is called there
		// too.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped without calling the listener.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Only code 0 completes setup. Any other code is handed to the listener with
					// mSetupDone left false.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						mSetupDone = true;
						result = new IabResult(response, "Setup successful.");
					} else {
						result = new IabResult(response, "In-app billing not supported.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				if (listener != null)
					listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnection, later calls fail with IABHELPER_NOT_SET_UP until the
				// system reconnects and onServiceConnected runs again.
				mService = null;
				mSetupDone = false;
			}
		};

		// The explicit package keeps the intent from resolving to another app. Android 5 and later
		// also refuse implicit intents for bindService.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			// A SecurityException counts as not bound.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		// On failure the listener is called synchronously from startSetup with code 3. Otherwise
		// it waits for onServiceConnected.
		if (!bound) {
			mServiceConn = null;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the service; no listener is called after this.
	 */
	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
		if (mServiceConn != null) {
			// Unbind failures are swallowed so the fields below are always cleared.
			try {
				mContext.unbindService(mServiceConn);
			} catch (Exception e) {
			}
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Lists the owned items (and the listings of their products) in the background.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Inventory inventory = null;
				// Snapshot of the service: a dispose on the main thread during the query does not
				// null it mid-call.
				final IInAppBillingService service = mService;
				if (!mSetupDone || service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
				} else {
					try {
						inventory = queryInventory(service);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					} catch (IabException e) {
						// Carries the service's own error code, or IABHELPER_BAD_RESPONSE for an
						// answer without data.
						result = e.mResult;
					}
				}
				final IabResult fResult = result;
				final Inventory fInventory = inventory;
				// inventory stays null unless the query succeeded.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked at delivery time, so a dispose after the query started still
						// silences the listener.
						if (!mDisposed && listener != null)
							listener.onQueryInventoryFinished(fResult, fInventory);
					}
				});
			}
		}, "IabHelper-query").start();
	}

	Inventory queryInventory(IInAppBillingService service) throws RemoteException, IabException {
		Inventory inventory = new Inventory();
		String packageName = mContext.getPackageName();
		String continueToken = null;
		// Pages through the owned items. The first call passes a null token, and the loop repeats
		// while an answer carries a non-empty continuation token.
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(new IabResult(response, "Error getting the owned items."));
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (data == null)
				throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Owned items without data."));
			for (int i = 0; i < data.size(); i++) {
				// A missing signature becomes "", so the purchase is still listed.
				String signature = signatures != null && i < signatures.size() ? signatures.get(i) : "";
				try {
					// Purchases are keyed by product id, so a later entry for the same id replaces
					// an earlier one. Malformed JSON is logged and skipped instead of failing the
					// whole query.
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signature));
				} catch (Exception e) {
					Log.w("PIA3", "Bad purchase data: " + data.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);

		// One getSkuDetails call covers all owned ids. A failed or empty details answer is not an
		// error: the inventory is returned with purchases but without listings.
		ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
		if (!skus.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
			Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
			ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (getResponseCode(details) == BILLING_RESPONSE_RESULT_OK && list != null) {
				for (String json : list) {
					try {
						inventory.addSkuDetails(new SkuDetails(json));
					} catch (Exception e) {
						Log.w("PIA3", "Bad product data: " + json);
					}
				}
			}
		}
		return inventory;
	}

	/**
	 * Opens the store's purchase screen for the item; its answer comes back through
	 * handleActivityResult with the given request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Runs on the caller's thread, so the getBuyIntent call blocks it, and results here are
		// delivered synchronously.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			purchaseFinished(listener, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				purchaseFinished(listener, new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts so its answer can be matched. A second launch before
			// that answer replaces the first listener, which then never hears back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a later, unrelated activity result is not taken for this purchase.
			mPurchaseListener = null;
			purchaseFinished(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			purchaseFinished(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes the store screen's answer to a purchase started here; returns false for any other
	 * activity result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any unmatched result returns false, leaving it to the caller.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so one answer is delivered once even if the listener
		// starts a new purchase.
		mPurchaseListener = null;

		if (data == null) {
			purchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// Missing extras give a missing code, which counts as OK.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Example: RESULT_OK with code 0 and data gives a parsed purchase. RESULT_OK with any
		// other code N reports N. RESULT_CANCELED reports -1005 regardless of the code.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null) {
				purchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase data missing."), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (Exception e) {
				purchaseFinished(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			purchaseFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			purchaseFinished(listener, new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			purchaseFinished(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			purchaseFinished(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Uses up a consumable item in the background, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				IInAppBillingService service = mService;
				// Read on the worker thread. purchase must not be null.
				String token = purchase.getToken();
				if (!mSetupDone || service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
				} else if (token == null || token.length() == 0) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase without token: " + purchase.getSku());
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null)
							listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * Calls the listener directly on the current thread, unlike the posted results of the async
	 * methods. Only failures are logged.
	 */
	void purchaseFinished(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		if (result.isFailure())
			Log.i("PIA3", "In-app purchase: " + result);
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
	}

	/**
	 * The response code of a service answer; it may come as an Integer or a Long, and a missing
	 * one means OK.
	 */
	static int getResponseCode(Bundle b) {
		// Example: an Integer 6 gives 6, a Long 0L gives 0, a String value gives -1002, and a null
		// bundle or absent key gives 0.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Lets queryInventory abort from inside its loop while keeping the IabResult, which
	 * queryInventoryAsync hands to the listener unchanged.
	 */
	static class IabException extends Exception {
		IabResult mResult;

		IabException(IabResult result) {
			super(result.toString());
			mResult = result;
		}
	}
}

// Stand-in: a plain stand-in for the Play store's billing service (no store app can be had here).
// It answers unpaid: nothing is owned, product listings are not available, and the purchase
// screen it opens never completes. Only a test's own call, setPaidForTest(true), makes it answer
// paid: then the purchase screen hands back a completed purchase (finishPurchaseScreenForTest) and
// the item counts as owned until it is consumed. Purchases carry no store signature.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static BillingServiceStandIn sInstance;

	private boolean mPaid = false;
	// sku -> purchase data of the items bought (only ever in paid mode)
	private final LinkedHashMap<String, String> mOwned = new LinkedHashMap<String, String>();
	// the purchase the open purchase screen would complete
	private String mPendingPurchase;

	static synchronized BillingServiceStandIn getInstance() {
		if (sInstance == null)
			sInstance = new BillingServiceStandIn();
		return sInstance;
	}

	/**
	 * Test hook: paid makes the purchase screen complete purchases. Either way the store starts
	 * over with nothing owned.
	 */
	public static synchronized void setPaidForTest(boolean paid) {
		BillingServiceStandIn store = getInstance();
		store.mPaid = paid;
		store.mOwned.clear();
		store.mPendingPurchase = null;
	}

	/**
	 * Test hook: the answer the open purchase screen hands back to the app (for
	 * Activity.RESULT_OK), or null when it does not complete (unpaid, or no screen open).
	 */
	public static synchronized Intent finishPurchaseScreenForTest() {
		BillingServiceStandIn store = getInstance();
		if (!store.mPaid || store.mPendingPurchase == null)
			return null;
		String data = store.mPendingPurchase;
		store.mPendingPurchase = null;
		try {
			store.mOwned.put(new JSONObject(data).getString("productId"), data);
		} catch (JSONException e) {
			return null;
		}
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		return result;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// no store listings here
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		if (mOwned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return b;
		}
		Context context = ActivityThread.currentApplication();
		if (context == null) {
			b.putInt("RESPONSE_CODE", RESULT_ERROR);
			return b;
		}
		String token = UUID.randomUUID().toString();
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "standin." + token);
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
			purchase.put("purchaseToken", token);
			mPendingPurchase = purchase.toString();
		} catch (JSONException e) {
			b.putInt("RESPONSE_CODE", RESULT_ERROR);
			return b;
		}
		// the store's purchase screen (there is none to open here)
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.setPackage("com.android.vending");
		screen.putExtra("sku", sku);
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : mOwned.keySet()) {
			skus.add(sku);
			data.add(mOwned.get(sku));
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String sku : mOwned.keySet()) {
			try {
				if (new JSONObject(mOwned.get(sku)).getString("purchaseToken").equals(purchaseToken)) {
					mOwned.remove(sku);
					return RESULT_OK;
				}
			} catch (JSONException e) {
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}

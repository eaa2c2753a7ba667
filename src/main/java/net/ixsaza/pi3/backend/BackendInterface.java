package net.ixsaza.pi3.backend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * The app's purchase backend: it knows what the user's accounts have bought (also outside the
 * store) and redeems coupons. Its base URL is the setting "backendUrl" (default shared
 * preferences); without one there is no backend to ask, and nothing is found owned.
 *
 * Requests: GET {base}/purchases and POST {base}/coupon (form), each with "app" (package name)
 * and one "account" per Google account of the device, the coupon request also with "coupon".
 * Both answer a JSON object {"purchases": [sku, ...]}.
 */
public class BackendInterface {
	public static final String PREF_BACKEND_URL = "backendUrl";

	/**
	 * Receives the set of product ids (skus) the backend found bought, on the main thread.
	 */
	public interface PurchaseResultReceiver {
		void purchaseResult(Set<String> purchaseSet);
	}

	/**
	 * Asks the backend what the user has bought; the receiver gets an empty set when nothing is
	 * found or the backend can't be reached.
	 */
	public static void checkPurchases(final Activity activity, final PurchaseResultReceiver receiver) {
		final Context ctx = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String base = getBaseUrl(ctx);
				PIJSONObject answer = null;
				if (base != null)
					answer = UtilsNet.getJSON(ctx, base + "/purchases", getParams(ctx));
				final Set<String> purchases = parsePurchases(answer);
				handler.post(new Runnable() {
					@Override
					public void run() {
						receiver.purchaseResult(purchases);
					}
				});
			}
		}, "BackendInterface-purchases").start();
	}

	/**
	 * Redeems a coupon; what it grants is applied to the purchase flags like a restored purchase.
	 */
	public static void checkCoupon(final Activity activity, final String coupon) {
		final Context ctx = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String base = getBaseUrl(ctx);
				PIJSONObject answer = null;
				if (base != null) {
					ArrayList<BasicNameValuePair> params = getParams(ctx);
					params.add(new BasicNameValuePair("coupon", coupon));
					answer = UtilsNet.getJSON(base + "/coupon", URLEncodedUtils.format(params, "UTF-8"), "POST", null);
				}
				final Set<String> purchases = parsePurchases(answer);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (purchases.isEmpty()) {
							Toast.makeText(activity, R.string.toast_coupon_invalid, Toast.LENGTH_LONG).show();
							return;
						}
						Prefs.getInstance(activity).parseCheck(activity, purchases);
						Toast.makeText(activity, R.string.toast_coupon_redeemed, Toast.LENGTH_LONG).show();
						activity.sendBroadcast(new Intent(Prefs.ACTION_SOMETHING_PURCHASED));
					}
				});
			}
		}, "BackendInterface-coupon").start();
	}

	static String getBaseUrl(Context ctx) {
		String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_BACKEND_URL, null);
		if (TextUtils.isEmpty(url))
			return null;
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	static ArrayList<BasicNameValuePair> getParams(Context ctx) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("app", ctx.getPackageName()));
		try {
			for (Account account : AccountManager.get(ctx).getAccountsByType("com.google"))
				params.add(new BasicNameValuePair("account", account.name));
		} catch (Exception e) {
			Log.e("PIA3", "BackendInterface accounts", e);
		}
		return params;
	}

	static Set<String> parsePurchases(PIJSONObject answer) {
		Set<String> purchases = new HashSet<String>();
		if (answer == null || !answer.has("purchases"))
			return purchases;
		try {
			PIJSONArray list = answer.getJSONArray("purchases");
			for (int i = 0; i < list.length(); i++)
				purchases.add(list.getString(i));
		} catch (Exception e) {
			Log.e("PIA3", "BackendInterface answer", e);
		}
		return purchases;
	}
}

package net.ixsaza.pi3.shared.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one product, as JSON from the billing service's getSkuDetails.
 */
public class SkuDetails {
	String mSku;
	String mPrice;

	SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}

package net.ixsaza.pi3.shared.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON data (product id, purchase token,
 * ...) and the signature that came with it.
 */
public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	String getToken() {
		return mToken;
	}

	String getItemType() {
		return mItemType;
	}
}

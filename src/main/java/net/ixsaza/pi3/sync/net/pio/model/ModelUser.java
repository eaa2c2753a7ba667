package net.ixsaza.pi3.sync.net.pio.model;

import android.util.Log;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

/**
 * The signed-in server user: its uid, which the data calls name, and the end of its
 * subscription.
 */
public class ModelUser {
	public static final String JSON_UID = "uid";
	public static final String JSON_EXPIRATION_DATE = "expirationDate";

	String mUid;
	long mExpirationDate;

	public ModelUser(PIJSONObject json) {
		try {
			if (json.has(JSON_UID))
				mUid = json.getString(JSON_UID);
			if (json.has(JSON_EXPIRATION_DATE))
				mExpirationDate = PIOUtils.stringToDate(json.getString(JSON_EXPIRATION_DATE));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	public String getUID() {
		return mUid;
	}

	public long getExpirationDate() {
		return mExpirationDate;
	}

	public void setExpirationDate(long date) {
		mExpirationDate = date;
	}
}

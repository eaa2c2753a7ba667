package net.ixsaza.pi3.sync.net.pio.model;

import android.util.Log;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

/**
 * A server session as the start-session and end-session replies describe it: its id, sent with
 * every data call, and the server's last modification time of the user's data.
 */
public class ModelSession {
	public static final String JSON_SESSION_ID = "sessionId";
	public static final String JSON_LAST_MOD_DATE = "lastModDate";

	String mSessionId;
	long mLastModDate;

	public ModelSession(PIJSONObject json) {
		try {
			if (json.has(JSON_SESSION_ID))
				mSessionId = json.getString(JSON_SESSION_ID);
			if (json.has(JSON_LAST_MOD_DATE))
				mLastModDate = PIOUtils.stringToDate(json.getString(JSON_LAST_MOD_DATE));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	public String getSessionId() {
		return mSessionId;
	}

	public long getLastModDate() {
		return mLastModDate;
	}
}

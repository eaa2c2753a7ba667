/*
 * Converts between server JSON, local provider rows and server field formats for the sync models.
 * Each model keeps its local row id, server uid and last-update time. It reads uid and lastUpdated
 * from JSON but writes back only uid. Static helpers turn colors, time zones and sensitivity codes
 * into device or server form and back. syncRowUpdater builds the provider operations that write a
 * sync result back to a local row, addressed by its local id.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

public abstract class BasePIOModel {
	public static final String JSON_UID = "uid";
    public static final String JSON_LAST_UPDATED = "lastUpdated";

    /**
     * Server sensitivity codes; the converters below map them to device codes 0 to 3.
     */
    public static final int SENSITIVITY_PIO_NORMAL = 0;
    public static final int SENSITIVITY_PIO_PERSONAL = 1;
    public static final int SENSITIVITY_PIO_PRIVATE = 2;
    public static final int SENSITIVITY_PIO_CONFIDENTIAL = 3;

	public abstract String getLogName();
    public abstract String getLogType();

	public String getUid() {
		return mUid;
	}
	
	public void setUid(String uid) {
		mUid = uid;
	}
	
	/**
	 * True for both a null and an empty uid, so a row never sent to the server counts as new.
	 */
	public boolean isNew() {
		return TextUtils.isEmpty(mUid);
	}

    public long getLastUpdated() {
        return mLastUpdated;
    }

    /**
     * Local provider row id; the update operations append it to the table URI to address the row.
     */
    long mLocalId;
    String mUid;
    long mLastUpdated;

    public BasePIOModel() {
    }

    /**
     * A missing key leaves its field at the default. The first failure is logged and skips every
     * later field, so uid may be set while mLastUpdated stays 0.
     */
    public BasePIOModel(PIJSONObject json) {
        try {
            if (json.has(JSON_UID))
                mUid = json.getString(JSON_UID);

            if (json.has(JSON_LAST_UPDATED))
                mLastUpdated = PIOUtils.stringToDate(json.getString(JSON_LAST_UPDATED));
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    /**
     * Only the uid is written; mLastUpdated is not. A uid generated here is not stored in mUid, so
     * two calls on a new model give two different uids.
     */
    public PIJSONObject toJson() {
        PIJSONObject json = new PIJSONObject();

        try {
            if (TextUtils.isEmpty(mUid))
                json.put(JSON_UID, "PIA_" + UUID.randomUUID().toString());
            else
                json.put(JSON_UID, mUid);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        return json;
    }

    /**
     * Accepts "0", a "{r, g, b}" string of floats from 0 to 1, or a hex string whose first
     * character is skipped. Any failure gives 0, including a null argument, whose
     * NullPointerException is caught below. For example, "{1.0, 0.5, 0}" gives red 255, green 127
     * (0.5 * 255 = 127.5 truncated) and blue 0, fully opaque.
     */
    public static int getDeviceColor(String backgroundColor) {
		try {
			if (backgroundColor.equals("0"))
				return 0;

			if (backgroundColor.contains(".") && backgroundColor.startsWith("{")) {
				if (backgroundColor.startsWith("{")) backgroundColor = backgroundColor.substring(1);
				if (backgroundColor.endsWith("}")) backgroundColor = backgroundColor.substring(0,backgroundColor.length() - 1);
				
				String[] colors = backgroundColor.split(",");
				int alpha = 0xFF;
				int red = (int)(Float.parseFloat(colors[0].trim()) * 255);
				int green = (int)(Float.parseFloat(colors[1].trim()) * 255);
				int blue = (int)(Float.parseFloat(colors[2].trim()) * 255);
				
				return Color.argb(alpha, red, green, blue);
			} else {
				if (!TextUtils.isEmpty(backgroundColor)) {
					// "#FF8000" parses to 0xFF8000, and the OR forces alpha to 0xFF, giving
					// 0xFFFF8000. Eight hex digits above 7FFFFFFF overflow parseInt, and the catch
					// then returns 0.
					int color = Integer.parseInt(backgroundColor.substring(1), 16);
					return color | 0xFF000000;
				} else
					return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * Alpha is dropped and the rest is padded to six uppercase hex digits, so 0xFF00A0B0 becomes
	 * "#00A0B0". Only 0 maps to "", which getDeviceColor turns back into 0; opaque black gives
	 * "#000000".
	 */
	public static String getServerColor(int color) {
		if (color == 0)
			return "";
		
		String hex = Integer.toHexString(color & 0xFFFFFF).toUpperCase();
		while (hex.length() < 6)
			hex = "0" + hex;
		
		return "#" + hex;
	}

	/**
	 * The result is "" for null or for the device's own zone. Otherwise it is the zone's offset at
	 * this moment, daylight saving included, joined to the id: "Europe/Berlin" in summer gives
	 * "7200|Europe/Berlin".
	 */
	public static String tzDeviceToServer(String timezone) {
        if ((null == timezone) || (TimeZone.getDefault().getID().equals(timezone))) {
            return "";
        }

		TimeZone tz = TimeZone.getTimeZone(timezone);
		int offsetInSeconds = tz.getOffset(System.currentTimeMillis()) / 1000;

		return Integer.toString(offsetInSeconds) + "|" + timezone;
	}
	
	public static String tzServerToDevice(String timezone) {
		if (TextUtils.isEmpty(timezone))
			return TimeZone.getDefault().getID();
		
		String[] components = timezone.split("\\|");
		
		// split drops trailing empty strings, so an input of only separators such as "|" gives an
		// empty array and falls back to the default zone.
		if ((components == null) || (components.length < 1))
			return TimeZone.getDefault().getID();

        // trim whitespace from items.
        for ( int i=0; i<components.length; i++ ){
            components[i] = components[i].trim();
        }
		
		// A single component is passed through unchanged. Otherwise the id is tried first, then the
		// first zone matching the offset, and finally the default.
		if (components.length == 1)
			return timezone;
		
		if (components.length >= 2) {
			TimeZone tz = TimeZone.getTimeZone(components[1]);
			
			// TimeZone.getTimeZone returns GMT for an id it does not know, so GMT counts only when
			// "GMT" was asked for. "3600|Nowhere" therefore falls through to the offset lookup.
			if ((tz != null) && (!"GMT".equals(tz.getID()) || "GMT".equals(components[1])))
				return tz.getID();
		}
		
		// The offset is in seconds, and getAvailableIDs wants milliseconds; a non-numeric offset
		// throws NumberFormatException, which is not caught here.
		String[] list = TimeZone.getAvailableIDs(Integer.parseInt(components[0]) * 1000);
		
		if ((list == null) || (list.length < 1))
			return TimeZone.getDefault().getID();
		
		return list[0];
	}
	
	/**
	 * Device and server codes are the same for 1 to 3. Any other value, negatives included,
	 * becomes normal (0) in both directions.
	 */
	public static int sensitivityDeviceToServer(int sensitivity) {
        switch (sensitivity) {
            case 1:
                return SENSITIVITY_PIO_PERSONAL;

            case 2:
                return SENSITIVITY_PIO_PRIVATE;

            case 3:
                return SENSITIVITY_PIO_CONFIDENTIAL;
        }

		return SENSITIVITY_PIO_NORMAL;
	}
	
	public static int sensitivityServerToDevice(int sensitivity) {
		switch (sensitivity) {
			case SENSITIVITY_PIO_PERSONAL:
				return 1;

			case SENSITIVITY_PIO_PRIVATE:
				return 2;

			case SENSITIVITY_PIO_CONFIDENTIAL:
				return 3;
		}

		return 0;
	}

	/**
	 * The operations for rows of one table addressed by their local id: a created row gets its
	 * server uid, an updated one is no longer dirty, a deleted one is removed for good.
	 */
	static PIONetUtils.ContentProviderOperationCreator syncRowUpdater(final Uri syncUri)
	{
		return new PIONetUtils.ContentProviderOperationCreator() {
			@Override
			public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
				return ContentProviderOperation.newUpdate(syncUri.buildUpon().appendPath("" + model.mLocalId).build())
						.withValue("_sync_id", model.mUid).withValue("dirty", 0).build();
			}

			@Override
			public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
				return ContentProviderOperation.newUpdate(syncUri.buildUpon().appendPath("" + model.mLocalId).build())
						.withValue("dirty", 0).build();
			}

			@Override
			public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
				// Only a row that already has deleted=1 and the given uid is removed; a row with
				// that uid that is not flagged stays.
				return ContentProviderOperation.newDelete(syncUri).withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).build();
			}

			@Override
			public String getAuthority() {
				return "net.ixsaza.informant.data";
			}
		};
	}
}

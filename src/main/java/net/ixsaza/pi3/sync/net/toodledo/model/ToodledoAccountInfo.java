/*
 * Holds the account details reported by the server: the pro flag, the user's time-zone shift, and
 * the last edit and delete times for tasks, notes, folders and contexts, all converted to
 * milliseconds. The sync code compares these times with the account's last server change to decide
 * which pulls to run, and setServerTime keeps a usable server time even when the server reports
 * none.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.util.Log;

import org.json.JSONObject;

public class ToodledoAccountInfo {

	public long getServerTime() {
		return mServerTime;
	}

	/**
	 * A nonzero value, or any value while none is stored yet, is taken as is; a later 0 instead
	 * yields one past the largest of the stored time and the six change times, e.g. stored 5000
	 * with a latest note edit of 9000 gives 9001.
	 */
	public void setServerTime(long serverTime) {
		if (serverTime != 0 || mServerTime == 0) {
			mServerTime = serverTime;
		} else {
			mServerTime = Math.max(mServerTime, mLastTaskEdit);
			mServerTime = Math.max(mServerTime, mLastTaskDelete);
			mServerTime = Math.max(mServerTime, mLastNoteEdit);
			mServerTime = Math.max(mServerTime, mLastNoteDelete);
			mServerTime = Math.max(mServerTime, mLastFolderEdit);
			mServerTime = Math.max(mServerTime, mLastContextEdit);
			mServerTime += 1;
		}
	}

	// current server time
	long mServerTime;
	int mUserTimezoneShift;
	boolean mPro;

	public long mLastTaskEdit;
	public long mLastTaskDelete;
	public long mLastNoteEdit;
	public long mLastNoteDelete;
	public long mLastFolderEdit;
	public long mLastContextEdit;

	public static final String JSON_EDIT_TASK = "lastedit_task";
	public static final String JSON_DELETE_TASK = "lastdelete_task";
	public static final String JSON_EDIT_NOTE = "lastedit_note";
	public static final String JSON_DELETE_NOTE = "lastdelete_note";
	public static final String JSON_EDIT_FOLDER = "lastedit_folder";
	public static final String JSON_EDIT_CONTEXT = "lastedit_context";
	public static final String JSON_PRO = "pro";
	public static final String JSON_TIMEZONE = "timezone";

	public boolean isPro() {
		return mPro;
	}

	/**
	 * If a key is missing, the error is logged and that field and every later one keep their
	 * defaults of 0 or false.
	 */
	public ToodledoAccountInfo(JSONObject json) {
		try {
			mPro = json.getInt(JSON_PRO) != 0;
			mUserTimezoneShift = json.getInt(JSON_TIMEZONE);

			// server sends seconds, stored as milliseconds
			mLastTaskEdit = json.getLong(JSON_EDIT_TASK) * 1000;
			mLastTaskDelete = json.getLong(JSON_DELETE_TASK) * 1000;
			mLastNoteEdit = json.getLong(JSON_EDIT_NOTE) * 1000;
			mLastNoteDelete = json.getLong(JSON_DELETE_NOTE) * 1000;
			mLastFolderEdit = json.getLong(JSON_EDIT_FOLDER) * 1000;
			mLastContextEdit = json.getLong(JSON_EDIT_CONTEXT) * 1000;
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	/**
	 * For example, a shift of 4 gives 4 × 1,800,000 = 7,200,000 ms, which is two hours.
	 */
	public long getTimeZoneDiff() {
		// timezone shift is given in half-hour units
		return mUserTimezoneShift * 30L * 60L * 1000L;
	}
}

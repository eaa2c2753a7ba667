/*
 * SyncAccount keeps one sync account in two forms. The first is a JSON string, built by toString()
 * and read back by the String constructor, which also carries the password and the extra
 * parameters. The second is a sync_accounts row, built by toContentValues(), which leaves those
 * two out. createInDatabase inserts the row and takes mId from the returned URI. updateToDatabase
 * addresses the row by that mId, so it needs the account to be created first. updateFromDatabase
 * copies the row columns back into the matching accounts in memory.
 */
package net.ixsaza.pi3contract.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * A sync account: its row in sync_accounts plus the settings kept only in the app's prefs
 * (password and extra parameters), which toString()/SyncAccount(String) carry.
 */
public class SyncAccount {
	/**
	 * Stays 0 until createInDatabase gets a URI back or the JSON constructor reads an "id".
	 */
	public long mId;
	/** 1 PIO, 2/7 Toodledo, 3 Google Tasks, 4 Exchange tasks, 5 Google Calendar, 6 Evernote. */
	public int mType;
	public String mUsername;
	public String mPassword;
	public int mColor;
	/**
	 * Defaults to true here, and the JSON constructor also falls back to true when "enabled" is
	 * absent.
	 */
	public boolean mEnabled = true;
	public boolean mSyncPending;
	public long mLastSync;
	public long mLastServerChange;
	public long mTaskCalendarId;
	public long mNoteCalendarId;
	public JSONObject mExtraParams = new JSONObject();

	public SyncAccount(int type, long taskCalendarId, long noteCalendarId) {
		mType = type;
		mTaskCalendarId = taskCalendarId;
		mNoteCalendarId = noteCalendarId;
	}

	/**
	 * Rebuilds an account from toString().
	 */
	public SyncAccount(String serialized) {
		// If parsing fails, fields read before the failing key keep their parsed values and the
		// rest keep their defaults.
		try {
			JSONObject o = new JSONObject(serialized);
			mId = o.optLong("id");
			mType = o.optInt("type");
			// The has() check keeps a missing username null, matching toString(), which omits null
			// values.
			mUsername = o.has("username") ? o.getString("username") : null;
			mPassword = o.has("password") ? o.getString("password") : null;
			mColor = o.optInt("color");
			mEnabled = o.optBoolean("enabled", true);
			mSyncPending = o.optBoolean("syncPending");
			mLastSync = o.optLong("lastSync");
			mLastServerChange = o.optLong("lastServerChange");
			mTaskCalendarId = o.optLong("taskCalendarId");
			mNoteCalendarId = o.optLong("noteCalendarId");
			JSONObject extra = o.optJSONObject("extra");
			// optJSONObject gives null when "extra" is missing or is not an object, so this
			// fallback keeps mExtraParams non-null.
			mExtraParams = extra == null ? new JSONObject() : extra;
		} catch (JSONException e) {
			Log.e("PIA3", "SyncAccount: cannot read " + serialized, e);
		}
	}

	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", mId);
			o.put("type", mType);
			if (mUsername != null) o.put("username", mUsername);
			if (mPassword != null) o.put("password", mPassword);
			o.put("color", mColor);
			o.put("enabled", mEnabled);
			o.put("syncPending", mSyncPending);
			o.put("lastSync", mLastSync);
			o.put("lastServerChange", mLastServerChange);
			o.put("taskCalendarId", mTaskCalendarId);
			o.put("noteCalendarId", mNoteCalendarId);
			// "extra" is always written, so a round trip through the String constructor always
			// yields an object.
			o.put("extra", mExtraParams == null ? new JSONObject() : mExtraParams);
		} catch (JSONException e) {
			Log.e("PIA3", "SyncAccount.toString()", e);
		}
		return o.toString();
	}

	/**
	 * The columns of sync_accounts.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("account_type", mType);
		cv.put("enabled", mEnabled ? 1 : 0);
		cv.put("color", mColor);
		// A null username is stored as an empty string.
		cv.put("username", mUsername == null ? "" : mUsername);
		cv.put("lastSync", mLastSync);
		cv.put("lastServerChange", mLastServerChange);
		cv.put("taskCalendarId", mTaskCalendarId);
		cv.put("noteCalendarId", mNoteCalendarId);
		cv.put("syncPending", mSyncPending ? 1 : 0);
		return cv;
	}

	public void createInDatabase(ContentResolver cr) {
		Uri uri = cr.insert(PIContract.PISyncAccounts.CONTENT_URI, toContentValues());
		// parseId reads the new row id from the last path segment; on a failed insert (null URI)
		// mId is left unchanged.
		if (uri != null) mId = ContentUris.parseId(uri);
	}

	public void updateToDatabase(ContentResolver cr) {
		cr.update(ContentUris.withAppendedId(PIContract.PISyncAccounts.CONTENT_URI, mId), toContentValues(), null, null);
	}

	/**
	 * Refreshes the database-kept fields of each account from its row.
	 */
	public static void updateFromDatabase(ContentResolver cr, ArrayList<SyncAccount> accounts) {
		Cursor c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id", "lastSync",
				"lastServerChange", "taskCalendarId", "noteCalendarId", "color", "enabled", "syncPending" }, null, null,
				null);
		if (c == null) return;
		// Each row is checked against every account. Accounts with no row keep their values, and
		// username, password and extras are never touched here.
		while (c.moveToNext()) {
			long id = c.getLong(0);
			for (SyncAccount a : accounts) {
				if (a.mId != id) continue;
				a.mLastSync = c.getLong(1);
				a.mLastServerChange = c.getLong(2);
				a.mTaskCalendarId = c.getLong(3);
				a.mNoteCalendarId = c.getLong(4);
				a.mColor = c.getInt(5);
				a.mEnabled = c.getInt(6) != 0;
				a.mSyncPending = c.getInt(7) != 0;
			}
		}
		c.close();
	}

	/**
	 * Removes the row (and, through the provider's triggers, its tag sync rows, contexts,
	 * folders and attachments).
	 */
	public static void deleteFromDatabase(ContentResolver cr, long id) {
		// The sync-adapter flag makes the provider delete the row outright instead of only marking
		// it deleted.
		cr.delete(ContentUris.withAppendedId(PIContract.PISyncAccounts.CONTENT_URI, id).buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
	}
}

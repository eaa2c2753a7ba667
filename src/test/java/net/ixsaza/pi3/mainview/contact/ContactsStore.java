/*
 * Answers contact queries from an in-memory SQLite database built in onCreate, mapping four
 * ContactsContract paths to the table or view at the same index in TABLES. Tests fill it through
 * contact, group and data, which write straight to the database; insert, update and delete through
 * the provider interface change nothing. view_data joins each data row with its mimetype string
 * and owning contact id, so data queries can filter on mimetype and contact_id as they would on a
 * device.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Test stand-in for the device's contacts provider, read-only through the ContactsContract URIs
 * the contact view queries: contacts, raw contacts, data rows (with their mimetype), groups.
 * The tables keep the provider's names, so the filters' sub-selects run as they are.
 */
public class ContactsStore extends ContentProvider {
	/**
	 * Match codes 0 to 3 index TABLES. An unmatched URI gives NO_MATCH (-1), and the array lookup
	 * in query then throws ArrayIndexOutOfBoundsException.
	 */
	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Position i serves match code i from the static block, so the two lists must stay in the same
	 * order.
	 */
	static final String[] TABLES = { "contacts", "view_raw_contacts", "view_data", "groups" };
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 0);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", 1);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", 2);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", 3);
	}

	SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// A null path opens an in-memory database that lasts as long as this provider object.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT,"
				+ " starred INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0, photo_thumb_uri TEXT)");
		mDb.execSQL("CREATE TABLE view_raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT, account_type TEXT)");
		// Each mimetype string is stored once here, and data rows refer to it through mimetype_id.
		mDb.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY, mimetype TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype_id INTEGER, data1 TEXT, group_sourceid TEXT)");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, mimetype, contact_id FROM data"
				+ " JOIN mimetypes ON mimetypes._id=mimetype_id JOIN view_raw_contacts ON view_raw_contacts._id=raw_contact_id");
		// group_visible defaults to 1 and deleted to 0, so groups made by group() are visible and
		// not deleted.
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, sourceid TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
		return true;
	}

	/**
	 * A contact with one raw contact in a phone account; returns the raw contact id.
	 */
	long contact(long id, String name, String nameAlt, boolean starred) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("display_name", name);
		cv.put("display_name_alt", nameAlt);
		cv.put("starred", starred ? 1 : 0);
		mDb.insert("contacts", null, cv);
		// The raw contact gets its own generated _id, which insert returns, and points back to the
		// contact through contact_id, under a fixed local account.
		cv = new ContentValues();
		cv.put("contact_id", id);
		cv.put("account_name", "Phone");
		cv.put("account_type", "local");
		return mDb.insert("view_raw_contacts", null, cv);
	}

	long group(String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		// Returns the generated _id, or -1 if the insert fails.
		return mDb.insert("groups", null, cv);
	}

	/**
	 * A data row (e.g. the group membership, data1 = group id) of a raw contact.
	 */
	void data(long rawContactId, String mimetype, String data1) {
		// The first call for a mimetype inserts it and later calls reuse its id, so each mimetype
		// string keeps a single row.
		Cursor c = mDb.rawQuery("SELECT _id FROM mimetypes WHERE mimetype=?", new String[] { mimetype });
		long type = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (type == -1) {
			ContentValues cv = new ContentValues();
			cv.put("mimetype", mimetype);
			type = mDb.insert("mimetypes", null, cv);
		}
		ContentValues cv = new ContentValues();
		cv.put("raw_contact_id", rawContactId);
		cv.put("mimetype_id", type);
		cv.put("data1", data1);
		mDb.insert("data", null, cv);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection, arguments and sort order go to SQLite unchanged, with no GROUP BY
		// or HAVING.
		return mDb.query(TABLES[MATCHER.match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes through the resolver are ignored, so rows exist only through the helper methods
		// above.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

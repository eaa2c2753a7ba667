/*
 * Serves raw contacts and their data rows from one in-memory SQLite database, which onCreate
 * builds, behind the ContactsContract authority. Each of query, insert, update and delete works
 * the same way: it matches the URI with MATCHER, picks the table with table(), narrows the
 * selection with where() for id URIs, and hands the work to mDb. onCreate must run before any of
 * them, since mDb is null until then.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Test stand-in for the device's contacts provider: raw contacts and their data rows in an
 * in-memory database, reached through the ContactsContract URIs the contact editor uses.
 */
public class TestContactsProvider extends ContentProvider {
	static final int RAW = 1;
	static final int RAW_ID = 2;
	static final int DATA = 3;
	static final int DATA_ID = 4;
	/**
	 * Maps the two collection paths and their /# id forms to the four codes; any other URI gives
	 * NO_MATCH.
	 */
	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
	}

	SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// A null path gives a database that lives only in memory, so each provider instance starts
		// empty.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " contact_id INTEGER, starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
		// Adds data1 to data14 as TEXT and data15 as BLOB; the parenthesis appended below closes
		// the statement after the last column.
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		mDb.execSQL(data.append(")").toString());
		return true;
	}

	static String table(int match) {
		// Any other match, NO_MATCH included, falls to the data table.
		return match == RAW || match == RAW_ID ? "raw_contacts" : "data";
	}

	static String where(Uri uri, int match, String selection) {
		if (match != RAW_ID && match != DATA_ID)
			return selection;
		// Example: raw_contacts/5 with selection deleted=0 gives _id=5 AND (deleted=0). The
		// parentheses keep an OR in the selection inside the id limit.
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		return mDb.query(table(match), projection, where(uri, match, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow raises an SQLException on a failed insert instead of returning -1, so a
		// bad row fails the test at once.
		long id = mDb.insertOrThrow(table(MATCHER.match(uri)), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return mDb.update(table(match), values, where(uri, match, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return mDb.delete(table(match), where(uri, match, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

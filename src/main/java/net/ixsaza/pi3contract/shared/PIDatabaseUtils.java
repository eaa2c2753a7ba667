package net.ixsaza.pi3contract.shared;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class PIDatabaseUtils {

	private PIDatabaseUtils() {
	}

	/**
	 * Inserts rows into one table of one database.
	 */
	public static class InsertHelper {
		private final SQLiteDatabase mDb;
		private final String mTable;

		public InsertHelper(SQLiteDatabase db, String table) {
			mDb = db;
			mTable = table;
		}

		/**
		 * Returns the new row id, or -1 when the row could not be inserted.
		 */
		public long insert(ContentValues values) {
			try {
				return mDb.insertOrThrow(mTable, null, values);
			} catch (SQLException e) {
				Log.e("PIA3", "Error inserting " + values + " into table " + mTable, e);
				return -1;
			}
		}
	}
}

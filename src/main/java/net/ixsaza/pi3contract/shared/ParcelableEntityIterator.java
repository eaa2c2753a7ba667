package net.ixsaza.pi3contract.shared;

import android.database.Cursor;

/**
 * Walks a cursor and turns each row (plus, where the subclass loads them, its child rows) into a
 * ParcelableEntity. close() closes the cursor.
 */
public abstract class ParcelableEntityIterator {
	protected final Cursor mCursor;

	protected ParcelableEntityIterator(Cursor cursor) {
		mCursor = cursor;
		if (mCursor != null) mCursor.moveToPosition(-1);
	}

	public boolean hasNext() {
		return mCursor != null && !mCursor.isClosed() && mCursor.getPosition() + 1 < mCursor.getCount();
	}

	public ParcelableEntity next() {
		if (!hasNext()) throw new IllegalStateException("no more rows");
		mCursor.moveToNext();
		ParcelableEntity entity = new ParcelableEntity(rowToValues(mCursor));
		addSubValues(entity);
		return entity;
	}

	/**
	 * Child rows for the row the cursor stands on; the default adds none.
	 */
	protected void addSubValues(ParcelableEntity entity) {
	}

	public void close() {
		if (mCursor != null && !mCursor.isClosed()) mCursor.close();
	}

	/**
	 * Copies every column of the current row, keeping integers as Long, reals as Double, blobs
	 * as byte[] and text as String. A view that selects a column twice names the copy "name:1";
	 * such copies are skipped, since no table has that column.
	 */
	public static android.content.ContentValues rowToValues(Cursor c) {
		android.content.ContentValues cv = new android.content.ContentValues();
		String[] names = c.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].indexOf(':') != -1 && cv.containsKey(names[i].substring(0, names[i].indexOf(':')))) continue;
			switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				cv.putNull(names[i]);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				cv.put(names[i], c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				cv.put(names[i], c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				cv.put(names[i], c.getBlob(i));
				break;
			default:
				cv.put(names[i], c.getString(i));
				break;
			}
		}
		return cv;
	}
}

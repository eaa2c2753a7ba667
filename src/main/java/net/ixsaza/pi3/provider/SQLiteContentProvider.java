/*
 * Wraps every insert, update, delete, bulk insert and batch of a subclass in a SQLite transaction
 * and sends at most one change notification after each one commits. Single calls open their own
 * transaction unless the calling thread is inside applyBatch. In that case mApplyingBatch makes
 * them join the batch's transaction, and the notification waits for the batch to end. Writes that
 * change something set mNotifyChange, and onEndTransaction turns it into a single notifyChange
 * call.
 */
package net.ixsaza.pi3.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A content provider over one SQLite database: every insert, update, delete, bulk insert and
 * batch runs in a transaction, the "caller_is_syncadapter" query parameter is passed on, and
 * notifyChange is called once the transaction has committed something.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	protected static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Volatile because provider calls can come from several binder threads. It is cleared only by
	 * onEndTransaction or by a failed batch.
	 */
	private volatile boolean mNotifyChange;
	/**
	 * Set to the writable database before each transaction begins, so the *InTransaction methods
	 * run inside that transaction.
	 */
	protected SQLiteDatabase mDb;

	/**
	 * Per thread, so only the thread running applyBatch joins its transaction. Other threads keep
	 * opening their own.
	 */
	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

	@Override
	public boolean onCreate() {
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected SQLiteOpenHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs,
			boolean callerIsSyncAdapter);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
			boolean callerIsSyncAdapter);

	protected abstract void notifyChange(boolean syncToNetwork);

	protected boolean isCallerSyncAdapter(Uri uri) {
		return QueryParameterUtils.readBooleanQueryParameter(uri, CALLER_IS_SYNCADAPTER, false);
	}

	private boolean applyingBatch() {
		// Unset on this thread counts as false.
		return mApplyingBatch.get() != null && mApplyingBatch.get();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();
			mDb.beginTransaction();
			try {
				result = insertInTransaction(uri, values, callerIsSyncAdapter);
				// A null Uri means nothing was inserted, so no notification is queued.
				if (result != null) mNotifyChange = true;
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			// Runs after endTransaction, so observers are told only about committed data. If
			// insertInTransaction throws, the transaction rolls back and this is not reached.
			onEndTransaction(callerIsSyncAdapter);
		} else {
			// Inside a batch the change is only flagged; applyBatch notifies once at its end.
			result = insertInTransaction(uri, values, callerIsSyncAdapter);
			if (result != null) mNotifyChange = true;
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Always opens its own transaction, even on a batch thread. It returns the number of
		// values given, including rows whose insert returned null.
		int numValues = values.length;
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			for (int i = 0; i < numValues; i++) {
				Uri result = insertInTransaction(uri, values[i], callerIsSyncAdapter);
				if (result != null) mNotifyChange = true;
				// Lets other threads use the database between rows.
				mDb.yieldIfContendedSafely();
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		onEndTransaction(callerIsSyncAdapter);
		return numValues;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();
			mDb.beginTransaction();
			try {
				count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter);
				if (count > 0) mNotifyChange = true;
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			onEndTransaction(callerIsSyncAdapter);
		} else {
			count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter);
			if (count > 0) mNotifyChange = true;
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();
			mDb.beginTransaction();
			try {
				count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter);
				if (count > 0) mNotifyChange = true;
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			onEndTransaction(callerIsSyncAdapter);
		} else {
			count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter);
			if (count > 0) mNotifyChange = true;
		}
		return count;
	}

	/**
	 * All operations in one transaction; a failing operation rolls every one of them back and its
	 * exception reaches the caller.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// One sync-adapter operation anywhere in the batch makes the whole batch notify without
		// asking for a network sync.
		boolean callerIsSyncAdapter = false;
		boolean successful = false;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			mApplyingBatch.set(true);
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				final ContentProviderOperation operation = operations.get(i);
				if (!callerIsSyncAdapter && isCallerSyncAdapter(operation.getUri())) callerIsSyncAdapter = true;
				if (i > 0 && operation.isYieldAllowed()) mDb.yieldIfContendedSafely();
				// apply calls back into this provider's insert, update or delete, which see
				// mApplyingBatch and stay in this transaction. Earlier results are passed so later
				// operations can refer to them.
				results[i] = operation.apply(this, results, i);
			}
			mDb.setTransactionSuccessful();
			successful = true;
			return results;
		} finally {
			// Reset in finally, so a failed operation does not leave this thread joining
			// transactions that no longer exist.
			mApplyingBatch.set(false);
			mDb.endTransaction();
			if (successful) {
				onEndTransaction(callerIsSyncAdapter);
			} else {
				// The batch's writes were rolled back, so the change flagged by earlier operations
				// is dropped without notifying.
				mNotifyChange = false;
			}
		}
	}

	protected void onEndTransaction(boolean callerIsSyncAdapter) {
		if (mNotifyChange) {
			mNotifyChange = false;
			// Changes that come from a sync adapter are announced without a network sync request.
			notifyChange(!callerIsSyncAdapter);
		}
	}
}

package net.ixsaza.pi3.compatibility.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A loader that queries a content provider on a background thread and delivers the cursor on the
 * UI thread, reloading when the cursor's content changes (at most once per update throttle). It
 * keeps the last cursor and closes it when a newer one is delivered or the loader is reset. With no
 * uri set it loads nothing.
 */
public class PICursorLoader extends PILoader<Cursor> {
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PIA3 CursorLoader");
			t.setDaemon(true);
			return t;
		}
	});

	final Handler mHandler = new Handler(Looper.getMainLooper());
	final ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	Uri mUri;
	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;
	Cursor mCursor;
	long mUpdateThrottle;
	long mLastLoadTime = -10000;
	/** counts the loads started; a result is used only if no later load has been started */
	int mGeneration;
	boolean mLoadPending;

	public PICursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public Uri getUri() {
		return mUri;
	}

	public void setSelection(String selection) {
		mSelection = selection;
	}

	/**
	 * Content changes start a new load at most once per this many ms.
	 */
	public void setUpdateThrottle(long delayMs) {
		mUpdateThrottle = delayMs;
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onForceLoad() {
		cancelLoad();
		if (mUri == null)
			return;
		final int generation = mGeneration;
		long wait = mLastLoadTime + mUpdateThrottle - SystemClock.uptimeMillis();
		mLoadPending = true;
		if (wait > 0) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (generation == mGeneration)
						executeLoad(generation);
				}
			}, wait);
		} else {
			executeLoad(generation);
		}
	}

	private void cancelLoad() {
		mGeneration++;
		mLoadPending = false;
	}

	private void executeLoad(final int generation) {
		mLastLoadTime = SystemClock.uptimeMillis();
		final Uri uri = mUri;
		final String[] projection = mProjection;
		final String selection = mSelection;
		final String[] args = mSelectionArgs;
		final String sort = mSortOrder;
		sExecutor.execute(new Runnable() {
			public void run() {
				Cursor cursor = null;
				try {
					cursor = mContext.getContentResolver().query(uri, projection, selection, args, sort);
					if (cursor != null)
						cursor.getCount();
				} catch (Exception e) {
					Log.e("PIA3", "Cursor load of " + uri + " failed", e);
				}
				final Cursor result = cursor;
				mHandler.post(new Runnable() {
					public void run() {
						if (generation != mGeneration || mReset) {
							if (result != null)
								result.close();
							return;
						}
						mLoadPending = false;
						if (result != null)
							result.registerContentObserver(mObserver);
						deliverResult(result);
					}
				});
			}
		});
	}

	@Override
	protected void deliverResult(Cursor cursor) {
		if (mReset) {
			if (cursor != null)
				cursor.close();
			return;
		}
		Cursor old = mCursor;
		if (cursor == null && old != null)
			return;
		mCursor = cursor;
		if (mStarted && cursor != null)
			super.deliverResult(cursor);
		if (old != null && old != cursor && !old.isClosed()) {
			old.unregisterContentObserver(mObserver);
			old.close();
		}
	}

	@Override
	protected void onReset() {
		cancelLoad();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
		}
		mCursor = null;
	}
}

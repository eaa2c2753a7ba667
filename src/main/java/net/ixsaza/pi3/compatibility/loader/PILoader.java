package net.ixsaza.pi3.compatibility.loader;

import android.content.Context;

/**
 * Loads data of type D asynchronously and delivers it to its loader manager, in the manner of the
 * support library's Loader. A started loader delivers results; a stopped one remembers content
 * changes and reloads when started again.
 */
public class PILoader<D> {
	/**
	 * Receives the results of a loader.
	 */
	interface OnLoadCompleteListener<D> {
		void onLoadComplete(PILoader<D> loader, D data);
	}

	int mId;
	OnLoadCompleteListener<D> mListener;
	protected Context mContext;
	boolean mStarted = false;
	boolean mReset = true;
	boolean mContentChanged = false;

	public PILoader(Context context) {
		mContext = context.getApplicationContext();
	}

	void registerListener(int id, OnLoadCompleteListener<D> listener) {
		mId = id;
		mListener = listener;
	}

	public int getId() {
		return mId;
	}

	/**
	 * Hands a result to the manager (on the UI thread).
	 */
	protected void deliverResult(D data) {
		if (mListener != null)
			mListener.onLoadComplete(this, data);
	}

	public void startLoading() {
		mStarted = true;
		mReset = false;
		onStartLoading();
	}

	public void stopLoading() {
		mStarted = false;
		onStopLoading();
	}

	/**
	 * The data changed: a started loader loads again, a stopped one does so when started.
	 */
	public void onContentChanged() {
		if (mStarted)
			forceLoad();
		else
			mContentChanged = true;
	}

	public void forceLoad() {
		onForceLoad();
	}

	public void reset() {
		onReset();
		mReset = true;
		mStarted = false;
		mContentChanged = false;
	}

	boolean takeContentChanged() {
		boolean changed = mContentChanged;
		mContentChanged = false;
		return changed;
	}

	protected void onStartLoading() {
	}

	protected void onStopLoading() {
	}

	protected void onForceLoad() {
	}

	protected void onReset() {
	}
}

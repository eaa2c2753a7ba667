package net.ixsaza.pi3.compatibility.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * The loaders of one activity, by id, in the manner of the support library's LoaderManager:
 * loaders run while the activity is started and are reset when it is destroyed.
 */
public class PILoaderManager {
	/**
	 * The owner of a loader: creates it and receives its results on the UI thread.
	 */
	public interface LoaderCallbacks<D> {
		PILoader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(PILoader<D> loader, D data);

		void onLoaderReset(PILoader<D> loader);
	}

	class LoaderInfo<D> implements PILoader.OnLoadCompleteListener<D> {
		final int mId;
		LoaderCallbacks<D> mCallbacks;
		PILoader<D> mLoader;
		D mData;
		boolean mHaveData;

		LoaderInfo(int id, LoaderCallbacks<D> callbacks) {
			mId = id;
			mCallbacks = callbacks;
		}

		public void onLoadComplete(PILoader<D> loader, D data) {
			if (mLoaders.get(mId) != this)
				return;
			mData = data;
			mHaveData = true;
			if (mStarted)
				mCallbacks.onLoadFinished(loader, data);
		}
	}

	final SparseArray<LoaderInfo<?>> mLoaders = new SparseArray<LoaderInfo<?>>();
	final Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mStarted;

	/**
	 * Returns the loader with this id, creating it through the callbacks if there is none yet. An
	 * existing loader is given the new callbacks, which receive its last result (posted).
	 */
	@SuppressWarnings("unchecked")
	public <D> PILoader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
		final LoaderInfo<D> existing = (LoaderInfo<D>) mLoaders.get(id);
		if (existing != null) {
			existing.mCallbacks = callbacks;
			if (existing.mHaveData && mStarted) {
				final LoaderCallbacks<D> cb = callbacks;
				mHandler.post(new Runnable() {
					public void run() {
						if (mStarted && existing.mCallbacks == cb && mLoaders.get(existing.mId) == existing)
							cb.onLoadFinished(existing.mLoader, existing.mData);
					}
				});
			}
			return existing.mLoader;
		}

		LoaderInfo<D> info = new LoaderInfo<D>(id, callbacks);
		info.mLoader = callbacks.onCreateLoader(id, args);
		info.mLoader.registerListener(id, info);
		mLoaders.put(id, info);
		if (mStarted)
			info.mLoader.startLoading();
		return info.mLoader;
	}

	void doStart() {
		if (mStarted)
			return;
		mStarted = true;
		for (int i = 0; i < mLoaders.size(); i++)
			mLoaders.valueAt(i).mLoader.startLoading();
	}

	void doStop() {
		if (!mStarted)
			return;
		mStarted = false;
		for (int i = 0; i < mLoaders.size(); i++)
			mLoaders.valueAt(i).mLoader.stopLoading();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void doDestroy() {
		doStop();
		for (int i = 0; i < mLoaders.size(); i++) {
			LoaderInfo info = mLoaders.valueAt(i);
			if (info.mHaveData)
				info.mCallbacks.onLoaderReset(info.mLoader);
			info.mLoader.reset();
		}
		mLoaders.clear();
	}
}

package net.ixsaza.pi3.compatibility.loader;

import net.ixsaza.pi3.controls.activities.BaseActivity;

/**
 * An activity owning a PILoaderManager: its loaders run between onStart and onStop and are reset
 * in onDestroy.
 */
public abstract class ActivityWithLoader extends BaseActivity {
	private PILoaderManager mLoaderManager;

	public PILoaderManager getMyLoaderManager() {
		if (mLoaderManager == null)
			mLoaderManager = new PILoaderManager();
		return mLoaderManager;
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMyLoaderManager().doStart();
	}

	@Override
	protected void onStop() {
		getMyLoaderManager().doStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getMyLoaderManager().doDestroy();
		super.onDestroy();
	}
}

/*
 * Holds a current path that is written under "filePath" on each state save. On first creation the
 * intent extras go to restoreFromBundle; after recreation the saved state goes there through
 * onRestoreInstanceState instead.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;

import net.ixsaza.pi3.controls.PopupEngine;

public class FileSelectionActivity extends ActionBarListActivity {
	String mCurPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A non-null state is left to onRestoreInstanceState, so restoreFromBundle runs only once
		// per creation.
		if (savedInstanceState == null)
			restoreFromBundle(getIntent().getExtras());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("filePath", mCurPath);
		
		super.onSaveInstanceState(outState);
	}

	private void restoreFromBundle(Bundle bundle) {
	}
		
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return null;
	}
}

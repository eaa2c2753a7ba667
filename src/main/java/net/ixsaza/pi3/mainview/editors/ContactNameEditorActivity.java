/*
 * Activity that edits the name parts of a contact entity passed in the intent and returns the
 * edited entity to its caller instead of saving it. verify accepts every model and doSave writes
 * nothing. setOkResult puts the model and the optional cookie into the result. The cookie is kept
 * across recreation through the saved instance state.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ContactNameEditorActivity extends BaseEditorActivity {
	
	/**
	 * An opaque value from the caller, handed back unchanged in the result when present.
	 */
	String mCookie;
	ScrollView mScroller;
	LinearLayout mParent;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// A plain listener with no extra menu actions, and the menu is hidden in onCreate anyway.
		return new PopupEngine.BasicMenuListener();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemePrefs.getInstance(this);
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i.hasExtra("cookie")) {
				mCookie = i.getStringExtra("cookie");
			}
			// On a fresh start the entity comes only from the "model" extra.
			ParcelableEntity pm = i.getParcelableExtra("model");
			initAdapter(pm);
			mInitialEntity = new ParcelableEntity(
					mAdapter.getEntity());
		} else {
			// On restore only the cookie is read back here.
			if (savedInstanceState.containsKey("cookie")) {
				mCookie = savedInstanceState.getString("cookie");
			}
		}
		mActionBar.hideMenu(); 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null cookie is not stored, so after recreation it is still absent rather than present
		// but empty.
		if (null != mCookie) {
			outState.putString("cookie", mCookie);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void initAdapter(ParcelableEntity model) {
		mAdapter = new ContactNameEditorAdapter(model);
		initViews();
	}
	
	@Override
	protected int verify(ParcelableEntity model) {
		// Every combination of name parts is accepted, including all empty.
		return 0;
	}
	
	@Override
	protected boolean doSave(ParcelableEntity model) {
		// Nothing is written to a provider; the edited model reaches the caller through
		// setOkResult.
		return true;
	}
	
	@Override
	protected void setOkResult(ParcelableEntity model) {
		Intent intent = new Intent();
		if (null != mCookie) {
			intent.putExtra("cookie", mCookie);
		}
		intent.putExtra("model", model);
		setResult(RESULT_OK, intent);
	}

	class ContactNameEditorAdapter extends BaseEditorAdapter {
		
		// ============================================================
		// Constructor
		// ============================================================
		
		public ContactNameEditorAdapter(ParcelableEntity model) {
			super(ContactNameEditorActivity.this, model);
			// The keys are the structured-name data columns, in the order prefix, given, middle,
			// family, suffix. Each field capitalizes words as they are typed.
			mFields.add(new FieldInfo(getString(R.string.label_prefix),
					"data4", 0)
					.setCustomInitializer(new LabelEditTextInitializer()
									.setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
			mFields.add(new FieldInfo(getString(R.string.label_given_name),
					"data2", 0)
					.setCustomInitializer(new LabelEditTextInitializer()
									.setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
			mFields.add(new FieldInfo(getString(R.string.label_middle_name),
					"data5", 0)
					.setCustomInitializer(new LabelEditTextInitializer()
									.setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
			mFields.add(new FieldInfo(getString(R.string.label_family_name),
					"data3", 0)
					.setCustomInitializer(new LabelEditTextInitializer()
									.setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
			mFields.add(new FieldInfo(getString(R.string.label_suffix),
					"data6", 0)
					.setCustomInitializer(new LabelEditTextInitializer()
									.setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
		}
	}

}

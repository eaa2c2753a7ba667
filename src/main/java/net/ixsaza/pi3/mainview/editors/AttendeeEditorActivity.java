/*
 * Edits an attendee's name and email, received as a parcelable "model" extra, and returns the
 * edited entity to the caller as the activity result. On first launch the intent supplies the
 * model, an optional "cookie" and a "templateEdit" flag. On recreation the flag and cookie come
 * from the bundle that onSaveInstanceState fills. The cookie is passed back unchanged in the
 * result intent, and doSave reports success without storing anything.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class AttendeeEditorActivity extends BaseEditorActivity {
	
	boolean mTemplateEdit;
	String mCookie;	
	
	LinearLayout mParent;
	ScrollView mScroller;

	class AttendeeEditorAdapter extends BaseEditorAdapter {
		public AttendeeEditorAdapter(ParcelableEntity initialEntity) {
			super(AttendeeEditorActivity.this, initialEntity);
			// Each field binds a label to the entity key it edits; the text flags give
			// word-capitalising input for the name and email-address input for the email.
			mFields.add(new FieldInfo(AttendeeEditorActivity.this.getString(R.string.label_name), "attendeeName", 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)));
			
			mFields.add(new FieldInfo(AttendeeEditorActivity.this.getString(R.string.label_email), "attendeeEmail", 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));
		}
		
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}
	
	@Override
	protected boolean doSave(ParcelableEntity entity) {
	    return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
			if (intent.hasExtra("cookie"))
				mCookie = intent.getStringExtra("cookie");
			initAdapter((ParcelableEntity)intent.getParcelableExtra("model"));
			// Snapshot copy of the entity as first loaded, taken only on first launch and only
			// after initAdapter has built mAdapter.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		} else {
			mTemplateEdit = savedInstanceState.getBoolean("templateEdit", false);
			if (savedInstanceState.containsKey("cookie"))
				mCookie = savedInstanceState.getString("cookie");
    	}
		
		mActionBar.hideMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The cookie is written only when set, matching the containsKey check in onCreate.
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putBoolean("templateEdit", mTemplateEdit);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initAdapter(ParcelableEntity initialObject) {
		mAdapter = new AttendeeEditorAdapter(initialObject);

		initViews();
	}
	
	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues values = entity.getEntityValues();
		
		// Only the email is required: a null or empty email yields this error string id, while an
		// empty name still passes with 0.
		if (TextUtils.isEmpty(values.getAsString("attendeeEmail")))
			return R.string.error_attendee_email_empty;
	
		return 0;
	}
	
	@Override
	protected void setOkResult(ParcelableEntity entity) {
		Intent intent = new Intent();
		if (mCookie != null)
			intent.putExtra("cookie", mCookie);
        intent.putExtra("model", entity);
		setResult(RESULT_OK, intent);
	}
	
}

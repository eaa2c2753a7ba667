/*
 * Edits the username and password of an existing Exchange task sync account. On first creation it
 * loads the account named by the rowId extra and flattens it into ContentValues, adding its id and
 * its password under a separate key. It hands these to an adapter with two text fields and keeps
 * an unchanged copy in mInitialEntity. verify rejects empty values, and doSave writes both back
 * through SyncPrefs.
 */
package net.ixsaza.pi3.sync.ui.extask;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ExTaskSettingsActivity extends BaseEditorActivity {
	/**
	 * The key under which the password is edited as an ordinary value. The adapter, verify and
	 * doSave all use it.
	 */
	private static final String VIRTUAL_PASSWORD = "virtualPassword";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading happens only on first creation; with saved state nothing is loaded here.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			SyncPrefs sp = SyncPrefs.getInstance(this);
			// A missing extra gives id 0. The account must exist, or the assertion throws.
			long accountId = intent.getLongExtra("rowId", 0L);
			SyncAccount account = sp.getAccount(accountId);
			Assert.assertNotNull(account);
			ContentValues values = account.toContentValues();
			values.put("_id", account.mId);
			values.put(VIRTUAL_PASSWORD, account.mPassword);
			ParcelableEntity entity = new ParcelableEntity(values);
			initAdapter(entity);
			// The copy is taken after initAdapter so it matches what the adapter starts with.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new AccountEditorAdapter(entity);
		initViews();
		mActionBar.hideMenu();
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues newValues = entity.getEntityValues();
		if (TextUtils.isEmpty(newValues.getAsString("username")))
			return R.string.error_account_username_empty;
		if (TextUtils.isEmpty(newValues.getAsString(VIRTUAL_PASSWORD)))
			return R.string.error_account_password_empty;
		return 0;
	}
	
	@Override 
	protected boolean doSave(ParcelableEntity entity) {
		ContentValues values = entity.getEntityValues();
		// Reloading by _id keeps every other stored field, and only the username and password are
		// replaced.
		SyncAccount account = SyncPrefs.getInstance(this).getAccount(values.getAsLong("_id"));
		account.mUsername = values.getAsString("username");
		account.mPassword = values.getAsString(VIRTUAL_PASSWORD);
		SyncPrefs.getInstance(this).updateAccount(account);
		return true;
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return null;
	}

	class AccountEditorAdapter extends BaseEditorAdapter {
		public AccountEditorAdapter(ParcelableEntity entity) {
			super(ExTaskSettingsActivity.this, entity);
			// The field keys must match the ones verify and doSave read. The password field uses a
			// password input type.
			mFields.add(new FieldInfo(ExTaskSettingsActivity.this.getString(R.string.label_username), "username", 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));
			mFields.add(new FieldInfo(ExTaskSettingsActivity.this.getString(R.string.label_password), VIRTUAL_PASSWORD, 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)));
			addSeparator(true);
		}
	}
}

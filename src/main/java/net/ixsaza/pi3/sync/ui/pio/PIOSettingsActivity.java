/*
 * Edit screen for a stored online-service sync account. It loads the account named by the "rowId"
 * extra and shows editable username and password fields, a status row with the expiration date,
 * and two purchase buttons. On creation it binds to the Play billing service and registers for the
 * expiration broadcast, which rebuilds the adapter so the status row is refreshed. verify checks
 * that both credentials are present, and doSave writes them back to the stored account through
 * SyncPrefs.
 */
package net.ixsaza.pi3.sync.ui.pio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class PIOSettingsActivity extends BaseEditorActivity
{
	/**
	 * Editor keys for the two purchase rows and the password field; doSave reads the password from
	 * VIRTUAL_PASSWORD.
	 */
	private final static String VIRTUAL_BUY_1MONTH = "buy1Month";
	private final static String VIRTUAL_BUY_1YEAR = "buy1Year";
	/**
	 * Billing binder, set when the service connects and cleared when it disconnects; onDestroy
	 * unbinds only while it is set.
	 */
	IInAppBillingService mService;
	private final static String VIRTUAL_PASSWORD = "virtualPassword";
	private BroadcastReceiver updateExpDate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is built again, as the status row takes the expiration when it is
            // built; a broadcast that arrives before the adapter exists is ignored.
            if(mAdapter != null)
            {
                initAdapter(mAdapter.getEntity());
            }
        }
    };

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		Prefs.getInstance(this);
		try {
			// The bind request names the Play package explicitly. Any exception is only logged, so
			// the screen still opens without billing and mService stays null.
			Intent serviceIntent =
					new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        	Log.i("PIA3", "Problem initializing in-app purchase");
        }

        // Views are rebuilt when the expiration broadcast arrives, so the status row can show
        // a new date. Registered on every creation, as onDestroy always unregisters it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(updateExpDate,
                    new IntentFilter("net.ixsaza.informant.sync.net.SyncService.ACTION_PIO_EXPIRATION"), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(updateExpDate,
                    new IntentFilter("net.ixsaza.informant.sync.net.SyncService.ACTION_PIO_EXPIRATION"));

    	// The account is loaded only on first creation; on recreation this block is skipped.
    	if(savedInstanceState == null)
    	{
    		// rowId defaults to 0L, and the assertion requires that a stored account exists for
    		// the id.
    		SyncAccount account = SyncPrefs.getInstance(this).getAccount(getIntent().getLongExtra("rowId", 0L));
    		Assert.assertNotNull(account);

    		ContentValues cv = account.toContentValues();
    		// _id lets doSave look the same account up again; the password goes under
    		// VIRTUAL_PASSWORD, the key the password field edits.
    		cv.put("_id", account.mId);
    		cv.put(VIRTUAL_PASSWORD, account.mPassword);

    		initAdapter(new ParcelableEntity(cv));
	    	
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
    	}
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mService != null) {
            unbindService(mServiceConn);
        }

        if(updateExpDate != null)
            unregisterReceiver(updateExpDate);
    }

	@Override
	protected void initAdapter(ParcelableEntity aEntity)
	{
		// A new adapter is built on each call. The status row reads the expiration date only when
		// it is built, so rebuilding is what refreshes it.
		mAdapter = new AccountEditorAdapter(aEntity);
		initViews();

		// Hiding the menu matches prepareMenuListener, which supplies no listener.
		mActionBar.hideMenu();
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() { return null; }

	@Override
	protected int verify(ParcelableEntity aEntity) {
		// Returns the string id of the first failing check, with the username checked before the
		// password; 0 means valid. For example, when both are empty the username error is
		// returned.
		ContentValues cv = aEntity.getEntityValues();

		if(TextUtils.isEmpty(cv.getAsString("username")))
			return R.string.error_account_username_empty;
		else
		if(TextUtils.isEmpty(cv.getAsString(VIRTUAL_PASSWORD)))
			return R.string.error_account_password_empty;

		return 0 /*success*/;
	}

	@Override
	protected boolean doSave(ParcelableEntity aEntity)
	{
		ContentValues cv = aEntity.getEntityValues();
		getContentResolver();

		// The stored account is read again by the _id put in onCreate. Only the username and
		// password are replaced, and all other fields are saved as stored.
		SyncAccount account = SyncPrefs.getInstance(this).getAccount(cv.getAsLong("_id"));
		
		account.mUsername = cv.getAsString("username");
		account.mPassword = cv.getAsString(VIRTUAL_PASSWORD);
		
		SyncPrefs.getInstance(this).updateAccount(account);

		return true;
	}

	/**
	 * Purchase row: it labels its button "buy now", and a click starts the purchase flow for its
	 * product id.
	 */
	class PriceInitializer extends BaseEditorAdapter.BasicCustomInitializer
	{
		String mSku;
		
		public PriceInitializer(String aSku)
		{
			mSku = aSku;
		}
		
		@Override
		public void init(Object aView, BaseEditorAdapter.FieldInfo aField)
		{
			ButtonFieldView view = (ButtonFieldView)aView;
			view.mValue.setText(PIOSettingsActivity.this.getString(R.string.button_buy_now));
		}
	
	    @Override
	    public void onClick(Object aData)
	    {
			Runnable r = MainActivityUtils.getTriggerPurchasesOnServerRunnable(PIOSettingsActivity.this, mSku, false);
			// The runnable from MainActivityUtils is run directly on the calling thread.
			r.run();
	    }
	}
	
	class AccountEditorAdapter extends BaseEditorAdapter
	{
		public AccountEditorAdapter(ParcelableEntity aEntity)
		{
			super(PIOSettingsActivity.this, aEntity);

			// The username field uses email-address input; the password field below uses password
			// input.
			mFields.add(new FieldInfo(PIOSettingsActivity.this.getString(R.string.label_username), "username", 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));

			mFields.add(new FieldInfo(PIOSettingsActivity.this.getString(R.string.label_password), VIRTUAL_PASSWORD, 0)
				.setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)));

			addSeparator(true);

			SpannableStringBuilder msgBuilder = new SpannableStringBuilder();
			// The status text is the label followed by a colon, and getPIOExpirationDate appends
			// the date to the same builder.
			msgBuilder.append(PIOSettingsActivity.this.getString(R.string.label_account_status)).append(":");
			PageSync.getPIOExpirationDate(PIOSettingsActivity.this, msgBuilder);

			// The status row has a null key, so it is bound to no entity value.
			mFields.add(new FieldInfo(msgBuilder, null, 7));

    		// Each purchase row carries its own product id, which PriceInitializer passes to the
    		// purchase flow.
    		mFields.add(new FieldInfo(PIOSettingsActivity.this.getString(R.string.label_buy_1month), VIRTUAL_BUY_1MONTH, 1).setCustomInitializer(new PriceInitializer("net.ixsaza.informant.is1_month")));
    		mFields.add(new FieldInfo(PIOSettingsActivity.this.getString(R.string.label_buy_1year), VIRTUAL_BUY_1YEAR, 1).setCustomInitializer(new PriceInitializer("net.ixsaza.informant.is1_year")));
		}
	}
}

/*
 * Shows one task, event, note or contact on its own screen, picking the model from a "type" class
 * name and a "rowId" string read from the launching intent or from saved state. restoreFromBundle
 * loads the model, fills the action bar and wraps the model in an ItemPreviewContainerNew, while
 * saveToBundle writes the same two keys back. While the activity is resumed, a content observer
 * and a broadcast receiver watch for data changes and route them to dataChanged. dataChanged saves
 * the keys, clears the screen and replays restoreFromBundle.
 */
package net.ixsaza.pi3.mainview.preview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class ItemPreviewActivity extends ActionBarFrameActivity {

	public static final int UPDATE_BROADCAST_MSG = 1;
	
	ItemPreviewContainerNew mPreview;
	BaseModel mModel;

	/**
	 * Created with the activity, so it delivers dataChanged on the thread that built the activity,
	 * not the thread that reported the change.
	 */
	private final Handler mBroadcastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case UPDATE_BROADCAST_MSG:
					dataChanged();
					break;
			}
		}
	};
	
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Debounces bursts: each change cancels the pending update and schedules a new one 350
			// ms later. For example, three notifications 100 ms apart cause a single rebuild 350
			// ms after the last one.
			if(mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
				mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
			}
			Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
			mBroadcastHandler.sendMessageDelayed(msg, 350);
		}
	};

	/**
	 * Unlike the observer, this receiver rebuilds at once, with no delay or merging.
	 */
	BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dataChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation onRestoreInstanceState rebuilds the view instead, so the intent extras are
		// only read on a fresh launch and the view is not built twice.
		if(savedInstanceState == null) {
			// Generate the view according to Intent Data
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			restoreFromBundle(b);
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		saveToBundle(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Expects "type" and "rowId" in the bundle. rowId is parsed as a long for tasks, notes and
	 * contacts, but is passed as a string for event instances. finish() does not return early, so
	 * the container is still created, and with a null model it shows its empty message.
	 */
	private void restoreFromBundle(Bundle bundle) {
		String type = bundle.getString("type");
		String rowId = bundle.getString("rowId");
		
		mActionBar.setCompactMode(true);
		// Adds a button on every call, which is why dataChanged clears the action bar before
		// calling this again.
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(type.equals(ModelTask.class.getName())) {
			mModel = ModelTask.loadTask(this, Long.parseLong(rowId));
			mActionBar.addTitleButton(R.string.title_task_view);
		} else if(type.equals(ModelInstance.class.getName())) {
			mModel = ModelInstance.getInstanceById(this, rowId);
			mActionBar.addTitleButton(R.string.title_event_view);
		} else if(type.equals(ModelNote.class.getName())) {
			mModel = ModelNote.loadNote(this, Long.parseLong(rowId));
			mActionBar.addTitleButton(R.string.title_note_view);
		} else if(type.equals(ModelContact.class.getName())) {
			mModel = ModelContact.loadContact(this, Long.parseLong(rowId));
			mActionBar.addTitleButton(R.string.title_contact_view);
		}
		
		if(mModel == null) {
			finish();
		}
		mPreview = new ItemPreviewContainerNew(this, mModel);
		this.mContainer.addView(mPreview);
		
		mActionBar.hideMenu();
	}
	
	private void saveToBundle(Bundle bundle) {
		// With no model loaded, nothing is written to the bundle.
		if(mModel == null) {
			return;
		}
		bundle.putString("type", mModel.getClass().getName());
		bundle.putString("rowId", mModel.getUniqueId());
	}
	
	@Override
	public void onResume() {
		super.onResume();//important!
		
		ContentResolver contentResolver = getContentResolver();
		// The app's own events are always watched, while device calendar and contacts only with
		// the matching read permission. Passing true also reports changes to any URI below each
		// base URI.
		contentResolver.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
		if(hasPermission(new String[]{Manifest.permission.READ_CALENDAR})) {
			contentResolver.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
		}
		if(hasPermission(new String[]{Manifest.permission.READ_CONTACTS})) {
			contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
		}
		registerReceiver(mPIDataChangeReceiver, new IntentFilter("net.ixsaza.informant.provider.ACTION_DATA_CHANGED"));
	}
	
	@Override
	public void onPause() {
		super.onPause();//important!

		ContentResolver contentResolver = getContentResolver();
		// Each unregister has its own try, so a failure in one, for example a receiver that was
		// never registered, does not skip the other; the error is only logged.
		try {
			contentResolver.unregisterContentObserver(mObserver);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		try {
			unregisterReceiver(mPIDataChangeReceiver);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful result goes to ActionUtils.processEdits first, and if that reports it
        // handled the result, the superclass is not called.
        if (resultCode==RESULT_OK){
        	if(ActionUtils.processEdits(this, intent, requestCode, resultCode)) {
        		return;
        	} 
        } 
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	/**
	 * Rebuilds the preview for the current item after its data changed.
	 */
	private void dataChanged() {
		// Once the item is gone (and the screen finishing) there is nothing to rebuild.
		if (mModel == null)
			return;
		// Reloads by round-tripping the current identity through a bundle, so the model is fetched
		// fresh from storage rather than reused.
		Bundle b = new Bundle();
		saveToBundle(b);
		
		// Clearing first keeps the back button and title from being added twice and avoids
		// stacking a second preview container.
		mActionBar.clear();
		mContainer.removeAllViews();
		
		restoreFromBundle(b);
	}
}

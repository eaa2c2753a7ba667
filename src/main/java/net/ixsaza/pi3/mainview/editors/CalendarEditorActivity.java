/*
 * Activity that creates or edits a calendar row in the app's own calendar provider, with a title,
 * a color and an icon. onCreate builds the entity, either empty or loaded by row id, and merges in
 * the color and icon kept in CalendarInfoCache. initAdapter fills defaults and builds the fields.
 * verify rejects an empty title. doSave writes through a sync-adapter URI, stores the color and
 * icon in the cache, and triggers a sync. The icon and the joined account key live only in the
 * entity; doSave never writes them to the provider.
 */
package net.ixsaza.pi3.mainview.editors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class CalendarEditorActivity extends BaseEditorActivity {
	
	/**
	 * Account name and type joined by a tab, the same format as the rowId of the own-account entry
	 * built in loadAccounts.
	 */
	static private final String KEY_ACCOUNT_NAME_TYPE = "accountNameAndType";
	static private final String KEY_VIRTUAL_ICON = "virtualIcon";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a fresh start builds the entity here; a restore from saved state skips it.
		if (savedInstanceState == null) {
			
			// Row id 0 means a new calendar.
			long rowId = getIntent().getLongExtra("rowId", 0L);
			ParcelableEntity pm;
			
			// Create new
			if (rowId == 0L) {
				pm = new ParcelableEntity();
			// Open for edit
			} else {
				pm = PICalendarContractUtils.getCalendar(this, rowId);
			}
			if (rowId != 0L) {
				// A cached color of 0 counts as "no cached color", so the provider's color is
				// kept.
				int color = CalendarInfoCache.getInstance(this).getColor(rowId);
				if (color != 0) {
					pm.getEntityValues().put("calendar_color", color);
				}
				pm.getEntityValues().put(KEY_VIRTUAL_ICON, CalendarInfoCache.getInstance(this).getIcon(rowId));
			}
			
			initAdapter(pm);
			// A copy of the starting state. doSave compares the title against it to decide between
			// a full update and a color-only update.
			mInitialEntity = new ParcelableEntity(
					mAdapter.getEntity());
		}
		mActionBar.hideMenu(); 
	}
	
	@Override
	protected void initAdapter(ParcelableEntity model) {
		ContentValues values = model.getEntityValues();
		// A calendar without a color, such as a new one, gets one from Utils.getNewColor, which is
		// passed the calendars table and its color column.
		if (values.get("calendar_color") == null) {
			int color = Utils.getNewColor(
					this, 
					PIOwnCalendarContract.Calendars.CONTENT_URI, 
					"calendar_color");
			values.put("calendar_color", color);
		}
		// With no account type the calendar belongs to the app's own account, so the picker key
		// defaults to that account.
		if (!values.containsKey("account_type")) {
			values.put(
					KEY_ACCOUNT_NAME_TYPE, 
					"PIO Calendar" + "\t" + PI.PIO_ACCOUNT_TYPE);
		} else {
			values.put(
					KEY_ACCOUNT_NAME_TYPE, 
					values.getAsString("account_name") + "\t" + values.getAsString("account_type"));
		}
		mAdapter = new CalendarEditorAdapter(model);
		initViews();
	}
	
	@Override
	protected int verify(ParcelableEntity model) {
		ContentValues values = model.getEntityValues();
		String s = values.getAsString("calendar_displayName");
		if (TextUtils.isEmpty(s)) {
			// Calendar title: empty
			return R.string.error_calendar_title_empty;
		}
		return 0;
	}
	
	@Override
	protected boolean doSave(ParcelableEntity model) {
		ContentValues values = model.getEntityValues();
		// Both the insert and the updates go through this URI, which flags the caller as a sync
		// adapter for the entity's account.
		Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_name", values.getAsString("account_name"))
					.appendQueryParameter("account_type", values.getAsString("account_type"))
					.build();
		boolean ok = false;
		boolean failed = false;
		// The alpha byte is stripped before storing, e.g. 0xFF3366CC becomes 0x003366CC. The cache
		// update below puts the alpha back.
		int color = values.getAsInteger("calendar_color") & 0x00FFFFFF;
		String id = values.getAsString("_id");
		ContentResolver cr = getContentResolver();
		try {
			// An empty id means the calendar has not been inserted yet.
			if (TextUtils.isEmpty(id)) {
				ContentValues values2 = new ContentValues();
				values2.put(
						"calendar_displayName", 
						UtilsText.trim(values.getAsString("calendar_displayName")));
				values2.put(
						"name", 
						UtilsText.trim(values.getAsString("calendar_displayName")));
				values2.put(
						"calendar_color", 
						color);	
				values2.put(
						"dirty", 
						1);
				values2.put(
						"account_name", 
						"PIO Calendar");
				values2.put(
						"account_type",
						PI.PIO_ACCOUNT_TYPE);
				// 700 is the owner access level in the calendar contract.
				values2.put(
						"calendar_access_level", 
						700);
				values2.put(
						"calendar_timezone", 
						TimeZone.getDefault().getID());
				values2.put(
						"sync_events",
						1);
				// Make sure user has full access rights
				values2.put(
						"calendar_access_level", 
						700);
				// Only set on API level 14 and later, where this column exists.
				if (Utils.isAPI(14)) {
					values2.put("canOrganizerRespond", 0);
				}
				values2.put(
						"visible",
						1);
				Uri newUri = cr.insert(uri, values2);
				// If the insert returns no URI, id stays empty, so the color-only update and the
				// cache update below are skipped.
				if (null != newUri) {
					id = newUri.getLastPathSegment();
				}
				ok = true;
			} else {
				// An unchanged title sets ok to false, which sends the save down the color-only
				// path after the try block.
				if (mInitialEntity.getEntityValues().getAsString(
						"calendar_displayName").equals(
						values.getAsString("calendar_displayName"))) {
					ok = false;
				} else {
					ContentValues values2 = new ContentValues();
					values2.put(
							"calendar_displayName", 
							UtilsText.trim(values.getAsString("calendar_displayName")));
					values2.put(
							"name", 
							UtilsText.trim(values.getAsString("calendar_displayName")));
					values2.put(
							"calendar_color", 
							color);	
					values2.put(
							"dirty", 
							1);
					cr.update(
							Uri.withAppendedPath(uri, id), 
							values2, 
							null, 
							null);
					ok = true;
				}
			}
		} catch (Exception e) {
			// Any exception marks the save as failed, so false is returned. The color is still
			// written when an id is known.
			ok = false;
			failed = true;
		}
		// Title unchanged or save failed: still store the color
		if ((!ok)
				&& !TextUtils.isEmpty(id)) {
			ContentValues values2 = new ContentValues();
			values2.put(
					"calendar_color", 
					color);	
			values2.put(
					"dirty", 
					1);
			cr.update(
					Uri.withAppendedPath(uri, id), 
					values2, 
					null, 
					null);
		}
		if (!TextUtils.isEmpty(id)) {
			// The cache is keyed by the numeric row id and stores the opaque color together with
			// the chosen icon.
			CalendarInfoCache.getInstance(this).setColorIcon(
					Long.parseLong(id), 
					0xff000000 | color, 
					values.getAsString(KEY_VIRTUAL_ICON));
		}
		// The sync is triggered whether or not the save succeeded.
		Sync.triggerSync(this, "account_type!=0");
		return !failed;
	}
	
	/**
	 * The fields are the editable title, then a color and an icon picker, each using its own
	 * initializer.
	 */
	class CalendarEditorAdapter extends BaseEditorAdapter {
		
		// ============================================================
		// Constructor
		// ============================================================
		
		public CalendarEditorAdapter(ParcelableEntity model) {
			super(CalendarEditorActivity.this, model);
			mFields.add(new FieldInfo(getString(R.string.label_title),
					"calendar_displayName", 0));
			FieldInfo f = new FieldInfo(getString(R.string.label_color),
					"calendar_color", 1);
			f.setCustomInitializer(new ColorInitializer());
			mFields.add(f);
			f = new FieldInfo(getString(R.string.label_icon),
					KEY_VIRTUAL_ICON, 1);
			f.setCustomInitializer(new IconInitializer());
			mFields.add(f);
		}
		
		/**
		 * Adds an account picker over the entries from loadAccounts. On every change of value it
		 * calls getSelectedItem with the parent recorded in init.
		 */
		private void addAccounts() {
			ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();
			loadAccounts(accounts);
			FieldInfo f;
			f = new FieldInfo(
					mCtx.getString(R.string.label_account), 
					KEY_ACCOUNT_NAME_TYPE, 
					1, 
					accounts);
			f.setCustomInitializer(new IdValueInitializer(true) {
				
				private Object mParent = null;
				
				@Override
				public void init(Object parent, FieldInfo field) {
					super.init(parent, field);
					mParent = parent;
				}
				
				@Override
				public void onValueChange() {
					super.onValueChange();
					getSelectedItem(mParent);
				}
				
			});
			mFields.add(f);
		}
		
		/**
		 * The first entry is always the app's own account, followed by one entry per Google
		 * account. An exception from AccountManager is swallowed and leaves whatever entries were
		 * already added.
		 */
		private void loadAccounts(ArrayList<ContentValues> accounts) {
			
			AccountManager am = AccountManager.get(mCtx);
			
			AuthenticatorDescription[] types = am.getAuthenticatorTypes();
			
			try {
				// Add PI
				ContentValues cv = new ContentValues();
				cv.put("rowId", 
						"PIO Calendar" + "\t"
						+ PI.PIO_ACCOUNT_TYPE);
				cv.put("value", 
						mCtx.getString(R.string.app_name));
				cv.put("accountType", 
						PI.PIO_ACCOUNT_TYPE);
				cv.put("accountName", 
						"PIO Calendar");
				cv.put("icon2", 
						R.drawable.icon_pi_online);
				accounts.add(cv);
				if (types != null) {
					for(int i=0;i < types.length;i++) {
						// Only Google accounts are offered
						AuthenticatorDescription type = types[i];
						if (type.type.equalsIgnoreCase("com.google")) {
							Account[] accountsByType = am.getAccountsByType(type.type);
							for (int ii=0;ii < accountsByType.length;ii++) {
								ContentValues cv2 = new ContentValues();
								cv2.put("rowId", 
										type.type + "\t" + accountsByType[ii].name);
								cv2.put("value", 
										accountsByType[ii].name);
								cv2.put("accountType", 
										type.type);
								cv2.put("accountName", 
										accountsByType[ii].name);
								cv2.put("icon2Account", 
										type.type);
								accounts.add(cv2);
							}
						}
					}
				}
			} catch (Exception ex) {
			}
		}

	}

}

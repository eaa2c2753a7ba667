/*
 * Activity that creates, edits or deletes a context row, which has a title, an icon and an owning
 * account. onCreate uses the view-mode preference to choose task or note mode, loads the map from
 * calendar id to account id for that mode, and gives a new context a default account. The adapter
 * builds an account picker from the calendars of the matching item type. doSave inserts or updates
 * the row, or deletes it and inserts a new one when the account changed, then triggers a sync.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ContextEditorActivity extends BaseEditorActivity {
	
	boolean mIsTask;
	/**
	 * Maps calendar id to account id. get turns a calendar into its account, and getKeyByValue
	 * goes back the other way.
	 */
	BiMap<Long, Long> mCalendarAccounts;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		PopupEngine.BasicMenuListener listener = new PopupEngine.BasicMenuListener() {
			
			@Override
			public void itemSelected(int menuId) {
				switch (menuId) {
				// This id matches the one given to setMenu in initAdapter. After deleting,
				// mOkCloseRunnable runs.
				case 7005:
					ActionContext.delete(
							getPopupWrapper(), 
							mAdapter.getEntity().getEntityValues(),
							mOkCloseRunnable);
					break;
				}
			}
		};
		return listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs prefs = Prefs.getInstance(this);
		// View mode 5 is the notes view
		mIsTask = (prefs.getInt("appViewMode") != 5); 
		mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);
		if (savedInstanceState == null) {
			
			long rowId = getIntent().getLongExtra("rowId", 0L);
			ParcelableEntity pm;
			
			pm = PIContractUtils.getContext(this, new String[] { 
					"_id",
					"context_title", 
					"context_icon", 
					"context_account_id",
				}, rowId);
			// Empty values mean no row was found for the id, so the context is new. It gets the
			// account of the default calendar for this mode or, if that calendar is not in the
			// map, the first account in the map. An empty map makes next() throw.
			if (pm.getEntityValues().size() == 0) {
				long defaultCalId = prefs.getLong(mIsTask 
						? "defaultTaskCalendar" 
						: "defaultNoteCalendar");
				long defaultAccountId = mCalendarAccounts.containsKey(defaultCalId)
						? mCalendarAccounts.get(defaultCalId)
						: (Long) mCalendarAccounts.values().iterator().next();
				pm.getEntityValues().put("context_account_id", defaultAccountId);
			}
			
			initAdapter(pm);
			mInitialEntity = new ParcelableEntity(
					mAdapter.getEntity());
		}
	}
	
	@Override
	protected void initAdapter(ParcelableEntity model) {
		mAdapter = new ContextEditorAdapter(model);
		initViews();
		// Only an existing context gets the delete menu.
		if (isNew()) {
			mActionBar.hideMenu(); 
		} else {
			int[] menuItems = { 
					R.string.menu_delete
					};
			int[] menuIds = { 
					7005, 
				};
			mActionBar.setMenu(menuItems, menuIds);
		}
	}
	
	@Override
	protected int verify(ParcelableEntity model) {
		ContentValues values2 = model.getEntityValues();
		do {
			String s = values2.getAsString("context_title");
			if (TextUtils.isEmpty(s)) {
				// Context title: empty
				return R.string.error_context_title_empty;
			}
			Long accountId = values2.getAsLong("context_account_id");
			// The warning id is returned negated, unlike the error id above.
			if (!SyncPrefs.isAccountVisible(this, accountId, true)) {
				// Selected account is hidden
				return -R.string.warning_account_invisible;
			}
		} while (false);
		return 0;
	}
	
	@Override
	protected boolean doSave(ParcelableEntity pm) {
		ContentValues cv = pm.getEntityValues();
		ContentResolver cr = getContentResolver(); 
		// Moving an existing context to another account deletes the old row. Clearing _id then
		// sends the save to the insert branch, so the context is recreated under the new account.
		if ((mInitialEntity.getEntityValues().getAsLong("context_account_id").longValue() !=
				cv.getAsLong("context_account_id").longValue())
				&& (cv.get("_id") != null)) {
			// Account changed: delete old item
			cr.delete(
					PIContract.PIContexts.CONTENT_URI
						.buildUpon()
						.appendPath(cv.getAsString("_id"))
						.build(), 
					null, 
					null);
			cv.putNull("_id");
		}
		ContentValues values = new ContentValues();
		values.put(
				"context_title", 
				UtilsText.trim(cv.getAsString("context_title")));
		values.put(
				"context_icon", 
				cv.getAsString("context_icon"));
		values.put(
				"context_account_id", 
				cv.getAsString("context_account_id"));
		if (cv.get("_id") == null) {
			cr.insert(
					PIContract.PIContexts.CONTENT_URI, 
					values);
		} else {
			cr.update(
					PIContract.PIContexts.CONTENT_URI
						.buildUpon()
						.appendPath(cv.getAsString("_id"))
						.build(), 
					values, 
					null, 
					null);
		}
		Sync.triggerSync(this, "account_type!=0");
		return true;
	}
	
	class ContextEditorAdapter extends BaseEditorAdapter {
		
			// ============================================================
			// Constructor
			// ============================================================
			
			public ContextEditorAdapter(ParcelableEntity model) {
				super(ContextEditorActivity.this, model);
				mFields.add(new FieldInfo(getString(R.string.label_title),
						"context_title", 0));
				ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();
				// Lists calendars of this mode's item type (0 for tasks, 1 for notes) that are
				// visible, plus the calendar of the current account even if it is hidden, so the
				// current choice stays in the list. If that account has no calendar, the clause
				// reads "_id=null" and matches nothing. The sort puts rows with a null _sync_id
				// first, then orders by name ignoring case.
				Cursor c = getContentResolver().query(
						PIContract.PICalendars.CONTENT_URI, 
						new String[] { 
								"_id", 
								"calendar_displayName",
								"calendar_color",
							}, 
						"(item_type=" + (mIsTask ? "0" : "1") + ") "
							+ "AND (" + "visible" + "=1"
							+ " OR _id=" + String.valueOf(mCalendarAccounts.getKeyByValue(
									model.getEntityValues().getAsLong("context_account_id"))) + ") ",
						null,
						"_sync_id" + " IS NOT NULL, " 
							+ "calendar_displayName" + " COLLATE NOCASE");
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							ContentValues cv = new ContentValues();
							// The row id is the account id, not the calendar id, so picking an
							// entry stores an account id in context_account_id.
							cv.put("rowId", 
									mCalendarAccounts.get(c.getLong(0)));
							cv.put("value", 
									c.getString(1));
							cv.put("color", 
									c.getInt(2));
							accounts.add(cv);
						} while (c.moveToNext());
					}
					c.close();
				}
				FieldInfo f = new FieldInfo(getString(R.string.label_icon),
						"context_icon", 1);
				f.setCustomInitializer(new IconInitializer());
				mFields.add(f);
				f = new FieldInfo(getString(R.string.label_account),
						"context_account_id", 1, accounts);
				f.setCustomInitializer(new IdValueInitializer());
				mFields.add(f);
			}
		}

}

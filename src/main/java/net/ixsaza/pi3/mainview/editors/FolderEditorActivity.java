/*
 * Edits one folder record. onCreate loads the folder by the "rowId" extra or, when none is found,
 * picks its account from the default calendar preference. The adapter then builds a title field
 * and an account picker from the calendars provider. verify checks the input, and doSave writes it
 * through the content resolver. mCalendarAccounts is filled in onCreate before initAdapter runs,
 * and both the adapter's query and its picker rows depend on it. After saving, a sync is
 * triggered.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class FolderEditorActivity extends BaseEditorActivity {

    /**
     * Maps calendar id (key) to account id (value), as used by containsKey/get in onCreate;
     * getKeyByValue in the adapter goes from account id back to calendar id.
     */
    BiMap<Long, Long> mCalendarAccounts;
    /**
     * False only in view mode 5. It chooses task or note calendars, the default-calendar
     * preference key and the item_type filter (0 or 1) of the account query.
     */
    boolean mIsTask;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int menuId) {
                switch (menuId) {
                    case 7005: // delete
                        // Deletes using the adapter's current values, not the snapshot taken in
                        // onCreate.
                        ActionFolder.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Prefs prefs = Prefs.getInstance(this);

        // view mode 5 is the notes view
        mIsTask = (prefs.getInt("appViewMode") != 5);
        mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);

        // Skipped on restore, so neither the adapter nor mInitialEntity is rebuilt from the
        // provider here.
        if (icicle == null) {
            ParcelableEntity folder = PIContractUtils.getFolder(this,
                                          new String[] {
                                              "_id",
                                              "folder_title",
                                              "folder_account_id"
                                          },
                                          getIntent().getLongExtra("rowId", 0)
                                          );
            ContentValues values = folder.getEntityValues();

            // Empty values mean no folder matched the rowId. For example, a default calendar 12
            // that is in the map yields its account; otherwise the first account in the map's
            // iteration order is used.
            if (values.size() == 0) {
                String prefsKey = mIsTask ? "defaultTaskCalendar"
                        : "defaultNoteCalendar";
                long calendarId = prefs.getLong(prefsKey);
                long accountId = mCalendarAccounts.containsKey(Long.valueOf(calendarId))
                                  ? mCalendarAccounts.get(Long.valueOf(calendarId))
                                  : mCalendarAccounts.values().iterator().next();
                values.put("folder_account_id", accountId);
            }

            initAdapter(folder);

            // The snapshot is a copy, so doSave can compare the edited account against the loaded
            // one.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        mAdapter = new FolderEditorAdapter(entity);
        initViews();

        // A new folder has no row to delete, so the delete menu is hidden.
        if (isNew()) {
            mActionBar.hideMenu();
        } else {
            int[] menuLabels = {R.string.menu_delete};
            int[] menuIds = {7005};
            mActionBar.setMenu(menuLabels, menuIds);
        }
    }

    @Override
    protected int verify(ParcelableEntity entity) {
        ContentValues values = entity.getEntityValues();

        String title = values.getAsString("folder_title");

        // check title, then account visibility (negative result is a warning)
        if (TextUtils.isEmpty(title)) {
            return R.string.error_folder_title_empty;
        } else if (!SyncPrefs.isAccountVisible(this, values.getAsLong("folder_account_id"), mIsTask)) {
            return - R.string.warning_account_invisible;
        }
        return 0;
    }

    @Override
    protected boolean doSave(ParcelableEntity entity) {
        ContentValues values = entity.getEntityValues();

        ContentResolver resolver = getContentResolver();

        // delete record in case account is changed
        if (mInitialEntity.getEntityValues().getAsLong("folder_account_id").longValue() != 
            values.getAsLong("folder_account_id").longValue()) {
            if (values.get("_id") != null) {
                resolver.delete(PIContract.PIFolders.CONTENT_URI.buildUpon()
                                .appendPath(values.getAsString("_id")).build(), null, null);
                
                values.putNull("_id");
            }
        }

        ContentValues entityValues = new ContentValues();

        // Only the title and the account are written; an existing row is addressed by _id in the
        // URI.
        entityValues.put("folder_title", UtilsText.trim(values.getAsString("folder_title")));
        entityValues.put("folder_account_id", values.getAsLong("folder_account_id"));

        if (values.get("_id") == null) {
            // handle new record
            resolver.insert(PIContract.PIFolders.CONTENT_URI, entityValues);
        } else {
            // update existing record
            resolver.update(PIContract.PIFolders.CONTENT_URI.buildUpon()
                                .appendPath(values.getAsString("_id"))
                                .build(), entityValues, null, null);
        }

        // The sync is limited by the selection "account_type!=0".
        Sync.triggerSync(this, "account_type!=0");

        return true;
    }

    class FolderEditorAdapter extends BaseEditorAdapter {
        public FolderEditorAdapter(ParcelableEntity entity) {
            super(FolderEditorActivity.this, entity);

            mFields.add(new FieldInfo(FolderEditorActivity.this.getString(R.string.label_title), "folder_title", 0));

            ArrayList<ContentValues> accounts = new ArrayList<ContentValues>();

            // Lists visible calendars of the current item type, plus the calendar of the folder's
            // current account even when it is hidden, so the current choice can still be shown.
            // Calendars with a null _sync_id sort first, then by name ignoring case.
            Cursor account = FolderEditorActivity.this.getContentResolver().query(PIContract.PICalendars.CONTENT_URI,
                                                        new String[] {
                                                            "_id",
                                                            "calendar_displayName",
                                                            "calendar_color"
                                                        },
                                                        "(item_type=" + (mIsTask ? 0 : 1) + ") AND " +
                                                        "(visible=1 OR _id=" + mCalendarAccounts.getKeyByValue(entity.getEntityValues().getAsLong("folder_account_id")) + ") ",
                                                        null,
                                                        "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");

            if (account != null && account.moveToFirst()) {
                do {
                    ContentValues item = new ContentValues();
                    // rowId holds the account id, not the calendar id, so a picked row matches the
                    // folder_account_id values.
                    item.put("rowId", mCalendarAccounts.get(Long.valueOf(account.getLong(0))));
                    item.put("value", account.getString(1));
                    item.put("color", Integer.valueOf(account.getInt(2)));
                    accounts.add(item);
                } while (account.moveToNext());
            }
            if (account != null) account.close();

            FieldInfo field = new FieldInfo(FolderEditorActivity.this.getString(R.string.label_account), "folder_account_id", 1, accounts);
            field.setCustomInitializer(new IdValueInitializer());

            mFields.add(field);
        }
    }
}

/*
 * Edits one tag's title, color and icon. onCreate loads them by the intent's row id, and
 * initAdapter assigns a fresh color when none is stored before building three fields for the
 * values. verify rejects an empty title. doSave then inserts a new row or updates the existing one
 * through the tags provider, and triggers a sync. The delete menu entry (id 7005) is shown only
 * for a tag that already exists.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/** Screen to allow editing of tags */
public class TagEditorActivity extends BaseEditorActivity {

    /** Return the menu listener for individual pages of the screen */
    @Override protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override public void itemSelected(int itemId) {
                if (itemId == 7005) {
                    // This handles the 7005 id that initAdapter registers for the delete entry.
                    // ActionTag.delete receives the entity values and mOkCloseRunnable.
                    ActionTag.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                }
            }
        };
    }


    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading happens only on a fresh start. With a saved state, this method builds no entity
        // or adapter itself.
        if (savedInstanceState == null) {
            String projection[] = new String[] {
                "_id", "tag_title", "tag_color", "tag_icon"
            };
            ParcelableEntity entity = PIContractUtils.getTag(this, projection, getIntent().getLongExtra("rowId", 0L));
            initAdapter(entity);
            // The snapshot is taken after initAdapter, so a color generated there is part of the
            // initial state.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }


    /** Initialize the TagEditorAdapter */
    @Override protected void initAdapter(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();
        
        // Pick a new color when none is set
        if (entityValues.get("tag_color") == null) {
            // This runs before the adapter is built, so the color field starts with a value. It
            // applies only when "tag_color" is absent or null.
            entityValues.put("tag_color", Utils.getNewColor(this, PIContract.PITags.CONTENT_URI, "tag_color"));
        }
        
        mAdapter = new TagEditorAdapter(entity);
        
        // All the views of the screen can now be created
        initViews();
        
        // Delete menu only for existing items
        if (isNew()) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenu(new int[] { R.string.menu_delete }, new int[] { 7005 });
        }

    }
    
    
    /** Verify that required values in the entity are valid.  If OK, return 0, otherwise string ID of error message. */
    @Override protected int verify(ParcelableEntity entity) {
        // A null title and an empty title both return the error id. Any other title passes.
        if (TextUtils.isEmpty(entity.getEntityValues().getAsString("tag_title"))) {
            return R.string.error_tag_title_empty;
        } else {
            return 0;
        }
    }


    /** Save values in entity to appropriate tables */
    @Override protected boolean doSave(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();
        ContentValues values = new ContentValues();
        
        values.put("tag_title", entityValues.getAsString("tag_title"));
        // Only these three columns are written. "_id" decides between insert and update and is
        // never copied into the values.
        values.put("tag_color", entityValues.getAsInteger("tag_color"));
        values.put("tag_icon", entityValues.getAsString("tag_icon"));
        
        ContentResolver resolver = getContentResolver();

        // A null "_id" inserts a new row. Otherwise the id is appended to the URI; for example,
        // _id 7 updates CONTENT_URI/7. doSave returns true whatever insert or update produce.
        if (entityValues.get("_id") == null) {
            resolver.insert(PIContract.PITags.CONTENT_URI, values);
        } else {
            Uri uri = PIContract.PITags.CONTENT_URI.buildUpon().appendPath(entityValues.getAsString("_id")).build();
            resolver.update(uri, values, null, null);
        }
        
        // The tag sync uses the selection "account_type!=0", not the smart group editor's
        // "account_type=1".
        Sync.triggerSync(this, "account_type!=0");

        return true;
    }


//-----------------------------------------------------------------------------

    class TagEditorAdapter extends BaseEditorAdapter {
        public TagEditorAdapter(ParcelableEntity entity) {
            super(TagEditorActivity.this, entity);
            mFields.add(new FieldInfo(getString(R.string.label_title), "tag_title", 0));
            FieldInfo colorInfo = new FieldInfo(getString(R.string.label_color), "tag_color", 1);
            // setAllowNone(true) is set on this tag color field.
            colorInfo.setCustomInitializer(new ColorInitializer().setAllowNone(true));
            mFields.add(colorInfo);
            
            FieldInfo iconInfo = new FieldInfo(getString(R.string.label_icon), "tag_icon", 1);
            iconInfo.setCustomInitializer(new IconInitializer());
            mFields.add(iconInfo);
        }
    }
}

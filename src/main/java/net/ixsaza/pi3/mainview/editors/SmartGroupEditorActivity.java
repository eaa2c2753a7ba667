/*
 * Edits one smart group record, which is stored as a title plus a single predicate string.
 * onCreate loads the id, title and predicate for the intent's row id. initAdapter then splits the
 * predicate into two virtual keys, one for including completed items and one for the rest of the
 * rule, and the editor fields bind to these keys. doSave joins the two keys back into one
 * predicate, inserts or updates the provider row, and triggers a sync. The rule field is not
 * edited in place: a click opens SmartGroupRuleConfigureActivity, and its result is written back
 * into the entity.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.sg.SmartGroupRuleConfigureActivity;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/** Screen to allow editing of Smart Groups */
public class SmartGroupEditorActivity extends BaseEditorActivity {
    
    /**
     * These keys live only in the entity's ContentValues. doSave reads them but writes only
     * "title" and "predicate" to the provider, so they never reach a stored column.
     */
    private static final String VIRTUAL_PREDICATE_COMP = "virtualPredicateComp";
    private static final String VIRTUAL_PREDICATE_OTHER = "virtualPredicateOther";


    /** Return the menu listener for individual pages of the screen */
    @Override protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override public void itemSelected(int itemId) {
                // 7005 is the same id that initAdapter registers with setMenu for the delete
                // entry, so this branch runs only for an existing group.
                if (itemId == 7005) {
                    ActionSmartGroup.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                }
            }
        };
    }
        

    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start loads the record here. With a saved state, this method builds no entity or
        // adapter itself.
        if (savedInstanceState == null) {
            String projection[] = new String[] {
                "_id", "title", "predicate"
            };
            // The "rowId" extra defaults to 0L when the intent does not carry it.
            ParcelableEntity entity = PIContractUtils.getSmartGroup(this, projection, getIntent().getLongExtra("rowId", 0L));
            initAdapter(entity);
            // The snapshot is taken after initAdapter, so it already contains the two virtual
            // predicate keys added there.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }


    /** Initialize the SmartGroupEditorAdapter */
    @Override protected void initAdapter(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();
        
        // If either virtual key is missing, both are re-derived from the stored predicate. An
        // entity that already has both keeps its edited values and is not overwritten by the
        // predicate string.
        if (!entityValues.containsKey(VIRTUAL_PREDICATE_COMP) || !entityValues.containsKey(VIRTUAL_PREDICATE_OTHER)) {
            // The parcelable entity has the stored predicate, then parse that into separate components
            String predicate = entityValues.getAsString("predicate");
            entityValues.put(VIRTUAL_PREDICATE_COMP, ModelSmartGroup.getCompPredicate(predicate));
            entityValues.put(VIRTUAL_PREDICATE_OTHER, ModelSmartGroup.getOtherPredicate(predicate));
        }

        mAdapter = new SmartGroupEditorAdapter(entity);
        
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
        // TextUtils.isEmpty is true for both null and "", so a missing title and a blank title
        // both fail. The error reuses the tag title message.
        if (TextUtils.isEmpty(entity.getEntityValues().getAsString("title"))) {
            return R.string.error_tag_title_empty;
        } else {
            return 0;
        }
    }


    /** Save values in entity to appropriate tables */
    @Override protected boolean doSave(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();
        ContentValues values = new ContentValues();
        
        values.put("title", entityValues.getAsString("title"));
        // The predicate is rebuilt from the checkbox value (read as an Integer) and the rule
        // string. Any edits to either field are stored only through this assembled string.
        values.put("predicate", 
            ModelSmartGroup.assemblePredicates(entityValues.getAsInteger(VIRTUAL_PREDICATE_COMP), 
            entityValues.getAsString(VIRTUAL_PREDICATE_OTHER)));
        
        ContentResolver resolver = getContentResolver();

        // A null "_id" means a new row, which is inserted. Otherwise the id is appended to the
        // content URI; for example, _id 42 updates CONTENT_URI/42. The results of insert and
        // update are not checked, and doSave returns true either way.
        if (entityValues.get("_id") == null) {
            resolver.insert(PIContract.PISmartGroups.CONTENT_URI, values);
        } else {
            Uri uri = PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendPath(entityValues.getAsString("_id")).build();
            resolver.update(uri, values, null, null);
        }
        
        // The sync is requested after either write, with the selection "account_type=1".
        Sync.triggerSync(this, "account_type=1");

        return true;
    }


//-----------------------------------------------------------------------------

    class SmartGroupEditorAdapter extends BaseEditorAdapter {
        /**
         * Fields are added in display order: title, completed-items checkbox, an unlabeled keyless
         * entry, then the rule button. The third FieldInfo argument is 0 for the title, 1 for the
         * two custom-initialized fields and 2 for the keyless entry.
         */
        public SmartGroupEditorAdapter(ParcelableEntity entity) {
            super(SmartGroupEditorActivity.this, entity);
            mFields.add(new FieldInfo(getString(R.string.label_title), "title", 0));
            FieldInfo fieldComp = new FieldInfo(getString(R.string.label_include_completed), VIRTUAL_PREDICATE_COMP, 1);
            fieldComp.setCustomInitializer(new CheckBoxInitializer(SmartGroupEditorActivity.this));
            mFields.add(fieldComp);
            // This entry has no label and no key, so it binds to no entity value.
            mFields.add(new FieldInfo(null, null, 2));
            FieldInfo fieldOther = new FieldInfo(getString(R.string.label_rule), VIRTUAL_PREDICATE_OTHER, 1);
            fieldOther.setCustomInitializer(new BasicCustomInitializer() {
                /** Initialize the value of the button field */
                @Override public void init(Object fieldView, FieldInfo info) {
                    // The button shows the rule formatted by ModelSmartGroup.formatDisplayRule
                    // rather than the raw predicate text.
                    ButtonFieldView field = (ButtonFieldView) fieldView;
                    ContentValues values = field.getModel();
                    String key = values.getAsString(VIRTUAL_PREDICATE_OTHER);
                    String displayRule = ModelSmartGroup.formatDisplayRule(SmartGroupEditorActivity.this, key);
                    field.mValue.setText(displayRule);
                    field.mValue.setCompoundDrawables(null, null, null, null);    // Remove pencil
                }


                @Override public void onClick(Object fieldView) {
                    ButtonFieldView field = (ButtonFieldView) fieldView;
                    ContentValues values = field.getModel();
                    
                    Intent intent = new Intent(SmartGroupEditorActivity.this, SmartGroupRuleConfigureActivity.class);
                    // "cookie" carries this field's key and "rule" carries the current rule
                    // string. Request code 119 identifies the result when it comes back.
                    intent.putExtra("cookie", (String) field.mInfo.mKey);
                    intent.putExtra("rule", values.getAsString(VIRTUAL_PREDICATE_OTHER));
                    SmartGroupEditorActivity.this.startActivityForResult(intent, 119);
                }

                @Override public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri uri) {
                    // The returned "rule" replaces the virtual rule value. notifyDataSetChanged
                    // lets init run again, so the button shows the new formatted text.
                    entity.getEntityValues().put(VIRTUAL_PREDICATE_OTHER, bundle.getString("rule"));
                    notifyDataSetChanged();
                }
            });
            mFields.add(fieldOther);
        }
    }
}

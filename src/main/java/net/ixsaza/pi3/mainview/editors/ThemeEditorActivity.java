package net.ixsaza.pi3.mainview.editors;

import android.content.ContentValues;
import android.os.Bundle;

import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/** Screen to allow editing of the theme */
public class ThemeEditorActivity extends BaseEditorActivity {

    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            ParcelableEntity entity = new ParcelableEntity();
            Prefs prefs = Prefs.getInstance(this);

            // Each color constant doubles as its preference key in decimal form, so a constant of
            // 5 is stored under "5". Load and save must use the same keys.
            for (int color: ThemePrefs.ALL_COLORS) {
                entity.getEntityValues().put("" + color, prefs.getInt("" + color));
            }
            
            initAdapter(entity);
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
        
        // This sits outside the fresh-start check, so the menu is also hidden when the activity is
        // restored.
        mActionBar.hideMenu();    // Theme editor has no menu
    }


    /** Initialize the ThemeEditorAdapter */
    @Override protected void initAdapter(ParcelableEntity entity) {        
        mAdapter = new ThemeEditorAdapter(entity);
        
        // All the views of the screen can now be created; the separators are fields of their own
        initViews();
    }


    /** Verify that required values in the entity are valid.  If OK, return 0, otherwise string ID of error message. */
    @Override protected int verify(ParcelableEntity entity) { 
        // Every color value is accepted.
        return 0;
    }


    /** Save values in entity to appropriate tables */
    @Override protected boolean doSave(ParcelableEntity entity) {
        ContentValues entityValues = entity.getEntityValues();
        
        // All colors are written back, including unchanged ones.
        for (int color: ThemePrefs.ALL_COLORS) {
            Prefs.getInstance(this).setInt("" + color, entityValues.getAsInteger("" + color));
        }
        
        return true;
    }


//-----------------------------------------------------------------------------

    class ThemeEditorAdapter extends BaseEditorAdapter {
        public ThemeEditorAdapter(ParcelableEntity entity) {
            super(ThemeEditorActivity.this, entity);
            mIsTablet = false;    // Never use tablet layout
            
            // Add the colors
            for (int i = 0; i < ThemePrefs.ALL_COLORS.length; ++i) {
                // ALL_COLOR_NAMES is indexed in step with ALL_COLORS, so it must be in the same
                // order and at least as long.
                FieldInfo fieldInfo = new FieldInfo(getString(ThemePrefs.ALL_COLOR_NAMES[i]), "" + ThemePrefs.ALL_COLORS[i], 1);
                // Unlike tags, theme colors are not given a "none" choice.
                fieldInfo.setCustomInitializer(new ColorInitializer());
                mFields.add(fieldInfo);
                addSeparator();
            }
        }
    }
}

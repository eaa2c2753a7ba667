/*
 * Backs a settings row whose integer preference is an index into a fixed array of string resource
 * ids. Each tap moves to the next index and wraps to 0 after the last, and the row text is the
 * string at the current index.
 */
package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;

public class InitializerToggle implements SettingInitializer {
    protected Prefs mPrefs;
    String mKey;
    /**
     * Protected because the subclass in PageActionBar reads its length.
     */
    protected int[] mLabels;
    boolean mNeedsRelaunch;
    SettingsActivity mParent;


    /* <Needs Relaunch Section> */

    public InitializerToggle setNeedsRelaunch(SettingsActivity parent) {
        mNeedsRelaunch = true;
        mParent = parent;
        return this;
    }

    /* </Needs Relaunch Section> */



    /* <Init Section> */

    public InitializerToggle(Prefs prefs, String key, int[] labels) {
        mPrefs = prefs;
        mKey = key;

        mLabels = labels;
    }

    /* </Init Section> */



    /* <Abstract Implementation> */

    @Override
    public boolean isInMenuTrigger(View view, int pos, int count) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean getRightPriority() {
        return false;
    }

    @Override
    public Drawable getRightDrawable() {
        return null;
    }

    @Override
    public CharSequence getValue() {
        // The stored int is used directly as an index, so it has to lie in 0..mLabels.length-1.
        return mPrefs.mCtx.getString(mLabels[mPrefs.getInt(mKey)]);
    }

    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        // With two labels the value alternates: 0 gives 1, and 1 gives (1+1)%2 = 0.
        mPrefs.setInt(mKey, (mPrefs.getInt(mKey) + 1) % mLabels.length);

        if(mNeedsRelaunch) {
            if(null != mParent) {
                mParent.setNeedsRelaunch();
            }
        }
    }

    /* </Abstract Implementation> */
}

/*
 * Backs a settings row whose value is a boolean preference: the row shows a checked or unchecked
 * icon for the stored value, and a tap flips it. When permissions are given and the tapping
 * context is a BaseActivity, the flip waits until those permissions are held, asking for them and
 * re-running the tap from a callback. setNeedsRelaunch is chained after construction so that each
 * flip also flags the parent settings activity.
 */
package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.Utils;

public class InitializerCheckBox implements SettingInitializer {
    Prefs mPrefs;
    String mKey;
    Drawable mCheckBoxOff;
    Drawable mCheckBoxOn;
    boolean mNeedsRelaunch;
    SettingsActivity mParent;

    /**
     * Null or empty means the tap toggles without any permission check.
     */
    String[] mPermissions = null;

    /* <Needs Relaunch Section> */

    public InitializerCheckBox setNeedsRelaunch(SettingsActivity parent) {
        // Returns this so the call can be chained onto the constructor, as PageActionBar does.
        mNeedsRelaunch = true;
        mParent = parent;
        return this;
    }

    /* </Needs Relaunch Section> */



    /* <Init Section> */

    public InitializerCheckBox(Prefs prefs, String key) {
        this(prefs, key, null);
    }

    public InitializerCheckBox(Prefs prefs, String key, String[] permissions) {
        mPrefs = prefs;
        mKey = key;

        // Both icons are built once here, so getRightDrawable only has to pick one on each redraw.
        mCheckBoxOff = Utils.getColoredIcon(mPrefs.mCtx, R.drawable.btn_check_off, 4);
        mCheckBoxOn = Utils.getColoredIcon(mPrefs.mCtx, R.drawable.btn_check_on, 4);

        mPermissions = permissions;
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
        return true;
    }

    @Override
    public Drawable getRightDrawable() {
        // Read on every call, so the icon follows the stored value even when something else
        // changes it.
        if(mPrefs.getBoolean(mKey))
            return mCheckBoxOn;
        else
            return mCheckBoxOff;
    }

    @Override
    public CharSequence getValue() {
        return " ";
    }

    /* </Abstract Implementation> */


    /* <Event Handlers> */

    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        // Stays true when no check applies, either because there are no permissions or because ctx
        // is not a BaseActivity.
        boolean blGoMethod = true;

        if(mPermissions != null && mPermissions.length > 0 && ctx instanceof BaseActivity) {
            final BaseActivity activity = ((BaseActivity)ctx);

            blGoMethod = BaseActivity.hasPermission(activity, mPermissions);

            if(!blGoMethod) {
                // Retry the tap once the permissions have been granted
                activity.requestPermission
                        (
                                mPermissions,
                                new Runnable() {
                                    public void run() {
                                        // The re-entered call checks the permissions again before
                                        // it flips the value.
                                        onTap(ctx, adapter);
                                    }
                                }
                        );
            }
        }

        if(blGoMethod) {
            mPrefs.setBoolean(mKey, !mPrefs.getBoolean(mKey));
            // Subclass hook that runs after the new value is stored and before the relaunch flag
            // is raised.
            valueChanged();

            if (mNeedsRelaunch) {
                if (null != mParent) {
                    mParent.setNeedsRelaunch();
                }
            }
        }
    }

    /**
     * Empty by default; an override can read the new value back from mPrefs.
     */
    protected void valueChanged() {
    }

    /* </Event Handlers> */
}

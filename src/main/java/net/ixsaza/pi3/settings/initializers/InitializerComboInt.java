/*
 * Backs a settings row holding an integer preference picked from a fixed set: the row text is the
 * label mapped to the stored value, and a tap opens a single-choice dialog. mValues fixes the
 * order of the dialog entries, and mLabels maps each value to its label. Choosing an entry stores
 * the value, refreshes the adapter, closes the dialog, runs the valueChanged hook and, if
 * setNeedsRelaunch was called, flags the parent activity.
 */
package net.ixsaza.pi3.settings.initializers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;

public class InitializerComboInt implements SettingInitializer {
    /**
     * Protected so that anonymous subclasses overriding valueChanged can read and write other
     * preferences.
     */
    protected Prefs mPrefs;
    String mKey;
    int[] mValues;
    SparseArray<? extends CharSequence> mLabels;
    boolean mNeedsRelaunch;
    SettingsActivity mParent;


    /* <Needs Relaunch Section> */

    public InitializerComboInt setNeedsRelaunch(SettingsActivity parent) {
        mNeedsRelaunch = true;
        mParent = parent;
        return this;
    }

    /* </Needs Relaunch Section> */



    /* <Init Section> */

    public InitializerComboInt(Prefs prefs, String key, int[] values, SparseArray<? extends CharSequence> labels) {
        mPrefs = prefs;
        mKey = key;

        mValues = values;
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
        // SparseArray.get returns null for a key it lacks, so a stored value with no label yields
        // null.
        return mLabels.get(mPrefs.getInt(mKey));
    }

    /* </Abstract Implementation> */



    /* <Event Handlers> */

    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setInverseBackgroundForced(true);
        builder.setTitle(R.string.title_value_selector);

        CharSequence[] modes = new CharSequence[mValues.length];
        int mode = mPrefs.getInt(mKey);
        // Stays -1 when the stored value is not in mValues, which leaves no item checked in the
        // dialog.
        int ix = -1;

        for(int i = 0; i < mValues.length; i++) {
            // Labels follow the order of mValues, so dialog position i maps back to mValues[i];
            // with values {0,1,2} and a stored 1, ix becomes 1.
            modes[i] = mLabels.get(mValues[i]);
            if(mode == mValues[i])
                ix = i;
        }

        builder.setSingleChoiceItems
                (
                        modes,
                        ix,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int ix) {
                                // This ix is the clicked position and shadows the outer one;
                                // mValues turns it back into the value to store.
                                mPrefs.setInt(mKey, mValues[ix]);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                // Runs after the list has been refreshed, so an override that
                                // changes other preferences must refresh the list itself, as
                                // PageActionBar does.
                                valueChanged();

                                if (mNeedsRelaunch) {
                                    if (null != mParent)
                                        mParent.setNeedsRelaunch();
                                }
                            }
                        }
                );

        builder.show();
    }

    protected void valueChanged() {
    }

    /* </Event Handlers> */
}

package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;

public class InitializerInfo implements SettingInitializer {

    /* <Init Section> */

    public InitializerInfo() {
    }

    /* </Init Section> */



    /* <Abstract Implementation> */

    @Override
    public boolean isInMenuTrigger(View view, int pos, int count) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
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
        return null;
    }

    /**
     * Does nothing, so a tap that reaches this row has no effect.
     */
    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
    }

    /* </Abstract Implementation> */
}

/*
 * Contract for the behaviour behind a settings row: state flags, value text and right-hand icon
 * for display, and onTap to handle a tap with the list adapter.
 */
package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;

public interface SettingInitializer {
    boolean isInMenuTrigger(View view, int pos, int count);
    boolean isEnabled();
    boolean isSelectable();
    boolean getRightPriority();
    Drawable getRightDrawable();
    CharSequence getValue();

    void onTap(Context ctx, GroupedListAdapter adapter);
}

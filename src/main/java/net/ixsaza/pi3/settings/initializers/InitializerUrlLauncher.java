/*
 * A row that opens a fixed address in another app when tapped; it shows no value text and no icon.
 */
package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;

public class InitializerUrlLauncher implements SettingInitializer {

    /**
     * Null or empty makes a tap do nothing.
     */
    private String Url=null;

    /* <Init Section> */

    public InitializerUrlLauncher(String url) {

        Url=url;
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
        return null;
    }

    /* </Abstract Implementation> */



    /* <Event Handlers> */

    public void onTap(final Context ctx, final GroupedListAdapter adapter) {
        if(Url!=null&&Url.length()>0) {
            // ACTION_VIEW lets the system choose the app; startActivity throws
            // ActivityNotFoundException if no app can handle it.
            Intent goToUrl = new Intent(Intent.ACTION_VIEW);
            goToUrl.setData(Uri.parse(Url));
            ctx.startActivity(goToUrl);
        }
    }

    /* </Event Handlers> */
}

/*
 * Shows a disclaimer row and puts an install button in the parent page's footer; the button opens
 * a store listing through an ACTION_VIEW intent. The page has no menu and ignores activity
 * results.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.shared.Utils;

public class PageWidget extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageWidget(SettingsActivity activity, SettingsPage parent) {
        super(activity, parent);
        
        GroupedListGroup info = new GroupedListGroup(this, null, null, false, false, null, null);
        info.add(new GroupedListItem(0, mParent.getString(R.string.widget_disclaimer), new InitializerInfo()));
        mGroups.add(info);
        
        Button install = new Button(activity);
        LinearLayout buttonLayout = new LinearLayout(activity);
        // Pads each side by a quarter of the screen width; on a 1080 px wide display that is 270
        // px per side, leaving 540 px for the button.
        int padding = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 4;
        buttonLayout.setPadding(padding, 0, padding, 0);
        install.setText(R.string.button_install);
        install.setLayoutParams(Utils.fillLineLayout());
        install.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.ixsaza.pi3widget")));
            }
        });
        buttonLayout.addView(install);
        
        // The button goes into the SettingsPage footer, not into the list groups.
        parent.setFooter(buttonLayout);
        
        refresh();
    }

    public void itemSelected(int command) {
    }


    public void onResume() {
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    public void refresh() {
        // No menu on this page, so refresh only hides the action bar menu and redraws.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }
    
    public int getPage() {
        return 18;
    }

}

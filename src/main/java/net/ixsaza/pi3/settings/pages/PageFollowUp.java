/*
 * Shows a one-row notice and puts an install button into the page footer; pressing the button
 * opens the follow-up app's store page through an ACTION_VIEW intent. The footer is set on the
 * SettingsPage passed to the constructor, while mParent starts the activity.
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

/**
 * Settings page with a notice about the follow-up app and an install button in the footer, like
 * PageWidget.
 */
public class PageFollowUp extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageFollowUp(SettingsActivity activity, SettingsPage parent) {
        super(activity, parent);

        GroupedListGroup info = new GroupedListGroup(this, null, null, false, false, null, null);
        // InitializerInfo is built with no preference key, so this row only shows the disclaimer
        // text.
        info.add(new GroupedListItem(0, mParent.getString(R.string.followup_disclaimer), new InitializerInfo()));
        mGroups.add(info);

        Button install = new Button(activity);
        LinearLayout buttonLayout = new LinearLayout(activity);
        // The button spans the middle half of the display width.
        int padding = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 4;
        buttonLayout.setPadding(padding, 0, padding, 0);
        install.setText(R.string.button_install);
        install.setLayoutParams(Utils.fillLineLayout());
        install.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.ixsaza.followup")));
            }
        });
        buttonLayout.addView(install);
        parent.setFooter(buttonLayout);

        refresh();
    }

    public int getPage() {
        return 23;
    }

    /**
     * Hides the action bar menu, since the only action on this page is the footer button, and then
     * notifies the list.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Empty: clicks are handled by the button's own listener, and the store page is opened without
     * asking for a result.
     */
    public void itemSelected(int command) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }
}

package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.helpshift.support.Support;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.shared.Utils;

public class PageAbout extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageAbout(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        GroupedListAdapter.GroupedListGroup group;


        group = new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(mParent.getString(R.string.app_name_long));
        sb.append(" v.");

        try {
            // If the package lookup throws, the exception is swallowed and the title ends in " v."
            // with no version.
            android.content.pm.PackageInfo info = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);

            sb.append(info.versionName);
        } catch(Exception ex) {}

        // Covers the whole title built so far, name and version, at twice the normal size;
        // INCLUSIVE_EXCLUSIVE grows the span for text inserted at its start but not at its end.
        sb.setSpan(new RelativeSizeSpan(2.0f), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        group.add(new GroupedListAdapter.GroupedListItem(0, sb, new InitializerInfo()));
        group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_copyright), new InitializerInfo()));

        mGroups.add(group);



        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A display 1080 pixels wide gives 270 pixels of padding on each side, so the button fills
        // the middle half.
        int padding = display.getWidth() / 4;

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(padding, 0, padding, 0);

        Button button = new Button(activity);
        button.setText(R.string.button_support_feedback);
        button.setLayoutParams(Utils.fillLineLayout());
        button.setOnClickListener
                (
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Opens the Helpshift support conversation with the settings
                                // activity as its host.
                                Support.showConversation(mParent);
                            }
                        }
                );

        footer.addView(button);

        page.setFooter(footer);



        refresh();
    }

    public int getPage() {
        return 14;
    }



    /* <Event Handlers> */

    public void itemSelected(int pos) {
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
    }

    public void onResume() {
    }

    /* </Event Handlers> */



    /* <Helpers> */

    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /* </Helpers> */
}

/*
 * Builds the support page: an untitled group with one row of disclaimer text, and a footer of
 * stacked buttons. The buttons open two web pages in a browser, show the support conversation or
 * FAQs, or start the unlock-code flow. refresh sets up a one-item action bar menu whose id, 1502,
 * itemSelected matches again to send logs. Sending logs and unlocking both need a permission. Each
 * checks first and, if the permission is missing, requests it with a runnable that calls the same
 * method again, so the check repeats before any work is done.
 */
package net.ixsaza.pi3.settings.pages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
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
import net.ixsaza.pi3.shared.UnlockCode;
import net.ixsaza.pi3.shared.Utils;

/**
 * Support settings page.
 * 
 * 
 */
public class PageSupport extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {


    /**
     * Constructor.
     * @param activity the parent activity
     */
    public PageSupport(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // Disclaimer
        int resid = R.string.support_disclaimer;
        // The disclaimer row is paired with an InitializerInfo rather than an initializer tied to
        // a preference key.
        GroupedListAdapter.GroupedListGroup group = new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
        GroupedListAdapter.GroupedListItem featuresItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(resid),
                new InitializerInfo());
        group.add(featuresItem);
        mGroups.add(group);

        // Footer
        
        // Help buttons
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Each side is padded by a quarter of the screen width, which leaves the middle half for
        // the buttons. On a 1080-pixel-wide display that is 270 pixels per side and 540 for the
        // buttons.
        int width = (int)(display.getWidth() / 4);
        footer.setPadding(width, 0, width, 0);
        // The layout is vertical, so buttons appear top to bottom in the order addButton is
        // called.
        addButton(footer, R.string.privacy_policy, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/company-press/privacy/")));
            }
        });
        addButton(footer, R.string.button_visit_forum, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/questions/")));
            }
        });
        // A separator divides the two web-link buttons from the support and unlock actions below
        // them.
        footer.addView(Utils.getSeparatorView(activity));
        addButton(footer, R.string.button_contact_support, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Support.showConversation(mParent);
            }
        });
        addButton(footer, R.string.button_show_faqs, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Support.showFAQs(mParent);
            }
        });
        addButton(footer, R.string.unlock_application, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onUnlockApplication();
            }
        });
        // The footer goes to the page itself, not into mGroups, so it is not one of the adapter's
        // rows.
        page.setFooter(footer);

        // refresh sets up this page's menu and redraws the list.
        refresh();
    }


    /**
     * Adds a button to the specified layout
     * @param layout the layout to add to
     * @param textId the string resource id
     * @param onClick the listener
     */
    private void addButton(ViewGroup layout, int textId, View.OnClickListener onClick) {
        // The button uses the layout's own context, and Utils.fillLineLayout supplies its layout
        // params.
        Button b = new Button(layout.getContext());
        b.setText(textId);
        b.setLayoutParams(Utils.fillLineLayout());
        b.setOnClickListener(onClick);
        layout.addView(b);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPage() {
        return 21;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // Label ids and item ids are parallel arrays: menu_email_logs gets id 1502, which is the
        // value itemSelected compares against.
        mParent.mActionBar.setMenu(
                new int[] {R.string.menu_email_logs}, 
                new int[] {1502});
        notifyDataSetChanged();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void itemSelected(int menuItem) {
        if (menuItem == 1502) {
            onSendLog();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
    }


    /**
     * Called when the e-mail logs menu item is selected
     */
    protected void onSendLog() {
        // Sending logs needs external-storage access. Without it, read and write permissions are
        // requested together, and the runnable re-enters onSendLog, which checks again before
        // calling Utils.sendLog.
        boolean permission = mParent.hasPermissionForSDCard();
        if (!permission) {
            mParent.requestPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 
                    new Runnable(){public void run() { 
                        onSendLog();
                    }},
                    null);
            // Returning here means nothing is sent until a later call passes the permission check.
            return;
        }
        Utils.sendLog (mParent);
    }


    /**
     * Called when unlock application is selected
     */
    private void onUnlockApplication() {
        // Unlocking needs the GET_ACCOUNTS permission. It uses the same request-then-retry pattern
        // as onSendLog, so UnlockCode.enterUnlockCode runs only once the check passes.
        boolean permission = mParent.hasPermission(Manifest.permission.GET_ACCOUNTS);
        if (!permission) {
            mParent.requestPermission(Manifest.permission.GET_ACCOUNTS, new Runnable() { public void run() { onUnlockApplication(); }});
            return;
        }
        UnlockCode.enterUnlockCode(mParent);
    }
}

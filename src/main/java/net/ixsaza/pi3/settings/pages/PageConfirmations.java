/*
 * Builds one titled group of three check boxes, one for each delete confirmation key, and draws it
 * with refresh; the remaining interface methods do nothing.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;

/**
 * Settings page for the delete confirmations. The actions read these keys each time they ask, so
 * no relaunch is needed.
 */
public class PageConfirmations extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageConfirmations(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // Single delete, multiple delete and backup delete each have their own key, so each
        // confirmation is switched on or off independently.
        GroupedListGroup confirm = new GroupedListGroup(this, mParent.getString(R.string.label_confirm_before), null, false, false, null, null);
        confirm.add(new GroupedListItem(0, mParent.getString(R.string.label_confirm_delete),
                new InitializerCheckBox(mParent.getPrefs(), "confirmDelete")));
        confirm.add(new GroupedListItem(0, mParent.getString(R.string.label_confirm_delete_multi),
                new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteMulti")));
        confirm.add(new GroupedListItem(0, mParent.getString(R.string.label_confirm_delete_backup),
                new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteBackup")));
        mGroups.add(confirm);

        refresh();
    }

    public int getPage() {
        return 4;
    }

    /**
     * Hides the action bar menu, as the page has no commands, and then notifies the list so the
     * three rows are drawn.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Empty, like onActivityResult and onResume: the page has no commands, starts nothing for a
     * result and has no state to reload.
     */
    public void itemSelected(int command) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }
}

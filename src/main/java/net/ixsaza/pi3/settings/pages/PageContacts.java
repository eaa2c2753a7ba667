/*
 * Builds two groups: an untitled one with a toggle for the order in which names are shown, and a
 * contact filters group with check boxes for the group and company filters. Every row asks for a
 * relaunch, and refresh draws the list at the end of the constructor.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;

/**
 * Contacts settings page: the name order and which filters the contact view offers.
 */
public class PageContacts extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageContacts(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        GroupedListGroup names = new GroupedListGroup(this, null, null, false, false, null, null);
        // displayOrder: 0 first name first, 1 last name first.
        names.add(new GroupedListItem(0, mParent.getString(R.string.label_display_order),
                new InitializerToggle(mParent.getPrefs(), "displayOrder",
                        new int[] {R.string.label_display_order_first_last, R.string.label_display_order_last_first})
                .setNeedsRelaunch(mParent)));
        mGroups.add(names);

        GroupedListGroup filters = new GroupedListGroup(this, mParent.getString(R.string.label_contact_filters), null, false, false, null, null);
        // Each filter has its own key, so the contact view can offer either filter, both or
        // neither.
        filters.add(new GroupedListItem(0, mParent.getString(R.string.label_groups),
                new InitializerCheckBox(mParent.getPrefs(), "contactGroupFilter").setNeedsRelaunch(mParent)));
        filters.add(new GroupedListItem(0, mParent.getString(R.string.label_filter_companies),
                new InitializerCheckBox(mParent.getPrefs(), "contactCompanyFilter").setNeedsRelaunch(mParent)));
        mGroups.add(filters);

        refresh();
    }

    public int getPage() {
        return 5;
    }

    /**
     * Hides the action bar menu and notifies the list. itemSelected, onActivityResult and onResume
     * are empty because the page has no commands, results or state to reload.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    public void itemSelected(int command) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }
}

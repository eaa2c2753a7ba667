/*
 * Lists seven checkboxes, Sunday through Saturday, under the working-days heading. Each one is
 * bound to a "work" plus day-name preference and flagged through setNeedsRelaunch. The page has no
 * menu and handles no activity results, so refresh only hides the action bar menu and redraws.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;

public class PageWork extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    public PageWork(SettingsActivity activity, SettingsPage parent) {
        super(activity, parent);
        
        // One titled group holds all seven day rows, in Sunday-first order.
        GroupedListGroup weekend = new GroupedListGroup(this, mParent.getString(R.string.label_working_days), null, false, false, null, null);

        // The preference keys are "work" followed by the English day name; renaming a key detaches
        // its row from values already stored under the old key.
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_sunday),
                new InitializerCheckBox(mParent.getPrefs(), "workSunday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_monday),
                new InitializerCheckBox(mParent.getPrefs(), "workMonday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_tuesday),
                new InitializerCheckBox(mParent.getPrefs(), "workTuesday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_wednesday),
                new InitializerCheckBox(mParent.getPrefs(), "workWednesday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_thursday),
                new InitializerCheckBox(mParent.getPrefs(), "workThursday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_friday),
                new InitializerCheckBox(mParent.getPrefs(), "workFriday")
                .setNeedsRelaunch(mParent)));
        weekend.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_saturday),
                new InitializerCheckBox(mParent.getPrefs(), "workSaturday")
                .setNeedsRelaunch(mParent)));
        
        mGroups.add(weekend);
        
        // Hides the action bar menu and triggers the first redraw once the group is in place.
        refresh();
    }

    public void itemSelected(int command) {
    }


    public void onResume() {
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }
    
    public int getPage() {
        return 16;
    }
}

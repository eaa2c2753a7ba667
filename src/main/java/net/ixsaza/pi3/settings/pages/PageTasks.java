/*
 * Builds the task settings list once, in the constructor, as three groups of rows. Each row binds
 * a label to a preference key through an initializer that reads mParent.getPrefs(). The first,
 * untitled group holds a disclaimer plus the hide-future, importance and collapsible-children
 * settings. The second covers what each task row shows and how many title lines it gets, and the
 * third picks which filters show completed tasks. Every checkbox and the importance toggle are
 * flagged with setNeedsRelaunch, while the two combo settings are not.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.util.SparseArray;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Task settings page.
 * 
 * 
 */
public class PageTasks extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {


    /**
     * Constructor.
     * @param activity the parent activity
     */
    public PageTasks(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // Disclaimer
        int resid = R.string.task_disclaimer;
        // The disclaimer row uses an InitializerInfo, so unlike the rows below it is tied to no
        // preference key.
        GroupedListAdapter.GroupedListGroup group = new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
        GroupedListAdapter.GroupedListItem infoItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(resid),
                new InitializerInfo());
        group.add(infoItem);

        // Hide future tasks
        int[] vals = {-1, 0, 10, 1, 2, 3, 6};
        int[] textIds = {
                R.string.hide_future_none,
                R.string.hide_future_all,
                R.string.hide_future_1_week,
                R.string.hide_future_1_month,
                R.string.hide_future_2_months,
                R.string.hide_future_3_months,
                R.string.hide_future_6_months};
        // The sparse array maps each int value to its resolved label string, which the combo
        // initializer receives together with the raw values.
        SparseArray<String> labels = UtilsText.getStringSparseArray(mParent, vals, textIds);
        GroupedListAdapter.GroupedListItem hideFutureItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_hide_future_tasks), 
            new InitializerComboInt(mParent.getPrefs(), "taskHideFuture1", vals, labels));
        group.add(hideFutureItem);

        // Importance method
        GroupedListAdapter.GroupedListItem importanceItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_importance), 
                new InitializerToggle(mParent.getPrefs(), "taskImportance", new int[]{R.string.label_simple, R.string.label_franklin_covey}).setNeedsRelaunch(mParent));
        group.add(importanceItem);

        // Child tasks collapsible
        GroupedListAdapter.GroupedListItem childItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_children_collapsible), 
                new InitializerCheckBox(mParent.getPrefs(), "taskExpandableParents").setNeedsRelaunch(mParent));
        group.add(childItem);
        // Each group is added to mGroups before the variable is reused, and the order of these
        // adds sets the order of the groups on the page.
        mGroups.add(group);

        // Task list items
        group = new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_show_in_task_list), null, false, false, null, null);
        GroupedListAdapter.GroupedListItem taskShowCheckItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_show_check), 
                new InitializerCheckBox(mParent.getPrefs(), "taskShowCheck").setNeedsRelaunch(mParent));
        group.add(taskShowCheckItem);
        GroupedListAdapter.GroupedListItem taskShowDateItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_show_date), 
                new InitializerCheckBox(mParent.getPrefs(), "taskShowDate").setNeedsRelaunch(mParent));
        group.add(taskShowDateItem);
        GroupedListAdapter.GroupedListItem taskShowTagsItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_show_tags), 
                new InitializerCheckBox(mParent.getPrefs(), "taskShowTag").setNeedsRelaunch(mParent));
        group.add(taskShowTagsItem);
        GroupedListAdapter.GroupedListItem taskShowFolderItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_show_folder), 
                new InitializerCheckBox(mParent.getPrefs(), "taskShowFolder").setNeedsRelaunch(mParent));
        group.add(taskShowFolderItem);
        GroupedListAdapter.GroupedListItem taskShowContextItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_task_show_context), 
                new InitializerCheckBox(mParent.getPrefs(), "taskShowContext").setNeedsRelaunch(mParent));
        group.add(taskShowContextItem);
        // These values pair by position with the labels below: 1 is one line, 2 is two lines, and
        // -1 means do not truncate.
        int[] taskLinesVals = {1, 2, -1};
        int[] taskLinesTextIds = {
                R.string.label_one_line,
                R.string.label_two_lines,
                R.string.label_do_not_truncate};
        SparseArray<String> taskLinesLabels = UtilsText.getStringSparseArray(mParent, taskLinesVals, taskLinesTextIds);
        GroupedListAdapter.GroupedListItem taskLinesItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_title_length),
                new InitializerComboInt(mParent.getPrefs(), "taskLines", taskLinesVals, taskLinesLabels));
        group.add(taskLinesItem);
        mGroups.add(group);

        // Completed task filters
        group = new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_show_completed_tasks_in), null, false, false, null, null);
        GroupedListAdapter.GroupedListItem folderFilterItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_folder_filter), 
                new InitializerCheckBox(mParent.getPrefs(), "taskCompletedFolder").setNeedsRelaunch(mParent));
        group.add(folderFilterItem);
        GroupedListAdapter.GroupedListItem contextFilterItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_context_filter), 
                new InitializerCheckBox(mParent.getPrefs(), "taskCompletedContext").setNeedsRelaunch(mParent));
        group.add(contextFilterItem);
        GroupedListAdapter.GroupedListItem tagFilterItem = new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_tag_filter), 
                new InitializerCheckBox(mParent.getPrefs(), "taskCompletedTag").setNeedsRelaunch(mParent));
        group.add(tagFilterItem);
        mGroups.add(group);

        // This runs once, after all three groups exist, so the first redraw includes every row.
        refresh();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPage() {
        return 13;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // The page defines no action bar items, so the menu is hidden before the list is redrawn.
        mParent.mActionBar.hideMenu();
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
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
    }
}

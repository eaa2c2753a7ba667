/*
 * Builds the application settings list as four groups of check boxes and one combo, all bound to
 * keys in the activity's Prefs, and then refreshes the list once. The start-view combo pairs its
 * values with its labels through two parallel arrays. Only editOnTap and appUseACalVisibility call
 * setNeedsRelaunch; every other row has no relaunch request.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Application settings page: the view opened on start, editing behaviour, calendar visibility and
 * the support log.
 */
public class PageApplication extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageApplication(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // This one Prefs instance backs every row on the page.
        Prefs prefs = mParent.getPrefs();

        // The view MainActivity switches to on a fresh start; 0 keeps the last used one.
        GroupedListGroup start = new GroupedListGroup(this, mParent.getString(R.string.label_app_start), null, false, false, null, null);
        // views and viewLabels are parallel, nine entries each: position i of views gets the label
        // at position i of viewLabels. Adding a view means adding to both arrays at the same
        // position.
        int[] views = {
                Prefs.VIEW_NONE, Prefs.VIEW_DAY, Prefs.VIEW_WEEK, Prefs.VIEW_WEEK2, Prefs.VIEW_MONTH,
                Prefs.VIEW_AGENDA, Prefs.VIEW_TASK, Prefs.VIEW_CONTACT, Prefs.VIEW_NOTE};
        int[] viewLabels = {
                R.string.label_default_view_last, R.string.label_view_1_day, R.string.label_view_7_day_list,
                R.string.label_view_7_day_hours, R.string.label_view_month, R.string.label_view_agenda,
                R.string.label_tasks, R.string.label_contacts, R.string.label_notes};
        // The label map is keyed by the view constants, so the combo shows the label of the stored
        // appDefaultView value.
        start.add(new GroupedListItem(0, mParent.getString(R.string.label_default_view),
                new InitializerComboInt(prefs, "appDefaultView", views, UtilsText.getStringSparseArray(mParent, views, viewLabels))));
        start.add(new GroupedListItem(0, mParent.getString(R.string.label_switch_to_today),
                new InitializerCheckBox(prefs, "appSwitchToToday")));
        mGroups.add(start);

        GroupedListGroup editing = new GroupedListGroup(this, mParent.getString(R.string.label_editing), null, false, false, null, null);
        // This editing row calls setNeedsRelaunch; the other five editing rows do not.
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_edit_on_tap),
                new InitializerCheckBox(prefs, "editOnTap").setNeedsRelaunch(mParent)));
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_edit_show_not_empty_optional),
                new InitializerCheckBox(prefs, "editShowNotEmptyOptional")));
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_use_nlp),
                new InitializerCheckBox(prefs, "appUseNlp")));
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_multitask),
                new InitializerCheckBox(prefs, "appMultitask")));
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_location_map),
                new InitializerCheckBox(prefs, "appLocationMap")));
        editing.add(new GroupedListItem(0, mParent.getString(R.string.label_show_timezone_edit),
                new InitializerCheckBox(prefs, "appShowTimezoneEdit")));
        mGroups.add(editing);

        GroupedListGroup calendars = new GroupedListGroup(this, mParent.getString(R.string.label_calendars), null, false, false, null, null);
        // Calendar visibility asks for a relaunch; the hidden-calendar and local-timezone rows do
        // not.
        calendars.add(new GroupedListItem(0, mParent.getString(R.string.label_use_acal_visibility),
                new InitializerCheckBox(prefs, "appUseACalVisibility").setNeedsRelaunch(mParent)));
        calendars.add(new GroupedListItem(0, mParent.getString(R.string.label_show_hidden_calendars),
                new InitializerCheckBox(prefs, "appShowHiddenCalendars")));
        calendars.add(new GroupedListItem(0, mParent.getString(R.string.label_calendar_local_timezone),
                new InitializerCheckBox(prefs, "calendarLocalTimezone")));
        mGroups.add(calendars);

        // The last group has a null title and holds only the log switch.
        GroupedListGroup other = new GroupedListGroup(this, null, null, false, false, null, null);
        other.add(new GroupedListItem(0, mParent.getString(R.string.label_log_enable),
                new InitializerCheckBox(prefs, "logEnable")));
        mGroups.add(other);

        // Called once, after all four groups are added, so the first draw shows every row.
        refresh();
    }

    /**
     * Page number this adapter reports; the alarm and appearance pages return 11 and 1.
     */
    public int getPage() {
        return 2;
    }

    /**
     * Hides the action-bar menu, since this page handles no commands, and redraws the rows from
     * their prefs.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    public void itemSelected(int command) {
    }

    /**
     * Nothing is started for a result here, so there is nothing to handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Nothing is reloaded on resume, because rows read their prefs when drawn.
     */
    public void onResume() {
    }
}

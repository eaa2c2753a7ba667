/*
 * Builds the calendar views settings list once, in the constructor: seven groups of rows, each row
 * pairing a label with an initializer bound to one preference key, and then refresh draws them.
 * Every row on this page calls setNeedsRelaunch with the activity. Three kinds of initializer are
 * used: a check box, a toggle between two labels, and a combo that offers a fixed set of int
 * constants from Prefs. The remaining interface methods ignore commands, activity results and
 * resume.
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
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Calendar views settings page: week start, tasks and notes in each view, today's task roll-over,
 * and the options of the month, day/week and agenda views. The views read these when they are
 * built, so the rows ask for a relaunch.
 */
public class PageCalendarViews extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageCalendarViews(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // One Prefs instance is fetched once and passed to every initializer on the page, so all
        // rows read and write through the same object.
        Prefs prefs = mParent.getPrefs();

        GroupedListGroup general = new GroupedListGroup(this, null, null, false, false, null, null);
        // weekStarts goes to the combo twice: as the values it can store and, with the labels, to
        // getStringSparseArray. The three weekday labels must therefore stay in the same order as
        // the constants (Sunday, Monday, Saturday).
        int[] weekStarts = {Prefs.CALENDAR_WEEK_START_SUNDAY, Prefs.CALENDAR_WEEK_START_MONDAY, Prefs.CALENDAR_WEEK_START_SATURDAY};
        general.add(new GroupedListItem(0, mParent.getString(R.string.label_week_start),
                new InitializerComboInt(prefs, "calendarWeekStart", weekStarts, UtilsText.getStringSparseArray(mParent, weekStarts, new int[] {
                        R.string.label_weekday_sunday, R.string.label_weekday_monday, R.string.label_weekday_saturday}))
                .setNeedsRelaunch(mParent)));
        general.add(new GroupedListItem(0, mParent.getString(R.string.label_calendar_show_calendar),
                new InitializerCheckBox(prefs, "calendarShowCalendar").setNeedsRelaunch(mParent)));
        // Here the label array is built from the string ids alone, but its three labels must still
        // follow the order of the three constants offered (merged, above, below).
        general.add(new GroupedListItem(0, mParent.getString(R.string.label_calendar_tasks),
                new InitializerComboInt(prefs, "calendarTasks", new int[] {Prefs.CALENDAR_TASKS_MERGED, Prefs.CALENDAR_TASKS_ABOVE, Prefs.CALENDAR_TASKS_BELOW},
                        UtilsText.getStringSparseArray(mParent, new int[] {
                                R.string.label_calendar_tasks_merged, R.string.label_calendar_tasks_above, R.string.label_calendar_tasks_below}))
                .setNeedsRelaunch(mParent)));
        general.add(new GroupedListItem(0, mParent.getString(R.string.label_calendar_show_completed),
                new InitializerCheckBox(prefs, "calendarShowCompleted").setNeedsRelaunch(mParent)));
        general.add(new GroupedListItem(0, mParent.getString(R.string.label_show_fc_priority),
                new InitializerCheckBox(prefs, "showFCPriority").setNeedsRelaunch(mParent)));
        mGroups.add(general);

        // Tasks per view; each view's row of task logic (0 in progress, 1 due date only) follows
        // indented.
        String[] taskKeys = {"taskMonth", "task1Day", "taskMultiday", "taskAgenda"};
        // taskKeys, logicKeys and viewLabels are parallel and are read with the same index in the
        // loop below, which is bounded by taskKeys. A view added to one array must be added to all
        // at the same position, or the loop throws ArrayIndexOutOfBoundsException.
        String[] logicKeys = {"taskLogicMonth", "taskLogic1Day", "taskLogicMultiday", "taskLogicAgenda"};
        int[] viewLabels = {R.string.label_view_month, R.string.label_view_1_day, R.string.label_view_7_day, R.string.label_view_agenda};
        // All four toggle rows share logicLabels, so renaming one of these labels changes the
        // logic row of every view.
        int[] logicLabels = {R.string.label_task_logic_in_progress, R.string.label_task_logic_due_only};
        GroupedListGroup tasks = new GroupedListGroup(this, mParent.getString(R.string.label_show_tasks), null, false, false, null, null);
        // Each pass adds two rows: the view's check box, then its logic toggle at indent level 1.
        // The group therefore holds eight rows, with each toggle directly under its view. Example:
        // i = 1 adds task1Day labelled with the 1-day view, followed by taskLogic1Day.
        for (int i = 0; i < taskKeys.length; i++) {
            tasks.add(new GroupedListItem(0, mParent.getString(viewLabels[i]),
                    new InitializerCheckBox(prefs, taskKeys[i]).setNeedsRelaunch(mParent)));
            tasks.add(new GroupedListItem(0, mParent.getString(R.string.label_task_logic),
                    new InitializerToggle(prefs, logicKeys[i], logicLabels).setNeedsRelaunch(mParent)).setIndentLevel(1));
        }
        mGroups.add(tasks);

        GroupedListGroup notes = new GroupedListGroup(this, mParent.getString(R.string.label_show_notes), null, false, false, null, null);
        // Notes have five keys against the four task views, with an extra month grid entry;
        // noteKeys and noteLabels are parallel, and the loop is bounded by noteKeys.
        String[] noteKeys = {"noteMonth", "noteMonthGrid", "note1Day", "noteMultiday", "noteAgenda"};
        int[] noteLabels = {R.string.label_view_month, R.string.label_view_month_grid, R.string.label_view_1_day, R.string.label_view_7_day, R.string.label_view_agenda};
        for (int i = 0; i < noteKeys.length; i++) {
            notes.add(new GroupedListItem(0, mParent.getString(noteLabels[i]),
                    new InitializerCheckBox(prefs, noteKeys[i]).setNeedsRelaunch(mParent)));
        }
        mGroups.add(notes);

        GroupedListGroup today = new GroupedListGroup(this, mParent.getString(R.string.label_today_tasks), null, false, false, null, null);
        // The six keys come in pairs for overdue, undated and starred tasks: each ...Today key is
        // followed by its ...1DayEveryday key, and todayLabels matches them one to one.
        String[] todayKeys = {"taskOverdueToday", "taskOverdue1DayEveryday", "taskUndatedToday", "taskUndated1DayEveryday", "taskStarredToday", "taskStarred1DayEveryday"};
        int[] todayLabels = {R.string.label_task_overdue_today, R.string.label_task_overdue_everyday, R.string.label_task_undated_today,
                R.string.label_task_undated_everyday, R.string.label_task_starred_today, R.string.label_task_starred_everyday};
        for (int i = 0; i < todayKeys.length; i++) {
            today.add(new GroupedListItem(0, mParent.getString(todayLabels[i]),
                    new InitializerCheckBox(prefs, todayKeys[i]).setNeedsRelaunch(mParent)));
        }
        mGroups.add(today);

        // Several keys in this group start with a capital letter (MonthGrid...), unlike the rest
        // of the page; they must be kept exactly as written, capitals included, for the rows to
        // reach the stored values.
        GroupedListGroup month = new GroupedListGroup(this, mParent.getString(R.string.label_view_month), null, false, false, null, null);
        // monthOpenView: 0 day view, 1 agenda view.
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_month_open_view),
                new InitializerToggle(prefs, "monthOpenView", new int[] {R.string.label_view_1_day, R.string.label_view_agenda})
                .setNeedsRelaunch(mParent)));
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_month_grid_show_tasks),
                new InitializerCheckBox(prefs, "MonthGridShowTasks").setNeedsRelaunch(mParent)));
        // The combo stores one of the three MONTH_GRID_SHOW_TIME constants, so the labels none,
        // short and long must stay in that same order.
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_month_grid_show_time),
                new InitializerComboInt(prefs, "MonthGridShowTime1",
                        new int[] {Prefs.MONTH_GRID_SHOW_TIME_NONE, Prefs.MONTH_GRID_SHOW_TIME_SHORT, Prefs.MONTH_GRID_SHOW_TIME_LONG},
                        UtilsText.getStringSparseArray(mParent, new int[] {
                                R.string.label_none, R.string.label_month_grid_show_time_short, R.string.label_month_grid_show_time_long}))
                .setNeedsRelaunch(mParent)));
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_show_week_numbers),
                new InitializerCheckBox(prefs, "MonthGridShowWeekNumber").setNeedsRelaunch(mParent)));
        // As with monthOpenView, each toggle lists its two labels in the order of its stored
        // states, so swapping the labels would swap what each state is shown as.
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_month_grid_scroll_mode),
                new InitializerToggle(prefs, "MonthGridScrollMode", new int[] {R.string.label_month_grid_scroll_continuous, R.string.label_month_grid_scroll_snap})
                .setNeedsRelaunch(mParent)));
        month.add(new GroupedListItem(0, mParent.getString(R.string.label_month_grid_preview_mode),
                new InitializerToggle(prefs, "MonthGridPreviewMode", new int[] {R.string.label_none, R.string.label_month_grid_preview_text})
                .setNeedsRelaunch(mParent)));
        mGroups.add(month);

        GroupedListGroup xday = new GroupedListGroup(this, mParent.getString(R.string.label_views_xday), null, false, false, null, null);
        // xdayWeekStart uses the same values-plus-labels form as calendarWeekStart, and its third
        // choice reuses the Monday weekday label.
        int[] xdayStarts = {Prefs.XDAY_WEEK_START_SELECTED, Prefs.XDAY_WEEK_START_FIRST, Prefs.XDAY_WEEK_START_MONDAY};
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_week_start),
                new InitializerComboInt(prefs, "xdayWeekStart", xdayStarts, UtilsText.getStringSparseArray(mParent, xdayStarts, new int[] {
                        R.string.label_xday_week_start_selected, R.string.label_xday_week_start_first, R.string.label_weekday_monday}))
                .setNeedsRelaunch(mParent)));
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_hour_min_height),
                new InitializerCheckBox(prefs, "xdayHourMinHeight").setNeedsRelaunch(mParent)));
        // xdayDirection: 0 top to bottom, 1 left to right.
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_direction),
                new InitializerToggle(prefs, "xdayDirection", new int[] {R.string.label_xday_direction_tb, R.string.label_xday_direction_lr})
                .setNeedsRelaunch(mParent)));
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_week_large_first),
                new InitializerCheckBox(prefs, "xdayWeekLargeFirst").setNeedsRelaunch(mParent)));
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_small_layout),
                new InitializerCheckBox(prefs, "xdaySmallLayout").setNeedsRelaunch(mParent)));
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_time_bar),
                new InitializerCheckBox(prefs, "xdayTimeBar").setNeedsRelaunch(mParent)));
        // label_show_week_numbers is reused by the month, x-day and agenda groups, each with its
        // own key, so week numbers are switched per view.
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_show_week_numbers),
                new InitializerCheckBox(prefs, "xdayWeekNumber").setNeedsRelaunch(mParent)));
        xday.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_7_single_line),
                new InitializerCheckBox(prefs, "xday7SingleLine").setNeedsRelaunch(mParent)));
        mGroups.add(xday);

        GroupedListGroup agenda = new GroupedListGroup(this, mParent.getString(R.string.label_view_agenda), null, false, false, null, null);
        agenda.add(new GroupedListItem(0, mParent.getString(R.string.label_show_week_numbers),
                new InitializerCheckBox(prefs, "agendaWeekNumber").setNeedsRelaunch(mParent)));
        agenda.add(new GroupedListItem(0, mParent.getString(R.string.label_agenda_empty_days),
                new InitializerCheckBox(prefs, "agendaEmptyDays").setNeedsRelaunch(mParent)));
        mGroups.add(agenda);

        // refresh runs last, after every group is in mGroups, so the list is notified once with
        // the full set of rows.
        refresh();
    }

    /**
     * Fixed page number; it differs from the numbers the other pages here return (4, 5, 9 and 23).
     */
    public int getPage() {
        return 15;
    }

    /**
     * Hides the action bar menu, as this page offers no commands, and notifies the list that its
     * data changed so the rows are drawn again.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Empty: the page has no menu commands to handle, and the two methods below are empty too,
     * since it starts no activity for a result and has nothing to reload on resume.
     */
    public void itemSelected(int command) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }
}

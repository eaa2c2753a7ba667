/*
 * Builds one group with a font size combo for each of eleven views; all of them share the same
 * nine percentages and the same label array, and refresh draws the group.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.util.SparseArray;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;

/**
 * Font size settings page. Each key holds a percentage that Prefs.applySize applies to the text of
 * one view; the views read it when they are built, so a change asks for a relaunch.
 */
public class PageFonts extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    /**
     * Allowed percentages in ascending order, from half size to double, with 100 as the unchanged
     * size.
     */
    final static int[] SIZES = {50, 75, 90, 100, 110, 125, 150, 175, 200};

    public PageFonts(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // The labels are keyed by the percentage itself, so the combo can find the label for a
        // stored value. For example, for 125 the template is formatted with 125.
        SparseArray<CharSequence> labels = new SparseArray<CharSequence>();
        for (int size : SIZES)
            labels.put(size, mParent.getString(R.string.label_font_percent_template, size));

        // keys and keyLabels are parallel arrays of eleven entries each, read with the same index
        // in the loop; adding a view means adding it to both at the same position.
        String[] keys = {"fontAgendaP", "fontMonthP", "fontMonthGridP", "fontDayListP", "fontDayHourP", "fontTaskP",
                "fontNoteP", "fontContactP", "fontPreviewP", "fontCalendarP", "fontSearchP"};
        int[] keyLabels = {R.string.label_view_agenda, R.string.label_font_month_list, R.string.label_view_month_grid,
                R.string.label_font_day_list, R.string.label_font_day_hour, R.string.label_tasks, R.string.label_notes,
                R.string.label_contacts, R.string.label_preview, R.string.label_font_calendar, R.string.label_font_search};

        GroupedListGroup fonts = new GroupedListGroup(this, mParent.getString(R.string.label_font_sizes), null, false, false, null, null);
        for (int i = 0; i < keys.length; i++) {
            fonts.add(new GroupedListItem(0, mParent.getString(keyLabels[i]),
                    new InitializerComboInt(mParent.getPrefs(), keys[i], SIZES, labels).setNeedsRelaunch(mParent)));
        }
        mGroups.add(fonts);

        refresh();
    }

    public int getPage() {
        return 9;
    }

    /**
     * Hides the action bar menu and notifies the list. The empty methods below reflect that the
     * page has no commands or results.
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

/*
 * Builds the appearance settings list as four groups, then refreshes it once. The seven
 * colour-mode combos come from a loop over parallel key and label arrays and share one set of mode
 * values and labels. The style combos share one value array, but each builds its own label map.
 * Every row except the colour-selector combo calls setNeedsRelaunch(mParent).
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.util.SparseArray;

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
 * Appearance settings page: how item colours are applied, how past and completed items look, the
 * item icons, list groups and the colour selector. The views read these when they are built, so
 * every row asks for a relaunch.
 */
public class PageAppearance extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageAppearance(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // Every initializer on this page uses this single Prefs instance.
        Prefs prefs = mParent.getPrefs();

        // Item colour modes: 0 background, 1 text, 2 badge.
        int[] colorModes = {Prefs.ITEM_COLOR_BG, Prefs.ITEM_COLOR_TEXT, Prefs.ITEM_COLOR_BADGE};
        // This one label map is shared by all seven colour rows built in the loop below.
        SparseArray<CharSequence> colorLabels = UtilsText.getStringSparseArray(mParent, new int[] {
                R.string.label_item_color_bg, R.string.label_item_color_text, R.string.label_item_color_badge});
        // colorKeys and colorKeyLabels are parallel: entry i of one labels entry i of the other.
        // Both must keep the same length and order, since the loop indexes colorKeyLabels with
        // each colorKeys position.
        String[] colorKeys = {"EventRegColor", "EventDayColor", "TaskRegColor", "TaskDayColor", "NoteColor", "ContactColor", "OverdueColor"};
        int[] colorKeyLabels = {R.string.label_events, R.string.label_multiday_events, R.string.label_tasks,
                R.string.label_multiday_tasks, R.string.label_notes, R.string.label_contacts, R.string.label_overdue_items};

        GroupedListGroup colors = new GroupedListGroup(this, mParent.getString(R.string.label_item_colors), null, false, false, null, null);
        // Each pass creates a combo for one colour key. All seven offer the same three modes, so a
        // stored value outside colorModes has no label.
        for (int i = 0; i < colorKeys.length; i++) {
            colors.add(new GroupedListItem(0, mParent.getString(colorKeyLabels[i]),
                    new InitializerComboInt(prefs, colorKeys[i], colorModes, colorLabels).setNeedsRelaunch(mParent)));
        }
        mGroups.add(colors);

        GroupedListGroup items = new GroupedListGroup(this, mParent.getString(R.string.label_items), null, false, false, null, null);
        // Styles 0 none, 1 transparent, 2 italic, 3 both.
        int[] styles = {Prefs.STYLE_NONE, Prefs.STYLE_TRANS, Prefs.STYLE_ITALIC, Prefs.STYLE_TRANS_ITALIC};
        // styleLabels must match styles position by position; getStringSparseArray pairs them, so
        // the value STYLE_ITALIC gets label_style_italic.
        int[] styleLabels = {R.string.label_style_none, R.string.label_style_trans, R.string.label_style_italic, R.string.label_style_trans_italic};
        // The past-event and completed-task rows use the same value and label arrays, but each
        // builds its own label map.
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_style_event_past),
                new InitializerComboInt(prefs, "styleEventPast", styles, UtilsText.getStringSparseArray(mParent, styles, styleLabels))
                .setNeedsRelaunch(mParent)));
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_style_task_comp),
                new InitializerComboInt(prefs, "styleTaskComp", styles, UtilsText.getStringSparseArray(mParent, styles, styleLabels))
                .setNeedsRelaunch(mParent)));
        // The three icon check boxes and month shading all use the same pattern: a boolean pref
        // plus a relaunch request.
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_icon_alarm),
                new InitializerCheckBox(prefs, "iconAlarm").setNeedsRelaunch(mParent)));
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_icon_recur),
                new InitializerCheckBox(prefs, "iconRecur").setNeedsRelaunch(mParent)));
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_icon_note),
                new InitializerCheckBox(prefs, "iconNote").setNeedsRelaunch(mParent)));
        items.add(new GroupedListItem(0, mParent.getString(R.string.label_month_shading),
                new InitializerCheckBox(prefs, "monthShading").setNeedsRelaunch(mParent)));
        mGroups.add(items);

        // This group holds the list options: the group count and whether groups start expanded or
        // collapsed.
        GroupedListGroup lists = new GroupedListGroup(this, mParent.getString(R.string.label_lists), null, false, false, null, null);
        lists.add(new GroupedListItem(0, mParent.getString(R.string.label_show_group_count),
                new InitializerCheckBox(prefs, "appShowGroupCount").setNeedsRelaunch(mParent)));
        // appGroupsDefault: 0 expanded, 1 collapsed.
        lists.add(new GroupedListItem(0, mParent.getString(R.string.label_groups_default),
                new InitializerToggle(prefs, "appGroupsDefault", new int[] {R.string.label_groups_expanded, R.string.label_groups_collapsed})
                .setNeedsRelaunch(mParent)));
        mGroups.add(lists);

        // The last group has a null title, so its two rows appear under no heading.
        GroupedListGroup other = new GroupedListGroup(this, null, null, false, false, null, null);
        int[] selectors = {Prefs.APP_COLOR_SELECTOR_SIMPLE, Prefs.APP_COLOR_SELECTOR_CUSTOM};
        // This is the only row on the page that does not call setNeedsRelaunch.
        other.add(new GroupedListItem(0, mParent.getString(R.string.label_color_selector),
                new InitializerComboInt(prefs, "appColorSelector", selectors,
                        UtilsText.getStringSparseArray(mParent, selectors, new int[] {R.string.label_simple, R.string.label_color_selector_custom}))));
        other.add(new GroupedListItem(0, mParent.getString(R.string.label_dark_bg_fix),
                new InitializerCheckBox(prefs, "appDarkBgFix").setNeedsRelaunch(mParent)));
        mGroups.add(other);

        // Called once, after all four groups are added, so the first draw includes every row.
        refresh();
    }

    /**
     * Page number this adapter reports, unlike the 11 and 2 of the alarm and application pages.
     */
    public int getPage() {
        return 1;
    }

    /**
     * Hides the action-bar menu, since itemSelected handles no commands, and redraws the rows from
     * their prefs.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    public void itemSelected(int command) {
    }

    /**
     * No activity results are expected here because no row on this page starts another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Nothing is reloaded on resume; the rows read their prefs when drawn.
     */
    public void onResume() {
    }
}

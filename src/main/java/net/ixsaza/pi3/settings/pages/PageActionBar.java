/*
 * Builds the action bar settings page in three groups: where the action bar and the view selector
 * sit, where the menu button goes, and what the view selector shows. Every row writes its own
 * preference and is marked with setNeedsRelaunch, so a change to any of them flags the parent
 * activity for a relaunch. The first two rows are coupled. The action bar toggle (0 or 1) and the
 * view selector combo (0, 1 or 2, with 2 labelled as menu) push each other to opposite sides
 * unless the selector is at 2. The constructor ends with refresh, which hides the action bar menu
 * and redraws the list.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

public class PageActionBar extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageActionBar(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        GroupedListAdapter.GroupedListGroup group;


        {
            // Each brace block builds one group in the shared group variable and appends it to
            // mGroups at its end, so the groups appear in the order the blocks run.
            String strPosition = activity.getString(R.string.label_position);
            group = new GroupedListAdapter.GroupedListGroup(this, strPosition, null, false, false, null, null);

            String strActionBar = mParent.getString(R.string.label_action_bar);

            // A toggle over two labels, so abActionBarPos alternates between 0 (top label) and 1
            // (bottom label) on each tap.
            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strActionBar,
                                            new InitializerToggle
                                                    (
                                                            mParent.getPrefs(),
                                                            "abActionBarPos",
                                                            new int[] { R.string.label_position_top, R.string.label_position_bottom }
                                                    )
                                                    {
                                                        @Override
                                                        public void onTap(Context ctx, GroupedListAdapter adapter) {
                                                            // The base tap flips abActionBarPos and flags the
                                                            // relaunch before the selector is adjusted.
                                                            super.onTap(ctx, adapter);

                                                            // Keep the view selector on the opposite side of the action bar
                                                            if(mPrefs.getInt("abViewSelectorPos") != 2) {
                                                                // this.mLabels is this toggle's two-entry array, so
                                                                // the selector flips between 0 and 1 along with the
                                                                // bar; with the bar going from 0 to 1 and the
                                                                // selector at 1, the selector becomes (1+1)%2 = 0.
                                                                // Because it flips rather than sets, the pair stays
                                                                // opposite only if it was opposite before the tap.
                                                                mPrefs.setInt("abViewSelectorPos", (mPrefs.getInt("abViewSelectorPos") + 1) % this.mLabels.length);
                                                                // The page adapter's refresh is needed here so the
                                                                // selector row shows its new label, because the base
                                                                // toggle tap does not notify the adapter.
                                                                notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            String strViewSelector = mParent.getString(R.string.label_view_selector);

            // A combo over 0, 1 and 2 with top, bottom and menu labels; the sparse array needs a
            // label for each of these values, or that entry shows as null.
            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strViewSelector,
                                            new InitializerComboInt
                                                    (
                                                            mParent.getPrefs(),
                                                            "abViewSelectorPos",
                                                            new int[] { 0, 1, 2 },
                                                            UtilsText.getStringSparseArray(mParent, new int[] { R.string.label_position_top, R.string.label_position_bottom, R.string.label_position_menu })
                                                    )
                                                    {
                                                        // Overrides the hook rather than onTap, so this runs
                                                        // only after a choice in the dialog has been stored.
                                                        @Override
                                                        protected void valueChanged() {
                                                            // Reads the value just stored: 0 (top) moves the
                                                            // action bar to 1 (bottom), and 1 (bottom) moves it
                                                            // to 0 (top). A value of 2 matches no case and
                                                            // leaves abActionBarPos as it was.
                                                            switch(mPrefs.getInt("abViewSelectorPos")) {
                                                                case 0:
                                                                    mPrefs.setInt("abActionBarPos", 1);
                                                                    // The combo refreshed the list before this hook ran,
                                                                    // so without this call the action bar row would keep
                                                                    // showing its old label.
                                                                    notifyDataSetChanged();
                                                                    break;

                                                                case 1:
                                                                    mPrefs.setInt("abActionBarPos", 0);
                                                                    notifyDataSetChanged();
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            mGroups.add(group);
        }



        {
            String strLabelMenu = activity.getString(R.string.label_menu);
            group = new GroupedListAdapter.GroupedListGroup(this, strLabelMenu, null, false, false, null, null);

            String strButtonPosition = mParent.getString(R.string.label_button_position);

            // Two-state toggle for abMenuPos: 0 shows the action bar label and 1 the view selector
            // label.
            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strButtonPosition,
                                            new InitializerToggle
                                                    (
                                                            mParent.getPrefs(),
                                                            "abMenuPos",
                                                            new int[] { R.string.label_action_bar, R.string.label_view_selector }
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            mGroups.add(group);
        }



        {
            String strViewSelector = activity.getString(R.string.label_view_selector);
            group = new GroupedListAdapter.GroupedListGroup(this, strViewSelector, null, false, false, null, null);

            String strShowViewNames = mParent.getString(R.string.label_show_view_names);

            // Each checkbox in this group stores a boolean under its own key with no permissions;
            // a tap flips it and flags the relaunch.
            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strShowViewNames,
                                            new InitializerCheckBox
                                                    (
                                                            mParent.getPrefs(),
                                                            "abShowViewName"
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            String strShowCalendars = mParent.getString(R.string.label_show_calendars);

            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strShowCalendars,
                                            new InitializerCheckBox
                                                    (
                                                            mParent.getPrefs(),
                                                            "abViewCalendar"
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            String strShowTasks = mParent.getString(R.string.label_show_tasks);

            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strShowTasks,
                                            new InitializerCheckBox
                                                    (
                                                            mParent.getPrefs(),
                                                            "abViewTasks"
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            String strShowContacts = mParent.getString(R.string.label_show_contacts);

            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strShowContacts,
                                            new InitializerCheckBox
                                                    (
                                                            mParent.getPrefs(),
                                                            "abViewContacts"
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            String strShowNotes = mParent.getString(R.string.label_show_notes);

            group.add
                    (
                            new GroupedListAdapter.GroupedListItem
                                    (
                                            0,
                                            strShowNotes,
                                            new InitializerCheckBox
                                                    (
                                                            mParent.getPrefs(),
                                                            "abViewNotes"
                                                    )
                                                    .setNeedsRelaunch(mParent)
                                    )
                    );

            mGroups.add(group);
        }



        // Runs after all three groups are in mGroups, so the first draw includes them.
        refresh();
    }

    public int getPage() {
        // Id this page reports through getPage; PageAbout reports 14.
        return 12;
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
        // Hides the action bar menu before redrawing the list; the constructor calls this once at
        // its end.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /* </Helpers> */
}

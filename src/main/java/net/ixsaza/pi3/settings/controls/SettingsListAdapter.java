/*
 * Connects a settings page's list view to GroupedListAdapter, supplying SettingHeaderView and
 * SettingItemView as row views and handling the list's clicks itself. A row's cookie decides how
 * it behaves: a SettingInitializer on a group or an item receives taps through onTap, and on items
 * it also decides whether the row is enabled and selectable. configureItemView combines those two
 * checks to pick the row's text color before the base class binds the row.
 */
package net.ixsaza.pi3.settings.controls;

import android.view.View;
import android.widget.AdapterView;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

//============================================================================
public class SettingsListAdapter extends GroupedListAdapter implements AdapterView.OnItemClickListener {

    protected SettingsActivity mParent;
    protected SettingsPage mPage;


    //========================================================================
    public SettingsListAdapter(SettingsActivity parent, SettingsPage page) {
        super(parent, page.mListView, null);

        mParent = parent;
        mPage = page;
        // Clicks on any row of this page's list come back to onItemClick.
        page.mListView.setOnItemClickListener(this);
    }


    //========================================================================
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        Object oItem = getItem(position);

        // Groups and items are checked separately because their cookies sit on different types; a
        // row whose cookie is not a SettingInitializer ignores the tap.
        if (oItem instanceof GroupedListGroup) {
            GroupedListGroup promo = (GroupedListGroup)oItem;

            if (promo.mCookie instanceof SettingInitializer) {
                ((SettingInitializer)promo.mCookie).onTap(mParent, this);
                // Refreshes the list so rows are bound again and show values that onTap may have
                // changed.
                notifyDataSetChanged();
                return;
            }
        }

        if (oItem instanceof GroupedListItem) {
            GroupedListItem item = (GroupedListItem)oItem;

            if (item.mCookie instanceof SettingInitializer) {
                ((SettingInitializer)(item.mCookie)).onTap(mParent, this);
                notifyDataSetChanged();
                return;
            }
        }
    }


    //========================================================================
    @Override
    protected void configureItemView(View view, GroupedListItem item, int position) {
        ((SettingItemView)view).setTextColor(isEnabled(position) || !isSelectable(position));

        // The color is set before the base binding: rows that are enabled or not selectable get
        // the normal color, so only selectable rows that are disabled are greyed.
        super.configureItemView(view, item, position);
    }


    //========================================================================
    public boolean isSelectable(int position) {
        // Only an item with a SettingInitializer cookie can be selectable, and only if its setting
        // says so; groups and other rows return false.
        Object oItem = getItem(position);

        if (oItem instanceof GroupedListItem) {
            GroupedListItem item = (GroupedListItem)oItem;

            if (item.mCookie instanceof SettingInitializer) {
                return ((SettingInitializer)(item.mCookie)).isSelectable();
            }
        }

        return false;
    }

    
    //========================================================================
    protected View createItemView() {
        return new SettingItemView(this);
    }


    //========================================================================
    protected View createHeaderView() {
        return new SettingHeaderView(this);
    }


    //========================================================================
    @Override
    public boolean isEnabled(int position) {
        Object oItem = getItem(position);

        if (oItem instanceof GroupedListItem) {
            GroupedListItem item = (GroupedListItem)oItem;

            // An item whose setting reports itself disabled is never enabled; other rows are
            // enabled unless their view type is 2.
            if (item.mCookie instanceof SettingInitializer && !((SettingInitializer)(item.mCookie)).isEnabled()) {
                return false;
            }
        }

        return getItemViewType(position) != 2;
    }
}

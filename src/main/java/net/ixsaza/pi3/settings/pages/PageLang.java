/*
 * Shows one untitled list of language choices, one row per entry in the fixed locale table, and
 * saves the tapped row's language code under the appLanguage preference. The constructor builds
 * the rows through addLocale. getView marks the row whose code equals the stored preference.
 * onItemClick writes the new code and then calls the parent's onThemeChanged.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;

/**
 * Language preference settings page.
 *
 */
public class PageLang extends GroupedListAdapter implements SettingsPage.SettingsPageAdapter, AdapterView.OnItemClickListener {
    SettingsActivity mParent;
    SettingsPage mPage;
    /**
     * Rows appear in the order of this table. Locale.ROOT has an empty language code, so addLocale
     * turns it into the default entry. The other entries give their two-letter codes, which become
     * the values stored in the preference.
     */
    static Locale[] locales = {
            Locale.ROOT,
            new Locale("cs"),
            Locale.GERMAN,
            Locale.ENGLISH,
            Locale.FRENCH,
            new Locale("ko"),
            new Locale("nl"),
            new Locale("pl"),
            new Locale("ru"),
            new Locale("es"),
    };


    /**
     * Constructor.
     * @param activity the parent activity
     */
    public PageLang(SettingsActivity activity, SettingsPage page) {
        super(activity, page.mListView, null);
        mParent = activity;
        mPage = page;
        // The adapter registers itself as the list's click listener, so taps on rows arrive in
        // onItemClick.
        mPage.mListView.setOnItemClickListener(this);
        // This is one group with no title. Every locale is added to it in table order, and only
        // then does the group join mGroups.
        GroupedListGroup mainGroup = new GroupedListGroup(this, null, null, false, false, null, null);
        for (Locale l: locales) {
            addLocale(mainGroup, l);
        }
        mGroups.add(mainGroup);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPage() {
        return 17;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // This page has no action bar items, so the menu is hidden before the rows are redrawn.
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
     * Adds a locale to a GroupedListGroup
     * @param group the group to add to
     * @param locale the locale to add, a locale without language adds the default entry
     */
    private void addLocale(GroupedListGroup group, Locale locale) {
        // The language code becomes the row's cookie, which getView and onItemClick read back
        // later.
        String code = locale.getLanguage();
        String name;
        // An empty code, as with Locale.ROOT, gets the localized default label instead of a
        // display name.
        if (TextUtils.isEmpty(code)) {
            name = mParent.getString(R.string.label_default);
        } else {
            // Each language is named in its own language, so users can find theirs whatever the
            // current interface language is; for example, new Locale("fr") gives "français".
            name = locale.getDisplayLanguage(locale);
        }
        // This upper-cases only the first character, using that locale's case rules, so "français"
        // becomes "Français". The empty check keeps substring(0,1) from throwing on an empty name.
        if (!TextUtils.isEmpty(name)) {
            name = name.substring(0,1).toUpperCase(locale) + name.substring(1);
        }
        group.add(new GroupedListItem(0, name, code));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof ItemView) {
            ItemView itemView = (ItemView)view;
            // The preference is read each time a row is bound, so the mark follows whatever value
            // is stored at that moment.
            Object cookie = itemView.getItem().mCookie;
            if (cookie != null && (cookie instanceof String)) {
                boolean marked = ((String)cookie).equals(Prefs.getInstance(mParent).getString("appLanguage"));
                itemView.setMarked(marked);
            }
        }
        return view;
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


    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose cookie is a String carry a language code; taps on any other row are
        // ignored.
        Object i = (Object)getItem(position);
        if (i instanceof GroupedListItem) {
            GroupedListItem item = (GroupedListItem)i;
            if (item.mCookie instanceof String) {
                String language = (String)item.mCookie;
                // The preference is written before onThemeChanged is called, so the new value is
                // already stored when the parent handles the change.
                Prefs.getInstance(mParent).setString("appLanguage", language);
                mParent.onThemeChanged();
            }
        }

    }
}

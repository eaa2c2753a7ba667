/*
 * Builds the weather settings list: a location row that opens a picker activity, a
 * temperature-unit toggle, a checkbox for each calendar view, and an attribution row that opens
 * the provider URL. The location row shows the stored name, or the automatic label when none is
 * stored. An OK result from the picker stores both name and query; an OK result without both
 * extras clears them. In either case the page flags a relaunch and resets the Weather instance.
 * Whether a query was stored when the page was built decides if the view checkboxes carry location
 * permissions.
 */
package net.ixsaza.pi3.settings.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.activities.WeatherLocationActivity;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.settings.initializers.InitializerUrlLauncher;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Weather;

public class PageWeather extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    public PageWeather(SettingsActivity activity, SettingsPage parent) {
        super(activity, parent);

        GroupedListGroup define = new GroupedListGroup(this, null, null, false, false, null, null);
        // A hand-written initializer: the value shows the stored location name, and a tap starts
        // WeatherLocationActivity under REQUEST_WEATHER_LOC.
        define.add(new GroupedListItem(0, mParent.getString(R.string.label_weather_location),
                new SettingInitializer() {
                    public boolean isSelectable() {
                        return false;
                    }
                    
                    public boolean isEnabled() {
                        return true;
                    }
                    
                    public CharSequence getValue() {
                        String loc = mParent.getPrefs().getString("weatherLocationName");
                        // TextUtils.isEmpty covers both null and "", so a cleared location shows
                        // the automatic label.
                        return TextUtils.isEmpty(loc) ? mParent.getString(R.string.label_automatic) : loc;
                    }

                    public boolean getRightPriority() {
                        return false;
                    }

                    public Drawable getRightDrawable() {
                        return null;
                    }
                    
                    public void onTap(Context context, GroupedListAdapter adapter) {
                        Intent intent = new Intent(context, WeatherLocationActivity.class);
                        mParent.startActivityForResult(intent, REQUEST_WEATHER_LOC);
                    }
                    
                    public boolean isInMenuTrigger(View view, int x, int y) {
                        return false;
                    }
                }));
        // Toggle for the "weatherUnit" preference, with Fahrenheit listed first and Celsius
        // second.
        define.add(new GroupedListItem(0, mParent.getString(R.string.label_weather_unit),
                new InitializerToggle(mParent.getPrefs(), "weatherUnit", new int[] {R.string.label_unit_fahrenheit, R.string.label_unit_celsius})));
        mGroups.add(define);

        GroupedListGroup show = new GroupedListGroup(this, mParent.getString(R.string.label_show_in), null, false, false, null, null);

        // Location permissions are attached only while no manual query is stored; any non-empty
        // query sets the array to null.
        String[] permissions = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Read once at construction, so choosing a location later does not change the checkboxes
        // until the page is built again.
        String loc = mParent.getPrefs().getString("weatherLocationQuery");
        if (loc != null && loc.length() > 0) {
            permissions = null;
        }
         
        show.add(new GroupedListItem(0, mParent.getString(R.string.label_view_1_day),
                new InitializerCheckBox(mParent.getPrefs(), "weatherShowDay", permissions)
                .setNeedsRelaunch(mParent)));
        show.add(new GroupedListItem(0, mParent.getString(R.string.label_view_7_day),
                new InitializerCheckBox(mParent.getPrefs(), "weatherShowWeek", permissions)
                .setNeedsRelaunch(mParent)));
        show.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month),
                new InitializerCheckBox(mParent.getPrefs(), "weatherShowMonth", permissions)
                .setNeedsRelaunch(mParent)));
        show.add(new GroupedListItem(0, mParent.getString(R.string.label_view_agenda),
                new InitializerCheckBox(mParent.getPrefs(), "weatherShowAgenda", permissions)
                .setNeedsRelaunch(mParent)));
        mGroups.add(show);

        GroupedListGroup weather = new GroupedListGroup(this, null, null, false, false, null, null);
        // The row text is the attribution label, a newline, and then the URL; tapping the row
        // opens that same URL.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(mParent.getString(R.string.label_weather_copyright_darksky));
        ssb.append("\n");
        ssb.append(DARKSKY_COPYRIGHT);
        weather.add(new GroupedListItem(0, ssb, new InitializerUrlLauncher(DARKSKY_COPYRIGHT)));
        mGroups.add(weather);
        
        refresh();
    }

    public void itemSelected(int command) {
    }


    public void onResume() {
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a canceled picker leaves both preferences untouched.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case REQUEST_WEATHER_LOC: {
                        // Name and query are stored only as a pair; anything less clears both, so
                        // the location goes back to automatic.
                        if (data != null && data.hasExtra("name") && data.hasExtra("value")) {
                            mParent.getPrefs().setString("weatherLocationName", data.getStringExtra("name"));
                            mParent.getPrefs().setString("weatherLocationQuery", data.getStringExtra("value"));
                        }
                        else {
                            mParent.getPrefs().setString("weatherLocationName", null);
                            mParent.getPrefs().setString("weatherLocationQuery", null);
                        }
                        // Runs after either branch, so clearing the location also triggers a
                        // relaunch and a weather reset.
                        mParent.setNeedsRelaunch();
                        Weather.getInstance(mParent).reset();
                    }
                }
            }
        }
    }

    public void refresh() {
        // This page has no action bar menu, which is also why itemSelected is empty.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * The provider attribution URL, used as both the row text and the launch target.
     */
    final static String DARKSKY_COPYRIGHT = "https://darksky.net/poweredby";
    /**
     * Request code that matches the location picker result in onActivityResult.
     */
    final static int REQUEST_WEATHER_LOC = 1050;
    
    public int getPage() {
        return 20;
    }
}

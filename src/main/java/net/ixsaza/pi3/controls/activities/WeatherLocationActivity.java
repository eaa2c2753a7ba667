/*
 * Lets the user choose a weather location by typing a search and picking from suggestions fetched
 * over the network, or accept automatic location. A text change of at least three characters that
 * differs from the last query cancels any pending lookup and starts an AsyncTask. That task
 * fetches JSON and turns each RESULTS entry into a label and query pair, then replaces the adapter
 * labels and mLocations together on the UI thread. Tapping a row returns RESULT_OK with "name" and
 * "value" extras, Automatic returns RESULT_OK with no data, and Cancel returns RESULT_CANCELED.
 */
package net.ixsaza.pi3.controls.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine.MenuListener;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;

import org.apache.http.message.BasicNameValuePair;

public class WeatherLocationActivity extends ActionBarFrameActivity {

    /**
     * Adapter labels and mLocations are filled in the same order, so a list position indexes
     * mLocations. mLocations stays null until the first lookup finishes.
     */
    SimpleIconTextAdapter mLocationsAdapter;
    ArrayList<LocationInfo> mLocations;

    /**
     * mLabel is shown in the list; mQuery is the entry's "l" value, returned to the caller as
     * "value".
     */
    private static class LocationInfo {
        public String mLabel;
        public String mQuery;

        public LocationInfo(String label, String query) {
            mLabel = label;
            mQuery = query;
        }
    }

    @Override
    protected MenuListener prepareMenuListener() {
        // No menu listener is needed; the menu slot holds the Automatic button instead.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar.addButton(
                mActionBar.getTextButton(true, R.string.button_cancel,
                        R.drawable.btn_cancel, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }));

        // Returns RESULT_OK without an intent, so the caller can tell automatic location apart
        // from a picked one by the missing extras.
        mActionBar.replaceMenu(
                mActionBar.getTextButton(true, R.string.button_automatic,
                        R.drawable.icon_location, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }));

        int pad = mActionBar.enableLandscapePadding(true);
        mActionBar.enableMenuLandscapePadding(true);
        // Horizontal padding is three times the landscape padding and vertical padding is half of
        // it; with pad 8 that gives 24 on each side and 4 at top and bottom, and with pad 5
        // integer division gives 2.
        mContainer.setPadding(3 * pad, pad / 2, 3 * pad, pad / 2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mContainer.addView(layout);

        mLocationsAdapter = new SimpleIconTextAdapter(this, new CharSequence[]{}, null);

        EditText query = new EditText(this);
        query.setHint(R.string.hint_weather_location);
        query.addTextChangedListener(new TextWatcher() {

            // Kept across keystrokes because this watcher instance lives as long as the field: the
            // last query sent and the lookup still running.
            String mLastFilter;
            AsyncTask<String, Void, ArrayList<LocationInfo>> mFilterTask;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Queries shorter than three characters start no lookup and leave the current
                // suggestions in place.
                if (s.length() < 3) {
                    return;
                }
                // Text change events that leave the same text, such as replacing a character with
                // itself, do not repeat the request.
                if (mLastFilter != null && mLastFilter.equals(s.toString())) {
                    return;
                }
                mLastFilter = s.toString();
                if (mFilterTask != null) {
                    // A cancelled AsyncTask does not run onPostExecute, so a slower older request
                    // cannot overwrite newer suggestions.
                    mFilterTask.cancel(true);
                }
                mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>() {

                    @Override
                    protected ArrayList<LocationInfo> doInBackground(String... params) {
                        if (params.length == 0) {
                            return null;
                        }
                        ArrayList<LocationInfo> results = new ArrayList<LocationInfo>();
                        try {
                            ArrayList<BasicNameValuePair> extraParams = new ArrayList<BasicNameValuePair>();
                            extraParams.add(new BasicNameValuePair("query", params[0]));
                            // The base URL comes from the "weatherLocationBaseUrl" setting, with a
                            // built-in default, and the typed text is sent as the "query"
                            // parameter.
                            PIJSONObject json = UtilsNet.getJSON(WeatherLocationActivity.this, UtilsNet.getUrl(WeatherLocationActivity.this, "weatherLocationBaseUrl", "http://autocomplete.wunderground.com/aq"), extraParams);
                            if (json.has("RESULTS")) {
                                PIJSONArray array = json.getJSONArray("RESULTS");
                                for (int i = 0; i < array.length(); i++) {
                                    PIJSONObject obj = array.getJSONObject(i);
                                    String label = obj.getString("name");
                                    String info = obj.getString("l");
                                    results.add(new LocationInfo(label, info));
                                }
                            }
                        } catch (Exception e) {
                            // failed to lookup
                        }
                        return results;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<LocationInfo> result) {
                        super.onPostExecute(result);
                        // A null or empty result clears the list rather than keeping stale
                        // suggestions.
                        if (result != null && result.size() > 0) {
                            CharSequence[] strings = new CharSequence[result.size()];
                            int c = 0;
                            for (LocationInfo locationInfo : result) {
                                strings[c++] = locationInfo.mLabel;
                            }
                            mLocationsAdapter.setItems(strings, null);
                        } else {
                            mLocationsAdapter.setItems(new CharSequence[]{}, null);
                        }
                        mLocationsAdapter.notifyDataSetChanged();
                        // Assigned in the same UI-thread callback as the adapter update, so the
                        // click handler sees labels and entries that match.
                        mLocations = result;
                    }
                };
                mFilterTask.execute(new String[]{s.toString()});
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.addView(query);

        ListView listView = new ListView(this);
        listView.setAdapter(mLocationsAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the position against mLocations, the list the visible labels were built
                // from.
                if (position >= 0
                        && position < mLocations.size()) {
                    Intent data = new Intent();
                    LocationInfo locInfo = mLocations.get(position);
                    data.putExtra("name", locInfo.mLabel);
                    data.putExtra("value", locInfo.mQuery);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        layout.addView(listView);
    }
}

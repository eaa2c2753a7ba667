/*
 * Edits a location entity whose "title", "lat" and "long" values live in the editor adapter's
 * ContentValues, with an optional map and a title field that suggests places over HTTP. When the
 * "appLocationMap" preference is on, typing in the title field sends autocomplete requests,
 * picking a suggestion fetches that place's coordinates, and tapping the map stores the tapped
 * coordinates and fills the dropdown with reverse-geocoded addresses. All three lookups run as
 * AsyncTasks that swallow errors and update shared state on the UI thread: the entity values, the
 * suggestion adapter and its parallel list of place IDs. An optional "cookie" string from the
 * launching intent survives recreation and is returned with the result.
 */
package net.ixsaza.pi3.mainview.editors;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.LocationService;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds the map, lookup tasks and title autocomplete on top of BaseEditorActivity's save and verify
 * flow.
 */
public class LocationEditorActivity extends BaseEditorActivity {

    /**
     * Sent as the "key" parameter on every request to the place details, geocode and autocomplete
     * endpoints.
     */
    private static final String LOCATIONS_API_KEY = "YOUR_API_KEY";

    /**
     * Stays null when the map preference is off or MapView creation throws, and every lifecycle
     * forward checks for that.
     */
    MapView mMap;
    String mCookie;
    Marker mMarker = null;
    /**
     * Only the latest place details request is kept, so a new selection can cancel the one still
     * running.
     */
    AsyncTask<String, Void, LocationDetails> mPlaceUpdateTask = null;
    /**
     * Only the latest reverse geocoding request is kept, so a new map tap can cancel the one still
     * running.
     */
    AsyncTask<Pair<Double, Double>, Void, ArrayList<String>> mReverseGrocodingTask = null;
    /**
     * Set by LocationEditorAdapter's constructor; reverse geocoding results write into its
     * dropdown adapter.
     */
    private LookupTextInitializer mLookupTextInitializer;

    /**
     * The single menu item flips the map preference and shows a dialog; onCreate and the title
     * initializer read the preference, so the new value applies when the editor is next built.
     */
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int id) {
                // 10201 is the same id registered with mActionBar.setMenu in onCreate.
                if (id == 10201) {
                    Prefs prefs = Prefs.getInstance(LocationEditorActivity.this);
                    boolean enabled = !(prefs.getBoolean("appLocationMap"));
                    prefs.setBoolean("appLocationMap", enabled);
                    Utils.showOkDialog(LocationEditorActivity.this, R.string.title_toggle_map, R.string.message_toggle_map);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePrefs.getInstance(this);

        // On a fresh start the cookie and model come from the intent, and mInitialEntity is built
        // from the adapter's entity; after recreation this method restores only the cookie.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i.hasExtra("cookie")) {
                mCookie = i.getStringExtra("cookie");
            }
            // initAdapter also builds the field views, which creates the lookup initializer before
            // any map callback can use it.
            initAdapter((ParcelableEntity) i.getParcelableExtra("model"));
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        } else {
            if (savedInstanceState.containsKey("cookie")) {
                mCookie = savedInstanceState.getString("cookie");
            }
        }

        mActionBar.setMenu(
                new int[] {
                        R.string.toggle_map
                },
                new int[] {
                    10201
                }
        );

        Prefs prefs = Prefs.getInstance(this);
        if (prefs.getBoolean("appLocationMap")) {
            try {
                mMap = new MapView(this);
                mMap.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The map view is attached only once the map is ready, so until then the
                        // editor shows just the form.
                        mContainer.addView(mMap);

                        // Gives the scroller id 1 so the map's BELOW rule can refer to it: the
                        // form wraps its content at the top and the map fills the space under it.
                        mScroller.setId(1);
                        RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mScroller.setLayoutParams(lp);

                        lp =
                                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.BELOW, 1);
                        mMap.setLayoutParams(lp);

                        googleMap.getUiSettings().setAllGesturesEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        googleMap.getUiSettings().setCompassEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        // My-location display is turned on only when a location permission is
                        // already granted; onResume asks for the permissions, but this check runs
                        // just once, when the map becomes ready.
                        if (hasPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
                            googleMap.setMyLocationEnabled(true);
                        }

                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                // Writes the tapped coordinates straight into the entity values,
                                // so they are what gets saved, then starts an address lookup for
                                // the same point.
                                ContentValues values = mAdapter.getEntity().getEntityValues();
                                values.put("lat", latLng.latitude);
                                values.put("long", latLng.longitude);
                                updateMarker();
                                triggerReverseGeocoding(latLng.latitude, latLng.longitude);
                            }
                        });

                        // A failure here is only printed, and the marker refresh below still runs.
                        try {
                            MapsInitializer.initialize(LocationEditorActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateMarker();
                    }
                });
                // MapView needs its lifecycle calls forwarded, starting with onCreate and the
                // saved state; the resume, pause, destroy, low-memory and save-state overrides
                // below forward the rest.
                mMap.onCreate(savedInstanceState);
            } catch (Exception e) {
                mMap = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            mMap.onResume();
        }
        // Asks for coarse and fine location on every resume; the autocomplete request adds a
        // location bias only when the location service has a fix.
        delayedRequestPermission(
                new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                null, null);
    }

    /**
     * The map is paused before the superclass, the reverse of the order used in onResume.
     */
    @Override
    public void onPause() {
        if (mMap != null) {
            mMap.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMap != null) {
            mMap.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mMap != null) {
            mMap.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cookie is saved only when present, matching the containsKey check used when
        // restoring it in onCreate.
        if (mCookie != null) {
            outState.putString("cookie", mCookie);
        }
        if (mMap != null) {
            mMap.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initAdapter(ParcelableEntity model) {
        mAdapter = new LocationEditorAdapter(model);
        initViews();
    }

    /**
     * Returns 0 when the model is valid, otherwise the string resource of the error; only an empty
     * or missing title is rejected.
     */
    @Override
    protected int verify(ParcelableEntity model) {
        ContentValues values = model.getEntityValues();
        if (TextUtils.isEmpty(values.getAsString("title"))) {
            return R.string.error_location_title_empty;
        }
        return 0;
    }

    @Override
    protected void setOkResult(ParcelableEntity model) {
        Intent i = new Intent();
        if (mCookie != null) {
            i.putExtra("cookie", mCookie);
        }
        i.putExtra("model", model);
        setResult(RESULT_OK, i);
    }

    /**
     * Trims the title in place before saving and never reports a failure.
     */
    @Override
    protected boolean doSave(ParcelableEntity model) {
        ContentValues values = model.getEntityValues();
        values.put("title", UtilsText.trim(values.getAsString("title")));
        return true;
    }

    /**
     * Fetches details for a place ID chosen from the autocomplete list and writes its coordinates
     * into the entity.
     */
    private void updatePlaceInfo(String placeId) {
        // cancel(true) keeps a superseded request from reaching onPostExecute, so an older reply
        // cannot overwrite a newer selection.
        if (mPlaceUpdateTask != null) {
            mPlaceUpdateTask.cancel(true);
        }

        mPlaceUpdateTask = new AsyncTask<String, Void, LocationDetails>() {

            @Override
            protected LocationDetails doInBackground(String... params) {
                if (params.length == 0) return null;

                try {
                    ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                    args.add(new BasicNameValuePair("placeid", params[0]));
                    args.add(new BasicNameValuePair("key", LOCATIONS_API_KEY));
                    PIJSONObject o = UtilsNet.getJSON(LocationEditorActivity.this, UtilsNet.getUrl(LocationEditorActivity.this, "mapsBaseUrl", "https://maps.googleapis.com/maps/api/place/details/json"), args);

                    // Reads result.geometry.location.lat/lng and result.name; a missing key throws
                    // and the task returns null.
                    PIJSONObject geometry = o.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    String title = o.getJSONObject("result").getString("name");
                    return new LocationDetails(title, geometry.getDouble("lat"), geometry.getDouble("lng"));

                } catch (Exception e) {
                    /* Swallow exception */
                }
                return null;
            }

            @Override
            protected void onPostExecute(final LocationDetails result) {
                super.onPostExecute(result);

                // Only the coordinates are stored; the title the user picked from the dropdown is
                // left as it is.
                if (result != null && mAdapter != null) {
                    ContentValues values = mAdapter.getEntity().getEntityValues();
                    values.put("lat", result.mLat);
                    values.put("long", result.mLon);
                    updateMarker();
                }
            }
        };
        mPlaceUpdateTask.execute(placeId);
    }

    /**
     * Looks up addresses for a tapped point and offers them as title suggestions in the dropdown.
     */
    private void triggerReverseGeocoding(final double lat, final double lng) {
        if (mReverseGrocodingTask != null) {
            mReverseGrocodingTask.cancel(true);
        }
        mReverseGrocodingTask = new AsyncTask<Pair<Double, Double>, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Pair<Double, Double>... params) {
                if (params.length == 0) return null;
                ArrayList<String> result = new ArrayList<String>();

                try {
                    ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                    // Locale.US keeps the decimal point a dot, so a tap at 48.8584, 2.2945 is sent
                    // as "48.858400,2.294500".
                    args.add(new BasicNameValuePair("latlng", String.format(Locale.US, "%f,%f", params[0].first, params[0].second)));
                    args.add(new BasicNameValuePair("key", LOCATIONS_API_KEY));
                    PIJSONObject o = UtilsNet.getJSON(LocationEditorActivity.this, UtilsNet.getUrl(LocationEditorActivity.this, "mapsBaseUrl", "https://maps.googleapis.com/maps/api/geocode/json"), args);

                    PIJSONArray jsonResult = o.getJSONArray("results");
                    for (int i = 0; i < jsonResult.length(); i++) {
                        result.add(jsonResult.getJSONObject(i).getString("formatted_address"));
                    }
                } catch (Exception e) {
                    /* Swallow exception */
                }
                // A failed request returns an empty list, or the addresses read before the error,
                // rather than null.
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);

                // Nothing is shown if the title field was built without the map preference, since
                // the dropdown adapter is then never created.
                if (mLookupTextInitializer == null || mLookupTextInitializer.mAdapter == null) {
                    return;
                }

                mLookupTextInitializer.mAdapter.clear();
                // mPlaceIds is left empty here, so picking one of these addresses fails the bounds
                // check in onItemClick and fetches no details.
                mLookupTextInitializer.mPlaceIds.clear();

                String firstmatch = null;
                if (result != null) {
                    for (String item : result) {
                        mLookupTextInitializer.mAdapter.add(item);
                        if (firstmatch == null) firstmatch = item;
                    }
                }

                // Puts the first address into the title field; if it is 3 to 15 characters long
                // and differs from the last query, the text watcher will start an autocomplete
                // request for it.
                mLookupTextInitializer.updateAdapter(firstmatch);
                mLookupTextInitializer.mView.mEdit.showDropDown();
            }
        };
        mReverseGrocodingTask.execute(new Pair<Double, Double>(lat, lng));
    }

    /**
     * Reads the entity's coordinates and title, then removes any marker currently on the map.
     */
    private void updateMarker() {
        ContentValues values = mAdapter.getEntity().getEntityValues();
        values.getAsDouble("lat");
        values.getAsDouble("long");
        values.getAsString("title");

        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }
    }

    /**
     * The editor has exactly one field, "title", whose view is set up by the lookup initializer
     * instead of the default editor.
     */
    class LocationEditorAdapter extends BaseEditorAdapter {

        public LocationEditorAdapter(ParcelableEntity model) {
            super(LocationEditorActivity.this, model);
            // Stored on the activity so reverse geocoding can reach the same dropdown adapter and
            // place ID list.
            mLookupTextInitializer = new LookupTextInitializer();

            mFields.add(
                    new FieldInfo(getString(R.string.label_title), "title", 0)
                            .setCustomInitializer(mLookupTextInitializer)

            );
        }
    }

    /**
     * One autocomplete prediction: the place ID used for the details request and the text shown in
     * the dropdown.
     */
    private static class LocationInfo {

        public LocationInfo(String placeId, String description) {
            this.mPlaceId = placeId;
            this.mDescription = description;
        }
        public String mPlaceId;
        public String mDescription;
    }

    /**
     * Parsed place details; onPostExecute uses only mLat and mLon.
     */
    private static class LocationDetails {

        public LocationDetails(String title, double lat, double lon) {
            this.mName = title;
            this.mLat = lat;
            this.mLon = lon;
        }
        public String mName;
        public double mLat;
        public double mLon;
    }

    /**
     * Sets up the title field as an autocomplete box when the map preference is on; mAdapter holds
     * the visible suggestions and mPlaceIds holds their place IDs by the same index.
     */
    private class LookupTextInitializer implements BaseEditorAdapter.CustomInitializer {

        EditFieldView mView;
        ArrayAdapter<String> mAdapter;
        ArrayList<String> mPlaceIds;

        @Override
        public void onClick(Object tag) {
        }

        @Override
        public void onValueChange() {
        }

        @Override
        public void onActivityResult(ParcelableEntity model, BaseEditorAdapter.FieldInfo fieldInfo, Bundle extras, Uri uri) {
        }

        @Override
        public void init(Object container, final BaseEditorAdapter.FieldInfo fieldInfo) {
            mView = (EditFieldView) container;
            mView.mLabel.setVisibility(View.VISIBLE);
            mView.mEdit.setHint(null);
            mView.mEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

            Prefs prefs = Prefs.getInstance(LocationEditorActivity.this);
            if (prefs.getBoolean("appLocationMap")) {
                final int textColor = ThemePrefs.getInstance(LocationEditorActivity.this).getColor(4);
                mAdapter = new ArrayAdapter<String>(LocationEditorActivity.this, android.R.layout.simple_dropdown_item_1line) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ((TextView) v.findViewById(android.R.id.text1)).setTextColor(textColor);
                        return v;
                    }

                    @Override
                    public Filter getFilter() {
                        // The filter returns every current item whatever the typed text, so the
                        // dropdown shows the results as the lookup tasks returned them.
                        return new Filter() {
                            @Override
                            protected FilterResults performFiltering(CharSequence constraint) {
                                FilterResults filterResults = new FilterResults();
                                ArrayList<String> items = new ArrayList<String>();
                                for (int i = 0; i < mAdapter.getCount(); i++) {
                                    items.add(mAdapter.getItem(i));
                                }
                                filterResults.values = items;
                                filterResults.count = items.size();
                                return filterResults;
                            }

                            @Override
                            protected void publishResults(CharSequence constraint, FilterResults results) {
                            }
                        };
                    }
                };
                mPlaceIds = new ArrayList<>();
                // The dropdown opens from 3 characters, the same minimum the text watcher uses
                // before sending a request.
                mView.mEdit.setThreshold(3);
                mView.mEdit.setAdapter(mAdapter);
                mView.mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reverse-geocoded items have no place ID, and the two lists can differ in
                        // size, so positions outside mPlaceIds are ignored.
                        if (position < 0 || position >= mPlaceIds.size()) {
                            return;
                        }
                        final String placeId = mPlaceIds.get(position);
                        updatePlaceInfo(placeId);
                    }
                });
                mView.mEdit.addTextChangedListener(new TextWatcher() {

                    // The watcher keeps its own request so each new keystroke can cancel the
                    // previous autocomplete call.
                    AsyncTask<String, Void, ArrayList<LocationInfo>> mFilterTask;
                    String mLastFilter;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Requests are sent only for 3 to 15 characters; typing "Paris Gare de
                        // Lyon" stops querying after "Paris Gare de L".
                        if (s.length() < 3) return;
                        if (s.length() > 15) return;
                        // Needed because updateAdapter calls setText with the current text, which
                        // would otherwise start the same request again in an endless loop.
                        if (mLastFilter != null && mLastFilter.equals(s.toString())) return;  /* Ignore loopback due to updateAdapter */
                        mLastFilter = s.toString();
                        if (mFilterTask != null) {
                            mFilterTask.cancel(true);
                        }
                        mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>() {

                            @Override
                            protected ArrayList<LocationInfo> doInBackground(String... params) {
                                if (params.length == 0) return null;
                                ArrayList<LocationInfo> result = new ArrayList<LocationInfo>();

                                try {
                                    ArrayList<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                                    args.add(new BasicNameValuePair("input", params[0]));
                                    args.add(new BasicNameValuePair("key", LOCATIONS_API_KEY));

                                    // With a location fix, results are biased to "lat,lng" with
                                    // five decimals and a radius of 50000.
                                    LocationService locService = LocationService.getInstance(LocationEditorActivity.this);
                                    if (locService.isLocationAvailable()) {
                                        Location loc = locService.getLocation();
                                        args.add(new BasicNameValuePair("location", String.format(Locale.US, "%.5f,%.5f", loc.getLatitude(), loc.getLongitude())));
                                        args.add(new BasicNameValuePair("radius", "50000"));
                                    }

                                    // Leave the API key out of the log
                                    ArrayList<BasicNameValuePair> logArgs = new ArrayList<BasicNameValuePair>(args);
                                    // Index 1 is the key because "input" and "key" are always the
                                    // first two parameters added.
                                    logArgs.remove(1);
                                    Log.i("PIA3", "Sending auto-complete request with params: ");
                                    Log.i("PIA3", URLEncodedUtils.format(logArgs, "UTF-8"));

                                    PIJSONObject o = UtilsNet.getJSON(LocationEditorActivity.this, UtilsNet.getUrl(LocationEditorActivity.this, "mapsBaseUrl", "https://maps.googleapis.com/maps/api/place/autocomplete/json"), args);
                                    // A reply without "predictions" gives an empty list instead of
                                    // an error.
                                    if (o.has("predictions")) {
                                        PIJSONArray jsonResult = o.getJSONArray("predictions");
                                        for (int i = 0; i < jsonResult.length(); i++) {
                                            PIJSONObject prediction = jsonResult.getJSONObject(i);
                                            result.add(new LocationInfo(prediction.getString("place_id"), prediction.getString("description")));
                                        }
                                    }
                                } catch (Exception e) {
                                    /* Swallow exception */
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<LocationInfo> result) {
                                super.onPostExecute(result);
                                // Both lists are cleared and filled together so that item i in the
                                // dropdown matches place ID i.
                                mAdapter.clear();
                                mPlaceIds.clear();
                                if (result != null) {
                                    for (net.ixsaza.pi3.mainview.editors.LocationEditorActivity.LocationInfo item : result) {
                                        mAdapter.add(item.mDescription);
                                        mPlaceIds.add(item.mPlaceId);
                                    }
                                }
                                // Passes the current text so the field looks unchanged while the
                                // adapter is swapped; the resulting text change is caught by the
                                // mLastFilter check.
                                updateAdapter(mView.mEdit.getText().toString());
                            }

                        };
                        mFilterTask.execute(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

        /**
         * Resets the field's adapter so it shows new contents, then optionally replaces the text
         * and puts the cursor at its end; does nothing before init has run.
         */
        private void updateAdapter(String autoFill) {
            if (mView == null) {
                return;
            }
            // Setting null first makes the field attach the adapter again instead of keeping its
            // previous state.
            mView.mEdit.setAdapter(null);
            mView.mEdit.setAdapter(mAdapter);
            if (autoFill != null) {
                mView.mEdit.setText(autoFill);
                mView.mEdit.setSelection(autoFill.length());
            }
        }

    }
}

/*
 * Keeps a cache of daily forecasts keyed by Julian day, plus the current temperature, and
 * refreshes it from a web forecast service at most once every 20 minutes, whenever a caller reads
 * it. Each read goes through triggerSyncIfNeeded, which starts doSync at once, or after 5 seconds
 * when there is neither a device location nor a manual location query. The AsyncTask in doSync
 * builds a URI from the device location or a geocoded query, fetches JSON and rebuilds mLoadedDays
 * and mLoadedNow on a worker thread. Its onPostExecute then saves the days to SharedPreferences,
 * clears mDataLoader and sends event 128L to CalendarController. The constructor first restores
 * saved days through load, and mLoadedDays is locked on itself because the worker writes it while
 * callers read it.
 */
package net.ixsaza.pi3.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
    /**
     * Preferences file holding one entry per cached day: the key is the Julian day as a decimal
     * string and the value is DayInfo.toString(). save clears the file first, so it holds exactly
     * the days in memory.
     */
    private static final String PREFS = "net.ixsaza.informant.shared.Weather";
    private static final String API_KEY = "YOUR_WUNDERGROUND_API_KEY";
    private static final String URI_TEMPLATE_MANUAL = "http://api.wunderground.com/api/%s/conditions/forecast10day/astronomy/alerts/lang:EN%s.json";
    private static final String URI_TEMPLATE_AUTO   = "http://api.wunderground.com/api/%s/conditions/forecast10day/astronomy/alerts/lang:EN/q/%.6f,%.6f.json";
    private static final String API_KEY_DARKSKY = "YOUR_DARKSKY_API_KEY";
    /**
     * The %s slot takes the key and the two %.6f slots take latitude and longitude. Callers format
     * it with Locale.US so the decimal separator stays a dot whatever the device locale is.
     */
    private static final String URI_TEMPLATE_DARKSKY = "https://api.darksky.net/forecast/%s/%.6f,%.6f?exclude=minutely,hourly,alerts,flags";

    /**
     * 1000 * 60 * 20 = 1,200,000 ms, the minimum gap between automatic syncs.
     */
    private static final long DATA_SYNC_INTERVAL = 1000L * 60L * 20L;

    /**
     * The application context lives as long as the process, so the singleton that keeps this
     * reference never holds on to an activity.
     */
    private Context mCtx;

    /**
     * Declared above the static block that fills it, so the map exists when that block runs in
     * textual order.
     */
    private static HashMap<String, String> msCountryDecoding = new HashMap<String, String>();

    /**
     * Index 0 of the response is stored under today's Julian day, index 1 under today + 1, and so
     * on. The worker thread writes it and callers read it, so every access in doSync and in the
     * public getters is wrapped in synchronized on this object.
     */
    SparseArray<DayInfo>    mLoadedDays  = new SparseArray<DayInfo>();
    /**
     * Stays null until a response carries a "currently" section. It is reset to null each time a
     * fetched response is parsed.
     */
    NowInfo        mLoadedNow;
    /**
     * Records when a sync was started, not when it finished. Its starting value of 0 makes the
     * first read trigger a sync.
     */
    long           mLastDataSync       = 0;
    /**
     * Handler() binds to the Looper of the thread that constructs the singleton, so the first
     * getInstance call has to come from a thread with a Looper, such as the main thread. The
     * delayed retry runs on that thread.
     */
    Handler        mHandler            = new Handler();
    /**
     * Non-null only while a fetch is running. triggerSync uses it to refuse a second concurrent
     * fetch, and onPostExecute sets it back to null.
     */
    AsyncTask<Void, Void, Void> mDataLoader = null;

    /**
     * The constructor restores the persisted days right away, so getDayInfo can return cached data
     * before any network sync completes.
     */
    private Weather(Context ctx) {
        mCtx = ctx.getApplicationContext();

        load();
    }

    private static Weather sSingleton = null;

    /**
     * Creates the instance lazily on first use. Only the first caller's context matters, and only
     * its application context is kept.
     */
    public static Weather getInstance(Context ctx) {
        if (sSingleton == null) {
            sSingleton = new Weather(ctx);
        }
        return sSingleton;
    }

    /**
     * Returns null for a day with no forecast. A sync started by this call runs in the background,
     * so the value returned is always from before that sync.
     */
    public DayInfo getDayInfo(int julianDay) {
        triggerSyncIfNeeded();
        synchronized (mLoadedDays) {
            return mLoadedDays.get(julianDay, null);
        }
    }
    /**
     * May return null before the first successful fetch or after a response without current
     * conditions.
     */
    public NowInfo getNowInfo() {
        triggerSyncIfNeeded();
        return mLoadedNow;
    }

    /**
     * Called from onPostExecute on the main thread. The reverse loop order does not matter,
     * because each entry goes to its own key. commit writes synchronously before returning.
     */
    private void save()   {
        SharedPreferences.Editor editor = mCtx.getSharedPreferences(Weather.PREFS, Context.MODE_PRIVATE).edit();
        editor.clear();

        for (int index = mLoadedDays.size()-1; index >=0; --index) {
            int key = mLoadedDays.keyAt(index);
            DayInfo data = mLoadedDays.valueAt(index);
            editor.putString("" + key, data.toString());
        }

        editor.commit();
    }
    /**
     * Runs only from the constructor, before any fetch can start. An entry that
     * DayInfo.getInstance cannot parse comes back as null and is skipped. Keys are always decimal
     * integers, because save writes them that way.
     */
    private void load()   {
        SharedPreferences prefs = mCtx.getSharedPreferences(Weather.PREFS, Context.MODE_PRIVATE);

        mLoadedDays.clear();

        Map<String, ?> prefMap = prefs.getAll();
        for (String prefKey : prefMap.keySet()) {
            DayInfo day = DayInfo.getInstance(prefs.getString(prefKey, ""));
            if (day != null) {
                mLoadedDays.put(Integer.valueOf(prefKey), day);
            }
        }

        // Notifies listeners that data is available, so views can redraw with the restored days.
        CalendarController.getInstance(mCtx).sendEvent(this, 128L);
    }

    /**
     * Clears the days but leaves mLoadedNow as it is. It calls triggerSync directly to bypass the
     * 20-minute interval. If a fetch is already running, triggerSync returns at once, and the days
     * stay empty until that fetch rebuilds them.
     */
    public void reset()  {
        synchronized (mLoadedDays) {
            mLoadedDays.clear();
        }

        triggerSync();
    }

    private void triggerSyncIfNeeded()   {
        // With a last sync at t = 0, a read at t = 1,199,999 returns here. At t = 1,200,000 the
        // sum equals the current time, which is not greater, so a sync starts.
        if (mLastDataSync + DATA_SYNC_INTERVAL > System.currentTimeMillis()) {
            return;
        }

        triggerSync();
    }
    private void triggerSync() {
        if (mDataLoader != null) {
            return;
        }

        // The timestamp is set before the fetch. A fetch that fails therefore still blocks
        // automatic retries for the next 20 minutes.
        mLastDataSync = System.currentTimeMillis();

        //NO location and also check SharedPreferenceLocation
        boolean noLocation;

        try {
            // Any exception from the location service counts the same as having no location.
            noLocation = LocationService.getInstance(mCtx).getLocation() == null;
        } catch (Exception e) {
            noLocation = true;
        }

        // The delay is used only when there is neither a manual query nor a location. After 5
        // seconds doSync runs anyway, and its background step gives up if the location is still
        // missing.
        if (TextUtils.isEmpty(Prefs.getInstance(mCtx).getString("weatherLocationQuery")) && noLocation) {
            // no location yet, sync after 5 secs
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Weather.this.doSync();
                }
            }, 5000);
        } else {
            Weather.this.doSync();
        }
    }

    /**
     * Starts the fetch on a worker thread. The AsyncTask is stored in mDataLoader before execute,
     * so triggerSync sees a running sync right away.
     */
    private void doSync() {
        mDataLoader = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                PIJSONObject json = null;
                String       uri  = null;
                // The query is read on every sync, so a changed preference takes effect at the
                // next sync. An empty or missing query selects the device location.
                String       location = Prefs.getInstance(mCtx).getString("weatherLocationQuery");
                boolean      autolocation = TextUtils.isEmpty(location);
                // Computed once per fetch, so all entries in the response are keyed from the same
                // starting day.
                int          today = UtilsDate.getTodayJulianDay();

                try {
                    if (autolocation) {
                        Location mLoc;
                        if ((mLoc = LocationService.getInstance(mCtx).getLocation()) == null) {
                            PI.log("Weather.doSync.doInBackground() failed, location not available");
                            return null;
                        }
                        // The format string is whatever UtilsNet.getUrl returns for
                        // "weatherBaseUrl", given URI_TEMPLATE_DARKSKY. It is filled with the key
                        // and coordinates in Locale.US.
                        uri = String.format(Locale.US, UtilsNet.getUrl(mCtx, "weatherBaseUrl", Weather.URI_TEMPLATE_DARKSKY), API_KEY_DARKSKY, mLoc.getLatitude(), mLoc.getLongitude());
                    } else {
                        // The manual query is turned into coordinates by the Geocoder. That call
                        // can block, which is why it runs here on the worker thread.
                        GpsInfo info = getGpsInfo(mCtx, location);
                        if (info != null) {
                            uri = String.format(Locale.US, UtilsNet.getUrl(mCtx, "weatherBaseUrl", Weather.URI_TEMPLATE_DARKSKY), API_KEY_DARKSKY, info.Latitude, info.Longitude);
                        }
                    }
                } catch (Exception ex) {
                    PI.log("Weather.doSync.doInBackground() failed retrieving uri/location: " + ex.toString());
                    return null;
                }

                json = UtilsNet.getJSON(mCtx, uri, null);
                try {

                    if (json == null) {
                        PI.log("Weather.doSync.doInBackground() JSON: null");
                    } else {
                        PI.log("Weather.doSync.doInBackground() JSON: " + json.toString());
                    }

                    if (json == null) {
                        return null;
                    }
                    PIJSONObject forecast = null;
                    PIJSONObject currentobservation = null;

                    // Both sections are optional; a missing one leaves its variable null.
                    if (json.has("daily"))
                        forecast = json.getJSONObject("daily");
                    if (json.has("currently"))
                        currentobservation = json.getJSONObject("currently");

                    //===== STORE NOW INFO, if exists
                    // load from currently
                    synchronized (mLoadedDays) {
                        // The cache is emptied as soon as any JSON arrives, before parsing. A
                        // response that fails to parse therefore leaves no days, and onPostExecute
                        // then saves that empty set.
                        mLoadedDays.clear();
                    }
                    mLoadedNow = null;
                    if (currentobservation != null) {
                        NowInfo now = new NowInfo();

                        // One-decimal rounding: 71.3 °F gives (71.3 - 32) / 1.8 = 21.833, times 10
                        // is 218.33, which rounds to 218, and dividing by 10 gives 21.8 °C.
                        now.mTempC = Math.round(fahrenheitToCelsius(currentobservation.getDouble("temperature")) * 10);
                        now.mTempC /= 10;
                        now.mTempF = Math.round(currentobservation.getDouble("temperature") * 10);
                        now.mTempF /= 10;
                        mLoadedNow = now;
                    }

                    //===== STORE DAYS INFO, if exists
                    //clear-day, rain, snow, sleet, wind, fog, cloudy, partly-cloudy-day, or partly-cloudy-night
                    DayInfo day;
                    PIJSONArray daysArray;
                    PIJSONObject tmpData;

                    // load from daily.data[]
                    if (forecast.has("data"))
                        daysArray = forecast.getJSONArray("data");
                    else
                        return null;

                    int dc = daysArray.length();
                    // An empty array also ends parsing with no days stored.
                    if (dc <= 0) {
                        return null;
                    }

                    // Entry index i is stored under today + i. For example, the third entry
                    // becomes the forecast for the day after tomorrow.
                    for (int index = 0; index < dc; ++index) {
                        tmpData = (PIJSONObject)daysArray.get(index);

                        if (tmpData instanceof PIJSONObject) {

                            PIJSONObject dayObject = (PIJSONObject)tmpData;

                            long time = (dayObject.has("time") ? dayObject.getLong("time") : 0);

                            day = new DayInfo();
                            // The icon name is preferred as the description: "partly-cloudy-day"
                            // becomes "Partly Cloudy". The free-text summary is used only when
                            // there is no icon, and the description is null when both are missing.
                            day.mDescription = dayObject.has("icon") ? capitalizeEachWord(dayObject.getString("icon")) : (dayObject.has("summary") ? dayObject.getString("summary") : null);
                            // A missing or unknown icon name gives 0, which is never a valid
                            // Android resource id.
                            day.mIconResId = parseIcon((dayObject.has("icon") ? dayObject.getString("icon") : null));
                            // A missing temperature becomes 0 in both scales. 0 °C is not the
                            // Celsius value of 0 °F.
                            day.mTempHighF = dayObject.has("temperatureHigh") ? dayObject.getDouble("temperatureHigh") : 0;
                            day.mTempHighC = dayObject.has("temperatureHigh") ? fahrenheitToCelsius(dayObject.getDouble("temperatureHigh")) : 0;
                            day.mTempLowF = dayObject.has("temperatureLow") ? dayObject.getDouble("temperatureLow") : 0;
                            day.mTempLowC = dayObject.has("temperatureLow") ? fahrenheitToCelsius(dayObject.getDouble("temperatureLow")) : 0;

                            // Each value is rounded to one decimal the same way: 84.56 gives
                            // 845.6, which rounds to 846, giving 84.6.
                            day.mTempHighF = Math.round(day.mTempHighF * 10);
                            day.mTempHighF /= 10;
                            day.mTempHighC = Math.round(day.mTempHighC * 10);
                            day.mTempHighC /= 10;

                            day.mTempLowF = Math.round(day.mTempLowF * 10);
                            day.mTempLowF /= 10;
                            day.mTempLowC = Math.round(day.mTempLowC * 10);
                            day.mTempLowC /= 10;

                            synchronized (mLoadedDays) {
                                mLoadedDays.put(today + index, day);
                            }
                        }
                    }
                } catch (Exception e) {
                    PI.log("Weather.doSync.doInBackground() Weather parsing problem: " + e.toString());
                }

                return null;
            }
            // Runs on the main thread even when doInBackground returned early. It therefore saves
            // whatever is in memory, which can be the old cache or an emptied one.
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                save();

                // Cleared after save, so a new sync cannot start until this one's data is on disk.
                mDataLoader = null;

                // The event goes out after the save, so listeners that reload from preferences see
                // the new data.
                CalendarController.getInstance(mCtx).sendEvent(this, 128L);
            }
        };

        mDataLoader.execute();
    }

    /**
     * Declared before the two static blocks that fill it. Java runs static initializers in textual
     * order, so the map exists when those blocks run.
     */
    private static HashMap<String, Integer> msIconDecoding = new HashMap<String, Integer>();

    private void doSyncOld() {
        mDataLoader = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                PIJSONObject json  = null;
                String       uri   = null;
                String       location = Prefs.getInstance(mCtx).getString("weatherLocationQuery");
                boolean      autolocation = TextUtils.isEmpty(location);
                int          today = UtilsDate.getTodayJulianDay();
                if (autolocation) {
                    Location mLoc;
                    if ((mLoc = LocationService.getInstance(mCtx).getLocation()) == null) {
                        return null;
                    }
                    uri = String.format(Locale.US, Weather.URI_TEMPLATE_AUTO, API_KEY, mLoc.getLatitude(), mLoc.getLongitude());
                } else {
                    uri = String.format(Weather.URI_TEMPLATE_MANUAL, API_KEY, location);
                }

                json = UtilsNet.getJSON(mCtx, uri, null);
                if (json == null) {
                    return null;
                }
                try {
                    PIJSONObject forecast;
                    if (!json.has("forecast")) {
                        return null;
                    }
                    forecast = json.getJSONObject("forecast");
                    if (!forecast.has("simpleforecast")) {
                        return null;
                    }
                    forecast = forecast.getJSONObject("simpleforecast");
                    if (!forecast.has("forecastday")) {
                        return null;
                    }

                    mLoadedDays.clear();
                    mLoadedNow = null;
                    try {
                        PIJSONObject now = json.getJSONObject("current_observation");
                        NowInfo nowinfo = new NowInfo();
                        nowinfo.mTempC = now.getDouble("temp_c");
                        nowinfo.mTempF = now.getDouble("temp_f");
                        mLoadedNow = nowinfo;
                    } catch (Exception ex) {
                        // don't care
                    }

                    PIJSONArray array = forecast.getJSONArray("forecastday");
                    PIJSONObject forecastDay;
                    PIJSONObject tmp;
                    DayInfo      day;

                    for (int index = 0; index < array.length(); ++index) {
                        forecastDay = array.getJSONObject(index);
                        day = new DayInfo();
                        day.mDescription = forecastDay.getString("conditions");
                        day.mIconResId   = parseIcon(forecastDay.getString("icon"));
                        tmp              = forecastDay.getJSONObject("high");
                        PIJSONObject tmp2 = forecastDay.getJSONObject("low");

                        day.mTempHighF = tmp.getDouble("fahrenheit");
                        day.mTempHighC = tmp.getDouble("celsius");
                        day.mTempLowF  = tmp2.getDouble("fahrenheit");
                        day.mTempLowC  = tmp2.getDouble("celsius");

                        mLoadedDays.put(today + index, day);

                    }
                } catch (Exception e) {
                    Log.e("PIA3", "Weather parsing problem", e);
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                save();

                mDataLoader = null;

                CalendarController.getInstance(mCtx).sendEvent(this, 128L);
            }
        };

        mDataLoader.execute();
    }

    public String getLanguage() {
        String lang = Locale.getDefault().getLanguage();
        if (msCountryDecoding.containsKey(lang)) {
            return msCountryDecoding.get(lang);
        } else {
            return lang;
        }
    }

    /**
     * Returns the live values view of the map. Several names share one drawable, so the same id
     * can appear more than once.
     */
    public static Collection<Integer> getIcons() {
        return msIconDecoding.values();
    }

    /**
     * Every "chance" substring is removed before lookup, so "chancerain" maps like "rain". Null,
     * empty or unknown names return 0.
     */
    private int parseIcon(String name) {
        if (name != null && name.length() > 0) {
            name = name.replace("chance", "");
            if (msIconDecoding.containsKey(name)) {
                return msIconDecoding.get(name);
            }
        }
        return 0;
    }

    /**
     * Hyphens become spaces, and every "night" and "day" substring is removed anywhere in the
     * text. A letter after a space is title-cased. For example, "clear-day" becomes "clear ", then
     * "Clear " and, after trim, "Clear".
     */
    private static String capitalizeEachWord(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }

        StringBuilder result = new StringBuilder();

        text = text.replace("-", " ");
        text = text.replace("night", "");
        text = text.replace("day", "");

        boolean capitalizeNextLetter = true;

        for (char ch : text.toCharArray()) {
            // Character.isSpaceChar also treats Unicode space separators other than the ASCII
            // space as word breaks.
            if (Character.isSpaceChar(ch)) {
                capitalizeNextLetter = true;
            } else if (capitalizeNextLetter) {
                ch = Character.toTitleCase(ch);
                capitalizeNextLetter = false;
            }
            result.append(ch);
        }

        // trim removes the space left at the end when "-night" or "-day" is removed.
        return result.toString().trim();
    }

    // dark sky usage
    public static class GpsInfo {
        public double Latitude  = 0;
        public double Longitude = 0;
    }

    /**
     * Asks the Geocoder, using the default locale, for at most one match. Returns null when there
     * is no match, when the match lacks coordinates, or when the lookup throws, for example with
     * an IOException when the geocoding backend cannot be reached.
     */
    private static GpsInfo getGpsInfo(Context ctx, String address) {

        Geocoder gc = new Geocoder(ctx, Locale.getDefault());
        GpsInfo ptPoint = null;

        try {
            List<Address> addresses = gc.getFromLocationName(address, 1);
            if ( addresses != null && addresses.size() > 0 ) {
                android.location.Address addr = addresses.get(0);
                if (addr != null && addr.hasLatitude() && addr.hasLongitude() ){
                    ptPoint = new GpsInfo();

                    ptPoint.Latitude=addr.getLatitude();
                    ptPoint.Longitude=addr.getLongitude();

                }
            }
        } catch (Exception ex) {
            PI.log("getGpsInfo()" + ex.toString());
        }

        return ptPoint;
    }

    /**
     * Inverts C = (F - 32) / 1.8. For example, 212 °F gives 100 and 32 °F gives 0.
     */
    private static double fahrenheitToCelsius(double temp) { return (temp - 32) / 1.8; }

    //official results > temps Fahrenheit, then convert to Celsius
    public static class NowInfo {
        /**
         * Derived from the Fahrenheit reading and rounded to one decimal in doSync.
         */
        public double mTempC;
        public double mTempF;
    }

    //official results > temps Fahrenheit, then convert to Celsius
    public static class DayInfo {
        public double mTempHighC; //converted
        public double mTempHighF; //official results

        public double mTempLowC; //converted
        public double mTempLowF; //official results

        public String mDescription;

        public int    mIconResId;

        @Override
        public String toString() {
            // Short keys keep each preference entry small and must match the names read in
            // getInstance. put rejects NaN or infinite doubles with JSONException, and toString
            // then returns null.
            JSONObject obj = new JSONObject();
            try {
                obj.put("hc",   mTempHighC);
                obj.put("lc",   mTempLowC);
                obj.put("hf",  mTempHighF);
                obj.put("lf",  mTempLowF);

                obj.put("desc", mDescription);
                obj.put("icon", mIconResId);
            } catch (JSONException e) {
                e.printStackTrace();
                obj = null;
            }
            return obj != null ? obj.toString() : null;
        }

        /**
         * Every key must be present with the right type. Any JSONException, such as a malformed
         * string or a missing key, returns null, and load drops that day.
         */
        public static DayInfo getInstance(String object) {
            DayInfo info = new DayInfo();

            try {
                JSONObject obj = new JSONObject(object);

                info.mTempHighC  = obj.getDouble("hc");
                info.mTempLowC   = obj.getDouble("lc");
                info.mTempHighF = obj.getDouble("hf");
                info.mTempLowF  = obj.getDouble("lf");
                info.mDescription  = obj.getString("desc");
                info.mIconResId    = obj.getInt("icon");

            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }

            return info;
        }
    }

    static {
        msCountryDecoding.put("AF", "AH");
        msCountryDecoding.put("AL", "AB");
        msCountryDecoding.put("DZ", "AL");
        msCountryDecoding.put("AS", "AS");
        msCountryDecoding.put("AD", "AD");
        msCountryDecoding.put("AO", "AN");
        msCountryDecoding.put("AI", "A1");
        msCountryDecoding.put("AQ", "AA");
        msCountryDecoding.put("AG", "AT");
        msCountryDecoding.put("AR", "AG");
        msCountryDecoding.put("AM", "AM");
        msCountryDecoding.put("AW", "AW");
        msCountryDecoding.put("AU", "AU");
        msCountryDecoding.put("AU", "AU");
        msCountryDecoding.put("AT", "OS");
        msCountryDecoding.put("AZ", "A2");
        msCountryDecoding.put("BS", "BS");
        msCountryDecoding.put("BH", "BN");
        msCountryDecoding.put("BD", "BW");
        msCountryDecoding.put("BB", "BR");
        msCountryDecoding.put("BY", "BY");
        msCountryDecoding.put("BE", "BX");
        msCountryDecoding.put("BZ", "BH");
        msCountryDecoding.put("BJ", "BJ");
        msCountryDecoding.put("BM", "BE");
        msCountryDecoding.put("BT", "B2");
        msCountryDecoding.put("BO", "BO");
        msCountryDecoding.put("BA", "BA");
        msCountryDecoding.put("BW", "BC");
        msCountryDecoding.put("BV", "BV");
        msCountryDecoding.put("BR", "BZ");
        msCountryDecoding.put("IO", "BT");
        msCountryDecoding.put("BN", "BF");
        msCountryDecoding.put("BG", "BU");
        msCountryDecoding.put("BF", "HV");
        msCountryDecoding.put("BI", "BI");
        msCountryDecoding.put("KH", "KH");
        msCountryDecoding.put("CM", "CM");
        msCountryDecoding.put("CA", "CA");
        msCountryDecoding.put("CV", "CV");
        msCountryDecoding.put("KY", "GC");
        msCountryDecoding.put("CF", "CE");
        msCountryDecoding.put("TD", "CD");
        msCountryDecoding.put("CL", "CH");
        msCountryDecoding.put("CN", "CI");
        msCountryDecoding.put("CX", "CX");
        msCountryDecoding.put("CC", "CC");
        msCountryDecoding.put("CO", "CO");
        msCountryDecoding.put("KM", "IC");
        msCountryDecoding.put("CG", "CG");
        msCountryDecoding.put("CD", "CD");
        msCountryDecoding.put("CK", "KU");
        msCountryDecoding.put("CR", "CS");
        msCountryDecoding.put("CI", "IV");
        msCountryDecoding.put("HR", "RH");
        msCountryDecoding.put("CU", "CU");
        msCountryDecoding.put("CY", "CY");
        msCountryDecoding.put("CZ", "CZ");
        msCountryDecoding.put("DK", "DN");
        msCountryDecoding.put("DJ", "DJ");
        msCountryDecoding.put("DM", "DO");
        msCountryDecoding.put("DO", "DR");
        msCountryDecoding.put("EC", "EQ");
        msCountryDecoding.put("EG", "EG");
        msCountryDecoding.put("SV", "ES");
        msCountryDecoding.put("GQ", "GQ");
        msCountryDecoding.put("ER", "E1");
        msCountryDecoding.put("EE", "EE");
        msCountryDecoding.put("ET", "ET");
        msCountryDecoding.put("FK", "FK");
        msCountryDecoding.put("FO", "FA");
        msCountryDecoding.put("FJ", "FJ");
        msCountryDecoding.put("FI", "FI");
        msCountryDecoding.put("FR", "FR");
        msCountryDecoding.put("GF", "FG");
        msCountryDecoding.put("PF", "PF");
        msCountryDecoding.put("TF", "TF");
        msCountryDecoding.put("GA", "GO");
        msCountryDecoding.put("GM", "GB");
        msCountryDecoding.put("GE", "GE");
        msCountryDecoding.put("DE", "DL");
        msCountryDecoding.put("GH", "GH");
        msCountryDecoding.put("GI", "GI");
        msCountryDecoding.put("GR", "GR");
        msCountryDecoding.put("GL", "GL");
        msCountryDecoding.put("GD", "GD");
        msCountryDecoding.put("GP", "GP");
        msCountryDecoding.put("GU", "GU");
        msCountryDecoding.put("GT", "GU");
        msCountryDecoding.put("GN", "GN");
        msCountryDecoding.put("GW", "GW");
        msCountryDecoding.put("GY", "GY");
        msCountryDecoding.put("HT", "HA");
        msCountryDecoding.put("HM", "HM");
        msCountryDecoding.put("VA", "VA");
        msCountryDecoding.put("HN", "HO");
        msCountryDecoding.put("HK", "HK");
        msCountryDecoding.put("HU", "HU");
        msCountryDecoding.put("IS", "IL");
        msCountryDecoding.put("IN", "IN");
        msCountryDecoding.put("ID", "ID");
        msCountryDecoding.put("IR", "IR");
        msCountryDecoding.put("IQ", "IQ");
        msCountryDecoding.put("IE", "IE");
        msCountryDecoding.put("IL", "IS");
        msCountryDecoding.put("JM", "JM");
        msCountryDecoding.put("JP", "JP");
        msCountryDecoding.put("JO", "JD");
        msCountryDecoding.put("KZ", "KZ");
        msCountryDecoding.put("KE", "KN");
        msCountryDecoding.put("KI", "KB");
        msCountryDecoding.put("KP", "KR");
        msCountryDecoding.put("KR", "KO");
        msCountryDecoding.put("KW", "KW");
        msCountryDecoding.put("KG", "KG");
        msCountryDecoding.put("LA", "LA");
        msCountryDecoding.put("LV", "LV");
        msCountryDecoding.put("LB", "LB");
        msCountryDecoding.put("LS", "LS");
        msCountryDecoding.put("LR", "LI");
        msCountryDecoding.put("LY", "LY");
        msCountryDecoding.put("LI", "LT");
        msCountryDecoding.put("LT", "L1");
        msCountryDecoding.put("LU", "LU");
        msCountryDecoding.put("MO", "MU");
        msCountryDecoding.put("MK", "MK");
        msCountryDecoding.put("MG", "MG");
        msCountryDecoding.put("MW", "MW");
        msCountryDecoding.put("MY", "MS");
        msCountryDecoding.put("MV", "MV");
        msCountryDecoding.put("ML", "MI");
        msCountryDecoding.put("MT", "ML");
        msCountryDecoding.put("MH", "MH");
        msCountryDecoding.put("MP", "MP");
        msCountryDecoding.put("MQ", "MR");
        msCountryDecoding.put("MR", "MT");
        msCountryDecoding.put("MU", "MA");
        msCountryDecoding.put("YT", "YT");
        msCountryDecoding.put("MX", "MX");
        msCountryDecoding.put("FM", "US_FM");
        msCountryDecoding.put("MD", "M1");
        msCountryDecoding.put("MC", "M3");
        msCountryDecoding.put("MN", "MO");
        msCountryDecoding.put("MS", "M2");
        msCountryDecoding.put("MA", "MC");
        msCountryDecoding.put("MZ", "MZ");
        msCountryDecoding.put("MM", "BM");
        msCountryDecoding.put("NA", "NM");
        msCountryDecoding.put("NR", "NW");
        msCountryDecoding.put("NP", "NP");
        msCountryDecoding.put("NL", "NL");
        msCountryDecoding.put("AN", "AN");
        msCountryDecoding.put("NZ", "NZ");
        msCountryDecoding.put("NC", "NC");
        msCountryDecoding.put("NI", "NK");
        msCountryDecoding.put("NE", "NR");
        msCountryDecoding.put("NG", "NI");
        msCountryDecoding.put("NU", "N1");
        msCountryDecoding.put("NF", "XX_NF");
        msCountryDecoding.put("MP", "US_MP");
        msCountryDecoding.put("NO", "NO");
        msCountryDecoding.put("OM", "OM");
        msCountryDecoding.put("PK", "PK");
        msCountryDecoding.put("PW", "PW");
        msCountryDecoding.put("PS", "PS");
        msCountryDecoding.put("PA", "PM");
        msCountryDecoding.put("PG", "NG");
        msCountryDecoding.put("PY", "PY");
        msCountryDecoding.put("PE", "PR");
        msCountryDecoding.put("PH", "PH");
        msCountryDecoding.put("PN", "P2");
        msCountryDecoding.put("PL", "PL");
        msCountryDecoding.put("PT", "PO");
        msCountryDecoding.put("PR", "PR");
        msCountryDecoding.put("QA", "QT");
        msCountryDecoding.put("RE", "RE");
        msCountryDecoding.put("RO", "RO");
        msCountryDecoding.put("RU", "RS");
        msCountryDecoding.put("RW", "RW");
        msCountryDecoding.put("SH", "HE");
        msCountryDecoding.put("KN", "K1");
        msCountryDecoding.put("LC", "LC");
        msCountryDecoding.put("PM", "P1");
        msCountryDecoding.put("VC", "VC");
        msCountryDecoding.put("WS", "ZM");
        msCountryDecoding.put("SM", "SM");
        msCountryDecoding.put("ST", "TP");
        msCountryDecoding.put("SA", "SD");
        msCountryDecoding.put("SN", "SG");
        msCountryDecoding.put("SC", "SC");
        msCountryDecoding.put("SL", "SL");
        msCountryDecoding.put("SG", "SR");
        msCountryDecoding.put("SK", "S1");
        msCountryDecoding.put("SI", "LJ");
        msCountryDecoding.put("SB", "SO");
        msCountryDecoding.put("SO", "SI");
        msCountryDecoding.put("ZA", "ZA");
        msCountryDecoding.put("GS", "GS");
        msCountryDecoding.put("ES", "SP");
        msCountryDecoding.put("LK", "SB");
        msCountryDecoding.put("SD", "SU");
        msCountryDecoding.put("SR", "SM");
        msCountryDecoding.put("SJ", "SJ");
        msCountryDecoding.put("SZ", "SV");
        msCountryDecoding.put("SE", "SN");
        msCountryDecoding.put("CH", "SW");
        msCountryDecoding.put("SY", "SY");
        msCountryDecoding.put("TW", "TW");
        msCountryDecoding.put("TJ", "TJ");
        msCountryDecoding.put("TZ", "TN");
        msCountryDecoding.put("TH", "TH");
        msCountryDecoding.put("TL", "EA");
        msCountryDecoding.put("TG", "TG");
        msCountryDecoding.put("TK", "TK");
        msCountryDecoding.put("TO", "TO");
        msCountryDecoding.put("TT", "TD");
        msCountryDecoding.put("TN", "TS");
        msCountryDecoding.put("TR", "TU");
        msCountryDecoding.put("TM", "TM");
        msCountryDecoding.put("TC", "TI");
        msCountryDecoding.put("TV", "TV");
        msCountryDecoding.put("TB", "TB");
        msCountryDecoding.put("UG", "UG");
        msCountryDecoding.put("UA", "UR");
        msCountryDecoding.put("AE", "ER");
        msCountryDecoding.put("GB", "UK");
        msCountryDecoding.put("US", "US");
        msCountryDecoding.put("UM", "US_UM");
        msCountryDecoding.put("UY", "UY");
        msCountryDecoding.put("UZ", "UZ");
        msCountryDecoding.put("VU", "NH");
        msCountryDecoding.put("VE", "VN");
        msCountryDecoding.put("VN", "VS");
        msCountryDecoding.put("VG", "VG");
        msCountryDecoding.put("VI", "VI");
        msCountryDecoding.put("WF", "FW");
        msCountryDecoding.put("EH", "EH");
        msCountryDecoding.put("YE", "YE");
        msCountryDecoding.put("RS", "RB");
        msCountryDecoding.put("KV", "KV");
        msCountryDecoding.put("ME", "M4");
        msCountryDecoding.put("ZM", "ZB");
        msCountryDecoding.put("ZW", "ZW");
    }

    static {
        // Names without hyphens, each mapped to its own drawable.
        msIconDecoding.put("clear", R.drawable.icon_weather_clear);
        msIconDecoding.put("cloudy", R.drawable.icon_weather_cloudy);
        msIconDecoding.put("flurries", R.drawable.icon_weather_flurries);
        msIconDecoding.put("hazy", R.drawable.icon_weather_hazy);
        msIconDecoding.put("mostlycloudy", R.drawable.icon_weather_mostlycloudy);
        msIconDecoding.put("mostlysunny", R.drawable.icon_weather_mostlysunny);
        msIconDecoding.put("partlycloudy", R.drawable.icon_weather_partlycloudy);
        msIconDecoding.put("partlysunny", R.drawable.icon_weather_partlysunny);
        msIconDecoding.put("rain", R.drawable.icon_weather_rain);
        msIconDecoding.put("snow", R.drawable.icon_weather_snow);
        msIconDecoding.put("sunny", R.drawable.icon_weather_sunny);
        msIconDecoding.put("tstorms", R.drawable.icon_weather_tstorms);
    }

    static {
        // Hyphenated names, as listed in doSync's comment on the icon set. The day and night
        // variants share one drawable, and "rain", "snow" and "cloudy" are put again with the same
        // ids as before.
        msIconDecoding.put("clear-day", R.drawable.icon_weather_clear);
        msIconDecoding.put("clear-night", R.drawable.icon_weather_clear);
        msIconDecoding.put("rain", R.drawable.icon_weather_rain);
        msIconDecoding.put("snow", R.drawable.icon_weather_snow);
        // Sleet has no drawable of its own and reuses the snow icon, just as "wind" reuses cloudy
        // and "fog" reuses hazy.
        msIconDecoding.put("sleet", R.drawable.icon_weather_snow);
        msIconDecoding.put("wind", R.drawable.icon_weather_cloudy);
        msIconDecoding.put("fog", R.drawable.icon_weather_hazy);
        msIconDecoding.put("cloudy", R.drawable.icon_weather_cloudy);
        msIconDecoding.put("partly-cloudy-day", R.drawable.icon_weather_partlycloudy);
        msIconDecoding.put("partly-cloudy-night", R.drawable.icon_weather_partlycloudy);
        msIconDecoding.put("thunderstorm", R.drawable.icon_weather_tstorms);
    }

}

/*
 * Runs the weather flow from end to end against local stub servers for the forecast, the place
 * autocomplete and the purchase backend, whose URLs setUp writes into the default shared
 * preferences. The test buys weather through the settings page's purchase notice, picks Berlin in
 * the location search, taps the unit and view rows, then starts the day, week, month and agenda
 * screens. It compares their temperature texts with values computed from the forecast server's
 * last answer. The Weather and LocationService singletons are cleared before and after each test,
 * and the view helpers search the decor view tree for shown views only.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.activities.WeatherLocationActivity;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.listitems.WeatherListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPageList;
import net.ixsaza.pi3.settings.pages.PageWeather;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.PurchaseBackendServer;
import stubs.places.PlaceTable;
import stubs.weather.ForecastServer;
import stubs.weather.LocationAutocompleteServer;

/**
 * Weather bought in the settings, for a place picked from the location search: the forecast
 * server's days and today's temperature in the chosen unit show in the day, week, month and
 * agenda views.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderShadow.class)
public class WeatherTest {
	/**
	 * The store supplies the context and today's Julian day; the three servers are started for
	 * each test and stopped in tearDown.
	 */
	ModelTestStore mStore;
	ForecastServer mForecast;
	LocationAutocompleteServer mPlaces;
	PurchaseBackendServer mBackend;

	@Before
	public void setUp() throws Exception {
		mStore = new ModelTestStore();
		// Clears the singletons first, so nothing held from an earlier test is reused.
		resetWeather();
		// Starts unpaid, so opening the weather page first shows the purchase notice.
		BillingServiceStandIn.setPaidForTest(false);
		mForecast = ForecastServer.start();
		mPlaces = LocationAutocompleteServer.start();
		mBackend = PurchaseBackendServer.start();
		// Points the app at the stub servers; commit writes synchronously, so the values are
		// stored before any activity starts.
		PreferenceManager.getDefaultSharedPreferences(mStore.mCtx).edit()
				.putString("weatherBaseUrl", mForecast.getUrl())
				.putString("weatherLocationBaseUrl", mPlaces.getUrl())
				.putString("backendUrl", mBackend.getUrl()).commit();
	}

	@After
	public void tearDown() throws Exception {
		mForecast.stop();
		mPlaces.stop();
		mBackend.stop();
		// Together with the geocoder entries and singletons cleared below, this leaves the next
		// test unpaid and with no known places.
		BillingServiceStandIn.setPaidForTest(false);
		GeocoderShadow.clear();
		resetWeather();
	}

	static void resetWeather() throws Exception {
		// Weather keeps its singleton in a private static field, which is reset by reflection;
		// LocationService's field is set directly.
		java.lang.reflect.Field f = Weather.class.getDeclaredField("sSingleton");
		f.setAccessible(true);
		f.set(null, null);
		LocationService.mSingleton = null;
	}

	static void idle() {
		// Advances the main looper's clock by 300 ms and runs the posted work that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Polls up to 200 times, each time advancing the looper 300 ms and sleeping 10 ms so server
	 * threads can answer, which is at most 60 s of looper time and about 2 s of sleep before it
	 * fails.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * A view is collected only if isShown is true, but hidden groups are still walked; their
	 * children are not shown either, so they are skipped too.
	 */
	static <T> List<T> findAll(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view) && view.isShown())
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findAll(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	/**
	 * Returns the first shown match in tree order, or null.
	 */
	static <T> T find(Activity a, Class<T> type) {
		List<T> all = findAll(a.getWindow().getDecorView(), type, new ArrayList<T>());
		return all.isEmpty() ? null : all.get(0);
	}

	/** Taps the settings page list's row of the page. */
	static void openPage(SettingsActivity s, int id) {
		SettingsPageList list = find(s, SettingsPageList.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Compares the boxed id, so a row with a null mCookie just does not match.
			if (o instanceof GroupedListAdapter.GroupedListItem && Integer.valueOf(id).equals(((GroupedListAdapter.GroupedListItem) o).mCookie)) {
				// Clicks with a null view, passing the position as the id.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no page " + id);
	}

	/** The list showing the settings page of the class, null while that page is not open. */
	static ListView pageList(SettingsActivity s, Class<?> page) {
		for (ListView list : findAll(s.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>())) {
			Adapter a = list.getAdapter();
			// A list with header views wraps its adapter, so the wrapped adapter is the one tested
			// against the page class.
			if (a instanceof HeaderViewListAdapter)
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			if (page.isInstance(a))
				return list;
		}
		return null;
	}

	/** Taps the row of the open page whose label is the text. */
	static void tap(SettingsActivity s, Class<?> page, int label) {
		ListView list = pageList(s, page);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// contentEquals compares the text whatever CharSequence type the title has, and rows
			// without a title are passed over.
			if (o instanceof GroupedListAdapter.GroupedListItem && ((GroupedListAdapter.GroupedListItem) o).mTitle != null
					&& s.getString(label).contentEquals(((GroupedListAdapter.GroupedListItem) o).mTitle)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + s.getString(label));
	}

	static List<String> items(ListView list) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	static String celsius(double fahrenheit) {
		// Converts Fahrenheit to Celsius rounded to one decimal and adds a degree sign; for
		// example 50 °F gives (50 - 32) / 1.8 = 10, times 10 is 100, and 100 / 10.0 prints as
		// "10.0°".
		return String.valueOf(Math.round((fahrenheit - 32) / 1.8 * 10) / 10.0) + "\u00B0";
	}

	/** The temperature texts of the weather rows the activity shows, sorted. */
	static List<String> temperatures(Activity a) {
		ArrayList<String> texts = new ArrayList<String>();
		for (WeatherListItem item : findAll(a.getWindow().getDecorView(), WeatherListItem.class, new ArrayList<WeatherListItem>()))
			texts.add(text(item, R.id.textTemp));
		// Sorted, so comparing against the expected list does not depend on row order.
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void boughtWeatherOfASearchedPlaceShowsInEveryView() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(mStore.mCtx, SettingsActivity.class)).setup().get();
		idle();
		// not bought: the page stays closed behind the purchase notice; buying opens it
		openPage(s, SettingsActivity.PAGE_WEATHER);
		// While unpaid, the tap showed the notice, and no weather page list is open.
		assertNull(pageList(s, PageWeather.class));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.message_weather_purchase_required), shadowOf(notice).getMessage().toString());
		// Marked paid before the button is clicked, so the purchase the click starts succeeds.
		BillingServiceStandIn.setPaidForTest(true);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The purchase screen is launched through an IntentSender, so a recorded request shows
		// that the flow reached it.
		waitFor(() -> shadowOf(s).getLastIntentSenderRequest() != null);
		shadowOf(s).callOnActivityResult(9999, Activity.RESULT_OK, BillingServiceStandIn.finishPurchaseScreenForTest());
		assertTrue(Prefs.getInstance(s).getBoolean("weatherPurchased"));
		openPage(s, SettingsActivity.PAGE_WEATHER);
		assertNotNull(pageList(s, PageWeather.class));

		// the location search lists the places as they are typed
		tap(s, PageWeather.class, R.string.label_weather_location);
		ShadowActivity.IntentForResult search = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(WeatherLocationActivity.class.getName(), search.intent.getComponent().getClassName());
		WeatherLocationActivity w = Robolectric.buildActivity(WeatherLocationActivity.class, search.intent).setup().get();
		EditText query = find(w, EditText.class);
		ListView places = find(w, ListView.class);
		// Types "Be", then "Ber" after one idle; the request log checked below holds only Ber and
		// Berl, so the two-letter query sent no request.
		query.setText("Be");
		idle();
		query.setText("Ber");
		waitFor(() -> places.getAdapter().getCount() > 0);
		assertEquals("[Berlin, Germany, Bergen, Norway, Bern, Switzerland, Bernried, Germany]", items(places).toString());
		query.setText("Berl");
		// "Berl" narrows the four places that start with "Ber" down to one.
		waitFor(() -> places.getAdapter().getCount() == 1);
		assertEquals("[GET /aq?query=Ber, GET /aq?query=Berl]", mPlaces.getRequests().toString());
		PlaceTable.Place berlin = PlaceTable.citiesStartingWith("Berlin", 0).get(0);
		// The chosen name is geocoded through the shadow, so Berlin's coordinates are registered
		// before the tap; the forecast request is checked for them later.
		GeocoderShadow.put("Berlin, Germany", berlin.mLat, berlin.mLon);
		places.performItemClick(null, 0, 0);
		assertTrue(w.isFinishing());
		// The search activity finished with a result, which is handed back to settings as the
		// answer to its request.
		shadowOf(s).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
		assertEquals("Berlin, Germany", Prefs.getInstance(s).getString("weatherLocationName"));

		// in °C, in all four views
		tap(s, PageWeather.class, R.string.label_weather_unit);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		tap(s, PageWeather.class, R.string.label_view_1_day);
		tap(s, PageWeather.class, R.string.label_view_7_day);
		tap(s, PageWeather.class, R.string.label_view_month);
		tap(s, PageWeather.class, R.string.label_view_agenda);
		// After these setting changes the settings activity is marked for relaunch.
		assertTrue(s.mNeedsRelaunch);

		// the app asked for the place's forecast; its days are today and the next 7
		waitFor(() -> Weather.getInstance(s).getDayInfo(mStore.mToday) != null);
		// Only the latest request is checked, with the coordinates formatted to six decimals in
		// the US locale so the decimal separator is a dot.
		String request = mForecast.getRequests().get(mForecast.getRequests().size() - 1);
		assertEquals(String.format(java.util.Locale.US, "GET /forecast/YOUR_DARKSKY_API_KEY/%.6f,%.6f?exclude=minutely,hourly,alerts,flags",
				berlin.mLat, berlin.mLon), request);
		JSONObject forecast = new JSONObject(mForecast.getAnswers().get(mForecast.getAnswers().size() - 1));
		JSONArray days = forecast.getJSONObject("daily").getJSONArray("data");
		// The expected texts come from the server's own answer; today's reads as high/low followed
		// by the Celsius label, for example "10.0°/2.0° " plus the label.
		String now = celsius(forecast.getJSONObject("currently").getDouble("temperature"));
		String today = celsius(days.getJSONObject(0).getDouble("temperatureHigh")) + "/"
				+ celsius(days.getJSONObject(0).getDouble("temperatureLow")) + " " + s.getString(R.string.label_degree_c);

		// day: today's row with the temperature now, high and low
		Prefs prefs = Prefs.getInstance(s);
		prefs.setInt("appNumDays", 1);
		prefs.setInt("XDayMode1", 0);
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_X_DAY);
		waitFor(() -> find(m, WeatherListItem.class) != null);
		WeatherListItem item = find(m, WeatherListItem.class);
		assertEquals(today, text(item, R.id.textTemp));
		assertTrue(text(item, R.id.textDescription).startsWith(now + " "));

		// week: each day of the forecast in the week, its high
		prefs.setInt("appNumDays", 7);
		prefs.setInt("XDayMode7", 0);
		// Monday of this week, with Sunday as weekday 0: a Wednesday (3) gives (3 + 6) % 7 = 2
		// days back, and a Sunday gives 6.
		int monday = mStore.mToday - (UtilsDate.julianDayToWeekday(mStore.mToday) + 6) % 7;
		// Only days that are both in this week and in the forecast, from today to today plus the
		// day count minus one, get a high; for example, if today is Thursday, that is Thursday
		// through Sunday.
		ArrayList<String> week = new ArrayList<String>();
		for (int jd = monday; jd < monday + 7; jd++)
			if (jd >= mStore.mToday && jd < mStore.mToday + days.length())
				week.add(celsius(days.getJSONObject(jd - mStore.mToday).getDouble("temperatureHigh")));
		Collections.sort(week);
		MainActivity w7 = MainViewScreens.start(mStore, MainActivity.MODE_X_DAY);
		waitFor(() -> temperatures(w7).equals(week));

		// month: the grid's day list of today; agenda: today first
		MainActivity month = MainViewScreens.start(mStore, MainActivity.MODE_MONTH);
		// The month view shows other rows as well, so the check only requires today's text to be
		// among them.
		waitFor(() -> temperatures(month).contains(today));
		MainActivity agenda = MainViewScreens.start(mStore, MainActivity.MODE_AGENDA);
		waitFor(() -> find(agenda, WeatherListItem.class) != null);
		assertEquals(today, text(find(agenda, WeatherListItem.class), R.id.textTemp));
		// More than one weather row shows, so the agenda lists later days too.
		assertTrue(temperatures(agenda).size() > 1);
	}
}

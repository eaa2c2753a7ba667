/*
 * Runs a full trip through the UI against a local GeoNames stub. A trip is created from the
 * travel-assist settings page, and the destination is searched and picked in the trip editor. The
 * editor's result is then handed back to the settings activity, which must list the trip with a
 * clock set to the destination's zone. Opening MainActivity while the trip runs must switch the
 * default time zone and shade the trip's days on the month grid. Deleting the trip restores the
 * zone. Trip caches are cleared before and after each test, and the default zone is reset to UTC
 * afterwards, because the running trip changes the JVM-wide default.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.controls.TzAnalogClock;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3.mainview.editors.TripEditorActivity;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.mainview.month.MonthWeekView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.pages.PageTravelAssist;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.places.GeoNamesServer;

/**
 * A trip made in the settings' travel assistant: its destination found by the GeoNames
 * replacement, listed with a clock in the destination's zone, shading the calendar, and the
 * display time zone while it runs.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelAssistTest {
	ModelTestStore mStore;
	GeoNamesServer mGeoNames;

	@Before
	public void setUp() throws Exception {
		mStore = new ModelTestStore();
		TravelAssist.invalidateLastTrips();
		mGeoNames = GeoNamesServer.start();
		// The geocoding base URL is pointed at the stub server, so every destination search is
		// answered locally and recorded.
		PreferenceManager.getDefaultSharedPreferences(mStore.mCtx).edit().putString("geonamesBaseUrl", mGeoNames.getUrl()).commit();
	}

	@After
	public void tearDown() {
		mGeoNames.stop();
		TravelAssist.invalidateLastTrips();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Reads a private field through reflection, walking up the superclasses until one declares the
	 * name. It throws NoSuchFieldException only when none does.
	 */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	@Test
	public void runningTripIsListedShadesTheCalendarAndSetsTheTimeZone() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, new Intent(mStore.mCtx, SettingsActivity.class)
				.putExtra("page", SettingsActivity.PAGE_TRAVEL_ASSIST)).setup().get();
		WeatherTest.idle();
		EditorScreens.menu(s, R.string.menu_new_trip);
		// The editor is built from the exact intent that the settings page started, so its extras
		// match a real launch.
		ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(700, started.requestCode);
		TripEditorActivity a = Robolectric.buildActivity(TripEditorActivity.class, started.intent).setup().get();

		// the destination is searched while typed, and must be picked from the list
		EditorScreens.type(a, "eventLocation", "Tok");
		AutoCompleteTextView where = ((EditFieldView) EditorScreens.field(a, "eventLocation")).mEdit;
		// The suggestion list is filled asynchronously after the stub answers, so the test waits
		// for exactly one entry.
		WeatherTest.waitFor(() -> where.getAdapter() != null && where.getAdapter().getCount() == 1);
		assertEquals("Tokyo, JP", where.getAdapter().getItem(0));
		// The first recorded request must carry the typed prefix "Tok" as its search argument.
		assertEquals("GET /searchJSON?name_startsWith=Tok&username=YOUR_GEONAMES_USERNAME&cities=cities5000", mGeoNames.getRequests().get(0));
		EditorScreens.done(a);
		// Free text alone is rejected: closing the editor before a suggestion is picked only
		// raises this error.
		assertEquals(a.getString(R.string.error_select_city_from_the_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		where.showDropDown();
		WeatherTest.idle();
		// Clicking position 0 in the private popup selects "Tokyo, JP" the same way a tap on the
		// list would.
		assertTrue(((android.widget.ListPopupWindow) field(where, "mPopup")).performItemClick(0));
		ParcelableEntity trip = ((BaseEditorAdapter) field(a, "mAdapter")).getEntity();
		// The destination's zone is filled in after the pick, off the main thread, so the test
		// waits for the end time zone to appear.
		WeatherTest.waitFor(() -> "Asia/Tokyo".equals(trip.getEntityValues().getAsString("eventEndTimezone")));
		ArrayList<ContentValues> locations = trip.getSubValues(PIContract.PILocations.CONTENT_URI);
		assertEquals("Tokyo, JP", locations.get(0).getAsString("title"));

		// from two days ago for four days
		long now = System.currentTimeMillis();
		// The dates are now − 48 h and now + 48 h: four days centred on the present, so the trip
		// is running during the test.
		EditorScreens.answer(a, "dtstart", DateTimeSelectionActivity.class,
				new Intent().putExtra("date1", now - 48 * ModelTestStore.HOUR).putExtra("date2", now + 48 * ModelTestStore.HOUR));
		EditorScreens.done(a);
		assertTrue(a.isFinishing());
		// The editor's result intent is delivered back to the settings activity under the original
		// request, which is how the new trip reaches the page.
		shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		WeatherTest.idle();

		// listed with a clock in Tokyo time
		assertNotNull(WeatherTest.find(s, PageTravelAssist.TripView.class));
		TzAnalogClock clock = WeatherTest.find(s, TzAnalogClock.class);
		assertEquals("Asia/Tokyo", ((TimeZone) field(clock, "mTimeZone")).getID());
		List<BaseModel> trips = TravelAssist.getTrips(s);
		assertEquals(1, trips.size());
		ModelInstance saved = (ModelInstance) trips.get(0);
		assertEquals("Trip to Tokyo, JP", saved.getTitle().toString());
		WeatherTest.tap(s, PageTravelAssist.class, R.string.label_shade_calendar);
		assertTrue(Prefs.getInstance(s).getBoolean("tripShadeCalendar"));

		// while it runs the app shows Tokyo time; the month grid shades the trip's days (but the
		// selected one, today)
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_MONTH);
		assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		int today = UtilsDate.getTodayJulianDay();
		MonthWeekView week = null;
		// Picks the week row whose seven days include today, i.e. first ≤ today < first + 7.
		for (MonthWeekView v : WeatherTest.findAll(m.getWindow().getDecorView(), MonthWeekView.class, new ArrayList<MonthWeekView>()))
			if (v.getFirstJulianDay() <= today && today < v.getFirstJulianDay() + 7)
				week = v;
		int[] colors = (int[]) field(week, "mDayColors");
		for (int jd = week.getFirstJulianDay(); jd < week.getFirstJulianDay() + 7; jd++) {
			if (jd == today)
				continue;
			boolean inTrip = jd >= saved.getStartDay() && jd <= saved.getEndDay();
			// A day must carry the trip colour exactly when it lies between the trip's start and
			// end days. The message shows the offset from today, e.g. "day -2", when it doesn't.
			assertEquals("day " + (jd - today), inTrip, colors[jd - week.getFirstJulianDay()] == saved.getColor());
		}

		// deleted, the device's zone is back
		View row = WeatherTest.find(s, PageTravelAssist.TripView.class);
		// The first image button in the trip row opens the menu that holds the delete command.
		WeatherTest.findAll(row, ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
		ScreenClicks.clickText(s, R.string.menu_delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, TravelAssist.getTrips(s).size());
		// The month view is started again, so that the zone is re-evaluated without the deleted
		// trip.
		MainViewScreens.start(mStore, MainActivity.MODE_MONTH);
		assertEquals("UTC", TimeZone.getDefault().getID());
	}
}

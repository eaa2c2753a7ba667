/*
 * Runs the location editor against a local PlacesServer that answers Places web requests and
 * records them. setUp starts the server and points the "mapsBaseUrl" preference at it, and
 * tearDown stops it. The test opens the location list, takes the intent the list starts, and opens
 * the editor with it. It types into the title to drive autocomplete queries, picks a suggestion so
 * the place details are fetched, and passes the editor's result back to the list. Replies arrive
 * asynchronously, so waitUntil advances the main looper and sleeps until a condition holds.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import java.time.Duration;
import java.util.ArrayList;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.places.PlaceTable;
import stubs.places.PlacesServer;

/**
 * The location editor finds a place by name through the Places replacement while the title is
 * typed, and a picked place brings its position.
 */
@RunWith(PIRunner.class)
public class LocationEditorActivityTest {
	/**
	 * A new server for each test, so its request log holds only this test's calls, in order.
	 */
	PlacesServer mPlaces;

	@Before
	public void setUp() throws Exception {
		mPlaces = PlacesServer.start();
		// commit() writes the preference at once, so the editor sees the server URL when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mapsBaseUrl", mPlaces.getUrl()).commit();
	}

	@After
	public void tearDown() throws Exception {
		mPlaces.stop();
	}

	/**
	 * Polls for at most 200 rounds. Each round advances the main looper clock by 100 ms and sleeps
	 * 10 ms of real time so background work can finish. That is 20 s of looper time and at least 2
	 * s of wall time. The final assert checks the condition once more and fails the test if it is
	 * still false.
	 */
	static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@Test
	public void placeFoundByNameIsSavedWithItsPosition() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationConfigureActivity.class)
				.putParcelableArrayListExtra("list", new ArrayList<ContentValues>());
		LocationConfigureActivity list = Robolectric.buildActivity(LocationConfigureActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The list starts the editor itself. Reusing that intent gives the editor the extras the
		// list sends, and the same intent later routes the result back.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		LocationEditorActivity a = Robolectric.buildActivity(LocationEditorActivity.class, request).setup().get();

		// The title field's inner AutoCompleteTextView. Setting its text triggers the autocomplete
		// query.
		AutoCompleteTextView title = ((EditFieldView) EditorScreens.field(a, "title")).mEdit;
		title.setText("Pari");
		waitUntil(() -> title.getAdapter().getCount() == 3);
		assertEquals("Paris, France", title.getAdapter().getItem(0));
		// once the device has a fix, the search is biased to it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		fix.setTime(System.currentTimeMillis());
		// With fine location granted, the GPS provider enabled and a last known fix set, the next
		// query can carry the device position.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		title.setText("Eiff");
		waitUntil(() -> title.getAdapter().getCount() == 1);
		// The log holds both queries in order. Only the second has location and radius=50000; the
		// coordinates are formatted with five decimals (48.8566 becomes 48.85660), and the comma
		// is URL-encoded as %2C.
		assertEquals("[GET /maps/api/place/autocomplete/json?input=Pari&key=YOUR_API_KEY, GET /maps/api/place/autocomplete/json?input=Eiff&key=YOUR_API_KEY&location=48.85660%2C2.35220&radius=50000]",
				mPlaces.getRequests().toString());

		title.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// The private mPopup field is read by reflection, so the first suggestion row can be
		// clicked as a tap would.
		java.lang.reflect.Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		assertTrue(((ListPopupWindow) popup.get(title)).performItemClick(0));
		// The Eiffel place taken from PlaceTable gives the id and position that the later checks
		// expect.
		PlaceTable.Place eiffel = PlaceTable.matching("Eiffel", Double.NaN, Double.NaN).get(0);
		// lat appears in the entity only after the details reply has been handled.
		waitUntil(() -> a.mAdapter.getEntity().getEntityValues().getAsDouble("lat") != null);
		// Index 2 is the third request, after the two autocomplete queries: the details call for
		// the picked place's id.
		assertEquals("GET /maps/api/place/details/json?placeid=" + PlacesServer.placeId(eiffel) + "&key=YOUR_API_KEY",
				mPlaces.getRequests().get(2));
		EditorScreens.done(a);
		assertTrue(a.isFinishing());

		// Hands the editor's result to the list as if the editor had returned. The list's own
		// result then carries the "list" extra, with the saved place at index 0, its title being
		// the place description and its position matching within 1e-9.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		ContentValues saved = ((ArrayList<ContentValues>) shadowOf(list).getResultIntent().<ContentValues>getParcelableArrayListExtra("list")).get(0);
		assertEquals(eiffel.getDescription(), saved.getAsString("title"));
		assertEquals(eiffel.mLat, saved.getAsDouble("lat"), 1e-9);
		assertEquals(eiffel.mLon, saved.getAsDouble("long"), 1e-9);
	}
}

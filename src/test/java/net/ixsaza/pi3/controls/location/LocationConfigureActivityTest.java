/*
 * Checks that the location configuration screen, given an empty list, starts the location editor
 * right after setup and closes itself once the editor answers. The test answers the started
 * request with a new location and no cookie. It then reads the result the screen set while
 * finishing: RESULT_OK, the caller's cookie and a one-row list.
 */
package net.ixsaza.pi3.controls.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * The location screen with no locations opens the location editor at once and returns what it saved.
 */
@RunWith(PIRunner.class)
public class LocationConfigureActivityTest {

	@Test
	public void firstLocationSavedClosesTheScreen() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationConfigureActivity.class)
				.putParcelableArrayListExtra("list", new ArrayList<ContentValues>()).putExtra("cookie", "task:8");
		final LocationConfigureActivity activity = Robolectric.buildActivity(LocationConfigureActivity.class, intent).setup().get();
		// Idling the main looper runs work queued during setup, so the editor's start request is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		final ContentValues office = new ContentValues();
		office.put("title", "Office");
		office.put("lat", 52.5);
		office.put("long", 13.4);
		// The answer carries only the model, with a title and coordinates.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("model", new ParcelableEntity(office)));

		// No done button is pressed; the first saved location alone finishes the screen.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("task:8", result.getStringExtra("cookie"));
		final ArrayList<ContentValues> locations = result.getParcelableArrayListExtra("list");
		assertEquals(1, locations.size());
		assertEquals("Office", locations.get(0).getAsString("title"));
	}
}

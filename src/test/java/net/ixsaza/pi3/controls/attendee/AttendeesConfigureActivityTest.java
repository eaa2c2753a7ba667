/*
 * Checks that the attendee configuration screen applies answers from the attendee editor to its
 * list. A click on the first row starts the editor. The test answers that request twice by hand:
 * once with the request's cookie and an edited email, once without a cookie and with a new
 * attendee. After done is pressed, the returned list must hold the edited row first and the added
 * one second, under the caller's cookie.
 */
package net.ixsaza.pi3.controls.attendee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * The attendee screen returns the attendees as the attendee editor changed them.
 */
@RunWith(PIRunner.class)
public class AttendeesConfigureActivityTest {

	@Test
	public void attendeeEditedAndAdded() {
		final ArrayList<ContentValues> list = new ArrayList<>();
		final ContentValues ann = new ContentValues();
		ann.put("attendeeName", "Ann");
		ann.put("attendeeEmail", "ann@example.org");
		list.add(ann);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendeesConfigureActivity.class)
				.putParcelableArrayListExtra("list", list).putExtra("cookie", "attendees");
		final AttendeesConfigureActivity activity = Robolectric.buildActivity(AttendeesConfigureActivity.class, intent).setup().get();

		// the row opens the attendee editor; its answer replaces the row's values
		activity.mListView.performItemClick(null, 0, 0);
		final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		final ContentValues edited = new ContentValues();
		// Only the email is sent back, yet the name stays Ann in the result, so the answer's keys
		// overwrite the row's and the other keys are kept.
		edited.put("attendeeEmail", "ann@example.com");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("model", new ParcelableEntity(edited)).putExtra("cookie", request.getStringExtra("cookie")));
		// an answer without a row number adds an attendee
		final ContentValues bob = new ContentValues();
		bob.put("attendeeName", "Bob");
		bob.put("attendeeEmail", "bob@example.org");
		// Answering the same request with no cookie extra takes the add path, so Bob is appended
		// after Ann.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("model", new ParcelableEntity(bob)));

		ScreenClicks.clickText(activity, R.string.button_done);
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("attendees", result.getStringExtra("cookie"));
		final ArrayList<ContentValues> attendees = result.getParcelableArrayListExtra("list");
		assertEquals(2, attendees.size());
		assertEquals("Ann", attendees.get(0).getAsString("attendeeName"));
		assertEquals("ann@example.com", attendees.get(0).getAsString("attendeeEmail"));
		assertEquals("Bob", attendees.get(1).getAsString("attendeeName"));
	}
}

/*
 * Drives the contact data edit screen for phone numbers and checks the rows it returns. The screen
 * receives one existing work number with its row id and raw contact id, plus the cookie and the
 * data kind. The test edits the number, adds a second row through the last child of the rows view
 * and presses done. The result must echo the cookie and kind, keep type and mime type, and drop
 * both ids from the edited row.
 */
package net.ixsaza.pi3.controls.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;

/**
 * The contact data screen returns the rows of its kind ready to be inserted again.
 */
@RunWith(PIRunner.class)
public class ContactDataEditActivityTest {

	@Test
	public void phonesEditedAndAdded() {
		final ContentValues phone = new ContentValues();
		phone.put("_id", 9L);
		phone.put(Data.RAW_CONTACT_ID, 3L);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, "555-1000");
		phone.put(Phone.TYPE, Phone.TYPE_WORK);
		final ArrayList<ContentValues> rows = new ArrayList<>();
		rows.add(phone);

		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDataEditActivity.class)
				.putExtra("cookie", "3").putParcelableArrayListExtra("data", rows).putExtra("type", Phone.CONTENT_ITEM_TYPE);
		// The cookie "3" and the kind are handed in as extras and must come back unchanged beside
		// the data list.
		final ContactDataEditActivity activity = Robolectric.buildActivity(ContactDataEditActivity.class, intent).setup().get();

		((ContactDataEditActivity.RowView) activity.mRowsView.getChildAt(0)).mValue.setText("555-2000");
		// the last child adds a row
		activity.mRowsView.getChildAt(activity.mRowsView.getChildCount() - 1).performClick();
		((ContactDataEditActivity.RowView) activity.mRowsView.getChildAt(1)).mValue.setText("0170 123");
		// The result holds the text set above, so the values are read from the row views when done
		// is pressed.
		ScreenClicks.clickText(activity, R.string.button_done);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("3", result.getStringExtra("cookie"));
		assertEquals(Phone.CONTENT_ITEM_TYPE, result.getStringExtra("type"));
		final ArrayList<ContentValues> data = result.getParcelableArrayListExtra("data");
		assertEquals(2, data.size());
		assertEquals("555-2000", data.get(0).getAsString(Phone.NUMBER));
		assertEquals(Phone.TYPE_WORK, (int) data.get(0).getAsInteger(Phone.TYPE));
		assertEquals(Phone.CONTENT_ITEM_TYPE, data.get(0).getAsString(Data.MIMETYPE));
		// Both ids are gone while the number, type and mime type stay, so the row carries no link
		// to its old database row.
		assertFalse(data.get(0).containsKey("_id"));
		assertFalse(data.get(0).containsKey(Data.RAW_CONTACT_ID));
		assertEquals("0170 123", data.get(1).getAsString(Phone.NUMBER));
		// The added row was given only a number, yet comes back as TYPE_MOBILE, the type a new
		// phone row starts with.
		assertEquals(Phone.TYPE_MOBILE, (int) data.get(1).getAsInteger(Phone.TYPE));
	}
}

/*
 * Registers TestContactsProvider under the contacts authority, sets a default account in Prefs,
 * and drives ContactEditorActivity through the EditorScreens helpers. Each test taps rows, answers
 * the picker screens with result intents, presses done, and reads raw contacts and data rows back
 * through the resolver. The tests cover a new contact written to the default account, an edit that
 * replaces the phone but keeps the name, and a refusal with an error dialog when no name is given.
 */
package net.ixsaza.pi3.mainview.editors;

import static net.ixsaza.pi3.mainview.editors.EditorScreens.answer;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.done;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.list;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.rows;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.type;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Device contacts made and changed in the contact editor, read back from the contacts provider.
 */
@RunWith(PIRunner.class)
public class ContactEditorActivityTest {
	/**
	 * Set fresh for each test by setUp, from a new ModelTestStore.
	 */
	Context mCtx;
	ContentResolver mCr;

	@Before
	public void setUp() {
		// both providers, in UTC
		mCtx = new ModelTestStore().mCtx;
		mCr = mCtx.getContentResolver();
		// Registered after the store is created, so the contacts authority resolves to this
		// provider for the rest of the test.
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		// The editor writes a new contact to this account name and type, as the first test checks
		// on the raw contact row.
		Prefs.getInstance(mCtx).setString("defaultContactAccountName", "me@example.com");
		Prefs.getInstance(mCtx).setString("defaultContactAccountType", "com.google");
	}

	/**
	 * The extras choose the mode: none for a new contact, or rowId for an existing raw contact.
	 * setup() takes the activity through create, start and resume before it is returned.
	 */
	ContactEditorActivity open(Intent intent) {
		intent.setClass(mCtx, ContactEditorActivity.class);
		return Robolectric.buildActivity(ContactEditorActivity.class, intent).setup().get();
	}

	/**
	 * Fails unless exactly one data row of that mimetype belongs to the raw contact, so a
	 * duplicate row left behind by an edit also fails here.
	 */
	ContentValues row(long rawContactId, String mime) {
		ArrayList<ContentValues> rows = rows(mCr, ContactsContract.Data.CONTENT_URI,
				"raw_contact_id=" + rawContactId + " AND mimetype='" + mime + "'", null);
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void newContactIsWrittenToTheDefaultAccount() {
		// ActionContact.newContact
		ContactEditorActivity a = open(new Intent());
		// The name picker answers with a ParcelableEntity under "model". data2 and data3 are the
		// given and family names, and the saved display name is expected to join them as "Ann
		// Lee".
		answer(a, StructuredName.CONTENT_ITEM_TYPE, ContactNameEditorActivity.class,
				new Intent().putExtra("model", new ParcelableEntity(values("data2", "Ann", "data3", "Lee"))));
		// Organization is a row edited in place, so it is typed into rather than answered through
		// a picker.
		type(a, ContactEditorActivity.VIRTUAL_ORGANIZATION, "ACME");
		// The phone picker returns its rows as a parcelable list under "data", and data2 carries
		// the phone type.
		answer(a, Phone.CONTENT_ITEM_TYPE, ContactDataEditActivity.class,
				list("data", values("mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "555-1000", "data2", Phone.TYPE_WORK)));
		// The note picker returns its text under "note".
		answer(a, ContactEditorActivity.VIRTUAL_NOTE, NoteEditActivity.class, new Intent().putExtra("note", "Met at the fair"));
		done(a);
		// The activity only finishes when done passed the editor's checks and the save ran.
		assertTrue(a.isFinishing());

		ArrayList<ContentValues> raw = rows(mCr, ContactsContract.RawContacts.CONTENT_URI, null, null);
		assertEquals(1, raw.size());
		assertEquals("me@example.com", raw.get(0).getAsString("account_name"));
		assertEquals("com.google", raw.get(0).getAsString("account_type"));
		long id = raw.get(0).getAsLong("_id");
		assertEquals("Ann Lee", row(id, StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.DISPLAY_NAME));
		assertEquals("555-1000", row(id, Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
		assertEquals("ACME", row(id, Organization.CONTENT_ITEM_TYPE).getAsString(Organization.COMPANY));
		assertEquals("Met at the fair", row(id, Note.CONTENT_ITEM_TYPE).getAsString(Note.NOTE));
	}

	@Test
	public void editedContactGetsNewPhonesAndKeepsItsName() {
		// The existing contact is written through the resolver: one raw contact in the default
		// account with a name row and a phone row.
		long id = ContentUris.parseId(mCr.insert(ContactsContract.RawContacts.CONTENT_URI,
				values("account_name", "me@example.com", "account_type", "com.google")));
		mCr.insert(ContactsContract.Data.CONTENT_URI, values("raw_contact_id", id, "mimetype", StructuredName.CONTENT_ITEM_TYPE,
				"data1", "Bob Smith", "data2", "Bob", "data3", "Smith"));
		mCr.insert(ContactsContract.Data.CONTENT_URI, values("raw_contact_id", id, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "555-1000"));

		// ActionContact.edit
		ContactEditorActivity a = open(new Intent().putExtra("rowId", id));
		// The answer replaces the phone list with one new number. row() below requires exactly one
		// phone row, so the old number must be gone.
		answer(a, Phone.CONTENT_ITEM_TYPE, ContactDataEditActivity.class,
				list("data", values("mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "555-2000", "data2", Phone.TYPE_HOME)));
		done(a);

		assertEquals("555-2000", row(id, Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
		// The name was not touched in the editor, so the stored given name must still be "Bob".
		assertEquals("Bob", row(id, StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.GIVEN_NAME));
		// The edit updates the existing raw contact rather than adding another.
		assertEquals(1, rows(mCr, ContactsContract.RawContacts.CONTENT_URI, null, null).size());
	}

	@Test
	public void contactWithoutNameIsRefused() {
		ContactEditorActivity a = open(new Intent());
		done(a);
		// The refusal appears as the latest AlertDialog, and its message view holds the error
		// text.
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(mCtx.getString(R.string.error_contact_name_empty),
				((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		// The editor stays open, and no raw contact is written.
		assertFalse(a.isFinishing());
		assertEquals(0, rows(mCr, ContactsContract.RawContacts.CONTENT_URI, null, null).size());
	}
}

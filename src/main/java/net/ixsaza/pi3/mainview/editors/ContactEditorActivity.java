/*
 * Builds the entity once in onCreate, from a parcelled model, from the provider by row id, or
 * empty; it then sets the account for new contacts, applies any filter, and copies the note and
 * company into the entity values before the adapter is created. The adapter's fields read rows
 * through getFirstRow and replace them through setRows. Sub-editors report back via
 * onActivityResult, with 126 for data lists, 127 for the name and 750 for a photo. On save, verify
 * needs a non-empty formatted name. doSave then sends a single applyBatch: an insert of the raw
 * contact and of its data rows, or for an existing contact a delete of the edited kinds followed
 * by fresh inserts.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Edits a raw contact of the device's contacts provider: a new one in the default contact account
 * ("filter" presets it), an existing one ("rowId") or a copy ("model"). Its data rows are kept as
 * sub-values under ContactsContract.Data.CONTENT_URI, as PIContactsContractUtils.getRawContact
 * loads them; the note and the company are edited as values of their own and become rows again
 * on save.
 */
public class ContactEditorActivity extends BaseEditorActivity {
	/**
	 * These keys sit in the entity values beside raw-contact columns, not in any data row. doSave
	 * turns them back into rows, and they are never copied into the raw-contact insert, which
	 * takes only account name, account type and starred.
	 */
	static final String VIRTUAL_NOTE = "virtualNote";
	static final String VIRTUAL_ORGANIZATION = "virtualOrganization";

	/** Kinds of data rows this editor shows and writes back. */
	static final String[] EDITED_MIMES = { StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE,
		Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
		Website.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
		Note.CONTENT_ITEM_TYPE, GroupMembership.CONTENT_ITEM_TYPE };

	/** Photos are stored at this size, in pixels. */
	static final int PHOTO_SIZE = 96;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.hideMenu();

		// Only a fresh start loads an entity; a restored instance skips this whole block.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			ParcelableEntity entity = null;
			// When both extras are present, "model" wins over "rowId".
			if (intent.hasExtra("model")) {
				entity = intent.getParcelableExtra("model");
			} else if (intent.hasExtra("rowId")) {
				entity = PIContactsContractUtils.getRawContact(this, null, intent.getLongExtra("rowId", 0));
			}
			// A failed load and a missing extra both end here, and the empty entity has no _ID, so
			// it is then treated as new.
			if (entity == null) {
				entity = new ParcelableEntity();
			}
			ContentValues cv = entity.getEntityValues();

			// A new contact or a copy goes to the default contact account
			if (cv.get(ContactsContract.RawContacts._ID) == null) {
				Prefs prefs = Prefs.getInstance(this);
				cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, prefs.getString("defaultContactAccountName"));
				cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, prefs.getString("defaultContactAccountType"));
			}

			// The filter is applied whatever the source, so an existing contact opened with a
			// filter also gets the star, group rows or company row.
			if (intent.hasExtra("filter")) {
				applyFilter(entity, new ModelContact.ContactFilter(intent.getStringExtra("filter")));
			}

			// Read after applyFilter, so a company row added by an organization filter can fill
			// the company field.
			ContentValues note = getFirstRow(entity, Note.CONTENT_ITEM_TYPE);
			cv.put(VIRTUAL_NOTE, note == null ? null : note.getAsString(Note.NOTE));
			ContentValues org = getFirstRow(entity, Organization.CONTENT_ITEM_TYPE);
			cv.put(VIRTUAL_ORGANIZATION, org == null ? null : org.getAsString(Organization.COMPANY));

			initAdapter(entity);
			// Taken after the virtual keys are set, so the snapshot includes them.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}

	/**
	 * A new contact of a contact list shown by filter belongs to that list: starred, in the
	 * group, or at the company.
	 */
	void applyFilter(ParcelableEntity entity, ModelContact.ContactFilter filter) {
		// Filter types other than the three below leave the entity unchanged.
		ArrayList<String> details = filter.getDetails();
		switch (filter.getType()) {
		case ModelContact.ContactFilter.FILTER_STARRED:
			// Set on the entity values; doSave copies it into the raw-contact insert only when the
			// contact is new.
			entity.getEntityValues().put(ContactsContract.RawContacts.STARRED, 1);
			break;
		case ModelContact.ContactFilter.FILTER_GROUP:
			for (String groupId : details) {
				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				// Each detail is parsed as a decimal group row id; a non-numeric one throws
				// NumberFormatException, and one membership row is added per id.
				row.put(GroupMembership.GROUP_ROW_ID, Long.parseLong(groupId));
				entity.addSubValue(ContactsContract.Data.CONTENT_URI, row);
			}
			break;
		case ModelContact.ContactFilter.FILTER_ORG:
			// Only the first detail is used, and with no details nothing is added.
			if (details.size() > 0) {
				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				row.put(Organization.COMPANY, details.get(0));
				entity.addSubValue(ContactsContract.Data.CONTENT_URI, row);
			}
			break;
		}
	}

	static ContentValues getFirstRow(ParcelableEntity entity, String mime) {
		ArrayList<ContentValues> rows = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), mime);
		// Null when the entity has no row of that kind; with several rows, the first in list order
		// is returned.
		return rows.size() == 0 ? null : rows.get(0);
	}

	/**
	 * Replaces the rows of one kind.
	 */
	static void setRows(ParcelableEntity entity, String mime, ArrayList<ContentValues> newRows) {
		ArrayList<ContentValues> rows = entity.getSubValues(ContactsContract.Data.CONTENT_URI);
		// Rows are removed from the end, so a removal never shifts a row that still has to be
		// checked.
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (mime.equals(rows.get(i).getAsString(ContactsContract.Data.MIMETYPE)))
				rows.remove(i);
		}
		// The new rows get MIMETYPE written into them and are appended after all other rows; an
		// empty list simply removes the kind.
		for (ContentValues row : newRows) {
			row.put(ContactsContract.Data.MIMETYPE, mime);
			rows.add(row);
		}
		entity.setSubValues(ContactsContract.Data.CONTENT_URI, rows);
	}

	/**
	 * The name as shown: prefix, given, middle and family name and suffix, or the stored display
	 * name.
	 */
	static String formatName(ContentValues name) {
		if (name == null)
			return null;
		ArrayList<String> parts = new ArrayList<String>();
		for (String key : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
				StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
			String part = name.getAsString(key);
			if (!TextUtils.isEmpty(part))
				parts.add(part.trim());
		}
		// For example, prefix "Dr", given "Ann" and family "Lee" give "Dr Ann Lee". With no parts
		// at all, the stored DISPLAY_NAME is returned, which may itself be null.
		return parts.size() != 0 ? TextUtils.join(" ", parts) : name.getAsString(StructuredName.DISPLAY_NAME);
	}

	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new ContactEditorAdapter(entity);
		initViews();
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		// The return value is an error string resource, or 0 when the entity is valid; a name row
		// that holds only DISPLAY_NAME passes.
		if (TextUtils.isEmpty(formatName(getFirstRow(entity, StructuredName.CONTENT_ITEM_TYPE)))) {
			return R.string.error_contact_name_empty;
		}
		return 0;
	}

	@Override
	protected boolean doSave(ParcelableEntity entity) {
		ContentValues cv = entity.getEntityValues();

		// The note and the company go back into rows of their own
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		String note = cv.getAsString(VIRTUAL_NOTE);
		// An empty note removes every Note row, and a non-empty one is saved as a single row.
		if (!TextUtils.isEmpty(note)) {
			ContentValues row = new ContentValues();
			row.put(Note.NOTE, note);
			rows.add(row);
		}
		setRows(entity, Note.CONTENT_ITEM_TYPE, rows);
		ContentValues org = getFirstRow(entity, Organization.CONTENT_ITEM_TYPE);
		String company = cv.getAsString(VIRTUAL_ORGANIZATION);
		rows = new ArrayList<ContentValues>();
		// A row is kept if a company is typed or the existing row has a title. For example,
		// company "" with title "CEO" keeps the copied row with COMPANY null; when both are empty,
		// all organization rows are removed. Only the first existing row is carried over.
		if (!TextUtils.isEmpty(company) || (org != null && !TextUtils.isEmpty(org.getAsString(Organization.TITLE)))) {
			ContentValues row = org == null ? new ContentValues() : new ContentValues(org);
			row.put(Organization.COMPANY, TextUtils.isEmpty(company) ? null : company.trim());
			rows.add(row);
		}
		setRows(entity, Organization.CONTENT_ITEM_TYPE, rows);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Long rawContactId = cv.getAsLong(ContactsContract.RawContacts._ID);
		if (rawContactId == null) {
			ContentValues raw = new ContentValues();
			raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, cv.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
			raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, cv.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
			// STARRED is written only when it was set, for example by a starred filter.
			if (cv.get(ContactsContract.RawContacts.STARRED) != null)
				raw.put(ContactsContract.RawContacts.STARRED, cv.getAsInteger(ContactsContract.RawContacts.STARRED));
			// This insert is operation 0, which the data inserts below refer back to.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValues(raw).build());
		} else {
			// The edited kinds are written again as a whole
			StringBuilder selection = new StringBuilder(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " IN (");
			// With the ten edited kinds there are 11 arguments, and the selection reads
			// raw_contact_id=? AND mimetype IN (?,?,…,?). Rows of other kinds stay in the provider
			// untouched.
			String[] args = new String[EDITED_MIMES.length + 1];
			args[0] = String.valueOf(rawContactId);
			for (int i = 0; i < EDITED_MIMES.length; i++) {
				selection.append(i == 0 ? "?" : ",?");
				args[i + 1] = EDITED_MIMES[i];
			}
			selection.append(")");
			ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(selection.toString(), args).build());
		}

		for (ContentValues row : entity.getSubValues(ContactsContract.Data.CONTENT_URI)) {
			// Only rows of edited kinds are written, matching what the delete above removed.
			if (!Utils.arrayContains(EDITED_MIMES, row.getAsString(ContactsContract.Data.MIMETYPE)))
				continue;
			ContentValues values = new ContentValues();
			for (String key : row.keySet()) {
				// Only columns named data…, the mimetype and the primary flags are copied. Row ids
				// and the raw-contact id are dropped, so every insert creates a fresh row.
				if (key.startsWith("data") || key.equals(ContactsContract.Data.MIMETYPE) || key.equals(ContactsContract.Data.IS_PRIMARY)
						|| key.equals(ContactsContract.Data.IS_SUPER_PRIMARY)) {
					Object value = row.get(key);
					// Byte arrays such as the photo stay blobs; every other value is sent as its
					// string form.
					if (value instanceof byte[])
						values.put(key, (byte[])value);
					else
						values.put(key, value == null ? null : value.toString());
				}
			}
			ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values);
			if (rawContactId == null)
				insert.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			else
				insert.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			ops.add(insert.build());
		}

		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e("PIA3", "Contact saving problem", e);
			return false;
		}
		return true;
	}

	class ContactEditorAdapter extends BaseEditorAdapter {

		public ContactEditorAdapter(ParcelableEntity entity) {
			super(ContactEditorActivity.this, entity);

			// account, as the contact is stored
			FieldInfo account = new FieldInfo(getString(R.string.label_account), ContactsContract.RawContacts.ACCOUNT_NAME, FieldInfo.TYPE_BUTTON);
			// Clears the compound drawables on the account button's value.
			account.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo info) {
					((ButtonFieldView)parent).mValue.setCompoundDrawables(null, null, null, null);
				}
			});
			mFields.add(account);
			addSeparator();

			FieldInfo name = new FieldInfo(getString(R.string.label_name), StructuredName.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON);
			name.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo info) {
					String text = formatName(getFirstRow(getEntity(), StructuredName.CONTENT_ITEM_TYPE));
					((ButtonFieldView)parent).mValue.setText(TextUtils.isEmpty(text) ? getString(R.string.label_none) : text);
				}

				@Override
				public void onClick(Object parent) {
					ContentValues row = getFirstRow(getEntity(), StructuredName.CONTENT_ITEM_TYPE);
					Intent intent = new Intent(ContactEditorActivity.this, ContactNameEditorActivity.class);
					intent.putExtra("model", new ParcelableEntity(row == null ? new ContentValues() : new ContentValues(row)));
					// The cookie is this field's key, which is the StructuredName mime type.
					intent.putExtra("cookie", (String)((ButtonFieldView)parent).mInfo.mKey);
					startActivityForResult(intent, 127);
				}

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data, Uri uri) {
					// The returned entity values become the only name row, with DISPLAY_NAME
					// recomputed by formatName.
					ParcelableEntity model = data.getParcelable("model");
					ContentValues row = model.getEntityValues();
					row.put(StructuredName.DISPLAY_NAME, formatName(row));
					ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
					rows.add(row);
					setRows(entity, StructuredName.CONTENT_ITEM_TYPE, rows);
				}
			});
			mFields.add(name);

			// A plain text field bound directly to the virtual company value.
			mFields.add(new FieldInfo(getString(R.string.label_org), VIRTUAL_ORGANIZATION, FieldInfo.TYPE_EDIT));

			FieldInfo photo = new FieldInfo(getString(R.string.label_photo), Photo.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON);
			photo.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo info) {
					ButtonFieldView view = (ButtonFieldView)parent;
					// Only the first photo row is shown; undecodable bytes show as none, just like
					// a missing row.
					ContentValues row = getFirstRow(getEntity(), Photo.CONTENT_ITEM_TYPE);
					byte[] bytes = row == null ? null : row.getAsByteArray(Photo.PHOTO);
					Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					if (bitmap == null) {
						view.mValue.setText(R.string.label_none);
					} else {
						view.mValue.setText("");
						BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
						// Draws a square thumbnail whose side is the button's minimum height.
						drawable.setBounds(0, 0, view.getMinHeight(), view.getMinHeight());
						view.mValue.setCompoundDrawables(drawable, null, null, null);
					}
				}

				@Override
				public void onClick(Object parent) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 750);
				}

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data, Uri uri) {
					byte[] bytes = readPhoto(uri);
					// An unreadable pick leaves the current photo rows as they are, so this path
					// never clears a photo.
					if (bytes != null) {
						ContentValues row = new ContentValues();
						row.put(Photo.PHOTO, bytes);
						ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
						rows.add(row);
						setRows(entity, Photo.CONTENT_ITEM_TYPE, rows);
					}
				}
			});
			mFields.add(photo);
			addSeparator();

			addData(R.string.label_phones, Phone.CONTENT_ITEM_TYPE);
			addData(R.string.label_email, Email.CONTENT_ITEM_TYPE);
			addData(R.string.label_addresses, StructuredPostal.CONTENT_ITEM_TYPE);
			addData(R.string.label_websites, Website.CONTENT_ITEM_TYPE);
			addData(R.string.label_events, Event.CONTENT_ITEM_TYPE);
			addSeparator();

			FieldInfo groups = new FieldInfo(getString(R.string.label_groups), GroupMembership.CONTENT_ITEM_TYPE, FieldInfo.TYPE_BUTTON);
			groups.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo info) {
					// Shows how many group-membership rows there are, or none when the count is
					// zero.
					int count = PIContactsContractUtils.filterAllData(getEntity().getSubValues(ContactsContract.Data.CONTENT_URI),
							GroupMembership.CONTENT_ITEM_TYPE).size();
					((ButtonFieldView)parent).mValue.setText(count == 0 ? getString(R.string.label_none) : String.valueOf(count));
				}

				@Override
				public void onClick(Object parent) {
					// editGroups gets the live entity, and the callback redraws the list so the
					// count updates.
					ActionContact.editGroups(ContactEditorActivity.this, getEntity(), new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			mFields.add(groups);

			FieldInfo note = new FieldInfo(getString(R.string.label_note), VIRTUAL_NOTE, FieldInfo.TYPE_BUTTON);
			// NoteInitializer edits the virtual note value, which doSave turns into a Note row.
			note.setCustomInitializer(new NoteInitializer());
			mFields.add(note);
		}

		/**
		 * A row showing the values of one kind; a tap edits them in ContactDataEditActivity.
		 */
		void addData(int titleRes, final String mime) {
			FieldInfo info = new FieldInfo(getString(titleRes), mime, FieldInfo.TYPE_BUTTON);
			info.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo info) {
					ButtonFieldView view = (ButtonFieldView)parent;
					ArrayList<String> values = new ArrayList<String>();
					for (ContentValues row : PIContactsContractUtils.filterAllData(getEntity().getSubValues(ContactsContract.Data.CONTENT_URI), mime)) {
						// Shows DATA1 of each row, one per line; rows with an empty DATA1 are
						// hidden but still kept.
						String value = row.getAsString(ContactsContract.Data.DATA1);
						if (!TextUtils.isEmpty(value))
							values.add(value);
					}
					if (values.size() == 0) {
						view.mValue.setText(R.string.label_none);
					} else {
						// Portrait orientation is set only when there are values to list.
						view.setButtonOrientation(Configuration.ORIENTATION_PORTRAIT);
						view.mValue.setText(TextUtils.join("\n", values));
					}
				}

				@Override
				public void onClick(Object parent) {
					Intent intent = new Intent(ContactEditorActivity.this, ContactDataEditActivity.class);
					intent.putExtra("cookie", mime);
					intent.putExtra("type", mime);
					// The editor gets the current rows of this kind, and its "data" result
					// replaces all of them through setRows.
					intent.putParcelableArrayListExtra("data",
							PIContactsContractUtils.filterAllData(getEntity().getSubValues(ContactsContract.Data.CONTENT_URI), mime));
					startActivityForResult(intent, 126);
				}

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data, Uri uri) {
					ArrayList<ContentValues> rows = data.getParcelableArrayList("data");
					setRows(entity, mime, rows);
				}
			});
			mFields.add(info);
		}
	}

	/**
	 * The picked image, scaled to the photo size, as PNG; null when it cannot be read.
	 */
	byte[] readPhoto(Uri uri) {
		if (uri == null)
			return null;
		try {
			ContentResolver cr = getContentResolver();
			InputStream in = cr.openInputStream(uri);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
			if (bitmap == null)
				return null;
			// Scaled to exactly 96 by 96 without keeping the aspect ratio, so a 200×100 image is
			// stretched.
			bitmap = Bitmap.createScaledBitmap(bitmap, PHOTO_SIZE, PHOTO_SIZE, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		} catch (Exception e) {
			Log.e("PIA3", "Cannot read photo " + uri, e);
			return null;
		}
	}
}

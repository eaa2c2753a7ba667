/*
 * Lets the user edit, add and delete the data rows of one contact data kind, then returns them as
 * the activity result. onCreate copies the incoming rows into mRows, and buildRows renders one
 * RowView per row plus an add button. Each RowView writes its edits straight into its own row,
 * while an add or delete rebuilds the whole panel. mMime decides the offered types and the
 * keyboard. Done passes mRows through getResultRows, and onSaveInstanceState keeps the unfiltered
 * rows under the launch keys.
 */
package net.ixsaza.pi3.controls.contact;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;

/**
 * Edits the contact data rows of one kind ("type": the phone, e-mail, postal address, website or
 * event mime type) of a raw contact ("cookie": its id). Each row is a value (data1) with a type
 * (data2, and the label data3 of a custom type). Done returns the rows ("data") with the same
 * "cookie" and "type"; empty values are left out, and each row keeps only the mime type and its
 * data columns, ready to be inserted again for the raw contact.
 */
public class ContactDataEditActivity extends ActionBarFrameActivity {
	/**
	 * Passed back unchanged on Done so the caller knows which raw contact the rows belong to.
	 */
	String mCookie;
	String mMime;
	/**
	 * Copies of the incoming rows, edited in place by the row views.
	 */
	ArrayList<ContentValues> mRows;

	ThemePrefs mTheme;
	LinearLayout mRowsView;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// A basic listener is enough, since the menu is hidden.
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTheme = ThemePrefs.getInstance(this);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				data.putExtra("cookie", mCookie);
				data.putExtra("type", mMime);
				data.putParcelableArrayListExtra("data", getResultRows());
				setResult(RESULT_OK, data);
				finish();
			}
		}));
		mActionBar.hideMenu();

		final ScrollView scroll = new ScrollView(this);
		mRowsView = new LinearLayout(this);
		mRowsView.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(mRowsView);
		mContainer.addView(scroll);

		// After a restore, the saved state replaces the launch extras; both use the same keys.
		final Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		mCookie = bundle.getString("cookie");
		mMime = bundle.getString("type");
		mRows = new ArrayList<>();
		final ArrayList<ContentValues> rows = bundle.getParcelableArrayList("data");
		// Each row is copied, so edits never change the ContentValues the caller passed in.
		if (rows != null)
			for (ContentValues row : rows)
				mRows.add(new ContentValues(row));
		// An empty list still shows one blank row to type into; if it stays blank, getResultRows
		// drops it.
		if (mRows.isEmpty())
			mRows.add(newRow());

		buildRows();
	}

	/** The types offered for the mime type, the first being the one of a new row. */
	int[] getTypes() {
		if (Phone.CONTENT_ITEM_TYPE.equals(mMime))
			return new int[] { Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_MAIN,
					Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER };
		if (Email.CONTENT_ITEM_TYPE.equals(mMime))
			return new int[] { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE, Email.TYPE_OTHER };
		if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mMime))
			return new int[] { StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER };
		if (Website.CONTENT_ITEM_TYPE.equals(mMime))
			return new int[] { Website.TYPE_HOMEPAGE, Website.TYPE_HOME, Website.TYPE_WORK, Website.TYPE_BLOG,
					Website.TYPE_PROFILE, Website.TYPE_FTP, Website.TYPE_OTHER };
		if (Event.CONTENT_ITEM_TYPE.equals(mMime))
			return new int[] { Event.TYPE_BIRTHDAY, Event.TYPE_ANNIVERSARY, Event.TYPE_OTHER };
		// Any other mime type gets the single type 0.
		return new int[] { 0 };
	}

	ContentValues newRow() {
		final ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.MIMETYPE, mMime);
		// An empty value keeps the field blank, and getResultRows skips the row if it is never
		// filled.
		row.put(ContactsContract.Data.DATA1, "");
		row.put(ContactsContract.Data.DATA2, getTypes()[0]);
		return row;
	}

	CharSequence typeLabel(ContentValues row) {
		return PIContactsContractUtils.dataTypeToString(this, mMime, row);
	}

	int inputType() {
		// For example, postal addresses get a multi-line text keyboard.
		if (Phone.CONTENT_ITEM_TYPE.equals(mMime))
			return InputType.TYPE_CLASS_PHONE;
		if (Email.CONTENT_ITEM_TYPE.equals(mMime))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mMime))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		if (Website.CONTENT_ITEM_TYPE.equals(mMime))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		return InputType.TYPE_CLASS_TEXT;
	}

	void buildRows() {
		// Rebuilding from scratch keeps the panel matching mRows after any add or delete, with the
		// add button always last.
		mRowsView.removeAllViews();
		for (ContentValues row : mRows)
			mRowsView.addView(new RowView(row));

		final int padding = Utils.scale(this, 4);
		final ImageView add = new ImageView(this);
		add.setImageDrawable(Utils.getColoredIcon(this, R.drawable.btn_plus, 5));
		add.setPadding(0, padding, 0, padding);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRows.add(newRow());
				buildRows();
			}
		});
		mRowsView.addView(add);
	}

	/** The rows with a value, each with the mime type and its data columns only. */
	ArrayList<ContentValues> getResultRows() {
		final ArrayList<ContentValues> result = new ArrayList<>();
		for (ContentValues row : mRows) {
			// isEmpty covers both null and "", so rows without a value are left out.
			if (TextUtils.isEmpty(row.getAsString(ContactsContract.Data.DATA1)))
				continue;
			final ContentValues out = new ContentValues();
			// Keeps every key starting with "data" plus the two primary flags. Example: a row with
			// _id, raw_contact_id, data1, data2 and is_primary comes out with data1, data2,
			// is_primary and mimetype.
			for (String key : row.keySet())
				if (key.startsWith("data") || key.equals(ContactsContract.Data.IS_PRIMARY)
						|| key.equals(ContactsContract.Data.IS_SUPER_PRIMARY))
					copy(row, out, key);
			// The mime type is set from mMime rather than copied, so every result row carries the
			// edited kind.
			out.put(ContactsContract.Data.MIMETYPE, mMime);
			result.add(out);
		}
		return result;
	}

	static void copy(ContentValues from, ContentValues to, String key) {
		// ContentValues has no put(String, Object), so each value is put back by its runtime type.
		// Types other than byte[], Long and Integer, such as Double or Boolean, become their
		// string form, and null stays a null entry.
		final Object value = from.get(key);
		if (value == null)
			to.putNull(key);
		else if (value instanceof byte[])
			to.put(key, (byte[]) value);
		else if (value instanceof Long)
			to.put(key, (Long) value);
		else if (value instanceof Integer)
			to.put(key, (Integer) value);
		else
			to.put(key, value.toString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("cookie", mCookie);
		outState.putString("type", mMime);
		// The rows are saved unfiltered, so blank rows and extra columns survive a restore.
		outState.putParcelableArrayList("data", mRows);
		super.onSaveInstanceState(outState);
	}

	/** One row: its type, its value and a delete button. */
	class RowView extends LinearLayout {
		/**
		 * The same object as in mRows, so edits reach the list directly.
		 */
		final ContentValues mRow;
		final TextView mType;
		final EditText mValue;

		RowView(ContentValues row) {
			super(ContactDataEditActivity.this);
			mRow = row;
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			final int pad = Utils.scale(getContext(), 6);
			setPadding(pad, pad, pad, pad);

			mType = new TextView(getContext());
			mType.setTextColor(mTheme.getColor(7));
			mType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mType.setMinWidth(Utils.scale(getContext(), 80));
			mType.setPadding(0, pad, pad, pad);
			mType.setText(typeLabel(row));
			mType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseType();
				}
			});
			addView(mType);

			mValue = new EditText(getContext());
			mValue.setInputType(inputType());
			// The text is set before the watcher is added, so filling the field does not call
			// setValue.
			mValue.setText(row.getAsString(ContactsContract.Data.DATA1));
			mValue.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(android.text.Editable s) {
					// Runs after every keystroke, writing the value straight into the row.
					setValue(s.toString());
				}
			});
			// The value field takes all the width the type label and delete button leave.
			addView(mValue, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

			final TextView delete = new TextView(getContext());
			delete.setText("\u00d7");
			delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			delete.setTextColor(mTheme.getColor(4));
			delete.setGravity(Gravity.CENTER);
			delete.setMinWidth(Utils.scale(getContext(), 40));
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// remove matches by content, so of two identical rows the first goes; since
					// they are identical, the rebuilt panel looks the same.
					mRows.remove(mRow);
					buildRows();
				}
			});
			addView(delete);
		}

		void setValue(String value) {
			// Unchanged text returns early, so the postal parts are dropped only on a real change.
			if (TextUtils.equals(value, mRow.getAsString(ContactsContract.Data.DATA1)))
				return;
			mRow.put(ContactsContract.Data.DATA1, value);
			// the parts of a postal address no longer match a changed address
			if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mMime))
				for (String key : new String[] { StructuredPostal.STREET, StructuredPostal.POBOX,
						StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY, StructuredPostal.REGION,
						StructuredPostal.POSTCODE, StructuredPostal.COUNTRY })
					mRow.remove(key);
		}

		void chooseType() {
			final int[] types = getTypes();
			final CharSequence[] labels = new CharSequence[types.length];
			for (int i = 0; i < types.length; i++) {
				final ContentValues probe = new ContentValues();
				// Each probe row holds only the type, so every offered type's label comes from the
				// same lookup as a row's own label.
				probe.put(ContactsContract.Data.DATA2, types[i]);
				labels[i] = typeLabel(probe);
			}
			new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// data3, the custom-type label, is dropped whichever type is picked, and the
					// label is shown again from the updated row.
					mRow.put(ContactsContract.Data.DATA2, types[which]);
					mRow.remove(ContactsContract.Data.DATA3);
					mType.setText(typeLabel(mRow));
				}
			}).show();
		}
	}
}

/*
 * Fills a contact preview from a ModelContact. setModel builds a styled title block from the star,
 * the name in the preferred order, the first organization and the contact's accounts. It then
 * loads the contact's data rows once and fills one container per data kind through addFields,
 * where a DataFormatter turns each row into text, or null to drop it. Field menus and toolbar
 * buttons pass numeric ids that itemSelected maps to ActionContact calls. The address and note
 * menus first store the clicked row's text in mDisplayedLocation or mDisplayedNote, for the later
 * map or clipboard action. getInstance inflates the layout and runs init before setModel.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;

public class ContactPreviewLayout extends BasePreviewLayout {

	/**
	 * Replaced by each setModel call; every click listener reads it when clicked, not when
	 * created, so actions use the latest model.
	 */
	ModelContact mModel;

	/**
	 * Set when an address row's button is clicked, just before the menu opens; read when menu id
	 * 4006 is chosen.
	 */
	private String mDisplayedLocation;
	/**
	 * Set when a note row's button is clicked; copied to the clipboard when menu id 4027 is
	 * chosen.
	 */
	private String mDisplayedNote;

	public ContactPreviewLayout(Context context) {
		super(context);
	}

	public ContactPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactPreviewLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		super.init();
		initFields(new int[] { R.id.fieldTitle, R.id.fieldGroups });
		View field = findViewById(R.id.fieldTitle);
		((ImageView) field.findViewById(R.id.imageLeft)).setColorFilter(0);
	}

	public void setModel(ModelContact model) {
		mModel = model;
		Context context = getContext();

		// setup the title field
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// A single space carries the ImageSpan, so the star is drawn in front of the name and
		// takes one character of the builder.
		if (mModel.isStarred()) {
			builder.append(" ");
			builder.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),
					builder.length() - 1, builder.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		Prefs prefs = Prefs.getInstance(context);
		// A displayOrder of 0 picks first-last; any other value picks last-first.
		if (prefs.getInt("displayOrder") == 0) {
			builder.append(mModel.getFirstLastName());
		} else {
			builder.append(mModel.getLastFirstName());
		}
		// These spans end at the current length and are exclusive at the end, so only the star and
		// name are enlarged and bold; the organization and account lines appended later keep the
		// plain style.
		builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// ids starts empty and is handed to getAccounts; its contents then select which data rows
		// getAllData loads.
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = mModel.getAccounts(context,
				ids);
		ArrayList<ContentValues> data = PIContactsContractUtils.getAllData(
				context, ids);
		// Runs once on the shared list, before any per-type filtering, so every field below works
		// from the same rows.
		PIContactsContractUtils.filterDuplicateData(data);

		ArrayList<ContentValues> orgs = PIContactsContractUtils.filterAllData(
				data, Organization.CONTENT_ITEM_TYPE);
		if (!orgs.isEmpty()) {
			// Only the first organization row is shown.
			ContentValues cv = orgs.get(0);
			String title = cv.getAsString(Organization.TITLE);
			String company = cv.getAsString(Organization.COMPANY);
			// The company line is skipped when it equals the name in either order, e.g. for a
			// contact stored under a company name.
			if (!TextUtils.isEmpty(company)
					&& !Utils.equals(mModel.getFirstLastName(), company)
					&& !Utils.equals(mModel.getLastFirstName(), company)) {
				builder.append("\n");
				// With a title, the line reads "title, company"; without one, just the company.
				if (!TextUtils.isEmpty(title)) {
					builder.append(title);
					if (!TextUtils.isEmpty(company)) {
						builder.append(", ");
					}
				}
				builder.append(company);
			}
		}

		// Zero means no color yet; the first account whose preference color is nonzero wins, and
		// the theme color 40 is the fallback below.
		int color = 0;
		for (int i = 0; i < accounts.size(); i++) {
			ModelContactAccount account = accounts.get(i);
			if (color == 0) {
				AccountColorPrefs accountColors = AccountColorPrefs
						.getInstance(context);
				color = accountColors.getColor(account.mAccountName,
						account.mAccountType.mType);
			}
			builder.append("\n");
			builder.append(account.mAccountType.mText);
			// The account name is added in parentheses only when it differs from the type label
			// ignoring case, e.g. type "Google" and name "a@b" give "Google (a@b)".
			if (!account.mAccountType.mText.toString().equalsIgnoreCase(
					account.mAccountName)) {
				builder.append(" (" + account.mAccountName + ")");
			}
		}
		Bitmap photo = mModel.getPreviewPhoto(context);

		// Menu labels and ids are parallel arrays; the star label offers the opposite of the
		// current state, and itemSelected handles 7014, 6007 and 4013.
		setupField(R.id.fieldTitle, null, builder, new int[] {
				mModel.isStarred() ? R.string.menu_set_starred_off
						: R.string.menu_set_starred_on,
				R.string.menu_edit_groups, R.string.menu_edit_note }, new int[] {
				7014, 6007, 4013 });

		View view = findViewById(R.id.fieldTitle);
		if (color == 0) {
			color = ThemePrefs.getInstance(context).getColor(40);
		}
		view.setBackgroundColor(color);
		TextView tv = (TextView) view.findViewById(R.id.textValue);
		// Title text color is chosen to contrast with whatever background color was picked.
		tv.setTextColor(Utils.getContrastColor(color));
		// The image and its placeholder are hidden together when there is no photo, so no empty
		// space is left.
		view.findViewById(R.id.imageLeft).setVisibility(
				photo == null ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.placeholderLeft).setVisibility(
				photo == null ? View.GONE : View.VISIBLE);
		((ImageView) view.findViewById(R.id.imageLeft)).setImageBitmap(photo);

		// add phone numbers
		addFields(R.id.containerPhones, R.drawable.icon_phone_contacts,
				R.drawable.btn_edit, data, Phone.CONTENT_ITEM_TYPE,
				new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.Phone.NUMBER)));
						// Returning null for an empty number makes addFields skip the row instead
						// of adding a blank one.
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						// The whole number becomes one tel: link.
						text.setSpan(new URLSpan("tel:" + text.toString()), 0,
								text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.editPhones((Activity) getContext(),
								mModel);
					}
				});

		// add email addresses
		addFields(R.id.containerEmails, R.drawable.icon_email,
				R.drawable.btn_edit, data, Email.CONTENT_ITEM_TYPE,
				new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.Email.DATA)));
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.editEmails((Activity) getContext(),
								mModel);
					}
				});

		// add physical addresses
		addFields(R.id.containerAddresses, R.drawable.icon_location,
				R.drawable.btn_menu_item, data,
				StructuredPostal.CONTENT_ITEM_TYPE, new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						Linkify.addLinks(text, Linkify.MAP_ADDRESSES);
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						// The button's parent is the row, so its textValue holds the address
						// exactly as displayed, which is what the map action receives.
						View parent = (View) v.getParent();
						mDisplayedLocation = ((TextView) parent
								.findViewById(R.id.textValue)).getText()
								.toString();
						// Labels and ids stay aligned by position, including the middle 0 entries,
						// and 4006 and 4028 are handled in itemSelected.
						showMenu(
								v,
								new int[] { R.string.menu_show_on_map, 0,
										R.string.menu_edit_addresses },
								new int[] { 4006, 0, 4028 });
					}
				});

		// add web addresses
		addFields(R.id.containerUrls, R.drawable.icon_web, R.drawable.btn_edit,
				data, Website.CONTENT_ITEM_TYPE, new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.Website.URL)));
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						Linkify.addLinks(text, Linkify.WEB_URLS);
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.editURLs((Activity) getContext(),
								mModel);
					}
				});

		// add events
		addFields(R.id.containerEvents, R.drawable.icon_calendar,
				R.drawable.btn_edit, data, Event.CONTENT_ITEM_TYPE,
				new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.Event.START_DATE)));
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.editEvents((Activity) getContext(),
								mModel);
					}
				});

		// add group memberships
		ArrayList<ContentValues> groups = PIContactsContractUtils
				.filterAllData(data, GroupMembership.CONTENT_ITEM_TYPE);
		CharSequence groupsData = PIContactsContractUtils
				.formatListOfValues(getContext(), groups);
		// The groups field is hidden when the formatted membership list is empty.
		if (TextUtils.isEmpty(groupsData)) {
			hideField(R.id.fieldGroups);
		} else {
			setupField(R.id.fieldGroups, getContext().getString(
					R.string.label_groups), groupsData,
					new View.OnClickListener() {
						public void onClick(View v) {
							ActionContact.editGroups((Activity) getContext(),
									mModel);
						}
					});
		}

		// add notes
		addFields(R.id.containerNotes, 0, R.drawable.btn_menu_item, data,
				Note.CONTENT_ITEM_TYPE, new DataFormatter() {
					public CharSequence getData(ContentValues values) {
						SpannableString text = new SpannableString(
								Utils.notNull(values
										.getAsString(CommonDataKinds.Note.NOTE)));
						if (TextUtils.isEmpty(text)) {
							return null;
						}
						Linkify.addLinks(text, Linkify.ALL);
						return text;
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						View parent = (View) v.getParent();
						// The note text is taken from the displayed row, so the copy action gets
						// the text as shown.
						mDisplayedNote = ((TextView) parent
								.findViewById(R.id.textValue)).getText()
								.toString();
						showMenu(v, new int[] { R.string.menu_copy_note, 0,
								R.string.menu_edit_note }, new int[] {
								4027, 0, 4013 });
					}
				});

	}

	/**
	 * Turns one data row into display text; returning null tells addFields to skip that row.
	 */
	private interface DataFormatter {
		public CharSequence getData(ContentValues values);
	}

	/**
	 * Fills one container with a row per data entry of the given type. The container is emptied
	 * first, so repeated setModel calls do not stack rows. The type label is computed only when an
	 * icon is shown. Each row comes from setupField with id 0 and is added here, and the
	 * right-hand button image is set on every row.
	 */
	private void addFields(int containerId, int drawableResourceId,
			int buttonDrawableResourceId, ArrayList<ContentValues> data,
			String type, DataFormatter formatter, View.OnClickListener listener) {
		ViewGroup container = (ViewGroup) findViewById(containerId);
		container.removeAllViews();
		data = PIContactsContractUtils.filterAllData(data, type);
		Context context = getContext();
		for (ContentValues d : data) {
			String label = drawableResourceId == 0 ? null
					: PIContactsContractUtils.dataTypeToString(context, type, d);
			CharSequence value = formatter.getData(d);
			if (value == null) {
				continue;
			}
			View v = setupField(0, label, value, listener);
			container.addView(v);
			if (drawableResourceId != 0) {
				v.findViewById(R.id.imageLeft).setVisibility(View.VISIBLE);
				v.findViewById(R.id.placeholderLeft).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.imageLeft))
						.setImageResource(drawableResourceId);
			}
			((ImageView) v.findViewById(R.id.btnMenu))
					.setImageResource(buttonDrawableResourceId);
		}
	}

	/**
	 * Inflated with no root; init must run before setModel, because setModel fills the title and
	 * groups fields that init passes to initFields.
	 */
	public static ContactPreviewLayout getInstance(LayoutInflater inflater,
			ModelContact model) {
		ContactPreviewLayout layout = (ContactPreviewLayout) inflater.inflate(
				R.layout.preview_contact, null);
		layout.init();
		layout.setModel(model);
		return layout;
	}

	/**
	 * Adds four buttons in order; each listener reads mModel when clicked.
	 */
	@Override
	public void configureToolbar(BiDirToolbar bar) {
		bar.addButton(R.drawable.btn_edit, R.string.button_edit,
				new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.edit((Activity) getContext(), mModel);
					}
				});
		bar.addButton(R.drawable.btn_delete, R.string.button_delete,
				new View.OnClickListener() {
					public void onClick(View v) {
						// Delete goes through the popup wrapper and passes a callback that leaves
						// the preview.
						ActionContact.delete(ItemPreviewContainerNew
								.getPopupWrapper((Activity) getContext()),
								mModel, new Runnable() {
									public void run() {
										ItemPreviewContainerNew
												.exitPreview((Activity) getContext());
									}
								});
					}
				});
		bar.addButton(R.drawable.btn_copy, R.string.button_duplicate,
				new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.copy((Activity) getContext(), mModel);
					}
				});
		bar.addButton(R.drawable.btn_send, R.string.button_send,
				new View.OnClickListener() {
					public void onClick(View v) {
						ActionContact.send((Activity) getContext(), mModel);
					}
				});
	}

	@Override
	public void itemSelected(int id) {
		// Ids with no case are ignored.
		Activity activity = (Activity) getContext();
		switch (id) {
		case 4026:
			ActionContact.editEmails(activity, mModel);
			break;
		case 4025:
			ActionContact.editPhones(activity, mModel);
			break;
		case 4028:
			ActionContact.editAddress(activity, mModel);
			break;
		case 6007:
			ActionContact.editGroups(activity, mModel);
			break;
		case 4029:
			ActionContact.editURLs(activity, mModel);
			break;
		case 7014:
			ActionContact.toggleStarred(activity, mModel);
			break;
		case 4013:
			ActionContact.editNote(activity, mModel);
			break;
		case 4006:
			// Does nothing unless an address row's menu has stored a nonempty location.
			if (!TextUtils.isEmpty(mDisplayedLocation)) {
				ActionUtils.showOnMap(activity, mDisplayedLocation);
			}
			break;
		case 4027:
			// Copies the note text stored by the last note-row click.
			Utils.copyToClipboard(ItemPreviewContainerNew
					.getPopupWrapper(activity), mDisplayedNote);
			break;
		}
	}

}

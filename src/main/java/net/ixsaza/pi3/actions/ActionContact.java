/*
 * Carries out contact actions started from the UI: creating, editing, copying, deleting, starring
 * and sharing contacts, editing one kind of contact data, notes and group memberships, and keeping
 * a birthday calendar in step with contact events. Actions on an aggregate contact first resolve
 * its raw contacts through ModelContact.getAccounts; when there are several, the user picks an
 * account and its index selects the raw contact. Editors are launched with startActivityForResult
 * using request codes 125, 126 and 143, and editData(Activity, Bundle) and editNote(Activity,
 * long, String) write such results to the contacts provider. The group dialog only changes
 * in-memory ParcelableEntity rows and leaves persisting them to its Runnable. The birthday
 * calendar id is shared between methods through the defaultBirthdayCalendar preference.
 */
package net.ixsaza.pi3.actions;

import static net.ixsaza.pi3.controls.activities.BaseActivity.hasPermission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.mainview.editors.ContactEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Holder of static actions with no fields; every method works from the passed Context or Activity
 * and the system content providers.
 */
public class ActionContact
{
	/**
	 * Opens the contact editor for a new contact. Nothing happens without both contact permissions
	 * or when checkDemoLimit refuses. The optional filter travels to the editor in its string form
	 * under "filter".
	 */
	public static void newContact(final Activity activity, ModelContact.ContactFilter filter)
	{
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		if ( !MainActivityUtils.checkDemoLimit(activity, ContactsContract.Contacts.CONTENT_URI)) return;
		Prefs prefs = Prefs.getInstance(activity);
		String defaultContactAccountName = prefs.getString("defaultContactAccountName");
		String defaultContactAccountType = prefs.getString("defaultContactAccountType");
		// Runs only while no default account is stored; once one is saved here, later calls skip
		// the account lookup.
		if ( TextUtils.isEmpty(defaultContactAccountName) || TextUtils.isEmpty(defaultContactAccountType))
		{
			ArrayList<ModelContactAccount> accounts = new ArrayList<>();
			ModelContactAccount.loadAccounts(activity, accounts);
			// With no contact account there is nowhere to create the contact, so the user is told
			// and the editor is not opened.
			if ( accounts.size() == 0)
			{
				Utils.showOkDialog(activity, R.string.title_no_contact_accounts, R.string.message_no_contact_accounts);
				return;
			}
			// The chosen account's name and type string are saved together, so the check above
			// finds both set next time.
			ModelContactAccount modelContactAccount = ModelContactAccount.getFirstDefault(accounts);
			prefs.setString("defaultContactAccountName", modelContactAccount.mAccountName);
			prefs.setString("defaultContactAccountType", modelContactAccount.mAccountType.mType);
		}
		Intent intent = new Intent(activity, ContactEditorActivity.class);
		if ( filter != null)
		{
			intent.putExtra("filter", filter.toString());
		}
		// Request code 125 is shared with edit and copy, so a result handler cannot tell these
		// three editor launches apart by code alone.
		activity.startActivityForResult(intent, 125);
	}

	/**
	 * getAccounts fills rawContactIds in step with the returned accounts list. The picker's which
	 * index is applied to rawContactIds, so both lists must keep the same order. With no raw
	 * contacts nothing happens; with one the editor opens directly.
	 */
	public static void edit(final Activity activity, ModelContact modelContact)
	{
		final ArrayList<Long> rawContactIds = new ArrayList<>();
		ArrayList<ModelContactAccount> accounts = modelContact.getAccounts(activity, rawContactIds);
		if ( rawContactIds.size() == 1)
		{
			edit(activity, rawContactIds.get(0));
		}
		else
		if ( rawContactIds.size() > 1)
		{
			ModelContactAccount.selectAccount(activity,
				R.string.title_select_edit_account, accounts,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						edit(activity, rawContactIds.get(which));
						dialog.dismiss();
					}
				});
		}
	}

	/**
	 * Opens the editor on an existing raw contact, identified by the "rowId" extra.
	 */
	private static void edit(final Activity activity, long rowId)
	{
		Intent intent = new Intent(activity, ContactEditorActivity.class);
		intent.putExtra("rowId", rowId);
		activity.startActivityForResult(intent, 125);
	}

	/**
	 * Same raw-contact resolution as edit, ending in copy(Activity, long).
	 */
	public static void copy(final Activity activity, ModelContact modelContact)
	{
		final ArrayList<Long> rawContactIds = new ArrayList<>();
		ArrayList<ModelContactAccount> accounts = modelContact.getAccounts(activity, rawContactIds);
		if ( rawContactIds.size() == 1)
		{
			copy(activity, rawContactIds.get(0));
		}
		else
		if ( rawContactIds.size() > 1)
		{
			ModelContactAccount.selectAccount(activity,
				R.string.title_select_copy_account, accounts,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						copy(activity, rawContactIds.get(which));
						dialog.dismiss();
					}
				});
		}
	}

	/**
	 * Loads the full raw contact with its data rows and strips its ids through
	 * ActionUtils.deleteIds. It also removes CONTACT_ID, then hands the entity to the editor as
	 * "model" instead of a row id, so the editor receives the values without a link to the source
	 * aggregate.
	 */
	private static void copy(final Activity activity, long rowId)
	{
		Intent intent = new Intent(activity, ContactEditorActivity.class);
		ParcelableEntity parcelableEntity = PIContactsContractUtils.getRawContact(activity, null, rowId);
		ActionUtils.deleteIds(parcelableEntity);
		parcelableEntity.getEntityValues().remove(ContactsContract.RawContacts.CONTACT_ID);
		intent.putExtra("model", parcelableEntity);
		activity.startActivityForResult(intent, 125);
	}

	/**
	 * Picks the name shown in the confirmation: displayOrder 0 gives first-last order, any other
	 * value gives last-first.
	 */
	public static void delete(View view, final ModelContact modelContact, final Runnable then)
	{
		Prefs prefs = Prefs.getInstance(view.getContext());
		final String name = prefs.getInt("displayOrder") == 0 ? modelContact.getFirstLastName() : modelContact.getLastFirstName();
		delete(view, modelContact.mId, name, then);
	}

	/**
	 * Asks for confirmation through ActionUtils.actionConfirmation and deletes the aggregate
	 * contact only inside the confirmed action. then is run after the delete; if permissions are
	 * missing the method returns before asking.
	 */
	public static void delete(View view, final long Id, final String name, final Runnable then)
	{
		Context context = view.getContext();
        if ( !hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		final Context c = context;
		ActionUtils.actionConfirmation(context, "confirmDelete",
				context.getString(R.string.title_delete_contact),
				String.format(context.getString(R.string.message_confirm_contact_delete_template), name), new Runnable()
		{
			@Override
			public void run()
			{
				ContentResolver contentResolver = c.getContentResolver();
				Uri uri = ContactsContract.Contacts.CONTENT_URI;
				// Appending the id gives Contacts.CONTENT_URI/<id>, so the delete targets that one
				// aggregate contact.
				uri = uri.buildUpon().appendPath(String.valueOf(Id)).build();
				contentResolver.delete(uri, null, null);
				if ( then != null)
				{
					then.run();
				}
			}
		});
	}

	/**
	 * Deletes the groups by id after confirmation, then removes the group-membership data rows
	 * that point at them. The ids are joined into the SQL IN list unquoted, so each must be a
	 * numeric group id string.
	 */
	public static void deleteGroup(final Context context, final ArrayList<String> ids, final Runnable then)
	{
		final Context c = context;
		String title = context.getString(R.string.title_delete_group);
		String message = context.getString(R.string.message_confirm_group_delete);
        if ( !hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		ActionUtils.actionConfirmation(context, "confirmDelete", title, message, new Runnable()
		{
			@Override
			public void run()
			{
				ContentResolver contentResolver = c.getContentResolver();
				for (String id : ids)
				{
					contentResolver.delete(Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, id), null, null);
				}
                // Permission is checked again because this runs later, when the user confirms.
                if ( hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
                {
					// Membership rows hold the group id in DATA1, so this clears references to the
					// deleted groups from every contact.
					contentResolver.delete(ContactsContract.Data.CONTENT_URI,
						ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/group_membership' AND " + ContactsContract.Data.DATA1 + " IN (" + TextUtils.join(",", ids) + ")", null);
				}
				if ( then != null)
				{
					then.run();
				}
			}
		});
	}

	/**
	 * Deletes the aggregate contacts with the given ids in one batch without asking. An empty list
	 * returns before the permission check. A failing batch is logged and swallowed, so the caller
	 * gets no signal.
	 */
	public static void justDelete(final Activity activity, ArrayList<String> Ids)
	{
		if ( Ids.size() == 0) return;
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		for (String id : Ids)
		{
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			uri = Uri.withAppendedPath(uri, id);
			ops.add(ContentProviderOperation.newDelete(uri).build());
		}
		try
		{
			// "com.android.contacts" is the contacts provider authority; all delete operations go
			// in a single applyBatch call.
			activity.getContentResolver().applyBatch("com.android.contacts", ops);
		} catch (Exception e)
		{
			PI.log(e);
		}
	}

	/**
	 * Writes the same STARRED value, for example 1 to star or 0 to unstar, to all given contacts
	 * through ActionUtils.setMultiple.
	 */
	public static void setStarred(final Activity activity, ArrayList<String> ids, int starred)
	{
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, starred);
		ActionUtils.setMultiple(activity, ids, ContactsContract.Contacts.CONTENT_URI, "com.android.contacts", values);
	}

	/**
	 * Flips the star from the model's cached state: a starred contact gets 0, any other gets 1, so
	 * the result depends on the model being current.
	 */
	public static void toggleStarred(final Activity activity, ModelContact modelContact)
	{
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, modelContact.isStarred() ? 0 : 1);
		activity.getContentResolver().update(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(modelContact.mId)), values, null, null);
	}

	/**
	 * Each of these wrappers opens the data editor for one MIME type of the contact's data rows.
	 */
	public static void editPhones(final Activity activity, ModelContact modelContact)
	{
		editData(activity, modelContact, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	}

	public static void editEmails(final Activity activity, ModelContact modelContact)
	{
		editData(activity, modelContact, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	}

	public static void editAddress(final Activity activity, ModelContact modelContact)
	{
		editData(activity, modelContact, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	}

	public static void editURLs(final Activity activity, ModelContact modelContact)
	{
		editData(activity, modelContact, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
	}

	public static void editEvents(final Activity activity, ModelContact modelContact)
	{
		editData(activity, modelContact, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
	}

	/**
	 * Same raw-contact resolution as edit, then the single raw contact group editor.
	 */
	public static void editGroups(final Activity activity, ModelContact modelContact)
	{
		final ArrayList<Long> rawContactIds = new ArrayList<>();
		ArrayList<ModelContactAccount> accounts = modelContact.getAccounts(activity, rawContactIds);
		if ( rawContactIds.size() == 1)
		{
			editGroups(activity, rawContactIds.get(0));
		}
		else
		if ( rawContactIds.size() > 1)
		{
			ModelContactAccount.selectAccount(activity,
				R.string.title_select_edit_account, accounts,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						editGroups(activity, rawContactIds.get(which));
						dialog.dismiss();
					}
				});
		}
	}

	/**
	 * Shares the contact as a vCard. The lookup key is read from the aggregate row, then
	 * Contacts.CONTENT_VCARD_URI/<lookupKey> is sent as a stream through a chooser. If the row is
	 * missing nothing is shown; the cursor is closed either way.
	 */
	public static void send(final Activity activity, ModelContact modelContact)
	{
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		ContentResolver contentResolver = activity.getContentResolver();
		Cursor c = contentResolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, modelContact.getUniqueId()), new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				String lookupKey = c.getString(0);
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(ContactsContract.Contacts.CONTENT_VCARD_TYPE);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.label_send_contact)));
			}
			c.close();
		}
	}

	/**
	 * Group editing for several aggregate contacts. Each id must resolve to exactly one raw
	 * contact. The first id that does not shows a dialog and aborts the whole action, dropping the
	 * entities already loaded.
	 */
	public static void editGroups(final Activity activity, List<String> Ids, final Runnable onChange)
	{
		final ArrayList<ParcelableEntity> entities = new ArrayList<>();
		for (String Id : Ids)
		{
			ArrayList<Long> rawContactIds = new ArrayList<>();
			ModelContact.getAccounts(activity, Long.valueOf(Id), rawContactIds);
			if ( rawContactIds.size() == 1)
			{
				entities.add(PIContactsContractUtils.getRawContact(activity, null, rawContactIds.get(0)));
			}
			else
			{
				Utils.showOkDialog(activity, R.string.title_cannot_change_groups, R.string.message_different_contact_accounts);
				return;
			}
		}
		if ( entities.size() > 0)
		{
			// The dialog only rewrites the entities in memory; this callback stores them in the
			// provider and then calls onChange.
			ActionContact.editGroups(activity, entities, new Runnable()
			{
				@Override
				public void run()
				{
					ContentResolver contentResolver = activity.getContentResolver();
					if ( hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}))
					{
						for (ParcelableEntity entity : entities)
						{
							// The entity's _ID value is used as its raw contact id for the delete
							// and the inserts below.
							long rawContactId = entity.getEntityValues().getAsLong(ContactsContract.Data._ID);
							// Existing memberships are removed first and then re-inserted from the
							// edited entity, so the stored set ends up equal to the dialog's
							// selection; the other order would delete the new rows.
							contentResolver.delete(ContactsContract.Data.CONTENT_URI,
									ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId,
									new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
							ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							for (ContentValues values : currentEntries)
							{
								values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
								contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
							}
						}
					}
					onChange.run();
				}
			});
		}
	}

	/**
	 * Group editing for one raw contact. It stores the result the same way as the multi-contact
	 * overload but calls no further callback.
	 */
	public static void editGroups(final Activity activity, final long rawContactId)
	{
        if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		final ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		editGroups(activity, entity, new Runnable()
		{
			@Override
			public void run()
			{
				ContentResolver contentResolver = activity.getContentResolver();
				contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId,
					new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
				ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				for (ContentValues values : currentEntries)
				{
					values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
					contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
				}
			}
		});
	}

	/**
	 * Wraps one entity into a list for the shared dialog.
	 */
	public static void editGroups(Context activity, ParcelableEntity entity, final Runnable then)
	{
		ArrayList<ParcelableEntity> entities = new ArrayList<>();
		entities.add(entity);
		editGroups(activity, entities, then);
	}

	/**
	 * Shows a multi-select dialog of one account's groups. On Done it replaces the
	 * group-membership rows of every entity in memory with the selection and then calls onChange;
	 * nothing is written to the provider here. All entities must share one account name and type,
	 * since the listed groups are those of that account.
	 */
	public static void editGroups(final Context activity, final ArrayList<ParcelableEntity> entities, final Runnable onChange)
	{
		if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		// All entities must belong to the same account
		String name = null;
		String type = null;
		for (ParcelableEntity entity : entities)
		{
			String n = entity.getEntityValues().getAsString(ContactsContract.RawContacts.ACCOUNT_NAME);
			String t = entity.getEntityValues().getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE);
			// The first entity fixes the account; any later mismatch shows a dialog and stops.
			if ( name == null)
			{
				name = n;
				type = t;
			}
			else
			if ( !name.equals(n) || !type.equals(t))
			{
				Utils.showOkDialog(activity, R.string.title_cannot_change_groups, R.string.message_different_contact_accounts);
				return;
			}
		}
		ArrayList<CharSequence> items = new ArrayList<>();
		ArrayList<Long> allIds = new ArrayList<>();
		ArrayList<Long> ids = new ArrayList<>();
		// Current memberships are preselected only for a single entity. With several the list
		// starts empty, so Done gives them all exactly the ticked groups. Example: contacts in
		// groups {3} and {5}, user ticks 7, both end up in {7} only.
		if ( entities.size() == 1)
		{
			ParcelableEntity entity = entities.get(0);
			ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			for (ContentValues values : currentEntries)
			{
				ids.add(values.getAsLong(ContactsContract.Data.DATA1));
			}
		}
		ArrayList<Integer> selectedItems = new ArrayList<>();
		int minHeight = Utils.scale(activity, 40);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_groups);
		// Without READ_CONTACTS the list stays empty but the dialog still opens.
		if ( hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS}))
		{
			ArrayList<String> args = new ArrayList<>();
			if ( name != null) args.add(name);
			if ( type != null) args.add(type);
			// Null account fields use IS NULL because "=?" never matches NULL in SQL. args gets
			// only the non-null values, in the same order as their placeholders. Deleted groups
			// are left out and titles are sorted case-insensitively.
			Cursor cursor = activity.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					new String[]{BaseColumns._ID, ContactsContract.Groups.TITLE},
					ContactsContract.Groups.ACCOUNT_NAME + (name == null ? " IS NULL" : "=?") + " AND " + ContactsContract.Groups.ACCOUNT_TYPE + (type == null ? " IS NULL" : "=?") + " AND " + ContactsContract.Groups.DELETED + "=0",
					args.toArray(new String[0]), ContactsContract.Groups.TITLE + " COLLATE NOCASE");
			// A failed query ends the action without showing a dialog.
			if (cursor == null) return;
			// i is the row position, so items and allIds hold the same group at the same index,
			// and selectedItems marks groups by that index.
			int i = 0;
			while ( cursor.moveToNext())
			{
				String title = cursor.getString(1);
				long Id = cursor.getLong(0);
				allIds.add(Id);
				items.add(title);
				if ( ids.contains(Id))
				{
					selectedItems.add(i);
				}
				i++;
			}
			cursor.close();
		}
		final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, Utils.toArrayCS(items), null);
		adapter.setMinHeight(minHeight);
		adapter.setSelectedItems(selectedItems);
		// Single-choice mode is used only to receive clicks. Each click toggles the group in both
		// ids and selectedItems and redraws, so several groups can be ticked. Example: tapping
		// position 2 with allIds[2]=9 adds 9 and 2; tapping it again removes both.
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				long Id = allIds.get(which);
				if ( ids.contains(Id))
				{
					// Id is a long, so this boxes to Long and calls remove(Object), removing the
					// group id rather than an entry by index.
					ids.remove(Id);
					// Integer.valueOf forces remove(Object) here too; remove(int) would drop the
					// entry at that position instead.
					selectedItems.remove(Integer.valueOf(which));
				}
				else
				{
					ids.add(Id);
					selectedItems.add(which);
				}
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Replace the group memberships of every entity with the selected groups
				for (ParcelableEntity entity : entities)
				{
					ArrayList<ContentValues> currentEntries = entity.getSubValues(ContactsContract.Data.CONTENT_URI);
					// Iterating backward keeps the remaining indexes valid while rows are removed.
					for (int i = currentEntries.size() - 1; i >= 0; i--)
					{
						ContentValues values = currentEntries.get(i);
						if ( values.getAsString(ContactsContract.Data.MIMETYPE).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE))
						{
							currentEntries.remove(i);
						}
					}
					for (long groupId : ids)
					{
						// New rows carry only DATA1 and MIMETYPE; the callers' callbacks add
						// RAW_CONTACT_ID before inserting them.
						ContentValues values = new ContentValues();
						values.put(ContactsContract.Data.DATA1, groupId);
						values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						currentEntries.add(values);
					}
					entity.setSubValues(ContactsContract.Data.CONTENT_URI, currentEntries);
				}
				onChange.run();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Same raw-contact resolution as edit, then opens the editor for rows of the given MIME type.
	 */
	public static void editData(final Activity activity, ModelContact modelContact, final String mime)
	{
		final ArrayList<Long> rawContactIds = new ArrayList<>();
		ArrayList<ModelContactAccount> accounts = modelContact.getAccounts(activity, rawContactIds);
		if ( rawContactIds.size() == 1)
		{
			editData(activity, rawContactIds.get(0), mime);
		}
		else
		if ( rawContactIds.size() > 1)
		{
			ModelContactAccount.selectAccount(activity,
				R.string.title_select_edit_account, accounts,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						editData(activity, rawContactIds.get(which), mime);
						dialog.dismiss();
					}
				});
		}
	}

	/**
	 * Sends the raw contact's rows of one MIME type to ContactDataEditActivity with request code
	 * 126. The raw contact id travels as the string "cookie" and the MIME type as "type", the same
	 * keys editData(Activity, Bundle) reads.
	 */
	public static void editData(final Activity activity, long rawContactId, String mime)
	{
		ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), mime);
		Intent intent = new Intent(activity, ContactDataEditActivity.class);
		intent.putExtra("cookie", String.valueOf(rawContactId));
		intent.putParcelableArrayListExtra("data", currentEntries);
		intent.putExtra("type", mime);
		activity.startActivityForResult(intent, 126);
	}

	/**
	 * Applies a data editor result: all rows of the given MIME type for the raw contact are
	 * replaced by the list under "data". cookie must parse as a long, or parseLong throws.
	 */
	public static void editData(Activity activity, Bundle data)
	{
        if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		long rawContactId = Long.parseLong(data.getString("cookie"));
		String type = data.getString("type");
		ArrayList<ContentValues> list = data.getParcelableArrayList("data");
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The delete comes first in the batch so the inserted rows are not removed by it; an empty
		// list therefore just clears that kind of data. Example: two phones edited down to one
		// give one delete of both and one insert.
		ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{type}).build());
		for (ContentValues values : list)
		{
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValues(values).build());
		}
		try
		{
			activity.getContentResolver().applyBatch("com.android.contacts", ops);
		}
		catch (Exception e)
		{
			// Errors are only logged; the caller is not told the save failed.
			Log.e("PIA3", "Contact safing problem", e);
		}
	}

	/**
	 * Same raw-contact resolution, then the note editor.
	 */
	public static void editNote(final Activity activity, ModelContact modelContact)
	{
		final ArrayList<Long> rawContactIds = new ArrayList<>();
		ArrayList<ModelContactAccount> accounts = modelContact.getAccounts(activity, rawContactIds);
		if ( rawContactIds.size() == 1)
		{
			editNote(activity, rawContactIds.get(0));
		}
		else
		if ( rawContactIds.size() > 1)
		{
			ModelContactAccount.selectAccount(activity,
				R.string.title_select_edit_account, accounts,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						editNote(activity, rawContactIds.get(which));
						dialog.dismiss();
					}
				});
		}
	}

	/**
	 * Passes only the first note row's text, or "" when there is none, to NoteEditActivity with
	 * request code 143 and the raw contact id as "cookie".
	 */
	public static void editNote(final Activity activity, long rawContactId)
	{
		ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		String value = currentEntries != null && currentEntries.size() > 0 ? currentEntries.get(0).getAsString(ContactsContract.CommonDataKinds.Note.NOTE) : "";
		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("note", value);
		intent.putExtra("cookie", String.valueOf(rawContactId));
		activity.startActivityForResult(intent, 143);
	}

	/**
	 * Writes the edited note to the first note row. It updates that row when it exists and the
	 * note is non-empty, and deletes it when the note is empty. It inserts a new row when none
	 * exists and the note is non-empty, and does nothing for an empty note with no row. Other note
	 * rows are left as they are.
	 */
	public static void editNote(Activity activity, long rawContactId, String note)
	{
        if ( !hasPermission(activity, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) return;
		ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ArrayList<ContentValues> currentEntries = PIContactsContractUtils.filterAllData(entity.getSubValues(ContactsContract.Data.CONTENT_URI), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		ContentResolver contentResolver = activity.getContentResolver();
		if ( currentEntries != null && currentEntries.size() > 0)
		{
			if ( !TextUtils.isEmpty(note))
			{
				ContentValues values = new ContentValues();
				values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
				// The row is addressed by its _ID as Data.CONTENT_URI/<id>.
				contentResolver.update(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, currentEntries.get(0).getAsString(BaseColumns._ID)), values, null, null);
			}
			else
			{
				contentResolver.delete(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, currentEntries.get(0).getAsString(BaseColumns._ID)), null, null);
			}
		}
		else
		if ( !TextUtils.isEmpty(note))
		{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
			values.put(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactId);
			contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	// Creates the birthday calendar unless the stored one still exists
	public static void checkBirthdayCalendar(Context context)
	{
		// A stored id of 0 means no calendar. Otherwise the stored calendar is kept only if it
		// still exists and carries this app's birthday account name and type.
		boolean needCreate = true;
		if ( Prefs.getInstance(context).getLong("defaultBirthdayCalendar") != 0)
		{
			ParcelableEntity calendar = PICalendarContractUtils.getCalendar(context, Prefs.getInstance(context).getLong("defaultBirthdayCalendar"));
			if (calendar != null)
			{
				if ( "Birthday Calendar".equals(calendar.getEntityValues().getAsString(CalendarContract.Calendars.ACCOUNT_NAME)) && "net.ixsaza.pi3.birthday".equals(calendar.getEntityValues().getAsString(CalendarContract.Calendars.ACCOUNT_TYPE)))
				{
					needCreate = false;
				}
			}
			if ( !needCreate) return;
			// The preference is reset before creating, so a failed insert below leaves 0 rather
			// than the old id.
			Prefs.getInstance(context).setLong("defaultBirthdayCalendar", 0);
		}
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.label_calendar_contact_birthdays));
		values.put(CalendarContract.Calendars.NAME, context.getString(R.string.label_calendar_contact_birthdays));
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xffffcc00);
		values.put(CalendarContract.Calendars.DIRTY, 0);
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "Birthday Calendar");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "net.ixsaza.pi3.birthday");
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		values.put(CalendarContract.Calendars.SYNC_EVENTS, 0);
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		// CAN_ORGANIZER_RESPOND is set only on API level 14 and later.
		if ( Utils.isAPI(14))
		{
			values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
		}
		values.put(CalendarContract.Calendars.VISIBLE, 1);
		// The calendar is inserted as a sync adapter, with the account name and type repeated in
		// the query, into this app's own calendar provider.
		Uri newCalendarUri = contentResolver.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
						.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, values.getAsString(CalendarContract.Calendars.ACCOUNT_NAME))
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE)).build(), values);
		if (newCalendarUri != null)
		{
			// The new calendar id is the last path segment of the returned URI; if the insert
			// returns null the preference stays 0.
			long calendarId = Long.valueOf(newCalendarUri.getLastPathSegment());
			Prefs.getInstance(context).setLong("defaultBirthdayCalendar", calendarId);
		}
	}

	/**
	 * Runs the refresh on a new minimum-priority thread, since it queries and writes providers,
	 * and returns at once.
	 */
	public static void refreshBirthdayCalendar(final Context ctx)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				refreshBirthdayCalendarThread(ctx);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Brings the birthday calendar in line with contact events. It ensures the calendar exists and
	 * loads its events. For each birthday or anniversary it either matches an existing event or
	 * queues an insert. Matched events are removed from the list, and those left over match no
	 * contact and are deleted at the end.
	 */
	public static void refreshBirthdayCalendarThread(Context context)
	{
		checkBirthdayCalendar(context);
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		long calendarId = Prefs.getInstance(context).getLong("defaultBirthdayCalendar");
		ContentResolver contentResolver = context.getContentResolver();
		// Events already in the calendar; those left unmatched afterwards are deleted
		ArrayList<ContentValues> currentBirthdays = new ArrayList<>();
		// Reads id, title and start of this calendar's events; the id is kept for the final
		// deletes.
		Cursor cursor = contentResolver.query(PIOwnCalendarContract.Events.CONTENT_URI,
				new String[] {BaseColumns._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
				CalendarContract.Events.CALENDAR_ID + "=" + calendarId, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				ContentValues values = new ContentValues();
				values.put(BaseColumns._ID, cursor.getLong(0));
				values.put(CalendarContract.Events.TITLE, cursor.getString(1));
				values.put(CalendarContract.Events.DTSTART, cursor.getLong(2));
				currentBirthdays.add(values);
			}
			cursor.close();
		}
		// Without READ_CONTACTS no event is matched, so every existing event in the list is
		// deleted at the end.
		if ( hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS}))
		{
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE},
					ContactsContract.Data.MIMETYPE + "=?",
					new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, null);
			if (cursor != null)
			{
				// Only full yyyy-MM-dd dates parse; any other START_DATE throws and the row is
				// skipped. Parsing uses the device time zone.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				while (cursor.moveToNext())
				{
					String name = cursor.getString(0);
					String data = cursor.getString(1);
					long longDate = 0;
					int type = cursor.getInt(2);
					try
					{
						Date date = s.parse(data);
						if (date != null)
						{
							longDate = date.getTime();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						continue;
					}
					String title = null;
					// Only anniversary and birthday types get a title; other types leave title
					// null and are skipped below, as is a date that stayed 0.
					switch (type)
					{
						case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
						{
							title = String.format(context.getString(R.string.template_anniversary), name);
							break;
						}
						case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
						{
							title = String.format(context.getString(R.string.template_birthday), name);
							break;
						}
					}
					if (title == null || longDate == 0) continue;
					// The parsed local date goes through UtilsDate to a julian day and back as a
					// GMT value. That value is both compared with and stored as DTSTART, which
					// matches the GMT time zone of the new events.
					longDate = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(longDate), "GMT");
					boolean duplicate = false;
					// An event counts as existing only if both title and DTSTART match. Example:
					// an event with the same title and start is dropped from currentBirthdays and
					// not inserted. If a contact was renamed, its old event matches nothing, so a
					// new one is inserted and the old one deleted.
					for (ContentValues values : currentBirthdays)
					{
						if ( !Utils.equals(title, values.getAsString(CalendarContract.Events.TITLE))) continue;
						if ( longDate != values.getAsLong(CalendarContract.Events.DTSTART)) continue;
						// The loop breaks right after this removal, so its iterator is not used
						// again.
						currentBirthdays.remove(values);
						duplicate = true;
						break;
					}
					if ( !duplicate)
					{
						// New events are all-day, last one day (P1D) and repeat yearly in the
						// birthday calendar.
						ContentValues values = new ContentValues();
						values.put(CalendarContract.Events.TITLE, title);
						values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
						values.put(CalendarContract.Events.DTSTART, longDate);
						values.put(CalendarContract.Events.EVENT_TIMEZONE, "GMT");
						values.put(CalendarContract.Events.ALL_DAY, 1);
						values.put(CalendarContract.Events.DURATION, "P1D");
						values.put(CalendarContract.Events.RRULE, "FREQ=YEARLY");
						ops.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Events.CONTENT_URI).withValues(values).build());
					}
				}
				cursor.close();
			}
		}
		try
		{
			Log.i("PIA3", "Inserting " + ops.size() + " birthdays");
			if (ops.size() != 0)
			{
				// Inserts go to this app's own calendar provider authority in one batch; a failure
				// is printed and the deletes below still run.
				contentResolver.applyBatch("net.ixsaza.informant.provider.calendar", ops);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.i("PIA3", "Deleting " + currentBirthdays.size() + " birthdays");
		// Deletes run one by one after the inserts, for events that no contact row matched.
		for (ContentValues values : currentBirthdays)
		{
			Uri uri = ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, values.getAsLong(BaseColumns._ID));
			contentResolver.delete(uri, null, null);
		}
	}

}

/*
 * Shows the parent activity's attendee list followed by one extra "add" row, and handles the add
 * and edit flows. Clicking an attendee opens AttendeeEditorActivity with request code 128 and the
 * row position as a cookie. Clicking the add row opens the contacts picker with request code 129.
 * The parent's onActivityResult forwards both results here: edited values are merged into the
 * entry at the cookie's position, and new attendees are appended. Picked contacts are appended
 * directly, sent to the editor, or offered in a choice dialog, depending on how many email
 * addresses they have. The list and the template flag belong to the parent activity and are
 * changed in place.
 */
package net.ixsaza.pi3.controls.attendee;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.mainview.editors.AttendeeEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class AttendeeListAdapter
    extends BaseAdapter
    implements AdapterView.OnItemClickListener, AttendeeView.OnDeleteListener
{
    /**
     * Two view types keep ListView recycling apart, so an attendee row is never handed the add
     * row's ImageView; the cast in getView relies on this.
     */
    private static final int TYPE_ATTENDEE = 0;
    private static final int TYPE_NEW = 1;
    private static final int _TYPE_COUNT = 2;

    AttendeesConfigureActivity mParent;

    public AttendeeListAdapter(AttendeesConfigureActivity parent)
    {
        mParent = parent;
    }

    @Override
    public int getViewTypeCount()
    {
        return _TYPE_COUNT;
    }

    @Override
    public int getCount()
    {
        // The extra row is the add button, so an empty list still shows one row.
        return mParent.mAttendees.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With 3 attendees, positions 0 to 2 are attendee rows and position 3 is the add row.
        if (position < mParent.mAttendees.size())
            return TYPE_ATTENDEE;
        else
            return TYPE_NEW;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Null marks the add row; getView and onItemClick both test for null to tell the two kinds
        // apart.
        if (position < mParent.mAttendees.size())
            return mParent.mAttendees.get(position);
        else
            return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object item = getItem(position);

        // A view is built only when nothing can be reused; a recycled convertView always has the
        // same view type as this position.
        if (convertView == null)
        {
            if (item == null)
            {
                // add attendee
                int pad = Utils.scale(mParent, 4.0f);

                ImageView iv = new ImageView(mParent);
                iv.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
                iv.setPadding(0, pad, 0, pad);
                convertView = iv;
            }
            else if (item instanceof ContentValues)
            {
                convertView = new AttendeeView(mParent, this);
            }
        }

        // Recycled attendee views may still show an earlier row, so they are rebound on every
        // call.
        if (item != null && item instanceof ContentValues)
        {
            ContentValues entity = (ContentValues)item;
            AttendeeView v = (AttendeeView)convertView;
            // The view keeps this same ContentValues object, and the delete button hands it back
            // to onDelete.
            v.setAttendee(entity, mParent.mTemplateEdit);
        }

        return convertView;
    }

    public void onDelete(ContentValues entity)
    {
        // remove(Object) drops the first entry equal to the given one, and ContentValues compares
        // by contents, so of two identical attendees the first is removed.
        mParent.mAttendees.remove(entity);
        notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
        Object item = getItem(position);

        if (item == null)
        {
            addNewAttendee();
        }
        else
        {
            ContentValues entity = (ContentValues)item;

            Intent intent = new Intent(mParent, AttendeeEditorActivity.class);
            intent.putExtra("model", new ParcelableEntity(entity));
            intent.putExtra("templateEdit", mParent.mTemplateEdit);
            // The position travels as a string cookie so the edited result can be matched back to
            // its entry when request 128 returns.
            intent.putExtra("cookie", Integer.toString(position));
            
            mParent.startActivityForResult(intent, 128);
        }
    }

    public void addNewAttendee()
    {
        // The contacts picker returns the chosen contact's URI in the result's data.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        mParent.startActivityForResult(intent, 129);
    }

    /**
     * Called by the parent's onActivityResult; data is read only for RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 128)
            {
                ParcelableEntity entity = data.getParcelableExtra("model");

                // A cookie means an existing entry was edited; without one, the result comes from
                // the no-email path below and is appended as a new attendee.
                if (data.hasExtra("cookie"))
                {
                    String cookie = data.getStringExtra("cookie");
                    int position = Integer.parseInt(cookie);

                    // A position outside the current list is ignored instead of updated.
                    if (position >= 0 && position < mParent.mAttendees.size())
                    {
                        // putAll merges into the existing object in place, so keys the editor does
                        // not return keep their old values.
                        mParent.mAttendees.get(position).putAll(entity.getEntityValues());
                        notifyDataSetChanged();
                    }
                }
                else
                {
                    mParent.mAttendees.add(entity.getEntityValues());
                    notifyDataSetChanged();
                }
            }
            else if (requestCode == 129)
            {
                try
                {
                    Uri contactData = data.getData();

                    String name = null;
                    final ArrayList<ContentValues> emails = new ArrayList<ContentValues>();

                    // Without the contacts permission, name stays null and emails stays empty, so
                    // the flow falls through to the editor with a blank attendee.
                    if (BaseActivity.hasPermission(mParent, new String[] { Manifest.permission.READ_CONTACTS }))
                    {
                        ContentResolver contentResolver = mParent.getContentResolver();

                        String displayName = "display_name";

                        // A nonzero displayOrder preference selects the alternative name column.
                        if (Prefs.getInstance(mParent).getInt("displayOrder") != 0)
                            displayName = "display_name_alt";

                        // The projection order matters: column 0 is the ID read by getLong(0), and
                        // column 1 is the name read by getString(1).
                        Cursor c = contentResolver.query(contactData, new String[] { ContactsContract.CommonDataKinds.Phone._ID, displayName}, null, null, null);

                        c.moveToFirst();
                        name = c.getString(1);
                        long id = c.getLong(0);
                        c.close();

                        // get email addresses
                        c = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, "contact_id=" + id, null, null);

                        ArrayList<String> rawContactIds = new ArrayList<String>();
                        while (c.moveToNext())
                            rawContactIds.add(c.getString(0));
                        c.close();

                        // Fetches the email rows of every raw contact linked to the picked
                        // contact.
                        c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN (" + TextUtils.join(",", rawContactIds) + ")",
                                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                                null);

                        // Each cursor row is wrapped as a ParcelableEntity whose values hold that
                        // email row's columns.
                        ParcelableEntityIterator iter = PIContactsContractUtils.PIContactDataEntity.newEntityIterator(c);
                        
                        while (iter.hasNext())
                        {
                            ParcelableEntity emailEntity = iter.next();
                            ContentValues email = emailEntity.getEntityValues();
                            emails.add(email);
                        }
                        iter.close();

                    }

                    final ContentValues attendee = new ContentValues();
                    attendee.put("attendeeName", name);

                    // With no email, the editor is opened with no cookie, so its result is
                    // appended in the branch above.
                    if (emails.size() == 0)
                    {
                        // show editor
                        Intent intent = new Intent(mParent, AttendeeEditorActivity.class);
                        intent.putExtra("model", new ParcelableEntity(attendee));
                        intent.putExtra("templateEdit", mParent.mTemplateEdit);

                        mParent.startActivityForResult(intent, 128);
                    }
                    else if (emails.size() == 1)
                    {
                        // A single email is used directly, without showing the editor.
                        attendee.put("attendeeEmail", emails.get(0).getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));

                        mParent.mAttendees.add(attendee);
                        notifyDataSetChanged();
                    }
                    else
                    {
                        // need to show list to select from
                        CharSequence[] emailsStr = new CharSequence[emails.size()];
                        int[] selectedItems = new int[emails.size()];

                        for (int i = 0; i < emails.size(); i++)
                        {
                            ContentValues email = emails.get(i);

                            String typeStr = PIContactsContractUtils.dataTypeToString(mParent,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    email);

                            // Each choice shows the email type in bold on the first line, when
                            // there is one, and the address below it.
                            SpannableStringBuilder str = new SpannableStringBuilder();
                            if (!TextUtils.isEmpty(typeStr))
                            {
                                str.append(typeStr);
                                // The span is set before the newline is appended, so only the type
                                // text is bold.
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                str.append("\n");
                            }
                            str.append(email.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));

                            emailsStr[i] = str;
                            selectedItems[i] = i;
                        }

                        ListDialog.selectItem(mParent,
                                R.string.title_multiple_emails,
                                R.string.message_multiple_emails,
                                emailsStr,
                                null,
                                selectedItems,
                                new ListDialog.OnItemSelected()
                        {
                            public void onItemSelected(int item)
                            {
                                // The selected index refers to emails, which has the same order as
                                // the labels in emailsStr.
                                attendee.put("attendeeEmail", emails.get(item).getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));

                                // The attendee is added only once an address is chosen.
                                mParent.mAttendees.add(attendee);
                                notifyDataSetChanged();
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            // If the picker is cancelled while the list is still empty, the whole activity closes
            // as cancelled. This covers the picker that opens automatically for an empty list.
            // Cancelling the editor changes nothing.
            if (requestCode == 129 && mParent.mAttendees.size() == 0)
            {
                // cancelled before we got one
                mParent.setResult(Activity.RESULT_CANCELED);
                mParent.finish();
            }
        }
    }
}

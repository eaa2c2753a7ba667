/*
 * Shows one attendee as a removable list row: the name, then the email on a second line when it
 * differs. The delete button passes the bound ContentValues to the listener.
 */
package net.ixsaza.pi3.controls.attendee;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableListItem;

public class AttendeeView
    extends RemovableListItem
{
    /**
     * Receives the exact ContentValues object that was last bound to the row.
     */
    public interface OnDeleteListener
    {
        void onDelete(ContentValues entity);
    }

    ContentValues mValues;

    public AttendeeView(Context context, final OnDeleteListener listener)
    {
        super(context);

        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // mValues is read at click time, so a recycled row reports the attendee it
                // currently shows.
                listener.onDelete(mValues);
            }
        });
    }

    public void setAttendee(ContentValues values, boolean template)
    {
        mValues = values;

        String attendeeName = mValues.getAsString("attendeeName");
        String attendeeEmail = mValues.getAsString("attendeeEmail");

        StringBuilder str = new StringBuilder();
        // With an empty name the email alone is shown. The email line is added only when it
        // differs from the name.
        if (!TextUtils.isEmpty(attendeeName))
        {
            str.append(attendeeName);
            if (!TextUtils.isEmpty(attendeeEmail) && !attendeeName.equals(attendeeEmail))
            {
                str.append("\n");
                str.append(attendeeEmail);
            }
        }
        else if (!TextUtils.isEmpty(attendeeEmail))
            str.append(attendeeEmail);
        mLabel.setText(str);
    }
}

/*
 * Lets the user edit a list of attendee ContentValues received in the "list", "templateEdit" and
 * optional "cookie" extras. Done returns the list and the unchanged cookie with RESULT_OK, and
 * Cancel returns RESULT_CANCELED. The same keys are written on save and read on restore, so init
 * serves both a fresh start and a recreation. Activity results go to the adapter, which changes
 * mAttendees in place. formatEventAttendees is a static helper that builds a text summary of an
 * event's attendees.
 */
package net.ixsaza.pi3.controls.attendee;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class AttendeesConfigureActivity
    extends ActionBarListActivity
{
    // Data
    AttendeeListAdapter mAdapter;
    /**
     * Shared with the adapter, which adds, updates and removes entries directly.
     */
    ArrayList<ContentValues> mAttendees;
    boolean mTemplateEdit;
    /**
     * Opaque to this class; it is only stored and passed back.
     */
    String mCookie;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        return new PopupEngine.BasicMenuListener();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set actionbar buttons
        {
            mActionBar.addButton(mActionBar.getTextButton(true,
                    R.string.button_cancel,
                    R.drawable.btn_cancel,
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }));

            mActionBar.addButton(mActionBar.getTextButton(true,
                    R.string.button_done,
                    R.drawable.btn_finish,
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                        	Intent i = new Intent();                        	
                        	Bundle b = new Bundle();
                        	// The returned list already contains every in-place edit made by the
                        	// adapter.
                        	b.putParcelableArrayList("list",  mAttendees);
                        	if (mCookie != null)
                        	{
                        		b.putString("cookie", mCookie);	
                        	}
                        	
                        	i.putExtras(b);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }));
        }

        // When the activity is recreated, init runs from onRestoreInstanceState instead.
        if (savedInstanceState == null)
        {
            init(getIntent().getExtras());

            if (mAttendees.size() == 0)
            {
                // Posting runs the contacts picker after onCreate returns. If that picker is
                // cancelled with the list still empty, the adapter finishes this activity.
                mListView.post(new Runnable()
                {
                    public void run()
                    {
                        mAdapter.addNewAttendee();
                    }
                });
            }
        }
    }

    private void init(Bundle bundle) 
    {
    	if (bundle.containsKey("cookie"))
    	{
    		mCookie = bundle.getString("cookie");
    	}
    	
        mTemplateEdit = bundle.getBoolean("templateEdit");
        mAttendees = bundle.getParcelableArrayList("list");
        
    	mAdapter = new AttendeeListAdapter(this);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle) 
    {
    	 // init runs before super, so the adapter and list are set up before the inherited restore
    	 // runs.
    	 init(bundle);
		super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	if (mCookie != null)
    	{
    		outState.putString("cookie", mCookie);
    	}
    	outState.putBoolean("templateEdit", mTemplateEdit);
    	outState.putParcelableArrayList("list", mAttendees);
		super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The adapter handles request codes 128 (editor) and 129 (contacts picker).
        mAdapter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static CharSequence formatEventAttendees(ParcelableEntity parcelableEvent, boolean template)
    {
        // The template flag chooses which attendee URI the sub-values are read from.
        ArrayList<ContentValues> attendees = parcelableEvent.getSubValues(
                template ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);

        // Returns null rather than empty text when there are no attendees.
        if (attendees.size() == 0) return null;

        SpannableStringBuilder str = new SpannableStringBuilder();
        for (ContentValues attendeeEntity : attendees)
        {
            String attendeeName = attendeeEntity.getAsString("attendeeName");
            String attendeeEmail = attendeeEntity.getAsString("attendeeEmail");

            // Attendees are separated by newlines: "Ann" with "a@x" followed by a nameless "b@x"
            // gives "Ann (a@x)\nb@x".
            if (str.length() != 0)
                str.append("\n");

            if (!TextUtils.isEmpty(attendeeName))
            {
                str.append(attendeeName);
                // The email is shown in parentheses only when it is present and differs from the
                // name.
                if (!TextUtils.isEmpty(attendeeEmail) && !attendeeName.equals(attendeeEmail))
                {
                    str.append(" (");
                    str.append(attendeeEmail);
                    str.append(")");
                }
            }
            else if (!TextUtils.isEmpty(attendeeEmail))
            {
                str.append(attendeeEmail);
            }
        }

        return str;
    }
}

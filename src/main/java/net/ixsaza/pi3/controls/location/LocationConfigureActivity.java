/*
 * Lets the user edit a list of location records passed in the "list" extra and returns the edited
 * list as the activity result. The list lives in mLocations, which LocationListAdapter reads and
 * changes directly. The adapter also starts the location editor and handles its results, which
 * onActivityResult forwards to it. An optional "cookie" string comes in with the list and goes
 * back unchanged with the result. State is saved and restored under the same bundle keys that init
 * reads.
 */
package net.ixsaza.pi3.controls.location;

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
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LocationConfigureActivity extends ActionBarListActivity
{
	LocationListAdapter mAdapter;

	String mCookie;
	ArrayList<ContentValues> mLocations;
	/**
	 * When true, the first successful return from the editor saves the list and closes this screen
	 * straight away.
	 */
	boolean mCloseOnReturn;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LocationConfigureActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		}));
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndClose();
			}
		}));
		
		mActionBar.hideMenu();
		
		if (savedInstanceState == null)
		{
			init(getIntent().getExtras());
			// With no locations yet, the editor for a new one opens at once. Posting the request
			// delays it until after onCreate returns. If the user cancels while the list is still
			// empty, the adapter finishes this screen.
			if (mLocations.size() == 0)
			{
				mListView.post(new Runnable()
				{
					@Override
					public void run()
					{
						mCloseOnReturn = true;
						mAdapter.addNewLocation();
					}
				});
			}
		}
	}
	
	/**
	 * Must run before the adapter is used, because the adapter reads mLocations. onCreate calls it
	 * on a fresh start, and onRestoreInstanceState calls it on recreation.
	 */
	private void init(Bundle bundle)
	{
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		
		// The caller must supply "list", since onCreate and the adapter call size() on it.
		mLocations = bundle.getParcelableArrayList("list");
		
		if (bundle.containsKey("closeOnReturn"))
			mCloseOnReturn = bundle.getBoolean("closeOnReturn");
		
		mAdapter = new LocationListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Returns the current list, including edits and deletions, with RESULT_OK, plus the cookie if
	 * one was given.
	 */
	protected void saveAndClose()
	{
		Intent data = new Intent();
		Bundle extras = new Bundle();
		extras.putParcelableArrayList("list", mLocations);
		
		if (mCookie != null)
			extras.putString("cookie", mCookie);
		
		data.putExtras(extras);
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// On recreation onCreate skips init, so the list and adapter are rebuilt here from the
		// saved bundle.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		
		outState.putParcelableArrayList("list", mLocations);
		outState.putBoolean("closeOnReturn", mCloseOnReturn);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The adapter updates mLocations first, so saveAndClose below returns the new or edited
		// entry.
		mAdapter.onActivityResult(requestCode, resultCode, data);
		
		// Only successful returns close the screen; a cancel leaves it open unless the list is
		// empty.
		if (resultCode == RESULT_OK && mCloseOnReturn)
			saveAndClose();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds text with one line per name: first, then each non-empty "title" stored under the
	 * locations URI. Returns null if nothing was added. For example, first "Home" with titles
	 * "Home" and "Office" gives "Home\nOffice".
	 */
	public static CharSequence formatLocations(CharSequence first, ParcelableEntity entity)
	{
		ArrayList<ContentValues> values = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		if(!TextUtils.isEmpty(first))
			sb.append(first);
		
		if (values.size() != 0)
			for(ContentValues vals : values)
			{
				String name = vals.getAsString("title");
				
				if(!TextUtils.isEmpty(name))
				{
					// Only titles equal to first are skipped; repeated titles among the sub-values
					// are all kept.
					if (!TextUtils.isEmpty(first) && first.equals(name))
						continue;
					
					if(sb.length() != 0)
						sb.append("\n");
					
					sb.append(name);
				}
			}
		
		return sb.length() == 0 ? null : sb;
		
	}
}

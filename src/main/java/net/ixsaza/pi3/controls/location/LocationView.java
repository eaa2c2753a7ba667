/*
 * Shows one location's "title" as a removable list row. When its delete button is tapped, it
 * passes the values it currently shows to a listener.
 */
package net.ixsaza.pi3.controls.location;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableListItem;

public class LocationView extends RemovableListItem
{
	ContentValues mValues;
	
	public LocationView(Context parent, OnDeleteListener listener)
	{
		super(parent);
		
		mDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mValues is read at click time, so a recycled row reports whatever setLocation
				// bound last.
				listener.onDelete(mValues);
			}
		});
	}

	public void setLocation(ContentValues values)
	{
		mValues = values;
		String name = values.getAsString("title");
		mLabel.setText(name);
	}
	
	public interface OnDeleteListener
	{
		void onDelete(ContentValues condition);
	}
}

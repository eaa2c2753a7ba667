/*
 * Adapts the parent activity's mLocations to a list, with one extra last row that adds a new
 * location. Tapping a location row opens LocationEditorActivity with that row's values and its
 * position as the "cookie". Tapping the last row opens the editor with an empty entity and no
 * cookie. The editor's result, forwarded by the activity, is merged into the row named by the
 * cookie, or appended when no cookie is returned.
 */
package net.ixsaza.pi3.controls.location;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.LocationEditorActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LocationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, LocationView.OnDeleteListener
{
	private static final int TYPE_LOCATION = 0;
	private static final int TYPE_NEW = 1;
	
	private static final int _TYPE_COUNT = 2;
	
	LocationConfigureActivity mParent;
	
	public LocationListAdapter(LocationConfigureActivity activity)
	{
		mParent = activity;
	}
	
	@Override
	public int getCount()
	{
		// The extra row holds the add button, so an empty list still shows one row.
		return mParent.mLocations.size() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// With 2 locations, positions 0 and 1 are TYPE_LOCATION and position 2 is TYPE_NEW.
		return position < mParent.mLocations.size() ? TYPE_LOCATION : TYPE_NEW;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return _TYPE_COUNT;
	}
	
	@Override
	public Object getItem(int position)
	{
		return position < mParent.mLocations.size() ? mParent.mLocations.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object item = getItem(position);
		
		// New views are built only when none is recycled. Reporting two view types keeps a
		// recycled view matched to its row kind.
		if (convertView == null)
			if (item == null)
			{
				int padding = Utils.scale(mParent, 4.0f);
				ImageView image = new ImageView(mParent);
				image.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
				image.setPadding(0, padding, 0, padding);
				convertView = image;
			}
			else if(item instanceof ContentValues)
				convertView = new LocationView(mParent, this);
		
		if (item != null && item instanceof ContentValues)
		{
			ContentValues condition = (ContentValues)item;

			((LocationView)convertView).setLocation(condition);
		}

		return convertView;
	}

	@Override
	public void onDelete(ContentValues location)
	{
		// ContentValues compares by contents, so this removes the first entry equal to the tapped
		// one.
		mParent.mLocations.remove(location);
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = getItem(position);
		
		if (item == null)
			addNewLocation();
		else
		{
			ContentValues condition = (ContentValues)item;
			Intent intent = new Intent(mParent, LocationEditorActivity.class);
			
			intent.putExtra("model", new ParcelableEntity(condition));
			// The position, sent as a string, lets the result find this row when the editor
			// returns the cookie.
			intent.putExtra("cookie", Integer.toString(position));
			
			// Edit and add share request code 133; onActivityResult tells them apart by whether a
			// cookie came back.
			mParent.startActivityForResult(intent, 133);
		}
	}
	
	public void addNewLocation()
	{
		Intent intent = new Intent(mParent, LocationEditorActivity.class);
		intent.putExtra("model", new ParcelableEntity());
		mParent.startActivityForResult(intent, 133);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			// A cancel while no locations exist closes the parent with RESULT_CANCELED, ending the
			// add-first flow.
			if (requestCode == 133 && mParent.mLocations.size() == 0)
			{
				// User canceled and they don't have any defined, so quit
				mParent.setResult(Activity.RESULT_CANCELED);
				mParent.finish();
			}
		}
		else if (requestCode == 133)
		{
			ParcelableEntity pce = data.getParcelableExtra("model");
			
			if (data.hasExtra("cookie"))
			{
				String cookie = data.getStringExtra("cookie");
				// Integer.parseInt throws if the cookie is not a number.
				int index = Integer.parseInt(cookie);
				
				// Indexes outside the list, such as a row deleted meanwhile, are ignored.
				if (index >= 0 && index < mParent.mLocations.size())
				{
					ContentValues cv = mParent.mLocations.get(index);
					// putAll overwrites the keys the editor returned and keeps the others. The
					// list holds this same object, so no set is needed.
					cv.putAll(pce.getEntityValues());
					
					notifyDataSetChanged();
				}
			}
			else 
			{
				// New locations go at the end, just above the add row.
				mParent.mLocations.add(pce.getEntityValues());
				notifyDataSetChanged();
			}
		}
	}
}

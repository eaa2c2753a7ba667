/*
 * Lists the tag filters saved in TagFilterPrefs and lets the user inspect or delete them; the
 * action bar menu is hidden and there is no create or edit path. Tapping a row builds a text
 * summary of the filter's tags, looking each tag ID up through PIContractUtils.getTag and joining
 * the titles according to the filter's mode. The summary is shown in a dialog that offers
 * deletion. Deleting from the dialog or from the row menu removes the filter by title and then
 * reloads TagFilterListAdapter from the prefs. Setup runs once per instance through
 * restoreFromBundle, which does not read its bundle argument.
 */
package net.ixsaza.pi3.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.TagFilter;
import net.ixsaza.pi3.prefs.TagFilterPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

//================================================================
// Tag filter manager - lets you view and delete the saved tag filters.

public class TagFilterManagerActivity extends ActionBarListActivity 
{
	// ======================================================
	// Constants.

	public static final String[] PROJECTION_SG = new String[] 
	{
		"_id",
		"title"
	};

	// =-=-=-=-=-=-=-=-=-=-=-=-=[ Data ]=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=

	TagFilterListAdapter mAdapter;
	/**
	 * Tinted once in onCreate and shared as the menu button image by every TagFilterView row.
	 */
	Drawable			mMenuDrawable;
	
	//=============================================================
    // Get the menu listener.
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
    	// No commands are handled because restoreFromBundle hides the menu.
    	return new PopupEngine.BasicMenuListener()
    	{
    		public void itemSelected(int commandId)
    		{
    		}
    	};
    }
	
	// ======================================================
	// Create the activity.

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mMenuDrawable = this.getResources().getDrawable(R.drawable.btn_menu_item);
	    mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
        
        // Runs only on a fresh launch; after recreation onRestoreInstanceState performs the setup,
        // so it happens once per instance.
        if (savedInstanceState == null)
            restoreFromBundle( getIntent().getExtras());
	}

	// ======================================================
	// Restore instance state from a bundle

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}

	// ======================================================
	// Save instance state to the given bundle.

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// No activity state is saved. The filter list is re-read from TagFilterPrefs when the
		// adapter is rebuilt.
		super.onSaveInstanceState(outState);
	}

	// ======================================================
	// Restore this activity from a bundle.

	@SuppressWarnings("unused")
	private void restoreFromBundle(Bundle map) 
	{

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() 
		{
			public void onClick(View v) { finish();	}
		});

		// Add the title button; there is no menu here.

	    mActionBar.addTitleButton(R.string.title_saved_filter_manager);
		// Hidden because this manager offers only viewing and deletion.
		mActionBar.hideMenu();

		// Set the margins for the list.

		int padding = mActionBar.enableLandscapePadding(true) * 3;
		// Left and right only; a value of 4 from enableLandscapePadding gives 12 on each side.
		mContainer.setPadding(padding, 0, padding, 0);

		// Load up with tag filters.

		mAdapter = new TagFilterListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
			{
				// Final so the dialog's delete listener can capture it.
				final TagFilter filter = (TagFilter) mAdapter.getItem(position);
				
				// Get a StringBuffer describing what tags are involved and what mode is being used.
				
				StringBuffer builder = new StringBuffer();

	            Long tagID;
	            String tagTitle = null;
				
				// A null or empty tag list gives only the include-all label.
				if (filter.mTags == null || filter.mTags.size() == 0)
	            {
	                builder.append(getString(R.string.label_filter_include_all));
	            }
	            else
	            {
	                builder.append(getString(R.string.label_filter_include));
	                builder.append(": ");
	                
	                boolean first = true;
	                
	                for (Iterator<Long> it = filter.mTags.iterator() ; it.hasNext() ; )
                    {
	                    // Reset on every pass so a title from the previous tag cannot carry over.
	                    tagTitle = null;
	                    
	                    tagID = it.next();
	                    
                      // ID 0 gets the no-tags label. The provider lookup below still runs and
                      // replaces that label if it returns a titled tag.
                      if (tagID.longValue() == 0)
                          tagTitle = getString(R.string.label_no_tags);
                    
	                    
                      ParcelableEntity tag = PIContractUtils.getTag(TagFilterManagerActivity.this, 
                              new String[] { "_id", "tag_title" }, tagID.longValue());
                      
                      // A tag that is neither ID 0 nor found with a title leaves tagTitle null and
                      // is skipped, and skipping it does not clear first.
                      if (tag != null && tag.getEntityValues().containsKey("tag_title"))
                          tagTitle = tag.getEntityValues().getAsString("tag_title");
                      
	                    if (tagTitle != null)
	                    {
	                        // Separators go only before the second and later titles; for mode 2
	                        // the mode label is written once, before the first title.
	                        if (first == false)
	                        {
	                            // Modes 0 and 1 join the tags with their label, others with a comma.
	                            if (filter.mMode == 1 || filter.mMode == 0)
	                            {
	                                builder.append(" ");
                                    // With tags titled Home and Work: modes 0 and 1 give "<include
                                    // label>: Home <mode label> Work", mode 2 gives "<include
                                    // label>: <mode label> Home, Work", and any other mode gives
                                    // "<include label>: Home, Work". The label array is only
                                    // indexed with 0, 1 or 2 here.
                                    builder.append(getString(MainActivity.TAG_FILTER_MODE_LABELS[filter.mMode]));
	                                builder.append(" ");
	                            }
	                            else
                                    builder.append(", ");
            
	                        }
	                        else if (filter.mMode == 2)
	                        {
                                builder.append(getString(MainActivity.TAG_FILTER_MODE_LABELS[filter.mMode]));
	                            builder.append(" ");
	                        }
	                        
	                        first = false;
	                        
	                        builder.append(tagTitle);
	                    }
                    }
                }
				
			      AlertDialog.Builder dialog = new AlertDialog.Builder(TagFilterManagerActivity.this);
                  dialog.setTitle(filter.mTitle);
                  // StringBuffer is a CharSequence, so the summary is passed straight in.
                  dialog.setMessage(builder);
                  
                  dialog.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() 
                  {
                      public void onClick(DialogInterface dialog, int which) 
                      {
                          // Removes the filter under its title, then reloads the list from the
                          // prefs so the row disappears.
                          TagFilterPrefs.getInstance(TagFilterManagerActivity.this).deleteAccount(filter.mTitle);
                          mAdapter.updateList();
                      }
                  });
                  // OK only closes the dialog.
                  dialog.setPositiveButton(R.string.button_ok, null);
                  dialog.show();
			}
		});
	}

	//=============================================================
	// Handle the result from the editing activity.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Reloads on any successful result.
		if (resultCode == RESULT_OK)
			mAdapter.updateList();

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//=======================================================
	// Handle each tag filter in the list.

	private class TagFilterView extends IconMenuListItem 
	{
		/**
		 * The filter bound by setTagFilter; the row's delete command reads it at click time.
		 */
		TagFilter mTagFilter;

		public TagFilterView(Context context) 
		{
			super(context, TagFilterManagerActivity.this.mMenuDrawable, TagFilterManagerActivity.this.mContentView);
			
			// Every row shows the same icon, so it is set once per view.
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_tag));
			
			// Non-focusable so the ListView row still receives item clicks.
			mMenu.setFocusable(false);
		}
		
        @Override
		public int[] getMenuLabels() {
            // A single entry, aligned with command 7005 in getMenuCommands.
            return new int[] { R.string.menu_delete };
		}
        
        @Override
        public int[] getMenuCommands() {
            // Delete.
            return new int[] { 7005 };
        }

        @Override
        public PopupEngine.MenuListener getMenuListener() {
            return new PopupEngine.BasicMenuListener() 
            {
                public void itemSelected(int commandId) 
                {
                    switch (commandId) 
                    {
                    case 7005:
                        // The same deletion as the dialog's button: remove by title, then reload.
                        TagFilterPrefs.getInstance(TagFilterManagerActivity.this).deleteAccount(mTagFilter.mTitle);
                        mAdapter.updateList();
                        break;
                    }
                }
            };
        }

        public void setTagFilter(TagFilter filter) 
		{

			// Text and spans are cleared because getView recycles rows.
			mBuilder.clear();
			mBuilder.clearSpans();
			mBuilder.append(filter.mTitle);
			mName.setText(mBuilder);

			mTagFilter = filter;
		}
	}

	// ======================================================
	// Handle each tag filter in the list.

	private class TagFilterListAdapter extends BaseAdapter 
	{
		ArrayList<TagFilter> mTagFilters;

		// ------------------------------------
		// Initialize by reading tag filters.

		public TagFilterListAdapter() 
		{
			updateList();
		}

		// -------------------------------------------------
		// Update the list of tag filters.

		public void updateList() 
		{
            TagFilterPrefs prefs = TagFilterPrefs.getInstance(TagFilterManagerActivity.this);
			// Replaces the list with whatever TagFilterPrefs currently returns; no provider query
			// is involved.
			mTagFilters = prefs.getFilters();

			this.notifyDataSetChanged();
		}

		// -------------------------------------------------
		// Get tag filter count.

		public int getCount() 
		{
			return mTagFilters.size();
		}

		// -------------------------------------------------
		// Get tag filter at given index.

		public Object getItem(int position) 
		{
			return mTagFilters.get(position);
		}

		// -------------------------------------------------
		// Return the ID.

		public long getItemId(int position) 
		{
			// The position serves as the ID, so IDs shift when filters are deleted.
			return position;
		}

		// -------------------------------------------------
		// Return the actual view.

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TagFilterView result;

			// Reuses a recycled row when given. Only TagFilterView rows come from this adapter, so
			// the cast holds.
			if (convertView == null)
				result = new TagFilterView(TagFilterManagerActivity.this);
			else
				result = (TagFilterView) convertView;

			// Rebinding overwrites the title and mTagFilter on the reused row.
			result.setTagFilter((TagFilter) getItem(position));

			return result;
		}
	}
}

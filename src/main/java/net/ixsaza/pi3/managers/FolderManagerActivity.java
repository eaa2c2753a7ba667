/*
 * Lists the folders stored by the PIContract folder provider, sorted case-insensitively by title,
 * and lets the user open, edit, delete or create them. onCreate tints the shared row menu
 * drawable. On a fresh launch, restoreFromBundle then builds the action bar, the adapter and the
 * click handler from the intent extras; after recreation it does so from the saved bundle.
 * FolderListAdapter holds the loaded rows and rebuilds them through updateList whenever an editor
 * returns RESULT_OK or a delete finishes. Each row is a recycled FolderView that picks an icon
 * from the folder's account_type and shows its title.
 */
package net.ixsaza.pi3.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

//======================================================================
// Folder manager - lets you view and manage folder accounts.
//======================================================================

public class FolderManagerActivity extends ActionBarListActivity
{
	/**
	 * restoreFromBundle adds the title button only when mMode equals this. Bundle.getInt returns 0
	 * for a missing "mode" key, so extras without that key also land in this mode.
	 */
	public static final int		MODE_MANAGE				= 0;
	
	//-=-=-=-=-=-=-=-=-=-=-=-=[ Constants ]=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
	
	public static final String PROJECTION_FOLDER[] = new String[] 
	{
		"_id",
		"folder_title",
		"account_type",
	};

	//-=-=-=-=-=-=-=-=-=-=-=-=[ Data ]=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
	
	int					mMode;
	/**
	 * Created in restoreFromBundle and used by the item click listener, the row menus and
	 * onActivityResult.
	 */
	FolderListAdapter	mAdapter;
	/**
	 * Tinted once in onCreate and shared by every FolderView as its menu button image.
	 */
	Drawable			mMenuDrawable;

	//=============================================================
	// Create the activity.
 	
 	@Override
	public void onCreate(Bundle savedInstanceState) 
 	{
		super.onCreate(savedInstanceState);
		
		// Must be ready before any FolderView is constructed, because each row constructor reads
		// mMenuDrawable.
		mMenuDrawable = this.getResources().getDrawable(R.drawable.btn_menu_item);
	    mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);

	    // Setup runs here only on a fresh launch. When a saved bundle exists,
	    // onRestoreInstanceState runs it instead, so it happens once per instance.
	    if (savedInstanceState == null) 
            restoreFromBundle(getIntent().getExtras());
	}

	//=============================================================
	// Restore instance state from a bundle

 	@Override
 	protected void onRestoreInstanceState(Bundle savedInstanceState) 
 	{
 		super.onRestoreInstanceState(savedInstanceState);
 		// The platform calls this only when a saved bundle exists, which is the case onCreate
 		// skipped. The bundle carries the "mode" written by onSaveInstanceState.
 		restoreFromBundle(savedInstanceState);
 	}

	//=============================================================
	// Save instance state to the given bundle.

 	@Override
 	protected void onSaveInstanceState(Bundle outState) 
 	{
		// Only the mode is persisted. The folders are re-queried when restoreFromBundle builds a
		// new adapter.
		outState.putInt("mode", mMode);
 		super.onSaveInstanceState(outState);
 	}

	//=============================================================
	// Restore this activity from a bundle.

	@SuppressWarnings("unused")
	private void restoreFromBundle(Bundle map)
	{
		mMode = map.getInt("mode");
		   
 	    mActionBar.setCompactMode(true);
	    mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() 
		{
			public void onClick(View v) { finish(); } 
		});

		// If we're lounging around managing folders on our own, add nice 
		// title button.
		
		if (mMode == MODE_MANAGE)
		    mActionBar.addTitleButton(R.string.title_folder_manager);

    	// Labels and command IDs are parallel arrays: the single new-folder entry sends 6000,
    	// which prepareMenuListener handles.
    	mActionBar.setMenu( new int[] { R.string.menu_new_folder }, 
    			new int[] { 6000 });

		// Set the margins for the list.
	    
	    int padding = mActionBar.enableLandscapePadding(true) * 3;
	    // Horizontal padding only; a return of 4 from enableLandscapePadding gives 12 on each
	    // side.
	    mContainer.setPadding(padding, 0, padding, 0);

		// Load up with folders.
	    
	    mAdapter = new FolderListAdapter();
	    // The adapter constructor has already queried the provider, so rows appear as soon as it
	    // is attached.
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				ParcelableEntity folder = 
						(ParcelableEntity) mAdapter.getItem(position);
				ActionFolder.edit(FolderManagerActivity.this, 
						folder.getEntityValues());
			}
	    });
	}

	//=============================================================
	// Handle the result from the editing activity.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any RESULT_OK reloads the list without checking requestCode, so the new-folder editor
		// (request 108) refreshes it. Cancelled results leave the list as is.
		if (resultCode == RESULT_OK)
			mAdapter.updateList();

		super.onActivityResult(requestCode, resultCode, data);
	}

	//=============================================================
	// Prepare for menu listening

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			public void itemSelected(int commandId)
			{
			    // New folder.
			    if (commandId == 6000)
			    {
			        Intent intent = new Intent(FolderManagerActivity.this, FolderEditorActivity.class);
			        startActivityForResult(intent, 108);
			    }
			}
		};
	}

	//=======================================================
	// Handle each folder in the list.
	
	private class FolderView extends IconMenuListItem
	{
		/**
		 * The folder currently bound by setFolder. The row menu reads it at click time, so a
		 * recycled row acts on its newly bound folder.
		 */
		ParcelableEntity 	mFolder;
		Drawable			mDrawablePio;
		Drawable			mDrawableTdld;
		Drawable			mDrawableGTask;
		
		public FolderView(Context context) 
		{
			super(context, FolderManagerActivity.this.mMenuDrawable, FolderManagerActivity.this.mContentView);
			
			// All three account icons are built once per row view at one common size; setFolder
			// then only swaps which one is shown.
			int iconSize = Utils.scale(context, 32.0F);
			mDrawablePio = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_pi_online), iconSize);
			mDrawableTdld = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_toodledo), iconSize);
			mDrawableGTask = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_gtask), iconSize);
			
            // A focusable child inside a ListView row takes the item click away from the row, so
            // the menu is made non-focusable to keep the OnItemClickListener working.
            mMenu.setFocusable(false);
		}

        @Override
		public int[] getMenuLabels() {
            // Index-aligned with getMenuCommands: Edit pairs with 7004, Delete with 7005.
            return new int[] { 
                    R.string.menu_edit, 
                    R.string.menu_delete };
		}
        
        @Override
        public int[] getMenuCommands() {
            // Edit, delete.
            return new int[] { 
                    7004, 
                    7005 };
        }

        @Override
        public PopupEngine.MenuListener getMenuListener() {
            return new PopupEngine.BasicMenuListener() 
            {
                public void itemSelected(int commandId) 
                {
                    switch (commandId) 
                    {
                        case 7004:
                            ActionFolder.edit(FolderManagerActivity.this, mFolder.getEntityValues());
                            break;
                        case 7005:
                            // The runnable handed to ActionFolder.delete reloads the adapter from
                            // the provider.
                            ActionFolder.delete(FolderManagerActivity.this.mContentView, mFolder.getEntityValues(),
                                    new Runnable() {
                                        public void run() {
                                            mAdapter.updateList();
                                        }
                                    });
                            break;
                    }
                }
            };
        }
        
        public void setFolder(ParcelableEntity folder)
        {
        	ContentValues values = folder.getEntityValues();
        	int accountType = values.getAsInteger("account_type");
        	
        	// Example: account_type 7 shares the case 2 branch and shows mDrawableTdld, while a
        	// type such as 4 reaches default.
        	switch (accountType)
        	{
	        	case 1:
	        		mIcon.setImageDrawable(mDrawablePio);
	        		break;
	        	case 2:
	        	case 7:
	        		mIcon.setImageDrawable(mDrawableTdld);
	        		break;
	        	case 3:
	        		mIcon.setImageDrawable(mDrawableGTask);
	        		break;
	        	default:
	        		// Cleared explicitly because getView reuses row views; otherwise a recycled
	        		// row would keep the previous folder's icon.
	        		mIcon.setImageDrawable(null);
	        		break;
        	}
        	
        	// Cleared first for the same recycling reason, so the title does not append to the old
        	// text.
        	mBuilder.clear();
        	mBuilder.append(values.getAsString("folder_title"));
        	mName.setText(mBuilder);
            
            mFolder = folder;
        }
	}
	
	//======================================================
	// Handle each folder in the list.
	
	private class FolderListAdapter extends BaseAdapter
	{
		ArrayList<ParcelableEntity> mFolders;

		//-------------------------------------------------
		// Initialize by reading folders.
		
		public FolderListAdapter()
		{
			updateList();
		}
		
		//-------------------------------------------------
		// Update the list of folders.
		
		public void updateList()
		{
	        // Builds a fresh list and swaps it in only at the end, so getCount and getItem never
	        // see a half-filled list.
	        ContentResolver contentResolver = FolderManagerActivity.this.getContentResolver();

	        ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();

	        // COLLATE NOCASE orders titles case-insensitively, so "apple" sorts before "Banana".
	        Cursor cur = contentResolver.query(PIContract.PIFolders.CONTENT_URI, PROJECTION_FOLDER, 
	        		null, null, "folder_title COLLATE NOCASE");
	        
			// A null cursor leaves the list empty rather than null, so getCount returns 0.
			if (cur != null)
			{
				ParcelableEntityIterator iter = PIContract.PIFolderEntity.newEntityIterator(cur);
			    while (iter.hasNext())
			    	folders.add(iter.next());
				iter.close();
			}
	        
	        mFolders = folders;
	        this.notifyDataSetChanged();
		}
		
		//-------------------------------------------------
		// Get folder count.
		
		public int getCount() 
		{
			return mFolders.size();
		}

		//-------------------------------------------------
		// Get folder at given index.
		
		public Object getItem(int position) 
		{
			return mFolders.get(position);
		}

		//-------------------------------------------------
		// Return the ID.
		
		public long getItemId(int position) 
		{
			// Positions double as IDs, so an ID is not stable across reloads; the click listener
			// here uses the position.
			return position;
		}

		//-------------------------------------------------
		// Return the actual view.
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			FolderView result;

			// Reuses the recycled row when the ListView offers one. The cast holds because this
			// adapter only creates FolderView rows.
			if (convertView == null)
				result = new FolderView(FolderManagerActivity.this);
			else
				result = (FolderView) convertView;
			
			// Binding overwrites the icon, the title and mFolder, which recycling requires.
			result.setFolder((ParcelableEntity)getItem(position));
			
			return result;
		}
	}
}

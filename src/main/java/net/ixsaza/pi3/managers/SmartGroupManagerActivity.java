/*
 * Shows the smart groups stored by the PIContract provider, sorted case-insensitively by title,
 * and lets the user edit, delete or create them. onCreate tints the shared row menu drawable and,
 * on a fresh launch, restoreFromBundle builds the action bar, adapter and click handler from the
 * intent extras. After recreation, onRestoreInstanceState runs the same setup from the saved
 * bundle. SmartGroupListAdapter holds the loaded rows and reloads them when an editor returns
 * RESULT_OK or a delete completes. Creating a new group first goes through the demo-warning check
 * in Prefs.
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
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

//================================================================
// Smart group manager - lets you manage the smart groups.

public class SmartGroupManagerActivity extends ActionBarListActivity 
{
	/**
	 * restoreFromBundle adds the title button only in this mode. A missing "mode" key reads as 0,
	 * which matches it.
	 */
	public static final int	MODE_MANAGE	= 0;

	// ======================================================
	// Constants.

	public static final String[] PROJECTION_SG = new String[] 
	{
		"_id",
		"title"
	};

	// =-=-=-=-=-=-=-=-=-=-=-=-=[ Data ]=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=

	int					mMode;
	/**
	 * Built in restoreFromBundle and used by the click listener, the row menus and
	 * onActivityResult.
	 */
	SmartGroupListAdapter mAdapter;
	/**
	 * Tinted once in onCreate and shared by every SmartGroupView row.
	 */
	Drawable			mMenuDrawable;
	
	//=============================================================
    // Get the menu listener.
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
    	return new PopupEngine.BasicMenuListener()
    	{
    		public void itemSelected(int commandId)
    		{
    		    // New smart group.
    		    if (commandId == 6008)
    		    {
    		        // See if they're allowed to use the SG manager, otherwise
    		        // they get a warning.
    		        
    		        Prefs prefs = Prefs.getInstance(SmartGroupManagerActivity.this);
    		        // When checkShowDemoWarning returns false the handler returns without opening
    		        // the editor; true falls through to the launch.
    		        if (prefs.checkShowDemoWarning(SmartGroupManagerActivity.this, R.string.label_sg_demo) == false)
    		            return;
    		        
    		        Intent intent = new Intent(SmartGroupManagerActivity.this, SmartGroupEditorActivity.class);
    		        // Request code 117; onActivityResult reloads on RESULT_OK without checking it.
    		        startActivityForResult(intent, 117);
    		    }
    		}
    	};
    }
	
	// ======================================================
	// Create the activity.

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must run before any SmartGroupView is built, since each row constructor reads
		// mMenuDrawable.
		mMenuDrawable = this.getResources().getDrawable(R.drawable.btn_menu_item);
	    mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
        
        // Runs only on a fresh launch; with a saved bundle, onRestoreInstanceState performs the
        // setup instead, so it happens once per instance.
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
		// Only the mode survives recreation. Smart groups are re-queried when the adapter is
		// rebuilt.
		outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}

	// ======================================================
	// Restore this activity from a bundle.

	@SuppressWarnings("unused")
	private void restoreFromBundle(Bundle map) 
	{
		// A missing key yields 0, which is MODE_MANAGE.
		mMode = map.getInt("mode");

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() 
		{
			public void onClick(View v) { finish();	}
		});

		// If we're lounging around managing smart groups on our own, add nice
		// title button.

		if (mMode == MODE_MANAGE)
			mActionBar.addTitleButton(R.string.title_sg_manager);

		// Parallel arrays: the one menu entry sends command 6008 to prepareMenuListener.
		mActionBar.setMenu( new int[] { R.string.menu_new_sg },
				new int[] { 6008 });

		// Set the margins for the list.

		int padding = mActionBar.enableLandscapePadding(true) * 3;
		// Left and right only; for example, a return of 5 from enableLandscapePadding gives 15 on
		// each side.
		mContainer.setPadding(padding, 0, padding, 0);

		// Load up with smart groups.

		mAdapter = new SmartGroupListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// The position indexes the adapter's current list directly.
				ParcelableEntity sg = (ParcelableEntity) mAdapter.getItem(position);
				ActionSmartGroup.edit(SmartGroupManagerActivity.this, sg.getEntityValues()); 
			}
		});
	}

	//=============================================================
	// Handle the result from the editing activity.

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Reloads on any successful result, whichever request started the editor.
		if (resultCode == RESULT_OK)
			mAdapter.updateList();

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//=======================================================
	// Handle each smart group in the list.

	private class SmartGroupView extends IconMenuListItem 
	{
		/**
		 * The smart group bound by setSmartGroup. The row menu reads it at click time, so a
		 * recycled row acts on its current group.
		 */
		ParcelableEntity mSmartGroup;

		public SmartGroupView(Context context) 
		{
			super(context, SmartGroupManagerActivity.this.mMenuDrawable, SmartGroupManagerActivity.this.mContentView);
			
			// Every row shows the same icon, so it is set once here and setSmartGroup never
			// changes it.
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_sg));
			
			// Keeps the row clickable, since a focusable child in a ListView row would take the
			// item click.
			mMenu.setFocusable(false);
		}
		
        @Override
		public int[] getMenuLabels() {
            // Index-aligned with getMenuCommands: Edit is 7004, Delete is 7005.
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
                            ActionSmartGroup.edit(SmartGroupManagerActivity.this, mSmartGroup.getEntityValues());
                            break;
                        case 7005:
                            // The runnable reloads the list from the provider once
                            // ActionSmartGroup.delete invokes it.
                            ActionSmartGroup.delete(SmartGroupManagerActivity.this.mContentView, mSmartGroup.getEntityValues(),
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

        public void setSmartGroup(ParcelableEntity item) 
		{

		    ContentValues values = item.getEntityValues();
		    
			// Clearing text and spans first stops a recycled row from keeping the previous group's
			// title or styling.
			mBuilder.clear();
			mBuilder.clearSpans();
			mBuilder.append(values.getAsString("title"));
			mName.setText(mBuilder);

			mSmartGroup = item;
		}
	}

	// ======================================================
	// Handle each smart group in the list.

	private class SmartGroupListAdapter extends BaseAdapter 
	{
		ArrayList<ParcelableEntity> mSmartGroups;

		// ------------------------------------
		// Initialize by reading smart groups.

		public SmartGroupListAdapter() 
		{
			updateList();
		}

		// -------------------------------------------------
		// Update the list of smart groups.

		public void updateList() 
		{
			// Fills a new list and swaps it in only at the end.
			ContentResolver contentResolver = 
					SmartGroupManagerActivity.this.getContentResolver();

			ArrayList<ParcelableEntity> groups = new ArrayList<ParcelableEntity>();

			Cursor cur = contentResolver.query(PIContract.PISmartGroups.CONTENT_URI,
					PROJECTION_SG, null, null, "title COLLATE NOCASE");

			// A null cursor leaves an empty list, so getCount returns 0.
			if (cur != null)
			{
				ParcelableEntityIterator iter = PIContract.PISmartGroupEntity.newEntityIterator(cur);
				while (iter.hasNext())
					groups.add(iter.next());
				iter.close();
			}

			mSmartGroups = groups;

			// Makes the ListView rebuild its rows from mSmartGroups.
			this.notifyDataSetChanged();
		}

		// -------------------------------------------------
		// Get smart group count.

		public int getCount() 
		{
			return mSmartGroups.size();
		}

		// -------------------------------------------------
		// Get smart group at given index.

		public Object getItem(int position) 
		{
			return mSmartGroups.get(position);
		}

		// -------------------------------------------------
		// Return the ID.

		public long getItemId(int position) 
		{
			// The position serves as the ID, so IDs shift when the list reloads.
			return position;
		}

		// -------------------------------------------------
		// Return the actual view.

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SmartGroupView result;

			// Reuses a recycled row when offered. Only SmartGroupView rows come from this adapter,
			// so the cast holds.
			if (convertView == null)
				result = new SmartGroupView(SmartGroupManagerActivity.this);
			else
				result = (SmartGroupView) convertView;

			// Rebinding replaces the title and mSmartGroup on the reused row.
			result.setSmartGroup((ParcelableEntity) getItem(position));

			return result;
		}
	}
}

/*
 * Lists the contexts stored in the PI content provider, sorted by title ignoring case, with an
 * icon chosen from each context's account type and the context's emoji shown before its title.
 * Tapping a row or choosing edit from its menu hands the row's values to ActionContext.edit;
 * delete goes through ActionContext.delete with a callback that reloads the list. The action-bar
 * command 6000 opens ContextEditorActivity with request 108, and any successful activity result
 * reloads the list. The mode and all action-bar and list setup are applied in restoreFromBundle,
 * reached from onCreate on a fresh start or from onRestoreInstanceState after recreation.
 */
package net.ixsaza.pi3.managers;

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
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ContextManagerActivity extends ActionBarListActivity
{
	/**
	 * The only mode the code checks; the title button is added only in this mode.
	 */
	public static final int MODE_MANAGE = 0;
	/**
	 * Columns requested from the provider; setContext reads account_type, context_icon and
	 * context_title from the resulting entity values.
	 */
	public static final String[] PROJECTION_FOLDER = new String[] { "_id", "context_title", 
		"account_type", "context_icon" };

	ContextListAdapter mAdapter;
	Drawable mMenuDrawable;
	/**
	 * Persisted under "mode" in onSaveInstanceState and read back in restoreFromBundle.
	 */
	int mMode;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{ 
			@Override
			public void itemSelected(int command)
			{
				// new context
				if(command == 6000)
				{
					Intent intent = new Intent(ContextManagerActivity.this, ContextEditorActivity.class);
					startActivityForResult(intent, 108);
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);

		// On a fresh start the mode comes from the launching intent's extras, which must be
		// present because getInt is called on the bundle directly; after recreation
		// onRestoreInstanceState does the setup instead, so it runs once per creation.
		if(savedInstanceState == null)
			restoreFromBundle(getIntent().getExtras());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		restoreFromBundle(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}

	private void restoreFromBundle(Bundle state)
	{
		mMode = state.getInt("mode");
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		if(mMode == MODE_MANAGE)
			mActionBar.addTitleButton(R.string.title_context_manager);

		mActionBar.setMenu(new int[] { R.string.menu_new_context },
				new int[] { 6000 });
		
		// Horizontal padding is three times the value returned when landscape padding is enabled.
		int padding = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(padding, 0, padding, 0);

		mAdapter = new ContextListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A row tap does the same as the row menu's edit command.
				ParcelableEntity val = (ParcelableEntity)mAdapter.getItem(position);
				ActionContext.edit(ContextManagerActivity.this, val.getEntityValues());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked, so any successful result, including from the editor
		// opened with 108, reloads the list.
		if (resultCode == RESULT_OK)
			mAdapter.updateList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class ContextListAdapter extends BaseAdapter
	{
		ArrayList<ParcelableEntity> mContexts;

		public ContextListAdapter()
		{
			updateList();
		}

		public void updateList()
		{
			ArrayList<ParcelableEntity> contexts = new ArrayList<ParcelableEntity>();
			// Rows come back sorted by title ignoring case; a null cursor leaves the new list
			// empty instead of failing.
			Cursor cur = getContentResolver().query(PIContract.PIContexts.CONTENT_URI, PROJECTION_FOLDER, null, 
					null, "context_title COLLATE NOCASE");
			if(cur != null)
			{
				ParcelableEntityIterator iterator = PIContract.PIContextEntity.newEntityIterator(cur);
				while(iterator.hasNext())
				{
					contexts.add(iterator.next());
				}
				iterator.close();
			}
			
			// The finished list replaces the old one in one assignment before the adapter is
			// notified.
			mContexts = contexts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mContexts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mContexts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions and change whenever the list reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views can be cast because this adapter creates only ContextView rows.
			ContextView view = convertView == null ? new ContextView(ContextManagerActivity.this) : (ContextView)convertView;
			ParcelableEntity val = (ParcelableEntity)getItem(position);
			view.setContext(val);
			return view;
		}
	}

	private class ContextView extends IconMenuListItem
	{
		ParcelableEntity mContext;
		Drawable mDrawablePio;
		Drawable mDrawableTdld;

		public ContextView(Context context)
		{
			super(context, mMenuDrawable, mContentView);

			// Both account icons are built once per row view at a scaled 32-unit size and reused
			// by every later setContext call.
			int size = Utils.scale(context, 32.0f);
			mDrawablePio = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_pi_online), size);
			mDrawableTdld = new PaddedDrawable(context.getResources().getDrawable(R.drawable.icon_toodledo), size);
			// A focusable menu button inside a list row would stop the ListView from delivering
			// row clicks, so it is made non-focusable.
			mMenu.setFocusable(false);
		}

		@Override
		public int[] getMenuLabels()
		{
			return new int[] { R.string.menu_edit, R.string.menu_delete };
		}

		@Override
		public int[] getMenuCommands()
		{
			// Commands match getMenuLabels by position: 7004 is edit and 7005 is delete.
			return new int[] { 7004, 7005 };
		}

		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{ 
				@Override
				public void itemSelected(int command)
				{
					switch(command)
					{
						// edit
						case 7004:
							ActionContext.edit(ContextManagerActivity.this, mContext.getEntityValues());
							break;
							
						// delete
						case 7005:
							// The list is reloaded only through the callback passed to
							// ActionContext.delete.
							ActionContext.delete(mContentView, mContext.getEntityValues(), new Runnable()
							{
								@Override
								public void run()
								{
									mAdapter.updateList();
								}
							});
							break;
					}
				}
			};
		}

		public void setContext(ParcelableEntity val)
		{
			ContentValues values = val.getEntityValues();
			// account type decides the icon
			switch(values.getAsInteger("account_type"))
			{
				// Types 2 and 7 share one icon, type 1 gets the other, and any other type clears
				// the icon so a recycled row does not keep the previous context's image.
				case 2:
				case 7:
					mIcon.setImageDrawable(mDrawableTdld);
					break;

				case 1:
					mIcon.setImageDrawable(mDrawablePio);
					break;

				default:
					mIcon.setImageDrawable(null);
					break;
			}

			// mBuilder is reused across binds, so both its text and its spans are cleared before
			// the new caption is built.
			mBuilder.clear();
			mBuilder.clearSpans();
			// The emoji text is placed directly before the title with no separator.
			mBuilder.append(UtilsText.emojiToString(values.getAsString("context_icon")));
			mBuilder.append(values.getAsString("context_title"));
			mName.setText(mBuilder);
			// Stored last; the edit and delete commands act on whichever context was bound most
			// recently.
			mContext = val;
		}
	}
}

/*
 * Lists the user's calendars, or in task and note modes the task or note calendars, and lets the
 * user toggle their visibility, pick a default, recolor, edit or delete them. The launching
 * intent's "mode" extra decides which provider is queried, which action bar menu is built and
 * which row menu each item offers. CalendarListAdapter loads rows into mCalendars and
 * mCalendarsHidden, and the menu handlers write to the provider or to Prefs before calling
 * updateList to reload. Each CalendarView binds one entity; its check box writes visibility back
 * to the store that mode and the "appUseACalVisibility" preference select.
 */
package net.ixsaza.pi3.managers;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.mainview.editors.CalendarEditorActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class CalendarManagerActivity extends ActionBarListActivity 
{
	/**
	 * Values of mMode, read from the "mode" extra; MODE_EVENT also selects the device calendar
	 * provider, and the other two select PIContract.PICalendars filtered by item_type.
	 */
	public static final int MODE_EVENT = 0;
	public static final int MODE_TASK = 1;
	public static final int MODE_NOTE = 2;
	
    /**
     * Columns for event mode; rows are read by column name through the entity iterator, so the
     * order only matters to the index comments.
     */
    public static final String[] PROJECTION_CALENDAR = {
        "_id",                   // 0
        "account_type",          // 1
        "_sync_id",              // 2
        "calendar_displayName",  // 3
        "ownerAccount",          // 4
        "calendar_color",        // 5
        "visible",               // 6
    };
	
    /**
     * Columns for task and note mode; the owner column is "owner_account" here and "ownerAccount"
     * above, which setCalendar chooses by mode.
     */
    public static final String[] PROJECTION_PI_CALENDAR = {
        "_id",	                 // 0
        "_sync_id",              // 1
        "calendar_displayName",  // 2
        "owner_account",         // 3
        "calendar_color",        // 4
        "visible",               // 5
    };
    
	int mMode;
	Prefs mPrefs;
	/**
	 * Tinted once in onCreate and handed to every CalendarView as its row menu button.
	 */
	Drawable mMenuDrawable;
	CalendarListAdapter mAdapter;
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		mPrefs = Prefs.getInstance(this);
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
		
		// On a fresh start the mode comes from the intent extras; after recreation
		// onRestoreInstanceState supplies the saved bundle instead.
		if (icicle == null)
		{
			Intent i = getIntent();
			restoreFromBundle(i.getExtras());
		}
	}
	
	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
		restoreFromBundle(icicle);
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}
	
	private void restoreFromBundle(Bundle icicle)
	{
		// A missing "mode" key yields 0, so the screen falls back to MODE_EVENT.
		mMode = icicle.getInt("mode");
		
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener()
		{
			public void onClick(View v) { finish(); }
		});
		
		switch (mMode)
		{
		case MODE_EVENT:
			mActionBar.addTitleButton(R.string.title_calendar_manager);
			// Labels and command ids pair by index, and 0 in both arrays is the separator slot;
			// 7006 creates, 7007 shows all and 7008 hides all.
			mActionBar.setMenu(
					new int[] { R.string.menu_new_calendar, 0, R.string.menu_show_all, R.string.menu_hide_all,  }, 
					new int[] { 7006, 0, 7007, 7008, });
			break;
			
		case MODE_TASK:
		case MODE_NOTE:
			mActionBar.addTitleButton(mMode == MODE_TASK ? R.string.title_task_accounts : R.string.title_note_accounts);
			mActionBar.setMenu(
					new int[] { R.string.menu_sync_settings }, 
					new int[] { 1501 });
			break;
		}

		// The padding returned for landscape is tripled on both sides of the list container.
		int pad = mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(pad*3, 0, pad*3, 0);
		
		mAdapter = new CalendarListAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any OK result reloads the list, covering the editor (104) and settings (100) requests as
		// well as the color picker.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 107:
			{
				// The "cookie" extra carries the calendar _id that the color menu put into the
				// intent, so the update targets that row in PICalendars.
				String id = data.getStringExtra("cookie");
				int color = data.getIntExtra("color", Color.BLACK);
				
				ContentResolver resolver = getContentResolver();
				ContentValues cvTmp = new ContentValues();
				cvTmp.put("calendar_color", color);
				
				Uri calUri = PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(id).build();
				resolver.update(calUri, cvTmp, null, null);
				
				SyncPrefs.getInstance(this).invalidate();
			}

			}
			mAdapter.updateList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int commandId)
			{
				switch (commandId)
				{
				case 1501:
				{
					Intent i = new Intent(CalendarManagerActivity.this, SettingsActivity.class);
					i.putExtra("page", 6);
					startActivityForResult(i, 100);
				}
					break;
					
				case 7006:
				{
					Intent intent = new Intent(CalendarManagerActivity.this, CalendarEditorActivity.class);
					startActivityForResult(intent, 104);
				}
					break;
					
				case 7007:
				case 7008:
				{
					// Without provider visibility, hide-all writes every listed id into
					// "appHiddenCalendars" while show-all writes only the hidden account types'
					// ids. Example: visible ids 1 and 2 plus hidden id 9 give "1,2,9" for hide-all
					// and "9" for show-all.
					if (!mPrefs.getBoolean("appUseACalVisibility"))
					{
						/* Calendars of other account types always stay hidden */
						StringBuffer hidden = new StringBuffer();
						
						if (commandId == 7008)
						{
							for (ParcelableEntity e : mAdapter.mCalendars)
							{
								if (hidden.length() != 0)
									hidden.append(",");
								hidden.append(e.getEntityValues().getAsString("_id"));
							}
						}
						
						for (ParcelableEntity e : mAdapter.mCalendarsHidden)
						{
							if (hidden.length() != 0)
								hidden.append(",");
							hidden.append(e.getEntityValues().getAsString("_id"));
						}
						
						mPrefs.setString("appHiddenCalendars", hidden.toString());
					}
					else
					{
						// With provider visibility, each listed calendar gets visible set to 1 or
						// 0, one update per row; rows in mCalendarsHidden are left untouched.
						ContentResolver cr = getContentResolver();
						for (ParcelableEntity e : mAdapter.mCalendars)
						{
							ContentValues cv = new ContentValues();
							cv.put("visible", commandId == 7007 ? 1 : 0);
							cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Calendars.CONTENT_URI, e.getEntityValues().getAsString("_id")), cv, null, null);
						}
					}
					
					mAdapter.updateList();
				}
					break;
				}
			}
		};
	}
	
	/**
	 * Looks up the icon registered for an account type. If several authenticators share the type,
	 * the last match is kept. Null comes back when none matches, when the type list is null, or
	 * when loading resources throws.
	 */
	public static Drawable getAccountIcon(Context context, String accountType)
    {
        AccountManager am = AccountManager.get(context);
        AuthenticatorDescription[] types = am.getAuthenticatorTypes();
        PackageManager pm = context.getPackageManager();
        Drawable drawable = null;
            
        if (types == null)
            return null;
            
        try
        {
            for (AuthenticatorDescription ad : types)
            {
                if (ad.type.equals(accountType))
                    drawable = pm.getResourcesForApplication(ad.packageName).getDrawable(ad.iconId);
            }
        }
        catch (Exception ex) { }
                
        return drawable;
    }
    
    /**
     * Collects the authenticator types accepted by PI.isAccountTypeExchange, in authenticator
     * order; an empty list is returned when there are none or the lookup fails.
     */
    public static ArrayList<String> getAccountTypesForExchange(Context context)
    {
        ArrayList<String> types = new ArrayList<String>();
        AccountManager am = AccountManager.get(context);
        AuthenticatorDescription[] autypes = am.getAuthenticatorTypes();

        if (autypes == null)
            return types;
            
        try
        {
            for (AuthenticatorDescription ad : autypes)
            {
                if (PI.isAccountTypeExchange(ad.type))
                    types.add(ad.type);
            }
        }
        catch (Exception ex) { }
                
        return types;
    }
	
	/**
	 * Holds two lists rebuilt together by updateList: mCalendars backs the rows shown, and
	 * mCalendarsHidden is kept only so the show-all and hide-all commands can include those ids.
	 */
	private class CalendarListAdapter extends BaseAdapter
	{
		ArrayList<ParcelableEntity> mCalendars;
		ArrayList<ParcelableEntity> mCalendarsHidden;
		
		public CalendarListAdapter()
		{
			updateList();
		}
		
		/**
		 * Builds fresh lists and swaps them in at the end, so the menu handlers that iterate the
		 * fields never see a half-filled list.
		 */
		public void updateList()
		{
			ArrayList<ParcelableEntity> c = new ArrayList<ParcelableEntity>();
			ArrayList<ParcelableEntity> h = new ArrayList<ParcelableEntity>();
			
			/* Deleted calendars are filtered out from API 14 on */
			final String CalSelect = Utils.isAPI(14) ? "deleted = 0" : "";
			
			ContentResolver cr = getContentResolver();
			
			if (mMode == MODE_EVENT)
			{
				ArrayList<String> selArgs = new ArrayList<String>();
				
				Log.i("PIA3", "Logging calendars: ");
				Cursor cur = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, 
						PROJECTION_CALENDAR, CalSelect, (selArgs.size() > 0 ? selArgs.toArray(new String[selArgs.size()]) : null), "calendar_displayName COLLATE NOCASE");
				
				if (cur != null)
				{
					ParcelableEntityIterator ei = PIOwnCalendarContract.CalendarEntity.newEntityIterator(cur);
					while (ei.hasNext())
					{
						ParcelableEntity e = ei.next();
						
						ContentValues cv = e.getEntityValues();
						
						// The row whose sync id is "InternalTravelCalendarUID" is skipped and
						// lands in neither list.
						if ("InternalTravelCalendarUID".equals(cv.getAsString("_sync_id")))
							continue;

						String atype = cv.getAsString("account_type");
						// A null account type counts as shown; any other type outside the accepted
						// set and not accepted by PI.isAccountTypeExchange goes to the hidden
						// list.
						if (atype != null && !atype.equalsIgnoreCase("com.google") && !atype.equalsIgnoreCase("LOCAL") && !atype.equalsIgnoreCase("net.ixsaza.gcal") && !atype.equalsIgnoreCase("net.ixsaza.pi3.birthday") && !PI.isAccountTypeExchange(atype))
						{
							h.add(e);
							Log.i("PIA3", "Hidden Account Type: " + atype);
						}
						else
						{
							c.add(e);
							Log.i("PIA3", "Visible Account Type: " + atype);
						}
					}
					ei.close();
				}
			}
			else if (mMode == MODE_TASK || mMode == MODE_NOTE)
			{
				// item_type 0 selects tasks and 1 notes. Sorting on "_sync_id IS NOT NULL"
				// ascending puts rows without a sync id before synced ones, then orders each group
				// by name without regard to case.
				Cursor cur = cr.query(PIContract.PICalendars.CONTENT_URI, 
						PROJECTION_PI_CALENDAR, "item_type=" + (mMode == MODE_TASK ? 0 : 1),
						null, "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
				
				if (cur != null)
				{
					ParcelableEntityIterator ei = PIContract.PICalendarEntity.newEntityIterator(cur);
					while (ei.hasNext())
						c.add(ei.next());
					ei.close();
				}
			}
			
			mCalendars = c;
			mCalendarsHidden = h;
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() { return mCalendars.size(); }

		@Override
		public Object getItem(int position) { return mCalendars.get(position); }

		/**
		 * The id is the position, as rows are rebuilt wholesale on every reload.
		 */
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CalendarView view;
			
			if (convertView == null)
			{
				// Recycled views are rebound through setCalendar, which resets every field it
				// shows.
				view = new CalendarView(CalendarManagerActivity.this);
			}
			else
			{
				view = (CalendarView)convertView;
			}
			
			view.setCalendar((ParcelableEntity)getItem(position));
			
			return view;
		}
	}
	
	/**
	 * One list row: a color badge, a name with an optional account icon, an owner line and a
	 * visibility check box.
	 */
	private class CalendarView extends IconCheckMenuListItem
	{
		ParcelableEntity mCalendar;
		TextView mOwner;
		
		Drawable mPIDrawable;
		Drawable mGCalDrawable;
		Drawable mGoogleDrawable;
		
		public CalendarView(Context context)
		{
			super(context, mMenuDrawable, mContentView);
			
			ThemePrefs tpref = ThemePrefs.getInstance(getContext());
			
			mOwner = new TextView(context);
			mOwner.setTextColor(tpref.getColor(4));
			mOwner.setBackgroundColor(Color.TRANSPARENT);
			mInfoContainer.addView(mOwner);
			
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// mCalendar is null while setCalendar is binding, so programmatic setChecked
					// calls recolor the text without writing visibility back.
					if (mCalendar != null)
					{
						ContentResolver resolver = getContentResolver();
						ContentValues cvTmp = new ContentValues();

						/* Handle based on mode */
						if (mMode == MODE_EVENT)
						{
							// Event visibility lives either in the provider's visible column or in
							// Prefs by calendar id, and the preference decides which; setCalendar
							// reads from the same store.
							if (mPrefs.getBoolean("appUseACalVisibility"))
							{
								cvTmp.put("visible", isChecked ? 1 : 0);
								resolver.update(
										PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(mCalendar.getEntityValues().getAsString("_id")).build(), 
										cvTmp, null, null);
							}
							else
							{
								long id = mCalendar.getEntityValues().getAsLong("_id");
								mPrefs.setCalendarVisibility(id, isChecked);
							}
						}
						else
						{
							cvTmp.put("visible", isChecked ? 1 : 0);
							resolver.update(
									PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(mCalendar.getEntityValues().getAsString("_id")).build(), 
									cvTmp, null, null);
						}
					}

					ThemePrefs tpref = ThemePrefs.getInstance(getContext());
					// Checked rows take theme color 4 and unchecked rows color 7, matching what
					// setCalendar applies.
					mName.setTextColor(tpref.getColor(isChecked ? 4 : 7));
					mOwner.setTextColor(tpref.getColor(isChecked ? 4 : 7));
				}
			});
			
			mPIDrawable = getResources().getDrawable(R.drawable.icon_pi_online);
			// Icons are square at 1.25 times the name text size; for example, 16 px text gives 20
			// px icons.
			int icnSize = (int)(mName.getTextSize() * 1.25f);
			mPIDrawable.setBounds(0, 0, icnSize, icnSize);
			
			mGCalDrawable = getResources().getDrawable(R.drawable.icon_gtask);
			mGCalDrawable.setBounds(0, 0, icnSize, icnSize);
			
			// Null when no authenticator for "com.google" is found, in which case setCalendar adds
			// no icon for those accounts.
			mGoogleDrawable = getAccountIcon(context, "com.google");
			if (mGoogleDrawable != null)
				mGoogleDrawable.setBounds(0, 0, icnSize, icnSize);
		}

		public void setCalendar(ParcelableEntity pe)
		{
			boolean manageCal = (mMode == MODE_EVENT);
			
			ContentValues cvCal = pe.getEntityValues();
			long id = cvCal.getAsLong("_id");
			
			int color = 0;
			
			// In event mode the cached color wins; a result of 0 falls through to the provider's
			// color.
			if (manageCal)
				color = CalendarInfoCache.getInstance(getContext()).getColor(id);
			
			if (color == 0 && cvCal.get("calendar_color") != null)
				color = 0xff000000 | cvCal.getAsInteger("calendar_color");
			
			ColorBadgeDrawable drawable = new ColorBadgeDrawable(color, mButtonSize);
			mIcon.setBackgroundDrawable(drawable);
			
			mBuilder.clear();
			mBuilder.clearSpans();
			
			if (manageCal)
			{
				mBuilder.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(getContext()).getIcon(id)));
			}
			
			mBuilder.append(cvCal.getAsString("calendar_displayName"));
			
			if (manageCal)
			{	
				if (PI.PIO_ACCOUNT_TYPE.equals(cvCal.getAsString("account_type")))
				{
					// Two spaces are appended and the image span covers only the last one, so a
					// plain space separates the name from the icon.
					mBuilder.append(" ");
					mBuilder.append(" ");
					mBuilder.setSpan(new ImageSpan(mPIDrawable, ImageSpan.ALIGN_BOTTOM), mBuilder.length() - 1, mBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				else if ("net.ixsaza.gcal".equals(cvCal.getAsString("account_type")))
				{
					mBuilder.append(" ");
					mBuilder.append(" ");
					mBuilder.setSpan(new ImageSpan(mGCalDrawable, ImageSpan.ALIGN_BOTTOM), mBuilder.length() - 1, mBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				else if ("com.google".equals(cvCal.getAsString("account_type")) || 
						PI.isAccountTypeExchange(cvCal.getAsString("account_type")))
				{
					if (mGoogleDrawable != null)
					{
						mBuilder.append(" ");
						mBuilder.append(" ");
						mBuilder.setSpan(new ImageSpan(mGoogleDrawable, ImageSpan.ALIGN_BOTTOM), mBuilder.length() - 1, mBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
			}
			mName.setText(mBuilder);
			
			// The column name differs between the two projections, so the key follows the mode.
			String starget = cvCal.getAsString(manageCal ? "ownerAccount" : "owner_account");
			
			if (TextUtils.isEmpty(starget))
			{
				// An empty owner with no sync id gets the mode's local label; an empty owner with
				// a sync id stays empty and the line is hidden below.
				if (TextUtils.isEmpty(cvCal.getAsString("_sync_id")))
					starget = getContext().getString(mMode == MODE_EVENT ? R.string.label_local_events : (mMode == MODE_TASK ? R.string.label_local_tasks : R.string.label_local_notes));
			}
			else
			{
				if (starget != null && starget.endsWith("calendar.google.com"))
					starget = "";
			}
			
			// A default calendar gets the default label appended after the owner text; for example
			// owner "a@b" becomes "a@b, " followed by the label, or the label alone when the owner
			// is empty.
			if ((mMode == MODE_TASK && mPrefs.getLong("defaultTaskCalendar") == id) || 
					(mMode == MODE_NOTE && mPrefs.getLong("defaultNoteCalendar") == id) ||
					(mMode == MODE_EVENT && mPrefs.getLong("defaultEventCalendar") == id))
			{
				if (!TextUtils.isEmpty(starget))
					starget += ", ";
				else
					starget = "";
				starget += getString(R.string.label_calendar_default);
			}
			
			mOwner.setText(starget);
			mOwner.setVisibility(TextUtils.isEmpty(starget) ? View.GONE : View.VISIBLE);
			
			// Cleared before setChecked so the check listener skips its write; it is set again on
			// the last line once binding is done.
			mCalendar = null;
			if (manageCal)
			{
				if (mPrefs.getBoolean("appUseACalVisibility"))
				{
					mCheck.setChecked(cvCal.getAsInteger("visible") == 1);
				}
				else
				{
					String targets = mPrefs.getString("appHiddenCalendars");
					
					if (TextUtils.isEmpty(targets))
						mCheck.setChecked(true);
					else
					{
						// The preference is a comma-separated id list; with "3,7" the calendar
						// with id 7 shows unchecked and id 5 shows checked.
						String[] titems = targets.split(",");
						mCheck.setChecked(!Utils.arrayContains(titems, "" + id));
					}
				}
			}
			else
			{
				mCheck.setChecked(cvCal.getAsInteger("visible") == 1);
			}
			
			ThemePrefs tpref = ThemePrefs.getInstance(getContext());
			mName.setTextColor(tpref.getColor(mCheck.isChecked() ? 4 : 7));
			mOwner.setTextColor(tpref.getColor(mCheck.isChecked() ? 4 : 7));

			mCalendar = pe;
		}
		
		/**
		 * Labels pair by index with getMenuCommands, so both arrays must change together.
		 */
		public int[] getMenuLabels()
		{
			if (mMode == MODE_EVENT)
				return new int[] { R.string.menu_set_default, R.string.menu_edit, R.string.menu_delete };
			else
				return new int[] { R.string.menu_set_default, R.string.menu_set_color };
		}

		@Override public int[] getMenuCommands()
		{ 
			if (mMode == MODE_EVENT)
				return new int[] { 5000, 7004, 7005 };
			else
				return new int[] { 5000, 7009 };
		}
		
		@Override public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(int commandId)
				{
					switch (commandId)
					{
					case 7005:
					{
						// Only calendars of PI.PIO_ACCOUNT_TYPE can be deleted; other types get an
						// explanatory dialog instead.
						final ContentValues cvCal = mCalendar.getEntityValues();
						
						if (PI.PIO_ACCOUNT_TYPE.equals(cvCal.getAsString("account_type")))
						{
							// If any sync account has mType 1, the row is marked deleted through
							// sync-adapter query parameters rather than removed, otherwise it is
							// deleted outright.
							boolean actsync = false;
							for (SyncAccount sa : SyncPrefs.getInstance(CalendarManagerActivity.this).getAccounts())
							{
								if (sa.mType == 1)
								{
									actsync = true;
									break;
								}
							}
							
							// Copied into a final local so the dialog's click listener can read
							// it.
							final boolean acctsyncfinal = actsync;
							
							Utils.showYesNoDialog(CalendarView.this.getContext(), R.string.title_delete_calendar, R.string.message_confirm_calendar_delete, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ContentResolver cr = getContentResolver();
									
									if (acctsyncfinal)
									{
										ContentValues cv = new ContentValues();
										cv.put("deleted", true);
										cr.update(
												Uri.withAppendedPath(PIOwnCalendarContract.Calendars.CONTENT_URI, cvCal.getAsString("_id")).buildUpon()
												.appendQueryParameter("caller_is_syncadapter", "true")
												.appendQueryParameter("account_name", "PIO Calendar")
												.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build(), cv, null, null);
									}
									else
										cr.delete(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(cvCal.getAsString("_id")).build(), null, null);
									
									// Runs only after the user confirms, reloading the rows once
									// the update or delete is done.
									mAdapter.updateList();
								}
							});
						}
						else
						{
							Utils.showOkDialog(CalendarView.this.getContext(), R.string.title_delete_calendar, R.string.message_cannot_delete_other_calendars);
						}
					}
						break;
						
					case 5000:
					{
						// Only the default key for the current mode is written; the reload redraws
						// every row's default label.
						long id = mCalendar.getEntityValues().getAsLong("_id");
						
						if (mMode == MODE_TASK)
							mPrefs.setLong("defaultTaskCalendar", id);
						else if (mMode == MODE_NOTE)
							mPrefs.setLong("defaultNoteCalendar", id);
						else if (mMode == MODE_EVENT)
							mPrefs.setLong("defaultEventCalendar", id);

						mAdapter.updateList();
					}
						break;
						
					case 7009:
					{
						ContentValues cvCal = mCalendar.getEntityValues();
						
						Intent i = new Intent(CalendarManagerActivity.this, ColorSelectionActivity.class);
						// The current color and _id go out here and come back to onActivityResult
						// under request code 107.
						i.putExtra("color", cvCal.getAsInteger("calendar_color"));
						i.putExtra("cookie", cvCal.getAsString("_id"));
						startActivityForResult(i, 107);
					}
						break;
						
					case 7004:
					{
						Intent intent = new Intent(CalendarManagerActivity.this, CalendarEditorActivity.class);
						// Passing "rowId" opens the editor on this calendar, whereas the
						// new-calendar menu starts the same editor without it.
						intent.putExtra("rowId", mCalendar.getEntityValues().getAsLong("_id"));
						startActivityForResult(intent, 104);
					}
						break;
					}
				}
			};
		}
	}
}

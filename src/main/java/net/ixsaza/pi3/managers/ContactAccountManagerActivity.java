/*
 * Shows the device's contact accounts as a list where each row's checkbox hides or shows that
 * account, a row menu opens a colour picker or marks the account as the default, and the
 * action-bar menu shows or hides every account at once. Visibility lives in one shared exclusion
 * filter that is parsed from the "appContactAccountFilter" preference in onCreate and written back
 * as a string after every change. The picked colour comes back through onActivityResult and is
 * stored per account name and type. Changes to the default account and to colours rebuild the
 * list, so row captions and badges stay current.
 */
package net.ixsaza.pi3.managers;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.TopRightBadgeDrawable;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactAccountManagerActivity extends ActionBarListActivity
{
	/**
	 * Exclusion filter shared by the activity menu and every row's checkbox; both serialize it
	 * back to the same preference key after each change.
	 */
	ModelContactAccount.ContactAccountFilter mFilter;
	ContactAccountListAdapter mAdapter;
	Drawable mMenuDrawable;
	Prefs mPrefs;
	AccountColorPrefs mColorPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPrefs = Prefs.getInstance(this);
		mColorPrefs = AccountColorPrefs.getInstance(this);
		mFilter = new ModelContactAccount.ContactAccountFilter(mPrefs.getString("appContactAccountFilter"));
		// One tinted drawable instance is handed to every row view, so the theme colour filter is
		// applied once and seen by all rows.
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
		
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		mActionBar.addTitleButton(R.string.title_contact_accounts);
		// Command ids match the labels by position: 7007 is show all and 7008 is hide all, both
		// handled in prepareMenuListener.
		mActionBar.setMenu(new int[] { R.string.menu_show_all, R.string.menu_hide_all },
				new int[] { 7007, 7008 });
		
		int padding = mActionBar.enableLandscapePadding(true) * 3;
		mContainer.setPadding(padding, 0, padding, 0);

		mAdapter = new ContactAccountListAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any successful result reloads the list, but only request 107 from the colour picker also
		// stores a colour.
		if (resultCode == RESULT_OK)
		{
			if(requestCode == 107)
			{
				// The "cookie" extra is the account key the colour menu put into the request,
				// turned back into an Account here; a missing "color" extra falls back to opaque
				// black.
				Account acct = ModelContactAccount.fromKey(data.getStringExtra("cookie"));
				int color = data.getIntExtra("color", 0xff000000);
				mColorPrefs.setColor(acct.name, acct.type, color);
			}
			
			// reload account list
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
			public void itemSelected(int id)
			{
				switch(id)
				{
					// hide all / show all
					case 7008:
					case 7007:
					{
						// Both commands start from an empty filter, so show all leaves nothing
						// excluded, while hide all then excludes each currently loaded account;
						// with three accounts the saved filter ends up holding three entries.
						mFilter.clear();
						if(id == 7008)
						{
							for(ModelContactAccount acct : mAdapter.mAccounts)
								mFilter.addExcludedAccount(acct.mAccountName, acct.mAccountType.mType);
						}
						mPrefs.setString("appContactAccountFilter", mFilter.toString());
						// Re-binding the rows runs setAccount again, which is what moves the
						// checkboxes to match the new filter.
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		};
	}

	private class ContactAccountListAdapter extends BaseAdapter
	{
		ArrayList<ModelContactAccount> mAccounts;

		public ContactAccountListAdapter()
		{
			updateList();
		}

		public void updateList()
		{
			// The list is filled completely before it replaces mAccounts, so getCount and getItem
			// never see a half-loaded list.
			ArrayList<ModelContactAccount> accts = new ArrayList<ModelContactAccount>();
			ModelContactAccount.loadAccounts(ContactAccountManagerActivity.this, accts);
			mAccounts = accts;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mAccounts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mAccounts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are list positions, so they do not identify an account across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The cast on a recycled view holds because this adapter only ever creates
			// ContactAccountView rows.
			ContactAccountView view = convertView == null ? new ContactAccountView(
					ContactAccountManagerActivity.this) : (ContactAccountView)convertView;
			ModelContactAccount val = (ModelContactAccount)getItem(position);
			view.setAccount(val);
			return view;
		}
	}

	private class ContactAccountView extends IconCheckMenuListItem
	{
		ModelContactAccount mAccount;
		int mIconSize;

		public ContactAccountView(Context context)
		{
			super(context, mMenuDrawable, ContactAccountManagerActivity.this.mContentView);

			mIconSize = Utils.scale(getContext(), 32.0f);
			// setAccount assigns mAccount before calling setChecked, so a checkbox change made
			// while binding writes back the state the filter already held for the new account.
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						mFilter.removeExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					else
						mFilter.addExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					mPrefs.setString("appContactAccountFilter", mFilter.toString());
				}
			});
		}

		public void setAccount(ModelContactAccount account)
		{
			mAccount = account;
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(mAccount.mAccountType.mText);
			// The enlarged span ends at the account type text; because its end is exclusive, the
			// newline and name appended afterwards are not enlarged.
			builder.setSpan(new RelativeSizeSpan(1.1f), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.append("\n");

			// index marks the start of the second line, which receives the smaller span together
			// with any default suffix.
			int index = builder.length();
			builder.append(mAccount.mAccountName);
			// The suffix appears only when both name and type match the stored default, so an
			// account with the same name under another type is not marked.
			if(mAccount.mAccountName.equals(mPrefs.getString("defaultContactAccountName")) &&
					mAccount.mAccountType.mType.equals(mPrefs.getString("defaultContactAccountType")))
			{
				builder.append(", ");
				builder.append(getContext().getText(R.string.label_calendar_default));
			}
			builder.setSpan(new RelativeSizeSpan(0.9f), index, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			mName.setText(builder);

			// Every icon has a colour badge in the bottom left; when the account type has its own
			// icon, it is layered on top as a top-right badge at half the icon size (16 of 32
			// scaled units).
			if(mAccount.mAccountType.mIcon == null)
			{
				mIcon.setImageDrawable(new ColorBadgeDrawable(mColorPrefs.getColor(mAccount.mAccountName, 
						mAccount.mAccountType.mType), mIconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT));
			}				
			else
			{
				mIcon.setImageDrawable(new LayerDrawable(new Drawable[]{
						new ColorBadgeDrawable(mColorPrefs.getColor(mAccount.mAccountName, 
								mAccount.mAccountType.mType), mIconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT), 
								new TopRightBadgeDrawable(mAccount.mAccountType.mIcon, mIconSize / 2, mIconSize) }));
			}
				
			// Checked means the filter does not exclude the account.
			mCheck.setChecked(!mFilter.shouldExcludeAccount(mAccount.mAccountName, mAccount.mAccountType.mType));
		}

		@Override
		public int[] getMenuLabels()
		{
			return new int[] { R.string.menu_set_color, R.string.menu_set_default};
		}
		
		@Override
		public int[] getMenuCommands()
		{
			// Commands match getMenuLabels by position: 7009 is set colour and 5000 is set
			// default.
			return new int[] { 7009, 5000 };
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
						// set color
						case 7009:
						{
							Intent intent = new Intent(ContactAccountManagerActivity.this, ColorSelectionActivity.class);
							intent.putExtra("color", mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType));
							intent.putExtra("cookie", mAccount.getKey());
							// Request code 107 is what onActivityResult checks before saving the
							// returned colour.
							startActivityForResult(intent, 107);
						}
						break;
						
						// set default
						case 5000:
						{
							mPrefs.setString("defaultContactAccountName", mAccount.mAccountName);
							mPrefs.setString("defaultContactAccountType", mAccount.mAccountType.mType);
							// Reloading re-binds every row, so the default suffix leaves the old
							// account and appears on this one.
							mAdapter.updateList();
						}
						break;
					}
				}
			};
		}
	}
}

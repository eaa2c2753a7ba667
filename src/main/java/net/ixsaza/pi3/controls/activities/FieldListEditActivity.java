/*
 * Shows the comma-separated field names from the "fields" extra as a checkable list, each row
 * bound to a boolean pref stored under that field's name. The checkbox is the inverse of the pref:
 * a checked row stores false and an unchecked row stores true. The "Check all" and "Uncheck all"
 * menu commands write every field's pref directly, then redraw the rows so the boxes match. The
 * field string is re-saved on each state save, so a recreated activity rebuilds the same list.
 */
package net.ixsaza.pi3.controls.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class FieldListEditActivity extends ActionBarListActivity {
	static final int CMD_CHECK_ALL = 6100;
	static final int CMD_UNCHECK_ALL = 6101;

	FieldListAdapter mAdapter;
	String[] mFields;
	Prefs mPrefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mPrefs = Prefs.getInstance(this);

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.addTitleButton(R.string.title_field_list);
		mActionBar.setMenu(new int[] { R.string.menu_check_all, R.string.menu_uncheck_all }, new int[] {
			CMD_CHECK_ALL, CMD_UNCHECK_ALL
		});

		// The side padding is three times the value returned by enableLandscapePadding.
		int padding = 3 * mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(padding, 0, padding, 0);

		// Saved state is used ahead of the intent extras, so a recreated activity rebuilds from
		// the string written in onSaveInstanceState.
		Bundle savedData = icicle;
		if (savedData == null)
			savedData = getIntent().getExtras();

		// For example "a,b" yields two rows, "a" and "b", and an empty string yields no rows.
		mFields = TextUtils.split(savedData.getString("fields"), ",");
		mAdapter = new FieldListAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("fields", TextUtils.join(",", mFields));
		super.onSaveInstanceState(outState);
	}

	private class FieldListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFields.length;
		}

		@Override
		public Object getItem(int position) {
			return mFields[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is a FieldView, so a recycled view can be cast and rebound without
			// checking its type.
			FieldView fv = (convertView == null) ? new FieldView(FieldListEditActivity.this) : (FieldView) convertView;
			String field = (String) getItem(position);
			fv.setField(field);
			return fv;
		}
	}

	@SuppressLint("ViewConstructor")
	private class FieldView extends IconCheckMenuListItem {
		String mField;

		public FieldView(Context context) {
			super(context, null, mContentView);
			mMenu.setVisibility(View.GONE);
			mIcon.setVisibility(View.GONE);
			mName.setPadding(Utils.scale(context, 4), 0, 0, 0);

			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Inverted mapping: checking a box stores false and unchecking it stores true.
					mPrefs.setBoolean(mField, !isChecked);
				}
			});
		}

		public void setField(String field) {
			// mField is set before setChecked because setChecked can fire the listener above,
			// which writes under mField. The value it writes equals the one just read, so binding
			// a row leaves prefs unchanged.
			mField = field;
			mName.setText(Prefs.getFieldLabel(mField));
			mCheck.setChecked(!mPrefs.getBoolean(mField)); // Logic is reversed on this page.
		}

		/**
		 * No labels or commands are given because the row's menu button is hidden in the
		 * constructor.
		 */
		@Override
		public int[] getMenuLabels() {
			return null;
		}

		@Override
		public int[] getMenuCommands() {
			return null;
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener();
		}
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int command) {
				if (command == CMD_CHECK_ALL || command == CMD_UNCHECK_ALL) {
					for (String field : mFields) {
						// "Check all" stores false for every field, which the rows show as
						// checked. notifyDataSetChanged rebinds the visible rows so they re-read
						// the prefs.
						mPrefs.setBoolean(field, command == CMD_UNCHECK_ALL);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		};
	}
}

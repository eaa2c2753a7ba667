/*
 * Lets the user pick one character from five fixed groups, shown three per row under a row of
 * radio buttons with one button per group. Tapping a character finishes with RESULT_OK and an
 * "icon" extra, and "Remove" finishes with a null "icon". Both results carry the caller's "cookie"
 * back when one was given, while Cancel finishes with RESULT_CANCELED. The cookie, icon and
 * checked group come from the intent extras on first start and from saved state after recreation.
 * Changing the group refreshes the adapter, whose row count and row contents follow the checked
 * control.
 */
package net.ixsaza.pi3.controls.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CompactCompoundButton;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsText;

public class IconSelectionActivity extends ActionBarFrameActivity {
	/**
	 * Each group's first character also serves as the label of that group's selector button.
	 */
	static char[]
	emoji_group_1 = new char[] { '☺', '☹', '☠', '☝', '✊', '✋', '✌', '✍', '⛹', '❤', '❣', '♥', '♀', '♂', '⚕' },
	emoji_group_2 = new char[] { '☀', '☁', '☂', '☃', '☄', '☔', '☘', '⚡', '❄', '⛄', '⛅', '⛈', '⭐', '⚘' },
	emoji_group_3 = new char[] { '☎', '⌚', '⌛', '⏰', '⏳', '⏱', '⏲', '✉', '✏', '✒', '✂', '⚒', '⚔', '⚖', '⚙', '⛏', '⛓', '☕', '⌨', '⚗', '⚰', '⛑' },
	emoji_group_4 = new char[] { '✈', '⛵', '⛴', '⛽', '⛪', '⛲', '⛺', '⛰', '⛱', '⚓', '⚽', '⚾', '⛳', '⛸', '⛷', '⛩', '♨' },
	emoji_group_5 = new char[] { '✔', '✖', '❌', '❎', '❓', '❔', '❕', '❗', '⚠', '♻', '☑', '✅', '➕', '➖', '➗', '➰', '⭕', '⛔', '☮', '☯', '♈', '♉', '♊', '♋', '♌', '♍', '♎', '♏', '♐', '♑', '♒', '♓', '⚪', '⚫', '▶', '◀', '⏩', '⏪', '♠', '♣', '♦', '❇', '✳', '✴', '⚛', '✡', '☢', '☣', '⤴', '⤵', '™', 'ℹ', 'Ⓜ', '‼', '⁉', '〽', '〰', '㊗', '㊙' };
	
	// Indexed by selector control id minus one
	static char[][] emojiGroups = new char[][] {
		emoji_group_1, emoji_group_2, emoji_group_3, emoji_group_4, emoji_group_5
	};
	
	Prefs mPrefs;
	ThemePrefs mTheme;
	/**
	 * Taken from the caller's extras and copied into every RESULT_OK intent unchanged.
	 */
	String mCookie;
	String mIcon;
	LinearLayout mControlsContainer;
	ListView mList;
	IconListAdapter mAdapter;
	PIRadioGroup mSelectorGroup;

	/**
	 * Sets both the number of text slots in each row and the size of each slot array built in
	 * getView.
	 */
	static public final int ICONS_PER_LINE = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = Prefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		
		mControlsContainer = new LinearLayout(this);
		mControlsContainer.setOrientation(LinearLayout.VERTICAL);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		
		mActionBar.replaceMenu(mActionBar.getTextButton(false, R.string.button_remove, R.drawable.btn_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (mCookie != null)
					intent.putExtra("cookie", mCookie);
				// Unlike a tap, which always returns a non-empty string, this path returns an
				// "icon" extra that holds null.
				intent.putExtra("icon", (String) null);
				setResult(RESULT_OK, intent);
				finish();
			}
		}));
		
		// Notifying the adapter here makes getCount and getView re-read the newly checked group.
		mSelectorGroup = new PIRadioGroup(this) {
			@Override
			public void radioSelected(int c)
			{
				super.radioSelected(c);
				mAdapter.notifyDataSetChanged();
			}
		};
		
		for (int i = 0; i < emojiGroups.length; i++)
		{
			// Control ids run from 1, so button i + 1 selects emojiGroups[i].
			CompactCompoundButton button = mSelectorGroup.addControl(i + 1);
			button.setText(UtilsText.emojiToString(new String(new char[] { emojiGroups[i][0] })));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		}
		
		mControlsContainer.addView(mSelectorGroup);
		mContainer.addView(mControlsContainer);

		mList = new ListView(this);
		mList.setCacheColorHint(0);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setDivider(null);
		mList.setDividerHeight(0);
		mList.setBackgroundColor(mTheme.getColor(1));
		mList.setFadingEdgeLength(0);
		mList.setSelector(mTheme.getButtonBg());
		mList.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mAdapter = new IconListAdapter();
		mList.setAdapter(mAdapter);
		mControlsContainer.addView(mList);
		
		// After recreation, init runs from onRestoreInstanceState with the saved bundle instead.
		if (savedInstanceState == null)
			init(getIntent().getExtras());
	}

	private void init(Bundle savedData) {
		// Missing extras fall back to no cookie, a null icon and group 1.
		if (savedData == null)
			savedData = new Bundle();
		
		if (savedData.containsKey("cookie"))
			mCookie = savedData.getString("cookie");
		
		mIcon = savedData.getString("icon");
		
		int g = 1;
		
		if (savedData.containsKey("group"))
			g = savedData.getInt("group");
		
		mSelectorGroup.checkControl(g);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// State is reapplied before the superclass restore runs.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putString("icon", mIcon);
		outState.putInt("group", mSelectorGroup.getCheckedControl());
		super.onSaveInstanceState(outState);
	}
	
	private class IconListAdapter extends BaseAdapter implements View.OnTouchListener {
		IconGestureListener mGestureListener;
		GestureDetector mGestureDetector;
		
		public IconListAdapter() {
			mGestureListener = new IconGestureListener();
			mGestureDetector = new GestureDetector(IconSelectionActivity.this, mGestureListener);
		}
		
		/**
		 * A single detector and listener are shared by all rows. onTouch records the touched row
		 * before passing the event on, so a tap is resolved against that row's own slots.
		 */
		protected class IconGestureListener extends GestureDetector.SimpleOnGestureListener {
			View mV;
			
			public void setView(View v) {
				mV = v;
			}
			
			private void iconTapped(MotionEvent e) {
				String icon = null;
				if (mV instanceof IconLineView) {
					// The event's x comes from the row's touch listener, so it is in the row's
					// coordinates, the same space as the slots' getLeft and getRight.
					icon = ((IconLineView) mV).getIconAt((int) e.getX());
					
					// A tap on an empty trailing slot or on a gap between slots gives null and is
					// ignored, leaving the activity open.
					if (!TextUtils.isEmpty(icon)) {
						Intent intent = new Intent();
						if (mCookie != null)
							intent.putExtra("cookie", mCookie);
						intent.putExtra("icon", icon);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				iconTapped(e);
				return true;
			}
		}
		
		@Override
		public int getCount() {
			int group = mSelectorGroup.getCheckedControl();
			// Falls back to group 1 when the checked id is below 1.
			if (group < 1)
				group = 1;
			
			char[] icons = emojiGroups[group - 1];

			// Rounds up: 14 characters give (14 + 2) / 3 = 5 rows, and the last row holds 2
			// characters.
			return (icons.length + ICONS_PER_LINE - 1) / ICONS_PER_LINE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new IconLineView(IconSelectionActivity.this);
				convertView.setClickable(true);
				convertView.setOnTouchListener(this);
			}
			
			int group = mSelectorGroup.getCheckedControl();
			char[] icons = emojiGroups[group - 1];
			
			// Missing slots at the end of the last line are marked with 0
			int p = position * ICONS_PER_LINE;
			// With 14 characters and position 4, p = 12, so the row is icons[12], icons[13], 0.
			// The first slot always exists because position is below getCount, so p is below the
			// length.
			char[] ar = new char[] { icons[p], (p + 1 >= icons.length) ? 0 : icons[p + 1], (p + 2 >= icons.length) ? 0 : icons[p + 2] };
			
			((IconLineView) convertView).setIcons(ar);
			
			return convertView;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureListener.setView(v);
			if (mGestureDetector.onTouchEvent(event)) {
				// Consuming the event keeps the detector receiving the rest of the gesture through
				// to the tap.
				return true;
			}
			return false;
		}
	}
	
	private static class IconLineView extends LinearLayout {
		TextView[] mTextViews;
		char[] mChars;
		
		public IconLineView(Context context) {
			super(context);
			
			setOrientation(LinearLayout.HORIZONTAL);
			mTextViews = new TextView[ICONS_PER_LINE];
			
			for (int i = 0; i < mTextViews.length; i++) {
				mTextViews[i] = new TextView(context);
				mTextViews[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				mTextViews[i].setGravity(Gravity.CENTER);
				mTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				addView(mTextViews[i]);
			}
		}
		
		public void setIcons(char[] icons) {
			// The raw characters are kept so getIconAt can map a tap back to its character.
			mChars = icons;
			
			for (int i = 0; i < mTextViews.length; i++) {
				if (icons[i] == 0)
					mTextViews[i].setText("");
				else
					mTextViews[i].setText(UtilsText.emojiToString(new String(new char[] { icons[i] })));
			}
		}
		
		public String getIconAt(int x) {
			for (int i = 0; i < mTextViews.length; i++) {
				// The bounds are strict, so an x exactly on a slot edge matches no slot and
				// returns null.
				if (mTextViews[i].getLeft() < x && mTextViews[i].getRight() > x) {
					if (mChars[i] == 0)
						return null;
					// Returns the raw character itself, not the emojiToString form used for
					// display.
					return new String(new char[] { mChars[i] });
				}
			}
			
			return null;
	    }
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// The menu has no commands, so selections are ignored.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
			}
		};
	}
}

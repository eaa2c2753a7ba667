/*
 * Lists every tag from the content provider, sorted by title ignoring case, either for managing
 * tags (create, edit, delete) or for building a tag filter with checkboxes. The checked tag ids
 * live in mFilter and the chosen mode index in mFilterMode. They come from the launching Intent
 * extras or saved instance state, and otherwise from Prefs under mKey. Each change is written back
 * to Prefs under mKey and mKey + "Mode". TagListAdapter.updateList reloads the tags, drops ids of
 * tags that are gone, and saves. Named filters go to TagFilterPrefs, and their titles come back
 * from NoteEditActivity under request 650.
 */
package net.ixsaza.pi3.managers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.data.model.TagFilter;
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.TagFilterPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class TagManagerActivity extends ActionBarListActivity {

	/**
	 * Column names here are the keys that TagView.setTag and updateList read from each entity's
	 * ContentValues.
	 */
	public static final String[] PROJECTION_TAG = new String[] {"_id", "tag_title", "tag_color", "tag_icon"};
	/**
	 * Read from the "mode" extra; getInt yields 0 (MODE_MANAGE) when the extra is absent.
	 */
	public static final int MODE_MANAGE = 0;
	public static final int MODE_FILTER = 1;
	
	/**
	 * Prefs key for the live filter; assigned only in MODE_FILTER.
	 */
	String mKey;
	int mMode;
	int mFilterMode;
	/**
	 * Ordered ids of checked tags; 0L stands for the null "no tags" row, and newly checked ids are
	 * inserted at the front.
	 */
	ArrayList<Long> mFilter;
	TagListAdapter mAdapter;
	Drawable mMenuDrawable;
	Prefs mPrefs;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		
		return new PopupEngine.BasicMenuListener() {

			@Override
			public void itemSelected(int id) {
				
				// These ids are the command ids passed to mActionBar.setMenu in restoreFromBundle.
				switch (id) {
				case 6002:
					
					Intent intent = new Intent(TagManagerActivity.this, TagEditorActivity.class);
					// No branch in onActivityResult tests 105: any RESULT_OK reloads the list, so
					// new tags appear.
					startActivityForResult(intent, 105);
					break;

				case 6100:
				case 6101:
					
					// check all (6100) or uncheck all (6101)
					mFilter.clear();
					// With the list emptied, updateList(true) refills it with every id it found
					// (plus 0L in filter mode), while updateList(false) leaves it empty and saves
					// that.
					mAdapter.updateList(id == 6100);
					break;
					
				case 6103:
					
					applyFilter();
					break;
					
				case 6104:
					
					saveNewFilter();
					break;
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before restoreFromBundle, which adds bundle ids into it.
		mFilter = new ArrayList<Long>();
		mPrefs = Prefs.getInstance(this);
		
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(5), PorterDuff.Mode.SRC_IN);
		
		// On recreation onRestoreInstanceState calls restoreFromBundle instead, so setup runs once
		// on either path.
		if (savedInstanceState == null) {
			
			restoreFromBundle(getIntent().getExtras());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		outState.putInt("mode", mMode);
		
		if (mKey != null) {

			outState.putString("key", mKey);
		}

		// Saving the ids makes restoreFromBundle take its bundle branch on recreation instead of
		// rereading Prefs.
		outState.putLongArray("filter", Utils.toArrayLong(mFilter));
		outState.putInt("filterMode", mFilterMode);
		
		super.onSaveInstanceState(outState);
	}

	protected void saveFilter() {
		
		// The id list is stored as a string via Utils.listToString and read back by
		// Utils.stringToList in restoreFromBundle.
		mPrefs.setString(mKey, Utils.listToString(mFilter));
		mPrefs.setInt(mKey + "Mode", mFilterMode);
	}
	
	private void restoreFromBundle(Bundle savedInstanceState) {
		
		mMode = savedInstanceState.getInt("mode");
		
		if (mMode == MODE_FILTER) {
			
			mKey = savedInstanceState.getString("key");
		}
		
		// An explicit "filter" array wins; without it the stored Prefs value replaces mFilter with
		// a new list object.
		if (savedInstanceState.containsKey("filter")) {
			
			Utils.addAll(mFilter, savedInstanceState.getLongArray("filter"));
			mFilterMode = savedInstanceState.getInt("filterMode");
		}
		else {
			
			mFilter = Utils.stringToList(mPrefs.getString(mKey));
			mFilterMode = mPrefs.getInt(mKey + "Mode");
		}
		
		// Action bar and adapter setup live here because this method runs once per creation path.
		mActionBar.setCompactMode(true);
		
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		switch (mMode) {
		
		case MODE_MANAGE:
			
			mActionBar.addTitleButton(R.string.title_tag_manager);
			mActionBar.setMenu(new int[] {R.string.menu_new_tag}, new int[] {6002});
			break;
			
		case MODE_FILTER:

			mActionBar.addTitleButton(R.string.title_tag_filter);
			// Labels and commands pair by index; both arrays hold 0 at indices 1 and 4.
			mActionBar.setMenu(new int[] {R.string.menu_new_tag, 0, R.string.menu_apply_saved_filter, 
					R.string.menu_save_filter, 0,
					R.string.menu_check_all, R.string.menu_uncheck_all},
					new int[] {6002, 0, 6103,
					6104, 0, 6100, 6101});
			break;
		}
		
		int pad = mActionBar.enableLandscapePadding(true);
		// Horizontal content padding is three times the landscape padding the action bar reports.
		mContainer.setPadding(pad * 3, 0, pad * 3, 0);
		
		mAdapter = new TagListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getItem returns an Integer for the mode row and null for the "no tags" row;
				// neither is a ParcelableEntity, so both land in the else branch.
				Object item = mAdapter.getItem(position);
				
				if (item instanceof ParcelableEntity) {
					
					ParcelableEntity pe = (ParcelableEntity)item;
					ActionTag.edit(TagManagerActivity.this, pe.getEntityValues());
				}
				else {

					AlertDialog.Builder builder = new AlertDialog.Builder(TagManagerActivity.this);
					builder.setInverseBackgroundForced(true);
					builder.setTitle(R.string.label_mode);
					builder.setSingleChoiceItems(UtilsText.getStringArray(TagManagerActivity.this, MainActivity.TAG_FILTER_MODE_LABELS), mFilterMode, 
							new DialogInterface.OnClickListener() {
				        
				        @Override
				        public void onClick(DialogInterface dialog, int item) {
				            
				        	// The chosen index is the same index getView uses into
				        	// TAG_FILTER_MODE_LABELS for the mode row.
				        	mFilterMode = item;
		    				mAdapter.notifyDataSetChanged();
				        	
				            dialog.dismiss();
		    				saveFilter();
				        }
				    });
				    
				    builder.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        if (resultCode == RESULT_OK) {
        	
        	// 650 is the request code of saveNewFilter; the "note" extra carries the title the
        	// user typed.
        	if (requestCode == 650 && data.hasExtra("note")) {
        		
        		String title = data.getStringExtra("note");
        		TagFilter filter = new TagFilter(title, mFilter, mFilterMode);
        		TagFilterPrefs.getInstance(this).addUpdateFilter(filter);
		        PopupEngine.showToast(mContentView, getString(R.string.toast_filter_saved), 1500L);
        	}

    		// Runs for every OK result, so edits made in other screens are reloaded and stale ids
    		// pruned.
    		mAdapter.updateList(false);
        }
        
        super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("unchecked")
	private void applyFilter() {
		
		final ArrayList<TagFilter> filters = TagFilterPrefs.getInstance(this).getFilters();
		
		if (filters.size() == 0) {
			
			Utils.showOkDialog(this, R.string.title_no_saved_filters, R.string.message_no_saved_filters);
			return;
		}

		// Walking backwards keeps indices of unvisited entries stable while removing title-less
		// filters.
		for (int i = filters.size() - 1; i >= 0; i--) {
			
			if (filters.get(i).mTitle == null) {
				
				filters.remove(i);
			}
		}
		
		CharSequence[] items = new CharSequence[filters.size()];
		int[] values = new int[filters.size()];
		int i = 0;
		
        for (TagFilter filter: filters) {
        	
        	items[i] = filter.mTitle;
        	values[i] = i;
    		i++;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_filter);
        // -1 preselects nothing; the clicked index matches the filters list after the title-less
        // ones were removed.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int item) {
				
        		dialog.dismiss();
        		TagFilter filter = filters.get(item);
        		applyFilter(filter);
            }
        });
        
        builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
            	
            	Intent intent = new Intent(TagManagerActivity.this, TagFilterManagerActivity.class);
            	startActivity(intent);
			}});
        
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
	}

	private void applyFilter(TagFilter filter) {

		// A fresh list holds the copied ids; it is persisted by the saveFilter call inside
		// updateList.
		mFilter = new ArrayList<Long>();
		
		for (long tagId: filter.mTags) {
			
			mFilter.add(tagId);
		}
		
		mFilterMode = filter.mMode;
		// Passing false keeps an empty saved filter empty instead of checking every tag.
		mAdapter.updateList(false);
	}

	private void saveNewFilter() {
		
		Intent intent = new Intent(this, NoteEditActivity.class);
		intent.putExtra("note", "");
		// The title editor refuses an empty title, so a result under 650 comes with a title.
		intent.putExtra("allowEmpty", false);
		intent.putExtra("richEdit", false);
		intent.putExtra("hint", getString(R.string.label_saved_filter_title));
		startActivityForResult(intent, 650);
	}
	
	private class TagListAdapter extends BaseAdapter {

		/**
		 * In filter mode position 0 is the mode row (TYPE_MODE); every other position is a tag
		 * row.
		 */
		private static final int TYPE_TAG = 0;
		private static final int TYPE_MODE = 1;
		
		ArrayList<ParcelableEntity> mTags;

		public TagListAdapter() {
			
			updateList(false);
		}

		public void updateList(boolean filterMode) {
			
			ArrayList<ParcelableEntity> list = new ArrayList<ParcelableEntity>();
			
			ContentResolver resolver = getContentResolver();
			
			// inv begins as a copy of the filter, and each id found below is removed from it, so
			// what remains are ids with no matching tag. Example: filter [0,5,9], tags 5 and 7 in
			// filter mode give inv [9], filterAll [0,5,7], and the filter becomes [0,5].
			ArrayList<Long> inv = new ArrayList<Long>(mFilter);
			ArrayList<Long> filterAll = new ArrayList<Long>();
			
			if (mMode == MODE_FILTER) {
				
				// Null entry becomes the "no tags" row, which TagView shows with id 0L.
				list.add(null);
				// 0L has no cursor row, so it is removed by hand to keep it from being pruned.
				inv.remove((Long)0L);
				filterAll.add(0L);
			}
			
			Cursor cursor = resolver.query(PIContract.PITags.CONTENT_URI, PROJECTION_TAG, null, null, "tag_title COLLATE NOCASE");
			
			if (cursor != null) {
				
				ParcelableEntityIterator iter = PIContract.PITagEntity.newEntityIterator(cursor);
				
				while (iter.hasNext()) {
					
					ParcelableEntity pe = iter.next();
					list.add(pe);
					
					long id = pe.getEntityValues().getAsLong("_id");
					inv.remove((Long)id);
					filterAll.add(id);
				}
				
				// Closing the iterator releases the cursor it wraps.
				iter.close();
			}
			
			// drop filter entries of tags that no longer exist
			for (Long tagId: inv) {
				
				mFilter.remove(tagId);
			}
			
			// Refilling happens only for a "check all" request that found the filter empty.
			if (filterMode && mFilter.isEmpty()) {
				
				mFilter.addAll(filterAll);
			}
			
			// Every reload persists the pruned filter.
			saveFilter();

			mTags = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// mTags already includes the null row in filter mode, so the count there is tags + 2:
			// mode row, "no tags" row, tags.
			return mMode == MODE_FILTER ? mTags.size() + 1 : mTags.size();
		}

		@Override
		public int getViewTypeCount() {
		
			return mMode == MODE_FILTER ? 2 : 1;
		}

		@Override
		public int getItemViewType(int position) {
			
			return mMode == MODE_FILTER && position == 0 ? TYPE_MODE : TYPE_TAG;
		}
		
		@Override
		public Object getItem(int position) {

			if (mMode == MODE_FILTER) {
	
				if (position == 0) {
					
					return mFilterMode;
				}
				
				// Shifts past the mode row so position 1 maps to mTags index 0.
				position--;
			}
			
			return mTags.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (getItemViewType(position) == TYPE_TAG) {

				// Casting convertView is safe because the two view types keep tag and mode rows
				// from being recycled into each other.
				TagView view = convertView == null ? new TagView(TagManagerActivity.this) : (TagView)convertView;
				view.setTag((ParcelableEntity)getItem(position));
				return view;
			}
			
			ModeView view = convertView == null ? new ModeView(TagManagerActivity.this) : (ModeView)convertView;
			view.getLeftTextView().setText(R.string.label_mode);
			view.getRightTextView().setText(MainActivity.TAG_FILTER_MODE_LABELS[mFilterMode]);
			return view;
		}
	}

	private class TagView extends IconCheckMenuListItem {
		
		ParcelableEntity mTag;
		Long mId;
		
		public TagView(Context context) {
			
			super(context, TagManagerActivity.this.mMenuDrawable, TagManagerActivity.this.mContentView);
			// A focusable child would stop ListView from delivering row clicks to onItemClick.
			mMenu.setFocusable(false);
			
			if (mMode == MODE_FILTER) {
				
				mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						if (isChecked) {
							
							if (!mFilter.contains(mId)) {
								
								// The contains check keeps ids unique; setTag's setChecked call
								// reaches this listener but finds the filter already matching, so
								// nothing changes.
								mFilter.add(0, mId);
								saveFilter();
							}
						}
						else {
							
							if (mFilter.contains(mId)) {
								
								mFilter.remove(mId);
								saveFilter();
							}
						}
					}
				});
			}
			else {
				
				mCheck.setVisibility(View.GONE);
			}
		}

		@Override
		public int[] getMenuLabels() {
			
			return new int[] {R.string.menu_edit, R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands() {
			
			// Command ids match the cases handled in getMenuListener.
			return new int[] {7004, 7005};
		}
		
		@Override
		public PopupEngine.MenuListener getMenuListener() {
			
			return new PopupEngine.BasicMenuListener() {

				@Override
				public void itemSelected(int id) {
					
					switch (id) {
					case 7004:
						
						ActionTag.edit(TagManagerActivity.this, mTag.getEntityValues());
						break;
						
					case 7005:
						
						ActionTag.delete(mContentView, mTag.getEntityValues(), new Runnable() {
							
							@Override
							public void run() {
								
								// Reload after deletion so the row disappears and its id leaves
								// the filter.
								mAdapter.updateList(false);
							}
						});
						break;
					}
				}
			};
		}
		
		public void setTag(ParcelableEntity tag) {
			
			if (tag == null) {

				mIcon.setBackgroundDrawable(null);
				mName.setText(R.string.label_no_tags);
				mMenu.setVisibility(View.INVISIBLE);
				// Id 0L is what the filter holds for the "no tags" row.
				mId = 0L;
			}
			else {
				
				ContentValues values = tag.getEntityValues();
				// The stored color gets its alpha forced to 0xff so the badge is always opaque.
				mIcon.setBackgroundDrawable(new ColorBadgeDrawable(0xff000000 | values.getAsInteger("tag_color"), mButtonSize));
				// The shared builder is cleared so text and spans from a recycled row do not carry
				// over.
				mBuilder.clear();
				mBuilder.clearSpans();
				mBuilder.append(UtilsText.emojiToString(values.getAsString("tag_icon")));
				mBuilder.append(values.getAsString("tag_title"));
				mName.setText(mBuilder);
				mMenu.setVisibility(View.VISIBLE);
				// mId is set before setChecked below so the check listener sees this row's id.
				mId = values.getAsLong("_id");
			}
			
			// The check box is visible only in filter mode; in manage mode the constructor hides
			// it.
			if (mCheck.getVisibility() == View.VISIBLE) {
				
				mCheck.setChecked(mFilter.contains(mId));
			}
			
			mTag = tag;
		}
	}
	
	/**
	 * Row with a left label, a right value and a bottom divider line. TagListAdapter only sets its
	 * two texts; setItem serves GroupedListAdapter rows whose cookie is a SettingInitializer.
	 */
	public class ModeView extends BaseItemView implements GroupedListAdapter.ItemViewInterface {

		public final static int FONT_SIZE = 20;

		Point mLastCoordinates = new Point(0,0);
		public GroupedListAdapter.GroupedListItem mItem;
		Paint mPaint;
		
		@Override
		public GroupedListAdapter.GroupedListItem getItem() {
			return mItem;
		}
		
		public ModeView(Context context) {
			super(context, TagManagerActivity.this.mListView, false, FONT_SIZE, 0, false);
			mPaint = new Paint();
			mPaint.setColor(ThemePrefs.getInstance(context).getColor(3));
			mRight.setSingleLine(false);
			setBackgroundColor(Color.TRANSPARENT);
			mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
			mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);
		}
	
		@Override
		public void setItem(GroupedListAdapter.GroupedListItem item) {
			
			mItem = item;

			// A null cookie means no initializer; both setItem and isInMenuTrigger handle that
			// case.
			SettingInitializer init = (SettingInitializer)item.mCookie;
			
			mLeft.setText(item.mTitle);
			setLeftIndent(item.mIndentLevel);
			
			if (init != null) {
				
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, init.getRightDrawable(), null);
				mRight.setText(init.getValue());
				// A disabled setting shows its label 3 points smaller, 17 instead of 20.
				mLeft.setTextSize(init.isEnabled() ? FONT_SIZE : FONT_SIZE - 3);
			}
			else {
				
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mRight.setText(null);
				mLeft.setTextSize(FONT_SIZE);
			}
		}
		
		public void setTextColor(boolean selected) {
			
			int color = ThemePrefs.getInstance(getContext()).getColor(selected ? 4 : 7);
			mLeft.setTextColor(color);
			mRight.setTextColor(color);
		}

		@Override
		public Point getLastCoordinates() {
			return mLastCoordinates;
		}

		@Override
		public boolean isInMenuTrigger(int x, int y) {

			SettingInitializer manager = (SettingInitializer)mItem.mCookie;
			return manager == null ? false : manager.isInMenuTrigger(this, x, y);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			
			// Last touch position inside the row, recorded before children handle the event and
			// exposed by getLastCoordinates.
			mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			int width = getMeasuredWidth();
			// Subtracting 1 puts the divider on the last visible pixel row instead of just below
			// the view.
			int height = getMeasuredHeight() - 1;
			canvas.drawLine(0, height, width, height, mPaint);
		}
	}
}

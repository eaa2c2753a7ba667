/*
 * Builds the note-filter sidebar list: a fixed group of four filters, then a folders group and a
 * tags group, each row carrying a count badge. FilterLoadRequest is run by the ModelLoader; it
 * queries folders and tags, posts the new groups to the UI thread, then computes badge counts and
 * posts those in a second runOnUiThread step, so rows can show before their badges do. The adapter
 * reloads on controller event 128 and on explicit reloadData calls. The custom item view draws
 * each badge at the row's right edge, looked up from the row's NoteFilter.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.CalendarController.EventHandler;
import net.ixsaza.pi3.CalendarController.EventInfo;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.ModelLoader.LoadRequest;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.BadgeDrawable;
import net.ixsaza.pi3.data.model.ModelNote.NoteFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class NoteFilterListAdapter extends GroupedListAdapter implements EventHandler {
	
	/**
	 * Group tags that getEmptyGroupLabel matches to choose the message shown when the folders or
	 * tags group has no rows.
	 */
	public static final int FOLDERS_GROUP_TAG = 101;
	public static final int TAGS_GROUP_TAG = 102;

	MainActivity mParent;
	NoteFilter mActiveFilter;
	/**
	 * Derived from the item font size; for example, a size of 30 gives 1.5. It is passed to every
	 * BadgeDrawable.
	 */
	float mScale; // scale for badges
	/**
	 * Badge maps keyed by folder or tag id. They are replaced whole on the UI thread and read from
	 * the item view's onDraw.
	 */
	HashMap<Long, Drawable> mFolderBadges = new HashMap<Long, Drawable>();
	HashMap<Long, Drawable> mTagBadges = new HashMap<Long, Drawable>();
	/**
	 * Badges for the fixed filters, keyed by NoteFilter type (3 to 6).
	 */
	SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();

	// drawables for icons
	Drawable mPIDrawable;
	Drawable mToodledoDrawable;
	Drawable mEvernoteDrawable;
	
	public NoteFilterListAdapter(MainActivity context) {
		super(context, null, "fontNoteP");
		mParent = context;
		final CalendarController controller = CalendarController
				.getInstance(context);
		// Registration is what lets handleEvent receive the event-128 notifications that trigger a
		// reload.
		controller.registerEventHandler(10, this);
		
		// pre-load account icon drawables
		int dim = (int)(Utils.scale(mParent, ITEM_FONT_SIZE) * 1.25f);
		mScale = ITEM_FONT_SIZE / 20f;

		mPIDrawable = Utils.loadAndResize(mParent, R.drawable.icon_pi_online, dim);
		// An alpha of 128 out of 255 draws the icon about half transparent.
		mPIDrawable.setAlpha(128);
		mToodledoDrawable = Utils.loadAndResize(mParent, R.drawable.icon_toodledo, dim);
		mToodledoDrawable.setAlpha(128);
		mEvernoteDrawable = Utils.loadAndResize(mParent, R.drawable.icon_evernote, dim);
		mEvernoteDrawable.setAlpha(128);
		
		// The first load is queued here, so the list fills without any outside call.
		reloadData();
	}
	
	public class FilterLoadRequest implements LoadRequest {

		@Override
		public void processRequest(ModelLoader loader) {			
			final Context ctx = mCtx;
			final ContentResolver resolver = ctx.getContentResolver();
			final TreeGroupPrefs prefs = TreeGroupPrefs.getInstance(ctx);
			final ThemePrefs themes = ThemePrefs.getInstance(ctx);
			final int primaryTextColor = themes.getColor(1);
			final int accentColor = themes.getColor(4);
			final Uri notesUri = PIContract.PINotes.CONTENT_URI;
			
			// make the master group
			final GroupedListGroup allGroup = new GroupedListGroup(NoteFilterListAdapter.this, null, null, false, false, null, null);
			allGroup.add(new GroupedListItem(R.drawable.icon_notes, ctx.getString(R.string.label_filter_note_all), accentColor, new NoteFilter(3)));
			allGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_starred), new NoteFilter(6)));
			allGroup.add(new GroupedListItem(R.drawable.icon_today_tomorrow, ctx.getString(R.string.label_filter_note_today), accentColor, new NoteFilter(4)));
			allGroup.add(new GroupedListItem(R.drawable.icon_voice, ctx.getString(R.string.label_filter_note_voice), accentColor, new NoteFilter(5)));
			
			// make the folders group
			final SpannableStringBuilder sb = new SpannableStringBuilder();
			final GroupedListGroup foldersGroup = new GroupedListGroup(
					NoteFilterListAdapter.this,
					ctx.getString(R.string.label_filter_folders), 
					new NoteFilter(1), 
					true, 
					true, 
					prefs, 
					"appNoteFilterCollapsedFolders"
			);
			foldersGroup.setTag(FOLDERS_GROUP_TAG);
			
			// Only folders whose note calendar is a visible calendar are listed, sorted by title
			// without regard to case.
			Cursor c = resolver.query(
					PIContract.PIFolders.CONTENT_URI, 
					new String[] { "_id", "folder_title", "account_type" }, 
					"noteCalendarId IN (SELECT _id FROM calendars WHERE visible=1)",
					null, 
					"folder_title COLLATE NOCASE"
			);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						sb.clear();
						sb.clearSpans();
						sb.append(c.getString(1));
						
						if (!c.isNull(2)) {
							// Two spaces are appended and the image span covers only the last one,
							// so the icon replaces that space and keeps a one-space gap after the
							// title. Account types other than 1, 2, 6 and 7 get the spaces but no
							// icon.
							sb.append("  ");
							switch(c.getInt(2)) {
								case 1: {
									sb.setSpan(new ImageSpan(mPIDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
									break;
								}
								case 2:
								case 7: {
									sb.setSpan(new ImageSpan(mToodledoDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
									break;
								}
								case 6: {
									sb.setSpan(new ImageSpan(mEvernoteDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
									break;
								}
							}
						}

						foldersGroup.add(new GroupedListItem(R.drawable.icon_folder, 
								new SpannedString(sb), 
								accentColor, 
								new NoteFilter(1, c.getLong(0))));
					} while (c.moveToNext());
				}
				c.close();
			}

			// make the tags group
			final GroupedListGroup tagsGroup = new GroupedListGroup(
					NoteFilterListAdapter.this,
					ctx.getString(R.string.label_filter_tags), 
					new NoteFilter(2), 
					true, 
					true, 
					prefs, 
					"appNoteFilterCollapsedTags"
			);			
			tagsGroup.setTag(TAGS_GROUP_TAG);
			
			c = resolver.query(
					PIContract.PITags.CONTENT_URI, 
					new String[] { "_id", "tag_title", "tag_color", "tag_icon" }, 
					null,
					null, 
					"tag_title COLLATE NOCASE"
			);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// The row title is the emoji derived from tag_icon followed by the tag
						// title.
						GroupedListItem item = new GroupedListItem(R.drawable.icon_tag, 
								UtilsText.emojiToString(c.getString(3)) + c.getString(1),  
								new NoteFilter(2, c.getLong(0)));
						
						// tag colors equal to the theme color get a contrasting shade for visibility
						int iconClr = c.getInt(2);
						// A tag colour equal to the theme's text colour is swapped for its
						// contrast colour. A pure black or pure white result is softened to
						// 0xff222222 or 0xffeeeeee.
						if(iconClr == primaryTextColor) {
							iconClr = Utils.getContrastColor(iconClr);
							if(iconClr == Color.BLACK) {
								iconClr = 0xff222222;
							} else if(iconClr == Color.WHITE) {
								iconClr = 0xffeeeeee;
							}
						}

						item.mIconColor = iconClr;
						tagsGroup.add(item);
					} while (c.moveToNext());
				}
				c.close();
			}

			final GroupedListGroup finalFoldersGroup = foldersGroup;
			mParent.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Records whether this is the first fill, so the scroll to the active filter
					// below happens only on the initial load and not on every reload.
					final boolean isEmpty = mGroups.size() == 0;
					mGroups.clear();
					
					mGroups.add(allGroup);

					mGroups.add(finalFoldersGroup);
					mGroups.add(tagsGroup);
				
					notifyDataSetChanged();
					
					final int pos =  getActivePosition();
					if (mListView != null && isEmpty) {
						mListView.post(new Runnable() {
							public void run() {
								// The list scrolls only when the active row lies outside the
								// visible range. A row at the last visible position also counts as
								// outside, since it may be only partly shown.
								if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos) {
									mListView.setSelection(pos);
								}
							}
						});
					}
				}						
			});
			
			// Fresh maps are filled off the UI thread and swapped in later, so onDraw never reads
			// a half-built map.
			final HashMap<Long, Drawable> folderBadges = new HashMap<Long, Drawable>();
			final HashMap<Long, Drawable> tagBadges = new HashMap<Long, Drawable>();
			final SparseArray<Drawable> otherBadges = new SparseArray<Drawable>();

			// load selection counts
			int counts[] = new int[] { 3, 4, 5, 6 };
			for(int type : counts) {
				final Cursor cc = resolver.query(
						notesUri, 
						new String[] { "count(*)" }, 
						"(" + NoteFilter.getFilterSelection(type, 0L) + ") AND visible=1", 
						null, 
						null
				);
				if (cc != null) {
					if (cc.moveToFirst()) {												
						String countString = cc.getString(0);						
						// A count string that starts with '0' means zero matches, and that filter
						// gets no badge.
						if(countString.charAt(0) != '0') {
							Drawable bd = new BadgeDrawable(ctx, countString, mScale, true);
							otherBadges.put(type, bd);
						} else {
							otherBadges.delete(type);
						}
					}
					cc.close();
				}
			}
			
			// load groupings
			addGroupedBadge(resolver, folderBadges, PIContract.PINotes.STATS_FOLDERS_URI, "statsFolderId");
			addGroupedBadge(resolver, tagBadges, PIContract.PINotes.STATS_TAGS_URI, "statsTagId");
			
			// The second UI post installs the badge maps and redraws, so the badges appear after
			// the rows.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFolderBadges = folderBadges;
					mTagBadges = tagBadges;
					mOtherBadges = otherBadges;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void skipRequest(ModelLoader loader) { 		
			
		}		
	}
	
	@Override
	public void showMenu(View view, GroupedListGroup group, int x, int y) {
		
		if(!(group.mCookie instanceof NoteFilter)) { 
			return;
		}
		NoteFilter filter = (NoteFilter) group.mCookie;
		ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
		ArrayList<Integer> menuValues = new ArrayList<Integer>();

		Context ctx = mCtx;
		if(filter.getType() == 1) {
			menuItems.add(ctx.getString(R.string.menu_new_folder));
			menuValues.add(6000);
			menuItems.add(ctx.getString(R.string.menu_edit_folders));
			menuValues.add(6001);
		} else if(filter.getType() == 2) {
			menuItems.add(ctx.getString(R.string.menu_new_tag));
			menuValues.add(6002);
			menuItems.add(ctx.getString(R.string.menu_edit_tags));
			menuValues.add(6003);
		}
		
		if(menuItems.size() != 0) {
			Point p = new Point(x, y);
			// The touch point is converted from the view's coordinates into the popup wrapper's
			// coordinates before the popup is placed.
			Utils.translateCoordinates(p, view, mParent.getPopupWrapper());
			
			PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(menuItems), Utils.toArrayInt(menuValues), 
					p, PopupEngine.MenuDirection.UP_LEFT, mParent);
		}
	}
	
	/**
	 * Each call queues a new FilterLoadRequest, which rebuilds all groups and badges.
	 */
	public void reloadData() {
		mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
	}
	
	public NoteFilter getActiveFilter() {
		return mActiveFilter;
	}
	
	public void setActiveFilter(NoteFilter filter) {
		mActiveFilter = filter;
		notifyDataSetChanged();
	}
	
	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		// Groups other than folders and tags return 0.
		if(group.getTag() == FOLDERS_GROUP_TAG) {
			return R.string.label_no_folders_configured;
		} else if(group.getTag() == TAGS_GROUP_TAG) {
			return R.string.label_no_tags_configured;
		} else {
			return 0;
		}
	}
	
	public int getActivePosition() {
		// With no active filter the position is 0, which is the top of the list.
		return mActiveFilter == null ? 0 : getFilterPosition(mActiveFilter);
	}
	
	public int getFilterPosition(NoteFilter filter) {
		return getPositionByCookie(1, filter);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is re-marked on every bind, so changing the active filter only needs
		// notifyDataSetChanged.
		View v = super.getView(position, convertView, parent);
		if(v instanceof ItemView) {
			ItemView iv = (ItemView)v;
			iv.setMarked(mActiveFilter != null && mActiveFilter.equals(iv.getItem().mCookie));
		}
		return v;
	}
	
	@Override
	protected View createItemView() {
		// A cookie with non-zero details looks up the folder map (type 1) or the tag map (type 2)
		// by id. For example, NoteFilter(1, 42) reads mFolderBadges.get(42), while NoteFilter(4)
		// reads mOtherBadges.get(4). The badge is right-aligned and centred vertically: a 48px row
		// with a 20px badge gets top 14 and bottom 34.
		return new ItemView(mListView.getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				
				NoteFilter nf = (NoteFilter) getItem().mCookie;
				Drawable badge = null;
				if(nf.getDetails() != 0) {
					if(nf.getType() == 1) {
						badge = mFolderBadges.get(nf.getDetails());
					} else if(nf.getType() == 2) {
						badge = mTagBadges.get(nf.getDetails());
					}
				} else {
					badge = mOtherBadges.get(nf.getType());
				}
				
				if(badge != null) {
					int viewWidth = getMeasuredWidth();
					int viewHeight = getMeasuredHeight();
					int height = badge.getIntrinsicHeight();
					badge.setBounds(viewWidth - badge.getIntrinsicWidth(), 
							(viewHeight - height) / 2, viewWidth, (viewHeight + height) / 2);
					badge.draw(canvas);
				}
			}
		};
	}
	
	/**
	 * Reads one row per folder or tag from the stats URI, skipping rows whose id is 0. It stores a
	 * badge for each non-zero count under that id, in a map the caller later swaps in.
	 */
	private void addGroupedBadge(ContentResolver resolver, HashMap<Long, Drawable> destMap, Uri uri, String groupName) {
		// select grouping
		Cursor cc = resolver.query(
				uri, 
				new String[] {groupName, "statsCount"},
				groupName + "!= 0",
				null, 
				null
		);
		if (cc != null) {
			if (cc.moveToFirst()) {		
				do {
					Long folderId = cc.getLong(0);							
					String countString = cc.getString(1);						
					if(countString.charAt(0) != '0') {
						Drawable bd = new BadgeDrawable(mParent, countString, mScale, true);
						destMap.put(folderId, bd);
					} else {
						destMap.remove(folderId);
					}
				} while(cc.moveToNext());
			}
			cc.close();
		}
	}	

	@Override
	public void handleEvent(EventInfo event) {
		// Only event type 128 triggers a reload, which matches the mask returned by
		// getSupportedEventTypes.
		if (event.eventType == 128L) {
			reloadData();
		}
	}

	@Override
	public long getSupportedEventTypes() {
		return 128L;
	}
}

/*
 * Feeds a grouped list of task filters: a main group and a system group built in code, plus
 * folders, contexts, tags and smart groups read from the content provider. Each item carries a
 * TaskFilter cookie and may show a count badge at its right edge. reloadData queues a
 * FilterLoadRequest on the activity's loader. Its processRequest queries the provider, posts the
 * rebuilt groups through loader.mHandler, then fills copies of the five badge maps and posts a
 * second runnable that swaps them in. Item views read those maps by the cookie's type and details,
 * getView marks the item equal to mActiveFilter, and a controller event of type 128 triggers the
 * same reload.
 */
package net.ixsaza.pi3.mainview.task;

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
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.BadgeDrawable;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTask.TaskFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class TaskFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
   /**
    * Owning activity; it supplies the handler reloadData posts to, the loader that runs
    * FilterLoadRequest, and the popup wrapper that showMenu draws into.
    */
   MainActivity         mParent  = null;
   
   // badges by category
   HashMap<Long, Drawable> mFolderBadges  = new HashMap<Long, Drawable>();
   /**
    * Like mFolderBadges, this is keyed by the entity id held in an item cookie's details.
    * processRequest never edits these maps in place; it replaces each field with a freshly filled
    * copy.
    */
   HashMap<Long, Drawable> mContextBadges = new HashMap<Long, Drawable>();
   HashMap<Long, Drawable> mTagBadges     = new HashMap<Long, Drawable>();
   HashMap<Long, Drawable> mSgBadges      = new HashMap<Long, Drawable>();
   /**
    * Ratio of ITEM_FONT_SIZE to 20, handed to every BadgeDrawable so badge size follows the item
    * font; a font size of 16 gives 0.8.
    */
   float mScale;
   
   // account type icons
   Drawable mPIDrawable       = null;
   /**
    * These four icons are loaded at iconDim and dimmed in the constructor, then attached by
    * ImageSpan after folder and context titles; every span built from one of them shares that same
    * Drawable instance.
    */
   Drawable mToodledoDrawable = null;
   Drawable mGTaskDrawable    = null;
   Drawable mExTaskDrawable   = null;
   
   // currently selected filter
   ModelTask.TaskFilter mActiveFilter = null;
   
   /**
    * Count badges for items whose cookie has details 0, keyed by the cookie's type, so the item
    * with cookie type 22 reads key 22.
    */
   SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();
   
   /**
    * Registration with the CalendarController happens here, and reloadData only queues a load, so
    * groups and badges stay empty until FilterLoadRequest's posted runnables have run.
    */
   public TaskFilterListAdapter(MainActivity parent)
   {
      super(parent, null, "fontTaskP");

      mParent = parent;
      CalendarController.getInstance(mParent).registerEventHandler(7, this);

      // scale account icons to the item font size
      int iconDim = (int)(Utils.scale(mParent, ITEM_FONT_SIZE) * 1.25f);
      // mScale is derived from the raw font size, while iconDim uses the scaled size times 1.25.
      mScale = ITEM_FONT_SIZE / 20.0f;
      mPIDrawable       = Utils.loadAndResize(mParent, R.drawable.icon_pi_online, iconDim);
      mToodledoDrawable = Utils.loadAndResize(mParent, R.drawable.icon_toodledo,     iconDim);
      mGTaskDrawable    = Utils.loadAndResize(mParent, R.drawable.icon_gtask,        iconDim);
      mExTaskDrawable   = Utils.loadAndResize(mParent, R.drawable.icon_exchange,     iconDim);
      // Alpha 128 out of 255 draws each account icon at about half opacity, and because the
      // Drawables are shared, this applies to every label that shows them.
      mPIDrawable.       setAlpha(128);
      mToodledoDrawable. setAlpha(128);
      mGTaskDrawable.    setAlpha(128);
      mExTaskDrawable.   setAlpha(128);
      
      // fill out local content
      reloadData();
   }

   /**
    * Acts only on a group header whose cookie is a TaskFilter. The main and system groups are
    * built with a null cookie, which fails the instanceof test, so they return at once.
    */
   public void showMenu(View v, GroupedListGroup group, int x, int y)
   {
      if (! (group.mCookie instanceof ModelTask.TaskFilter)) return;
      ModelTask.TaskFilter taskFilter = (ModelTask.TaskFilter)group.mCookie;

      ArrayList<CharSequence> entryText = new ArrayList<CharSequence>();
      ArrayList<Integer>      entryIds  = new ArrayList<Integer>();
      Context ctx = mCtx;
      
      
      // Each handled type adds a pair of ids, new then edit; type 11 yields 6004 and 6005. Texts
      // and ids are added in step, so index i of one list matches index i of the other when both
      // reach PopupEngine. Any other type leaves both lists empty and no popup is shown.
      if (taskFilter.getType() == 10)
      {
         entryText.add(ctx.getString(R.string.menu_new_folder)  );
         entryIds .add(6000);
         entryText.add(ctx.getString(R.string.menu_edit_folders));
         entryIds .add(6001);
      }
      else if (taskFilter.getType() == 11)
      {
         entryText.add(ctx.getString(R.string.menu_new_context)  );
         entryIds .add(6004);
         entryText.add(ctx.getString(R.string.menu_edit_contexts));
         entryIds .add(6005);          
      }
      else if (taskFilter.getType() == 12)
      {
         entryText.add(ctx.getString(R.string.menu_new_tag)  );
         entryIds .add(6002);
         entryText.add(ctx.getString(R.string.menu_edit_tags));
         entryIds .add(6003);          
      }
      else if (taskFilter.getType() == 100)
      {
         entryText.add(ctx.getString(R.string.menu_new_sg)  );
         entryIds .add(6008);
         entryText.add(ctx.getString(R.string.menu_edit_sgs));
         entryIds .add(6009);          
      }
      
      // show popup (if needed)
      if (entryText.size() != 0)
      {
         // x and y are relative to v, so they are translated into the popup wrapper's coordinates,
         // where the menu is actually shown.
         Point point = new Point(x, y);
         Utils.translateCoordinates(point, v, mParent.getPopupWrapper());
         PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(entryText), Utils.toArrayInt(entryIds), point, PopupEngine.MenuDirection.UP_LEFT, mParent);          
      }

   }
   
   /**
    * The FilterLoadRequest reaches the loader only when mParent.mHandler runs this runnable. Each
    * call queues a new full reload; repeated calls are not merged.
    */
   public void reloadData()
   {
      mParent.mHandler.post(new Runnable() 
      {
         public void run() 
         {
            mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
         }
      });
   }

   
   public ModelTask.TaskFilter getActiveFilter()
   {
      return mActiveFilter;
   }

   /**
    * Only stores the filter and refreshes views; getView re-evaluates the mark on every bound
    * item, so the groups need no rebuild.
    */
   public void setActiveFilter(ModelTask.TaskFilter activeFilter)
   {
      mActiveFilter = activeFilter;
      notifyDataSetChanged();
   }

   @Override
   protected int getEmptyGroupLabel(GroupedListGroup group)
   {
      // Matches the tags assigned in processRequest; the untagged main and system groups get 0.
      if (group.getTag() == FOLDERS_GROUP_TAG)
      {
         return R.string.label_no_folders_configured;
      }
      else if (group.getTag() == CONTEXTS_GROUP_TAG)
      {
         return R.string.label_no_contexts_configured;
      }
      else if (group.getTag() == TAGS_GROUP_TAG)
      {
         return R.string.label_no_tags_configured;
      }
      else if (group.getTag() == SG_GROUP_TAG)
      {
         return R.string.label_no_smart_groups_configured;
      }
      
      return 0;
   }
   
   /**
    * Falls back to position 0 when no filter is active. The loader's publish step uses this to
    * scroll the active item into view on the first load.
    */
   public int getActivePosition()
   {
      return mActiveFilter != null ? getFilterPosition(mActiveFilter) : 0;
   }
   
   public int getFilterPosition(ModelTask.TaskFilter filter)
   {
      // The lookup goes through the base class by cookie, so it finds the item whose TaskFilter
      // cookie matches filter.
      return getPositionByCookie(1, filter);
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View view = super.getView(position, convertView, parent);
      
      // Views are recycled, so setMarked is called with true or false on every bind; skipping the
      // false case would leave a stale mark on a reused view.
      if (view instanceof ItemView)
      {
         ItemView item = (ItemView)view;
         item.setMarked(mActiveFilter != null && mActiveFilter.equals(item.getItem().mCookie));
      }
      
      return view;
   }

   @Override
   protected View createItemView()
   {
      // Each item view draws its badge after its normal content and looks it up from the current
      // maps on every paint. Swapping the map fields and calling notifyDataSetChanged is therefore
      // enough to show new counts.
      return new ItemView(mListView.getContext())
      {
         protected void onDraw(Canvas canvas)
         {
            super.onDraw(canvas);

            // render badge if stored locally
            ModelTask.TaskFilter cookie = (ModelTask.TaskFilter)getItem().mCookie;
            // The cast relies on every item cookie being a TaskFilter, which holds for all items
            // processRequest builds. An item with cookie type 10 and details 42 reads
            // mFolderBadges key 42.
            Drawable badge = null;

            // badge per individual folder, context, tag or smart group
            if (cookie.getDetails() != 0)
            {
               // attempt different source maps according to cookie type 
               if      (cookie.getType() == 10)  badge = mFolderBadges .get(cookie.getDetails());
               else if (cookie.getType() == 11) badge = mContextBadges.get(cookie.getDetails());
               else if (cookie.getType() == 12)     badge = mTagBadges    .get(cookie.getDetails());
               else if (cookie.getType() == 100)  badge = mSgBadges     .get(cookie.getDetails());
            }
            // badge per cookie type
            else
            {
               // Items with details 0, the main and system items, are looked up by type alone.
               badge = mOtherBadges.get(cookie.getType());
            }

            if (badge != null)
            {
               int width  = getMeasuredWidth();
               int height = getMeasuredHeight();
               int size   = badge.getIntrinsicHeight();
               
               // The badge is right-aligned and vertically centred. For a 300 by 48 view and a 30
               // by 20 badge, the bounds are left 270, top 14, right 300, bottom 34.
               badge.setBounds(width - badge.getIntrinsicWidth(), (height - size) / 2, width, (height + size) / 2);            
               badge.draw(canvas);
            }                       
         }
      };
   }

   
   /**
    * Reads one row per id from a stats URI, with its count in statsCount; the selection drops rows
    * whose id is 0. A count text such as "7" stores a new BadgeDrawable under that id, while "0"
    * removes the id's badge from badgeList.
    */
   private void addGroupedBadge(ContentResolver cr, HashMap<Long, Drawable> badgeList, Uri uri, String fieldName)
   {
      Cursor query = cr.query(uri, new String[] {fieldName, "statsCount"}, fieldName + "!= 0", null, null);

      if (query != null)
      {
         if (query.moveToFirst())
         {
            do
            {
               // Column order follows the projection: 0 is the id field, 1 is statsCount read as
               // text.
               Long   id  = query.getLong(0);
               String txt = query.getString(1);
               
               if (txt.charAt(0) != '0') 
               {
                  badgeList.put(id, new BadgeDrawable(mParent, txt, mScale, true));
               }
               else
               {
                  badgeList.remove(id);
               }
            }
            while (query.moveToNext());
         }
         
         // Closed whether or not the cursor had rows.
         query.close();
      }

   }
   
   

   /**
    * Set on the four entity groups in processRequest and compared in getEmptyGroupLabel to choose
    * each group's empty text.
    */
   public static final int FOLDERS_GROUP_TAG = 101;
   public static final int CONTEXTS_GROUP_TAG = 102;
   public static final int TAGS_GROUP_TAG      = 103;
   public static final int SG_GROUP_TAG      = 104;

   /**
    * All provider queries run in processRequest. Every change to adapter fields is posted back
    * through loader.mHandler rather than made directly.
    */
   public class FilterLoadRequest implements ModelLoader.LoadRequest
   {
      public FilterLoadRequest()
      {
      }

      /**
       * Does nothing, so a skipped request leaves the current groups and badges unchanged.
       */
      public void skipRequest(ModelLoader loader)
      {
      }
      
      /**
       * The groups are posted before the count queries run, so the rebuilt list can appear without
       * waiting for the counts, which follow in a second post.
       */
      public void processRequest(final ModelLoader loader)
      {
         Context ctx = mCtx;
         ContentResolver cr = ctx.getContentResolver();
         TreeGroupPrefs treePrefs = TreeGroupPrefs.getInstance(ctx);         

         final ThemePrefs tp = ThemePrefs.getInstance(ctx);
         // WHITE is only compared with tag colours below; OTHER is the icon colour passed to most
         // items.
         final int WHITE = tp.getColor(1);
         final int OTHER = tp.getColor(4);
         
         // pre-create filter specific listings and groups
         final GroupedListGroup mainGr     = new GroupedListGroup(TaskFilterListAdapter.this, null, null, false, false, treePrefs, "appTaskFilterCollapsedMain"    );
         // Each group keeps its own TreeGroupPrefs key. Only the groups given a TaskFilter cookie
         // of 10, 11, 12 or 100 get a menu from showMenu.
         final GroupedListGroup groupGr    = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_groups     ), null                                     , false, true , treePrefs, "appTaskFilterCollapsedGroups"  );
         final GroupedListGroup folderGr   = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_folders    ), new TaskFilter(10   ), true , true, treePrefs, "appTaskFilterCollapsedFolders");
         final GroupedListGroup contextGr  = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_contexts   ), new TaskFilter(11  ), true , true, treePrefs, "appTaskFilterCollapsedContexts");
         final GroupedListGroup tagGr      = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_tags       ), new TaskFilter(12      ), true , true, treePrefs, "appTaskFilterCollapsedTags"    );
         final GroupedListGroup sgGr       = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_smart_groups), new TaskFilter(100), true , true, treePrefs, "appTaskFilterCollapsedSmartGroups"    );

         // assign tags for later processing         
         folderGr.setTag(TaskFilterListAdapter.FOLDERS_GROUP_TAG  );
         // Without these tags getEmptyGroupLabel would return 0 for these groups too.
         contextGr.setTag(TaskFilterListAdapter.CONTEXTS_GROUP_TAG );
         tagGr.setTag(TaskFilterListAdapter.TAGS_GROUP_TAG     );
         sgGr.setTag(TaskFilterListAdapter.SG_GROUP_TAG     );

         // create main display filter list 
         mainGr.add(new GroupedListItem(R.drawable.icon_inbox       , ctx.getString(R.string.label_filter_inbox          ), OTHER, new TaskFilter(0          )));
         // Starred is built without OTHER, unlike its neighbours, so it goes through the
         // GroupedListItem constructor with no colour argument; the overdue item below does the
         // same.
         mainGr.add(new GroupedListItem(R.drawable.icon_starred     , ctx.getString(R.string.label_filter_starred        ),        new TaskFilter(1           )));
         mainGr.add(new GroupedListItem(R.drawable.icon_action_next_action, ctx.getString(R.string.label_filter_next_action   ), OTHER, new TaskFilter(2   )));            

         // create system groupings
         groupGr.add(new GroupedListItem(R.drawable.icon_all_active    , ctx.getString(R.string.label_filter_all_active     ), OTHER, new TaskFilter(20     )));
         groupGr.add(new GroupedListItem(R.drawable.icon_in_progress   , ctx.getString(R.string.label_filter_in_progress     ), OTHER, new TaskFilter(21    )));
         groupGr.add(new GroupedListItem(R.drawable.icon_overdue       , ctx.getString(R.string.label_filter_overdue          ),        new TaskFilter(22        )));
         groupGr.add(new GroupedListItem(R.drawable.icon_today_tomorrow, ctx.getString(R.string.label_filter_today_tomorrow   ), OTHER, new TaskFilter(23 )));
         groupGr.add(new GroupedListItem(R.drawable.icon_undated       , ctx.getString(R.string.label_filter_undated          ), OTHER, new TaskFilter(24        )));
         groupGr.add(new GroupedListItem(R.drawable.icon_notes         , ctx.getString(R.string.label_filter_notes            ), OTHER, new TaskFilter(25          )));
         groupGr.add(new GroupedListItem(R.drawable.icon_completed_today, ctx.getString(R.string.label_filter_completed_today), OTHER, new TaskFilter(26)));
         groupGr.add(new GroupedListItem(R.drawable.icon_completed     , ctx.getString(R.string.label_filter_completed        ), OTHER, new TaskFilter(27      )));

         // spanned string which holds the subgroup label
         SpannableStringBuilder sb = new SpannableStringBuilder();         
         
         // assemble folders
         Cursor query = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] {"_id", "folder_title", "account_type"}, "taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null, "folder_title COLLATE NOCASE");
         // Only folders whose taskCalendarId is in a visible calendar are listed, ordered by title
         // ignoring case. A null cursor leaves the folder group empty.
         if (query != null)
         {
            if (query.moveToFirst())
            {
               do
               {
                  // reset label
                  sb.clear();
                  // The builder is reused for every row: clear() drops the text and clearSpans()
                  // drops the previous row's ImageSpan. This works because each item receives its
                  // own SpannedString copy of the builder.
                  sb.clearSpans();
                  // A null title shows the label_no_name text instead.
                  sb.append(UtilsText.notNull(mCtx, query.getString(1), R.string.label_no_name));

                  
                  // add icon according to account type
                  if (!query.isNull(2))
                  {
                     // The ImageSpan below covers only the last of the two spaces, leaving the
                     // first as a gap. The title "Home" becomes "Home  " with length 6, and the
                     // icon spans index 5 to 6.
                     sb.append("  ");
                     
                     // Types 2 and 7 share one icon. A type not listed still gets the two spaces
                     // but no icon.
                     switch(query.getInt(2))
                     {
                        case 2:
                        case 7:
                           sb.setSpan(new ImageSpan(mToodledoDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;

                        case 3:
                           sb.setSpan(new ImageSpan(mGTaskDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;

                        case 4:
                           sb.setSpan(new ImageSpan(mExTaskDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;

                        case 1:
                           sb.setSpan(new ImageSpan(mPIDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;
                     }
                  } // if account type exists
                  
                  // add item
                  folderGr.add(new GroupedListItem(R.drawable.icon_folder, new SpannedString(sb), OTHER, new TaskFilter(10, query.getLong(0))));
               }
               while(query.moveToNext());
            }

            query.close();
         }

         
         // assemble contexts
         query = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {"_id", "context_title", "account_type", "context_icon"}, "taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null, "context_title COLLATE NOCASE");
         // Same visible-calendar restriction and case-insensitive ordering as the folder query.
         if (query != null)
         {
            if (query.moveToFirst())
            {
               do
               {
                  // reset label
                  sb.clear();
                  sb.clearSpans();
                  
                  // The emoji text from context_icon goes first, and the title follows directly
                  // with no separator.
                  sb.append(UtilsText.emojiToString(query.getString(3)));
                  sb.append(UtilsText.notNull(mCtx, query.getString(1), R.string.label_no_name));
                  
                  
                  // add icon according to account type
                  if (!query.isNull(2))
                  {
                     sb.append("  ");

                     // Here only types 2, 7 and 1 get an icon; any other type keeps just the
                     // trailing spaces.
                     switch(query.getInt(2))
                     {
                        case 2:
                        case 7:
                           sb.setSpan(new ImageSpan(mToodledoDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;
                           
                        case 1:
                           sb.setSpan(new ImageSpan(mPIDrawable), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;
                     }
                  } // if account type exists
                  
                  // add item
                  contextGr.add(new GroupedListItem(R.drawable.icon_context, new SpannedString(sb), OTHER, new TaskFilter(11, query.getLong(0))));
               }
               while(query.moveToNext());
            }

            query.close();
         }
         
         
         
         // assemble tags
         query = cr.query(PIContract.PITags.CONTENT_URI, new String[] {"_id", "tag_title", "tag_color", "tag_icon"}, null, null, "tag_title COLLATE NOCASE");
         // No selection here, so every tag is listed regardless of calendar visibility.
         if (query != null)
         {
            if (query.moveToFirst())
            {
               do
               {
                  // create tag item
                  GroupedListItem item = new GroupedListItem(R.drawable.icon_tag, UtilsText.emojiToString(query.getString(3)) + query.getString(1), new TaskFilter(12, query.getLong(0)));
                  
                  // keep the tag icon visible against the list background
                  int color = query.getInt(2);
                  // A tag colour equal to theme colour 1 is swapped for its contrast colour. A
                  // pure black or white result is then softened to dark grey 0xff222222 or light
                  // grey 0xffEEEEEE.
                  if (color == WHITE) 
                  {
                     color = Utils.getContrastColor(color);
                     
                     if      (color == Color.BLACK) color = 0xff222222;
                     else if (color == Color.WHITE) color = 0xffEEEEEE;
                  }
                  
                  // Set on the item instead of passing OTHER, so each tag icon is tinted with its
                  // own colour.
                  item.mIconColor = color;
                  tagGr.add(item);
               }
               while(query.moveToNext());
            }

            query.close();
         }

         
         
         // assemble smart groups
         query = cr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] {"_id", "title", "predicate_parsed"}, null, null, "title COLLATE NOCASE");
         if (query != null)
         {
            if (query.moveToFirst())
            {
               do
               {
                  TaskFilter taskFilter = new TaskFilter(100, query.getLong(0));
                  // predicate_parsed is kept in the filter's extras; the count loop below uses it
                  // directly as a query selection.
                  taskFilter.setExtras(query.getString(2));
                  GroupedListItem item = new GroupedListItem(R.drawable.icon_sg, query.getString(1), OTHER, taskFilter);
                  
                  sgGr.add(item);
               }
               while(query.moveToNext());
            }

            query.close();
         }

         
         // publish the new groups on the loader's handler
         loader.mHandler.post(new Runnable() 
         {
            public void run() 
            {
               // True only when nothing had been published before, which gates the scroll below.
               boolean empty = mGroups.size() == 0;
               
               mGroups.clear();
               // The display order (main, folders, contexts, tags, system groups, smart groups)
               // differs from the build order above.
               mGroups.add(mainGr);
               mGroups.add(folderGr);
               mGroups.add(contextGr);
               mGroups.add(tagGr);
               mGroups.add(groupGr);
               mGroups.add(sgGr);
               notifyDataSetChanged();

               // on first load, scroll the active filter into view if necessary
               final int pos = getActivePosition();             
               // pos is computed after the new groups are in place, so it refers to the rebuilt
               // list. Later reloads skip the scroll and keep the user's position. mListView.post
               // runs the visibility check later on the view's queue instead of right away.
               if (mListView != null && empty)
               {
                  mListView.post(new Runnable() 
                  {
                     public void run() 
                     {
                        // With rows 0 to 9 visible and pos 14, the second test holds and
                        // setSelection(14) brings the item into view.
                        if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() < pos)
                        {
                           mListView.setSelection(pos);
                        }
                     }
                  });
               }
            }
         });
         
         // update counters into copies of the maps; they are published on the UI thread below
         final SparseArray<Drawable> otherBadges = mOtherBadges.clone();
         // Each copy starts with the previous badges; the queries below add or remove entries in
         // it.
         final HashMap<Long, Drawable> folderBadges = new HashMap<Long, Drawable>(mFolderBadges);
         final HashMap<Long, Drawable> contextBadges = new HashMap<Long, Drawable>(mContextBadges);
         final HashMap<Long, Drawable> tagBadges = new HashMap<Long, Drawable>(mTagBadges);
         final HashMap<Long, Drawable> sgBadges = new HashMap<Long, Drawable>(mSgBadges);
         // update counters - general system counters
         int[] badges = {0, 1, 2, 
                               20, 21, 22, 23, 24,
                               25, 26, 27};
         // One count per main and system item type, using details 0L and no extras. The
         // parentheses around the generated selection keep any OR inside it from escaping the AND
         // visible=1.
         for (int badge : badges)
         {
            query = cr.query(PIContract.PITasks.CONTENT_URI, 
                             new String[] {"count(*)"}, 
                             "(" + TaskFilter.getFilterSelection(ctx, badge, 0L, null) + ") AND visible=1", 
                             null, 
                             null);
            
            if (query != null)
            {
               if (query.moveToFirst())
               {
                  // count(*) is read as text, and a first character of '0' means a count of zero:
                  // "0" deletes the key, "15" stores a badge showing 15.
                  String txt = query.getString(0);
                  if (txt.charAt(0) != '0') 
                  {
                     Drawable drawable = new BadgeDrawable(ctx, txt, mScale, true); 
                     otherBadges.put(badge, drawable);
                  }
                  else
                  {
                     otherBadges.delete(badge);
                  }
               }
               
               query.close();
            }
         }
         
         // badges for various grouped items
         addGroupedBadge(cr, folderBadges , PIContract.PITasks.STATS_FOLDERS_URI, "statsFolderId");
         // There is no stats URI for smart groups; their counts come from the loop below.
         addGroupedBadge(cr, contextBadges, PIContract.PITasks.STATS_CONTEXTS_URI, "statsContextId");
         addGroupedBadge(cr, tagBadges    , PIContract.PITasks.STATS_TAGS_URI , "statsTagId");
         
         // handle smartgroups
         for(GroupedListItem item : sgGr)
         {
            // Iterates the items just built, so the counts match the smart groups being published.
            TaskFilter taskFilter = (TaskFilter)item.mCookie;
            
            query = cr.query(PIContract.PITasks.CONTENT_URI, 
                             new String[] {"count(*)"}, 
                             "(" + taskFilter.getExtras().replace("%JD_TODAY%", "" + UtilsDate.getTodayJulianDay()) + ") AND visible=1", 
                             null, 
                             null);            

            if (query != null)
            {
               if (query.moveToFirst())
               {      
                  String txt = query.getString(0);
                  if (txt.charAt(0) != '0') 
                  {
                     Drawable drawable = new BadgeDrawable(ctx, txt, mScale, true);                   
                     sgBadges.put(taskFilter.getDetails(), drawable);
                  }
                  else
                  {
                     sgBadges.remove(taskFilter.getDetails());
                  }
               }
               
               query.close();
            }
         }
         
         
         // This post is queued after the groups post, so counts are applied after the list
         // structure.
         loader.mHandler.post(new Runnable() 
         {
            public void run() 
            {
               // All five fields are replaced in one runnable followed by a single
               // notifyDataSetChanged, so the next repaint sees one consistent set of counts.
               mOtherBadges = otherBadges;
               mFolderBadges = folderBadges;
               mContextBadges = contextBadges;
               mTagBadges = tagBadges;
               mSgBadges = sgBadges;
               notifyDataSetChanged();
            }
         });
      }
   }
   
   
   @Override
   public void handleEvent(CalendarController.EventInfo e)
   {
      // Only event type 128 triggers a reload; other events are ignored.
      if (e.eventType == 128L)
      {
         reloadData();
      }
   }
   
   @Override
   public long getSupportedEventTypes()
   {
      // Matches the single type handleEvent acts on.
      return 128L;
   }
}

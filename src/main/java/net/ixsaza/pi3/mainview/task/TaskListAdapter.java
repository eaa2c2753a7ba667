/*
 * Loads the tasks for the active filter through the activity's loader, filters them by the
 * activity's tag filter, buckets them into groups chosen by the "appTaskGroup" preference and
 * sorts both groups and items. reloadData queues a TaskLoadRequest whose processRequest builds tag
 * maps, groups and group order, then on the UI thread swaps them into mGroups and calls sortData,
 * which pulls in missing parent tasks and moves child tasks under their parents. mTaskTags and
 * mTagDetails are written by each load and read by grouping and item rendering, and
 * mExpandedParents is static, so expand state is shared by every instance. Calendar controller
 * events either trigger a full reload or just a redraw.
 */
package net.ixsaza.pi3.mainview.task;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

public class TaskListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
	/**
	 * These values serve as the group cookies in progress mode, and sortGroups always sorts that
	 * mode ascending by cookie, so groups appear in this numeric order: overdue first, completed
	 * last.
	 */
	public static final int PROGRESS_GROUP_OVERDUE		= 0;
	public static final int PROGRESS_GROUP_STARTED		= 1;
	public static final int PROGRESS_GROUP_DUE_TODAY	= 2;
	public static final int PROGRESS_GROUP_DUE_TOMORROW	= 3;
	public static final int PROGRESS_GROUP_DUE_WEEK		= 4;
	public static final int PROGRESS_GROUP_DUE_MONTH	= 5;
	public static final int PROGRESS_GROUP_OVER_MONTH	= 6;
	public static final int PROGRESS_GROUP_UNDATED		= 7;
	public static final int PROGRESS_GROUP_COMPLETED	= 8;
	
	ModelTask.TaskFilter	mActiveFilter;
	Drawable				mActiveFilterIcon = null;
	ModelTask				mActiveModel;

	MainActivity			mParent;
	int						mGroupMode;
	int						mCellMode;
	int						mJdToday;
	boolean					mFc;
	ThemePrefs				mTheme;
	ArrayList<TaskSortOrderInfo> mSortOrder;
	boolean					mExpandableParents;
	/**
	 * Ids of parent tasks the user has expanded; static, so the set outlives any one adapter and
	 * is shared by all of them.
	 */
	private static	HashSet<Long> mExpandedParents = new HashSet<Long>();

	/**
	 * Orders items within a group using the current sort order, today's Julian day and the
	 * importance flag; every item's mCookie must be a ModelTask or the cast throws.
	 */
	Comparator<GroupedListItem>	msTasksComparator = new Comparator<GroupedListItem>() {

		@Override
		public int compare(GroupedListItem b1, GroupedListItem b2)
		{
			return ModelComparators.compareTasks((ModelTask)b1.mCookie, (ModelTask)b2.mCookie, mSortOrder, mJdToday, mFc);
		}
	};

	
	public TaskListAdapter(MainActivity parent)
	{
		super(parent, null, "fontTaskP");
		
		mTheme = ThemePrefs.getInstance(parent);

		mParent = parent;
		mSortOrder = TaskSortOrderInfo.stringToArray(parent.getPrefs().getString("appTaskSortOrder1"));
		mJdToday = UtilsDate.getTodayJulianDay();
		// True only when the "taskImportance" preference equals 1; the flag is passed through to
		// every task comparison.
		mFc = mParent.getPrefs().getInt("taskImportance") == 1;
		mExpandableParents = mParent.getPrefs().getBoolean("taskExpandableParents");
		mCellMode = mParent.getPrefs().getInt("appTaskCellMode");
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		
		CalendarController controller = CalendarController.getInstance(parent);
        // handleEvent only acts on the two event types returned by getSupportedEventTypes.
        controller.registerEventHandler(8, this);
        
		mCustomFields = new CustomFieldInitializer[1];
		mCustomFields[0] = new CustomFieldInitializer() {
			@Override
			public boolean isTypeOf(GroupedListItem i) {
				// When expandable parents are on, an item for a child task whose parent id is not
				// in mExpandedParents is drawn as a bare View with nothing configured, instead of
				// a TaskListItem.
				return mExpandableParents && i.mCookie instanceof ModelTask && ((ModelTask)i.mCookie).mParentId != 0 &&
						!mExpandedParents.contains(((ModelTask)i.mCookie).mParentId);
			}
			
			@Override
			public View createView() {
				return new View(mParent);
			}
			
			@Override
			public void configureView(View v, GroupedListItem i, int pos) {
			}
		};
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// Re-reading the cell mode here lets a preference change show up on the next redraw
		// without reloading data.
		mCellMode = mParent.getPrefs().getInt("appTaskCellMode");
		super.notifyDataSetChanged();
		// The content view is invalidated again 100 ms after the data change has been announced.
		mParent.mHandler.postDelayed(new Runnable() {
			public void run() {
				mParent.mContentView.invalidate();
			}
		}, 100);
	}
	
	public void updateGroupMode()
	{
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		reloadData();
	}

	public ModelTask.TaskFilter getActiveFilter() {
		return mActiveFilter;
	}

	public void setActiveFilter(ModelTask.TaskFilter filter) {
		// An equal filter returns early with no reload; a null filter when none is active still
		// reloads, because the check needs a current filter.
		if (mActiveFilter != null && mActiveFilter.equals(filter))
			return;
		
		// Clearing the cached icon makes getActiveFilterIcon rebuild it lazily for the new filter,
		// and the selected task is dropped because it may not be in the new list.
		mActiveFilterIcon = null;
    	mActiveFilter = filter;
    	setActiveModel(null);
    	reloadData();
	}
	
	public Drawable getActiveFilterIcon()
	{
		// The icon is built once per filter and cached until setActiveFilter clears it.
		if (mActiveFilterIcon == null && mActiveFilter != null)
			mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);
		
		return mActiveFilterIcon;
	}

	public Drawable makeActiveFilterIcon(ModelTask.TaskFilter tf)
	{
		FilteredDrawable d = new FilteredDrawable(mParent, tf.getIcon());
		
		// tag filter: tint with the tag's own color
		if (tf.getType() == 12)
		{
			// Reads the tag's color from the content provider; a missing row, a null cursor or a
			// color of 0 leaves the icon untinted.
			Cursor c = mParent.getContentResolver().query(PIContract.PITags.CONTENT_URI.buildUpon().appendPath(Long.toString(tf.getDetails())).build(), new String[] {"tag_color"}, null, null, null);
			if (c != null)
			{
				if (c.moveToFirst()) {
					int color = c.getInt(0);
	
					if (color != 0)
						d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
				c.close();
			}
		} else if (tf.getType() != 22 && tf.getType() != 1)
		{
			d.setColorFilter(mTheme.getColor(5), PorterDuff.Mode.SRC_IN);
		}
		return d;
	}

	public void sortData()
	{
		// Pass one, per group: collects ids of parents not present in the group, loads those tasks
		// and appends them, so every child's parent can be found in the same group.
		for (GroupedListGroup g: mGroups)
		{
			ArrayList<String> ids = new ArrayList<String>();
			for (GroupedListItem li: g)
			{
				ModelTask t = (ModelTask)li.mCookie;
				long parentId = t.mParentId;
				
				if (parentId != 0)
				{
					boolean found = false;

					for (GroupedListItem li1: g)
					{
						ModelTask t1 = (ModelTask)li1.mCookie;
						if (parentId == t1.mId)
						{
							found = true;
							break;
						}
					}
					// Ids are kept as strings with no duplicates, so a parent with several
					// children is loaded once.
					if (!found && !ids.contains(""+parentId))
						ids.add(""+parentId);
				}
			}
			
			// load parents that are missing from the group
			ArrayList<ModelTask> parents = new ArrayList<ModelTask>();
			ModelTask.loadTasks(mCtx, parents, ids);
			
			for (ModelTask t: parents)
				g.add(new GroupedListItem(0, t.getTitle().toString(), t));
		}

		// Pass two resets all indents to 0 before sorting; the third pass relies on 0 meaning the
		// item has not yet been placed under its parent.
		for (GroupedListGroup g: mGroups)
		{
			for (GroupedListItem li: g)
				li.mIndentLevel = 0;
			Collections.sort(g, msTasksComparator);
		}

		// move child tasks right after their parents, repeating the pass on the same group after each move
		GroupedListGroup g = null;
		Iterator<GroupedListGroup> i = mGroups.iterator();
		boolean repeat = false;
				
		// After a move, repeat keeps the same group and restarts j at 0, because the move shifted
		// the indices; the iterator only advances once a full scan of the group makes no move.
		while (i.hasNext() || repeat)
		{
			if (!repeat)
				g = i.next();
		
			repeat = false;
			
			for (int j = 0; j < g.size() && !repeat; j ++)
			{
				try {
					GroupedListItem gi = g.get(j);
					
					// Only top-level children are moved. Each move sets the child's indent to 1
					// and this loop does not reset it, so a group of n items needs at most n moves and
					// the loop ends.
					if (gi.mIndentLevel == 0 && ((ModelTask)gi.mCookie).mParentId != 0)
					{
						long parentId = ((ModelTask)gi.mCookie).mParentId;
						boolean childFound = false;

						// Scans for the parent and then for the first top-level item after it
						// (skipping siblings already indented); the child is moved to that index,
						// which places it after the parent and its earlier-placed children.
						for (int k = 0; k < g.size(); k ++)
						{
							GroupedListItem gp = g.get(k);
							
							// The parent is flagged as having children; it is always present
							// because pass one loaded any missing parent into the group.
							if (((ModelTask)gp.mCookie).mId == parentId) {
								childFound = true;
								((ModelTask)gp.mCookie).setHasChildren(true);
							} else if (childFound && gp.mIndentLevel == 0 && k > 0)
							{
								gi.mIndentLevel = 1;
								g.move(j, k);
								repeat = true;
								childFound = false;
								break;
							}
						}
						
						// No top-level item follows the parent, so the child is moved to the end
						// of the group.
						if (childFound)
						{
							gi.mIndentLevel = 1;
							g.move(j, g.size());
							repeat = true;
						}
					}
				} catch (Exception e) {
					Log.e("PIA3", "Child tasks sorting exception", e);
				}
			}
		}
	}

	/**
	 * Re-sorts the groups already loaded without querying again; sortData must run with the new
	 * order before the groups themselves are reordered.
	 */
	public void sortOrderUpdated() {
		mSortOrder = TaskSortOrderInfo.stringToArray(mParent.getPrefs().getString("appTaskSortOrder1"));
		sortData();
		sortGroups(mGroups);
		notifyDataSetChanged();
	}
	
	public void reloadData() {
		// Today's Julian day is refreshed on each load so date and progress groups follow the
		// current day.
		mJdToday = UtilsDate.getTodayJulianDay();
  		mParent.getLoader().loadCustomRequest(new TaskLoadRequest(mActiveFilter));		
	}

	public class TaskLoadRequest implements ModelLoader.LoadRequest
	{
		/**
		 * The filter is captured when the request is created, so a later setActiveFilter does not
		 * alter a request already queued.
		 */
		ModelTask.TaskFilter	mFilter;
		
		public TaskLoadRequest(ModelTask.TaskFilter filter) {
			mFilter = filter;
		}

		public void processRequest(ModelLoader loader)
		{
			ArrayList<BaseModel>				models = new ArrayList<BaseModel>();
			ModelTask.loadTasks(mParent, models, mFilter);

			HashMap<Long, HashSet<Long>>	tmodels = new HashMap<Long, HashSet<Long>>();
			HashMap<Long, ItemTagDetail.TagInfo> tinfos = new HashMap<Long, ItemTagDetail.TagInfo>();
			
			ItemTagDetail.loadTaskTagDetails(mParent, models, tmodels, tinfos); 
			MainActivityUtils.filterByTags(models, tmodels, mParent.getTagFilter(), mParent.getTagFilterMode());
			
			// The tag maps must be replaced before arrangeModelsByGroups, because tag grouping
			// reads mTaskTags and mTagDetails.
			mTaskTags = tmodels;
			mTagDetails = tinfos;
			
			final ArrayList<GroupedListGroup>	groups = new ArrayList<GroupedListGroup>();
			arrangeModelsByGroups(groups, models);
			sortGroups(groups);
			
			// mGroups is changed only inside this UI-thread runnable, and parent nesting
			// (sortData) runs after the new groups are in place.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mGroups.clear();
					if (groups.size() != 0)
					{
						for (GroupedListGroup g: groups)
							mGroups.add(g);
					}
					else
					{
						// An empty result still leaves one untitled group, so at least one group
						// exists after every load.
						GroupedListGroup g = new GroupedListGroup(TaskListAdapter.this, null, null, false, false, null, null);
						mGroups.add(g);
					}
					sortData();
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * A skipped request leaves the current groups unchanged.
		 */
		public void skipRequest(ModelLoader loader) {
		}
	}
	
	public ModelTask getActiveModel() {
		return mActiveModel;
	}

	public void setActiveModel(ModelTask model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}
	
	public int getActivePosition() {
		if (mActiveModel != null)
			return getModelPosition(mActiveModel);
		// Returns 0 when no task is selected.
		return 0;
	}
	
	public int getModelPosition(ModelTask m)
	{
		return getPositionByCookie(1, m);
	}
	
	protected View createItemView()
	{
		TaskListItem ti = (TaskListItem)mLayoutInflater.inflate(R.layout.list_item_task, null);
		// The item font is ITEM_FONT_SIZE scaled by 1/20; for example a size of 20 gives a factor
		// of 1.0.
		ti.init(ITEM_FONT_SIZE / 20.0f);
		return ti;
	}

	protected void configureItemView(View v, GroupedListItem item, int position)
	{
		final ModelTask task = (ModelTask)item.mCookie;
		TaskListItem ti = (TaskListItem)v;
		
		
		// mTaskTags.get returns null for a task with no tags, and that null is passed on to the
		// item.
		ti.setTask(task, 0, mTheme.getColor(1), mCellMode, mExpandedParents.contains(task.mId),
				mTaskTags.get(task.mId), mTagDetails);
		
		ti.setItem(item);
		ti.setLeftIndent(item.mIndentLevel);
		// In multiselect mode the mark follows the activity's selection; otherwise only the task
		// whose id matches the active model is marked.
		if (mParent.isMultiselect())
			ti.setMarked(mParent.isMultiselected(task));
		else
			ti.setMarked(mActiveModel != null && mActiveModel.mId == task.mId);

		ti.registerOnExpandListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Toggling the parent's id in the shared set and reloading rebuilds the list, so
				// its children are laid out again with the new expand state.
				if (mExpandedParents.contains(task.mId))
					mExpandedParents.remove(task.mId);
				else
					mExpandedParents.add(task.mId);
				
				reloadData();
			}
		});
	}

	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models)
	{
		// Only mode 0 fills this untitled group, and it is added last only if it received tasks.
		GroupedListGroup unassigned = new GroupedListGroup(this, null, null, false, false, null, null);
		
		for (BaseModel model: models)
		{
			ModelTask task = (ModelTask)model;

			switch (mGroupMode)
			{
			case 0: // no grouping
				{
					unassigned.add(new GroupedListItem(0, task.getTitle().toString(), task));
				}
				break;
				
			case 1: // progress
				{
					// The checks run in order, so a completed overdue task goes to the completed
					// group only.
					if (task.isCompleted())
						addToGroup(groups, task, R.string.label_task_progress_completed, PROGRESS_GROUP_COMPLETED);
					else if (task.isOverdue(mJdToday))
						addToGroup(groups, task, R.string.label_task_progress_overdue, PROGRESS_GROUP_OVERDUE);
					else if (task.isUndated())
						addToGroup(groups, task, R.string.label_task_progress_undated, PROGRESS_GROUP_UNDATED);
					else {
						int sday = task.getStartDay();
						
						// This test has no else, so a task started before today that also has a
						// due day is added to both the started group and one due group.
						if (sday != 0 && sday < mJdToday)
							addToGroup(groups, task, R.string.label_task_progress_started, PROGRESS_GROUP_STARTED);
						int day = task.getDay();
						
						// With today at day J: due J+1 goes to tomorrow, J+5 to this week, J+20 to
						// this month, J+31 to over a month.
						if (day != 0)
						{
							if (day == mJdToday)
								addToGroup(groups, task, R.string.label_task_progress_due_today, PROGRESS_GROUP_DUE_TODAY);
							else if (day == mJdToday + 1)
								addToGroup(groups, task, R.string.label_task_progress_due_tomorrow, PROGRESS_GROUP_DUE_TOMORROW);
							else if (day <= mJdToday + 7)
								addToGroup(groups, task, R.string.label_task_progress_due_week, PROGRESS_GROUP_DUE_WEEK);
							else if (day <= mJdToday + 30)
								addToGroup(groups, task, R.string.label_task_progress_due_month, PROGRESS_GROUP_DUE_MONTH);
							else
								addToGroup(groups, task, R.string.label_task_progress_over_month, PROGRESS_GROUP_OVER_MONTH);
						}
					}
				}
				break;
				
			case 2: // due date
			{
				int day = task.getDay();
				
				// In date mode the cookie is the Julian day itself, with 0 for the undated group.
				if (day == 0)
					addToGroup(groups, task, R.string.label_task_progress_undated, 0);
				else
					addToGroup(groups, task, null, day);
			}
			break;

			case 3: // action
				// The action and importance values index the label arrays directly and also serve
				// as the group cookies.
				addToGroup(groups, task, ModelTask.LABELS_ACTION[task.getAction()], task.getAction());
			break;

			case 4: // importance
				addToGroup(groups, task, ModelTask.LABELS_IMPORTANCE[task.getImportance()], task.getImportance());
			break;

			case 5: // folder
				addToGroup(groups, task, task.getFolderTitle(), task.getFolderId());
			break;

			case 6: // context
				addToGroup(groups, task, task.getContextTitle(), task.getContextId());
			break;
			
			case 7: // tag
				// A task with several tags is added to one group per tag; an untagged task goes to
				// a group with cookie 0 and no title.
				if (mTaskTags.containsKey(task.mId))
				{
					for (long tag: mTaskTags.get(task.mId))
						addToGroup(groups, task, mTagDetails.get(tag).mTitle, tag);
				} else
					addToGroup(groups, task, null, (long)0);
			break;
			}
		}
		
		if (unassigned.size() != 0)
			groups.add(unassigned);
	}
	
	private void addToGroup(ArrayList<GroupedListGroup> groups, ModelTask task, Object title, Object cookie)
	{
		Time t = new Time();
		GroupedListGroup group = null;
		
		for (GroupedListGroup gg: groups)
		{
			// Groups are matched with equals on boxed cookies, so an Integer and a Long of the
			// same value never match; each mode must use one box type.
			if (gg.mCookie.equals(cookie)) {
				group = gg;
				break;
			}
		}
		
		if (group == null)
		{
			switch (mGroupMode)
			{
			case 7:
			case 5:
			case 6:
				// Folder, context and tag modes take a string title, with null shown as the "none"
				// label.
				group = new GroupedListGroup(this, title == null ? mParent.getString(R.string.label_none) : (String)title, cookie, false, true, null, null);
				break;

			case 1:
			case 4:
			case 3:
				// Progress, importance and action modes pass a string resource id as the title.
				group = new GroupedListGroup(this, mParent.getString((Integer)title), cookie, false, true, null, null);
				break;

			case 2:
				{
					int day = (Integer)cookie;
					if (day == 0)
					{
						group = new GroupedListGroup(this, mParent.getString((Integer)title), cookie, false, true, null, null);
					}
					else
					{
						// The date header is the day name, a tab, then the medium date for that
						// Julian day.
						String text = UtilsDate.formatDayName(mParent, day, mJdToday, UtilsDate.WEEKDAY_FULL);				
						UtilsDate.jdToTime(day, t);
						String dateText = UtilsDate.dateToMediumString(mParent, t.toMillis(true));
						
						text += "\t" + dateText;
						group = new GroupedListGroup(this, text, cookie, false, true, null, null);
					}
				}
				break;
			}

			// Only an unhandled group mode leaves group null, and then the task is not added
			// anywhere.
			if (group != null)
				groups.add(group);
		}
	
		if (group != null)
			group.add(new GroupedListItem(0, task.getTitle().toString(), task));		
	}

	// ================================================================================
	// Auto sorting methods 
	// ================================================================================

	private void sortGroups(ArrayList<GroupedListGroup> groups)
	{
		Comparator<GroupedListGroup> groupsComparator = null;
		
		switch (mGroupMode)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			{
				final int finalSortDirection;
				int[]	forFields = null;

				// sort fields whose direction also applies to the group order
				if (mGroupMode == 2)
					forFields = new int[] { 2, 9, 8 };
				else if (mGroupMode == 4)
					forFields = new int[] { 3 };
				
				// The group order follows the first sort entry that names one of forFields:
				// descending there makes sortDirection -1, otherwise groups stay ascending.
				int sortDirection = 1; 
				if (forFields != null)
					search:
					for (TaskSortOrderInfo si: mSortOrder)
						for (int ff: forFields)
							if (si.mFieldIndex == ff)
							{
								if (si.mAsc == false)
									sortDirection = -1;
								break search;
							}
				
				finalSortDirection = sortDirection;
				groupsComparator = new Comparator<GroupedListAdapter.GroupedListGroup>() {
			
					@Override
					public int compare(GroupedListGroup arg0, GroupedListGroup arg1) {
						Integer i0 = (Integer)arg0.mCookie;
						Integer i1 = (Integer)arg1.mCookie;
						
						// undated group goes last
						if (mGroupMode == 2)
						{
							// Mapping 0 to Integer.MAX_VALUE puts the undated group after every
							// dated group when sorted ascending.
							if (i0 == 0)
								i0 = Integer.MAX_VALUE;
							if (i1 == 0)
								i1 = Integer.MAX_VALUE;
						}
						
						return finalSortDirection * i0.compareTo(i1);
					}
				};
			}
			break;
			
			case 5:
			case 6:
			case 7:
				groupsComparator = new Comparator<GroupedListGroup>() {
					
					@Override
					public int compare(GroupedListGroup arg0, GroupedListGroup arg1) {
						Long l0 = (Long)arg0.mCookie;
						Long l1 = (Long)arg1.mCookie;
						
						// The group with cookie 0, the untitled or "none" group, sorts after all
						// others; the rest sort by title.
						if (l0 == 0 || l1 == 0)
						{
							if (l0 == 0 && l1 == 0)
								return 0;
							
							if (l0 == 0)
								return 1;
							else
								return -1;
						}
					
						return arg0.getTitle().compareTo(arg1.getTitle());
					}
				};
				break;
		}
 		
        // Mode 0 gets no comparator and its single group is left as it is.
        if (groupsComparator != null)
        	Collections.sort(groups, groupsComparator);
	}
	
	
	// ================================================================================
	// Events handling methods 
	// ================================================================================

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup g) {
		return R.string.label_no_tasks;
	}
	
	/**
	 * Task id to its tag ids, and tag id to tag details; each load replaces both maps.
	 */
	HashMap<Long, HashSet<Long>>	mTaskTags = new HashMap<Long, HashSet<Long>>();
	HashMap<Long, ItemTagDetail.TagInfo>	mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
	
    @Override
	public long getSupportedEventTypes() {
        return 128L | 4096L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo ev) 
    {
    	// Event type 128 triggers a full reload from the provider, while 4096 only redraws the
    	// current rows.
    	if (ev.eventType == 128L)
        {
    		reloadData();
        } else if (ev.eventType == 4096L)
        {
        	notifyDataSetChanged();
        }
    }
}

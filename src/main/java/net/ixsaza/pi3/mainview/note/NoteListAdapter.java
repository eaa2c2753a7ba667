/*
 * Builds and shows the grouped note list for the active filter. A filter change, a group or sort
 * change, or a controller event of type 128 calls reloadData, which passes a NoteLoadRequest to
 * the activity's loader. The request queries the notes, loads their tags, drops the notes the tag
 * filter rejects, sorts the rest with compareNotes and builds the groups. It then swaps the groups
 * into mGroups on the UI thread and notifies the list. configureItemView draws each row from its
 * note, the tag maps from the last load and the active or multiselected note.
 */
package net.ixsaza.pi3.mainview.note;

import android.database.Cursor;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.listitems.NoteListItem;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Notes of the active filter, tag filtered, sorted by appNoteSortOrder2 and grouped by
 * appNoteGroup (0 none, 1 date, 2 folder, 3 tag). Rows follow the cell mode appNoteCellMode.
 */
public class NoteListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
	MainActivity			mParent;
	ModelNote.NoteFilter	mActiveFilter;
	/**
	 * This is the selected note. Rows are marked by matching its id, and null means nothing is
	 * selected.
	 */
	ModelNote				mActiveModel;
	int						mGroupMode;
	int						mCellMode;
	int						mJdToday;
	ArrayList<NoteSortOrderInfo> mSortOrder;

	/**
	 * These map note ids to tag ids and tag ids to tag info, as found by the last load. Each load
	 * replaces both maps whole and never edits them.
	 */
	HashMap<Long, HashSet<Long>>			mNoteTags = new HashMap<Long, HashSet<Long>>();
	HashMap<Long, ItemTagDetail.TagInfo>	mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();

	public NoteListAdapter(MainActivity parent)
	{
		super(parent, null, "fontNoteP");

		mParent = parent;
		mJdToday = UtilsDate.getTodayJulianDay();
		mGroupMode = parent.getPrefs().getInt("appNoteGroup");
		mCellMode = parent.getPrefs().getInt("appNoteCellMode");
		mSortOrder = NoteSortOrderInfo.stringToArray(parent.getPrefs().getString("appNoteSortOrder2"));

		CalendarController.getInstance(parent).registerEventHandler(11, this);
	}

	@Override
	public void notifyDataSetChanged()
	{
		// the cell mode changes by pinching the list
		mCellMode = mParent.getPrefs().getInt("appNoteCellMode");
		super.notifyDataSetChanged();
	}

	public ModelNote.NoteFilter getActiveFilter() {
		return mActiveFilter;
	}

	public void setActiveFilter(ModelNote.NoteFilter filter) {
		// An equal filter returns early, which keeps the selection and skips a reload. The first
		// call always passes because mActiveFilter starts out null.
		if (mActiveFilter != null && mActiveFilter.equals(filter))
			return;

		mActiveFilter = filter;
		// A new filter clears the selection before the reload.
		setActiveModel(null);
		reloadData();
	}

	public ModelNote getActiveModel() {
		return mActiveModel;
	}

	public void setActiveModel(ModelNote model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}

	public int getActivePosition() {
		if (mActiveModel != null)
			return getPositionByCookie(TYPE_ITEM, mActiveModel);
		// With no selection, the position is 0.
		return 0;
	}

	public void updateGroupMode() {
		mGroupMode = mParent.getPrefs().getInt("appNoteGroup");
		reloadData();
	}

	public void sortOrderUpdated() {
		mSortOrder = NoteSortOrderInfo.stringToArray(mParent.getPrefs().getString("appNoteSortOrder2"));
		reloadData();
	}

	public void reloadData() {
		// Today is read again on each load because the date group titles are formatted against it.
		mJdToday = UtilsDate.getTodayJulianDay();
		// While no filter is set, nothing is loaded.
		if (mActiveFilter != null)
			mParent.getLoader().loadCustomRequest(new NoteLoadRequest(mActiveFilter));
	}

	public class NoteLoadRequest implements ModelLoader.LoadRequest
	{
		ModelNote.NoteFilter mFilter;

		public NoteLoadRequest(ModelNote.NoteFilter filter) {
			mFilter = filter;
		}

		@Override
		public void processRequest(ModelLoader loader)
		{
			ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			// The filter's selection is wrapped in parentheses so that any OR inside it stays
			// grouped apart from the AND with visible=1.
			Cursor c = mParent.getContentResolver().query(PIContract.PINotes.CONTENT_URI, ModelNote.NOTE_PROJECTION,
					"(" + ModelNote.NoteFilter.getFilterSelection(mFilter.getType(), mFilter.getDetails()) + ") AND visible=1",
					null, null);
			// A null cursor leaves the model list empty.
			if (c != null) {
				ModelNote.buildNotesFromCursor(models, c, mParent);
				c.close();
			}

			HashMap<Long, HashSet<Long>> tmodels = new HashMap<Long, HashSet<Long>>();
			HashMap<Long, ItemTagDetail.TagInfo> tinfos = new HashMap<Long, ItemTagDetail.TagInfo>();
			// Tag lookups are skipped for an empty result, which leaves both maps empty.
			if (models.size() != 0)
				ItemTagDetail.loadNoteTagDetails(mParent, models, tmodels, tinfos);
			MainActivityUtils.filterByTags(models, tmodels, mParent.getTagFilter(), mParent.getTagFilterMode());

			Collections.sort(models, new Comparator<BaseModel>() {
				@Override
				public int compare(BaseModel b1, BaseModel b2) {
					return compareNotes((ModelNote)b1, (ModelNote)b2);
				}
			});

			// The tag maps are published here, before the groups reach the list.
			mNoteTags = tmodels;
			mTagDetails = tinfos;

			final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();
			arrangeModelsByGroups(groups, models, tmodels, tinfos);

			// Only the finished groups are handed over, and mGroups is cleared and refilled inside
			// the UI-thread runnable.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGroups.clear();
					mGroups.addAll(groups);
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void skipRequest(ModelLoader loader) {
		}
	}

	/**
	 * Fields of appNoteSortOrder2 in their order: 0 title, 1 starred, 2 created, 3 modified,
	 * 4 pin date.
	 */
	int compareNotes(ModelNote n1, ModelNote n2)
	{
		// The sort fields are tried in order, and the first nonzero result decides. Notes that are
		// equal on every field compare as 0.
		for (NoteSortOrderInfo info : mSortOrder) {
			int result = 0;
			switch (info.mFieldIndex) {
			case 0:
				result = UtilsText.compare(n1.getTitle(), n2.getTitle());
				break;
			case 1:
				// A starred note compares greater, so an ascending field puts unstarred notes
				// first and a descending field puts starred ones on top.
				result = (n1.isStarred() == n2.isStarred()) ? 0 : (n1.isStarred() ? 1 : -1);
				break;
			case 2:
				result = Long.compare(n1.mCreatedDate, n2.mCreatedDate);
				break;
			case 3:
				result = Long.compare(n1.mModifiedDate, n2.mModifiedDate);
				break;
			case 4:
				result = Long.compare(n1.getPinDate(), n2.getPinDate());
				break;
			}
			// Negating the result per field lets each field sort in its own direction.
			if (!info.mAsc)
				result = -result;
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * The day a note is listed under in the date grouping: its pin day, else the day it was last
	 * changed.
	 */
	private static int getNoteDay(ModelNote note) {
		// For example, a note with no pin date and no modified date gets day 0, which puts it in
		// the none group.
		if (note.getPinDate() != 0)
			return UtilsDate.getJulianDay(note.getPinDate());
		return note.mModifiedDate != 0 ? UtilsDate.getJulianDay(note.mModifiedDate) : 0;
	}

	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models,
			HashMap<Long, HashSet<Long>> noteTags, HashMap<Long, ItemTagDetail.TagInfo> tagDetails)
	{
		// Without grouping, a single untitled group holds every note in sorted order, and the
		// group sort below is never reached.
		if (mGroupMode == 0) {
			GroupedListGroup all = new GroupedListGroup(this, null, null, false, false, null, null);
			for (BaseModel model : models)
				all.add(new GroupedListItem(0, ((ModelNote)model).getTitle(), model));
			groups.add(all);
			return;
		}

		Time t = new Time();
		for (BaseModel model : models) {
			ModelNote note = (ModelNote)model;
			switch (mGroupMode) {
			case 1: {
				int day = getNoteDay(note);
				// The title is built for every note, but addToGroup uses it only when it creates
				// the group for that day.
				String title;
				if (day == 0)
					title = mParent.getString(R.string.label_none);
				else {
					UtilsDate.jdToTime(day, t);
					title = UtilsDate.formatDayName(mParent, day, mJdToday, UtilsDate.WEEKDAY_FULL)
							+ "\t" + UtilsDate.dateToMediumString(mParent, t.toMillis(true));
				}
				addToGroup(groups, note, title, (long)day);
				break;
			}
			case 2:
				addToGroup(groups, note, note.getFolderTitle(), note.getFolderId());
				break;
			case 3:
				// A note with several tags is added to each tag's group, so it can appear more
				// than once. An untagged note goes to the none group under cookie 0.
				if (noteTags.containsKey(note.mId)) {
					for (long tag : noteTags.get(note.mId))
						addToGroup(groups, note, tagDetails.get(tag).mTitle, tag);
				} else
					addToGroup(groups, note, null, 0L);
				break;
			}
		}

		// groups by title, dates by day (the latest first); "none" (cookie 0) always last
		Collections.sort(groups, new Comparator<GroupedListGroup>() {
			@Override
			public int compare(GroupedListGroup g1, GroupedListGroup g2) {
				long l1 = (Long)g1.mCookie;
				long l2 = (Long)g2.mCookie;
				// For example, with cookies 0 and 5, l1 is 0 and l2 is not, so 1 is returned and
				// the none group sorts after the other.
				if (l1 == 0 || l2 == 0)
					return l1 == 0 ? (l2 == 0 ? 0 : 1) : -1;
				// In date mode the cookies are Julian days, compared in reverse so that later days
				// come first.
				if (mGroupMode == 1)
					return Long.compare(l2, l1);
				return g1.getTitle().compareToIgnoreCase(g2.getTitle());
			}
		});
	}

	private void addToGroup(ArrayList<GroupedListGroup> groups, ModelNote note, String title, long cookie)
	{
		GroupedListGroup group = null;
		// Groups are matched by cookie, not by title, through a linear search. The long cookie is
		// boxed to a Long, so equals compares the values.
		for (GroupedListGroup g : groups) {
			if (g.mCookie.equals(cookie)) {
				group = g;
				break;
			}
		}
		if (group == null) {
			// A null title or a cookie of 0 gets the none label.
			group = new GroupedListGroup(this, title == null || cookie == 0 ? mParent.getString(R.string.label_none) : title,
					cookie, false, true, null, null);
			groups.add(group);
		}
		// Notes keep their sorted order inside each group because they arrive here in that order.
		group.add(new GroupedListItem(0, note.getTitle(), note));
	}

	@Override
	protected View createItemView()
	{
		NoteListItem item = (NoteListItem)mLayoutInflater.inflate(R.layout.list_item_note, null);
		// The font size is passed in units of 20, so a size of 30 gives 1.5.
		item.init(ITEM_FONT_SIZE / 20.0f);
		return item;
	}

	@Override
	protected void configureItemView(View v, GroupedListItem item, int position)
	{
		ModelNote note = (ModelNote)item.mCookie;
		NoteListItem ni = (NoteListItem)v;

		ni.setNote(note, mTheme.getColor(1), mCellMode, mNoteTags.get(note.mId), mTagDetails);
		ni.setItem(item);
		ni.setLeftIndent(item.mIndentLevel);
		// In multiselect mode the mark follows the activity's selection. Otherwise it marks the
		// active note by id, so a reloaded copy of the same note stays marked.
		if (mParent.isMultiselect())
			ni.setMarked(mParent.isMultiselected(note));
		else
			ni.setMarked(mActiveModel != null && mActiveModel.mId == note.mId);
	}

	@Override
	public long getSupportedEventTypes() {
		// These are the two types that handleEvent reacts to, combined as bits.
		return 128L | 4096L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo ev) {
		// Type 128 reloads from the provider, while type 4096 only redraws the rows from the data
		// already loaded.
		if (ev.eventType == 128L)
			reloadData();
		else if (ev.eventType == 4096L)
			notifyDataSetChanged();
	}
}

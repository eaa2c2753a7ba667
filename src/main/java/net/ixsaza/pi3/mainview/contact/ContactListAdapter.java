/*
 * reloadData queues a ContactLoadRequest for the active filter. Its processRequest loads the
 * contacts, sorts them with compareContacts and splits them into groups with
 * arrangeModelsByGroups. On the UI thread it then replaces mGroups and rebuilds the letter index.
 * Group mode and sort order are read in the constructor and again through updateGroupMode and
 * sortOrderUpdated, each of which reloads. Expanding or collapsing groups changes row positions,
 * so the letter index is rebuilt after each. Event 128 reloads and event 4096 only redraws.
 */
package net.ixsaza.pi3.mainview.contact;

import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.listitems.ContactListItem;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Contacts of the active filter, sorted by appContactSortOrder1 and grouped by appContactGroup
 * (0 none, 1 company, 2 contact group, 3 day of last contact). It also keeps the letter index of
 * the list (mScrollIndex with the list position of each letter) for ContactListView.
 */
public class ContactListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
	MainActivity				mParent;
	ModelContact.ContactFilter	mActiveFilter;
	ModelContact				mActiveModel;
	/**
	 * 1 company, 2 contact group, 3 day of last contact, anything else one untitled group.
	 */
	int							mGroupMode;
	/**
	 * 0 shows names first-last, any other value last-first; it sets only the row text, not the
	 * sort.
	 */
	int							mDisplayOrder;
	ArrayList<ContactSortOrderInfo> mSortOrder;

	public ArrayList<String>	mScrollIndex = new ArrayList<String>();
	/**
	 * List position of each letter in mScrollIndex, at the same index.
	 */
	public ArrayList<Integer>	mScrollIndexPosition = new ArrayList<Integer>();

	public ContactListAdapter(MainActivity parent)
	{
		super(parent, null, "fontContactP");

		mParent = parent;
		mGroupMode = parent.getPrefs().getInt("appContactGroup");
		mDisplayOrder = parent.getPrefs().getInt("displayOrder");
		mSortOrder = ContactSortOrderInfo.stringToArray(parent.getPrefs().getString("appContactSortOrder1"));

		CalendarController.getInstance(parent).registerEventHandler(14, this);
	}

	public ModelContact.ContactFilter getActiveFilter() {
		return mActiveFilter;
	}

	public void setActiveFilter(ModelContact.ContactFilter filter) {
		// Setting the same filter again does nothing. A new filter clears the active contact and
		// reloads; a null filter loads nothing and keeps the old groups.
		if (mActiveFilter != null && mActiveFilter.equals(filter))
			return;

		mActiveFilter = filter;
		setActiveModel(null);
		reloadData();
	}

	public ModelContact getActiveModel() {
		return mActiveModel;
	}

	public void setActiveModel(ModelContact model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}

	public int getActivePosition() {
		if (mActiveModel != null)
			return getPositionByCookie(TYPE_ITEM, mActiveModel);
		// 0 when no contact is active.
		return 0;
	}

	public void updateGroupMode() {
		mGroupMode = mParent.getPrefs().getInt("appContactGroup");
		reloadData();
	}

	public void sortOrderUpdated() {
		mSortOrder = ContactSortOrderInfo.stringToArray(mParent.getPrefs().getString("appContactSortOrder1"));
		reloadData();
	}

	public void reloadData() {
		if (mActiveFilter != null)
			mParent.getLoader().loadCustomRequest(new ContactLoadRequest(mActiveFilter));
	}

	public class ContactLoadRequest implements ModelLoader.LoadRequest
	{
		ModelContact.ContactFilter mFilter;

		public ContactLoadRequest(ModelContact.ContactFilter filter) {
			mFilter = filter;
		}

		@Override
		public void processRequest(ModelLoader loader)
		{
			ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			ModelContact.loadContacts(mParent, models, mFilter);

			// New name maps for each load, passed to getSortName for every comparison of this
			// sort.
			final HashMap<Long, String> sortNames = new HashMap<Long, String>();
			final HashMap<Long, String> sortNamesAlt = new HashMap<Long, String>();
			Collections.sort(models, new Comparator<BaseModel>() {
				@Override
				public int compare(BaseModel b1, BaseModel b2) {
					return compareContacts((ModelContact)b1, (ModelContact)b2, sortNames, sortNamesAlt);
				}
			});

			final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();
			arrangeModelsByGroups(groups, models);

			// mGroups is replaced only on the UI thread, where the list reads it.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGroups.clear();
					mGroups.addAll(groups);
					buildScrollIndex();
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * No state waits on the request, so a skip needs no clean-up.
		 */
		@Override
		public void skipRequest(ModelLoader loader) {
		}
	}

	/**
	 * Fields of appContactSortOrder1 in their order: 0 first-last name, 1 last-first name,
	 * 2 starred, 3 last contacted.
	 */
	int compareContacts(ModelContact c1, ModelContact c2, HashMap<Long, String> names, HashMap<Long, String> namesAlt)
	{
		// Fields are compared in the configured order, and the first one that differs decides. An
		// unknown field index compares as equal and moves on to the next field.
		for (ContactSortOrderInfo info : mSortOrder) {
			int result = 0;
			switch (info.mFieldIndex) {
			case 0:
				result = compareNames(ModelContact.getSortName(c1.mId, names, c1.getFirstLastName()),
						ModelContact.getSortName(c2.mId, names, c2.getFirstLastName()));
				break;
			case 1:
				result = compareNames(ModelContact.getSortName(c1.mId, namesAlt, c1.getLastFirstName()),
						ModelContact.getSortName(c2.mId, namesAlt, c2.getLastFirstName()));
				break;
			case 2:
				// Ascending puts contacts that are not starred before starred ones; a descending
				// entry puts starred first.
				result = (c1.isStarred() == c2.isStarred()) ? 0 : (c1.isStarred() ? 1 : -1);
				break;
			case 3:
				// Compared explicitly rather than by subtracting, because the difference of two
				// longs could overflow an int.
				result = c1.mLastContact < c2.mLastContact ? -1 : (c1.mLastContact > c2.mLastContact ? 1 : 0);
				break;
			}
			if (!info.mAsc)
				result = -result;
			if (result != 0)
				return result;
		}
		return 0;
	}

	private static int compareNames(String n1, String n2) {
		// A missing name sorts as empty, so it comes before every other name.
		if (n1 == null)
			n1 = "";
		if (n2 == null)
			n2 = "";
		return n1.compareToIgnoreCase(n2);
	}

	private String getName(ModelContact contact) {
		return mDisplayOrder == 0 ? contact.getFirstLastName() : contact.getLastFirstName();
	}

	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models)
	{
		if (mGroupMode == 1 || mGroupMode == 2) {
			// company or contact group: a contact appears in each of its groups, the others
			// under "none" at the end
			HashMap<String, ArrayList<Long>> index = mGroupMode == 1
					? ModelContact.getOrgIndex(mParent, null)
					: ModelContact.getGroupIndex(mParent, null);
			ArrayList<String> titles = new ArrayList<String>(index.keySet());
			Collections.sort(titles, String.CASE_INSENSITIVE_ORDER);

			ArrayList<BaseModel> grouped = new ArrayList<BaseModel>();
			for (String title : titles) {
				ArrayList<Long> ids = index.get(title);
				GroupedListGroup group = new GroupedListGroup(this, title, title, false, true, null, null);
				for (BaseModel model : models) {
					// A contact in several companies or groups is added to each of them, so it can
					// appear more than once in the list.
					if (ids.contains(model.mId)) {
						group.add(new GroupedListItem(0, getName((ModelContact)model), model));
						grouped.add(model);
					}
				}
				if (group.size() != 0)
					groups.add(group);
			}

			// Contacts in no group go last under the "none" label, with an empty cookie.
			GroupedListGroup none = new GroupedListGroup(this, mParent.getString(R.string.label_none), "", false, true, null, null);
			for (BaseModel model : models)
				if (!grouped.contains(model))
					none.add(new GroupedListItem(0, getName((ModelContact)model), model));
			if (none.size() != 0)
				groups.add(none);
		} else if (mGroupMode == 3) {
			// day of the last contact, the most recent first, never contacted last
			HashMap<Integer, GroupedListGroup> days = new HashMap<Integer, GroupedListGroup>();
			ArrayList<Integer> order = new ArrayList<Integer>();
			int today = UtilsDate.getTodayJulianDay();
			Time t = new Time();
			for (BaseModel model : models) {
				ModelContact contact = (ModelContact)model;
				// A contact never contacted (mLastContact 0) gets day 0, which becomes the "none"
				// group.
				int day = contact.mLastContact != 0 ? UtilsDate.getJulianDay(contact.mLastContact) : 0;
				GroupedListGroup group = days.get(day);
				if (group == null) {
					String title;
					if (day == 0)
						title = mParent.getString(R.string.label_none);
					else {
						UtilsDate.jdToTime(day, t);
						title = UtilsDate.formatDayName(mParent, day, today, UtilsDate.WEEKDAY_FULL)
								+ "\t" + UtilsDate.dateToMediumString(mParent, t.toMillis(true));
					}
					group = new GroupedListGroup(this, title, day, false, true, null, null);
					days.put(day, group);
					order.add(day);
				}
				group.add(new GroupedListItem(0, getName(contact), contact));
			}
			Collections.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer d1, Integer d2) {
					// Day 0 sorts last and the other days newest first: days 0, 100 and 105 come
					// out as 105, 100, 0.
					if (d1 == 0 || d2 == 0)
						return d1 == 0 ? (d2 == 0 ? 0 : 1) : -1;
					return d2.compareTo(d1);
				}
			});
			for (Integer day : order)
				groups.add(days.get(day));
		} else {
			// With no title, buildScrollIndex takes letters from the names instead of from group
			// titles.
			GroupedListGroup all = new GroupedListGroup(this, null, null, false, false, null, null);
			for (BaseModel model : models)
				all.add(new GroupedListItem(0, getName((ModelContact)model), model));
			groups.add(all);
		}
	}

	/**
	 * Letters for the index strip: the group titles when grouped, else the first letters of the
	 * names (only when sorted by a name, so that the letters are in order).
	 */
	void buildScrollIndex()
	{
		mScrollIndex.clear();
		mScrollIndexPosition.clear();

		// Letters from names are in order only when the first sort field is a name.
		boolean byName = mSortOrder.size() != 0 &&
				(mSortOrder.get(0).mFieldIndex == 0 || mSortOrder.get(0).mFieldIndex == 1);
		HashMap<Long, String> names = new HashMap<Long, String>();
		int position = 0;
		for (GroupedListGroup group : mGroups) {
			// Positions count one row per titled group header, plus one per item of an expanded
			// group; this has to match the rows the list shows.
			if (group.mTitle != null) {
				addLetter(group.mTitle, position);
				position++;
			}
			if (!group.isCollapsed()) {
				for (GroupedListItem item : group) {
					if (group.mTitle == null && byName) {
						ModelContact contact = (ModelContact)item.mCookie;
						addLetter(ModelContact.getSortName(contact.mId, names,
								mSortOrder.get(0).mFieldIndex == 0 ? contact.getFirstLastName() : contact.getLastFirstName()),
								position);
					}
					position++;
				}
			}
		}
	}

	private void addLetter(String text, int position)
	{
		if (TextUtils.isEmpty(text))
			return;
		// The first character is uppercased in the default locale, and any non-letter becomes "#".
		String letter = text.substring(0, 1).toUpperCase(Locale.getDefault());
		if (!Character.isLetter(letter.charAt(0)))
			letter = "#";
		// Only a change of letter adds an entry: Anna, Adam, Bob at positions 0, 1, 2 give A at 0
		// and B at 2.
		if (mScrollIndex.size() == 0 || !mScrollIndex.get(mScrollIndex.size() - 1).equals(letter)) {
			mScrollIndex.add(letter);
			mScrollIndexPosition.add(position);
		}
	}

	@Override
	public void expandAll(boolean expanded) {
		super.expandAll(expanded);
		buildScrollIndex();
	}

	@Override
	public void triggerCollapse(GroupedListGroup group) {
		super.triggerCollapse(group);
		buildScrollIndex();
	}

	@Override
	protected View createItemView()
	{
		ContactListItem item = (ContactListItem)mLayoutInflater.inflate(R.layout.list_item_contact, null);
		// Font size divided by 20, as elsewhere, so 20 gives scale 1.
		item.init(ITEM_FONT_SIZE / 20f);
		return item;
	}

	@Override
	protected void configureItemView(View v, GroupedListItem item, int position)
	{
		ModelContact contact = (ModelContact)item.mCookie;
		ContactListItem ci = (ContactListItem)v;

		ci.setContact(contact, mTheme.getColor(1));
		ci.setItem(item);
		ci.setLeftIndent(item.mIndentLevel);
		// Outside multiselect the active contact is matched by id, not by object.
		if (mParent.isMultiselect())
			ci.setMarked(mParent.isMultiselected(contact));
		else
			ci.setMarked(mActiveModel != null && mActiveModel.mId == contact.mId);
	}

	@Override
	public long getSupportedEventTypes() {
		return 128L | 4096L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo ev) {
		// 128 reloads the contacts; 4096 only redraws the rows.
		if (ev.eventType == 128L)
			reloadData();
		else if (ev.eventType == 4096L)
			notifyDataSetChanged();
	}
}

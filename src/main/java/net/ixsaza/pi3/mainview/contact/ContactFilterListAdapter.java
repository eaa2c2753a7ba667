/*
 * Builds the contact filter sidebar: a fixed section with the "all" and "starred" filters, plus a
 * groups section and a companies section that are each added only when their preference is on.
 * processRequest fills these sections from the contacts provider, hands them to the UI thread, and
 * then counts the matching contacts for every filter. Those counts are published as badge maps
 * that each item view draws at its right edge. The active filter marks its row. The whole load is
 * repeated whenever the controller delivers event type 128.
 */
package net.ixsaza.pi3.mainview.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.TextUtils;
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
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.drawables.BadgeDrawable;
import net.ixsaza.pi3.data.model.ModelContact.ContactFilter;
import net.ixsaza.pi3.data.model.ModelContactAccount.ContactAccountFilter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

	public static final int ORGS_GROUP_TAG = 101;
	public static final int GROUPS_GROUP_TAG = 102;
	MainActivity mParent;
	/**
	 * Badge caches keyed by filter type, by group title and by company name. They are only read in
	 * onDraw and are replaced whole on the UI thread at the end of each load.
	 */
	SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();
	HashMap<String, Drawable> mGroupBadges = new HashMap<String, Drawable>();
	HashMap<String, Drawable> mOrgBadges = new HashMap<String, Drawable>();
	ContactFilter mActiveFilter;
	float mScale;

	public ContactFilterListAdapter(MainActivity parent) {
		super(parent, null, "fontContactP");
		mParent = parent;

		// Subscribes this adapter to the controller so that handleEvent can trigger reloads.
		CalendarController.getInstance(parent).registerEventHandler(13, this);

		// Initialize scaling factor
		Utils.scale(parent, ITEM_FONT_SIZE);
		// Badge scale is relative to a 20-unit font: a font size of 30 gives 1.5, and 20 gives 1.
		mScale = ITEM_FONT_SIZE / 20f;

		// Starts the first load. Until the posted results arrive, mGroups stays empty.
		reloadData();
	}

	@Override
	public void showMenu(View anchor, GroupedListGroup group, int x, int y) {
		// Only section headers whose cookie is a filter can open a menu.
		if (!(group.mCookie instanceof ContactFilter)) return;

		ContactFilter filter = (ContactFilter)group.mCookie;
		ArrayList<CharSequence> menuEntries = new ArrayList<CharSequence>();
		ArrayList<Integer> menuTags = new ArrayList<Integer>();

		Context ctx = mCtx;

		// Only the groups section header (filter type 2) gets entries. Every other header leaves
		// the list empty, so no popup is shown for it.
		if (filter.getType() == 2) {
			menuEntries.add(ctx.getString(R.string.menu_new_group));
			menuTags.add(6006);
			menuEntries.add(ctx.getString(R.string.menu_edit_groups));
			menuTags.add(6007);
		}

		if (menuEntries.size() != 0) {
			Point loc = new Point(x, y);
			// The touch point is converted from the anchor's coordinates into those of the popup
			// wrapper that hosts the menu.
			Utils.translateCoordinates(loc, anchor, mParent.getPopupWrapper());
			PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils
					.toArrayCS(menuEntries), Utils.toArrayInt(menuTags), loc,
					PopupEngine.MenuDirection.UP_LEFT, mParent);
		}
	}

	public void reloadData() {
		// Queues the load on the activity's loader. processRequest publishes the sections first
		// and the badges afterwards, so the list appears before the counting finishes.
		mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
	}

	public class FilterLoadRequest implements ModelLoader.LoadRequest {
		@Override
		public void processRequest(ModelLoader loader) {
			Context ctx = mCtx;
			ContentResolver cr = ctx.getContentResolver();
			Prefs prefs = mParent.getPrefs();
			TreeGroupPrefs tgPrefs = TreeGroupPrefs.getInstance(ctx);
			ThemePrefs themePrefs = ThemePrefs.getInstance(ctx);

			themePrefs.getColor(1);
			int ov = themePrefs.getColor(4);

			// We will always need this group
			final GroupedListGroup mainGroup = new GroupedListGroup(ContactFilterListAdapter.this,
					null, null, false, false, null, null);
			mainGroup.add(new GroupedListItem(R.drawable.icon_contact,
					ctx.getString(R.string.label_filter_contact_all), ov,
					new ContactFilter(3)));
			mainGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx
					.getString(R.string.label_filter_contact_starred),
					new ContactFilter(4)));

			// Get all groups
			final GroupedListGroup groupsGroup;
			// When the preference is off, the section stays null, and every later step checks for
			// that and skips it.
			if (prefs.getBoolean("contactGroupFilter")) {
				groupsGroup = new GroupedListGroup(
						ContactFilterListAdapter.this,
						ctx.getString(R.string.label_filter_groups),
						new ContactFilter(2),
						false,
						true,
						tgPrefs, "appContactFilterCollapsedGroups");
			} else groupsGroup = null;
			if (groupsGroup != null) {
				groupsGroup.setTag(GROUPS_GROUP_TAG);

				// Without READ_CONTACTS the section header is still shown, but it has no items.
				if (BaseActivity.hasPermission(ctx,
						new String[] { Manifest.permission.READ_CONTACTS })) {
					String[] GroupColumns = new String[] {
										ContactsContract.Groups._ID,
										ContactsContract.Groups.TITLE,
										};

					// Skips deleted groups. Titles are sorted case-insensitively, so items appear
					// in that order.
					String GroupSelection = ContactsContract.Groups.DELETED + "=0";

					Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI,
							GroupColumns, GroupSelection, null, ContactsContract.Groups.TITLE + " COLLATE NOCASE");

					if (c != null) {
						if (c.moveToFirst()) {
							do {
								String group = c.getString(1);
								String groupId = c.getString(0);

								// In a do-while, continue jumps to the moveToNext() condition, so
								// skipping a row does not end the loop early.
								if (TextUtils.isEmpty(group)) continue;

								// Determine if this is already in the list
								boolean found = false;
								// Groups that share a title are merged into one item. For example,
								// rows "Family"/5 and "Family"/9 give a single item whose filter
								// details hold both ids 5 and 9.
								for (GroupedListItem i: groupsGroup) {
									if (group.equals(i.mTitle.toString())) {
										((ContactFilter)i.mCookie).getDetails().add(groupId);
										found = true;
									}
								}

								if (!found) {
									groupsGroup.add(new GroupedListItem(
											R.drawable.icon_group,
											group,
											new ContactFilter(2, groupId)));
								}
							} while (c.moveToNext());
						}

						c.close();
					}
				}
			}

			final GroupedListGroup orgsGroup;
			if (prefs.getBoolean("contactCompanyFilter")) {
				orgsGroup = new GroupedListGroup(
						ContactFilterListAdapter.this,
						ctx.getString(R.string.label_filter_companies),
						new ContactFilter(1),
						false,
						true,
						tgPrefs, "appContactFilterCollapsedOrgs");
			} else orgsGroup = null;
			if (orgsGroup != null) {
				orgsGroup.setTag(ORGS_GROUP_TAG);

				if (BaseActivity.hasPermission(ctx,
						new String[] { Manifest.permission.READ_CONTACTS })) {
					// Get the orgs
					String[] OrgColumns = new String[] { Organization.COMPANY };
					// Selects one data row per organization entry, so a company shared by several
					// contacts comes back several times.
					String OrgSelection = ContactsContract.Data.MIMETYPE + "=? AND " +
											Organization.COMPANY + " IS NOT NULL";
					String[] OrgArgs = new String[] {
											Organization.CONTENT_ITEM_TYPE,
											};
					Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, OrgColumns,
							OrgSelection, OrgArgs, Organization.COMPANY + " COLLATE NOCASE");

					if (c != null) {
						// Add each org as an item
						String last = "";
						if (c.moveToFirst()) {
							do {
								String org = c.getString(0);
								// Because rows are sorted by company, repeats are adjacent and
								// comparing with the previous name drops them: "Acme", "Acme",
								// "Beta" gives two items. The comparison is case-sensitive, so
								// "acme" and "Acme" stay separate.
								if (TextUtils.isEmpty(org) || org.equals(last)) continue;
								last = org;
								orgsGroup.add(new GroupedListItem(
										R.drawable.icon_org,
										org,
										new ContactFilter(1,
												org)));
							} while (c.moveToNext());
						}

						c.close();
					}
				}
			}

			// Wait until the UI to add
			mParent.runOnUiThread(new Runnable() {
				public void run() {
					// reset is true only while the list has never been filled, so the scroll to
					// the saved position happens on the first load only.
					boolean reset = mGroups.size() == 0;

					mGroups.clear();
					mGroups.add(mainGroup);
					if (groupsGroup != null) mGroups.add(groupsGroup);
					if (orgsGroup != null) mGroups.add(orgsGroup);

					notifyDataSetChanged();

					final int pos = getActivePosition();

					// Initial selection of the saved item position
					if (mListView != null && reset) {
						mListView.post(new Runnable() {
							public void run() {
								// Scrolls only when the target row is outside the visible range.
								// Posting delays this check until after the list has laid out the
								// new data.
								if (mListView.getFirstVisiblePosition() > pos
										|| mListView.getLastVisiblePosition() <= pos) {
									mListView.setSelection(pos);
								}
							}
						});
					}
				}
			});

			String acctFilter = prefs.getString("appContactAccountFilter");
			// When the account filter converts to null, the all/starred counts are not restricted
			// by account.
			acctFilter = new ContactAccountFilter(acctFilter).toFilterString(mParent);

			// Load badges into local maps; they are published on the UI thread below.
			final SparseArray<Drawable> otherBadges = mOtherBadges.clone();
			final HashMap<String, Drawable> groupBadges = new HashMap<String, Drawable>();
			final HashMap<String, Drawable> orgBadges = new HashMap<String, Drawable>();
			int[] otherFilters = new int[] { 3,
					4, };
			for (int tp: otherFilters) {
				// Each fixed filter's selection is wrapped in parentheses before the account
				// clause is ANDed in, so an OR inside it cannot bind to the account condition.
				String filter = "(" + ContactFilter.getFilterSelection(tp, null) + ")";
				if (acctFilter != null) {
					filter = "(" + filter + ") AND " + acctFilter;
				}

				if (BaseActivity.hasPermission(ctx,
						new String[] { Manifest.permission.READ_CONTACTS })) {
					Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
							new String[] { ContactsContract.Contacts._ID }, filter, null, null);

					if (c != null) {
						// Row count equals the number of matching contacts, because only _ID is
						// selected. Group and company counts are not limited by the account
						// filter.
						int count = c.getCount();
						if (count != 0) {
							BadgeDrawable badge = new BadgeDrawable(ctx,
									String.valueOf(count), mScale, true);
							otherBadges.put(tp, badge);
						} else otherBadges.delete(tp);

						c.close();
					}
				}
			}

			if (groupsGroup != null) {
				groupBadges.clear();
				for (GroupedListItem item: groupsGroup) {
					ContactFilter filter = (ContactFilter)item.mCookie;
					if (BaseActivity.hasPermission(ctx,
							new String[] { Manifest.permission.READ_CONTACTS })) {
						Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
								new String[] { ContactsContract.Contacts._ID },
								filter.getFilterSelection(), null, null);

						if (c != null) {
							int count = c.getCount();
							if (count != 0) {
								BadgeDrawable badge = new BadgeDrawable(ctx,
										String.valueOf(count), mScale, true);
								// Badges are keyed by title, which matches how merged groups share
								// a single item.
								groupBadges.put(item.mTitle.toString(), badge);
							}

							c.close();
						}
					}
				}
			}

			if (orgsGroup != null) {
				orgBadges.clear();
				for (GroupedListItem item: orgsGroup) {
					ContactFilter filter = (ContactFilter)item.mCookie;
					if (BaseActivity.hasPermission(ctx,
							new String[] { Manifest.permission.READ_CONTACTS })) {
						Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
								new String[] { ContactsContract.Contacts._ID },
								filter.getFilterSelection(), null, null);

						if (c != null) {
							int count = c.getCount();
							if (count != 0) {
								BadgeDrawable badge = new BadgeDrawable(ctx,
										String.valueOf(count), mScale, true);
								orgBadges.put(item.mTitle.toString(), badge);
							}

							c.close();
						}
					}
				}
			}

			// Refresh badges
			mParent.runOnUiThread(new Runnable() {
				public void run() {
					// Swapping whole maps on the UI thread means onDraw never reads a map that is
					// still being filled. The group and company maps are replaced only when their
					// section exists.
					mOtherBadges = otherBadges;
					if (groupsGroup != null) mGroupBadges = groupBadges;
					if (orgsGroup != null) mOrgBadges = orgBadges;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void skipRequest(ModelLoader loader) {
		}
	}

	public ContactFilter getActiveFilter() {
		return mActiveFilter;
	}

	public void setActiveFilter(ContactFilter filter) {
		mActiveFilter = filter;
		// Redraws so that getView moves the mark to the new filter's row.
		notifyDataSetChanged();
	}

	public int getActivePosition() {
		// With no active filter, position 0 (the first row) is treated as active.
		if (mActiveFilter != null) return getFilterPosition(mActiveFilter);
		else return 0;
	}

	public int getFilterPosition(ContactFilter filter) {
		return getPositionByCookie(1, filter);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View out = super.getView(position, convertView, parent);

		if (out instanceof ItemView) {
			ItemView item = ((ItemView)out);
			// A row is marked when its cookie equals the active filter, so an equal filter object
			// rebuilt by a reload still matches.
			item.setMarked(mActiveFilter != null && mActiveFilter.equals(item.getItem().mCookie));
		}

		return out;
	}

	@Override
	protected View createItemView() {
		ItemView view = new ItemView(mListView.getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				ContactFilter filter = (ContactFilter)getItem().mCookie;

				Drawable badge = null;
				// Type 2 rows look up the group map by title, type 1 rows look up the company map
				// by name, and any other type looks up the cache by the type itself.
				switch (filter.getType()) {
					case 2: {
						String title = getItem().mTitle.toString();
						if (mGroupBadges.containsKey(title)) {
							badge = mGroupBadges.get(title);
						}
						break;
					}
					case 1: {
						String title = getItem().mTitle.toString();
						if (mOrgBadges.containsKey(title)) {
							badge = mOrgBadges.get(title);
						}
						break;
					}
					default:
						badge = mOtherBadges.get(filter.getType());
						break;
				}

				if (badge != null) {
					int vWidth = getMeasuredWidth();
					int vHeight = getMeasuredHeight();

					int width = badge.getIntrinsicWidth();
					int height = badge.getIntrinsicHeight();

					// Right-aligned and vertically centered. A 200×48 view with a 40×20 badge
					// gives bounds (160, 14, 200, 34).
					badge.setBounds(vWidth - width, (vHeight - height) / 2,
							vWidth, (vHeight + height) / 2);
					badge.draw(canvas);
				}
			}
		};

		return view;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// Only event type 128 triggers a reload, matching the single type declared in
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

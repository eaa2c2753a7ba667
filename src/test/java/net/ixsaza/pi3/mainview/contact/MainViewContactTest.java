/*
 * Seeds three contacts, one group and one group membership into ContactsStore under the contacts
 * authority, grants the read permission, and opens the main activity in contact mode. rows
 * flattens the adapter into one string, with group headers prefixed by '#', so each step can
 * compare the whole list while waitFor polls for the background load. The test then narrows the
 * list through the pane's filter callback. Last, it switches to grouping by setting a preference
 * and calling updateGroupMode.
 */
package net.ixsaza.pi3.mainview.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The contact tab lists the device's contacts of the filter chosen in its pane, with a letter
 * index, and groups them by contact group.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewContactTest {
	/**
	 * Group headers become "#" plus their title and items their title. Any other adapter entry is
	 * skipped.
	 */
	static String rows(ContactListAdapter adapter) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof GroupedListAdapter.GroupedListGroup)
				list.add("#" + ((GroupedListAdapter.GroupedListGroup)item).mTitle);
			else if (item instanceof GroupedListAdapter.GroupedListItem)
				list.add(((GroupedListAdapter.GroupedListItem)item).mTitle.toString());
		}
		return list.toString();
	}

	@Test
	public void contactsOfFilterIndexedAndGrouped() throws Exception {
		ModelTestStore s = new ModelTestStore();
		ContactsStore contacts = Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		// Granted before the activity starts, so the contact queries run with READ_CONTACTS held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		contacts.contact(1, "Zoe Adams", "Adams, Zoe", false);
		long bob = contacts.contact(2, "Bob Brown", "Brown, Bob", true);
		contacts.contact(3, "Dr. Carl Cole", "Cole, Carl", false);
		long friends = contacts.group("Friends");
		contacts.data(bob, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(friends));
		Prefs.getInstance(s.mCtx).setBoolean("appPurchased", true);

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_CONTACT);
		final MainViewContact view = (MainViewContact)activity.getMainView();
		final ContactListAdapter adapter = view.mContactAdapter;
		// sorted by name without the title
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(adapter).equals("[Bob Brown, Dr. Carl Cole, Zoe Adams]");
			}
		}));
		// One index letter for each leading letter of the sorted names, each paired with the row
		// where it starts: B at 0, C at 1, Z at 2.
		assertEquals("[B, C, Z]", adapter.mScrollIndex.toString());
		assertEquals("[0, 1, 2]", adapter.mScrollIndexPosition.toString());

		// Filter code 4 goes through the pane's selection callback, as a tap in the pane would,
		// and the wait expects only Bob Brown to remain.
		view.getCurrentSwipeView().mContainer.onFilterSelected(new ModelContact.ContactFilter(4));
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(adapter).equals("[Bob Brown]");
			}
		}));

		// Filter 3 is set on the view directly. Then "appContactGroup" is set to 2 and
		// updateGroupMode regroups the list, which should put the Friends header and its member
		// first, then the label_none header with the two contacts outside any group.
		view.setActiveFilter(new ModelContact.ContactFilter(3));
		activity.getPrefs().setInt("appContactGroup", 2);
		view.updateGroupMode();
		final String none = activity.getString(net.ixsaza.pi3.R.string.label_none);
		// The current rows string is the failure message, so a failed wait shows the list as it
		// stood.
		assertTrue(rows(adapter), MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(adapter).equals("[#Friends, Bob Brown, #" + none + ", Dr. Carl Cole, Zoe Adams]");
			}
		}));
	}
}

/*
 * Starts the note tab once without the purchase flag and checks that the demo views come up. It
 * then starts the tab again with appPurchased set and checks the list order, a filter chosen
 * through the swipe view's container, and a regrouping. titles() flattens the adapter into one
 * string, so each check compares the whole order of the list at once.
 */
package net.ixsaza.pi3.mainview.note;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.contact.MainViewContactDemo;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The note tab lists the notes of its filter, grouped; while the full version is not purchased
 * the contact and note tabs show the demo view instead.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewNoteTest {
	/**
	 * Group headers come out as '#' plus their title and items as their title, so a header Home
	 * followed by one note Recipe gives [#Home, Recipe]. Other entries are left out.
	 */
	static String titles(NoteListAdapter adapter) {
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
	public void demoWhileUnpaid() throws Exception {
		ModelTestStore s = new ModelTestStore();
		// This test sets no appPurchased flag, so both tabs come up as their demo views.
		assertTrue(MainViewScreens.start(s, MainActivity.MODE_NOTE).getMainView() instanceof MainViewNoteDemo);
		assertTrue(MainViewScreens.start(s, MainActivity.MODE_CONTACT).getMainView() instanceof MainViewContactDemo);
	}

	@Test
	public void noteViewListsNotesOfFilter() throws Exception {
		ModelTestStore s = new ModelTestStore();
		// The flag is set before the tab starts, so the real note view is built instead of the
		// demo.
		Prefs.getInstance(s.mCtx).setBoolean("appPurchased", true);
		s.note("Recipe", "starred", 1, "modifiedDate", s.day(-1, 0));
		s.note("Ideas", "modifiedDate", s.day(0, 0));

		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_NOTE);
		final MainViewNote view = (MainViewNote)activity.getMainView();
		final NoteListAdapter notes = view.mNoteAdapter;
		// all notes: starred first, then the latest changed
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(notes).equals("[Recipe, Ideas]");
			}
		}));

		// The filter is picked the way the filter pane would pick it, and only Recipe is left in
		// the list.
		view.getCurrentSwipeView().mContainer.onFilterSelected(new ModelNote.NoteFilter(6));
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(notes).equals("[Recipe]");
			}
		}));

		// all notes grouped by folder: none has one
		view.setActiveFilter(new ModelNote.NoteFilter(3));
		activity.getPrefs().setInt("appNoteGroup", 2);
		view.updateGroupMode();
		// The header for notes with no folder uses the app's own label. It is read from the
		// activity's resources so it matches the text the build has.
		final String none = activity.getString(R.string.label_none);
		// The failure message is the list as it was before waiting began, because the argument is
		// evaluated before the call.
		assertTrue(titles(notes), MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return titles(notes).equals("[#" + none + ", Recipe, Ideas]");
			}
		}));
	}
}

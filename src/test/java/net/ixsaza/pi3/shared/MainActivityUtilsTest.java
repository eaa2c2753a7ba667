/*
 * Unit-tests two MainActivityUtils rules. The first is filterByTags, run on three fixed tasks with
 * different tag sets for each filter mode. The second is checkDemoLimit, run against a content
 * resolver filled with notes up to and past DEMO_ITEM_LIMIT, first without and then with the
 * purchased flag.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * The rules MainActivity's jobs rest on: the tag filter modes and the basic version's item limit.
 */
@RunWith(PIRunner.class)
public class MainActivityUtilsTest {

	/**
	 * Builds bare tasks whose ids run from 1 to n, so the filtered output can be compared as a
	 * list of ids.
	 */
	static ArrayList<BaseModel> tasks(int n) {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		for (int i = 1; i <= n; i++) {
			ModelTask t = new ModelTask();
			t.mId = i;
			list.add(t);
		}
		return list;
	}

	static ArrayList<Long> ids(ArrayList<BaseModel> list) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (BaseModel m : list)
			ids.add(m.mId);
		return ids;
	}

	/** Tasks 1 (tags 5, 6), 2 (tag 5), 3 (no tags) filtered by the tags and mode. */
	static ArrayList<Long> filter(int mode, Long... tags) {
		// Task 3 gets no entry in the map and stands for an item with no tags.
		HashMap<Long, HashSet<Long>> itemTags = new HashMap<Long, HashSet<Long>>();
		itemTags.put(1L, new HashSet<Long>(Arrays.asList(5L, 6L)));
		itemTags.put(2L, new HashSet<Long>(Arrays.asList(5L)));
		ArrayList<BaseModel> list = tasks(3);
		// filterByTags changes the list in place, so the ids are read from that same list
		// afterwards.
		MainActivityUtils.filterByTags(list, itemTags, new ArrayList<Long>(Arrays.asList(tags)), mode);
		return ids(list);
	}

	@Test
	public void tagFilterModesAndTheNoTagsEntry() {
		assertEquals(Arrays.asList(1L), filter(MainActivity.TAG_FILTER_MODE_OR, 6L));
		// Tag 0 matches untagged items. OR with 6, 5 and 0 therefore keeps task 1 (via 6), task 2
		// (via 5) and task 3 (via 0).
		assertEquals(Arrays.asList(1L, 2L, 3L), filter(MainActivity.TAG_FILTER_MODE_OR, 6L, 5L, 0L));
		assertEquals(Arrays.asList(1L), filter(MainActivity.TAG_FILTER_MODE_AND, 5L, 6L));
		assertEquals(Arrays.asList(2L, 3L), filter(MainActivity.TAG_FILTER_MODE_NOT, 6L));
		// NOT with 0 drops only the untagged task 3.
		assertEquals(Arrays.asList(1L, 2L), filter(MainActivity.TAG_FILTER_MODE_NOT, 0L));
		// With an empty tag list, AND filters nothing out, so all three tasks remain.
		assertEquals(Arrays.asList(1L, 2L, 3L), filter(MainActivity.TAG_FILTER_MODE_AND));
	}

	@Test
	public void theBasicVersionStopsNewItemsAtTheLimitUntilPurchased() {
		ModelTestStore store = new ModelTestStore();
		ContentValues[] rows = new ContentValues[MainActivityUtils.DEMO_ITEM_LIMIT - 1];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("calendar_id", store.mNoteCalendar);
			rows[i].put("title", "n" + i);
		}
		store.mCr.bulkInsert(PIContract.PINotes.CONTENT_URI, rows);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();

		// With DEMO_ITEM_LIMIT − 1 inserted notes the check passes, and one more note makes it
		// fail.
		assertTrue(MainActivityUtils.checkDemoLimit(a, PIContract.PINotes.CONTENT_URI));
		store.note("one more");
		assertFalse(MainActivityUtils.checkDemoLimit(a, PIContract.PINotes.CONTENT_URI));
		// The basic-version dialog only appears after the main looper runs its queued work.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.title_basic_version), Shadows.shadowOf(dialog).getTitle().toString());

		// Once the purchased flag is set, the same note count passes the check again.
		a.getPrefs().setBoolean("appPurchased", true);
		assertTrue(MainActivityUtils.checkDemoLimit(a, PIContract.PINotes.CONTENT_URI));
	}
}

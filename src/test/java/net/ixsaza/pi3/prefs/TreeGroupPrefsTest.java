/*
 * Writes one value to the main Prefs file and right after another to the TreeGroupPrefs file, lets
 * 300 ms of looper time pass, then reads both raw SharedPreferences files to check that both
 * writes were committed.
 */
package net.ixsaza.pi3.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTestStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class TreeGroupPrefsTest {

	@Test
	public void writesToTwoPrefsFilesAreBothCommitted() {
		Context ctx = new ModelTestStore().mCtx;
		Prefs.getInstance(ctx).setString("appTaskCurrentFilter", "10:5");
		// A write to another prefs file right after must not cancel the first file's commit
		TreeGroupPrefs.getInstance(ctx).setBoolean("appTaskFilterCollapsedTags", true);
		// Advancing 300 ms of looper time runs any delayed commit posted by either write.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		assertEquals("10:5", ctx.getSharedPreferences(Prefs.MAIN_PREFS_FILE, Context.MODE_PRIVATE)
				.getString("appTaskCurrentFilter", null));
		assertTrue(ctx.getSharedPreferences(TreeGroupPrefs.TREE_GROUP_PREFS_FILE, Context.MODE_PRIVATE)
				.getBoolean("appTaskFilterCollapsedTags", false));
	}
}

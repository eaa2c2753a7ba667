/*
 * Inserts two tags, stores a task tag filter naming the first tag's id and 0, starts the main task
 * view, and reads the strip's content description as the filter and clipboard change. Each step
 * changes the activity's state and then calls its update method before the strip is checked.
 */
package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * The strip under the main view names the tags of the view's tag filter and counts the
 * clipboard; with neither it is gone.
 */
@RunWith(PIRunner.class)
public class ClipTagFilterIndicatorViewTest {
	@Test
	public void stripShowsTheTagFilterAndTheClipboard() {
		ModelTestStore s = new ModelTestStore();
		long work = s.insert(PIContract.PITags.CONTENT_URI, "tag_title", "Work", "tag_color", 0xff00aa00);
		s.insert(PIContract.PITags.CONTENT_URI, "tag_title", "Home", "tag_color", 0xffaa0000);
		Prefs.getInstance(s.mCtx).setString("tagFilterTask", work + ",0");
		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_TASK);

		ClipTagFilterIndicatorView strip = MainViewScreens.find(activity.getWindow().getDecorView(),
				ClipTagFilterIndicatorView.class);
		assertNotNull(strip);
		// The 0 in the filter shows as No tags, and the second tag, which is not in the filter, is
		// not named.
		assertEquals("Tag filter: No tags Work", strip.getContentDescription().toString());

		activity.getClipboard().add(new ParcelablePair<Boolean, String>(true, Boolean.class, "1:100", String.class));
		activity.getClipboard().add(new ParcelablePair<Boolean, String>(false, Boolean.class, "2:100", String.class));
		activity.getClipboard().add(new ParcelablePair<Boolean, String>(false, Boolean.class, "3:100", String.class));
		activity.updateClipboard();
		// One entry marked true and two marked false read as 1 cut and 2 copied, and the clipboard
		// part comes before the tag filter.
		assertEquals("Clipboard: 1 cut 2 copied Tag filter: No tags Work", strip.getContentDescription().toString());

		activity.getPrefs().setString("tagFilterTask", "");
		activity.updateTagFilter("tagFilterTask");
		activity.getClipboard().clear();
		activity.updateClipboard();
		assertEquals(View.GONE, strip.getVisibility());
	}
}

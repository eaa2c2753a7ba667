/*
 * Builds the folder manager in mode 0, finds its bar by view id and taps the bar's image button to
 * open the menu. It then checks that back hides the popup without finishing the activity, and that
 * picking the new-folder entry hides it and starts the folder editor. Label checks use
 * ScreenClicks.find, which matches only shown text views, so a null result means the label is no
 * longer visible.
 */
package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;

/**
 * A screen's action bar shows its title, its menu button opens the menu as a popup that back
 * closes, and a choice from it reaches the screen.
 */
@RunWith(PIRunner.class)
public class ActionBarExTest {

	@Test
	public void menuOpensAsPopupAndChoiceReachesScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderManagerActivity.class).putExtra("mode", 0);
		FolderManagerActivity activity = Robolectric.buildActivity(FolderManagerActivity.class, intent).setup().get();
		String title = activity.getString(R.string.title_folder_manager);
		String newFolder = activity.getString(R.string.menu_new_folder);
		View root = activity.getWindow().getDecorView();
		assertNotNull(ScreenClicks.find(root, title));

		ViewGroup bar = (ViewGroup) activity.findViewById(10000);
		ImageButton menuButton = null;
		// The loop keeps the last image button among the bar's direct children; with none,
		// menuButton stays null and the click throws.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton)
				menuButton = (ImageButton) bar.getChildAt(i);
		menuButton.performClick();
		assertNotNull(ScreenClicks.find(root, newFolder));

		// back closes the popup, not the screen
		activity.onBackPressed();
		assertNull(ScreenClicks.find(root, newFolder));
		assertFalse(activity.isFinishing());

		menuButton.performClick();
		ScreenClicks.clickText(activity, R.string.menu_new_folder);
		assertNull(ScreenClicks.find(root, newFolder));
		// getNextStartedActivity returns the next recorded start, so a choice that started nothing
		// fails here.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolderEditorActivity.class.getName(), started.getComponent().getClassName());
	}
}

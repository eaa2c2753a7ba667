/*
 * Each test builds a settings page or the main task view on a fresh ModelTestStore and drives it
 * through ScreenClicks and Robolectric shadows. The shared idle step advances the main looper by
 * 600 ms, so posted menus, dialogs and list loads have run before anything is checked. Dialog
 * checks read the shadow's latest alert dialog, which is why the unlock test resets it first.
 */
package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.sync.ui.toodledo.ToodledoOAuthActivity;

/**
 * The app's screens use the list dialog, runtime permissions and the long-press menu: the sync
 * page's account list returns the chosen service, the support page's unlock asks for the accounts
 * permission and goes on once it is granted, and a long-pressed task row shows its menu.
 */
@RunWith(PIRunner.class)
public class ScreenPopupsTest {
	ModelTestStore mStore = new ModelTestStore();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * The page extra picks which settings page opens, and the looper is idled before the page is
	 * returned.
	 */
	SettingsActivity settings(int page) {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(mStore.mCtx, SettingsActivity.class).putExtra("page", page)).setup().get();
		idle();
		return s;
	}

	@Test
	public void accountListReturnsTheChosenServiceBehindTheDemoGate() {
		SettingsActivity s = settings(SettingsActivity.PAGE_SYNC);
		s.mActionBar.showMenu();
		ScreenClicks.clickText(s, R.string.menu_add_account);
		// Item 1 of the account list is taken; while the app is not marked purchased, this raises
		// a dialog titled as the basic version and starts no activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.title_basic_version), shadowOf(gate).getTitle().toString());
		assertNull(shadowOf(s).getNextStartedActivityForResult());

		// With appPurchased set, the same choice starts the Toodledo sign-in screen for a result
		// with request code 1100.
		s.getPrefs().setBoolean("appPurchased", true);
		s.mActionBar.showMenu();
		ScreenClicks.clickText(s, R.string.menu_add_account);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult auth = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(ToodledoOAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(1100, auth.requestCode);
	}

	@Test
	public void unlockAsksForTheAccountsPermissionAndGoesOnWhenGranted() {
		SettingsActivity s = settings(SettingsActivity.PAGE_SUPPORT);
		// Clearing the latest dialog lets the null check below prove that the tap opened no dialog
		// before the permission was granted.
		ShadowAlertDialog.reset();
		ScreenClicks.clickText(s, R.string.unlock_application);
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(s.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The grant is fed back by calling the activity's result handler with the request code and
		// permissions that the shadow recorded.
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(unlock.isShowing());
		assertNotNull(unlock.findViewById(R.id.editTextUnlockCode));
	}

	@Test
	public void longPressOnATaskRowShowsItsMenu() throws Exception {
		final long id = mStore.task("Buy milk", "endDate", mStore.day(1, 0));
		final MainActivity a = MainViewScreens.start(mStore, MainActivity.MODE_TASK);
		final TaskListItem[] row = new TaskListItem[1];
		// The test polls for the row because the task list may not be filled yet; the array
		// carries the found row out of the anonymous class.
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				row[0] = MainViewScreens.find(a.getWindow().getDecorView(), TaskListItem.class);
				return row[0] != null;
			}
		}));
		row[0].performLongClick();
		idle();
		View root = a.getWindow().getDecorView();
		for (int label : new int[] { R.string.menu_edit, R.string.button_move, R.string.menu_mark_completed,
				R.string.menu_set_tags, R.string.menu_delete })
			assertNotNull(a.getString(label), find(root, a.getString(label)));

		ScreenClicks.clickText(a, R.string.menu_edit);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TaskEditorActivity.class.getName(), edit.getComponent().getClassName());
		// Choosing edit starts the task editor for a result with the row id of the inserted task,
		// and the menu is gone afterwards.
		assertEquals(id, edit.getLongExtra("rowId", 0));
		assertNull(find(root, a.getString(R.string.menu_delete)));
	}

	static View find(View root, String text) {
		return ScreenClicks.find(root, text);
	}
}

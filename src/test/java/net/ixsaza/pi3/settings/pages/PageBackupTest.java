/*
 * Drives the backup settings page inside a real SettingsActivity under Robolectric, pointing the
 * backup folder at a per-test temporary directory and, for the cloud test, the Dropbox client at a
 * local stub server. Each test opens the activity, digs the page adapter out of the view tree, and
 * then acts through the page's own menu, its row menus and the dialogs they raise. The page's work
 * finishes off the main thread, so every assertion on rows or files goes through waitFor, which
 * alternates looper idling with real sleeps until the expected state appears.
 */
package net.ixsaza.pi3.settings.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.backup.Backup;
import net.ixsaza.pi3.backup.BackupInfoModel;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.dropbox.DropboxServer;

/** The backup settings page as the settings screen shows it: its rows, its menu and its row menus. */
@RunWith(PIRunner.class)
public class PageBackupTest {
	/**
	 * The JUnit rule creates a fresh folder for each test, so the page only ever lists backups
	 * that the test itself made.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private Context mCtx;
	private Prefs mPrefs;
	private File mDir;
	private DropboxServer mServer;
	private SettingsActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mCtx = RuntimeEnvironment.getApplication();
		mPrefs = Prefs.getInstance(mCtx);
		mDir = mTmp.newFolder("backups");
		mPrefs.setString("backupPath", mDir.getAbsolutePath());
		// Every test starts from the same token preference. Only the cloud test overwrites it,
		// with the stub server's account token.
		mPrefs.setString("dropBoxAccessToken", "");
	}

	@After
	public void tearDown() {
		// Only the cloud test starts a server, so the field stays null in the other tests.
		if (mServer != null)
			mServer.stop();
	}

	private static void idle() {
		// This advances the simulated main-looper clock by 600 ms and runs whatever falls due,
		// including delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Idles the main looper until the condition holds (the page's tasks run in the background). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// There are at most 200 rounds. Each round advances the looper by 600 ms and then sleeps
		// 25 ms of real time, so background threads can finish the work that idling alone never
		// runs. That comes to about 5 s of real sleep before the test fails.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private PageBackup open() {
		Intent intent = new Intent(mCtx, SettingsActivity.class).putExtra("page", SettingsActivity.PAGE_BACKUP);
		// setup() takes the activity through create, start and resume, and the extra makes it show
		// the backup page.
		mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		idle();
		// The search is depth-first and returns the first ListView whose adapter, once any
		// header/footer wrapper is removed, is the page.
		PageBackup page = find(mActivity.getWindow().getDecorView());
		assertNotNull(page);
		return page;
	}

	private static PageBackup find(View view) {
		if (view instanceof ListView) {
			Adapter a = ((ListView) view).getAdapter();
			if (a instanceof HeaderViewListAdapter)
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			if (a instanceof PageBackup)
				return (PageBackup) a;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				PageBackup p = find(((ViewGroup) view).getChildAt(i));
				if (p != null)
					return p;
			}
		return null;
	}

	/** The page's backup rows: local ones and, first, the cloud ones. */
	private static List<BackupInfoModel> rows(PageBackup page) {
		List<BackupInfoModel> list = new ArrayList<BackupInfoModel>();
		for (int i = 0; i < page.getCount(); i++) {
			Object o = page.getItem(i);
			// Header and setting rows carry other cookies and are skipped, so only backup entries
			// are counted.
			if (o instanceof GroupedListAdapter.GroupedListItem && ((GroupedListAdapter.GroupedListItem) o).mCookie instanceof BackupInfoModel)
				list.add((BackupInfoModel) ((GroupedListAdapter.GroupedListItem) o).mCookie);
		}
		return list;
	}

	/** Chooses the command in the row menu of the backup with the name. */
	private static void rowMenu(PageBackup page, String name, int command) {
		for (int i = 0; i < page.getCount(); i++) {
			Object o = page.getItem(i);
			if (o instanceof GroupedListAdapter.GroupedListItem && ((GroupedListAdapter.GroupedListItem) o).mCookie instanceof BackupInfoModel) {
				BackupInfoModel m = (BackupInfoModel) ((GroupedListAdapter.GroupedListItem) o).mCookie;
				// Local entries are named by their file and cloud entries by their Dropbox file.
				// Matching by name lets a test address either kind.
				String n = m.mFile != null ? m.mFile.getName() : m.mDropboxFile.getName();
				if (n.equals(name)) {
					// This builds the row view with no convertView or parent and fires its menu
					// listener directly, as if the user had picked the command.
					IconMenuListItem row = (IconMenuListItem) page.getView(i, null, null);
					row.getMenuListener().itemSelected(command);
					idle();
					return;
				}
			}
		}
		fail("no row " + name);
	}

	private static void click(int button) {
		// Whichever dialog was shown last receives the press, so a call must follow the action
		// that raised the dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(button).performClick();
		idle();
	}

	private List<String> localNames() {
		String[] names = mDir.list();
		// File.list gives no defined order, so the names are sorted before they are compared with
		// expected lists.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void backupNowThenRestoreOnlyTheSettings() throws Exception {
		final PageBackup page = open();
		assertTrue(rows(page).isEmpty());

		// A keep count of 4 is in force when the backup is taken. Changing it to 9 afterwards and
		// expecting 4 again after the restore proves that the settings really came from the backup
		// file.
		mPrefs.setInt("backupKeep", 4);
		idle();
		page.itemSelected(1503);
		waitFor(() -> rows(page).size() == 1);
		assertEquals(BackupInfoModel.TYPE_MANUAL, rows(page).get(0).mType);

		mPrefs.setInt("backupKeep", 9);
		rowMenu(page, rows(page).get(0).mFile.getName(), 7010);
		click(DialogInterface.BUTTON_NEUTRAL);	// settings
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> mPrefs.getInt("backupKeep") == 4);
	}

	@Test
	public void deleteThisAndOlderOneAndAllLocalAndInTheCloud() throws Exception {
		mServer = DropboxServer.start();
		String token = mServer.addAccount();
		// The server URL and the token must be in place before the client is built and before the
		// page opens, so that both the uploads and the page's listing reach the stub server.
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(Backup.PREF_DROPBOX_SERVER_URL, mServer.getUrl()).commit();
		mPrefs.setString("dropBoxAccessToken", token);
		for (String n : new String[] { "backup_2020.01.01.10.00.00_a.zip", "backup_2020.01.02.10.00.00_a.zip", "backup_2020.01.03.10.00.00_m.zip" })
			assertTrue(new File(mDir, n).createNewFile());
		DbxClientV2 client = Backup.getDropboxClient(mCtx);
		for (String n : new String[] { "backup_2020.02.01.10.00.00_a.zip", "backup_2020.02.02.10.00.00_m.zip" })
			client.files().uploadBuilder("/" + n).uploadAndFinish(new ByteArrayInputStream(new byte[] { 1 }));

		final PageBackup page = open();
		// There are three local and two cloud files, so five rows.
		waitFor(() -> rows(page).size() == 5);

		// a local backup and the older ones; the cloud ones stay
		rowMenu(page, "backup_2020.01.02.10.00.00_a.zip", 7011);
		click(DialogInterface.BUTTON_POSITIVE);
		// Deleting from 01.02 removes 01.02 and the older 01.01 but keeps the newer 01.03. This
		// leaves 3 rows (1 local and 2 cloud), and the server still holds 2 files.
		assertEquals(Arrays.asList("backup_2020.01.03.10.00.00_m.zip"), localNames());
		waitFor(() -> rows(page).size() == 3);
		assertEquals(2, mServer.getFileNames(token).size());

		// one cloud backup
		rowMenu(page, "backup_2020.02.02.10.00.00_m.zip", 7005);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(page).size() == 2);
		assertEquals(Arrays.asList("backup_2020.02.01.10.00.00_a.zip"), mServer.getFileNames(token));

		// The page-level command is confirmed once and then empties both the local folder and the
		// cloud account.
		page.itemSelected(1504);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(page).isEmpty());
		assertTrue(localNames().isEmpty());
		assertTrue(mServer.getFileNames(token).isEmpty());
	}

	@Test
	public void choosingTheCloudStartsTheSignInAndLocalDropsTheToken() {
		PageBackup page = open();
		SettingsActivity s = mActivity;
		SettingInitializer backupTo = null;
		// The "backup to" row is found by its displayed title. Its cookie is the initializer that
		// handles taps and reports the shown value.
		for (GroupedListAdapter.GroupedListItem item : page.mSettingsGroup)
			if (s.getString(R.string.label_backup_to).contentEquals(item.mTitle))
				backupTo = (SettingInitializer) item.mCookie;

		backupTo.onTap(s, page);
		// Item 1 in the choice dialog is expected to launch the Dropbox sign-in activity rather
		// than change the value at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent signIn = shadowOf(s).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

		mPrefs.setString("dropBoxAccessToken", "t1");
		assertEquals(s.getString(R.string.label_backup_dropbox), backupTo.getValue().toString());
		backupTo.onTap(s, page);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// After switching to local, the row shows the backup folder path instead of the Dropbox
		// label.
		assertEquals(mDir.getAbsolutePath(), backupTo.getValue().toString());
	}
}

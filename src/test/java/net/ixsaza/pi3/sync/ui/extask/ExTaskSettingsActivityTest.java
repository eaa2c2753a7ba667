/*
 * Checks that the settings screen for an existing Exchange tasks account opens on the account
 * named by its rowId extra, refuses an empty password, and saves a new username and password
 * without losing the server address. The SyncPrefs singleton is cleared before the test and again
 * before the read-back, so the saved account is fetched through a newly built instance and not the
 * one the screen used.
 */
package net.ixsaza.pi3.sync.ui.extask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3contract.model.SyncAccount;

/**
 * The settings screen of an existing Exchange tasks account.
 */
@RunWith(PIRunner.class)
public class ExTaskSettingsActivityTest {
	Context mCtx;

	@Before
	public void setUp() throws Exception {
		resetSyncPrefs();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears the private static mSingleton by reflection so the next SyncPrefs.getInstance builds
	 * a new instance; getDeclaredField throws NoSuchFieldException if that field is renamed.
	 */
	static void resetSyncPrefs() throws Exception {
		Field f = SyncPrefs.class.getDeclaredField("mSingleton");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void opensWithTheAccountAndSavesNewCredentials() throws Exception {
		SyncAccount account = new SyncAccount(4, 0L, 0L);
		account.mUsername = "bob@example.com";
		account.mPassword = "old";
		account.mExtraParams.put("uri", "https://mail.example.com/EWS/Exchange.asmx");
		// The rowId extra below is account.mId as it stands after this call, and the same id is
		// used to read the account back.
		SyncPrefs.getInstance(mCtx).addAccount(account);

		ExTaskSettingsActivity a = Robolectric.buildActivity(ExTaskSettingsActivity.class,
				new Intent(mCtx, ExTaskSettingsActivity.class).putExtra("rowId", account.mId)).setup().get();
		assertEquals("bob@example.com", ((EditFieldView) EditorScreens.field(a, "username")).mEdit.getText().toString());
		assertEquals("old", ((EditFieldView) EditorScreens.field(a, "virtualPassword")).mEdit.getText().toString());

		// an empty password is refused
		EditorScreens.type(a, "virtualPassword", "");
		// The only sign of refusal checked is that the screen stays open after Done with an empty
		// password.
		EditorScreens.done(a);
		assertFalse(a.isFinishing());

		EditorScreens.type(a, "username", "robert@example.com");
		EditorScreens.type(a, "virtualPassword", "new secret");
		EditorScreens.done(a);
		assertTrue(a.isFinishing());

		resetSyncPrefs();
		SyncAccount saved = SyncPrefs.getInstance(mCtx).getAccount(account.mId);
		assertEquals("robert@example.com", saved.mUsername);
		assertEquals("new secret", saved.mPassword);
		// The uri extra was never shown or typed on the screen, so this checks that saving keeps
		// the account's other extra params.
		assertEquals("https://mail.example.com/EWS/Exchange.asmx", saved.mExtraParams.getString("uri"));
	}
}

/*
 * Tests EvernoteAuth.createUpdateAccount against a note store server that setUp starts and fills
 * with a user's default notebook plus "Work" and "Home". Before each test, setUp clears the
 * SyncPrefs singleton through reflection, points the Evernote service URL at the server, and
 * completes a sign-in with the user's token. Each test then drives the notebook dialog by list
 * position, with the default notebook at 0, Home at 1 and Work at 2, and checks the account saved
 * in SyncPrefs.
 */
package net.ixsaza.pi3.sync.ui.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.evernote.NoteStoreServer;

/**
 * Adding an Evernote account after sign-in and choosing its notebooks, against the replacement
 * note store.
 */
@RunWith(PIRunner.class)
public class EvernoteAuthTest {
	NoteStoreServer mServer;
	String mToken;
	Context mCtx;
	String mDefault;
	String mHome;
	String mWork;
	Activity mActivity;

	@Before
	public void setUp() throws Exception {
		// Clears the static mSingleton field of SyncPrefs through reflection, so that the next
		// getInstance call does not return an instance held over from an earlier test.
		Field f = SyncPrefs.class.getDeclaredField("mSingleton");
		f.setAccessible(true);
		f.set(null, null);
		mCtx = RuntimeEnvironment.getApplication();
		mServer = NoteStoreServer.start();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit()
				.putString(EvernoteSession.PREF_SERVICE_URL, mServer.getUrl()).commit();
		mToken = mServer.addUser("ann");
		// what the service's sign-in leaves in the session
		PI.getEvernoteSession(mCtx).completeSignInForTest(mToken);
		NoteStore.Client client = PI.getEvernoteSession(mCtx).getClientFactory().createNoteStoreClient().getClient();
		// The user's first notebook, created along with the user, is taken as the default
		// notebook.
		mDefault = client.listNotebooks(mToken).get(0).getGuid();
		Notebook notebook = new Notebook();
		notebook.setName("Work");
		mWork = client.createNotebook(mToken, notebook).getGuid();
		notebook.setName("Home");
		mHome = client.createNotebook(mToken, notebook).getGuid();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The notebook list, once the service answered: ann's notebook, Home, Work. */
	AlertDialog notebookList() throws Exception {
		// Polls up to 500 times, 10 ms apart (about 5 seconds), running the main looper each time,
		// until the newest dialog is showing with the notebooks title; otherwise the test fails
		// with an AssertionError.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()
					&& mCtx.getString(R.string.label_notebooks).equals(String.valueOf(shadowOf(dialog).getTitle())))
				return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no notebook list");
	}

	void click(AlertDialog dialog, int position) {
		shadowOf(dialog.getListView()).performItemClick(position);
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addingAnAccountPicksItsNotebooks() throws Exception {
		final boolean[] created = new boolean[1];
		// For a new account, the expected result of default plus Work means all three notebooks
		// start checked: clicking Home drops it, and clicking the default leaves it in.
		EvernoteAuth.createUpdateAccount(mActivity, null, () -> created[0] = true);
		AlertDialog list = notebookList();
		click(list, 0); // the default notebook can't be dropped
		click(list, 1); // Home
		press(list, DialogInterface.BUTTON_POSITIVE);
		// Account creation finishes in the background, so the looper is pumped for up to about 5
		// seconds until the callback sets the flag.
		for (int i = 0; i < 500 && !created[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(created[0]);
		// yes to syncing the tags as well
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		SyncAccount account = SyncPrefs.getInstance(mCtx).getAccounts().get(0);
		// The saved account is expected to have type 6, the session's user name, and the token as
		// its password.
		assertEquals(6, account.mType);
		assertEquals("ann", account.mUsername);
		assertEquals(mToken, account.mPassword);
		assertEquals(new JSONArray().put(mDefault).put(mWork).toString(), account.mExtraParams.getJSONArray("notebooks").toString());
		assertEquals(mDefault, account.mExtraParams.getString("defaultNotebook"));
		assertTrue(account.mExtraParams.getBoolean("syncTags"));
		// The account's note calendar has to exist with item_type 1.
		Cursor c = mCtx.getContentResolver().query(ContentUris.withAppendedId(PIContract.PICalendars.CONTENT_URI,
				account.mNoteCalendarId), new String[] { "item_type" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void notebooksOfAnAccountChange() throws Exception {
		SyncAccount account = new SyncAccount(6, 0L, 0L);
		account.mPassword = mToken;
		account.mExtraParams.put("notebooks", new JSONArray().put(mDefault).put(mWork));
		account.mExtraParams.put("defaultNotebook", mDefault);
		SyncPrefs.getInstance(mCtx).addAccount(account);

		// For an existing account with default and Work, clicking Home adds it and clicking Work
		// removes it, so the saved list becomes default plus Home and an "account updated" toast
		// appears.
		EvernoteAuth.createUpdateAccount(mActivity, account, null);
		AlertDialog list = notebookList();
		click(list, 1); // Home in
		click(list, 2); // Work out
		press(list, DialogInterface.BUTTON_POSITIVE);

		assertEquals(mCtx.getString(R.string.toast_account_updated), ShadowToast.getTextOfLatestToast());
		SyncAccount saved = SyncPrefs.getInstance(mCtx).getAccount(account.mId);
		assertNotNull(saved);
		assertEquals(new JSONArray().put(mDefault).put(mHome).toString(), saved.mExtraParams.getJSONArray("notebooks").toString());
	}
}

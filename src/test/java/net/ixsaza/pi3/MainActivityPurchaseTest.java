/*
 * Drives MainActivity under Robolectric through the paths that depend on whether the app is
 * bought: the first-start update notice, the basic-version dialog and its open-task cap, the buy
 * button on the notes demo, and coupon links. Each test gets a fresh ModelTestStore, a local
 * purchase backend whose URL is written into the default shared preferences, and a billing service
 * set to unpaid. tearDown stops the backend and clears the paid flag again, so no test inherits a
 * purchase. Activities are started and the main looper is run through MainActivityTest's static
 * helpers.
 */
package net.ixsaza.pi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.note.MainViewNote;
import net.ixsaza.pi3.mainview.note.MainViewNoteDemo;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.update.UpdateNotice;
import net.ixsaza.pi3contract.provider.PIContract;

import stubs.backend.PurchaseBackendServer;

/**
 * The purchase gates and the update notice as MainActivity meets a user: the start notices, the
 * basic version's limits, buying from a demo view (through the in-app helper, the purchase
 * backend and the store's billing service, all stand-ins) and coupon links.
 */
@RunWith(PIRunner.class)
public class MainActivityPurchaseTest {
	/**
	 * Request code that the buy flow is expected to use when it launches the store's purchase
	 * screen; the test both asserts it and passes it back to onActivityResult.
	 */
	static final int STORE_REQUEST = 9999;
	ModelTestStore mStore;
	PurchaseBackendServer mBackend;

	@Before
	public void setUp() throws Exception {
		mStore = new ModelTestStore();
		BillingServiceStandIn.setPaidForTest(false);
		// The server is started first because its URL is only known once it runs; that URL then
		// goes under "backendUrl" so the activity's purchase and coupon calls land here and are
		// recorded.
		mBackend = PurchaseBackendServer.start();
		// commit writes synchronously, so the URL is in place before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(mStore.mCtx).edit().putString("backendUrl", mBackend.getUrl()).commit();
	}

	@After
	public void tearDown() {
		mBackend.stop();
		// Cleared here as well as in setUp, since the second test sets it to paid partway through.
		BillingServiceStandIn.setPaidForTest(false);
	}

	boolean purchased() {
		// The flag the activity sets in Prefs once a purchase is accepted; false in every test
		// until then.
		return Prefs.getInstance(mStore.mCtx).getBoolean(Prefs.APP_PURCHASED);
	}

	/** The next activity of the class that a started (others before it are skipped). */
	static Intent started(Activity a, Class<?> cls) {
		// Each getNextStartedActivity call removes the intent it returns, so skipped intents are
		// gone and a second call for the same class sees only later starts.
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	/** Taps the note tab (from the task tab, so the view is built anew). */
	static Object noteTab(MainActivity a) {
		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		a.getTabBarEx().getButton(MainActivity.BUTTON_NOTE).performClick();
		return a.getMainView();
	}

	@Test
	public void updateNoticeFirstThenTheDemoNoticeAndTheOpenTasksLimit() throws Exception {
		// launch rather than start leaves the notice flags unset, so this first launch starts
		// UpdateNotice.
		MainActivity first = MainActivityTest.launch(MainActivityTest.main());
		Intent notice = started(first, UpdateNotice.class);
		UpdateNotice u = Robolectric.buildActivity(UpdateNotice.class, notice).setup().get();
		u.findViewById(R.id.closeBtn).performClick();
		// Closing the notice raises a dialog; its negative button plus a short idle is what lets
		// the notice finish here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MainActivityTest.idle(10);
		assertTrue(u.isFinishing());

		// the next starts: no notice again, the welcome, then the basic version notice (no licence)
		ShadowAlertDialog.reset();
		// The second launch must not start the notice again.
		assertNull(started(MainActivityTest.launch(MainActivityTest.main()), UpdateNotice.class));
		// The third launch is the one that shows the basic version dialog, read as the latest
		// alert.
		MainActivity a = MainActivityTest.launch(MainActivityTest.main());
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.title_basic_version), shadowOf(demo).getTitle().toString());
		demo.dismiss();

		// Exactly BASIC_OPEN_TASKS_LIMIT open tasks, so the list sits at the cap and one more is
		// refused.
		ContentValues[] open = new ContentValues[MainActivityUtils.BASIC_OPEN_TASKS_LIMIT];
		for (int i = 0; i < open.length; i++) {
			open[i] = new ContentValues();
			open[i].put("calendar_id", mStore.mTaskCalendar);
			open[i].put("title", "t" + i);
		}
		mStore.mCr.bulkInsert(PIContract.PITasks.CONTENT_URI, open);
		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		// The plus button is taken as the second-to-last child of the action bar, the last being
		// the menu button.
		View plus = a.getActionBarEx().getChildAt(a.getActionBarEx().getChildCount() - 2);
		plus.performClick();
		assertEquals(a.getString(R.string.title_basic_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Refused: the basic version dialog shows again and no editor is started for a result.
		assertNull(MainActivityTest.started(a, TaskEditorActivity.class));
		ContentValues done = new ContentValues();
		// Completing "t0" brings the open count to one below the cap, so the next plus click opens
		// the task editor.
		done.put("completed", mStore.day(0, 0));
		mStore.mCr.update(PIContract.PITasks.CONTENT_URI, done, "title=?", new String[] { "t0" });
		plus.performClick();
		assertNotNull(MainActivityTest.started(a, TaskEditorActivity.class));
	}

	@Test
	public void buyingFromTheNotesTabUnlocksItOnlyWhenTheStoreAnswersPaid() throws Exception {
		final MainActivity a = MainViewScreens.start(mStore, MainActivity.MODE_NOTE);
		assertTrue(a.getMainView() instanceof MainViewNoteDemo);
		ScreenClicks.clickText(a, R.string.button_buy_restore);
		// The click first queries the backend (the GET /purchases request checked below), then
		// launches the store screen through an intent sender; waitFor polls until that launch is
		// recorded.
		MainActivityTest.waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null);
		assertTrue(mBackend.getRequests().get(0).startsWith("GET /purchases"));
		assertEquals(STORE_REQUEST, shadowOf(a).getLastIntentSenderRequest().requestCode);
		// the unpaid store's purchase screen never completes
		assertNull(BillingServiceStandIn.finishPurchaseScreenForTest());
		assertFalse(purchased());
		assertTrue(noteTab(a) instanceof MainViewNoteDemo);

		BillingServiceStandIn.setPaidForTest(true);
		// Kept so the wait below can tell the second launch from the first by identity.
		final Object first = shadowOf(a).getLastIntentSenderRequest();
		ScreenClicks.clickText(a, R.string.button_buy_restore);
		MainActivityTest.waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != first);
		// One backend request per buy click.
		assertEquals(2, mBackend.getRequests().size());
		Intent answer = BillingServiceStandIn.finishPurchaseScreenForTest();
		// The screen's answer is delivered by hand, with the expected request code and RESULT_OK.
		shadowOf(a).callOnActivityResult(STORE_REQUEST, Activity.RESULT_OK, answer);
		assertTrue(purchased());
		// noteTab rebuilds the view, so the full note view appears only after the purchase flag is
		// set.
		assertTrue(noteTab(a) instanceof MainViewNote);
	}

	@Test
	public void aCouponLinkIsCheckedWithTheBackendAndRefused() throws Exception {
		// start marks the notices seen, so no dialog stands between the launch and the coupon
		// check.
		final MainActivity a = MainActivityTest.start(new Intent(Intent.ACTION_MAIN, Uri.parse("informantstore://redeem?coupon=FREE2024")));
		// The check runs off the main thread; the wait ends when the invalid-coupon toast is the
		// latest one.
		MainActivityTest.waitFor(() -> a.getString(R.string.toast_coupon_invalid).equals(ShadowToast.getTextOfLatestToast()));
		// The whole request list is the failure message, so a wrong first request is visible.
		assertTrue(mBackend.getRequests().toString(), mBackend.getRequests().get(0).startsWith("POST /coupon"));
		assertTrue(mBackend.getRequests().get(0).contains("coupon=FREE2024"));
		assertFalse(purchased());
	}
}

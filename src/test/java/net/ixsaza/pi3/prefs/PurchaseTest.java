/*
 * Robolectric tests that start BaseActivity against a PurchaseBackendServer and drive the
 * demo-warning dialog, then check the purchase flag, the toasts, the backend request log and the
 * store request. setUp writes the server's URL into the default shared preferences before any
 * activity is built, and tearDown stops the server after each test. Purchase results can arrive
 * after the main looper has drained, so waitFor and startActivity alternate idling the main looper
 * with short sleeps until the expected state shows. BillingServiceStandIn's test switches decide
 * whether a store purchase ends as paid.
 */
package net.ixsaza.pi3.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.BaseActivity;

import stubs.backend.PurchaseBackendServer;

/**
 * The purchase gate of a new user, and buying and restoring through the in-app helper, the
 * purchase backend (stand-in, unpaid) and the store's billing service (stand-in).
 */
@RunWith(PIRunner.class)
public class PurchaseTest {
	/**
	 * Request code the test expects on the intent-sender request that opens the store; it is also
	 * passed back to onActivityResult to deliver the store's answer.
	 */
	static final int STORE_REQUEST = 9999;

	/**
	 * Server of the current test; its request log shows which backend calls the restore and buy
	 * paths made.
	 */
	PurchaseBackendServer mBackend;

	@Before
	public void setUp() throws Exception {
		mBackend = PurchaseBackendServer.start();
		// Written before any activity is built, so that the app's purchase requests reach this
		// test's server, as the request-log checks expect.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("backendUrl", mBackend.getUrl()).commit();
	}

	@After
	public void tearDown() throws Exception {
		mBackend.stop();
	}

	/**
	 * Polls up to 500 times, idling the main looper before each check and sleeping 10 ms after
	 * each miss, so it gives up after about 5 seconds plus idle time. Each check follows an idle,
	 * so work queued by the previous step has already run.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** A started activity whose in-app helper has finished its setup and first inventory query. */
	BaseActivity startActivity() throws Exception {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// The first idle runs what setup queued, the 100 ms pause lets the helper's setup and
		// inventory query answer, and the second idle delivers those answers on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	AlertDialog demoWarning(BaseActivity activity) {
		// For an unpaid user checkShowDemoWarning returns false and shows the basic-version
		// dialog, which is then fetched as the latest dialog.
		assertFalse(Prefs.getInstance(activity).checkShowDemoWarning(activity, R.string.label_sync_demo));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.title_basic_version), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	boolean purchased(Activity activity) {
		return Prefs.getInstance(activity).getBoolean(Prefs.APP_PURCHASED);
	}

	@Test
	public void newUserIsGatedAndRestoreFindsNothing() throws Exception {
		final BaseActivity activity = startActivity();
		AlertDialog dialog = demoWarning(activity);
		// The neutral button starts a restore, which ends in the not-purchased toast when the
		// backend has no purchases.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		waitFor(() -> activity.getString(R.string.toast_not_purchased).equals(ShadowToast.getTextOfLatestToast()));
		// The restore's first backend call is a purchases lookup for this package, and no store
		// screen is opened.
		assertTrue(mBackend.getRequests().get(0).startsWith("GET /purchases?app=net.ixsaza.pi3"));
		assertFalse(purchased(activity));
		assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void buyingOpensTheStoreAndStaysUnpaid() throws Exception {
		final BaseActivity activity = startActivity();
		// The positive button starts a purchase, which opens the store through an intent-sender
		// request.
		demoWarning(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals(STORE_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Exactly one backend call was made, and because the store result is never delivered, the
		// flag stays false and the warning shows again.
		assertEquals(1, mBackend.getRequests().size());
		assertFalse(purchased(activity));
		demoWarning(activity);
	}

	@Test
	public void paidPurchaseUnlocksAndIsRestoredOnNextStart() throws Exception {
		// Set before the activity starts, so the store answers this purchase as paid.
		BillingServiceStandIn.setPaidForTest(true);
		final BaseActivity activity = startActivity();
		demoWarning(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);

		// finishPurchaseScreenForTest returns the store screen's result intent, and handing it to
		// onActivityResult with STORE_REQUEST and RESULT_OK completes the purchase.
		Intent answer = BillingServiceStandIn.finishPurchaseScreenForTest();
		assertNotNull(answer);
		shadowOf(activity).callOnActivityResult(STORE_REQUEST, Activity.RESULT_OK, answer);

		// Completion sets APP_PURCHASED, shows the success toast, broadcasts
		// ACTION_SOMETHING_PURCHASED and makes checkShowDemoWarning return true.
		assertTrue(purchased(activity));
		assertEquals(activity.getString(R.string.toast_purchase_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Prefs.ACTION_SOMETHING_PURCHASED.equals(i.getAction())));
		assertTrue(Prefs.getInstance(activity).checkShowDemoWarning(activity, R.string.label_sync_demo));

		// the store still knows the purchase: a new start restores it
		Prefs.getInstance(activity).setBoolean(Prefs.APP_PURCHASED, false);
		final BaseActivity next = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// waitFor keeps the looper running until the second activity's startup has set the flag
		// again.
		waitFor(() -> purchased(next));
	}
}

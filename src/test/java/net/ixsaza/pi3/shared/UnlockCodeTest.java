/*
 * Checks that the unlock dialog turns down a code that does not match the device's account. One
 * account is registered with the shadow AccountManager, the dialog is opened, its email row is
 * checked to show that account, and then a code is typed and the positive button clicked; the test
 * expects the failure toast and neither purchase flag set.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * The unlock code dialog (settings, support page) refuses a code that does not belong to the
 * account.
 */
@RunWith(PIRunner.class)
public class UnlockCodeTest {

	@Test
	public void wrongCodeIsRefused() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The email row asserted below must show this address, so the account is added before the
		// dialog is opened.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("someone@example.com", "com.google"));

		UnlockCode.enterUnlockCode(activity);
		// getLatestDialog returns the dialog that enterUnlockCode just showed, and the cast
		// expects an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("someone@example.com", ((TextView) dialog.findViewById(R.id.textViewEmail)).getText().toString());
		((EditText) dialog.findViewById(R.id.editTextUnlockCode)).setText("000000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the click, so the toast and any preference writes
		// are done before the asserts read them.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.unlock_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.getInstance(activity).getBoolean(Prefs.APP_PURCHASED));
		assertFalse(Prefs.getInstance(activity).getBoolean(Prefs.WEATHER_PURCHASED));
	}
}

/*
 * Tests the notice about the successor app. Its store button must start a VIEW intent with a
 * market URI, set the APP_UPDATE_NOTICE preference and finish the screen. Its close button first
 * opens a dialog, and only that dialog's negative button sets the preference and finishes without
 * starting any activity.
 */
package net.ixsaza.pi3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * The notice about the successor app: its store button and its close button.
 */
@RunWith(PIRunner.class)
public class UpdateNoticeTest {

	/**
	 * Reads the flag through Prefs, using the notice activity as the context.
	 */
	boolean handled(UpdateNotice notice) {
		return Prefs.getInstance(notice).getBoolean(Prefs.APP_UPDATE_NOTICE);
	}

	@Test
	public void storeButtonOpensTheStorePageAndMarksTheNoticeHandled() {
		UpdateNotice notice = Robolectric.buildActivity(UpdateNotice.class).setup().get();
		assertFalse(handled(notice));

		notice.findViewById(R.id.getItOnPlay).performClick();

		Intent store = shadowOf(notice).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertTrue(handled(notice));
		assertTrue(notice.isFinishing());
	}

	@Test
	public void closeAsksFirstThenDontShowAgainCloses() {
		UpdateNotice notice = Robolectric.buildActivity(UpdateNotice.class).setup().get();

		notice.findViewById(R.id.closeBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(notice.isFinishing());
		assertFalse(handled(notice));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the click before the preference and finishing state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(handled(notice));
		assertTrue(notice.isFinishing());
		// Null means the close path started no activity.
		assertNull(shadowOf(notice).getNextStartedActivity());
	}
}

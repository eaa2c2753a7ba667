/*
 * Stands in for the system's delivery of service commands: deliverCommands takes each startService
 * intent that Robolectric recorded and feeds it to the one AudioService kept in mService. waitFor
 * polls a condition with real sleeps plus main-looper time, because recording and playback
 * progress arrive asynchronously. shows and plusButton search view trees by text and by the icon's
 * source resource. The test records and saves, checks the attachment row, its file and the note's
 * columns, records and cancels, then plays the note from its preview with a faked 2000 ms media
 * length.
 */
package net.ixsaza.pi3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.preview.ItemPreviewActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Voice notes: the note view's "new voice note" records (Robolectric's recorder stands in for the
 * microphone) into an attachment file; Save makes a voice note of it, Cancel drops the file; the
 * note's preview plays it back.
 */
@RunWith(PIRunner.class)
public class VoiceNoteTest {
	/**
	 * Created on the first command and reused after that, so later commands reach the same player
	 * and playback state.
	 */
	AudioService mService;

	/** Hands the commands sent to AudioService to one running service, as the system does. */
	void deliverCommands() {
		Intent command;
		while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (mService == null)
				mService = Robolectric.buildService(AudioService.class, command).create().get();
			// Every command is delivered with flags 0 and start id 1.
			mService.onStartCommand(command, 0, 1);
		}
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds of a 10 ms real sleep plus 10 ms of looper time, about 4 s of sleep in
		// all, then one last check, so a condition that turns true on the last round still counts.
		for (int i = 0; i < 400; i++) {
			if (condition.call())
				return true;
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return condition.call();
	}

	static boolean shows(View view, String text) {
		// contentEquals compares characters whatever CharSequence the TextView holds, so styled
		// text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView)view).getText()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				if (shows(((ViewGroup)view).getChildAt(i), text))
					return true;
		return false;
	}

	public static View plusButton(View view) {
		// Only bar buttons that are shown count, and the icon is taken to be the button's first
		// child.
		if (view instanceof ActionBarEx.BarButton && view.isShown()) {
			ImageView icon = (ImageView)((ViewGroup)view).getChildAt(0);
			// Matches by the resource id that Robolectric's shadow records for the drawable.
			if (icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.btn_plus)
				return view;
		}
		// Depth-first: the first match in child order wins, and null means no visible plus button
		// was found.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View found = plusButton(((ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Starts a recording from the note view's plus button, lets it run, then Save or Cancel. */
	void record(MainActivity a, boolean save) throws Exception {
		plusButton(a.getWindow().getDecorView()).performClick();
		ScreenClicks.clickText(a, R.string.menu_new_voice_note);
		deliverCommands();
		// The recording dialog is the latest dialog shown after the menu choice.
		final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// the service's progress reaches the dialog
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(dialog.getWindow().getDecorView(), "0:00");
			}
		}));
		// Save maps to the positive button and Cancel to the negative; the deliverCommands after
		// it passes on whatever the click sent to the service.
		dialog.getButton(save ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverCommands();
	}

	@Test
	public void recordedVoiceNoteIsSavedAndPlaysFromItsPreview() throws Exception {
		final ModelTestStore s = new ModelTestStore();
		Prefs.getInstance(s.mCtx).setBoolean("appPurchased", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity a = MainViewScreens.start(s, MainActivity.MODE_NOTE);

		record(a, true);
		final String[] query = { "parent_id", "data_uri" };
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one attachment row matching this filter must appear after the save.
				Cursor c = s.mCr.query(PIContract.PIAttachments.CONTENT_URI, query, "parent_type=1 AND type=2", null, null);
				try {
					return c.getCount() == 1;
				} finally {
					c.close();
				}
			}
		}));
		Cursor c = s.mCr.query(PIContract.PIAttachments.CONTENT_URI, query, "parent_type=1 AND type=2", null, null);
		c.moveToFirst();
		long noteId = c.getLong(0);
		String uri = c.getString(1);
		c.close();
		// The file named by the last path segment of data_uri must exist in the attachment
		// storage.
		assertTrue(PIProvider.getAttachmentFile(s.mCtx, Uri.parse(uri).getLastPathSegment()).exists());
		c = s.mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "voiceNote", "calendar_id" },
				"_id=?", new String[] { String.valueOf(noteId) }, null);
		assertTrue(c.moveToFirst());
		// The note is flagged with voiceNote 1 and lands in the store's note calendar.
		assertEquals(1, c.getInt(0));
		assertEquals(s.mNoteCalendar, c.getLong(1));
		c.close();

		// a cancelled recording leaves no file behind
		File dir = PIProvider.getAttachmentFile(s.mCtx, "x").getParentFile();
		record(a, false);
		assertEquals(1, dir.list().length);

		// play it from the note's preview
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source reports a 2000 ms duration, which becomes the seek bar's
				// maximum.
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		ItemPreviewActivity preview = Robolectric.buildActivity(ItemPreviewActivity.class,
				new Intent(s.mCtx, ItemPreviewActivity.class).putExtra("type", ModelNote.class.getName())
						.putExtra("rowId", String.valueOf(noteId))).setup().get();
		// Delivers whatever opening the preview sent to the service.
		deliverCommands();
		final SeekBar seek = (SeekBar)preview.findViewById(R.id.seekBar);
		assertEquals(2000, seek.getMax());
		final ImageView button = (ImageView)preview.findViewById(R.id.btnPlayPause);
		button.performClick();
		deliverCommands();
		// The service must now be playing the very uri stored in the attachment row.
		assertEquals(uri, mService.mPlaybackUri);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return seek.getProgress() > 0;
			}
		}));
		assertEquals(R.drawable.btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
		// at the end the preview shown (rebuilt when the note's data changes) is back at the start,
		// ready to play
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Commands sent when playback ends keep being delivered, and the views are looked
				// up again each round because the preview may have been rebuilt.
				deliverCommands();
				SeekBar shownSeek = (SeekBar)preview.findViewById(R.id.seekBar);
				ImageView shownButton = (ImageView)preview.findViewById(R.id.btnPlayPause);
				return mService.mPlayer == null && shownSeek.getProgress() == 0
						&& shadowOf(shownButton.getDrawable()).getCreatedFromResId() == R.drawable.btn_play;
			}
		}));
	}
}

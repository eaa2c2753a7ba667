/*
 * Drives the attachment configuration screen and the drawing screen through Robolectric and checks
 * that new attachments land in the returned list after an existing one. choose clicks the add row
 * and an entry in the chooser dialog it opens, then returns the request that entry started. The
 * test answers each request by hand: first with the drawing screen's own result, then with a
 * picked temporary file. read pulls a URI's bytes through the content resolver so the stored files
 * can be checked.
 */
package net.ixsaza.pi3.controls.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.controls.activities.NoteDrawActivity;

/**
 * The attachment screen adds a drawing and a picked image, each stored as an attachment file.
 */
@RunWith(PIRunner.class)
public class AttachmentConfigureActivityTest {

	/**
	 * Reads the whole stream into memory in 4096-byte chunks; the loop ends when read returns -1
	 * at end of stream.
	 */
	static byte[] read(Uri uri) throws Exception {
		final InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Chooses an attachment type in the chooser the add row opens; returns the started request. */
	static Intent choose(AttachmentConfigureActivity activity, int which) {
		// The add row sits right after the attachment rows, so its position equals
		// mAttachments.size().
		activity.mListView.performItemClick(null, activity.mAttachments.size(), 0);
		// Idling runs the queued work that shows the chooser, so getLatestAlertDialog can find it.
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(which);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void drawingAndImageAreAttached() throws Exception {
		final ArrayList<ContentValues> list = new ArrayList<>();
		final ContentValues pdf = new ContentValues();
		// A row that already exists and must come back first, ahead of the two new ones.
		pdf.put("type", 100);
		pdf.put("data_uri", "content://net.ixsaza.informant.data/attachment_file/manual");
		list.add(pdf);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentConfigureActivity.class)
				.putParcelableArrayListExtra("list", list).putExtra("cookie", "task:4");
		final AttachmentConfigureActivity activity = Robolectric.buildActivity(AttachmentConfigureActivity.class, intent).setup().get();

		// a drawing: the drawing screen saves it as a PNG attachment file
		final Intent drawRequest = choose(activity, 1);
		final NoteDrawActivity draw = Robolectric.buildActivity(NoteDrawActivity.class, drawRequest).setup().get();
		// The save item sits in the action bar menu, which must be shown and laid out before
		// clickText can find its text.
		draw.mActionBar.showMenu();
		shadowOf(Looper.getMainLooper()).idle();
		ScreenClicks.clickText(draw, R.string.menu_save_close);
		final Intent drawn = shadowOf(draw).getResultIntent();
		final Uri drawing = Uri.parse(drawn.getStringExtra("uri"));
		final byte[] png = read(drawing);
		// A PNG file starts with an 8-byte signature whose bytes 1 to 3 spell PNG, so this checks
		// that a real PNG was written.
		assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
		// The drawing screen's result intent is passed back unchanged as the answer to the
		// attachment screen.
		shadowOf(activity).receiveResult(drawRequest, Activity.RESULT_OK, drawn);

		// an image file: its bytes are copied into a new attachment file
		final File picked = File.createTempFile("picked", ".jpg");
		// Arbitrary bytes that are compared byte for byte with the stored attachment at the end.
		final byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9 };
		final FileOutputStream out = new FileOutputStream(picked);
		out.write(bytes);
		out.close();
		// Chooser entry 2 asks for an image with ACTION_PICK; the answer gives the temporary
		// file's file URI as data.
		final Intent imageRequest = choose(activity, 2);
		assertEquals(Intent.ACTION_PICK, imageRequest.getAction());
		shadowOf(activity).receiveResult(imageRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		ScreenClicks.clickText(activity, R.string.button_done);
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("task:4", result.getStringExtra("cookie"));
		final ArrayList<ContentValues> attachments = result.getParcelableArrayListExtra("list");
		// Three rows: the existing one, the drawing at index 1 and the image at index 2, both of
		// type 1.
		assertEquals(3, attachments.size());
		// The drawing keeps the URI the drawing screen saved to, whereas the image is read back
		// through its new data_uri and must match the picked bytes.
		assertEquals(drawing.toString(), attachments.get(1).getAsString("data_uri"));
		assertEquals(1, (int) attachments.get(1).getAsInteger("type"));
		assertEquals(1, (int) attachments.get(2).getAsInteger("type"));
		assertArrayEquals(bytes, read(Uri.parse(attachments.get(2).getAsString("data_uri"))));
	}
}

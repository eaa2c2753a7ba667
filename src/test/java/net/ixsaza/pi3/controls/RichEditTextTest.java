package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;

/**
 * The note editor's rich text takes bold, italic and bullets, and returns them as HTML that opens
 * again unchanged.
 */
@RunWith(PIRunner.class)
public class RichEditTextTest {

	static RichEditText find(View view) {
		if (view instanceof RichEditText)
			return (RichEditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RichEditText found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static NoteEditActivity open(String note) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditActivity.class)
				.putExtra("note", note).putExtra("richEdit", true).putExtra("cookie", "note");
		return Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
	}

	@Test
	public void boldItalicAndBulletsBecomeHtml() {
		NoteEditActivity activity = open("");
		RichEditText edit = find(activity.getWindow().getDecorView());
		edit.getText().append("Buy milk");
		edit.setSelection(0, 3);
		edit.mButtons[RichEditText.BOLD].performClick();
		edit.setSelection(4, 8);
		edit.mButtons[RichEditText.ITALIC].performClick();
		edit.mBulletButton.performClick();
		// with no selection the buttons set the style of what is typed next, and a new line
		// after a bullet line gets a bullet too
		edit.setSelection(edit.length());
		edit.mButtons[RichEditText.ITALIC].performClick();
		edit.mButtons[RichEditText.BOLD].performClick();
		edit.getText().insert(edit.length(), "\n");
		edit.getText().insert(edit.length(), "Eggs");
		ScreenClicks.clickText(activity, R.string.button_finish);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String html = shadowOf(activity).getResultIntent().getStringExtra("note");
		assertEquals("<p dir=\"ltr\">&#8226; <b>Buy</b> <i>milk</i><br>\n&#8226; <b>Eggs</b></p>\n", html);

		// opened again, the note keeps its HTML and the style at the cursor shows on the buttons
		edit = find(open(html).getWindow().getDecorView());
		assertEquals(html, edit.getTextHTML());
		edit.setSelection(4);
		assertTrue(edit.mButtons[RichEditText.BOLD].mActive);
		assertTrue(edit.mBulletButton.mActive);
	}
}

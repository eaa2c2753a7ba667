/*
 * Starts the colour, icon and note picker screens from intents carrying a cookie, acts on each
 * screen, and reads back the result the activity set. Every result must be RESULT_OK and carry the
 * same cookie, which result() checks before the picked value is compared.
 */
package net.ixsaza.pi3.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * The colour, icon and text pickers return what their callers store.
 */
@RunWith(PIRunner.class)
public class PickerActivitiesTest {

	/**
	 * setClass writes the component into the caller's intent, so one intent can be reused for
	 * several starts, as the colour test does.
	 */
	static <T extends Activity> T start(Class<T> type, Intent extras) {
		extras.setClass(RuntimeEnvironment.getApplication(), type);
		return Robolectric.buildActivity(type, extras).setup().get();
	}

	static Intent result(Activity activity, String cookie) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals(cookie, result.getStringExtra("cookie"));
		return result;
	}

	@Test
	public void colourFromPaletteSlidersOrNone() {
		final Intent intent = new Intent().putExtra("color", 0xFF336699).putExtra("allowEmpty", true).putExtra("cookie", "calendar_color");
		ColorSelectionActivity activity = start(ColorSelectionActivity.class, intent);
		// The palette item at position 3 is clicked without a view, and the default of 1 below
		// makes a missing colour fail.
		activity.mPalette.performItemClick(null, 3, 3);
		ScreenClicks.clickText(activity, R.string.button_done);
		assertEquals(ColorSelectionActivity.PALETTE[3], result(activity, "calendar_color").getIntExtra("color", 1));

		// With the custom selector pref the screen offers sliders. Setting the first bar to 200
		// from the start colour 0xFF336699 gives rgb(200, 0x66, 0x99), with the other two parts
		// unchanged.
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setInt(Prefs.APP_COLOR_SELECTOR, Prefs.APP_COLOR_SELECTOR_CUSTOM);
		activity = start(ColorSelectionActivity.class, intent);
		activity.mBars[0].setProgress(200);
		ScreenClicks.clickText(activity, R.string.button_done);
		assertEquals(Color.rgb(200, 0x66, 0x99), result(activity, "calendar_color").getIntExtra("color", 1));

		activity = start(ColorSelectionActivity.class, intent);
		ScreenClicks.clickText(activity, R.string.button_remove);
		// Remove, allowed by allowEmpty, returns 0 as the colour.
		assertEquals(0, result(activity, "calendar_color").getIntExtra("color", 1));
	}

	@Test
	public void iconTappedOrRemoved() {
		IconSelectionActivity activity = start(IconSelectionActivity.class, new Intent().putExtra("cookie", "12"));
		activity.mSelectorGroup.checkControl(2);
		// The list is measured and laid out at 600 by 800 by hand so that it has rows to touch.
		activity.mList.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		activity.mList.layout(0, 0, 600, 800);
		final ViewGroup line = (ViewGroup) activity.mList.getChildAt(0);
		final View second = line.getChildAt(1);
		// The tap lands at the centre of the second cell of the first row after group 2 was
		// checked, so the icon returned is the second entry of emoji_group_2.
		final float x = (second.getLeft() + second.getRight()) / 2f;
		final long now = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals(String.valueOf(IconSelectionActivity.emoji_group_2[1]), result(activity, "12").getStringExtra("icon"));

		activity = start(IconSelectionActivity.class, new Intent().putExtra("cookie", "12"));
		ScreenClicks.clickText(activity, R.string.button_remove);
		// Remove returns no icon extra at all.
		assertNull(result(activity, "12").getStringExtra("icon"));
	}

	@Test
	public void noteTextEdited() {
		final NoteEditActivity activity = start(NoteEditActivity.class,
				new Intent().putExtra("note", "Call Ann").putExtra("richEdit", false).putExtra("cookie", "title"));
		activity.mEdit.setText("Call Ann and Bob");
		ScreenClicks.clickText(activity, R.string.button_finish);
		assertEquals("Call Ann and Bob", result(activity, "title").getStringExtra("note"));
	}
}

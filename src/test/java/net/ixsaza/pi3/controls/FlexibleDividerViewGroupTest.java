/*
 * Opens the date picker screen, finds its date selector by a depth-first search of the window, and
 * drives the selector's divider with synthetic touch drags. It checks that the ratio follows the
 * finger as a share of the selector's height and is saved in the ratio prefs. It also checks that
 * the ratio stops at the minimum and comes back on a new screen, where the first child is laid out
 * at that share.
 */
package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.date.SelectorDate;
import net.ixsaza.pi3.prefs.RatioPrefs;

/**
 * The divider of the date selector drags within its range, and the ratio it is left at is kept
 * for the next time.
 */
@RunWith(PIRunner.class)
public class FlexibleDividerViewGroupTest {

	static SelectorDate find(View view) {
		if (view instanceof SelectorDate)
			return (SelectorDate) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SelectorDate found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static SelectorDate open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateTimeSelectionActivity.class)
				.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_PICKER);
		DateTimeSelectionActivity activity = Robolectric.buildActivity(DateTimeSelectionActivity.class, intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return find(activity.getWindow().getDecorView());
	}

	/**
	 * Sends down, a move to the midpoint, a move to the target and up, 50 ms apart and all at one
	 * x.
	 */
	static void drag(View view, float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void dividerDragsWithinItsRangeAndTheRatioIsKept() {
		SelectorDate selector = open();
		int height = selector.getHeight();
		float x = selector.getWidth() / 2f;
		assertEquals(SelectorDate.DEFAULT_RATIO_P, selector.getRatio(), 0.001f);

		// A drag from 60% to 80% of the height leaves the ratio at 0.8, which is also stored under
		// appDsDateRatioP.
		drag(selector, x, height * 0.6f, height * 0.8f);
		assertEquals(0.8f, selector.getRatio(), 0.01f);
		assertEquals(0.8f, RatioPrefs.getInstance(RuntimeEnvironment.getApplication()).getFloat("appDsDateRatioP"), 0.01f);

		// the month grid keeps at least its minimum share
		drag(selector, x, height * 0.8f, height * 0.1f);
		// The drag to 10% of the height is cut off at exactly MIN_RATIO_P.
		assertEquals(SelectorDate.MIN_RATIO_P, selector.getRatio(), 0.001f);

		drag(selector, x, height * 0.6f, height * 0.75f);
		selector = open();
		assertEquals(0.75f, selector.getRatio(), 0.01f);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the new screen lay out; with a height of 1000 the first child should be 750
		// px, allowing 1 px for rounding.
		assertEquals(Math.round(selector.getHeight() * 0.75f), selector.getChildAt(0).getHeight(), 1);
	}
}

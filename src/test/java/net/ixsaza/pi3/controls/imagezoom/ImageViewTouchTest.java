/*
 * Opens the image viewer activity with no image and checks the zoom of its ImageViewTouch. find
 * searches the view tree depth first for that view, scale reads the horizontal scale from its
 * image matrix, and tap sends a down and an up event 40 ms apart. Two taps 100 ms apart must
 * double the fitted scale once the main looper has run for a second.
 */
package net.ixsaza.pi3.controls.imagezoom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.controls.activities.ImageViewActivity;

/**
 * The image viewer fits the image to the screen and zooms in on a double tap.
 */
@RunWith(PIRunner.class)
public class ImageViewTouchTest {

	static ImageViewTouch find(View view) {
		if (view instanceof ImageViewTouch)
			return (ImageViewTouch) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageViewTouch found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Reads only MSCALE_X, treating the zoom as equal on both axes.
	 */
	static float scale(ImageViewTouch view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	static void tap(View view, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void doubleTapZoomsIn() {
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageViewTouch view = find(activity.getWindow().getDecorView());
		// without an image the viewer shows an empty square as large as the screen, fitted
		float fitted = scale(view);
		// The drawable's width times the scale must equal the shorter view side within one pixel,
		// which means the square fits the screen.
		assertEquals(Math.min(view.getWidth(), view.getHeight()),
				view.getDrawable().getIntrinsicWidth() * fitted, 1.0f);

		long now = SystemClock.uptimeMillis();
		tap(view, now);
		tap(view, now + 100);
		// Running the looper for a second lets any zoom animation finish before the scale is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// From a fitted scale s, the double tap must reach 2 × s.
		assertEquals(2 * fitted, scale(view), 0.001f);
	}
}

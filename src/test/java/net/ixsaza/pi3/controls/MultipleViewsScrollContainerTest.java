package net.ixsaza.pi3.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;

/**
 * The main window's calendar and preview panels slide in beside the main view and are swiped
 * away again.
 */
@RunWith(PIRunner.class)
public class MultipleViewsScrollContainerTest {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A horizontal swipe across the container, to the left when dx is negative. */
	static void swipe(View view, float dx) {
		float y = view.getHeight() / 2f;
		float x = dx < 0 ? view.getWidth() - 10 : 10;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
	}

	@Test
	public void sidePanelsSlideInAndAreSwipedAway() {
		ModelTestStore s = new ModelTestStore();
		long task = s.task("Report");
		MainActivity activity = MainViewScreens.start(s, MainActivity.MODE_X_DAY);
		MultipleViewsScrollContainer container = MainViewScreens.find(activity.getWindow().getDecorView(),
				MultipleViewsScrollContainer.class);
		View main = (View) activity.getMainView();
		assertSame(main, container.getCurrentView());
		int width = container.getWidth();

		// "go to date" brings in the calendar on the left; a swipe to the left takes it away
		activity.itemSelected(1003);
		idle();
		assertEquals(0, container.getDisplayedChild());
		assertEquals(0, container.getScrollX());
		swipe(container, -width * 0.6f);
		assertSame(main, container.getCurrentView());
		assertEquals(width, container.getScrollX());

		// the main view itself does not swipe the panels
		swipe(container, width * 0.6f);
		assertSame(main, container.getCurrentView());

		// an opened item's preview comes in on the right; a swipe to the right goes back
		activity.openModel(ModelTask.loadTask(activity, task));
		idle();
		assertNotSame(main, container.getCurrentView());
		assertEquals(2, container.getDisplayedChild());
		swipe(container, width * 0.6f);
		assertSame(main, container.getCurrentView());
	}
}

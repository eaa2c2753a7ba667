/*
 * Runs a cursor loader through the loader manager and records each delivered cursor's row count in
 * a list shared with the callbacks. The loader is made without a URI, so starting the manager
 * delivers nothing. Once a URI is set and a change is signalled, it delivers the one task.
 * Inserting another task then brings a second delivery with no further call. waitFor runs the main
 * looper while it polls the list.
 */
package net.ixsaza.pi3.compatibility.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PIRunner.class)
public class PICursorLoaderTest {

	@Test
	public void loaderDeliversOnceItHasAUriAndReloadsOnChanges() throws Exception {
		final ModelTestStore s = new ModelTestStore();
		s.task("First");
		final ArrayList<Integer> counts = new ArrayList<Integer>();
		PILoaderManager manager = new PILoaderManager();
		PILoaderManager.LoaderCallbacks<Cursor> callbacks = new PILoaderManager.LoaderCallbacks<Cursor>() {
			public PILoader<Cursor> onCreateLoader(int id, Bundle args) {
				return new PICursorLoader(s.mCtx, null, ModelTask.TASK_PROJECTION, "visible=1", null, null);
			}

			public void onLoadFinished(PILoader<Cursor> loader, Cursor data) {
				counts.add(data.getCount());
			}

			public void onLoaderReset(PILoader<Cursor> loader) {
			}
		};
		PICursorLoader loader = (PICursorLoader) manager.initLoader(11, null, callbacks);
		manager.doStart();
		// With size 0 the loop still waits for one delivery, so it runs all 100 rounds (about a
		// second) and gives any stray delivery time to arrive.
		waitFor(counts, 0);
		assertEquals(0, counts.size());

		loader.setUri(PIContract.PITasks.CONTENT_URI);
		loader.onContentChanged();
		waitFor(counts, 1);
		assertEquals("[1]", counts.toString());

		s.task("Second");
		waitFor(counts, 2);
		assertEquals("[1, 2]", counts.toString());

		// The same id gives the same loader
		assertEquals(loader, manager.initLoader(11, null, callbacks));
		manager.doDestroy();
	}

	private static void waitFor(ArrayList<Integer> counts, int size) throws InterruptedException {
		for (int i = 0; i < 100 && counts.size() < Math.max(size, 1); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

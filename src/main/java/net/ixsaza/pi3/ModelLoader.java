package net.ixsaza.pi3;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.Weather;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Loads models off the UI thread. Requests run one after another on a single background thread,
 * in the order they were given. A custom request that is still waiting when another request of
 * the same class arrives is dropped (its skipRequest is called). Requests given while the thread
 * is stopped wait until it is started again.
 */
public class ModelLoader {
	/**
	 * A unit of background work. processRequest runs on the loader thread; skipRequest is called
	 * (on the thread that gave the newer request) when the request is dropped without running.
	 */
	public interface LoadRequest {
		void processRequest(ModelLoader loader);

		void skipRequest(ModelLoader loader);
	}

	Activity mActivity;

	/**
	 * Handler of the UI thread, for posting results back.
	 */
	public Handler mHandler;

	private final LinkedList<LoadRequest> mQueue = new LinkedList<LoadRequest>();
	private Thread mThread;

	public ModelLoader(Activity activity) {
		mActivity = activity;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void startBackgroundThread() {
		synchronized (mQueue) {
			if (mThread != null)
				return;
			mThread = new Thread(new Runnable() {
				public void run() {
					runQueue(Thread.currentThread());
				}
			}, "PIA3 ModelLoader");
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * Lets the thread finish the request it is running and end. Waiting requests stay queued.
	 */
	public void stopBackgroundThread() {
		synchronized (mQueue) {
			mThread = null;
			mQueue.notifyAll();
		}
	}

	private void runQueue(Thread self) {
		while (true) {
			LoadRequest request;
			synchronized (mQueue) {
				while (mThread == self && mQueue.isEmpty()) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mThread != self)
					return;
				request = mQueue.removeFirst();
			}
			try {
				request.processRequest(this);
			} catch (Exception e) {
				Log.e("PIA3", "ModelLoader request failed", e);
			}
		}
	}

	/**
	 * Queues a request; a waiting request of the same class is dropped in its favour.
	 */
	public void loadCustomRequest(LoadRequest request) {
		ArrayList<LoadRequest> skipped = new ArrayList<LoadRequest>();
		synchronized (mQueue) {
			Iterator<LoadRequest> it = mQueue.iterator();
			while (it.hasNext()) {
				LoadRequest waiting = it.next();
				if (!(waiting instanceof ModelLoadRequest) && waiting.getClass() == request.getClass()) {
					it.remove();
					skipped.add(waiting);
				}
			}
			mQueue.addLast(request);
			mQueue.notifyAll();
		}
		for (LoadRequest r : skipped)
			r.skipRequest(this);
	}

	/**
	 * Loads into models the event occurrences, and when asked the tasks and pinned notes, of
	 * numDays days from firstJd, with the weather of those days when it is shown (Prefs
	 * weatherShowDay for one day, weatherShowWeek for more). onLoaded runs on the UI thread once
	 * models is filled; onFailed if the load failed.
	 */
	public void loadModelsInBackground(int numDays, ArrayList<BaseModel> models, int firstJd, boolean withTasks,
			boolean withNotes, Runnable onLoaded, Runnable onFailed) {
		loadCustomRequest(new ModelLoadRequest(numDays, models, firstJd, withTasks, withNotes, onLoaded, onFailed));
	}

	/**
	 * Loads the models of a day range (see loadModelsInBackground) into models; runs on any
	 * thread.
	 */
	public static void loadModels(Context ctx, int numDays, ArrayList<BaseModel> models, int firstJd, boolean withTasks,
			boolean withNotes) {
		int lastJd = firstJd + numDays - 1;

		// events
		Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, UtilsDate.julianDayToDate(firstJd));
		ContentUris.appendId(builder, UtilsDate.julianDayToDate(lastJd + 1));
		ArrayList<String> args = new ArrayList<String>();
		String where = ModelInstance.getVisibleSelection(ctx, args);
		Cursor c = ctx.getContentResolver().query(builder.build(), ModelInstance.EVENT_PROJECTION, where,
				args.toArray(new String[args.size()]), "allDay DESC,startDay,startMinute,title");
		if (c != null) {
			ModelInstance.buildEventsFromCursor(models, c, ctx, firstJd, lastJd);
			c.close();
		}
		ModelInstance.loadTagColors(ctx, models);
		ModelInstance.loadEventInfo(ctx, models);

		Prefs prefs = Prefs.getInstance(ctx);

		// tasks
		if (withTasks) {
			Uri uri = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon().appendPath(String.valueOf(firstJd))
					.appendPath(String.valueOf(lastJd)).build();
			c = ctx.getContentResolver().query(uri, ModelTask.TASK_PROJECTION,
					prefs.getBoolean("calendarShowCompleted") ? "visible=1" : "visible=1 AND completed=0", null, null);
			if (c != null) {
				ModelTask.buildTasksFromCursor(models, c, ctx, firstJd, lastJd);
				c.close();
			}
		}

		// notes pinned to the days
		if (withNotes) {
			c = ctx.getContentResolver().query(PIContract.PINotes.CONTENT_URI, ModelNote.NOTE_PROJECTION,
					"visible=1 AND pinDay>=? AND pinDay<=?", new String[] { String.valueOf(firstJd), String.valueOf(lastJd) }, null);
			if (c != null) {
				ModelNote.buildNotesFromCursor(models, c, ctx);
				c.close();
			}
		}
	}

	/**
	 * The weather days of the range that are known, when the setting for this number of days is on.
	 */
	private static ArrayList<ModelWeather> loadWeather(Context ctx, int numDays, int firstJd) {
		ArrayList<ModelWeather> list = new ArrayList<ModelWeather>();
		Prefs prefs = Prefs.getInstance(ctx);
		if (!prefs.getBoolean(numDays == 1 ? "weatherShowDay" : "weatherShowWeek"))
			return list;
		Weather weather = Weather.getInstance(ctx);
		for (int jd = firstJd; jd < firstJd + numDays; jd++) {
			Weather.DayInfo info = weather.getDayInfo(jd);
			if (info != null)
				list.add(new ModelWeather(jd, info));
		}
		return list;
	}

	private class ModelLoadRequest implements LoadRequest {
		final int mNumDays;
		final ArrayList<BaseModel> mModels;
		final int mFirstJd;
		final boolean mTasks;
		final boolean mNotes;
		final Runnable mOnLoaded;
		final Runnable mOnFailed;
		ArrayList<ModelWeather> mWeather;

		ModelLoadRequest(int numDays, ArrayList<BaseModel> models, int firstJd, boolean tasks, boolean notes,
				Runnable onLoaded, Runnable onFailed) {
			mNumDays = numDays;
			mModels = models;
			mFirstJd = firstJd;
			mTasks = tasks;
			mNotes = notes;
			mOnLoaded = onLoaded;
			mOnFailed = onFailed;
			// The weather cache lives on the UI thread.
			mWeather = loadWeather(mActivity, numDays, firstJd);
		}

		public void processRequest(ModelLoader loader) {
			final ArrayList<BaseModel> loaded = new ArrayList<BaseModel>();
			try {
				loadModels(mActivity, mNumDays, loaded, mFirstJd, mTasks, mNotes);
				loaded.addAll(mWeather);
			} catch (Exception e) {
				Log.e("PIA3", "Loading days from " + mFirstJd + " failed", e);
				skipRequest(loader);
				return;
			}
			mHandler.post(new Runnable() {
				public void run() {
					mModels.clear();
					mModels.addAll(loaded);
					if (mOnLoaded != null)
						mOnLoaded.run();
				}
			});
		}

		public void skipRequest(ModelLoader loader) {
			if (mOnFailed != null)
				mHandler.post(mOnFailed);
		}
	}
}

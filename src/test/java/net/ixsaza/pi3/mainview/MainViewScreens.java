package net.ixsaza.pi3.mainview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.prefs.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the main activity on a view mode and waits for background loads.
 */
public class MainViewScreens {
	/**
	 * Starts MainActivity showing mode (MainActivity.MODE_*) on the store's today.
	 */
	public static MainActivity start(ModelTestStore s, int mode) {
		Prefs prefs = Prefs.getInstance(s.mCtx);
		prefs.setInt("appViewMode", mode);
		prefs.setInt("appLastCalendarMode", mode);
		prefs.setInt("appCurrentDay1", s.mToday);
		prefs.setBoolean("appCurrentDateWasToday", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("startup", false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs the main looper (and lets background threads work) until the condition holds.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.call())
				return true;
			Thread.sleep(5);
			idle();
		}
		return condition.call();
	}

	/**
	 * The sorted titles of the models (events, tasks and notes).
	 */
	public static String titles(List<? extends BaseModel> models) {
		TreeSet<String> set = new TreeSet<String>();
		for (BaseModel m : models) {
			if (m instanceof ModelTask)
				set.add(((ModelTask)m).mTitle);
			else if (m instanceof ModelNote)
				set.add(((ModelNote)m).mTitle);
			else if (m instanceof ModelInstance)
				set.add(((ModelInstance)m).title.toString());
		}
		return set.toString();
	}

	/**
	 * The first view of the given class in the tree under root that is shown.
	 */
	public static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown())
			return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}

package net.ixsaza.pi3;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.robolectric.DefaultTestLifecycle;

/**
 * Each test starts from a fresh app state: after a test its application is gone, so the app's
 * static singletons and caches (which would keep the old databases, prefs and views) are dropped,
 * open databases closed, and the default time zone and locale put back.
 */
public class PITestLifecycle extends DefaultTestLifecycle {
	/** class, static field: set to null (an open database helper is closed first), 0 or false */
	static final String[][] STATICS = {
		{ "net.ixsaza.pi3.provider.PIDatabaseHelper", "sSingleton" },
		{ "net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper", "sSingleton" },
		{ "net.ixsaza.pi3.provider.PIProvider", "mInstance" },
		{ "net.ixsaza.pi3.provider.PIProvider", "mLastDataUpdateInfo" },
		{ "net.ixsaza.pi3.prefs.Prefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.SyncPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.ThemePrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.RatioPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.TreeGroupPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.TagFilterPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.ContactColorPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.AccountColorPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.prefs.CalendarInfoCache", "msSingleton" },
		{ "net.ixsaza.pi3.prefs.CalendarInfoCache", "msLastRefresh" },
		{ "net.ixsaza.pi3.widget.trigger.TriggerWidgetPrefs", "mSingleton" },
		{ "net.ixsaza.pi3.shared.Weather", "sSingleton" },
		{ "net.ixsaza.pi3.shared.LocationService", "mSingleton" },
		{ "net.ixsaza.pi3.shared.TravelAssist", "LAST_TRIPS" },
		{ "net.ixsaza.pi3.shared.TravelAssist", "sDeviceTz" },
		{ "net.ixsaza.pi3.shared.TravelAssist", "sDisplayTz" },
		{ "net.ixsaza.pi3.shared.nlp.english.NLEventParser_en", "mSingleton" },
		{ "net.ixsaza.pi3.shared.nlp.english.NLTaskParser_en", "mSingleton" },
		{ "net.ixsaza.pi3.CalendarController", "instances" },
		{ "net.ixsaza.pi3.data.model.ModelTask", "msAttachmentParents" },
		{ "net.ixsaza.pi3.data.model.ModelInstance", "msAttachmentParents" },
		{ "net.ixsaza.pi3.data.model.ModelNote", "msVoiceUris" },
		{ "net.ixsaza.pi3.data.model.ModelContact", "mNoNameString" },
		{ "net.ixsaza.pi3.data.model.ModelContact", "msContactAccounts" },
		{ "net.ixsaza.pi3.mainview.task.TaskListAdapter", "mExpandedParents" },
		{ "net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew", "exitPreviewInProgress" },
		{ "net.ixsaza.pi3.actions.ActionEvent", "msLastMove" },
		{ "net.ixsaza.pi3.audio.Audio", "mStatusView" },
		{ "net.ixsaza.pi3.audio.Audio", "mFilter" },
		{ "net.ixsaza.pi3.sync.ui.evernote.EvernoteAuth", "mCurrentDialog" },
		{ "net.ixsaza.pi3.sync.ui.evernote.EvernoteAuth", "mProgressDialog" },
		{ "net.ixsaza.pi3.sync.net.pio.PIONetUtils", "msCtx" },
		{ "net.ixsaza.pi3.sync.net.pio.model.ModelPIOEvent", "msCtx" },
		{ "com.android.vending.billing.BillingServiceStandIn", "sInstance" },
		{ "com.evernote.client.android.EvernoteSession", "sInstance" },
		{ "com.helpshift.support.Support", "sInstance" },
	};

	/** fields the code never expects null: emptied instead */
	static final java.util.List<String> CLEARED = java.util.Arrays.asList("mLastDataUpdateInfo", "instances", "msVoiceUris",
			"mExpandedParents");

	static TimeZone sZone;
	Locale mLocale;
	Set<Thread> mThreads;

	@Override
	public void beforeTest(Method method) {
		if (sZone == null)
			sZone = TimeZone.getDefault();
		mLocale = Locale.getDefault();
		mThreads = Thread.getAllStackTraces().keySet();
		resetStatics(); // a background thread of an earlier test may have made them anew
		super.beforeTest(method);
	}

	@Override
	public void afterTest(Method method) {
		super.afterTest(method);
		// let the test's background work end first, or it makes the singletons anew on the old app
		for (int i = 0; i < 100 && busyThreads(); i++)
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		// a loader thread that the test's activities leave waiting would wake in a later test and touch its providers
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!mThreads.contains(t) && t.getName().equals("PIA3 ModelLoader"))
				try {
					t.interrupt();
					t.join(2000);
				} catch (InterruptedException e) {
					break;
				}
		resetStatics();
	}

	boolean busyThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!mThreads.contains(t) && t != Thread.currentThread()
					&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	void resetStatics() {
		try {
			for (String[] s : STATICS)
				reset(Class.forName(s[0], true, getClass().getClassLoader()).getDeclaredField(s[1]));
			TimeZone.setDefault(sZone);
			Locale.setDefault(mLocale);
			Method names = Class.forName("net.ixsaza.pi3.shared.UtilsDate").getDeclaredMethod("initWeekdayNames");
			names.setAccessible(true);
			names.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void reset(Field f) throws IllegalAccessException {
		f.setAccessible(true);
		Object old = f.get(null);
		if (old instanceof SQLiteOpenHelper)
			((SQLiteOpenHelper) old).close();
		if (f.getType() == boolean.class)
			f.setBoolean(null, false);
		else if (f.getType() == long.class)
			f.setLong(null, 0);
		else if (CLEARED.contains(f.getName()) && old instanceof Collection)
			((Collection<?>) old).clear();
		else if (CLEARED.contains(f.getName()) && old instanceof Map)
			((Map<?, ?>) old).clear();
		else
			f.set(null, null);
	}
}

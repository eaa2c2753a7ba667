/*
 * Robolectric tests that open SettingsActivity from MainActivity's main menu, walk its page list
 * and rows, and check that task-view, font, action-bar, theme, language and alarm-sound changes
 * are stored and shown. The static helpers tap adapter rows and then advance the main looper 600
 * ms so that posted work settles. A change that needs a relaunch ends in relaunched, which hands
 * the settings result to MainActivity as request 100 and builds the MainActivity it then starts.
 * find and shownImages walk a view tree by text and by visible images to check what is really on
 * screen.
 */
package net.ixsaza.pi3.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.audio.VoiceNoteTest;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

/**
 * The settings screen as MainActivity opens it: its page list, each page's rows and values, and
 * changes that reach the app (relaunching MainActivity where the views need it).
 */
@RunWith(PIRunner.class)
public class SettingsActivityTest {
	/**
	 * A fresh model store for each test; MainViewScreens.start fills MainActivity from it.
	 */
	ModelTestStore mStore;

	@Before
	public void setUp() throws Exception {
		mStore = new ModelTestStore();
	}

	static void idle() {
		// Runs immediate posts as well as those delayed by up to 600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The intent that the main menu's settings command starts, for result 100. */
	static Intent settingsIntent(MainActivity m) {
		m.itemSelected(1500);
		// getNextStartedActivityForResult consumes the recorded start, so a later call sees only
		// later starts.
		ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(100, r.requestCode);
		return r.intent;
	}

	static SettingsActivity open(Intent intent) {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		idle();
		return s;
	}

	static SettingsPage page(SettingsActivity s) {
		// The current swipe view's container holds both the page list and the open page.
		return s.getCurrentSwipeView().mContainer.mPage;
	}

	/** Taps the page list row of the page id. */
	static void openPage(SettingsActivity s, int id) {
		SettingsPageList list = s.getCurrentSwipeView().mContainer.mList;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Page rows carry their page id as mCookie; rows that are not GroupedListItem are
			// skipped.
			if (o instanceof GroupedListAdapter.GroupedListItem && Integer.valueOf(id).equals(((GroupedListAdapter.GroupedListItem) o).mCookie)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no page row " + id);
	}

	/** Taps the row of the current page whose label is the text. */
	static void tap(SettingsActivity s, String label) {
		SettingsPage p = page(s);
		BaseAdapter a = (BaseAdapter) p.mAdapter;
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Rows match on mTitle, compared by content so that a CharSequence title equals the
			// plain label.
			if (o instanceof GroupedListAdapter.GroupedListItem && label.contentEquals(((GroupedListAdapter.GroupedListItem) o).mTitle)) {
				p.mListView.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + label);
	}

	static void back(Activity a) {
		// From a page, back returns to the page list; from the list it finishes the activity,
		// which is why the task-view test presses back twice.
		a.onBackPressed();
		idle();
	}

	/** The next activity of the class that a started. */
	static Intent started(Activity a, Class<?> cls) {
		Intent i;
		// Drains started intents until one targets cls; those before it are discarded, and null
		// means none matched.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
				return i;
		}
		return null;
	}

	/** Gives MainActivity the settings result; it relaunches itself, and the new one is returned. */
	static MainActivity relaunched(MainActivity m, Activity settings) {
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		Intent result = shadowOf(settings).getResultIntent();
		// needsRelaunch in the result makes MainActivity finish and start itself again.
		assertTrue(result.getBooleanExtra("needsRelaunch", false));
		// the main menu's request code (a later start of the same screen hides it from receiveResult)
		shadowOf(m).callOnActivityResult(100, Activity.RESULT_OK, result);
		assertTrue(m.isFinishing());
		Intent next = started(m, MainActivity.class);
		assertNotNull(next);
		MainActivity m2 = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Settles the new MainActivity before it is returned.
		MainViewScreens.idle();
		return m2;
	}

	static View find(View view, String text) {
		// Only shown TextViews count, so hidden copies of a label do not match.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static int shownImages(View view) {
		// Counts shown ImageViews in the whole subtree; used to compare a task row before and
		// after taskShowCheck is turned off.
		int n = view instanceof ImageView && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += shownImages(((ViewGroup) view).getChildAt(i));
		return n;
	}

	@Test
	public void mainMenuOpensSettingsAndEveryPageShowsItsRowsAndValues() {
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_TASK);
		SettingsActivity s = open(settingsIntent(m));
		View decor = s.getWindow().getDecorView();
		assertNotNull(find(decor, s.getString(R.string.label_settings_about)));

		// unpaid, the templates page stays closed behind the demo notice
		openPage(s, SettingsActivity.PAGE_TEMPLATES);
		// -1 means no page was opened.
		assertEquals(-1, s.mActivePage);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Setting both purchase flags lets the loop open the gated pages.
		Prefs.getInstance(s).setBoolean("appPurchased", true);
		Prefs.getInstance(s).setBoolean("weatherPurchased", true);

		for (int id : SettingsActivity.PAGES) {
			if (id == SettingsActivity.PAGE_UPDATE_NOTICE)
				continue;
			openPage(s, id);
			String name = SettingsActivity.pageToString(s, id);
			// Each page must report its own id, show the title "Settings - name" and have at least
			// one row.
			assertEquals(name, id, page(s).mAdapter.getPage());
			assertNotNull(find(s.getWindow().getDecorView(), s.getString(R.string.title_settings) + " - " + name));
			BaseAdapter rows = (BaseAdapter) page(s).mAdapter;
			assertTrue(name, rows.getCount() > 0);
			// the first row that shows a value shows the stored one
			for (int i = 0; i < rows.getCount(); i++) {
				Object o = rows.getItem(i);
				if (o instanceof GroupedListAdapter.GroupedListItem && ((GroupedListAdapter.GroupedListItem) o).mCookie instanceof SettingInitializer) {
					CharSequence value = ((SettingInitializer) ((GroupedListAdapter.GroupedListItem) o).mCookie).getValue();
					if (value != null && value.toString().trim().length() > 0) {
						assertNotNull(name + ": " + value, find(s.getWindow().getDecorView(), value.toString()));
						break;
					}
				}
			}
			back(s);
			// After back, the container's ratio must be back at 1.0 before the next page opens.
			assertEquals(1.0f, s.getCurrentSwipeView().mContainer.getRatio(), 0);
		}
	}

	@Test
	public void taskViewAndFontChangesShowInTheRelaunchedTaskList() throws Exception {
		mStore.task("Buy milk", "endDate", mStore.day(1, 0));
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_TASK);
		// One-element arrays let the anonymous Callable read the current MainActivity and hand
		// back the found row, since the locals it captures must be final.
		final TaskListItem[] row = new TaskListItem[1];
		final MainActivity[] main = {m};
		Callable<Boolean> listed = new Callable<Boolean>() {
			public Boolean call() {
				row[0] = MainViewScreens.find(main[0].getWindow().getDecorView(), TaskListItem.class);
				return row[0] != null;
			}
		};
		assertTrue(MainViewScreens.waitFor(listed));
		// Baseline image count and title text size, compared with the relaunched row.
		int images = shownImages(row[0]);
		float size = ((TextView) find(row[0], "Buy milk")).getTextSize();

		SettingsActivity s = open(settingsIntent(m));
		openPage(s, SettingsActivity.PAGE_TASK_VIEW);
		tap(s, s.getString(R.string.label_task_show_check));
		// Tapping the row turns taskShowCheck from on to off.
		assertFalse(s.getPrefs().getBoolean("taskShowCheck"));
		back(s);
		openPage(s, SettingsActivity.PAGE_FONTS);
		tap(s, s.getString(R.string.label_tasks));
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 6 of the size dialog stores 150 in fontTaskP, so the relaunched row's text is
		// expected to be 1.5 times as large.
		shadowOf(sizes).clickOnItem(6);
		assertEquals(150, s.getPrefs().getInt("fontTaskP"));
		back(s);
		// The second back leaves the page list and finishes settings.
		back(s);
		assertTrue(s.isFinishing());

		main[0] = relaunched(m, s);
		assertTrue(MainViewScreens.waitFor(listed));
		// One image fewer, and text 1.5 times the old size within half a pixel.
		assertEquals(images - 1, shownImages(row[0]));
		assertEquals(size * 1.5f, ((TextView) find(row[0], "Buy milk")).getTextSize(), 0.5f);
	}

	@Test
	public void actionBarThemeAndLanguageRelaunchMainActivityWithThem() {
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_TASK);
		assertTrue(m.getActionBarEx().isOnTop());
		// The page extra opens settings directly on that page.
		SettingsActivity s = open(settingsIntent(m).putExtra("page", SettingsActivity.PAGE_ACTION_BAR));
		assertEquals(SettingsActivity.PAGE_ACTION_BAR, page(s).mAdapter.getPage());
		tap(s, s.getString(R.string.label_action_bar));
		assertEquals(1, s.getPrefs().getInt("abActionBarPos"));
		// the view selector moves to the other side
		assertEquals(0, s.getPrefs().getInt("abViewSelectorPos"));

		// a theme restarts the settings screen on its page, marked for relaunch
		back(s);
		openPage(s, SettingsActivity.PAGE_THEMES);
		tap(s, s.getString(R.string.label_theme_dark));
		assertTrue(s.isFinishing());
		Intent again = started(s, SettingsActivity.class);
		assertEquals(SettingsActivity.PAGE_THEMES, again.getIntExtra("page", 0));
		// s2 is the restarted screen, and mNeedsRelaunch carries the pending relaunch across the
		// restart.
		SettingsActivity s2 = open(again);
		assertTrue(s2.mNeedsRelaunch);
		back(s2);
		openPage(s2, SettingsActivity.PAGE_LANG);
		tap(s2, Locale.GERMAN.getDisplayLanguage(Locale.GERMAN));
		assertEquals("de", s2.getPrefs().getString("appLanguage"));
		// A language change also restarts settings.
		assertNotNull(started(s2, SettingsActivity.class));

		// The relaunch goes through the first settings activity s, whose result carries
		// needsRelaunch; the new MainActivity then has the bar off the top, the dark theme and
		// German.
		MainActivity m2 = relaunched(m, s);
		assertFalse(m2.getActionBarEx().isOnTop());
		assertFalse(ThemePrefs.getInstance(m2).isLight());
		assertEquals("de", m2.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void languageReachesSettingsTaskViewMenuAndEditorAndDefaultIsEnglish() {
		MainActivity m = MainViewScreens.start(mStore, MainActivity.MODE_TASK);
		// the row to tap; then the settings title, the empty task view, a menu entry and a task editor label
		String[][] languages = {
				{ "Deutsch", "Einstellungen - Sprache", "Keine Aufgaben", "Sortieren nach", "Fortschritt" },
				{ "Español", "Ajustes - Idioma", "No hay tareas", "Ordenar por", "Progreso" },
				{ null, "Settings - Language", "No tasks", "Sort by", "Progress" } };
		// The default row comes last, so each run ends in English; null in the first column stands
		// for that row.
		for (String[] l : languages) {
			SettingsActivity s = open(settingsIntent(m).putExtra("page", SettingsActivity.PAGE_LANG));
			tap(s, l[0] == null ? s.getString(R.string.label_default) : l[0]);
			// Each language change restarts settings, and the restarted screen's title shows the
			// new language.
			SettingsActivity s2 = open(started(s, SettingsActivity.class));
			assertNotNull(find(s2.getWindow().getDecorView(), l[1]));
			// m is replaced on each relaunch, so the next round opens settings from the current
			// MainActivity.
			m = relaunched(m, s);
			assertNotNull(find(m.getWindow().getDecorView(), l[2]));
			m.getActionBarEx().showMenu();
			idle();
			assertNotNull(find(m.getWindow().getDecorView(), l[3]));
			// The plus button starts a task editor for result, built here to read one of its
			// labels in the new language.
			VoiceNoteTest.plusButton(m.getWindow().getDecorView()).performClick();
			TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
					shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
			assertNotNull(find(editor.getWindow().getDecorView(), l[4]));
		}
	}

	@Test
	public void alarmSoundComesFromTheRingtonePicker() {
		// Opened straight from an intent, without MainActivity.
		SettingsActivity s = open(new Intent(mStore.mCtx, SettingsActivity.class).putExtra("page", SettingsActivity.PAGE_ALARM));
		String sound = s.getString(R.string.label_alarm_sound);
		tap(s, sound);
		ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult answers the picker intent that was started, delivering the picked URI.
		shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), s.getPrefs().getString("alarmSound"));
		// the default tone is kept as no sound of its own
		shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
		assertTrue(android.text.TextUtils.isEmpty(s.getPrefs().getString("alarmSound")));
		// The alarm-sound row then shows the default label.
		assertNotNull(find(s.getWindow().getDecorView(), s.getString(R.string.label_default)));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsListAndAboutPageSideBySide() {
		SettingsActivity s = open(new Intent(mStore.mCtx, SettingsActivity.class));
		// In landscape the container starts at DEFAULT_RATIO_L, and the About page opens beside
		// the list without a tap.
		assertEquals(SettingsContainer.DEFAULT_RATIO_L, s.getCurrentSwipeView().mContainer.getRatio(), 0.001f);
		assertEquals(SettingsActivity.PAGE_ABOUT, page(s).mAdapter.getPage());
	}
}

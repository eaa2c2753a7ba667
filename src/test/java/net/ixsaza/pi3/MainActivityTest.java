/*
 * Runs MainActivity the way a user would under Robolectric: tabs, calendar modes, the main menu,
 * back navigation, multiselect actions, cut/copy/paste of events, event-to-task conversion and
 * search. Data is put in through a fresh ModelTestStore per test. Results are read either from the
 * activity's fields or from the content provider. Robolectric's main looper is paused, so every
 * step that posts work is followed by idle or waitFor; the static helpers here (start, launch,
 * idle, waitFor, started, menu, find, back) are shared with MainActivityPurchaseTest.
 */
package net.ixsaza.pi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.audio.VoiceNoteTest;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.controls.SortControls;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.agenda.MainViewAgenda;
import net.ixsaza.pi3.mainview.contact.MainViewContact;
import net.ixsaza.pi3.mainview.contact.MainViewContactDemo;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.mainview.month.MainViewMonth;
import net.ixsaza.pi3.mainview.note.MainViewNoteDemo;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.mainview.xday.hour.DayHourViewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.update.UpdateNotice;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The program's start and MainActivity's screen jobs: tabs, dates, main menu, back, multiselect,
 * clipboard and search, through the activity as a user drives it.
 */
@RunWith(PIRunner.class)
public class MainActivityTest {
	/**
	 * Rebuilt before every test; the tests read its ids, dates (day, mToday) and calendars.
	 */
	ModelTestStore mStore;

	@Before
	public void setUp() {
		mStore = new ModelTestStore();
	}

	/** A started MainActivity of a user who has seen the start notices. */
	static MainActivity start(Intent intent) {
		// Written to the application's Prefs before the activity is built, so onCreate already
		// reads these values.
		Prefs prefs = Prefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		prefs.setBoolean("appUpdateNotice", true);
		prefs.setLong("appFirstLaunchTime", 1);
		return launch(intent);
	}

	static MainActivity launch(Intent intent) {
		// setup drives the activity through create, start and resume; the 1100 ms idle then runs
		// any main-looper work posted with a delay up to that long.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle(1100);
		return a;
	}

	static Intent main() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	static void idle(long millis) {
		// Advances the paused main looper's clock by the given time and runs every task that falls
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, about 5 s of wall time, for results that come from
	 * background threads.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			// Pending main-looper tasks run before each check, so results posted back from worker
			// threads are delivered; a condition that throws ends the wait with that exception.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		// Reached only when the condition never held within the 500 rounds.
		throw new AssertionError("timed out");
	}

	/** The next activity started for a result of the given class (others before it are skipped). */
	static ShadowActivity.IntentForResult started(MainActivity a, Class<?> cls) {
		ShadowActivity.IntentForResult r;
		// Like the purchase test's started, but for activities started for a result; each poll
		// removes the entry it returns.
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName()))
				return r;
		}
		return null;
	}

	/** Opens the main menu and taps the entries (a submenu entry shows its label and a mark). */
	static void menu(MainActivity a, int... labels) {
		a.getActionBarEx().showMenu();
		for (int label : labels) {
			// The idle before each tap lets the menu or submenu opened by the previous tap be laid
			// out and shown.
			idle(10);
			// find matches by prefix, so an entry whose text is the label followed by a mark still
			// matches.
			View entry = find(a.getWindow().getDecorView(), a.getString(label));
			if (entry == null)
				throw new AssertionError("no menu entry " + a.getString(label));
			// Climbs from the label to its first clickable ancestor, since the text view itself
			// may not take clicks; without one it stops at the topmost View.
			while (!entry.isClickable() && entry.getParent() instanceof View)
				entry = (View) entry.getParent();
			entry.performClick();
		}
		idle(10);
	}

	/**
	 * Depth-first over the tree, returning the first shown TextView whose text starts with label;
	 * hidden views are skipped so entries of closed menus are never hit.
	 */
	static View find(View view, String label) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(label))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	static void back(MainActivity a) {
		// Both down and up are sent, as for a real key press, since the activity may act on
		// either.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(10);
	}

	@Test
	public void newUserSeesTheCalendarWithItsBarsAndTheUpdateNotice() {
		// launch, not start, so this is a first start and the update notice is started for a
		// result.
		MainActivity a = launch(main());

		assertTrue(a.getMainView().isDateView());
		assertTrue(a.getActionBarEx().isShown());
		assertEquals(View.VISIBLE, a.getTabBarEx().getVisibility());
		assertTrue(a.getTabBarEx().getButton(MainActivity.BUTTON_CALENDAR).mActive);
		assertNotNull(a.getTabBarEx().getButton(MainActivity.BUTTON_NOTE));
		assertTrue(a.mCalendarTabBar.isShown());
		assertNotNull(started(a, UpdateNotice.class));
	}

	@Test
	public void eachTabOpensItsViewAndUnpaidContactsAndNotesAreDemos() {
		MainActivity a = start(main());
		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		assertTrue(a.getMainView() instanceof MainViewTask);
		a.getTabBarEx().getButton(MainActivity.BUTTON_CONTACT).performClick();
		assertTrue(a.getMainView() instanceof MainViewContactDemo);
		a.getTabBarEx().getButton(MainActivity.BUTTON_NOTE).performClick();
		assertTrue(a.getMainView() instanceof MainViewNoteDemo);

		a.getTabBarEx().getButton(MainActivity.BUTTON_CALENDAR).performClick();
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		assertTrue(a.getMainView() instanceof MainViewXDay);
		// Day mode shows 1 day and week mode 7; the second week button switches m7DayMode from 0
		// to 1, and only more than one day is asserted for it.
		assertEquals(1, a.getNumDays());
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_WEEK).performClick();
		assertEquals(7, a.getNumDays());
		assertEquals(0, a.m7DayMode);
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_WEEK2).performClick();
		assertEquals(1, a.m7DayMode);
		assertTrue(a.getNumDays() > 1);
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_MONTH).performClick();
		assertTrue(a.getMainView() instanceof MainViewMonth);
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_AGENDA).performClick();
		assertTrue(a.getMainView() instanceof MainViewAgenda);

		// a purchase made by the test itself unlocks the full views
		a.getPrefs().setBoolean("appPurchased", true);
		a.getTabBarEx().getButton(MainActivity.BUTTON_CONTACT).performClick();
		assertTrue(a.getMainView() instanceof MainViewContact);
	}

	@Test
	public void goToMondayAndDateAndBackToToday() {
		MainActivity a = start(main());
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		// Read before the jumps so each later day is compared with this date.
		int today = UtilsDate.getTodayJulianDay();

		menu(a, R.string.menu_goto, R.string.menu_goto_monday);
		// Weekday 1 is Monday here; the next Monday lies 1 to 7 days ahead, and never today
		// itself.
		assertEquals(1, UtilsDate.julianDayToWeekday(a.getCurrentDay()));
		assertTrue(a.getCurrentDay() > today && a.getCurrentDay() <= today + 7);

		// the active day button jumps to today
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		assertEquals(today, a.getCurrentDay());

		// "go to date" shows the calendar panel; a tapped day becomes the shown day
		a.itemSelected(1003);
		// Looper time for the panel to be shown before its visibility is asserted.
		idle(1000);
		assertEquals(View.VISIBLE, a.mCalendarContainer.getVisibility());
		// Taking today + 40 moves both the activity's current day and the day view's own.
		a.mCalendarView.onDayTapped(today + 40);
		assertEquals(today + 40, a.getCurrentDay());
		assertEquals(today + 40, ((MainViewXDay) a.getMainView()).getCurrentDay());
	}

	@Test
	public void mainMenuItemsReachTheirScreensAndActions() {
		MainActivity a = start(main());
		menu(a, R.string.menu_settings);
		// The request codes are asserted as fixed numbers, so renumbering them in MainActivity
		// breaks these checks.
		assertEquals(100, started(a, SettingsActivity.class).requestCode);
		menu(a, R.string.menu_visible_calendars);
		assertEquals(103, started(a, net.ixsaza.pi3.managers.CalendarManagerActivity.class).requestCode);
		menu(a, R.string.menu_tag_filter);
		ShadowActivity.IntentForResult tags = started(a, net.ixsaza.pi3.managers.TagManagerActivity.class);
		assertEquals(115, tags.requestCode);
		// The tag manager must receive the filter key of the view shown now.
		assertEquals(a.getMainView().getTagFilterKey(), tags.intent.getStringExtra("key"));

		boolean completed = a.getPrefs().getBoolean("calendarShowCompleted");
		// The label depends on the current setting, so the toggle is checked whatever the default
		// is.
		menu(a, completed ? R.string.menu_hide_completed : R.string.menu_show_completed);
		assertEquals(!completed, a.getPrefs().getBoolean("calendarShowCompleted"));

		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		menu(a, R.string.menu_group, R.string.menu_group_folder);
		// 5 is the stored value that the folder grouping entry writes.
		assertEquals(5, a.getPrefs().getInt("appTaskGroup"));
		menu(a, R.string.menu_sort);
		assertTrue(a.mSortControls instanceof SortControls);
		// Back first closes the sort controls, and the field becomes null rather than just hidden.
		back(a);
		assertNull(a.mSortControls);

		menu(a, R.string.menu_multiselect);
		assertTrue(a.isMultiselect());
		// Multiselect is turned off directly so the exit entry is reached from the normal menu.
		a.multiselectMode(false);

		menu(a, R.string.menu_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backWalksTheViewHistoryThenAsksBeforeLeaving() {
		MainActivity a = start(main());
		// History after these clicks: the start view, month, day, week.
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_MONTH).performClick();
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_WEEK).performClick();

		back(a);
		// The first back returns to day (1 day), the second to month.
		assertEquals(1, a.getNumDays());
		back(a);
		assertTrue(a.getMainView() instanceof MainViewMonth);
		back(a);
		// The third back does not leave yet; only the fourth finishes the activity.
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void multiselectedTasksAreCompletedMovedAndDeleted() {
		long t1 = mStore.task("Buy milk");
		long t2 = mStore.task("Call Bob");
		MainActivity a = start(main());
		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		menu(a, R.string.menu_multiselect);
		// In multiselect mode openModel adds the task to the selection rather than opening it, as
		// the count of 2 shows.
		a.openModel(ModelTask.loadTask(a, t1));
		a.openModel(ModelTask.loadTask(a, t2));
		assertEquals(2, a.getMultiselectedItems().size());

		menu(a, R.string.menu_set_field, R.string.menu_completed);
		// Item 1 of the dialog is the one that completes the tasks; the action also ends
		// multiselect.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		idle(10);
		assertTrue(((ModelTask) ModelTask.loadTask(a, t1)).isCompleted());
		assertTrue(((ModelTask) ModelTask.loadTask(a, t2)).isCompleted());
		assertFalse(a.isMultiselect());

		menu(a, R.string.menu_multiselect);
		a.openModel(ModelTask.loadTask(a, t1));
		menu(a, R.string.menu_move);
		ShadowActivity.IntentForResult move = started(a, net.ixsaza.pi3.controls.date.DateTimeSelectionActivity.class);
		// 127 is the request code of the date picker for a move.
		assertEquals(127, move.requestCode);
		long target = mStore.day(3, 0);
		// The picker's answer goes in "date1"; day(3, 0) moves the task so it ends on mToday + 3.
		shadowOf(a).receiveResult(move.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("date1", target));
		idle(10);
		assertEquals(mStore.mToday + 3, ((ModelTask) ModelTask.loadTask(a, t1)).getEndDay());
		assertFalse(a.isMultiselect());

		menu(a, R.string.menu_multiselect);
		a.openModel(ModelTask.loadTask(a, t1));
		menu(a, R.string.menu_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Only the selected t1 is deleted; t2 stays.
		assertNull(ModelTask.loadTask(a, t1));
		assertNotNull(ModelTask.loadTask(a, t2));
	}

	/** The start times of the events with the title, in order. */
	static String starts(MainActivity a, String title) {
		// Only rows with deleted=0 are counted, sorted by dtstart.
		Cursor c = a.getContentResolver().query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "dtstart" },
				"title=? AND deleted=0", new String[] { title }, "dtstart");
		// Each start is followed by a space, e.g. "100 200 ", and the string is empty when no row
		// matches.
		String starts = "";
		while (c.moveToNext())
			starts += c.getLong(0) + " ";
		c.close();
		return starts;
	}

	/** The hour grid of the day view, once it shows n items. */
	static View hourGrid(MainActivity a, int n) throws Exception {
		// The container may still be loading, so the wait lasts until it holds n models.
		DayHourViewContainer hours = MainViewScreens.find(a.getWindow().getDecorView(), DayHourViewContainer.class);
		waitFor(() -> hours.getAllModels().size() == n);
		// The grid is the first child of the divider group's second child.
		return ((ViewGroup) MainViewScreens.find(hours, FlexibleDividerViewGroup.class).getChildAt(1)).getChildAt(0);
	}

	/** A long press on the grid at the time (hours) of the day shown. */
	static void longPress(View grid, float hours) {
		long t = android.os.SystemClock.uptimeMillis();
		// x sits 10 px from the right edge; y scales hours to the grid height, e.g. 10.5 on a 2400
		// px grid gives y = 1050.
		float x = grid.getWidth() - 10, y = grid.getHeight() * hours / 24;
		// Down and up share x and y and lie 1000 ms apart, with the looper idled through that
		// second, so the touch counts as a long press without a move.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(1000);
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	@Test
	public void cutEventsAreMovedAndCopiedOnesDuplicatedWherePasted() throws Exception {
		long cal = mStore.eventCalendar();
		mStore.event(cal, "Dentist", mStore.day(0, 10), null, null);
		mStore.event(cal, "Gym", mStore.day(0, 18), null, null);
		MainActivity a = start(main());
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		// Both of today's events must be loaded before pressing on them.
		View grid = hourGrid(a, 2);
		// 10.5 lands inside Dentist (10:00), 18.5 inside Gym (18:00).
		longPress(grid, 10.5f);
		ScreenClicks.clickText(a, R.string.menu_cut);
		longPress(grid, 18.5f);
		ScreenClicks.clickText(a, R.string.menu_copy);
		// The indicator is visible while the clipboard holds items.
		assertEquals(View.VISIBLE, a.mTagFilterIndicator.getVisibility());
		// the clipboard is kept in the state that the system saves and gives back
		Bundle state = new Bundle();
		// Saving, writing to a Parcel and reading back imitates the round trip the system makes on
		// recreation.
		a.onSaveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader is needed to unparcel the ParcelablePair entries.
		restored.setClassLoader(getClass().getClassLoader());
		ArrayList<ParcelablePair<Boolean, String>> clipboard = restored.getParcelableArrayList("clipboard");
		// Entries keep the order of the actions: the cut Dentist is TRUE, the copied Gym FALSE.
		assertEquals(Boolean.TRUE, clipboard.get(0).first);
		assertEquals(Boolean.FALSE, clipboard.get(1).first);
		parcel.recycle();

		// a long press on an empty hour of another day pastes both there
		a.mCalendarView.onDayTapped(mStore.mToday + 1);
		// 8.5 is an empty hour on tomorrow's grid.
		longPress(grid, 8.5f);
		ScreenClicks.clickText(a, R.string.title_paste);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// The cut event is moved: only its new start remains, tomorrow at 8:00.
		assertEquals(mStore.day(1, 8) + " ", starts(a, "Dentist"));
		// The copied event is duplicated: today's 18:00 stays and tomorrow's 8:00 is added.
		assertEquals(mStore.day(0, 18) + " " + mStore.day(1, 8) + " ", starts(a, "Gym"));
		// The paste empties the clipboard, so the indicator hides.
		assertEquals(View.GONE, a.mTagFilterIndicator.getVisibility());

		// the plus menu pastes on the day shown
		a.mCalendarView.onDayTapped(mStore.mToday);
		// Today now holds just Gym, since Dentist moved away.
		longPress(hourGrid(a, 1), 18.5f);
		ScreenClicks.clickText(a, R.string.menu_copy);
		a.mCalendarView.onDayTapped(mStore.mToday + 2);
		VoiceNoteTest.plusButton(a.getWindow().getDecorView()).performClick();
		ScreenClicks.clickText(a, R.string.title_paste);
		// From the plus menu the copy keeps its own time, 18:00, on the day shown (mToday + 2),
		// where a long-press paste takes the pressed hour.
		assertEquals(mStore.day(0, 18) + " " + mStore.day(1, 8) + " " + mStore.day(2, 18) + " ", starts(a, "Gym"));
		// Unlike the long-press paste, this one leaves the indicator visible.
		assertEquals(View.VISIBLE, a.mTagFilterIndicator.getVisibility());
	}

	/** Saves the task editor that MainActivity started, and deletes the event as it offers. */
	static void saveTask(MainActivity a) {
		ShadowActivity.IntentForResult editor = started(a, TaskEditorActivity.class);
		// 200 is the request code for the task editor.
		assertEquals(200, editor.requestCode);
		TaskEditorActivity t = Robolectric.buildActivity(TaskEditorActivity.class, editor.intent).setup().get();
		// Saving raises a dialog; its positive button deletes the source event, as the callers
		// then check.
		EditorScreens.done(t);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(t.isFinishing());
		// The OK result goes back to MainActivity by hand.
		shadowOf(a).receiveResult(editor.intent, Activity.RESULT_OK, null);
	}

	static String task(MainActivity a, String title) {
		// Returns "start-end" of the task with the title; the assert fails when no row matches.
		Cursor c = a.getContentResolver().query(PIContract.PITasks.CONTENT_URI, new String[] { "startDate", "endDate" },
				"title=?", new String[] { title }, null);
		assertTrue(c.moveToFirst());
		String dates = c.getLong(0) + "-" + c.getLong(1);
		c.close();
		return dates;
	}

	@Test
	public void anEventAndOneInstanceOfASeriesAreConvertedToTasks() throws Exception {
		// a calendar of the app's own, as the calendar editor makes it
		long cal = mStore.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build(), "calendar_displayName", "Home", "visible", 1);
		mStore.event(cal, "Dentist", mStore.day(0, 10), null, null);
		// A daily series with 3 instances, from today at 8:00.
		long standup = mStore.event(cal, "Standup", mStore.day(0, 8), "FREQ=DAILY;COUNT=3", null);
		MainActivity a = start(main());
		a.mCalendarTabBar.getButton(MainActivity.BUTTON_DAY).performClick();
		// Two items today: Dentist and the first Standup instance.
		View grid = hourGrid(a, 2);

		longPress(grid, 10.5f);
		ScreenClicks.clickText(a, R.string.menu_convert_to_task);
		saveTask(a);
		// The task takes the event's times, 10:00 to 11:00, and the event is gone.
		assertEquals(mStore.day(0, 10) + "-" + mStore.day(0, 11), task(a, "Dentist"));
		assertEquals("", starts(a, "Dentist"));

		longPress(grid, 8.5f);
		ScreenClicks.clickText(a, R.string.menu_convert_to_task);
		// Choosing "this instance" converts just the pressed occurrence.
		EditorScreens.choose(a.getString(R.string.label_convert_event_this));
		saveTask(a);
		assertEquals(mStore.day(0, 8) + "-" + mStore.day(0, 9), task(a, "Standup"));
		// Today's 8:00 instance is removed while tomorrow's remains.
		assertNull(ModelInstance.getInstance(a, standup, mStore.day(0, 8)));
		assertNotNull(ModelInstance.getInstance(a, standup, mStore.day(1, 8)));
	}

	@Test
	public void searchFindsTasksAndEvents() throws Exception {
		mStore.task("Zebra crossing");
		mStore.event(mStore.eventCalendar(), "Zebra show", mStore.day(1, 9), null, null);
		// Two items contain "Zebra" (one task, one event); the lowercase query still finds both,
		// while "Other" is left out.
		mStore.task("Other");
		final MainActivity a = start(main());
		View bar = a.getActionBarEx();
		// optional buttons: sync, search, plus, then the menu button
		a.getActionBarEx().getChildAt(a.getActionBarEx().getChildCount() - 3).performClick();
		assertNotNull(a.getSearchControls());

		EditText field = null;
		// Loops to the end, so the last EditText in the bar is kept.
		for (int i = 0; i < a.getActionBarEx().getChildCount(); i++)
			if (a.getActionBarEx().getChildAt(i) instanceof EditText)
				field = (EditText) a.getActionBarEx().getChildAt(i);
		field.setText("zebra");
		// Results arrive asynchronously; the wait ends when exactly the two matches are listed.
		waitFor(() -> a.getSearchControls().getAllModels().size() == 2);
		assertTrue(bar.isShown());
	}
}

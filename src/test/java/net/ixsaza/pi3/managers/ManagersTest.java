/*
 * Drives the calendar, tag and folder manager screens against a fresh store for each test, and
 * checks the results in the providers and preferences. The helpers find views by walking the view
 * tree and build list rows from the list's adapter. To use a row's menu, they tap its menu button
 * and a menu label, then run the main looper's queued work. A calendar screen opened for a result
 * is built from the intent its opener started, and its result is handed back to that opener, so
 * each such step is a start, an edit and a return.
 */
package net.ixsaza.pi3.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.audio.VoiceNoteTest;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.editors.CalendarEditorActivity;
import net.ixsaza.pi3.mainview.editors.EditorScreens;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The manager screens list their items, show and hide them, delete them and set defaults, as the
 * providers and preferences then tell.
 */
@RunWith(PIRunner.class)
public class ManagersTest {
	/**
	 * Set anew before each test by setUp, from a new store.
	 */
	ModelTestStore mStore;
	Context mCtx;
	ContentResolver mCr;
	Prefs mPrefs;

	@Before
	public void setUp() {
		// both providers, in UTC
		mStore = new ModelTestStore();
		mCtx = mStore.mCtx;
		mCr = mCtx.getContentResolver();
		mPrefs = Prefs.getInstance(mCtx);
	}

	<T extends Activity> T open(Class<T> manager, int mode) {
		// In these tests, mode 0 lists the event calendars and mode 1 the task calendars.
		Intent intent = new Intent(mCtx, manager).putExtra("mode", mode);
		return Robolectric.buildActivity(manager, intent).setup().get();
	}

	static ListView list(Activity a) {
		// Returns the first visible ListView found in a depth-first walk of the window.
		return find(a.getWindow().getDecorView(), ListView.class);
	}

	/** The row of a list as the list shows it. */
	static View row(Activity a, int position) {
		ListView list = list(a);
		// Builds a new row from the adapter with no view to reuse, instead of taking one from the
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Only the view's own visibility is checked. A VISIBLE view under a hidden parent is still
		// found, and a matching view that is not VISIBLE is skipped while its children are still
		// searched.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
			return (T)view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The row that shows the text. */
	static View row(Activity a, String text) {
		ListView list = list(a);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by substring and the first row containing the text wins, so Home
			// would also match a row titled Home office.
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text))
				return row;
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Unlike the preview test's check, this one ignores visibility, because rows built straight
	 * from the adapter are not on screen.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView)view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				if (shows(((ViewGroup)view).getChildAt(i), text))
					return true;
		return false;
	}

	static boolean listed(Activity a, String text) {
		try {
			// Turns row()'s AssertionError for a missing row into false.
			row(a, text);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** Opens the row's own menu and picks the item. */
	static void rowMenu(Activity a, View row, int labelRes) {
		// The row's first visible image button opens its menu, and the label is then clicked by
		// its string resource. Idling the main looper afterwards runs the work the click posted.
		find(row, ImageButton.class).performClick();
		ScreenClicks.clickText(a, labelRes);
		shadowOf(Looper.getMainLooper()).idle();
	}

	long calendar(String name) {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", name);
		cal.put("calendar_color", 0x3366cc);
		// The calendar is inserted as a sync adapter under a local account, given as query
		// parameters. The new id is parsed from the returned URI.
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", "LOCAL").build(), cal));
	}

	@Test
	public void eventCalendarsAreHiddenShownAndMadeDefault() {
		long home = calendar("Quince calendar");
		long work = calendar("Quokka calendar");
		// MainActivity 2000
		CalendarManagerActivity a = open(CalendarManagerActivity.class, 0);
		assertTrue(listed(a, "Quince calendar") && listed(a, "Quokka calendar"));

		// Unchecking the row's switch takes effect in Prefs at once, while the other calendar
		// stays visible.
		find(row(a, "Quokka calendar"), CompoundButton.class).setChecked(false);
		assertFalse(Prefs.isCalendarVisible(mCtx, work));
		assertTrue(Prefs.isCalendarVisible(mCtx, home));

		rowMenu(a, row(a, "Quince calendar"), R.string.menu_set_default);
		assertEquals(home, mPrefs.getLong("defaultEventCalendar"));

		a.mActionBar.showMenu();
		ScreenClicks.clickText(a, R.string.menu_show_all);
		assertTrue(Prefs.isCalendarVisible(mCtx, work));

		// a calendar of no account type is listed, and can't be deleted here
		ContentValues other = new ContentValues();
		other.put("calendar_displayName", "Quail calendar");
		// No account parameters are given this time. The manager is opened again so that its list
		// includes the new calendar.
		mCr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true").build(), other);
		a = open(CalendarManagerActivity.class, 0);
		assertTrue(listed(a, "Quail calendar"));
		rowMenu(a, row(a, "Quail calendar"), R.string.menu_delete);
		// Deleting this calendar brings up a dialog with the cannot-delete message instead of a
		// confirmation.
		assertTrue(shows(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(),
				a.getString(R.string.message_cannot_delete_other_calendars)));
	}

	/** Saves the name in the calendar editor that the manager started, and hands its result back. */
	static void saveCalendar(CalendarManagerActivity manager, String name) {
		// Takes the request the manager last started for a result. Each call needs one such
		// request, so it must follow a menu pick that opens the editor.
		ShadowActivity.IntentForResult started = shadowOf(manager).getNextStartedActivityForResult();
		CalendarEditorActivity editor = Robolectric.buildActivity(CalendarEditorActivity.class, started.intent).setup().get();
		EditorScreens.type(editor, "calendar_displayName", name);
		EditorScreens.done(editor);
		// Passes on the result code the editor set when it finished, with no data intent.
		shadowOf(manager).callOnActivityResult(started.requestCode, shadowOf(editor).getResultCode(), null);
	}

	@Test
	public void calendarMadeInTheManagerIsPickedForANewEventRenamedAndDeleted() {
		MainActivity main = MainViewScreens.start(mStore, MainActivity.MODE_MONTH);
		main.getActionBarEx().showMenu();
		ScreenClicks.clickText(main, R.string.menu_visible_calendars);
		// Built from the intent the menu item started, so the manager gets the extras that main
		// gave it.
		CalendarManagerActivity manager = Robolectric.buildActivity(CalendarManagerActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		manager.mActionBar.showMenu();
		ScreenClicks.clickText(manager, R.string.menu_new_calendar);
		saveCalendar(manager, "Home");
		manager.mActionBar.showMenu();
		ScreenClicks.clickText(manager, R.string.menu_new_calendar);
		saveCalendar(manager, "Work");
		assertTrue(listed(manager, "Home") && listed(manager, "Work"));

		// plus, New event: the first calendar by name, and the other one can be chosen
		VoiceNoteTest.plusButton(main.getWindow().getDecorView()).performClick();
		ScreenClicks.clickText(main, R.string.menu_new_event);
		EventEditorActivity event = Robolectric.buildActivity(EventEditorActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Home", ((ButtonFieldView)EditorScreens.field(event, "calendar_id")).mValue.getText().toString());
		EditorScreens.tap(event, "calendar_id");
		EditorScreens.choose("Work");
		EditorScreens.type(event, "title", "Standup");
		EditorScreens.done(event);
		// Work's id is read back from the provider to compare it with the saved event's calendar.
		Cursor c = mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id" },
				"calendar_displayName='Work'", null, null);
		c.moveToFirst();
		long work = c.getLong(0);
		c.close();
		c = mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "calendar_id" }, "title='Standup'", null, null);
		c.moveToFirst();
		assertEquals(work, c.getLong(0));
		c.close();

		// Edit opens the editor for a result just as New calendar does, so saveCalendar serves it
		// too.
		rowMenu(manager, row(manager, "Work"), R.string.menu_edit);
		saveCalendar(manager, "Office");
		assertTrue(listed(manager, "Office"));
		rowMenu(manager, row(manager, "Office"), R.string.menu_delete);
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(listed(manager, "Office"));
		assertTrue(listed(manager, "Home"));
	}

	@Test
	public void taskAccountIsHidden() {
		// MainActivity 2006
		CalendarManagerActivity a = open(CalendarManagerActivity.class, 1);
		// The default task calendar's name is read from the provider and used to find its row in
		// the manager.
		Cursor c = mCr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "calendar_displayName" },
				"_id=" + mPrefs.getLong("defaultTaskCalendar"), null, null);
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		find(row(a, name), CompoundButton.class).setChecked(false);
		c = mCr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "visible" },
				"_id=" + mPrefs.getLong("defaultTaskCalendar"), null, null);
		c.moveToFirst();
		// Unlike an event calendar, a hidden task calendar is stored as visible 0 on its provider
		// row.
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void tagIsDeletedFromTheList() {
		mCr.insert(PIContract.PITags.CONTENT_URI, values("Quince"));
		mCr.insert(PIContract.PITags.CONTENT_URI, values("Quokka"));
		// MainActivity 6003
		TagManagerActivity a = open(TagManagerActivity.class, 0);
		assertTrue(listed(a, "Quince") && listed(a, "Quokka"));

		rowMenu(a, row(a, "Quince"), R.string.menu_delete);
		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// The confirmation is clicked only if one is showing, so the test holds whether or not
		// delete asks first.
		if (confirm != null && confirm.isShowing())
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(listed(a, "Quince"));
		assertTrue(listed(a, "Quokka"));
		// Both tags start with Qu, so a count of 1 means only Quokka is left.
		Cursor c = mCr.query(PIContract.PITags.CONTENT_URI, new String[] { "tag_title" }, "tag_title LIKE 'Qu%'", null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void folderManagerListsTheAccountsFolders() {
		// The map is looked up by calendar id, and the account it gives for the default task
		// calendar owns the new folder.
		long account = net.ixsaza.pi3contract.provider.utils.PIContractUtils.getCalendarAccounts(mCtx, true)
				.get(mPrefs.getLong("defaultTaskCalendar"));
		ContentValues folder = new ContentValues();
		folder.put("folder_title", "Quince garden");
		folder.put("folder_account_id", account);
		long id = ContentUris.parseId(mCr.insert(PIContract.PIFolders.CONTENT_URI, folder));
		// MainActivity 6001
		FolderManagerActivity a = open(FolderManagerActivity.class, 0);
		rowMenu(a, row(a, "Quince garden"), R.string.menu_delete);
		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		if (confirm != null && confirm.isShowing())
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(listed(a, "Quince garden"));
		// The delete is checked in the provider as well as in the list.
		Cursor c = mCr.query(ContentUris.withAppendedId(PIContract.PIFolders.CONTENT_URI, id), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	static ContentValues values(String tagTitle) {
		ContentValues cv = new ContentValues();
		cv.put("tag_title", tagTitle);
		return cv;
	}
}

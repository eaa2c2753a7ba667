/*
 * Drives each item editor activity under Robolectric the way a user would. It opens the editor
 * with an intent, types into fields, picks entries from choice dialogs and answers the
 * sub-activities the editor starts, then reads back through the content resolver the rows the
 * editor wrote. setUp makes a new ModelTestStore before each test. open() binds a bare intent to
 * the editor class and runs the activity up to resumed. The EditorScreens helpers do the screen
 * work, and each assertion on stored rows comes after done(), which is where an editor saves or
 * refuses.
 */
package net.ixsaza.pi3.mainview.editors;

import static net.ixsaza.pi3.mainview.editors.EditorScreens.answer;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.choose;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.done;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.rows;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.tap;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.type;
import static net.ixsaza.pi3.mainview.editors.EditorScreens.values;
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
import android.os.Looper;
import android.util.SparseIntArray;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.sg.SmartGroupRuleConfigureActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

/**
 * Notes, tags, folders, contexts, smart groups and event calendars made in their editors, read
 * back from the providers; the custom theme's colours in its editor.
 */
@RunWith(PIRunner.class)
public class ItemEditorsTest {
	/**
	 * Context of the test store; its content resolver reaches the providers that the editors write
	 * to and that the assertions read.
	 */
	Context mCtx;
	ContentResolver mCr;

	/**
	 * Runs before every test. Tests such as the note test then expect exactly one row in a table,
	 * counting only what that test made.
	 */
	@Before
	public void setUp() {
		// both providers, in UTC
		mCtx = new ModelTestStore().mCtx;
		mCr = mCtx.getContentResolver();
	}

	<T extends Activity> T open(Class<T> editor, Intent intent) {
		// setClass replaces any component on the intent, so callers pass a plain Intent carrying
		// only the extras that pick the editor's mode.
		intent.setClass(mCtx, editor);
		return Robolectric.buildActivity(editor, intent).setup().get();
	}

	/**
	 * Looks up the account of the default task calendar: the "defaultTaskCalendar" preference
	 * gives a calendar id, which is the key into the map returned by getCalendarAccounts(mCtx,
	 * true). Folders and contexts made without a chosen account are expected under this id.
	 */
	long account() {
		return PIContractUtils.getCalendarAccounts(mCtx, true).get(Prefs.getInstance(mCtx).getLong("defaultTaskCalendar"));
	}

	@Test
	public void newNoteStartsWithItsTextAndKeepsFolderAndTags() {
		// Same lookup as account(), but with the false flag and the "defaultNoteCalendar"
		// preference. The Home folder is filed under this account.
		long noteAccount = PIContractUtils.getCalendarAccounts(mCtx, false).get(Prefs.getInstance(mCtx).getLong("defaultNoteCalendar"));
		long folderId = ContentUris.parseId(mCr.insert(PIContract.PIFolders.CONTENT_URI, values("folder_title", "Home", "folder_account_id", noteAccount)));
		long tagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, values("tag_title", "shopping")));

		// ActionNote.newNote(day): the text editor opens first
		NoteEditorActivity a = open(NoteEditorActivity.class, new Intent().putExtra("day", UtilsDate.getJulianDay(1894010400000L)));
		// Idling the main looper lets queued work run before the test checks which activity the
		// note editor started.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult text = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(NoteEditActivity.class.getName(), text.intent.getComponent().getClassName());
		// The reply echoes the cookie from the request intent along with the body text, standing
		// in for the text editor returning.
		shadowOf(a).callOnActivityResult(text.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("note", "Milk\nEggs").putExtra("cookie", text.intent.getStringExtra("cookie")));
		// tap opens the choice dialog of the field with this key, and choose picks the entry with
		// that label.
		tap(a, "folderId");
		choose("Home");
		tap(a, PIContract.PINotesTags.CONTENT_URI);
		choose("shopping");
		done(a);

		ArrayList<ContentValues> notes = rows(mCr, PIContract.PINotes.CONTENT_URI, null, null);
		assertEquals(1, notes.size());
		ContentValues note = notes.get(0);
		assertEquals("Milk\nEggs", note.getAsString("note"));
		// The expected title is the first line, "Milk", followed by "...", because the body goes
		// on past that line.
		assertEquals("Milk...", note.getAsString("title"));
		assertEquals(folderId, note.getAsLong("folderId").longValue());
		// pinDate is expected to be the Julian day from the "day" extra, turned back into a date
		// by julianDayToDate, rather than the raw millisecond instant.
		assertEquals(UtilsDate.julianDayToDate(UtilsDate.getJulianDay(1894010400000L)), note.getAsLong("pinDate").longValue());
		// Note tags live in a separate join table, found here by the note's id.
		assertEquals(tagId, rows(mCr, PIContract.PINotesTags.CONTENT_URI, "note_id=" + note.getAsLong("_id"), null).get(0)
				.getAsLong("tag_id").longValue());
	}

	/**
	 * Creates a tag, then reopens it by "rowId" and renames it. The final check still reads row 0,
	 * so the edit is expected to update the same row and not add a second one.
	 */
	@Test
	public void tagIsMadeAndRenamed() {
		// MainActivity's "new tag"
		TagEditorActivity a = open(TagEditorActivity.class, new Intent());
		type(a, "tag_title", "urgent");
		// answer replies to the sub-activity that the field opens, using this result intent. The
		// colour 0xffcc0000 is expected back unchanged, alpha included.
		answer(a, "tag_color", ColorSelectionActivity.class, new Intent().putExtra("color", 0xffcc0000));
		answer(a, "tag_icon", IconSelectionActivity.class, new Intent().putExtra("icon", "!"));
		done(a);
		ContentValues tag = rows(mCr, PIContract.PITags.CONTENT_URI, null, null).get(0);
		assertEquals("urgent", tag.getAsString("tag_title"));
		assertEquals(0xffcc0000, tag.getAsInteger("tag_color").intValue());
		assertEquals("!", tag.getAsString("tag_icon"));

		// ActionTag.edit
		a = open(TagEditorActivity.class, new Intent().putExtra("rowId", tag.getAsLong("_id")));
		type(a, "tag_title", "very urgent");
		done(a);
		assertEquals("very urgent", rows(mCr, PIContract.PITags.CONTENT_URI, null, null).get(0).getAsString("tag_title"));
	}

	/**
	 * Neither editor is given an account, so both new rows are expected under account().
	 */
	@Test
	public void folderAndContextGoToTheDefaultAccount() {
		FolderEditorActivity f = open(FolderEditorActivity.class, new Intent());
		// The title is typed with spaces around it but looked up as 'Garden', so the editor is
		// expected to trim it before saving.
		type(f, "folder_title", " Garden ");
		done(f);
		ArrayList<ContentValues> folders = rows(mCr, PIContract.PIFolders.CONTENT_URI, "folder_title='Garden'", null);
		assertEquals(1, folders.size());
		ContentValues folder = folders.get(0);
		assertEquals(account(), folder.getAsLong("folder_account_id").longValue());

		ContextEditorActivity c = open(ContextEditorActivity.class, new Intent());
		type(c, "context_title", "Phone");
		done(c);
		ArrayList<ContentValues> contexts = rows(mCr, PIContract.PIContexts.CONTENT_URI, "context_title='Phone'", null);
		assertEquals(1, contexts.size());
		ContentValues context = contexts.get(0);
		assertEquals(account(), context.getAsLong("context_account_id").longValue());
	}

	/**
	 * The first done() has only a rule and no title. It must show the error, keep the editor open
	 * and write no row; the second done() after a title is typed must save.
	 */
	@Test
	public void smartGroupKeepsItsRuleAndRefusesNoTitle() {
		SmartGroupEditorActivity a = open(SmartGroupEditorActivity.class, new Intent());
		answer(a, "virtualPredicateOther", SmartGroupRuleConfigureActivity.class, new Intent().putExtra("rule", "importance >= 3"));
		done(a);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(mCtx.getString(R.string.error_tag_title_empty),
				((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(a.isFinishing());
		assertEquals(0, rows(mCr, PIContract.PISmartGroups.CONTENT_URI, null, null).size());

		// The dialog is dismissed before typing, so later helpers act on the editor and not on the
		// dialog.
		dialog.dismiss();
		type(a, "title", "Important");
		done(a);
		ContentValues sg = rows(mCr, PIContract.PISmartGroups.CONTENT_URI, null, null).get(0);
		assertEquals("Important", sg.getAsString("title"));
		// The saved predicate is the configured rule in parentheses, behind a "completed == NO
		// AND" prefix.
		assertEquals("completed == NO AND (importance >= 3)", sg.getAsString("predicate"));
	}

	@Test
	public void eventCalendarIsMadeInTheOwnAccount() {
		// CalendarManagerActivity's "new calendar"
		CalendarEditorActivity a = open(CalendarEditorActivity.class, new Intent());
		type(a, "calendar_displayName", "Trips");
		answer(a, "calendar_color", ColorSelectionActivity.class, new Intent().putExtra("color", 0xff123456));
		done(a);
		// A finishing activity here means the save went through and the editor closed itself.
		assertTrue(a.isFinishing());

		ArrayList<ContentValues> calendars = rows(mCr, PIOwnCalendarContract.Calendars.CONTENT_URI, "calendar_displayName='Trips'", null);
		assertEquals(1, calendars.size());
		ContentValues cal = calendars.get(0);
		assertEquals("PIO Calendar", cal.getAsString("account_name"));
		// The stored calendar_color drops the alpha byte: 0xff123456 is saved as 0x123456.
		// CalendarInfoCache still gives back the opaque 0xff123456 for the same id.
		assertEquals(0x123456, cal.getAsInteger("calendar_color").intValue());
		assertEquals(0xff123456, CalendarInfoCache.getInstance(mCtx).getColor(cal.getAsLong("_id")));
	}

	/**
	 * With no custom colours saved yet, the theme editor is expected to start from the standard
	 * theme. Each colour id in ALL_COLORS is looked up in the entity values under its decimal
	 * string, so id c is read from key "" + c.
	 */
	@Test
	public void customThemeShowsTheStandardColoursOnAFirstStart() {
		// the Themes page's Edit
		ThemeEditorActivity a = open(ThemeEditorActivity.class, new Intent());
		SparseIntArray standard = ThemePrefs.getThemeColors(mCtx, ThemePrefs.THEME_STANDARD);
		for (int c : ThemePrefs.ALL_COLORS)
			assertEquals(standard.get(c), a.mAdapter.getEntity().getEntityValues().getAsInteger("" + c).intValue());
	}
}

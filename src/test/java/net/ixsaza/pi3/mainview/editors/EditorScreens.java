/*
 * Static helpers that drive BaseEditorActivity screens under Robolectric. field finds a row's view
 * through the key of the adapter field at the same index, and type, tap and answer act on that
 * view. After a click the main looper is idled so posted work runs. answer then takes the started
 * intent from the shadow activity, copies its cookie into the reply and delivers it through
 * onActivityResult. values, list and rows convert between loose arguments, intents and
 * ContentValues, while choose, menu, done and pause handle dialogs, menus and timed work.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.controls.activities.ActionBarRelativeActivity;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.mainview.editors.views.MultiButtonFieldView;

/**
 * Test helper: works an editor screen as a user does, row by row (found by the row's field key),
 * and answers the picker screens the rows start as those pickers would.
 */
public class EditorScreens {

	/**
	 * Relies on child i of mParent being the view of field i, so the parent must hold one child
	 * per field in adapter order. A key with no field throws AssertionError.
	 */
	public static View field(BaseEditorActivity a, Object key) {
		for (int i = 0; i < a.mAdapter.mFields.size(); i++)
			if (key.equals(a.mAdapter.mFields.get(i).mKey))
				return a.mParent.getChildAt(i);
		throw new AssertionError("no row " + key);
	}

	public static void type(BaseEditorActivity a, Object key, String text) {
		((EditFieldView)field(a, key)).mEdit.setText(text);
	}

	public static void tap(BaseEditorActivity a, Object key) {
		View v = field(a, key);
		// Multi-button rows and plain button rows keep their button in different fields. Any other
		// view type fails with ClassCastException, as typing into a non-edit row does in type.
		if (v instanceof MultiButtonFieldView)
			((MultiButtonFieldView)v).mButton.performClick();
		else
			((ButtonFieldView)v).mButton.performClick();
		// Runs what the click posted on the main looper, such as starting a picker or showing a
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the row, checks that it started the picker, and returns the picker's answer with the
	 * cookie it was given.
	 */
	public static Intent answer(BaseEditorActivity a, Object key, Class<?> picker, Intent result) {
		tap(a, key);
		// Takes the next pending started intent from the shadow, so each started picker is
		// answered once.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		if (started == null || !started.intent.getComponent().getClassName().equals(picker.getName()))
			throw new AssertionError("row " + key + " did not start " + picker.getSimpleName());
		// When the request carries a cookie, it is copied into the reply, so the editor gets back
		// the value it sent.
		if (started.intent.hasExtra("cookie"))
			result.putExtra("cookie", started.intent.getStringExtra("cookie"));
		// The reply comes back with RESULT_OK and the request code the editor used.
		shadowOf(a).callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
		// Returns the picker's intent so callers can inspect the extras the editor sent.
		return started.intent;
	}

	public static Intent list(String key, ContentValues... rows) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		for (ContentValues row : rows)
			list.add(row);
		// With no rows the extra is an empty list, which the reminder test uses to clear an
		// event's alarms.
		return new Intent().putParcelableArrayListExtra(key, list);
	}

	public static ContentValues values(Object... keysAndValues) {
		ContentValues cv = new ContentValues();
		// Arguments alternate key and value, and keys must be Strings. Long, Integer and Double
		// values keep their type, anything else, null included, takes the String branch, and an
		// odd count throws ArrayIndexOutOfBoundsException. Example: values("minutes", 15,
		// "method", 1) gives two Integer entries.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			if (v instanceof Long)
				cv.put((String)keysAndValues[i], (Long)v);
			else if (v instanceof Integer)
				cv.put((String)keysAndValues[i], (Integer)v);
			else if (v instanceof Double)
				cv.put((String)keysAndValues[i], (Double)v);
			else
				cv.put((String)keysAndValues[i], (String)v);
		}
		return cv;
	}

	/** Picks the items of the open choice dialog and, for a multiple choice, taps its button. */
	public static void choose(String... items) {
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (String item : items) {
			int found = -1;
			// If several entries share the text, the last one matching is clicked, and a missing
			// item throws AssertionError.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i).toString().equals(item))
					found = i;
			if (found < 0)
				throw new AssertionError("no choice " + item);
			shadowOf(list).performItemClick(found);
		}
		// A single-choice dialog may close on the click, so the positive button is pressed only
		// while the dialog still shows and the button exists and is visible.
		if (dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen's action-bar menu and picks the item. */
	public static void menu(ActionBarRelativeActivity a, int labelRes) {
		a.mActionBar.showMenu();
		ScreenClicks.clickText(a, labelRes);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void done(Activity a) {
		// Clicks the view labelled with the done string, then runs what the click posted, such as
		// the save and finish.
		ScreenClicks.clickText(a, R.string.button_done);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the title's language parsing (2 s after the last key) run. */
	public static void pause() {
		// Three seconds of looper time passes the 2 s delay after the last key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** The rows of a query as values, in the given order. */
	public static ArrayList<ContentValues> rows(ContentResolver cr, Uri uri, String selection, String order) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		// A null projection returns all columns, and selection arguments are not used, so any
		// value must be written into the selection.
		Cursor c = cr.query(uri, null, selection, null, order);
		while (c.moveToNext()) {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Each column is copied by its stored type, so integers come back as Long and
				// reals as Double; a null column takes the default branch and is stored with
				// putNull.
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER: cv.put(c.getColumnName(i), c.getLong(i)); break;
				case Cursor.FIELD_TYPE_FLOAT: cv.put(c.getColumnName(i), c.getDouble(i)); break;
				case Cursor.FIELD_TYPE_STRING: cv.put(c.getColumnName(i), c.getString(i)); break;
				case Cursor.FIELD_TYPE_BLOB: cv.put(c.getColumnName(i), c.getBlob(i)); break;
				default: cv.putNull(c.getColumnName(i));
				}
			}
			list.add(cv);
		}
		c.close();
		return list;
	}
}

/*
 * Wraps note operations as static helpers called from activities and views: opening editors and
 * pickers for a result, and writing changes straight to the notes content provider. Editor
 * launches pass the note's unique id as a "cookie" extra so that the matching overload taking an
 * id (editTitle, editNote, editAttachments, processPin) can apply the result when it comes back.
 * Most writes end with Sync.triggerSync on accounts whose account_type is not 0. Multi-note writes
 * either use one "_id IN (...)" update or collect ContentProviderOperation lists applied in a
 * single batch.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.NoteEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.UtilsText;

public class ActionNote {

	/**
	 * Opens the full note editor on an existing row; request code 124 is shared with copy and both
	 * newNote overloads.
	 */
	public static void edit(Activity activity, long id) {
		Intent intent = new Intent(activity, NoteEditorActivity.class);
		intent.putExtra("rowId", id);
		activity.startActivityForResult(intent, 124);
	}

	/**
	 * Loads the complete note, then strips its ids, sync fields and view fields so the editor
	 * receives it as "model" and saves it as a new, unsynced note rather than overwriting the
	 * source.
	 */
	public static void copy(Activity activity, ModelNote note) {
		Intent intent = new Intent(activity, NoteEditorActivity.class);
		ParcelableEntity entity = PIContractUtils.getNote(activity, null, note.mId);
		ActionUtils.deleteIds(entity);
		PIContractUtils.removeNoteSyncFields(entity);
		PIContractUtils.removeNoteViewFields(entity.getEntityValues());
		intent.putExtra("model", entity);
		activity.startActivityForResult(intent, 124);
	}

	/**
	 * Both newNote overloads first require a usable note calendar, then the demo limit check;
	 * either failing stops here without opening the editor.
	 */
	public static void newNote(Activity activity, int day) {

		if (!checkForDefaultCalendar(activity))
			return;

		if (!MainActivityUtils.checkDemoLimit(activity, PIContract.PINotes.CONTENT_URI))
			return;

		Intent intent = new Intent(activity, NoteEditorActivity.class);
		intent.putExtra("day", day);
		activity.startActivityForResult(intent, 124);
	}

	public static void newNote(Activity activity, ModelNote.NoteFilter filter) {

		if (!checkForDefaultCalendar(activity))
			return;

		if (!MainActivityUtils.checkDemoLimit(activity, PIContract.PINotes.CONTENT_URI))
			return;

		Intent intent = new Intent(activity, NoteEditorActivity.class);
		if (filter != null)
			intent.putExtra("filter", filter.toString());
		activity.startActivityForResult(intent, 124);
	}

	/**
	 * Voice notes skip the default-calendar check. If RECORD_AUDIO is missing, the activity must
	 * be a BaseActivity; the permission request then reruns this same method, which passes the
	 * check and starts recording.
	 */
	public static void newVoiceNote(final Activity activity, final ModelNote.NoteFilter filter) {
		if (!MainActivityUtils.checkDemoLimit(activity, PIContract.PINotes.CONTENT_URI))
			return;

		if (!BaseActivity.hasPermission(activity, new String[] { "android.permission.RECORD_AUDIO" })) {
			BaseActivity base = (BaseActivity) activity;
			base.requestPermission(new String[] { "android.permission.RECORD_AUDIO" },
				new Runnable() {
					@Override
					public void run() {
						newVoiceNote(activity, filter);
					}
				}, null);
		}
		else
			Audio.startRecording(activity, filter);
	}

	/**
	 * Picks the calendar for new notes and stores it back in prefs. In the sort, "_id!=default" is
	 * 0 for the saved calendar and 1 for the rest, so the saved one comes first while it still has
	 * item_type=1; otherwise the first visible one wins. If the query returns null, the stored id
	 * is kept unchecked.
	 */
	private static boolean checkForDefaultCalendar(Activity activity) {
		Prefs prefs = Prefs.getInstance(activity);
		long defaultCalendarId = prefs.getLong("defaultNoteCalendar");
		Cursor cursor = activity.getContentResolver().query(PIContract.PICalendars.CONTENT_URI,
			new String[] { "_id" }, "item_type=1", null,
			"_id!=" + defaultCalendarId + ", visible DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				defaultCalendarId = cursor.getLong(0);
				prefs.setLong("defaultNoteCalendar", defaultCalendarId);
			}
			else
				defaultCalendarId = 0;
			cursor.close();
		}
		// With no matching calendar the id is treated as 0, which leads to the no-accounts
		// dialog.
		if (defaultCalendarId == 0) {
			Utils.showOkDialog(activity, R.string.title_no_accounts, R.string.message_no_accounts);
			return false;
		}
		return true;
	}

	/**
	 * Builds a share intent. A voice note also attaches its audio stream by adding ".mp4" to the
	 * attachment URI. HTML note bodies go into EXTRA_TEXT as formatted plain text; on API 16 and
	 * up the raw HTML is added as well and the type changes to text/html.
	 */
	public static void send(Context context, ModelNote modelNote) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		if (modelNote.isVoiceNote())
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(modelNote.getVoiceAttachmentUri(context) + ".mp4"));

		ParcelableEntity entity = PIContractUtils.getNote(context, null, modelNote.mId);
		ContentValues noteValues = entity.getEntityValues();
		intent.putExtra(Intent.EXTRA_SUBJECT, modelNote.mTitle);
		String noteValue = noteValues.getAsString("note");
		boolean isHTML = UtilsText.isHtml(noteValue);

		intent.putExtra(Intent.EXTRA_TEXT, isHTML ? UtilsText.formatCS(noteValue).toString() : noteValue);

		if (isHTML && Utils.isAPI(16)) {
			intent.putExtra(Intent.EXTRA_HTML_TEXT, noteValue);
			intent.setType("text/html");
		}

		context.startActivity(Intent.createChooser(intent, context.getText(R.string.label_send_note)));
	}

	/**
	 * Only the id and title are needed: the id for the delete URI and the title for the
	 * confirmation text.
	 */
	public static void delete(View view, ModelNote note, final Runnable onDelete) {
		ContentValues values = new ContentValues();
		values.put("_id", note.mId);
		values.put("title", note.mTitle);
		delete(view, values, onDelete);
	}

	public static void delete(final View anchorView, final ContentValues itemValues, final Runnable onDelete) {

		final Context context = anchorView.getContext();

		// After confirmation the row is deleted and onDelete runs at once. A toast with an undo
		// button then stays up for 3000 ms.
		ActionUtils.actionConfirmation(context, "confirmDelete",
			context.getString(R.string.title_delete_note),
			String.format(context.getString(R.string.message_confirm_note_delete_template),
				itemValues.getAsString("title")), new Runnable() {
				@Override
				public void run() {
					final ContentResolver cr = context.getContentResolver();
					Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon()
						.appendPath(itemValues.getAsString("_id")).build();
					cr.delete(uri, null, null);
					Sync.triggerSync(context, "account_type!=0");
					if (onDelete != null)
						onDelete.run();

					PopupEngine.showToast(anchorView, context.getString(R.string.toast_note_deleted), R.drawable.btn_undo,
						new Runnable() {
							// Undo writes deleted=0 back to the same row id, syncs again and
							// reruns onDelete so the list can refresh.
							@Override
							public void run() {
								ContentValues values = new ContentValues();
								values.put("deleted", 0);
								cr.update(PIContract.PINotes.CONTENT_URI.buildUpon()
									.appendPath(itemValues.getAsString("_id")).build(), values, null, null);
								Sync.triggerSync(context, "account_type!=0");
								if (onDelete != null)
									onDelete.run();
							}
						}, 3000L);
				}
			});
	}

	/**
	 * All deletes go in one batch. A batch failure is only logged, and sync is still triggered.
	 */
	public static void justDelete(Activity activity, ArrayList<String> ids) {
		if (ids.size() == 0)
			return;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		for (String id : ids) {
			operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).build());
		}
		try {
			activity.getContentResolver().applyBatch("net.ixsaza.informant.data", operations);
		}
		catch (Exception e) {
			PI.log(e);
		}
		Sync.triggerSync(activity, "account_type!=0");
	}

	public static void setStarred(Activity activity, ArrayList<String> ids, int state) {
		ContentValues values = new ContentValues();
		values.put("starred", state);
		ActionUtils.setMultiple(activity, ids, PIContract.PINotes.CONTENT_URI, values);
		Sync.triggerSync(activity, "account_type!=0");
	}

	/**
	 * Replaces the tags rather than adding to them. Every delete is queued before any insert, so
	 * the batch first clears the old links and then writes the new ones. For example, 2 notes and
	 * 3 tags give 2 deletes plus 6 inserts, 8 operations. An empty tagIds list just clears the
	 * tags.
	 */
	public static void setTags(Activity activity, ArrayList<String> ids, ArrayList<Long> tagIds) {
		if (ids.size() == 0)
			return;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		for (String id : ids) {
			operations.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
				.withSelection("note_id=" + id, null).build());
		}
		for (String id : ids) {
			for (Long tagId : tagIds) {
				ContentValues values = new ContentValues();
				values.put("note_id", id);
				values.put("tag_id", tagId);
				operations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(values)
					.build());
			}
		}
		try {
			activity.getContentResolver().applyBatch("net.ixsaza.informant.data", operations);
		}
		catch (Exception e) {
			PI.log(e);
			// On batch failure, return before triggering sync.
			return;
		}

		Sync.triggerSync(activity, "account_type!=0");
	}

	public static void setAccount(final Activity activity, final ArrayList<String> ids, final Runnable onChange) {

		if (ids.size() == 0)
			return;

		// check to see if all selected notes are in the same account
		final Utils.LongArg selected = new Utils.LongArg(-1);
		// Ends with the calendar id shared by all notes, or -1 as soon as two differ, so the
		// dialog preselects only a common calendar.
		for (String id : ids) {
			ModelNote note = (ModelNote) ModelNote.loadNote(activity, Long.parseLong(id));
			if (selected.getValue() == -1)
				selected.setValue(note.mCalendarId);
			else if (selected.getValue() != note.mCalendarId) {
				selected.setValue(-1);
				break;
			}
		}

		// bring up the account dialog
		ActionUtils.selectAccount(activity, 1, selected, new Runnable() {
			@Override
			public void run() {
				long calendarId = selected.getValue();
				// -1 means no calendar was chosen, so nothing changes.
				if (calendarId == -1)
					return;

				final ArrayList<String> newIds = new ArrayList<>();
				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
				ContentResolver cr = activity.getContentResolver();

				// A note changes calendar by deleting the old row and committing a stripped copy
				// with the new calendar_id. Each delete op is queued before that note's commit
				// ops.
				for (String id : ids) {
					ParcelableEntity entity = PIContractUtils.getNote(activity, null, Long.parseLong(id));

					// insert a delete operation for the current note
					operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).build());

					ActionUtils.deleteIds(entity);
					PIContractUtils.removeNoteSyncFields(entity);
					PIContractUtils.removeNoteViewFields(entity.getEntityValues());
					entity.getEntityValues().put("calendar_id", calendarId);

					long rowId = PIContractUtils.commitNote(cr, entity, operations);
					newIds.add(String.valueOf(rowId));
				}
				if (operations.size() != 0) {
					try {
						cr.applyBatch("net.ixsaza.informant.data", operations);
					}
					catch (Exception e) {
						PI.log(e);
					}
				}
				// The caller's list is rewritten in place with the new row ids, so the caller's
				// list stays valid after the move; setFolder's retry depends on this.
				ids.clear();
				for (String id : newIds) {
					ids.add(id);
				}
				if (onChange != null)
					onChange.run();
			}
		});
	}

	public static void setFolder(final Activity activity, final ArrayList<String> ids, final Runnable onChange) {
		setFolder(activity, ids, -1, onChange);
	}

	/**
	 * Folders are picked per account, so notes spread over several accounts first trigger a yes/no
	 * prompt. Yes moves them all with setAccount, whose callback reruns this method with the
	 * updated ids.
	 */
	public static void setFolder(final Activity activity, final ArrayList<String> ids, final long selectedId,
									final Runnable onChange) {

		if (ids.size() == 0)
			return;

		// check to see if all selected notes are in the same account
		final Utils.LongArg accountId = new Utils.LongArg(-1);
		final boolean accountsSame = checkSameAccount(activity, ids, accountId);
		if (!accountsSame) {
			Utils.showYesNoDialog(activity, R.string.title_multiple_acconts, R.string.message_multiple_accounts,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActionNote.setAccount(activity, ids, new Runnable() {
							@Override
							public void run() {
								setFolder(activity, ids, selectedId, onChange);
							}
						});
					}
				});
			return;
		}

		// bring up the folder dialog
		final Utils.LongArg selected = new Utils.LongArg(selectedId);
		// One update sets folderId for every selected note through an "_id IN (...)" clause.
		ActionUtils.selectFolder(activity, accountId.getValue(), selected, new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("folderId", selected.getValue());
				activity.getContentResolver().update(PIContract.PINotes.CONTENT_URI, values,
					"_id IN (" + TextUtils.join(",", ids) + ")", null);
				Sync.triggerSync(activity, "account_type!=0");
				if (onChange != null)
					onChange.run();
			}
		});
	}

	/**
	 * Maps each note's calendar to its account. Notes whose calendar is missing from the map are
	 * skipped. accountId ends as the common account, or -1 when no note mapped. Returns false at
	 * the first note whose account differs.
	 */
	public static boolean checkSameAccount(Context context, ArrayList<String> ids, Utils.LongArg accountId) {
		accountId.setValue(-1);
		BiMap<Long, Long> calendarMap = PIContractUtils.getCalendarAccounts(context, false);
		for (String id : ids) {
			ParcelableEntity entity = PIContractUtils.getNote(context,
				new String[] { "_id", "calendar_id" }, Long.parseLong(id));
			ContentValues noteValues = entity.getEntityValues();
			long calendarId = noteValues.getAsLong("calendar_id");
			if (calendarMap.containsKey(calendarId)) {
				long id2 = calendarMap.get(calendarId);
				if (accountId.getValue() == -1)
					accountId.setValue(id2);
				else if (accountId.getValue() != id2)
					return false;
			}
		}
		return true;
	}

	/**
	 * Sends the single note through the same account-move path as a multi-selection.
	 */
	public static void editAccount(Activity activity, ModelNote note) {
		ArrayList<String> ids = new ArrayList<>();
		ids.add(note.getUniqueId());
		setAccount(activity, ids, null);
	}

	/**
	 * Opens a plain-text editor that refuses empty input; the result comes back under request code
	 * 136 with the cookie identifying the note.
	 */
	public static void editTitle(Activity activity, ModelNote note) {
		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("note", note.mTitle == null ? "" : note.mTitle.toString());
		intent.putExtra("allowEmpty", false);
		intent.putExtra("richEdit", false);
		intent.putExtra("cookie", note.getUniqueId());
		activity.startActivityForResult(intent, 136);
	}

	/**
	 * Applies an edited title to one row. No sync is triggered here.
	 */
	public static void editTitle(Activity activity, long id, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(id)), values,
			null, null);
	}

	/**
	 * Reads the stored note body, not the model, and opens it for editing under request code 142.
	 */
	public static void editNote(Activity activity, ModelNote note) {
		ParcelableEntity entity = PIContractUtils.getNote(activity, null, note.mId);
		ContentValues values = entity.getEntityValues();
		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("note", values.getAsString("note"));
		intent.putExtra("cookie", note.getUniqueId());
		activity.startActivityForResult(intent, 142);
	}

	public static void editNote(Activity activity, long id, String note) {
		ContentValues values = new ContentValues();
		values.put("note", note);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(id)), values,
			null, null);
	}

	public static void toggleStarred(Activity activity, ModelNote note) {
		ContentValues values = new ContentValues();
		values.put("starred", note.isStarred() ? 0 : 1);
		activity.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(note.mId)),
			values, null, null);
	}

	/**
	 * Preselects the note's current tag ids from its tag sub-rows. The dialog edits the same list,
	 * which then replaces the note's tags.
	 */
	public static void editTags(final Activity activity, final ModelNote modelNote) {
		final ArrayList<Long> selected = new ArrayList<Long>();
		for (ContentValues values : PIContractUtils.getNote(activity, new String[] { "_id" }, modelNote.mId)
			.getSubValues(PIContract.PINotesTags.CONTENT_URI)) {
			selected.add(values.getAsLong("tag_id"));
		}
		ActionUtils.selectTags(activity, selected, new Runnable() {
			@Override
			public void run() {
				ArrayList<String> ids = new ArrayList<>();
				ids.add(String.valueOf(modelNote.mId));
				ActionNote.setTags(activity, ids, selected);
			}
		});
	}

	public static void deleteTags(Activity activity, ModelNote modelNote) {
		activity.getContentResolver()
			.delete(PIContract.PINotesTags.CONTENT_URI, "note_id=" + modelNote.mId, null);
	}

	public static void editAttachments(Activity activity, ModelNote modelNote) {
		ParcelableEntity noteEntity = PIContractUtils.getNote(activity, null, modelNote.mId);
		ActionUtils.editAttachments(activity, noteEntity, modelNote.getUniqueId(), 152);
	}

	/**
	 * Looks up the note's account through its calendar_id, queues attachment changes for that
	 * account, and applies them in one batch; batch errors are ignored. The attachment state in
	 * ModelNote is reset afterwards.
	 */
	public static void editAttachments(Activity activity, long id, ArrayList<ContentValues> attachmentValues) {

		ParcelableEntity noteEntity = PIContractUtils.getNote(activity, null, id);
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		ContentResolver cr = activity.getContentResolver();

		// get the account ID
		long noteAccountId = (Long) PIContractUtils.getCalendarAccounts(activity, false)
			.get(noteEntity.getEntityValues().getAsLong("calendar_id"));

		BaseEditorActivity.saveAttachments(cr, attachmentValues, String.valueOf(id),
			1, false, noteAccountId, operations);

		try {
			if (operations.size() != 0)
				cr.applyBatch("net.ixsaza.informant.data", operations);
		}
		catch (Exception e) {}

		ModelNote.resetAttachments();
	}

	public static void editFolder(Activity activity, ModelNote modelNote) {
		ArrayList<String> ids = new ArrayList<>();
		ids.add(String.valueOf(modelNote.mId));
		setFolder(activity, ids, modelNote.mFolderId, null);
	}

	/**
	 * Characters replaced with '_' so the note title can be used as a file name.
	 */
	private static final char[] FILE_NAME_RESERVED = new char[] { '|', '\\', '?', '*', '<', '\"', ':', '>', '/' };

	/**
	 * Copies the voice attachment into a "PocketInformant" folder on external storage. A title
	 * like "Shopping: list" becomes "Shopping_ list.mp4"; if that exists, "-1", "-2" and so on are
	 * added until a free name is found.
	 */
	public static void exportToFile(Activity activity, ModelNote modelNote) {

		String bp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PocketInformant";
		String noteTitle = modelNote.getTitle();
		for (char dtr : FILE_NAME_RESERVED) {
			noteTitle = noteTitle.replace(dtr, '_');
		}
		File file = new File(bp + "/" + noteTitle + ".mp4");
		int count = 1;
		while (file.exists()) {
			file = new File(bp + "/" + noteTitle + "-" + count + ".mp4");
			count++;
		}

		String uri = modelNote.getVoiceAttachmentUri(activity);

		try {
			file.getParentFile().mkdirs();
			file.createNewFile();

			// The descriptor and both streams are closed in reverse order of opening, even when
			// the copy fails; any failure is logged with no dialog shown.
			ParcelFileDescriptor parcel = activity.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
			try {
				FileInputStream inputStream = new FileInputStream(parcel.getFileDescriptor());
				try {
					FileOutputStream outputStream = new FileOutputStream(file);
					try {
						Utils.streamCopy(inputStream, outputStream);
					}
					finally {
						outputStream.close();
					}
				}
				finally {
					inputStream.close();
				}
			}
			finally {
				parcel.close();
			}

			Utils.showOkDialog(activity, R.string.title_export_finished,
				activity.getString(R.string.message_export_finished, noteTitle, "PocketInformant"));
		}
		catch (Exception e) {
			Log.e("PIA3", "Note export exception", e);
		}
	}

	/**
	 * Opens the date picker on the current pin date; "time1" tells it whether that date has a time
	 * part. The result returns under request code 502 and is applied by processPin.
	 */
	public static void pin(Activity activity, ModelNote modelNote) {
		Intent intent = new Intent(activity, DateTimeSelectionActivity.class);

		intent.putExtra("mode", 6);
		intent.putExtra("allowEmpty", true);
		intent.putExtra("date1", modelNote.getPinDate());
		intent.putExtra("time1", UtilsDate.hasNonZeroTime(modelNote.getPinDate()));
		intent.putExtra("cookie", modelNote.getUniqueId());
		activity.startActivityForResult(intent, 502);
	}

	public static void processPin(Activity activity, Bundle extras) {
		ArrayList<String> ids = new ArrayList<>();
		ids.add(extras.getString("cookie"));

		long pinDate = extras.getLong("date1");
		boolean hasTime = extras.getBoolean("time1");

		// Without a chosen time, the pin date is cut back to the start of its day.
		if (!hasTime)
			pinDate = UtilsDate.truncateDate(pinDate);

		justPin(activity, ids, pinDate);
	}

	/**
	 * Toggles completion: an uncompleted note gets the current time, and a completed one is reset
	 * to 0.
	 */
	public static void complete(Context context, ModelNote modelNote) {

		ContentResolver cr = context.getContentResolver();

		ContentValues values = new ContentValues();
		values.put("completedDate", modelNote.mCompletedDate == 0 ? System.currentTimeMillis() : 0L);
		cr.update(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, modelNote.mId), values, null, null);
		Sync.triggerSync(context, "account_type!=0");
	}

	public static void justPin(Activity activity, ArrayList<String> ids, long newPinDate) {

		if (ids.size() == 0)
			return;

		ContentResolver cr = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("pinDate", newPinDate);
		cr.update(PIContract.PINotes.CONTENT_URI, values,
			"_id IN (" + TextUtils.join(",", ids) + ")", null);
		Sync.triggerSync(activity, "account_type!=0");
	}

	/**
	 * Shifts each existing pin date by the given days, letting Time roll over months. For example,
	 * a pin on Jan 30 plus 3 becomes monthDay 33, which normalizes to Feb 2. Notes with pinDate 0
	 * stay unpinned but still get an update operation.
	 */
	public static void justPinNDays(Activity activity, ArrayList<String> ids, int days) {

		if (ids.size() == 0)
			return;

		ContentResolver cr = activity.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		Cursor cursor = cr.query(PIContract.PINotes.CONTENT_URI,
			new String[] { "_id", "pinDate" },
			"_id IN (" + TextUtils.join(",", ids) + ")", null, null);

		Time time = new Time();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				long pinDate = cursor.getLong(1);

				if (pinDate != 0) {
					time.set(pinDate);
					time.monthDay += days;
					pinDate = time.normalize(true);
				}

				ContentValues values = new ContentValues();
				values.put("pinDate", pinDate);

				operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).withValues(values).build());
			}
			cursor.close();
		}
		try {
			if (operations.size() != 0)
				cr.applyBatch("net.ixsaza.informant.data", operations);
		}
		catch (Exception e) {
			PI.log(e);
		}
		Sync.triggerSync(activity, "account_type!=0");
	}
}

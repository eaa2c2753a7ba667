package net.ixsaza.pi3contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Loading and copying PI-provider entities (tasks, notes, templates, tags, ...).
 */
public final class PIContractUtils {

	/** Columns that view_tasks adds to the tasks table. */
	private static final String[] TASK_VIEW_FIELDS = { "visible", "calendar_color", "tag_color", "tag_icon",
			"context_title", "context_icon", "folder_title" };
	/** Columns that view_notes adds to the notes table. */
	private static final String[] NOTE_VIEW_FIELDS = { "visible", "calendar_color", "tag_color", "tag_icon",
			"folder_title" };
	private static final String[] SYNC_FIELDS = { "_sync_id", "dirty", "deleted" };

	private PIContractUtils() {
	}

	private interface IteratorFactory {
		ParcelableEntityIterator create(Cursor c, ContentResolver r);
	}

	/**
	 * The entity of the row table/id; an entity without values when there is no such row (the
	 * editors open a new item that way).
	 */
	private static ParcelableEntity getEntity(Context context, Uri table, String[] projection, long id,
			IteratorFactory factory) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(table.buildUpon().appendPath(String.valueOf(id)).build(), projection, null,
				null, null);
		ParcelableEntity entity = null;
		if (cursor != null) {
			ParcelableEntityIterator it = factory.create(cursor, resolver);
			if (it.hasNext()) entity = it.next();
			it.close();
		}
		return entity != null ? entity : new ParcelableEntity();
	}

	private static final IteratorFactory ROWS = new IteratorFactory() {
		@Override
		public ParcelableEntityIterator create(Cursor c, ContentResolver r) {
			return PIContract.PIAttachmentEntity.newEntityIterator(c);
		}
	};

	/**
	 * A task with its reminders, locations, attachments and tag links as sub-values.
	 */
	public static ParcelableEntity getTask(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PITasks.CONTENT_URI, projection, id, new IteratorFactory() {
			@Override
			public ParcelableEntityIterator create(Cursor c, ContentResolver r) {
				return PIContract.PITaskEntity.newEntityIterator(c, r);
			}
		});
	}

	public static ParcelableEntity getTaskTemplate(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PITaskTemplates.CONTENT_URI, projection, id, new IteratorFactory() {
			@Override
			public ParcelableEntityIterator create(Cursor c, ContentResolver r) {
				return PIContract.PITaskTemplateEntity.newEntityIterator(c, r);
			}
		});
	}

	/**
	 * A note with its tag links and attachments as sub-values.
	 */
	public static ParcelableEntity getNote(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PINotes.CONTENT_URI, projection, id, new IteratorFactory() {
			@Override
			public ParcelableEntityIterator create(Cursor c, ContentResolver r) {
				return PIContract.PINoteEntity.newEntityIterator(c, r);
			}
		});
	}

	public static ParcelableEntity getEventTemplate(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PIEventTemplates.CONTENT_URI, projection, id, new IteratorFactory() {
			@Override
			public ParcelableEntityIterator create(Cursor c, ContentResolver r) {
				return PIContract.PIEventTemplateEntity.newEntityIterator(c, r);
			}
		});
	}

	public static ParcelableEntity getTag(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PITags.CONTENT_URI, projection, id, ROWS);
	}

	public static ParcelableEntity getSmartGroup(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PISmartGroups.CONTENT_URI, projection, id, ROWS);
	}

	public static ParcelableEntity getContext(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PIContexts.CONTENT_URI, projection, id, ROWS);
	}

	public static ParcelableEntity getFolder(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PIFolders.CONTENT_URI, projection, id, ROWS);
	}

	/**
	 * A task or note calendar of the PI provider.
	 */
	public static ParcelableEntity getCalendar(Context context, String[] projection, long id) {
		return getEntity(context, PIContract.PICalendars.CONTENT_URI, projection, id, ROWS);
	}

	/**
	 * The attached contact (its "vcard").
	 */
	public static ParcelableEntity getContact(Context context, long id) {
		return getEntity(context, PIContract.PIContacts.CONTENT_URI, null, id, ROWS);
	}

	/**
	 * Task (tasks true) or note calendar id -> id of the sync account that owns it.
	 */
	public static BiMap<Long, Long> getCalendarAccounts(Context context, boolean tasks) {
		BiMap<Long, Long> map = new BiMap<Long, Long>();
		Cursor c = context.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI,
				new String[] { tasks ? "taskCalendarId" : "noteCalendarId", "_id" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) map.put(c.getLong(0), c.getLong(1));
			}
			c.close();
		}
		return map;
	}

	/**
	 * True when the PI calendar is visible; a calendar that does not exist counts as hidden.
	 */
	public static boolean isCalendarVisible(Context context, long calendarId) {
		boolean visible = false;
		Cursor c = context.getContentResolver().query(
				PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(String.valueOf(calendarId)).build(),
				new String[] { "visible" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) visible = c.getInt(0) == 1;
			c.close();
		}
		return visible;
	}

	/**
	 * Decodes the image behind uri (usually attachment_file/&lt;name&gt;); null when it cannot.
	 */
	public static Bitmap getImageByUri(ContentResolver resolver, String uri) {
		InputStream is = null;
		try {
			is = resolver.openInputStream(Uri.parse(uri));
			return is == null ? null : BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Log.e("PIA3", "getImageByUri " + uri, e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) { /* NOP */ }
			}
		}
	}

	/**
	 * The _id of the row of table with that _sync_id (deleted rows included), 0 when none.
	 */
	public static long getIdBySyncId(Context context, Uri table, String syncId) {
		long id = 0;
		Cursor c = context.getContentResolver().query(
				table.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), new String[] { "_id" },
				"_sync_id=?", new String[] { syncId }, null);
		if (c != null) {
			if (c.moveToFirst()) id = c.getLong(0);
			c.close();
		}
		return id;
	}

	/**
	 * The _sync_id of row id of table, null when it has none.
	 */
	public static String getSyncIdById(Context context, Uri table, long id) {
		String syncId = null;
		Cursor c = context.getContentResolver().query(
				table.buildUpon().appendPath(String.valueOf(id)).appendQueryParameter("caller_is_syncadapter", "true")
						.build(), new String[] { "_sync_id" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) syncId = c.getString(0);
			c.close();
		}
		return syncId;
	}

	/**
	 * Inserts the task row now and queues the inserts of its children (tied to the new id) in
	 * operations. Returns the new task id, 0 when the insert failed.
	 */
	public static long commitTask(ContentResolver cr, ParcelableEntity task, ArrayList<ContentProviderOperation> operations) {
		Uri uri = cr.insert(PIContract.PITasks.CONTENT_URI, task.getEntityValues());
		if (uri == null) return 0;
		long id = Long.parseLong(uri.getLastPathSegment());
		for (Entity.NamedContentValues sub : task.getSubValues()) {
			ContentValues cv = new ContentValues(sub.values);
			cv.remove("_id");
			if (sub.uri.equals(PIContract.PITasksTags.CONTENT_URI)) {
				ContentValues link = new ContentValues();
				link.put("task_id", id);
				link.put("tag_id", cv.getAsLong("tag_id"));
				link.put("is_template", 0);
				cv = link;
			} else if (sub.uri.equals(PIContract.PIReminders.CONTENT_URI)) {
				cv.put("parent_id", id);
				cv.put("parent_type", 1);
			} else if (sub.uri.equals(PIContract.PILocations.CONTENT_URI)) {
				cv.put("parent_id", id);
				cv.put("parent_type", 1);
			} else if (sub.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
				cv.put("parent_id", id);
				cv.put("parent_type", 3);
			} else {
				continue;
			}
			operations.add(ContentProviderOperation.newInsert(sub.uri).withValues(cv).build());
		}
		return id;
	}

	/**
	 * Inserts the note row now and queues the inserts of its tag links and attachments in
	 * operations. Returns the new note id, 0 when the insert failed.
	 */
	public static long commitNote(ContentResolver cr, ParcelableEntity note, ArrayList<ContentProviderOperation> operations) {
		Uri uri = cr.insert(PIContract.PINotes.CONTENT_URI, note.getEntityValues());
		if (uri == null) return 0;
		long id = Long.parseLong(uri.getLastPathSegment());
		for (Entity.NamedContentValues sub : note.getSubValues()) {
			ContentValues cv = new ContentValues(sub.values);
			cv.remove("_id");
			if (sub.uri.equals(PIContract.PINotesTags.CONTENT_URI)) {
				ContentValues link = new ContentValues();
				link.put("note_id", id);
				link.put("tag_id", cv.getAsLong("tag_id"));
				cv = link;
			} else if (sub.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
				cv.put("parent_id", id);
				cv.put("parent_type", 1);
			} else {
				continue;
			}
			operations.add(ContentProviderOperation.newInsert(sub.uri).withValues(cv).build());
		}
		return id;
	}

	private static void removeSyncFields(ParcelableEntity entity) {
		for (String key : SYNC_FIELDS) entity.getEntityValues().remove(key);
		for (Entity.NamedContentValues sub : entity.getSubValues()) {
			sub.values.remove("_sync_id");
		}
	}

	public static void removeTaskSyncFields(ParcelableEntity task) {
		removeSyncFields(task);
	}

	public static void removeNoteSyncFields(ParcelableEntity note) {
		removeSyncFields(note);
	}

	public static void removeTaskViewFields(ContentValues task) {
		for (String key : TASK_VIEW_FIELDS) task.remove(key);
	}

	public static void removeNoteViewFields(ContentValues note) {
		for (String key : NOTE_VIEW_FIELDS) note.remove(key);
	}
}

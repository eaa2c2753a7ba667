/*
 * Reads the local rows a sync engine needs: maps from server sync id to local row id for folders,
 * contexts and tags, a map from items to their linked tag ids, and, per owner, the rows that are
 * dirty but not deleted plus the sync ids of rows marked deleted. Every query goes through a URI
 * carrying caller_is_syncadapter=true. Tag queries also carry account_id in the URI, which is why
 * they pass no owner column. Each method opens and closes its own cursor, so calls share no state
 * and need no order.
 */
package net.ixsaza.pi3contract.shared;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Queries the sync engines share. They read as a sync adapter, so deleted rows are included
 * unless a selection excludes them.
 */
public final class SyncUtils {

	private SyncUtils() {
	}

	/**
	 * buildUpon keeps the path and any existing parameters and only adds
	 * caller_is_syncadapter=true, so the provider sees the query as coming from a sync adapter.
	 */
	private static Uri asSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * Tag rows are chosen per account by the account_id query parameter rather than by a
	 * selection; for example, account 3 gives the tags URI with
	 * ?caller_is_syncadapter=true&account_id=3.
	 */
	private static Uri tagsOfAccount(long accountId) {
		return PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_id", String.valueOf(accountId)).build();
	}

	/**
	 * Column 0 (text) -> column 1 (long) of every row; closes the cursor. A null cursor gives an
	 * empty map; rows with a null key are skipped.
	 */
	public static BiMap<String, Long> buildIndexAndCloseCursor(Cursor cursor) {
		// Being a BiMap, the result can also turn a local _id back into its sync id through
		// getKeyByValue.
		BiMap<String, Long> map = new BiMap<String, Long>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// A repeated key keeps the last row's id, and BiMap.put drops the replaced id from
				// the inverse map, so both directions stay in step.
				if (!cursor.isNull(0)) map.put(cursor.getString(0), cursor.getLong(1));
			}
			cursor.close();
		}
		return map;
	}

	/** _sync_id -> _id of the account's folders. */
	public static BiMap<String, Long> buildFolderIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(asSyncAdapter(PIContract.PIFolders.CONTENT_URI),
				new String[] { "_sync_id", "_id" }, "folder_account_id=?", new String[] { String.valueOf(accountId) },
				null));
	}

	/** _sync_id -> _id of the account's contexts. */
	public static BiMap<String, Long> buildContextIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(asSyncAdapter(PIContract.PIContexts.CONTENT_URI),
				new String[] { "_sync_id", "_id" }, "context_account_id=?", new String[] { String.valueOf(accountId) },
				null));
	}

	/** The account's _sync_id of each tag -> tag _id. */
	public static BiMap<String, Long> buildTagIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(tagsOfAccount(accountId), new String[] { "_sync_id", "_id" }, null,
				null, null));
	}

	/**
	 * itemCol -> the tagCol values of its rows in the link table linkUri.
	 */
	public static HashMap<Long, ArrayList<Long>> buildTagIndex(ContentResolver cr, Uri linkUri, String itemCol,
			String tagCol, String where) {
		HashMap<Long, ArrayList<Long>> map = new HashMap<Long, ArrayList<Long>>();
		// The where text is passed with no selection arguments, so any values must already be
		// written into it.
		Cursor c = cr.query(asSyncAdapter(linkUri), new String[] { itemCol, tagCol }, where, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Rows are grouped by item: rows (5,9), (5,12) and (8,9) give {5:[9,12], 8:[9]}. A
				// tag linked twice to one item appears twice in its list.
				long item = c.getLong(0);
				ArrayList<Long> tags = map.get(item);
				if (tags == null) {
					tags = new ArrayList<Long>();
					map.put(item, tags);
				}
				tags.add(c.getLong(1));
			}
			c.close();
		}
		return map;
	}

	private static ArrayList<ParcelableEntity> getModified(ContentResolver cr, Uri uri, String[] projection,
			String ownerColumn, long ownerId) {
		ArrayList<ParcelableEntity> list = new ArrayList<ParcelableEntity>();
		// With an owner column, the selection becomes, for example, "dirty=1 AND deleted=0 AND
		// calendar_id=?" with argument "7". With none, only the dirty and deleted tests remain and
		// null arguments are passed. A null projection asks for every column.
		Cursor c = cr.query(uri, projection,
				"dirty=1 AND deleted=0" + (ownerColumn == null ? "" : " AND " + ownerColumn + "=?"),
				ownerColumn == null ? null : new String[] { String.valueOf(ownerId) }, null);
		if (c != null) {
			// Each row becomes one ParcelableEntity from the iterator this factory returns. The
			// cursor is not closed directly here; it.close() closes it.
			ParcelableEntityIterator it = PIContract.PIAttachmentEntity.newEntityIterator(c);
			while (it.hasNext()) list.add(it.next());
			it.close();
		}
		return list;
	}

	private static ArrayList<String> getDeleted(ContentResolver cr, Uri uri, String ownerColumn, long ownerId) {
		ArrayList<String> list = new ArrayList<String>();
		// Only rows that have a _sync_id are listed, so a row deleted before it ever got one
		// yields nothing. The list holds sync ids, not local ids.
		Cursor c = cr.query(uri, new String[] { "_sync_id" },
				"deleted=1 AND _sync_id IS NOT NULL" + (ownerColumn == null ? "" : " AND " + ownerColumn + "=?"),
				ownerColumn == null ? null : new String[] { String.valueOf(ownerId) }, null);
		if (c != null) {
			while (c.moveToNext()) list.add(c.getString(0));
			c.close();
		}
		return list;
	}

	public static ArrayList<ParcelableEntity> getModifiedFolders(ContentResolver cr, String[] projection, long accountId) {
		return getModified(cr, asSyncAdapter(PIContract.PIFolders.CONTENT_URI), projection, "folder_account_id", accountId);
	}

	public static ArrayList<ParcelableEntity> getModifiedContexts(ContentResolver cr, String[] projection, long accountId) {
		return getModified(cr, asSyncAdapter(PIContract.PIContexts.CONTENT_URI), projection, "context_account_id", accountId);
	}

	public static ArrayList<ParcelableEntity> getModifiedTasks(ContentResolver cr, String[] projection, long calendarId) {
		return getModified(cr, asSyncAdapter(PIContract.PITasks.CONTENT_URI), projection, "calendar_id", calendarId);
	}

	public static ArrayList<ParcelableEntity> getModifiedNotes(ContentResolver cr, String[] projection, long calendarId) {
		return getModified(cr, asSyncAdapter(PIContract.PINotes.CONTENT_URI), projection, "calendar_id", calendarId);
	}

	/** Tags whose sync row for the account is dirty and not deleted. */
	public static ArrayList<ParcelableEntity> getModifiedTags(ContentResolver cr, long accountId) {
		// There is no owner column because the account filter lies in the tag URI.
		return getModified(cr, tagsOfAccount(accountId), null, null, 0);
	}

	public static ArrayList<String> getDeletedFolders(ContentResolver cr, long accountId) {
		return getDeleted(cr, asSyncAdapter(PIContract.PIFolders.CONTENT_URI), "folder_account_id", accountId);
	}

	public static ArrayList<String> getDeletedContexts(ContentResolver cr, long accountId) {
		return getDeleted(cr, asSyncAdapter(PIContract.PIContexts.CONTENT_URI), "context_account_id", accountId);
	}

	public static ArrayList<String> getDeletedTags(ContentResolver cr, long accountId) {
		return getDeleted(cr, tagsOfAccount(accountId), null, 0);
	}

	public static ArrayList<String> getDeletedTasks(ContentResolver cr, long calendarId) {
		return getDeleted(cr, asSyncAdapter(PIContract.PITasks.CONTENT_URI), "calendar_id", calendarId);
	}

	public static ArrayList<String> getDeletedNotes(ContentResolver cr, long calendarId) {
		return getDeleted(cr, asSyncAdapter(PIContract.PINotes.CONTENT_URI), "calendar_id", calendarId);
	}
}

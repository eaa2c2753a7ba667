/*
 * Converts tasks between the device's task provider and the Toodledo JSON task format, and runs
 * the task part of a sync. Local rows become instances through initFrom, which reads a
 * ContentValues row plus the engine's folder, context, tag and reminder indexes; server JSON
 * becomes an instance through the JSON constructor. toJson and toCV turn an instance back into
 * either form. syncTasks drives the order: fetch server edits and deletions, upload new local
 * tasks, push local deletions, merge server edits with dirty local rows winning, remove
 * server-deleted rows, then upload the remaining local edits. Dates travel as local wall-clock
 * values held as UTC-based millis, shifted by the default time zone in each direction.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONObject;

/**
 * One instance holds one task in server terms: folder, context and parent as server uids, priority
 * on the server's -1 to 3 scale, and dates as local wall-clock millis.
 */
public class ModelToodledoTask {

	/**
	 * Marker that initFrom puts in mParentUid when the local parent row has no sync id yet;
	 * syncTasks holds such tasks back until their parents are uploaded.
	 */
	private static final String _INVALID_ID_ = "_invalid_id_";

	
	/**
	 * Server priority scale runs from -1 to 3; priorityServerToDevice and priorityDeviceToServer
	 * map it to the device scale 0 to 4.
	 */
	public static final int PRIORITY_TOP = 3;
	
	public static final int PRIORITY_HIGH = 2;
	
	public static final int PRIORITY_MEDIUM = 1;
	
	public static final int PRIORITY_LOW = 0;
	
	public static final int PRIORITY_NONE = -1;

	/**
	 * Keys inside the meta JSON string; encodeMeta and decodeMeta use only the Franklin Covey,
	 * percent complete, icon and sort order keys.
	 */
	public static final String SYNC_META_KEY_FRANKLINCOVEY = "A";

	public static final String SYNC_META_KEY_RECUR = "R";

	public static final String SYNC_META_KEY_PERCENTCOMPLETE = "C";

	public static final String SYNC_META_KEY_ALARMS = "G";

	public static final String SYNC_META_KEY_LOCATIONS = "L";

	public static final String SYNC_META_KEY_ICON = "D";

	public static final String SYNC_META_KEY_SORTORDER = "F";
	
	public static final String SYNC_META_KEY_CALENDAR = "E";

	public static final String SYNC_META_KEY_TAGS = "B";

	public static final String SYNC_META_KEY_STAR = "S";

	public static final String SYNC_META_KEY_START = "ST";

	public static final String SYNC_META_KEY_DUETIME = "DT";

	public static final String SYNC_META_KEY_CHECKLIST = "CK";

	/**
	 * JSON field names of a server task, read by the JSON constructor and written by toJson.
	 */
	public static final String FIELD_ID = "id";

	public static final String FIELD_TITLE = "title";

	public static final String FIELD_DUE_DATE = "duedate";

	public static final String FIELD_START_DATE = "startdate";

	public static final String FIELD_DUE_TIME = "duetime";

	public static final String FIELD_START_TIME = "starttime";

	public static final String FIELD_FOLDER = "folder";

	public static final String FIELD_CONTEXT = "context";

	public static final String FIELD_META = "meta";

	public static final String FIELD_NOTE = "note";

	public static final String FIELD_REMIND = "remind";

	public static final String FIELD_TAGS = "tag";

	public static final String FIELD_STAR = "star";

	public static final String FIELD_COMPLETED = "completed";

	public static final String FIELD_PRIORITY = "priority";

	public static final String FIELD_ACTION = "status";

	public static final String FIELD_PARENT = "parent";

	public static final String FIELD_REPEAT = "repeat";

	/**
	 * Columns read from local task rows; initFrom and encodeMeta look up these names in the
	 * ContentValues built with this projection.
	 */
	public static final String[] PROJECTION_TASK = new String[] { 
			"_id", 
			"dirty", 
			"_sync_id",
			"title",
			"startDate",
			"startDay",
			"startDateWithTime",
			"endDate",
			"endDay",			
			"endDateWithTime",
			"folderId",
			"contextId",
			"note",
			"starred",
			"importance",
			"action",
			"completed",
			"parentId",
			"rrule",
			"recType",
			"fc_priority",
			"progress",
			"task_icon",
			"task_seq"
	};


	// ------------------------------------------------------------------------------------------
	// MEMBERS
	// ------------------------------------------------------------------------------------------
	long mLocalId;

	/**
	 * Server id; empty for a task not yet on the server, in which case toJson and toCV leave it
	 * out.
	 */
	String mUid;
	
	String mTitle;
	
	/**
	 * Start and due dates and times are local wall-clock instants held as UTC-based millis; 0
	 * means unset, and a time of 0 means the date has no time of day.
	 */
	long mStartDate = 0;

	long mStartTime = 0;
	
	long mDueDate = 0;
	
	long mDueTime = 0;
	
	String mFolderUid;
	
	String mContextUid;
	
	String mNote;
	
	String mTags;

	boolean mStar;
	
	int mPriority;
	
	int mAction;
	
	/**
	 * Minutes before the due instant at which to remind; 0 means no reminder.
	 */
	int mRemind = 0;
	
	/**
	 * 0 means not completed; otherwise a local wall-clock instant like the dates above.
	 */
	long mCompletedDate = 0;

	/**
	 * Server id of the parent, null for none, or _INVALID_ID_ while the parent has no server id.
	 */
	public String mParentUid;

	String mRepeat;

	/**
	 * JSON text holding the extra columns, see encodeMeta.
	 */
	String mMeta;

	/**
	 * Local parent row id, set only together with _INVALID_ID_ so that updateParentId can look up
	 * the sync id later.
	 */
	long mLocalParentId;

	public long getLocalId() {
		return mLocalId;
	}
	
	// ------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------------------------------------
	private ModelToodledoTask(ToodledoSyncEngine engine, ContentValues cv) {
		initFrom(engine, cv);
	}

	/**
	 * A missing or ill-typed optional field is skipped on its own. A missing id or title ends
	 * parsing early, leaving the rest at defaults, and a missing meta leaves only mMeta null. An
	 * absent priority stays 0, the server's low value.
	 */
	public ModelToodledoTask(JSONObject json) {
		try {
			mUid = json.getString(FIELD_ID);
			mTitle = json.getString(FIELD_TITLE);
			mStartDate = UtilsToodledoModel.getDate(json, FIELD_START_DATE, 0L);
			mStartTime = UtilsToodledoModel.getDate(json, FIELD_START_TIME, 0L);
			mDueDate = UtilsToodledoModel.getDate(json, FIELD_DUE_DATE, 0L);
			mDueTime = UtilsToodledoModel.getDate(json, FIELD_DUE_TIME, 0L);
			mFolderUid = UtilsToodledoModel.getUid(json, FIELD_FOLDER);
			mContextUid = UtilsToodledoModel.getUid(json, FIELD_CONTEXT);
			try {
				mNote = json.getString(FIELD_NOTE);
			} catch (Exception e) {
			}
			try {
				mTags = json.getString(FIELD_TAGS);
			} catch (Exception e) {
			}
			try {
				// Only the value 1 counts as starred.
				mStar = 1 == json.getInt(FIELD_STAR);
			} catch (Exception e) {
			}
			try {
				mPriority = json.getInt(FIELD_PRIORITY);
			} catch (Exception e) {
			}
			try {
				mAction = json.getInt(FIELD_ACTION);
			} catch (Exception e) {
			}
			try {
				mRemind = json.getInt(FIELD_REMIND);
			} catch (Exception e) {
			}
			mCompletedDate = UtilsToodledoModel.getDate(json, FIELD_COMPLETED, 0L);
			mParentUid = UtilsToodledoModel.getUid(json, FIELD_PARENT);
			try {
				mRepeat = json.getString(FIELD_REPEAT);
			} catch (Exception e) {
			}
			mMeta = json.getString(FIELD_META);
		} catch (Exception e) {
		}
	}


	// ------------------------------------------------------------------------------------------
	// FUNCTIONALITY
	// ------------------------------------------------------------------------------------------
	void initFrom(ToodledoSyncEngine engine, ContentValues cv) {
		// The getAsLong and getAsInteger results are unboxed, so these columns must be present and
		// non-null in cv or this throws.
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		
		mTitle = cv.getAsString("title");
		
		long startDate = cv.getAsLong("startDate");
		long endDate = cv.getAsLong("endDate");
		int startDay = cv.getAsInteger("startDay");
		int endDay = cv.getAsInteger("endDay");
		boolean startDateHasTime = 1 == cv.getAsInteger("startDateWithTime");
		boolean endDateHasTime = 1 == cv.getAsInteger("endDateWithTime");
		
		// Each instant is shifted by the default zone's offset at that instant. Example: in a zone
		// at UTC+2, a start of 10:00 UTC becomes 10:00 + 7,200,000 ms, which reads as 12:00 when
		// taken as UTC.
		TimeZone tz = TimeZone.getDefault();
		
		if (0 == startDate || !startDateHasTime) {
			mStartTime = 0;
		} else {
			mStartTime = startDate + tz.getOffset(startDate);
			// When UtilsDate.computeMinutes gives 0 for the stored instant, one minute (60,000 ms)
			// is added to the time sent.
			if (0 == UtilsDate.computeMinutes(startDate)) {
				mStartTime += DateUtils.MINUTE_IN_MILLIS; 
			}
		}
		if (0 == endDate || !endDateHasTime) {
			mDueTime = 0;
		} else {
			mDueTime = endDate + tz.getOffset(endDate);
			if (0 == UtilsDate.computeMinutes(endDate)) {
				mDueTime += DateUtils.MINUTE_IN_MILLIS; 
			}
		}

		// The date part comes from the stored Julian day number through UtilsDate.julianDayToDate
		// and then gets the same zone shift; a zero instant means no date, whatever the day column
		// holds.
		if (0L != startDate) {
			mStartDate = UtilsDate.julianDayToDate(startDay);
			mStartDate = mStartDate + tz.getOffset(mStartDate);
		} else {
			mStartDate = 0;
		}
		
		if (0L != endDate) {
			mDueDate = UtilsDate.julianDayToDate(endDay);
			mDueDate = mDueDate + tz.getOffset(mDueDate);
		} else {
			mDueDate = 0;
		}
		
		long folderId = cv.getAsLong("folderId");
		long contextId = cv.getAsLong("contextId");

		mFolderUid = null;
		// Local folder and context ids are turned back into server ids by reverse lookup in the
		// engine's indexes; an id of 0 or an unknown id leaves the uid null.
		if (0 != folderId && engine.mFolderIndex.containsValue(folderId)) {
			mFolderUid = engine.mFolderIndex.getKeyByValue(folderId);
		}

		mContextUid = null;
		if (0 != contextId && engine.mContextIndex.containsValue(contextId)) {
			mContextUid = engine.mContextIndex.getKeyByValue(contextId);
		}
		
		// Tags come from the engine's per-task index as one string; a task absent from that index
		// gets an empty string, not null.
		if (engine.mTaskTagIndex.containsKey(mLocalId)) {
			mTags = engine.mTaskTagIndex.get(mLocalId);
		} else {
			mTags = "";
		}
		
		mNote = cv.getAsString("note");
		
		mStar = 1 == cv.getAsInteger("starred");
		
		mPriority = priorityDeviceToServer(cv.getAsInteger("importance"));
		
		mAction = cv.getAsInteger("action");
		
		long completedDate = cv.getAsLong("completed");
		if (0 != completedDate) {
			mCompletedDate = completedDate + tz.getOffset(completedDate);
		} else {
			mCompletedDate = 0;
		}
		
		long parentId = cv.getAsLong("parentId");
		// The parent is looked up by local id; if it has no sync id yet, the marker and the local
		// id are kept so that syncTasks can upload this task after its parent.
		if (0 != parentId) {
			mParentUid = PIContractUtils.getSyncIdById(
					engine.mCtx, PIContract.PITasks.CONTENT_URI, parentId);
			if (TextUtils.isEmpty(mParentUid)) {
				mParentUid = _INVALID_ID_;
				mLocalParentId = parentId;
			}
			
		} else {
			mParentUid = null;
		}
		
		mRemind = 0;

		// Reminder minutes are measured back from the raw endDate. Example: due at 12:00 with a
		// reminder at 11:30 gives 1,800,000 / 60,000 = 30. A reminder exactly at the due time
		// gives 0, which is raised to 1 because 0 means no reminder.
		if (engine.mTaskReminderIndex.containsKey(mLocalId)) {
			long dueTime = cv.getAsLong("endDate");
			if (0L != dueTime) {
				long remind = engine.mTaskReminderIndex.get(mLocalId);
				mRemind = (int) ((dueTime - remind) / DateUtils.MINUTE_IN_MILLIS);
				if (0 == mRemind) {
					mRemind = 1;
				}
			}
		}
		
		// The repeat rule is converted from RFC 2445 form, and recType 1 is carried as a suffix on
		// the converted rule.
		mRepeat = UtilsToodledoRecur.fromRFC2445(cv.getAsString("rrule"));
		if (1 == cv.getAsInteger("recType")) {
			mRepeat += ";FROMCOMP";
		}
		
		mMeta = encodeMeta(cv);
	}


	/**
	 * Second pass for tasks that syncTasks held back: once their parents are uploaded, the sync id
	 * is looked up again from the stored local parent id.
	 */
	private static void updateParentId(ToodledoSyncEngine engine, ArrayList<ModelToodledoTask> tasks) {
		for (ModelToodledoTask task : tasks) {
			task.mParentUid = 
				PIContractUtils.getSyncIdById(engine.mCtx, PIContract.PITasks.CONTENT_URI, task.mLocalParentId);
		}
	}



	/**
	 * Builds the server JSON. org.json drops a key whose value is put as null, so a null note,
	 * tags, repeat or meta is simply absent. Returns null and logs if any put fails.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A new task is sent without an id.
			if (!TextUtils.isEmpty(mUid)) {
				json.put(FIELD_ID, mUid);
			}

			json.put(FIELD_TITLE, mTitle);
			
			UtilsToodledoModel.setDate(json, FIELD_START_DATE, mStartDate);
			UtilsToodledoModel.setDate(json, FIELD_START_TIME, mStartTime);

			UtilsToodledoModel.setDate(json, FIELD_DUE_DATE, mDueDate);
			UtilsToodledoModel.setDate(json, FIELD_DUE_TIME, mDueTime);

			UtilsToodledoModel.setUid(json, FIELD_FOLDER, mFolderUid);
			
			UtilsToodledoModel.setUid(json, FIELD_CONTEXT, mContextUid);

			// A non-empty note is passed through UtilsText.formatCS before sending; a null or
			// empty note goes as is.
			json.put(FIELD_NOTE, TextUtils.isEmpty(mNote) ? mNote
					: UtilsText.formatCS(mNote).toString());

			json.put(FIELD_TAGS, mTags);
			
			json.put(FIELD_STAR, mStar ? 1 : 0);
			
			json.put(FIELD_PRIORITY, mPriority);
			
			json.put(FIELD_ACTION, mAction);
			
			json.put(FIELD_REMIND, mRemind);
			
			UtilsToodledoModel.setDate(json, FIELD_COMPLETED, mCompletedDate);

			UtilsToodledoModel.setUid(json, FIELD_PARENT, mParentUid);
			
			json.put(FIELD_REPEAT, mRepeat);
			
			json.put(FIELD_META, mMeta);
			
			
			return json;
			
		} catch (Exception e) {
			Log.e("PIA3", "", e);
			return null;
		}
	}

	
	/**
	 * Builds provider values from server data. origCV is the current local row when updating, or
	 * null for an insert, and taskCalendarId ties the row to the account's task calendar. The
	 * dirty flag is cleared so that the write is not treated as a local change.
	 */
	ContentValues toCV(ToodledoSyncEngine engine, ContentValues origCV, long taskCalendarId) {
		ContentValues cv = new ContentValues();
		
		if (!TextUtils.isEmpty(mUid)) {
			cv.put("_sync_id", mUid);
		}
		
		cv.put("title", mTitle);
		
		TimeZone tz  = TimeZone.getDefault();

		// Reverses initFrom's zone shift. With no date, startDate is 0 and startDateWithTime is
		// left untouched; a date without a time stores the shifted day start with flag 0;
		// otherwise the timed instant is stored with flag 1. Example at UTC+2: a server time
		// reading 12:00 as UTC becomes 10:00 UTC.
		if (0 == mStartDate) {
			cv.put("startDate", 0);
		} else if (0 == mStartTime) {
			cv.put("startDate", mStartDate - tz.getOffset(mStartDate));
			cv.put("startDateWithTime", 0);
		} else {
			cv.put("startDate", mStartTime - tz.getOffset(mStartTime));
			cv.put("startDateWithTime", 1);
		}
		
		if (0 == mDueDate) {
			cv.put("endDate", 0);
		} else if (0 == mDueTime) {
			cv.put("endDate", mDueDate - tz.getOffset(mDueDate));
			cv.put("endDateWithTime", 0);
		} else {
			cv.put("endDate", mDueTime - tz.getOffset(mDueTime));
			cv.put("endDateWithTime", 1);
		}

		// A null or unknown folder or context uid maps to 0.
		cv.put("folderId", 
				mFolderUid != null && engine.mFolderIndex.containsKey(mFolderUid) ?
						engine.mFolderIndex.get(mFolderUid).longValue() : 0L);

		cv.put("contextId", 
				mContextUid != null && engine.mContextIndex.containsKey(mContextUid) ?
						engine.mContextIndex.get(mContextUid).longValue() : 0L);
		
		cv.put("note", mNote);
		
		cv.put("starred", mStar ? 1 : 0);
		
		cv.put("importance", priorityServerToDevice(mPriority));
		
		cv.put("action", mAction);
		
		if (0 == mCompletedDate) {
			cv.put("completed", 0);
		} else {
			
			// When a local row exists, completed is written only if the merged value differs from
			// the stored one. Example: a local completion at 18:40 and a server date one day later
			// yield 18:40 on the server's day.
			if (null != origCV) {
				long origCompleted = origCV.getAsLong("completed");
				
				Time origTime = new Time();
				origTime.set(origCompleted);
				Time newTime = new Time();
				newTime.set(mCompletedDate - tz.getOffset(mCompletedDate));
				
				// keep the local time of day, take the date from the server
				origTime.monthDay = newTime.monthDay;
				origTime.month = newTime.month;
				origTime.year = newTime.year;
				
				long newMillis = origTime.toMillis(false);
				
				if (newMillis != origCompleted) {
					cv.put("completed", newMillis);
				}
			} else {
				// With no local row, the server's completion instant is shifted back to UTC.
				cv.put("completed", mCompletedDate - tz.getOffset(mCompletedDate));
			}
		}
		
		// Parent links are written only for Pro accounts; otherwise parentId is not put, so an
		// update keeps the local value.
		if (engine.mAccountInfo.isPro()) {
			if (null != mParentUid) {
				cv.put("parentId", 
						PIContractUtils.getIdBySyncId(
								engine.mCtx, PIContract.PITasks.CONTENT_URI, mParentUid));
			} else {
				cv.put("parentId", 0);
			}
		}
		
		cv.put("dirty", 0);
		
		cv.put("calendar_id", taskCalendarId);

		// Recurrence is written only for open tasks that have a repeat rule. The
		// ";FROMCOMP" suffix added in initFrom maps back to recType 1.
		if (0 == mCompletedDate && null != mRepeat) {
			cv.put("rrule", UtilsToodledoRecur.toRFC2445(mRepeat));

			if (mRepeat.contains(";FROMCOMP")) {
				cv.put("recType", 1);
			} else {
				cv.put("recType", 0);
			}
		}

		// Meta is decoded last; if mMeta is not valid JSON, none of the four meta columns are
		// written.
		decodeMeta(mMeta, cv);
		
		return cv;
	}


	/**
	 * Makes the task's local tag links match a comma-separated tag list. Each trimmed title is
	 * looked up in the engine's tag index. An unknown title is inserted as a new tag for the
	 * account and added to the index, so later tasks reuse it. An empty or null list removes every
	 * non-template link of the task.
	 */
	private static void saveTagsToDevice(
			ToodledoSyncEngine engine, long taskId, String tags) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		
		ArrayList<Long> tagIds = new ArrayList<Long>();
		if (!TextUtils.isEmpty(tags)) {
			String[] parts = tags.split(",");
			for (int i = 0; i < parts.length; i++) {
				String title = parts[i].trim();
				
				if (engine.mTagIndex.containsKey(title)) {
					tagIds.add(engine.mTagIndex.get(title));
				} else {
					ContentValues cv = new ContentValues();
					cv.put("tag_title", title);
					cv.put("tag_color", Utils.getNewColor(engine.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
					cv.put("dirty", 0);

					Uri ret = cr.insert(
							PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter(
									ContactsContract.CALLER_IS_SYNCADAPTER,"true")
									.appendQueryParameter("account_id",
											"" + engine.mAccount.mId).build(), cv);
					// The new tag id is the last path segment of the returned uri.
					long tagId = Long.parseLong(ret.getLastPathSegment());

					engine.mTagIndex.put(title, tagId);
					tagIds.add(tagId);
				}
				
			}
		}
		
		// The task's current non-template links are read so that only the difference is written.
		ArrayList<Long> existingIds = new ArrayList<Long>(); 

		Cursor cursor = cr.query(PIContract.PITasksTags.CONTENT_URI, new String[] {
			"tag_id" }, 
			"task_id=" + taskId + 
			" AND is_template=0", null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				do {
					existingIds.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
		
			cursor.close();
		}
		
		// Links that are in the list but not stored are inserted, and stored links that are not in
		// the list are deleted, all in one batch whose failure is only logged.
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		for (Long id : tagIds) {
			if (!existingIds.contains(id)) {
				ContentValues cv = new ContentValues();
				cv.put("tag_id", id);
				cv.put("task_id", taskId);
				cv.put("is_template", 0);
				
				batch.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI)
						.withValues(cv).build());
			}
		}
		for (Long id : existingIds) {
			if (!tagIds.contains(id)) {
				batch.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI)
						.withSelection("tag_id=" + id
								+ " AND task_id=" +
								taskId + " AND is_template=0",
										null).build());
			}
		}

		try {
			cr.applyBatch("net.ixsaza.informant.data", batch);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}


	/**
	 * Sets the task's reminder mRemind minutes before dueDate, the stored endDate in millis.
	 * Example: due at 12:00 with mRemind 30 gives 12:00 minus 1,800,000 ms, which is 11:30. With
	 * no reminder or no due date, every reminder with parent_type 1 for the task is deleted.
	 */
	private void saveAlarmsToDevice(
			ToodledoSyncEngine engine, long taskId, long dueDate) {
		long remind = 0;
		
		if (0 != mRemind && 0 != dueDate) {
			remind = dueDate - (mRemind * DateUtils.MINUTE_IN_MILLIS);
		}

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		ContentResolver cr = engine.mCtx.getContentResolver();
		if (0 != remind) {

			boolean needInsertRemind = true;

			// an existing reminder of the task is left as it is
			if (engine.mTaskReminderIndex.containsKey(taskId)) {
				needInsertRemind = false;
			}

			if (needInsertRemind) {
				ContentValues cv2 = new ContentValues();

				cv2.put("parent_id", taskId);
				cv2.put("parent_type", 1);
				cv2.put("date", remind);

				batch.add(ContentProviderOperation
						.newInsert(PIContract.PIReminders.CONTENT_URI)
						.withValues(cv2).build());

			}

		} else {
			batch.add(ContentProviderOperation
					.newDelete(PIContract.PIReminders.CONTENT_URI)
					.withSelection(
							"parent_type=1 AND parent_id=" + taskId,
							null).build());

		}

		try {
			cr.applyBatch("net.ixsaza.informant.data", batch);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}


	/**
	 * Runs one task sync for the engine's account. The order matters: server changes are fetched
	 * before anything is uploaded, new local tasks go up before local edits so that they get sync
	 * ids, and the last step picks up rows that are still dirty after the merge. Each network call
	 * reports through engine.mErrorContext.
	 */
	public static void syncTasks(final ToodledoSyncEngine engine) {

		ContentResolver cr = engine.mCtx.getContentResolver();

		// nothing has been received from the server yet
		boolean firstSynchronization = 0L == engine.mAccount.mLastServerChange;

		ArrayList<ModelToodledoTask> serverTasks = null;
		ArrayList<String> serverDeleted = null;

		// Server edits are fetched only when the account's last task edit is newer than the stored
		// change mark; the same test guards the merge step below, so serverTasks has been assigned
		// whenever that step runs.
		if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskEdit) {
			boolean getAll = true;
			try {
				// On the first sync, the account's "completed" extra decides whether all tasks are
				// fetched; a missing or unreadable value keeps getAll true.
				if (firstSynchronization) {
					getAll = engine.mAccount.mExtraParams.getBoolean("completed"); 
				}
			} catch (Exception e) {
			}
			
			serverTasks = ToodledoNetUtils.getModifiedTasks(
					engine.mAccountInfo, engine.mAccount.mLastServerChange, 
					getAll, engine.mAccessToken, engine.mErrorContext);
		}
		
		// Deletions are fetched only after the first sync and only when a newer deletion is
		// recorded; step 4 uses the same test, so serverDeleted has been assigned there.
		if (!firstSynchronization && 
				engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskDelete) {
			serverDeleted = ToodledoNetUtils.getDeletedTasks(
					engine.mAccountInfo, engine.mAccount.mLastServerChange, 
					engine.mAccessToken, engine.mErrorContext);
		}

		// create all new tasks on server (dirty marked tasks without a sync id that we can send)
		ArrayList<ModelToodledoTask> createOnServerTasks = new ArrayList<ModelToodledoTask>();
		// Tasks whose parent has no sync id yet; they are uploaded in a second pass once their
		// parents have one.
		ArrayList<ModelToodledoTask> parentOrphans = new ArrayList<ModelToodledoTask>();

		// create model from database dirty marked tasks
		for (ParcelableEntity e : SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, engine.mAccount.mTaskCalendarId)) {
			ContentValues cv = e.getEntityValues();
			// Only rows without a sync id are new here; dirty rows that already have one are
			// handled in step 5.
			if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
				ModelToodledoTask task = new ModelToodledoTask(engine, cv);

				if (_INVALID_ID_.equals(task.mParentUid)) {
					parentOrphans.add(task);
				} else {
					createOnServerTasks.add(task);
				}
			}
		}
		
		// For each created task, the returned operation stores the server id and clears dirty on
		// the local row given by id.
		ToodledoNetUtils.ItemAddedHandler ada = new ToodledoNetUtils.ItemAddedHandler() {
			
			@Override
			public ContentProviderOperation itemAdded(long id, String syncId) {
				return ContentProviderOperation.newUpdate(
						PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER,"true")
								.appendPath(Long.toString(id)).build())
								.withValue("dirty", 0)
								.withValue("_sync_id", syncId)
								.build();
			}
		};

		ToodledoNetUtils.addTasks(
				cr, engine.mAccountInfo, createOnServerTasks, engine.mAccessToken, 
				engine.mErrorContext, ada);
		
		// Orphans go after the first batch, so that parents created there already have sync ids
		// when updateParentId looks them up.
		if (0 != parentOrphans.size()) {
			updateParentId(engine, parentOrphans);
			
			ToodledoNetUtils.addTasks(
					cr, engine.mAccountInfo, parentOrphans, engine.mAccessToken,
					engine.mErrorContext, ada);
		}


		// delete locally deleted tasks on the server
		if (!firstSynchronization) {
			// Locally deleted rows are sent as server ids; each confirmed deletion removes the row
			// of this task calendar with that sync id.
			ArrayList<String> deleteOnServerTaskServerIds = 
				SyncUtils.getDeletedTasks(cr, engine.mAccount.mTaskCalendarId);
			ToodledoNetUtils.deleteTasks(
					cr, engine.mAccountInfo, deleteOnServerTaskServerIds, 
					engine.mAccessToken, engine.mErrorContext, new ToodledoNetUtils.ItemDeletedHandler() {
						@Override
						public ContentProviderOperation itemDeleted(String id) {
							return ContentProviderOperation.newDelete(
									PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,"true")
											.build()).withSelection(
													"_sync_id=? AND " + 
													"calendar_id=" + engine.mAccount.mTaskCalendarId, 
													new String[] { id }).build();
						}
					});
		}
		
		

		
		//////////////////////////////////////
		// 3. add or modify changes from server
		//

		if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskEdit) {
			ArrayList<ModelToodledoTask> conflicts = new ArrayList<ModelToodledoTask>();
			
			Cursor c;
			// Each server task is matched to a local row by sync id within the account's task
			// calendar.
			for (ModelToodledoTask serverTask : serverTasks) {
				c = cr.query(PIContract.PITasks.CONTENT_URI, PROJECTION_TASK, 
						"_sync_id=? AND " + 
								"calendar_id=" + engine.mAccount.mTaskCalendarId, 
								new String[] { serverTask.mUid }, null);
				if (null != c) {
					ContentValues cv = null;
					long localId = 0;
					
					ParcelableEntityIterator ed = PIContract.PITaskEntity.newEntityIterator(c, null);
					if (ed.hasNext()) {
						cv = ed.next().getEntityValues();
						localId = cv.getAsLong("_id");

						if (0 != cv.getAsInteger("dirty")) {
							// local changes win and are sent back to the server
							serverTask.initFrom(engine, cv);
							conflicts.add(serverTask);
							
						} else  {
							// A clean row is overwritten with server values; passing the current
							// row lets toCV keep its completion time of day.
							cv = serverTask.toCV(engine, cv, engine.mAccount.mTaskCalendarId);
							
							cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
									ContactsContract.CALLER_IS_SYNCADAPTER,"true")
									.appendPath(localId + "") .build(), cv, null, null);
						}
						
					}
					
					ed.close();
					
					// With no matching row, the task is inserted and its new local id is taken
					// from the returned uri.
					if (0 == localId) {
						cv = serverTask.toCV(engine, null, engine.mAccount.mTaskCalendarId);
						
						Uri ret = cr.insert(PIContract.PITasks.CONTENT_URI, cv);
						localId = Long.parseLong(ret.getLastPathSegment());
					}
					
					// Tags and reminders are written for every matched or inserted task; for a
					// conflict, cv is the local row, so the reminder uses the local endDate.
					saveTagsToDevice(engine, localId, serverTask.mTags);
					if (null != cv) {
						serverTask.saveAlarmsToDevice(engine, localId, cv.getAsLong("endDate"));
					}
				}
			}
			
			// Conflicting tasks now hold local values and are sent as edits; each confirmed edit
			// clears dirty on the row.
			ToodledoNetUtils.editTasks(
					cr, engine.mAccountInfo, conflicts, engine.mAccessToken, engine.mErrorContext, 
					new ToodledoNetUtils.ItemEditedHandler() {
						@Override
						public ContentProviderOperation itemEdited(long id) {
							return ContentProviderOperation.newUpdate(
									PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,"true")
											.appendPath(id + "") .build()).withValue("dirty", 0).build();			
						}
					});
		}

		/////////////////////////////////////
		// 4. delete server deleted locally
		//
		
		if (!firstSynchronization && engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastTaskDelete) {
			
			// Server deletions are applied in one batch, matched by sync id within the task
			// calendar; a failure is logged and the sync goes on.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
			
			for (String serverId : serverDeleted) {
				ops.add(ContentProviderOperation.newDelete(
						PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
						ContactsContract.CALLER_IS_SYNCADAPTER,"true")
						.build()).withSelection(
								"_sync_id=? AND " + 
								"calendar_id=" + engine.mAccount.mTaskCalendarId,
								new String[] {
									serverId
								}).build());
			}
			if (0 != ops.size()) {
				try {
					cr.applyBatch("net.ixsaza.informant.data", ops);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}
	
	
		/////////////////////////////////////////////////
		// 5. update locally modified data on the server 
		//
		
		ArrayList<ParcelableEntity> local = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, engine.mAccount.mTaskCalendarId);
		
		// Dirty rows are read again after the earlier steps, and rows still without a sync id are
		// skipped.
		if (0 != local.size()) {
			ArrayList<ModelToodledoTask> toodledoTasks = new ArrayList<ModelToodledoTask>();

			for (ParcelableEntity e : local) {
				// A row that fails to convert, for example because of a null column, is logged and
				// skipped without stopping the rest.
				try {
					ModelToodledoTask t = new ModelToodledoTask(engine, e.getEntityValues());
					if (!TextUtils.isEmpty(t.mUid)) {
						toodledoTasks.add(t);
					}
				} catch (Exception ex) {
					Log.e("PIA3", "", ex);
				}
			}
			
			ToodledoNetUtils.editTasks(cr, engine.mAccountInfo, toodledoTasks, engine.mAccessToken, 
					engine.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
				@Override
				public ContentProviderOperation itemEdited(long id) {
					return ContentProviderOperation.newUpdate(
							PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter(
									ContactsContract.CALLER_IS_SYNCADAPTER,"true")
							.appendPath(id + "") .build()).withValue("dirty", 0).build();			
				}

			});
		}
	}
	
	// ------------------------------------------------------------------------------------------        
	// META DATA CODE
	// ------------------------------------------------------------------------------------------

	public static String encodeMeta(ContentValues cv) {
		// Packs the four extra columns into a small JSON object under one-letter keys; a null
		// column is left out because org.json removes a key put with null. Returns null if
		// building fails.
		String ret = null;
		
		try {
			JSONObject o = new JSONObject();
			
			o.put(SYNC_META_KEY_FRANKLINCOVEY, cv.getAsString("fc_priority"));
			
			o.put(SYNC_META_KEY_PERCENTCOMPLETE, cv.getAsInteger("progress"));
			
			o.put(SYNC_META_KEY_ICON, cv.getAsString("task_icon"));
			
			o.put(SYNC_META_KEY_SORTORDER, cv.getAsInteger("task_seq"));
			
			ret = o.toString();
		} catch (Exception e) {
		}

		return ret;
	}
	

	/**
	 * Writes the four extra columns from meta, using null or 0 for missing keys; if meta cannot be
	 * parsed, the exception is swallowed and cv gets none of them.
	 */
	public static void decodeMeta(String meta, ContentValues cv) {
		try {
			JSONObject o = new JSONObject(meta);

			cv.put("fc_priority", o.optString(SYNC_META_KEY_FRANKLINCOVEY, null));
		
			cv.put("progress", o.optInt(SYNC_META_KEY_PERCENTCOMPLETE, 0));
			
			cv.put("task_icon", o.optString(SYNC_META_KEY_ICON, null));

			cv.put("task_seq", o.optInt(SYNC_META_KEY_SORTORDER, 0));
		} catch (Exception e) {
		}
	}

	
	/**
	 * Maps server priority to the device scale by adding one: -1 to 0, 0 to 1, 1 to 2, 2 to 3 and
	 * 3 to 4. Any other value falls to the default, 2. Example: server high (2) becomes device 3.
	 */
	public static int priorityServerToDevice(int priority) {

		int res;
		
		switch (priority) {
		
		case ModelToodledoTask.PRIORITY_NONE:
			res = 0;
			break;

		case ModelToodledoTask.PRIORITY_LOW:
			res = 1;
			break;

		case ModelToodledoTask.PRIORITY_MEDIUM:
		default:
			res = 2;
			break;

		case ModelToodledoTask.PRIORITY_HIGH:
			res = 3;
			break;

		case ModelToodledoTask.PRIORITY_TOP:
			res = 4;
			break;
		}
		
		return res;
	}

	
	/**
	 * Inverse of priorityServerToDevice: device 0 to 4 become -1 to 3, and any other value becomes
	 * medium (1). Example: device 4 becomes PRIORITY_TOP, which is 3.
	 */
	public static int priorityDeviceToServer(int priority) {
		
		int res;

		switch (priority) {
		
		case 0:
			res = ModelToodledoTask.PRIORITY_NONE;
			break;
		
		case 1:
			res = ModelToodledoTask.PRIORITY_LOW;
			break;
		
		case 2:
		default:
			res = ModelToodledoTask.PRIORITY_MEDIUM;
			break;
		
		case 3:
			res = ModelToodledoTask.PRIORITY_HIGH;
			break;
			
		case 4:
			res = ModelToodledoTask.PRIORITY_TOP;
			break;
		}
		
		return res;
	}	
}

/*
 * Converts tasks between the server's JSON form and rows of the device task provider, and runs the
 * two-way task sync. syncTasks fetches changed server tasks, applies server deletions, and writes
 * server tasks to the device in two passes: root tasks first, then child tasks. Between passes it
 * rebuilds the engine's task index so parent uids resolve to rows inserted in the first pass. It
 * then collects modified local tasks, sends local deletions, and pushes adds and updates in the
 * same root-then-child order. The engine's BiMaps, which map server uids to local row ids for
 * folders, contexts, tasks and tags, are the shared state that links the two sides.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOTask extends BasePIOModel
{
	// task action
	public static final int ACTION_PIO_NONE = 0;
	/**
	 * Action codes as sent to the server; actionDeviceToServer and actionServerToDevice map them
	 * one-to-one onto device values 1 to 10.
	 */
	public static final int ACTION_PIO_NEXT_ACTION = 1;
	public static final int ACTION_PIO_ACTIVE = 2;
	public static final int ACTION_PIO_PLANNING = 3;
	public static final int ACTION_PIO_DELEGATED = 4;
	public static final int ACTION_PIO_WAITING = 5;
	public static final int ACTION_PIO_HOLD = 6;
	public static final int ACTION_PIO_POSTPONED = 7;
	public static final int ACTION_PIO_SOMEDAY = 8;
	public static final int ACTION_PIO_CANCELED = 9;
	public static final int ACTION_PIO_REFERENCE = 10;

	// task priority
	public static final int PRIORITY_PIO_NONE = 0;
	/**
	 * Priority codes are not in declaration order, so never compare them numerically; go through
	 * priorityDeviceToServer and priorityServerToDevice instead.
	 */
	public static final int PRIORITY_PIO_TOP = 1;
	public static final int PRIORITY_PIO_LOW = 15;
	public static final int PRIORITY_PIO_MEDIUM = 10;
	public static final int PRIORITY_PIO_HIGH = 5;
	
	// recurrence type
	public static final int RECUR_PIO_REPEATING = 0;
	/**
	 * Recurrence kinds sent alongside a recurrence rule; the device uses the same numbers 0 to 2.
	 */
	public static final int RECUR_PIO_REGENERATING = 1;
	public static final int RECUR_PIO_RESTARTING = 2;

	// json keys
	public static final String JSON_CALENDAR = "cal";
	/**
	 * Wire key names differ from field names in places: the folder uid travels under "project" and
	 * starred under "flagged". These strings must match the keys the server sends and reads.
	 */
	public static final String JSON_TITLE = "title";
	public static final String JSON_START_DATE_TIME = "startDateHasTime";
	public static final String JSON_START_DATE = "startDate";
	public static final String JSON_DUE_DATE_TIME = "dueDateHasTime";
	public static final String JSON_DUE_DATE = "dueDate";
	public static final String JSON_CONTEXT = "context";
	public static final String JSON_PARENT = "parent";
	public static final String JSON_FOLDER = "project";
	public static final String JSON_TYPE = "type";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_ACTION = "action";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_PRIORITY = "priority";
	public static final String JSON_PERCENT_COMPLETE = "complete";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_DATE_COMPLETED = "compDate";
	public static final String JSON_NOTE = "note";
	public static final String JSON_ICON = "icon";
	public static final String JSON_COLOR = "color";
	public static final String JSON_RECUR = "recurrence";
	public static final String JSON_CREATED_DATE = "createdDate";
	public static final String JSON_FC_PRIORITY = "fcPriority";
	public static final String JSON_RECUR_TYPE = "recurrenceType";
	public static final String JSON_SEQ = "seq";
	
	// model
	String mCalendarUid;
	/**
	 * Date fields hold the longs produced by PIOUtils.stringToDate, and saveToDevice treats 0 as
	 * no date. Each *DateTime flag says whether its date carries a time and is passed to the date
	 * conversion in both directions.
	 */
	String mTitle;
	boolean mStartDateTime;
	long mStartDate;
	boolean mDueDateTime;
	long mDueDate;
	String mContextUid;
	String mParentUid;
	String mFolderUid;
	int mType;
	PIJSONArray mTags;
	int mAction;
	boolean mStarred;
	int mPriority;
	int mPercentComplete;
	int mSensitivity;
	long mDateCompleted;
	String mNote;
	String mIcon;
	String mColor;
	ModelPIORecur mRecur;
	long mCreatedDate;
	int mRecurType;
	String mFCPriority;
	int mSeq;
	
	/**
	 * Used by syncServerToDevice, where an empty parent uid marks a task as root.
	 */
	public String getParentUid() { return mParentUid; }
	
	@Override
	public String getLogName() { return mTitle; }
	
	/**
	 * Filled by loadFromDevice when syncDeviceToServer builds a model from a local row.
	 */
	public ModelPIOTask()
	{
	}

	/**
	 * Every key is optional, and an absent key leaves the field at its Java default (null, 0 or
	 * false).
	 */
	public ModelPIOTask(PIJSONObject iJSON)
	{
		super(iJSON);
		try
		{
			if(iJSON.has(JSON_CALENDAR))
				mCalendarUid = iJSON.getString(JSON_CALENDAR);
			if(iJSON.has(JSON_TITLE))
				mTitle = iJSON.getString(JSON_TITLE);
			// Read before the start date because stringToDate needs to know whether the string
			// includes a time; the same holds for the due flag below.
			if(iJSON.has(JSON_START_DATE_TIME))
				mStartDateTime = iJSON.getInt(JSON_START_DATE_TIME) == 1;
			if(iJSON.has(JSON_START_DATE))
				mStartDate = PIOUtils.stringToDate(iJSON.getString(JSON_START_DATE), mStartDateTime);
			if(iJSON.has(JSON_DUE_DATE_TIME))
				mDueDateTime = iJSON.getInt(JSON_DUE_DATE_TIME) == 1;
			if(iJSON.has(JSON_DUE_DATE))
				mDueDate = PIOUtils.stringToDate(iJSON.getString(JSON_DUE_DATE), mDueDateTime);
			if(iJSON.has(JSON_RECUR_TYPE))
				mRecurType = iJSON.getInt(JSON_RECUR_TYPE);
			if(iJSON.has(JSON_CONTEXT))
				mContextUid = iJSON.getString(JSON_CONTEXT);
			if(iJSON.has(JSON_PARENT))
				mParentUid = iJSON.getString(JSON_PARENT);
			if(iJSON.has(JSON_FOLDER))
				mFolderUid = iJSON.getString(JSON_FOLDER);
			if(iJSON.has(JSON_TYPE))
				mType = iJSON.getInt(JSON_TYPE);
			if(iJSON.has(JSON_TAGS))
				mTags = iJSON.getJSONArray(JSON_TAGS);
			if(iJSON.has(JSON_ACTION))
				mAction = iJSON.getInt(JSON_ACTION);
			if(iJSON.has(JSON_STARRED))
				mStarred = iJSON.getInt(JSON_STARRED) == 1;
			if(iJSON.has(JSON_PRIORITY))
				mPriority = iJSON.getInt(JSON_PRIORITY);
			if(iJSON.has(JSON_PERCENT_COMPLETE))
				mPercentComplete = iJSON.getInt(JSON_PERCENT_COMPLETE);
			if(iJSON.has(JSON_SENSITIVITY))
				mSensitivity = iJSON.getInt(JSON_SENSITIVITY);
			if(iJSON.has(JSON_DATE_COMPLETED))
				mDateCompleted = PIOUtils.stringToDate(iJSON.getString(JSON_DATE_COMPLETED));
			if(iJSON.has(JSON_NOTE))
				mNote = iJSON.getString(JSON_NOTE);
			if(iJSON.has(JSON_ICON))
				mIcon = PIOUtils.iconServerToDevice(iJSON.getString(JSON_ICON));
			if(iJSON.has(JSON_COLOR))
				mColor = iJSON.getString(JSON_COLOR);
			if(iJSON.has(JSON_CREATED_DATE))
				mCreatedDate = PIOUtils.stringToDate(iJSON.getString(JSON_CREATED_DATE), true);
			if(iJSON.has(JSON_FC_PRIORITY))
				mFCPriority = iJSON.getString(JSON_FC_PRIORITY);
			if(iJSON.has(JSON_SEQ))
				mSeq = iJSON.getInt(JSON_SEQ);
			// Parsed last so that mDueDate is already set. The due date, or 0 when the JSON has
			// none, seeds the Time passed to ModelPIORecur.
			if(iJSON.has(JSON_RECUR))
			{
				Time tm = new Time();
				tm.set(mDueDate);
				mRecur = new ModelPIORecur(iJSON.getJSONObject(JSON_RECUR), tm);
			}
		}
		catch (Exception e)
		{
			// A failure stops parsing at the failing key; later fields keep their defaults and the
			// partly filled model is still returned to the caller.
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson()
	{
		PIJSONObject result = super.toJson();
		try
		{
			result.put(JSON_CALENDAR, mCalendarUid);
			// A null or empty title is sent as "..." so the server never receives a blank title
			// from here.
			result.put(JSON_TITLE, !TextUtils.isEmpty(mTitle) ? mTitle : "...");
			result.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, mStartDateTime));
			result.put(JSON_START_DATE_TIME, mStartDateTime ? 1 : 0);
			result.put(JSON_DUE_DATE, PIOUtils.dateToString(mDueDate, mDueDateTime));
			result.put(JSON_DUE_DATE_TIME, mDueDateTime ? 1 : 0);
			result.put(JSON_CONTEXT, mContextUid);
			result.put(JSON_PARENT, mParentUid);
			result.put(JSON_FOLDER, mFolderUid);
			result.put(JSON_TYPE, mType);
			result.put(JSON_TAGS, mTags);
			result.put(JSON_ACTION, mAction);
			result.put(JSON_STARRED, mStarred ? 1 : 0);
			result.put(JSON_PRIORITY, mPriority);
			result.put(JSON_PERCENT_COMPLETE, mPercentComplete);
			result.put(JSON_SENSITIVITY, mSensitivity);
			result.put(JSON_DATE_COMPLETED, PIOUtils.dateToString(mDateCompleted));
			result.put(JSON_NOTE, mNote);
			result.put(JSON_ICON, mIcon);
			result.put(JSON_COLOR, mColor);
			result.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
			result.put(JSON_FC_PRIORITY, mFCPriority);
			result.put(JSON_SEQ, mSeq);
			// The recurrence type is only sent together with a recurrence, so a task without a
			// rule carries neither key.
			if(mRecur != null)
			{
				result.put(JSON_RECUR, mRecur.toJson());
				result.put(JSON_RECUR_TYPE, mRecurType);
			}
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		return result;
	}

	/**
	 * Maps each task's _sync_id to its _id, limited to the internal task calendar. syncTasks
	 * rebuilds it between root and child passes so newly inserted parents can be found.
	 */
	public static BiMap<String, Long> buildTaskIndex(ContentResolver iCr)
	{
		long cal = PIContract.PICalendars.getCalendarIdBySyncId(iCr, "InternalTaskCalendarUID");
		return SyncUtils.buildIndexAndCloseCursor(iCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_sync_id", "_id" }, "calendar_id=" + cal, null, null));
	}
	
	/**
	 * Builds the provider operations that mark local task rows as synced and removes deleted ones;
	 * getUpdater hands it out. The create and update operations address the row through the
	 * model's mLocalId.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
	{
		@Override
		public String getAuthority()
		{
			return "net.ixsaza.informant.data";
		}

		@Override
		public ContentProviderOperation getCreatedOperation(long iLocalId, BasePIOModel iModel)
		{
			// Stores the server uid on the row and clears its dirty flag; the sync-adapter query
			// parameter marks the write as coming from the sync side.
			return ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(iModel.mLocalId + "").build()).withValue("_sync_id", iModel.mUid).withValue("dirty", 0).build();
		}
		@Override
		public ContentProviderOperation getUpdatedOperation(long iLocalId, BasePIOModel iModel)
		{
			// Only clears the dirty flag, because the row already has its uid.
			return ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(iModel.mLocalId + "").build()).withValue("dirty", 0).build();
		}
		@Override
		public ContentProviderOperation getDeletedOperation(long iLocalId, String iUid)
		{
			// Matches only rows already flagged deleted=1 with this uid, so a row that was not
			// marked deleted stays in place.
			return ContentProviderOperation.newDelete(PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()).withSelection("deleted=1 AND _sync_id=?", new String[] { iUid }).build();
		}
	};
	public static PIONetUtils.ContentProviderOperationCreator getUpdater()
	{
		return msUpdater;
	}
	
	/**
	 * loadFromDevice reads these columns by name from the ContentValues, so any column it reads
	 * must appear here.
	 */
	public final static String[] PROJECTION_TASK = { "_id", "_sync_id", "calendar_id", "title", "startDate", "endDate", "startDateWithTime", "endDateWithTime", "contextId", "folderId", "parentId", "task_type", "action", "starred", "importance", "progress", "completed", "createdDate", "task_icon", "task_color", "note", "rrule", "recType", "sensitivity", "task_seq", "fc_priority" };
	
	/**
	 * Returns true when the row had no sync id and a new "PIA_"-prefixed random UUID was made.
	 * syncDeviceToServer uses that result to send the task as an add rather than an update. The
	 * numeric columns are unboxed into primitives, so they must be non-null in the values.
	 */
	public boolean loadFromDevice(PIOSyncEngine iEngine, ContentValues iCv, boolean iTemplate)
	{
		mLocalId = iCv.getAsLong("_id");
		mUid = iCv.getAsString("_sync_id");
		boolean newGuid = TextUtils.isEmpty(mUid);
		// create guid if we do not have one
		if(newGuid)
		{
			mUid = "PIA_" + UUID.randomUUID().toString();
		}
		
		mTitle = iCv.getAsString("title");
		mStarred = iCv.getAsInteger("starred") == 1;
		
		mType = iCv.getAsInteger("task_type");
		
		mAction = actionDeviceToServer(iCv.getAsInteger("action"));
		mDateCompleted = iCv.getAsLong("completed");
		
		mPriority = priorityDeviceToServer(iCv.getAsInteger("importance"));
		mPercentComplete = iCv.getAsInteger("progress");
		// A nonzero completion date forces 100 percent. For example, progress 40 with completed
		// set is sent as 100.
		if(mDateCompleted != 0)
		{
			mPercentComplete = 100;
		}
		
		mStartDate = iCv.getAsLong("startDate");
		mDueDate = iCv.getAsLong("endDate");
		mStartDateTime = iCv.getAsInteger("startDateWithTime") == 1;
		mDueDateTime = iCv.getAsInteger("endDateWithTime") == 1;
		
		mCreatedDate = iCv.getAsLong("createdDate");
		
		long id;
		// folder
		id = iCv.getAsLong("folderId");
		// A local id of 0, or one the index does not hold, becomes a null uid. The context and
		// parent links below follow the same rule.
		if(id == 0 || !iEngine.mFolderIndex.containsValue(id))
			mFolderUid = null;
		else
			mFolderUid = iEngine.mFolderIndex.getKeyByValue(id);
			
		// context
		id = iCv.getAsLong("contextId");
		if(id == 0 || !iEngine.mContextIndex.containsValue(id))
			mContextUid = null;
		else
			mContextUid = iEngine.mContextIndex.getKeyByValue(id);
			
		// parent
		id = iCv.getAsLong("parentId");
		// Depends on mTaskIndex, which syncTasks rebuilds before the child pass.
		if(id == 0 || !iEngine.mTaskIndex.containsValue(id))
			mParentUid = null;
		else
			mParentUid = iEngine.mTaskIndex.getKeyByValue(id);
			
		// The rule is parsed relative to the start date. The recurrence type is only read when a
		// rule exists; otherwise it keeps its previous value.
		if(iCv.get("rrule") != null)
		{
			mRecur = ModelPIORecur.fromRfc2445(iEngine.mCtx, mStartDate, iCv.getAsString("rrule"));
			mRecurType = recurDeviceToServer(iCv.getAsInteger("recType"));
		}
		else
			mRecur = null;
			
		mIcon = iCv.getAsString("task_icon");
		mColor = getServerColor(iCv.getAsInteger("task_color"));
			
		mNote = iCv.getAsString("note");
		
		mSensitivity = sensitivityDeviceToServer(iCv.getAsInteger("sensitivity"));
		
		mSeq = iCv.getAsInteger("task_seq");
		
		mFCPriority = iCv.getAsString("fc_priority");
		
		// tags
		mTags = loadTagsFromDevice(iEngine, mLocalId, iTemplate);
		
		return newGuid;
	}
	/**
	 * Fills values for an insert or update of a task row. calendar_id is not written here; the
	 * caller adds it.
	 */
	public void saveToDevice(PIOSyncEngine iEngine, ContentValues iCv)
	{
		iCv.put("_sync_id", mUid);
		// Server data is written as already synced, so the row is stored with its dirty flag
		// cleared.
		iCv.put("dirty", 0);

		iCv.put("title", mTitle);
		iCv.put("starred", mStarred ? 1 : 0);
		iCv.put("task_type", mType);
		iCv.put("action", actionServerToDevice(mAction));
		iCv.put("completed", mDateCompleted);
		iCv.put("importance", priorityServerToDevice(mPriority));
		iCv.put("progress", mPercentComplete);
		// A zero date is stored as 0, and its with-time flag is left unwritten, so an update keeps
		// the old flag.
		if(mStartDate != 0)
		{
			iCv.put("startDate", mStartDate);
			iCv.put("startDateWithTime", mStartDateTime ? 1 : 0);
		}
		else
		{
			iCv.put("startDate", 0);
		}
		if(mDueDate != 0)
		{
			iCv.put("endDate", mDueDate);
			iCv.put("endDateWithTime", mDueDateTime ? 1 : 0);
		}
		else
		{
			iCv.put("endDate", 0);
		}
		// Only written when known, so updating with a zero created date keeps the row's existing
		// value.
		if(mCreatedDate != 0)
		{
			iCv.put("createdDate", mCreatedDate);
		}
		// An empty or unresolvable uid stores 0, which is the value loadFromDevice reads back as
		// "no link".
		if(!TextUtils.isEmpty(mFolderUid) && iEngine.mFolderIndex.containsKey(mFolderUid))
			iCv.put("folderId", iEngine.mFolderIndex.get(mFolderUid));
		else
			iCv.put("folderId", 0);
		if(!TextUtils.isEmpty(mContextUid) && iEngine.mContextIndex.containsKey(mContextUid))
			iCv.put("contextId", iEngine.mContextIndex.get(mContextUid));
		else
			iCv.put("contextId", 0);
		if(!TextUtils.isEmpty(mParentUid) && iEngine.mTaskIndex.containsKey(mParentUid))
			iCv.put("parentId", iEngine.mTaskIndex.get(mParentUid));
		else
			iCv.put("parentId", 0);
		if(mRecur != null)
		{
			iCv.put("rrule", mRecur.toRfc2445(iEngine.mCtx));
			iCv.put("recType", recurServerToDevice(mRecurType));
		}
		else
			iCv.putNull("rrule");
		iCv.put("task_icon", mIcon);
		iCv.put("task_color", getDeviceColor(mColor));
		iCv.put("note", mNote);
		iCv.put("sensitivity", sensitivityServerToDevice(mSensitivity));
		iCv.put("task_seq", mSeq);
		iCv.put("fc_priority", mFCPriority);
	}
	
	/**
	 * Makes the task's tag links match the server list. Server uids are resolved through
	 * mTagIndex, and uids it does not know are skipped. Links that are missing are inserted, and
	 * links that are no longer listed are deleted, all in one batch. For example, old ids [3, 5]
	 * and new ids [5, 7] insert 7 and delete 3. iIndex itself is not changed here.
	 */
	protected static void saveTagsToDevice(PIOSyncEngine iEngine, long iLocalId, PIJSONArray iServerTags, HashMap<Long, ArrayList<Long>> iIndex, boolean iTemplate)
	{
		// get list of remote tags as ids of local tags
		ArrayList<Long> newTagIds = new ArrayList<Long>();
		if (iServerTags != null)
			for(int i = 0; i < iServerTags.length(); i++)
			{
				try
				{
					String uid = iServerTags.getString(i);
					if (iEngine.mTagIndex.containsKey(uid))
						newTagIds.add(iEngine.mTagIndex.get(uid));
				}
				catch (PIJSONException e)
				{
					Log.e("PIA3", "", e);
				}
			}

		// get old tags list
		ArrayList<Long> oldTagIds;
		// A task with no existing links gets an empty old list, so every resolved tag is inserted.
		if (iIndex.containsKey(iLocalId))
			oldTagIds = iIndex.get(iLocalId);
		else
			oldTagIds = new ArrayList<Long>();

		ContentResolver cr = iEngine.mCtx.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// add new
		for (long tagId : newTagIds)
		{
			if (!oldTagIds.contains(tagId))
			{
				ContentValues cv = new ContentValues();
				cv.put("tag_id", tagId);
				cv.put("task_id", iLocalId);
				cv.put("is_template", iTemplate ? 1 : 0);
				operations.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(cv).build());
			}
		}
		// remove non-existent
		for (long tagId : oldTagIds)
		{
			if (!newTagIds.contains(tagId))
			{
				// The template flag is part of the selection, so template and non-template links
				// for the same task are kept apart.
				operations.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI).withSelection("tag_id=" + tagId + " AND task_id=" + iLocalId + " AND is_template=" + (iTemplate ? 1 : 0), null).build());
			}
		}
		try
		{
			// When nothing changed, no batch is sent; a batch failure is only logged.
			if (operations.size() != 0)
				cr.applyBatch("net.ixsaza.informant.data", operations);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
	}
	/**
	 * Returns the server uids of the task's tags, skipping tag ids missing from mTagIndex.
	 */
	protected PIJSONArray loadTagsFromDevice(PIOSyncEngine iEngine, long iLocalId, boolean iTemplate)
	{
		ContentResolver cr = iEngine.mCtx.getContentResolver();
		PIJSONArray tags = null;
		Cursor cursor = cr.query(PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_id" }, "task_id=" + iLocalId + " AND is_template=" + (iTemplate ? 1 : 0), null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				tags = new PIJSONArray();
				do
				{
					long tagId = cursor.getLong(0);
					if (iEngine.mTagIndex.containsValue(tagId))
						tags.put(iEngine.mTagIndex.getKeyByValue(tagId));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Whether there are no rows or no tag id resolves, the result is null, never an empty
		// array.
		if (tags != null && tags.length() == 0)
			tags = null;
		return tags;
	}

	/**
	 * Returns without doing anything when the internal task calendar does not exist, which shows
	 * as id 0.
	 */
	public static void syncTasks(PIOSyncEngine iEngine)
	{
		ContentResolver cr = iEngine.mCtx.getContentResolver();
		long calTask = (long) PIContract.PICalendars.getCalendarIdBySyncId(cr, "InternalTaskCalendarUID");
		if (calTask == 0)
			return;
		// A last-change stamp of 0 marks the first sync. On that sync, deletions are exchanged in
		// neither direction.
		boolean initialSync = iEngine.mAccount.mLastServerChange == 0;
		ArrayList<ModelPIOTask> entitiesServer = PIONetUtils.getTasks(iEngine.mCtx, iEngine.mSessionInfo, iEngine.mAccount.mLastServerChange, iEngine.mErrorContext);
		if (!initialSync)
		{
			// delete tasks removed on server
			ArrayList<String> deleted = PIONetUtils.getDeletedTasks(iEngine.mCtx, iEngine.mSessionInfo, iEngine.mAccount.mLastServerChange, iEngine.mErrorContext);
			iEngine.endSession(deleted);
			for (String uid : deleted)
			{
				// Deletion is scoped to the task calendar, so a matching uid in another calendar
				// is left alone.
				cr.delete(PIContract.PITasks.CONTENT_URI, "_sync_id = ? AND calendar_id=" + calTask, new String[] { uid });
			}
		}
		iEngine.endSession(entitiesServer);
		// Built once from the non-template links and shared by both passes. Each server task falls
		// into exactly one pass, so it is only ever diffed once.
		HashMap<Long, ArrayList<Long>> tags = SyncUtils.buildTagIndex(iEngine.mCtx.getContentResolver(), PIContract.PITasksTags.CONTENT_URI, "task_id", "tag_id", "is_template=0");
		// process root tasks
		syncServerToDevice(iEngine, cr, entitiesServer, calTask, true, tags);
		// Rebuilt so that children in the next pass map their parent uids to rows inserted in the
		// root pass.
		iEngine.mTaskIndex = buildTaskIndex(cr);
		// process other tasks
		syncServerToDevice(iEngine, cr, entitiesServer, calTask, false, tags);
		iEngine.startSession();
		// Local adds and updates are gathered after server changes are written, so server rows
		// written here with dirty 0 are kept apart from local edits.
		ArrayList<ParcelableEntity> added = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, iEngine.mAccount.mTaskCalendarId);
		ArrayList<String> deleted = new ArrayList<String>();
		if (!initialSync)
		{
			for (String uid : SyncUtils.getDeletedTasks(cr, iEngine.mAccount.mTaskCalendarId))
				deleted.add(uid);
			PIONetUtils.deleteTasks(iEngine.mCtx, iEngine.mSessionInfo, deleted, iEngine.mErrorContext, iEngine.mAccount.mId);
		}
		// process root tasks
		syncDeviceToServer(iEngine, cr, added, true);
		// process other tasks
		iEngine.mTaskIndex = ModelPIOTask.buildTaskIndex(cr);
		syncDeviceToServer(iEngine, cr, added, false);
	}

	private static void syncDeviceToServer(PIOSyncEngine iEngine, ContentResolver cr, ArrayList<ParcelableEntity> added, boolean rootTasks)
	{
		ArrayList<BasePIOModel> addedTasks = new ArrayList<BasePIOModel>();
		ArrayList<BasePIOModel> updatedTasks = new ArrayList<BasePIOModel>();
		for (ParcelableEntity entity : added)
		{
			// A parentId of 0 means a root task. The column must be non-null, because getAsLong is
			// unboxed here.
			boolean isRoot = 0 == entity.getEntityValues().getAsLong("parentId").longValue();
			if (rootTasks != isRoot)
				continue;
			
			ModelPIOTask model = new ModelPIOTask();
			boolean added2 = model.loadFromDevice(iEngine, entity.getEntityValues(), false);
			// Every pushed task is labelled with the internal task calendar uid.
			model.mCalendarUid = "InternalTaskCalendarUID";
			
			// A freshly generated uid means the server has never seen the task.
			if (added2)
				addedTasks.add(model);
			else
				updatedTasks.add(model);
			
		}
		// now talk to server
		PIONetUtils.addTasks(iEngine.mCtx, iEngine.mSessionInfo, addedTasks, iEngine.mErrorContext, iEngine.mAccount.mId);
		PIONetUtils.updateTasks(iEngine.mCtx, iEngine.mSessionInfo, updatedTasks, iEngine.mErrorContext, iEngine.mAccount.mId);
	}

	/**
	 * For each server task in the pass, finds the local row and then inserts or updates it. Tags
	 * are saved only once a row id is known.
	 */
	private static void syncServerToDevice(PIOSyncEngine iEngine, ContentResolver cr, ArrayList<ModelPIOTask> entitiesServer, long calTask, boolean rootTasks, HashMap<Long, ArrayList<Long>> iIndex)
	{
		for (ModelPIOTask taskModel : entitiesServer)
		{
			boolean isRoot = TextUtils.isEmpty(taskModel.getParentUid());
			if (rootTasks != isRoot)
				continue;
			// check if we have this task on device
			long taskLink = 0;
			Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "_sync_id = ? AND calendar_id=" + calTask, new String[] { taskModel.getUid() }, null);
			if (cursor != null)
			{
				// When several rows share the uid, the first one is used.
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					taskLink = cursor.getLong(0);
				}
				else
				{
					// check if similar task with same name and dates exists
					Cursor c2 = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title=? AND calendar_id=" + calTask + " AND startDate=" + taskModel.mStartDate + " AND endDate=" + taskModel.mDueDate, new String[] { taskModel.mTitle }, null);
					if(c2 != null)
					{
						if(c2.getCount() > 0)
						{
							c2.moveToFirst();
							taskLink = c2.getLong(0);
						}
						c2.close();
					}
				}
				cursor.close();
			}
			ContentValues cv = new ContentValues();
			taskModel.saveToDevice(iEngine, cv);

			// task
			cv.put("calendar_id", calTask);

			Uri itemUri;
			Uri uri = PIContract.PITasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
			// A new row's id is the last path segment of the returned URI. A null URI leaves
			// taskLink at 0, so tags are skipped.
			if (taskLink == 0)
			{
				itemUri = cr.insert(uri, cv);
				if (itemUri != null)
					taskLink = Long.parseLong(itemUri.getLastPathSegment());
			}
			else
			{
				itemUri = uri.buildUpon().appendPath(taskLink + "").build();
				cr.update(itemUri, cv, null, null);
			}
			if (taskLink != 0)
			{
				// tags
				saveTagsToDevice(iEngine, taskLink, taskModel.mTags, iIndex, false);
			}
		}
	}

	/**
	 * Device values 1 to 10 map to the same server numbers, and any other value becomes
	 * ACTION_PIO_NONE. For example, 11 gives 0.
	 */
	public static int actionDeviceToServer(int iDeviceValue)
	{
		switch (iDeviceValue)
		{
			case 1:
				return ModelPIOTask.ACTION_PIO_NEXT_ACTION;
			case 2:
				return ModelPIOTask.ACTION_PIO_ACTIVE;
			case 3:
				return ModelPIOTask.ACTION_PIO_PLANNING;
			case 4:
				return ModelPIOTask.ACTION_PIO_DELEGATED;
			case 5:
				return ModelPIOTask.ACTION_PIO_WAITING;
			case 6:
				return ModelPIOTask.ACTION_PIO_HOLD;
			case 7:
				return ModelPIOTask.ACTION_PIO_POSTPONED;
			case 8:
				return ModelPIOTask.ACTION_PIO_SOMEDAY;
			case 9:
				return ModelPIOTask.ACTION_PIO_CANCELED;
			case 10:
				return ModelPIOTask.ACTION_PIO_REFERENCE;
		}
		return ModelPIOTask.ACTION_PIO_NONE;
	}
	/**
	 * The inverse mapping: unknown server actions become device 0.
	 */
	public static int actionServerToDevice(int iServerValue)
	{
		switch (iServerValue)
		{
			case ModelPIOTask.ACTION_PIO_NEXT_ACTION:
				return 1;
			case ModelPIOTask.ACTION_PIO_ACTIVE:
				return 2;
			case ModelPIOTask.ACTION_PIO_PLANNING:
				return 3;
			case ModelPIOTask.ACTION_PIO_DELEGATED:
				return 4;
			case ModelPIOTask.ACTION_PIO_WAITING:
				return 5;
			case ModelPIOTask.ACTION_PIO_HOLD:
				return 6;
			case ModelPIOTask.ACTION_PIO_POSTPONED:
				return 7;
			case ModelPIOTask.ACTION_PIO_SOMEDAY:
				return 8;
			case ModelPIOTask.ACTION_PIO_CANCELED:
				return 9;
			case ModelPIOTask.ACTION_PIO_REFERENCE:
				return 10;
		}
		return 0;
	}

	/**
	 * Device 0, 4, 3 and 1 map to NONE, TOP, HIGH and LOW. Every other value, including 2, becomes
	 * MEDIUM (10).
	 */
	public static int priorityDeviceToServer(int iDeviceValue)
	{
		switch (iDeviceValue)
		{
			case 0:
				return PRIORITY_PIO_NONE;
			case 4:
				return PRIORITY_PIO_TOP;
			case 3:
				return PRIORITY_PIO_HIGH;
			case 1:
				return PRIORITY_PIO_LOW;
		}
		return PRIORITY_PIO_MEDIUM;
	}
	/**
	 * Unlisted server values, such as MEDIUM 10 or 7, become device 2. A round trip therefore
	 * turns 10 into 2 and back into 10.
	 */
	public static int priorityServerToDevice(int iServerValue)
	{
		switch (iServerValue)
		{
			case PRIORITY_PIO_NONE:
				return 0;
			case PRIORITY_PIO_TOP:
				return 4;
			case PRIORITY_PIO_HIGH:
				return 3;
			case PRIORITY_PIO_LOW:
				return 1;
		}
		return 2;
	}

	/**
	 * Device 1 and 2 map to regenerating and restarting. Any other value, for example 5, becomes
	 * repeating (0).
	 */
	public static int recurDeviceToServer(int iDeviceValue)
	{
		switch (iDeviceValue)
		{
			case 1:
				return RECUR_PIO_REGENERATING;	
			case 2:
				return RECUR_PIO_RESTARTING;	
		}
		return RECUR_PIO_REPEATING;	
	}
	/**
	 * Unlisted server values become device 0, matching the repeating default in the other
	 * direction.
	 */
	public static int recurServerToDevice(int iServerValue)
	{
		switch (iServerValue)
		{
			case RECUR_PIO_REGENERATING:
				return 1;	
			case RECUR_PIO_RESTARTING:
				return 2;	
		}
		return 0;	
	}
	@Override
	public String getLogType()
	{
		return "task";
	}
}

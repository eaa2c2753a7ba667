/*
 * Runs one Toodledo sync pass for an account: it authenticates, then syncs folders, contexts,
 * tasks and notes in that order, reporting progress before each stage. After the folder and
 * context stages it rebuilds an index from the local rows, so the index reflects what that stage
 * wrote. The tag, per-task tag and earliest-reminder maps are built just before tasks. Every
 * network call reports into one shared ErrorContext, and a fatal state after authentication,
 * folders, contexts or tasks ends the pass through an exception. Timestamps advance only when no
 * fatal error is recorded, and the finish and end-sync calls run on every exit path.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoContext;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoFolder;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoNote;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoTask;
import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ToodledoSyncEngine extends BaseSyncEngine {

	public ToodledoAccountInfo mAccountInfo;
	public String mAccessToken;
	public ToodledoNetUtils.ErrorContext mErrorContext;

	public BiMap<String, Long> mFolderIndex;
	public BiMap<String, Long> mContextIndex;
	public BiMap<String, Long> mTagIndex;
	/**
	 * Maps a local task id to all its tag titles joined with ", "; tasks without tags have no
	 * entry.
	 */
	public HashMap<Long, String> mTaskTagIndex;
	/**
	 * Maps a local task id to the date of its earliest reminder; tasks without reminders have no
	 * entry.
	 */
	public HashMap<Long, Long> mTaskReminderIndex;

	public ToodledoSyncEngine(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void syncAccount(final SyncAccount account) {
		// A pass that isSyncing reports as already running for this account id makes this call a
		// no-op.
		if (isSyncing(account.mId))
			return;
		super.syncAccount(account);
		
		startSync(account.mId);
		
		try {
			reportProgress(R.string.message_sync_authenticating, -1, -1);
			
			// Taken before any network work, so mLastSync marks the start of this pass rather than
			// its end.
			final long syncTimestamp = System.currentTimeMillis();
			
			mErrorContext = new ToodledoNetUtils.ErrorContext();
			// getAccountInfo receives a callback that saves the account through SyncPrefs; when
			// the callback runs is decided inside getAccountInfo.
			mAccountInfo = ToodledoNetUtils.getAccountInfo(account.mExtraParams, mErrorContext, new Runnable() {	
				@Override
				public void run() {
					SyncPrefs.getInstance(mCtx).updateAccount(account);
				}
			});
			// The bare Exception only jumps to the catch block, which reads mErrorContext to
			// choose the message shown.
			if (mAccountInfo == null || mErrorContext.isFatal())
				throw new Exception();
			
			mAccessToken = account.mExtraParams.getString("accessToken");
			
			ContentResolver resolver = mCtx.getContentResolver();

			reportProgress(R.string.message_sync_folders, -1, -1);
			ModelToodledoFolder.syncFolders(this);
			if (mErrorContext.isFatal())
				throw new Exception();
			// Built after the folder stage so it includes rows that stage inserted or gave sync
			// ids.
			mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
			
			reportProgress(R.string.message_sync_contexts, -1, -1);
			ModelToodledoContext.syncContexts(this);
			if (mErrorContext.isFatal())
				throw new Exception();
			mContextIndex = SyncUtils.buildContextIndex(resolver, mAccount.mId);
			
			reportProgress(R.string.message_sync_tasks, -1, -1);
			
			Cursor tagsCursor;
			// Rows come sorted by task_id, and each further tag is appended; for example, tags
			// "home" then "work" on task 7 give 7 -> "home, work".
			mTaskTagIndex = new HashMap<Long, String>();
			tagsCursor = resolver.query(PIContract.PITasksTags.CONTENT_URI, new String[] {
					"task_id", "tag_title" }, null, null, "task_id"); 
			if (tagsCursor != null) {
				if (tagsCursor.moveToFirst()) {
					do {
						long taskId = tagsCursor.getLong(0);
						String tag = tagsCursor.getString(1);
						
						if (mTaskTagIndex.containsKey(taskId))
							mTaskTagIndex.put(taskId, mTaskTagIndex.get(taskId) + ", " + tag);
						else
							mTaskTagIndex.put(taskId, tag);
					} while (tagsCursor.moveToNext());
				}
				tagsCursor.close();
				tagsCursor = null;
			}
			
			// Keep the earliest reminder of each task
			mTaskReminderIndex = new HashMap<Long, Long>();
			// Sorting by date makes the first row seen for each parent_id the earliest, so the
			// containsKey check lets only that row in.
			tagsCursor = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[] {
					"parent_id", "date" }, 
					"parent_type=1", null, "date"); 
			if (tagsCursor != null) {
				if (tagsCursor.moveToFirst()) {
					do {
						long taskId = tagsCursor.getLong(0);
						if (!mTaskReminderIndex.containsKey(taskId))
							mTaskReminderIndex.put(taskId, tagsCursor.getLong(1));
					} while (tagsCursor.moveToNext());
				}
				tagsCursor.close();
				tagsCursor = null;
			}
			
			// The cursor variable is reused for the account's tags, and buildIndexAndCloseCursor
			// takes the cursor, including closing it.
			tagsCursor = resolver.query(PIContract.PITags.CONTENT_URI.buildUpon().
					appendQueryParameter("caller_is_syncadapter", "true").
					appendQueryParameter("account_id", mAccount.mId+"").
					build(), 
					new String[] { "tag_title", "_id" }, null, null, null);
			mTagIndex = SyncUtils.buildIndexAndCloseCursor(tagsCursor);
			
			ModelToodledoTask.syncTasks(this);
			if (mErrorContext.isFatal())
				throw new Exception();
			
			reportProgress(R.string.message_sync_notes, -1, -1);
			ModelToodledoNote.syncNotes(this);
			
			// A fatal error in the notes stage does not throw, but it still keeps both timestamps
			// unchanged, so the next pass compares against the older values.
			if (!mErrorContext.isFatal()) {
				account.mLastServerChange = mAccountInfo.getServerTime();
				account.mLastSync = syncTimestamp;
			}
			
			// The account is saved even when its timestamps were not advanced.
			SyncPrefs.getInstance(mCtx).updateAccount(account);
			
		} catch (Exception e) {
			Log.e("PIA3", "", e);
			// The "Excessive Tokens" server error gets its own message; every other failure shows
			// the generic Toodledo sync error.
			if ("Excessive Tokens".equals(mErrorContext.mError))
				mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR").putExtra(
						"stringResource", R.string.error_sync_toodledo_excessive_tokens));
			else
				mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR").putExtra(
						"stringResource", R.string.error_toodledo_sync));
		} finally {
			// Runs after success and after any exception, so the account id is released for the
			// next call.
			reportFinish();
			endSync(account.mId);
		}
	}
}

/*
 * Runs one account's sync against the PIO server. It authenticates, records the account's
 * expiration, opens a server session, then calls each model's sync step in a fixed order. It
 * passes itself to those steps, so they share the session, error context, user id and index maps
 * held in its public fields. Index maps are rebuilt from the content resolver right after their
 * entity type syncs, before the later steps run. A run that ends its session without a fatal error
 * stores new sync marks on the account. Past the isSyncing guard, the finally block closes any
 * session still open and reports finish.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAlarm;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttachment;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttendee;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContact;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContext;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEvent;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEventTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOFolder;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOLocation;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIONote;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOSmartGroup;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTag;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTask;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTaskTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOVoiceNote;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class PIOSyncEngine extends BaseSyncEngine
{
	/**
	 * Open server session, or null when none is open; endSession(Collection) and startSession()
	 * close and reopen it between batches.
	 */
	public ModelSession mSessionInfo;

	/**
	 * Recreated at the start of each run; its isFatal() decides whether to go on after the session
	 * starts and whether to save sync marks.
	 */
	public PIONetUtils.ErrorContext mErrorContext;

	public String mUserId;

	/**
	 * Two-way maps between string keys and long values, one per entity type, filled from the
	 * content resolver during syncAccount; each is null until that point of the run.
	 */
	public BiMap<String, Long> mFolderIndex;

	public BiMap<String, Long> mContextIndex;

	public BiMap<String, Long> mTagIndex;

	public BiMap<String, Long> mEventIndex;

	public BiMap<String, Long> mTaskIndex;

	public BiMap<String, Long> mNoteIndex;

	public BiMap<String, Long> mEventTemplateIndex;

	public BiMap<String, Long> mTaskTemplateIndex;

	public BiMap<String, Long> mCalendarIndex;

	public BiMap<String, Long> mContactIndex;

	/**
	 * Batch size above which endSession(Collection) closes the session.
	 */
	private static final int TOO_MANY_CHANGES = 5;

	public PIOSyncEngine(Context context)
	{
		super(context);
		return;
	}

	/**
	 * Makes up to five attempts, each of which authenticates, starts a session and asks the server
	 * to reset the user's data. A completed reset, a fatal error or a null session stops the loop;
	 * an exception is logged and the next attempt runs. The finally block ends any held session
	 * after each attempt, and reportFinish runs once after the loop.
	 */
	public void resetServer(String email, String password)
	{
		for (int i = 0; i < 5; i++)
		{
			try
			{
				mErrorContext = new PIONetUtils.ErrorContext()
				{
					public void reportError()
					{
						super.reportError();
						return;
					}
				};
				ModelUser u = PIONetUtils.authenticate(email, password, mErrorContext);
				mUserId = u.getUID();
				mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
				if (mErrorContext.isFatal() || mSessionInfo == null)
					break;
				PIONetUtils.resetServer(mUserId, mSessionInfo.getSessionId());
				break;
			}
			catch (Exception e)
			{
				Log.e("PIA3", "PIO sync exception", e);
			}
			finally
			{
				if (mSessionInfo != null)
				{
					PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
				}
			}
		}
		reportFinish();
	}

	public void syncAccount(SyncAccount account)
	{
		// A second call for an account already syncing returns at once, without reporting finish
		// or ending the sync.
		if (isSyncing(account.mId))
			return;

		super.syncAccount(account);
		startSync(account.mId);

		try
		{
			reportProgress(R.string.message_sync_authenticating, -1, -1);
			long serverLastChange = account.mLastServerChange;
			long ourLastMod = account.mLastSync;
			// Taken before any network work, so the saved mLastSync marks the start of this run,
			// not its end.
			long nextOurLastMod = System.currentTimeMillis();
			mErrorContext = new PIONetUtils.ErrorContext()
			{
				public void reportError()
				{
					super.reportError();
					return;
				}
			};
			ModelUser u = PIONetUtils.authenticate(account.mUsername, account.mPassword, mErrorContext);
			mUserId = u.getUID();
			// The task mail address is fetched only while the account has none and is then saved
			// through SyncPrefs; an empty result leaves the params unchanged, so the next run
			// tries again.
			if (TextUtils.isEmpty(account.mExtraParams.optString("taskMail")))
			{
				String taskMail = PIONetUtils.getTaskMail(account.mUsername, account.mPassword, mErrorContext, false);
				if (!TextUtils.isEmpty(taskMail))
				{
					account.mExtraParams.put("taskMail", taskMail);
					SyncPrefs p = SyncPrefs.getInstance(mCtx);
					p.updateAccount(account);
				}
			}

			if (Prefs.getInstance(mCtx).getBoolean("appPio1MonthPending"))
			{
				// The int factors give 2,678,400 seconds, and the long literal makes the product
				// 2,678,400,000 ms, which would not fit in an int. The pending flag is cleared
				// only if the server accepts the new date.
				long extension = 31 * 24 * 60 * 60 * 1000l;
				long newDate = u.getExpirationDate() + extension;
				if (PIONetUtils.prolongAccount(account.mUsername, account.mPassword, mErrorContext, false, newDate))
				{
					u.setExpirationDate(newDate);
					Prefs.getInstance(mCtx).setBoolean("appPio1MonthPending", false);
				}
			}

			if (Prefs.getInstance(mCtx).getBoolean("appPio1YearPending"))
			{
				// 365 days is 31,536,000 s; times the long literal this gives 31,536,000,000 ms.
				long extension = 365 * 24 * 60 * 60 * 1000l;
				long newDate = u.getExpirationDate() + extension;
				if (PIONetUtils.prolongAccount(account.mUsername, account.mPassword, mErrorContext, true, newDate))
				{
					u.setExpirationDate(newDate);
					Prefs.getInstance(mCtx).setBoolean("appPio1YearPending", false);
				}
			}

			// Stored and broadcast after every authentication, even when the account has already
			// expired.
			Prefs.getInstance(mCtx).setLong("appLastPioExpiration", u.getExpirationDate());
			Intent intent = new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_PIO_EXPIRATION");
			intent.putExtra("date", u.getExpirationDate());
			intent.putExtra("userId", mUserId);
			mCtx.sendBroadcast(intent);

			// Data sync runs only while the expiration lies in the future; otherwise the run ends
			// after the broadcast.
			if (u.getExpirationDate() > System.currentTimeMillis())
			{
				mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
				if (!mErrorContext.isFatal() && mSessionInfo != null)
				{
					ContentResolver cr = mCtx.getContentResolver();
					reportProgress(R.string.message_sync_calendars, -1, -1);
					// Order matters: each index is built right after its type syncs and before
					// later steps, which receive this engine and can read the fresh index fields.
					ModelPIOCalendar.syncEventCalendars(this);
					mCalendarIndex = ModelPIOCalendar.buildCalendarIndex(cr);
					reportProgress(R.string.message_sync_folders, -1, -1);
					ModelPIOFolder.syncFolders(this);
					mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);
					reportProgress(R.string.message_sync_contexts, -1, -1);
					ModelPIOContext.syncContexts(this);
					mContextIndex = SyncUtils.buildContextIndex(cr, mAccount.mId);
					reportProgress(R.string.message_sync_tags, -1, -1);
					ModelPIOTag.syncTags(this);
					mTagIndex = SyncUtils.buildTagIndex(cr, mAccount.mId);
					reportProgress(R.string.message_sync_events, -1, -1);
					ModelPIOEvent.syncEvents(this);
					reportProgress(R.string.message_sync_tasks, -1, -1);
					ModelPIOTask.syncTasks(this);
					reportProgress(R.string.message_sync_notes, -1, -1);
					ModelPIONote.syncNotes(this);
					ModelPIOVoiceNote.syncVoiceNotes(this);
					ModelPIOEventTemplate.syncEventTemplates(this);
					ModelPIOTaskTemplate.syncTaskTemplates(this);
					mNoteIndex = ModelPIONote.buildNoteIndex(cr);
					mTaskIndex = ModelPIOTask.buildTaskIndex(cr);
					mEventIndex = ModelPIOEvent.buildEventIndex(cr);
					mTaskTemplateIndex = ModelPIOTaskTemplate.buildTaskTemplateIndex(cr);
					mEventTemplateIndex = ModelPIOEventTemplate.buildEventTemplateIndex(cr);
					ModelPIOAlarm.syncAlarms(this);
					ModelPIOLocation.syncLocations(this);
					ModelPIOAttendee.syncAttendees(this);
					ModelPIOContact.syncContacts(this);
					mContactIndex = ModelPIOContact.buildContactIndex(cr);
					ModelPIOAttachment.syncAttachments(this);
					ModelPIOSmartGroup.syncSmartGroups(this);
					// The session info returned here supplies getLastModDate(); adding 1000 ms
					// puts the next server mark one second past the last change.
					mSessionInfo = PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
					if (mSessionInfo != null && !mErrorContext.isFatal())
					{
						account.mLastServerChange = mSessionInfo.getLastModDate() + 1000;
						account.mLastSync = nextOurLastMod;
						Log.d("PIA3", "Updating LastSyncTime: " + account.mLastSync);
						mSessionInfo = null;
						SyncPrefs p = SyncPrefs.getInstance(mCtx);
						p.updateAccount(account);
					}
					// Cleared so the finally block does not end the same session a second time.
					mSessionInfo = null;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("PIA3", "PIO sync exception", e);
			mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR")
							.putExtra("stringResource", R.string.error_informant_sync));
		}
		finally
		{
			// Non-null here only when an exception left a session open, or when a session started
			// but the error context was already fatal.
			if (mSessionInfo != null)
			{
				PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
			}
			reportFinish();
			endSync(account.mId);
		}
	}

	/**
	 * Closes the session after a batch of more than five items: a collection of 6 ends it, while 5
	 * keeps it open. Callers need startSession before the next server call.
	 */
	public void endSession(Collection<?> forCheck)
	{
		if (mSessionInfo != null && forCheck.size() > TOO_MANY_CHANGES)
		{
			PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
			mSessionInfo = null;
		}
	}

	/**
	 * Opens a session only when none is held, so calling it after endSession has no effect when
	 * that call left the session open.
	 */
	public void startSession()
	{
		if (mSessionInfo == null)
			mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
		return;
	}

}

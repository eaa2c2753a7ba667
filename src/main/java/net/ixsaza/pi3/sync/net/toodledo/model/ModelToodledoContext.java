/*
 * Syncs task contexts in both directions between the local content provider and Toodledo.
 * syncContexts runs four steps in order. It uploads local contexts that have no sync id, then
 * pushes deletions of uploaded contexts, which is skipped on the first sync. Next it pulls the
 * server list when the server's context edit time is newer than the stored server time, and
 * finally it re-sends the remaining modified rows as edits. The model carries only a sync id and a
 * title and converts them to request parameters or provider values.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModelToodledoContext {
	public static final String FIELD_TITLE = "name";
	public static final String FIELD_ID = "id";
	
	/**
	 * Columns read by getModifiedContexts to build the ParcelableEntity rows used by the add and
	 * update steps.
	 */
	public static final String[] PROJECTION_CONTEXT = new String[] { 
		"_id",
		"_sync_id",
		"context_title"
	};

	
	String mUid;
	
	String mTitle;
	
	/**
	 * Built from a local provider row; mUid stays null for a context that was never uploaded.
	 */
	private ModelToodledoContext(ContentValues cv) {
		mUid = cv.getAsString("_sync_id");
		mTitle = cv.getAsString("context_title");
	}
	
	public ModelToodledoContext(JSONObject data) {
		try {
			mUid = data.getString(FIELD_ID);
			mTitle = data.getString(FIELD_TITLE);
		} catch (Exception e) {}
	}
	
	/**
	 * Leaving out id when it is empty lets the same list serve add requests (no id) and edit
	 * requests (with id).
	 */
	ArrayList<BasicNameValuePair> toParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (!TextUtils.isEmpty(mUid))
			params.add(new BasicNameValuePair(FIELD_ID, mUid));
		params.add(new BasicNameValuePair(FIELD_TITLE, mTitle));
		return params;
	}
	
	/**
	 * Sets dirty to 0 because these values come from the server, so the row matches the server
	 * after the write.
	 */
	ContentValues toCV(long accountId) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(mUid))
			cv.put("_sync_id", mUid);
		cv.put("context_title", mTitle);
		cv.put("dirty", 0);
		cv.put("context_account_id", accountId);
		return cv;
	}
	
	public static void syncContexts(ToodledoSyncEngine engine) {
		ContentResolver resolver = engine.mCtx.getContentResolver();
		// A zero mLastServerChange means no pass has stored a server time yet; in that case
		// deletions are not pushed.
		final boolean initialSync = engine.mAccount.mLastServerChange == 0;
		
		// Check adds
		ArrayList<ParcelableEntity> adds = SyncUtils.getModifiedContexts(resolver, PROJECTION_CONTEXT, engine.mAccount.mId);
		for (ParcelableEntity add : adds) {
			ContentValues row = add.getEntityValues();
			String uid = row.getAsString("_sync_id");
			// Only rows never uploaded are sent as adds; modified rows that already have a sync id
			// wait for the update step at the end.
			if (TextUtils.isEmpty(uid)) {
				ModelToodledoContext context = new ModelToodledoContext(row);
		
				uid = ToodledoNetUtils.addContext(engine.mAccountInfo, context.toParams(), engine.mAccessToken, engine.mErrorContext);
				// When the add returns no id, the local row is left unchanged.
				if (!TextUtils.isEmpty(uid)) {
					ContentValues cv = new ContentValues();
					cv.put("_sync_id", uid);
					cv.put("dirty", 0);
					resolver.update(
							PIContract.PIContexts.CONTENT_URI.buildUpon().
							appendQueryParameter("caller_is_syncadapter", "true").
							appendPath(row.getAsString("_id")).build(), 
							cv, null, null);
				}
			}
		}
		
		// Check deletes
		if (!initialSync) {
			ArrayList<String> deletes = SyncUtils.getDeletedContexts(resolver, engine.mAccount.mId);
			for (String uid : deletes) {
				// The local row is removed only after the server confirms the delete; otherwise it
				// is kept.
				if (ToodledoNetUtils.deleteContext(engine.mAccountInfo, uid, engine.mAccessToken, engine.mErrorContext))
					resolver.delete(PIContract.PIContexts.CONTENT_URI.buildUpon().
							appendQueryParameter("caller_is_syncadapter", "true").
							build(), "_sync_id=? AND context_account_id="+engine.mAccount.mId, 
							new String[] { uid });
			}
		}
		
		// Pull server changes
		if (engine.mAccount.mLastServerChange < engine.mAccountInfo.mLastContextEdit) {
			// Reached only when the server's last context edit is later than the stored server
			// time; for example, stored 100 and server 120 pulls, while equal values skip this
			// whole block, including the removal scan.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ArrayList<ModelToodledoContext> contexts = ToodledoNetUtils.getContexts(engine.mAccountInfo, engine.mAccessToken, engine.mErrorContext);
			HashSet<String> contextIds = new HashSet<String>();

			for (ModelToodledoContext context : contexts) {
				// Each server id is recorded so the scan below can find local rows the server no
				// longer lists.
				contextIds.add(context.mUid);

				Cursor c = resolver.query(PIContract.PIContexts.CONTENT_URI, new String[] { 
					"_id", "context_title", "dirty" 
					}, "_sync_id=? AND context_account_id="+engine.mAccount.mId, new String[] { 
						context.mUid }, null);
				if (c != null) {
					long contextId = 0;
					
					if (c.moveToFirst()) {
						contextId = c.getLong(0);
						String title = c.getString(1);
						boolean isDirty = c.getInt(2) == 1;
						
						// When the titles differ, a dirty local row wins and is pushed as an edit;
						// otherwise the server title overwrites the local row.
						if (!context.mTitle.equals(title)) {
							if (isDirty) {
								// Keeps the server id and replaces only the title, so toParams
								// sends an edit for the existing server context.
								context.mTitle = title;
								if (ToodledoNetUtils.editContext(engine.mAccountInfo, context.toParams(), 
										engine.mAccessToken, engine.mErrorContext)) {
									// Queued rather than applied at once, so it goes into the same
									// batch as the deletions below.
									ops.add(ContentProviderOperation.newUpdate(
											PIContract.PIContexts.CONTENT_URI.buildUpon().
											appendQueryParameter("caller_is_syncadapter", "true").
											appendPath(contextId+"").build()).
											withValue("dirty", 0).build());
								}
							} else {
								resolver.update(
										PIContract.PIContexts.CONTENT_URI.buildUpon().
										appendQueryParameter("caller_is_syncadapter", "true").
										appendPath(contextId+"").build(), 
										context.toCV(engine.mAccount.mId), null, null);
							}
						}
					}
					c.close();
					c = null;
					
					// contextId stays 0 when no local row has this sync id, so the server context
					// is inserted as a new row.
					if (contextId == 0)
						resolver.insert(PIContract.PIContexts.CONTENT_URI, 
								context.toCV(engine.mAccount.mId));
				}
			}
			
			// Remove local contexts no longer present on the server
			Cursor c = resolver.query(PIContract.PIContexts.CONTENT_URI, new String[] { 
				"_sync_id", "_id" }, "context_account_id="+
				engine.mAccount.mId, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Any uploaded local row whose sync id is absent from a successfully read
						// server list is queued for deletion.
						if (!engine.mErrorContext.isFatal() && !TextUtils.isEmpty(c.getString(0))
								&& !contextIds.contains(c.getString(0))) {
							// Deletes by local _id; the isFatal check covers errors from any
							// earlier step in this pass, not only getContexts.
							ops.add(ContentProviderOperation.newDelete(
									PIContract.PIContexts.CONTENT_URI.buildUpon().
									appendQueryParameter("caller_is_syncadapter", "true").
									appendPath(c.getLong(1)+"").build()).
									build());
						}
					} while (c.moveToNext());
				}
				c.close();
				c = null;
			}
			
			if (ops.size() != 0) {
				try {
					// A failure of the batch is only logged and the pass continues.
					resolver.applyBatch("net.ixsaza.informant.data", ops);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}

		// Check updates
		ArrayList<ParcelableEntity> updates = SyncUtils.getModifiedContexts(resolver, PROJECTION_CONTEXT, engine.mAccount.mId);
		// Re-read after the pull so rows it already cleared are not sent again; rows still without
		// a sync id, such as failed adds, are skipped below.
		if (updates.size() != 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (ParcelableEntity update : updates) {
				ContentValues row = update.getEntityValues();
				ModelToodledoContext context = new ModelToodledoContext(row);
				// Dirty is cleared only after a successful edit; a failed edit leaves the row as
				// it was.
				if (!TextUtils.isEmpty(context.mUid) && ToodledoNetUtils.editContext(engine.mAccountInfo, context.toParams(), 
						engine.mAccessToken, engine.mErrorContext)) {
					ops.add(ContentProviderOperation.newUpdate(
							PIContract.PIContexts.CONTENT_URI.buildUpon().
							appendQueryParameter("caller_is_syncadapter", "true").
							appendPath(row.getAsString("_id")).build()).
							withValue("dirty", 0).build());
				}
			}
			
			if (ops.size() != 0) {
				try {
					resolver.applyBatch("net.ixsaza.informant.data", ops);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}	
	}
}

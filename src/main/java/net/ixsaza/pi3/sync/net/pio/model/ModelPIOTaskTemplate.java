/*
 * Converts a task template between the server's JSON, a task object plus templateTitle, and the
 * task_templates rows, and runs the template sync. syncTaskTemplates applies server deletions and
 * changes, writing each template through the task's saveToDevice with its template title and the
 * account's task calendar and then rewriting its tag links. It then reads dirty and deleted rows
 * and sends deletions, additions and updates. Uploads carry a fixed internal calendar uid and a
 * template title that falls back to the task title.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * A task template: a task with a template title, kept in task_templates; its tag links are the
 * tasks_tags rows with is_template 1.
 */
public class ModelPIOTaskTemplate extends ModelPIOTask {
	public static final String JSON_TEMPLATE_TITLE = "templateTitle";

	String mTemplateTitle;

	/**
	 * Task columns plus template_title, so the upload phase reads the task fields and the template
	 * title from one cursor.
	 */
	public static final String[] PROJECTION_TASK_TEMPLATE = Utils.combine(PROJECTION_TASK, new String[] { "template_title" });

	public ModelPIOTaskTemplate() {
	}

	/**
	 * Without a template title the task title is used.
	 */
	public ModelPIOTaskTemplate(PIJSONObject json) {
		super(json);
		try {
			// The fallback takes mTitle as the task constructor left it; a read failure is logged
			// and leaves mTemplateTitle null.
			if (json.has(JSON_TEMPLATE_TITLE))
				mTemplateTitle = json.getString(JSON_TEMPLATE_TITLE);
			else
				mTemplateTitle = mTitle;
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return json;
	}

	@Override
	public String getLogType() {
		return "taskTemplate";
	}

	static Uri syncUri() {
		// Unlike the tag URI it carries no account_id; writes go through it, while lookups by uid
		// and title use the plain CONTENT_URI.
		return PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * Server uid -> row id of every task template.
	 */
	public static BiMap<String, Long> buildTaskTemplateIndex(ContentResolver cr) {
		return SyncUtils.buildIndexAndCloseCursor(cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { "_sync_id", "_id" }, null, null, null));
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msTemplateUpdater;
	}

	/**
	 * Built once, when the class loads, over the sync-adapter URI.
	 */
	static PIONetUtils.ContentProviderOperationCreator msTemplateUpdater = syncRowUpdater(syncUri());

	/**
	 * Server changes come down (a template is matched by uid, then by template title), then the
	 * changed and deleted templates go up. The first sync exchanges no deletions.
	 */
	public static void syncTaskTemplates(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		boolean initialSync = engine.mAccount.mLastServerChange == 0;
		long since = engine.mAccount.mLastServerChange;

		ArrayList<ModelPIOTaskTemplate> serverTemplates = PIONetUtils.getTaskTemplates(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = PIONetUtils.getDeletedTaskTemplates(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
			engine.endSession(deleted);
			for (String uid : deleted)
				cr.delete(syncUri(), "_sync_id=?", new String[] { uid });
		}
		engine.endSession(serverTemplates);

		// Read once before the loop: task id to tag ids of the is_template=1 links, handed to
		// saveTagsToDevice for each template.
		HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(cr, PIContract.PITasksTags.CONTENT_URI, "task_id", "tag_id", "is_template=1");
		for (ModelPIOTaskTemplate template : serverTemplates) {
			long id = 0;
			Cursor c = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { template.getUid() }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			// Title matching only considers rows whose _sync_id IS NULL; a row with an empty sync
			// id is not matched here, unlike in the tag sync.
			if (id == 0 && template.mTemplateTitle != null) {
				c = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { "_id" }, "_sync_id IS NULL AND template_title=?",
						new String[] { template.mTemplateTitle }, null);
				if (c != null) {
					if (c.moveToFirst())
						id = c.getLong(0);
					c.close();
				}
			}
			ContentValues cv = new ContentValues();
			template.saveToDevice(engine, cv);
			// Set after saveToDevice, so these two columns override anything it wrote under the
			// same names.
			cv.put("template_title", template.mTemplateTitle);
			cv.put("calendar_id", engine.mAccount.mTaskCalendarId);
			if (id == 0) {
				Uri uri = cr.insert(syncUri(), cv);
				// The new id is the last path segment of the returned URI; a null URI leaves id 0
				// and the tag links are skipped.
				if (uri != null)
					id = Long.parseLong(uri.getLastPathSegment());
			} else
				cr.update(syncUri().buildUpon().appendPath("" + id).build(), cv, null, null);
			if (id != 0)
				saveTagsToDevice(engine, id, template.mTags, tagIndex, true);
		}

		engine.startSession();
		ArrayList<BasePIOModel> added = new ArrayList<BasePIOModel>();
		ArrayList<BasePIOModel> updated = new ArrayList<BasePIOModel>();
		ArrayList<String> deleted = new ArrayList<String>();
		// Only rows that are dirty and not flagged deleted go up as additions or updates.
		Cursor c = cr.query(syncUri(), PROJECTION_TASK_TEMPLATE, "dirty=1 AND deleted=0", null, null);
		if (c != null) {
			ParcelableEntityIterator it = PIContract.PITaskTemplateEntity.newEntityIterator(c, null);
			while (it.hasNext()) {
				ParcelableEntity entity = it.next();
				ModelPIOTaskTemplate template = new ModelPIOTaskTemplate();
				boolean isNew = template.loadFromDevice(engine, entity.getEntityValues(), true);
				// The fixed calendar uid replaces whatever loadFromDevice set, and the template
				// title is read from the row itself.
				template.mCalendarUid = "InternalTaskCalendarUID";
				template.mTemplateTitle = entity.getEntityValues().getAsString("template_title");
				if (TextUtils.isEmpty(template.mTemplateTitle))
					template.mTemplateTitle = template.mTitle;
				(isNew ? added : updated).add(template);
			}
			it.close();
		}
		if (!initialSync) {
			// Rows without a sync id were never on the server, so only deleted rows that have one
			// are sent.
			c = cr.query(syncUri(), new String[] { "_sync_id" }, "deleted=1 AND _sync_id IS NOT NULL", null, null);
			if (c != null) {
				while (c.moveToNext())
					deleted.add(c.getString(0));
				c.close();
			}
		}
		PIONetUtils.deleteTaskTemplates(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addTaskTemplates(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateTaskTemplates(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
	}
}

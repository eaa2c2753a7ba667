/*
 * Moves attendee rows between three forms: JSON exchanged with the server, rows of the attendees
 * table reached through a sync-adapter URI, and rows of the calendar provider's Attendees.
 * loadFromDevice and saveToDevice convert between table rows and fields, resolving the owning
 * event through the engine's event and template indexes, which map keys to local row ids.
 * syncAttendees runs one pass: it applies server changes and deletions to the table, sends dirty
 * and deleted rows up, then rebuilds the provider's attendees of each touched non-template event
 * from the table. createAttendees and deleteAttendees mark rows dirty so that a later pass sends
 * them.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * An attendee of an event or event template (attendees table, is_template 0 or 1). The
 * attendees of events are mirrored from and into the calendar provider's Attendees, as the
 * alarms of events are with its Reminders.
 */
public class ModelPIOAttendee extends BasePIOModel {
	/**
	 * JSON keys; item holds the owning event's or template's key in the engine's indexes.
	 */
	public static final String JSON_ITEM = "item";
	public static final String JSON_NAME = "name";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_RELATIONSHIP = "relationship";
	public static final String JSON_TYPE = "type";
	public static final String JSON_STATUS = "status";

	String mItem;
	String mName;
	String mEmail;
	int mRelationship;
	int mType;
	int mStatus;

	public ModelPIOAttendee() {
	}

	/**
	 * Missing keys leave the defaults, null strings and 0 ints; a failing read is logged and
	 * leaves that field and every later one at its default.
	 */
	public ModelPIOAttendee(PIJSONObject json) {
		super(json);
		try {
			if (json.has(JSON_ITEM))
				mItem = json.getString(JSON_ITEM);
			if (json.has(JSON_NAME))
				mName = json.getString(JSON_NAME);
			if (json.has(JSON_EMAIL))
				mEmail = json.getString(JSON_EMAIL);
			if (json.has(JSON_RELATIONSHIP))
				mRelationship = json.getInt(JSON_RELATIONSHIP);
			if (json.has(JSON_TYPE))
				mType = json.getInt(JSON_TYPE);
			if (json.has(JSON_STATUS))
				mStatus = json.getInt(JSON_STATUS);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		// All six keys are written even when null; a failure is logged and the partly filled
		// object is still returned.
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_ITEM, mItem);
			json.put(JSON_NAME, mName);
			json.put(JSON_EMAIL, mEmail);
			json.put(JSON_RELATIONSHIP, mRelationship);
			json.put(JSON_TYPE, mType);
			json.put(JSON_STATUS, mStatus);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return json;
	}

	@Override
	public String getLogName() {
		return mEmail;
	}

	@Override
	public String getLogType() {
		return "attendee";
	}

	static Uri syncUri() {
		// Every attendees-table access in this class goes through this URI, which carries the
		// caller_is_syncadapter=true flag.
		return PIContract.PIAttendees.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * A missing or null column reads as 0 rather than failing when the Integer is unboxed.
	 */
	static int getInt(ContentValues cv, String key) {
		Integer value = cv.getAsInteger(key);
		return value == null ? 0 : value;
	}

	/**
	 * True when the row has no server uid yet (it then gets one). mItem stays null when the event
	 * is not one of this account's.
	 */
	public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		// A row inserted by createAttendees has no _sync_id, so it gets "PIA_" plus a random UUID
		// and the caller treats it as an addition; the new uid is not written to the row here.
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		// is_template picks the index; the local event id is then looked up in reverse to find the
		// key.
		BiMap<String, Long> index = getInt(cv, "is_template") == 1 ? engine.mEventTemplateIndex : engine.mEventIndex;
		long eventId = cv.getAsLong("event_id");
		mItem = index.containsValue(eventId) ? index.getKeyByValue(eventId) : null;
		mName = cv.getAsString("attendeeName");
		mEmail = cv.getAsString("attendeeEmail");
		mRelationship = getInt(cv, "attendeeRelationship");
		mType = getInt(cv, "attendeeType");
		mStatus = getInt(cv, "attendeeStatus");
		return isNew;
	}

	/**
	 * False when mItem is none of the account's events or event templates.
	 */
	public boolean saveToDevice(PIOSyncEngine engine, ContentValues cv) {
		// The event index is checked first, so a key present in both indexes resolves to an event.
		if (mItem != null && engine.mEventIndex.containsKey(mItem)) {
			cv.put("event_id", engine.mEventIndex.get(mItem));
			cv.put("is_template", 0);
		} else if (mItem != null && engine.mEventTemplateIndex.containsKey(mItem)) {
			cv.put("event_id", engine.mEventTemplateIndex.get(mItem));
			cv.put("is_template", 1);
		} else
			return false;
		cv.put("_sync_id", mUid);
		// dirty 0 marks the row as matching the server, so the upload query in syncAttendees skips
		// rows just written from the server.
		cv.put("dirty", 0);
		cv.put("attendeeName", mName);
		cv.put("attendeeEmail", mEmail);
		cv.put("attendeeRelationship", mRelationship);
		cv.put("attendeeType", mType);
		cv.put("attendeeStatus", mStatus);
		return true;
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * One creator, built from the sync URI, is shared by every caller of getUpdater.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = syncRowUpdater(syncUri());

	/**
	 * Copies the calendar provider's attendees of the event into the attendees table as dirty
	 * rows without a uid, so that the next sync adds them on the server.
	 */
	public static void createAttendees(Context context, BasePIOModel event) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(context, null, event.mLocalId);
		if (entity == null)
			return;
		ContentResolver cr = context.getContentResolver();
		for (Entity.NamedContentValues sub : entity.getSubValues()) {
			// Only attendee sub-rows of the provider's event are copied; other sub-values are
			// skipped.
			if (!sub.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI))
				continue;
			ContentValues cv = new ContentValues();
			cv.put("event_id", event.mLocalId);
			// Rows are always created for events, never templates, and carry no _sync_id, so
			// loadFromDevice will report them as new.
			cv.put("is_template", 0);
			cv.put("attendeeName", sub.values.getAsString("attendeeName"));
			cv.put("attendeeEmail", sub.values.getAsString("attendeeEmail"));
			cv.put("attendeeRelationship", getInt(sub.values, "attendeeRelationship"));
			cv.put("attendeeType", getInt(sub.values, "attendeeType"));
			cv.put("attendeeStatus", getInt(sub.values, "attendeeStatus"));
			cv.put("dirty", 1);
			cr.insert(syncUri(), cv);
		}
	}

	/**
	 * Flags the attendees of the event with that uid deleted; the next sync deletes them on the
	 * server and then here.
	 */
	public static void deleteAttendees(Context context, String eventUid) {
		// The provider event is found by its _sync_id to get its local _id; with no match nothing
		// is flagged.
		ParcelableEntity event = PICalendarContractUtils.getEvent(context, new String[] { "_id" }, "_sync_id=?", new String[] { eventUid });
		if (event == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		cv.put("dirty", 1);
		// Only event rows are flagged, not templates. Rows are kept so the sync pass can read
		// their _sync_id; a flagged row that never got one is neither uploaded nor deleted there.
		context.getContentResolver().update(syncUri(), cv, "is_template=0 AND event_id=?",
				new String[] { event.getEntityValues().getAsString("_id") });
	}

	/**
	 * Server changes come down (and into the calendar provider for events), then this account's
	 * changed and deleted attendees go up. The first sync exchanges no deletions.
	 */
	public static void syncAttendees(PIOSyncEngine engine) {
		ContentResolver cr = engine.mCtx.getContentResolver();
		// A last server change of 0 marks the first sync, for which no deletions are fetched or
		// sent.
		boolean initialSync = engine.mAccount.mLastServerChange == 0;
		long since = engine.mAccount.mLastServerChange;
		HashSet<Long> eventsToRefresh = new HashSet<Long>();

		ArrayList<ModelPIOAttendee> serverAttendees = PIONetUtils.getAttendees(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
		if (!initialSync) {
			ArrayList<String> deleted = PIONetUtils.getDeletedAttendees(engine.mCtx, engine.mSessionInfo, since, engine.mErrorContext);
			engine.endSession(deleted);
			for (String uid : deleted) {
				// The row's event is read before the row is removed so the provider copy of that
				// event can be rebuilt; template rows have no provider copy and are not queued.
				Cursor c = cr.query(syncUri(), new String[] { "event_id", "is_template" }, "_sync_id=?", new String[] { uid }, null);
				if (c != null) {
					if (c.moveToFirst() && c.getInt(1) == 0)
						eventsToRefresh.add(c.getLong(0));
					c.close();
				}
				cr.delete(syncUri(), "_sync_id=?", new String[] { uid });
			}
		}
		engine.endSession(serverAttendees);

		for (ModelPIOAttendee attendee : serverAttendees) {
			ContentValues cv = new ContentValues();
			// Attendees whose item is in neither index are skipped.
			if (!attendee.saveToDevice(engine, cv))
				continue;
			long id = 0;
			Cursor c = cr.query(syncUri(), new String[] { "_id" }, "_sync_id=?", new String[] { attendee.getUid() }, null);
			if (c != null) {
				if (c.moveToFirst())
					id = c.getLong(0);
				c.close();
			}
			// id 0 means no row has this uid yet, so it is inserted; otherwise the row is updated
			// through its id appended to the URI.
			if (id == 0)
				cr.insert(syncUri(), cv);
			else
				cr.update(syncUri().buildUpon().appendPath("" + id).build(), cv, null, null);
			// Only event attendees are queued for the provider rebuild.
			if (cv.getAsInteger("is_template") == 0)
				eventsToRefresh.add(cv.getAsLong("event_id"));
		}

		engine.startSession();
		ArrayList<ModelPIOAttendee> added = new ArrayList<ModelPIOAttendee>();
		ArrayList<ModelPIOAttendee> updated = new ArrayList<ModelPIOAttendee>();
		ArrayList<String> deleted = new ArrayList<String>();
		// Flagged-deleted rows are excluded here and handled by the second query below.
		Cursor c = cr.query(syncUri(), null, "dirty=1 AND deleted=0", null, null);
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
				ModelPIOAttendee attendee = new ModelPIOAttendee();
				boolean isNew = attendee.loadFromDevice(engine, cv);
				// Rows whose event is not this account's are not sent and stay dirty.
				if (attendee.mItem != null)
					(isNew ? added : updated).add(attendee);
			}
			c.close();
		}
		// On the first sync the deleted list stays empty, yet deleteAttendees below is still
		// called with it.
		if (!initialSync) {
			// A row without _sync_id was never on the server, so there is nothing to delete there.
			c = cr.query(syncUri(), new String[] { "_sync_id", "event_id", "is_template" }, "deleted=1 AND _sync_id IS NOT NULL", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					BiMap<String, Long> index = c.getInt(2) == 1 ? engine.mEventTemplateIndex : engine.mEventIndex;
					if (index.containsValue(c.getLong(1)))
						deleted.add(c.getString(0));
				}
				c.close();
			}
		}
		// Deletions go up first, then additions, then updates.
		PIONetUtils.deleteAttendees(engine.mCtx, engine.mSessionInfo, deleted, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.addAttendees(engine.mCtx, engine.mSessionInfo, added, engine.mErrorContext, engine.mAccount.mId);
		PIONetUtils.updateAttendees(engine.mCtx, engine.mSessionInfo, updated, engine.mErrorContext, engine.mAccount.mId);
		engine.endSession(eventsToRefresh);

		// the calendar provider's attendees of each touched event become those of the table
		Uri attendeesUri = PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
				.build();
		// Each touched event's provider attendees are deleted and re-inserted from the table. For
		// example, if event 42 has two table rows and one is flagged deleted, the provider ends
		// with one attendee.
		for (long eventId : eventsToRefresh) {
			cr.delete(attendeesUri, "event_id=?", new String[] { "" + eventId });
			c = cr.query(syncUri(), null, "is_template=0 AND deleted=0 AND event_id=?", new String[] { "" + eventId }, null);
			if (c != null) {
				while (c.moveToNext()) {
					ContentValues row = new ContentValues();
					android.database.DatabaseUtils.cursorRowToContentValues(c, row);
					ContentValues cv = new ContentValues();
					// Only the attendee columns are copied; the table's sync columns (_sync_id,
					// dirty, deleted, is_template) stay out of the provider.
					cv.put("event_id", eventId);
					cv.put("attendeeName", row.getAsString("attendeeName"));
					cv.put("attendeeEmail", row.getAsString("attendeeEmail"));
					cv.put("attendeeRelationship", getInt(row, "attendeeRelationship"));
					cv.put("attendeeType", getInt(row, "attendeeType"));
					cv.put("attendeeStatus", getInt(row, "attendeeStatus"));
					cr.insert(attendeesUri, cv);
				}
				c.close();
			}
		}
		engine.startSession();
	}
}

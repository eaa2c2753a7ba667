/*
 * Syncs alarms, which are reminders attached by server uid to an event, a task or a task template,
 * between the server and the local reminders table. Each alarm can be read from server JSON or a
 * local row, and written to JSON or a local row. The engine's indexes turn item uids into local
 * parent ids and back. syncAlarms runs one full round: apply server deletions and changes locally,
 * gather locally dirty and deleted reminders and send them to the server, then rebuild the
 * calendar reminders of every event touched. Local provider work runs after engine.endSession, and
 * server calls run after engine.startSession.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOAlarm extends BasePIOModel {
    public static final String JSON_ITEM = "item";
    public static final String JSON_DATE = "triggerDate";
    public static final String JSON_RELATIVE = "relativeTrigger";
    public static final String JSON_ACTION = "action";
    public static final String JSON_SOUND = "sound";
    public static final String JSON_SEQUENCE = "seq";
    public static final String JSON_EMAIL = "email";

    @Override
	public String getLogName() {
		// Trigger date and relative trigger, for log output.
		return mTriggerDate + " :: " + mRelativeTrigger;
	}
    @Override
	public String getLogType() {
        return "alarm";
    }

    /**
     * Server uid of the parent item, looked up in the event, task and task-template indexes of the
     * engine.
     */
    String mItem;
    /**
     * Absolute trigger time in milliseconds; 0 means unset.
     */
    long mTriggerDate;
    /**
     * Seconds before the parent item; saveToDevice multiplies it by 1000, and the calendar rebuild
     * divides it by 60 to get minutes.
     */
    int mRelativeTrigger;
    int mAction;
    String mSound;
    int mSeq;
    String mEmail;

    public ModelPIOAlarm() {
    }

    /**
     * Missing keys keep their defaults. The first failing field is logged and every field after it
     * keeps its default.
     */
    public ModelPIOAlarm(PIJSONObject json) {
        super(json);

        try {
            if (json.has(JSON_ITEM))
                mItem = json.getString(JSON_ITEM);

            if (json.has(JSON_DATE))
                mTriggerDate = PIOUtils.stringToDate(json.getString(JSON_DATE));

            if (json.has(JSON_RELATIVE))
                mRelativeTrigger = json.getInt(JSON_RELATIVE);

            if (json.has(JSON_ACTION))
                mAction = json.getInt(JSON_ACTION);

            if (json.has(JSON_SOUND))
                mSound = json.getString(JSON_SOUND);

            if (json.has(JSON_SEQUENCE))
                mSeq = json.getInt(JSON_SEQUENCE);

            if (json.has(JSON_EMAIL))
                mEmail = json.getString(JSON_EMAIL);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    @Override
    public PIJSONObject toJson() {
        // Item, action and seq are always written. Date, relative, sound and email are written
        // only when nonzero or non-empty, so a server copy never carries a zero trigger.
        PIJSONObject json = super.toJson();

        try {
            json.put(JSON_ITEM, mItem);

            if (mTriggerDate != 0)
                json.put(JSON_DATE, PIOUtils.dateToString(mTriggerDate));

            if (mRelativeTrigger != 0)
                json.put(JSON_RELATIVE, mRelativeTrigger);

            json.put(JSON_ACTION, mAction);

            if (!TextUtils.isEmpty(mSound))
                json.put(JSON_SOUND, mSound);

            json.put(JSON_SEQUENCE, mSeq);

            if (!TextUtils.isEmpty(mEmail))
                json.put(JSON_EMAIL, mEmail);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        return json;
    }

    /**
     * Same operations as syncRowUpdater, but with the caller_is_syncadapter parameter; the row is
     * addressed by the model's mLocalId, not the first argument.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
        @Override
        public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIReminders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
            return ContentProviderOperation.newUpdate(PIContract.PIReminders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build())
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long localId, String uid) {
            return ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build())
                    .withSelection("deleted=1 AND _sync_id=?", new String[] {uid})
                    .build();
        }

        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.data";
        }
    };

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Fills the model from a local reminder row and returns true when the row had no server uid
     * yet. Such a row gets a fresh "PIA_" uid, which is not written back to the row here. A parent
     * type other than 0 or 1 throws, and so does a missing integer column when it is unboxed. A
     * parent missing from its index leaves mItem null.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cvs) throws Exception {

        mLocalId = cvs.getAsLong("_id");
        mUid = cvs.getAsString("_sync_id");

        boolean insert = TextUtils.isEmpty(mUid);

        if (insert)
            mUid = "PIA_" + UUID.randomUUID().toString();

        int parentType = cvs.getAsInteger("parent_type");
        long parentId = cvs.getAsLong("parent_id");

        // parent type 0 is an event, 1 a task
        if (parentType == 0) {
            if (engine.mEventIndex.containsValue(parentId))
                mItem = engine.mEventIndex.getKeyByValue(parentId);
        } else if (parentType != 1)
            throw new Exception();
        else {
            if (engine.mTaskIndex.containsValue(parentId))
                mItem = engine.mTaskIndex.getKeyByValue(parentId);
        }

        mTriggerDate = cvs.getAsLong("date");
        mRelativeTrigger = cvs.getAsInteger("relative");
        mAction = cvs.getAsInteger("action");
        mSound = cvs.getAsString("sound");
        mSeq = cvs.getAsInteger("seq");
        mEmail = cvs.getAsString("email");

        return insert;
    }

    /**
     * The item is looked up first as an event, then as a task, then as a task template. An unknown
     * item returns false, leaving only _sync_id in the values. The row is always written as not
     * dirty, so the modified-alarm pass right after does not send it back to the server.
     */
    public boolean saveToDevice(PIOSyncEngine engine, ContentValues to) {
        to.put("_sync_id", mUid);

        if (engine.mEventIndex.containsKey(mItem)) {
            to.put("parent_type", 0);
            to.put("parent_id", engine.mEventIndex.get(mItem));
        } else if (engine.mTaskIndex.containsKey(mItem) || engine.mTaskTemplateIndex.containsKey(mItem)) {
            if (engine.mTaskIndex.containsKey(mItem)) {
                to.put("parent_type", 1);
                to.put("parent_id", engine.mTaskIndex.get(mItem));
            } else if (engine.mTaskTemplateIndex.containsKey(mItem)) {
                to.put("parent_type", 3);
                to.put("parent_id", engine.mTaskTemplateIndex.get(mItem));
            }

            // Relative task reminders are turned into absolute ones based on the task's dates.
            if ((mTriggerDate == 0) && (mRelativeTrigger != 0)) {
                // Task reminders only: an event reminder keeps its relative trigger, and
                // syncAlarms later turns it into calendar minutes.
                ContentValues cvs = PIContractUtils.getTask(engine.mCtx, new String[] {
                        "_id",
                        "startDate",
                        "endDate",
                },
                        to.getAsLong("parent_id")).getEntityValues();

                // The end date is the anchor, then the start date, then the current time. With
                // endDate 1,000,000,000 and relative 600, the trigger becomes 999,400,000 and the
                // relative value is cleared.
                long date = cvs.getAsLong("endDate");

                if (date == 0)
                    date = cvs.getAsLong("startDate");

                if (date == 0)
                    date = System.currentTimeMillis();

                // The 1000L keeps the product in long arithmetic, so large relative values do not
                // overflow int.
                mTriggerDate = date - (mRelativeTrigger * 1000L);
                mRelativeTrigger = 0;
            }
        } else
            return false;

        to.put("date", mTriggerDate);
        to.put("relative", mRelativeTrigger);
        to.put("action", mAction);
        to.put("sound", mSound);
        to.put("seq", mSeq);
        to.put("email", mEmail);
        to.put("dirty", 0);

        return true;
    }

    /**
     * The first sync (mLastServerChange 0) neither fetches server deletions nor sends local ones;
     * server alarms and locally modified rows are still exchanged.
     */
    public static void syncAlarms(PIOSyncEngine engine) {
        ContentResolver cr = engine.mCtx.getContentResolver();

        HashSet<Long> reminderEventsToRefresh = new HashSet<>();

        boolean initialSync = engine.mAccount.mLastServerChange == 0;

        ArrayList<ModelPIOAlarm> serverAlarms = PIONetUtils.getAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);

        if (!initialSync) {
            ArrayList<String> deletedAlarmUids = PIONetUtils.getDeletedAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            engine.endSession(deletedAlarmUids);

            for (String uid : deletedAlarmUids) {
                // The parent is read before the row is deleted, so an event that loses an alarm
                // still gets its calendar reminders rebuilt.
                Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[]{"parent_type", "parent_id"}, "_sync_id = ?", new String[]{uid}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst() && (cursor.getInt(0) == 0))
                        reminderEventsToRefresh.add(cursor.getLong(1));

                    cursor.close();
                }

                cr.delete(PIContract.PIReminders.CONTENT_URI, "_sync_id = ?", new String[]{uid});
            }
        }

        engine.endSession(serverAlarms);

        ArrayList<ModelPIOAlarm> serverAlarmsUnique = new ArrayList<>();
        HashMap<String, ArrayList<Integer>> uniqueRelativeAlarms = new HashMap<>();
        HashMap<String, ArrayList<Long>> uniqueExactAlarms = new HashMap<>();

        // An alarm is dropped only when the same pair of relative and exact trigger was already
        // seen for the same item. Example: for item A, (600, 0) followed by (600, 0) is dropped, but
        // (600, 5000) is kept. Alarms with no item are dropped.
        for (ModelPIOAlarm serverAlarm : serverAlarms) {
            if (TextUtils.isEmpty(serverAlarm.mItem))
                continue;

            // The two maps are always filled together for an item, so index i of both lists
            // describes one (relative, exact) pair.
            if (uniqueRelativeAlarms.containsKey(serverAlarm.mItem) && uniqueExactAlarms.containsKey(serverAlarm.mItem)) {
                ArrayList<Integer> relatives = uniqueRelativeAlarms.get(serverAlarm.mItem);
                ArrayList<Long> exacts = uniqueExactAlarms.get(serverAlarm.mItem);

                boolean alreadyPair = false;
                for (int i = 0; i < relatives.size(); i++)
                    if (relatives.get(i) == serverAlarm.mRelativeTrigger && exacts.get(i) == serverAlarm.mTriggerDate)
                        alreadyPair = true;

                if (alreadyPair)
                    continue;

                relatives.add(serverAlarm.mRelativeTrigger);
                exacts.add(serverAlarm.mTriggerDate);
            } else {
                ArrayList<Integer> relatives = uniqueRelativeAlarms.containsKey(serverAlarm.mItem) ? uniqueRelativeAlarms.get(serverAlarm.mItem) : new ArrayList<Integer>();
                ArrayList<Long> exacts = uniqueExactAlarms.containsKey(serverAlarm.mItem) ? uniqueExactAlarms.get(serverAlarm.mItem) : new ArrayList<Long>();

                relatives.add(serverAlarm.mRelativeTrigger);
                exacts.add(serverAlarm.mTriggerDate);

                uniqueRelativeAlarms.put(serverAlarm.mItem, relatives);
                uniqueExactAlarms.put(serverAlarm.mItem, exacts);
            }

            serverAlarmsUnique.add(serverAlarm);
        }

        for (ModelPIOAlarm serverAlarm : serverAlarmsUnique) {
            long localAlarmId = 0;
            // localAlarmId stays 0 when no local row has this uid, and the alarm is then inserted
            // instead of updated.
            Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[]{"_id"}, "_sync_id = ?", new String[]{serverAlarm.getUid()}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    localAlarmId = cursor.getLong(0);
                }

                cursor.close();
            }

            ContentValues cvs = new ContentValues();

            if (serverAlarm.saveToDevice(engine, cvs)) {
                Uri uri = PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

                if (localAlarmId == 0)
                    cr.insert(uri, cvs);
                else
                    cr.update(uri.buildUpon().appendPath("" + localAlarmId).build(), cvs, null, null);

                // saveToDevice always sets parent_type when it returns true, so this unboxing has
                // a value.
                if (cvs.getAsInteger("parent_type") == 0)
                    reminderEventsToRefresh.add(cvs.getAsLong("parent_id"));
            }
        }

        // Read after the server alarms are written; those rows were saved with dirty 0 and are not
        // sent straight back.
        ArrayList<ParcelableEntity> modifiedAlarms = getModifiedAlarms(cr);
        ArrayList<String> deletedAlarmUids = new ArrayList<>();

        if (!initialSync) {
            for (ContentValues cvs : getDeletedAlarms(cr)) {
                String uid = cvs.getAsString("_sync_id");

                // A deleted row without a uid never reached the server, so there is nothing to
                // delete remotely.
                if (TextUtils.isEmpty(uid))
                    continue;

                long parentId = cvs.getAsLong("parent_id");
                int parentType = cvs.getAsInteger("parent_type");

                // Only reminders whose parent belongs to this account are deleted on the server
                if (((parentType == 0) && engine.mEventIndex.containsValue(parentId))
                        || ((parentType == 1) && engine.mTaskIndex.containsValue(parentId))
                        || ((parentType == 2) && engine.mEventTemplateIndex.containsValue(parentId))
                        || ((parentType == 3) && engine.mTaskTemplateIndex.containsValue(parentId)))
                    deletedAlarmUids.add(uid);
            }
        }

        ArrayList<ModelPIOAlarm> alarmsToAdd = new ArrayList<>();
        ArrayList<ModelPIOAlarm> alarmsToUpdate = new ArrayList<>();

        // A row that loadFromDevice rejects, such as a template parent or a missing column, is
        // left out of this push.
        for (ParcelableEntity entity : modifiedAlarms) {
            ModelPIOAlarm alarm = new ModelPIOAlarm();

            try {
                boolean insert = alarm.loadFromDevice(engine, entity.getEntityValues());
                (insert ? alarmsToAdd : alarmsToUpdate).add(alarm);
            } catch (Exception e) {
                // reminders that cannot be loaded are skipped
            }

        }

        engine.startSession();

        // Deletions go first, then additions, then updates, each tagged with the account id.
        PIONetUtils.deleteAlarms(engine.mCtx, engine.mSessionInfo, deletedAlarmUids, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.addAlarms(engine.mCtx, engine.mSessionInfo, alarmsToAdd, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateAlarms(engine.mCtx, engine.mSessionInfo, alarmsToUpdate, engine.mErrorContext, engine.mAccount.mId);

        engine.endSession(reminderEventsToRefresh);

        // Each touched event's calendar reminders are deleted and rebuilt from its local reminders
        // with parent_type 0. Exact-time reminders (relative 0) are skipped. Seconds become whole
        // minutes, so 630 gives 10.
        for (long eventId : reminderEventsToRefresh) {
            Uri remindersUri = PIOwnCalendarContract.Reminders.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .build();

            cr.delete(remindersUri, "event_id=" + eventId, null);

            Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "relative" }, "parent_type=0 AND parent_id=" + eventId, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int relative = cursor.getInt(0);

                        if (relative == 0)
                            continue;

                        ContentValues cvs = new ContentValues();
                        cvs.put("minutes", relative / 60);
                        cvs.put("event_id", eventId);
                        cvs.put("method", 1);

                        cr.insert(remindersUri, cvs);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        }

        // The session is opened again so the engine is back in its server state for the next step.
        engine.startSession();
    }

    /**
     * Returns every reminder that is dirty and not deleted, from every parent, as entities; a null
     * cursor gives an empty list.
     */
    public static ArrayList<ParcelableEntity> getModifiedAlarms(ContentResolver cr) {
        ArrayList<ParcelableEntity> alarms = new ArrayList<>();

        Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null,
                "dirty = 1 AND deleted = 0",
                null,
                null);

        if (cursor != null) {
            ParcelableEntityIterator iterator = PIContract.PIReminderEntity.newEntityIterator(cursor);

            while (iterator.hasNext())
                alarms.add(iterator.next());

            iterator.close();
        }

        return alarms;
    }

    /**
     * Returns every deleted reminder, from every account; syncAlarms keeps only those whose parent
     * is in this account's indexes.
     */
    public static ArrayList<ContentValues> getDeletedAlarms(ContentResolver cr) {
        ArrayList<ContentValues> alarms = new ArrayList<>();

        Cursor cursor = cr.query(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null,
                "deleted = 1",
                null,
                null);

        if (cursor != null) {
            ParcelableEntityIterator iterator = PIContract.PIReminderEntity.newEntityIterator(cursor);

            while (iterator.hasNext())
                alarms.add(iterator.next().getEntityValues());

            iterator.close();
        }

        return alarms;
    }

    /**
     * Copies the event's calendar reminder sub-rows into local reminders of parent type 0, turning
     * minutes into seconds (15 gives 900). The rows are dirty and have no uid, so the next
     * syncAlarms sends them as new alarms. An event that cannot be found does nothing.
     */
    public static void createReminders(Context context, BasePIOModel model) {
        ParcelableEntity event = PICalendarContractUtils.getEvent(context, null, model.mLocalId);

        if (event == null)
            return;

        ArrayList<Entity.NamedContentValues> subs = event.getSubValues();
        ContentResolver cr = context.getContentResolver();

        for (Entity.NamedContentValues into : subs) {
            if (!into.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI))
                continue;

            ContentValues source = into.values;
            ContentValues reminder = new ContentValues();

            reminder.put("parent_id", model.mLocalId);
            reminder.put("parent_type", 0);
            reminder.put("relative", source.getAsInteger("minutes") * 60);
            reminder.put("dirty", 1);

            cr.insert(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), reminder);
        }
    }

    /**
     * Finds the event by server uid and flags its local reminders deleted instead of removing
     * them. The next non-initial syncAlarms then sends their uids for deletion, provided they have
     * a uid and the event is in the account's index.
     */
    public static void deleteReminders(Context context, String uid) {
        ParcelableEntity event = PICalendarContractUtils.getEvent(context,
                new String[]{"_id"},
                "_sync_id=?",
                new String[]{uid});

        if (event == null)
            return;

        ContentResolver cr = context.getContentResolver();

        ContentValues cvs = new ContentValues();
        cvs.put("deleted", 1);

        cr.update(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                cvs,
                "parent_type=0 AND parent_id=" + event.getEntityValues().getAsString("_id"),
                null);
    }


}

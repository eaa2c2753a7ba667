/*
 * Models one calendar as it moves between a sync server, as JSON, and two device content
 * providers: one for event calendars and one for the account's task and note calendars.
 * syncEventCalendars drives a full pass. It first downloads changed and deleted calendars and
 * writes them to the providers, then collects locally dirty and deleted rows and pushes them back.
 * JSON is the only serialized form, so parceling goes through toJson and the JSON constructor.
 * loadFromDevice, loadFromDevicePi and saveToDevice map fields to provider columns, and
 * CalendarInfoCache carries color and icon between the download and upload halves. The two
 * ContentProviderOperationCreator instances build the operations that mark provider rows clean or
 * remove them, one for each provider.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Adds title, notes, time zone, color and icon to the uid and local id kept by BasePIOModel.
 */
public class ModelPIOCalendar
        extends BasePIOModel implements Parcelable {

    /**
     * Fields stay null when the JSON lacks their key or a loader does not set them; getTitle maps
     * a null title to an empty string.
     */
    String mTitle;
    String mNotes;
    /**
     * Holds the server form of the time zone, converted with tzServerToDevice and tzDeviceToServer
     * whenever it crosses to or from a provider row.
     */
    String mTz;
    /**
     * Holds the server form of the color; getDeviceColor and getServerColor convert between it and
     * the provider's integer color.
     */
    String mColor;
    String mIcon;

    public static final String JSON_TITLE = "title";
    public static final String JSON_NOTES = "notes";
    public static final String JSON_TZ = "tz";
    public static final String JSON_COLOR = "color";
    public static final String JSON_ICON = "icon";

    /**
     * Columns read by getModifiedEventCalendars from the event-calendar provider; the index
     * comments give each column's cursor position. The time-zone column is spelled
     * calendar_timezone here, and loadFromDevice reads that spelling.
     */
    public static final String[] PROJECTION_CALENDAR = new String[] {
        "_id",                                  // 0
        "account_name",                         // 1
        "account_type",                         // 2
        "_sync_id",                             // 3
        "calendar_displayName",                 // 4
        "calendar_color",                       // 5
        "calendar_timezone"                     // 6
    };

    /**
     * Columns read by getModifiedTaskNoteCalendars from the task/note provider; loadFromDevicePi
     * reads the time zone under this calendar_timeZone spelling.
     */
    public static final String[] PROJECTION_PI_CALENDAR = new String[] {
        "_id",                                  // 0
        "_sync_id",                             // 1
        "calendar_displayName",                 // 2
        "calendar_color",                       // 3
        "calendar_timeZone"                     // 4
    };

    /**
     * Used by the upload half of syncEventCalendars, which fills the instance through
     * loadFromDevice or loadFromDevicePi.
     */
    public ModelPIOCalendar() {
    }

    public ModelPIOCalendar(PIJSONObject jo) {
        // The base class reads its shared keys first; only the five calendar keys are handled
        // below.
        super(jo);

        // The five reads share one try block, so a failure on one key logs and skips every key
        // after it; if reading tz fails, color and icon stay null.
        try {
            if (jo.has(JSON_TITLE)) {
                mTitle = jo.getString(JSON_TITLE);
            }

            if (jo.has(JSON_NOTES)) {
                mNotes = jo.getString(JSON_NOTES);
            }

            if (jo.has(JSON_TZ)) {
                mTz = jo.getString(JSON_TZ);
            }

            if (jo.has(JSON_COLOR)) {
                mColor = jo.getString(JSON_COLOR);
            }

            if (jo.has(JSON_ICON)) {
                mIcon = jo.getString(JSON_ICON);
            }
        }
        catch (Exception ignore) {
            Log.e("PIA3", "", ignore);
        }

    }

    /**
     * Extends the base JSON with the five calendar keys. An empty or null title is sent as "...",
     * so the title key always carries non-empty text.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject jo = super.toJson();

        try {
            jo.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            jo.put(JSON_NOTES, mNotes);
            jo.put(JSON_TZ, mTz);
            jo.put(JSON_COLOR, mColor);
            jo.put(JSON_ICON, mIcon);
        }
        catch (Exception ignore) {
            Log.e("PIA3", "", ignore);
        }

        return jo;
    }

    /**
     * Rebuilds a calendar from the JSON string written by writeToParcel; a JSON parse failure is
     * logged and yields null instead of throwing.
     */
    public static final Parcelable.Creator<ModelPIOCalendar> CREATOR
            = new Parcelable.Creator<ModelPIOCalendar>() {

        @Override
        public ModelPIOCalendar createFromParcel(Parcel in) {
            try {
                return new ModelPIOCalendar(in);
            }
            catch (PIJSONException ignore) {
                Log.e("PIA3", "", ignore);
            }

            return null;
        }

        @Override
        public ModelPIOCalendar[] newArray(int size) {
            return new ModelPIOCalendar[size];
        }
    };

    /**
     * Reads exactly one string, matching the single writeString in writeToParcel, so the two
     * methods must change together.
     */
    private ModelPIOCalendar(Parcel in) throws PIJSONException {
        this(new PIJSONObject(in.readString()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as JSON text, so any key added to both toJson and the JSON
        // constructor is parceled with no other change.
        dest.writeString(toJson().toString());
    }

    @Override
    public String getLogType() {
        return "calendar";
    }

    @Override
    public String getLogName() {
        return mTitle;
    }

    public int getDeviceColor() {
        return getDeviceColor(mColor);
    }

    /**
     * Never returns null, which lets the display-name fallback in syncEventCalendars pass it as a
     * selection argument.
     */
    public String getTitle() {
        return (mTitle == null) ? "" : mTitle;
    }

    /**
     * Writes the server uid as _sync_id and the title into both name columns. dirty is set to 0 so
     * rows written from server data are not selected as local changes, because
     * getModifiedEventCalendars selects only dirty = 1.
     */
    public void saveToDevice(ContentValues values) {
        values.put("_sync_id", mUid);
        values.put("name", mTitle);
        values.put("calendar_displayName", mTitle);
        values.put("calendar_color", getDeviceColor(mColor));
        values.put("calendar_timezone", tzServerToDevice(mTz));
        values.put("dirty", 0);
    }

    /**
     * Reads a dirty event-calendar row and returns true when it has never been synced. A row whose
     * _sync_id is null or empty gets a fresh "PIA_" plus UUID uid and returns true, so the caller
     * adds it to the server; a row with _sync_id "abc" keeps that uid and returns false, so the
     * caller sends an update.
     */
    public boolean loadFromDevice(ContentValues values, CalendarInfoCache cache) {
        mLocalId = values.getAsLong("_id");
        mUid = values.getAsString("_sync_id");

        boolean isNew = true;
        if (TextUtils.isEmpty(mUid)) {
            // Generate a new UID for a locally-created entity
            mUid = "PIA_" + UUID.randomUUID().toString();
        }
        else {
            isNew = false;
        }

        mTitle = values.getAsString("calendar_displayName");
        // Color and icon come from CalendarInfoCache keyed by local id, not from the row's
        // calendar_color column; syncEventCalendars fills that cache after each download write.
        mColor = getServerColor(cache.getColor(mLocalId));
        mIcon = cache.getIcon(mLocalId);
        mTz = tzDeviceToServer(values.getAsString("calendar_timezone"));

        return isNew;
    }

    /**
     * Same new-or-existing rule as loadFromDevice for task and note rows, but the color comes from
     * the row itself and no icon is read.
     */
    public boolean loadFromDevicePi(ContentValues values) {
        mLocalId = values.getAsLong("_id");
        mUid = values.getAsString("_sync_id");

        boolean isNew = true;
        if (TextUtils.isEmpty(mUid)) {
            // Generate a new UID for a locally-created entity
            mUid = "PIA_" + UUID.randomUUID().toString();
        }
        else {
            isNew = false;
        }

        mTitle = values.getAsString("calendar_displayName");
        mColor = getServerColor(values.getAsInteger("calendar_color"));
        mTz = tzDeviceToServer(values.getAsString("calendar_timeZone"));

        return isNew;
    }

    public boolean isEventCalendar() {
        return isEventCalendar(mUid);
    }

    /**
     * Any uid other than the two reserved task and note uids counts as an event calendar, and so
     * does an empty or null uid. For example, "InternalNotesCalendarUID" gives false, and
     * "InternalTravelCalendarUID" gives true.
     */
    public static boolean isEventCalendar(String uid) {
        return (TextUtils.isEmpty(uid) ||
                    (!uid.equals("InternalTaskCalendarUID")
                        && !uid.equals("InternalNotesCalendarUID")));
    }

    /**
     * Inserts a calendar with the localized default title, a fixed color and the device time zone,
     * writing as the sync adapter for the fixed account. Returns the new row id, or 0 when any
     * step throws, including a null result URI.
     */
    public static long createCalendar(PIOSyncEngine engine, String uid) {
        try {
            ContentResolver resolver = engine.mCtx.getContentResolver();

            ContentValues values = new ContentValues();
            String title = engine.mCtx.getString(R.string.label_default_calendar);

            values.put("_sync_id", uid);
            values.put("name", title);
            values.put("calendar_displayName", title);
            values.put("calendar_color", 0xff454f99);
            values.put("calendar_timezone", TimeZone.getDefault().getID());
            values.put("dirty", 0);

            // The sync-adapter flag and account parameters on the URI identify the writer and
            // owning account, as CalendarContract expects of sync-adapter callers.
            Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "PIO Calendar")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, PI.PIO_ACCOUNT_TYPE)
                    .build();

            values.put("account_name", "PIO Calendar");
            values.put("account_type", PI.PIO_ACCOUNT_TYPE);
            values.put("calendar_access_level", 700);
            values.put("ownerAccount", engine.mAccount.mUsername);
            values.put("sync_events", 1);
            values.put("calendar_access_level", 700);

            if (Utils.isAPI(14)) {
                values.put("canOrganizerRespond", 0);
            }

            values.put("visible", 1);

            Uri resultUri = resolver.insert(uri, values);
            // The provider returns the new row's URI, and its last path segment is the numeric row
            // id.
            return Long.parseLong(resultUri.getLastPathSegment());
        }
        catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Maps each sync id of this account's event calendars to its local row id; SyncUtils builds
     * the map and closes the cursor.
     */
    public static BiMap<String, Long> buildCalendarIndex(ContentResolver resolver) {
        Cursor cursor = resolver.query(
                PIOwnCalendarContract.Calendars.CONTENT_URI,
                new String[] { "_sync_id", "_id" },
                " account_type = ?",
                new String[] { PI.PIO_ACCOUNT_TYPE },
                null);

        return SyncUtils.buildIndexAndCloseCursor(cursor);
    }

    public static PIONetUtils.ContentProviderOperationCreator getEventUpdater() {
        return msEventUpdater;
    }

    /**
     * Operations for the event-calendar provider. A created calendar gets its uid written back and
     * dirty cleared, an updated one only has dirty cleared, and a deleted one is removed.
     */
    static PIONetUtils.ContentProviderOperationCreator msEventUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
            // The target row is taken from model.mLocalId, with the sync-adapter and account
            // parameters that the insert paths use.
            Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .appendPath("" + model.mLocalId)
                    .build();

            return ContentProviderOperation.newUpdate(uri)
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
            Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .appendPath("" + model.mLocalId)
                    .build();

            return ContentProviderOperation.newUpdate(uri)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long localId, String uid) {
            Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .build();

            return ContentProviderOperation.newDelete(uri)
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
                    .build();
        }

        // Authority paired with the event-calendar operations; msUpdater returns a different one
        // for the task/note provider.
        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.provider.calendar";
        }
    };


    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Same three operations as msEventUpdater but against the task/note provider, whose URIs carry
     * no account parameters.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
            Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build();

            return ContentProviderOperation.newUpdate(uri)
                    .withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
            Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath("" + model.mLocalId)
                    .build();

            return ContentProviderOperation.newUpdate(uri)
                    .withValue("dirty", 0)
                    .build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long localId, String uid) {
            Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();

            return ContentProviderOperation.newDelete(uri)
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
                    .build();
        }

        @Override
        public String getAuthority() {
            return "net.ixsaza.informant.data";
        }
    };

    /**
     * Runs the server-to-device half and then the device-to-server half, so the dirty rows
     * collected later reflect the download writes. The server session is ended after the downloads
     * and restarted before the uploads.
     */
    public static void syncEventCalendars(PIOSyncEngine engine) {
        ContentResolver resolver = engine.mCtx.getContentResolver();

        // A zero last-change marker means no earlier pass; the initial pass skips both server
        // deletions and local deletions.
        boolean isInitialSync = (engine.mAccount.mLastServerChange == 0);

        // PIO to device
        ArrayList<ModelPIOCalendar> pioCalendars = PIONetUtils.getCalendars(
                engine.mCtx,
                engine.mSessionInfo,
                engine.mAccount.mLastServerChange,
                engine.mErrorContext);

        // Only event calendars are deleted on the device; deleted task or note uids are ignored,
        // so those provider rows remain.
        if (!isInitialSync) {
            // Delete calendars from device that were deleted in PIO
            for (String uid : PIONetUtils.getDeletedCalendars(
                    engine.mCtx,
                    engine.mSessionInfo,
                    engine.mAccount.mLastServerChange,
                    engine.mErrorContext)) {

                if (isEventCalendar(uid)) {
                    resolver.delete(
                            PIOwnCalendarContract.Calendars.CONTENT_URI,
                            " account_type = ? AND _sync_id = ?",
                            new String[] { PI.PIO_ACCOUNT_TYPE, uid });
                }
            }
        }

        engine.endSession(pioCalendars);

        // Per-calendar color and icon store, written below for each event calendar and read back
        // by loadFromDevice in the upload half.
        CalendarInfoCache cache = CalendarInfoCache.getInstance(engine.mCtx);

        // Add/update device calendars from PIO
        for (ModelPIOCalendar pioCalendar : pioCalendars) {

            // For a task or note calendar, only its color is applied, to the sync account row.
            // Both the task and note calendar rows are then marked clean, whichever of the two the
            // server sent. Title and time zone are not copied.
            if (!pioCalendar.isEventCalendar()) {

                // Apply changes in TASK and NOTE calendars to provider
                ContentValues accountValues = new ContentValues();
                accountValues.put("color", getDeviceColor(pioCalendar.mColor));
                resolver.update(
                        PIContract.PISyncAccounts.CONTENT_URI.buildUpon().appendPath(engine.mAccount.mId + "").build(),
                        accountValues,
                        null,
                        null);

                ContentValues calendarValues = new ContentValues();
                calendarValues.put("dirty", 0);

                resolver.update(
                        PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(engine.mAccount.mTaskCalendarId + "").build(),
                        calendarValues,
                        null,
                        null);

                resolver.update(
                        PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(engine.mAccount.mNoteCalendarId + "").build(),
                        calendarValues,
                        null,
                        null);

                continue;
            }


            // EVENT calendars
            long existingId = 0;

            // Looks for the row by sync id first, then by display name within the account. This
            // lets a device calendar titled "Work" with no or another sync id be matched to server
            // calendar X titled "Work"; saveToDevice then overwrites its _sync_id with X. If the
            // query returns null, existingId stays 0 and a new row is inserted.
            Cursor exists = resolver.query(
                    PIOwnCalendarContract.Calendars.CONTENT_URI,
                    new String[] { "_id" },
                    " account_type = ? AND _sync_id = ?",
                    new String[] { PI.PIO_ACCOUNT_TYPE, pioCalendar.getUid() },
                    null);

            if (exists != null) {
                if (exists.getCount() > 0) {
                    exists.moveToFirst();
                    existingId = exists.getLong(0);
                }
                else {
                    // No match by sync id, fall back to matching by display name
                    Cursor existsNoSyncId = resolver.query(
                            PIOwnCalendarContract.Calendars.CONTENT_URI,
                            new String[] { "_id" },
                            " account_type = ? AND calendar_displayName = ?",
                            new String[] { PI.PIO_ACCOUNT_TYPE, pioCalendar.getTitle() },
                            null);

                    if (existsNoSyncId != null) {
                        if (existsNoSyncId.getCount() > 0) {
                            existsNoSyncId.moveToFirst();
                            existingId = existsNoSyncId.getLong(0);
                        }

                        existsNoSyncId.close();
                    }
                }

                exists.close();
            }

            // saveToDevice fills the synced columns; the owner is added here because the model
            // does not keep it.
            ContentValues calendarValues = new ContentValues();
            pioCalendar.saveToDevice(calendarValues);
            calendarValues.put("ownerAccount", engine.mAccount.mUsername);

            Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "PIO Calendar")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, PI.PIO_ACCOUNT_TYPE)
                    .build();

            // Account, access and sync columns are set only on insert, so an existing row's values
            // for them are not rewritten on update.
            if (existingId == 0) {
                calendarValues.put("account_name", "PIO Calendar");
                calendarValues.put("account_type", PI.PIO_ACCOUNT_TYPE);
                calendarValues.put("calendar_access_level", 700);
                calendarValues.put("sync_events", 1);
                calendarValues.put("calendar_access_level", 700);

                if (Utils.isAPI(14)) {
                    calendarValues.put("canOrganizerRespond", 0);
                }

                // The travel calendar is created hidden on the provider and, after the insert,
                // also hidden in Prefs.
                if ("InternalTravelCalendarUID".equals(pioCalendar.mUid)) {
                    calendarValues.put("visible", 0);
                }
                else {
                    calendarValues.put("visible", 1);
                }

                Uri resultUri = resolver.insert(uri, calendarValues);
                existingId = Long.parseLong(resultUri.getLastPathSegment());

                // If we create an invisible (travel) calendar, hide it in PIA
                if ((existingId != 0) && "InternalTravelCalendarUID".equals(pioCalendar.mUid)) {
                    Prefs.getInstance(engine.mCtx).setCalendarVisibility(existingId, false);
                }
            }
            else {
                // The existing row is updated through the same sync-adapter URI with its id
                // appended, so dirty stays 0 as written by saveToDevice.
                resolver.update(
                        uri.buildUpon().appendPath(existingId + "").build(),
                        calendarValues,
                        null,
                        null);
            }

            // Runs for both insert and update, so later loads of this calendar see the server's
            // color and icon.
            cache.setColorIcon(
                    existingId,
                    pioCalendar.getDeviceColor(),
                    pioCalendar.mIcon);
        }

        // Device to PIO

        ArrayList<ParcelableEntity> entityList = getModifiedEventCalendars(resolver);
        // Rows written in the download half were given dirty 0, so by that value they are not
        // selected again here.
        ArrayList<ParcelableEntity> piEntityList = getModifiedTaskNoteCalendars(engine, resolver);

        ArrayList<ModelPIOCalendar> eventAdds = new ArrayList<ModelPIOCalendar>();
        ArrayList<ModelPIOCalendar> eventUpdates = new ArrayList<ModelPIOCalendar>();
        ArrayList<ModelPIOCalendar> piAdds = new ArrayList<ModelPIOCalendar>();
        ArrayList<ModelPIOCalendar> piUpdates = new ArrayList<ModelPIOCalendar>();
        ArrayList<String> deletes = new ArrayList<String>();

        ModelPIOCalendar pioCalendar;

        // Rows without a sync id become adds, and the rest become updates, as decided by the
        // loaders' return value.
        for (ParcelableEntity entity : entityList) {
            pioCalendar = new ModelPIOCalendar();
            
            if (pioCalendar.loadFromDevice(entity.getEntityValues(), cache)) {
                eventAdds.add(pioCalendar);
            }
            else {
                eventUpdates.add(pioCalendar);
            }
        }

        for (ParcelableEntity entity : piEntityList) {
            pioCalendar = new ModelPIOCalendar();

            if (pioCalendar.loadFromDevicePi(entity.getEntityValues())) {
                piAdds.add(pioCalendar);
            }
            else {
                piUpdates.add(pioCalendar);
            }
        }

        // Local deletions are sent only after the initial pass and cover event calendars alone.
        if (!isInitialSync) {
            for (String uid : getDeletedEventCalendars(resolver)) {
                deletes.add(uid);
            }
        }

        // Pushes in a fixed order: event adds, event updates, task/note adds, task/note updates,
        // then deletions, all through PIONetUtils.
        engine.startSession();

        // Push local changes to the PIO server
        PIONetUtils.addCalendars(
                engine.mCtx,
                engine.mSessionInfo,
                eventAdds,
                engine.mErrorContext,
                engine.mAccount.mId);

        PIONetUtils.updateCalendars(
                engine.mCtx,
                engine.mSessionInfo,
                eventUpdates,
                engine.mErrorContext,
                engine.mAccount.mId);
        
        PIONetUtils.addPICalendars(
                engine.mCtx,
                engine.mSessionInfo,
                piAdds,
                engine.mErrorContext,
                engine.mAccount.mId);

        PIONetUtils.updatePICalendars(
                engine.mCtx,
                engine.mSessionInfo,
                piUpdates,
                engine.mErrorContext,
                engine.mAccount.mId);

        PIONetUtils.deleteCalendars(
                engine.mCtx,
                engine.mSessionInfo,
                deletes,
                engine.mErrorContext,
                engine.mAccount.mId);
    }


    /**
     * Collects this account's dirty event-calendar rows as entities. On API 14 and above the
     * selection reads " dirty = 1 AND deleted = 0 AND  account_type = ?"; below that, the deleted
     * clause is left out.
     */
    public static ArrayList<ParcelableEntity> getModifiedEventCalendars(ContentResolver resolver) {

        ArrayList<ParcelableEntity> entityList = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(
                PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                PROJECTION_CALENDAR,
                " dirty = 1 AND " +
                        (Utils.isAPI(14) ? "deleted = 0 AND " : "") +
                        " " + "account_type" + " = ?",
                new String[] { PI.PIO_ACCOUNT_TYPE },
                null);

        if (cursor != null) {
            ParcelableEntityIterator it = PIOwnCalendarContract.CalendarEntity.newEntityIterator(cursor);

            while (it.hasNext()) {
                entityList.add(it.next());
            }

            it.close();
        }

        return entityList;
    }

    /**
     * Selects only the account's task and note calendar rows, with their ids concatenated into the
     * selection. With task id 5 and note id 6, it ends "(_id = 5 OR _id = 6)".
     */
    public static ArrayList<ParcelableEntity> getModifiedTaskNoteCalendars(PIOSyncEngine engine, ContentResolver resolver) {
        ArrayList<ParcelableEntity> entityList = new ArrayList<ParcelableEntity>();

        Cursor cursor = resolver.query(
                PIContract.PICalendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                PROJECTION_PI_CALENDAR,
                " dirty = 1 AND deleted = 0 AND (" +
                        "_id = " + engine.mAccount.mTaskCalendarId + " OR " +
                        "_id = " + engine.mAccount.mNoteCalendarId + ")",
                null,
                null);

        if (cursor != null) {
            ParcelableEntityIterator it = PIContract.PICalendarEntity.newEntityIterator(cursor);

            while (it.hasNext()) {
                entityList.add(it.next());
            }

            it.close();
        }

        return entityList;
    }

    /**
     * Returns the sync ids of this account's event calendars that are flagged deleted; rows
     * without a sync id are left out, as they have no uid to send.
     */
    public static ArrayList<String> getDeletedEventCalendars(ContentResolver resolver) {
        ArrayList<String> uids = new ArrayList<String>();

        Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

        Cursor cursor = resolver.query(
                uri,
                new String[] { "_sync_id" },
                "deleted = 1 AND _sync_id IS NOT NULL AND account_type" + " = ?",
                new String[] { PI.PIO_ACCOUNT_TYPE },
                null);

        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, so the loop is skipped and an empty
            // list is returned.
            if (cursor.moveToFirst()) {
                do {
                    uids.add(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        return uids;
    }
}

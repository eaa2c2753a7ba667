/*
 * Keeps the local Google calendar rows in step with the server's calendar list in three batched
 * passes. First it fetches the list. Then it reconciles each entry with local rows: locally dirty
 * rows are patched to the server, and otherwise local rows are overwritten, inserted or deleted.
 * Finally it patches every remaining dirty local row. Server calls are queued on BatchRequest
 * objects whose callbacks append ContentProviderOperations to one shared list, so each batch must
 * execute before that list is applied. The converters map fields between CalendarListEntry and
 * ContentValues, including colors between ARGB ints and "#rrggbb" strings.
 */
package net.ixsaza.pi3.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Two-way sync between Google calendar list entries and local calendar rows of account type
 * net.ixsaza.gcal.
 */
public class ModelGCalCalendar {

    /**
     * Columns read for full calendar rows; isEqual, deviceToServer and the dirty check in
     * syncCalendars read _id, _sync_id, name, location, color, timezone and dirty from these.
     */
    public final static String[] PROJECTION_CALENDAR = new String[] {
        "_id",
        "account_name",
        "account_type",
        "_sync_id",
        "calendar_displayName",
        "name",
        "calendar_location",
        "calendar_color",
        "calendar_timezone",
        "dirty"
    };

    /**
     * Build a reverse index of all calendar IDs
     */
    public static BiMap<String, Long> buildCalendarIndex(ContentResolver r) {
        // Maps each local Google calendar's server id (_sync_id) to its local _id; the selection
        // leaves out rows of other account types.
        return SyncUtils.buildIndexAndCloseCursor(r.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
            new String[] { 
                "_sync_id",
                "_id"
            },
            " account_type = ?",
            new String[] { "net.ixsaza.gcal" }, 
            null));
    }

    /**
     * Compare equality of comparable fields between a database record and a server record.
     */
    public static boolean isEqual(ContentValues cv, CalendarListEntry calendar) {
        // Compares only name, location, timezone and color, so a change limited to other columns
        // such as the display name does not count as a difference. The local color int is first
        // turned into a string, e.g. 0xFF3366CC into "#3366cc".
        if (!calendar.getSummary().equals(cv.getAsString("name")))
            return false;

        // TextUtils.equals treats two nulls as equal, so a calendar with no location on either
        // side matches.
        if (!TextUtils.equals(calendar.getLocation(), cv.getAsString("calendar_location")))
            return false;

        if (!calendar.getTimeZone().equals(cv.getAsString("calendar_timezone")))
            return false;

        if (!calendar.getBackgroundColor().equals(colorDeviceToServer(cv.getAsInteger("calendar_color"))))
            return false;
        
        return true;
    }
    
    /**
     * Copy a calendar from the device database into a new CalendarListEntry object.
     */
    public static CalendarListEntry deviceToServer(ContentValues cv) {
        return deviceToServer(cv, null);
    }

	/**
	 * Writes into dest when one is given, so the patch path in syncCalendars overwrites the
	 * fetched server entry in place with the local values before sending it.
	 */
	public static CalendarListEntry deviceToServer(ContentValues folder, CalendarListEntry dest) {
	    if (dest == null) 
	        dest = new CalendarListEntry();
	    
	    dest.setId(folder.getAsString("_sync_id"));
	    dest.setBackgroundColor(colorDeviceToServer(folder.getAsInteger("calendar_color")));
	    dest.setSummary(folder.getAsString("name"));
	    dest.setLocation(folder.getAsString("calendar_location"));
	    dest.setTimeZone(folder.getAsString("calendar_timezone"));
	    
	    return dest;
    }
	
	/**
	 * Copies a calendar list entry from the server into values for a database record.
	 */
	public static ContentValues serverToDevice(GCalSyncEngine parent, CalendarListEntry folder) {
	    // The row is marked clean (dirty 0) with sync_events 1, and the server id goes into
	    // _sync_id, which the lookups and the deletion pass key on; the summary fills both name
	    // and display name.
	    ContentValues cv = new ContentValues();
	    cv.put("name", folder.getSummary());
	    cv.put("account_name", "Google Calendar");
        cv.put("account_type", "net.ixsaza.gcal");
        cv.put("ownerAccount", parent.mAccount.mUsername);
        cv.put("calendar_color", colorServerToDevice(folder.getBackgroundColor()));
        cv.put("calendar_displayName", folder.getSummary());
        cv.put("calendar_location", folder.getLocation());
        cv.put("calendar_timezone", folder.getTimeZone());
        cv.put("sync_events", 1);
        cv.put("_sync_id", folder.getId());
        cv.put("dirty", 0);
        
        return cv;
	}
	
	static Uri.Builder getContentUri()
	{
		// Every local read and write in this class goes through this URI, which carries the
		// account name, the account type and caller_is_syncadapter=true.
		return PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", "Google Calendar")
        	.appendQueryParameter("account_type", "net.ixsaza.gcal")
        	.appendQueryParameter("caller_is_syncadapter", "true");
	}
	
	/**
	 * Sync with Google using JSON batch calls to reduce HTTP requests.
	 */
    public static void syncCalendars(final GCalSyncEngine parent) throws IOException {
	    final ContentResolver r = parent.mCtx.getContentResolver();
        // Shared by the queued callbacks and by direct edits in each pass; it is cleared between
        // passes only after applyChanges has applied it.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        // First, request a list of all folders from the server.
        BatchRequest request = parent.mClient.batch();

        // The callback for this single list request fills mCalendars and the reminder index keyed
        // by calendar id; its failure callback throws an IOException.
        parent.mClient.calendarList().list().queue(request, new JsonBatchCallback<CalendarList>() {
            @Override
            public void onSuccess(CalendarList items, HttpHeaders responseHeaders) throws IOException {
                for (CalendarListEntry folder : items.getItems()) {
                    parent.mCalendars.add(folder);
                    parent.mCalendarRemindersIndex.put(folder.getId(), folder.getDefaultReminders());
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                throw new IOException("Error receiving the list of task lists, stop the sync");
            }
        });

        // Only the list request is queued at this point, and ops is still empty.
        applyChanges(r, request, ops);
        
        //
        // Map updates to Google and list of retrieved folders to fix.
        //
        request = parent.mClient.batch();
        ops.clear();
        // Server ids seen in this pass, used below to find local rows whose calendar is no longer
        // in the server list.
        HashSet<String> calendarsRetrieved = new HashSet<String>();
        
        for (CalendarListEntry folder : parent.mCalendars) {
            final String uid = folder.getId();
            calendarsRetrieved.add(uid);
            
            Cursor folderCursor = r.query(
                getContentUri().build(), 
                PROJECTION_CALENDAR,
                "_sync_id=? AND account_type=?", 
                new String[] { uid, "net.ixsaza.gcal" }, 
                null);

            if (folderCursor == null) {
                continue;
            }

            ParcelableEntityIterator iter = PIOwnCalendarContract.CalendarEntity.newEntityIterator(folderCursor);
            // _id stays 0 only when no local row matches, which triggers the insert below; it is
            // also set for rows equal to the server entry, so those are not inserted again.
            long _id = 0;
            while (iter.hasNext()) {
                ParcelableEntity e = iter.next();
                _id = e.getEntityValues().getAsLong("_id");
                if (!isEqual(e.getEntityValues(), folder)) {
                    // folder differs from the server
                    int dirty = e.getEntityValues().getAsInteger("dirty");
                    _id = e.getEntityValues().getAsLong("_id");
                    
                    // A dirty local row wins: its values are copied onto the server entry and
                    // patched, and PatchCallback clears dirty only if the patch succeeds. A clean
                    // row takes the server's values instead.
                    if (dirty == 1) {
                        deviceToServer(e.getEntityValues(), folder);
                        
                        parent.mClient.calendarList().patch(folder.getId(), folder)
                            .queue(request, new PatchCallback(_id, ops));
                    } else {
                        // we need to update fields on the device
                        ops.add(ContentProviderOperation.newUpdate(
                            getContentUri().appendPath("" + _id).build())
                                .withValues(serverToDevice(parent, folder))
                            .build());
                    }
                }
            }
            iter.close();
            if (_id == 0) { // unsynced new folder
                ContentValues cv = serverToDevice(parent, folder);
                ops.add(ContentProviderOperation.newInsert(getContentUri().build())
                        .withValues(cv)
                        .build());
            }
        }

        // Handle deletions.
        Cursor folderCursor = r.query(
            getContentUri().build(), 
                new String[] { "_sync_id", "_id" },
                "account_type=?",
                new String[] { "net.ixsaza.gcal" }, 
                null);
        // Every local Google calendar whose _sync_id was not in the fetched list is deleted; a row
        // with a null _sync_id also fails the contains check and is deleted.
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                do {
                    if (!calendarsRetrieved.contains(folderCursor.getString(0))) {
                        ops.add(ContentProviderOperation.newDelete(
                                getContentUri()
                                .appendPath("" + folderCursor.getLong(1)).build())
                                .build());
                    }
                } while (folderCursor.moveToNext());
            }
            folderCursor.close();
        }

        // Send all remaining updates to Google.
        applyChanges(r, request, ops);
        
        // Lastly, send folder updates to the server.
        ArrayList<ParcelableEntity> modifiedCalendars = getModifiedCalendars(r);
        
        // Rows patched successfully in the reconcile pass had dirty cleared when that pass was
        // applied. This list therefore holds dirty rows whose patch failed, rows the server list
        // did not cover, and rows equal to the server entry but still marked dirty.
        if (modifiedCalendars.size() != 0) {
	        request = parent.mClient.batch();
	        ops.clear();
	        
	        for (ParcelableEntity e : modifiedCalendars) {
	            CalendarListEntry f = deviceToServer(e.getEntityValues());
	            // A row without a server id cannot be patched and is skipped.
	            if (TextUtils.isEmpty(f.getId()))
	                continue;

	            parent.mClient.calendarList().patch(f.getId(), f)
	                .queue(request, new PatchCallback(e.getEntityValues().getAsLong("_id"), ops));
	        }

	        // Send all remaining updates to Google.
	        if (request.size() != 0) {
	            // Patch callbacks add their dirty-clearing updates to ops while execute runs, so
	            // the apply below must come after it.
	            request.execute();
	        }

	        // Provider errors are only logged, so the sync goes on and the affected rows keep
	        // dirty set.
	        if (ops.size() != 0) {
	            try {
	                r.applyBatch("net.ixsaza.informant.provider.calendar", ops);
	            } catch (Exception e1) {
	                Log.e("PIA3", "", e1);
	            }
	        }
        }
	}
	
	/**
	 * Executes the queued server calls first, because their success callbacks append to ops, then
	 * applies all of ops in one provider batch. A provider error is logged and not rethrown, while
	 * an IOException from the server batch propagates to the caller.
	 */
	private static void applyChanges(ContentResolver r, BatchRequest request,
	        ArrayList<ContentProviderOperation> ops) throws IOException {
	    if (request.size() != 0) {
            request.execute();
        }

        if (ops.size() != 0) {
            try {
                r.applyBatch("net.ixsaza.informant.provider.calendar", ops);
                
            } catch (Exception e1) {
               Log.e("PIA3", "Error while applying changes", e1);
            }
        }
	}
	
    /**
     * Returns full rows still marked dirty; the deleted = 0 condition is added only when
     * Utils.isAPI(14) is true.
     */
    public static ArrayList<ParcelableEntity> getModifiedCalendars(ContentResolver r) {
        ArrayList<ParcelableEntity> out = new ArrayList<ParcelableEntity>();
        Cursor folderCursor = r.query(
            getContentUri().build(),
            PROJECTION_CALENDAR,
            " dirty = 1 AND "
            + (Utils.isAPI(14) ? "deleted = 0 AND " : "") +
                " account_type = ?",
            new String[] { "net.ixsaza.gcal" }, null);

        if (folderCursor != null) {
            ParcelableEntityIterator iter = PIOwnCalendarContract.CalendarEntity.newEntityIterator(folderCursor);
            while (iter.hasNext()) {
                ParcelableEntity fe = iter.next();
                out.add(fe);
            }
            iter.close();
        }
        
        return out;
    }
    
    public static ArrayList<String> getDeletedCalendars(ContentResolver r) {
        ArrayList<String> out = new ArrayList<String>();
        
        // When Utils.isAPI(14) is false, no query is made and the list stays empty.
        if (!Utils.isAPI(14)) {
            return out;
        }
        
        Cursor folderCursor = r.query(
            getContentUri().build(),
            new String[] { "_sync_id" },
            " deleted = 1 AND  account_type = ?",
            new String[] { "net.ixsaza.gcal" }, 
            null);

        if (folderCursor != null) {
            while (folderCursor.moveToNext()) {
                out.add(folderCursor.getString(0));
            }
            folderCursor.close();
        }

        return out;
    }
    
    /**
     * Convert integer color to HEX string used in Google Calendar REST API.
     */
    private static String colorDeviceToServer(int googleCalColor) {
        // Keeps only the low 24 bits and drops alpha: 0xFF3366CC gives "#3366cc" in lowercase hex.
        return String.format("#%02x%02x%02x",
                googleCalColor >> 16 & 0xFF,
                googleCalColor >> 8 & 0xFF,
                googleCalColor & 0xFF
        );
    }
    
    /**
     * Convert hex color string to integer used to display on Android.
     */
    private static int colorServerToDevice(String googleCalColor) {
        try {
            // Expects "#" plus six hex digits: "#3366cc" parses to r 0x33, g 0x66 and b 0xcc and
            // returns 0xFF3366CC with full alpha. Empty input, any other length or bad digits give
            // Color.BLACK.
            if (TextUtils.isEmpty(googleCalColor) || googleCalColor.length() != 7) {
                return Color.BLACK;
            }
    
            int colorR = Integer.parseInt(googleCalColor.substring(1, 3), 16);
            int colorG = Integer.parseInt(googleCalColor.substring(3, 5), 16);
            int colorB = Integer.parseInt(googleCalColor.substring(5, 7), 16);
    
            return 0xff << 24 | colorR << 16 | colorG << 8 | colorB;
            
        } catch (Exception e) {
            Log.e("PIA3", "GCal color parsing exception", e);
            return Color.BLACK;
        }
    }
    
    /**
     * On a successful insert, it stores the server-assigned id in the local row's _sync_id and
     * clears dirty, finding the row by the _id in the values given to the constructor; a failure
     * adds nothing.
     */
    static class InsertCallback extends JsonBatchCallback<CalendarListEntry> {
        ContentValues cv;
        ArrayList<ContentProviderOperation> ops;
        
        public InsertCallback(ContentValues cv, ArrayList<ContentProviderOperation> ops) {
            this.cv = cv;
            this.ops = ops;
        }
        
        @Override
        public void onSuccess(CalendarListEntry folder, HttpHeaders responseHeaders) throws IOException {
            ContentValues cv = new ContentValues();
            cv.put("_sync_id", folder.getId());
            cv.put("dirty", 0);
            ops.add(ContentProviderOperation
                .newUpdate(getContentUri().appendPath(this.cv.getAsString("_id")).build())
                .withValues(cv).build());
            
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
       }
    }
    
    /**
     * Holds the local _id of the patched row and the shared ops list; success queues a dirty=0
     * update, while failure adds nothing, so the row stays dirty for the next pass or sync.
     */
    static class PatchCallback extends JsonBatchCallback<CalendarListEntry> {
        long _id;
        ArrayList<ContentProviderOperation> ops;
        
        public PatchCallback(long _id, ArrayList<ContentProviderOperation> ops) { 
            this._id = _id;
            this.ops = ops; 
        }

        @Override
        public void onSuccess(CalendarListEntry folder, HttpHeaders responseHeaders) throws IOException {
            ops.add(ContentProviderOperation
                .newUpdate(getContentUri().appendPath("" + _id).build())
                .withValue("dirty", 0).build());

        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }
    }
    
    /**
     * On success it removes local rows of this account type by server id rather than by local _id;
     * a failure adds nothing.
     */
    static class DeleteCallback extends JsonBatchCallback<Void> {
        String uid;
        ArrayList<ContentProviderOperation> ops;
        
        public DeleteCallback(String uid, ArrayList<ContentProviderOperation> ops) { 
            this.uid = uid;
            this.ops = ops; 
        }

        @Override
        public void onSuccess(Void aVoid, HttpHeaders responseHeaders) throws IOException {
            ops.add(ContentProviderOperation
                .newDelete(getContentUri().build())
                .withSelection("_sync_id=? AND account_type = ?",
                        new String[] {uid, "net.ixsaza.gcal"}).build());
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }
    }
    
}

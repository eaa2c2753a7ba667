/*
 * Runs one Google Calendar sync for an account: it authenticates with OAuth2 under the account
 * name, builds a Calendar API client, then syncs calendars and afterwards events. It passes itself
 * to ModelGCalCalendar and ModelGCalEvent so they can use the shared client and fill the shared
 * index fields. The local calendar index is built only after the calendar pass has written its
 * inserts and deletes. On success the sync times are saved; on any exception an error broadcast is
 * sent instead.
 */
package net.ixsaza.pi3.sync.net.google.calendar;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.EventReminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.google.calendar.model.ModelGCalCalendar;
import net.ixsaza.pi3.sync.net.google.calendar.model.ModelGCalEvent;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;

public class GCalSyncEngine extends BaseSyncEngine {

    /**
     * Created fresh in each syncAccount call; the model classes and getServerTime use it, so they
     * may run only after it is built.
     */
    public Calendar mClient;

    // calendar id -> default reminders
    public HashMap<String, List<EventReminder>> mCalendarRemindersIndex;
    /**
     * Server calendar list entries collected by the first batch in
     * ModelGCalCalendar.syncCalendars; reset to empty at the start of each sync.
     */
    public ArrayList<CalendarListEntry> mCalendars;

    // Google calendar id <-> local calendar id
    public BiMap<String, Long> mCalendarIndex;
    /**
     * Created empty just before the event pass.
     */
    public HashMap<String, String> mEventCalendarIndex;

    /** Setting (default shared preferences): the Calendar service's root URL in place of the library's. */
    public static final String PREF_ROOT_URL = "googleCalendarRootUrl";

    /**
     * Falls back to the library's default root URL when the preference is unset.
     */
    public static String getRootUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_ROOT_URL, Calendar.DEFAULT_ROOT_URL);
    }

    public GCalSyncEngine(Context ctx) {
        super(ctx);
    }

    @Override
    public void syncAccount(SyncAccount account) {
        if (isSyncing(account.mId)) {
            // Only one simultaneous sync per account.
            return;
        }
        super.syncAccount(account);
        startSync(account.mId);

        try {
            Log.e("PIA3", "GCal sync started");
            reportProgress(R.string.message_sync_authenticating, -1, -1);

            // Captured before any network work, so mLastSync records when this sync began, not
            // when it ended.
            long now = System.currentTimeMillis();

            HashSet<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/calendar"); // read/write access

            GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(mCtx, scopes);
            cred.setSelectedAccountName(account.mUsername);

            mClient = new Calendar.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), cred)
               .setApplicationName("PocketInformantAndroid/4.0")
               .setRootUrl(getRootUrl(mCtx))
               .build();

            reportProgress(R.string.message_sync_folders, -1, -1);
            mCalendars = new ArrayList<CalendarListEntry>();
            mCalendarRemindersIndex = new HashMap<String, List<EventReminder>>();
            ModelGCalCalendar.syncCalendars(this);
            Log.e("PIA3", "GCal: Calendars synced");

            // build calendar index from local database
            mCalendarIndex = ModelGCalCalendar.buildCalendarIndex(mCtx.getContentResolver());
            mEventCalendarIndex = new HashMap<String, String>();

            reportProgress(R.string.message_sync_events, -1, -1);
            ModelGCalEvent.syncEvents(this);
            Log.e("PIA3", "GCal: Events synced");

            // Save server sync time and client sync time
            account.mLastServerChange = getServerTime();
            account.mLastSync = now;


            // Reached only after both passes and the server-time request succeed; an exception
            // skips it and leaves the previous sync times in place.
            SyncPrefs.getInstance(mCtx).updateAccount(account);

            Log.e("PIA3", "GCal sync finished");
        } catch (Exception e) {
            Log.e("PIA3", "GCal sync exception", e);
            mCtx.sendBroadcast(new Intent("net.ixsaza.informant.sync.net.SyncService.ACTION_SHOW_ERROR")
                .putExtra("stringResource", R.string.error_google_calendar_sync));
        } finally {
            // Runs on success and failure alike, so the account is released for its next sync even
            // after an error.
            reportFinish();
            endSync(account.mId);
        }
    }

    /**
     * Use the Date header from a simple HTTP request to the Google servers to determine the current time
     */
    public long getServerTime() throws Exception {
        // Any calendar-list request works here, because only the response's Date header is read;
        // executeUnparsed leaves the body unparsed.
        Calendar.CalendarList.List requestServerTime = mClient.calendarList().list();
        HttpResponse resp = requestServerTime.executeUnparsed();
        String date = resp.getHeaders().getDate();
        resp.disconnect();
        // The header uses English day and month names, so Locale.US keeps parsing independent of
        // the device locale; a missing or malformed header makes parse throw, which ends the sync
        // in syncAccount's catch.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        Date serverDate = formatter.parse(date);
        return serverDate.getTime();
    }
}

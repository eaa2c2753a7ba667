/*
 * Exposes a SQLite store of tasks, notes, folders, contexts, tags, reminders, attachments,
 * accounts and related records through content URIs, plus a few non-table URIs for preferences,
 * theme colours, backup, restore and alarm scheduling. Each incoming URI is turned into an integer
 * code by sUriMatcher, and query, insert, update and delete switch on that code to pick a table or
 * view. Writes stamp sync and date columns before they reach the database, keep derived columns
 * and tags_sync rows in step, reschedule alarms, and queue a change record. The queued records are
 * sent as one delayed broadcast from a main-looper Handler. initialize must run before any write
 * path, because it opens mDb and creates mAlarm; shutdown clears them, and backup and restore call
 * it around their file copies.
 */
package net.ixsaza.pi3.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.alerts.AlertService;
import net.ixsaza.pi3.alerts.LocationReceiver;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

import org.json.JSONObject;

/**
 * Relies on the inherited mDb field, which initialize sets and shutdown clears. Every method here
 * that touches mDb or mAlarm therefore assumes initialize has run and no shutdown is pending.
 */
public class PIProvider extends SQLiteContentProvider {

    /**
     * Match codes for sUriMatcher. Most record types come as a pair: the plain code addresses the
     * whole table, and the _ID code addresses one row whose id is the last path segment. The
     * query, update and delete switches all depend on that pairing.
     */
    private static final int TASKS = 1;
    private static final int TASKS_ID = 2;
    private static final int TASKS_BY_DAY = 3;
    private static final int STATS_TASKS_FOLDERS = 4;
    private static final int STATS_TASKS_CONTEXTS = 5;
    private static final int STATS_TASKS_TAGS = 6;

    /**
     * CALENDAR_INFO is matched by its own switch cases in query, insert and update. It has no _ID
     * variant, so single-row access always goes through a selection.
     */
    private static final int CALENDARS = 10;
    private static final int CALENDARS_ID = 11;
   	private static final int CALENDAR_INFO = 300;

    private static final int CONTEXTS = 20;
    private static final int CONTEXTS_ID = 21;

    private static final int FOLDERS = 30;
    private static final int FOLDERS_ID = 31;

    private static final int TAGS = 40;
    private static final int TAGS_ID = 41;
	private static final int TASKS_TAGS = 50;
	
	private static final int NOTES = 70;
	private static final int NOTES_ID = 71;
	private static final int NOTES_TAGS = 80;
	private static final int STATS_NOTES_FOLDERS = 82;
	private static final int STATS_NOTES_TAGS = 83;

    private static final int ACCOUNT = 100;
    private static final int ACCOUNT_ID = 101;

	private static final int ATTACHMENTS = 200;
	private static final int ATTACHMENTS_ID = 201;
    private static final int ATTACHMENTS_NAME = 202;

	private static final int REMINDERS = 210;
	private static final int REMINDERS_ID = 211;
	
	private static final int TASK_ALERTS = 220;
	private static final int TASK_ALERTS_ID = 221;

	private static final int SMART_GROUPS = 230;
	private static final int SMART_GROUPS_ID = 231;
	
	private static final int LOCATIONS = 240;
	private static final int LOCATIONS_ID = 241;
	
	private static final int ATTENDEES = 250;
	private static final int ATTENDEES_ID = 251;
	
	private static final int CONTACTS = 260;
	private static final int CONTACTS_ID = 261;
	
	private static final int EVENT_TEMPLATES = 500;
	private static final int EVENT_TEMPLATES_ID = 501;
	private static final int TASK_TEMPLATES = 502;
	private static final int TASK_TEMPLATES_ID = 503;
	
	/**
	 * BACKUP and RESTORE are served by query rather than by insert or update. The query returns a
	 * cursor holding the backup path, or null after a restore.
	 */
	private static final int BACKUP = 1000;
	private static final int RESTORE = 1001;

	/**
	 * Codes for the non-table URIs. query answers the first four with a one-row MatrixCursor. Only
	 * update acts on the two alarm codes.
	 */
	private static final int THEME_ID = 1500;
	private static final int PREF_STRING_KEY = 1501;
	private static final int PREF_INT_KEY = 1502;
	private static final int PREF_BOOL_KEY = 1503;
	
	private static final int SCHEDULE_ALARM = 2000;
	private static final int SCHEDULE_ALARM_REMOVE = 2001;
	
    /**
     * Subfolder name under the app's private files directory. All attachment files are stored and
     * looked up there.
     */
    public static final String ATTACHMENTS_FOLDER = "attachments";

    /**
     * SQL_WHERE_ID carries a placeholder, so whichever method uses it must also supply the id as a
     * selection argument. SQL_WHERE_NOT_DELETED is the soft-delete filter that query adds for
     * ordinary callers.
     */
    protected static final String GENERIC_ID = "_id";
    protected static final String SQL_WHERE_ID = "_id=?";
    protected static final String SQL_WHERE_NOT_DELETED = "deleted=0";

	/**
	 * Maps the single pseudo-column _count to COUNT(*). The private query installs it only when
	 * the projection is exactly { "_count" }, so a caller can ask for a row count through a normal
	 * projection.
	 */
	private static final HashMap<String, String> sCountProjectionMap;
      
    /**
     * Built with -1 as the no-match code. An unknown URI therefore matches none of the cases:
     * query and insert return null, while update and delete return 0.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(-1);

	static {
		sUriMatcher.addURI("net.ixsaza.informant.data", "calendars",			CALENDARS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "calendars/#",		CALENDARS_ID);
		sUriMatcher.addURI("net.ixsaza.informant.data", "calendar_info",		CALENDAR_INFO);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasks",				TASKS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasks/#",			TASKS_ID);
        // The two * segments are the start and end Julian days of the window, read as path
        // segments 2 and 3. For example, tasks/whenbyday/100/106 asks for the window from day 100
        // to day 106.
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasks/whenbyday/*/*", TASKS_BY_DAY);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasksStatsFolders",	STATS_TASKS_FOLDERS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasksStatsContexts",	STATS_TASKS_CONTEXTS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tasksStatsTags",		STATS_TASKS_TAGS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "contexts",			CONTEXTS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "contexts/#",			CONTEXTS_ID);
        sUriMatcher.addURI("net.ixsaza.informant.data", "folders",			FOLDERS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "folders/#",			FOLDERS_ID);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tags",				TAGS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "tags/#",				TAGS_ID);

        sUriMatcher.addURI("net.ixsaza.informant.data", "tasks_tags",			TASKS_TAGS);
		
        sUriMatcher.addURI("net.ixsaza.informant.data", "notes",				NOTES);
        sUriMatcher.addURI("net.ixsaza.informant.data", "notes/#",			NOTES_ID);
        sUriMatcher.addURI("net.ixsaza.informant.data", "notes_tags",			NOTES_TAGS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "notesStatsFolders",	STATS_NOTES_FOLDERS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "notesStatsTags",		STATS_NOTES_TAGS);
		
        sUriMatcher.addURI("net.ixsaza.informant.data", "sync_accounts",		ACCOUNT);
        sUriMatcher.addURI("net.ixsaza.informant.data", "sync_accounts/#",	ACCOUNT_ID);
		
		sUriMatcher.addURI("net.ixsaza.informant.data", "attachments",		ATTACHMENTS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "attachments/#",		ATTACHMENTS_ID);
        // The * segment is a file name inside the attachments folder. It is served by openFile,
        // not by query.
        sUriMatcher.addURI("net.ixsaza.informant.data", "attachment_file/*",	ATTACHMENTS_NAME);

		sUriMatcher.addURI("net.ixsaza.informant.data", "reminders",			REMINDERS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "reminders/#",		REMINDERS_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "task_alerts",		TASK_ALERTS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "task_alerts/#",		TASK_ALERTS_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "smartGroups",		SMART_GROUPS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "smartGroups/#",		SMART_GROUPS_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "locations",			LOCATIONS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "locations/#",		LOCATIONS_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "attendees",			ATTENDEES);
        sUriMatcher.addURI("net.ixsaza.informant.data", "attendees/#",		ATTENDEES_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "contacts",			CONTACTS);
        sUriMatcher.addURI("net.ixsaza.informant.data", "contacts/#",			CONTACTS_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "event_templates",	EVENT_TEMPLATES);
        sUriMatcher.addURI("net.ixsaza.informant.data", "event_templates/#",	EVENT_TEMPLATES_ID);
		sUriMatcher.addURI("net.ixsaza.informant.data", "task_templates",		TASK_TEMPLATES);
        sUriMatcher.addURI("net.ixsaza.informant.data", "task_templates/#",	TASK_TEMPLATES_ID);

		sUriMatcher.addURI("net.ixsaza.informant.data", "backup",				BACKUP);
		sUriMatcher.addURI("net.ixsaza.informant.data", "restore",			RESTORE);

        // theme/# takes a numeric theme id. The pref URIs take the preference key as their single
        // * segment.
        sUriMatcher.addURI("net.ixsaza.informant.data", "theme/#",			THEME_ID);
        sUriMatcher.addURI("net.ixsaza.informant.data", "prefString/*",		PREF_STRING_KEY);
        sUriMatcher.addURI("net.ixsaza.informant.data", "prefInt/*",			PREF_INT_KEY);
        sUriMatcher.addURI("net.ixsaza.informant.data", "prefBool/*",			PREF_BOOL_KEY);

        // These two URIs have no table behind them. An update on either one only asks mAlarm to
        // reschedule, and the second one passes true.
        sUriMatcher.addURI("net.ixsaza.informant.data", "schedule_alarms",			SCHEDULE_ALARM);
        sUriMatcher.addURI("net.ixsaza.informant.data", "schedule_alarms_remove",	SCHEDULE_ALARM_REMOVE);
		
		// Filled once in the static block and never changed afterwards. It is therefore shared
		// read-only by all queries.
		sCountProjectionMap = new HashMap<String, String>();
        sCountProjectionMap.put("_count", "COUNT(*)");
    }

    private Context mContext;
	private ContentResolver mContentResolver;
   	private PIDatabaseHelper mDbHelper;

	/**
	 * Set to this in initialize, so getInstance returns null until the provider has started. After
	 * backup or restore it still refers to the same object.
	 */
	private static PIProvider mInstance;

	protected static PIProvider getInstance() {
		return mInstance;
	}

	/**
	 * Creates the attachments folder when it is missing, but not the file itself; the returned
	 * File may not exist yet. dataName is joined to the path unchanged, which is why callers
	 * confirm the result with isInAttachmentsFolder before touching it.
	 */
	public static File getAttachmentFile(Context context, String dataName) {
	    String folderPath = context.getFilesDir().getAbsolutePath() + "/" + PIProvider.ATTACHMENTS_FOLDER;
	    File folder = new File(folderPath);
        if (!folder.exists() ) {
            folder.mkdir();
        }
        String path = context.getFilesDir().getAbsolutePath() + "/" + PIProvider.ATTACHMENTS_FOLDER + "/" + dataName;
	    return new File(path);
	}
 
	/**
	 * Deletes the file only when its canonical parent is the attachments folder. A name that leads
	 * anywhere else is ignored, and any exception is logged and swallowed, so the caller never
	 * sees a failure.
	 */
	public static void deleteAttachmentFile(Context context, String dataUri) {
	    try {
            File file = getAttachmentFile(context, dataUri);
            if (isInAttachmentsFolder(context, file)) file.delete();
	    } catch (Exception e) {
	        Log.e("PIA3", "", e);
	    }
	}

	/**
	 * Compares canonical paths, which resolves .. and symbolic links before the check. For
	 * example, the name ../x resolves to a parent of filesDir and gives false, and a/b has parent
	 * attachments/a, which also gives false. A canonicalisation IOException counts as outside.
	 */
	private static boolean isInAttachmentsFolder(Context context, File file) {
		try {
			File folder = new File(context.getFilesDir().getAbsolutePath() + "/" + PIProvider.ATTACHMENTS_FOLDER).getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return folder.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns bare file names rather than paths, which is the form doMaintenance compares against
	 * the last segments of data_uri. When the folder does not exist, the result is an empty array.
	 */
	public static String[] getAllAttachmentFiles(Context context) {
        String folderPath = context.getFilesDir().getAbsolutePath() + "/" + PIProvider.ATTACHMENTS_FOLDER;
        File folder = new File(folderPath);
        if (!folder.exists() ) {
            return new String[0];
        } else {
            return folder.list();
        }
	}

	@Override
	public boolean onCreate() {
		super.onCreate();
		try {
            Log.d("PIA3", "PIProvider.onCreate()");
            return initialize();
        } catch (RuntimeException ex) {
            Log.e("PIA3", "Cannot start provider", ex);
            return false;
        }
	}

	
	/**
	 * Reuses an existing manager when there is one. It first requests the schedule wake lock from
	 * the manager, then asks it to schedule the next alarm with false.
	 */
	protected void initAlarm() {
        mAlarm = getOrCreateAlarmManager();
	    mAlarm.getScheduleNextAlarmWakeLock();
	    mAlarm.scheduleNextAlarm(false);
	}

	/**
	 * The insert, update and delete paths for reminders and tasks, the alarm URIs and the
	 * broadcast receiver all call methods on this field. Those paths therefore need initialize to
	 * have reached initAlarm.
	 */
	protected PIAlarmManager mAlarm;
	
	/**
	 * Synchronized so that two threads arriving together still create a single manager. Later
	 * calls return the same instance.
	 */
	synchronized PIAlarmManager getOrCreateAlarmManager() {
	    if (mAlarm == null) mAlarm = new PIAlarmManager(mContext);
	    return mAlarm;
	}

	@Override
	public void shutdown() {
		Log.d("PIA3", "PIProvider.shutdown()");
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return PIDatabaseHelper.getInstance(context);
	}

	/**
	 * The order of steps matters. The context and resolver come first, then the helper and a
	 * writable mDb, then the receiver, and the alarm last, since scheduling may read data that is
	 * already open. The method is also called again after backup and restore to reopen the
	 * database.
	 */
	private boolean initialize() {
	    Log.d("PIA3", "PIProvider.initialize()");
	    mInstance = this;
	    mContext = getContext();
		mContentResolver = mContext.getContentResolver();
		mDbHelper = (PIDatabaseHelper) getDatabaseHelper();
		mDb = mDbHelper.getWritableDatabase();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction("net.ixsaza.informant.ACTION_DO_MAINTENANCE");

		// On Android 13 and later a receiver registered at runtime must declare whether it is
		// exported. NOT_EXPORTED still receives the system time and storage broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mContext.registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(mIntentReceiver, intentFilter);
		
		postInitialize();
		initAlarm();
		
		return true;
	}
	
	/**
	 * Runs PostInitializeThread so that its work happens off the thread that is starting the
	 * provider.
	 */
	protected void postInitialize() {
		PostInitializeThread t = new PostInitializeThread();
		t.start();
	}
	
	/**
	 * Starts a new background thread on each call. The receiver calls this when the time zone
	 * changes and when device storage becomes available again.
	 */
	protected void updateTimezoneDependentFields() {
	    TimezoneCheckerThread t = new TimezoneCheckerThread();
        t.start();
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        mDb.beginTransaction();
        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // Each result is stored at index i before the next operation runs. A
                // back-reference can therefore only point to a lower index.
                results[i] = operation.apply(this, results, i + 1);
                i++;
            }
            mDb.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            Log.d("PIA3", "batch failed: " + e.getLocalizedMessage());
            throw e;
        } finally {
            mDb.endTransaction();
        }
        return results;
	}

    @Override
    public String getType(Uri uri) {
    	return null;
    }

    @Override 
    public Cursor query(Uri uri, String[] projectionArg, String selection, String[] selectionArgs, String sortOrder) {
    	if (mDbHelper == null) return null;
    	Cursor cursor;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    
            int table = sUriMatcher.match(uri);
            switch (table) {
            	case TASKS_ID:
                case CALENDARS_ID:
                case CONTEXTS_ID:
                case FOLDERS_ID:
                case TAGS_ID:
                case NOTES_ID:
                case ACCOUNT_ID:
                case ATTACHMENTS_ID:
                case REMINDERS_ID:
                case TASK_ALERTS_ID:
                case SMART_GROUPS_ID:
                case LOCATIONS_ID:
                case ATTENDEES_ID:
                case CONTACTS_ID:
                case EVENT_TEMPLATES_ID:
                case TASK_TEMPLATES_ID:
                    // appendWhere puts _id=? ahead of the caller's selection in the final SQL. The
                    // id from path segment 1 is therefore passed through insertSelectionArg so
                    // that it binds to that placeholder.
                    selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
                    qb.appendWhere(SQL_WHERE_ID);
                    break;
            }

            String newSelection;
            // Stats views, join views, task alerts, calendar_info, accounts and backup or restore
            // are read unfiltered. So is any URI carrying caller_is_syncadapter=true, which means
            // sync adapters also see rows with deleted=1. Every other query gets the soft-delete
            // filter.
            if (table == STATS_TASKS_FOLDERS || table == STATS_TASKS_CONTEXTS || table == STATS_TASKS_TAGS || table == TASKS_TAGS || 
            		table == NOTES_TAGS || table == TASK_ALERTS || table == CALENDAR_INFO || table == STATS_NOTES_FOLDERS || table == STATS_NOTES_TAGS ||
            		table == ACCOUNT || table == ACCOUNT_ID || table == BACKUP || table == RESTORE ||
            		"true".equals(uri.getQueryParameter("caller_is_syncadapter")))
            	newSelection = selection;
            else newSelection = TextUtils.isEmpty(selection) ? SQL_WHERE_NOT_DELETED : SQL_WHERE_NOT_DELETED + " AND (" + selection + ")";	    
            
            switch (table) {
            case TASKS:
            case TASKS_ID:
            	qb.setTables("view_tasks");
            	break;
            case TASKS_BY_DAY:
	            // A non-numeric day throws IllegalArgumentException here. The outer catch turns
	            // that into a logged error and a null cursor.
	            long startDay = 0;
	            try {
	                startDay = Long.valueOf(uri.getPathSegments().get(2)).longValue();
	            } catch (NumberFormatException e) {
	                throw new IllegalArgumentException("Cannot parse begin " + uri.getPathSegments().get(2));
	            }

	            long endDay = 0;
	            try {
	                endDay = Long.valueOf(uri.getPathSegments().get(3)).longValue();
	            } catch (NumberFormatException e) {
	                throw new IllegalArgumentException("Cannot parse end " + uri.getPathSegments().get(3));
	            }
            	// Returns straight from handleTaskQuery, which calls qb.query itself. This cursor
            	// therefore does not get the notification URI that the private query sets.
            	return handleTaskQuery(qb, startDay, endDay, projectionArg, newSelection, selectionArgs, sortOrder);
            case STATS_TASKS_FOLDERS:
            	qb.setTables("view_tasks_folders");
            	break;
            case STATS_TASKS_CONTEXTS:
                qb.setTables("view_tasks_contexts");
                break;
            case STATS_TASKS_TAGS:
                qb.setTables("view_tasks_tags");
                break;
            case TASKS_TAGS:
            	qb.setTables("view_tasks_tags_details");
            	break;
            case NOTES_TAGS:
            	qb.setTables("view_notes_tags_details");
            	break;
            case STATS_NOTES_FOLDERS:
                qb.setTables("view_notes_folders");
                break;
            case STATS_NOTES_TAGS:
                qb.setTables("view_notes_tags");
                break;
            case CALENDARS:
            case CALENDARS_ID:
                qb.setTables("calendars");
                break;
            case CALENDAR_INFO:
                qb.setTables("calendar_info");
                break;
            case CONTEXTS:
            case CONTEXTS_ID:
                qb.setTables("view_contexts");
                break;
            case FOLDERS:
            case FOLDERS_ID:
                qb.setTables("view_folders");
                break;
            case TAGS:
            case TAGS_ID:
            	// With an account_id parameter, tags are read from the per-account view and
            	// limited to that account. For example, newSelection deleted=0 with account 3
            	// becomes (deleted=0) AND account_id=3.
            	String account = uri.getQueryParameter("account_id");
            	if (account == null) {
            		qb.setTables("view_tags");
            	} else {
                	qb.setTables("view_tags_sync");
                	String accountSelection = (TextUtils.isEmpty(newSelection) ? "" : "(" + newSelection + ") AND ") + "account_id" + "=" + account;
                	newSelection = accountSelection;
            	}
                break;
            case NOTES:
            case NOTES_ID:
            	qb.setTables("view_notes");
            	break;
            case ACCOUNT:
            case ACCOUNT_ID:
            	qb.setTables("sync_accounts");
            	break;  
            case ATTACHMENTS:
            case ATTACHMENTS_ID:
            	qb.setTables("attachments");
            	break;
            case REMINDERS:
            case REMINDERS_ID:
            	qb.setTables("reminders");
            	break;
            case TASK_ALERTS:
            case TASK_ALERTS_ID:
            	qb.setTables("view_task_alerts");
            	break;
            case SMART_GROUPS:
            case SMART_GROUPS_ID:
            	qb.setTables("smart_groups");
            	break;
            case LOCATIONS:
            case LOCATIONS_ID:
            	qb.setTables("locations");
            	break;
            case ATTENDEES:
            case ATTENDEES_ID:
            	qb.setTables("attendees");
            	break;
            case CONTACTS:
            case CONTACTS_ID:
            	qb.setTables("contacts");
            	break;
            case EVENT_TEMPLATES:
            case EVENT_TEMPLATES_ID:
            	qb.setTables("event_templates");
            	break;
            case TASK_TEMPLATES:
            case TASK_TEMPLATES_ID:
            	qb.setTables("task_templates");
            	break;
            case BACKUP:
            	// Closes and reopens the database through doBackup. The returned cursor holds the
            	// path of the temporary copy, or is null if the copy failed.
            	return doBackup(uri.getQueryParameter("backup_prefix"));
            case RESTORE:
            	// doRestore replaces the database file with the named file and reopens it. The
            	// query itself yields null whether or not the restore succeeded.
            	String dbFileName = uri.getQueryParameter("restore_file_name");
            	doRestore(dbFileName);
            	return null;

            case THEME_ID:
                // Answers with a single row of _id and color. The colour comes from ThemePrefs for
                // the id in path segment 1.
                int themeId = Integer.parseInt(uri.getPathSegments().get(1));
                int themeColor = ThemePrefs.getInstance(mContext).getColor(themeId);
                MatrixCursor matrixCursorTheme = new MatrixCursor(new String[] { "_id", "color" });
                matrixCursorTheme.addRow(new Object[] { themeId, themeColor });
                return matrixCursorTheme;
                                
            // The three pref codes each return a single key/value row for the key in path segment
            // 1. The boolean variant stores its value as 1 or 0.
            case PREF_STRING_KEY:
                String keyString = uri.getPathSegments().get(1);
                String valString = Prefs.getInstance(mContext).getString(keyString);
                MatrixCursor matrixCursorString = new MatrixCursor(new String[] { "key", "value" });
                matrixCursorString.addRow(new Object[] { keyString, valString });
                return matrixCursorString;
                               
            case PREF_INT_KEY:
                String keyInt = uri.getPathSegments().get(1);
                int valInt = Prefs.getInstance(mContext).getInt(keyInt);
                MatrixCursor matrixCursorInt = new MatrixCursor(new String[] { "key", "value" });
                matrixCursorInt.addRow(new Object[] { keyInt, valInt });
                return matrixCursorInt;
                                
            case PREF_BOOL_KEY:
                String keyBool = uri.getPathSegments().get(1);
                boolean valBool = Prefs.getInstance(mContext).getBoolean(keyBool);
                MatrixCursor matrixCursorBool = new MatrixCursor(new String[] { "key", "value" });
                matrixCursorBool.addRow(new Object[] { keyBool, valBool ? 1 : 0 });
                return matrixCursorBool;
            
                default:
                return null;
            }
            
            // Every table branch that breaks out of the switch ends here. This path applies the
            // _count mapping and the notification URI.
            cursor = query(db, qb, projectionArg, newSelection, selectionArgs, sortOrder, null, null);
            return cursor;
        } catch(Exception ex) {
        	Log.e("PIA3", "PIProvider.query()", ex);
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    	int table = sUriMatcher.match(uri);
    	switch (table) {
        case ATTACHMENTS_NAME:
        	String dataUri = uri.getLastPathSegment();
        	if (dataUri.endsWith(".mp4")) dataUri = dataUri.substring(0, dataUri.length() - 4);
        	File file = getAttachmentFile(mContext, dataUri);
        	if (!isInAttachmentsFolder(mContext, file)) throw new FileNotFoundException(dataUri);
        	ParcelFileDescriptor pfd = null;
        	try {
        		// Creates an empty file when none exists, so that opening a new name for writing
        		// succeeds. Any mode containing w, such as w, rw or wt, opens the file read-write;
        		// every other mode opens it read-only.
        		if (!file.exists()) file.createNewFile();
        		pfd = ParcelFileDescriptor.open(file, mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY);
        	} catch (Exception e) {
        		Log.e("PIA3", "", e);
        		throw new FileNotFoundException(dataUri);
        	}
        	return pfd;
        default:
        	return super.openFile(uri, mode);
    	}
    }
    
    
	/**
	 * Turns a projection of exactly _count into COUNT(*) through sCountProjectionMap. The cursor
	 * is registered on the root PIContract.CONTENT_URI, which is the same URI notifyChange
	 * announces, so any write refreshes every cursor built here.
	 */
	private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projectionArg, String newSelectionTest, String[] newWhereArgs, String sortOrderArg, String groupBy, String limit) {
		if (projectionArg != null && projectionArg.length == 1 && "_count".equals(projectionArg[0])) {
			qb.setProjectionMap(sCountProjectionMap);
		}
		
		Cursor cursor = qb.query(db, projectionArg, newSelectionTest, newWhereArgs, groupBy, null, sortOrderArg, limit);
		if (cursor != null) cursor.setNotificationUri(mContentResolver, PIContract.CONTENT_URI);
		return cursor;
	}
	
	
    /**
     * Selects tasks relevant to the day window from startDay to endDay. Four date clauses always
     * apply. The preference-driven clauses come in two groups: the *Today flags add rows only when
     * the window contains today's Julian day, and the *1DayEveryday flags add rows only when the
     * window is a single day. All clauses are joined with OR, so each one widens the result.
     */
    private Cursor handleTaskQuery(SQLiteQueryBuilder qb, long startDay, long endDay, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	boolean undatedInTodayToday;
    	boolean overdueShownInTodayToday;
    	boolean starredShownWhenBothDate;
    	
    	boolean undatedInTodayEveryday;
    	boolean overdueShownInTodayEveryday;
    	boolean starredShownWhenBothDateEveryday;
    	
		Prefs prefs = Prefs.getInstance(mContext);
    	undatedInTodayToday = prefs.getBoolean("taskUndatedToday");
    	overdueShownInTodayToday = prefs.getBoolean("taskOverdueToday");
    	starredShownWhenBothDate = prefs.getBoolean("taskStarredToday");           

    	undatedInTodayEveryday = prefs.getBoolean("taskUndated1DayEveryday");
    	overdueShownInTodayEveryday = prefs.getBoolean("taskOverdue1DayEveryday");
    	starredShownWhenBothDateEveryday = prefs.getBoolean("taskStarred1DayEveryday");

		
		Log.i("PIA3", "Tasks query from " + startDay + " to " + endDay);
        long t1 = System.currentTimeMillis();
                
        // For example, with todayJD 103 and a window of 100 to 106, the taskUndatedToday,
        // taskOverdueToday and taskStarredToday flags can apply. A window of 100 to 100 enables
        // only the everyday flags.
        int todayJD = UtilsDate.getTodayJulianDay();

		qb.setTables("view_tasks");

		qb.appendWhere("(endDay>=? AND startDay<=? AND startDay>0)");  // Dated span overlaps the window
		qb.appendWhere(" OR (completedDay>=? AND completedDay<=?)");  // Completed inside the window
		qb.appendWhere(" OR (startDay<=? AND startDay>0 AND endDay=0)");  // No due day, started before end of window
		qb.appendWhere(" OR (endDay>=? AND endDay<=? AND startDay=0)");  // Only a due day, inside the window
		
		if ((undatedInTodayToday && todayJD >= startDay && todayJD <= endDay) || (undatedInTodayEveryday && startDay == endDay)) {
			qb.appendWhere(" OR (startDay=0 AND endDay=0)");  // No dates at all
		}
		
		// Today's day number is written into the SQL directly rather than bound. The seven bound
		// arguments below therefore still line up with the placeholders of the four base clauses
		// only.
		if (overdueShownInTodayToday && todayJD >= startDay && todayJD <= endDay) {
			qb.appendWhere(" OR (startDay<" + todayJD + " OR endDay<" + todayJD + ")");
		}
		
		if ((starredShownWhenBothDate && todayJD >= startDay && todayJD <= endDay) || (starredShownWhenBothDateEveryday && startDay == endDay)) {
			qb.appendWhere(" OR (starred=1)");
		}
		
		// In a single-day window, this catches tasks that start or end before that day. For
		// example, a window of 100 to 100 adds startDay<100 OR endDay<100.
		if (overdueShownInTodayEveryday && startDay == endDay) {
			qb.appendWhere(" OR (startDay<" + startDay + " OR endDay<" + startDay + ")");
		}
		
		// The order must match the placeholders in the base clauses: endDay>=start, startDay<=end,
		// completedDay>=start, completedDay<=end, startDay<=end, endDay>=start, endDay<=end.
		String[] dateSelectionArgs = new String[] {
				String.valueOf(startDay), String.valueOf(endDay),
				String.valueOf(startDay), String.valueOf(endDay),
				String.valueOf(endDay), String.valueOf(startDay), String.valueOf(endDay)};

		// The date arguments come before the caller's arguments because the appendWhere text
		// precedes the caller's selection in the built SQL.
		String[] newSelectionArgs = selectionArgs == null ? dateSelectionArgs : Utils.combine(new String[][] { dateSelectionArgs, selectionArgs });
		Cursor cursor = qb.query(mDb, projection, selection, newSelectionArgs, null /* groupBy*/, null, sortOrder);
		
	
		long t2 = System.currentTimeMillis();
	    Log.i("PIA3", "Tasks query took " + (t2 - t1) + "ms");  
       	
		return cursor;
    }

	@Override
    protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {

        final int table = sUriMatcher.match(uri);
        
        long rowID = 0;
        Uri resultUri = null;
        
        updateDirty(table, values);
        updateCreatedDate(table, values);
        
        switch (table) {
		case CALENDARS:
            rowID = mDbHelper.getInserter("calendars").insert(values);
            sendUpdateNotification("calendars", rowID, callerIsSyncAdapter);
			break;
        case CONTEXTS:
            rowID = mDbHelper.getInserter("contexts").insert(values);
	        sendUpdateNotification("contexts", rowID, callerIsSyncAdapter);
			break;
        case FOLDERS:
            rowID = mDbHelper.getInserter("folders").insert(values);
	        sendUpdateNotification("folders", rowID, callerIsSyncAdapter);
	        break;
        // Tags keep only their data in the tags table; sync state lives in tags_sync. The cloud id
        // and dirty flag are therefore removed from values and remembered, and deleted is dropped
        // entirely. A tags row is inserted only if some values remain; otherwise rowID is 0 and
        // the method ends by returning null.
        case TAGS:
        {
        	String cloudId = null;
        	int dirty = 0;
        	if (values.containsKey("_sync_id")) {
        		cloudId = values.getAsString("_sync_id");
        		values.remove("_sync_id");
        	}
        	if (values.containsKey("deleted")) values.remove("deleted");
        	if (values.containsKey("dirty")) {
        		dirty = values.getAsInteger("dirty");
        		values.remove("dirty");
        	}
        	String userTagId = uri.getQueryParameter("account_id");
        	
        	if (values.size() != 0) {
        		rowID = mDbHelper.getInserter("tags").insert(values);
        	} else {
        		rowID = 0;
        	}
        	// One sync row per account for the new tag
        	mDb.execSQL("INSERT INTO tags_sync(account_id,tag_id,dirty) SELECT _id," + rowID + ",1 FROM sync_accounts");
			if (userTagId != null && cloudId != null) {
				ContentValues cv = new ContentValues();
				cv.put("_sync_id", cloudId);
				cv.put("dirty", dirty);
	        	mDb.update("tags_sync", cv, "account_id=" + userTagId + " AND tag_id=" + rowID, null);
			}
	        sendUpdateNotification("tags", rowID, callerIsSyncAdapter);
	        break; 
        }
        case TASKS_TAGS:
            rowID = mDbHelper.getInserter("tasks_tags").insert(values);
            sendUpdateNotification("tasks_tags", rowID, callerIsSyncAdapter);
	        break;
        case TASKS:
        	// Derives startDay, endDay, completedDay and the raw date strings from the millisecond
        	// fields before the row is written.
        	updateTaskDates(values);
            rowID = mDbHelper.getInserter("tasks").insert(values);
            sendUpdateNotification("tasks", rowID, callerIsSyncAdapter);
	        break;
        case NOTES:
        	if (!values.containsKey("createdDate")) values.put("createdDate", System.currentTimeMillis());
        	// createdDate is already set by this point. updateNoteDates uses it to fill createdDay
        	// and also stamps modifiedDate.
        	updateNoteDates(values);
            rowID = mDbHelper.getInserter("notes").insert(values);
            sendUpdateNotification("notes", rowID, callerIsSyncAdapter);
	        break;
        case NOTES_TAGS:
            rowID = mDbHelper.getInserter("notes_tags").insert(values);
            sendUpdateNotification("notes_tags", rowID, callerIsSyncAdapter);
	        break;
        case ACCOUNT:
            rowID = mDbHelper.getInserter("sync_accounts").insert(values);
	        sendUpdateNotification("sync_accounts", rowID, callerIsSyncAdapter);
			break;
        case ATTACHMENTS:
            rowID = mDbHelper.getInserter("attachments").insert(values);
			break;
        case REMINDERS:
            rowID = mDbHelper.getInserter("reminders").insert(values);
            try {
            // parent_type 1 marks a reminder whose parent is a task, the same meaning
            // deleteTaskAlarms and updateTasksHasAlarm use. If parent_type or parent_id is
            // missing, the exception is swallowed and the reminder row is kept.
            if (values.getAsInteger("parent_type").intValue() == 1) {
            	String taskId = values.getAsString("parent_id");
            	ContentValues value = new ContentValues();
                value.put("has_alarm", 1);
                mDb.update("tasks", value, GENERIC_ID + "=" + taskId, null);
            }
            } catch (Exception e) { /*  NOP */ }
            // Any new reminder can change which alarm fires next, so the schedule and the alert
            // notification are refreshed after the insert.
            mAlarm.scheduleNextAlarm(false);
	        sendUpdateNotification("reminders", rowID, callerIsSyncAdapter);
            AlertService.updateAlertNotification(mContext);
			break;
        case TASK_ALERTS:
            rowID = mDbHelper.getInserter("task_alerts").insert(values);
			break;
        case SMART_GROUPS:
        	// The raw predicate is saved together with its parsed selection from ModelSmartGroup.
        	// That way readers do not have to parse it again.
        	if (values.containsKey("predicate")) {
                values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
        	}
            rowID = mDbHelper.getInserter("smart_groups").insert(values);
            sendUpdateNotification("smartGroups", rowID, callerIsSyncAdapter);
			break;
        case LOCATIONS:
            rowID = mDbHelper.getInserter("locations").insert(values);
	        sendUpdateNotification("locations", rowID, callerIsSyncAdapter);
            // Location rows feed location-based reminders, so those registrations are rebuilt
            // after every insert.
            LocationReceiver.registerReminders(mContext);
	        break;
        case ATTENDEES:
            rowID = mDbHelper.getInserter("attendees").insert(values);
	        sendUpdateNotification("attendees", rowID, callerIsSyncAdapter);
			break;
        case CONTACTS:
            rowID = mDbHelper.getInserter("contacts").insert(values);
			break;
		case CALENDAR_INFO:
			rowID = mDbHelper.getInserter("calendar_info").insert(values);
			break;
        case EVENT_TEMPLATES:
        	rowID = mDbHelper.getInserter("event_templates").insert(values);
	        sendUpdateNotification("event_templates", rowID, callerIsSyncAdapter);
			break;
        case TASK_TEMPLATES:
        	rowID = mDbHelper.getInserter("task_templates").insert(values);
	        sendUpdateNotification("task_templates", rowID, callerIsSyncAdapter);
			break;
		}
        
        // The inserters' results are checked here. Any value of 0 or below, including the
        // untouched 0 for unknown codes, yields null.
        if (rowID <= 0) return null;
        resultUri = ContentUris.withAppendedId(uri, rowID);
        return resultUri;
    }

	@Override
	protected void notifyChange(boolean syncToNetwork) {
		mContentResolver.notifyChange(PIContract.CONTENT_URI, null, syncToNetwork);
	}
    

	/**
	 * Returns a new array one longer than args with arg in the last slot. A null args gives a
	 * one-element array; for example, {"a"} plus "b" gives {"a", "b"}.
	 */
	private String[] appendArg(String[] args, String arg) {
		String[] newArgs = new String[(args == null ? 1 : args.length + 1)];
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = args[i];
			}
		}
		newArgs[newArgs.length-1] = arg;
		return newArgs;
	}
	
	/**
	 * For syncable record types it sets dirty=1 unless the caller already supplied dirty. A sync
	 * adapter can therefore write dirty=0 to clear the flag. Join tables, task alerts, accounts
	 * and calendar_info are left untouched.
	 */
	private void updateDirty(int table, ContentValues values) {
        if (table != TASKS && table != TASKS_ID && table != CALENDARS && table != CALENDARS_ID && table != CONTEXTS && table != CONTEXTS_ID &&
        	table != FOLDERS && table != FOLDERS_ID && table != TAGS && table != TAGS_ID &&
        	table != ATTENDEES && table != ATTENDEES_ID && table != CONTACTS && table != CONTACTS_ID &&
        	table != EVENT_TEMPLATES && table != EVENT_TEMPLATES_ID && table != TASK_TEMPLATES && table != TASK_TEMPLATES_ID &&
			table != NOTES && table != NOTES_ID && table != ATTACHMENTS && table != ATTACHMENTS_ID && table != REMINDERS && table != REMINDERS_ID &&
			table != SMART_GROUPS && table != SMART_GROUPS_ID && table != LOCATIONS && table != LOCATIONS_ID) return;
		if (!values.containsKey("dirty")) values.put("dirty", 1);
	}
	
	/**
	 * Only insertInTransaction calls this, so existing rows keep their creation time. createdDate
	 * is milliseconds, and tasks also get created_day as today's Julian day. Both are filled only
	 * when absent.
	 */
	private void updateCreatedDate(int table, ContentValues values) {
        if (table == TASKS || table == TASKS_ID || table == CALENDARS || table == CALENDARS_ID || table == CONTEXTS || table == CONTEXTS_ID ||
        	table == FOLDERS || table == FOLDERS_ID ||
        	table == ATTENDEES || table == ATTENDEES_ID || table == CONTACTS || table == CONTACTS_ID ||
        	table == EVENT_TEMPLATES || table == EVENT_TEMPLATES_ID || table == TASK_TEMPLATES || table == TASK_TEMPLATES_ID ||
        	table == NOTES || table == NOTES_ID || table == ATTACHMENTS || table == ATTACHMENTS_ID || table == REMINDERS || table == REMINDERS_ID ||
        	table == SMART_GROUPS || table == SMART_GROUPS_ID || table == LOCATIONS || table == LOCATIONS_ID) {
        	if (!values.containsKey("createdDate")) values.put("createdDate", System.currentTimeMillis());
        }

        if (table == TASKS || table == TASKS_ID) {
        	if (!values.containsKey("created_day")) values.put("created_day", UtilsDate.getTodayJulianDay());
		}
	}
	

	/**
	 * For each date key that is present, it stores the Julian day and, for start and end, an RFC
	 * 2445 string from Time.format2445. A value of 0 means unset and gives day 0 with a null raw
	 * string. Keys that are absent are left alone, so a partial update does not clear other dates.
	 */
	private void updateTaskDates(ContentValues values) {
		if (values.containsKey("startDate")) {
			long startDate = values.getAsLong("startDate");
			if (startDate == 0) {
				values.put("startDay", 0);
				values.putNull("startRaw");
			} else {
				int startDay = UtilsDate.getJulianDay(startDate);
				values.put("startDay", startDay);
				Time time = new Time();
				time.set(startDate);
				values.put("startRaw", time.format2445());
			}
		}
		if (values.containsKey("endDate")) {
			long endDate = values.getAsLong("endDate");
			if (endDate == 0) {
				values.put("endDay", 0);
				values.putNull("endRaw");
			} else {
				values.put("endDay", UtilsDate.getJulianDay(endDate));
				Time time = new Time();
				time.set(endDate);
				values.put("endRaw", time.format2445());
			}
		}
		if (values.containsKey("completed")) {
			long completedDate = values.getAsLong("completed");
			if (completedDate == 0) {
				values.put("completedDay", 0);
			} else {
				values.put("completedDay", UtilsDate.getJulianDay(completedDate));
			}
		}
	}
	
	/**
	 * Uses the same convention as updateTaskDates: millisecond fields become Julian day columns,
	 * and 0 maps to day 0. It also runs on every note update, so modifiedDate advances on each
	 * edit unless the caller supplies one.
	 */
	private void updateNoteDates(ContentValues values) {
		if (values.containsKey("createdDate")) {
			long createdDate = values.getAsLong("createdDate");
			if (createdDate == 0) {
				values.put("createdDay", 0);
			} else {
				values.put("createdDay", UtilsDate.getJulianDay(createdDate));
			}
		}
		if (values.containsKey("pinDate")) {
			long pinDate = values.getAsLong("pinDate");
			if (pinDate == 0) {
				values.put("pinDay", 0);
			} else {
				values.put("pinDay", UtilsDate.getJulianDay(pinDate));
			}
		}
		if (values.containsKey("completedDate")) {
			long completedDate = values.getAsLong("completedDate");
			if (completedDate == 0) {
				values.put("completedDay", 0);
			} else {
				values.put("completedDay", UtilsDate.getJulianDay(completedDate));
			}
		}
		if (!values.containsKey("modifiedDate")) values.put("modifiedDate", System.currentTimeMillis());
	}

	// Update
	
    @Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs, boolean callerIsSyncAdapter) {
        int tableCode = sUriMatcher.match(uri);
        long rowID = 0;

        switch (tableCode) {
        case TASKS_ID:
        case ACCOUNT_ID:
        case ATTACHMENTS_ID:
        case NOTES_ID:
        case REMINDERS_ID:
        case TASK_ALERTS_ID:
        case SMART_GROUPS_ID:
        case LOCATIONS_ID:
        case ATTENDEES_ID:
        case CONTACTS_ID:
        case CALENDARS_ID:
        case CONTEXTS_ID:
        case FOLDERS_ID:
        case TAGS_ID:
        case EVENT_TEMPLATES_ID:
        case TASK_TEMPLATES_ID:
        	selectionArgs = new String[] { uri.getLastPathSegment() };
        	selection = SQL_WHERE_ID;
        	// Safe to parse without a check because the # pattern in sUriMatcher only matches
        	// digits.
        	rowID = Long.parseLong(selectionArgs[0]);
        	break;
        }

        updateDirty(tableCode, values);

        int count;
        switch (tableCode) {
        case TASKS:
        case TASKS_ID:
        	updateTaskDates(values);
            count = mDb.update("tasks", values, selection, selectionArgs);
            sendUpdateNotification("tasks", rowID, callerIsSyncAdapter);
            // Tasks can carry location reminders, so every task update rebuilds the location
            // registrations.
            LocationReceiver.registerReminders(mContext);
            break;
        case NOTES:
        case NOTES_ID:
        	updateNoteDates(values);
            count = mDb.update("notes", values, selection, selectionArgs);
            sendUpdateNotification("notes", rowID, callerIsSyncAdapter);
            break;
        case ACCOUNT:
        case ACCOUNT_ID:
        	count = mDb.update("sync_accounts", values, selection, selectionArgs);
            // A new account colour is copied to the account's task and note calendars. The
            // selection appears twice in that SQL, so the arguments are doubled; for example,
            // {"5"} becomes {"5", "5"}. A failure here is ignored, and the account update still
            // counts.
            if (values.containsKey("color")) {
            	try {
            		ContentValues v = new ContentValues();
            		v.put("calendar_color", values.getAsInteger("color"));
                	mDb.update("calendars", v, GENERIC_ID + " IN (SELECT taskCalendarId FROM sync_accounts" +
                			" WHERE " + selection + ") OR " + GENERIC_ID + " IN (SELECT noteCalendarId FROM sync_accounts" +
                			" WHERE " + selection + ")", selectionArgs == null ? null : Utils.combine(new String[][] { selectionArgs, selectionArgs }));
            	} catch (Exception ex) { /* NOP */ }
            }
            sendUpdateNotification("sync_accounts", rowID, callerIsSyncAdapter);
        	break;
        case ATTACHMENTS:
        case ATTACHMENTS_ID:
            count = mDb.update("attachments", values, selection, selectionArgs);
            sendUpdateNotification("attachments", rowID, callerIsSyncAdapter);
        	break;
        case REMINDERS:
        case REMINDERS_ID:
            // Alerts are cleared using the selection before the update, while it still matches the
            // reminders as they were. has_alarm is recomputed afterwards, then the alarm schedule
            // is refreshed.
            deleteTaskAlarms(selection, selectionArgs);
        	count = mDb.update("reminders", values, selection, selectionArgs);
            updateTasksHasAlarm();
            mAlarm.scheduleNextAlarm(false);
            sendUpdateNotification("reminders", rowID, callerIsSyncAdapter);
            AlertService.updateAlertNotification(mContext);
        	break;
        case TASK_ALERTS:
        case TASK_ALERTS_ID:
            count = mDb.update("task_alerts", values, selection, selectionArgs);
        	break;
        case SMART_GROUPS:
        case SMART_GROUPS_ID:
        	if (values.containsKey("predicate")) {
                values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
        	}
            count = mDb.update("smart_groups", values, selection, selectionArgs);
            sendUpdateNotification("smartGroups", rowID, callerIsSyncAdapter);
        	break;
        case LOCATIONS:
        case LOCATIONS_ID:
            count = mDb.update("locations", values, selection, selectionArgs);
            sendUpdateNotification("locations", rowID, callerIsSyncAdapter);
            LocationReceiver.registerReminders(mContext);
        	break;
        case ATTENDEES:
        case ATTENDEES_ID:
            count = mDb.update("attendees", values, selection, selectionArgs);
            sendUpdateNotification("attendees", rowID, callerIsSyncAdapter);
        	break;
        case CONTACTS:
        case CONTACTS_ID:
            count = mDb.update("contacts", values, selection, selectionArgs);
            break;
        case CALENDAR_INFO:
            count = mDb.update("calendar_info", values, selection, selectionArgs);
            break;
        case CALENDARS:
        case CALENDARS_ID:
        	count = mDb.update("calendars", values, selection, selectionArgs);
        	// Mirrors a calendar colour back into the color column of any account whose task or
        	// note calendar is among the updated calendars.
        	if (values.containsKey("calendar_color")) {
        		ContentValues v = new ContentValues();
        		v.put("color", values.getAsInteger("calendar_color"));
        		mDb.update("sync_accounts", v, "taskCalendarId IN (SELECT " + GENERIC_ID + " FROM calendars WHERE " + selection + ")", selectionArgs);
	            mDb.update("sync_accounts", v, "noteCalendarId IN (SELECT " + GENERIC_ID + " FROM calendars WHERE " + selection + ")", selectionArgs);
        	}
        	sendUpdateNotification("calendars", rowID, callerIsSyncAdapter);
        	break;
        case CONTEXTS:
        case CONTEXTS_ID:
        	count = mDb.update("contexts", values, selection, selectionArgs);
        	sendUpdateNotification("contexts", rowID, callerIsSyncAdapter);
            break;
        case FOLDERS:
        case FOLDERS_ID:
        	count = mDb.update("folders", values, selection, selectionArgs);
        	sendUpdateNotification("folders", rowID, callerIsSyncAdapter);
            break;
            
        // Splits the values. dirty, deleted and _sync_id go to tags_sync, and the rest goes to
        // tags. A sync adapter changes only its own account's tags_sync rows. Other callers may
        // not set _sync_id, and their dirty and deleted values apply to every account's row of the
        // matched tags.
        case TAGS:
        case TAGS_ID:
        {
        	// Sync state lives in tags_sync, the rest in tags
        	ContentValues valuesTagSync = new ContentValues();
        	if (values.containsKey("dirty")) {
        		valuesTagSync.put("dirty", values.getAsInteger("dirty"));
        		values.remove("dirty");
        	}
        	if (values.containsKey("deleted")) {
        		valuesTagSync.put("deleted", values.getAsInteger("deleted"));
        		values.remove("deleted");
        	}
        	if (values.containsKey("_sync_id")) {
        		valuesTagSync.put("_sync_id", values.getAsString("_sync_id"));
        		values.remove("_sync_id");
        	}
        	String userId = null;
        	if (callerIsSyncAdapter) {
            	userId = uri.getQueryParameter("account_id");
                if (valuesTagSync.size() != 0) {
                	count = mDb.update("tags_sync", valuesTagSync, "tag_id IN (SELECT " + GENERIC_ID + 
                		" FROM tags" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")" +
                		" AND account_id=" + userId, selectionArgs);
                } else {
                	count = 0;
                }
        	} else {
        		// For ordinary callers updateDirty has already added dirty=1. Each account's
        		// tags_sync row for the matched tags is therefore marked dirty by any edit.
        		if (valuesTagSync.containsKey("_sync_id")) valuesTagSync.remove("_sync_id");
                if (valuesTagSync.size() != 0) {
                	count = mDb.update("tags_sync", valuesTagSync, "tag_id IN (SELECT " + GENERIC_ID + 
                		" FROM view_tags" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
                } else {
                	count = 0;
                }
        	}

        	// When tag data changes, the count from the tags update replaces the tags_sync count.
        	// If a sync adapter made the change, the other accounts' rows are marked dirty so they
        	// pick it up as well.
        	if (values.size() != 0) {
        		count = mDb.update("tags", values, selection, selectionArgs);
        		if (userId != null) {
        			ContentValues v = new ContentValues();
        			v.put("dirty", 1);
                	mDb.update("tags_sync", v, "account_id!=" + userId + " AND tag_id IN (SELECT " + GENERIC_ID +
                    		" FROM tags" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
        		}
        	}
        	sendUpdateNotification("tags", rowID, callerIsSyncAdapter);
        	break;
        }
        case EVENT_TEMPLATES:
        case EVENT_TEMPLATES_ID:
        	count = mDb.update("event_templates", values, selection, selectionArgs);
        	sendUpdateNotification("event_templates", rowID, callerIsSyncAdapter);
            break;
        case TASK_TEMPLATES:
        case TASK_TEMPLATES_ID:
        	count = mDb.update("task_templates", values, selection, selectionArgs);
        	sendUpdateNotification("task_templates", rowID, callerIsSyncAdapter);
            break;
        
        // An update on this URI only asks mAlarm to reschedule, here with false. It writes no rows
        // and reports 0.
        case SCHEDULE_ALARM:
        	mAlarm.scheduleNextAlarm(false);
        	count = 0;
        	break;
            
        case SCHEDULE_ALARM_REMOVE:
        	mAlarm.scheduleNextAlarm(true);
        	count = 0;
        	break;
            
        default:
        	count = 0;
        }
        
        return count;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs, boolean callerIsSyncAdapter) {
        int tableCode = sUriMatcher.match(uri);
        long rowID = 0;
        int count = 0;
        boolean processed = false; 

        switch (tableCode) {
        case TASKS_ID:
        case ACCOUNT_ID:
        case ATTACHMENTS_ID:
        case NOTES_ID:
        case REMINDERS_ID:
        case TASK_ALERTS_ID:
        case SMART_GROUPS_ID:
        case LOCATIONS_ID:
        case ATTENDEES_ID:
        case CONTACTS_ID:
        case CALENDARS_ID:
        case CONTEXTS_ID:
        case FOLDERS_ID:
        case EVENT_TEMPLATES_ID:
        case TASK_TEMPLATES_ID:
        case TAGS_ID:
        	// As in update, a single-row URI overrides the caller's selection with its own id.
        	selectionArgs = new String[] { uri.getLastPathSegment() };
        	selection = SQL_WHERE_ID;
        	rowID = Long.parseLong(selectionArgs[0]);
        	break;
        }

        // Changes not coming from a sync adapter only mark rows as deleted
        if (!callerIsSyncAdapter) {
        	ContentValues values = new ContentValues();
        	values.put("deleted", 1);
        	processed = true;
        	switch (tableCode) {
        	case TASKS:
        	case TASKS_ID:
        		// Before tasks are marked deleted, their subtasks are detached. For example,
        		// deleting task 7 with children 8 and 9 sets parentId 0 and dirty=1 on 8 and 9, so
        		// they stay visible as top-level tasks.
        		ArrayList<String> deletedList = new ArrayList<String>();
	            Cursor idCursor = mDb.query("tasks", new String[] {GENERIC_ID}, selection, selectionArgs, null, null, null);
	            if (idCursor != null) {
	                while (idCursor.moveToNext())
	                	deletedList.add(idCursor.getString(0));
	                idCursor.close();
	            }
	            if (deletedList.size() != 0) {
	    	        ContentValues value = new ContentValues();
	                value.put("parentId", 0);
	                value.put("dirty", 1);
	                mDb.update("tasks", value, "parentId IN (" + Utils.listStrToString(deletedList) + ")", null);	            
	            }
	        	count = mDb.update("tasks", values, selection, selectionArgs);
	            sendUpdateNotification("tasks", rowID, callerIsSyncAdapter);
	            mAlarm.scheduleNextAlarm(false);
	        	break;
        	case NOTES:
        	case NOTES_ID:
	        	count = mDb.update("notes", values, selection, selectionArgs);
	            sendUpdateNotification("notes", rowID, callerIsSyncAdapter);
        		break;
        	case CONTACTS:
        	case CONTACTS_ID:
	        	count = mDb.update("contacts", values, selection, selectionArgs);
        		break;
        	case CONTEXTS:
        	case CONTEXTS_ID:
	        	count = mDb.update("contexts", values, selection, selectionArgs);
	        	sendUpdateNotification("contexts", rowID, callerIsSyncAdapter);
        		break;
        	case FOLDERS:
        	case FOLDERS_ID:
	        	count = mDb.update("folders", values, selection, selectionArgs);
	        	sendUpdateNotification("folders", rowID, callerIsSyncAdapter);
        		break;
        	case TAGS:
        	case TAGS_ID:
	        	// A soft-deleted tag is flagged in every account's tags_sync row. The tags row
	        	// itself stays, so each account can remove the tag on its next sync.
	        	count = mDb.update("tags_sync", values, "tag_id IN (SELECT " + GENERIC_ID + 
                		" FROM view_tags" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
	        	sendUpdateNotification("tags", rowID, callerIsSyncAdapter);
        		break;
        	case EVENT_TEMPLATES:
        	case EVENT_TEMPLATES_ID:
	        	count = mDb.update("event_templates", values, selection, selectionArgs);
	        	sendUpdateNotification("event_templates", rowID, callerIsSyncAdapter);
        		break;
        	case TASK_TEMPLATES:
        	case TASK_TEMPLATES_ID:
	        	count = mDb.update("task_templates", values, selection, selectionArgs);
	        	sendUpdateNotification("task_templates", rowID, callerIsSyncAdapter);
        		break;
        	case ACCOUNT:
        	case ACCOUNT_ID:
        		// Accounts have no soft delete. Clearing processed sends them on to the physical
        		// delete below.
        		processed = false;
        		break;
        	case ATTACHMENTS:
        	case ATTACHMENTS_ID:
	        	count = mDb.update("attachments", values, selection, selectionArgs);
	        	sendUpdateNotification("attachments", rowID, callerIsSyncAdapter);
        		break;
        	case REMINDERS:
        	case REMINDERS_ID:
	            deleteTaskAlarms(selection, selectionArgs);
	        	count = mDb.update("reminders", values, selection, selectionArgs);
	        	updateTasksHasAlarm();
	        	mAlarm.scheduleNextAlarm(false);
	        	sendUpdateNotification("reminders", rowID, callerIsSyncAdapter);
	            AlertService.updateAlertNotification(mContext);
	        	break;
        	case SMART_GROUPS:
        	case SMART_GROUPS_ID:
	        	count = mDb.update("smart_groups", values, selection, selectionArgs);
	        	sendUpdateNotification("smartGroups", rowID, callerIsSyncAdapter);
        		break;
        	case LOCATIONS:
        	case LOCATIONS_ID:
	        	count = mDb.update("locations", values, selection, selectionArgs);
	        	sendUpdateNotification("locations", rowID, callerIsSyncAdapter);
        		break;
        	case ATTENDEES:
        	case ATTENDEES_ID:
	        	count = mDb.update("attendees", values, selection, selectionArgs);
	        	sendUpdateNotification("attendees", rowID, callerIsSyncAdapter);
        		break;
        	default:
        		processed = false;
        		break;
        	}
        }
        
        // The soft-delete branch has already done the work and queued its notification, so the
        // physical deletes below are skipped.
        if (processed) return count;
        
        switch (tableCode) {
        case TASKS:
        case TASKS_ID:
            count = mDb.delete("tasks", selection, selectionArgs);
            sendUpdateNotification("tasks", rowID, callerIsSyncAdapter);
            mAlarm.scheduleNextAlarm(false);
        	break;
        case NOTES:
        case NOTES_ID:
            count = mDb.delete("notes", selection, selectionArgs);
            sendUpdateNotification("notes", rowID, callerIsSyncAdapter);
        	break;
        case ACCOUNT:
        case ACCOUNT_ID:
        	count = mDb.delete("sync_accounts", selection, selectionArgs);
            sendUpdateNotification("sync_accounts", rowID, callerIsSyncAdapter);
        	break;            
        case ATTACHMENTS:
        case ATTACHMENTS_ID:
        	// Remove the stored files as well
        	Cursor cursor = mDb.query("attachments", new String[] { "data_uri" }, selection, selectionArgs, null, null, null);
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        			do {
        				String dataUri = cursor.getString(0);
        				if (!TextUtils.isEmpty(dataUri)) deleteAttachmentFile(mContext, Uri.parse(dataUri).getLastPathSegment());
        			} while (cursor.moveToNext());
        		}
	        	cursor.close();
	        }
            count = mDb.delete("attachments", selection, selectionArgs);
            sendUpdateNotification("attachments", rowID, callerIsSyncAdapter);
        	break;
        case REMINDERS:
        case REMINDERS_ID:
            // The order matches the reminder update: alerts are cleared by the pre-delete
            // selection, then rows are removed, has_alarm is recomputed and the schedule is
            // refreshed.
            deleteTaskAlarms(selection, selectionArgs);
            count = mDb.delete("reminders", selection, selectionArgs);
            updateTasksHasAlarm();
        	mAlarm.scheduleNextAlarm(false);
            AlertService.updateAlertNotification(mContext);
        	break;
        case TASK_ALERTS:
        case TASK_ALERTS_ID:
            count = mDb.delete("task_alerts", selection, selectionArgs);
        	break;
        case SMART_GROUPS:
        case SMART_GROUPS_ID:
            count = mDb.delete("smart_groups", selection, selectionArgs);
            sendUpdateNotification("smartGroups", rowID, callerIsSyncAdapter);
        	break;
        case LOCATIONS:
        case LOCATIONS_ID:
            count = mDb.delete("locations", selection, selectionArgs);
            sendUpdateNotification("locations", rowID, callerIsSyncAdapter);
        	break;
        case ATTENDEES:
        case ATTENDEES_ID:
            count = mDb.delete("attendees", selection, selectionArgs);
            sendUpdateNotification("attendees", rowID, callerIsSyncAdapter);
        	break;
        case CONTACTS:
        case CONTACTS_ID:
            count = mDb.delete("contacts", selection, selectionArgs);
            sendUpdateNotification("contacts", rowID, callerIsSyncAdapter);
        	break;
        case CALENDARS:
        case CALENDARS_ID:
            count = mDb.delete("calendars", selection, selectionArgs);
            sendUpdateNotification("calendars", rowID, callerIsSyncAdapter);
        	break;
        case CONTEXTS:
        case CONTEXTS_ID:
            count = mDb.delete("contexts", selection, selectionArgs);
            sendUpdateNotification("contexts", rowID, callerIsSyncAdapter);
        	break;
        case FOLDERS:
        case FOLDERS_ID:
            count = mDb.delete("folders", selection, selectionArgs);
            sendUpdateNotification("folders", rowID, callerIsSyncAdapter);
        	break;
        case TASKS_TAGS:
        	count = mDb.delete("tasks_tags", selection, selectionArgs);
        	sendUpdateNotification("tasks_tags", rowID, callerIsSyncAdapter);
        	break;
        case NOTES_TAGS:
        	count = mDb.delete("notes_tags", selection, selectionArgs);
        	sendUpdateNotification("notes_tags", rowID, callerIsSyncAdapter);
        	break;

        case TAGS:
        case TAGS_ID:
        {
    		// The other accounts' rows for the matched tags are marked deleted so they can remove
    		// the tag remotely. The calling account's own rows are deleted outright, and that
    		// delete gives the count. Finally, tags rows with no tags_sync row left are deleted.
    		String userId = uri.getQueryParameter("account_id");
    		ContentValues values = new ContentValues();
    		values.put("deleted", 1);

        	mDb.update("tags_sync", values, "account_id!=" + userId + " AND " +
            		"tag_id IN (SELECT " + GENERIC_ID +
            		" FROM view_tags" + 
            		(TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
	        	count = mDb.delete("tags_sync", "account_id=" + userId + " AND tag_id IN (SELECT " + GENERIC_ID + 
	                    " FROM view_tags_sync WHERE account_id=" + userId +
	            		(!TextUtils.isEmpty(selection) ? (" AND " + selection) : "") + ")", selectionArgs);
            // Get rid of orphan tags rows
            mDb.delete("tags", "0=(SELECT COUNT(*) FROM tags_sync WHERE tags_sync.tag_id=tags._id)", null);
            sendUpdateNotification("tags", rowID, callerIsSyncAdapter);
        	break;
        }
        case EVENT_TEMPLATES:
        case EVENT_TEMPLATES_ID:
        	count = mDb.delete("event_templates", selection, selectionArgs);
            sendUpdateNotification("event_templates", rowID, callerIsSyncAdapter);
        	break;
        case TASK_TEMPLATES:
        case TASK_TEMPLATES_ID:
        	count = mDb.delete("task_templates", selection, selectionArgs);
            sendUpdateNotification("task_templates", rowID, callerIsSyncAdapter);
        	break;
        default:
        	count = 0;
        }
        
        return count;
	}
	
    
    /**
     * Lowers its own priority to background before calling doUpdateTimezoneDependentFields, so
     * that work does not compete with the caller's thread.
     */
    private class TimezoneCheckerThread extends Thread {
    	@Override
        public void run() {
             android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
             doUpdateTimezoneDependentFields();
        }
    }

    private void doUpdateTimezoneDependentFields() {
    }

    /**
     * Runs the same routine as TimezoneCheckerThread at background priority. postInitialize starts
     * it during initialize.
     */
    private class PostInitializeThread extends Thread {
    	@Override
        public void run() {
             android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
             doUpdateTimezoneDependentFields();
        }
    }
    
	
	/**
	 * For each reminder matched by the selection whose parent_type is 1, it deletes every
	 * task_alerts row of that parent task. All alerts of that task are removed, not only the ones
	 * tied to the matched reminder.
	 */
	private void deleteTaskAlarms(String whereClause, String[] whereArgs) {
		Cursor cursor = mDb.query("reminders", new String[] { "parent_id", "parent_type" }, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
            	int type = cursor.getInt(1); 
            	if (type == 1) {
	            	long taskId = cursor.getLong(0); 
	            	mDb.delete("task_alerts", "task_id=" + taskId, null);
            	}
            }
            cursor.close();
        }		
	}
	
	/**
	 * Recomputes has_alarm for every task in one statement, not just the tasks that were touched.
	 * MIN clamps the count to 0 or 1; for example, three reminders give 1.
	 */
	private void updateTasksHasAlarm() {
		/* has_alarm is 1 when the task has at least one non-deleted reminder */
		String sql = "UPDATE tasks SET has_alarm=(SELECT MIN(COUNT(*), 1) FROM reminders" + 
			" WHERE parent_type=1 AND reminders.parent_id=tasks._id AND deleted= 0);";
		mDb.execSQL(sql);
	}

    /**
     * Bound to the main looper so that delayed broadcasts fire there whichever thread made the
     * change. When a batch is due, it broadcasts the accumulated list and stops the EmptyService
     * that sendUpdateNotification started when the batch began.
     */
    private final Handler mBroadcastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	Context context = mContext;
        	switch (msg.what) {
            case UPDATE_BROADCAST_MSG:
                doSendUpdateNotification(msg.getData().getParcelableArrayList("data"));
				context.stopService(new Intent(context, EmptyService.class));
                break;
            }
        }
    };
	
    /**
     * Accumulates the changes of the batch in progress. sendUpdateNotification replaces it with a
     * fresh list whenever no batch message is pending.
     */
    static ArrayList<DataUpdateElement> mLastDataUpdateInfo = new ArrayList<PIProvider.DataUpdateElement>();
    
	/**
	 * Each new change cancels the pending message and posts a new one, so the broadcast fires this
	 * long after the last change. For example, changes at 0, 0.5 and 0.9 seconds give one
	 * broadcast at about 1.9 seconds with three elements. Sync-adapter writes wait 30 seconds
	 * instead.
	 */
	private static final long UPDATE_BROADCAST_TIMEOUT_MILLIS = 1000;
	private static final long SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS = 30 * 1000;
	private static final int UPDATE_BROADCAST_MSG = 1;
    
    public static final String ACTION_DATA_CHANGED = "net.ixsaza.informant.provider.ACTION_DATA_CHANGED";

	@SuppressWarnings("unchecked")
	private void sendUpdateNotification(String table, long rowID, boolean callerIsSyncAdapter) {
    	try {
            Context context = mContext;

            // Collect changes and send them in one delayed broadcast
            if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
                mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            } else {
                mLastDataUpdateInfo = new ArrayList<PIProvider.DataUpdateElement>();
				context.startService(new Intent(context, EmptyService.class));
            }
            // The delay is chosen by the most recent caller. A sync write following an ordinary
            // write therefore pushes the whole batch out to 30 seconds.
            long timeout = callerIsSyncAdapter ? SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS : UPDATE_BROADCAST_TIMEOUT_MILLIS;
            Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
            Bundle params = new Bundle();
        	mLastDataUpdateInfo.add(new DataUpdateElement(table, rowID));
            params.putParcelableArrayList("data", (ArrayList<DataUpdateElement>)mLastDataUpdateInfo.clone());
            msg.setData(params);
            mBroadcastHandler.sendMessageDelayed(msg, timeout);
    	} catch(Exception ex) {
    		Log.e("PIA3", "sendUpdateNotification()", ex);
    	}
	}
	
    /**
     * Sends ACTION_DATA_CHANGED with the list of DataUpdateElement records under the extra data. A
     * failure to send is logged and dropped.
     */
    private void doSendUpdateNotification(ArrayList<Parcelable> params) {
        Intent intent = new Intent(ACTION_DATA_CHANGED);

        intent.putParcelableArrayListExtra("data", params);

        try {
            mContext.sendBroadcast(intent, null);
        } catch (Exception ex) {
            Log.e("PIA3", "doSendUpdateNotification()", ex);
        }
    }

	/**
	 * The database path is read before shutdown because shutdown clears mDb. The file is copied
	 * while the database is closed, into a temporary file with the given prefix.
	 * File.createTempFile rejects a prefix shorter than three characters, so that case returns
	 * null. Either way the provider is reinitialised; on success the path comes back in a one-row
	 * cursor under the column named 1.
	 */
	private Cursor doBackup(String prefix) {	
		File dbFile = new File(mDb.getPath());
		File dbTemp;
		shutdown();
		try {
			dbTemp = File.createTempFile(prefix, null);
	        ActionUtils.copyFile(dbFile, dbTemp);

	        MatrixCursor c = new MatrixCursor(new String[] {"1"});
	        c.addRow(new String[] { dbTemp.getAbsolutePath() } );
	        initialize();
	        return c;
		} catch (Exception ex) {
			initialize();
	        return null;
		}
	}
	
	/**
	 * The source file is first copied to a sibling file ending in .restore, then renamed over the
	 * database file. The database file is thus replaced in one step rather than written into in
	 * place. On any failure the copy is deleted and the existing database is reopened.
	 */
	private void doRestore(String fileName) {	
		File dbFile = new File(mDb.getPath());
		File dbCopy = new File(dbFile.getPath() + ".restore");
		shutdown();
		try {
			File dbTemp = new File(fileName);
			// Make sure the target file exists
			dbFile.createNewFile();
	        ActionUtils.copyFile(dbTemp, dbCopy);
	        if (!dbCopy.renameTo(dbFile)) throw new IOException("Cannot replace " + dbFile.getPath());

	        initialize();
		} catch (Exception ex) {
			Log.e("PIA3", "PIProvider.doRestore()", ex);
			dbCopy.delete();
			initialize();
		}
	}
	
	/**
	 * Runs when the maintenance action is broadcast, in the following order. It purges deleted
	 * tasks and notes that were never synced, removes attachment files no row refers to, drops
	 * calendar_info rows for calendars that no longer exist, moves event metadata into description
	 * properties, and deletes temporary files. A single try covers everything, so an exception in
	 * one step skips all the steps after it.
	 */
	private void doMaintenance() {
		try {
			int deletedCount;
	        // Rows with a _sync_id are kept even when deleted, because a sync adapter may still
	        // need to push the deletion.
	        deletedCount = mDb.delete("tasks", "deleted=1 AND _sync_id IS NULL", null);
			Log.i("PIA3", "Maintenance cleared " + deletedCount + " deleted tasks");
	        deletedCount = mDb.delete("notes", "deleted=1 AND _sync_id IS NULL", null);
			Log.i("PIA3", "Maintenance cleared " + deletedCount + " deleted notes");
	        
	        // Delete unused attachments in the file store
			String[] allFiles = getAllAttachmentFiles(mContext);
	        ArrayList<String> attachmentFiles = new ArrayList<String>();
        	Cursor cursor = mDb.query("attachments", new String[] { "data_uri" }, null, null, null, null, null);
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        			do {
        				String dataUri = cursor.getString(0);
        				if (dataUri != null) {
	        				String dataName = Uri.parse(dataUri).getLastPathSegment();
	        				attachmentFiles.add(dataName);
        				}
        			} while (cursor.moveToNext());
        		}
	        	cursor.close();
	        }
        	for (String fileName : allFiles) {
        		if (!attachmentFiles.contains(fileName)) deleteAttachmentFile(mContext, fileName);
        	}
	        
	        // Clear any orphan calendar_info rows
        	ContentResolver resolver = mContext.getContentResolver();
        	// Calendar ids come from the calendar provider through the resolver. calendar_info
        	// rows whose calendar_id is not among them are deleted.
        	cursor = resolver.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
        			new String[] {"_id"}, null, null, null);
            ArrayList<String> calIDsList = new ArrayList<String>();
        	if (cursor != null) {
        		if (cursor.moveToFirst()) {
        			do {
        				String id = cursor.getString(0);
        				calIDsList.add(id);
        			} while (cursor.moveToNext());
        		}
	        	cursor.close();
	        }
	        mDb.delete("calendar_info", "calendar_id NOT IN (" + TextUtils.join(",", calIDsList) + ")", null);
	        
	        // Fix up description metadata
	        cursor = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI,
        			new String[] {"_id"}, null, null, null);
            calIDsList.clear();
        	if (cursor != null) {
        		while (cursor.moveToNext()) {
        			String id = cursor.getString(0);
        			calIDsList.add(id);
        		}
	        	cursor.close();
	        }

        	// Events whose description contains this separator carry JSON after it. The text
        	// before the separator is kept, and the icon and tags from the JSON are written into
        	// it as properties with setPropertyToNotes. Commas in tags become TAG_SEPARATOR.
        	final String metaDataSeparator = "\u2013\u2013PocketInformantMetaData\u2013\u2013\n";
        	cursor = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI,
       			new String[] {"_id", "description"}, null, null, null);
            if (cursor != null) {
            	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        		while (cursor.moveToNext()) {
        			String desc = cursor.getString(1);
        			if (desc != null && desc.indexOf(metaDataSeparator) != -1) {
        				String eventId = cursor.getString(0);
                    	try {
                    		JSONObject metaData = new JSONObject(desc.substring(desc.indexOf(metaDataSeparator) + 28));
                        	String icon = metaData.has("icon") ? metaData.getString("icon") : null;
                        	String tags = metaData.has("tags") ? metaData.getString("tags") : null;
                        	if (tags != null) tags = tags.replace(",", PICalendarContractUtils.TAG_SEPARATOR);
        					desc = desc.substring(0, desc.indexOf(metaDataSeparator));
        					desc = PICalendarContractUtils.setPropertyToNotes(desc, "Icon", icon);
        					desc = PICalendarContractUtils.setPropertyToNotes(desc, "Tags", tags);
	            			ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, eventId))
	                        		.withValue("description", desc)
	                        		.build());
                    	} catch (Exception ex) {
                    		Log.e("PIA3", "Exception on maintenance", ex);
                    	}
        			}
        		}
        		cursor.close();
        		
        		// All rewritten descriptions are sent in one applyBatch to the calendar authority.
        		// A batch failure is logged, and maintenance continues.
        		if (ops.size() != 0) {
            		try {
				        resolver.applyBatch("net.ixsaza.informant.provider.calendar", ops);
            		} catch (Exception e) { Log.e("PIA3", "Exception on maintenance", e);	}
        		}
        	}
        	
	        // Delete transient files
			final String sddir="/PocketInformant";
			final String temp = ".tmp";
			String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + sddir;
			File folder = new File(filepath);
			File [] toDelete;
			// Selects files whose names end in .tmp in a folder on external storage. listFiles
			// returns null when the folder is missing or cannot be read, which the null check
			// covers.
			toDelete = folder.listFiles(new FilenameFilter() {  
				@Override
				public boolean accept(File dir, String name) {
				return name.endsWith(temp);
	        } } );
			if (toDelete != null) for (File f : toDelete) f.delete();
		} catch (Exception ex) {
			Log.e("PIA3", "PIProvider.doMaintenence()", ex);
		}
	}
	
	
	/**
	 * Registered in initialize and run on the main thread. A time zone change or storage becoming
	 * available triggers both the timezone recompute thread and an alarm reschedule. A plain time
	 * change only reschedules. The maintenance action runs doMaintenance on this thread.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("PIA3", "Provider:onReceive() " + action);
            
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                updateTimezoneDependentFields();
                mAlarm.scheduleNextAlarm(false);
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                updateTimezoneDependentFields();
                mAlarm.scheduleNextAlarm(false);
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
    	        mAlarm.scheduleNextAlarm(false);
    	    } else if ("net.ixsaza.informant.ACTION_DO_MAINTENANCE".equals(action)) {
    	        doMaintenance();
            }
        }
    };
    
	/**
	 * One change record in an ACTION_DATA_CHANGED broadcast: the table name passed to
	 * sendUpdateNotification and the row id. The id is 0 when the change did not address a single
	 * row.
	 */
	public static class DataUpdateElement implements Parcelable {
		String mDataType;
		long mId;
		
		public DataUpdateElement(String dataType, long id) {
			mDataType = dataType;
			mId = id;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mDataType);
			dest.writeLong(mId);
		}
		
	    @Override
	    public int describeContents() {
		    return 0;
	    }
	    
	    /**
	     * Used only by CREATOR. Reading in any other order than writeToParcel would mix up the two
	     * fields.
	     */
	    private DataUpdateElement(Parcel in) {
	    	mDataType = in.readString();
	    	mId       = in.readLong();
  	    }
	    
	    /**
	     * The Parcelable machinery looks up this field by name to rebuild elements from the list
	     * extra in the broadcast.
	     */
	    public static final Parcelable.Creator<DataUpdateElement> CREATOR
	    	= new Parcelable.Creator<DataUpdateElement>() {

	    	@Override
	    	public DataUpdateElement createFromParcel(Parcel in) {
	    		return new DataUpdateElement(in);
	    	}

	    	@Override
	    	public DataUpdateElement[] newArray(int size) {
	    		return new DataUpdateElement[size];
	    	}
	    };

	}

}

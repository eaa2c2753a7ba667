/*
 * Creates, opens and migrates the app's local SQLite store of calendars, tasks, notes, tags,
 * folders, contexts, accounts, attachments, reminders, locations, contacts, smart groups and
 * templates. Callers share one helper obtained from getInstance. onCreate builds the version-2
 * schema with its tables, triggers and two views, and seeds default calendars and a local account.
 * It then hands off to onUpgrade, which walks the UPGRADERS chain to version 21, so new and old
 * installs end with the same schema. Triggers keep linked rows consistent when parents are
 * soft-deleted (deleted flipped to 1) or hard-deleted, and onOpen builds the per-table
 * InsertHelper objects that getInserter returns.
 */
package net.ixsaza.pi3.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.PIDatabaseUtils;

public class PIDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Several of these names are also written literally inside the view and trigger SQL below (for
	 * example tags._id, sync_accounts._id, contexts._id), so a constant and those literals have to
	 * be kept in step.
	 */
	public interface Tables {
		String ATTENDEES = "attendees";
		String ATTACHMENTS = "attachments";
		String CALENDAR_INFO = "calendar_info";
		String CALENDARS = "calendars";
		String EVENT_TEMPLATES = "event_templates";
		String TASK_TEMPLATES = "task_templates";
		String EXP_EVENTS_TAGS = "events_tags";
		String EXP_EVENT_INFO = "event_info";
		String TASK_ALERTS = "task_alerts";
		String TASKS = "tasks";
		String TASKS_TAGS = "tasks_tags";
		String SMART_GROUPS = "smart_groups";
		String SYNC_ACCOUNTS = "sync_accounts";
		String CONTACTS = "contacts";
		String FOLDERS = "folders";
		String CONTEXTS = "contexts";
		String TAGS_SYNC = "tags_sync";
		String TAGS = "tags";
		String LOCATIONS = "locations";
		String REMINDERS = "reminders";
		String NOTES = "notes";
		String NOTES_TAGS = "notes_tags";
	}

	/**
	 * Each create method drops its views with IF EXISTS before recreating them, which is why
	 * upgraders such as Upgrade19to20 can call the same methods on a database that already has the
	 * views.
	 */
	public interface Views {
		String TASKS = "view_tasks";
		String TASK_ALERTS = "view_task_alerts";
		String TASKS_FOLDERS = "view_tasks_folders";
		String TASKS_CONTEXTS = "view_tasks_contexts";
		String TASKS_TAGS = "view_tasks_tags";
		String TASKS_TAGS_DETAILS = "view_tasks_tags_details";
		String CONTEXTS = "view_contexts";
		String FOLDERS = "view_folders";
		String TAGS_SYNC = "view_tags_sync";
		String TAGS = "view_tags";
		String EXP_EVENTS_TAGS_DETAILS = "view_events_tags_details";
		String NOTES = "view_notes";
		String NOTES_FOLDERS = "view_notes_folders";
		String NOTES_TAGS = "view_notes_tags";
		String NOTES_TAGS_DETAILS = "view_notes_tags_details";
	}
	
	/**
	 * Per-table InsertHelper cache that initInserters replaces on every open; it is bound to the
	 * SQLiteDatabase passed to onOpen and stays null until the first open has happened.
	 */
	HashMap<String, PIDatabaseUtils.InsertHelper> mInserters;
	
    /**
     * Process-wide instance handed out by getInstance.
     */
    private static PIDatabaseHelper sSingleton = null;
    /**
     * One step of the migration chain: upgrade alters db in place, and onUpgrade picks the step
     * whose fromVersion equals the current version and then continues from its toVersion.
     */
    private interface Upgrader
    {
    	void upgrade(SQLiteDatabase db);
    	int fromVersion();
    	int toVersion();
    }
    
    /**
     * Steps are matched by fromVersion rather than by array position, so their order here does not
     * decide what runs next, but the chain has to be unbroken from 2 to 21 or onUpgrade stops
     * early. This is an instance field, not static, because Upgrade11to12 and Upgrade12to13 are
     * inner classes that read mCtx.
     */
    private Upgrader[] UPGRADERS = {
    	new Upgrade2to3(),
    	new Upgrade3to4(),
    	new Upgrade4to5(),
    	new Upgrade5to6(),
    	new Upgrade6to11(),
    	new Upgrade11to12(),
    	new Upgrade12to13(),
    	new Upgrade13to14(),
    	new Upgrade14to15(),
    	new Upgrade15to18(),
    	new Upgrade18to19(),
    	new Upgrade19to20(),
    	new Upgrade20to21(),
    };

    /**
     * Application context rather than the caller's, so the long-lived singleton keeps no reference
     * to a shorter-lived context; it is used for string resources, Prefs and ContentResolver
     * access during create and upgrade.
     */
    Context mCtx;

    /**
     * Schema version that onCreate's hand-built tables correspond to; onCreate upgrades from this
     * number to DATABASE_VERSION.
     */
    static final int INITIAL_DATABASE_VERSION = 2;
    /**
     * Passed to SQLiteOpenHelper, so a file with a lower stored version triggers onUpgrade;
     * onUpgrade also writes this value directly with setVersion.
     */
    static final int DATABASE_VERSION = 21;
    /**
     * File name the helper opens in the app's database directory.
     */
    private static final String DATABASE_NAME =  "pi_data.2.db";

    /**
     * Builds a fresh map with one InsertHelper per listed table against db, dropping any previous
     * map. Because onOpen calls it, the helpers always target the connection that is currently
     * open. Tables not registered here, such as event_info or events_tags, have no inserter.
     */
    private void initInserters(SQLiteDatabase db) {
    	mInserters = new HashMap<String, PIDatabaseUtils.InsertHelper>();
    	mInserters.put(Tables.CALENDARS, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDARS));
    	mInserters.put(Tables.CALENDAR_INFO, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDAR_INFO));
    	mInserters.put(Tables.CONTEXTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTEXTS));
    	mInserters.put(Tables.FOLDERS, new PIDatabaseUtils.InsertHelper(db, Tables.FOLDERS));
    	mInserters.put(Tables.TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS));
    	mInserters.put(Tables.TASKS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS));
    	mInserters.put(Tables.TASKS_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS_TAGS));
    	mInserters.put(Tables.TAGS_SYNC, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS_SYNC));
    	mInserters.put(Tables.NOTES, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES));
    	mInserters.put(Tables.SYNC_ACCOUNTS, new PIDatabaseUtils.InsertHelper(db, Tables.SYNC_ACCOUNTS));
    	mInserters.put(Tables.NOTES_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES_TAGS));
    	mInserters.put(Tables.ATTACHMENTS, new PIDatabaseUtils.InsertHelper(db, Tables.ATTACHMENTS));
    	mInserters.put(Tables.REMINDERS, new PIDatabaseUtils.InsertHelper(db, Tables.REMINDERS));
    	mInserters.put(Tables.ATTENDEES, new PIDatabaseUtils.InsertHelper(db, Tables.ATTENDEES));
    	mInserters.put(Tables.LOCATIONS, new PIDatabaseUtils.InsertHelper(db, Tables.LOCATIONS));
    	mInserters.put(Tables.TASK_ALERTS, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_ALERTS));
    	mInserters.put(Tables.SMART_GROUPS, new PIDatabaseUtils.InsertHelper(db, Tables.SMART_GROUPS));
    	mInserters.put(Tables.CONTACTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTACTS));
    	mInserters.put(Tables.TASK_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_TEMPLATES));
    	mInserters.put(Tables.EVENT_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.EVENT_TEMPLATES));
    }

    /**
     * Looks up the cached inserter by table name. It returns null for a name that initInserters
     * did not register, and it relies on onOpen having filled mInserters first.
     */
    PIDatabaseUtils.InsertHelper getInserter(String mTable) {
    	return mInserters.get(mTable);
    }

    /**
     * Lazily creates the shared helper. It is synchronized so two threads calling at the same time
     * cannot each build one. Only the first caller's ctx is used; ctx arguments on later calls are
     * ignored.
     */
    public static synchronized PIDatabaseHelper getInstance(Context ctx) {
        if (sSingleton == null) {
            sSingleton = new PIDatabaseHelper(ctx);
        }
        return sSingleton;
    }

    /**
     * Package-private, so code outside the package goes through getInstance. SQLiteOpenHelper does
     * not open the file here; that happens when a readable or writable database is first
     * requested.
     */
    PIDatabaseHelper(Context ctx) {
    	super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    	mCtx = ctx.getApplicationContext();
    }

	/**
	 * Builds the version-2 schema on a brand-new file, and the order matters. Calendars come first
	 * because they insert the default calendars whose ids createAccountsTable looks up, and tags
	 * exist before the account insert whose trigger reads them. The closing onUpgrade(2, 21) runs
	 * every upgrader in turn. Those upgraders are also where the task, note and task-alert views
	 * are first created, since those views select columns that only the upgraders add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createCalendarsTable(db);
		createContextsTable(db);
		createFoldersTable(db);
		createTagsTable(db);
		createTasksTable(db);
		createTasksTagsTable(db);
		createRemindersTable(db);
		createLocationsTable(db);
		createAttendeesTable(db);
		createNotesTable(db);
		createNotesTagsTable(db);
		createAccountsTable(db);
		createAttachmentsTable(db);
		createContactsTable(db);
		createContextsView(db);
		createFoldersView(db);
		createSmartGroupsTable(db);
		createTemplateTables(db);
		onUpgrade(db, INITIAL_DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this after any onCreate or onUpgrade, so the InsertHelpers are built
	 * against the finished schema on every open.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		initInserters(db);
	}
	
	/**
	 * Finds the step whose fromVersion equals oldVersion, runs it, moves oldVersion to its
	 * toVersion, and rescans from the start; the do-while ends when a full pass finds no match.
	 * Example: from 15 it runs 15to18, 18to19, 19to20 and 20to21, then finds nothing starting at
	 * 21 and stops. newVersion is never read, and the stored version is set to DATABASE_VERSION
	 * whether or not the chain reached it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean fUpgrade = false;
		do {
			fUpgrade = false;
			for (Upgrader u: UPGRADERS) {
				if (u.fromVersion() == oldVersion) {
					u.upgrade(db);
					oldVersion = u.toVersion();
					fUpgrade = true;
					break;
				}
			}
		} while (fUpgrade);
		
		db.setVersion(DATABASE_VERSION);
	}

	/**
	 * Non-static, unlike the other create methods, because it reads mCtx for the label string and
	 * Prefs. Besides creating calendars and calendar_info, it inserts the two starting calendars
	 * and records their row ids in Prefs.
	 */
	private void createCalendarsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_displayName TEXT,"
				+ "owner_account TEXT,"
				+ "calendar_note TEXT,"
				+ "calendar_icon TEXT,"
				+ "calendar_color INTEGER,"
				+ "visible INTEGER NOT NULL DEFAULT 1,"
				+ "item_type INTEGER NOT NULL DEFAULT 0,"
				+ "account_type INTEGER NOT NULL DEFAULT 0,"
				+ "calendar_timeZone TEXT"
				+ ");");
		// Hard-deleting a calendar hard-deletes its tasks and notes. Each removed row then fires
		// task_cleanup or note_cleanup in turn.
		db.execSQL("CREATE TRIGGER " + "calendar_cleanup"
				+ " DELETE ON " + Tables.CALENDARS + " BEGIN"
				+ " DELETE FROM " + Tables.TASKS + " WHERE calendar_id=old._id;"
				+ "DELETE FROM " + Tables.NOTES + " WHERE calendar_id=old._id;"
				+ " END");

		Prefs prefs = Prefs.getInstance(mCtx);
		String calendarNameNotSynced = mCtx.getString(R.string.label_calendar_not_synced);
		// First default calendar, with item_type 0, the type that createAccountsTable later looks
		// up as the task calendar; its id is saved as defaultTaskCalendar. On the empty table this
		// insert gets rowid 1.
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", calendarNameNotSynced);
		cv.put("calendar_color", -13408615);
		cv.put("createdDate", System.currentTimeMillis());
		cv.put("item_type", 0);
		cv.put("account_type", 0);
		long defTaskCalendarId = db.insert(Tables.CALENDARS, null, cv);
		prefs.setLong("defaultTaskCalendar", defTaskCalendarId);

		// Second default calendar, with item_type 1, looked up later as the note calendar and
		// saved as defaultNoteCalendar; on the fresh table it gets rowid 2.
		ContentValues cv1 = new ContentValues();
		cv1.put("calendar_displayName", calendarNameNotSynced);
		cv1.put("calendar_color", -13408615);
		cv1.put("createdDate", System.currentTimeMillis());
		cv1.put("item_type", 1);
		cv1.put("account_type", 0);
		long defNoteCalendarId = db.insert(Tables.CALENDARS, null, cv1);
		prefs.setLong("defaultNoteCalendar", defNoteCalendarId);

		// calendar_info is indexed by calendar_id for per-calendar lookups. No trigger here ties
		// its rows to calendars, so calendar_cleanup leaves them in place.
		db.execSQL("CREATE TABLE " + Tables.CALENDAR_INFO + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "calendar_id INTEGER,"
				+ " calendar_icon TEXT,"
				+ " calendar_color INTEGER);");
		db.execSQL("CREATE INDEX calendar_info_calendar ON " + Tables.CALENDAR_INFO + " (calendar_id);");
	}

	/**
	 * Each context belongs to an account through context_account_id and carries a position and
	 * radius that default to 0.
	 */
	private static void createContextsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTEXTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "context_title TEXT,"
				+ "context_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "context_icon TEXT,"
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0"
				+ ");");
		// Fires only when deleted changes from 0 to 1; an update that leaves the flag alone or
		// sets it back to 0 does nothing. It detaches tasks by resetting contextId to 0 with
		// dirty=1 and removes the context's locations rows with parent_type 2.
		db.execSQL("CREATE TRIGGER " + "context_pre_cleanup"
				+ " AFTER UPDATE ON " + Tables.CONTEXTS + " "
				+ " WHEN old.deleted=0"
				+ " AND new.deleted=1"
				+ " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET contextId = 0, dirty = 1  WHERE contextId=old._id;"
				+ "DELETE FROM " + Tables.LOCATIONS
				+ " WHERE parent_id=old._id AND parent_type=2;"
				+ " END");
		// Same cleanup for a hard delete, so a context removed without first being flagged still
		// leaves no task pointing at it.
		db.execSQL("CREATE TRIGGER " + "context_cleanup"
				+ " DELETE ON " + Tables.CONTEXTS + " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET contextId = 0, dirty = 1  WHERE contextId=old._id;"
				+ "DELETE FROM " + Tables.LOCATIONS
				+ " WHERE parent_id=old._id AND parent_type=2;"
				+ " END");
	}

	/**
	 * The inner join with sync_accounts adds the owning account's task and note calendar ids and
	 * account_type. A context whose account row no longer exists has no row in this view.
	 */
	private static void createContextsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.CONTEXTS + ";");
		db.execSQL("CREATE VIEW " + Views.CONTEXTS + " AS SELECT "
			    + "contexts._id AS _id,"
			    + "contexts.dirty AS dirty,"
			    + "contexts.createdDate AS createdDate,"
			    + "contexts.deleted AS deleted,"
			    + "contexts._sync_id AS _sync_id,"
			    + "contexts.context_title AS context_title,"
			    + "contexts.context_account_id AS context_account_id,"
			    + "contexts.seq AS seq,"
			    + "contexts.context_icon AS context_icon,"
			    + "contexts.lat AS lat,"
			    + "contexts.long AS long,"
			    + "contexts.radius AS radius,"
				+ "taskCalendarId,"
				+ "noteCalendarId,"
			    + "account_type"
			    + " FROM " + Tables.CONTEXTS 
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS + " ON (sync_accounts._id=context_account_id)");
	}

	/**
	 * Folders are per account (folder_account_id) and are referenced by both tasks and notes
	 * through folderId, which the triggers below reset.
	 */
	private static void createFoldersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.FOLDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "folder_title TEXT,"
				+ "folder_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "folder_type INTEGER NOT NULL DEFAULT 0"
				+ ");");
		// On soft delete (deleted 0 to 1), tasks and notes in the folder move to folderId 0 and
		// are marked dirty; folder_cleanup runs the same statements on a hard delete.
		db.execSQL("CREATE TRIGGER " + "folder_pre_cleanup"
				+ " AFTER UPDATE ON " + Tables.FOLDERS + " "
				+ " WHEN old.deleted=0"
				+ " AND new.deleted=1"
				+ " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ "UPDATE " + Tables.NOTES
				+ " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ " END");
		db.execSQL("CREATE TRIGGER " + "folder_cleanup"
				+ " DELETE ON " + Tables.FOLDERS + " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ "UPDATE " + Tables.NOTES
				+ " SET folderId = 0, dirty = 1  WHERE folderId=old._id;"
				+ " END");
	}

	/**
	 * Same shape as view_contexts: an inner join with sync_accounts exposes account_type and the
	 * account's calendar ids, and folders without a matching account are left out.
	 */
	private static void createFoldersView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.FOLDERS + ";");
		db.execSQL("CREATE VIEW " + Views.FOLDERS + " AS SELECT "
			    + "folders._id AS _id,"
			    + "folders.dirty AS dirty,"
			    + "folders.createdDate AS createdDate,"
			    + "folders.deleted AS deleted,"
			    + "folders._sync_id AS _sync_id,"
			    + "folders.folder_title AS folder_title,"
			    + "folders.folder_account_id AS folder_account_id,"
			    + "folders.seq AS seq,"
			    + "folders.completed AS completed,"
			    + "folders.folder_type AS folder_type,"
			    + "taskCalendarId,"
			    + "noteCalendarId,"
			    + "account_type"
			    + " FROM " + Tables.FOLDERS 
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS + " ON (sync_accounts._id=folder_account_id)");
	}

	/**
	 * Tags are global rows in tags. tags_sync holds one row per tag per account with that
	 * account's sync state, which is why the views below either aggregate or pair rows across the
	 * two tables.
	 */
	private static void createTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "tag_title TEXT,"
				+ "tag_color INTEGER NOT NULL DEFAULT 0,"
				+ "tag_icon TEXT"
				+ ");");

		db.execSQL("CREATE TABLE " + Tables.TAGS_SYNC + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "tag_id INTEGER NOT NULL,"
				+ "account_id INTEGER NOT NULL"
				+ ");");
		// Fires when a tag's sync row is soft-deleted. It clears firstTagId on tasks and notes
		// that showed the tag and drops every task and note link to it. The deletes match on
		// tag_id alone, so flagging the tag deleted for one account unlinks it for all.
		db.execSQL("CREATE TRIGGER " + "tags_update"
				+ " AFTER UPDATE ON " + Tables.TAGS_SYNC + " "
				+ " WHEN old.deleted=0"
				+ " AND new.deleted=1 "
				+ " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET firstTagId = 0, dirty = 1 "
				+ " WHERE firstTagId=old.tag_id;"

				+ "UPDATE " + Tables.NOTES
				+ " SET firstTagId = 0, dirty = 1 "
				+ " WHERE firstTagId=old.tag_id;"

				+ "DELETE FROM " + Tables.TASKS_TAGS
				+ " WHERE tag_id=old.tag_id;"

				+ "DELETE FROM " + Tables.NOTES_TAGS
				+ " WHERE tag_id=old.tag_id;"
				+ " END");
		// Hard-deleting the tag itself does the same unlinking and also removes all of its
		// tags_sync rows. Here the match is on old._id, because the deleted row is the tag.
		db.execSQL("CREATE TRIGGER " + "tags_cleanup"
				+ " DELETE ON " + Tables.TAGS + " BEGIN"
				+ " UPDATE " + Tables.TASKS
				+ " SET firstTagId = 0, dirty = 1 "
				+ " WHERE firstTagId=old._id;"

				+ "UPDATE " + Tables.NOTES
				+ " SET firstTagId = 0, dirty = 1 "
				+ " WHERE firstTagId=old._id;"

				+ "DELETE FROM " + Tables.TASKS_TAGS
				+ " WHERE tag_id=old._id;"

				+ "DELETE FROM " + Tables.NOTES_TAGS
				+ " WHERE tag_id=old._id;"

				+ "DELETE FROM " + Tables.TAGS_SYNC
				+ " WHERE tag_id=old._id;"
				+ " END");
		db.execSQL("CREATE INDEX tags_sync_account ON " + Tables.TAGS_SYNC + " (account_id);");
		db.execSQL("CREATE INDEX tags_sync_tag ON " + Tables.TAGS_SYNC + " (tag_id);");

		// Gives one row per tag. The LEFT JOIN keeps tags that have no sync rows, whose _sync_id,
		// dirty and deleted then come out NULL, and MAX folds several accounts into one value.
		// Example: sync rows with dirty 0 and 1 give dirty 1, so the tag reads dirty if any
		// account has it dirty.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS + ";");
		db.execSQL("CREATE VIEW " + Views.TAGS + " AS SELECT "
					+ "tags._id AS _id,"
					+ "tag_title,"
					+ "tag_color,"
					+ "tag_icon,"
					+ "MAX(_sync_id) AS _sync_id,"
					+ "MAX(dirty) AS dirty,"
					+ "MAX(deleted) AS deleted "
					+ " FROM " + Tables.TAGS
					+ " LEFT JOIN " + Tables.TAGS_SYNC + " ON (tags._id=tag_id) "
					+ " GROUP BY tags._id");
		// One row per tag and account pair, without aggregation. _id repeats the tag id, so with
		// two accounts the same _id appears twice and account_id tells the rows apart.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS_SYNC + ";");
		db.execSQL("CREATE VIEW " + Views.TAGS_SYNC + " AS SELECT "
					+ "tags._id AS _id,"
					+ "tag_title,"
					+ "tag_color,"
					+ "tag_icon,"
					+ "dirty,"
					+ "deleted,"
					+ "account_id,"
					+ "_sync_id"
					+ " FROM " + Tables.TAGS + ", " + Tables.TAGS_SYNC + " WHERE "
					+ "tags._id=tag_id");
	}

	/**
	 * Base task schema at version 2. task_color and created_day are added later by Upgrade2to3,
	 * and locAlarm by Upgrade20to21.
	 */
	private static void createTasksTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "has_alarm INTEGER NOT NULL DEFAULT 0"
				+ ");");
		db.execSQL("CREATE INDEX tasksStartDay ON " + Tables.TASKS + " (startDay);");
		db.execSQL("CREATE INDEX tasksEndDay ON " + Tables.TASKS + " (endDay);");
		db.execSQL("CREATE INDEX tasksCompleted ON " + Tables.TASKS + " (completed);");

		// Hard-deleting a task moves its subtasks to parentId 0 and marks them dirty. It also
		// removes the task's attachments (parent_type 3), reminders and locations (parent_type 1),
		// and its tag links; links flagged is_template are left alone.
		db.execSQL("CREATE TRIGGER task_cleanup"
				+ " DELETE ON " + Tables.TASKS + " BEGIN"
				+ " UPDATE " + Tables.TASKS + " SET parentId = 0, "
				+ "dirty = 1  WHERE "
				+ "parentId=old._id;"
				+ "DELETE FROM " + Tables.ATTACHMENTS + " WHERE "
				+ "parent_id=old._id AND "
				+ "parent_type=3;"
				+ "DELETE FROM " + Tables.REMINDERS + " WHERE "
				+ "parent_id=old._id AND "
				+ "parent_type=1;"
				+ "DELETE FROM " + Tables.LOCATIONS + " WHERE "
				+ "parent_id=old._id AND "
				+ "parent_type=1;"
				+ "DELETE FROM " + Tables.TASKS_TAGS + " WHERE "
				+ "is_template=0"
				+ " AND task_id=old._id;"
				+ " END");

		// Holds alarm instances tied to a task and a reminder. state and alarm_time are NOT NULL
		// without a default, so every insert must supply them.
		db.execSQL("CREATE TABLE " + Tables.TASK_ALERTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER,"
				+ "reminder_id INTEGER,"
				+ "alarm_time INTEGER NOT NULL,"
				+ "creation_time INTEGER NOT NULL DEFAULT 0,"
				+ "received_time INTEGER NOT NULL DEFAULT 0,"
				+ "notify_time INTEGER NOT NULL DEFAULT 0,"
				+ "state INTEGER NOT NULL"
				+ ");");
		db.execSQL("CREATE INDEX taskAlertsTaskId ON " + Tables.TASK_ALERTS + " (task_id);");
	}

	/**
	 * Shows only alerts whose reminder is a live task reminder (parent_type 1, not deleted) and
	 * whose task is not deleted and sits in a visible calendar. The three-way join adds the task's
	 * title, dates and completion. Upgrade4to5 is the only caller.
	 */
	private static void createTasksAlertsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASK_ALERTS + ";");
		db.execSQL("CREATE VIEW " + Views.TASK_ALERTS + " AS SELECT "
			    + "task_alerts._id AS _id,"
			    + "task_alerts.task_id AS task_id,"
			    + "task_alerts.reminder_id AS reminder_id,"
			    + "task_alerts.alarm_time AS alarm_time,"
			    + "task_alerts.creation_time AS creation_time,"
			    + "task_alerts.received_time AS received_time,"
			    + "task_alerts.notify_time AS notify_time,"
			    + "task_alerts.state AS state,"
			    + "tasks.title AS title,"
			    + "tasks.startDate AS startDate,"
			    + "tasks.endDate AS endDate,"
			    + "tasks.startDateWithTime AS startDateWithTime,"
			    + "tasks.endDateWithTime AS endDateWithTime,"
			    + "tasks.completed AS completed"
			    + " FROM "
			    + Tables.TASKS + ","
			    + Tables.TASK_ALERTS + ","
			    + Tables.REMINDERS + " WHERE "
			    + "task_alerts.reminder_id=reminders._id"
			    + " AND reminders.deleted=0"
			    + " AND reminders.parent_type=1"
			    + " AND task_alerts.task_id=tasks._id"
			    + " AND tasks.deleted=0"
			    + " AND calendar_id IN"
			    + " (SELECT _id FROM " + Tables.CALENDARS
			    + " WHERE visible=1)"
			    + " ");
	}

	/**
	 * Link table between tasks and tags. is_template separates links that task_cleanup must not
	 * delete from ordinary task links.
	 */
	private static void createTasksTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER NOT NULL,"
				+ "tag_id INTEGER NOT NULL,"
				+ "is_template INTEGER NOT NULL DEFAULT 0"
				+ ");");

		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_task_id ON "
				+ Tables.TASKS_TAGS + " (task_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_tag_id ON "
				+ Tables.TASKS_TAGS + " (tag_id)");
		// After each new link, the task's firstTagId becomes the tag just inserted: the first
		// UPDATE zeroes it and the second sets new.tag_id. Example: adding tags 4 then 9 leaves
		// firstTagId 9. Upgrade6to11 drops and recreates this trigger with the same body.
		db.execSQL("CREATE TRIGGER " + "tasks_tags_setup"
				+ " AFTER INSERT ON " + Tables.TASKS_TAGS
				+ " BEGIN"
				+ " UPDATE " + Tables.TASKS + " SET firstTagId=0"
				+ " WHERE _id=new.task_id;"
				+ "UPDATE " + Tables.TASKS + " SET firstTagId=new.tag_id "
				+ " WHERE _id=new.task_id;"
				+ " END");
	}

	/**
	 * A reminder attaches to a parent identified by parent_id together with parent_type, so ids
	 * from different parent tables can be equal; the composite index covers that pair.
	 */
	private static void createRemindersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "date INTEGER NOT NULL DEFAULT 0,"
				+ "relative INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "sound TEXT,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "email TEXT"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_parent_id ON "
				+ Tables.REMINDERS + " (parent_id,"
					+ "parent_type)");
	}

	/**
	 * Uses the same parent_id/parent_type scheme as reminders: task_cleanup removes type 1 rows
	 * and the context triggers remove type 2 rows.
	 */
	private static void createLocationsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.LOCATIONS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "desc TEXT,"
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS locations_parent_id ON "
				+ Tables.LOCATIONS + " (parent_id,"
					+ "parent_type)");
	}

	/**
	 * Attendees hang off event_id and are indexed on it; no trigger in this helper removes them.
	 */
	private static void createAttendeesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "event_id INTEGER NOT NULL,"
				+ "attendeeName TEXT,"
				+ "attendeeEmail TEXT,"
				+ "attendeeRelationship INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeType INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "is_template INTEGER NOT NULL DEFAULT 0"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS attendees_event_id ON "
				+ Tables.ATTENDEES + " (event_id)");
	}

	/**
	 * Called from Upgrade20to21 after locAlarm exists, because the view selects columns
	 * (created_day, task_color, locAlarm) that only the upgraders add. The LEFT JOINs keep tasks
	 * that have no calendar, tag, folder or context, with NULL in those columns. The same call
	 * rebuilds the three task count views and the tag-details view.
	 */
	private static void createTasksView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS + " AS SELECT "
						+ "tasks._id AS _id,"
						+ "tasks.dirty AS dirty,"
						+ "tasks.createdDate AS createdDate,"
						+ "tasks.created_day AS created_day,"
						+ "tasks.deleted AS deleted,"
						+ "tasks._sync_id AS _sync_id,"
						+ "calendar_id,"
						+ "tasks.title AS title,"
						+ "note,"
						+ "startDate,"
						+ "endDate,"
						+ "startDay,"
						+ "endDay,"
						+ "startRaw,"			// Raw
						+ "endRaw,"
						+ "startDateWithTime,"		// with time
						+ "endDateWithTime,"
						+ "parentId,"
						+ "contextId,"
						+ "folderId,"
						+ "firstTagId,"
						+ "parentId,"
						+ "task_icon,"
						+ "task_color,"
						+ "fc_priority,"
						+ "task_seq,"
						+ "sensitivity,"
						+ "has_alarm,"
						+ "tasks.completed AS completed,"
						+ "tasks.completedDay AS completedDay,"
						+ "starred,"
						+ "importance,"
						+ "progress,"
						+ "task_type,"
						+ "action,"
						+ "rrule,"
						+ "recType,"
						+ "locAlarm,"
						+ "visible,"
						+ "calendar_color,"
						+ "tag_color,"
						+ "tag_icon,"
						+ "context_title,"
						+ "context_icon,"
						+ "folder_title"
				+ " FROM (((" + Tables.TASKS
				+ " LEFT JOIN " + Tables.CALENDARS + " ON (tasks.calendar_id=calendars._id)) "
				+ " LEFT JOIN " + Tables.TAGS + " ON (tasks.firstTagId=tags._id)) "
				+ " LEFT JOIN " + Tables.FOLDERS + " ON (tasks.folderId=folders._id)) "
				+ " LEFT JOIN " + Tables.CONTEXTS + " ON (tasks.contextId=contexts._id)"
				+ "");
		// Counts open (completed=0), non-deleted tasks in visible calendars per folder, and tasks
		// without a folder group under statsFolderId 0. Example: three open tasks and one
		// completed task in folder 5 give statsCount 3 for folder 5.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_FOLDERS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS_FOLDERS + " AS SELECT " +
					"folderId AS statsFolderId," +
					"COUNT(_id) AS statsCount FROM " + Tables.TASKS + " WHERE " +
					"completed=0" +
					" AND deleted=0" +
					" AND calendar_id IN (SELECT _id" + 
						" FROM " + Tables.CALENDARS + " WHERE visible=1) " +
					" GROUP BY folderId");
		// Same count, grouped by contextId.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_CONTEXTS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS_CONTEXTS + " AS SELECT " +
					"contextId AS statsContextId," +
					"COUNT(_id) AS statsCount FROM " + Tables.TASKS + " WHERE " +
					"completed=0" +
					" AND deleted=0" +
					" AND calendar_id IN (SELECT _id" + 
						" FROM " + Tables.CALENDARS + " WHERE visible=1) " +
					" GROUP BY contextId");
		// Counts tag links per tag, keeping only links whose task is open, not deleted and in a
		// visible calendar.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS_TAGS + " AS SELECT " +
					"tag_id AS statsTagId," +
					"COUNT(task_id) AS statsCount FROM " + Tables.TASKS_TAGS + " WHERE " +
					"task_id IN (SELECT _id FROM " + Tables.TASKS + " WHERE " +
					"completed=0" +
					" AND deleted=0" +
					" AND calendar_id IN (SELECT _id" + 
					" FROM " + Tables.CALENDARS + " WHERE visible=1)) " +
					" GROUP BY tag_id");
		// Lists every task tag link with the tag's title and color. The LEFT JOIN keeps a link
		// whose tag row is gone, with NULL title and color.
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS_DETAILS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS_TAGS_DETAILS + " AS SELECT " +
					"task_id," +
					"is_template," +
					"tasks_tags.tag_id AS tag_id," +
					"tag_color," +
					"tag_title" +
					" FROM " + Tables.TASKS_TAGS + " LEFT JOIN " + Tables.TAGS +
					" ON (tasks_tags.tag_id=tags._id)");
	}
	/**
	 * Base note schema. Pin, completion, modification, reminder and alarm columns arrive through
	 * later upgraders. createdDay is NOT NULL with no default, so every insert must set it.
	 */
	private static void createNotesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ " folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "createdDay INTEGER NOT NULL,"
				+ "voiceNote INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "note_icon TEXT"
				+ ");");
		// Hard-deleting a note removes its tag links and its attachments with parent_type 1. Notes
		// have no soft-delete trigger here.
		db.execSQL("CREATE TRIGGER " + "note_cleanup"
				+ " DELETE ON " + Tables.NOTES + " BEGIN"
				+ " DELETE FROM " + Tables.NOTES_TAGS + " WHERE "
				+ "note_id=old._id;"
				+ "DELETE FROM " + Tables.ATTACHMENTS + " WHERE "
				+ "parent_id=old._id AND "
				+ "parent_type=1;"
				+ " END");
	}

	/**
	 * Unlike tasks_tags, note_id is nullable and there is no is_template column.
	 */
	private static void createNotesTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "note_id INTEGER,"
				+ "tag_id INTEGER NOT NULL"
				+ ");");

		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_event_id ON "
				+ Tables.NOTES_TAGS + " (note_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_tag_id ON "
				+ Tables.NOTES_TAGS + " (tag_id)");
		// Same pattern as tasks_tags_setup: after an insert, the note's firstTagId ends up as the
		// tag just linked.
		db.execSQL("CREATE TRIGGER " + "notes_tags_setup"
				+ " AFTER INSERT ON " + Tables.NOTES_TAGS
				+ " BEGIN"
				+ " UPDATE " + Tables.NOTES + " SET firstTagId=0"
				+ " WHERE _id=new.note_id;"
				+ "UPDATE " + Tables.NOTES + " SET firstTagId=new.tag_id "
				+ " WHERE _id=new.note_id;"
				+ " END");
	}

	/**
	 * Only Upgrade19to20 calls this, after alarmTime and alarmStatus exist, because the view
	 * selects every note column added from Upgrade5to6 on. The LEFT JOINs keep notes that lack a
	 * calendar, tag or folder.
	 */
	private static void createNotesView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES + " AS SELECT "
						+ "notes._id AS _id,"
						+ "notes.dirty AS dirty,"
						+ "notes.createdDate AS createdDate,"
						+ "notes.deleted AS deleted,"
						+ "notes._sync_id AS _sync_id,"
						+ "calendar_id,"
						+ "notes.title AS title,"
						+ "note,"
						+ "folderId,"
						+ "firstTagId,"
						+ "note_icon,"
						+ "notes.createdDate AS createdDate,"
						+ "notes.createdDay AS createdDay,"
						+ "voiceNote,"
						+ "starred,"
						+ "sensitivity,"
						+ "visible,"
						+ "calendar_color,"
						+ "tag_color,"
						+ "tag_icon,"
						+ "notes.pinDate AS pinDate,"
						+ "notes.pinDay AS pinDay,"
						+ "notes.completedDate AS completedDate,"
						+ "notes.completedDay AS completedDay,"
						+ "notes.modifiedDate AS modifiedDate,"
						+ "notes.reminderAdded AS reminderAdded,"
						+ "notes.alarmTime AS alarmTime,"
						+ "notes.alarmStatus AS alarmStatus,"
						+ "folder_title"
				+ " FROM ((" + Tables.NOTES
				+ " LEFT JOIN " + Tables.CALENDARS + " ON (notes.calendar_id=calendars._id)) "
				+ " LEFT JOIN " + Tables.TAGS + " ON (notes.firstTagId=tags._id)) "
				+ " LEFT JOIN " + Tables.FOLDERS + " ON (notes.folderId=folders._id)"
				+ "");
		// Counts non-deleted notes in visible calendars per folder. Unlike the task counts, it has
		// no completed filter.
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_FOLDERS + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES_FOLDERS + " AS SELECT " +
					"folderId AS statsFolderId," +
					"COUNT(_id) AS statsCount FROM " + Tables.NOTES + " WHERE " +
					"deleted=0" +
					" AND calendar_id IN (SELECT _id" + 
						" FROM " + Tables.CALENDARS + " WHERE visible=1) " +
					" GROUP BY folderId");
		// Per-tag count of links to non-deleted notes in visible calendars.
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES_TAGS + " AS SELECT " +
					"tag_id AS statsTagId," +
					"COUNT(note_id) AS statsCount FROM " + Tables.NOTES_TAGS + " WHERE " +
					"note_id IN (SELECT _id FROM " + Tables.NOTES + " WHERE " +
					"deleted=0" +
					" AND calendar_id IN (SELECT _id" + 
					" FROM " + Tables.CALENDARS + " WHERE visible=1)) " +
					" GROUP BY tag_id");
		// Lists note tag links with the tag's title and color, keeping links whose tag row is
		// gone.
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS_DETAILS + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES_TAGS_DETAILS + " AS SELECT " +
					"note_id," +
					"notes_tags.tag_id AS tag_id," +
					"tag_color," +
					"tag_title" +
					" FROM " + Tables.NOTES_TAGS + " LEFT JOIN " + Tables.TAGS +
					" ON (notes_tags.tag_id=tags._id)");
	}

	/**
	 * Accounts own contexts, folders, tag sync rows and attachments, and each points at one task
	 * calendar and one note calendar. Besides the table and its triggers, this method inserts the
	 * local account.
	 */
	private static void createAccountsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SYNC_ACCOUNTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "account_type INTEGER NOT NULL,"
				+ "enabled INTEGER NOT NULL DEFAULT 1,"
				+ "color INTEGER,"
				+ "username TEXT NOT NULL,"
				+ "lastSync INTEGER NOT NULL DEFAULT 0,"
				+ "lastServerChange INTEGER NOT NULL DEFAULT 0,"
				+ " taskCalendarId INTEGER,"
				+ " noteCalendarId INTEGER,"
				+ " syncPending INTEGER NOT NULL DEFAULT 0"
				+ ");");
		// A new account gets one tags_sync row per existing tag, all marked dirty. The local
		// account inserted below finds an empty tags table on a fresh create, so it gets none.
		db.execSQL("CREATE TRIGGER " + "account_setup"
				+ " AFTER INSERT ON " + Tables.SYNC_ACCOUNTS
				+ " BEGIN"
				+ " INSERT INTO " + Tables.TAGS_SYNC + " (account_id"
					+ ",tag_id"
					+ ",dirty)"
				+ " SELECT new._id,_id,1"
				+ " FROM " + Tables.TAGS + ";"
				+ " END");
		// Removing an account deletes its sync rows, contexts, folders and attachments. Those
		// deletes fire context_cleanup, folder_cleanup and accachment_cleanup in turn, so tasks
		// and notes are detached rather than deleted.
		db.execSQL("CREATE TRIGGER " + "account_cleanup"
				+ " DELETE ON " + Tables.SYNC_ACCOUNTS + " BEGIN"

				+ " DELETE FROM " + Tables.TAGS_SYNC
				+ " WHERE account_id=old._id;"

				+ "DELETE FROM " + Tables.CONTEXTS
				+ " WHERE context_account_id=old._id;"

				+ "DELETE FROM " + Tables.FOLDERS
				+ " WHERE folder_account_id=old._id;"

				+ "DELETE FROM " + Tables.ATTACHMENTS
				+ " WHERE account_id=old._id;"
				+ " END");

		// Inserts the default local account with account_type 0 and an empty username, because
		// username is NOT NULL. Its calendar ids come from the calendars that createCalendarsTable
		// inserted, 1 and 2 on a fresh file, or 0 if getCalendarIdByTypes finds no match.
		ContentValues values = new ContentValues();
		values.put("account_type", 0);
		values.put("color", -13408615);
		values.put("username", "");
		long taskCalendarId = getCalendarIdByTypes(db, 0, 0);
		values.put("taskCalendarId", taskCalendarId);
		long noteCalendarId = getCalendarIdByTypes(db, 0, 1);
		values.put("noteCalendarId", noteCalendarId);
		db.insert(Tables.SYNC_ACCOUNTS, null, values);
	}

	/**
	 * Each attachment belongs to an account and to a parent given by parent_type/parent_id;
	 * contact_id optionally points into contacts.
	 */
	private static void createAttachmentsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTACHMENTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "account_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "parent_id INTEGER NOT NULL,"
				+ "type INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "contact_id INTEGER,"
				+ "data_uri TEXT"
				+ ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS attachments_parent_type_id ON "
				+ Tables.ATTACHMENTS + " (parent_type,"
					+ "parent_id)");
		// Deleting an attachment also deletes the contacts row named by its contact_id; a NULL
		// contact_id matches no row.
		db.execSQL("CREATE TRIGGER " + "accachment_cleanup"
				+ " DELETE ON " + Tables.ATTACHMENTS + " BEGIN"
				+ " DELETE FROM " + Tables.CONTACTS + " WHERE _id=old."
					+ "contact_id;"
				+ " END");
	}

	/**
	 * Each contact is stored as one vcard text column alongside the common sync columns.
	 */
	private static void createContactsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTACTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "vcard TEXT NOT NULL DEFAULT ''"
				+ ");");
	}

	/**
	 * A smart group stores a predicate in raw and parsed form for an entity, which defaults to
	 * 'Task'.
	 */
	private static void createSmartGroupsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SMART_GROUPS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "title TEXT NOT NULL,"
				+ "entity TEXT NOT NULL DEFAULT 'Task',"
				+ "predicate TEXT,"
				+ "predicate_parsed TEXT,"
				+ "icon TEXT"
				+ ");");
	}

	/**
	 * task_templates repeats the tasks columns except has_alarm and adds template_title.
	 * Upgrade3to4 and Upgrade20to21 add to it the columns that later versions add to tasks.
	 */
	private static void createTemplateTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASK_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "template_title TEXT"
				+ ");");

		// event_templates uses AUTOINCREMENT, so ids of removed templates are not reused.
		// Upgrade11to12 adds template_icon and template_tags and fills them.
		db.execSQL("CREATE TABLE " + Tables.EVENT_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "lastSynced INTEGER DEFAULT 0,"
				+ "calendar_id INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "eventLocation TEXT,"
				+ "description TEXT,"
				+ "eventColor INTEGER,"
				+ "eventStatus INTEGER,"
				+ "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "dtstart INTEGER,"
				+ "dtend INTEGER,"
				+ "eventTimezone TEXT,"
				+ "duration TEXT,"
				+ "allDay INTEGER NOT NULL DEFAULT 0,"
				+ "accessLevel INTEGER NOT NULL DEFAULT 0,"
				+ "availability INTEGER NOT NULL DEFAULT 0,"
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0,"
				+ "hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"						// Recurrence rule
				+ "rdate TEXT,"						// Recurrence date list
				+ "exrule TEXT,"					// Exception rule
				+ "exdate TEXT,"					// Exception date list
				+ "original_id INTEGER,"
				+ "original_sync_id TEXT,"
				+ "originalInstanceTime INTEGER,"
				+ "originalAllDay INTEGER,"
				+ "lastDate INTEGER,"
				+ "hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanModify INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
				+ "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
				+ "organizer STRING,"
				+ "eventEndTimezone TEXT,"
				+ "sync_data1 TEXT,"
				+ "sync_data2 TEXT,"
				+ "sync_data3 TEXT,"
				+ "sync_data4 TEXT,"
				+ "sync_data5 TEXT,"
				+ "sync_data6 TEXT,"
				+ "sync_data7 TEXT,"
				+ "sync_data8 TEXT,"
				+ "sync_data9 TEXT,"
				+ "sync_data10 TEXT,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "template_title TEXT"
				+ ");");
	}

	/**
	 * Returns the _id from the first row the query yields for the given account_type and
	 * item_type, or 0 when no row matches or the cursor is null. Example: on a fresh create, (0,
	 * 0) finds the task calendar inserted first, rowid 1.
	 */
	private static long getCalendarIdByTypes(SQLiteDatabase db, int accountType, int itemType) {
		long calendarId = 0;
		Cursor c = db.query(Tables.CALENDARS, new String[] {"_id"}, 
				"account_type=" + accountType
				+ " AND item_type=" + itemType,
				null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				calendarId = c.getLong(0);
			}
			c.close();
		}
		return calendarId;
	}
	/************************************************************************************
	 * Upgraders
	 ************************************************************************************/
	
    private static class Upgrade2to3 implements Upgrader {

    	@Override public int fromVersion() {
    		return 2;
    	}

    	@Override public int toVersion() {
    		return 3;
    	}
    	
		/**
		 * Adds task_color and created_day to tasks; view_tasks selects both.
		 */
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.TASKS + " ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.TASKS + " ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
		}
    }

    /**
     * Gives task_templates the same two columns the previous step added to tasks.
     */
    private static class Upgrade3to4 implements Upgrader {

    	@Override public int fromVersion() {
    		return 3;
    	}

    	@Override public int toVersion() {
    		return 4;
    	}

		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.TASK_TEMPLATES + " ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.TASK_TEMPLATES + " ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
		}
    }

    /**
     * Creates view_task_alerts. No other method creates it, so fresh installs get it only through
     * this step of the chain.
     */
    private static class Upgrade4to5 implements Upgrader {

    	@Override public int fromVersion() {
    		return 4;
    	}

    	@Override public int toVersion() {
    		return 5;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			PIDatabaseHelper.createTasksAlertsView(db);
		}
    }

    /**
     * Drops an account_update trigger if one exists, then adds the pin columns that view_notes and
     * the note_pin_day index use later.
     */
    private static class Upgrade5to6 implements Upgrader {

    	@Override public int fromVersion() {
    		return 5;
    	}

    	@Override public int toVersion() {
    		return 6;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TRIGGER IF EXISTS account_update;");
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN pinDate INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN pinDay INTEGER NOT NULL DEFAULT 0;");
		}
    }

    /**
     * Goes straight from 6 to 11, so versions 7 to 10 are never stepped through. It recreates the
     * insert triggers that keep firstTagId at the newest tag. It also adds delete triggers:
     * removing any tag link of a task or note resets its firstTagId to 0, even if other links
     * remain.
     */
    private static class Upgrade6to11 implements Upgrader {

    	@Override public int fromVersion() {
    		return 6;
    	}

    	@Override public int toVersion() {
    		return 11;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TRIGGER IF EXISTS tasks_tags_setup;");
			db.execSQL("DROP TRIGGER IF EXISTS notes_tags_setup;");
			
			db.execSQL("CREATE TRIGGER " + "tasks_tags_setup"
					+ " AFTER INSERT ON " + Tables.TASKS_TAGS
					+ " BEGIN"
					+ " UPDATE " + Tables.TASKS + " SET firstTagId=0"
					+ " WHERE _id=new.task_id;"
					+ "UPDATE " + Tables.TASKS + " SET firstTagId=new.tag_id "
					+ " WHERE _id=new.task_id;"
					+ " END");
			db.execSQL("CREATE TRIGGER " + "notes_tags_setup"
					+ " AFTER INSERT ON " + Tables.NOTES_TAGS
					+ " BEGIN"
					+ " UPDATE " + Tables.NOTES + " SET firstTagId=0"
					+ " WHERE _id=new.note_id;"
					+ "UPDATE " + Tables.NOTES + " SET firstTagId=new.tag_id "
					+ " WHERE _id=new.note_id;"
					+ " END");
			db.execSQL("CREATE TRIGGER " + "tasks_tags_setup_delete"
					+ " DELETE ON " + Tables.TASKS_TAGS + " BEGIN"
					+ " UPDATE " + Tables.TASKS + " SET firstTagId=0"
					+ " WHERE _id=old.task_id;"
					+ " END");
			db.execSQL("CREATE TRIGGER " + "notes_tags_setup_delete"
					+ " DELETE ON " + Tables.NOTES_TAGS + " BEGIN"
					+ " UPDATE " + Tables.NOTES + " SET firstTagId=0"
					+ " WHERE _id=old.note_id;"
					+ " END");
		}
    }
    
    /**
     * Inner (non-static) class because it reads mCtx. It adds template_icon and template_tags to
     * event_templates, then moves data out of events_tags and event_info. Event entries go to the
     * calendar provider through PICalendarContractUtils, template entries go into the new columns,
     * and both source tables are emptied. Each half has its own try, so a failure in one, such as
     * a source table absent from the database, is logged and the other half still runs.
     */
    private class Upgrade11to12 implements Upgrader {

    	@Override public int fromVersion() {
    		return 11;
    	}

    	@Override public int toVersion() {
    		return 12;
    	}

    	@Override public void upgrade(SQLiteDatabase db) {
    		db.execSQL("ALTER TABLE " + Tables.EVENT_TEMPLATES + " ADD COLUMN template_icon TEXT;");
    		db.execSQL("ALTER TABLE " + Tables.EVENT_TEMPLATES + " ADD COLUMN template_tags TEXT;");
    		
    		// Update tags
    		try {
        		HashMap<Long, ArrayList<Long> > eventTags = new HashMap<Long, ArrayList<Long> >();
        		HashMap<Long, ArrayList<Long> > tempTags = new HashMap<Long, ArrayList<Long> >();
        		// Groups tag ids by event_id into two maps split on is_template. Example: rows
        		// (5,2,0), (5,7,0) and (9,3,1) give event 5 -> [2,7] and template 9 -> [3].
        		Cursor c = db.query(Tables.EXP_EVENTS_TAGS, 
        				new String[] {"event_id", "tag_id", "is_template"}, 
        				null, null, null, null, null);
        		if (c != null) {
            		while (c.moveToNext()) {
            			long id = c.getLong(0);
            			long tag = c.getLong(1);
            			boolean isTemplate = c.getInt(2) == 1;
                		HashMap<Long,ArrayList<Long> > tm = isTemplate? tempTags: eventTags;
                		if (!tm.containsKey(id)) {
                			ArrayList<Long> el = new ArrayList<Long>();
                			el.add(tag);
                			tm.put(id, el);
                		} else
                			tm.get(id).add(tag);
            		}
            		c.close();
        		}
        		// Event tags are written through the ContentResolver, outside this SQLiteDatabase.
        		// Template tags are stored on the event_templates row with the same id, as the
        		// string Utils.listToString builds.
        		ContentResolver cr = mCtx.getContentResolver();
        		for (Long eid: eventTags.keySet()) 
        			PICalendarContractUtils.saveEventTags(cr, eid, eventTags.get(eid));
        		for (Long tid: tempTags.keySet()) {
            		ContentValues cv = new ContentValues();
            		cv.put("template_tags", Utils.listToString(tempTags.get(tid)));
            		db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + tid, null);
        		}
        		// Clears the source table only after all writes. If any write throws, the delete
        		// is skipped and the rows stay.
        		db.delete(Tables.EXP_EVENTS_TAGS, null, null);
    		} catch (Exception e) {
        		Log.i("PIA3", "Tags converting exception", e);
    		}
    		
    		// Update icons and colors
    		try {
        		HashMap<Long, Integer> eventColors = new HashMap<Long, Integer>();
        		HashMap<Long, String> eventIcons = new HashMap<Long, String>();
        		HashMap<Long, Integer> tempColors = new HashMap<Long, Integer>();
        		HashMap<Long, String> tempIcons = new HashMap<Long, String>();
        		Cursor c = db.query(Tables.EXP_EVENT_INFO, 
        				new String[] {"event_id", "event_color", "event_icon", "is_template"}, 
        				null, null, null, null, null);
        		if (c != null) {
            		while (c.moveToNext()) {
            			long id = c.getLong(0);
            			// A NULL color becomes 0 and 0 is never saved, so a stored color of 0
            			// counts the same as none; NULL icons are skipped in the same way.
            			int color = c.isNull(1)? 0: c.getInt(1);
            			String icon = c.getString(2);
            			boolean isTemplate = c.getInt(3) == 1;
                		HashMap<Long, Integer> cm = isTemplate? tempColors: eventColors;
                		HashMap<Long, String> im = isTemplate? tempIcons: eventIcons;
                		if (color != 0)
                			cm.put(id, color);
                		if (icon != null)
                			im.put(id, icon);
            		}
            		c.close();
        		}
        		// Event colors and icons go to the provider; template values go into eventColor
        		// and template_icon on event_templates.
        		ContentResolver cr = mCtx.getContentResolver();
        		for (Long id: eventColors.keySet()) 
        			PICalendarContractUtils.saveEventColor(cr, id, eventColors.get(id));
        		for (Long id: eventIcons.keySet()) 
        			PICalendarContractUtils.saveEventIcon(cr, id, eventIcons.get(id));
        		for (Long id: tempColors.keySet()) {
            		ContentValues cv = new ContentValues();
        			cv.put("eventColor", tempColors.get(id));
            		db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + id, null);
        		}
        		for (Long id: tempIcons.keySet()) {
            		ContentValues cv = new ContentValues();
        			cv.put("template_icon", tempIcons.get(id));
            		db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + id, null);
        		}
        		db.delete(Tables.EXP_EVENT_INFO, null, null);
    		} catch (Exception e) {
    			Log.i("PIA3", "Icon/color converting exception", e);
    		}
    		
    	}
    }

    /**
     * Works on a new Thread and returns at once, so onUpgrade continues and stores the new version
     * before the conversion finishes, and a failure on that thread cannot affect the upgrade. For
     * each event id from PIOwnCalendarContract.Events, it rereads tags and icon with the Old
     * loaders and saves them back with the current savers.
     */
    private class Upgrade12to13 implements Upgrader {

    	@Override public int fromVersion() {
    		return 12;
    	}

    	@Override public int toVersion() {
    		return 13;
    	}

    	@Override public void upgrade(SQLiteDatabase db) {
    		// Converts event tags and icons on a separate thread
    		Thread thread = new Thread() {
    			@Override
    			public void run() {
    				ContentResolver cr = mCtx.getContentResolver();
    				ArrayList<Long> eventIds = new ArrayList<Long>();
    				// Collects every id and closes the cursor before converting, so the provider
    				// writes run only after this query's cursor is released.
    				Cursor ce = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] {"_id"}, null, null, null);
    				if (ce != null) {
    					while (ce.moveToNext()) 
    						eventIds.add(ce.getLong(0));
    					ce.close();
    				}
    				// Each event has separate try blocks for tags and for icon, so one failing
    				// event or field does not stop the rest; errors are logged without the
    				// exception object.
    				for (long eid: eventIds) {
    					try {
    						long[] tags = PICalendarContractUtils.loadEventTagsAsLongOld(cr, eid);
    						if (tags != null) 
    							PICalendarContractUtils.saveEventTags(cr, eid, tags);
    					} catch (Exception e1) {
    						Log.e("PIA3", "Tag converting exception");
    					}
    					try {
    						String icon = PICalendarContractUtils.loadEventIconOld(cr, eid);
    						if (icon != null)
    							PICalendarContractUtils.saveEventIcon(cr, eid, icon);
    					} catch (Exception e) {
    						Log.e("PIA3", "Icon converting exception");
    					}
    				}
    			}
    		};
    		thread.start();
    	}
    }

    /**
     * Does nothing. It exists so the chain can move from 13 to 14; without it, onUpgrade would
     * stop at 13 and skip every later step.
     */
    private static class Upgrade13to14 implements Upgrader {

    	@Override public int fromVersion() {
    		return 13;
    	}

    	@Override public int toVersion() {
    		return 14;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
		}
    }

    /**
     * Indexes notes.pinDay, a column added by Upgrade5to6.
     */
    private static class Upgrade14to15 implements Upgrader {

    	@Override public int fromVersion() {
    		return 14;
    	}

    	@Override public int toVersion() {
    		return 15;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("CREATE INDEX IF NOT EXISTS note_pin_day ON " + Tables.NOTES + " (pinDay)");
		}
    }

    /**
     * Goes from 15 to 18, adding the completion and modification columns that view_notes selects.
     */
    private static class Upgrade15to18 implements Upgrader {

    	@Override public int fromVersion() {
    		return 15;
    	}

    	@Override public int toVersion() {
    		return 18;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN completedDate INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN completedDay INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN modifiedDate INTEGER NOT NULL DEFAULT 0;");
		}
    }

    /**
     * Adds reminderAdded, another column that view_notes selects.
     */
    private static class Upgrade18to19 implements Upgrader {

    	@Override public int fromVersion() {
    		return 18;
    	}

    	@Override public int toVersion() {
    		return 19;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN reminderAdded INTEGER NOT NULL DEFAULT 0;");
		}
    }

    /**
     * Adds alarmTime and alarmStatus, then builds view_notes, whose column list includes every
     * note column added from Upgrade5to6 on.
     */
    private static class Upgrade19to20 implements Upgrader {

    	@Override public int fromVersion() {
    		return 19;
    	}

    	@Override public int toVersion() {
    		return 20;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN alarmTime INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN alarmStatus INTEGER NOT NULL DEFAULT 0;");
			PIDatabaseHelper.createNotesView(db);
		}
    }

    /**
     * Adds locAlarm to tasks and task templates, then builds view_tasks, which selects locAlarm
     * along with the columns from Upgrade2to3. On a fresh install, this is when view_tasks and its
     * count views first exist.
     */
    private static class Upgrade20to21 implements Upgrader {

    	@Override public int fromVersion() {
    		return 20;
    	}

    	@Override public int toVersion() {
    		return 21;
    	}
    	
		@Override public void upgrade(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + Tables.TASKS + " ADD COLUMN locAlarm INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE " + Tables.TASK_TEMPLATES + " ADD COLUMN locAlarm INTEGER NOT NULL DEFAULT 0;");
			PIDatabaseHelper.createTasksView(db);
		}
    }

}

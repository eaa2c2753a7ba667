/*
 * Turns task rows from the tasks content provider, or a task's ContentValues, into ModelTask
 * objects and answers date, colour and display questions from their stored fields. Each load runs
 * a query and hands the cursor to buildTasksFromCursor, which reads every column by name, makes
 * colours opaque and derives start/end minutes through computeDerived; generateTaskFromCV does the
 * same from ContentValues and also computes the Julian days itself. The set of task ids with
 * attachments is a static cache shared by all loads until resetAttachments clears it. TaskFilter
 * turns a filter type into the SQL that loadTasks runs, and also gives the filter's title and icon
 * and presets new tasks.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * One task, a row of view_tasks. Dates are kept as stored: startDate/endDate in ms (0 = none),
 * startDay/endDay as Julian days (0 = none) and the flags telling whether a date has a time.
 */
public class ModelTask extends BaseTimedModel implements Parcelable {
	public long mCalendarId;
	public long mParentId;
	public long mFolderId;
	public long mContextId;
	public String mTitle;
	/** task_type: 1 = checklist */
	public int mType;
	/**
	 * Index into LABELS_ACTION and ICONS_ACTION; 1 is next action, as isNextAction and filter type
	 * 2 expect.
	 */
	public int mAction;
	/**
	 * Index 0..4 into LABELS_IMPORTANCE, and the value getImportanceColor maps to a colour.
	 */
	public int mImportance;
	public int mProgress;
	public String mFCPriority;
	public String mRRule;
	public String mIcon;
	public String mTagIcon;
	public String mContextIcon;
	public String mFolderTitle;
	public String mContextTitle;
	public long mStartDate;
	public long mEndDate;
	public int mStartDay;
	public int mEndDay;
	/** minutes of the day of the start and end, 0 when the date has no time */
	public int mStartMinutes;
	public int mEndMinutes;
	public boolean mStartDateWithTime;
	public boolean mEndDateWithTime;
	/**
	 * Completion time, 0 while open; isCompleted only tests for non-zero.
	 */
	public long mCompleted;
	public boolean mStarred;
	/**
	 * Opaque ARGB, or 0 for no own colour, in which case getColor falls back to mCalendarColor.
	 */
	public int mColor;
	public int mCalendarColor;
	public int mTagColor;
	/**
	 * Not read from the cursor or ContentValues; only setHasChildren and the parcel fill it.
	 */
	public boolean mHasChildren;
	/**
	 * Set from the attachment cache during cursor loads; generateTaskFromCV leaves it false.
	 */
	public boolean mHasAttachments;

	/**
	 * Labels of the actions 0..10 (the toodledo status list the sync services share).
	 */
	public static final int[] LABELS_ACTION = {
		R.string.label_action_none,
		R.string.label_action_next_action,
		R.string.label_action_active,
		R.string.label_action_planning,
		R.string.label_action_delegated,
		R.string.label_action_waiting,
		R.string.label_action_hold,
		R.string.label_action_postponed,
		R.string.label_action_someday,
		R.string.label_action_canceled,
		R.string.label_action_reference,
	};

	/**
	 * Parallel to LABELS_ACTION: the same action value indexes both arrays.
	 */
	public static final int[] ICONS_ACTION = {
		R.drawable.icon_action_none,
		R.drawable.icon_action_next_action,
		R.drawable.icon_action_active,
		R.drawable.icon_action_planning,
		R.drawable.icon_action_delegated,
		R.drawable.icon_action_waiting,
		R.drawable.icon_action_hold,
		R.drawable.icon_action_postponed,
		R.drawable.icon_action_someday,
		R.drawable.icon_action_canceled,
		R.drawable.icon_action_reference,
	};

	/**
	 * Labels of the importance values 0 none, 1 low, 2 normal, 3 high, 4 top.
	 */
	public static final int[] LABELS_IMPORTANCE = {
		R.string.label_importance_none,
		R.string.label_importance_low,
		R.string.label_importance_normal,
		R.string.label_importance_high,
		R.string.label_importance_top,
	};

	/**
	 * Columns read by buildTasksFromCursor. Its getLong/getString look columns up by name and
	 * yield 0/null for a column missing from the cursor, so a dropped name loads defaults instead
	 * of failing.
	 */
	public static final String[] TASK_PROJECTION = {
		"_id",
		"calendar_id",
		"title",
		"parentId",
		"folderId",
		"contextId",
		"task_type",
		"action",
		"importance",
		"progress",
		"fc_priority",
		"rrule",
		"task_icon",
		"tag_icon",
		"context_icon",
		"folder_title",
		"context_title",
		"startDate",
		"endDate",
		"startDay",
		"endDay",
		"startDateWithTime",
		"endDateWithTime",
		"completed",
		"starred",
		"task_color",
		"calendar_color",
		"tag_color",
	};

	/**
	 * Ids of the tasks that have attachments, loaded on first use and dropped by
	 * resetAttachments().
	 */
	private static HashSet<Long> msAttachmentParents = null;

	/**
	 * All fields start at zero/null, which reads as an open, undated task with no colour.
	 */
	public ModelTask() {
	}

	public CharSequence getTitle() {
		// A null title becomes empty, so getCompareTitle can lower-case it without a null check.
		return mTitle == null ? "" : mTitle;
	}

	public CharSequence getDisplayTitle(Context ctx) {
		return TextUtils.isEmpty(mTitle) ? ctx.getString(R.string.label_no_title) : mTitle;
	}

	@Override
	public String getCompareTitle() {
		// Case-insensitive sort key; the no-argument toLowerCase uses the default locale.
		return getTitle().toString().toLowerCase();
	}

	/**
	 * The due date, else the start date; 0 for an undated task.
	 */
	public long getDate() {
		// The choice keys on mEndDate, and getDay and getDateWithTime use the same test, so all
		// three describe the same date. Example: start set, end 0 gives the start.
		return mEndDate != 0 ? mEndDate : mStartDate;
	}

	/**
	 * Julian day of getDate(), 0 for an undated task.
	 */
	public int getDay() {
		return mEndDate != 0 ? mEndDay : mStartDay;
	}

	public boolean getDateWithTime() {
		return mEndDate != 0 ? mEndDateWithTime : mStartDateWithTime;
	}

	@Override
	public long getStartMillis() {
		return mStartDate;
	}

	public long getEndMillis() {
		return mEndDate;
	}

	/**
	 * The instant at which a timed task shows in a day: its start if that has a time, else its
	 * due date.
	 */
	@Override
	public long getMillis() {
		// Example: start 09:00 with time and due 17:00 gives the start; an all-day start with due
		// 17:00 gives the due date.
		if (mStartDate != 0 && mStartDateWithTime)
			return mStartDate;
		return getDate();
	}

	public int getStartDay() {
		return mStartDay;
	}

	public int getEndDay() {
		return mEndDay;
	}

	/**
	 * Minutes of the day at which the task shows: the start time, else the due time.
	 */
	public int getStartTime() {
		// The minutes come from computeDerived. Example: a start at 09:30 with a time gives 570; a
		// task with no timed date gives 0.
		if (mStartDate != 0 && mStartDateWithTime)
			return mStartMinutes;
		if (mEndDate != 0 && mEndDateWithTime)
			return mEndMinutes;
		return 0;
	}

	public boolean getStartDateWithTime() {
		return mStartDateWithTime;
	}

	public boolean getEndDateWithTime() {
		return mEndDateWithTime;
	}

	public long getDateCompleted() {
		return mCompleted;
	}

	public boolean isCompleted() {
		return mCompleted != 0;
	}

	public boolean isStarred() {
		return mStarred;
	}

	public boolean isRepeating() {
		return !TextUtils.isEmpty(mRRule);
	}

	public boolean isNextAction() {
		return mAction == 1;
	}

	public boolean isUndated() {
		return mStartDate == 0 && mEndDate == 0;
	}

	/**
	 * An open task whose day (due, else start) lies before the given day.
	 */
	public boolean isOverdue(int todayJd) {
		// Day 0 means undated, so undated tasks are never overdue. Example: today J and a due day
		// J-1 is overdue; a task due on day J is not.
		int day = getDay();
		return !isCompleted() && day != 0 && day < todayJd;
	}

	public int getImportance() {
		return mImportance;
	}

	public int getAction() {
		return mAction;
	}

	/**
	 * The task's own colour, else its calendar's.
	 */
	public int getColor() {
		return mColor != 0 ? mColor : mCalendarColor;
	}

	public long getFolderId() {
		return mFolderId;
	}

	public long getContextId() {
		return mContextId;
	}

	public String getFolderTitle() {
		return mFolderTitle;
	}

	public String getContextTitle() {
		return mContextTitle;
	}

	@Override
	public boolean sortAsAllDay() {
		// Tasks sort among the all-day items exactly when they are drawn there.
		return drawAsAllDay();
	}

	/**
	 * A task is drawn among the all-day items unless one of its dates has a time.
	 */
	public boolean drawAsAllDay() {
		// A with-time flag on a date that is 0 does not count.
		return !((mStartDate != 0 && mStartDateWithTime) || (mEndDate != 0 && mEndDateWithTime));
	}

	public static boolean drawAsAllDay(ContentValues cv) {
		// Same rule over editor values; getLong turns Boolean flags into 1/0, so both stored ints
		// and booleans work.
		return !((getLong(cv, "startDate") != 0 && getLong(cv, "startDateWithTime") != 0)
				|| (getLong(cv, "endDate") != 0 && getLong(cv, "endDateWithTime") != 0));
	}

	public void setHasChildren(boolean hasChildren) {
		mHasChildren = hasChildren;
	}

	/**
	 * Colour of an importance value (0 none has no colour).
	 */
	public static int getImportanceColor(ThemePrefs tp, int importance) {
		// Any value outside 1..4, including 0, gives 0, meaning no colour.
		switch (importance) {
		case 1:
			return tp.getColor(ThemePrefs.COLOR_IMP_LOW);
		case 2:
			return tp.getColor(ThemePrefs.COLOR_IMP_NORMAL);
		case 3:
			return tp.getColor(ThemePrefs.COLOR_IMP_HIGH);
		case 4:
			return tp.getColor(ThemePrefs.COLOR_IMP_TOP);
		}
		return 0;
	}

	public static synchronized void resetAttachments() {
		// The next getAttachmentParents call reloads the set, so call this after attachments are
		// added or removed, or later loads keep the old flags.
		msAttachmentParents = null;
	}

	/**
	 * Loads lazily under the class lock it shares with resetAttachments, so concurrent first
	 * callers query only once. The returned set is shared, and buildTasksFromCursor only reads it.
	 */
	private static synchronized HashSet<Long> getAttachmentParents(Context ctx) {
		if (msAttachmentParents == null) {
			// Parent type 3 is the task type listed in loadAttachmentParents.
			msAttachmentParents = loadAttachmentParents(ctx, 3);
		}
		return msAttachmentParents;
	}

	/**
	 * Ids of the items of one parent_type (1 note, 2 event, 3 task) that have attachments.
	 */
	static HashSet<Long> loadAttachmentParents(Context ctx, int parentType) {
		// An empty set is returned when the query gives no cursor. A parent with several
		// attachments appears once.
		HashSet<Long> ids = new HashSet<Long>();
		Cursor c = ctx.getContentResolver().query(PIContract.PIAttachments.CONTENT_URI, new String[] { "parent_id" },
				"parent_type=?", new String[] { String.valueOf(parentType) }, null);
		if (c != null) {
			try {
				while (c.moveToNext())
					ids.add(c.getLong(0));
			} finally {
				c.close();
			}
		}
		return ids;
	}

	// ---------------------------------------------------------------------------------------
	// Loading

	/**
	 * Returns the task, or null when it does not exist (or is deleted).
	 */
	public static BaseModel loadTask(Context ctx, long id) {
		// The item URI narrows the query to the given id; only the first built task is returned.
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		Cursor c = ctx.getContentResolver().query(
				PIContract.PITasks.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(),
				TASK_PROJECTION, null, null, null);
		// A null cursor adds nothing, so this also ends in a null result.
		buildTasksFromCursor(list, c, ctx, 0, 0);
		if (c != null)
			c.close();
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * Loads the tasks with the given ids (decimal strings); ids that are not numbers are skipped.
	 */
	public static void loadTasks(Context ctx, ArrayList<ModelTask> tasks, ArrayList<String> ids) {
		// Example: ids [" 12", "x", "7"] give args ["12", "7"] and "_id IN (?,?)". The ids travel
		// as bound arguments, never inlined.
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder where = new StringBuilder("_id IN (");
		for (String id : ids) {
			try {
				args.add(String.valueOf(Long.parseLong(id.trim())));
			} catch (NumberFormatException e) {
				continue;
			}
			where.append(args.size() == 1 ? "?" : ",?");
		}
		// With no valid id the method returns without a query and tasks stays unchanged.
		if (args.size() == 0)
			return;
		where.append(')');

		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		Cursor c = ctx.getContentResolver().query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, where.toString(),
				args.toArray(new String[args.size()]), null);
		buildTasksFromCursor(list, c, ctx, 0, 0);
		if (c != null)
			c.close();
		// The cast holds because buildTasksFromCursor only adds ModelTask objects.
		for (BaseModel m : list)
			tasks.add((ModelTask) m);
	}

	/**
	 * Loads the tasks of visible calendars that the filter selects. Prefs taskHideFuture1 hides
	 * tasks starting after today (0), a week (10) or 1..6 months (-1 = show all).
	 */
	public static void loadTasks(Context ctx, ArrayList<BaseModel> tasks, TaskFilter filter) {
		if (filter == null)
			filter = new TaskFilter(20);

		String selection = TaskFilter.getFilterSelection(ctx, filter.getType(), filter.getDetails(), filter.getExtras());
		// The parentheses keep an OR inside the filter SQL from escaping the visible=1 clause.
		selection = "(" + selection + ") AND visible=1";

		ArrayList<String> args = new ArrayList<String>();
		int hideFuture = Prefs.getInstance(ctx).getInt("taskHideFuture1");
		// Undated starts (startDay=0) always pass. A negative setting adds no clause, args stay
		// empty and null is passed as the argument array.
		if (hideFuture >= 0) {
			selection += " AND (startDay=0 OR startDay<=?)";
			args.add(String.valueOf(getHideFutureLimit(hideFuture)));
		}

		Cursor c = ctx.getContentResolver().query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, selection,
				args.size() == 0 ? null : args.toArray(new String[args.size()]), null);
		buildTasksFromCursor(tasks, c, ctx, 0, 0);
		if (c != null)
			c.close();
	}

	/**
	 * Last start day still shown for the taskHideFuture1 setting.
	 */
	private static int getHideFutureLimit(int setting) {
		// Example: setting 0 gives today, 10 gives today+7, and 3 gives the same day of the month
		// three months on.
		int today = UtilsDate.getTodayJulianDay();
		if (setting == 0)
			return today;
		if (setting == 10)
			return today + 7;
		Time t = new Time();
		t.setToNow();
		// month may pass 11; normalize carries it into the year (November + 3 is February of next
		// year) and rolls a day missing from the target month forward.
		t.month += setting;
		t.normalize(true);
		return Time.getJulianDay(t.toMillis(true), t.gmtoff);
	}

	/**
	 * Finds the tasks whose title or note contains the text.
	 */
	public static void searchTasks(Context ctx, ArrayList<BaseModel> tasks, String text, String sort) {
		// A null text becomes "%%", which matches every title. sort goes to the provider as the
		// ORDER BY; null leaves the order to the provider.
		String like = likePattern(text);
		Cursor c = ctx.getContentResolver().query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION,
				"(title LIKE ? ESCAPE '\\' OR note LIKE ? ESCAPE '\\') AND visible=1", new String[] { like, like }, sort);
		buildTasksFromCursor(tasks, c, ctx, 0, 0);
		if (c != null)
			c.close();
	}

	/**
	 * "%text%" with the LIKE wildcards of the text escaped by '\'.
	 */
	static String likePattern(String text) {
		String t = text == null ? "" : text;
		// The backslash is doubled first, so the escapes added for % and _ are not doubled again.
		// Example: "50%_a\b" gives "%50\%\_a\\b%".
		t = t.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		return "%" + t + "%";
	}

	/**
	 * Adds one task per row of a cursor over view_tasks with TASK_PROJECTION. The day window
	 * (firstJd..lastJd, 0,0 = none) is the range the cursor was loaded for; the rows are taken as
	 * the provider returned them.
	 */
	public static void buildTasksFromCursor(ArrayList<BaseModel> tasks, Cursor c, Context ctx, int firstJd, int lastJd) {
		// A null cursor adds nothing and leaves the attachment cache untouched.
		if (c == null)
			return;
		// Fetched once per call, before the loop.
		HashSet<Long> attachments = getAttachmentParents(ctx);
		// Rewinds, so a cursor a caller has already moved through is read from its first row.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			ModelTask task = new ModelTask();
			task.mId = getLong(c, "_id");
			task.mCalendarId = getLong(c, "calendar_id");
			task.mTitle = getString(c, "title");
			task.mParentId = getLong(c, "parentId");
			task.mFolderId = getLong(c, "folderId");
			task.mContextId = getLong(c, "contextId");
			task.mType = (int) getLong(c, "task_type");
			task.mAction = (int) getLong(c, "action");
			task.mImportance = (int) getLong(c, "importance");
			task.mProgress = (int) getLong(c, "progress");
			task.mFCPriority = getString(c, "fc_priority");
			task.mRRule = getString(c, "rrule");
			task.mIcon = getString(c, "task_icon");
			task.mTagIcon = getString(c, "tag_icon");
			task.mContextIcon = getString(c, "context_icon");
			task.mFolderTitle = getString(c, "folder_title");
			task.mContextTitle = getString(c, "context_title");
			task.mStartDate = getLong(c, "startDate");
			task.mEndDate = getLong(c, "endDate");
			task.mStartDay = (int) getLong(c, "startDay");
			task.mEndDay = (int) getLong(c, "endDay");
			task.mStartDateWithTime = getLong(c, "startDateWithTime") != 0;
			task.mEndDateWithTime = getLong(c, "endDateWithTime") != 0;
			task.mCompleted = getLong(c, "completed");
			task.mStarred = getLong(c, "starred") != 0;
			// Stored colours may lack alpha; opaque forces it and keeps 0 as "no colour".
			task.mColor = opaque(getLong(c, "task_color"));
			task.mCalendarColor = opaque(getLong(c, "calendar_color"));
			task.mTagColor = opaque(getLong(c, "tag_color"));
			// Cached per load; a task gets the flag only if the cache held its id when it was
			// loaded.
			task.mHasAttachments = attachments.contains(task.mId);
			// Must follow the date and flag fields, because it reads them.
			task.computeDerived();
			tasks.add(task);
		}
	}

	/**
	 * Builds a task from the values of a task row or editor entity (table columns).
	 */
	public static ModelTask generateTaskFromCV(ContentValues cv) {
		ModelTask task = new ModelTask();
		task.mId = getLong(cv, "_id");
		task.mCalendarId = getLong(cv, "calendar_id");
		task.mTitle = cv.getAsString("title");
		task.mParentId = getLong(cv, "parentId");
		task.mFolderId = getLong(cv, "folderId");
		task.mContextId = getLong(cv, "contextId");
		task.mType = (int) getLong(cv, "task_type");
		task.mAction = (int) getLong(cv, "action");
		task.mImportance = (int) getLong(cv, "importance");
		task.mProgress = (int) getLong(cv, "progress");
		task.mFCPriority = cv.getAsString("fc_priority");
		task.mRRule = cv.getAsString("rrule");
		task.mIcon = cv.getAsString("task_icon");
		task.mTagIcon = cv.getAsString("tag_icon");
		task.mContextIcon = cv.getAsString("context_icon");
		task.mFolderTitle = cv.getAsString("folder_title");
		task.mContextTitle = cv.getAsString("context_title");
		task.mStartDate = getLong(cv, "startDate");
		task.mEndDate = getLong(cv, "endDate");
		task.mStartDateWithTime = getLong(cv, "startDateWithTime") != 0;
		task.mEndDateWithTime = getLong(cv, "endDateWithTime") != 0;
		// ContentValues carry no Julian days, so they are computed from the millis; 0 stays 0,
		// which keeps isUndated and getDay consistent.
		task.mStartDay = task.mStartDate == 0 ? 0 : UtilsDate.getJulianDay(task.mStartDate);
		task.mEndDay = task.mEndDate == 0 ? 0 : UtilsDate.getJulianDay(task.mEndDate);
		task.mCompleted = getLong(cv, "completed");
		task.mStarred = getLong(cv, "starred") != 0;
		task.mColor = opaque(getLong(cv, "task_color"));
		task.mCalendarColor = opaque(getLong(cv, "calendar_color"));
		task.mTagColor = opaque(getLong(cv, "tag_color"));
		task.computeDerived();
		return task;
	}

	private void computeDerived() {
		// Only dates with a time get minutes; the rest get 0, which getStartTime relies on.
		mStartMinutes = (mStartDate != 0 && mStartDateWithTime) ? minutesOfDay(mStartDate) : 0;
		mEndMinutes = (mEndDate != 0 && mEndDateWithTime) ? minutesOfDay(mEndDate) : 0;
	}

	static int minutesOfDay(long millis) {
		// A new Time uses the default time zone, so minutes are local wall-clock time. Example:
		// 14:05 gives 845.
		Time t = new Time();
		t.set(millis);
		return t.hour * 60 + t.minute;
	}

	static int opaque(long color) {
		// Example: 0x3366cc gives 0xff3366cc, while 0 stays 0 so getColor can fall back.
		return color == 0 ? 0 : (0xff000000 | (int) color);
	}

	static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column and an SQL NULL both give 0.
		return (i < 0 || c.isNull(i)) ? 0 : c.getLong(i);
	}

	static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column gives null.
		return i < 0 ? null : c.getString(i);
	}

	static long getLong(ContentValues cv, String key) {
		Long l = null;
		// Booleans are handled first so a true flag counts as 1. Any other value goes through
		// getAsLong, and a missing key or a value it cannot turn into a number gives 0.
		Object o = cv.get(key);
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1 : 0;
		if (o != null)
			l = cv.getAsLong(key);
		return l == null ? 0 : l;
	}

	// ---------------------------------------------------------------------------------------
	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the Parcel constructor field for field; a new field has to go in at
		// the same place in both. Booleans travel as ints.
		out.writeLong(mId);
		out.writeLong(mCalendarId);
		out.writeLong(mParentId);
		out.writeLong(mFolderId);
		out.writeLong(mContextId);
		out.writeString(mTitle);
		out.writeInt(mType);
		out.writeInt(mAction);
		out.writeInt(mImportance);
		out.writeInt(mProgress);
		out.writeString(mFCPriority);
		out.writeString(mRRule);
		out.writeString(mIcon);
		out.writeString(mTagIcon);
		out.writeString(mContextIcon);
		out.writeString(mFolderTitle);
		out.writeString(mContextTitle);
		out.writeLong(mStartDate);
		out.writeLong(mEndDate);
		out.writeInt(mStartDay);
		out.writeInt(mEndDay);
		out.writeInt(mStartMinutes);
		out.writeInt(mEndMinutes);
		out.writeInt(mStartDateWithTime ? 1 : 0);
		out.writeInt(mEndDateWithTime ? 1 : 0);
		out.writeLong(mCompleted);
		out.writeInt(mStarred ? 1 : 0);
		out.writeInt(mColor);
		out.writeInt(mCalendarColor);
		out.writeInt(mTagColor);
		out.writeInt(mHasChildren ? 1 : 0);
		out.writeInt(mHasAttachments ? 1 : 0);
	}

	/**
	 * Reads in exactly the order writeToParcel wrote; derived minutes and Julian days are restored
	 * as written, not recomputed.
	 */
	private ModelTask(Parcel in) {
		mId = in.readLong();
		mCalendarId = in.readLong();
		mParentId = in.readLong();
		mFolderId = in.readLong();
		mContextId = in.readLong();
		mTitle = in.readString();
		mType = in.readInt();
		mAction = in.readInt();
		mImportance = in.readInt();
		mProgress = in.readInt();
		mFCPriority = in.readString();
		mRRule = in.readString();
		mIcon = in.readString();
		mTagIcon = in.readString();
		mContextIcon = in.readString();
		mFolderTitle = in.readString();
		mContextTitle = in.readString();
		mStartDate = in.readLong();
		mEndDate = in.readLong();
		mStartDay = in.readInt();
		mEndDay = in.readInt();
		mStartMinutes = in.readInt();
		mEndMinutes = in.readInt();
		mStartDateWithTime = in.readInt() != 0;
		mEndDateWithTime = in.readInt() != 0;
		mCompleted = in.readLong();
		mStarred = in.readInt() != 0;
		mColor = in.readInt();
		mCalendarColor = in.readInt();
		mTagColor = in.readInt();
		mHasChildren = in.readInt() != 0;
		mHasAttachments = in.readInt() != 0;
	}

	/**
	 * Used by Parcel to rebuild tasks and arrays of tasks.
	 */
	public static final Parcelable.Creator<ModelTask> CREATOR = new Parcelable.Creator<ModelTask>() {
		public ModelTask createFromParcel(Parcel in) {
			return new ModelTask(in);
		}

		public ModelTask[] newArray(int size) {
			return new ModelTask[size];
		}
	};

	// ---------------------------------------------------------------------------------------

	/**
	 * A selection of tasks shown by the task view: a fixed group (0 inbox, 1 starred, 2 next
	 * action, 20 all active, 21 in progress, 22 overdue, 23 today and tomorrow, 24 undated,
	 * 25 with notes, 26 completed today, 27 completed), a folder (10), context (11) or tag (12)
	 * given by its id, or a smart group (100) given by its id, whose parsed predicate travels as
	 * the extras. The string form is "type" or "type:details".
	 */
	public static class TaskFilter {
		/**
		 * toString, equals and hashCode use only mType and mDetails; mExtras is set separately and
		 * is not kept in the string form.
		 */
		int mType;
		long mDetails;
		String mExtras;

		public TaskFilter(int type) {
			this(type, 0);
		}

		public TaskFilter(int type, long details) {
			mType = type;
			mDetails = details;
		}

		/**
		 * Parses the string form; a string that does not parse gives the all-active filter.
		 */
		public TaskFilter(String serialized) {
			// Set before parsing, so any failure leaves the all-active filter.
			mType = 20;
			if (TextUtils.isEmpty(serialized))
				return;
			// Parts after the second are ignored. Example: "10:42" is folder 42.
			String[] parts = serialized.split(":");
			try {
				int type = Integer.parseInt(parts[0].trim());
				long details = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
				// Both numbers are parsed before either field is set, so "12:x" logs and stays
				// all-active instead of becoming tag 0.
				mType = type;
				mDetails = details;
			} catch (NumberFormatException e) {
				Log.e("PIA3", "Bad task filter: " + serialized);
			}
		}

		public int getType() {
			return mType;
		}

		public long getDetails() {
			return mDetails;
		}

		public String getExtras() {
			return mExtras;
		}

		public void setExtras(String extras) {
			mExtras = extras;
		}

		@Override
		public String toString() {
			// Zero details write the type alone, and the String constructor reads it back as
			// details 0. Example: type 10 with id 42 gives "10:42".
			return mDetails == 0 ? Integer.toString(mType) : mType + ":" + mDetails;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TaskFilter && ((TaskFilter) o).mType == mType && ((TaskFilter) o).mDetails == mDetails;
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal filters hash alike.
			return mType * 31 + (int) (mDetails ^ (mDetails >>> 32));
		}

		public int getIcon() {
			// Type 20 and any unknown type get the all-active icon.
			switch (mType) {
			case 0:
				return R.drawable.icon_inbox;
			case 1:
				return R.drawable.icon_starred;
			case 2:
				return R.drawable.icon_action_next_action;
			case 10:
				return R.drawable.icon_folder;
			case 11:
				return R.drawable.icon_context;
			case 12:
				return R.drawable.icon_tag;
			case 21:
				return R.drawable.icon_in_progress;
			case 22:
				return R.drawable.icon_overdue;
			case 23:
				return R.drawable.icon_today_tomorrow;
			case 24:
				return R.drawable.icon_undated;
			case 25:
				return R.drawable.icon_notes;
			case 26:
				return R.drawable.icon_completed_today;
			case 27:
				return R.drawable.icon_completed;
			case 100:
				return R.drawable.icon_sg;
			}
			return R.drawable.icon_all_active;
		}

		/**
		 * The filter's name; for folders, contexts, tags and smart groups the item's title, which
		 * the long form prefixes with the kind of item.
		 */
		public String getDescription(Context ctx, boolean shortForm) {
			int kind;
			Uri uri;
			String column;
			// Fixed groups return their label at once; types 10, 11, 12 and 100 pick the table and
			// column for a title lookup. Type 20 and unknown types fall to the default.
			switch (mType) {
			case 0:
				return ctx.getString(R.string.label_filter_inbox);
			case 1:
				return ctx.getString(R.string.label_filter_starred);
			case 2:
				return ctx.getString(R.string.label_filter_next_action);
			case 21:
				return ctx.getString(R.string.label_filter_in_progress);
			case 22:
				return ctx.getString(R.string.label_filter_overdue);
			case 23:
				return ctx.getString(R.string.label_filter_today_tomorrow);
			case 24:
				return ctx.getString(R.string.label_filter_undated);
			case 25:
				return ctx.getString(R.string.label_filter_notes);
			case 26:
				return ctx.getString(R.string.label_filter_completed_today);
			case 27:
				return ctx.getString(R.string.label_filter_completed);
			case 10:
				kind = R.string.label_folder;
				uri = PIContract.PIFolders.CONTENT_URI;
				column = "folder_title";
				break;
			case 11:
				kind = R.string.label_context;
				uri = PIContract.PIContexts.CONTENT_URI;
				column = "context_title";
				break;
			case 12:
				kind = R.string.label_tag;
				uri = PIContract.PITags.CONTENT_URI;
				column = "tag_title";
				break;
			case 100:
				kind = R.string.label_smart_group;
				uri = PIContract.PISmartGroups.CONTENT_URI;
				column = "title";
				break;
			default:
				return ctx.getString(R.string.label_filter_all_active);
			}

			String title = null;
			// Looks up the single item by id; a missing row or an empty title becomes the no-name
			// label. The long form puts the kind's label, a colon and a space before the title.
			Cursor c = ctx.getContentResolver().query(uri.buildUpon().appendPath(String.valueOf(mDetails)).build(),
					new String[] { column }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					title = c.getString(0);
				c.close();
			}
			if (TextUtils.isEmpty(title))
				title = ctx.getString(R.string.label_no_name);
			return shortForm ? title : ctx.getString(kind) + ": " + title;
		}

		/**
		 * Presets a new task so that it belongs to this filter: starred, next action, due today,
		 * or the folder/context (and its task calendar) or tag of the filter.
		 */
		public void applyToModel(Context ctx, ParcelableEntity newTask) {
			// Changes the entity's values in place. Types 0, 20-22, 24-27 and 100 leave them
			// unchanged.
			ContentValues cv = newTask.getEntityValues();
			switch (mType) {
			case 1:
				cv.put("starred", 1);
				break;
			case 2:
				cv.put("action", 1);
				break;
			case 23:
				// A task that already has a due date keeps it; otherwise it gets today's date,
				// marked as having no time.
				if (getLong(cv, "endDate") == 0) {
					cv.put("endDate", UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()));
					cv.put("endDateWithTime", 0);
				}
				break;
			case 10:
			case 11:
				// Details 0 presets nothing. The calendar is only replaced when the folder or
				// context has a non-null taskCalendarId.
				if (mDetails != 0) {
					cv.put(mType == 10 ? "folderId" : "contextId", mDetails);
					Uri uri = (mType == 10 ? PIContract.PIFolders.CONTENT_URI : PIContract.PIContexts.CONTENT_URI)
							.buildUpon().appendPath(String.valueOf(mDetails)).build();
					Cursor c = ctx.getContentResolver().query(uri, new String[] { "taskCalendarId" }, null, null, null);
					if (c != null) {
						if (c.moveToFirst() && !c.isNull(0))
							cv.put("calendar_id", c.getLong(0));
						c.close();
					}
				}
				break;
			case 12:
				if (mDetails != 0) {
					// If the tag is already attached the method returns, so no duplicate tag row
					// is added.
					for (ContentValues tag : newTask.getSubValues(PIContract.PITasksTags.CONTENT_URI)) {
						if (getLong(tag, "tag_id") == mDetails)
							return;
					}
					ContentValues tag = new ContentValues();
					tag.put("tag_id", mDetails);
					tag.put("is_template", 0);
					newTask.addSubValue(PIContract.PITasksTags.CONTENT_URI, tag);
				}
				break;
			}
		}

		/**
		 * SQL over view_tasks selecting the tasks of a filter. Ids are inlined as numbers; a smart
		 * group uses its parsed predicate (the extras, else the stored one) with today's Julian
		 * day put in.
		 */
		public static String getFilterSelection(Context ctx, int type, long details, String extras) {
			// Today is read once per call; selections built from it are only valid for that day.
			final String today = String.valueOf(UtilsDate.getTodayJulianDay());
			switch (type) {
			case 0:
				return "completed=0 AND folderId=0 AND contextId=0";
			case 1:
				return "completed=0 AND starred=1";
			case 2:
				return "completed=0 AND action=1";
			case 10:
				// details is a long, so only a number is inlined here.
				return "completed=0 AND folderId=" + details;
			case 11:
				return "completed=0 AND contextId=" + details;
			case 12:
				return "completed=0 AND _id IN (SELECT task_id FROM tasks_tags WHERE is_template=0 AND tag_id=" + details + ")";
			case 21:
				// In progress means some progress, or a start day on or before today.
				return "completed=0 AND (progress>0 OR (startDay>0 AND startDay<=" + today + "))";
			case 22:
				// Matches isOverdue: the due day is before today, or, with no due day, the start
				// day is.
				return "completed=0 AND ((endDay>0 AND endDay<" + today + ") OR (endDay=0 AND startDay>0 AND startDay<" + today + "))";
			case 23:
				// "+1" is added in SQL. Example: with today J, a due day of J or J+1 matches;
				// undated tasks never do.
				return "completed=0 AND ((endDay>=" + today + " AND endDay<=" + today + "+1) OR (endDay=0 AND startDay>=" + today
						+ " AND startDay<=" + today + "+1))";
			case 24:
				return "completed=0 AND startDay=0 AND endDay=0";
			case 25:
				return "completed=0 AND note IS NOT NULL AND note!=''";
			case 26:
				return "completed!=0 AND completedDay=" + today;
			case 27:
				return "completed!=0";
			case 100:
				String predicate = extras;
				// Extras take precedence over the stored predicate; only null extras trigger the
				// lookup, so empty extras give "0".
				if (predicate == null) {
					Cursor c = ctx.getContentResolver().query(
							PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendPath(String.valueOf(details)).build(),
							new String[] { "predicate_parsed" }, null, null, null);
					if (c != null) {
						if (c.moveToFirst())
							predicate = c.getString(0);
						c.close();
					}
				}
				if (TextUtils.isEmpty(predicate))
					return "0";
				// Every placeholder occurrence gets today's Julian day.
				return predicate.replace("%JD_TODAY%", today);
			}
			// Type 20 and any unknown type select all open tasks.
			return "completed=0";
		}
	}
}

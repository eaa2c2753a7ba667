/*
 * Stores the app's settings in one preference file: the key strings, the int codes stored under
 * those keys, the first-run defaults and the purchase state. Callers share one instance from
 * getInstance, built over MAIN_PREFS_FILE, and setDefaultsOverride seeds the defaults; it also
 * reads the provider's hidden calendars once and creates a backup folder. A purchase starts in
 * triggerPurchase, goes through a server check into parseCheck, and if still needed goes through
 * doTriggerPurchase and the billing helper. processInventory and itemPurchased turn owned SKUs
 * into boolean flags. Those flags and the stored expiration time decide whether
 * checkShowDemoWarning lets a feature through or shows the dialog built by showDemoWarning.
 */
package net.ixsaza.pi3.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.backend.BackendInterface;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.inapp.IabHelper;
import net.ixsaza.pi3.shared.inapp.IabResult;
import net.ixsaza.pi3.shared.inapp.Inventory;
import net.ixsaza.pi3.shared.inapp.Purchase;
import net.ixsaza.pi3.shared.inapp.SkuDetails;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Reads and writes go through the inherited getX, setX and setDefaultX helpers, which work on the
 * mPrefs store and mCtx context that this class also uses directly.
 */
public class Prefs extends BasePrefs {

    /**
     * Passed to the superclass constructor as the name of the preference file, so every key below
     * lives in this one file.
     */
    public final static String MAIN_PREFS_FILE = "net.ixsaza.informant.MainPrefs";

    //////////// puchase / payment related ////////////
    public static final String APP_PURCHASED            = "appPurchased";
    /**
     * Set to true by itemPurchased when one of the two consumable SKUs is bought, defaulted to
     * false, and listed by doNotExportKeys.
     */
    public static final String APP_PIO_1MONTH_PENDING   = "appPio1MonthPending";
    public static final String APP_PIO_1YEAR_PENDING    = "appPio1YearPending";

    /**
     * Holds a display price string; processInventory overwrites it with the store's price, and
     * showDemoWarning puts it into messages that contain a %s placeholder.
     */
    public static final String FULL_VERSION_PRICE       = "fullVersionPrice";
    public static final String APP_LICENSE_VERIFIED     = "appExtraMemoryUsage";
    public final static String APP_FIRST_LAUNCH_TIME    = "appFirstLaunchTime";
    public final static String APP_LAUNCHES_COUNT       = "appLaunchesCount";
    public final static String APP_LAST_USAGE_TIME      = "appLastUsageTime";
    /**
     * An expiration time in epoch milliseconds that isSubscriptionValid compares with the clock;
     * its default of 0 makes that check fail.
     */
    public final static String APP_LAST_PIO_EXPIRATION  = "appLastPioExpiration";
    public static final String APP_RATE_SCHEDULED       = "appRateScheduled";
    public static final String APP_UPDATE_NOTICE        = "appUpdateNotice";
    public static final String APP_LAST_EXPIRATION_MESSAGE = "appLastExpirationMessage";

    public static final String APP_SPECIAL_OFFER        = "appSpecialOffer1";

    public static final String APP_RECENT_TZ            = "appRecentTz";

    /**
     * Broadcast by doTriggerPurchase after a purchase flow succeeds, so receivers can refresh
     * whatever depends on the purchase flags.
     */
    public static final String ACTION_SOMETHING_PURCHASED = "net.ixsaza.pi3.prefs.Prefs.ACTION_SOMETHING_PURCHASED";
    /////// end puchase / payment related //////////

    ////////////// registration ////////////
    public final static String APP_REGISTERED_ON_SERVER = "appRegisteredOnServer2";
    ////////////  end registration  //////////

    ////// remember the last shown year, active day, active view //////////
    public final static String APP_CURRENT_DAY = "appCurrentDay1";
    public final static String APP_CURRENT_DATE_WAS_TODAY = "appCurrentDateWasToday";
    public final static String APP_LANGUAGE = "appLanguage";

    public final static String APP_SHOW_TIMEZONE_EDIT = "appShowTimezoneEdit";

    public final static String APP_SHOW_GROUP_COUNT = "appShowGroupCount";

    // options for color selector: simple or custom interface
    public final static String APP_COLOR_SELECTOR = "appColorSelector";
    /**
     * These ints are stored as values of APP_COLOR_SELECTOR, so changing a number would change the
     * meaning of values already saved.
     */
    public final static int APP_COLOR_SELECTOR_SIMPLE = 1;
    public final static int APP_COLOR_SELECTOR_CUSTOM = 2;

    public final static String APP_DARK_BG_FIX = "appDarkBgFix";

    // use natural language parsing
    public final static String APP_USE_NLP = "appUseNlp";

    public final static String APP_GROUPS_DEFAULT = "appGroupsDefault";
    /**
     * Stored under APP_GROUPS_DEFAULT, which defaults to GROUP_EXPANDED.
     */
    public final static int GROUP_EXPANDED = 0;
    public final static int GROUP_COLLAPSED = 1;

    // Task front-end initial filter, view, sort order
    public static final String APP_TASK_CURRENT_FILTER  = "appTaskCurrentFilter";
    /**
     * The date keys hold a day offset from today and the time keys hold minutes of the day, as
     * appendTaskDefailtDateDesc reads them; an offset of 0 means today.
     */
    public static final String APP_TASK_START_DATE = "appTaskStartDate";
    public static final String APP_TASK_END_DATE = "appTaskEndDate";
    /**
     * The four _SHOW flags decide whether appendTaskDefailtDateDesc prints the date and time parts
     * at all; a hidden date also hides the time.
     */
    public static final String APP_TASK_START_DATE_SHOW = "appTaskStartDateShow";
    public static final String APP_TASK_END_DATE_SHOW = "appTaskEndDateShow";
    public static final String APP_TASK_START_TIME = "appTaskStartTime";
    public static final String APP_TASK_END_TIME = "appTaskEndTime";
    public static final String APP_TASK_START_TIME_SHOW = "appTaskStartTimeShow";
    public static final String APP_TASK_END_TIME_SHOW = "appTaskEndTimeShow";

    /**
     * When APP_EVENT_ALL_DAY is on, getEventDefaultDateDesc formats APP_EVENT_DURATION as days,
     * otherwise as minutes.
     */
    public static final String APP_EVENT_ALL_DAY = "appEventAllDay";
    public static final String APP_EVENT_DURATION = "appEventDuration";

    public static final String APP_MULTITASK = "appMultitask";

    // Note front-end initial filter, view, sort order
    public static final String APP_NOTE_CURRENT_FILTER  = "appNoteCurrentFilter";

    // Contact front-end initial filter, view, sort order
    public static final String APP_CONTACT_CURRENT_FILTER  = "appContactCurrentFilter";
    public static final String APP_CONTACT_ACCOUNT_FILTER  = "appContactAccountFilter";

    /**
     * Stored under MONTH_PREVIEW_MODE, which defaults to the MINITEXT value.
     */
    public static final String MONTH_PREVIEW_MODE = "MonthGridPreviewMode";
    public static final int MONTH_PREVIEW_MODE_NONE      = 0;
    public static final int MONTH_PREVIEW_MODE_MINITEXT  = 1;

    // cell mode for task view
    public static final String APP_TASK_CELL_MODE = "appTaskCellMode";
    /**
     * Stored cell modes run from 0 upward, and each added mode shows one more detail than the one
     * before it.
     */
    public static final int    TASK_CELL_MODE_TITLE                   = 0;
    public static final int    TASK_CELL_MODE_TITLE_DATE              = 1;
    public static final int    TASK_CELL_MODE_TITLE_DATE_FC           = 2;
    public static final int    TASK_CELL_MODE_TITLE_DATE_FC_TAG       = 3;
    /**
     * Equals the number of task cell modes above, 0 to 3; a new mode needs this count raised to
     * match.
     */
    public static final int    _TASK_CELL_MODE_COUNT                  = 4;

    // grouping mode for task view
    public static final String APP_TASK_GROUP = "appTaskGroup";
    /**
     * These group codes are persisted under APP_TASK_GROUP, so existing numbers must keep their
     * meaning; the default is TASK_GROUP_NONE.
     */
    public static final int    TASK_GROUP_NONE         = 0;
    public static final int    TASK_GROUP_PROGRESS     = 1;
    public static final int    TASK_GROUP_DATE         = 2;
    public static final int    TASK_GROUP_ACTION       = 3;
    public static final int    TASK_GROUP_IMPORTANCE   = 4;
    public static final int    TASK_GROUP_FOLDER        = 5;
    public static final int    TASK_GROUP_CONTEXT        = 6;
    public static final int    TASK_GROUP_TAG        = 7;

    /**
     * Holds a string built by TaskSortOrderInfo.arrayToString; setDefaultsOverride seeds it from
     * TaskSortOrderInfo.getDefault.
     */
    public static final String APP_TASK_SORT_ORDER = "appTaskSortOrder1";

    // cell mode for note view
    public static final String APP_NOTE_CELL_MODE = "appNoteCellMode";
    public static final int    NOTE_CELL_MODE_TITLE                    = 0;
    public static final int    NOTE_CELL_MODE_TITLE_DATE               = 1;
    public static final int    NOTE_CELL_MODE_TITLE_DATE_FOLDER        = 2;
    public static final int    NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG    = 3;
    public static final int    NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG_PREVIEW = 4;
    /**
     * Equals the number of note cell modes, 0 to 4; NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG_PREVIEW
     * is the last valid code.
     */
    public static final int    _NOTE_CELL_MODE_COUNT                   = 5;

    // grouping mode for Note view
    public static final String APP_NOTE_GROUP = "appNoteGroup";
    public static final int    NOTE_GROUP_NONE         = 0;
    public static final int    NOTE_GROUP_DATE         = 1;
    public static final int    NOTE_GROUP_FOLDER     = 2;
    public static final int    NOTE_GROUP_TAG   = 3;

    public static final String APP_NOTE_SORT_ORDER = "appNoteSortOrder2";

    // cell mode for Contact view
    public static final String APP_CONTACT_CELL_MODE = "appContactCellMode";
    public static final int    CONTACT_CELL_MODE_TITLE                    = 0;
    /**
     * Contacts have a single cell mode, so the count is 1 and the only valid stored value is 0.
     */
    public static final int    _CONTACT_CELL_MODE_COUNT                   = 1;

    // grouping mode for Contact view
    public static final String APP_CONTACT_GROUP = "appContactGroup";
    public static final int    CONTACT_GROUP_NONE         = 0;
    public static final int    CONTACT_GROUP_ORG     = 1;
    public static final int    CONTACT_GROUP_GROUP   = 2;
    public static final int    CONTACT_GROUP_LAST_CONTACT = 3;

    public static final String APP_CONTACT_SORT_ORDER = "appContactSortOrder1";

    // map or satellite for location;
    public static final String APP_LOCATION_MAP = "appLocationMap";

    public static final String APP_TIME_MANUAL_MODE = "appTimeManualMode";
    public static final String APP_ALARM_MANUAL_MODE = "appAlarmManualMode";

    public static final String APP_USE_ACAL_VISIBILITY = "appUseACalVisibility";

    public static final String APP_DEFAULT_VIEW = "appDefaultView";
    public static final String APP_SWITCH_TO_TODAY = "appSwitchToToday";

    public static final String APP_MONTH_DAY_HEIGHT = "appMonthDayHeight";

    public static final String MONTH_OPEN_VIEW = "monthOpenView";
    public static final int MONTH_OPEN_VIEW_DAY    = 0;
    public static final int MONTH_OPEN_VIEW_AGENDA = 1;

    public static final String MONTH_GRID_SHOW_TASKS = "MonthGridShowTasks";

    /**
     * Defaults to SHORT on tablets and NONE elsewhere, as decided in setDefaultsOverride with
     * Utils.isTablet.
     */
    public static final String MONTH_GRID_SHOW_TIME = "MonthGridShowTime1";
    public static final int MONTH_GRID_SHOW_TIME_NONE  = 0;
    public static final int MONTH_GRID_SHOW_TIME_SHORT = 1;
    public static final int MONTH_GRID_SHOW_TIME_LONG  = 2;

    public static final String MONTH_GRID_SHOW_WEEK_NUMBER = "MonthGridShowWeekNumber";

    public static final String MONTH_GRID_SCROLL_MODE = "MonthGridScrollMode";
    public static final int MONTH_GRID_SCROLL_MODE_CONTINUOUS = 0;
    public static final int MONTH_GRID_SCROLL_MODE_SNAP = 1;

    /**
     * The count of lines shown per task, with -1 standing for no limit; the default is
     * TASK_LINES_UNLIMITED.
     */
    public static final String TASK_LINES = "taskLines";
    public static final int TASK_LINES_ONE = 1;
    public static final int TASK_LINES_TWO = 2;
    public static final int TASK_LINES_UNLIMITED = -1;

    public static final String TASK_IMPORTANCE = "taskImportance";
    public static final int    TASK_IMPORTANCE_SIMPLE  = 0;
    public static final int    TASK_IMPORTANCE_FC      = 1;

    public static final String TASK_SHOW_CHECK = "taskShowCheck";
    public static final String TASK_SHOW_DATE = "taskShowDate";
    public static final String TASK_SHOW_TAG = "taskShowTag";
    public static final String TASK_SHOW_FOLDER = "taskShowFolder";
    public static final String TASK_SHOW_CONTEXT = "taskShowContext";
    public static final String TASK_SHOW_FC_PRIORITY = "showFCPriority";

    public static final String TASK_OVERDUE_TODAY = "taskOverdueToday";
    public static final String TASK_OVERDUE_1DAY_EVERYDAY = "taskOverdue1DayEveryday";

    public static final String TASK_UNDATED_TODAY = "taskUndatedToday";
    public static final String TASK_UNDATED_1DAY_EVERYDAY = "taskUndated1DayEveryday";

    public static final String TASK_STARRED_TODAY = "taskStarredToday";
    public static final String TASK_STARRED_1DAY_EVERYDAY = "taskStarred1DayEveryday";

    /**
     * The codes are not ordered by how far ahead they reach: the one-week option is 10 while the
     * month options are 1 to 6, so comparing codes numerically does not compare spans.
     */
    public static final String TASK_HIDE_FUTURE = "taskHideFuture1";
    public static final int TASK_HIDE_FUTURE_ALL = 0;
    public static final int TASK_HIDE_FUTURE_1_WEEK = 10;
    public static final int TASK_HIDE_FUTURE_1_MONTH = 1;
    public static final int TASK_HIDE_FUTURE_2_MONTHS = 2;
    public static final int TASK_HIDE_FUTURE_3_MONTHS = 3;
    public static final int TASK_HIDE_FUTURE_6_MONTHS = 6;
    public static final int TASK_HIDE_FUTURE_NONE = -1;

    public static final String TASK_EXPANDABLE_PARENTS = "taskExpandableParents";

    public static final String TASK_SHIFT_DUE_DATE = "shiftDueDate";

    /**
     * Each TASK_ or NOTE_ view flag defaults to true, and each TASK_LOGIC_ key takes one of the
     * two TASK_LOGIC_ codes, defaulting to IN_PROGRESS.
     */
    public static final String TASK_MONTH = "taskMonth";
    public static final String TASK_LOGIC_MONTH = "taskLogicMonth";
    public static final int TASK_LOGIC_IN_PROGRESS = 0;
    public static final int TASK_LOGIC_DUE_ONLY = 1;
    public static final String TASK_1_DAY = "task1Day";
    public static final String TASK_LOGIC_1_DAY = "taskLogic1Day";
    public static final String TASK_MULTIDAY = "taskMultiday";
    public static final String TASK_LOGIC_MULTIDAY = "taskLogicMultiday";
    public static final String TASK_AGENDA = "taskAgenda";
    public static final String TASK_LOGIC_AGENDA = "taskLogicAgenda";
    public static final String NOTE_MONTH = "noteMonth";
    public static final String NOTE_MONTH_GRID = "noteMonthGrid";
    public static final String NOTE_1_DAY = "note1Day";
    public static final String NOTE_MULTIDAY = "noteMultiday";
    public static final String NOTE_AGENDA = "noteAgenda";

    public static final String CALENDAR_SHOW_CALENDAR = "calendarShowCalendar";
    public static final String CALENDAR_TASKS = "calendarTasks";
    /**
     * Stored under CALENDAR_TASKS, which defaults to MERGED.
     */
    public static final int CALENDAR_TASKS_MERGED = 0;
    public static final int CALENDAR_TASKS_ABOVE = 1;
    public static final int CALENDAR_TASKS_BELOW = 2;

    public static final String CALENDAR_SHOW_COMPLETED = "calendarShowCompleted";

    // default start day of week, for 'x day' view
    public final static String CALENDAR_WEEK_START = "calendarWeekStart";
    /**
     * Stored under CALENDAR_WEEK_START, which defaults to SUNDAY; XDAY_WEEK_START uses its own set
     * of codes below.
     */
    public final static int CALENDAR_WEEK_START_SUNDAY = 0;
    public final static int CALENDAR_WEEK_START_MONDAY = 1;
    public final static int CALENDAR_WEEK_START_SATURDAY = 2;

    public final static String CALENDAR_LOCAL_TIMEZONE = "calendarLocalTimezone";

    // font sizes in percent
    public static final String FONT_AGENDA  = "fontAgendaP";
    /**
     * applySize scales a size by the percent stored under one of these keys; setDefaultsOverride
     * sets each of them to 100, which leaves sizes unchanged.
     */
    public static final String FONT_MONTH   = "fontMonthP";
    public static final String FONT_MONTH_GRID = "fontMonthGridP";
    public static final String FONT_DAY_LIST = "fontDayListP";
    public static final String FONT_DAY_HOUR = "fontDayHourP";
    public static final String FONT_TASK    = "fontTaskP";
    public static final String FONT_NOTE    = "fontNoteP";
    public static final String FONT_CONTACT    = "fontContactP";
    public static final String FONT_PREVIEW = "fontPreviewP";
    public static final String FONT_CALENDAR = "fontCalendarP";
    public static final String FONT_SEARCH  = "fontSearchP";

    public final static String XDAY_MODE_1 = "XDayMode1";
    public final static String XDAY_MODE_2 = "XDayMode2";
    public final static String XDAY_MODE_3 = "XDayMode3";
    public final static String XDAY_MODE_4 = "XDayMode4";
    public final static String XDAY_MODE_5 = "XDayMode5";
    public final static String XDAY_MODE_6 = "XDayMode6";
    public final static String XDAY_MODE_7 = "XDayMode7";
    /**
     * Codes stored under the XDAY_MODE_ keys; setDefaultsOverride gives the first key 1, the same
     * number as XDAY_MODE_HOUR, and every other key XDAY_MODE_LIST.
     */
    public final static int XDAY_MODE_DAY = -1, XDAY_MODE_LIST = 0, XDAY_MODE_HOUR = 1;
    /**
     * The order matters: getXDayModeKey maps a 1-based position to the key at that position minus
     * one.
     */
    public static final String XDAY_MODE_KEYS[] = { XDAY_MODE_1, XDAY_MODE_2, XDAY_MODE_3, XDAY_MODE_4,
            XDAY_MODE_5, XDAY_MODE_6, XDAY_MODE_7};

    /**
     * Stored under XDAY_WEEK_START, which defaults to XDAY_WEEK_START_MONDAY.
     */
    public final static String XDAY_WEEK_START = "xdayWeekStart";
    public final static int XDAY_WEEK_START_SELECTED = 0;
    public final static int XDAY_WEEK_START_FIRST = 1;
    public final static int XDAY_WEEK_START_MONDAY = 2;

    public final static String XDAY_HOUR_MIN_HEIGHT = "xdayHourMinHeight";
    public final static String XDAY_DIRECTION = "xdayDirection";

    public final static int XDAY_DIRECTION_TB = 0;
    public final static int XDAY_DIRECTION_LR = 1;

    public final static String XDAY_WEEK_LARGE_FIRST = "xdayWeekLargeFirst";

    // small layout in "x-day" view
    public final static String XDAY_SMALL_LAYOUT = "xdaySmallLayout";

    // bar for current time
    public final static String XDAY_TIME_BAR = "xdayTimeBar";

    // show week numbers
    public final static String XDAY_WEEK_NUMBER = "xdayWeekNumber";
    public final static String AGENDA_WEEK_NUMBER = "agendaWeekNumber";
    // one row for 7 days
    public final static String XDAY_7_SINGLE_LINE = "xday7SingleLine";

    public final static String AGENDA_EMPTY_DAYS = "agendaEmptyDays";

    public final static String APP_LAST_CALENDAR_MODE = "appLastCalendarMode";

    public final static String WORK_SUNDAY    = "workSunday";
    public final static String WORK_MONDAY    = "workMonday";
    public final static String WORK_TUESDAY   = "workTuesday";
    public final static String WORK_WEDNESDAY = "workWednesday";
    public final static String WORK_THURSDAY  = "workThursday";
    public final static String WORK_FRIDAY    = "workFriday";
    public final static String WORK_SATURDAY  = "workSaturday";

    /**
     * Despite the comments, setDefaultsOverride stores ITEM_COLOR_ codes under these keys, which
     * choose how an item's color is applied rather than the color itself.
     */
    public final static String EVENT_REG_COLOR = "EventRegColor";         // Regular event color
    public final static String EVENT_DAY_COLOR = "EventDayColor";         // Multi-day event color
    public final static String TASK_REG_COLOR  = "TaskRegColor";          // Task color
    public final static String TASK_DAY_COLOR  = "TaskDayColor";          // Multi-day task color
    public final static String NOTE_COLOR      = "NoteColor";             // Note color
    public final static String CONTACT_COLOR   = "ContactColor";          // Contact color
    public final static String OVERDUE_COLOR   = "OverdueColor";          // Overdue event color

    // how an item color is applied
    public static final int ITEM_COLOR_BG = 0;
    public static final int ITEM_COLOR_TEXT = 1;
    public static final int ITEM_COLOR_BADGE = 2;

    public final static String EVENT_YEARS = "eventYears";
    public final static String MONTH_SHADING = "monthShading";          // Add alternative background shading

    public final static String ICON_ALARM = "iconAlarm";
    public final static String ICON_RECUR = "iconRecur";
    public final static String ICON_NOTE = "iconNote";

    public final static String STYLE_EVENT_PAST = "styleEventPast";
    /**
     * STYLE_TRANS_ITALIC equals STYLE_TRANS | STYLE_ITALIC numerically, 1 | 2 = 3;
     * STYLE_EVENT_PAST defaults to NONE and STYLE_TASK_COMP to TRANS.
     */
    public final static int STYLE_NONE         = 0;
    public final static int STYLE_TRANS        = 1;
    public final static int STYLE_ITALIC       = 2;
    public final static int STYLE_TRANS_ITALIC = 3;

    public final static String STYLE_TASK_COMP = "styleTaskComp";
    public final static String TASK_COMPLETED_FOLDER = "taskCompletedFolder";
    public final static String TASK_COMPLETED_CONTEXT = "taskCompletedContext";
    public final static String TASK_COMPLETED_TAG = "taskCompletedTag";

    public final static String TAG_FILTER_AGENDA = "tagFilterAgenda";
    public final static String TAG_FILTER_MONTH = "tagFilterMonth";
    public final static String TAG_FILTER_NOTE = "tagFilterNote";
    public final static String TAG_FILTER_TASK = "tagFilterTask";
    public final static String TAG_FILTER_X_DAY = "tagFilterXDay";

    public final static String THEME = "theme";            // Dark/Light theme

    public final static String CONFIRM_DELETE = "confirmDelete";
    public final static String CONFIRM_DELETE_MULTI = "confirmDeleteMulti";
    public final static String CONFIRM_DELETE_BACKUP = "confirmDeleteBackup";

    public final static String EDIT_ON_TAP = "editOnTap";
    public final static String EDIT_SHOW_NOT_EMPTY_OPTIONAL = "editShowNotEmptyOptional";

    /**
     * Every event key here appears in EVENT_EDIT_FIELDS, which getFieldLabel uses to find its
     * label.
     */
    public static final String FIELD_EVENT_LOCATION_HIDE    = "fieldEventLocationHide";          // Location
    public static final String FIELD_EVENT_STATUS_HIDE      = "fieldEventStatusHide";          // Status
    public static final String FIELD_EVENT_TAGS_HIDE      = "fieldEventTagsHide";          // Tags
    public static final String FIELD_EVENT_ATTENDEES_HIDE = "fieldEventAttendeesHide";
    public static final String FIELD_EVENT_ICON_HIDE = "fieldEventIconHide";
    public static final String FIELD_EVENT_COLOR_HIDE = "fieldEventColorHide";
    public static final String FIELD_EVENT_ATTACHMENTS_HIDE = "fieldEventAttachmentsHide";
    public static final String FIELD_EVENT_SENSITIVITY_HIDE = "fieldEventSensitivityHide";

    /**
     * Every task key here appears in TASK_EDIT_FIELDS, though that array lists them in a different
     * order.
     */
    public final static String FIELD_TASK_ACTION_HIDE     = "fieldTaskActionHide";     // Action
    public final static String FIELD_TASK_LOCATION_HIDE = "fieldTaskLocationHide";
    public static final String FIELD_TASK_IMPORTANCE_HIDE = "fieldTaskImportanceHide";
    public static final String FIELD_TASK_PROGRESS_HIDE = "fieldTaskProgressHide";
    public static final String FIELD_TASK_TAGS_HIDE       = "fieldTaskTagsHide";
    public static final String FIELD_TASK_ICON_HIDE = "fieldTaskIconHide";
    public static final String FIELD_TASK_COLOR_HIDE = "fieldTaskColorHide";
    public static final String FIELD_TASK_ATTACHMENTS_HIDE = "fieldTaskAttachmentsHide";
    public static final String FIELD_TASK_SENSITIVITY_HIDE = "fieldTaskSensitivityHide";
    public final static String FIELD_TASK_PARENT_HIDE = "fieldTaskParentHide";
    public final static String FIELD_TASK_CONTEXT_HIDE    = "fieldTaskContextHide";    // Context
    public final static String FIELD_TASK_FOLDER_HIDE = "fieldTaskFolderHide";


    /**
     * Each HELP_ flag defaults to true in setDefaultsOverride.
     */
    public final static String HELP_SORT_CONTROLS = "helpSortControls";
    public final static String HELP_DEFAULT_TASK_TIME = "helpDefaultTaskTime";
    public final static String HELP_DEFAULT_EVENT_DURATION = "helpDefaultEventDuration";
    public final static String HELP_MONTH_SWIPE = "helpMonthSwipe";
    public final static String HELP_MONTH_ZOOM = "helpMonthZoom";
    public final static String HELP_MULTI_TASK = "helpMultiTask";

    public final static String WEATHER_PURCHASED = "weatherPurchased";

    public final static String WEATHER_UNIT         = "weatherUnit";
    /**
     * Codes for WEATHER_UNIT; setDefaultsOverride writes them as plain 0 and 1, so these numbers
     * must not change.
     */
    public final static int FAHRENHEIT = 0;
    public final static int CELSIUS = 1;
    public final static String WEATHER_SHOW_DAY = "weatherShowDay";
    public final static String WEATHER_SHOW_WEEK = "weatherShowWeek";
    public final static String WEATHER_SHOW_MONTH = "weatherShowMonth";
    public final static String WEATHER_SHOW_AGENDA = "weatherShowAgenda";
    public final static String WEATHER_LOCATION_NAME = "weatherLocationName";
    public final static String WEATHER_LOCATION_QUERY = "weatherLocationQuery";

    public final static String TRIP_SHADE_CALENDAR = "tripShadeCalendar";

    /**
     * DEFAULT_EVENT_CALENDAR is the only one of these that setDefaultsOverride gives a default, 0.
     */
    public final static String DEFAULT_EVENT_CALENDAR = "defaultEventCalendar";
    public final static String DEFAULT_TASK_CALENDAR = "defaultTaskCalendar";
    public final static String DEFAULT_NOTE_CALENDAR = "defaultNoteCalendar";
    public final static String DEFAULT_BIRTHDAY_CALENDAR = "defaultBirthdayCalendar";
    public final static String DEFAULT_EVENT_TEMPLATE = "defaultEventTemplate";
    public final static String DEFAULT_TASK_TEMPLATE = "defaultTaskTemplate";
    public final static String APP_EMAIL_SUBSCRIPTION = "appEmailSubscription";


    public final static String APP_SHOW_HIDDEN_CALENDARS = "appShowHiddenCalendars";

    // comma separated ids of hidden calendars
    public final static String APP_HIDDEN_CALENDARS = "appHiddenCalendars";

    public final static String LOG_ENABLE = "logEnable";

    public final static String DROPBOX_ACCESS_TOKEN = "dropBoxAccessToken";

    /** Displays order, first name first or last name first. */
    public static final String CONTACT_DISPLAY_ORDER = "displayOrder";

    /***   DISPLAY ORDER VALUES   ***/
    public static final int CONTACT_DISPLAY_ORDER_FIRST_LAST = 0;
    /**
     * Stored under CONTACT_DISPLAY_ORDER, which defaults to FIRST_LAST.
     */
    public static final int CONTACT_DISPLAY_ORDER_LAST_FIRST = 1;

    public static final String CONTACT_GROUP_FILTER = "contactGroupFilter";
    public static final String CONTACT_COMPANY_FILTER = "contactCompanyFilter";

    /**
     * Auto backup defaults: enabled, every 1 day, keep 10; BACKUP_AUTO_PATH gets a folder on
     * external storage, which is created the first time defaults run without a saved path.
     */
    public static final String BACKUP_AUTO_ENABLED            = "backupEnabled";
    public static final String BACKUP_ON_TOOLBAR            = "backupOnToolbar";
    public static final String BACKUP_AUTO_PATH               = "backupPath";
    public static final String BACKUP_AUTO_EVERY_DAYS         = "backupEvery";
    public static final String BACKUP_AUTO_KEEP_BACKUPS       = "backupKeep";
    public static final String BACKUP_AUTO_LAST_JD            = "backupAutoLastJD";
    public static final String BACKUP_MINUTES               = "backupMinutes";

    public static final String SYNC_AUTO_ENABLED              = "syncAutoEnabled";
    public static final String SYNC_IMMEDIATELY               = "syncImmediately";
    // sync at least every N minutes
    public static final String SYNC_FULL_EVERY_MINUTES        = "syncFullEveryMinutes";
    /**
     * Not given a default in setDefaultsOverride.
     */
    public static final String SYNC_AUTO_LAST_TIME            = "syncAutoLastTime";

    public static final String ALARM_VIBRATE_HOW           = "alarmVibrateHow";
    /**
     * Each code equals the number of vibrations its name gives, from NONE at 0 to 4_TIMES at 4.
     */
    public static final int ALARM_VIBRATE_NONE = 0;
    public static final int ALARM_VIBRATE_ONCE = 1;
    public static final int ALARM_VIBRATE_TWICE = 2;
    public static final int ALARM_VIBRATE_3_TIMES = 3;
    public static final int ALARM_VIBRATE_4_TIMES = 4;
    public static final String ALARM_SOUND                 = "alarmSound";
    public static final String ALARM_SILENT                = "alarmSilent";

    public static final String ALARM_DEFAULT_SNOOZE        = "alarmDefaultSnooze";

    // in minutes
    public static final int[]  ALARM_SNOOZE = new int[] {  5, 10, 15, 20, 30,      // 5-30 mins
            45, 60, 120, 180, 240, 300, 360, 480, 600, 720,                        // 45m-12h
            1080, 1440, 2880, 4320, 10080 };                                       // 18h-1w
    public static final String ALARM_GOOGLE_CALENDAR       = "alarmGoogle Calendar";
    public static final String ALARM_LED = "alarmLed";
    /**
     * Stored under ALARM_LED, which defaults to ALARM_LED_DEFAULT.
     */
    public static final int ALARM_LED_DEFAULT = 0;
    public static final int ALARM_LED_BLINK_500 = 1;
    public static final int ALARM_LED_BLINK_1000 = 2;
    public static final int ALARM_LED_BLINK_2000 = 3;
    public static final String ALARM_DEFAULT_EVENT = "alarmDefaultEvent";
    public static final String ALARM_DEFAULT_EVENT_VALUE = "alarmDefaultEventValue";

    public static final String AB_SHOW_VIEW_NAME = "abShowViewName";

    // position on actionbar
    public static final String AB_ACTION_BAR_POS = "abActionBarPos";
    /**
     * AB_ACTION_BAR_POS defaults to TOP, while AB_VIEW_SELECTOR_POS reuses these codes and
     * defaults to BOTTOM.
     */
    public static final int AB_POS_TOP = 0;
    public static final int AB_POS_BOTTOM = 1;
    public static final int AB_POS_MENU = 2;

    // within actionbar, position of ViewSelector
    public static final String AB_VIEW_SELECTOR_POS = "abViewSelectorPos";

    // position of overflow menu, either in the actionbar (0) or to the right of the ViewScroller (1)
    public static final String AB_MENU_POS = "abMenuPos";
    /**
     * Stored under AB_MENU_POS, which defaults to the action bar code.
     */
    public static final int AB_MENU_POS_ACTION_BAR = 0;
    public static final int AB_MENU_POS_VIEW_SELECTOR = 1;

    public static final String AB_VIEW_TODAY    = "abViewToday";
    public static final String AB_VIEW_CALENDAR    = "abViewCalendar";
    public static final String AB_VIEW_TASKS    = "abViewTasks";
    public static final String AB_VIEW_CONTACTS    = "abViewContacts";
    public static final String AB_VIEW_NOTES    = "abViewNotes";

    /**
     * View codes are persisted under APP_VIEW_MODE, APP_LAST_CALENDAR_MODE and APP_DEFAULT_VIEW,
     * so a new view takes the next unused number rather than renumbering, as VIEW_WEEK2 does with
     * 8.
     */
    public static final int VIEW_NONE               = 0;
    public static final int VIEW_DAY                = 1;
    public static final int VIEW_WEEK               = 2;
    public static final int VIEW_MONTH              = 3;
    public static final int VIEW_AGENDA             = 4;
    public static final int VIEW_TASK               = 5;
    public static final int VIEW_CONTACT               = 6;
    public static final int VIEW_NOTE               = 7;
    public static final int VIEW_WEEK2              = 8;


    ////////// agenda app start view remembers
    public static final String APP_XDAY_HOUR_CELL = "appXDayHourCell";
    /**
     * These keys remember the last position of the multi-day view; APP_NUM_DAYS defaults to 1 and
     * APP_NUM_DAYS_HOUR_MODE to 7.
     */
    public static final String APP_XDAY_HOUR_SCROLL = "appXDayHourScroll";
    public static final String APP_NUM_DAYS = "appNumDays";
    public static final String APP_NUM_DAYS_HOUR_MODE = "appNumDaysHourMode";
    public static final String APP_VIEW_MODE = "appViewMode";

    public static final String APP_TRIGGER_WIDGET             = "appTriggerWidget";
    public static final String APP_WIDGET                     = "appWidget";

    ////////// agenda app end ///////////////

    private static Prefs mSingleton = null;

    /**
     * None of these three keys gets a default in setDefaultsOverride.
     */
    public final static String DEFAULT_CONTACT_ACCOUNT_TYPE = "defaultContactAccountType";
    public final static String DEFAULT_CONTACT_ACCOUNT_NAME = "defaultContactAccountName";
    public final static String TEMP_GOOGLE_ACCOUNT_NAME = "tempGoogleAccountName";

    /**
     * Takes a 1-based position, 1 to 7; for example, 3 returns XDAY_MODE_3. A value of 0 or above
     * 7 throws ArrayIndexOutOfBoundsException.
     */
    public static String getXDayModeKey(int i) {
        return XDAY_MODE_KEYS[i - 1];
    }

    /**
     * Scales a size by the percent stored under the key, so 14 with a stored 120 gives 14 * 120 /
     * 100 = 16.8. The product is computed in float because size is float, and a null key returns
     * the size unchanged.
     */
    public float applySize(String key, float size) {
        if (key == null) {
            return size;
        }

        int i = getInt(key);

        return (size * i / 100);
    }

    /**
     * returns the label of a hideable edit field, or 0 if the key is not one
     */
    public static int getFieldLabel(String key) {
        // Searches the task fields before the event fields, so a key in both arrays would get its
        // task label; a null key matches nothing and yields 0.
        for (int i = 0; i < TASK_EDIT_FIELDS.length; i++) {
            if (TASK_EDIT_FIELDS[i].equals(key)) {
                return TASK_EDIT_FIELD_LABELS[i];
            }
        }

        // Reached only when the key is not a task field.
        for (int i = 0; i < EVENT_EDIT_FIELDS.length; i++) {
            if (EVENT_EDIT_FIELDS[i].equals(key)) {
                return EVENT_EDIT_FIELD_LABELS[i];
            }
        }

        return 0;
    }

    /**
     * Parallel to TASK_EDIT_FIELD_LABELS: the label at index i belongs to the key at index i, so
     * both arrays must be kept the same length and order.
     */
    public static final String[] TASK_EDIT_FIELDS = {
            FIELD_TASK_LOCATION_HIDE,
            FIELD_TASK_CONTEXT_HIDE,
            FIELD_TASK_FOLDER_HIDE,
            FIELD_TASK_PARENT_HIDE,
            FIELD_TASK_ACTION_HIDE,
            FIELD_TASK_IMPORTANCE_HIDE,
            FIELD_TASK_PROGRESS_HIDE,
            FIELD_TASK_TAGS_HIDE,
            FIELD_TASK_ICON_HIDE,
            FIELD_TASK_COLOR_HIDE,
            FIELD_TASK_ATTACHMENTS_HIDE,
            FIELD_TASK_SENSITIVITY_HIDE
    };

    // labels for TASK_EDIT_FIELDS
    public static final int[] TASK_EDIT_FIELD_LABELS = {
            R.string.label_locations,
            R.string.label_context,
            R.string.label_folder,
            R.string.label_parent,
            R.string.label_action,
            R.string.label_importance,
            R.string.label_progress,
            R.string.label_tags,
            R.string.label_icon,
            R.string.label_color,
            R.string.label_attachments,
            R.string.label_sensitivity
    };

    /**
     * Parallel to EVENT_EDIT_FIELD_LABELS by index, in the same way as the task arrays.
     */
    public static final String[] EVENT_EDIT_FIELDS = {
            FIELD_EVENT_LOCATION_HIDE,
            FIELD_EVENT_STATUS_HIDE,
            FIELD_EVENT_TAGS_HIDE,
            FIELD_EVENT_ATTENDEES_HIDE,
            FIELD_EVENT_ICON_HIDE,
            FIELD_EVENT_COLOR_HIDE,
            FIELD_EVENT_ATTACHMENTS_HIDE,
            FIELD_EVENT_SENSITIVITY_HIDE
    };

    /**
     * Each entry is a string resource id, which getFieldLabel returns for the event key at the
     * same index.
     */
    public static final int[] EVENT_EDIT_FIELD_LABELS = {
            R.string.label_locations,
            R.string.label_status,
            R.string.label_tags,
            R.string.label_attendees,
            R.string.label_icon,
            R.string.label_color,
            R.string.label_attachments,
            R.string.label_sensitivity
    };

    /**
     * if prefs indicates we should show a demo info dialog, do so
     *
     */
    public boolean checkShowDemoWarning(final BaseActivity ctx, int titleId) {
        // Returns true when the app flag is set or the subscription has not expired, and the
        // caller goes on with the feature; otherwise it shows the dialog and returns false.
        boolean purchased = getBoolean(APP_PURCHASED);
        boolean subscribed = isSubscriptionValid();

        if (purchased || subscribed) {
            return true;
        }

        showDemoWarning(ctx, titleId);

        return false;
    }

    /**
     * actually show the said demo warning
     *
     */
    public void showDemoWarning(final BaseActivity ctx, int titleId) {

        // Builds a dialog with a fixed title, a message from the caller's string id, a buy button
        // and a restore button; there is no negative button.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.title_basic_version);

        String msg = ctx.getString(titleId);

        // Only a message with a %s placeholder gets the price, so messages without it are shown as
        // they are.
        if (msg.contains("%s")) {
            msg = String.format(ctx.getString(titleId), Prefs.getInstance(ctx).getString(Prefs.FULL_VERSION_PRICE));
        }

        builder.setMessage(msg);

        builder.setPositiveButton(R.string.button_buy_now,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The buy button asks for a real purchase of the full-version SKU, whose string is
                // the same as FULL_SKU; passing false means no check-only mode.
                Runnable runnable = MainActivityUtils.getTriggerPurchasesOnServerRunnable(ctx,
                        "net.ixsaza.informant.full", false);

                runnable.run();
            }

        }

                );

        builder.setNeutralButton(R.string.button_restore_purchase,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The restore button uses the same runnable with true, which checks existing
                // purchases instead of buying.
                Runnable runnable = MainActivityUtils.getTriggerPurchasesOnServerRunnable(ctx,
                        "net.ixsaza.informant.full", true);
                runnable.run();
            }
        }

                );

        builder.show();

    }

    /**
     * Checks owned purchases with the backend first, so a user who already owns the app is not
     * charged again, and only then starts a purchase flow unless checkOnly is set.
     */
    public void triggerPurchase(final Activity activity,
            final IabHelper helper, final String sku, final boolean checkOnly) {
        BackendInterface.checkPurchases(activity, new BackendInterface.PurchaseResultReceiver() {

            @Override
            public void purchaseResult(Set<String> purchaseSet) {
                // Updates the flags before the test below so the test sees the server's answer.
                parseCheck(activity, purchaseSet);

                // Counts as a restore only when the app flag is set and the requested SKU is the
                // full or premium one; a weather request by an owner of the app still goes on to
                // buy.
                if (Prefs.getInstance(activity).getBoolean(APP_PURCHASED)
                        && (FULL_SKU.equals(sku) || PREMIUM_SKU.equals(sku))) {
                    Toast.makeText(activity, R.string.label_restore_successful,
                            Toast.LENGTH_SHORT).show();
                    // restore successful, we are already purchased
                } else if (checkOnly) {
                    Toast.makeText(activity, R.string.toast_not_purchased, Toast.LENGTH_SHORT).show();
                } else {
                    // Uses the shared instance, which getInstance returns as the same object as
                    // this one once it exists.
                    Prefs.getInstance(activity).doTriggerPurchase(activity, helper, sku);
                }
            }
        });
    }

    /**
     * Only sets flags and never clears them, so a SKU missing from the set leaves an earlier
     * purchase flag as it is. PREMIUM_SKU sets both flags and the other two set one each; the
     * context is not used.
     */
    public void parseCheck(Context context, Set<String> purchaseSet) {

        if (purchaseSet.contains(PREMIUM_SKU)) {
            setBoolean(APP_PURCHASED, true);
            setBoolean(WEATHER_PURCHASED, true);
        }

        if (purchaseSet.contains(FULL_SKU)) {
            setBoolean(APP_PURCHASED, true);
        }

        if (purchaseSet.contains(WEATHER_SKU)) {
            setBoolean(WEATHER_PURCHASED, true);
        }
    }

    /**
     * Does nothing when helper is null; otherwise the outcome reaches the listener, which reports
     * failure, or records the purchase, shows a toast and broadcasts ACTION_SOMETHING_PURCHASED.
     */
    public void doTriggerPurchase(final Activity activity, final IabHelper helper, final String sku) {

        if (helper != null) {
            // 9999 is the request code handed to the billing helper for this purchase flow.
            helper.launchPurchaseFlow(activity, sku, 9999,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.isFailure()) {
                                Toast.makeText(activity, R.string.toast_purchase_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                // Records the purchase first, so the flags are set before the
                                // toast and before receivers of the broadcast read them.
                                itemPurchased(helper, info);

                                Toast.makeText(activity, R.string.toast_purchase_successful, Toast.LENGTH_SHORT).show();

                                activity.sendBroadcast(new Intent(ACTION_SOMETHING_PURCHASED));
                            }
                            return;
                        }
                    }, "");
        }
    }

    /**
     * sku for full upgrade *
     */
    private static final String FULL_SKU = "net.ixsaza.informant.full";
    /**
     * sku for weather upgrade only *
     */
    private static final String WEATHER_SKU = "net.ixsaza.informant.weather";
    /**
     * a in-app license kind that gives full license and weather *
     */
    private static final String PREMIUM_SKU = "net.ixsaza.informant.premium";
    /**
     * Unlike the three SKUs above, these two are consumed after purchase, as isConsumable and
     * itemPurchased decide, so they can be bought again.
     */
    private static final String IS_1YEAR = "net.ixsaza.informant.is1_year";
    private static final String IS_1MONTH = "net.ixsaza.informant.is1_month";

    /**
     * updates the full version price and applies all owned purchases
     *
     */
    public void processInventory(IabHelper helper, Inventory inventory) {

        // A null inventory returns at once, leaving the price and flags as they are.
        if (inventory == null) {
            return;
        }

        // Any exception while reading the price is swallowed, so a price failure does not stop
        // owned purchases from being applied below.
        try {
            SkuDetails fullInfo = inventory.getSkuDetails(FULL_SKU);

            if (fullInfo != null) {
                String price = fullInfo.getPrice();

                if (!TextUtils.isEmpty(price)) {

                    // Writes only when the price differs, which skips a store write when nothing
                    // changed.
                    if (!getString(FULL_VERSION_PRICE).equals(price)) {
                        setString(FULL_VERSION_PRICE, price);
                    }
                }
            }
        }
        catch (Exception e) {
        }

        // Every owned purchase goes through itemPurchased, so each one also stamps the date,
        // starts a sync and, for consumables, is consumed.
        List<Purchase> items = inventory.getAllPurchases();

        for (Purchase item : items) {

            itemPurchased(helper, item);
        }
    }

    /**
     * call after each purchase
     *
     */
    private void itemPurchased(IabHelper helper, Purchase item) {

        // Maps the SKU to the flags it grants; an unknown SKU sets no flag but still runs the
        // steps below.
        if (PREMIUM_SKU.equals(item.getSku())) {
            setBoolean(APP_PURCHASED, true);
            setBoolean(WEATHER_PURCHASED, true);
        } else if (FULL_SKU.equals(item.getSku())) {
            setBoolean(APP_PURCHASED, true);
        } else if (WEATHER_SKU.equals(item.getSku())) {
            setBoolean(WEATHER_PURCHASED, true);
        }
        else if (IS_1YEAR.equals(item.getSku())) {
            setBoolean(APP_PIO_1YEAR_PENDING, true);
        } else if (IS_1MONTH.equals(item.getSku())) {
            setBoolean(APP_PIO_1MONTH_PENDING, true);
        }

        Log.e("purchase", "=> " + item.getSku());

        // Stores the time of this call, formatted by PIOUtils, under "purchased_date", so the last
        // processed item sets the value.
        setString("purchased_date", PIOUtils.dateToString(System.currentTimeMillis()));
        // Starts a sync after every purchase this method handles, including each one replayed by
        // processInventory.
        Sync.doImmediateSyncUpdatePurchase(mCtx);

        // Consumes only the two pending-flag SKUs, with no listener; their pending flags have
        // already been set above.
        if (isConsumable(item.getSku())) {
            helper.consumeAsync(item, null);
        }
    }

    /**
     * True only for IS_1YEAR and IS_1MONTH; null or empty gives false.
     */
    public static boolean isConsumable(String sku) {

        if (TextUtils.isEmpty(sku)) {
            return false;
        }

        return (sku.equals(Prefs.IS_1YEAR)
                || sku.equals(Prefs.IS_1MONTH));
    }

    /**
     * Lazily creates one instance from the first caller's context; later calls ignore their
     * context and return that same instance.
     */
    public static Prefs getInstance(Context ctx) {

        if (mSingleton == null) {
            mSingleton = new Prefs(ctx);
        }

        return mSingleton;
    }


    /**
     * Private so that instances come only from getInstance.
     */
    private Prefs(Context ctx) {
        super(ctx, MAIN_PREFS_FILE);
    }

    /**
     * Seeds the first-run value for each key. Two keys are guarded with mPrefs.contains because
     * they are written with setString or have side effects: the hidden-calendar list and the
     * backup path.
     */
    @Override
    public synchronized void setDefaultsOverride() {
        setDefaultString(FULL_VERSION_PRICE, "$9.99");
        setDefaultLong(APP_FIRST_LAUNCH_TIME, 0);
        setDefaultBoolean(APP_SPECIAL_OFFER, false);

        setDefaultBoolean(APP_WIDGET, false);

        setDefaultBoolean(APP_LICENSE_VERIFIED, false);

        setDefaultBoolean(APP_LOCATION_MAP, true);

        setDefaultInt(APP_LAUNCHES_COUNT, 0);

        setDefaultLong(APP_RATE_SCHEDULED, 0);

        setDefaultBoolean(APP_PIO_1MONTH_PENDING, false);
        setDefaultBoolean(APP_PIO_1YEAR_PENDING, false);

        // Theme colors are seeded only when ThemePrefs reports that none are present.
        if (!ThemePrefs.hasDefaultColors(this)) {
            ThemePrefs.setDefaultColors(this);
        }

        setDefaultLong(DEFAULT_EVENT_CALENDAR, 0);

        setDefaultLong(APP_LAST_PIO_EXPIRATION, 0);


        setDefaultInt(APP_XDAY_HOUR_SCROLL, Integer.MIN_VALUE);
        setDefaultInt(APP_VIEW_MODE, VIEW_DAY);

        setDefaultInt(APP_LAST_CALENDAR_MODE, VIEW_DAY);

        setDefaultInt(APP_NUM_DAYS, 1);
        setDefaultInt(APP_NUM_DAYS_HOUR_MODE, 7);

        // Evaluated each time this method runs, so the default is today's Julian day at that
        // moment.
        setDefaultInt(APP_CURRENT_DAY, UtilsDate.getTodayJulianDay());

        setDefaultBoolean(APP_CURRENT_DATE_WAS_TODAY, true);

        setDefaultBoolean(APP_SHOW_TIMEZONE_EDIT, false);

        setDefaultBoolean(APP_SHOW_GROUP_COUNT, false);

        // Uses the SIMPLE code, 1, not 0, because the selector codes start at 1.
        setDefaultInt(APP_COLOR_SELECTOR, APP_COLOR_SELECTOR_SIMPLE);

        setDefaultBoolean(APP_DARK_BG_FIX, false);

        setDefaultBoolean(APP_USE_NLP, true);

        setDefaultInt(APP_GROUPS_DEFAULT, GROUP_EXPANDED);

        // Each filter default is a filter object turned into the string form that the key stores.
        setDefaultString(APP_TASK_CURRENT_FILTER, new ModelTask.TaskFilter(20).toString());

        setDefaultInt(APP_TASK_START_DATE, 0);
        setDefaultInt(APP_TASK_END_DATE, 0);
        setDefaultBoolean(APP_TASK_START_DATE_SHOW, true);
        setDefaultBoolean(APP_TASK_END_DATE_SHOW, true);

        // minutes of the day: 8:00 and 18:00
        setDefaultInt(APP_TASK_START_TIME, 480);
        setDefaultInt(APP_TASK_END_TIME, 1080);
        setDefaultBoolean(APP_TASK_START_TIME_SHOW, false);
        setDefaultBoolean(APP_TASK_END_TIME_SHOW, false);

        setDefaultBoolean(APP_EVENT_ALL_DAY, false);
        setDefaultInt(APP_EVENT_DURATION, 30);

        setDefaultBoolean(APP_MULTITASK, true);

        setDefaultString(APP_NOTE_CURRENT_FILTER, new ModelNote.NoteFilter(3).toString());

        setDefaultString(APP_CONTACT_CURRENT_FILTER, new ModelContact.ContactFilter(3).toString());

        // Sort order defaults come from each SortOrderInfo class's default array, joined by its
        // arrayToString.
        setDefaultString(APP_TASK_SORT_ORDER, TaskSortOrderInfo.arrayToString(TaskSortOrderInfo.getDefault()));
        setDefaultInt(APP_TASK_CELL_MODE, TASK_CELL_MODE_TITLE_DATE_FC);

        setDefaultInt(APP_TASK_GROUP, TASK_GROUP_NONE);

        setDefaultString(APP_NOTE_SORT_ORDER, NoteSortOrderInfo.arrayToString(NoteSortOrderInfo.getDefault()));
        setDefaultInt(APP_NOTE_CELL_MODE, NOTE_CELL_MODE_TITLE_DATE);

        setDefaultInt(APP_NOTE_GROUP, NOTE_GROUP_NONE);

        setDefaultString(APP_CONTACT_SORT_ORDER, ContactSortOrderInfo.arrayToString(ContactSortOrderInfo.getDefault()));
        setDefaultInt(APP_CONTACT_CELL_MODE, CONTACT_CELL_MODE_TITLE);

        setDefaultInt(APP_CONTACT_GROUP, CONTACT_GROUP_NONE);

        setDefaultBoolean(APP_TIME_MANUAL_MODE, false);
        setDefaultBoolean(APP_ALARM_MANUAL_MODE, false);


        setDefaultBoolean(APP_SHOW_HIDDEN_CALENDARS, false);
        setDefaultBoolean(APP_USE_ACAL_VISIBILITY, false);
        // Seeds the hidden-calendar list from the provider's calendars marked visible=0, only when
        // the key has never been written.
        if (!mPrefs.contains(APP_HIDDEN_CALENDARS)) {
            // Writes an empty list first, so if the query returns null the key still exists and
            // the query is not tried again on later runs.
            setString(APP_HIDDEN_CALENDARS, "");
            final String[] CALENDARS_PROJECTION = { "_id" };
            // Asks only for the _id column, since only the ids are stored.
            Cursor cursor = mCtx.getContentResolver().query(
                    PIOwnCalendarContract.Calendars.CONTENT_URI,
                    CALENDARS_PROJECTION,
                    "visible=0", null, null);

            if (cursor != null) {
                StringBuffer buf = new StringBuffer();

                // Joins the ids with commas, with no leading comma, giving for example "3,7" for
                // two hidden calendars.
                while (cursor.moveToNext()) {
                    if (buf.length() != 0) {
                        buf.append(",");
                    }
                    buf.append(cursor.getString(0));
                }

                // Replaces the empty list written above, and the cursor is closed after the loop.
                setString(APP_HIDDEN_CALENDARS, buf.toString());
                cursor.close();
            }
        }

        ///////// calendar view //////////////////
        setDefaultBoolean(CALENDAR_SHOW_CALENDAR, Utils.isTablet(mCtx));
        setDefaultBoolean(CALENDAR_SHOW_COMPLETED, false);

        setDefaultInt(CALENDAR_TASKS, CALENDAR_TASKS_MERGED);
        ///////// calendar view ends //////////////////

        setDefaultBoolean(EDIT_ON_TAP, false);
        setDefaultBoolean(EDIT_SHOW_NOT_EMPTY_OPTIONAL, true);

        // Gives the first of the seven mode keys 1 and the other six XDAY_MODE_LIST.
        for (String key : XDAY_MODE_KEYS) {
            if (key.equals(XDAY_MODE_1)) {
                setDefaultInt(key, 1);
            } else {
                setDefaultInt(key, XDAY_MODE_LIST);
            }
        }

        setDefaultInt(XDAY_WEEK_START, XDAY_WEEK_START_MONDAY);
        setDefaultBoolean(XDAY_WEEK_LARGE_FIRST, false);

        setDefaultBoolean(XDAY_SMALL_LAYOUT, true);

        setDefaultBoolean(XDAY_7_SINGLE_LINE, false);

        setDefaultBoolean(XDAY_TIME_BAR, true);

        setDefaultBoolean(XDAY_WEEK_NUMBER, true);
        setDefaultBoolean(AGENDA_WEEK_NUMBER, false);
        setDefaultBoolean(XDAY_HOUR_MIN_HEIGHT, true);

        setDefaultBoolean(AGENDA_EMPTY_DAYS, false);


        // Events and single tasks apply color as background, while multi-day tasks, notes and
        // contacts use a badge.
        setDefaultInt(EVENT_REG_COLOR, ITEM_COLOR_BG);
        setDefaultInt(EVENT_DAY_COLOR, ITEM_COLOR_BG);
        setDefaultInt(TASK_REG_COLOR, ITEM_COLOR_BG);
        setDefaultInt(TASK_DAY_COLOR, ITEM_COLOR_BADGE);
        setDefaultInt(NOTE_COLOR, ITEM_COLOR_BADGE);
        setDefaultInt(CONTACT_COLOR, ITEM_COLOR_BADGE);
        setDefaultInt(OVERDUE_COLOR, ITEM_COLOR_BG);

        setDefaultInt(MONTH_OPEN_VIEW, MONTH_OPEN_VIEW_DAY);

        setDefaultBoolean(MONTH_GRID_SHOW_TASKS, true);

        // Tablets show short times in the month grid by default, and other devices show none.
        setDefaultInt(MONTH_GRID_SHOW_TIME, Utils.isTablet(mCtx) ? MONTH_GRID_SHOW_TIME_SHORT : MONTH_GRID_SHOW_TIME_NONE);

        setDefaultBoolean(MONTH_GRID_SHOW_WEEK_NUMBER, true);
        setDefaultInt(XDAY_DIRECTION, XDAY_DIRECTION_TB);
        setDefaultInt(MONTH_GRID_SCROLL_MODE, MONTH_GRID_SCROLL_MODE_CONTINUOUS);
        setDefaultInt(MONTH_PREVIEW_MODE, MONTH_PREVIEW_MODE_MINITEXT);

        setDefaultBoolean(CONFIRM_DELETE, true);
        setDefaultBoolean(CONFIRM_DELETE_BACKUP, true);
        setDefaultBoolean(CONFIRM_DELETE_MULTI, true);

        setDefaultBoolean(LOG_ENABLE, false);

        setDefaultInt(CONTACT_DISPLAY_ORDER, CONTACT_DISPLAY_ORDER_FIRST_LAST);

        setDefaultBoolean(CONTACT_GROUP_FILTER, true);
        setDefaultBoolean(CONTACT_COMPANY_FILTER, false);

        setDefaultBoolean(BACKUP_AUTO_ENABLED, true);
        setDefaultBoolean(BACKUP_ON_TOOLBAR, false);

        // The default folder sits on external storage, and the contains guard keeps the directory
        // from being created again each time defaults run once a path is saved.
        if (!mPrefs.contains(BACKUP_AUTO_PATH)) {
            String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PocketInformant";

            File testDir = new File(backupPath);

            // A failed mkdir is not checked; the path is stored as the default either way.
            if (!testDir.exists()) {
                testDir.mkdir();
            }

            setDefaultString(BACKUP_AUTO_PATH, backupPath);
        }

        setDefaultInt(BACKUP_AUTO_EVERY_DAYS, 1);
        setDefaultInt(BACKUP_AUTO_KEEP_BACKUPS, 10);
        setDefaultInt(BACKUP_AUTO_LAST_JD, 0);
        setDefaultInt(Prefs.BACKUP_MINUTES, 0);

        // 100 percent makes applySize return sizes unchanged for every screen.
        setDefaultInt(FONT_AGENDA, 100);
        setDefaultInt(FONT_MONTH, 100);
        setDefaultInt(FONT_MONTH_GRID, 100);
        setDefaultInt(FONT_DAY_LIST, 100);
        setDefaultInt(FONT_DAY_HOUR, 100);
        setDefaultInt(FONT_TASK, 100);
        setDefaultInt(FONT_CONTACT, 100);
        setDefaultInt(FONT_NOTE, 100);
        setDefaultInt(FONT_PREVIEW, 100);
        setDefaultInt(FONT_CALENDAR, 100);
        setDefaultInt(FONT_SEARCH, 100);
        setDefaultBoolean(Prefs.SYNC_AUTO_ENABLED, false);
        setDefaultBoolean(Prefs.SYNC_IMMEDIATELY, true);
        // Full sync defaults to every 60 minutes, while auto sync itself starts disabled.
        setDefaultInt(Prefs.SYNC_FULL_EVERY_MINUTES, 60);

        setDefaultBoolean(TASK_OVERDUE_TODAY, false);
        setDefaultBoolean(TASK_OVERDUE_1DAY_EVERYDAY, false);

        setDefaultBoolean(TASK_UNDATED_TODAY, false);
        setDefaultBoolean(TASK_UNDATED_1DAY_EVERYDAY, false);

        setDefaultBoolean(TASK_STARRED_TODAY, false);
        setDefaultBoolean(TASK_STARRED_1DAY_EVERYDAY, false);

        // By default no future tasks are hidden.
        setDefaultInt(TASK_HIDE_FUTURE, TASK_HIDE_FUTURE_NONE);

        // how important tasks show up
        setDefaultInt(TASK_IMPORTANCE, TASK_IMPORTANCE_SIMPLE);
        setDefaultBoolean(TASK_EXPANDABLE_PARENTS, true);
        setDefaultBoolean(TASK_SHIFT_DUE_DATE, true);

        setDefaultBoolean(TASK_MONTH, true);
        setDefaultBoolean(TASK_1_DAY, true);
        setDefaultBoolean(TASK_MULTIDAY, true);
        setDefaultBoolean(TASK_AGENDA, true);
        setDefaultBoolean(NOTE_MONTH, true);
        setDefaultBoolean(NOTE_MONTH_GRID, true);
        setDefaultBoolean(NOTE_1_DAY, true);
        setDefaultBoolean(NOTE_MULTIDAY, true);
        setDefaultBoolean(NOTE_AGENDA, true);
        setDefaultInt(TASK_LOGIC_MONTH, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_1_DAY, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_MULTIDAY, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_AGENDA, TASK_LOGIC_IN_PROGRESS);

        setDefaultBoolean(TASK_SHOW_FC_PRIORITY, false);

        setDefaultInt(TASK_LINES, TASK_LINES_UNLIMITED);

        setDefaultBoolean(TASK_SHOW_CHECK, true);
        setDefaultBoolean(TASK_SHOW_DATE, true);
        setDefaultBoolean(TASK_SHOW_TAG, true);
        setDefaultBoolean(TASK_SHOW_FOLDER, true);
        setDefaultBoolean(TASK_SHOW_CONTEXT, true);

        // how notifications are done
        setDefaultInt(ALARM_VIBRATE_HOW, ALARM_VIBRATE_ONCE);
        // The alarm sound and the weather location keys have null defaults, so readers must handle
        // null.
        setDefaultString(ALARM_SOUND, null);

        setDefaultInt(ALARM_DEFAULT_SNOOZE, 15);      // 15 minutes

        setDefaultBoolean(ALARM_SILENT, false);

        setDefaultBoolean(ALARM_GOOGLE_CALENDAR, true);
        setDefaultInt(ALARM_LED, ALARM_LED_DEFAULT);
        setDefaultBoolean(ALARM_DEFAULT_EVENT, true);
        // The default event alarm is on, with a value of 15.
        setDefaultInt(ALARM_DEFAULT_EVENT_VALUE, 15);

        setDefaultInt(AB_ACTION_BAR_POS, AB_POS_TOP);
        setDefaultInt(AB_VIEW_SELECTOR_POS, AB_POS_BOTTOM);
        setDefaultInt(AB_MENU_POS, AB_MENU_POS_ACTION_BAR);
        setDefaultBoolean(AB_SHOW_VIEW_NAME, true);
        setDefaultBoolean(AB_VIEW_TODAY, true);
        setDefaultBoolean(AB_VIEW_CALENDAR, true);
        setDefaultBoolean(AB_VIEW_TASKS, true);
        setDefaultBoolean(AB_VIEW_CONTACTS, true);
        setDefaultBoolean(AB_VIEW_NOTES, true);

        setDefaultBoolean(HELP_SORT_CONTROLS, true);
        setDefaultBoolean(HELP_DEFAULT_TASK_TIME, true);
        setDefaultBoolean(HELP_DEFAULT_EVENT_DURATION, true);
        setDefaultBoolean(HELP_MONTH_SWIPE, true);
        setDefaultBoolean(HELP_MONTH_ZOOM, true);
        setDefaultBoolean(HELP_MULTI_TASK, true);

        // The month week starts on Sunday by default, while the x-day view starts on Monday.
        setDefaultInt(CALENDAR_WEEK_START, CALENDAR_WEEK_START_SUNDAY);
        setDefaultBoolean(CALENDAR_LOCAL_TIMEZONE, true);

        setDefaultInt(APP_DEFAULT_VIEW, VIEW_NONE);
        setDefaultBoolean(APP_SWITCH_TO_TODAY, true);

        setDefaultBoolean(WORK_SUNDAY, false);
        setDefaultBoolean(WORK_MONDAY, true);
        setDefaultBoolean(WORK_TUESDAY, true);
        setDefaultBoolean(WORK_WEDNESDAY, true);
        setDefaultBoolean(WORK_THURSDAY, true);
        setDefaultBoolean(WORK_FRIDAY, true);
        setDefaultBoolean(WORK_SATURDAY, false);

        setDefaultBoolean(EVENT_YEARS, true);
        setDefaultBoolean(MONTH_SHADING, true);

        setDefaultBoolean(ICON_ALARM, true);
        setDefaultBoolean(ICON_RECUR, false);
        setDefaultBoolean(ICON_NOTE, false);

        setDefaultInt(STYLE_EVENT_PAST, STYLE_NONE);
        setDefaultInt(STYLE_TASK_COMP, STYLE_TRANS);

        setDefaultBoolean(WEATHER_PURCHASED, false);

        // The unit follows the device locale's country when the default is seeded; an empty
        // country falls to the second branch and gets CELSIUS.
        Locale defaultLoc = Locale.getDefault();

        String country = defaultLoc.getCountry();

        // countries using Fahrenheit
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            // 0 here is FAHRENHEIT and 1 below is CELSIUS.
            setDefaultInt(WEATHER_UNIT, 0);
        } else {
            setDefaultInt(WEATHER_UNIT, 1);
        }

        // whether we see it at all..
        setDefaultBoolean(WEATHER_SHOW_DAY, false);
        setDefaultBoolean(WEATHER_SHOW_WEEK, false);
        setDefaultBoolean(WEATHER_SHOW_MONTH, false);
        setDefaultBoolean(WEATHER_SHOW_AGENDA, false);

        // No weather location is set by default, so code that reads these keys gets null until the
        // user picks one.
        setDefaultString(WEATHER_LOCATION_NAME, null);
        setDefaultString(WEATHER_LOCATION_QUERY, null);

        setDefaultBoolean(TRIP_SHADE_CALENDAR, false);
    }

    /**
     * Builds two lines of text, the all-day state and the default duration, separated by a blank
     * line; the spans are flattened by toString.
     */
    public String getEventDefaultDateDesc() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(mCtx.getString(R.string.label_all_day));
        sb.append(": ");

        boolean allDay = getBoolean(APP_EVENT_ALL_DAY);
        sb.append(mCtx.getString(allDay ? R.string.label_on : R.string.label_off));
        sb.append("\n\n");

        sb.append(mCtx.getString(R.string.label_duration));
        sb.append(": ");

        int duration = getInt(APP_EVENT_DURATION);

        // All-day durations are counted in days and go to the day-label formatter; timed durations
        // are in minutes. For example, 30 becomes 30 * 60000 = 1,800,000 ms, and the long literal
        // keeps large minute counts from overflowing int.
        if (allDay) {
            sb.append(UtilsDate.formatInterval(mCtx, duration, R.string.label_day, R.string.label_days));
        } else {
            // duration is in minutes
            sb.append(UtilsDate.formatInterval(mCtx, duration * 60000L, false));
        }

        return sb.toString();
    }

    /**
     * Joins the start description and the due description with a blank line; both come from the
     * same helper with their own four keys.
     */
    public String getTaskDefaultDateDesc() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        appendTaskDefailtDateDesc(sb, R.string.label_start, APP_TASK_START_DATE, APP_TASK_START_DATE_SHOW,
                APP_TASK_START_TIME, APP_TASK_START_TIME_SHOW);

        sb.append("\n\n");

        appendTaskDefailtDateDesc(sb, R.string.label_due, APP_TASK_END_DATE, APP_TASK_END_DATE_SHOW,
                APP_TASK_END_TIME, APP_TASK_END_TIME_SHOW);

        return sb.toString();
    }

    /**
     * Writes "label: " and then "not set", or the lower-case word for today followed by an
     * optional signed day offset and an optional time, and always ends with a period.
     */
    private void appendTaskDefailtDateDesc(SpannableStringBuilder sb, int labelId, String dateKey,
            String dateSwitchKey, String timeKey, String timeSwitchKey) {
        // date as offset in days from today, then optional time
        sb.append(mCtx.getString(labelId));
        sb.append(": ");
        boolean startShown = getBoolean(dateSwitchKey);

        // When the date is off, the time setting is not consulted, since the time is only appended
        // inside the else branch.
        if (!startShown) {
            sb.append(mCtx.getString(R.string.label_not_set));
        } else {
            sb.append(mCtx.getString(R.string.label_today).toLowerCase());

            // The sign chooses the separator: positive adds " + ", negative adds " - ", and zero
            // adds nothing so the text reads just today.
            int offset = getInt(dateKey);

            if (offset > 0) {
                sb.append(" + ");
            }

            if (offset < 0) {
                sb.append(" - ");
            }

            // The offset is passed to the interval formatter with its sign as stored, for example
            // 2 formatted with the day and days labels.
            if (offset != 0) {
                sb.append(UtilsDate.formatInterval(mCtx, offset, R.string.label_day, R.string.label_days));
            }

            // time
            boolean startTime = getBoolean(timeSwitchKey);

            // The time is stored in minutes of the day and formatted in 24-hour or 12-hour form to
            // match the device setting; 480, for example, is 8:00.
            if (startTime) {
                sb.append(" ");
                int startTimeValue = getInt(timeKey);
                UtilsDate.minutesToLongTimeString(DateFormat.is24HourFormat(mCtx),
                        sb, startTimeValue);
            }
        }

        sb.append(".");
    }

    /**
     * Uses one of two sources: with APP_USE_ACAL_VISIBILITY on, the provider's visible column;
     * otherwise the app's own comma list of hidden ids.
     */
    public static boolean isCalendarVisible(Context context, long calendarId) {
        Prefs instance = Prefs.getInstance(context);
        boolean acalVisibility = instance.getBoolean(APP_USE_ACAL_VISIBILITY);

        // A calendar that the provider cannot find counts as not visible.
        if (acalVisibility) {
            ParcelableEntity calendar = PICalendarContractUtils.getCalendar(context, calendarId);

            if (calendar == null) {
                return false;
            }

            // Only the value 1 counts as visible; any other number means hidden.
            int visible = calendar.getEntityValues().getAsInteger("visible");
            return visible == 1 ? true : false;
        } else {
            // An empty list means every calendar is visible.
            String hidden = instance.getString(Prefs.APP_HIDDEN_CALENDARS);

            if (TextUtils.isEmpty(hidden)) {
                return true;
            } else {
                // Compares ids as decimal strings, so calendar 7 with the list "3,7" gives false
                // and with "3,17" gives true.
                String[] splitHidden = hidden.split(",");
                return !Utils.arrayContains(splitHidden, "" + calendarId);
            }
        }
    }

    /**
     * Edits only the app's own hidden list, so the change has no effect while
     * APP_USE_ACAL_VISIBILITY is on. For example, "3,7" with id 7 made visible becomes "3", and
     * hiding 5 then gives "3,5".
     */
    public void setCalendarVisibility(long calendarId, boolean visible) {
        String hidden = getString(Prefs.APP_HIDDEN_CALENDARS);
        ArrayList<String> array = new ArrayList<String>();

        if (!TextUtils.isEmpty(hidden)) {
            String[] splitHidden = hidden.split(",");

            for (int i = 0; i < splitHidden.length; i++) {
                array.add(splitHidden[i]);
            }
        }

        String string = String.valueOf(calendarId);

        // Showing removes the first matching id if present; hiding appends the id without checking
        // whether it is already listed.
        if (visible) {
            if (array.contains(string)) {
                array.remove(string);
            }
        } else {
            array.add(string);
        }

        // Rejoins with commas, so an empty list is stored as an empty string, which
        // isCalendarVisible reads as nothing hidden.
        setString(Prefs.APP_HIDDEN_CALENDARS, TextUtils.join(",", array));
    }

    /**
     * Lists three keys: the auto backup path and both pending purchase flags; a new array is
     * returned on each call.
     */
    public String[] doNotExportKeys() {
        return new String[] {
                BACKUP_AUTO_PATH, APP_PIO_1MONTH_PENDING, APP_PIO_1YEAR_PENDING
        };
    }

    /**
     * Reads the expiration through the shared instance and compares it with the current time in
     * milliseconds.
     */
    public boolean isSubscriptionValid() {
        Prefs prefs = Prefs.getInstance(mCtx);
        long subscriptionExpires = prefs.getLong(Prefs.APP_LAST_PIO_EXPIRATION);

        // The default of 0 fails the first test, and a stored time equal to now already counts as
        // expired because the comparison is strict.
        boolean isSubscriptionActive = subscriptionExpires > 0 && subscriptionExpires > System.currentTimeMillis();
        return isSubscriptionActive;
    }
}

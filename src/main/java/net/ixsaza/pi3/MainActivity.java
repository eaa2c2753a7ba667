/*
 * Runs the app's main screen. It builds a layout from an action bar, a view-selector tab bar, a
 * tag and clipboard strip, and a swipe container that holds an optional calendar list, the current
 * main view and an item preview. Taps, menu ids, keys and intents all become changes of view mode.
 * The mode, day counts, current day, x-day sub-mode, tag filter, selection, clipboard and back
 * history live in fields that setViewMode writes to Prefs and that onSaveInstanceState stores for
 * recreation. Intents parsed in onCreate or onNewIntent leave pending ids and flags that onResume
 * consumes once. Observer and broadcast notifications all funnel into dataChanged, which forwards
 * a controller event to the views.
 */
package net.ixsaza.pi3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.helpshift.Core;
import com.helpshift.support.Support;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMultiselect;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.alerts.AlertService;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.backend.BackendInterface;
import net.ixsaza.pi3.backup.Backup;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.AutoResizeButton;
import net.ixsaza.pi3.controls.ClipTagFilterIndicatorView;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.MultipleViewsScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SearchControls;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.controls.SortControls;
import net.ixsaza.pi3.controls.TabBarEx;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.agenda.MainViewAgenda;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.contact.MainViewContact;
import net.ixsaza.pi3.mainview.contact.MainViewContactDemo;
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.mainview.month.MainViewMonth;
import net.ixsaza.pi3.mainview.note.MainViewNote;
import net.ixsaza.pi3.mainview.note.MainViewNoteDemo;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.managers.CalendarManagerActivity;
import net.ixsaza.pi3.managers.ContactAccountManagerActivity;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.SmartGroupManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.AppRater;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.TravelAssist;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsPrint;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.Weather;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.update.UpdateNotice;
import net.ixsaza.pi3.widget.trigger.PITriggerWidget;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The activity itself implements the tab, menu, controller-event, current-day and tab-drawing
 * callbacks. Every bar and popup created in onCreate is handed this instance, so all their clicks
 * and draw requests come back to the methods below.
 */
public class MainActivity extends ActivityWithLoader implements TabBarEx.TabListener, PopupEngine.MenuListener,
        CalendarController.EventHandler, CurrentDayTracker, TabBarEx.ExtraDrawer {

    /**
     * View navigation modes
     */
    public static final int MODE_X_DAY = 0;
    /**
     * These mode values are also what the "appViewMode" preference stores. isCalendarMode treats
     * 0, 1 and 2 as calendar modes, and updateViewMode builds the task view for any value it does
     * not recognise.
     */
    public static final int MODE_MONTH = 1;
    public static final int MODE_AGENDA = 2;
    public static final int MODE_TASK = 3;
    public static final int MODE_CONTACT = 4;
    public static final int MODE_NOTE = 5;

    /**
     * Ids for main navigation bar
     */
    public static final int BUTTON_CALENDAR = 0;
    /**
     * The main-bar ids 0 to 3 and the sub-navigation ids 4 to 8 share one switch in tabClicked. A
     * new button therefore needs an id outside both ranges.
     */
    public static final int BUTTON_TASK = 1;
    public static final int BUTTON_CONTACT = 2;
    public static final int BUTTON_NOTE = 3;

    /**
     * Ids for sub-navigation bar
     */
    public static final int BUTTON_DAY = 4;
    /**
     * BUTTON_WEEK and BUTTON_WEEK2 use the same icon. They differ only in the x-day slot that
     * tabClicked selects for them: 0 for the first and 1 for the second.
     */
    public static final int BUTTON_WEEK = 5;
    public static final int BUTTON_MONTH = 6;
    public static final int BUTTON_AGENDA = 7;
    public static final int BUTTON_WEEK2 = 8;
    /**
     * Equals the highest button id, BUTTON_WEEK2.
     */
    public static final int _BUTTONS = 8;

    // message id of the delayed data change update
    public static final int UPDATE_BROADCAST_MSG = 1;

    // number of visible days per x-day mode
    int mNumDays;
    /**
     * These are three day-count slots, chosen by m7DayMode through getNumDays(mode). A mode of 0
     * reads mNumDays, -1 reads mNumDaysDayMode, and any other value reads mNumDaysHourMode.
     * onCreate sets the day-mode slot to 1 on every start instead of reading it from prefs.
     */
    int mNumDaysDayMode;
    int mNumDaysHourMode;
    /**
     * Holds the current x-day sub-mode: -1 for the day button, 0 for the week button and 1 for the
     * second week button, as tabClicked sets them. setViewMode persists it under "XDayMode7".
     */
    int m7DayMode = 0;

    /**
     * mTaskFilter is a one-shot filter taken from a view intent. updateViewMode applies it to the
     * next task view and then clears it. mEditTaskFilter is handed to the new task that onResume
     * creates when mEditTaskId is 0.
     */
    private ModelTask.TaskFilter mTaskFilter = null;
    private ModelTask.TaskFilter mEditTaskFilter = null;

    /**
     * These are pending "view this item" ids, where -1 means none. parseViewAction sets them, and
     * onResume opens the matching model once and resets the id.
     */
    private long mViewEventId = -1;
    private long mViewTaskId = -1;
    private long mViewNoteId = -1;

    /**
     * Set by parseEditAction. A value of -1 means nothing pending, 0 means create a new task with
     * mEditTaskFilter, and any other value means edit the task with that id.
     */
    private long mEditTaskId = -1;
    /**
     * These are one-shot creation requests from edit intents. onResume handles the first flag that
     * is set, then clears it.
     */
    private boolean mNewEvent = false;
    private boolean mNewNote = false;
    private boolean mNewItem = false;

    /**
     * Hold the "beginTime" and "endTime" extras of an event to open. onResume opens the event only
     * when both differ from -1 and mViewEventId is set. An absent extra gives 0, which passes that
     * test.
     */
    private long mIntentEventStartMillis = -1;
    private long mIntentEventEndMillis = -1;

    /**
     * A main-thread handler for every delayed UI step here: the support conversation, the startup
     * notices, reopening a search and handling intent shortcuts.
     */
    public Handler mHandler;

    /**
     * True when an intent chose a day or mode. The default-view switch in onResume then leaves the
     * view alone, and resets the flag once it has run.
     */
    private boolean mOpenedWithParam;

    /**
     * Extras of an insert-event intent. onResume passes them to ActionEvent.newEvent when the
     * bundle is non-empty; otherwise it creates an event for today.
     */
    private Bundle mNewEventExtras;

    // app state
    public boolean mSyncInProgress;
    /**
     * The sync or backup button currently on the action bar. addOptionalButtons replaces it on
     * each update, and onPause cancels its animation.
     */
    public ActionBarEx.BarButton mSyncButton;

    // licensing
    public LicenseChecker mChecker;
    /**
     * Of the licensing objects, this class only calls mChecker.onDestroy, in onDestroy.
     */
    public LicenseCheckerCallback mLicenseCheckerCallback;

    CalendarController mController;
    Prefs mPrefs;
    RatioPrefs mRatioPrefs;
    ContentResolver mContentResolver;
    /**
     * The loader's background thread runs only between onResume (startBackgroundThread) and
     * onPause (stopBackgroundThread).
     */
    ModelLoader mModelLoader;
    /**
     * The PopupEngine wrapper around mMainLayout. PopupEngine.getContainerFromWrapper and
     * showToast are given this view, not the inner layout.
     */
    public View mContentView;
    RelativeLayout mMainLayout;
    ActionBarEx mActionBar;
    /**
     * The action bar's onMeasure computes this width. The calendar tab bar and the filter
     * container both size themselves from it, so they depend on the action bar being measured
     * first.
     */
    int mActionBarWidth;
    TabBarEx mTabBar;
    TabBarEx mCalendarTabBar;
    /**
     * Holds its children in the order: calendar container (x-day and month only), main view,
     * preview. mVisibleIndex gives the index of the main view, and doManualFling moves between
     * neighbouring children.
     */
    MultipleViewsScrollContainer mMainViewContainer;
    ItemPreviewContainerNew mItemPreview;
    RelativeLayout mPreviewContainer;
    CalendarListView mCalendarView;
    RelativeLayout mCalendarContainer;
    LinearLayout mCurrentFilterContainer;
    /**
     * Shows the main view's active filter as an icon and text. onFilterChange fills it in; tapping
     * it runs the main view's back handling.
     */
    AutoResizeButton mCurrentFilter;
    ClipTagFilterIndicatorView mTagFilterIndicator;
    /**
     * Exists only after initViewButtons has run in multiselect mode. updateViewButtons writes to
     * it only while mMultiselect is true.
     */
    TextView mMultiselectStatus;
    BaseMainView mMainView;
    /**
     * Each of these is non-null while its full-screen overlay is open. While open, it takes over
     * the menu contents in initMainMenu and the command handling in itemSelected. The overlay's
     * dismiss runnable resets the field to null.
     */
    SortControls mSortControls;
    SearchControls mSearchControls;

    // State
    public static final String TAG_FILTER_MODE_SUFFIX = "Mode";
    /**
     * The filter mode is stored in prefs under the filter key plus this suffix. For example, key
     * "K" keeps its mode under "KMode", and mode 1 (AND) shows the label at index 1 of
     * TAG_FILTER_MODE_LABELS.
     */
    public static final int TAG_FILTER_MODE_OR = 0;
    public static final int TAG_FILTER_MODE_AND = 1;
    public static final int TAG_FILTER_MODE_NOT = 2;
    /**
     * Indexed by the mode value 0 to 2, so its order must match the TAG_FILTER_MODE_* constants.
     */
    public static final int[] TAG_FILTER_MODE_LABELS = {R.string.label_filter_or,
            R.string.label_filter_and, R.string.label_filter_not};
    int mViewMode;
    /**
     * The last of modes 0 to 2 that was shown. The calendar tab and menu id 1021 return to it from
     * the task, contact and note views.
     */
    int mLastCalendarMode;
    /**
     * A Julian day number, as UtilsDate.getTodayJulianDay and getJulianDay produce it. It is
     * persisted as "appCurrentDay1".
     */
    int mCurrentDay;
    /**
     * Tag ids loaded from prefs for the current main view's filter key. The list is empty when
     * that view has no key, and applyTagFilter does nothing while it is empty.
     */
    ArrayList<Long> mTagFilter;
    int mTagFilterMode;
    /**
     * The previewed item as a pair of (model class name, unique id), or null when nothing is
     * previewed. It is saved with the instance state and reopened in onCreate through
     * ActionMultiselect.getModel.
     */
    ParcelablePair<String, String> mPreviewItem;
    /**
     * A stack of the views that setViewMode left. The back key restores the top entry; onResume
     * removes the entry its default-view switch pushes.
     */
    ArrayList<MainActivityUtils.ViewHistoryElement> mHistory;
    /**
     * Shown in the indicator strip. When the list is non-empty, the plus button's menu offers a
     * paste onto the current day.
     */
    ArrayList<ParcelablePair<Boolean, String>> mClipboard;
    boolean mMultiselect;
    /**
     * Each entry is a (model class name, unique id) pair in the same form as mPreviewItem. The
     * list is cleared on every multiselect mode change.
     */
    ArrayList<ParcelablePair<String, String>> mMultiselectedItems;

    /**
     * Set on a BACK key-down. onKeyUp acts on a BACK key-up only when this flag is set, and clears
     * it afterwards.
     */
    boolean mBackPushed;
    /**
     * The time the "back to exit" toast was last shown. A second back press less than 1500 ms
     * after it finishes the activity.
     */
    long mBackToastShown;

    /**
     * View ids used in RelativeLayout rules. In onCreate, a reference of 0 means no anchor view,
     * and the dependent view aligns to the parent's top instead.
     */
    public static final int ID_ACTION_BAR = 10000;
    public static final int ID_TAG_FILTER = 10001;
    public static final int ID_TAB_BAR = 10002;

    /**
     * 1,800,000 ms is 30 minutes. onResume reapplies the default view when the app was last paused
     * longer ago than this.
     */
    public static final long TREAT_AS_STARTUP_DELAY = 1800000L;

    /**
     * The order of steps matters. The theme and requestWindowFeature must come before
     * setContentView. All bars and containers must exist before initViewButtons and
     * updateViewMode, which read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.initLocale(this);
        // Likewise the display time zone (a running trip's zone) for every date shown below.
        TravelAssist.updateDisplayTz(this);

        // instantiate and initialize support
        Support support = Support.getInstance();
        // Support is initialised and installed before the posted showConversation call below runs.
        Core.init(support);
        Core.install(this.getApplication(), "YOUR_HELPSHIFT_API_KEY",
                "YOUR_HELPSHIFT_DOMAIN", "YOUR_HELPSHIFT_APP_ID");

        // exception handler
        Thread.setDefaultUncaughtExceptionHandler(
                new Utils.CustomExceptionHandler(this));

        // initialize the preferences object
        mPrefs = Prefs.getInstance(this);
        mRatioPrefs = RatioPrefs.getInstance(this);

        // get the controller instance (event handler..)
        mController = CalendarController.getInstance(this);
        // get the handler instance
        mHandler = new Handler();
        // get the instance of the content resolver
        mContentResolver = getContentResolver();
        // initialize the theme basics
        ThemePrefs themePrefs = ThemePrefs.getInstance(this);

        // process the initial intent, special case for Support; only for the
        // first activity instance
        if (savedInstanceState == null) {
            // Only a fresh start (no saved state) reacts to the support URI, so recreating the
            // activity does not open the conversation again. Posting defers it until onCreate has
            // finished.
            if (getIntent().getData() != null
                    && getIntent().getData().equals(
                            Uri.parse("pi3://open_support")))
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Support.showConversation(MainActivity.this);
                    }
                });
        }

        // dark background fix: always use the dark theme
        if (mPrefs.getBoolean("appDarkBgFix")) {
            // On API 14 and later DeviceDefault is used, except where Utils.isKindle holds. Holo
            // is used from API 11, and Light or Black before that. appDarkBgFix forces the dark
            // variant at every level.
            if (Utils.isAPI(14) && !Utils.isKindle()) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else if (Utils.isAPI(11)) {
                setTheme(android.R.style.Theme_Holo);
            } else {
                setTheme(android.R.style.Theme_Black);
            }
        } else {
            // set the light or dark theme as configured
            if (Utils.isAPI(14) && !Utils.isKindle()) {
                setTheme(themePrefs.isLight() ? android.R.style.Theme_DeviceDefault_Light
                        : android.R.style.Theme_DeviceDefault);
            } else if (Utils.isAPI(11)) {
                setTheme(themePrefs.isLight() ? android.R.style.Theme_Holo_Light
                        : android.R.style.Theme_Holo);
            } else {
                setTheme(themePrefs.isLight() ? android.R.style.Theme_Light
                        : android.R.style.Theme_Black);
            }
        }

        // get the main model loader object (async db)
        mModelLoader = new ModelLoader(this);

        // initialize the calendar list view
        mCalendarView = new CalendarListView(this, this, false, 1) {
            // Tapping a day in the calendar list sets that day and flings forward from the list
            // (index 0) to the main view.
            @Override
            public void onDayTapped(int day) {
                MainActivity.this.switchCurrentDay(day);
                MainActivity.this.mMainViewContainer.doManualFling(true);
            }
        };
        mCalendarView.getBoxLines().set(false, false, true, false);

        // initialize the navigation assistant view and pack the calendar list
        // view to it
        NavAssistView calendarNav = new NavAssistView(this);
        calendarNav.setTexts(null, getString(R.string.label_calendar),
                getString(R.string.label_back));
        // The returned container is what updateViewMode puts at index 0 of the swipe container for
        // the x-day and month modes.
        mCalendarContainer = calendarNav.appendToView(mCalendarView, true);

        // initialize the item preview container and pack it to the navigation
        // assistant view
        mItemPreview = new ItemPreviewContainerNew(this);
        mItemPreview.setFullScreen(true);
        NavAssistView previewNav = new NavAssistView(this);
        previewNav.setTexts(getString(R.string.label_back),
                getString(R.string.label_preview), null);
        // The preview container always becomes the last child of the swipe container. openModel
        // makes it visible and flings to it.
        mPreviewContainer = previewNav.appendToView(mItemPreview, true);

        // initialize the weather instance
        Weather.getInstance(this);

        // restore the state from the saved instance state or initialize it
        if (savedInstanceState != null) {
            // Restores the same bundle keys that onSaveInstanceState writes. The lists come back
            // as saved, without being reloaded from the database.
            mHistory = savedInstanceState.getParcelableArrayList("viewHistory");

            mMultiselect = savedInstanceState.getBoolean("multiselect");
            mMultiselectedItems = savedInstanceState
                    .getParcelableArrayList("multiselectedItems");

            mClipboard = savedInstanceState.getParcelableArrayList("clipboard");

            // Posted, so any pending recording resumes only after the activity has been created.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // resume a voice recording if needed
                    Audio.resumeRecordingIfNeeded(MainActivity.this);
                }
            });

            // reschedule backups
            Backup.reschedule(this);
        } else {
            // A fresh start begins with an empty history, no selection and an empty clipboard.
            // Backups are rescheduled in both branches.
            mHistory = new ArrayList<MainActivityUtils.ViewHistoryElement>();

            // reschedule backups
            Backup.reschedule(this);

            // start with multiselect off and nothing selected
            mMultiselect = false;
            mMultiselectedItems = new ArrayList<ParcelablePair<String, String>>();

            // start with an empty clipboard
            mClipboard = new ArrayList<ParcelablePair<Boolean, String>>();

            // check if this is a real startup rather than a relaunch
            boolean start = false;
            // The "startup" extra defaults to true. onThemeChanged relaunches with false, so a
            // theme relaunch skips the sync, the maintenance broadcast and the reset of the
            // last-usage time.
            Intent intent = getIntent();
            if (intent != null)
                start = intent.getBooleanExtra("startup", true);

            // on startup request a sync and perform maintenance
            if (start) {
                // Resetting "appLastUsageTime" to 0 makes onResume treat this as a start after a
                // long absence. now − 0 is far above TREAT_AS_STARTUP_DELAY, so the default view
                // is applied.
                mPrefs.setLong("appLastUsageTime", 0);

                // sync all accounts with a non-zero account type
                Sync.triggerSync(this, "account_type!=0");

                // do maintenance
                sendBroadcast(new Intent(
                        "net.ixsaza.informant.ACTION_DO_MAINTENANCE"));
            }

            // trigger the app rater
            AppRater.triggerRater(this);
        }

        // Must run before setContentView further down, because Android rejects window features
        // requested after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mViewMode = mPrefs.getInt("appViewMode");
        mNumDays = mPrefs.getInt("appNumDays");
        mNumDaysHourMode = mPrefs.getInt("appNumDaysHourMode");
        // The single-day slot always starts at 1; unlike the other two slots, it is not read from
        // prefs.
        mNumDaysDayMode = 1;
        mLastCalendarMode = mPrefs.getInt("appLastCalendarMode");
        mCurrentDay = mPrefs.getInt("appCurrentDay1");
        m7DayMode = mPrefs.getInt("XDayMode7");

        // move to today if the last shown day was today back then
        int todayDay = UtilsDate.getTodayJulianDay();
        // If the day last shown was today at that moment, the app jumps to the new today. Opening
        // the app on a later day then shows that day instead of the old one.
        if (mPrefs.getBoolean("appCurrentDateWasToday")) {
            if (mCurrentDay != todayDay)
                mCurrentDay = todayDay;
        }

        // Reset before intent parsing, because only a view intent carrying a "taskFilter" extra
        // should set it.
        mTaskFilter = null;

        // process initial intents and actions
        if (savedInstanceState == null) {
            // Mirrors onNewIntent, but only sets fields because the views do not exist yet. An
            // attached calendar file is tried first, then a time or item URI.
            String action = getIntent().getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                if (!parseViewIcs(getIntent())) {
                    long specificTime = parseViewAction(getIntent());
                    if (specificTime != -1) {
                        mCurrentDay = UtilsDate.getJulianDay(specificTime);
                        mViewMode = mLastCalendarMode;
                        mOpenedWithParam = true;
                    } else {
                        Intent intent = getIntent();
                        // No time was parsed. A note id from the URI selects the note view;
                        // anything else, including a task id, selects the task view.
                        mViewMode = mViewNoteId == -1 ? MODE_TASK : MODE_NOTE;
                        if (intent.hasExtra("taskFilter"))
                            mTaskFilter = new ModelTask.TaskFilter(
                                    intent.getStringExtra("taskFilter"));
                    }
                }
            } else if (android.content.Intent.ACTION_EDIT.equals(action)) {
                // An event URI yields its begin time, which selects that day in the last calendar
                // mode. Task and creation requests are kept as fields for onResume.
                long specificTime = parseEditAction(getIntent());
                if (specificTime != -1) {
                    mCurrentDay = UtilsDate.getJulianDay(specificTime);
                    mViewMode = mLastCalendarMode;
                    mOpenedWithParam = true;
                }
            } else if (Intent.ACTION_MAIN.equals(action)) {
                parseMainAction(getIntent());
            } else {
                processSendActions(getIntent());
            }
        }

        // set and setup the layout container
        mContentView = PopupEngine.wrapContentView(mMainLayout = new RelativeLayout(
                this));

        // setContentView receives the popup wrapper, not mMainLayout, so popups and toasts can
        // overlay the whole screen.
        setContentView(mContentView);

        // Orientation drives most of the layout below. In landscape the tab bar becomes a vertical
        // strip on the right, and the indicator strip runs vertically.
        final boolean landscape = Utils.isLandscape(this);
        boolean tablet = Utils.isTablet(this);

        // initialize actionbar and tabbar by calculating sizes, preparing UIs
        final boolean topActionBar = mPrefs.getInt("abActionBarPos") == 0;
        // A view selector position of 2 moves view selection into the main menu (see menu id
        // 1020).
        boolean abViewSelectorOnMenu = mPrefs.getInt("abViewSelectorPos") == 2;
        // When the selector lives in the menu, the tab bar goes to the bottom exactly when the
        // action bar is on top. Otherwise, position 1 means bottom.
        boolean bottomTabBar = abViewSelectorOnMenu ? topActionBar
                : mPrefs.getInt("abViewSelectorPos") == 1;
        boolean abShowViewNameText = mPrefs.getBoolean("abShowViewName");
        ArrayList<TabBarEx.TabButtonInfo> buttons = new ArrayList<TabBarEx.TabButtonInfo>();
        // Only the views enabled in prefs get a button. With one or no button, the tab bar is
        // shrunk to size 0 further down.
        if (mPrefs.getBoolean("abViewCalendar")) {
            buttons.add(new TabBarEx.TabButtonInfo(this, BUTTON_CALENDAR,
                    R.drawable.btn_calendar, abShowViewNameText ? R.string.label_calendar
                            : 0));
        }
        if (mPrefs.getBoolean("abViewTasks")) {
            buttons.add(new TabBarEx.TabButtonInfo(this, BUTTON_TASK, R.drawable.btn_tasks,
                    abShowViewNameText ? R.string.label_tasks : 0));
        }
        if (mPrefs.getBoolean("abViewContacts")) {
            buttons.add(new TabBarEx.TabButtonInfo(this, BUTTON_CONTACT, R.drawable.btn_contacts,
                    abShowViewNameText ? R.string.label_contacts : 0));
        }
        if (mPrefs.getBoolean("abViewNotes")) {
            buttons.add(new TabBarEx.TabButtonInfo(this, BUTTON_NOTE, R.drawable.btn_notes,
                    abShowViewNameText ? R.string.label_notes : 0));
        }
        // The menu button stays on the action bar when there is at most one view button, when the
        // selector is in the menu, or when "abMenuPos" is 0. Otherwise the tab bar carries the
        // menu button and the action bar hides its own.
        final boolean abShowMenuButtonOnBar = buttons.size() <= 1 || abViewSelectorOnMenu
                || mPrefs.getInt("abMenuPos") == 0;

        // layout dependencies
        int actionBarRef = 0;
        // actionBarRef is the view the swipe container sits below, and tabBarRef the view the
        // indicator sits above. For example, with the action bar on top, a bottom tab bar and
        // portrait orientation, they are ID_ACTION_BAR and ID_TAB_BAR. A value of 0 means the
        // parent's edge.
        int tabBarRef = 0;

        // With the action bar at the bottom in portrait, the content is placed below the tab bar.
        // In landscape there is no anchor at the top.
        if (topActionBar)
            actionBarRef = ID_ACTION_BAR;
        else
            actionBarRef = landscape ? 0 : ID_TAB_BAR;

        if (bottomTabBar)
            tabBarRef = landscape ? 0 : ID_TAB_BAR;
        else
            tabBarRef = ID_ACTION_BAR;

        LayoutParams fillParentTop = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        fillParentTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        LayoutParams fillParentBottom = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        fillParentBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // In landscape, when the tab bar carries the menu, a bottom action bar ends left of the
        // vertical tab bar instead of running under it.
        if (landscape && !abShowMenuButtonOnBar)
            fillParentBottom.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);

        // These layout params are for the vertical landscape tab bar. It spans from the action
        // bar's edge on the right, and extends to the parent's other edge where the action bar is
        // absent.
        LayoutParams fillParentHeight = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        fillParentHeight.addRule(topActionBar ? RelativeLayout.BELOW
                : RelativeLayout.ABOVE, ID_ACTION_BAR);

        if (!abShowMenuButtonOnBar)
            fillParentHeight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (!topActionBar)
            fillParentHeight.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        fillParentHeight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // initialize the action bar
        mActionBar = new ActionBarEx(this, mContentView, topActionBar, this) {
            // The menu is rebuilt each time it is about to show, so its items follow the current
            // mode, overlays and selection.
            @Override
            protected void menuWillShow() {
                MainActivity.this.initMainMenu();
            }

            // Example: with the menu on the bar, the width is reduced by four scaled 44-unit
            // buttons; otherwise by three. The tab bar's size is also subtracted when the action
            // bar is at the bottom in landscape with the menu on the tab bar.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // remove the tab bar width from total width
                MainActivity.this.mActionBarWidth = MeasureSpec.getSize(widthMeasureSpec)
                        - (!topActionBar && landscape && !abShowMenuButtonOnBar ? MainActivity.this.mTabBar
                                .getSize() : 0);
                // remove the size of the extra buttons
                MainActivity.this.mActionBarWidth -= (abShowMenuButtonOnBar ? 4 : 3) * Utils.scale(
                        MainActivity.this, 44);

                // Capped at five 64-unit buttons. For example, if 5 × Utils.scale(64) exceeds
                // mActionBarWidth, the calendar bar takes exactly mActionBarWidth.
                if (MainActivity.this.mCalendarTabBar != null) {
                    // calendar tab bar width is at most 5 buttons
                    int w = Utils.scale(MainActivity.this, 64) * 5;
                    w = Math.min(w, MainActivity.this.mActionBarWidth);
                    MainActivity.this.mCalendarTabBar.setLength(w);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        // When the menu button is on the tab bar, the action bar's own menu button is hidden, so
        // only one menu button shows.
        if (!abShowMenuButtonOnBar)
            mActionBar.hideMenu();

        // Evenly spread buttons are used only in portrait on devices that are not tablets.
        mActionBar.setEvenButtons(!landscape && !tablet);
        mActionBar.setLayoutParams(topActionBar ? fillParentTop
                : fillParentBottom);
        mActionBar.setId(ID_ACTION_BAR);

        // ----

        // initialize the tab bar and tab bar contents
        TabBarEx.Position position = landscape ? TabBarEx.Position.RIGHT
                : (bottomTabBar ? TabBarEx.Position.BOTTOM : TabBarEx.Position.TOP);
        // Like the action bar, the tab bar rebuilds the main menu before showing it, because
        // either bar can own the menu button.
        mTabBar = new TabBarEx(this, mContentView, this, this, position) {
            @Override
            protected void menuWillShow() {
                MainActivity.this.initMainMenu();
            }
        };
        mTabBar.setLayoutParams(landscape ? fillParentHeight
                : (bottomTabBar ? fillParentBottom : fillParentTop));
        mTabBar.setId(ID_TAB_BAR);

        // When the action bar owns the menu, the tab bar's menu is hidden. initMainMenu and
        // onKeyUp test this visibility to choose the owning bar.
        if (abShowMenuButtonOnBar)
            mTabBar.getMenu().setVisibility(View.GONE);

        mTabBar.setButtons(buttons);

        // a long press on the calendar button opens the date selection
        TabBarEx.TabButton currentDayButton = mTabBar.getButton(BUTTON_CALENDAR);
        // This single listener is shared by the calendar tab and all five sub-navigation buttons.
        // A long press on any of them opens date selection.
        View.OnLongClickListener currentDayLClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doGoToDate();
                return true;
            }
        };

        // This button is null when the calendar view is disabled in prefs. Otherwise it also draws
        // today's day number through drawTabButton.
        if (currentDayButton != null) {
            currentDayButton.setOnLongClickListener(currentDayLClickListener);
            currentDayButton.setExtraDrawer(this);
        }

        // hide the tab bar if there is nothing to select, otherwise hide the
        // texts if they are not wanted
        if (buttons.size() <= 1 || abViewSelectorOnMenu) {
            // A size of 0 hides the selector while the tab bar stays in the layout, so the rules
            // that refer to ID_TAB_BAR still resolve.
            mTabBar.setSize(0);
        } else if (!abShowViewNameText && !landscape) {
            mTabBar.setNoText();
        }

        // Both bars must be in mMainLayout before the indicator and swipe container are added,
        // because those views' rules refer to the bars' ids.
        mMainLayout.addView(mActionBar);
        mMainLayout.addView(mTabBar);

        // ----

        // initialize the calendar sub-navigation tab bar
        mCalendarTabBar = new TabBarEx(this, mContentView, this, this,
                topActionBar ? TabBarEx.Position.TOP : TabBarEx.Position.BOTTOM);
        // Five sub-navigation buttons without text labels. updateViewButtons places the whole bar
        // into the action bar's filler slot in calendar modes.
        mCalendarTabBar.setButtons(new TabBarEx.TabButtonInfo[] {
                new TabBarEx.TabButtonInfo(this, BUTTON_DAY, R.drawable.btn_day, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_WEEK, R.drawable.btn_week, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_WEEK2, R.drawable.btn_week, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_MONTH, R.drawable.btn_month, 0),
                new TabBarEx.TabButtonInfo(this, BUTTON_AGENDA, R.drawable.btn_agenda, 0) });
        int[] clTabBarIds = new int[] { BUTTON_DAY, BUTTON_WEEK, BUTTON_WEEK2,
                BUTTON_MONTH, BUTTON_AGENDA };

        // getButton returns non-null here because all five ids were just passed to setButtons.
        for (int i = 0; i < clTabBarIds.length; i++) {
            TabBarEx.TabButton button = mCalendarTabBar.getButton(clTabBarIds[i]);
            button.setOnLongClickListener(currentDayLClickListener);
        }

        mCalendarTabBar.getMenu().setVisibility(View.GONE);
        // The calendar bar matches the action bar's minimum button height, so it fits the filler
        // slot.
        mCalendarTabBar.setSize(mActionBar.MIN_BUTTON_SIZE);

        // ----

        // initialize the main controls filter bar
        mCurrentFilterContainer = new LinearLayout(this) {
            // Forces an exact width of mActionBarWidth and the action bar's button height, so the
            // filter label fills the filler slot the same way the calendar tab bar does.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(MainActivity.this.mActionBarWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MainActivity.this.mActionBar.MIN_BUTTON_SIZE,
                                MeasureSpec.EXACTLY));
            }
        };

        mCurrentFilter = new AutoResizeButton(this);
        mCurrentFilter.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mCurrentFilter.setBackgroundDrawable(themePrefs.getButtonBg());
        mCurrentFilter.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.LEFT);
        mCurrentFilter.setMaxTextSize(Utils.scale(this, 26));
        mCurrentFilter.setMinTextSize(Utils.scale(this, 14));
        mCurrentFilter.setSingleLine();
        mCurrentFilter.setEllipsize(TextUtils.TruncateAt.END);
        mCurrentFilter.setPadding(Utils.scale(this, 8), 0, Utils.scale(this, 8), 0);
        // Tapping the filter label triggers the main view's back handling; for example, it steps
        // out of a drilled-down filter, as far as consumeBackButton allows.
        mCurrentFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // acts like the back button on the main view
                mMainView.consumeBackButton();
            }
        });
        mCurrentFilterContainer.addView(mCurrentFilter);

        // ----

        // initialize the tag/filter indicator bar
        mTagFilterIndicator = new ClipTagFilterIndicatorView(this);
        // the direction (horizontal/vertical) depends on the orientation
        LayoutParams params = new LayoutParams(
                landscape ? LayoutParams.WRAP_CONTENT
                        : LayoutParams.MATCH_PARENT, landscape ? LayoutParams.MATCH_PARENT
                        : LayoutParams.WRAP_CONTENT);
        // In landscape the strip is vertical. It sits below the action bar (or at the top) and
        // left of the tab bar.
        if (landscape) {
            if (actionBarRef != 0)
                params.addRule(RelativeLayout.BELOW, actionBarRef);
            else
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);
        } else {
            // In portrait the strip lies horizontally above the tabBarRef view.
            params.addRule(RelativeLayout.ABOVE, tabBarRef);
        }
        mTagFilterIndicator.setLayoutParams(params);
        mTagFilterIndicator.setId(ID_TAG_FILTER);
        mMainLayout.addView(mTagFilterIndicator);

        // ----

        // initialize the main container for animating swipe transitions
        mMainViewContainer = new MultipleViewsScrollContainer(this) {
            // Records the shown index and enables swiping only while a side panel (calendar list
            // or preview) is displayed. Horizontal gestures on the main view therefore stay with
            // the main view.
            @Override
            protected void onViewSwitched(int newIndex) {
                super.onViewSwitched(newIndex);
                MainActivity.this.mVisibleIndex = newIndex;
                setSwipeEnabled(getChildAt(newIndex) != MainActivity.this.mMainView);
                MainActivity.this.updateViewButtons();
            }
        };
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        if (actionBarRef != 0) {
            params.addRule(RelativeLayout.BELOW, actionBarRef);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        // In landscape the container ends left of the vertical indicator; in portrait it ends
        // above the horizontal one.
        params.addRule(landscape ? RelativeLayout.LEFT_OF
                : RelativeLayout.ABOVE, ID_TAG_FILTER);
        if (landscape && tabBarRef != 0)
            params.addRule(RelativeLayout.ABOVE, tabBarRef);
        mMainViewContainer.setLayoutParams(params);
        mMainViewContainer.setBackgroundColor(themePrefs.getColor(1));
        // Swiping starts disabled because the main view is shown first. onViewSwitched enables it
        // when a side panel is reached.
        mMainViewContainer.setSwipeEnabled(false);
        mMainLayout.addView(mMainViewContainer);

        // ----

        // initialize and update the view buttons
        initViewButtons();
        // updateViewMode creates the main view and then refreshes buttons, tag filter and
        // clipboard. It therefore needs every bar and container created above.
        updateViewMode();

        // do not trigger during state restoration
        if (savedInstanceState == null) {
            // refresh the birthday calendar
            ActionContact.refreshBirthdayCalendar(this);

            // update notice
            if (!mPrefs.getBoolean("appUpdateNotice")) {
                // The notices form one else-if chain, so at most one appears per fresh start.
                // Notices whose flag is set here appear only once, while the demo and old-accounts
                // notices come back on each start as long as their condition holds. Each is posted
                // 1 s later.
                startActivity(new Intent(this, UpdateNotice.class));
            }
            // first-launch notice
            else if (mPrefs.getLong("appFirstLaunchTime") == 0) {
                // Storing the first-launch time makes this branch, and the welcome message, happen
                // only once.
                mPrefs.setLong("appFirstLaunchTime", System.currentTimeMillis());
                mHandler.postDelayed(
                        MainActivityUtils.getWelcomeMessageRunnable(this), 1000);
            }
            // demo notice
            else if (!mPrefs.getBoolean("appPurchased")
                    && !mPrefs.isSubscriptionValid()) {
                mHandler.postDelayed(
                        MainActivityUtils.getDemoMessageRunnable(this), 1000);
            }
            // home screen widget notice
            else if (!mPrefs.getBoolean("appWidget") && Utils.isAPI(11)) {
                // set it to true now so the notice is shown only once
                mPrefs.setBoolean("appWidget", true);
                mHandler.postDelayed(
                        MainActivityUtils.getWidgetMessageRunnable(this), 1000);
            }
            // trigger widget notice
            else if (!mPrefs.getBoolean("appTriggerWidget")) {
                mPrefs.setBoolean("appTriggerWidget", true);
                mHandler.postDelayed(
                        MainActivityUtils.getTriggerWidgetMessageRunnable(this), 1000);
            }
            // email subscription notice
            else if (!mPrefs.getBoolean("appEmailSubscription")) {
                mPrefs.setBoolean("appEmailSubscription", true);
                mHandler.postDelayed(
                        MainActivityUtils.getEmailSubscriptionMessageRunnable(this), 1000);
            }
            // old accounts notice
            else if (MainActivityUtils.hasOldAccounts(this)) {
                mHandler.postDelayed(
                        MainActivityUtils.getOldAccountsMessageRunnable(this), 1000);
            }

            // register for GCM
            MainActivityUtils.registerGcm(this);
        }

        // check whether the beta period has expired
        MainActivityUtils.checkBetaExpiration(this);

        // reopen the search that was active when the state was saved
        if (savedInstanceState != null
                && savedInstanceState.containsKey("searchText")) {
            // The reopened search is delayed by 100 ms so that the popup container and action bar
            // exist and have been laid out.
            final String toSearch = savedInstanceState.getString("searchText");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doSearch(toSearch);
                }
            }, 100);
        }

        // restore the preview item from a saved state
        if (savedInstanceState != null) {
            // The saved pair of (class name, unique id) is turned back into a model and reopened
            // through openModel, so the preview returns after recreation.
            mPreviewItem = savedInstanceState.getParcelable("previewItem");
            if (mPreviewItem != null) {
                BaseModel toPreview = ActionMultiselect.getModel(this,
                        mPreviewItem.first, mPreviewItem.second);
                openModel(toPreview);
            }
        }

        // add shadows to the action bar and the tab bar
        ShadowView shadow = new ShadowView(this, topActionBar ? ShadowView.Direction.TOP_TO_BOTTOM
                : ShadowView.Direction.BOTTOM_TO_TOP);
        // Each shadow is positioned relative to the id of the bar it belongs to, so the bars must
        // have their ids first.
        shadow.setupRelativeLayoutParams(mActionBar.getId());
        mMainLayout.addView(shadow);

        shadow = new ShadowView(this, landscape ? ShadowView.Direction.RIGHT_TO_LEFT
                : (bottomTabBar ? ShadowView.Direction.BOTTOM_TO_TOP
                        : ShadowView.Direction.TOP_TO_BOTTOM));
        shadow.setupRelativeLayoutParams(mTabBar.getId());
        mMainLayout.addView(shadow);
    }

    /**
     * Gets a value indicating whether tasks should be shown in the view,
     * depending on the current view mode and preferences.
     * 
     * @return Task display allowed status
     */
    public boolean isTaskDisplayAllowed() {
        // In x-day mode, the day count of the current slot chooses between the single-day and
        // multi-day prefs. The task view always allows tasks; contacts, notes and unknown modes
        // never do.
        switch (mViewMode) {
        case MODE_X_DAY:
            if (getNumDays() == 1)
                return mPrefs.getBoolean("task1Day");
            else
                return mPrefs.getBoolean("taskMultiday");
        case MODE_MONTH:
            return mPrefs.getBoolean("taskMonth");
        case MODE_AGENDA:
            return mPrefs.getBoolean("taskAgenda");
        case MODE_TASK:
            return true;
        default:
            return false;
        }
    }

    /**
     * Gets a value indicating whether notes should be shown in the view,
     * depending on the current view mode and preferences.
     * 
     * @return Note display allowed status
     */
    public boolean isNoteDisplayAllowed() {
        // Follows the same rules as isTaskDisplayAllowed, but with the note prefs. The plus button
        // uses both methods to decide which items its menu offers.
        switch (mViewMode) {
        case MODE_X_DAY:
            if (getNumDays() == 1)
                return mPrefs.getBoolean("note1Day");
            else
                return mPrefs.getBoolean("noteMultiday");
        case MODE_MONTH:
            return mPrefs.getBoolean("noteMonth");
        case MODE_AGENDA:
            return mPrefs.getBoolean("noteAgenda");
        case MODE_TASK:
            return true;
        default:
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle) Saves dynamic
     * information of the view history.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // The keys written here are the ones onCreate reads back when savedInstanceState is
        // non-null.
        super.onSaveInstanceState(outstate);
        outstate.putParcelableArrayList("viewHistory", mHistory);

        // back up the multiselect state
        outstate.putBoolean("multiselect", mMultiselect);
        outstate.putParcelableArrayList("multiselectedItems",
                mMultiselectedItems);

        outstate.putParcelable("previewItem", mPreviewItem);

        outstate.putParcelableArrayList("clipboard", mClipboard);

        // "searchText" is written only while search is open. Its presence is what makes onCreate
        // reopen the search after recreation.
        if (mSearchControls != null)
            outstate.putString("searchText", mSearchControls.getSearchText());
    }

    public Prefs getPrefs() {
        return mPrefs;
    }

    public RatioPrefs getRatioPrefs() {
        return mRatioPrefs;
    }

    public View getPopupWrapper() {
        return mContentView;
    }

    public ActionBarEx getActionBarEx() {
        return mActionBar;
    }

    public TabBarEx getTabBarEx() {
        return mTabBar;
    }

    public SearchControls getSearchControls() {
        return mSearchControls;
    }
    
    public ModelLoader getLoader() {
        return mModelLoader;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.ixsaza.pi3.controls.CurrentDayTracker#getCurrentDay()
     */
    @Override
    public int getCurrentDay() {
        // Returns a Julian day number, as used throughout UtilsDate.
        return mCurrentDay;
    }

    /**
     * Gets the number of days in the calendar view.
     * 
     * @return num days in calendar view
     */
    public int getNumDays() {
        return getNumDays(m7DayMode);
    }

    /**
     * Gets the desired number of days in the calendar view.
     * 
     * @param mode
     *            The calendar view mode to query for
     * @return Num days in calendar view for mode
     */
    public int getNumDays(int mode) {
        // Example: mNumDays 7, mNumDaysDayMode 1 and mNumDaysHourMode 3. getNumDays(0) gives 7,
        // getNumDays(-1) gives 1, and getNumDays(1) or any other value gives 3.
        if (mode == 0) {
            return mNumDays;
        } else if (mode == -1) {
            return mNumDaysDayMode;
        } else {
            return mNumDaysHourMode;
        }
    }

    /**
     * Sets the number of visible days in the current calendar view. The value
     * will be stored to the view mode corresponding to the current 7 day mode.
     * 
     * @param numDays
     *            The desired number of days to set to
     * @return true if the number of days to set was different from the current
     *         value; else false
     */
    public boolean setNumDays(int numDays) {
        // Example: with m7DayMode 0 and mNumDays 7, setNumDays(5) stores 5 in mNumDays and returns
        // true. Calling setNumDays(5) again returns false and changes nothing.
        if (getNumDays() == numDays)
            return false;

        // store to the slot of the current x-day mode
        if (m7DayMode == 0)
            mNumDays = numDays;
        else if (m7DayMode == -1)
            mNumDaysDayMode = numDays;
        else
            mNumDaysHourMode = numDays;
        return true;
    }

    /**
     * Persists the day and whether it is today, which onCreate uses to jump to the new today
     * later. The main view is not moved; switchCurrentDay does that.
     */
    public void setCurrentDay(int currentDay) {
        mCurrentDay = currentDay;
        mPrefs.setInt("appCurrentDay1", mCurrentDay);
        mPrefs.setBoolean("appCurrentDateWasToday",
                UtilsDate.getTodayJulianDay() == mCurrentDay);

        updateViewButtons();
    }

    /**
     * Used wherever the displayed view must follow the new day, for example after the "today"
     * commands or a tap in the calendar list.
     */
    public void switchCurrentDay(int currentDay) {
        setCurrentDay(currentDay);
        mMainView.setCurrentDay(currentDay);
    }

    @Override
    public void setCurrentMonthYear(int month, int year) {
        // Time months are 0-based. Example: the current day is the 20th of month 4, and the call
        // is (6, same year). Only month and year change, so the new day is the 20th of month 6. A
        // call with the same month and year returns without writing prefs.
        Time t = new Time();
        UtilsDate.jdToTime(mCurrentDay, t);
        if (month == t.month && year == t.year)
            return;
        t.month = month;
        t.year = year;
        setCurrentDay(UtilsDate.getJulianDay(t.toMillis(true)));
    }

    public CalendarController getController() {
        return mController;
    }

    public BaseMainView getMainView() {
        return mMainView;
    }

    public ArrayList<Long> getTagFilter() {
        return mTagFilter;
    }

    public int getTagFilterMode() {
        return mTagFilterMode;
    }

    public ArrayList<ParcelablePair<Boolean, String>> getClipboard() {
        return mClipboard;
    }
    
    public boolean isMultiselect() {
        return mMultiselect;
    }

    public ArrayList<ParcelablePair<String, String>> getMultiselectedItems() {
        return mMultiselectedItems;
    }

    /**
     * The index of the main view inside mMainViewContainer: 1 when the calendar container comes
     * first, else 0. It is overwritten by onViewSwitched.
     */
    int mVisibleIndex;

    /**
     * Draws today's day on the calendar tab button.
     */
    @Override
    public void drawTabButton(TabBarEx.TabButton button, Canvas c) {
        // Centres today's number in the button's content. Example: width 100 and left padding 10
        // give x = 55; height 80 with paddings 8 and 12 give y = 8 + 60 / 2 = 38. The active
        // border colour is used when the button is active.
        Utils.drawTodayDay(this, c, button.mActive ? button.mColorBorderActive
                : button.mColorBorder, (button.getMeasuredWidth()
                + button.getPaddingLeft()) / 2, button.getPaddingTop()
                + (button.getMeasuredHeight() - button.getPaddingTop() - button
                        .getPaddingBottom()) / 2);
    }

    /**
     * Sets up the action bar for normal or multiselect mode.
     */
    public void initViewButtons() {
        // Only sets up the mode-specific base of the action bar. In normal mode the optional
        // buttons are added later by addOptionalButtons, through updateViewButtons.
        if (mMultiselect) {
            // prepare the multiselect status bar and start with the finish
            // (return to regular mode) button
            mActionBar.setCompactMode(true);
            mActionBar.addIconButton(R.drawable.btn_finish,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            multiselectMode(false);
                        }
                    });
            // Forces full width and the action bar's button height, so the status text fills the
            // filler slot.
            mMultiselectStatus = new TextView(this) {
                @Override
                protected void onMeasure(int widthMeasureSpec,
                        int heightMeasureSpec) {
                    // force the full width and the action bar button height
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            MeasureSpec.getSize(widthMeasureSpec),
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            MainActivity.this.mActionBar.MIN_BUTTON_SIZE, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            mMultiselectStatus.setSingleLine(true);
            mMultiselectStatus.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            mMultiselectStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mMultiselectStatus.setTextColor(ThemePrefs.getInstance(this)
                    .getColor(16));
            mActionBar.setFillerControl(mMultiselectStatus);
        } else {
            mActionBar.setCompactMode(false);
        }
    }

    /**
     * Updates the view buttons to show the correct active button depending on
     * the view mode, or shows the multiselect status.
     */
    public void updateViewButtons() {
        // A value of -1 leaves no button active. In multiselect mode both stay -1 and the bars are
        // not touched.
        int activeMainButton = -1, activeTabButton = -1;

        if (mMultiselect) {
            // Builds one part per model type in the fixed order events, tasks, contacts, notes,
            // using formatInterval with the singular and plural labels. Two events and one task
            // therefore give an event part, ", ", a task part, and then " " plus the "selected"
            // label.
            HashMap<String, Integer> entityCount = countMultiselectItemTypes();
            String[] models = new String[] { ModelInstance.class.getName(),
                    ModelTask.class.getName(), ModelContact.class.getName(),
                    ModelNote.class.getName() };
            int[] singularLabels = new int[] { R.string.label_event,
                    R.string.label_task, R.string.label_contact,
                    R.string.label_note };
            int[] pluralLabels = new int[] { R.string.label_events,
                    R.string.label_tasks, R.string.label_contacts,
                    R.string.label_notes };

            StringBuffer status = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                if (entityCount.containsKey(models[i])) {
                    if (status.length() != 0)
                        status.append(", ");
                    status.append(UtilsDate.formatInterval(this, entityCount.get(models[i]),
                            singularLabels[i], pluralLabels[i]));
                }
            }
            if (status.length() == 0)
                status.append(getText(R.string.label_none_selected));
            else {
                status.append(" ");
                status.append(getText(R.string.label_selected));
            }
            mMultiselectStatus.setText(status);
        } else {
            // determine the active buttons for the current view
            if (isCalendarMode(mViewMode)) {
                // calendar main button
                activeMainButton = BUTTON_CALENDAR;
                // inner state matters as to which mode button is active
                if (mViewMode == MODE_X_DAY && getNumDays() == 1) {
                    // day button
                    activeTabButton = BUTTON_DAY;
                } else if (mViewMode == MODE_X_DAY && getNumDays() > 1) {
                    // The week sub-button is chosen from the "XDayMode7" pref. setViewMode writes
                    // that pref together with m7DayMode, so the two agree after any mode change.
                    if (getPrefs().getInt("XDayMode7") == 0)
                        activeTabButton = BUTTON_WEEK;
                    else
                        activeTabButton = BUTTON_WEEK2;
                } else if (mViewMode == MODE_MONTH) {
                    // month button
                    activeTabButton = BUTTON_MONTH;
                } else if (mViewMode == MODE_AGENDA) {
                    // agenda button
                    activeTabButton = BUTTON_AGENDA;
                }
            } else if (mViewMode == MODE_TASK) {
                activeMainButton = BUTTON_TASK;
            } else if (mViewMode == MODE_CONTACT) {
                activeMainButton = BUTTON_CONTACT;
            } else if (mViewMode == MODE_NOTE) {
                activeMainButton = BUTTON_NOTE;
            } else {
                // Any other mode fails with junit's AssertionFailedError.
                Assert.fail("Mode not recognized");
            }

            // Setting -1 on the calendar bar clears its highlight in the task, contact and note
            // views.
            mTabBar.setActiveButton(activeMainButton);
            mCalendarTabBar.setActiveButton(activeTabButton);

            // The filler slot shows the calendar sub-navigation in calendar modes and the filter
            // label in the other views.
            if (isCalendarMode(mViewMode))
                mActionBar.setFillerControl(mCalendarTabBar);
            else
                mActionBar.setFillerControl(mCurrentFilterContainer);

            // Called on every update, so the sync, search and plus buttons are rebuilt each time a
            // button state changes.
            addOptionalButtons();
        }
    }

    public void onFilterChange(Drawable d, String text) {
        ThemePrefs theme = ThemePrefs.getInstance(this);

        // setup the text field content
        mCurrentFilter.setTextColor(theme.getColor(16));
        Drawable iconDrawable = new ItemIconDrawable(this).setDrawable(d);
        // A FilteredDrawable that carries no colour filter keeps its own colours. Any other
        // drawable is tinted with theme colour 16 using SRC_IN, and so is its wrapper.
        if (d instanceof FilteredDrawable
                && ((FilteredDrawable) d).getColorFilter() == null)
            iconDrawable.setColorFilter(null);
        else {
            d.setColorFilter(theme.getColor(16),
                    PorterDuff.Mode.SRC_IN);
            iconDrawable.setColorFilter(new PorterDuffColorFilter(
                    theme.getColor(16),
                    PorterDuff.Mode.SRC_IN));
        }
        mCurrentFilter
                .setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null,
                        null, null);
        mCurrentFilter.setText(text);
    }

    @Override
    public void tabClicked(int id) {
        switch (id) {
        // main toolbar
        case BUTTON_CALENDAR:
            // Pressing the calendar tab again inside a calendar mode jumps to today. From another
            // view, it opens the last calendar mode.
            if (isCalendarMode(mViewMode))
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            else {
                // calendar main button was hit, expand to the last used
                // calendar view
                setViewMode(mLastCalendarMode, getNumDays());
            }
            break;
        case BUTTON_TASK:
            setViewMode(MODE_TASK, -1);
            break;
        case BUTTON_CONTACT:
            setViewMode(MODE_CONTACT, -1);
            break;
        case BUTTON_NOTE:
            setViewMode(MODE_NOTE, -1);
            break;

        // calendar view sub-navigation
        case BUTTON_DAY:
            // Each key in Prefs.XDAY_MODE_KEYS is set to the value chosen here before the mode
            // changes.
            for (String key : Prefs.XDAY_MODE_KEYS) {
                getPrefs().setInt(key, 1);
            }

            // The view switches unless it already shows a single day in sub-mode -1. A repeated
            // tap jumps to today instead.
            if (mViewMode != MODE_X_DAY || getNumDays(-1) != 1
                    || m7DayMode != -1)
                setViewMode(MODE_X_DAY, getNumDays(-1),
                        getCurrentDay(), -1);
            else
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            break;
        case BUTTON_WEEK:
            for (String key : Prefs.XDAY_MODE_KEYS) {
                getPrefs().setInt(key, 0);
            }

            // The view switches unless it already shows several days in sub-mode 0. A repeated tap
            // jumps to today.
            if (mViewMode != MODE_X_DAY || getNumDays(0) <= 1
                    || m7DayMode != 0)
                setViewMode(MODE_X_DAY, getNumDays(0),
                        getCurrentDay(), 0);
            else
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            break;
        case BUTTON_WEEK2:
            for (String key : Prefs.XDAY_MODE_KEYS) {
                getPrefs().setInt(key, 1);
            }

            // Same as the week button, but for sub-mode 1, using its own day-count slot.
            if (mViewMode != MODE_X_DAY || getNumDays(1) <= 1
                    || m7DayMode != 1)
                setViewMode(MODE_X_DAY, getNumDays(1),
                        getCurrentDay(), 1);
            else
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            break;
        case BUTTON_MONTH:
            // Repeated taps on month or agenda also jump to today rather than re-opening the mode.
            if (mViewMode == MODE_MONTH)
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            else
                setViewMode(MODE_MONTH, getNumDays());
            break;
        case BUTTON_AGENDA:
            if (mViewMode == MODE_AGENDA)
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            else
                setViewMode(MODE_AGENDA, getNumDays());
            break;
        }
    }

    /**
     * The shorter overloads fill in the current day count, day and x-day sub-mode, and all end in
     * the four-argument version.
     */
    public void setViewMode(int mode) {
        setViewMode(mode, getNumDays(), getCurrentDay());
    }

    public void setViewMode(int mode, int numDays) {
        setViewMode(mode, numDays, getCurrentDay());
    }

    public void setViewMode(int mode, int numDays, int currentDay) {
        setViewMode(mode, numDays, currentDay, m7DayMode);
    }

    public void setViewMode(int mode, int numDays, int currentDay,
            int xDayMode) {
        // A numDays of -1 means "keep", so it counts as unchanged. Only a real change is pushed
        // onto the history and rebuilds the view.
        if (mode == mViewMode && (numDays == -1 || numDays == getNumDays())
                && currentDay == getCurrentDay() && m7DayMode == xDayMode)
            return;

        // push the current view onto the view history
        mHistory.add(new MainActivityUtils.ViewHistoryElement(mViewMode, getNumDays(),
                mCurrentDay, m7DayMode));

        // reset the preview item as it may not correspond to the content of
        // the new view
        mPreviewItem = null;

        // The view being left was recorded before these fields change, so the back key can restore
        // it exactly.
        mCurrentDay = currentDay;
        mViewMode = mode;
        // Only calendar modes update mLastCalendarMode, so leaving for tasks and coming back
        // restores the calendar mode that was last used.
        if (isCalendarMode(mViewMode))
            mLastCalendarMode = mViewMode;
        // m7DayMode is set before setNumDays, so the count goes into the slot of the new sub-mode.
        m7DayMode = xDayMode;

        // A multi-day sub-mode never keeps a count of 1. Example: setViewMode(MODE_X_DAY, 1, day,
        // 0) stores 7 in mNumDays, while sub-mode -1 keeps 1 in the day slot.
        if (m7DayMode != -1 && numDays == 1)
            numDays = 7;
        if (numDays != -1)
            setNumDays(numDays);

        // Persists the state that onCreate reads back on the next start.
        mPrefs.setInt("appViewMode", mViewMode);
        mPrefs.setInt("appLastCalendarMode", mLastCalendarMode);
        mPrefs.setInt("appNumDays", mNumDays);
        mPrefs.setInt("appNumDaysHourMode", mNumDaysHourMode);
        mPrefs.setInt("appCurrentDay1", mCurrentDay);
        mPrefs.setBoolean("appCurrentDateWasToday",
                UtilsDate.getTodayJulianDay() == mCurrentDay);
        mPrefs.setInt("XDayMode7", m7DayMode);

        // Rebuilds the swipe container, the main view and the bars for the new state.
        updateViewMode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records that this activity saw the BACK key going down; onKeyUp requires this.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            mBackPushed = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Opens whichever bar's menu button is visible, matching the choice in initMainMenu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mTabBar.getMenu().getVisibility() == View.VISIBLE)
                mTabBar.showMenu();
            else
                mActionBar.showMenu();
            return true;
        }

        // Back is handled in this order: an open popup, then a side panel, then the main view's
        // own back handling, then the view history, and finally the exit toast or exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
            if (mBackPushed) {
                // An open popup, such as a menu, toast or overlay, may consume the back press
                // first.
                PopupEngine.PopupContainer pop = PopupEngine.getContainerFromWrapper(mContentView);
                if (pop != null && pop.onBackPressed())
                    return true;

                // From the calendar list at index 0, the fling goes forward to the main view; from
                // the preview, it goes back.
                if (mMainViewContainer.getCurrentView() != mMainView) {
                    if (mMainViewContainer.getDisplayedChild() == 0)
                        mMainViewContainer.doManualFling(true);
                    else
                        mMainViewContainer.doManualFling(false);
                    return true;
                }

                if (mMainView.consumeBackButton())
                    return true;

                // setViewMode pushes the view being left. The restore therefore adds one entry,
                // and two are removed: the one just pushed and the one just restored.
                if (mHistory != null && mHistory.size() != 0) {
                    MainActivityUtils.ViewHistoryElement last = mHistory.get(mHistory.size() - 1);
                    setViewMode(last.getMode(), last.getNumDays(),
                            last.getDay(), last.get7DayMode());
                    // remove the byproduct of the history store-and-retrieve
                    if (mHistory.size() > 0)
                        mHistory.remove(mHistory.size() - 1);
                    if (mHistory.size() > 0)
                        mHistory.remove(mHistory.size() - 1);
                    // a step back in the history neither shows nor arms the exit toast
                    mBackPushed = false;
                    return true;
                }

                // Example: the toast was shown at time T. A back press at T + 1200 ms exits, while
                // one at T + 2000 ms shows the toast again and restarts the window.
                if (System.currentTimeMillis() - mBackToastShown < 1500) {
                    super.onBackPressed();
                } else {
                    PopupEngine.showToast(mContentView,
                            getString(R.string.toast_back_to_exit), 1500);
                    mBackToastShown = System.currentTimeMillis();
                }

                mBackPushed = false;
            }
            // Every BACK key-up is consumed here, including one without a recorded key-down.
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
     * Exits the activity on a long press of the back button.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back finishes at once, without the history or the exit toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyLongPress(keyCode, event);
    }

    public void exitPreviewDelayed() {
        // The preview is closed 500 ms later on the main thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPreview();
            }

        }, 500);
    }

    public void exitPreview() {
        // Does nothing before onCreate has built the container and the main view.
        if (mMainViewContainer == null || mMainView == null)
            return;
        mPreviewItem = null;

        // If the preview panel is displayed (a child other than index 0), the container flings
        // back. If the main view is displayed, it closes its own inline preview.
        if (mMainViewContainer.getCurrentView() != mMainView) {
            if (mMainViewContainer.getDisplayedChild() != 0)
                mMainViewContainer.doManualFling(false);
        } else {
            mMainView.exitPreview();
        }
    }

    /**
     * Rebuilds the swipe container from scratch for mViewMode: an optional calendar container, a
     * new main view, then the preview. The preview container is hidden again, and the main view
     * becomes the displayed child.
     */
    private void updateViewMode() {
        mMainViewContainer.removeAllViews();
        // Clears every handler registered with the controller before the new main view is created.
        // onResume registers this activity again as handler 0.
        mController.deregisterAllEventHandlers();

        mVisibleIndex = 0;

        // Only x-day and month put the calendar list to the left of the main view. mVisibleIndex
        // then becomes 1.
        if (mViewMode == MODE_X_DAY || mViewMode == MODE_MONTH) {
            mCalendarContainer.setVisibility(View.GONE);
            mMainViewContainer.addView(mCalendarContainer);
            mVisibleIndex++;
        }

        // create the main view for the mode
        switch (mViewMode) {
        case MODE_X_DAY:
            mMainView = new MainViewXDay(this);
            break;
        case MODE_MONTH:
            // The swipe and zoom help appears only when a previous main view exists, so it is not
            // shown during the first layout in onCreate.
            if (mMainView != null)
                Utils.showHelp(this, getPopupWrapper(), new int[] {
                        R.string.label_month_swipe_help,
                        R.string.label_month_zoom_help }, new String[] {
                        "helpMonthSwipe", "helpMonthZoom" }
                );
            mMainView = new MainViewMonth(this);
            break;
        case MODE_AGENDA:
            mMainView = new MainViewAgenda(this);
            break;
        case MODE_CONTACT:
            // Without a purchase or a valid subscription, the demo variants of the contact and
            // note views are used.
            if (mPrefs.getBoolean("appPurchased")
                    || mPrefs.isSubscriptionValid())
                mMainView = new MainViewContact(this);
            else
                mMainView = new MainViewContactDemo(this);
            break;
        case MODE_NOTE:
            if (mPrefs.getBoolean("appPurchased")
                    || mPrefs.isSubscriptionValid())
                mMainView = new MainViewNote(this);
            else
                mMainView = new MainViewNoteDemo(this);
            break;
        case MODE_TASK:
        default:
            mMainView = new MainViewTask(this);
            // The pending filter from a view intent is applied once and then cleared, so later
            // rebuilds of the task view start unfiltered.
            if (mTaskFilter != null) {
                ((MainViewTask) mMainView).setActiveFilter(mTaskFilter);
                mTaskFilter = null;
            }
            break;
        }
        // Main views are added as Views, so every BaseMainView implementation must be a View
        // subclass.
        mMainViewContainer.addView((View) mMainView);

        mPreviewContainer.setVisibility(View.GONE);
        mMainViewContainer.addView(mPreviewContainer);

        mMainViewContainer.setSwipeEnabled(false);
        // Shows the main view, not the calendar list or preview, after every rebuild.
        mMainViewContainer.setDisplayedChild(mVisibleIndex);

        // The tag filter update reads the new main view's filter key, so it must run after
        // mMainView is set.
        updateViewButtons();
        updateTagFilter();
        updateClipboard();
    }

    /**
     * Updates the tag filter displayed in the indicator and loads the
     * corresponding tags from prefs.
     */
    public void updateTagFilter(String key) {
        // Example: key "K" loads the tag id list stored under "K" and the mode stored under
        // "KMode". A null key resets to an empty list with OR mode.
        if (key != null) {
            mTagFilter = Utils.stringToList(mPrefs.getString(key));
            mTagFilterMode = mPrefs.getInt(key + TAG_FILTER_MODE_SUFFIX);
        } else {
            mTagFilter = new ArrayList<Long>();
            mTagFilterMode = TAG_FILTER_MODE_OR;
        }
        mTagFilterIndicator.setTagFilter(mTagFilter);
    }

    /**
     * Updates the tag filter using the filter key of the current main view.
     */
    private void updateTagFilter() {
        // The main view supplies its own filter key, so each view type keeps a separate tag
        // filter.
        updateTagFilter(mMainView.getTagFilterKey());
    }

    /**
     * Updates the clipboard information shown in the indicator strip.
     */
    public void updateClipboard() {
        mTagFilterIndicator.setClipboard(mClipboard);
    }

    /**
     * Opens a model: toggles its selection in multiselect mode, edits it if
     * edit on tap is set, otherwise shows its preview.
     * 
     * @param model
     *            The model to open
     */
    public void openModel(BaseModel model) {
        // A null model is ignored. In multiselect mode a tap only toggles selection, and nothing
        // is opened.
        if (model == null)
            return;

        if (mMultiselect) {
            toggleMultiselect(model);
            return;
        }

        Log.i("PIA3", "Opening model");
        // When "editOnTap" is set, supported models go straight to their editor and no preview is
        // recorded.
        if (mPrefs.getBoolean("editOnTap")) {
            if (model instanceof ModelInstance)
                ActionEvent.edit(this, (ModelInstance) model);
            else if (model instanceof ModelTask)
                ActionTask.edit(this, model.mId);
            else if (model instanceof ModelContact)
                ActionContact.edit(this, (ModelContact) model);
            else if (model instanceof ModelNote)
                ActionNote.edit(this, model.mId);
        } else if (!(model instanceof ModelWeather)) {
            // Weather entries never open a preview. Other models are recorded for state
            // restoration, loaded into the preview and flung to.
            savePreviewModel(model);
            mItemPreview.setModel(model);
            mPreviewContainer.setVisibility(View.VISIBLE);
            mMainViewContainer.doManualFling(true);
        }
    }

    /**
     * Remembers the previewed model so it can be restored with the state.
     * 
     * @param model
     *            The previewed model
     */
    public void savePreviewModel(BaseModel model) {
        // Uses the same (class name, unique id) form as multiselect entries, so
        // ActionMultiselect.getModel can rebuild the model.
        mPreviewItem = new ParcelablePair<String, String>(model.getClass().getName(),
                String.class, model.getUniqueId(), String.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Each unregister call is in its own try block, so a failure, such as unregistering a
        // receiver that is not registered, still lets the remaining cleanup run.
        try {
            mContentResolver.unregisterContentObserver(mObserver);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
        // Pairs with registerFirstEventHandler(0, this) in onResume.
        mController.deregisterEventHandler(0);

        // deactivate the loader
        mModelLoader.stopBackgroundThread();

        try {
            unregisterReceiver(mImportStatusReceiver);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
        
        try {
            unregisterReceiver(mSyncStatusReceiver);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        try {
            unregisterReceiver(mPIDataChangeReceiver);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        // The sync animation is cancelled and detached so it does not run while paused.
        if (mSyncButton != null && mSyncButton.getAnimation() != null) {
            mSyncButton.getAnimation().cancel();
            mSyncButton.setAnimation(null);
        }

        // onResume compares against this timestamp to decide whether the default view is applied
        // again.
        mPrefs.setLong("appLastUsageTime", System.currentTimeMillis());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Releases the controller's handlers and its per-activity singleton before the activity
        // goes away.
        mController.deregisterAllEventHandlers();

        // clean up the CalendarController singleton instance
        CalendarController.removeInstance(this);

        if (mChecker != null)
            mChecker.onDestroy();

        super.onDestroy();
    }

    /**
     * Broadcast receiver that gets information about import status.
     */
    BroadcastReceiver mImportStatusReceiver = MainActivityUtils.getImportStatusReceiver(this);

    /**
     * Broadcast receiver that gets information about sync status.
     */
    BroadcastReceiver mSyncStatusReceiver = MainActivityUtils.getSyncStatusReceiver(this);

    /**
     * Handler that performs the delayed data change update.
     */
    private final Handler mBroadcastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only UPDATE_BROADCAST_MSG triggers a reload; any other message is ignored.
            if (msg.what == UPDATE_BROADCAST_MSG) {
                dataChanged();
            }
        }
    };

    /**
     * Observer of data changes that triggers a delayed reload, coalescing
     * changes arriving in quick succession.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            // Returns true so changes made through this app's own resolver calls are also
            // reported.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Bursts of changes are merged into one reload. For example, changes at 0, 100 and 200
            // ms each reschedule the message, and dataChanged runs once, at about 550 ms.
            if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG))
                mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            Message m = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
            mBroadcastHandler.sendMessageDelayed(m, 350);
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Results for requests 115 and 121 are handled even when the result is not RESULT_OK. Any
        // other request is handled only on RESULT_OK, and only when ActionUtils.processEdits does
        // not claim it.
        if (requestCode == 115) {
            updateTagFilter();
        } else if (requestCode == 121) {
            dataChanged();
        } else if (resultCode == Activity.RESULT_OK
                && !ActionUtils.processEdits(this, intent, requestCode,
                        resultCode)) {
            switch (requestCode) {
            case 100:
                // Request 100 is settings. A true "needsRelaunch" extra restarts the activity, so
                // the new theme is applied in onCreate.
                if (intent.hasExtra("needsRelaunch")
                        && intent.getBooleanExtra("needsRelaunch", false)) {
                    // relaunch the activity with a theme change and refresh
                    onThemeChanged();
                }
                break;

            case 127:
                // The multiselect results (127 move, 154 icon, 155 colour) apply the chosen value
                // to the selection and then leave multiselect mode through the runnable.
                ActionMultiselect.processMultiselectMove(this,
                        intent.getLongExtra("date1", System.currentTimeMillis()),
                        new Runnable() {
                            @Override
                            public void run() {
                                multiselectMode(false);
                            }
                        });
                break;

            case 154:
                ActionMultiselect.processMultiselectIcon(this,
                        intent.getStringExtra("icon"), new Runnable() {
                            @Override
                            public void run() {
                                multiselectMode(false);
                            }
                        });
                break;

            case 155:
                ActionMultiselect.processMultiselectColor(this,
                        intent.getIntExtra("color", 0), new Runnable() {
                            @Override
                            public void run() {
                                multiselectMode(false);
                            }
                        });
                break;

            case 1002:
                // Without extras, the range is now to now + 7 × 86,400,000 ms, which is seven
                // days. That product is 604,800,000 and still fits in an int.
                UtilsPrint.printDateRange(this,
                        intent.getLongExtra("date1", System.currentTimeMillis()),
                        intent.getLongExtra("date2",
                                System.currentTimeMillis() + 7 * 86400000));
                break;
            }
        }

        // super.onActivityResult runs after this class's own handling, for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Restarts the activity so a changed theme is applied.
     */
    public void onThemeChanged() {
        // The current intent is reused with "startup" set to false, so the relaunched onCreate
        // skips sync, maintenance and the usage-time reset.
        Intent i = getIntent();
        finish();
        i.putExtra("startup", false);
        startActivity(i);
    }

    /**
     * Receiver for data change broadcasts of the provider.
     */
    BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every provider data-change broadcast triggers a full reload right away, without the
            // observer's delay.
            dataChanged();
        }
    };

    /**
     * Registers for content changes.
     */
    @Override
    public void onResume() {
        // Re-registers the handler, observers, loader and receivers that onPause removed. It then
        // reloads the data and opens at most one pending item, or applies the default view.
        super.onResume();
        Log.i("PIA3", "MainActivity.onResume");

        // register the main event handler
        mController.registerFirstEventHandler(0, this);

        // track content of my calendar and main calendar, if permissions exist
        mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true,
                mObserver);
        // The device calendar and contacts are observed only when the matching read permission is
        // granted. The app's own calendar is always observed.
        if (hasPermission(new String[] { Manifest.permission.READ_CALENDAR }))
            mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI,
                    true, mObserver);
        if (hasPermission(new String[] { Manifest.permission.READ_CONTACTS }))
            mContentResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mObserver);

        // activate the loader
        mModelLoader.startBackgroundThread();

        // register the receiver for import status
        IntentFilter filter = new IntentFilter("net.ixsaza.informant.importer.ImportService.ACTION_REPORT_ERROR");
        filter.addAction("net.ixsaza.informant.importer.ImportService.ACTION_REPORT_PROGRESS");
        // Each receiver registered here is unregistered in onPause, so receivers are active only
        // while the activity is resumed.
        registerReceiver(mImportStatusReceiver, filter);

        // register the receiver for sync status
        filter = new IntentFilter("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_ERROR");
        filter.addAction("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_PROGRESS");
        filter.addAction("net.ixsaza.informant.sync.net.SyncService.ACTION_REPORT_FINISH");
        filter.addAction("net.ixsaza.informant.sync.net.SyncService.ACTION_PIO_EXPIRATION");
        registerReceiver(mSyncStatusReceiver, filter);
        
        // register the data change receiver
        filter = new IntentFilter("net.ixsaza.informant.provider.ACTION_DATA_CHANGED");
        registerReceiver(mPIDataChangeReceiver, filter);

        // The observers and receivers were unregistered while paused, so changes made in the
        // meantime went unnoticed; everything is reloaded once here, in the display time zone.
        TravelAssist.updateDisplayTz(this);
        // Called after re-registration, so changes made while paused are picked up exactly once.
        dataChanged();

        // request various permissions
        delayedRequestPermission(new String[] { Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, null, null);
        // Runs on every resume, so missing location access is reported again until the weather
        // prefs are turned off or access is granted.
        checkWeatherRequirements();

        // If a specific event was requested, open it now
        if (mViewEventId != -1 && mIntentEventStartMillis != -1
                && mIntentEventEndMillis != -1) {
            // The single event instance is looked up by id and begin time. If it is not found,
            // nothing opens, and the pending fields are still reset.
            ModelInstance event = ModelInstance.getInstance(this, mViewEventId,
                    mIntentEventStartMillis);
            if (event != null)
                openModel(event);

            // reset the event handling variables
            mViewEventId = -1;
            mIntentEventStartMillis = -1;
            mIntentEventEndMillis = -1;
        }
        // If a specific task was requested then open it
        else if (mViewTaskId != -1) {
            // Only the first pending request in this else-if chain is served on each resume. Its
            // field is reset whether or not the item loads.
            BaseModel task = ModelTask.loadTask(this, mViewTaskId);
            if (task != null)
                openModel(task);
            mViewTaskId = -1;
        }
        // If a specific note was requested then open it
        else if (mViewNoteId != -1) {
            BaseModel note = ModelNote.loadNote(this, mViewNoteId);
            if (note != null)
                openModel(note);
            mViewNoteId = -1;
        } else if (mEditTaskId != -1) {
            // 0 creates a new task with the filter from the edit intent; any positive id opens
            // that task's editor.
            if (mEditTaskId == 0) {
                ActionTask.newTask(this, mEditTaskFilter);
                mEditTaskFilter = null;
            } else
                ActionTask.edit(this, mEditTaskId);
            mEditTaskId = -1;
        }
        // a new event was requested
        else if (mNewEvent) {
            // check for event extras
            if (mNewEventExtras != null && mNewEventExtras.size() != 0) {
                // An insert-event intent's extras pre-fill the new event. Without extras the event
                // starts on today.
                ActionEvent.newEvent(this, mNewEventExtras);
            } else {
                ActionEvent.newEvent(this, UtilsDate.getTodayJulianDay());
            }

            // reset the flag
            mNewEvent = false;
            mNewEventExtras = null;
        } else if (mNewNote) {
            ActionNote.newNote(this, UtilsDate.getTodayJulianDay());
            mNewNote = false;
        } else if (mNewItem) {
            ActionUtils.newItem(this, UtilsDate.getTodayJulianDay());
            mNewItem = false;
        }
        // Otherwise open the default view when the app is started after at
        // least TREAT_AS_STARTUP_DELAY
        else if (System.currentTimeMillis()
                - mPrefs.getLong("appLastUsageTime") > TREAT_AS_STARTUP_DELAY) {

            // "appDefaultView" 0 keeps the current mode. The values 1 to 8 map to day, week,
            // month, agenda, task, contact, note and second week, as listed in the switch below.
            int fv = mPrefs.getInt("appDefaultView");
            boolean st = mPrefs.getBoolean("appSwitchToToday");

            // skip if opened with a parameter or nothing is to change
            if (!(mOpenedWithParam || (fv == 0 && !st))) {
                Log.i("PIA3", "Changing view to " + fv);
                // Example: with fv 3 the mode becomes month, keeping the day count. The day
                // becomes today only if "appSwitchToToday" is set.
                int oldNumDays = 0;
                int mode = mViewMode;
                int numDays = getNumDays();
                int day = st ? UtilsDate.getTodayJulianDay()
                        : mCurrentDay;
                int old7DayMode = m7DayMode;
                switch (fv) {
                case 1: // day
                    mode = MODE_X_DAY;
                    numDays = 1;
                    old7DayMode = -1;
                    break;
                case 2: // week
                    mode = MODE_X_DAY;
                    numDays = 7;
                    old7DayMode = 0;
                    break;
                case 3: // month
                    mode = MODE_MONTH;
                    break;
                case 4: // agenda
                    mode = MODE_AGENDA;
                    break;
                case 5: // task
                    mode = MODE_TASK;
                    break;
                case 6: // contact
                    mode = MODE_CONTACT;
                    break;
                case 7: // note
                    mode = MODE_NOTE;
                    break;
                case 8: // week, second x-day mode
                    mode = MODE_X_DAY;
                    numDays = 7;
                    old7DayMode = 1;
                    break;
                }
                // The history size is noted before setViewMode pushes the view being left. That
                // pushed entry is then removed, so back does not return to the pre-startup view.
                if (mHistory != null)
                    oldNumDays = mHistory.size();
                setViewMode(mode, numDays, day, old7DayMode);
                if (mHistory != null && mHistory.size() > oldNumDays)
                    mHistory.remove(oldNumDays);
            }

            // Cleared even when the switch was skipped, so the next long absence applies the
            // default view again.
            mOpenedWithParam = false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Works like the intent handling in onCreate, but the views already exist, so the mode and
        // day are changed directly.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            if (!parseViewIcs(intent)) {
                long timeMillis = parseViewAction(intent);
                if (timeMillis == -1) {
                    // A task or note URI switches to that view; the item itself opens in the
                    // onResume that follows.
                    setViewMode(mViewNoteId == -1 ? MODE_TASK : MODE_NOTE, -1);
                    if (intent.hasExtra("taskFilter"))
                        ((MainViewTask) mMainView)
                                .setActiveFilter(new ModelTask.TaskFilter(intent
                                        .getStringExtra("taskFilter"))
                                );
                    // The day may also come from intent extras read by
                    // UtilsDate.timeFromIntentInMillis.
                    timeMillis = UtilsDate.timeFromIntentInMillis(intent);
                    mOpenedWithParam = true;
                }
                // A time without an event id moves a calendar mode to that day, switching to the
                // last calendar mode first if needed. When an event id is set, onResume opens the
                // event instead.
                if (timeMillis != -1 && mViewEventId == -1
                        && mController != null) {
                    if (!isCalendarMode(mViewMode)) {
                        setViewMode(mLastCalendarMode);
                    }
                    switchCurrentDay(UtilsDate.getJulianDay(timeMillis));
                }
            }
        } else if (android.content.Intent.ACTION_EDIT.equals(action)) {
            long specificTime = parseEditAction(intent);
            if (specificTime != -1) {
                // The view moves to the day; the following onResume opens the requested item.
                setViewMode(mLastCalendarMode, getNumDays(), UtilsDate.getJulianDay(specificTime));
                // Marks the view as chosen by an intent, so the default-view switch in onResume
                // does not override it.
                mOpenedWithParam = true;
            }
        } else if (Intent.ACTION_MAIN.equals(action)) {
            parseMainAction(intent);
        } else {
            processSendActions(intent);
        }
    }

    /**
     * Processes the send actions of the app intent.
     * 
     * @param intent
     *            The intent to process
     */
    private void processSendActions(final Intent intent) {
        // Only one of three shapes is handled: the auto-send action, a self-note share with its
        // category, or a plain text share. Anything else is ignored.
        final String action = intent.getAction();

        if ("com.google.android.gm.action.AUTO_SEND".equals(action)) {
            // create a task from the sent text
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The shared text becomes the new task's title and also the notification's
                    // text.
                    String title = intent.getExtras().getString(
                            android.content.Intent.EXTRA_TEXT);
                    ActionTask.newTask(MainActivity.this, title);

                    final NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            MainActivity.this);

                    // build the base notification with all info
                    builder.setContentTitle(getString(R.string.label_task_created));
                    builder.setTicker(getString(R.string.label_task_created));
                    builder.setContentText(title);

                    builder.setSmallIcon(R.drawable.icon_task);

                    // From API 26, a notification needs a channel, so the channel found by
                    // AlertService is attached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AlertService.setNotificationChannel(builder,
                                AlertService.findNotificationChannelID(MainActivity.this));

                    // Notification id 1234 is reused by the cancel below. The app moves to the
                    // background after 500 ms, and the notification is removed after 2000 ms.
                    notifManager.notify(1234, builder.build());

                    // move the app to the background
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveTaskToBack(true);
                        }
                    }, 500);

                    // remove the notification after a short while
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifManager.cancel(1234);
                        }
                    }, 2000);
                }
            });
        } else if (Intent.ACTION_SEND.equals(action)
                && intent.getCategories() != null
                && intent.getCategories().contains(
                        "com.google.android.voicesearch.SELF_NOTE")) {
            // voice note to self creates a new task
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActionTask.newTask(MainActivity.this, UtilsDate.getTodayJulianDay());
                }
            });
        } else if (Intent.ACTION_SEND.equals(action)
                && intent.getExtras() != null
                && intent.getExtras().getString(android.content.Intent.EXTRA_TEXT) != null) {
            // text share for Tasks
            String text = intent.getExtras().getString(
                    android.content.Intent.EXTRA_TEXT);
            // The shared text goes into a new task that is not saved here.
            ActionTask.newTaskNoSave(this, text);
        }
    }

    /**
     * Returns true only when a calendar attachment held at least one event. Read or parse errors
     * return false, so callers fall back to parseViewAction.
     */
    private boolean parseViewIcs(Intent intent) {
        boolean processed = false;
        Uri uri = intent.getData();
        // Only intents with data and the "text/calendar" MIME type are read.
        if (uri != null && "text/calendar".equals(intent.getType())) {
            InputStream stream = null;
            try {
                stream = getContentResolver().openInputStream(uri);
                // Only the first calendar and its first event are imported. The event is created
                // 500 ms later, on the main thread.
                ICalendar cal = Biweekly.parse(stream).first();
                if (cal != null) {
                    List<VEvent> events = cal.getEvents();
                    if (events.size() != 0) {
                        final VEvent event = events.get(0);

                        // create the event a bit later
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActionEvent.newEvent(MainActivity.this, event);
                            }
                        }, 500);
                        processed = true;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether parsing succeeded or not.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return processed;
    }

    /**
     * Resets the specific item focusing intents and does the intent parsing for
     * "view this item" commands.
     */
    private long parseViewAction(Intent intent) {
        // All three pending view ids are reset first, so ids left from an earlier intent do not
        // leak into this one.
        long timeMillis = -1;
        mViewTaskId = -1;
        mViewNoteId = -1;
        mViewEventId = -1;
        Uri data = intent.getData();
        // Only hierarchical URIs with exactly two path segments are read. Examples: events/42
        // gives an event id and the begin time, tasks/7 and notes/7 give pending ids, and
        // time/<millis> gives that instant.
        if (data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            if (path.size() == 2) {
                if (path.get(0).equals("events")) {
                    try {
                        // A non-numeric id leaves the field at -1, because the
                        // NumberFormatException is caught.
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            mIntentEventStartMillis = intent.getLongExtra(
                                    "beginTime", 0);
                            mIntentEventEndMillis = intent
                                    .getLongExtra("endTime", 0);
                            timeMillis = mIntentEventStartMillis;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                } else if (path.get(0).equals("tasks")) {
                    try {
                        mViewTaskId = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {
                    }
                } else if (path.get(0).equals("notes")) {
                    try {
                        mViewNoteId = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {
                    }
                } else if (path.get(0).equals("time")) {
                    // The "time" branch parses the segment without a catch, so a non-numeric value
                    // throws to the caller.
                    timeMillis = Long.valueOf(data.getLastPathSegment());
                }
            }
        }
        return timeMillis;
    }

    /**
     * Resets the specific item focusing intents and does the intent parsing for
     * "edit this item" commands.
     */
    private long parseEditAction(Intent intent) {
        // Resets the edit and creation state; it does not reset the view ids set by
        // parseViewAction.
        long timeMillis = -1;
        mEditTaskId = -1;
        mEditTaskFilter = null;
        mNewEvent = false;
        mNewNote = false;
        mNewItem = false;
        Uri data = intent.getData();
        Bundle bundle = intent.getExtras();
        // Each extra key and value is written to the log for diagnosis.
        if (bundle != null) {
            Log.i("PIA3", "Edit Action, extras");
            for (String key : bundle.keySet()) {
                Log.i("PIA3", "Key:" + key + ", value:" + bundle.get(key));
            }
        }
        // Two segments name an item, and the begin time of events/<id> becomes the return value.
        // One segment requests a new task, event, note or generic item.
        if (data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            if (path.size() == 2) {
                if (path.get(0).equals("events")) {
                    try {
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            mIntentEventStartMillis = intent.getLongExtra(
                                    "beginTime", 0);
                            mIntentEventEndMillis = intent
                                    .getLongExtra("endTime", 0);
                            timeMillis = mIntentEventStartMillis;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
                // tasks/<id> sets mEditTaskId, so onResume opens that task's editor.
                if (path.get(0).equals("tasks")) {
                    try {
                        mEditTaskId = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {
                    }
                }
            } else if (path.size() == 1) {
                // tasks on its own means a new task, with an optional "taskFilter" extra passed on
                // through mEditTaskFilter.
                if (path.get(0).equals("tasks")) {
                    mEditTaskId = 0;
                    if (intent.hasExtra("taskFilter"))
                        mEditTaskFilter = new ModelTask.TaskFilter(
                                intent.getStringExtra("taskFilter"));
                } else if (path.get(0).equals("events")) {
                    mNewEvent = true;
                } else if (path.get(0).equals("notes")) {
                    mNewNote = true;
                } else if (path.get(0).equals("newItem")) {
                    mNewItem = true;
                }
            }
        } else if ("vnd.android.cursor.item/event".equals(intent.getType())) {
            // new event with the given extras
            mNewEvent = true;
            // An insert-event intent with the event item MIME type carries its values as extras,
            // which onResume hands to ActionEvent.newEvent.
            mNewEventExtras = intent.getExtras();
        }
        return timeMillis;
    }

    /**
     * Handles actions triggered from start screen shortcuts, including dialog
     * opening.
     * 
     * @param intent
     *            The intent to parse
     */
    private void parseMainAction(Intent intent) {
        // Intents without data are ignored.
        if (intent == null)
            return;
        final Uri data = intent.getData();
        if (data == null)
            return;

        // check the coupon request type
        if (data.getScheme().equals("informantstore")) {
            // Coupon links carry the code in the "coupon" query parameter. Empty codes are
            // skipped, and these links end processing without changing the view.
            String couponId = data.getQueryParameter("coupon");
            if (!TextUtils.isEmpty(couponId))
                BackendInterface.checkCoupon(this, couponId);
            return;
        }

        // handle the shortcut a bit later
        mHandler.postDelayed(new Runnable() {
            // Runs 200 ms later, so a shortcut given to onCreate acts only after the layout and
            // main view exist.
            @Override
            public void run() {
                // Day and week shortcuts also set sub-modes -1 and 0. Week passes 7 days and day
                // passes 1.
                if (data.equals(PITriggerWidget.URI_DAY)) {
                    setViewMode(MODE_X_DAY, 1, getCurrentDay(), -1);
                } else if (data.equals(PITriggerWidget.URI_WEEK)) {
                    setViewMode(MODE_X_DAY, 7, getCurrentDay(), 0);
                } else if (data.equals(PITriggerWidget.URI_MONTH)) {
                    setViewMode(MODE_MONTH);
                } else if (data.equals(PITriggerWidget.URI_AGENDA)) {
                    setViewMode(MODE_AGENDA);
                } else if (data.equals(PITriggerWidget.URI_TASK)) {
                    setViewMode(MODE_TASK);
                } else if (data.equals(PITriggerWidget.URI_CONTACT)) {
                    setViewMode(MODE_CONTACT);
                } else if (data.equals(PITriggerWidget.URI_NOTE)) {
                    setViewMode(MODE_NOTE);
                } else if (data.equals(PITriggerWidget.URI_SEARCH)) {
                    // wait until the content view has been measured
                    final Runnable searchOpener = new Runnable() {
                        @Override
                        public void run() {
                            // Search needs a measured content view for its popup offsets, so this
                            // runnable re-posts itself every 100 ms until the height is non-zero.
                            if (mContentView.getMeasuredHeight() != 0)
                                doSearch();
                            else
                                mHandler.postDelayed(this, 100);
                        }
                    };

                    mHandler.post(searchOpener);
                } else if (data.equals(PITriggerWidget.URI_NEW_EVENT)) {
                    ActionEvent.newEvent(MainActivity.this,
                            UtilsDate.getTodayJulianDay());
                } else if (data.equals(PITriggerWidget.URI_NEW_TASK)) {
                    ActionTask.newTask(MainActivity.this,
                            UtilsDate.getTodayJulianDay());
                } else if (data.equals(PITriggerWidget.URI_NEW_CONTACT)) {
                    ActionContact.newContact(MainActivity.this, null);
                } else if (data.equals(PITriggerWidget.URI_NEW_NOTE)) {
                    ActionNote.newNote(MainActivity.this, null);
                }
            }
        }, 200);
    }

    /**
     * Fills the main menu depending on the current mode and overlays.
     */
    private void initMainMenu() {
        // Labels and ids are kept as parallel lists. The menu pairs them by index, so both must
        // grow together.
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        // Multiselect takes the menu first, then an open sort overlay, then search. Only otherwise
        // is the normal menu built.
        if (mMultiselect) {
            ActionMultiselect.setupMultiselectMenu(this, countMultiselectItemTypes(), labels, ids);
        } else if (mSortControls != null) {
            mSortControls.prepareMenu(labels, ids);
        } else if (mSearchControls != null) {
            mSearchControls.prepareMenu(labels, ids);
        } else {
            // When the new-app check reports false, the menu leads with an install offer (id
            // 80201), followed by a null label with id 0.
            if (!InformantApp.checkNewAppInstalled(this)) {
                labels.add(getString(R.string.new_app_available));
                ids.add(80201);
                labels.add(null);
                ids.add(0);
            }

            // view selection in the menu
            if (mPrefs.getInt("abViewSelectorPos") == 2) {
                labels.add(getText(R.string.menu_view));
                ids.add(1020);
                labels.add(null);
                ids.add(0);
            }

            // items of the main view, if it is shown
            if (mMainViewContainer.getChildAt(mVisibleIndex) == mMainView) {
                mMainView.prepareMenu(labels, ids);
                if (mMainView.isDateView()) {
                    labels.add(getText(R.string.menu_goto));
                    ids.add(1004);
                }
            }
            // A null label with id 0 is appended between groups; this one is added only when
            // earlier groups produced items.
            if (labels.size() != 0) {
                labels.add(null);
                ids.add(0);
            }

            // mode specific items
            if (isCalendarMode(mViewMode)) {
                labels.add(getText(R.string.menu_visible_calendars));
                ids.add(2000);
                labels.add(getText(R.string.menu_tag_filter));
                ids.add(2001);
                // The label reflects the current "calendarShowCompleted" state. Command 2011
                // toggles it and reloads.
                labels.add(getText(getPrefs().getBoolean("calendarShowCompleted") ? R.string.menu_hide_completed
                        : R.string.menu_show_completed));
                ids.add(2011);
            } else if (mViewMode == MODE_TASK) {
                labels.add(getText(R.string.menu_visible_accounts));
                ids.add(2006);
                labels.add(getText(R.string.menu_tag_filter));
                ids.add(2001);
                labels.add(getText(R.string.menu_sort));
                ids.add(2002);
                labels.add(getText(R.string.menu_group));
                ids.add(2003);
            } else if (mViewMode == MODE_CONTACT) {
                labels.add(getText(R.string.menu_visible_accounts));
                ids.add(2010);
                labels.add(getText(R.string.menu_sort));
                ids.add(2009);
                labels.add(getText(R.string.menu_group));
                ids.add(2004);
            } else if (mViewMode == MODE_NOTE) {
                labels.add(getText(R.string.menu_visible_accounts));
                ids.add(2008);
                labels.add(getText(R.string.menu_sort));
                ids.add(2007);
                labels.add(getText(R.string.menu_group));
                ids.add(2005);
            }

            // general items
            labels.add(null);
            ids.add(0);
            labels.add(getText(R.string.menu_multiselect));
            ids.add(1505);
            // Print appears only when the platform supports printing and the current main view
            // supports it too.
            if (UtilsPrint.isPrintingSupported() && mMainView.supportsPrinting()) {
                labels.add(getText(R.string.menu_print));
                ids.add(1700);
            }
            labels.add(getText(R.string.menu_settings));
            ids.add(1500);
            labels.add(null);
            ids.add(0);
            labels.add(getText(R.string.menu_exit));
            ids.add(1009);
        }

        // The menu goes to whichever bar currently shows its menu button.
        if (mTabBar.getMenu().getVisibility() == View.VISIBLE)
            mTabBar.setMenu(labels, ids);
        else
            mActionBar.setMenu(labels, ids);
    }

    /**
     * Handles a selected menu item.
     * 
     * @param id
     *            The id of the selected item
     */
    @Override
    public void itemSelected(int id) {
        // Open overlays take every command, as in initMainMenu. Search yields to multiselect
        // because the multiselect menu replaces its items.
        if (mSortControls != null) {
            mSortControls.itemSelected(id);
            return;
        }
        // With both search and multiselect active, commands go to the multiselect handler below,
        // which leaves multiselect mode after it runs.
        if (mSearchControls != null && !mMultiselect) {
            mSearchControls.itemSelected(id);
            return;
        }
        if (mMultiselect) {
            ActionMultiselect.processMultiselectMenuCommand(this, id, new Runnable() {
                @Override
                public void run() {
                    multiselectMode(false);
                }
            });
            return;
        }

        // grouping modes
        int groupMode = menuToTaskGroupMode(id);
        // A group id writes the grouping pref for its entity type. The view is told to update only
        // if the current main view is of that type.
        if (groupMode != -1) {
            mPrefs.setInt("appTaskGroup", groupMode);
            if (mMainView instanceof MainViewTask)
                ((MainViewTask) mMainView).updateGroupMode();
            return;
        }
        groupMode = menuToNoteGroupMode(id);
        if (groupMode != -1) {
            mPrefs.setInt("appNoteGroup", groupMode);
            if (mMainView instanceof MainViewNote)
                ((MainViewNote) mMainView).updateGroupMode();
            return;
        }
        groupMode = menuToContactGroupMode(id);
        if (groupMode != -1) {
            mPrefs.setInt("appContactGroup", groupMode);
            if (mMainView instanceof MainViewContact)
                ((MainViewContact) mMainView).updateGroupMode();
            return;
        }

        // commands of the main view
        if (mMainView.processMenuCommand(id))
            return;

        // Commands that the main view did not consume fall through to this switch. Unknown ids do
        // nothing.
        Intent intent;
        switch (id) {
        case 1000: // today
            switchCurrentDay(UtilsDate.getTodayJulianDay());
            break;
        case 1003: // go to date
            doGoToDate();
            break;
        case 1005: { // next monday
            // The loop starts from tomorrow, so on a Monday it moves a full week ahead. Example:
            // if today's weekday value is 3, it advances five days, to the next day whose weekday
            // value is 1.
            int day = UtilsDate.getTodayJulianDay();
            do {
                day++;
            } while (UtilsDate.julianDayToWeekday(day) != 1);
            switchCurrentDay(day);
            break;
        }
        case 1006:
            doSearch();
            break;
        case 1008:
            Sync.doFullSync(this);
            break;
        case 1009:
            finish();
            break;
        case 1500:
            startActivityForResult(new Intent(this, SettingsActivity.class), 100);
            break;
        case 1505:
            multiselectMode(true);
            break;
        case 1700: // print
            // Date views first ask for a range (mode 8); the result comes back as request 1002 and
            // is printed in onActivityResult. Other views print themselves directly.
            if (Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_printing_demo)) {
                if (mMainView.isDateView()) {
                    intent = new Intent(this, DateTimeSelectionActivity.class);
                    intent.putExtra("mode", 8);
                    intent.putExtra("cookie", "2131690978");
                    intent.putExtra("date1", System.currentTimeMillis());
                    // The suggested range starts now and ends 7 × 86,400,000 ms later, one week
                    // on.
                    intent.putExtra("date2", System.currentTimeMillis() + 7 * 86400000L);
                    startActivityForResult(intent, 1002);
                } else {
                    mMainView.print();
                }
            }
            break;
        case 80201:
            Utils.installNewApp(this);
            break;

        // view selection
        case 1021:
            // These are the view-selection submenu values (1021 to 1024). They behave like the tab
            // bar buttons, including the jump to today on the calendar entry.
            if (isCalendarMode(mViewMode))
                switchCurrentDay(UtilsDate.getTodayJulianDay());
            else
                setViewMode(mLastCalendarMode, getNumDays());
            break;
        case 1022:
            setViewMode(MODE_TASK, -1);
            break;
        case 1023:
            setViewMode(MODE_CONTACT, -1);
            break;
        case 1024:
            setViewMode(MODE_NOTE, -1);
            break;

        // filters and visibility
        case 2000:
            // Calendar visibility uses the same manager activity as accounts, with mode 0. Tasks
            // use mode 1 and notes mode 2. All return request 103.
            intent = new Intent(this, CalendarManagerActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 103);
            break;
        case 2001:
            intent = new Intent(this, TagManagerActivity.class);
            intent.putExtra("mode", 1);
            // The tag manager edits the filter under the main view's key. Its result, request 115,
            // reloads the filter in onActivityResult.
            intent.putExtra("key", mMainView.getTagFilterKey());
            startActivityForResult(intent, 115);
            break;
        case 2002:
        case 2007:
        case 2009: {
            // sorting of tasks, notes or contacts
            PopupEngine.PopupContainer pop = PopupEngine.getContainerFromWrapper(mContentView);
            if (pop != null) {
                // The id is mapped to a sort target: 2002 → 0 (tasks), 2007 → 1 (notes), 2009 → 2
                // (contacts).
                int sortMode = id == 2002 ? 0 : (id == 2007 ? 1 : 2);
                // The overlay is offset by the action bar's height on the side where the bar sits.
                // Storing it in mSortControls routes the menu and commands to it until dismissal.
                pop.showFullScreen(mSortControls = new SortControls(this, sortMode),
                        mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0,
                        !mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0,
                        new Runnable() {
                            @Override
                            public void run() {
                                // On dismissal the action bar is cleared and rebuilt in its normal
                                // mode, and the sort overlay is dropped so normal menu handling
                                // resumes.
                                mActionBar.clear();
                                mActionBar.setCompactMode(false);
                                initViewButtons();
                                updateViewButtons();

                                mSortControls = null;
                            }
                        });
            }
            break;
        }
        case 2006:
            intent = new Intent(this, CalendarManagerActivity.class);
            intent.putExtra("mode", 1);
            startActivityForResult(intent, 103);
            break;
        case 2008:
            intent = new Intent(this, CalendarManagerActivity.class);
            intent.putExtra("mode", 2);
            startActivityForResult(intent, 103);
            break;
        case 2010:
            startActivityForResult(new Intent(this, ContactAccountManagerActivity.class), 121);
            break;
        case 2011:
            // Toggles whether completed items show in calendar views, then reloads all views.
            getPrefs().setBoolean("calendarShowCompleted",
                    !getPrefs().getBoolean("calendarShowCompleted"));
            dataChanged();
            break;

        // calendar modes
        case 3000:
            // These ids are the checkable calendar mode entries (see isCheckable and isChecked).
            // They pass through setViewMode's day-count rules.
            setViewMode(MODE_X_DAY, 1);
            break;
        case 3001:
            setViewMode(MODE_X_DAY, 7);
            break;
        case 3002:
            setViewMode(MODE_MONTH, -1);
            break;
        case 3003:
            setViewMode(MODE_AGENDA, -1);
            break;

        // editors and managers
        case 6000:
            startActivityForResult(new Intent(this, FolderEditorActivity.class), 108);
            break;
        case 6001:
            intent = new Intent(this, FolderManagerActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 109);
            break;
        case 6002:
            startActivityForResult(new Intent(this, TagEditorActivity.class), 105);
            break;
        case 6003:
            intent = new Intent(this, TagManagerActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 106);
            break;
        case 6004:
            startActivityForResult(new Intent(this, ContextEditorActivity.class), 110);
            break;
        case 6005:
            intent = new Intent(this, ContextManagerActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 111);
            break;
        case 6006:
            Utils.showNotImplemented(this);
            break;
        case 6007:
            Utils.showNotImplemented(this);
            break;
        case 6008:
            // A false demo-warning check stops the command with an early return before any editor
            // opens.
            if (!Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_sg_demo))
                return;
            startActivityForResult(new Intent(this, SmartGroupEditorActivity.class), 117);
            break;
        case 6009:
            if (!Prefs.getInstance(this).checkShowDemoWarning(this, R.string.label_sg_demo))
                return;
            intent = new Intent(this, SmartGroupManagerActivity.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 118);
            break;
        }
    }

    @Override
    public boolean hasSubmenu(int id) {
        // In multiselect mode all submenu questions go to ActionMultiselect; otherwise five ids
        // (go to, view, and the three groupings) have submenus.
        if (mMultiselect)
            return ActionMultiselect.hasSubmenu(id);

        switch (id) {
        case 1004:
        case 1020:
        case 2003:
        case 2004:
        case 2005:
            return true;
        default:
            return false;
        }
    }

    @Override
    public CharSequence[] getSubmenuLabels(int id) {
        if (mMultiselect)
            return ActionMultiselect.getSubmenuLabels(this, id);

        switch (id) {
        case 1004: // go to
            // When a date is visible, "go to date" is left out. The label order matches the value
            // arrays in getSubmenuValues, because labels and values are paired by index.
            return UtilsText.getStringArray(this,
                    mMainView.isDateVisible() ? new int[] { R.string.menu_goto_today,
                            R.string.menu_goto_monday }
                            : new int[] { R.string.menu_goto_date,
                                    R.string.menu_goto_today, R.string.menu_goto_monday });
        case 1020: // view selection
            return UtilsText.getStringArray(this, new int[] {
                    R.string.button_calendar, R.string.button_task,
                    R.string.button_contact, R.string.button_note });
        case 2003: // task grouping
            return UtilsText.getStringArray(this, new int[] {
                    R.string.menu_group_none, R.string.menu_group_progress,
                    R.string.menu_group_date, R.string.menu_group_action,
                    R.string.menu_group_importance, R.string.menu_group_folder,
                    R.string.menu_group_context, R.string.menu_group_tag });
        case 2004: // contact grouping
            return UtilsText.getStringArray(this, new int[] {
                    R.string.menu_group_none, R.string.menu_group_org,
                    R.string.menu_group_group, R.string.menu_group_last_contact });
        case 2005: // note grouping
            return UtilsText.getStringArray(this, new int[] {
                    R.string.menu_group_none, R.string.menu_group_date,
                    R.string.menu_group_folder, R.string.menu_group_tag });
        default:
            return null;
        }
    }

    @Override
    public int[] getSubmenuValues(int id) {
        if (mMultiselect)
            return ActionMultiselect.getSubmenuValues(this, id);

        switch (id) {
        case 1004:
            // 1003 opens date selection, 1000 goes to today and 1005 to next Monday.
            return mMainView.isDateVisible() ? new int[] { 1000, 1005 }
                    : new int[] { 1003, 1000, 1005 };
        case 1020:
            return new int[] { 1021, 1022, 1023, 1024 };
        case 2003:
            // Values are listed in label order, so the folder, context and tag labels pair with
            // 2507, 2505 and 2506. menuToTaskGroupMode maps those to 5, 6 and 7.
            return new int[] { 2500, 2501, 2502, 2503, 2504, 2507, 2505, 2506 };
        case 2004:
            return new int[] { 2700, 2701, 2702, 2703 };
        case 2005:
            return new int[] { 2600, 2601, 2602, 2603 };
        default:
            return null;
        }
    }

    @Override
    public boolean isCheckable(int id) {
        // Every grouping value and the four calendar mode ids are checkable; nothing else is.
        if (menuToTaskGroupMode(id) != -1 || menuToNoteGroupMode(id) != -1
                || menuToContactGroupMode(id) != -1)
            return true;

        switch (id) {
        case 3000:
        case 3001:
        case 3002:
        case 3003:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean isChecked(int id) {
        // A grouping value is checked when it equals the stored grouping mode for its entity type.
        // Example: id 2507 maps to 5, so it is checked when "appTaskGroup" is 5.
        int groupMode = menuToTaskGroupMode(id);
        if (groupMode != -1)
            return mPrefs.getInt("appTaskGroup") == groupMode;
        groupMode = menuToNoteGroupMode(id);
        if (groupMode != -1)
            return mPrefs.getInt("appNoteGroup") == groupMode;
        groupMode = menuToContactGroupMode(id);
        if (groupMode != -1)
            return mPrefs.getInt("appContactGroup") == groupMode;

        switch (id) {
        // 3000 is checked for single-day x-day views and 3001 for multi-day ones, using the
        // current slot's count.
        case 3000:
            return mViewMode == MODE_X_DAY && getNumDays() == 1;
        case 3001:
            return mViewMode == MODE_X_DAY && getNumDays() > 1;
        case 3002:
            return mViewMode == MODE_MONTH;
        case 3003:
            return mViewMode == MODE_AGENDA;
        default:
            return false;
        }
    }

    /**
     * Notifies the views that data has changed so they reload it.
     */
    public void dataChanged() {
        // Sends the event type that the views take as a reload request, then refreshes an open
        // search.
        mController.sendEvent(this, 128L);

        if (mSearchControls != null)
            mSearchControls.refresh();

        // The preview panel reloads its model only while it is displayed, meaning neither the main
        // view nor child 0 is showing.
        if (mMainViewContainer.getCurrentView() != mMainView
                && mMainViewContainer.getDisplayedChild() != 0)
            mItemPreview.reloadModel();
        mMainView.reloadPreviewModel();
    }

    /**
     * Shows the date selection for the current view.
     */
    private void doGoToDate() {
        // If a side panel is showing, the main view is displayed directly, without a fling, before
        // the date selection opens.
        if (mMainViewContainer.getCurrentView() != mMainView) {
            for (int i = 0; i < mMainViewContainer.getChildCount(); i++) {
                if (mMainViewContainer.getChildAt(i) == mMainView) {
                    mMainViewContainer.setDisplayedChild(i);
                    break;
                }
            }
        }

        // Agenda uses its own swipe view for date picking; the other modes fling to the calendar
        // list.
        if (mViewMode == MODE_AGENDA)
            ((MainViewAgenda) mMainView).getCurrentSwipeView().doManualFling(
                    false);
        else {
            // The list highlights the visible range. Example: day D with 3 visible days selects D
            // to D + 2.
            if (mViewMode == MODE_X_DAY)
                mCalendarView.setSelection(getCurrentDay(), getCurrentDay()
                        + getNumDays() - 1, true);
            else if (mViewMode == MODE_MONTH) {
                // Selects the whole month. Example: a day in month 2 gives lower = first of month
                // 2 and upper = first of month 3, so the selection ends the day before. normalize
                // rolls month 12 into January of the next year.
                Time t = new Time();
                UtilsDate.jdToTime(getCurrentDay(), t);
                t.monthDay = 1;
                int lower = UtilsDate.getJulianDay(t.normalize(true));
                t.month++;
                int upper = UtilsDate.getJulianDay(t.normalize(true));
                mCalendarView.setSelection(lower, upper - 1, true);
            } else
                mCalendarView.setSelection(getCurrentDay(), getCurrentDay(),
                        true);

            // The container is made visible before the fling; updateViewMode left it hidden.
            mCalendarContainer.setVisibility(View.VISIBLE);
            mMainViewContainer.doManualFling(false);
        }
    }

    /**
     * Performs the work of opening the according search controls UI.
     */
    private void doSearch() {
        doSearch(null);
    }

    /**
     * Opens the search controls UI.
     * 
     * @param lastSearchText
     *            The search text to auto-set in search controls, unless set to
     *            null
     */
    private void doSearch(String lastSearchText) {
        // The search overlay is shown only when the popup container exists. Storing it in
        // mSearchControls routes the menu and commands to it until it closes.
        PopupEngine.PopupContainer pop = PopupEngine.getContainerFromWrapper(mContentView);
        if (pop != null)
            pop.showFullScreen(mSearchControls
                    = new SearchControls(this, lastSearchText),
					mActionBar.isOnTop() ? mActionBar
							.getMeasuredHeight() : 0, !mActionBar
							.isOnTop() ? mActionBar.getMeasuredHeight() : 0,
					new Runnable() {
		                @Override
		                public void run() {
		                    // On close the action bar is cleared and rebuilt for normal or
		                    // multiselect mode, and the search state is dropped.
		                    mActionBar.clear();
		                    mActionBar.setCompactMode(false);
		                    initViewButtons();
		                    updateViewButtons();

		                    mSearchControls = null;
		                }
		            }
            );

    }

    /**
     * Is called by sort controls to update the sort order of a main view.
     */
    public void sortOrderUpdated() {
        // Only task, note and contact views react. Other views ignore the sort change.
        if (mMainView instanceof MainViewTask)
            ((MainViewTask) mMainView).sortOrderUpdated();
        else if (mMainView instanceof MainViewNote)
            ((MainViewNote) mMainView).sortOrderUpdated();
        else if (mMainView instanceof MainViewContact)
            ((MainViewContact) mMainView).sortOrderUpdated();
    }

    /**
     * Sets the multiselect mode for the current view.
     * 
     * @param enter
     *            Enters multiselect mode when true, else leaves multiselect
     *            mode
     */
    public void multiselectMode(boolean enter) {
        // A call with the current state does nothing. Any real change clears the selection, in
        // both directions.
        if (mMultiselect == enter)
            return;

        // clear the list of selected items
        mMultiselectedItems.clear();

        // remove the buttons from the action bar, they are set up again below
        mActionBar.clear();

        mMultiselect = enter;
        // Without search, the action bar is rebuilt and views are told about the change. With
        // search open, only the search overlay rebuilds its bar and results, and its state is
        // kept.
        if (mSearchControls == null) {
            initViewButtons();
            updateViewButtons();

            // notify the views of the multiselect change
            mController.sendEvent(this, 4096L);
        } else {
            // search controls are active, so retain state but setup buttons
            // again
            mSearchControls.initActionBar();
            mSearchControls.refresh();
        }
    }

    /**
     * Refreshes the search controls (UI).
     */
    public void refreshOverlays() {
        if (mSearchControls != null)
            mSearchControls.refresh();
    }

    /**
     * Toggles the selector state of some model to/from the selected items list.
     * 
     * @param model
     *            The model to toggle
     */
    public void toggleMultiselect(BaseModel model) {
        // convert the model to the className/itemId for use in multi-select
        // functions
        ParcelablePair<String, String> item = new ParcelablePair<String, String>(model
                .getClass().getName(), String.class, model.getUniqueId(),
                String.class);

        // The freshly built pair is matched with contains and remove, which rely on
        // ParcelablePair's equals. A second tap on the same model therefore deselects it.
        if (mMultiselectedItems.contains(item))
            mMultiselectedItems.remove(item);
        else
            mMultiselectedItems.add(item);

        // update the status shown in the action bar
        updateViewButtons();

        // notify the views of the selection change
        mController.sendEvent(this, 4096L);
    }

    /**
     * Checks if a given model is in the current multiselect selection.
     * 
     * @param model
     *            The model to check for selection
     * 
     * @return When in multiselect mode and has the given model selected then
     *         true is returned, else false
     */
    public boolean isMultiselected(BaseModel model) {
        // Always false outside multiselect mode, even if entries remain in the list.
        if (!mMultiselect)
            return false;

        // convert the model to the className/itemId for use in multi-select
        // functions
        ParcelablePair<String, String> item = new ParcelablePair<String, String>(model
                .getClass().getName(), String.class, model.getUniqueId(),
                String.class);

        return mMultiselectedItems.contains(item);
    }

    /**
     * Counts multiselected item types and returns a map that has stored the
     * model class as key and the counted items as value. If no items for some
     * model type have been selected no information is returned for this model
     * type.
     */
    public HashMap<String, Integer> countMultiselectItemTypes() {
        // Example: entries for ModelTask, ModelTask and ModelNote give {ModelTask: 2, ModelNote:
        // 1}. An empty selection gives an empty map.
        HashMap<String, Integer> ret = new HashMap<String, Integer>();
        for (ParcelablePair<String, String> z : mMultiselectedItems) {
            if (ret.containsKey(z.first))
                ret.put(z.first, ret.get(z.first) + 1);
            else
                ret.put(z.first, 1);
        }
        return ret;
    }

    /**
     * Gets a value indicating whether a given optional button is visible and
     * activated.
     * 
     * @param tag
     *            The button's tag
     * @return The visibility status of a button
     */
    public boolean checkForOptionalButton(String tag) {
        // False when no button has the tag, or when that button is not visible.
        ActionBarEx.BarButton b = mActionBar.getOptionalButton(tag);
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    /**
     * Adds the optional sync (or backup), search and new item buttons to the
     * action bar.
     */
    private void addOptionalButtons() {
        // Returns without changes until prefs, action bar and main view all exist.
        if (getPrefs() == null || mActionBar == null || mMainView == null)
            return;

        // The old sync animation is stopped before removeOptionalButtons drops the button.
        if (mSyncButton != null && mSyncButton.getAnimation() != null) {
            mSyncButton.getAnimation().cancel();
            mSyncButton.setAnimation(null);
        }
        mActionBar.removeOptionalButtons();

        mSyncButton = null;

        // The "backupOnToolbar" pref turns the first button into a backup button. The click
        // handler reads the pref again at click time.
        int iconId = mPrefs.getBoolean("backupOnToolbar") ? R.drawable.icon_backup
                : R.drawable.btn_sync;
        mSyncButton = mActionBar.getIconButton(iconId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrefs.getBoolean("backupOnToolbar")) {
                    Backup.doBackupAsync(MainActivity.this, true);
                } else {
                    // A false result from doFullSync leads to a dialog whose yes button opens
                    // settings on page 6, as request 100.
                    if (!Sync.doFullSync(MainActivity.this)) {
                        Utils.showYesNoDialog(MainActivity.this,
                                R.string.title_no_sync_accounts,
                                R.string.message_no_sync_accounts,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(
                                                MainActivity.this,
                                                SettingsActivity.class);
                                        i.putExtra("page", 6);
                                        startActivityForResult(i, 100);
                                    }
                                });
                    }
                }
            }
        });

        mActionBar.addOptionalButton(mSyncButton);
        // Applies the current sync state to the new button right away.
        MainActivityUtils.updateSyncStatus(this);

        mActionBar.addOptionalButton(mActionBar.getIconButton(R.drawable.btn_search,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.doSearch();
                    }
                }));
        mActionBar.addOptionalButton(mActionBar.getIconButton(R.drawable.btn_plus,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // In date views, a plain new event is created when there is nothing else
                        // to offer; otherwise a menu offers the allowed types plus paste.
                        if (MainActivity.this.mMainView.isDateView()) {
                            // When neither tasks nor notes are shown and the clipboard is empty,
                            // a new event is created directly without a menu.
                            if (!isTaskDisplayAllowed()
                                    && !isNoteDisplayAllowed() && mClipboard.isEmpty()) {
                                ActionEvent.newEvent(MainActivity.this,
                                        getCurrentDay());
                                return;
                            }

                            ArrayList<Integer> labels = new ArrayList<Integer>();
                            ArrayList<Integer> ids = new ArrayList<Integer>();

                            // events are always offered, tasks and notes only
                            // when they are shown in the view
                            labels.add(R.string.menu_new_event);
                            ids.add(8500);
                            if (isTaskDisplayAllowed()) {
                                labels.add(R.string.menu_new_task);
                                ids.add(8000);
                            }
                            if (isNoteDisplayAllowed()) {
                                labels.add(R.string.menu_new_note);
                                ids.add(8002);
                            }
                            // cut or copied events can be pasted on the current day
                            if (!mClipboard.isEmpty()) {
                                labels.add(R.string.title_paste);
                                ids.add(8010);
                            }

                            // Ids 8500, 8000, 8002 and 8010 are handled by the listener below,
                            // always on the current day.
                            mActionBar.showButtonMenu((ActionBarEx.BarButton) v,
                                    Utils.toArrayInt(labels), Utils
                                            .toArrayInt(ids),
                                    new PopupEngine.BasicMenuListener() {
                                        @Override
                                        public void itemSelected(int id) {
                                            switch (id) {
                                            case 8500:
                                                ActionEvent.newEvent(
                                                        MainActivity.this,
                                                        MainActivity.this
                                                                .getCurrentDay());
                                                break;

                                            case 8000:
                                                ActionTask.newTask(MainActivity.this, MainActivity.this.getCurrentDay());
                                                break;

                                            case 8002:
                                                ActionNote.newNote(MainActivity.this, MainActivity.this.getCurrentDay());
                                                break;

                                            case 8010:
                                                ActionEvent.doPaste(MainActivity.this, MainActivity.this.getCurrentDay(), 0);
                                                break;
                                            }
                                        }
                                    }
                            );
                        } else if (MainActivity.this.mViewMode == MODE_TASK) {
                            // In the task view, the new task gets the adapter's active filter.
                            ActionTask.newTask(MainActivity.this,
                                    ((MainViewTask) MainActivity.this.mMainView).mTaskAdapter
                                            .getActiveFilter());
                        } else if (MainActivity.this.mViewMode == MODE_CONTACT) {
                            // Contacts and notes react only in their full views. The demo variants
                            // fail the instanceof test, so the plus button does nothing there.
                            if (MainActivity.this.mMainView instanceof MainViewContact) {
                                ActionContact.newContact(MainActivity.this,
                                        ((MainViewContact) MainActivity.this.mMainView).mContactAdapter
                                                .getActiveFilter());
                            }
                        } else if (MainActivity.this.mViewMode == MODE_NOTE) {
                            if (MainActivity.this.mMainView instanceof MainViewNote) {
                                MainActivity.this.mActionBar
                                        .showButtonMenu(
                                                (ActionBarEx.BarButton) v,
                                                new int[] {
                                                        R.string.menu_new_note,
                                                        R.string.menu_new_voice_note },
                                                new int[] {
                                                        8002,
                                                        8006 },
                                                new PopupEngine.BasicMenuListener() {
                                                    @Override
                                                    public void itemSelected(
                                                            int id) {
                                                        // Both note types are created with the note
                                                        // adapter's active filter.
                                                        ModelNote.NoteFilter filter = ((MainViewNote) MainActivity.this.mMainView).mNoteAdapter
                                                                .getActiveFilter();
                                                        switch (id) {
                                                        case 8002:
                                                            ActionNote.newNote(
                                                                    MainActivity.this,
                                                                    filter);
                                                            break;

                                                        case 8006:
                                                            ActionNote.newVoiceNote(
                                                                    MainActivity.this,
                                                                    filter);
                                                            break;
                                                        }
                                                    }
                                                }
                                        );
                            }
                        }
                    }
                })
        );
    }

    /**
     * Applies the active tag filter to an array of models passed by
     * <code>list</code> and removes the models that do not match the tag
     * filter. Only instances of ModelTask and ModelInstance are filtered.
     * 
     * @param list
     *            The list of models to filter
     */
    public void applyTagFilter(ArrayList<BaseModel> list) {
        // A null or empty filter leaves the list unchanged.
        if (mTagFilter == null || mTagFilter.size() == 0)
            return;

        HashMap<Long, HashSet<Long>> tasksTagMap = new HashMap<Long, HashSet<Long>>();
        HashMap<Long, HashSet<Long>> eventsTagMap = new HashMap<Long, HashSet<Long>>();

        // load the tags for all models
        ItemTagDetail.loadTaskTagDetails(this, list, tasksTagMap,
                null);
        ItemTagDetail.loadEventTagDetails(this, list,
                eventsTagMap, null);

        // whether tag 0 is part of the filter
        boolean showOrZero = mTagFilter.contains(0L);

        // the loop runs backwards so removals don't disturb the remaining
        // indices
        for (int i = list.size() - 1; i >= 0; i--) {
            // Tags are looked up by mId in the map for the item's type. Items without an entry
            // pass null tags to the filter; any other model type is kept as it is.
            BaseModel item = list.get(i);
            long id = item.mId;
            HashSet<Long> tags = null;
            if (item instanceof ModelTask) {
                if (tasksTagMap.containsKey(id))
                    tags = tasksTagMap.get(id);
            } else if (item instanceof ModelInstance) {
                if (eventsTagMap.containsKey(id))
                    tags = eventsTagMap.get(id);
            } else {
                // skip other models
                continue;
            }
            // filterByTags gets the index, so it can remove entry i. Walking backwards keeps the
            // indices of the unvisited items valid.
            MainActivityUtils.filterByTags(list, i, tags, mTagFilter,
                    mTagFilterMode, showOrZero);
        }
    }

    /**
     * Gets a value indicating whether the weather in settings is activated.
     * 
     * @return Weather status is defined in Settings
     */
    private boolean isWeatherEnabled() {
        // Weather counts as enabled when any of the month, day or week display prefs is set.
        boolean prefShowWeatherMonth = mPrefs.getBoolean("weatherShowMonth");
        if (!prefShowWeatherMonth)
            prefShowWeatherMonth = mPrefs.getBoolean("weatherShowDay");
        if (!prefShowWeatherMonth)
            prefShowWeatherMonth = mPrefs.getBoolean("weatherShowWeek");

        return prefShowWeatherMonth;
    }

    /**
     * Gets a value indicating whether the weather should use the current
     * location of the user to determine the weather.
     * 
     * @return Status
     */
    private boolean isWeatherUsingGps() {
        // An empty or missing location query means weather follows the device location.
        String location = mPrefs.getString("weatherLocationQuery");
        return location == null || location.length() == 0;
    }

    /**
     * Checks if the access rights for location information still are present,
     * prompting for a reactivation if needed.
     */
    private void checkWeatherRequirements() {
        // The checks run only when weather is shown and follows the device location.
        if (!isWeatherEnabled() || !isWeatherUsingGps())
            return;

        final String[] locationPermissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        // check whether location is available
        boolean gpsSystemEnabled = true;
        try {
            // Checks the GPS provider first. From API 19, any location mode other than off also
            // counts. Any exception counts as disabled.
            LocationManager man = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            gpsSystemEnabled = man.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // on newer systems a location mode other than off counts as enabled
            if (!gpsSystemEnabled && Build.VERSION.SDK_INT >= 19) {
                gpsSystemEnabled = Settings.Secure.getInt(this.getContentResolver(),
                        Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            }
        }
        catch (Exception e) {
            gpsSystemEnabled = false;
        }

        // Missing permissions are asked about first; the location service prompt appears only once
        // permissions are granted. Answering no turns off all three weather prefs, so this check
        // stops prompting.
        if (!hasPermission(locationPermissions)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_attachment_type);
            builder.setMessage(R.string.location_permissions_not_available_for_weather);
            builder.setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the permission request the check runs again, so a now-disabled
                            // location service is also reported.
                            requestPermission(locationPermissions, new Runnable() {
                                @Override
                                public void run() {
                                    checkWeatherRequirements();
                                }
                            });
                        }
                    });
            builder.setNegativeButton(R.string.button_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPrefs.setBoolean("weatherShowMonth", false);
                            mPrefs.setBoolean("weatherShowDay", false);
                            mPrefs.setBoolean("weatherShowWeek", false);
                        }
                    });
            builder.show();
        } else if (!gpsSystemEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_attachment_type);
            builder.setMessage(R.string.location_service_not_enabled);
            builder.setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The location settings screen opens only after the permission
                            // request.
                            requestPermission(locationPermissions, new Runnable() {
                                @Override
                                public void run() {
                                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(myIntent);
                                }
                            });
                        }
                    });
            builder.setNegativeButton(R.string.button_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPrefs.setBoolean("weatherShowMonth", false);
                            mPrefs.setBoolean("weatherShowDay", false);
                            mPrefs.setBoolean("weatherShowWeek", false);
                        }
                    });
            builder.show();
        }

        if (!mPrefs.getBoolean("weatherPurchased"))
            PI.log("Weather settings active, but weather not purchased");
        if (!mPrefs.getBoolean("appPurchased"))
            PI.log("Weather settings active, but app not purchased");

    }

    /**
     * Returns true if the given mode is one of the calendar modes.
     * 
     * @return True for x-day, month and agenda mode
     */
    public static boolean isCalendarMode(int mode) {
        // Used to separate the calendar modes, which have a calendar tab bar and a last-mode
        // memory, from the task, contact and note views.
        return mode == MODE_X_DAY || mode == MODE_MONTH
                || mode == MODE_AGENDA;
    }

    /**
     * Converts a menu id to a task grouping mode.
     * 
     * @param id
     *            The id to convert
     * @return Task grouping mode or -1 if not found
     */
    public static int menuToTaskGroupMode(int id) {
        // Maps menu ids to stored grouping modes. 2505 and 2506 map to 6 and 7, and 2507 to 5; any
        // other id gives -1, meaning not a task grouping id.
        switch (id) {
        case 2500:
            return 0;
        case 2501:
            return 1;
        case 2502:
            return 2;
        case 2503:
            return 3;
        case 2504:
            return 4;
        case 2505:
            return 6;
        case 2506:
            return 7;
        case 2507:
            return 5;
        }
        return -1;
    }

    /**
     * Converts a menu id to a note grouping mode.
     * 
     * @param id
     *            The id to convert
     * @return Note grouping mode or -1 if not found
     */
    public static int menuToNoteGroupMode(int id) {
        // Maps 2600 to 2603 onto 0 to 3. Any other id gives -1.
        switch (id) {
        case 2600:
            return 0;
        case 2601:
            return 1;
        case 2602:
            return 2;
        case 2603:
            return 3;
        }
        return -1;
    }

    /**
     * Converts a menu id to a contact grouping mode.
     * 
     * @param id
     *            The id to convert
     * @return Contact grouping mode or -1 if not found
     */
    public static int menuToContactGroupMode(int id) {
        // Maps 2700 to 2703 onto 0 to 3. Any other id gives -1.
        switch (id) {
        case 2700:
            return 0;
        case 2701:
            return 1;
        case 2702:
            return 2;
        case 2703:
            return 3;
        }
        return -1;
    }

    @Override
    public long getSupportedEventTypes() {
        // Returns the event-type mask this handler reports to the controller; handleEvent below
        // ignores every event it receives.
        return 1058L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
    }

    /**
     * Nothing needs resetting when a menu closes, because menus are rebuilt in menuWillShow each
     * time.
     */
    @Override
    public void menuDismissed() {
    }

}

/*
 * Builds the read-only preview panel for a single task. It fills a colored header with the title
 * and calendar line, then fills or hides a fixed set of field rows (status, locations, dates,
 * recurrence, alarms, context, folder, parent or children, action, tags, attachments, sensitivity,
 * note). The data comes from the ModelTask plus extra columns fetched from the content provider.
 * init must run before setModel, which is the order getInstance uses. Menu entries from the header
 * and the field rows carry integer action codes that come back through itemSelected, which calls
 * ActionTask or, for codes it does not match, mSetFieldMenu. Clicking a parent or child row calls
 * setModel again, so the same view re-renders for another task.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * The field-row helpers used below (initFields, setupField, hideField, setFieldIcon,
 * setFieldValueView, setButtonIcon, addLocations, addAttachments, showMenu) and the fields mScale
 * and mStarred are not declared in this class, so they come from BasePreviewLayout.
 */
public class TaskPreviewLayout extends BasePreviewLayout {

    /**
     * Unscaled edge length of each tag icon. addTags passes it through Utils.scale and then
     * multiplies by mScale, truncating to int; with a scaled value of 30 and mScale 1.5, icons are
     * 45 pixels square.
     */
    private static final int TAG_SIZE = 20;

    /**
     * Provider row for the current task with columns ModelTask does not carry (progress,
     * calendar_id, rrule, recType, note, sensitivity), plus reminder and attachment sub-values. It
     * is replaced on every setModel and read by addStatus, addRecur, addAlarms, addSensitivity,
     * addNote and the note-copy action.
     */
    ParcelableEntity mExtraFields;
    /**
     * Task currently shown. The anonymous listeners read this field, not a captured local, so a
     * click acts on whichever task is current at click time, even after a parent or child row has
     * swapped it.
     */
    ModelTask mModel;
    /**
     * Rebuilt for each task in setModel; it answers the submenu queries and handles any action
     * code that itemSelected's switch does not match.
     */
    ActionMenu.SetFieldMenuListener mSetFieldMenu;

    /**
     * The constructors only forward to the superclass; the view has no content until init and then
     * setModel have run.
     */
    public TaskPreviewLayout(Context context) {
        super(context);
    }

    public TaskPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();

        ThemePrefs themePrefs = ThemePrefs.getInstance(getContext());
        findViewById(R.id.checkButton).setBackgroundDrawable(themePrefs.getButtonBg());
        findViewById(R.id.btnMenuHeader).setBackgroundDrawable(themePrefs.getButtonBg());

        setTextSize(R.id.textTitle, mScale);
        setTextSize(R.id.textCalendar, mScale);

        initFields(new int[] { R.id.fieldStatus, R.id.fieldLocations, R.id.fieldDates,
                R.id.fieldRecur, R.id.fieldAlarms, R.id.fieldContext,
                R.id.fieldFolder, R.id.fieldParentChildren, R.id.fieldAction, R.id.fieldTags,
                R.id.fieldAttachments, R.id.fieldSensitivity, R.id.fieldNote });
    }

    /**
     * Renders every part of the preview for the given task and may run again on a view that
     * already shows another task. For that reason, every add method defined in this class either
     * sets up its row or hides it, and every check-mark image is reassigned in both branches. The
     * context must be an Activity, because several casts below assume it.
     */
    public void setModel(ModelTask model) {
        Context context = getContext();
        mModel = model;

        //load various additional data not saved into mModel
        mExtraFields = PIContractUtils.getTask(context,
                new String[] { "_id", "progress", "calendar_id",
                               "rrule", "recType", "note",
                               "sensitivity" }, mModel.mId);

        // Casts the context to Activity, which fails if the view was inflated with a non-Activity
        // context.
        mSetFieldMenu = new ActionMenu.SetFieldMenuListener((Activity) getContext(), mModel);

        //title
        {
            // The title line holds an optional star image, three emoji icons, an optional
            // bracketed priority, and the title with phone-number links.
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (mModel.isStarred()) {
                // A single space acts as the placeholder character that the star ImageSpan
                // replaces; the span covers exactly that last character.
                text.append(" ");
                text.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), text.length() - 1,
                        text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            text.append(UtilsText.emojiToString(mModel.mIcon));
            text.append(UtilsText.emojiToString(mModel.mTagIcon));
            text.append(UtilsText.emojiToString(mModel.mContextIcon));

            // Marks where the icon prefix ends, so the bold span below starts after the icons
            // while the 1.3x size span covers the whole line. Example: a 3-character prefix and
            // the title "Call" with no priority give size over 0..7 and bold over 3..7.
            int iconTo = text.length();
            {
                if (!TextUtils.isEmpty(mModel.mFCPriority)) {
                    text.append("[");
                    text.append(mModel.mFCPriority);
                    text.append("]");
                }

                // The title is linkified in its own builder so phone-number detection never runs
                // over the priority brackets or the emoji prefix; the link spans are carried over
                // by the append below.
                SpannableStringBuilder titleText = new SpannableStringBuilder();
                titleText.append(mModel.getTitle());
                Linkify.addLinks(titleText, Linkify.PHONE_NUMBERS);

                text.append(titleText);
            }

            text.setSpan(new RelativeSizeSpan(1.3f), 0, text.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), iconTo, text.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.textTitle)).setText(text);
        }

        //calendar
        int color;
        {
            ContentResolver contentResolver = context.getContentResolver();
            SpannableStringBuilder text = new SpannableStringBuilder();
            // appendCalendarInfo writes the calendar line into text and returns a color; a return
            // of 0 makes the header fall back to the task's own color below.
            color = appendCalendarInfo(contentResolver, text, model.mCalendarId);
            ((TextView) findViewById(R.id.textCalendar)).setText(text);
        }

        //colors
        {
            if (color == 0) {
                color = mModel.getColor();
            }

            // One contrast color serves the title, the calendar line and the header menu icon, so
            // all three stay readable on whatever header color was chosen.
            final int textColor = Utils.getContrastColor(color);
            findViewById(R.id.containerHeader).setBackgroundColor(color);
            ((TextView) findViewById(R.id.textTitle)).setTextColor(textColor);
            ((TextView) findViewById(R.id.textCalendar)).setTextColor(textColor);
            ((ImageButton) findViewById(R.id.btnMenuHeader)).setColorFilter(textColor);
        }

        //status
        addStatus();

        //locations
        addLocations(R.id.fieldLocations, null, mExtraFields);

        //dates
        addDates();

        //recur
        addRecur();

        //alarms
        addAlarms();

        //context
        addContext();

        //folder
        addFolder();

        //parent/children
        addParentChildren();

        //action
        addAction();

        //tags
        addTags();

        //attachments
        addAttachments(R.id.fieldAttachments,
                mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));

        //sens
        addSensitivity();

        //notes
        addNote();

        //last bits
        findViewById(R.id.imageCheckCheck).setVisibility(
                mModel.isCompleted() ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.imageCheckBg)).setColorFilter(ModelTask
                .getImportanceColor(
                        ThemePrefs.getInstance(context), mModel.getImportance()));

        //recurring
        boolean recurring = (mModel.mType == 1);

        // Task type 1 switches all four layered check images to the rcheck set. Each image is set
        // in both branches, so re-rendering a non-recurring task after a recurring one restores
        // the plain set.
        ImageView imageCheckOuter = (ImageView) findViewById(R.id.imageCheckOuter);
        ImageView imageCheckInner = (ImageView) findViewById(R.id.imageCheckInner);
        ImageView imageCheckBg = (ImageView) findViewById(R.id.imageCheckBg);
        ImageView imageCheckCheck = (ImageView) findViewById(R.id.imageCheckCheck);

        imageCheckOuter
                .setImageResource(recurring ? R.drawable.icon_rcheck_outer : R.drawable.icon_check_outer);
        imageCheckInner
                .setImageResource(recurring ? R.drawable.icon_rcheck_inner : R.drawable.icon_check_inner);
        imageCheckBg.setImageResource(recurring ? R.drawable.icon_rcheck_bg : R.drawable.icon_check_bg);
        imageCheckCheck.setImageResource(recurring ? R.drawable.icon_rcheck_check : R.drawable.icon_check_check);

        findViewById(R.id.checkButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // On completion, the callback only flips the check mark's visibility through
                // toggleCompleted; the status text and the rest of the preview are not rebuilt
                // here.
                ActionTask.completeFromMainView(getContext(), mModel, new Runnable() {
                    @Override
                    public void run() {
                        toggleCompleted();
                    }
                });
            }
        });

        findViewById(R.id.btnMenuHeader).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Prefs prefs = Prefs.getInstance(getContext());
                // A taskImportance preference of 1 adds the letter and digit importance entries,
                // together with extra pairs of 0 around them.
                boolean showLetters = prefs.getInt("taskImportance") == 1;

                // Parallel lists: every label is added together with its value, so both arrays
                // passed to showMenu have the same length, and pairs of 0 are inserted between
                // groups. Codes 7012, 7014, 4000, 4008, 4030, 4031 and 4009 match cases in
                // itemSelected, while 1507 and 1517 match none and fall through to
                // mSetFieldMenu.itemSelected.
                ArrayList<Integer> labels = new ArrayList<Integer>();
                ArrayList<Integer> values = new ArrayList<Integer>();

                //General
                labels.add(mModel.isCompleted() ? R.string.menu_unmark_completed : R.string.menu_mark_completed);
                values.add(7012);

                labels.add(mModel.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on);
                values.add(7014);

                labels.add(0);
                values.add(0);

                //Title
                labels.add(R.string.menu_edit_title);
                values.add(4000);

                if (showLetters) {
                    labels.add(0);
                    values.add(0);
                }

                //Importance
                labels.add(R.string.menu_edit_importance);
                values.add(4008);

                if (showLetters) {
                    labels.add(R.string.menu_edit_importance_letter);
                    values.add(4030);

                    labels.add(R.string.menu_edit_importance_digit);
                    values.add(4031);

                    labels.add(0);
                    values.add(0);
                }

                //Account
                labels.add(R.string.menu_edit_account);
                values.add(4009);

                //Tags
                labels.add(R.string.menu_set_tags);
                values.add(1507);

                labels.add(0);
                values.add(0);

                //Set field
                labels.add(R.string.menu_set_field);
                values.add(1517);

                // Utils.toArrayInt turns the boxed lists into the int arrays that showMenu takes,
                // keeping the label/value pairing by index.
                showMenu(view, Utils.toArrayInt(labels), Utils.toArrayInt(values));
            }
        });
    }

    /**
     * Picks a headline (desc1) and a detail (desc2) for the status row from four cases: completed,
     * undated, overdue, or open. Example for an open task whose date-only start is two days ago
     * and whose date-only end is tomorrow: desc1 is the in-progress label, and desc2 is the
     * started text followed by ", " and the due-tomorrow text.
     */
    private void addStatus() {
        Context context = getContext();
        String desc1;
        String desc2 = "";

        if (mModel.isCompleted()) {
            desc1 = context.getString(R.string.label_preview_completed);

            // The completion age is shown only when a completion time is recorded (non-zero) and
            // lies in the past.
            if (mModel.getDateCompleted() != 0 && mModel.getDateCompleted() < System.currentTimeMillis()) {
                desc2 = String.format(context.getString(R.string.label_preview_completed_template),
                        UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis() - mModel.getDateCompleted()), false));
            }
        } else {
            int todayJd = UtilsDate.getTodayJulianDay();
            int startJd = mModel.getStartDay();
            int endJd = mModel.getEndDay();

            //undated
            if (mModel.isUndated()) {
                desc1 = context.getString(R.string.label_preview_undated);
            } else {
                //overdue
                if (mModel.isOverdue(todayJd)) {
                    desc1 = context.getString(R.string.label_preview_overdue);

                    // Timed end dates report the elapsed time since the end moment, and date-only
                    // end dates report whole days. If neither branch matches, for example when a
                    // timed end is not yet past, desc2 stays empty and only the overdue headline
                    // shows.
                    if (mModel.getEndDateWithTime() && mModel.getEndMillis() < System.currentTimeMillis()) {
                        desc2 = String.format(context.getString(R.string.label_preview_overdue_template),
                                UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis()
                                        - mModel.getEndMillis()), false));
                    } else if (!mModel.getEndDateWithTime() && endJd < todayJd) {
                        // A date-only end one Julian day before today gets the dedicated
                        // "yesterday" wording instead of a day count.
                        if (endJd == todayJd - 1) {
                            desc2 = context.getString(R.string.label_preview_due_yesterday);
                        } else {
                            desc2 = String.format(context.getString(R.string.label_preview_overdue_template),
                                    UtilsDate.formatIntervalDays(context, endJd, todayJd));
                        }
                    }
                } else {
                    String desc1b = "";
                    String desc2b = "";

                    //inprogress
                    if (mModel.getStartMillis() != 0) {
                        // A timed start counts as in progress once the start moment has passed; a
                        // date-only start counts from its day onward, including today, with
                        // special wording for today and yesterday.
                        if (mModel.getStartDateWithTime() && mModel.getStartMillis() < System.currentTimeMillis()) {
                            desc1b = context.getString(R.string.label_preview_in_progress);

                            desc2b = String.format(context.getString(R.string.label_preview_started_template),
                                    UtilsDate.formatInterval(context, Math.abs(System.currentTimeMillis()
                                            - mModel.getStartMillis()), false));
                        } else if (!mModel.getStartDateWithTime() && startJd <= todayJd) {
                            desc1b = context.getString(R.string.label_preview_in_progress);

                            if (startJd == todayJd) {
                                 desc2b = context.getString(R.string.label_preview_started_today);
                            } else if (startJd == todayJd - 1) {
                                desc2b = context.getString(R.string.label_preview_started_yesterday);
                            } else {
                                desc2b = String.format(context.getString(R.string.label_preview_started_template),
                                        UtilsDate.formatIntervalDays(context, startJd, todayJd));
                            }
                        }
                    }

                    //active state
                    if (desc1b.length() == 0) {
                        desc1b = context.getString(R.string.label_preview_active);
                    }

                    //active details
                    if (mModel.getEndDateWithTime() && mModel.getEndMillis() > System.currentTimeMillis()) {
                        desc2 = String.format(context.getString(R.string.label_preview_due_template),
                                UtilsDate.formatInterval(context, Math.abs(mModel.getEndMillis() - System.currentTimeMillis()), false));
                    } else if (!mModel.getEndDateWithTime() && endJd >= todayJd) {
                        if (endJd == todayJd) {
                            desc2 = context.getString(R.string.label_preview_due_today);
                        } else if (endJd == todayJd + 1) {
                            desc2 = context.getString(R.string.label_preview_due_tomorrow);
                        } else {
                            desc2 = String.format(context.getString(R.string.label_preview_due_template),
                                    UtilsDate.formatIntervalDays(context, endJd, todayJd));
                        }
                    }

                    // Merges the two details: if only one is non-empty it is used alone, and if
                    // both are set the started text comes first, joined by ", ".
                    if (desc2.length() == 0) {
                        desc2 = desc2b;
                    } else if (desc2b.length() != 0) {
                        desc2 = desc2b + ", " + desc2;
                    }

                    desc1 = desc1b;
                }
            }
        }

        //progress
        {
            // Progress is appended to the headline in every case except 0 and 100. Example: 40
            // turns an active headline into the headline followed by " (40%)".
            int progress = mExtraFields.getEntityValues().getAsInteger("progress");
            if (progress != 0 && progress != 100) {
                desc1 += " (" + progress + "%)";
            }
        }

        // Both trailing arguments are null, so the status row gets no menu entries and no click
        // handler from this call.
        setupField(R.id.fieldStatus, desc1, desc2, null, null);
    }

    /**
     * Builds the start and end texts separately, each from an optional relative day name, the
     * formatted date, and for timed values a leading enlarged time. Example with day name "Today",
     * date D and time T: "Today, D" becomes "Today, D)", then " (Today, D)", and finally "T
     * (Today, D)".
     */
    private void addDates() {
        final Context ctx = getContext();
        long startMillis = mModel.getStartMillis();
        long endMillis = mModel.getEndMillis();

        int todayJd = UtilsDate.getTodayJulianDay();
        SpannableStringBuilder menuStart = new SpannableStringBuilder();
        {
            if (startMillis != 0) {
                String day = UtilsDate.getDayName(ctx, mModel.getStartDay(), todayJd);
                if (!TextUtils.isEmpty(day)) {
                    menuStart.append(day);
                    menuStart.append(", ");
                }

                menuStart.append(UtilsDate.dateToWeekDateMonth(ctx, startMillis));
                if (mModel.getStartDateWithTime()) {
                    menuStart.append(")");
                    menuStart.insert(0, " (");

                    String time = UtilsDate.dateToHoursMinutesStr(ctx, startMillis);
                    menuStart.insert(0, time);
                    // The size span is set after both inserts, so 0..time.length is exactly the
                    // time prefix; had it been set before, the later inserts would have shifted
                    // the text under it.
                    menuStart.setSpan(new RelativeSizeSpan(1.3f), 0, time.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        SpannableStringBuilder menuEnd = new SpannableStringBuilder();
        {
            if (endMillis != 0) {
                String day = UtilsDate.getDayName(ctx, mModel.getEndDay(), todayJd);
                if (!TextUtils.isEmpty(day)) {
                    menuEnd.append(day);
                    menuEnd.append(", ");
                }

                menuEnd.append(UtilsDate.dateToWeekDateMonth(ctx, endMillis));
                if (mModel.getEndDateWithTime()) {
                    menuEnd.append(")");
                    menuEnd.insert(0, " (");

                    String time = UtilsDate.dateToHoursMinutesStr(ctx, endMillis);
                    menuEnd.insert(0, time);
                    menuEnd.setSpan(new RelativeSizeSpan(1.3f), 0, time.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // The same click handler is used whichever label the row ends up with.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ActionTask.editDateTime((Activity) ctx, mModel);
            }
        };

        // With only a start the row is labelled start; with only an end it is labelled due; with
        // both it gets a combined label and two lines, collapsed to one when both texts are equal;
        // with neither the row is hidden.
        if (!TextUtils.isEmpty(menuStart) && TextUtils.isEmpty(menuEnd)) {
            setupField(R.id.fieldDates, ctx.getString(R.string.label_start), menuStart, listener);
        } else if (!TextUtils.isEmpty(menuEnd) && TextUtils.isEmpty(menuStart)) {
            setupField(R.id.fieldDates, ctx.getString(R.string.label_due), menuEnd, listener);
        } else if (!TextUtils.isEmpty(menuEnd) && !TextUtils.isEmpty(menuStart)) {
            SpannableStringBuilder menu = new SpannableStringBuilder();
            menu.append(menuStart);
            if (!menuStart.toString().equals(menuEnd.toString())) {
                menu.append("\n");
                menu.append(menuEnd);
            }

            setupField(R.id.fieldDates, ctx.getString(R.string.label_start) + "/"
                    + ctx.getString(R.string.label_due), menu, listener);
        } else {
            hideField(R.id.fieldDates);
        }
    }

    /**
     * Hidden first, then shown only for a repeating task whose stored rrule string parses; a null
     * parse result leaves the row hidden.
     */
    private void addRecur() {
        findViewById(R.id.fieldRecur).setVisibility(View.GONE);
        if (mModel.isRepeating()) {
            Context context = getContext();

            RRule rrule = UtilsRRule.stringToRRule((mExtraFields.getEntityValues())
                    .getAsString("rrule"));
            if (rrule != null) {
                String recur = UtilsRRule.rruleToDesc(context, rrule);

                String extra;
                // recType 1 selects the completion-based suffix and 2 the start-based one; any
                // other value uses the due-based suffix.
                int recType = (mExtraFields.getEntityValues()).getAsInteger("recType");
                switch (recType) {
                case 1:
                    extra = context.getString(R.string.label_task_recur_details_desc_completed);
                    break;
                case 2:
                    extra = context.getString(R.string.label_task_recur_details_desc_start);
                    break;
                default:
                    extra = context.getString(R.string.label_task_recur_details_desc_due);
                    break;
                }

                // Codes 4007 and 4010 reach editRecurrence and editRecurrenceEnd through
                // itemSelected.
                setupField(R.id.fieldRecur, context.getString(R.string.label_recurrence), recur
                        + ", " + extra,
                        new int[] { R.string.menu_edit_recurrence,
                                R.string.menu_edit_recurrence_end
                        }, new int[] {
                                4007, 4010
                        });
            }
        }
    }

    private void addAlarms() {
        Context context = getContext();

        // Formats the reminder sub-values against the task's date; an empty result hides the row,
        // otherwise codes 4011 and 4012 offer edit and delete.
        CharSequence alarms = AlarmConfigureActivity.formatTaskAlarms(context, mModel.getDate(),
                mExtraFields.getSubValues(PIContract.PIReminders.CONTENT_URI));

        if (!TextUtils.isEmpty(alarms)) {
            setupField(R.id.fieldAlarms, context.getString(R.string.label_alarms), alarms,
                    new int[] {
                            R.string.menu_edit_alarms, R.string.menu_remove_alarms
                    }, new int[] {
                            4011, 4012
                    });
        } else {
            hideField(R.id.fieldAlarms);
        }
    }

    private void addContext() {
        // A context id of 0 means no context is set, so the row is hidden; otherwise clicking the
        // row calls ActionTask.editContext.
        if (mModel.getContextId() != 0) {
            final Context ctx = getContext();
            setupField(R.id.fieldContext, ctx.getString(R.string.label_context),
                    mModel.getContextTitle(), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ActionTask.editContext((Activity) ctx, mModel);
                        }
                    });
            setFieldIcon(R.id.fieldContext, R.drawable.icon_context);
        } else {
            hideField(R.id.fieldContext);
        }
    }

    private void addFolder() {
        // Handles folders the same way as addContext: an id of 0 hides the row, otherwise it shows
        // the title and clicking calls ActionTask.editFolder.
        if (mModel.getFolderId() != 0) {
            final Context ctx = getContext();
            setupField(R.id.fieldFolder, ctx.getString(R.string.label_folder),
                    mModel.getFolderTitle(), new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ActionTask.editFolder((Activity) ctx, mModel);
                        }
                    });
            setFieldIcon(R.id.fieldFolder, R.drawable.icon_folder);
        } else {
            hideField(R.id.fieldFolder);
        }
    }

    /**
     * A task with a parent shows only its parent; children are queried only when mParentId is 0.
     * Both variants reuse one row, which is hidden first so it stays hidden if no parent and no
     * children exist.
     */
    private void addParentChildren() {
        final Context context = getContext();
        final Prefs prefs = Prefs.getInstance(context);

        //parent
        hideField(R.id.fieldParentChildren);

        if (mModel.mParentId != 0) {
            final LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list item is inflated without a parent, and setFieldValueView later places it
            // inside the field row.
            final TaskListItem item = (TaskListItem) li.inflate(R.layout.list_item_task, null);
            item.init(mScale);

            // The parent is loaded from the provider with the full TASK_PROJECTION, because mModel
            // only carries the parent's id.
            final ModelTask parent = ModelTask.generateTaskFromCV(PIContractUtils
                    .getTask(context, ModelTask.TASK_PROJECTION, mModel.mParentId)
                    .getEntityValues());
            final HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
            ItemTagDetail.loadTaskTagDetails(context, mModel.mParentId, tags);
            item.setTask(parent, 0,
                    ThemePrefs.getInstance(context).getColor(1),
                    prefs.getInt("appTaskCellMode"), true, tags.keySet(),
                    tags);
            // Clicking the embedded parent item re-renders this same preview for the parent
            // through setModel, while the row's own handler below calls editParent for the current
            // task.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setModel(parent);
                }
            });

            setupField(R.id.fieldParentChildren, context.getString(R.string.label_parent), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActionTask.editParent((Activity) getContext(), mModel);
                        }
                    });
            setFieldValueView(R.id.fieldParentChildren, item);
        } else {
            //children
            Cursor childrenCursor = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI,
                    ModelTask.TASK_PROJECTION, "parentId=" + mModel.mId, null, null);

            ArrayList<BaseModel> children = new ArrayList<BaseModel>();
            ModelTask.buildTasksFromCursor(children, childrenCursor, context, 0, 0);
            try {
                final ArrayList<TaskSortOrderInfo> sortOrder = TaskSortOrderInfo
                        .stringToArray(prefs.getString("appTaskSortOrder1"));
                final int jd = UtilsDate.getTodayJulianDay();
                final boolean importanceFirst = prefs.getInt("taskImportance") == 1;
                // Uncompleted children come before completed ones. Within the same completion
                // state, order comes from ModelComparators using the saved appTaskSortOrder1,
                // today's Julian day, and the taskImportance flag.
                Collections.sort(children, new Comparator<BaseModel>() {
                    @Override
                    public int compare(BaseModel item1, BaseModel item2) {
                        //completed are considered as larger
                        ModelTask task1 = (ModelTask) item1;
                        ModelTask task2 = (ModelTask) item2;

                        if (task1.isCompleted() == task2.isCompleted()) {
                            return ModelComparators.compareTasks(
                                    task1,
                                    task2,
                                    sortOrder,
                                    jd, importanceFirst);
                        } else if (task1.isCompleted()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                });
            } catch (Exception e) {
            }
            // The cursor is closed only after buildTasksFromCursor has turned its rows into
            // models.
            childrenCursor.close();

            // With no children the row stays hidden from the hideField call at the top of this
            // method.
            if (children.size() != 0) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);

                ThemePrefs themePrefs = ThemePrefs.getInstance(context);
                LayoutInflater li = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each child gets its own inflated list item and tag map. Clicking an item
                // re-renders the preview for that child, while the row's handler and delete icon
                // call removeChildren for the current task.
                for (BaseModel item : children) {
                    final ModelTask childTask = (ModelTask) item;
                    final TaskListItem subItem = (TaskListItem) li
                            .inflate(R.layout.list_item_task, null);
                    subItem.init(mScale);

                    HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
                    ItemTagDetail.loadTaskTagDetails(context, item.mId, tags);

                    subItem.setTask(childTask, 0, themePrefs.getColor(1),
                            prefs.getInt("appTaskCellMode"), true, tags.keySet(), tags);
                    subItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setModel(childTask);
                        }
                    });

                    layout.addView(subItem);
                }

                setupField(R.id.fieldParentChildren, context.getString(R.string.label_children),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActionTask.removeChildren((Activity) getContext(), mModel);
                            }
                        });
                setFieldValueView(R.id.fieldParentChildren, layout);
                setButtonIcon(R.id.fieldParentChildren, R.drawable.btn_delete);
            }
        }
    }

    private void addAction() {
        hideField(R.id.fieldAction);
        // An action of 0 means none. Any other value indexes both LABELS_ACTION and ICONS_ACTION,
        // so it must be a valid index into both arrays.
        if (mModel.getAction() != 0) {
            final Context ctx = getContext();
            setupField(R.id.fieldAction, ctx.getString(R.string.label_action),
                    ctx.getText(ModelTask.LABELS_ACTION[mModel.getAction()]),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ActionTask.editAction((Activity) ctx, mModel);
                        }
                    });
            setFieldIcon(R.id.fieldAction, ModelTask.ICONS_ACTION[mModel.getAction()]);
        }
    }

    /**
     * One line per tag, each a tinted tag icon followed by the title and separated by newlines;
     * the line order follows the HashMap's iteration order. Codes 6003 and 4014 edit and delete
     * tags through itemSelected.
     */
    private void addTags() {
        hideField(R.id.fieldTags);

        Context context = getContext();
        HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
        ItemTagDetail.loadTaskTagDetails(context, mModel.mId, tags);

        if (tags.size() != 0) {
            int tagSize = (int) (Utils.scale(context, TAG_SIZE) * mScale);

            ThemePrefs themePrefs = ThemePrefs.getInstance(context);
            SpannableStringBuilder titles = new SpannableStringBuilder();
            for (ItemTagDetail.TagInfo tag: tags.values()) {
                int color = tag.mColor;
                // A tag with the same color as theme color 1, which is also the list color passed
                // to setTask, would vanish. It is swapped for its contrast color, and pure black
                // or white is softened to dark or light gray.
                if (color == themePrefs.getColor(1)) {
                    color = Utils.getContrastColor(color);
                    if (color == Color.BLACK) {
                        color = 0xff222222;
                    } else if (color == Color.WHITE) {
                        color = 0xffeeeeee;
                    }
                }

                // A new drawable is made for each tag because each one gets its own color filter
                // and bounds.
                Drawable icon = new FilteredDrawable(context, R.drawable.icon_tag);
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                icon.setBounds(0, 0, tagSize, tagSize);

                if (titles.length() != 0) {
                    titles.append("\n");
                }

                // As in the title, a single space is the placeholder character that the ImageSpan
                // draws the tag icon over.
                titles.append(" ");
                titles.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), titles.length() - 1,
                        titles.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                titles.append(tag.mTitle);
            }

            setupField(R.id.fieldTags, context.getString(R.string.label_tags), titles, new int[] {
                    R.string.menu_edit_tags, R.string.menu_remove_tags
            }, new int[] {
                    6003, 4014
            });
        }
    }

    private void addSensitivity() {
        hideField(R.id.fieldSensitivity);

        int val = mExtraFields.getEntityValues().getAsInteger("sensitivity");
        // Only values from 1 to SENS_LABELS.length - 1 are shown; 0, negative and out-of-range
        // values leave the row hidden.
        if (val > 0 && val < BaseModel.SENS_LABELS.length) {
            Context context = getContext();
            setupField(R.id.fieldSensitivity, context.getString(R.string.label_sensitivity),
                    context.getString(BaseModel.SENS_LABELS[val]), 0, null);
        }
    }

    private void addNote() {
        hideField(R.id.fieldNote);

        // An empty or missing note leaves the row hidden. Otherwise the text is formatted, all
        // link types are added, and codes 4013 and 4027 edit and copy the note.
        String val = mExtraFields.getEntityValues().getAsString("note");
        if (!TextUtils.isEmpty(val)) {
            SpannableString text = new SpannableString(UtilsText.formatCS(val));
            Linkify.addLinks(text, Linkify.ALL);

            View container = setupField(R.id.fieldNote, null, text, new int[] {
                    R.string.menu_edit_note, R.string.menu_copy_note
                }, new int[] {
                            4013, 4027
                        });
            // This relies on setupField returning the row's container. Clearing
            // ALIGN_PARENT_BOTTOM and setting ALIGN_PARENT_TOP moves the menu button to the top of
            // a possibly tall note.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container
                    .findViewById(R.id.btnMenu).getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    public void toggleCompleted() {
        // Flips the mark between GONE and VISIBLE; a mark that is INVISIBLE also becomes GONE.
        View view = findViewById(R.id.imageCheckCheck);
        view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean hasSubmenu(int resourceId) {
        return mSetFieldMenu.hasSubmenu(resourceId);
    }

    @Override
    public int[] getSubmenuValues(int resourceId) {
        return mSetFieldMenu.getSubmenuValues(resourceId);
    }

    @Override
    public CharSequence[] getSubmenuLabels(int resourceId) {
        return mSetFieldMenu.getSubmenuLabels(resourceId);
    }

    @Override
    public void itemSelected(int action) {
        Activity context = (Activity) getContext();

        switch (action) {
        case 4013:
            ActionTask.editNote(context, mModel);
            break;
        case 4027:
            // Copies the raw stored note from mExtraFields, not the formatted and linkified text
            // shown in the row.
            Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(context), mExtraFields
                    .getEntityValues().getAsString("note"));
            break;

        //alarms
        case 4011:
            ActionTask.editAlarms(context, mModel);
            break;
        case 4012:
            ActionTask.deleteAlarms(context, mModel);
            break;

        //recurrence
        case 4010:
            ActionTask.editRecurrenceEnd(context, mModel);
            break;
        case 4007:
            ActionTask.editRecurrence(context, mModel);
            break;

        //attachments
        case 4018:
            ActionTask.editAttachments(context, mModel);
            break;

        //context
        case 4020:
            ActionTask.editContext(context, mModel);
            break;

        //folder
        case 4019:
            ActionTask.editFolder(context, mModel);
            break;

        //parent/children
        case 4021:
            ActionTask.editParent(context, mModel);
            break;
        case 4022:
            ActionTask.removeChildren(context, mModel);
            break;

        //action
        case 4023:
            ActionTask.editAction(context, mModel);
            break;

        //locations
        case 4001:
            ActionTask.editLocations(context, mModel);
            break;
        case 4006:
            ActionTask.showOnMap(context, mModel.mId);
            break;

        //dates
        case 4005:
            ActionTask.editDateTime(context, mModel);
            break;

        //title
        case 4000:
            ActionTask.editTitle(context, mModel);
            break;

        //complete
        case 7012:
            // Unlike the check button, this passes no callback, so the check mark is not flipped
            // here.
            ActionTask.completeFromMainView(context, mModel, null);
            break;

        //starred
        case 7014:
            ActionTask.toggleStarred(context, mModel);
            break;

        //importance
        case 4008:
            ActionTask.editImportance(context, mModel);
            break;
        case 4030:
            ActionTask.editImportanceLetter(context, mModel);
            break;
        case 4031:
            ActionTask.editImportanceDigit(context, mModel);
            break;

        //account
        case 4009:
            ActionTask.editAccount(context, mModel);
            break;

        //tag
        case 6003:
            ActionTask.editTags(context, mModel);
            break;
        case 4014:
            ActionTask.deleteTags(context, mModel);
            break;

        default:
            mSetFieldMenu.itemSelected(action);
            break;
        }
    }

    @Override
    public void configureToolbar(BiDirToolbar buttonBar) {
        buttonBar.addButton(R.drawable.btn_edit, R.string.button_edit, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionTask.edit((Activity) getContext(), mModel.mId);
            }
        });
        buttonBar.addButton(R.drawable.btn_delete, R.string.button_delete, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete is given only the id and title in a ContentValues. Its callback leaves
                // the preview once the delete has run.
                ContentValues cv = new ContentValues();
                cv.put("_id", mModel.mId);
                cv.put("title", mModel.mTitle);
                ActionTask.delete(ItemPreviewContainerNew.getPopupWrapper((Activity) getContext()), cv,
                        new Runnable() {
                    @Override
                    public void run() {
                        ItemPreviewContainerNew.exitPreview((Activity) getContext());
                    }
                });
            }
        });
        buttonBar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionTask.copy((Activity) getContext(), mModel);
                // After duplicating, the preview is left with a delay when hosted by MainActivity;
                // any other host Activity is finished.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).exitPreviewDelayed();
                } else {
                    ((Activity) getContext()).finish();
                }
            }
        });
        buttonBar.addButton(R.drawable.btn_move, R.string.button_move, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionTask.move((Activity) getContext(), mModel);
            }
        });
        buttonBar.addButton(R.drawable.btn_send, R.string.button_send, new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionTask.send((Activity) getContext(), mModel);
            }
        });
    }

    /**
     * The preview_task layout's root must be a TaskPreviewLayout for the cast to succeed. It is
     * inflated without a parent, then init runs before setModel so the field rows are set up
     * before they are filled.
     */
    public static TaskPreviewLayout getInstance(LayoutInflater li, ModelTask model) {
        TaskPreviewLayout view = (TaskPreviewLayout) li.inflate(R.layout.preview_task, null);
        view.init();
        view.setModel(model);

        return view;
    }
}

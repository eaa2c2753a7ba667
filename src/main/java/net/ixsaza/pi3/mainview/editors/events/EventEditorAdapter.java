/*
 * Builds the list of editable fields for a calendar event or an event template, and keeps them in
 * step with one shared ParcelableEntity. Each field pairs a FieldInfo (label, entity key or
 * sub-value Uri, and a type) with an initializer that fills its button, launches a configuration
 * activity for a result, and writes the returned values back into the entity. The constructor
 * appends the fields in a fixed sequence and skips optional ones according to preferences,
 * template mode and single-instance mode. Most edits end in notifyDataSetChanged, which first
 * recomputes the recurrence-end field's type from the current rrule. When enabled, a
 * natural-language processor reparses the title two seconds after the last title change.
 */
package net.ixsaza.pi3.mainview.editors.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.managers.CalendarManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class EventEditorAdapter extends BaseEditorAdapter {

    /**
     * Entity key for a value that exists only while editing; it is not a real event column.
     * addDates seeds it from whether a template's dtstart is non-zero, and the check box reads it
     * back.
     */
    static final String  KEY_VIRTUAL_TEMPLATE_USE_TIME = "virtualTemplateUseTime";

    /**
     * Key of the recurrence-end field. Its value is seeded with the rrule string, but the field's
     * display and dialogs read "rrule" itself.
     */
    private static final String KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";

    /**
     * Key of the recurrence-rule field, seeded from "rrule" the same way as the ends key.
     */
    private static final String KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";

    /**
     * Preference store, read in the constructor and again when the calendar dialog toggles hidden
     * calendars.
     */
    Prefs  mPrefs;
    /**
     * Null unless the "appUseNlp" preference is on. The Handler checks for null before parsing the
     * title.
     */
    EventNLProcessor    mNLProcessor;
    /**
     * Chooses between template storage (PIContract URIs and template load/save helpers) and event
     * storage (PIOwnCalendarContract URIs and event helpers) in almost every field below.
     */
    boolean mTemplateEdit = false;
    boolean mShowOptional = false;

    /**
     * Set only by addTags. It stays null when the tags field is hidden, and refreshTags checks for
     * that.
     */
    public FieldInfo mTagsField;

    /**
     * Kept so the template "use time" check box can change its type after creation.
     */
    FieldInfo  mDatesField;
    FieldInfo  mRRuleField;
    /**
     * Created only when recurrence is shown. Its type is recomputed from the rrule on every
     * notifyDataSetChanged.
     */
    FieldInfo  mRRuleEndsField;

    /**
     * When true, no recurrence fields are built, and notifyDataSetChanged skips the code that
     * would touch mRRuleEndsField.
     */
    boolean  mSingleInstanceMode = false;

    /**
     * Debounces natural-language parsing of the title. Each title edit cancels any pending message
     * 0 and posts a new one two seconds later, so parsing runs once the user pauses. For example,
     * edits at 0 s and 1.5 s cause a single parse at 3.5 s.
     */
    Handler  mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The message is posted whether or not parsing is enabled, so the null check happens
            // here.
            if (mNLProcessor == null)
                return;

            // Reads the title at delivery time, so the parse uses the latest text and not the text
            // from when the message was posted.
            ContentValues  cv = getEntity().getEntityValues();
            String  title = cv.getAsString("title");
            // The list is refreshed only when the processor reports that it changed the entity
            // data.
            boolean  result = mNLProcessor.updateData(title);
            if (result) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Builds every field up front in a fixed sequence. templateEdit switches storage to template
     * columns, showOptionals forces every optional field to appear, and singleInstance drops the
     * recurrence rows.
     */
    public EventEditorAdapter(EventEditorActivity  ctx, ParcelableEntity  entity, boolean  templateEdit,
                                boolean  showOptionals, boolean  singleInstance) {
        super(ctx, entity);
        mPrefs = Prefs.getInstance(ctx);

        // Parsing is enabled once, at construction. Changing the preference later has no effect on
        // an editor that is already open.
        mNLProcessor = mPrefs.getBoolean("appUseNlp") ? new EventNLProcessor(ctx, this, entity) : null;

        mTemplateEdit = templateEdit;
        mShowOptional = showOptionals;
        mSingleInstanceMode = singleInstance;

        // With this preference, an optional field that the user has hidden still appears when the
        // entity already holds data for it.
        boolean  showNotEmptyFields = mPrefs.getBoolean("editShowNotEmptyOptional");

        // add calendars
        addCalendars();

        // add template title if required
        if (mTemplateEdit) {
            // Extra name row that only templates get. It is placed before the event title.
            FieldInfo  fieldTitleTemplate = new FieldInfo(mCtx.getString(R.string.label_template_title),
                                                            "template_title",
                                                            0);
            mFields.add(fieldTitleTemplate);
        }

        // add title
        FieldInfo  fieldTitle = new FieldInfo(mCtx.getString(R.string.label_title),
                                              "title",
                                              0);
        // Only onValueChange does any work here. It hands title edits to the debouncing Handler,
        // and the other callbacks are left empty.
        CustomInitializer  descToCheckStatInitializer = new CustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo info) {
            }

            @Override
            public void onValueChange() {
                // Removing the pending message before reposting keeps at most one parse queued.
                if (mHandler.hasMessages(0))
                    mHandler.removeMessages(0);

                mHandler.sendEmptyMessageDelayed(0, 2000);
            }

            @Override
            public void onClick(Object parent) {
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri rowId) {
            }

        };
        fieldTitle.setCustomInitializer(descToCheckStatInitializer);
        mFields.add(fieldTitle);

        // handle locations
        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventLocationHide")) ||
           ((showNotEmptyFields) && (hasLocations()))) {
            addLocations(true, null);
        }


        // handle dates
        addDates();

        // handle availability
        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventStatusHide"))) {
            // Status has no has-data branch, so a hidden status field stays hidden even when
            // availability is set.
            addStatus();
        }

        addSeparator();

        // handle recurrence
        if (!mSingleInstanceMode) {
            // Recurrence and its trailing separator are skipped together in single-instance mode.
            addRRule();
            addSeparator();
        }

        // handle alarms
        addAlarms();

        addSeparator();

        // handle tags
        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventTagsHide")) ||
           ((showNotEmptyFields) && (hasTags()))) {
            // Must run before refreshTags at the end of the constructor, because refreshTags only
            // fills mTagsField when it exists.
            addTags();
        }

        // show the attendees if required
        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventAttendeesHide")) ||
            ((showNotEmptyFields) && (hasAttendees()))) {
            addAttendees();
        }

        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventIconHide")) ||
            ((showNotEmptyFields) && (hasIcon()))) {
            // handle icon
            FieldInfo  fieldCountry = new FieldInfo(mCtx.getString(R.string.label_icon),
                                                     "template_icon",
                                                     1);
            // Icon load and save go through template helpers or event helpers depending on
            // mTemplateEdit; the field key is the same in both cases.
            IconInitializer  iconInitializer = new IconInitializer() {

                @Override
                protected void setIcon(ParcelableEntity entity, FieldInfo info, String data) {
                    if (mTemplateEdit) {
                        PICalendarContractUtils.saveTemplateIcon(entity, data);
                    } else {
                        PICalendarContractUtils.saveEventIcon(entity, data);
                    }
                }

                @Override
                protected String getIcon(ParcelableEntity entity, FieldInfo info) {
                    return mTemplateEdit ? PICalendarContractUtils.loadTemplateIcon(entity) : PICalendarContractUtils.loadEventIcon(entity);
                }
            };
            fieldCountry.setCustomInitializer(iconInitializer);
            mFields.add(fieldCountry);
        }

        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventColorHide")) ||
            ((showNotEmptyFields) && (hasColor()))) {
            FieldInfo  fieldCountry = new FieldInfo(mCtx.getString(R.string.label_color),
                                                    "eventColor",
                                                    1);
            // Colors are stored as ints, and hasColor treats 0 as "no color".
            ColorInitializer  colorInitializer = new ColorInitializer() {

                @Override
                protected void setColor(ParcelableEntity entity, FieldInfo info, int data) {
                    if (mTemplateEdit) {
                        PICalendarContractUtils.saveTemplateColor(entity, data);
                    } else {
                        PICalendarContractUtils.saveEventColor(entity, data);
                    }
                }

                @Override
                protected int getColor(ParcelableEntity entity, FieldInfo info) {
                    return mTemplateEdit ? PICalendarContractUtils.loadTemplateColor(entity) : PICalendarContractUtils.loadEventColor(entity);
                }
            };
            // Lets the picker offer a no-color choice alongside the palette.
            colorInitializer.setAllowNone(true);
            fieldCountry.setCustomInitializer(colorInitializer);
            mFields.add(fieldCountry);
        }

        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventAttachmentsHide")) ||
           ((showNotEmptyFields) && (hasAttachments()))) {
            addAttachments();
        }

        addSeparator();

        if ((mShowOptional) || (mTemplateEdit) || (!mPrefs.getBoolean("fieldEventSensitivityHide")) ||
           ((showNotEmptyFields) && (hasPrivacy()))) {
            // Offers only two access levels: id 3 labelled with SENS_LABELS[0] and id 2 labelled
            // with SENS_LABELS[2]. hasPrivacy counts any value other than 3 as set.
            ArrayList<ContentValues>  listSens = new ArrayList<ContentValues>();
            addToList(listSens, 3L, mCtx.getString(BaseModel.SENS_LABELS[0]));
            addToList(listSens, 2L, mCtx.getString(BaseModel.SENS_LABELS[2]));
            FieldInfo  fieldSensitivity = new FieldInfo(mCtx.getString(R.string.label_sensitivity),
                                                        "accessLevel",
                                                        1, listSens);
            IdValueInitializer  sensInitializer = new IdValueInitializer();
            fieldSensitivity.setCustomInitializer(sensInitializer);
            mFields.add(fieldSensitivity);
        }

        addSeparator();
        // add note
        addNote();

        // prepare tags
        refreshTags();
    }

    /**
     * Reloads the tag and attachment data held in field extras, then redraws.
     */
    public void refreshEverything() {
        refreshTags();
        refreshAttachments();
        notifyDataSetChanged();
    }

    /**
     * Fills the tags field's extra values from the entity's current tag ids. It passes an assigner
     * that writes a changed tag list back through the template or event helpers.
     */
    void refreshTags() {
        if (mTagsField != null) {
            mTagsField.mExtraValues = refreshTags(
                   mCtx.getContentResolver(),
                   mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(getEntity()) : PICalendarContractUtils.loadEventTagsAsLong(mCtx.getContentResolver(), getEntity()),
                   new TagAssigner() {

                        @Override
                        public void setTags(ArrayList<Long> tags) {
                            if (mTemplateEdit) {
                                PICalendarContractUtils.saveTemplateTags(getEntity(),  tags);
                            } else {
                                PICalendarContractUtils.saveEventTags(mCtx.getContentResolver(), getEntity(), tags);
                            }
                        }
                });
        }
    }

    /**
     * Runs before every redraw. When the rrule is empty, the ends field gets type 5, and otherwise
     * type 1. For example, clearing the recurrence rule switches the ends row from 1 to 5 on the
     * next refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        // set right type for recurrence fields
        if (!mSingleInstanceMode) {
            ContentValues  cvSelf = getEntity().getEntityValues();
            boolean  disabled = TextUtils.isEmpty(cvSelf.getAsString("rrule"));
            mRRuleEndsField.mType = disabled ? 5 : 1;
        }

        super.notifyDataSetChanged();
    }

    /**
     * Queries the calendars the event may be saved to and appends one coloured entry per row to
     * list, sorted case-insensitively by display name.
     */
    private void loadCalendars(ContentResolver  r, ArrayList<ContentValues>  list) {
        ContentValues  cv = mEntity.getEntityValues();
        boolean  showHiddenCalendars = mPrefs.getBoolean("appShowHiddenCalendars");

        ArrayList<String>  args = new ArrayList<String>();

        /*
         * Calendar visibility filter
         */
        String  hiddenFilter = "";
        // Hidden calendars are filtered out either by the provider's visible flag or by the stored
        // id list. Both filters OR in the entity's current calendar_id, so an event already stored
        // in a hidden calendar still finds its own calendar.
        if (!showHiddenCalendars) {
            if (mPrefs.getBoolean("appUseACalVisibility")) {
                hiddenFilter = " visible =1 OR _id=" + cv.getAsString("calendar_id");
            } else {
                String  hiddenCalendarsIds = mPrefs.getString("appHiddenCalendars");
                if (!TextUtils.isEmpty(hiddenCalendarsIds)) {
                    hiddenFilter = " _id NOT IN (" + hiddenCalendarsIds + ") OR _id=" + cv.getAsString("calendar_id");
                }
            }
        }

        ArrayList<String>  accountTypes = CalendarManagerActivity.getAccountTypesForExchange(mCtx);

        // Example with the visible-flag filter, calendar 5 and one extra account type: "( visible
        // =1 OR _id=5) AND (account_type LIKE ?  OR account_type LIKE ? OR account_type LIKE ? OR
        // account_type LIKE ? OR account_type LIKE ?)" with five arguments.
        String  whereClause = "";
        if ((hiddenFilter != null) && (hiddenFilter.length() > 0))
            whereClause += "(" + hiddenFilter + ") AND ";
        whereClause += "(";
        whereClause += "account_type LIKE ? ";

        // The four fixed placeholders match the four fixed arguments added below. Each extra
        // account type adds one placeholder here and one argument in the later loop, so the counts
        // always agree.
        whereClause += " OR account_type LIKE ?";
        whereClause += " OR account_type LIKE ?";
        whereClause += " OR account_type LIKE ?";

        for (String  accountType: accountTypes) {
            whereClause += " OR account_type LIKE ?";
        }

        whereClause += ")";
        args.add("com.google");
        args.add("LOCAL");
        args.add("net.ixsaza.gcal");
        args.add("net.ixsaza.pi3.birthday"); // add birthday calendar


        for (String  accountType: accountTypes) {
            args.add(accountType);
        }

        String[]  argsArray = (String[]) args.toArray(new String[args.size()]);

        Cursor   cursor = r.query(
                PIOwnCalendarContract.Calendars.CONTENT_URI,
                new String[] { "_id", "calendar_displayName", "calendar_color", "ownerAccount", "account_type" },
                                                                 whereClause, argsArray, " calendar_displayName COLLATE NOCASE");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int  iconRes;
                int  color;
                String  name;
                String  email;
                String  value;
                long  id;

                do {
                    iconRes = 0;
                    name = cursor.getString(1);
                    email = cursor.getString(3);
                    value = cursor.getString(4);

                    // Owner addresses ending in calendar.google.com are blanked, so they are not
                    // appended to the name.
                    if ((email != null) && (email.endsWith("calendar.google.com")))
                        email = "";

                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && !name.equals(email))
                        name = name + " (" + email + ")";

                    id = cursor.getLong(0);
                    // A cached colour wins. A result of 0 means no cached colour, so the
                    // provider's colour is used with its alpha byte forced to opaque.
                    color = CalendarInfoCache.getInstance(mCtx).getColor(id);
                    if (color == 0) {
                        color = cursor.getInt(2) | 0xFF000000;
                    }

                    // Only two account types get a fixed drawable. Any other type leaves iconRes
                    // at 0.
                    if (value != null) {
                        if (value.equalsIgnoreCase("net.ixsaza.gcal")) {
                            iconRes = R.drawable.icon_gtask;
                        } else if (value.equalsIgnoreCase("LOCAL")) {
                            iconRes = R.drawable.icon_pi_online;
                        } else {
                            PI.isAccountTypeExchange(value);
                        }
                    }

                    // When no drawable was chosen but the account type is known, the type string
                    // is passed instead of an icon resource. A null or empty type falls to the int
                    // overload with iconRes 0.
                    if ((value != null) && (value.length() > 0) && (iconRes == 0)) {
                        addToListColor(list, id, name, color, value);
                    } else {
                        addToListColor(list, id, name, color, iconRes);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Builds the calendar chooser. The list it loads is captured by the initializer, so later
     * reloads refill this same list object.
     */
    private void addCalendars() {
        ContentResolver r = mCtx.getContentResolver();
        final ArrayList<ContentValues>  calendars = new ArrayList<ContentValues>();
        loadCalendars(r, calendars);

        final FieldInfo  fieldCalendar = new FieldInfo(mCtx.getString(R.string.label_calendar),
                                                       "calendar_id",
                                                       1, calendars);
        IdValueInitializer  calendarInitizlier = new IdValueInitializer() {

            Object  mParent;

            // Colours the button with the selected calendar's colour and gives its text a
            // contrasting colour. If the current calendar_id is not in the list, color stays 0 and
            // the default colours remain.
            @Override
            public void init(Object parent, FieldInfo info) {
                super.init(parent, info);
                mParent = parent;

                ContentValues  cv = getEntity().getEntityValues();
                long  currentId = cv.getAsLong("calendar_id");
                int  color = 0;
                for (ContentValues  calendar: calendars) {
                    // Entries made by addToListColor carry their id under "rowId", which is
                    // compared with the entity's calendar_id.
                    if (calendar.getAsLong("rowId").longValue() == currentId) {
                        color = calendar.getAsInteger("color");
                        color = color | 0xFF000000;
                        break;
                    }
                }

                ButtonFieldView  btnField = (ButtonFieldView) parent;

                if (color != 0) {
                    btnField.setBackgroundColor(color);
                    color = Utils.getContrastColor(color);
                    btnField.mLabel.setTextColor(color);
                    btnField.mValue.setTextColor(color);
                }

                btnField.mValue.setCompoundDrawables(null, null, null, null);
                if (Utils.isTablet(btnField.getContext())) {
                    btnField.mValue.setPadding(btnField.mPadding, 0, 0, 0);
                }
            }

            // A new calendar can change the button colour, so the whole list is redrawn.
            @Override
            protected void onValueUpdated() {
                notifyDataSetChanged();
            }

            @Override
            protected void configureAlert(AlertDialog.Builder b) {
                // The negative button toggles showing hidden calendars and then reopens the
                // chooser. The list is cleared and refilled in place because the FieldInfo was
                // given this same list instance.
                b.setNegativeButton(mPrefs.getBoolean("appShowHiddenCalendars") ? R.string.button_hide_hidden : R.string.button_show_hidden, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.setBoolean("appShowHiddenCalendars", !mPrefs.getBoolean("appShowHiddenCalendars"));
                        calendars.clear();
                        loadCalendars(mCtx.getContentResolver(), calendars);
                        // Re-running init recolours the button for the reloaded list before
                        // onClick shows the dialog again with the new entries.
                        init(mParent, fieldCalendar);
                        fieldCalendar.getCustomInitializer().onClick(mParent);
                    }
                });

                b.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the currently selected calendar as the default for new events and
                        // confirms it with a toast showing the calendar's display name.
                        ContentValues  cv = getEntity().getEntityValues();
                        long  currentId = cv.getAsLong("calendar_id");
                        mPrefs.setLong("defaultEventCalendar", currentId);
                        ParcelableEntity  calendar = PICalendarContractUtils.getCalendar(mCtx, currentId);
                        String  calendarName = calendar.getEntityValues().getAsString("calendar_displayName");
                        PopupEngine.showToast(((EventEditorActivity) mCtx).mContentView,
                                              String.format(mCtx.getString(R.string.label_default_event_calendar_template), calendarName), 1500L);
                    }
                });
            }
        };
        fieldCalendar.setCustomInitializer(calendarInitizlier);
        mFields.add(fieldCalendar);
    }

    /**
     * Adds the from/to row, and for templates also a "use time" check box placed before it. In a
     * template, a non-zero dtstart means a time is used, so the date row type is 1, and a zero
     * dtstart gives type 5.
     */
    private void addDates() {
        int  endType = 1;

        if (mTemplateEdit) {
            ContentValues  cv = mEntity.getEntityValues();
            long  virtualDuration = cv.getAsLong("dtstart").longValue();
            // Seeds the virtual check-box value, for example dtstart 0 becomes 0 and any other
            // dtstart becomes 1.
            cv.put(EventEditorAdapter.KEY_VIRTUAL_TEMPLATE_USE_TIME, virtualDuration != 0 ? 1 : 0);

            FieldInfo  fieldTemplateUseTime = new FieldInfo(mCtx.getString(R.string.label_use_time),
                                                            KEY_VIRTUAL_TEMPLATE_USE_TIME,
                                                            1);
            CheckBoxInitializer  initializer = new CheckBoxInitializer(mCtx) {

                @Override
                public void onValueChange() {
                    // Reads mDatesField when the box changes. By then addDates has already
                    // assigned it below, so the reference is not null.
                    ContentValues  cv = getEntity().getEntityValues();
                    boolean  useTime = cv.getAsInteger(KEY_VIRTUAL_TEMPLATE_USE_TIME) != 0;
                    mDatesField.mType = useTime ? 1 : 5;
                    notifyDataSetChanged();
                }
            };
            fieldTemplateUseTime.setCustomInitializer(initializer);
            mFields.add(fieldTemplateUseTime);
            endType = virtualDuration != 0 ? 1 : 5;
        }

        mDatesField = new FieldInfo(mCtx.getString(R.string.label_from) + "\n" + mCtx.getString(R.string.label_to),
                                       "dtstart",
                                       endType);
        // Renders the dates as text. A template shows either a day count or start/end times, and a
        // real event shows full day-and-time lines with an optional timezone.
        CustomInitializer  initializer = new BasicCustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo info) {
                ButtonFieldView  btnField = (ButtonFieldView) parent;
                btnField.mButton.setPadding(0, btnField.mPadding, 0, btnField.mPadding);

                ContentValues  cv = btnField.getModel();

                boolean  alldayThen;
                if (cv.getAsInteger("allDay") != 0)
                    alldayThen = true;
                else
                    alldayThen = false;

                if (mTemplateEdit) {
                    if (alldayThen) {
                        // Whole days between start and end, truncated. For example, a 36-hour span
                        // gives 129,600,000 / 86,400,000 = 1 day. A span shorter than a day gives
                        // 0, which is shown as 1.
                        long  duration = cv.getAsLong("dtend") - cv.getAsLong("dtstart");
                        final long  DAY_MS = 24 * 60 * 60 * 1000;
                        int  days = (int) (duration / DAY_MS);
                        if (days == 0)
                            days = 1;

                        btnField.mLabel.setText(mCtx.getString(R.string.label_all_day));
                        btnField.mValue.setText(UtilsDate.formatInterval(mCtx, days, R.string.label_day, R.string.label_days));
                    } else {
                        btnField.mLabel.setText(mCtx.getString(R.string.label_from) + "\n" + mCtx.getString(R.string.label_to));
                        String  time = UtilsDate.dateToHoursMinutesStr(mCtx, cv.getAsLong("dtstart").longValue()) + "\n" +
                            UtilsDate.dateToHoursMinutesStr(mCtx, cv.getAsLong("dtend").longValue());
                        btnField.mValue.setText(time);
                    }
                } else {
                    StringBuffer  sb = new StringBuffer();

                    String  tz1 = cv.getAsString("eventTimezone");
                    String  tz2 = cv.getAsString("eventEndTimezone");
                    // The time part is shown only for timed events; all-day events format just the
                    // day.
                    sb.append(UtilsDate.formatDayTime(mCtx, cv.getAsLong("dtstart").longValue(), !alldayThen));
                    if (!alldayThen) {
                        // A timezone suffix is added only when that line's own timezone is set and
                        // differs from the device default.
                        if ((!TextUtils.isEmpty(tz1)) && (!tz1.equals(TimeZone.getDefault().getID()))) {
                            sb.append(" (");
                            sb.append(TimeZone.getTimeZone(tz1).getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
                            sb.append(")");
                        }
                    }
                    sb.append("\n");
                    sb.append(UtilsDate.formatDayTime(mCtx, cv.getAsLong("dtend").longValue(), !alldayThen));
                    if (!alldayThen) {
                        if ((!TextUtils.isEmpty(tz2)) && (!tz2.equals(TimeZone.getDefault().getID()))) {
                            sb.append(" (");
                            sb.append(TimeZone.getTimeZone(tz2).getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
                            sb.append(")");
                        }
                    }
                    btnField.mValue.setText(sb.toString());
                }

                btnField.mValue.setCompoundDrawables(null, null, null, null);
            }

            // Opens the date/time picker with request code 112. It passes both dates, the all-day
            // flag, both timezones, a model instance built from the field's values, and the field
            // key as a cookie. Template editing uses mode 5, and events use mode 0.
            @Override
            public void onClick(Object parent) {
                ButtonFieldView  btnField = (ButtonFieldView)parent;
                Intent  s = new Intent(mCtx, DateTimeSelectionActivity.class);

                s.putExtra("mode", mTemplateEdit ? 5 : 0);
                s.putExtra("date1", btnField.getModel().getAsLong("dtstart"));
                s.putExtra("date2", btnField.getModel().getAsLong("dtend"));
                s.putExtra("allDay", btnField.getModel().getAsInteger("allDay").intValue() != 0);
                s.putExtra("rowId", btnField.getModel().getAsLong("_id"));
                s.putExtra("tz1", btnField.getModel().getAsString("eventTimezone"));
                s.putExtra("tz2", btnField.getModel().getAsString("eventEndTimezone"));
                s.putExtra("date2", btnField.getModel().getAsLong("dtend"));

                s.putExtra("model", ModelInstance.generateInstanceFromCV(mCtx, btnField.getModel()));
                s.putExtra("cookie", (String) btnField.mInfo.mKey);

                ((Activity) mCtx).startActivityForResult(s, 112);
            }

            // Writes the picked dates and timezones back. Availability is changed only when
            // all-day changes.
            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri rowId) {
                ContentValues  cv = entity.getEntityValues();
                cv.put("dtstart", bundle.getLong("date1"));
                cv.put("dtend", bundle.getLong("date2"));
                cv.put("eventTimezone", bundle.getString("tz1"));
                cv.put("eventEndTimezone", bundle.getString("tz2"));

                // The old allDay must be read before it is overwritten below. For example, a
                // change from 0 to all-day sets availability 1 (the id the status list labels
                // free), a change from 1 to timed sets 0 (busy), and no change leaves availability
                // as it was.
                boolean  allDay = (cv.getAsInteger("allDay") == 0) && bundle.getBoolean("allDay");
                if (allDay) {
                    cv.put("availability", 1);
                } else {
                    allDay = (cv.getAsInteger("allDay") == 1) && !bundle.getBoolean("allDay");
                    if (allDay) {
                        cv.put("availability", 0);
                    }
                }

                cv.put("allDay", bundle.getBoolean("allDay") ? 1 : 0);
                notifyDataSetChanged();
            }
        };

        mDatesField.setCustomInitializer(initializer);
        mFields.add(mDatesField);
    }

    /**
     * Two choices keyed by the same ids written when all-day changes: 0 is busy and 1 is free.
     */
    private void addStatus() {
        ArrayList<ContentValues>  listStatus = new ArrayList<ContentValues>();
        addToList(listStatus, 0L, mCtx.getString(R.string.label_status_busy));
        addToList(listStatus, 1L, mCtx.getString(R.string.label_status_free));
        final FieldInfo  fieldStatus = new FieldInfo(mCtx.getString(R.string.label_status),
                                                      "availability",
                                                      1, listStatus);

        IdValueInitializer  valueInitizlier = new IdValueInitializer();
        fieldStatus.setCustomInitializer(valueInitizlier);
        mFields.add(fieldStatus);
    }

    /**
     * Adds the rule row and the ends row. Both are keyed by virtual entries, but both read and
     * write the real "rrule" column. The ends row starts with type 5 when there is no rule.
     */
    private void addRRule() {
        ContentValues  cv = mEntity.getEntityValues();
        cv.put(KEY_VIRTUAL_RRULE_RULE, cv.getAsString("rrule"));
        cv.put(KEY_VIRTUAL_RRULE_ENDS, cv.getAsString("rrule"));

        boolean  disabled = TextUtils.isEmpty(cv.getAsString("rrule"));

        mRRuleField = new FieldInfo(mCtx.getString(R.string.label_recurrence),
                                    KEY_VIRTUAL_RRULE_RULE,
                                    1);
        CustomInitializer  initializer = new BasicCustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo info) {
                ButtonFieldView  btnField = (ButtonFieldView) parent;
                // A missing or unparseable rule shows "none". Otherwise the rule part of its
                // description is shown.
                String  rrule = btnField.getModel().getAsString("rrule");
                RRule  r = null;
                if (!TextUtils.isEmpty(rrule))
                    r = UtilsRRule.stringToRRule(rrule);
                if (r == null) {
                    btnField.mValue.setText(mCtx.getString(R.string.label_none));
                } else {
                    btnField.mValue.setText(UtilsRRule.rruleToDesc(mCtx, r, UtilsRRule.DESC_RULE));
                }

                btnField.mValue.setCompoundDrawables(null, null, null, null);
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView  btnField = (ButtonFieldView)parent;
                ContentValues  cv = btnField.getModel();
                Intent  s = new Intent(mCtx, RRuleConfigureActivity.class);
                s.putExtra("cookie", (String) btnField.mInfo.mKey);
                s.putExtra("rule", cv.getAsString("rrule"));
                // The configure screen needs a reference date. A dtstart of 0 falls back to the
                // current time.
                long  cvDate = cv.getAsLong("dtstart").longValue();
                s.putExtra("date", cvDate != 0 ? cvDate : System.currentTimeMillis());
                ((Activity) mCtx).startActivityForResult(s, 113);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri rowId) {
                // The returned rule replaces "rrule". The refresh then re-derives the ends row's
                // type from it.
                ContentValues  cv = entity.getEntityValues();
                cv.put("rrule", bundle.getString("rule"));
                notifyDataSetChanged();
            }
        };

        mRRuleField.setCustomInitializer(initializer);
        mFields.add(mRRuleField);

        int  endType = disabled ? 5 : 1;
        mRRuleEndsField = new FieldInfo(mCtx.getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS, endType);
        initializer = new BasicCustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo info) {
                // Shows the end part of the rule's description. Any of these shows "never": an
                // empty rule, an unparseable rule, or a rule whose ends description is empty.
                ButtonFieldView  btnField = (ButtonFieldView) parent;
                String  rrule = btnField.getModel().getAsString("rrule");
                RRule  r = null;
                if (!TextUtils.isEmpty(rrule))
                    r = UtilsRRule.stringToRRule(rrule);
                if (r == null) {
                    btnField.mValue.setText(R.string.label_never);
                } else {
                    String  txt = UtilsRRule.rruleToDesc(mCtx, r, UtilsRRule.DESC_ENDS);
                    if (TextUtils.isEmpty(txt))
                        btnField.mValue.setText(R.string.label_never);
                    else
                        btnField.mValue.setText(txt);
                }

                btnField.mValue.setCompoundDrawables(null, null, null, null);
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView  btnField = (ButtonFieldView)parent;
                ContentValues  cv = btnField.getModel();
                // Uses request code 114. The end configurator receives the whole rule, and its
                // result is written back into "rrule" as a whole rule too.
                Intent  s = new Intent(mCtx, RRuleEndConfigureActivity.class);
                s.putExtra("cookie", (String) btnField.mInfo.mKey);
                s.putExtra("rule", cv.getAsString("rrule"));
                long  cvDate = cv.getAsLong("dtstart").longValue();
                s.putExtra("date", cvDate != 0 ? cvDate : System.currentTimeMillis());
                ((Activity) mCtx).startActivityForResult(s, 114);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri rowId) {
                ContentValues  cv = entity.getEntityValues();
                cv.put("rrule", bundle.getString("rule"));
                notifyDataSetChanged();
            }
        };

        mRRuleEndsField.setCustomInitializer(initializer);
        mFields.add(mRRuleEndsField);
    }

    /**
     * Alarms are a sub-value collection, so this field's key is a content Uri and not a column
     * name. Template and event reminders use different Uris.
     */
    private void addAlarms() {
        FieldInfo  fieldAlarms = new FieldInfo(mCtx.getString(R.string.label_alarms),
                                               mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI,
                                               1);
        CustomInitializer  initializer = new BasicCustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo info) {
                ButtonFieldView  btnField = (ButtonFieldView) parent;
                btnField.mButton.setPadding(0, btnField.mPadding, 0, btnField.mPadding);

                // Shows the formatted reminder list, or "none" when formatting yields empty text.
                CharSequence  label = AlarmConfigureActivity.formatEventAlarms(mCtx, getEntity().getSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI), mTemplateEdit);
                if (TextUtils.isEmpty(label))
                    label = mCtx.getText(R.string.label_none);

                btnField.mValue.setText(label);

                btnField.mValue.setCompoundDrawables(null, null, null, null);
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView  btnField = (ButtonFieldView)parent;

                Intent  s = new Intent(mCtx, AlarmConfigureActivity.class);
                s.putExtra("mode", 1);
                s.putExtra("templateEdit", mTemplateEdit);
                // Sends the current reminder rows with request code 116. The cookie is the key Uri
                // as a string, because this key is a Uri and not a String.
                s.putParcelableArrayListExtra("list", getEntity().getSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI));

                s.putExtra("cookie", ((Uri) btnField.mInfo.mKey).toString());

                ((Activity) mCtx).startActivityForResult(s, 116);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri rowId) {
                // Replaces the entity's whole reminder collection with the list returned by the
                // alarm screen.
                ArrayList  list = bundle.getParcelableArrayList("list");

                ParcelableEntity  cv = getEntity();
                cv.setSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI, list);
                notifyDataSetChanged();
            }
        };

        fieldAlarms.setCustomInitializer(initializer);
        mFields.add(fieldAlarms);
    }

    /**
     * True when the template or event has at least one tag id. A null array counts as no tags.
     */
    private boolean hasTags() {
        ParcelableEntity  item = getEntity();
        long[]  tags = mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(item) :
            PICalendarContractUtils.loadEventTagsAsLong(mCtx.getContentResolver(), item);
        return ((tags != null) && (tags.length != 0));
    }

    private void addTags() {
        // Uses type 4. Tag ids are read and saved through the template or event helpers instead of
        // the "template_tags" column directly.
        mTagsField = new FieldInfo(mCtx.getString(R.string.label_tags),
                                     "template_tags",
                                     4);
        CustomInitializer  initializer = new MultiIdValueInitializer() {

            @Override
            public void setIds(ParcelableEntity entity, FieldInfo info, ArrayList<Long> list) {
                if (mTemplateEdit) {
                    PICalendarContractUtils.saveTemplateTags(entity,  list);
                } else {
                    PICalendarContractUtils.saveEventTags(mCtx.getContentResolver(), entity, list);
                }
            }

            @Override
            public ArrayList<Long> getIds(ParcelableEntity entity, FieldInfo info) {
                return Utils.fromArrayLong(mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(entity) : PICalendarContractUtils.loadEventTagsAsLong(mCtx.getContentResolver(), entity));
            }

            @Override
            protected void configureAlert(AlertDialog.Builder b) {
                super.configureAlert(b);

                // The manage button opens the tag manager with request code 106, so tags can be
                // created or edited from the chooser.
                b.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent  s = new Intent(mCtx, TagManagerActivity.class);
                        s.putExtra("mode", 0);
                        ((Activity) mCtx).startActivityForResult(s, 106);
                    }
                });
            }

            @Override
            protected String getIdKey() {
                return null;
            }

            // The same builder also serves the empty case, where it shows a message that no tags
            // exist.
            @Override
            protected void configureEmptyAlert(AlertDialog.Builder b) {
                super.configureEmptyAlert(b);

                b.setMessage(R.string.message_no_tags);
            }

        };

        mTagsField.setCustomInitializer(initializer);
        mFields.add(mTagsField);
    }

    /**
     * Checks the attendee sub-values under the template or event Uri.
     */
    private boolean hasAttendees() {
        return getEntity().hasSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);
    }

    private void addAttendees() {
        FieldInfo  fieldAlarms = new FieldInfo(mCtx.getString(R.string.label_attendees),
                                               mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI,
                                               1);
        CustomInitializer  initializer = new BasicCustomInitializer() {

            @Override
            public void init(Object parent, FieldInfo lField) {
                ButtonFieldView  btnField = (ButtonFieldView) parent;

                // Attendee text switches the button to a vertical layout. An empty list shows
                // "none" and keeps the default orientation.
                CharSequence  label = AttendeesConfigureActivity.formatEventAttendees(getEntity(), mTemplateEdit);
                if (TextUtils.isEmpty(label)) {
                    btnField.mValue.setText(R.string.label_none);
                } else {
                    // vertical layout
                    btnField.setButtonOrientation(1);

                    btnField.mValue.setText(label);
                }
            }

            @Override
            public void onClick(Object parent) {
                ButtonFieldView  btnField = (ButtonFieldView)parent;

                // Uses request code 130. The attendee editor receives the current rows and a
                // cookie made from the field's Uri key.
                Intent  s = new Intent(mCtx, AttendeesConfigureActivity.class);
                s.putExtra("templateEdit", mTemplateEdit);
                s.putParcelableArrayListExtra("list",
                                              getEntity().getSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI));
                s.putExtra("cookie", ((Uri) btnField.mInfo.mKey).toString());

                ((Activity) mCtx).startActivityForResult(s, 130);
            }

            @Override
            public void onActivityResult(ParcelableEntity entity, FieldInfo lField, Bundle data, Uri rowId) {
                // Overwrites the entity's whole attendee collection with the returned list.
                ArrayList  list = data.getParcelableArrayList("list");
                getEntity().setSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI, list);

                notifyDataSetChanged();
            }
        };

        fieldAlarms.setCustomInitializer(initializer);
        mFields.add(fieldAlarms);
    }

    private void addNote() {
        // The description is edited through NoteInitializer; the key is the plain "description"
        // column.
        FieldInfo  fieldDescription = new FieldInfo(mCtx.getString(R.string.label_note),
                                                    "description",
                                                    1);
        fieldDescription.setCustomInitializer(new NoteInitializer());
        mFields.add(fieldDescription);
    }

    /**
     * An icon counts as present when the loaded icon string is non-empty.
     */
    private boolean hasIcon() {
        ParcelableEntity  entity = getEntity();
        String  iconData = mTemplateEdit ? PICalendarContractUtils.loadTemplateIcon(entity) : PICalendarContractUtils.loadEventIcon(entity);
        return (!TextUtils.isEmpty(iconData));
    }

    /**
     * A loaded color of 0 means no color, which matches the none option allowed in the picker.
     */
    private boolean hasColor() {
        ParcelableEntity  entity = getEntity();
        int  color = mTemplateEdit ? PICalendarContractUtils.loadTemplateColor(entity) : PICalendarContractUtils.loadEventColor(entity);
        return (color != 0);
    }

    /**
     * Access level 3 is the first sensitivity choice offered. Any other value counts as a privacy
     * setting worth showing.
     */
    private boolean hasPrivacy() {
        ParcelableEntity  item = getEntity();
        ContentValues  cv = item.getEntityValues();
        return (cv.getAsInteger("accessLevel").intValue() != 3);
    }

}

/*
 * Shows a read-only preview of one calendar event instance as a stack of labelled fields, each
 * with an optional action menu. A caller inflates the layout, runs init to register the field
 * views and then setModel, which reads extra event columns and sub-rows from the provider, builds
 * a coloured title from the calendar row and fills each remaining field in turn, hiding the ones
 * with nothing to show. addStatus stores the effective start and end times in shared fields, and
 * addDatesDuration reads them afterwards, so that order must hold. Menu and toolbar picks come
 * back through itemSelected and the do* methods, which dispatch to ActionEvent using the same
 * model.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ical.values.RRule;

import java.util.HashMap;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * A custom layout that represents the user preview of an event/instance item.
 */
public class InstancePreviewLayout extends BasePreviewLayout  {
    /**
     * Tag icon edge size before Utils.scale and the layout's mScale factor are applied in addTags.
     */
    private static final int TAG_SIZE = 20;

    // Members
    ModelInstance            mModel;
    /**
     * Event row read in setModel with the columns _id, calendar_id, rrule, description and
     * accessLevel, plus sub-values such as attachments and reminders that the field builders read
     * by content URI.
     */
    ParcelableEntity         mExtraFields;
    /**
     * Created in setModel, so hasSubmenu, getSubmenuValues, getSubmenuLabels and the default
     * branch of itemSelected need setModel to have run first.
     */
    ActionMenu.SetFieldMenuListener mSetFieldMenu;
    /**
     * Effective start and end in epoch milliseconds, written only by addStatus and read by
     * addDatesDuration, which setModel calls afterwards.
     */
    long mDateStart;
    long mDateEnd;

    /**
     * Constructor
     */
    public InstancePreviewLayout(Context context) {
        super(context);
    }
    public InstancePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public InstancePreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * init: Initialize the view layout
     */
    @Override
    public void init()
    {
        super.init();

        // Initialize the fields
        initFields(new int[] {
            R.id.fieldTitle, R.id.fieldStatus, R.id.fieldLocations, R.id.fieldDates, R.id.fieldDuration, R.id.fieldRecur, R.id.fieldAlarms,
            R.id.fieldAttendees, R.id.fieldTags, R.id.fieldAttachments,
            R.id.fieldSensitivity, R.id.fieldNote });
    }

    /**
     * setModel: Initialize the database model for the layout
     */
    public void setModel(ModelInstance model)
    {
        mModel = model;
        // The context is cast to Activity here and in every action handler, so this layout must be
        // inflated with an Activity context.
        mSetFieldMenu = new ActionMenu.SetFieldMenuListener((Activity)getContext(), mModel);

        Context context = getContext();
        mExtraFields = PICalendarContractUtils.getEvent(context, new String[] {
                "_id", "calendar_id", "rrule", "description", "accessLevel" }, mModel.mId);

        ThemePrefs.getInstance(context);

        // Build the title string
        // ----------------------------------------
        SpannableStringBuilder titleStr = new SpannableStringBuilder();

        titleStr.append(UtilsText.emojiToString(mModel.mEventIcon));
        titleStr.append(UtilsText.emojiToString(mModel.mTagIcon));
        // The calendar icon is looked up by the event's calendar_id, after the event and tag
        // icons, so all three emoji sit before titleStart.
        titleStr.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(context).getIcon(mExtraFields.getEntityValues().getAsLong("calendar_id"))));

        // Marks where the real title begins, so that the bold span skips the leading icons while
        // the size span covers them too.
        int titleStart = titleStr.length();
        SpannableStringBuilder titleText = new SpannableStringBuilder();
        titleText.append(mModel.getTitle());
        // Only phone numbers are linked in the title; the location below also links map addresses.
        Linkify.addLinks(titleText, Linkify.PHONE_NUMBERS);
        titleStr.append(titleText);

        // Make the title large
        titleStr.setSpan(new RelativeSizeSpan(1.3f), 0, titleStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Both spans end-exclusive, so the location and calendar text appended later stay at
        // normal size and weight.
        titleStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), titleStart, titleStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        boolean hasLocation = false;
        if (!TextUtils.isEmpty(mModel.location)) {
            SpannableStringBuilder locationText = new SpannableStringBuilder();
            locationText.append(mModel.location);
            Linkify.addLinks(locationText, Linkify.MAP_ADDRESSES|Linkify.PHONE_NUMBERS);

            titleStr.append(" (");
            titleStr.append(locationText);
            titleStr.append(")");

            hasLocation = true;
        }

        // Get calendar information and add to title
        // ----------------------------------------
        int color = 0;
        ContentResolver cr = context.getContentResolver();
        // Columns are read by index below: 0 id, 1 display name, 2 colour, 3 owner account. The
        // selection is built by joining the calendar_id value into the query text.
        final Cursor cal = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {
                "_id", "calendar_displayName", "calendar_color", "ownerAccount" },
            "_id=" + mExtraFields.getEntityValues().getAsLong("calendar_id"), null, null);

        if(cal != null) {
            // Get calendar name and owner account
            if (cal.moveToFirst()) {
                titleStr.append("\n");

                // Get color
                long calId = cal.getLong(0);
                // A cached colour takes priority; the provider colour is used only when the cache
                // gives 0.
                color = CalendarInfoCache.getInstance(context).getColor(calId);
                if(color == 0) {
                    color = cal.getInt(2);
                    // Forces full alpha on the provider colour, e.g. 0x3366cc becomes 0xff3366cc,
                    // which also makes it non-zero, so the model colour fallback below is reached
                    // only when no calendar row was found.
                    color |= 0xff000000;
                }

                String disp = cal.getString(1);
                titleStr.append(disp);

                // Append the account
                String account = cal.getString(3);
                if (account != null) {
                    // Accounts ending in calendar.google.com are blanked, so no account suffix is
                    // shown for them.
                    if(account.endsWith("calendar.google.com")) {
                        account = "";
                    }

                }
                // The account is appended in brackets only when it is non-empty and differs from
                // the display name, avoiding text like "Work (Work)".
                if (!TextUtils.isEmpty(account) && !account.equals(disp)) {
                    titleStr.append(" (");
                    titleStr.append(account);
                    titleStr.append(")");
                }
            }
            cal.close();
        }

        // Make the title view
        // ----------------------------------------
        int []iconLabels = new int[] {
                R.string.menu_edit_title, R.string.menu_edit_locations, R.string.menu_edit_calendar,
                R.string.menu_set_tags, 0, R.string.menu_set_field };
        // Parallel to iconLabels index by index; 4000, 4001 and 1516 are handled in itemSelected,
        // while 1507 and 1517 fall through to mSetFieldMenu. A 0 sits at the same position in both
        // arrays.
        int []iconIds = new int[] {
                4000, 4001, 1516, 1507, 0,
                1517};
        if (hasLocation) {
            iconLabels = Utils.combineInt(new int[] { R.string.menu_show_on_map, 0 }, iconLabels);
            // The show-on-map pair is put in front of both arrays together so labels and ids stay
            // aligned, and 4006 reaches showOnMap in itemSelected.
            iconIds = Utils.combineInt(new int[] { 4006, 0 }, iconIds);
        }
        setupField(R.id.fieldTitle, null, titleStr, iconLabels, iconIds);

        // Set the main color of the view to the calendar color
        View titleView = findViewById(R.id.fieldTitle);
        if (color == 0) {
            color = mModel.getColor();
        }
        titleView.setBackgroundColor(color);
        TextView titleTV = (TextView)titleView.findViewById(R.id.textValue);
        // The title text colour is picked against the background colour so it stays readable on
        // any calendar colour.
        titleTV.setTextColor(Utils.getContrastColor(color));

        // add the main items
        // ----------------------------------------
        addStatus();
        addLocations(R.id.fieldLocations, mModel.location, mExtraFields);
        // Must run after addStatus, since it reads mDateStart and mDateEnd set there.
        addDatesDuration();
        addRecur();
        addAlarms();
        addAttendees();
        addTags();
        // Attachments are passed as the sub-values stored under the attachments URI of the same
        // event row.
        addAttachments(R.id.fieldAttachments, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
        addSensitivity();
        addNote();
    }

    static public InstancePreviewLayout getInstance(LayoutInflater inflater, ModelInstance model)
    {
        // Inflated with no parent, so the caller is responsible for attaching the returned view.
        InstancePreviewLayout layout = (InstancePreviewLayout)inflater.inflate(R.layout.preview_instance, null);
        // init runs before setModel, matching the order in which fields are registered and then
        // filled.
        layout.init();
        layout.setModel(model);
        return layout;
    }

    /**
     * addStatus: Add the "time before" status field
     */
    private void addStatus()
    {
        Context context = getContext();

        if (mModel.allDay) {
            // For all-day events the model's day numbers are used, so the preference for local or
            // absolute time does not apply.
            mDateStart = UtilsDate.julianDayToDate(mModel.getStartDay());

            // End one second before the following day starts
            mDateEnd = UtilsDate.julianDayToDate(mModel.getEndDay() + 1) - 1000;
        } else {
            // With the preference set, the model's local start and end are used; otherwise the
            // absolute millisecond values.
            if (Prefs.getInstance(context).getBoolean("calendarLocalTimezone")) {
                mDateStart = mModel.getStartMillis();
                mDateEnd = mModel.getEndMillis();
            } else {
                mDateStart = mModel.getStartAbsoluteMillis();
                mDateEnd = mModel.getEndAbsoluteMillis();
            }
        }

        // Picks one of three states by comparing now with the start and end: before the start it
        // shows time until start, between them time until end, and otherwise time elapsed since
        // the end.
        if (System.currentTimeMillis() < mDateStart) {
            setupField(
                R.id.fieldStatus, context.getString(R.string.label_preview_starts_in),
                UtilsDate.formatInterval(context, mDateStart - System.currentTimeMillis(), false), 0, null);
        } else if (System.currentTimeMillis() < mDateEnd) {
            setupField(
                R.id.fieldStatus, context.getString(R.string.label_preview_finishes_in),
                UtilsDate.formatInterval(context, mDateEnd - System.currentTimeMillis(), false), 0, null);
        } else {
            setupField(
                R.id.fieldStatus, context.getString(R.string.label_preview_finished), String.format(context.getString(R.string.label_preview_finished_template),
                UtilsDate.formatInterval(context, System.currentTimeMillis() - mDateEnd, false)), 0, null);
        }
    }

    /**
     * addDatesDuration: Add the from/to dates and duration fields
     */
    private void addDatesDuration()
    {
        Context context = getContext();
        // All-day length comes from the day count rather than mDateEnd - mDateStart, which is one
        // second short: a one-day event gives (d - d + 1) * 86400000 = 86400000 ms, whereas the
        // stored times would give 86399000.
        long durationMillis = mModel.allDay ?
                ((mModel.getEndDay() - mModel.getStartDay() + 1) * 86400000L) : (mDateEnd - mDateStart);

        // Today's day number lets getDayName give a relative name for the start and end days when
        // one applies; otherwise only the formatted date is used.
        int today = UtilsDate.getTodayJulianDay();

        SpannableStringBuilder startSsb = new SpannableStringBuilder();
        {
            String d = UtilsDate.getDayName(context, UtilsDate.getJulianDay(mDateStart), today);
            if (!TextUtils.isEmpty(d)) {
                startSsb.append(d);
                startSsb.append(", ");
            }
            startSsb.append(UtilsDate.dateToWeekDateMonth(context, mDateStart));
        }

        SpannableStringBuilder endSsb = new SpannableStringBuilder();
        {
            String d = UtilsDate.getDayName(context, UtilsDate.getJulianDay(mDateEnd), today);
            if (!TextUtils.isEmpty(d)) {
                endSsb.append(d);
                endSsb.append(", ");
            }
            endSsb.append(UtilsDate.dateToWeekDateMonth(context, mDateEnd));
        }

        String durationStr = UtilsDate.formatInterval(context, durationMillis, false);

        // Only timed events get times. An all-day event keeps plain date strings, so a one-day
        // all-day event has equal strings and shows a single line.
        if (!mModel.allDay) {
            // Update the start date info
            //---------------------------------------------------------------------------
            if (!startSsb.toString().equals(endSsb.toString())) {
                startSsb.append(")");
                startSsb.insert(0, " (");
            } else {
                startSsb.clear();
                startSsb.clearSpans();
            }

            String startTimeStr = UtilsDate.dateToHoursMinutesStr(context, mDateStart);
            startSsb.insert(0, startTimeStr);
            // Only the time part of the start text is enlarged; the bracketed date after it keeps
            // normal size.
            startSsb.setSpan(new RelativeSizeSpan(1.3f), 0, startTimeStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Update the end date info
            //---------------------------------------------------------------------------
            endSsb.append(")");
            endSsb.insert(0, " (");

            String endTimeStr = UtilsDate.dateToHoursMinutesStr(context, mDateEnd);
            endSsb.insert(0, endTimeStr);
            endSsb.setSpan(new RelativeSizeSpan(1.3f), 0, endTimeStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Set the from/to date fields
        //---------------------------------------------------------------------------
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionEvent.editDateTime((Activity)getContext(), mModel);
            }
        };

        SpannableStringBuilder combinedDateStr = new SpannableStringBuilder();
        combinedDateStr.append(startSsb);
        // The strings are compared again after the time prefixes are added, e.g. "10:00" against
        // "11:00 (Mon, 5 May)", which differ, giving two lines. Identical text is shown only once.
        if (!startSsb.toString().equals(endSsb.toString())) {
            combinedDateStr.append("\n");
            combinedDateStr.append(endSsb);
        }
        // The dates field has a single click listener and no menu; the same edit is also reachable
        // through id 4005 in itemSelected.
        setupField(R.id.fieldDates, context.getString(R.string.label_from) + "/" + context.getString(R.string.label_to), combinedDateStr, clickListener);

        // Duration
        //---------------------------------------------------------------------------
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionEvent.editDuration((Activity)getContext(), mModel);
            }
        };
        setupField(R.id.fieldDuration, context.getString(R.string.label_duration), durationStr, clickListener);
    }

    /**
     * addRecur: Add the recurrence rule field
     */
    private void addRecur()
    {
        // Each add method hides its field first and shows it again only when there is content, so
        // an empty field never stays visible.
        hideField(R.id.fieldRecur);

        if (!mModel.isRepeating()) {
            return;
        }

        // Get the recurrence RRule
        RRule rrule = UtilsRRule.stringToRRule(mExtraFields.getEntityValues().getAsString("rrule"));
        if (rrule == null) {
            return;
        }

        // Create the description string for the rule
        // ----------------------------------------
        Context context = getContext();
        String str = UtilsRRule.rruleToDesc(context, rrule);

        setupField(R.id.fieldRecur, context.getString(R.string.label_recurrence), str,
                   new int[] { R.string.menu_edit_recurrence, R.string.menu_edit_recurrence_end }, new int[] { 4007, 4010 });
    }

    /**
     * addAlarms: Add the alarms field
     */
    private void addAlarms()
    {
        hideField(R.id.fieldAlarms);

        // Reminder rows are read only when the model's hasAlarm flag is set.
        if (!mModel.hasAlarm) {
            return;
        }

        Context context = getContext();

        // Get alarms details
        // ----------------------------------------
        // Create the description string for the alarm
        CharSequence str =
            AlarmConfigureActivity.formatEventAlarms(context, mExtraFields.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI), false);
        // The field is shown only when the formatted alarm text is non-empty.
        if (!TextUtils.isEmpty(str)) {
            setupField(R.id.fieldAlarms, context.getString(R.string.label_alarms), str,
                    new int[] { R.string.menu_edit_alarms, R.string.menu_remove_alarms }, new int[] { 4011, 4012 });
        }
    }

    /**
     * addAttendees: Add the attendees field
     */
    private void addAttendees()
    {
        hideField(R.id.fieldAttendees);

        // The attendee text is built from the whole extra-fields entity; empty or null text means
        // there are no attendees to show.
        CharSequence str = AttendeesConfigureActivity.formatEventAttendees(mExtraFields, false);
        if (TextUtils.isEmpty(str)) {
            // No attendees
            return;
        }

        // Labels and ids are parallel; 4015, 4016 and 4017 map to sendEmail, editAttendees and
        // deleteAttendees in itemSelected.
        setupField(R.id.fieldAttendees, getContext().getString(R.string.label_attendees), str,
                new int[] { R.string.menu_send_email, 0, R.string.menu_edit_attendees, R.string.menu_remove_attendees },
                new int[] { 4015, 0, 4016, 4017 });
    }

    /**
     * addTags: Add the tags field
     */
    private void addTags()
    {
        hideField(R.id.fieldTags);
        final Context context = getContext();
        HashMap<Long, ItemTagDetail.TagInfo> tagMap = new HashMap<Long, ItemTagDetail.TagInfo>();
        // Fills tagMap keyed by tag id with each tag's colour and title for this event.
        ItemTagDetail.loadEventTagDetails(context, mModel.mId, tagMap);

        if(tagMap.size() == 0) return;

        // Create string with embedded images
        final int TAG_ICON_SIZE = (int)(Utils.scale(context, TAG_SIZE) * mScale);
        SpannableStringBuilder tagsText = new SpannableStringBuilder();

        // Tags in the default theme color get a contrasting icon color
        ThemePrefs themePrefs = ThemePrefs.getInstance(context);
        // HashMap iteration order is unspecified, so tags may be listed in any order.
        for (ItemTagDetail.TagInfo tagInfo : tagMap.values()) {
            int color = tagInfo.mColor;

            if (color == themePrefs.getColor(1)) {
                color = Utils.getContrastColor(color);

                // The contrast color is softened: pure black becomes dark grey 0xff222222 and
                // pure white becomes light grey 0xffeeeeee. Any other value is used as is.
                if (color == Color.BLACK) {
                    color = 0xff222222;
                } else if (color == Color.WHITE) {
                    color = 0xffeeeeee;
                }
            }

            // A new drawable for each tag, so each one keeps its own colour filter.
            Drawable d = new FilteredDrawable(context, R.drawable.icon_tag);
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            d.setBounds(0, 0, TAG_ICON_SIZE, TAG_ICON_SIZE);

            // Every tag after the first starts on its own line.
            if (tagsText.length() != 0) tagsText.append("\n");
            tagsText.append(" ");
            // The single space just appended is replaced on screen by the tag icon, aligned to the
            // text baseline, followed by the tag title.
            tagsText.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), tagsText.length() - 1, tagsText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tagsText.append(tagInfo.mTitle);
        }

        setupField(R.id.fieldTags, context.getString(R.string.label_tags), tagsText,
                new int[] { R.string.menu_edit_tags, R.string.menu_remove_tags }, new int[] { 6003, 4014 });
    }

    /**
     * addSensitivity: Add the sensitivity field
     */
    private void addSensitivity()
    {
        hideField(R.id.fieldSensitivity);

        // Get the access level; only private events are shown
        // ----------------------------------------
        int access = mExtraFields.getEntityValues().getAsInteger("accessLevel");
        if(access != 2) return;

        Context context = getContext();
        // The label comes from SENS_LABELS at the same index 2 that the access check requires.
        setupField(R.id.fieldSensitivity, context.getString(R.string.label_sensitivity), context.getString(BaseModel.SENS_LABELS[2]), 0, null);
    }

    /**
     * addNote: Add the notes field
     */
    private void addNote()
    {
        hideField(R.id.fieldNote);

        String str = PICalendarContractUtils.cleanNotes(mExtraFields.getEntityValues().getAsString("description"));
        // Notes that are empty or only whitespace after cleaning leave the field hidden.
        if(TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) return;

        SpannableString sstr = new SpannableString(UtilsText.formatCS(str));
        // All link types are detected in the note, unlike the title and location.
        Linkify.addLinks(sstr, Linkify.ALL);

        // The field view returned by setupField is kept so that its menu button can be
        // repositioned.
        View view = setupField(R.id.fieldNote, null, sstr, new int[] { R.string.menu_edit_note, R.string.menu_copy_note }, new int[] { 4013, 4027 });

        // Move the menu button from the bottom to the top
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.findViewById(R.id.btnMenu).getLayoutParams();
        // Passing 0 removes the bottom-alignment rule; without this the button would keep both
        // rules.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }

    /*
     * ****************************************************************************
     * * Standard Actions
     * ****************************************************************************
     */
    @Override
    public void configureToolbar(BiDirToolbar toolbar) {
        // Five buttons are added in this order: edit, delete, duplicate, move and send, each
        // running one of the do* methods below.
        toolbar.addButton(R.drawable.btn_edit, R.string.button_edit, new OnClickListener() {
            @Override
            public void onClick(View v) {
                doEdit();
            }});
        toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new OnClickListener() {
            @Override
            public void onClick(View v) {
                doDelete();
            }});
        toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCopy();
                }});
        toolbar.addButton(R.drawable.btn_move, R.string.button_move, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doMove();
                }});
        toolbar.addButton(R.drawable.btn_send, R.string.button_send, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSend();
                }});
    }

    private void doEdit() {
        ActionEvent.edit((Activity)getContext(), mModel);
    }

    private void doDelete() {
        // The callback passed to delete closes the preview when it runs.
        ActionEvent.delete(ItemPreviewContainerNew.getPopupWrapper((Activity)getContext()), mModel, new Runnable() {
            @Override
            public void run() {
                ItemPreviewContainerNew.exitPreview((Activity)getContext());
            }});
    }

    void doCopy() {
        ActionEvent.copy((Activity)getContext(), mModel);
        // Inside MainActivity the preview is closed with a delay after copying; in any other host
        // the whole activity is finished.
        if (getContext() instanceof MainActivity) {
            ((MainActivity)getContext()).exitPreviewDelayed();
        }else {
            ((Activity)getContext()).finish();
        }
    }

    void doMove() {
        ActionEvent.move((Activity)getContext(), mModel);
    }

    void doSend() {
        ActionEvent.send((Activity)getContext(), mModel);
    }

    /*
     * ****************************************************************************
     * * Action Menu
     * ****************************************************************************
     */
    @Override
    public boolean hasSubmenu(int id) {
        // Submenu queries are all delegated to the field menu listener built in setModel.
        return mSetFieldMenu.hasSubmenu(id);
    }

    @Override
    public int []getSubmenuValues(int id) {
        return mSetFieldMenu.getSubmenuValues(id);
    }

    @Override
    public CharSequence []getSubmenuLabels(int id) {
        return mSetFieldMenu.getSubmenuLabels(id);
    }

    @Override
    public void itemSelected(int itemId) {
        Activity activity = (Activity)getContext();
        // Ids handled here are the ones placed in the field menus above; any other id goes to
        // mSetFieldMenu.
        switch(itemId) {
            case 4000:
                ActionEvent.editTitle(activity, mModel);
                break;
            case 4001:
                ActionEvent.editLocations(activity, mModel);
                break;
            case 1516:
                ActionEvent.editCalendar(activity, mModel);
                break;
            case 4013:
                ActionEvent.editNote(activity, mModel);
                break;
            case 6003:
                ActionEvent.editTags(activity, mModel);
                break;
            case 4014:
                ActionEvent.deleteTags(activity, mModel);
                break;
            case 4005:
                ActionEvent.editDateTime(activity, mModel);
                break;
            case 4004:
                ActionEvent.editDuration(activity, mModel);
                break;
            case 4027:
                // Copies the raw description column, not the cleaned and formatted note text shown
                // in the field.
                Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(activity), mExtraFields.getEntityValues().getAsString("description"));
                break;
            case 4011:
                ActionEvent.editAlarms(activity, mModel);
                break;
            case 4012:
                ActionEvent.deleteAlarms(activity, mModel);
                break;
            case 4016:
                ActionEvent.editAttendees(activity, mModel);
                break;
            case 4017:
                ActionEvent.deleteAttendees(activity, mModel);
                break;
            case 4018:
                ActionEvent.editAttachments(activity, mModel);
                break;
            case 4015:
                ActionEvent.sendEmail(activity, mModel);
                break;
            case 4007:
                ActionEvent.editRecurrence(activity, mModel);
                break;
            case 4010:
                ActionEvent.editRecurrenceEnd(activity, mModel);
                break;
            case 4006:
                // The map action receives only the event id, not the whole model.
                ActionEvent.showOnMap(activity, mModel.mId);
                break;
            default:
                // Respond to the menu items
                mSetFieldMenu.itemSelected(itemId);
        }
    }
}

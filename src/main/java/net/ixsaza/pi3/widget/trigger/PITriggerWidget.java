/*
 * Constants for the trigger widget. VIEW_IDS, VIEW_LABELS, VIEW_ICONS and VIEW_URIS are parallel
 * arrays of twelve entries, and position i in each describes the same view, so they must keep the
 * same length and order. Also holds the broadcast action and the keys shared by the configuration
 * activity and the widget provider.
 */
package net.ixsaza.pi3.widget.trigger;

import android.net.Uri;

import net.ixsaza.pi3.R;

/**
 * PI widget.
 */
public class PITriggerWidget {
    /**
     * Ids 1 to 8 open screens and 20 to 23 create items; the provider looks an id up by its
     * position in VIEW_IDS and draws only a stored id above 0.
     */
    public static final int DAY = 1;
    public static final int WEEK = 2;
    public static final int MONTH = 3;
    public static final int AGENDA = 4;
    public static final int TASKS = 5;
    public static final int CONTACTS = 6;
    public static final int NOTES = 7;
    public static final int SEARCH = 8;
    public static final int NEW_EVENT = 20;
    public static final int NEW_TASK = 21;
    public static final int NEW_CONTACT = 22;
    public static final int NEW_NOTE = 23;

    public static final int[] VIEW_IDS =
            {DAY, WEEK, MONTH, AGENDA, TASKS, CONTACTS, NOTES, SEARCH, NEW_EVENT, NEW_TASK, NEW_CONTACT, NEW_NOTE};

    public static final int[] VIEW_LABELS =
            {R.string.label_trigger_view_day, R.string.label_trigger_view_week, R.string.label_trigger_view_month, R.string.label_trigger_view_agenda,
                    R.string.label_trigger_view_task, R.string.label_trigger_view_contact, R.string.label_trigger_view_note, R.string.label_trigger_view_search,
                    R.string.label_trigger_new_event, R.string.label_trigger_new_task, R.string.label_trigger_new_contact, R.string.label_trigger_new_note};

    public static final int[] VIEW_ICONS =
            {R.drawable.trigger_day, R.drawable.trigger_week, R.drawable.trigger_month, R.drawable.trigger_agenda, R.drawable.trigger_task,
                    R.drawable.trigger_contact, R.drawable.trigger_note, R.drawable.trigger_search, R.drawable.trigger_new_event,
                    R.drawable.trigger_new_task, R.drawable.trigger_new_contact, R.drawable.trigger_new_note};

    /**
     * ConfigureActivity sends this action to the provider, whose onReceive then redraws every
     * stored widget id.
     */
    public static final String UPDATE_ACTION = "net.ixsaza.informant.widget.trigger.APPWIDGET_UPDATE";
    /**
     * Preference key for the list of all widget ids the provider has seen.
     */
    public static final String KEY_ALL_WIDGET_IDS = "allWidgetIds4";
    /**
     * Same string as AppWidgetManager.EXTRA_APPWIDGET_ID, so reading the launching intent with
     * this key finds the id the widget host supplies.
     */
    public static final String KEY_APP_WIDGET_ID = "appWidgetId";

    /**
     * These URIs become the intent data sent to MainActivity, and they also keep the
     * PendingIntents of different views apart.
     */
    public static final Uri URI_DAY = Uri.parse("pi3://day_view");
    public static final Uri URI_WEEK = Uri.parse("pi3://week_view");
    public static final Uri URI_MONTH = Uri.parse("pi3://month_view");
    public static final Uri URI_AGENDA = Uri.parse("pi3://agenda_view");
    public static final Uri URI_TASK = Uri.parse("pi3://task_view");
    public static final Uri URI_CONTACT = Uri.parse("pi3://contact_view");
    public static final Uri URI_NOTE = Uri.parse("pi3://note_view");
    public static final Uri URI_SEARCH = Uri.parse("pi3://search_view");
    public static final Uri URI_NEW_EVENT = Uri.parse("pi3://new_event");
    public static final Uri URI_NEW_TASK = Uri.parse("pi3://new_task");
    public static final Uri URI_NEW_CONTACT = Uri.parse("pi3://new_contact");
    public static final Uri URI_NEW_NOTE = Uri.parse("pi3://new_note");

    public static final Uri[] VIEW_URIS =
            {URI_DAY, URI_WEEK, URI_MONTH, URI_AGENDA, URI_TASK, URI_CONTACT, URI_NOTE, URI_SEARCH,
                    URI_NEW_EVENT, URI_NEW_TASK, URI_NEW_CONTACT, URI_NEW_NOTE
            };
}

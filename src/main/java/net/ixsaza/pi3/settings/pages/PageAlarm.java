/*
 * Builds the alarm settings list as two groups of rows, each row bound to a Prefs key through an
 * initializer, and then refreshes the list once. Most rows are check boxes or integer combos. The
 * sound row uses its own SettingInitializer: a tap starts the system ringtone picker with
 * REQUEST_RINGTONE, onActivityResult writes the pick into alarmSound, and getValue reads that key
 * again on each redraw. The combos whose values are minutes get their labels from minuteLabels,
 * which turns each value into a formatted interval.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Settings page for how alarms notify: sound, silence, vibration, light, the default snooze, and
 * the alarms of new events.
 */
public class PageAlarm extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageAlarm(SettingsActivity activity, SettingsPage page) {
        super(activity, page);

        // One Prefs instance is fetched here and handed to every initializer, so all rows on this
        // page read and write the same store.
        Prefs prefs = mParent.getPrefs();

        // The first group has a null title, so these notification rows appear under no heading,
        // unlike the events group below.
        GroupedListGroup notify = new GroupedListGroup(this, null, null, false, false, null, null);

        // The sound row shows the chosen ringtone, or "default" while alarmSound is empty. A tap
        // opens the system ringtone picker; its choice is stored in onActivityResult.
        notify.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_sound),
                new SettingInitializer() {
                    // The row offers no menu trigger, no selection state and no right-hand
                    // drawable; it only shows a value and reacts through onTap.
                    public boolean isInMenuTrigger(View view, int pos, int count) {
                        return false;
                    }

                    public boolean isEnabled() {
                        return true;
                    }

                    public boolean isSelectable() {
                        return false;
                    }

                    public boolean getRightPriority() {
                        return false;
                    }

                    public Drawable getRightDrawable() {
                        return null;
                    }

                    public CharSequence getValue() {
                        String sound = mParent.getPrefs().getString("alarmSound");
                        if (TextUtils.isEmpty(sound))
                            return mParent.getString(R.string.label_default);
                        // getRingtone can return null for a URI it cannot resolve; the row then
                        // shows the stored URI string instead of a title.
                        Ringtone ringtone = RingtoneManager.getRingtone(mParent, Uri.parse(sound));
                        return ringtone != null ? ringtone.getTitle(mParent) : sound;
                    }

                    public void onTap(Context ctx, GroupedListAdapter adapter) {
                        // The picker opens on the current choice. An empty alarmSound becomes the
                        // system default notification URI, so the default entry starts out
                        // checked.
                        String sound = mParent.getPrefs().getString("alarmSound");
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(sound)
                                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound));
                        // The same request code is matched in onActivityResult to pick out this
                        // result.
                        mParent.startActivityForResult(intent, REQUEST_RINGTONE);
                    }
                }));

        notify.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_silent),
                new InitializerCheckBox(prefs, "alarmSilent")));

        // alarmVibrateHow counts the vibrations, 0 (none) to 4.
        notify.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_vibrate),
                new InitializerComboInt(prefs, "alarmVibrateHow", new int[] {0, 1, 2, 3, 4},
                        UtilsText.getStringSparseArray(mParent, new int[] {
                                R.string.label_off,
                                R.string.label_alarm_vibrate_once,
                                R.string.label_alarm_vibrate_twice,
                                R.string.label_alarm_vibrate_3_times,
                                R.string.label_alarm_vibrate_4_times}))));

        // Each value in the array is paired with the label at the same position, so 0 shows the
        // default label and 1 to 3 show the three alarm_led labels.
        notify.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_led),
                new InitializerComboInt(prefs, "alarmLed", new int[] {0, 1, 2, 3},
                        UtilsText.getStringSparseArray(mParent, new int[] {
                                R.string.label_default,
                                R.string.label_alarm_led_500,
                                R.string.label_alarm_led_1000,
                                R.string.label_alarm_led_2000}))));

        // Snooze values are minutes, labelled as intervals (15 reads "15 minutes").
        notify.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_snooze),
                new InitializerComboInt(prefs, "alarmDefaultSnooze", Prefs.ALARM_SNOOZE, minuteLabels(Prefs.ALARM_SNOOZE))));
        // The group is added only after all five rows are in it.
        mGroups.add(notify);

        // This group has a title and holds the rows that apply to newly created events.
        GroupedListGroup events = new GroupedListGroup(this, mParent.getString(R.string.label_events), null, false, false, null, null);
        events.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_google_calendar),
                new InitializerCheckBox(prefs, "alarmGoogle Calendar")));
        events.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_event),
                new InitializerCheckBox(prefs, "alarmDefaultEvent")));
        // Values are minutes; 1440 is one day. minuteLabels turns 1440 into 1440 * 60000 =
        // 86,400,000 ms before formatting it as an interval.
        int[] eventAlarms = {0, 5, 10, 15, 30, 60, 120, 1440};
        // setIndentLevel(1) indents this row one level under the default-event check box above it.
        events.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_event_value),
                new InitializerComboInt(prefs, "alarmDefaultEventValue", eventAlarms, minuteLabels(eventAlarms))).setIndentLevel(1));
        mGroups.add(events);

        // Called once, after both groups are added, so the first draw already shows every row.
        refresh();
    }

    /**
     * Keys are the minute values themselves, not positions, so a lookup by the stored pref value
     * finds its label. A repeated value overwrites its earlier entry, and an empty array gives an
     * empty map.
     */
    SparseArray<CharSequence> minuteLabels(int[] minutes) {
        SparseArray<CharSequence> labels = new SparseArray<CharSequence>();
        // The factor 60000L makes the multiplication long, so large minute counts cannot overflow
        // int before the interval is formatted.
        for (int m : minutes)
            labels.put(m, UtilsDate.formatInterval(mParent, m * 60000L, false));
        return labels;
    }

    /**
     * Constant this adapter reports through SettingsPageAdapter; the appearance and application
     * pages return 1 and 2.
     */
    public int getPage() {
        return 11;
    }

    /**
     * The page has no menu commands, so the action-bar menu is hidden, and the list is redrawn so
     * each row reads its pref again.
     */
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * No menu commands exist on this page, so there is nothing to handle.
     */
    public void itemSelected(int command) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The default ringtone is stored as an empty alarmSound, which the alert uses as the
        // system default sound.
        if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
            // Other request codes, a cancelled picker or a null intent skip this block, so
            // alarmSound keeps its old value.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI is stored as null too, so it is treated like the default choice.
            mParent.getPrefs().setString("alarmSound", uri == null || RingtoneManager.isDefault(uri) ? null : uri.toString());
        }
    }

    /**
     * Nothing is reloaded on resume, because the rows read their prefs whenever they are drawn.
     */
    public void onResume() {
    }

    /**
     * Request code that ties the ringtone picker's result back to this page.
     */
    final static int REQUEST_RINGTONE = 1060;
}

/*
 * Lazily created singleton preference store for the trigger widget; it holds the selected view and
 * the label flag for each widget id, plus the list of known widget ids.
 */
package net.ixsaza.pi3.widget.trigger;

import android.content.Context;

import net.ixsaza.pi3.prefs.BasePrefs;

/**
 * Prefs file for widget classes.
 */
public class TriggerWidgetPrefs extends BasePrefs {
    public static final String MAIN_PREFS_FILE = "net.ixsaza.pir.widget.trigger.TriggerWidgetPrefs";
    private static TriggerWidgetPrefs mSingleton;
    public static final String SELECTED_VIEW = "selectedView";
    public static final String SHOW_LABEL = "showLabel";

    /**
     * Built from the Context of the first call; the Context passed on later calls is not used.
     */
    public static TriggerWidgetPrefs getInstance(Context c) {
        if (mSingleton == null) {
            mSingleton = new TriggerWidgetPrefs(c);
        }
        return mSingleton;
    }

    private TriggerWidgetPrefs(Context c) {
        super(c, MAIN_PREFS_FILE);
    }

    /**
     * No defaults are set; the per-widget values appear only once ConfigureActivity writes them.
     */
    @Override
    public synchronized void setDefaultsOverride() {
        // no suboptions
    }
}

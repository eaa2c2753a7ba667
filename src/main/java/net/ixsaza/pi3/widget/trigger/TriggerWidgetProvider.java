/*
 * Draws trigger widgets. onUpdate adds newly reported widget ids to the stored list and redraws
 * those ids, while onReceive redraws every stored id on any broadcast, including UPDATE_ACTION.
 * Since super.onReceive already calls onUpdate for update broadcasts, those ids end up drawn
 * twice. performUpdate skips unconfigured widgets; for the others it sets the icon, the label, the
 * label's visibility and a click intent that opens MainActivity on the selected view.
 */
package net.ixsaza.pi3.widget.trigger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;

/**
 * Widget provider.
 */
public class TriggerWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // remember any widget ids not stored yet
        TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
        ArrayList<Integer> ids = prefs.getIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS);
        boolean doUpdate = false;
        for (int id : appWidgetIds) {
            // Ids already in the list are skipped, so nothing is added twice and preferences are
            // written only when an id is new.
            if (!ids.contains(id)) {
                ids.add(id);
                doUpdate = true;
            }
        }
        if (doUpdate) {
            prefs.setIntArrayList(PITriggerWidget.KEY_ALL_WIDGET_IDS, ids);
        }
        // update this instance
        performUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
        int[] ids = prefs.getIntArray(PITriggerWidget.KEY_ALL_WIDGET_IDS);
        performUpdate(context, appWidgetManager, ids);
    }

    private void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A fresh RemoteViews per widget keeps one widget's settings from carrying over to the
        // next.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.trigger_widget);
            TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(context);
            int selected = prefs.getInt(TriggerWidgetPrefs.SELECTED_VIEW, widgetId);
            // A stored view of 0 or less means the widget has not been configured, so it is not
            // updated at all.
            if (selected > 0) {
                views.setOnClickPendingIntent(R.id.widget_layout, getPendingIntent(context, selected));
                views.setImageViewResource(R.id.widget_imageview, getImageForId(selected));
                views.setViewVisibility(R.id.widget_textview, prefs.getBoolean(TriggerWidgetPrefs.SHOW_LABEL, widgetId) ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.widget_textview, getTextForId(context, selected));
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * Maps a view id to its position in the parallel arrays; for example NEW_TASK (21) gives 9,
     * and an unknown id falls back to 0, the DAY entry.
     */
    private int getIdIndex(int id) {
        // init to day if array does not contain
        int idIndex = 0;
        for (int i = 0; i < PITriggerWidget.VIEW_IDS.length; i++) {
            if (PITriggerWidget.VIEW_IDS[i] == id) {
                idIndex = i;
                break;
            }
        }
        return idIndex;
    }

    /**
     * The argument is a selected view id, despite the parameter name.
     */
    private int getImageForId(int widgetId) {
        int res = PITriggerWidget.VIEW_ICONS[getIdIndex(widgetId)];
        return res;
    }

    private String getTextForId(Context ctx, int widgetId) {
        String text = ctx.getString(PITriggerWidget.VIEW_LABELS[getIdIndex(widgetId)]);
        return text;
    }

    private PendingIntent getPendingIntent(Context ctx, int widgetId) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The view URI tells MainActivity which screen to open.
        intent.setData(PITriggerWidget.VIEW_URIS[getIdIndex(widgetId)]);
        // Request code 0 and only FLAG_IMMUTABLE (required from API 31) for every widget. Intents that
        // differ in data are distinct PendingIntents, so each view keeps its own, and widgets showing
        // the same view share one.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }
}

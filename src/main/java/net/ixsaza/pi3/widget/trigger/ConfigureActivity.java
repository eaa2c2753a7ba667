/*
 * Configuration screen shown when a trigger widget is placed. It shows an info text and a Continue
 * button; Continue opens a list of view labels, and picking one opens a yes/no question about
 * showing the label. The answer and the chosen view id are saved under the widget id, the widget
 * id is returned with RESULT_OK, and a broadcast asks TriggerWidgetProvider to redraw. Cancelling
 * either dialog finishes with the default canceled result and saves nothing.
 */
package net.ixsaza.pi3.widget.trigger;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;

/**
 * Widget Configuration Activity.
 */
public class ConfigureActivity extends Activity {
    /**
     * Comes from the launching intent on a fresh start and from the saved state after recreation;
     * onSaveInstanceState keeps it.
     */
    int mAppWidgetId;
    LinearLayout mParent;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Utils.isAPI(11)) {
            // A touch outside the window no longer finishes the activity, so it ends only through
            // the dialogs.
            setFinishOnTouchOutside(false);
        }
        // A null icicle means a fresh start, so the id has to come from the intent extras.
        if (icicle == null) {
            Bundle bundle = getIntent().getExtras();
            // If the extra is missing, the id becomes INVALID_APPWIDGET_ID and preferences would
            // be stored under that value.
            mAppWidgetId = bundle.getInt(PITriggerWidget.KEY_APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            mAppWidgetId = icicle.getInt(PITriggerWidget.KEY_APP_WIDGET_ID);
        }
        mParent = new LinearLayout(this);
        mParent.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(mParent);
        filldata();
        setContentView(sv);
    }

    /**
     * Builds the screen content; removeAllViews first makes a repeated call replace the views
     * rather than add to them.
     */
    private void filldata() {
        mParent.removeAllViews();
        int p = Utils.scale(this, 8.0F);

        TextView tv = new TextView(this);
        tv.setText(R.string.label_trigger_widget_info);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(p, p, p, p);
        mParent.addView(tv);

        mParent.addView(Utils.getSeparatorView(this));

        Button b = new Button(this);
        b.setText(R.string.button_continue);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureActivity.this);
                builder.setTitle(R.string.title_select_view);
                // Labels follow the order of VIEW_LABELS, which matches VIEW_IDS, so the picked
                // position `which` indexes both arrays.
                CharSequence[] labels = new CharSequence[PITriggerWidget.VIEW_LABELS.length];
                for (int i = 0; i < PITriggerWidget.VIEW_LABELS.length; i++) {
                    labels[i] = getString(PITriggerWidget.VIEW_LABELS[i]);
                }
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    // `which` is final so the yes/no listeners below can still use it after this
                    // list dialog is gone.
                    public void onClick(DialogInterface dialog, final int which) {
                        // The list is dismissed before the second dialog appears, so only one
                        // dialog is on screen.
                        dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureActivity.this);
                        builder.setTitle(R.string.title_show_label);
                        builder.setMessage(R.string.message_show_label);
                        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                finishConfiguration(true, which);
                            }
                        });
                        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                finishConfiguration(false, which);
                            }
                        });
                        builder.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back on the label question finishes without saving, just like
                                // cancelling the list.
                                ConfigureActivity.this.finish();
                            }
                        });
                        builder.show();
                    }
                });
                builder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ConfigureActivity.this.finish();
                    }
                });
                builder.show();
            }
        });
        mParent.addView(b);
    }

    /**
     * Stores the view id rather than the list position; for example position 8 stores NEW_EVENT,
     * which is 20. Both settings are keyed by this widget's id.
     */
    private void finishConfiguration(boolean showLabel, int viewIndex) {
        TriggerWidgetPrefs prefs = TriggerWidgetPrefs.getInstance(this);
        prefs.setInt(TriggerWidgetPrefs.SELECTED_VIEW, mAppWidgetId, PITriggerWidget.VIEW_IDS[viewIndex]);
        prefs.setBoolean(TriggerWidgetPrefs.SHOW_LABEL, mAppWidgetId, showLabel);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
        // The broadcast makes the provider redraw every stored widget, including this one with its
        // new settings. It names the provider: from API 26 an implicit one reaches no manifest receiver.
        sendBroadcast(new Intent(PITriggerWidget.UPDATE_ACTION).setClass(this, TriggerWidgetProvider.class));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the widget id across recreation; onCreate reads it back from the icicle.
        outState.putInt(PITriggerWidget.KEY_APP_WIDGET_ID, mAppWidgetId);
    }
}

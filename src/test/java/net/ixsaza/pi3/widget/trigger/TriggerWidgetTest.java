/*
 * Tests the trigger widget end to end. Two widgets are created in the shadowed AppWidgetManager,
 * and each is configured through ConfigureActivity: Continue, a list item picked in the dialog
 * that follows, then a yes or no on the label. The widget set to list item 4 must show the task
 * icon and its label, and the one set to item 6 the note icon with no label. Tapping the task
 * widget must start an intent whose data makes MainActivity open its task view.
 */
package net.ixsaza.pi3.widget.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The trigger widget: configured through its activity (a view, label on or off), it shows that
 * view's icon and label, and a tap opens MainActivity on the view.
 */
@RunWith(PIRunner.class)
public class TriggerWidgetTest {
	/** Runs ConfigureActivity for the widget as the host does: Continue, the view, the label answer. */
	static Activity configure(int widgetId, int viewIndex, boolean label) {
		// Starts the configuration the way a widget host does, with the configure action and the
		// widget id as an extra.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity a = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
		ScreenClicks.clickText(a, R.string.button_continue);
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog()).clickOnItem(viewIndex);
		((AlertDialog)ShadowAlertDialog.getLatestDialog())
				.getButton(label ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted by the button click, so the widget is updated before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void configuredWidgetShowsItsViewAndOpensIt() throws Exception {
		new ModelTestStore(); // the providers MainActivity reads
		Context ctx = RuntimeEnvironment.getApplication();
		// Clears the TriggerWidgetPrefs singleton by reflection so no widget settings from earlier
		// tests are seen.
		java.lang.reflect.Field f = TriggerWidgetPrefs.class.getDeclaredField("mSingleton");
		f.setAccessible(true);
		f.set(null, null);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		// Both widgets share the same provider and layout and differ only in their ids.
		int tasks = widgets.createWidget(TriggerWidgetProvider.class, R.layout.trigger_widget);
		int notes = widgets.createWidget(TriggerWidgetProvider.class, R.layout.trigger_widget);

		Activity a = configure(tasks, 4, true);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The configuration result must carry the same widget id it was started with.
		assertEquals(tasks, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		configure(notes, 6, false);

		View view = widgets.getViewFor(tasks);
		TextView label = (TextView)view.findViewById(R.id.widget_textview);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(ctx.getString(R.string.label_trigger_view_task), label.getText().toString());
		ImageView icon = (ImageView)view.findViewById(R.id.widget_imageview);
		// getCreatedFromResId tells which drawable resource the widget's icon was loaded from.
		assertEquals(R.drawable.trigger_task, shadowOf(icon.getDrawable()).getCreatedFromResId());
		View noteView = widgets.getViewFor(notes);
		assertEquals(View.GONE, noteView.findViewById(R.id.widget_textview).getVisibility());
		assertEquals(R.drawable.trigger_note,
				shadowOf(((ImageView)noteView.findViewById(R.id.widget_imageview)).getDrawable()).getCreatedFromResId());

		// a tap starts MainActivity on the task view
		view.findViewById(R.id.widget_layout).performClick();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PITriggerWidget.URI_TASK, tap.getData());
		// Both preferences are written before MainActivity is built from the tap intent, so they
		// are already in place during its setup.
		Prefs.getInstance(ctx).setBoolean("appUpdateNotice", true);
		Prefs.getInstance(ctx).setLong("appFirstLaunchTime", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Advances the main looper's clock by 300 ms so work posted with delays up to then runs
		// before the main view is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(main.getMainView() instanceof MainViewTask);
	}
}

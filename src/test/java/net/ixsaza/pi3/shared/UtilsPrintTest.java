/*
 * Drives the main menu's Print entry in a running MainActivity and looks at what reaches the print
 * framework. A dynamic proxy registered as the "print" binder service records each call by method
 * name in mPrintService, and the test reads the job name and document adapter from the recorded
 * print call. rowTexts reads the adapter's rows by reflection and collects their texts. layOut
 * runs start and layout on A4 through a second recording proxy to get the page count.
 * installPrintService is called before the activity is started, and tearDown clears the system
 * property it sets.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelTestStore;
import net.ixsaza.pi3.mainview.MainViewScreens;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * "Print" in the main menu: on a date view for a chosen range, and on the task list, hands the
 * print framework a document of those items, which it lays out.
 */
@RunWith(PIRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsPrintTest {
	/** The calls the print framework's service received, by method: print(job name, document, ...). */
	final HashMap<String, Object[]> mPrintService = new HashMap<String, Object[]>();

	void installPrintService() {
		// The framework prints only from an activity's own context, which Robolectric makes on request.
		System.setProperty("robolectric.createActivityContexts", "true");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		// Registers the recording proxy under the service name "print", so the framework's print
		// calls are stored in mPrintService instead of going to a real spooler.
		ShadowServiceManager.addBinderService("print", IPrintManager.class, proxy(IPrintManager.class, mPrintService));
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, final HashMap<String, Object[]> calls) {
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) {
				// A later call to the same method overwrites the earlier entry, so after each menu
				// action the test reads the latest print job.
				calls.put(m.getName(), args);
				return null;
			}
		});
	}

	/**
	 * Lays the job's document out on A4, as the print spooler does, and returns its page count.
	 * (Writing the PDF needs the native PdfDocument, which Robolectric lacks.)
	 */
	static int layOut(IPrintDocumentAdapter doc) throws Exception {
		// Collects the layout callback's calls, so onLayoutFinished's arguments can be read once
		// the looper has run.
		HashMap<String, Object[]> layout = new HashMap<String, Object[]>();
		PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
		// start comes before layout, and the null old attributes mark this as a first layout with
		// sequence number 1.
		doc.start();
		doc.layout(null, a4, proxy(ILayoutResultCallback.class, layout), new Bundle(), 1);
		// Drains the main looper so that onLayoutFinished is recorded before it is read; if no
		// such call was recorded, the lookup yields null and the next line throws.
		shadowOf(Looper.getMainLooper()).idle();
		return ((PrintDocumentInfo)layout.get("onLayoutFinished")[0]).getPageCount();
	}

	/** The texts of the rows of the job's document. */
	static String rowTexts(IPrintDocumentAdapter doc) throws Exception {
		// The framework's adapter holds the app's adapter in mDocumentAdapter, which is expected
		// to be a UtilsPrint.ViewsPrintAdapter whose mRows are the printed rows.
		java.lang.reflect.Field f = doc.getClass().getDeclaredField("mDocumentAdapter");
		f.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		for (View row : ((UtilsPrint.ViewsPrintAdapter)f.get(doc)).mRows)
			texts(row, sb);
		return sb.toString();
	}

	/**
	 * Walks the views depth first and appends each TextView's text followed by '|', so the texts
	 * come out in view order and a check for "Dentist|" matches a text that ends there.
	 */
	static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView)v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				texts(((ViewGroup)v).getChildAt(i), sb);
	}

	/**
	 * Opens the action bar menu and lets the screens settle, then clicks Print and settles again,
	 * so the range picker or the print call has happened on return.
	 */
	static void menuPrint(MainActivity a) {
		a.getActionBarEx().showMenu();
		MainViewScreens.idle();
		ScreenClicks.clickText(a, R.string.menu_print);
		MainViewScreens.idle();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void printsADateRangeAndTheTaskList() throws Exception {
		final ModelTestStore s = new ModelTestStore();
		Prefs.getInstance(s.mCtx).setBoolean("appPurchased", true);
		installPrintService();
		long cal = s.eventCalendar();
		// Dentist on day 1 and the task due on day 2 fall inside the range from day 0 to day 3
		// chosen below, while Later trip on day 9 does not; the row assertion checks exactly this
		// split.
		s.event(cal, "Dentist", s.day(1, 9), null, null);
		s.event(cal, "Later trip", s.day(9, 9), null, null);
		s.task("Buy milk", "endDate", s.day(2, 0));

		// a date view asks for the range first
		final MainActivity a = MainViewScreens.start(s, MainActivity.MODE_AGENDA);
		menuPrint(a);
		ShadowActivity.IntentForResult range = shadowOf(a).getNextStartedActivityForResult();
		// Other activities may have been started for a result before the range picker, so they are
		// skipped until DateTimeSelectionActivity is found.
		while (!range.intent.getComponent().getClassName().equals(DateTimeSelectionActivity.class.getName()))
			range = shadowOf(a).getNextStartedActivityForResult();
		// Answers the picker with the range as the extras date1 and date2; the print job is
		// expected to be recorded right after this.
		shadowOf(a).receiveResult(range.intent, Activity.RESULT_OK,
				new Intent().putExtra("date1", s.day(0, 0)).putExtra("date2", s.day(3, 0)));
		Object[] job = mPrintService.get("print");
		// The first argument of print, the job name, is the formatted range.
		assertEquals(UtilsDate.formatDateRange(a, s.day(0, 0), s.day(3, 0)), job[0]);
		IPrintDocumentAdapter doc = (IPrintDocumentAdapter)job[1];
		String rows = rowTexts(doc);
		assertTrue(rows, rows.contains("Dentist|") && rows.contains("Buy milk|") && !rows.contains("Later trip"));
		// The three rows fit on a single A4 page.
		assertEquals(1, layOut(doc));

		// the task list prints its rows
		a.getTabBarEx().getButton(MainActivity.BUTTON_TASK).performClick();
		// Waits until the task list's adapter holds rows, since Buy milk can only be printed once
		// it has loaded.
		assertTrue(MainViewScreens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((MainViewTask)a.getMainView()).mTaskAdapter.getCount() > 0;
			}
		}));
		menuPrint(a);
		// The second job overwrites the first entry, so it now holds the task list's job, with no
		// range picker answered.
		job = mPrintService.get("print");
		assertEquals(a.getString(R.string.title_print_tasks), job[0]);
		rows = rowTexts((IPrintDocumentAdapter)job[1]);
		assertTrue(rows, rows.contains("Buy milk|"));
	}
}

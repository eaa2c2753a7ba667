/*
 * Builds printable rows as views and hands them to the print framework through ViewsPrintAdapter,
 * which measures every row at screen width in onLayout, records where pages break, and in onWrite
 * draws the requested pages, scaled and inset by the margin, into a PDF. printListView and
 * printDateRange only assemble the row list; printDateRange loads events, tasks and notes for the
 * day range, and getDayLines orders each day's entries. onWrite reads mAttributes, mScale and
 * mPageStarts as the latest onLayout left them, so a layout has to come before each write.
 */
package net.ixsaza.pi3.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;

/**
 * Printing through Android's print framework: a list (one printed row per row of its adapter) and
 * the items of a range of days. Rows are laid out as views at the width of the screen and drawn,
 * scaled to the page, into the PDF the print framework asks for, as many rows per page as fit.
 */
public final class UtilsPrint
{
	/** Page margin in points (1/72 inch). */
	static final int MARGIN = 36;

	private UtilsPrint()
	{
	}

	public static boolean isPrintingSupported()
	{
		// The print framework classes used here (PrintManager, PrintDocumentAdapter,
		// PrintedPdfDocument) arrived with API level 19.
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * Prints the rows of adapter under the heading title.
	 */
	public static void printListView(Activity activity, String title, ListAdapter adapter)
	{
		ArrayList<View> rows = new ArrayList<View>();
		// The heading is the first row, so it starts the first page.
		rows.add(makeLine(activity, title, 20, true));
		// Passed as the parent to getView so adapters can create rows against a parent; the rows
		// are never attached to it.
		ListView parent = new ListView(activity);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View v = adapter.getView(i, null, parent);
			if (v != null)
				rows.add(v);
		}
		print(activity, title, rows);
	}

	/**
	 * Prints, day by day from the day of start to the day of end, the events, tasks and pinned
	 * notes of each day with their times.
	 */
	public static void printDateRange(Activity activity, long start, long end)
	{
		// min and max let start and end come in either order; both are reduced to days, so the
		// times of day do not matter.
		int firstJd = UtilsDate.getJulianDay(Math.min(start, end));
		int lastJd = UtilsDate.getJulianDay(Math.max(start, end));
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		try
		{
			// Asks for lastJd - firstJd + 1 days starting at firstJd; if loading throws, the error
			// is logged and nothing is printed.
			ModelLoader.loadModels(activity, lastJd - firstJd + 1, models, firstJd, true, true);
		}
		catch (Exception e)
		{
			Log.e("PIA3", "printDateRange", e);
			return;
		}

		String title = UtilsDate.formatDateRange(activity, UtilsDate.julianDayToDate(firstJd),
				UtilsDate.julianDayToDate(lastJd));
		ArrayList<View> rows = new ArrayList<View>();
		rows.add(makeLine(activity, title, 20, true));
		// Every day gets a bold header, even a day with no items, followed by its item lines.
		for (int jd = firstJd; jd <= lastJd; jd++)
		{
			rows.add(makeLine(activity, UtilsDate.dateToWeekDateMonth(activity, UtilsDate.julianDayToDate(jd)), 15, true));
			for (String line : getDayLines(activity, models, jd))
				rows.add(makeLine(activity, line, 13, false));
		}
		print(activity, title, rows);
	}

	/**
	 * The lines of the models on day jd: all-day items first, then the others by time.
	 */
	static ArrayList<String> getDayLines(Context ctx, ArrayList<BaseModel> models, int jd)
	{
		ArrayList<String> allDay = new ArrayList<String>();
		ArrayList<Long> times = new ArrayList<Long>();
		ArrayList<String> timed = new ArrayList<String>();
		for (BaseModel model : models)
		{
			CharSequence title;
			boolean onDay;
			boolean hasTime;
			long ms;
			if (model instanceof ModelInstance)
			{
				ModelInstance event = (ModelInstance)model;
				title = event.getTitle();
				// An event spanning several days is listed on each of them, but shows its start
				// time only on its first day; on later days, and when all-day, it goes among the
				// bullets.
				onDay = event.getStartDay() <= jd && jd <= event.getEndDay();
				hasTime = !event.allDay && event.getStartDay() == jd;
				ms = event.getStartMillis();
			}
			else if (model instanceof ModelTask)
			{
				ModelTask task = (ModelTask)model;
				title = task.getTitle();
				// A task is placed on its end day when it has one, else on its start day, and the
				// same choice decides hasTime and ms.
				int day = task.getEndDay() != 0 ? task.getEndDay() : task.getStartDay();
				onDay = day == jd;
				hasTime = task.getEndDay() != 0 ? task.getEndDateWithTime() : task.getStartDateWithTime();
				ms = task.getEndDay() != 0 ? task.getEndMillis() : task.getStartMillis();
			}
			else if (model instanceof ModelNote)
			{
				ModelNote note = (ModelNote)model;
				title = note.getTitle();
				onDay = note.getPinDay() == jd;
				hasTime = !note.drawAsAllDay();
				ms = note.getStartMillis();
			}
			else
				continue;
			if (!onDay)
				continue;
			String text = TextUtils.isEmpty(title) ? "" : title.toString();
			if (!hasTime)
			{
				allDay.add("\u2022 " + text);
				continue;
			}
			// Insertion sort: pos moves past every time less than or equal to ms, so equal times
			// keep model order; with times [9:00, 10:00] and ms 9:00, pos becomes 1.
			int pos = 0;
			while (pos < times.size() && times.get(pos) <= ms)
				pos++;
			times.add(pos, ms);
			timed.add(pos, UtilsDate.dateToHoursMinutesStr(ctx, ms) + "  " + text);
		}
		// The all-day list becomes the result, with the timed lines appended after it.
		allDay.addAll(timed);
		return allDay;
	}

	static TextView makeLine(Context ctx, String text, int sp, boolean bold)
	{
		TextView tv = new TextView(ctx);
		tv.setText(text);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		if (bold)
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		int pad = Utils.scale(ctx, 4);
		tv.setPadding(pad, pad, pad, pad);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	static void print(Activity activity, String jobName, ArrayList<View> rows)
	{
		PrintManager pm = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
		// Without a print service nothing happens and the caller is not told.
		if (pm == null)
			return;
		pm.print(jobName, new ViewsPrintAdapter(activity, jobName, rows), null);
	}

	/**
	 * Lays the rows out on pages and writes them as PDF.
	 */
	static class ViewsPrintAdapter extends PrintDocumentAdapter
	{
		final Context mCtx;
		final String mName;
		final ArrayList<View> mRows;
		/** The attributes of the last layout; each write makes its document from them. */
		PrintAttributes mAttributes;
		/** First row of each page; one entry more than pages, the row count. */
		ArrayList<Integer> mPageStarts = new ArrayList<Integer>();
		float mScale;

		ViewsPrintAdapter(Context ctx, String name, ArrayList<View> rows)
		{
			mCtx = ctx;
			mName = name;
			mRows = rows;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
		{
			if (cancellationSignal.isCanceled())
			{
				callback.onLayoutCancelled();
				return;
			}
			// Kept so each later onWrite builds its PDF with the same page size as this layout.
			mAttributes = newAttributes;
			PrintAttributes.MediaSize size = newAttributes.getMediaSize();
			// page size in points (1/72 inch)
			int pageWidth = size == null ? 612 : size.getWidthMils() * 72 / 1000;
			int pageHeight = size == null ? 792 : size.getHeightMils() * 72 / 1000;
			int contentWidth = pageWidth - 2 * MARGIN;
			int contentHeight = pageHeight - 2 * MARGIN;

			int viewWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
			// Rows are laid out at the screen's pixel width and scaled so that width fills the
			// content width: a 612 point page leaves 540 points, and a 1080 pixel screen gives a
			// scale of 0.5.
			mScale = (float)contentWidth / viewWidth;
			mPageStarts.clear();
			mPageStarts.add(0);
			float used = 0;
			for (int i = 0; i < mRows.size(); i++)
			{
				View v = mRows.get(i);
				v.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				float h = v.getMeasuredHeight() * mScale;
				// The used > 0 test puts a row taller than a page alone on its own page instead of
				// leaving an empty page before it.
				if (used > 0 && used + h > contentHeight)
				{
					mPageStarts.add(i);
					used = 0;
				}
				used += h;
			}
			// The closing entry lets page p draw rows mPageStarts[p] up to mPageStarts[p + 1].
			mPageStarts.add(mRows.size());

			PrintDocumentInfo info = new PrintDocumentInfo.Builder(mName + ".pdf")
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.setPageCount(getPageCount())
				.build();
			// true reports the layout as changed, so the framework writes again.
			callback.onLayoutFinished(info, true);
		}

		int getPageCount()
		{
			// Gives 1 before any layout, when mPageStarts is still empty, and for an empty row
			// list.
			return Math.max(1, mPageStarts.size() - 1);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback)
		{
			// The framework may write several times after one layout (preview, then the job).
			PrintedPdfDocument document = new PrintedPdfDocument(mCtx, mAttributes);
			ArrayList<PageRange> written = new ArrayList<PageRange>();
			for (int page = 0; page < getPageCount(); page++)
			{
				// Only the pages the framework asks for are drawn; the others are skipped.
				if (!contains(pages, page))
					continue;
				if (cancellationSignal.isCanceled())
				{
					callback.onWriteCancelled();
					document.close();
					return;
				}
				PdfDocument.Page pdfPage = document.startPage(page);
				Canvas canvas = pdfPage.getCanvas();
				// The margin is applied before the scale so it stays in points rather than being
				// scaled with the rows.
				canvas.translate(MARGIN, MARGIN);
				canvas.scale(mScale, mScale);
				int from = mPageStarts.get(page);
				int to = page + 1 < mPageStarts.size() ? mPageStarts.get(page + 1) : from;
				for (int i = from; i < to; i++)
				{
					View v = mRows.get(i);
					v.draw(canvas);
					// Moves down by the unscaled height because the canvas is already scaled.
					canvas.translate(0, v.getMeasuredHeight());
				}
				document.finishPage(pdfPage);
				written.add(new PageRange(page, page));
			}
			try
			{
				FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
				document.writeTo(out);
				out.flush();
			}
			catch (Exception e)
			{
				// The failure is reported to the framework; finally still closes the document.
				callback.onWriteFailed(e.toString());
				return;
			}
			finally
			{
				document.close();
			}
			callback.onWriteFinished(written.toArray(new PageRange[written.size()]));
		}

		static boolean contains(PageRange[] ranges, int page)
		{
			for (PageRange r : ranges)
			{
				// ALL_PAGES is matched on its own before the start and end bounds of each range
				// are compared with the page.
				if (r.equals(PageRange.ALL_PAGES) || (page >= r.getStart() && page <= r.getEnd()))
					return true;
			}
			return false;
		}
	}
}

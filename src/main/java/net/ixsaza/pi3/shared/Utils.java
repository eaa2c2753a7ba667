package net.ixsaza.pi3.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.update.UpdateNotice;

/**
 * Static helpers used all over the app: device checks, sizes and layout parameters, theme colours
 * and icons, small dialogs, and conversions between lists, arrays and comma-separated id strings.
 * The members it shares with the contract package (isAPI, the id-list conversions) come from
 * net.ixsaza.pi3contract.shared.Utils.
 */
public final class Utils extends net.ixsaza.pi3contract.shared.Utils
{
	/**
	 * Colours handed out to new tags, calendars and accounts, in this order.
	 */
	static final int[] STANDARD_COLORS = {
		0xff4986e7, 0xfff83a22, 0xff16a765, 0xffffad46, 0xff9a9cff, 0xfffa573c,
		0xff42d692, 0xffb99aff, 0xffff7537, 0xff7bd148, 0xffcd74e6, 0xff9fc6e7,
		0xfff691b2, 0xff92e1c0, 0xffe6c800, 0xffac725e
	};

	/** Name of the file, in the app's files folder, that keeps the reports of crashes. */
	static final String CRASH_LOG = "crash_log.txt";
	/** The crash log is cut back to its last part once it grows past this many bytes. */
	static final int CRASH_LOG_MAX = 64 * 1024;

	private Utils()
	{
	}

	//////////////////////////////////////////////////////////////////////////
	// Nested types

	/**
	 * A Runnable that is handed a value (the cookie) before it runs.
	 */
	public abstract static class CookieRunnable implements Runnable
	{
		protected Object mCookie;

		public void setCookie(Object cookie)
		{
			mCookie = cookie;
		}
	}

	/**
	 * An int that a callee can change (an in/out argument).
	 */
	public static class IntegerArg
	{
		int mValue;

		public IntegerArg(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}

		public void setValue(int value)
		{
			mValue = value;
		}

		public void inc()
		{
			mValue++;
		}
	}

	/**
	 * A long that a callee can change (an in/out argument).
	 */
	public static class LongArg
	{
		long mValue;

		public LongArg(long value)
		{
			mValue = value;
		}

		public long getValue()
		{
			return mValue;
		}

		public void setValue(long value)
		{
			mValue = value;
		}
	}

	/**
	 * Writes the report of an uncaught exception to the crash log (which sendLog mails) and then
	 * passes the exception on to the handler that was installed before.
	 */
	public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		Context mCtx;
		Thread.UncaughtExceptionHandler mDefaultHandler;

		public CustomExceptionHandler(Context ctx)
		{
			mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println("--- " + new Date() + " thread " + thread.getName() + ", " + Build.MANUFACTURER + " "
						+ Build.MODEL + ", API " + Build.VERSION.SDK_INT);
				ex.printStackTrace(pw);
				pw.flush();
				appendCrashLog(mCtx, sw.toString());
			}
			catch (Throwable t)
			{
				Log.e("PIA3", "", t);
			}
			if (mDefaultHandler != null)
				mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	static File getCrashLogFile(Context ctx)
	{
		return new File(ctx.getFilesDir(), CRASH_LOG);
	}

	static void appendCrashLog(Context ctx, String report) throws IOException
	{
		File file = getCrashLogFile(ctx);
		String old = file.exists() ? readFile(file) : "";
		String text = old + report;
		if (text.length() > CRASH_LOG_MAX)
			text = text.substring(text.length() - CRASH_LOG_MAX);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	static String readFile(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			streamCopy(in, bos);
			return bos.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Device and environment

	/**
	 * Amazon's devices run without the Google services and with their own action bar handling.
	 */
	public static boolean isKindle()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * A screen whose shorter side is at least 600dp counts as a tablet.
	 */
	public static boolean isTablet(Context ctx)
	{
		Configuration config = ctx.getResources().getConfiguration();
		if (config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED)
			return config.smallestScreenWidthDp >= 600;
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLandscape(Context ctx)
	{
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isDebuggable(Context ctx)
	{
		ApplicationInfo info = ctx.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Applies the language chosen in the settings (Prefs "appLanguage", a language code; empty
	 * means the device's language) to the resources of the given context and the application.
	 */
	@SuppressWarnings("deprecation")
	public static void initLocale(Context ctx)
	{
		String language = Prefs.getInstance(ctx).getString(Prefs.APP_LANGUAGE);
		Locale locale;
		if (TextUtils.isEmpty(language))
			locale = Resources.getSystem().getConfiguration().locale;
		else
			locale = new Locale(language);
		if (locale == null)
			return;
		Locale.setDefault(locale);
		updateLocale(ctx.getResources(), locale);
		if (ctx.getApplicationContext() != null && ctx.getApplicationContext() != ctx)
			updateLocale(ctx.getApplicationContext().getResources(), locale);
		UtilsDate.initWeekdayNames();
	}

	@SuppressWarnings("deprecation")
	static void updateLocale(Resources res, Locale locale)
	{
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Opens the notice about the successor app, whose button leads to its store page.
	 */
	public static void installNewApp(Activity activity)
	{
		activity.startActivity(new Intent(activity, UpdateNotice.class));
	}

	/**
	 * Lets the user mail the crash log (see CustomExceptionHandler) with a choice of mail app.
	 */
	public static void sendLog(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
			.append(", API ").append(Build.VERSION.SDK_INT).append('\n');
		try
		{
			sb.append("Version: ")
				.append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)
				.append('\n');
		}
		catch (Exception e)
		{
		}
		sb.append('\n');
		File log = getCrashLogFile(activity);
		try
		{
			sb.append(log.exists() ? readFile(log) : activity.getString(R.string.shared_log_empty));
		}
		catch (IOException e)
		{
			sb.append(e.toString());
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shared_log_subject));
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		try
		{
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.shared_log_subject)));
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Sizes and layout

	/**
	 * Device-independent pixels to pixels, rounded.
	 */
	public static int scale(Context ctx, float dp)
	{
		return (int)(scaleFloat(ctx, dp) + 0.5f);
	}

	public static float scaleFloat(Context ctx, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Scaled pixels (which follow the user's font size) to whole pixels.
	 */
	public static float scaleFont(Context ctx, float sp)
	{
		return (int)(scaleFontFloat(ctx, sp) + 0.5f);
	}

	public static float scaleFontFloat(Context ctx, float sp)
	{
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
	}

	/** MATCH_PARENT x MATCH_PARENT */
	public static LinearLayout.LayoutParams fillLayout()
	{
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** MATCH_PARENT x WRAP_CONTENT */
	public static LinearLayout.LayoutParams fillLineLayout()
	{
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** WRAP_CONTENT x WRAP_CONTENT */
	public static LinearLayout.LayoutParams wrapLayout()
	{
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Splits total into parts whole sizes that differ by at most one and add up to total; e.g.
	 * 10 in 3 parts gives 3, 3, 4.
	 */
	public static int[] getSizeArray(int total, int parts)
	{
		if (parts <= 0)
			return new int[0];
		int[] sizes = new int[parts];
		for (int i = 0; i < parts; i++)
			sizes[i] = (int)((long)total * (i + 1) / parts - (long)total * i / parts);
		return sizes;
	}

	/**
	 * A thin horizontal line in the theme's separator colour.
	 */
	public static View getSeparatorView(Context ctx)
	{
		return getSeparatorView(ctx, ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_SEPARATORS), 1);
	}

	/**
	 * A horizontal line of the given colour, px pixels high.
	 */
	public static View getSeparatorView(Context ctx, int color, int px)
	{
		View v = new View(ctx);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px));
		v.setBackgroundColor(color);
		return v;
	}

	/**
	 * A text view in the theme's text colour, showing text.
	 */
	public static TextView getTextView(Context ctx, String text)
	{
		TextView tv = new TextView(ctx);
		tv.setText(text);
		tv.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_TEXT));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pad = scale(ctx, 8);
		tv.setPadding(pad, pad, pad, pad);
		return tv;
	}

	/**
	 * Changes pt from the coordinates of view from to the coordinates of view to.
	 */
	public static void translateCoordinates(Point pt, View from, View to)
	{
		int[] locFrom = new int[2];
		int[] locTo = new int[2];
		from.getLocationInWindow(locFrom);
		to.getLocationInWindow(locTo);
		pt.x += locFrom[0] - locTo[0];
		pt.y += locFrom[1] - locTo[1];
	}

	/**
	 * Draws today's day of the month, centred on (x, y), in the given colour.
	 */
	public static void drawTodayDay(Context ctx, Canvas canvas, int color, int x, int y)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(scaleFontFloat(ctx, 12));
		String day = String.valueOf(UtilsDate.getMonthDay(System.currentTimeMillis()));
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(day, x, y - (fm.ascent + fm.descent) / 2, paint);
	}

	//////////////////////////////////////////////////////////////////////////
	// Colours and icons

	/**
	 * Relative luminance (0..1) as WCAG defines it.
	 */
	static double luminance(int color)
	{
		double r = channel(Color.red(color));
		double g = channel(Color.green(color));
		double b = channel(Color.blue(color));
		return 0.2126 * r + 0.7152 * g + 0.0722 * b;
	}

	static double channel(int c)
	{
		double v = c / 255.0;
		return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}

	/**
	 * WCAG contrast ratio of two colours, 1 (none) to 21 (black on white).
	 */
	static double contrast(int c1, int c2)
	{
		double l1 = luminance(c1);
		double l2 = luminance(c2);
		return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
	}

	/** Contrast ratio from which coloured text still reads well on a background. */
	static final double MIN_CONTRAST = 2.5;

	public static boolean isLight(int color)
	{
		return contrast(color, Color.BLACK) >= contrast(color, Color.WHITE);
	}

	/**
	 * Black or white, whichever reads better on color.
	 */
	public static int getContrastColor(int color)
	{
		return isLight(color) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * color, darkened or lightened (keeping its hue) until it reads well on background bg.
	 */
	public static int makeColorContrast(int bg, int color)
	{
		int alpha = Color.alpha(color);
		int opaque = color | 0xff000000;
		int opaqueBg = bg | 0xff000000;
		if (contrast(opaque, opaqueBg) >= MIN_CONTRAST)
			return color;
		boolean darken = isLight(opaqueBg);
		float[] hsv = new float[3];
		Color.colorToHSV(opaque, hsv);
		for (int i = 0; i < 20 && contrast(opaque, opaqueBg) < MIN_CONTRAST; i++)
		{
			if (darken)
				hsv[2] = Math.max(0f, hsv[2] - 0.05f);
			else
			{
				hsv[2] = Math.min(1f, hsv[2] + 0.05f);
				hsv[1] = Math.max(0f, hsv[1] - 0.05f);
			}
			opaque = Color.HSVToColor(hsv);
		}
		return (opaque & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * alt when it reads well on background bg, otherwise fg.
	 */
	public static int pickContrastColor(int bg, int fg, int alt)
	{
		return contrast(alt | 0xff000000, bg | 0xff000000) >= MIN_CONTRAST ? alt : fg;
	}

	/**
	 * Background colour of a day: today, a day off (see UtilsDate.isWorking) or a working day.
	 */
	public static int getDayColor(Context ctx, int jd, int todayJd)
	{
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		if (jd == todayJd)
			return theme.getColor(ThemePrefs.COLOR_BG_TODAY);
		if (!UtilsDate.isWorking(ctx, UtilsDate.julianDayToWeekday(jd)))
			return theme.getColor(ThemePrefs.COLOR_BG_HOLIDAY);
		return theme.getColor(ThemePrefs.COLOR_BG_WORK);
	}

	/**
	 * The first standard colour not among used; when all are taken, the one used least.
	 */
	public static int getStandardColor(Collection<Integer> used)
	{
		int best = STANDARD_COLORS[0];
		int bestCount = Integer.MAX_VALUE;
		for (int color : STANDARD_COLORS)
		{
			int count = 0;
			if (used != null)
			{
				for (Object o : used)
				{
					if (o instanceof Integer && (((Integer)o) | 0xff000000) == color)
						count++;
				}
			}
			if (count < bestCount)
			{
				best = color;
				bestCount = count;
			}
		}
		return best;
	}

	static int sNextColor = (int)(System.currentTimeMillis() / 1000 % STANDARD_COLORS.length);

	/**
	 * A standard colour, a different one on each call.
	 */
	public static synchronized int getNewColor()
	{
		int color = STANDARD_COLORS[sNextColor % STANDARD_COLORS.length];
		sNextColor = (sNextColor + 1) % STANDARD_COLORS.length;
		return color;
	}

	/**
	 * A standard colour that no row of table has yet in colorColumn.
	 */
	public static int getNewColor(Context ctx, Uri table, String colorColumn)
	{
		ArrayList<Integer> used = new ArrayList<Integer>();
		Cursor c = null;
		try
		{
			c = ctx.getContentResolver().query(table, new String[] { colorColumn }, null, null, null);
			while (c != null && c.moveToNext())
			{
				if (!c.isNull(0))
					used.add(c.getInt(0));
			}
		}
		catch (Exception e)
		{
			Log.e("PIA3", "", e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return getStandardColor(used);
	}

	/**
	 * The drawable tinted with the theme's icon colour.
	 */
	public static Drawable getColoredIcon(Context ctx, int resId)
	{
		return getColoredIcon(ctx, resId, ThemePrefs.COLOR_ICONS);
	}

	/**
	 * The drawable tinted with the theme colour of id themeColorId (ThemePrefs.COLOR_*).
	 */
	public static Drawable getColoredIcon(Context ctx, int resId, int themeColorId)
	{
		return getExactColoredIcon(ctx, resId, ThemePrefs.getInstance(ctx).getColor(themeColorId));
	}

	/**
	 * The drawable tinted with color.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getExactColoredIcon(Context ctx, int resId, int color)
	{
		Drawable d = ctx.getResources().getDrawable(resId).mutate();
		d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return d;
	}

	/**
	 * The drawable with bounds px high (width in proportion), as spans and compound drawables use.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable loadAndResize(Context ctx, int resId, int px)
	{
		Drawable d = ctx.getResources().getDrawable(resId).mutate();
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		int width = (w > 0 && h > 0) ? Math.max(1, Math.round((float)px * w / h)) : px;
		d.setBounds(0, 0, width, px);
		return d;
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int width, int height)
	{
		return Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);
	}

	//////////////////////////////////////////////////////////////////////////
	// Dialogs and messages

	public static void showOkDialog(Context ctx, int titleId, int msgId)
	{
		showOkDialog(ctx, titleId, ctx.getString(msgId));
	}

	public static void showOkDialog(Context ctx, int titleId, String msg)
	{
		new AlertDialog.Builder(ctx)
			.setTitle(titleId)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Asks a question; onYes runs when the user answers yes.
	 */
	public static void showYesNoDialog(Context ctx, int titleId, int msgId, DialogInterface.OnClickListener onYes)
	{
		showYesNoDialog(ctx, titleId, ctx.getString(msgId), onYes);
	}

	static void showYesNoDialog(Context ctx, int titleId, String msg, DialogInterface.OnClickListener onYes)
	{
		new AlertDialog.Builder(ctx)
			.setTitle(titleId)
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, onYes)
			.setNegativeButton(android.R.string.no, null)
			.show();
	}

	/**
	 * Like showYesNoDialog, with the message made from the template string templateId and arg.
	 */
	public static void showTemplateYesNoDialog(Context ctx, int titleId, int templateId, String arg,
			DialogInterface.OnClickListener onYes)
	{
		showYesNoDialog(ctx, titleId, String.format(ctx.getString(templateId), arg), onYes);
	}

	/**
	 * Shows a hint once: only while the boolean preference prefKey is still true; showing it
	 * clears the preference.
	 */
	public static void showHelp(Activity activity, View popupWrapper, int msgId, String prefKey)
	{
		showHelp(activity, popupWrapper, new int[] { msgId }, new String[] { prefKey });
	}

	/**
	 * Shows, in one hint, those of the messages whose preference is still true, and clears those
	 * preferences.
	 */
	public static void showHelp(Activity activity, View popupWrapper, int[] msgIds, String[] prefKeys)
	{
		Prefs prefs = Prefs.getInstance(activity);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msgIds.length; i++)
		{
			if (!prefs.getBoolean(prefKeys[i]))
				continue;
			prefs.setBoolean(prefKeys[i], false);
			if (sb.length() != 0)
				sb.append("\n\n");
			sb.append(activity.getString(msgIds[i]));
		}
		if (sb.length() == 0)
			return;

		if (!(popupWrapper instanceof ViewGroup))
		{
			new AlertDialog.Builder(activity)
				.setMessage(sb.toString())
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return;
		}

		// The hint covers the wrapper; a tap anywhere removes it.
		final ViewGroup wrapper = (ViewGroup)popupWrapper;
		final FrameLayout overlay = new FrameLayout(activity);
		overlay.setBackgroundColor(0x80000000);
		overlay.setClickable(true);
		TextView tv = new TextView(activity);
		tv.setText(sb.toString());
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setGravity(Gravity.CENTER);
		int pad = scale(activity, 24);
		tv.setPadding(pad, pad, pad, pad);
		overlay.addView(tv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		overlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wrapper.removeView(overlay);
			}
		});
		wrapper.addView(overlay, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static void showNotImplemented(Context ctx)
	{
		Toast.makeText(ctx, R.string.shared_not_implemented, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Puts text on the clipboard and says so.
	 */
	public static void copyToClipboard(View popupWrapper, String text)
	{
		Context ctx = popupWrapper.getContext();
		ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null)
			return;
		cm.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
		Toast.makeText(ctx, R.string.shared_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	//////////////////////////////////////////////////////////////////////////
	// Values, collections and strings

	/**
	 * Null-safe equality; two char sequences are equal when their text is.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof CharSequence && b instanceof CharSequence)
			return TextUtils.equals((CharSequence)a, (CharSequence)b);
		return a.equals(b);
	}

	public static String notNull(String s)
	{
		return s == null ? "" : s;
	}

	public static boolean arrayContains(String[] array, String value)
	{
		if (array == null)
			return false;
		for (String s : array)
		{
			if (TextUtils.equals(s, value))
				return true;
		}
		return false;
	}

	/**
	 * The arrays one after another (null arrays are skipped).
	 */
	public static String[] combine(String[]... arrays)
	{
		int n = 0;
		for (String[] a : arrays)
			n += a == null ? 0 : a.length;
		String[] result = new String[n];
		int pos = 0;
		for (String[] a : arrays)
		{
			if (a == null)
				continue;
			System.arraycopy(a, 0, result, pos, a.length);
			pos += a.length;
		}
		return result;
	}

	public static int[] combineInt(int[] a, int[] b)
	{
		int[] result = new int[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static void addAll(Collection<Long> target, long[] values)
	{
		if (values == null)
			return;
		for (long v : values)
			target.add(v);
	}

	public static ArrayList<Long> fromArrayLong(long[] values)
	{
		ArrayList<Long> list = new ArrayList<Long>();
		addAll(list, values);
		return list;
	}

	public static int[] toArrayInt(List<Integer> list)
	{
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	public static CharSequence[] toArrayCS(List<? extends CharSequence> list)
	{
		return list.toArray(new CharSequence[list.size()]);
	}

	public static String[] toArrayString(List<String> list)
	{
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Comma-joined strings (e.g. ids for an SQL IN list), "" for null or an empty list.
	 */
	public static String listStrToString(List<String> list)
	{
		if (list == null || list.isEmpty())
			return "";
		return TextUtils.join(",", list);
	}

	/**
	 * The ids of a comma-separated list; null or "" gives an empty list.
	 */
	public static ArrayList<Long> stringToList(String s)
	{
		return fromArrayLong(stringToArray(s));
	}

	/**
	 * The first values whose key holds value, or null.
	 */
	public static ContentValues cvGet(List<ContentValues> list, String key, long value)
	{
		if (list == null)
			return null;
		for (ContentValues cv : list)
		{
			Long v = cv.getAsLong(key);
			if (v != null && v == value)
				return cv;
		}
		return null;
	}

	public static ContentValues getById(List<ContentValues> list, long id)
	{
		return cvGet(list, "_id", id);
	}

	public static int getCvInt(ContentValues cv, String key, int def)
	{
		Integer v = cv == null ? null : cv.getAsInteger(key);
		return v == null ? def : v;
	}

	/**
	 * Copies the given keys (those that from holds, null values included) into to. Its callers
	 * pass the values being filled first.
	 */
	public static void putContentValues(ContentValues to, ContentValues from, String[] keys)
	{
		for (String key : keys)
		{
			if (!from.containsKey(key))
				continue;
			Object v = from.get(key);
			if (v == null)
				to.putNull(key);
			else if (v instanceof String)
				to.put(key, (String)v);
			else if (v instanceof Long)
				to.put(key, (Long)v);
			else if (v instanceof Integer)
				to.put(key, (Integer)v);
			else if (v instanceof Short)
				to.put(key, (Short)v);
			else if (v instanceof Byte)
				to.put(key, (Byte)v);
			else if (v instanceof Double)
				to.put(key, (Double)v);
			else if (v instanceof Float)
				to.put(key, (Float)v);
			else if (v instanceof Boolean)
				to.put(key, (Boolean)v);
			else if (v instanceof byte[])
				to.put(key, (byte[])v);
			else
				to.put(key, v.toString());
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Priorities ("A1" style: a letter A..Z and an optional number 1..99)

	/**
	 * The letter of a priority as 1 (A) to 26 (Z); 0 when there is none.
	 */
	public static long fcToLetter(String fc)
	{
		if (fc == null)
			return 0;
		fc = fc.trim();
		if (fc.length() == 0)
			return 0;
		char c = Character.toUpperCase(fc.charAt(0));
		return (c >= 'A' && c <= 'Z') ? c - 'A' + 1 : 0;
	}

	/**
	 * The number of a priority (1..99); 0 when there is none.
	 */
	public static long fcToDigit(String fc)
	{
		if (fc == null)
			return 0;
		fc = fc.trim();
		int i = 0;
		while (i < fc.length() && !Character.isDigit(fc.charAt(i)))
			i++;
		int j = i;
		while (j < fc.length() && Character.isDigit(fc.charAt(j)))
			j++;
		if (i == j)
			return 0;
		try
		{
			return Long.parseLong(fc.substring(i, Math.min(j, i + 9)));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Builds a priority from a letter (1..26, 0 none) and a number (0 none). A number needs a
	 * letter: when the number was the part changed (letterChanged false) and there is no letter
	 * yet, the letter becomes A; when the letter was cleared the whole priority is cleared.
	 * No priority gives null.
	 */
	public static String letterDigitToFc(long letter, long digit, boolean letterChanged)
	{
		if (letter <= 0 || letter > 26)
		{
			if (letterChanged || digit <= 0)
				return null;
			letter = 1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append((char)('A' + letter - 1));
		if (digit > 0)
			sb.append(digit);
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////////////
	// Misc

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatDuration(long millis)
	{
		long secs = Math.max(0, millis) / 1000;
		long h = secs / 3600;
		long m = (secs / 60) % 60;
		long s = secs % 60;
		if (h > 0)
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%d:%02d", m, s);
	}

	/**
	 * A byte count as B, KB, MB or GB (steps of 1024).
	 */
	public static String formatFileSize(long size)
	{
		if (size < 1024)
			return size + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = size;
		int u = -1;
		while (v >= 1024 && u < units.length - 1)
		{
			v /= 1024;
			u++;
		}
		return String.format(v < 10 ? "%.1f %s" : "%.0f %s", v, units[u]);
	}

	public static byte[] computeSHA256(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(text.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void streamCopy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	/**
	 * A send intent carrying the file as a stream of the given MIME type.
	 */
	public static Intent getSharedFileIntent(Context ctx, File file, String type)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}

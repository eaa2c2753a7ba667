/*
 * Holds the colors of the active theme in a map from color ids to ARGB ints. Four built-in themes
 * are hard-coded in getThemeColors. The custom theme instead reads each id in ALL_COLORS from the
 * shared Prefs, using the id's decimal text as the key. The constructor reads the saved theme
 * number from Prefs and calls setActiveTheme. setActiveTheme rebuilds the map, writes the number
 * back and recomputes isLight from the main background. Custom colors can be exported to and
 * imported from .thm files in a fixed folder on external storage through BackupPrefs; an import
 * reloads Prefs and then runs the caller's callback.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.backup.BackupPrefs;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.drawables.BoundedColorDrawable;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class ThemePrefs
{

	Context mCtx;

	/**
	 * Theme numbers are the values getThemeColors switches on: literals 0 to 3 for the built-in
	 * themes and THEME_CUSTOM for the custom one.
	 */
	public final static int THEME_STANDARD = 0;
	public final static int THEME_DARK = 1;
	public final static int THEME_BH = 2;
	public final static int THEME_BLUE = 3;

	public final static int THEME_CUSTOM = 4;
	/**
	 * Equals the number of entries in THEME_NAMES.
	 */
	public final static int _THEMES = 5;

	/**
	 * Color ids are keys in the theme map, and their decimal text is the Prefs key for custom
	 * colors; for example, COLOR_BG_TIME_BAR is stored under "80". The ids are not contiguous.
	 */
	public final static int COLOR_BG_MAIN = 1;
	public final static int COLOR_BG_HEADER_SCREEN=2;
	public final static int COLOR_SEPARATORS=3;
	public final static int COLOR_TEXT=4;
	public final static int COLOR_ICONS=5;
	public final static int COLOR_BG_MENU=6;
	public final static int COLOR_TEXT_FADED=7;
	public final static int COLOR_HIGHLIGHT=8;
	public final static int COLOR_BG_HEADER_OTHER=9;
	public final static int COLOR_BG_TIME_BAR=80;
	public final static int COLOR_BG_TODAY=10;
	public final static int COLOR_BG_TODAY_DARK=20;
	public final static int COLOR_BG_TODAY_WORK=11;
	public final static int COLOR_BG_HOLIDAY=12;
	public final static int COLOR_BG_HOLIDAY_DARK=21;
	public final static int COLOR_BG_WORK=13;
	public final static int COLOR_BG_WORK_DARK=22;
	public final static int COLOR_BG_WORK_WORK=14;
	public final static int COLOR_BG_OVERDUE=15;
	public final static int COLOR_TEXT_OVERDUE=18;
	public final static int COLOR_HEADER_ICONS=16;
	public final static int COLOR_HEADER_SEPARATORS=17;

	public final static int COLOR_MARKED=30;
	public final static int COLOR_MARKED_PROGRESS=31;

	public final static int COLOR_HEADER_TODAY=50;
	public final static int COLOR_HEADER_WORK=51;
	public final static int COLOR_HEADER_HOLIDAY=52;

	public static final int COLOR_NH_BG=40;
	public static final int COLOR_NH_TEXT=41;
	public static final int COLOR_NH_SEPARATORS=42;

	public final static int COLOR_VERTICAL_SEPARATORS=100;
	public final static int COLOR_HOUR_SEPARATORS=101;

	public final static int COLOR_IMP_LOW=60;
	public static final int COLOR_IMP_NORMAL = 61;
	public static final int COLOR_IMP_HIGH = 62;
	public static final int COLOR_IMP_TOP = 63;

	/**
	 * These are the ids that the custom theme loads and that the default-setting and export
	 * methods touch. Both this array and ALL_COLOR_NAMES have 35 entries, and the name at each
	 * index belongs to the id at the same index, so the two arrays must change together.
	 */
	public static final int[] ALL_COLORS = {
		COLOR_BG_MAIN,
		COLOR_BG_HEADER_SCREEN,
		COLOR_SEPARATORS,
		COLOR_TEXT,
		COLOR_ICONS,
		COLOR_BG_MENU,
		COLOR_TEXT_FADED,
		COLOR_HIGHLIGHT,
		COLOR_BG_HEADER_OTHER,
		COLOR_BG_TIME_BAR,
		COLOR_BG_TODAY,
		COLOR_BG_TODAY_WORK,
		COLOR_BG_HOLIDAY,
		COLOR_BG_WORK,
		COLOR_BG_WORK_WORK,
		COLOR_BG_OVERDUE,
		COLOR_TEXT_OVERDUE,

		COLOR_HEADER_ICONS,
		COLOR_BG_TODAY_DARK,
		COLOR_BG_HOLIDAY_DARK,
		COLOR_BG_WORK_DARK,

		COLOR_HEADER_TODAY,
		COLOR_HEADER_WORK,
		COLOR_HEADER_HOLIDAY,
		COLOR_MARKED,
		COLOR_MARKED_PROGRESS,

		COLOR_NH_BG,
		COLOR_NH_TEXT,
		COLOR_NH_SEPARATORS,

		COLOR_VERTICAL_SEPARATORS,
		COLOR_HOUR_SEPARATORS,

		COLOR_IMP_LOW,
		COLOR_IMP_NORMAL,
		COLOR_IMP_HIGH,
		COLOR_IMP_TOP,

	};
	public static final int[] ALL_COLOR_NAMES = {
		R.string.color_main_bg,
        R.string.color_bg_header_screen,
        R.string.color_separators,
        R.string.color_text,
        R.string.color_icons,
        R.string.color_menu_bg,
        R.string.color_text_faded,
        R.string.color_highlight,
        R.string.color_bg_header_other,
        R.string.color_bg_time_bar,
        R.string.color_bg_today,
        R.string.color_bg_today_work,
        R.string.color_bg_holiday,
        R.string.color_bg_workday,
        R.string.color_bg_workday_work,
        R.string.color_bg_overdue,
        R.string.color_text_overdue,

        R.string.color_header_icons,
        R.string.color_bg_today_dark,
        R.string.color_bg_holiday_dark,
        R.string.color_bg_workday_dark,

        R.string.color_header_today,
        R.string.color_header_work,
        R.string.color_header_holiday,

        R.string.color_marked,
        R.string.color_marked_progress,

		R.string.color_secondary_header_bg,
		R.string.color_secondary_header_text,
		R.string.color_secondary_header_separators,

		R.string.color_vertical_separators,
		R.string.color_hour_separators,

		R.string.color_imp_low,
		R.string.color_imp_normal,
		R.string.color_imp_high,
		R.string.color_imp_top,

		};

	/**
	 * Each label sits at the index of its theme number. STANDARD_THEME_NAMES covers themes 0 to 3,
	 * and THEME_NAMES adds the custom theme at index 4.
	 */
	public static final int[] STANDARD_THEME_NAMES = {
		R.string.label_theme_standard,
		R.string.label_theme_dark,
		R.string.label_theme_bh,
		R.string.label_theme_blue
	};
	public static final int[] THEME_NAMES = {
		R.string.label_theme_standard,
		R.string.label_theme_dark,
		R.string.label_theme_bh,
		R.string.label_theme_blue,
		R.string.label_theme_custom
	};

	static ThemePrefs mSingleton;

	public static ThemePrefs getInstance(Context ctx)
	{
		if (mSingleton ==null)
			mSingleton = new ThemePrefs(ctx);
		return mSingleton;
	}

	/**
	 * mTheme starts empty and is replaced by setActiveTheme. That call also writes the theme
	 * number it just read back to Prefs.
	 */
	private ThemePrefs(Context ctx)
	{
		mCtx = ctx.getApplicationContext();
		mTheme = new SparseIntArray();
		mActiveTheme = Prefs.getInstance(mCtx).getInt("theme");
		setActiveTheme(mActiveTheme);
	}

	SparseIntArray mTheme;
	int mActiveTheme;
	/**
	 * Set by setActiveTheme. It is true when Utils.getContrastColor of the main background returns
	 * Color.BLACK.
	 */
	boolean mIsLight;
	public boolean isLight()
	{
		return mIsLight;
	}
	/**
	 * Builds a new drawable on each call. A StateListDrawable uses the first state that matches,
	 * and the empty state set matches everything, so the pressed entry must be added first. In the
	 * pressed state the button shows the highlight color; otherwise it shows color 0.
	 */
	public Drawable getButtonBg()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed}, new BoundedColorDrawable(getColor(ThemePrefs.COLOR_HIGHLIGHT)));
		sld.addState(new int[]{}, new BoundedColorDrawable(0));
		return sld;
	}

	/**
	 * Accepts any int. A number outside the built-in and custom cases gives an empty map, so every
	 * color reads 0 and mIsLight is computed from color 0.
	 */
	public void setActiveTheme(int theme)
	{
		mActiveTheme = theme;
		mTheme = getThemeColors(mCtx, theme);
		Prefs.getInstance(mCtx).setInt("theme", mActiveTheme);
		mIsLight = Utils.getContrastColor(getColor(ThemePrefs.COLOR_BG_MAIN))==Color.BLACK;
	}
	public int getActiveTheme()
	{
		return mActiveTheme;
	}

	/**
	 * SparseIntArray.get returns 0 for an id that the active theme never put.
	 */
	public int getColor(int id)
	{
		return mTheme.get(id);
	}

	/**
	 * Builds a new map on each call. The words before each case block are only statement labels;
	 * nothing jumps to them.
	 */
	public static SparseIntArray getThemeColors(Context ctx, int theme)
	{
		SparseIntArray colors = new SparseIntArray();

		switch(theme)
		{
			case 0:
				STANDARD_THEME:
			{
				colors.put(COLOR_BG_MAIN, 0xffffffff);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xffffffff);
				colors.put(COLOR_SEPARATORS, 0xff333333);
				colors.put(COLOR_HEADER_SEPARATORS, 0xff333333);
				colors.put(COLOR_TEXT, 0xff000000);
				colors.put(COLOR_ICONS, 0xff333333);
				colors.put(COLOR_HEADER_ICONS, 0xff333333);
				colors.put(COLOR_BG_HEADER_OTHER, 0xffdddddd);
				colors.put(COLOR_BG_TIME_BAR, 0xffdddddd);
				colors.put(COLOR_BG_MENU, 0xffeeeeee);
				colors.put(COLOR_BG_TODAY, 0xffffffdd);
				colors.put(COLOR_BG_TODAY_WORK, 0xffeeeecc);
				colors.put(COLOR_BG_HOLIDAY, 0xffeeffee);
				colors.put(COLOR_BG_WORK, 0xffffffff);
				colors.put(COLOR_BG_WORK_WORK, 0xffeeeeee);
				colors.put(COLOR_BG_OVERDUE, 0xffff8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xffff0000);

				colors.put(COLOR_BG_TODAY_DARK, 0xffeeeedd);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xffddeedd);
				colors.put(COLOR_BG_WORK_DARK, 0xffeeeeee);

				colors.put(COLOR_TEXT_FADED, 0xff999999);
				colors.put(COLOR_HIGHLIGHT, 0xffcccccc);
				colors.put(COLOR_MARKED, 0xffffaa66);
				colors.put(COLOR_MARKED_PROGRESS, 0xffddffdd);

				colors.put(COLOR_HEADER_ICONS, 0xff333333);
				colors.put(COLOR_IMP_LOW, 0xff00ffff);
				colors.put(COLOR_IMP_NORMAL,  0xff00ff00);
				colors.put(COLOR_IMP_HIGH, 0xffff8000);
				colors.put(COLOR_IMP_TOP, 0xffff0000);

				colors.put(COLOR_NH_BG, 0xff999999);
				colors.put(COLOR_NH_TEXT, 0xffffffff);
				colors.put(COLOR_NH_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_VERTICAL_SEPARATORS, 0xff333333);
				colors.put(COLOR_HOUR_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_HEADER_TODAY, 0xffe08000);
				colors.put(COLOR_HEADER_WORK, 0xff404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xff408040);


				break;
			}
			case 1:
				DARk_THEME:
			{
				colors.put(COLOR_BG_MAIN, 0xff000000);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xff000000);
				colors.put(COLOR_SEPARATORS, 0xffcccccc);
				colors.put(COLOR_HEADER_SEPARATORS, 0xffcccccc);
				colors.put(COLOR_TEXT, 0xffffffff);
				colors.put(COLOR_ICONS, 0xffffffff);
				colors.put(COLOR_HEADER_ICONS, 0xffffffff);
				colors.put(COLOR_BG_HEADER_OTHER, 0xff333333);
				colors.put(COLOR_BG_TIME_BAR, 0xff333333);
				colors.put(COLOR_BG_MENU, 0xff202020);
				colors.put(COLOR_BG_TODAY, 0xff222211);
				colors.put(COLOR_BG_TODAY_WORK, 0xff111100);
				colors.put(COLOR_BG_HOLIDAY, 0xff112211);
				colors.put(COLOR_BG_WORK, 0xff000000);
				colors.put(COLOR_BG_WORK_WORK, 0xff111111);
				colors.put(COLOR_BG_OVERDUE, 0xff803030);
				colors.put(COLOR_TEXT_OVERDUE, 0xffa00000);

				colors.put(COLOR_BG_TODAY_DARK, 0xff111100);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xff001100);
				colors.put(COLOR_BG_WORK_DARK, 0xff111111);


				colors.put(COLOR_TEXT_FADED, 0xff666666);
				colors.put(COLOR_HIGHLIGHT, 0xff444444);
				colors.put(COLOR_MARKED, 0xff502010);
				colors.put(COLOR_MARKED_PROGRESS, 0xff004400);

				colors.put(COLOR_IMP_LOW, 0xff00ffff);
				colors.put(COLOR_IMP_NORMAL,  0xff00ff00);
				colors.put(COLOR_IMP_HIGH, 0xffff8000);
				colors.put(COLOR_IMP_TOP, 0xffff0000);

				colors.put(COLOR_NH_BG, 0xff444444);
				colors.put(COLOR_NH_TEXT, 0xffffffff);
				colors.put(COLOR_NH_SEPARATORS, 0xff505050);

				colors.put(COLOR_VERTICAL_SEPARATORS, 0xffcccccc);
				colors.put(COLOR_HOUR_SEPARATORS, 0xff505050);

				colors.put(COLOR_HEADER_TODAY, 0xffe08000);
				colors.put(COLOR_HEADER_WORK, 0xff404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xff408040);

				break;
			}

			case 2:
				BH_THEME:
			{
				colors.put(COLOR_BG_MAIN, 0xffffffff);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xff000000);
				colors.put(COLOR_SEPARATORS, 0xff333333);
				colors.put(COLOR_HEADER_SEPARATORS, 0xffbbbbbb);
				colors.put(COLOR_TEXT, 0xff000000);
				colors.put(COLOR_ICONS, 0xff333333);
				colors.put(COLOR_HEADER_ICONS, 0xffffffff);
				colors.put(COLOR_BG_HEADER_OTHER, 0xffdddddd);
				colors.put(COLOR_BG_TIME_BAR, 0xffdddddd);
				colors.put(COLOR_BG_MENU, 0xffeeeeee);
				colors.put(COLOR_BG_TODAY, 0xffffffdd);
				colors.put(COLOR_BG_TODAY_WORK, 0xffeeeecc);
				colors.put(COLOR_BG_HOLIDAY, 0xffeeffee);
				colors.put(COLOR_BG_WORK, 0xffffffff);
				colors.put(COLOR_BG_WORK_WORK, 0xffeeeeee);
				colors.put(COLOR_BG_OVERDUE, 0xffff8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xffff0000);


				colors.put(COLOR_BG_TODAY_DARK, 0xffeeeedd);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xffddeedd);
				colors.put(COLOR_BG_WORK_DARK, 0xffeeeeee);

				colors.put(COLOR_TEXT_FADED, 0xff999999);
				colors.put(COLOR_HIGHLIGHT, 0xffcccccc);
				colors.put(COLOR_MARKED, 0xffffaa66);
				colors.put(COLOR_MARKED_PROGRESS, 0xffddffdd);
				colors.put(COLOR_IMP_LOW, 0xff00ffff);
				colors.put(COLOR_IMP_NORMAL,  0xff00ff00);
				colors.put(COLOR_IMP_HIGH, 0xffff8000);
				colors.put(COLOR_IMP_TOP, 0xffff0000);

				colors.put(COLOR_NH_BG, 0xff999999);
				colors.put(COLOR_NH_TEXT, 0xffffffff);
				colors.put(COLOR_NH_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_VERTICAL_SEPARATORS, 0xff333333);
				colors.put(COLOR_HOUR_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_HEADER_TODAY, 0xffe08000);
				colors.put(COLOR_HEADER_WORK, 0xff404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xff408040);

				break;

			}
			case 3:
				BLUE_THEME:
			{
				colors.put(COLOR_BG_MAIN, 0xffffffff);
				colors.put(COLOR_BG_HEADER_SCREEN, 0xffddeeff);
				colors.put(COLOR_SEPARATORS, 0xff336699);
				colors.put(COLOR_HEADER_SEPARATORS, 0xff336699);
				colors.put(COLOR_TEXT, 0xff000000);
				colors.put(COLOR_ICONS, 0xff336699);
				colors.put(COLOR_HEADER_ICONS, 0xff336699);
				colors.put(COLOR_BG_HEADER_OTHER, 0xffddeeff);
				colors.put(COLOR_BG_TIME_BAR, 0xffddeeff);
				colors.put(COLOR_BG_MENU, 0xffddeeff);
				colors.put(COLOR_BG_TODAY, 0xffffffdd);
				colors.put(COLOR_BG_TODAY_WORK, 0xffeeeecc);
				colors.put(COLOR_BG_HOLIDAY, 0xffeeffee);
				colors.put(COLOR_BG_WORK, 0xffffffff);
				colors.put(COLOR_BG_WORK_WORK, 0xffeeeeee);
				colors.put(COLOR_BG_OVERDUE, 0xffff8080);
				colors.put(COLOR_TEXT_OVERDUE, 0xffff0000);



				colors.put(COLOR_BG_TODAY_DARK, 0xffeeeedd);
				colors.put(COLOR_BG_HOLIDAY_DARK, 0xffddeedd);
				colors.put(COLOR_BG_WORK_DARK, 0xffeeeeee);

				colors.put(COLOR_TEXT_FADED, 0xff999999);
				colors.put(COLOR_HIGHLIGHT, 0xffaaccee);
				colors.put(COLOR_MARKED, 0xffffaa66);
				colors.put(COLOR_MARKED_PROGRESS, 0xffddffdd);
				colors.put(COLOR_IMP_LOW, 0xff00ffff);
				colors.put(COLOR_IMP_NORMAL,  0xff00ff00);
				colors.put(COLOR_IMP_HIGH, 0xffff8000);
				colors.put(COLOR_IMP_TOP, 0xffff0000);

				colors.put(COLOR_NH_BG, 0xff999999);
				colors.put(COLOR_NH_TEXT, 0xffffffff);
				colors.put(COLOR_NH_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_VERTICAL_SEPARATORS, 0xff336699);
				colors.put(COLOR_HOUR_SEPARATORS, 0xffdddddd);

				colors.put(COLOR_HEADER_TODAY, 0xffe08000);
				colors.put(COLOR_HEADER_WORK, 0xff404080);
				colors.put(COLOR_HEADER_HOLIDAY, 0xff408040);


				break;
			}
			case THEME_CUSTOM:
				CUSTOM_THEME:
			{
				// Each custom color comes from Prefs under the id's decimal text.
				Prefs prefs = Prefs.getInstance(ctx);
				for (int c : ALL_COLORS)
					colors.put(c, prefs.getInt("" + c));
			}
			break;
			default:
				break;
		}

		return colors;
	}

	/**
	 * Returns false at the first id in ALL_COLORS that has no Prefs key, and true only when every
	 * id has one.
	 */
	public static boolean hasDefaultColors(Prefs prefs)
	{
		for (int c: ALL_COLORS)
			if (!prefs.containsKey("" + c))
				return false;
		return true;
	}
	/**
	 * Fills only the missing keys with standard-theme values through setDefaultInt and leaves
	 * values that are already set untouched.
	 */
	public static void setDefaultColors(Prefs prefs)
	{
		SparseIntArray defaults = getThemeColors(prefs.mCtx, THEME_STANDARD);
		for (int c: ALL_COLORS)
		{
			if (!prefs.containsKey("" + c))
				prefs.setDefaultInt("" + c, defaults.get(c));
		}
	}
	/**
	 * Unlike the overload above, this one overwrites every id in ALL_COLORS with the given theme's
	 * colors.
	 */
	public static void setDefaultColors(Prefs prefs, int theme)
	{
		SparseIntArray defaults = getThemeColors(prefs.mCtx, theme);
		for (int c: ALL_COLORS)
			prefs.setInt("" + c, defaults.get(c));
	}

	/**
	 * Exports only the Prefs entries whose keys are color ids, serialized by BackupPrefs. Returns
	 * the bare file name, not the full path.
	 */
	public String exportToFile()
	{
		Prefs prefs = Prefs.getInstance(mCtx);
		Set<String> names = new HashSet<String>();
		for (int c:ALL_COLORS)
			names.add("" + c);
		ByteArrayOutputStream os = BackupPrefs.exportSharedPrefsToStream(prefs.mPrefs, prefs.mPrefs.getAll(), names, "theme_temp_", null);


		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		// Calendar.MONTH counts from 0, hence the +1. Year-first, zero-padded fields make the
		// exported names sort by time.
		String timeStamp = String.format("%04d.%02d.%02d_%02d.%02d.%02d.%03d",
			c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1,
			c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
			c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));

		String filename = "Custom.Theme." + timeStamp + EXTENSION;
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PocketInformant";
     	File file = new File(folder + "/" + filename);

      // A write error is only logged; the filename is returned either way.
      try
      {
          // mkdirs creates the folder if it is missing. createNewFile does nothing when the file
          // already exists, and FileOutputStream then truncates it.
          file.getParentFile().mkdirs();
          file.createNewFile();

          FileOutputStream out = new FileOutputStream(file);
          try
          {
              out.write(os.toByteArray());
          } finally
          {
              out.close();
          }
      } catch (Exception e)
      {
          Log.e("PIA3", "Error on prefs export", e);
      }
        return filename;
	}

	private final static String EXTENSION=".thm";
	/**
	 * Lists the .thm files in the export folder, shows their names without the extension, and
	 * imports the one the user picks into the shared Prefs.
	 */
	public void importFromFile(Context ctx, final Runnable onImport)
	{
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PocketInformant";

		File f = new File(folder);
		File[] files = f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(EXTENSION);
			}
		});

		final ArrayList<File> fileList = new ArrayList<File>();

		// listFiles returns null when the folder is missing or cannot be read.
		if (files!=null && files.length>0)
		{
			for (File foo: files)
				fileList.add(foo);
		}

		// Name order puts timestamped exports oldest first.
		Collections.sort(fileList, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		// With no files found, only a message is shown and onImport never runs.
		if ((files==null) || (files.length==0))
		{
			Utils.showOkDialog(ctx, R.string.title_theme_import, R.string.message_theme_import_none);
			return;
		}

		CharSequence[] cs = new CharSequence[fileList.size()];
		for (int i=0;i<fileList.size();i++)
		{
			String name = fileList.get(i).getName();
			// The filter guarantees that every name ends in the extension, so the subtraction
			// stays in range.
			cs[i] = name.subSequence(0, name.length()-EXTENSION.length());
		}


		// The selected index maps straight into fileList, because cs was built in the same order.
		ListDialog.simpleSelectItem(ctx, R.string.title_theme_import, 0, cs, null, new ListDialog.OnItemSelected() {
			@Override
			public void onItemSelected(int id) {
				File f = fileList.get(id);
				BackupPrefs.importSharedPrefsFromFile(
					Prefs.getInstance(mCtx).mPrefs
					, f
					, false
				);
				// Reloads Prefs after the import. Nothing here rebuilds mTheme; the cached colors
				// change only when setActiveTheme runs again.
				Prefs.getInstance(mCtx).readData();

				onImport.run();
			}
		});

	}

	/**
	 * Returns the today color when screenId equals jDay. Otherwise it takes the weekday of
	 * screenId as a Julian day and returns the holiday color if that weekday is not a working day,
	 * or the work color if it is.
	 */
	public int getDayHeaderColor(int screenId, int jDay)
	{
		if (screenId==jDay)
			return getColor(ThemePrefs.COLOR_HEADER_TODAY);
		int dayOfWeek = UtilsDate.julianDayToWeekday(screenId);
		if (!UtilsDate.isWorking(mCtx, dayOfWeek))
			return getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
		return getColor(ThemePrefs.COLOR_HEADER_WORK);
	}
}

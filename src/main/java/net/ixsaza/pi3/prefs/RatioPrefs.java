/*
 * Holds named float ratios, most in pairs whose keys end in P and L, in their own preferences file
 * behind one shared instance. On first creation setDefaultsOverride seeds the non-history pairs.
 * Callers read and write the ratios through the base class's float getters and setters.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;

public class RatioPrefs extends BasePrefs {
	public final static String RATIO_PREFS_FILE = "net.ixsaza.informant.RatioPrefs";
	
	/**
	 * The history keys get no default, so getFloat returns 0f for them until a value is set.
	 */
	public final static String APP_CONTACT_RATIO_HISTORY_P = "appContactRatioHistoryP";
	public final static String APP_CONTACT_RATIO_HISTORY_L = "appContactRatioHistoryL";
	public final static String APP_AGENDA_RATIO_HISTORY_P = "appAgendaRatioHistoryP";
	public final static String APP_AGENDA_RATIO_HISTORY_L = "appAgendaRatioHistoryL";
	public final static String APP_TASK_RATIO_HISTORY_P = "appTaskRatioHistoryP";
	public final static String APP_TASK_RATIO_HISTORY_L = "appTaskRatioHistoryL";
	public final static String APP_NOTE_RATIO_HISTORY_P = "appNoteRatioHistoryP";
	public final static String APP_NOTE_RATIO_HISTORY_L = "appNoteRatioHistoryL";

	/**
	 * Each of these keys is seeded below with a float, so reading one through getInt throws
	 * ClassCastException from the base class cast.
	 */
	public final static String APP_XDAY_HOUR_RATIO_P = "appXDayHourRatioP";
	public final static String APP_XDAY_HOUR_RATIO_L = "appXDayHourRatioL";
	public final static String APP_MONTH_DAY_RATIO_P = "appMonthDayRatioP";
	public final static String APP_MONTH_DAY_RATIO_L = "appMonthDayRatioL";
	public final static String APP_MONTH_CALENDAR_RATIO_P = "appMonthCalendarRatioP";
	public final static String APP_MONTH_CALENDAR_RATIO_L = "appMonthCalendarRatioL";
	public final static String APP_XDAY_CALENDAR_RATIO_P = "appXDayCalendarRatioP";
	public final static String APP_XDAY_CALENDAR_RATIO_L = "appXDayCalendarRatioL";
	public final static String APP_SETTINGS_RATIO_P = "appSettingsRatioP";
	public final static String APP_SETTINGS_RATIO_L = "appSettingsRatioL";
	public final static String APP_DS_YEAR_RATIO_P = "appDsYearRatioP";
	public final static String APP_DS_YEAR_RATIO_L = "appDsYearRatioL";
	public final static String APP_DS_DATE_RATIO_P = "appDsDateRatioP";
	public final static String APP_DS_DATE_RATIO_L = "appDsDateRatioL";
	public final static String APP_DS_TIME_RATIO_P = "appDsTimeRatioP";
	public final static String APP_DS_TIME_RATIO_L = "appDsTimeRatioL";
	public final static String APP_REC_RATIO_P = "appRecRatioP";
	public final static String APP_REC_RATIO_L = "appRecRatioL";
	public final static String APP_REC_END_RATIO_P = "appRecEndRatioP";
	public final static String APP_REC_END_RATIO_L = "appRecEndRatioL";

	/**
	 * Created on first use and kept in this static field from then on.
	 */
	static RatioPrefs mSingleton;
	
	public static RatioPrefs getInstance(Context ctx) {
		if (mSingleton == null)
			mSingleton = new RatioPrefs(ctx);
		return mSingleton;
	}
	
	private RatioPrefs(Context ctx) {
		super(ctx, RATIO_PREFS_FILE);
	}
	
	/**
	 * Runs inside the base constructor between prepareDefaults and commitDefaults; each value is
	 * written only if its key is absent, so a stored ratio is never overwritten here.
	 */
	@Override
	public synchronized void setDefaultsOverride() {
		setDefaultFloat(APP_XDAY_HOUR_RATIO_L, 0.15f);
		setDefaultFloat(APP_XDAY_HOUR_RATIO_P, 0.1f);
		setDefaultFloat(APP_MONTH_DAY_RATIO_L, 0.7f);
		setDefaultFloat(APP_MONTH_DAY_RATIO_P, 0.75f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_P, 0.2f);
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_P, 0.2f);
		setDefaultFloat(APP_SETTINGS_RATIO_L, 0.33f);
		// A pair need not match: the settings P default is 1.0f against 0.33f for L.
		setDefaultFloat(APP_SETTINGS_RATIO_P, 1.0f);
		// These three pairs default to the same value for both keys.
		setDefaultFloat(APP_DS_YEAR_RATIO_L, 0.5f);
		setDefaultFloat(APP_DS_YEAR_RATIO_P, 0.5f);
		setDefaultFloat(APP_DS_DATE_RATIO_L, 0.6f);
		setDefaultFloat(APP_DS_DATE_RATIO_P, 0.6f);
		setDefaultFloat(APP_DS_TIME_RATIO_L, 0.6f);
		setDefaultFloat(APP_DS_TIME_RATIO_P, 0.6f);
		// The two rec pairs share the same defaults, 0.7f for L and 0.6f for P.
		setDefaultFloat(APP_REC_RATIO_L, 0.7f);
		setDefaultFloat(APP_REC_RATIO_P, 0.6f);
		setDefaultFloat(APP_REC_END_RATIO_L, 0.7f);
		setDefaultFloat(APP_REC_END_RATIO_P, 0.6f);
	}
}

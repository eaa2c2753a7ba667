/*
 * Caches each calendar's color and icon name, read from the PICalendarInfo content provider and
 * keyed by calendar id. getInstance hands out one shared cache but builds a new one, re-querying
 * the provider, once the last build is over a minute old. setColorIcon updates both the cache and
 * the provider row.
 */
package net.ixsaza.pi3.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import android.util.Log;

import java.util.HashMap;

import net.ixsaza.pi3contract.provider.PIContract;

public class CalendarInfoCache {
	private final static long REFRESH_EVERY = 60000L;
	private static long msLastRefresh = 0L;
	private static CalendarInfoCache msSingleton;
	
	Context mCtx;
	HashMap<Long,Integer> mColors;
	HashMap<Long,String> mIcons;
	
	public static CalendarInfoCache getInstance(Context ctx) {
		// REFRESH_EVERY is 60000 ms: a cache built at time t is returned until t + 60000 and
		// replaced on the first call after that.
		if ((msSingleton == null) || ((System.currentTimeMillis() - msLastRefresh) > REFRESH_EVERY)) {
			msSingleton = new CalendarInfoCache(ctx);
			msLastRefresh = System.currentTimeMillis();
		}
		return msSingleton;
	}
	
	private CalendarInfoCache(Context ctx) {
		mCtx = ctx.getApplicationContext();
		mColors = new HashMap<Long,Integer>();
		mIcons = new HashMap<Long,String>();
		// Any failure is only logged, leaving in the maps whatever rows were read before it.
		try {
			Cursor c = mCtx.getContentResolver().query(
					PIContract.PICalendarInfo.CONTENT_URI,
					new String[] {
							"calendar_id",
							"calendar_icon",
							"calendar_color"
					}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// Column indexes follow the projection order: id, icon, color.
						long id = c.getLong(0);
						String icon = c.getString(1);
						int color = c.getInt(2);
						mColors.put(id, color);
						mIcons.put(id, icon);
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e("PIA3", "CalendarInfoCache()");
		}
	}
	
	public int getColor(long calendarId) {
		if (mColors.containsKey(calendarId)) {
			return mColors.get(calendarId);
		}
		// Unknown ids give color 0, and getIcon gives null for them.
		return 0;
	}
	
	public String getIcon(long calendarId) {
		if (mIcons.containsKey(calendarId)) {
			return mIcons.get(calendarId);
		}
		return null;
	}
	
	
	
	
	public void setColorIcon(long calendarId, int color, String iconName) {
		mColors.put(calendarId, color);
		mIcons.put(calendarId, iconName);
		ContentResolver resolver = mCtx.getContentResolver();
		// Any existing row for the id is deleted before a fresh one is inserted, so the row is
		// replaced rather than duplicated.
		resolver.delete(PIContract.PICalendarInfo.CONTENT_URI, "calendar_id=" + calendarId, null);
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("calendar_color", color);
		values.put("calendar_icon", iconName);
		resolver.insert(PIContract.PICalendarInfo.CONTENT_URI, values);
	}
}

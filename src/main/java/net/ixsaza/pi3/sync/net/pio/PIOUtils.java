/*
 * Static helpers for PIO sync. They convert between epoch milliseconds and the server's
 * fixed-position date text, map a server icon string to one device char, and read each event's tag
 * list from the calendar provider's extended properties.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class PIOUtils
{

	/**
	 * A zero date means unset and maps to null; any other value is formatted in GMT.
	 */
	public static String dateToString(long date)
	{
		if (date == 0)
			return null;
		return dateToString(date, true);
	}

	/**
	 * Builds a new SimpleDateFormat on each call; with isGMT false the formatter keeps the device
	 * default zone.
	 */
	public static String dateToString(long date, boolean isGMT)
	{
		if (date == 0)
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		if (isGMT)
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date(date));
	}

	public static long stringToDate(String src)
	{
		return stringToDate(src, true);
	}

	/**
	 * Reads fields by position: year from chars 0–3, month 5–6 and day 8–9. When at least 9 chars
	 * follow the date, hour, minute and second come from a Thh:mm:ss tail. Input shorter than 10
	 * chars skips the clear, so the current time is returned; a date-only string gives midnight in
	 * the chosen zone.
	 */
	public static long stringToDate(String src, boolean isGMT)
	{
		Calendar addr = null;
		if (isGMT)
			addr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		else
			addr = Calendar.getInstance();
        if (src.length() >= 10)
        {
            addr.clear();
            addr.set(Calendar.MILLISECOND, 0);
            addr.set(Calendar.YEAR, Integer.parseInt(src.substring(0, 4)));
            // Calendar months are zero-based, so a text month of 01 becomes 0.
            addr.set(Calendar.MONTH, Integer.parseInt(src.substring(5, 7)) - 1);
            addr.set(Calendar.DAY_OF_MONTH, Integer.parseInt(src.substring(8, 10)));
            if (src.length() > 10)
            {
                src = src.substring(10);
                if (src.length() >= 9)
                {
	                addr.set(Calendar.HOUR_OF_DAY, Integer.parseInt(src.substring(1, 3)));
	                addr.set(Calendar.MINUTE, Integer.parseInt(src.substring(4, 6)));
	                addr.set(Calendar.SECOND, Integer.parseInt(src.substring(7, 9)));
                }
            }
        }
        return (addr.getTimeInMillis());
	}

	/**
	 * A single char passes through unchanged. Three chars are read as the bytes of a 3-byte UTF-8
	 * sequence and combined into one char; any other length gives null.
	 */
	public static String iconServerToDevice(String server_icon)
	{
		if (TextUtils.isEmpty(server_icon))
			return null;
		if (server_icon.length() == 1)
			return server_icon;
		if (server_icon.length() == 3)
		{
			// the three chars hold the bytes of a 3-byte UTF-8 sequence
			int b1 = server_icon.charAt(0);
			int b2 = server_icon.charAt(1);
			int b3 = server_icon.charAt(2);
			// Needs a lead byte with its top three bits set and two continuation bytes with the
			// top bit set. For 0xE2 0x82 0xAC: (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
			if ((b1 & 0xE0) == 0xE0 && (b2 & 0x80) == 0x80 && (b3 & 0x80) == 0x80)
				return new String(new char[] { (char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F)) });
		}
		return null;
	}

	/**
	 * Maps each event id to the list of longs parsed from its tag extended property. Rows with an
	 * empty value are skipped, a later row for the same event replaces an earlier one, and a null
	 * cursor yields an empty map.
	 */
	public static HashMap<Long, ArrayList<Long>> buildEventTagIndex(PIOSyncEngine state)
	{
		HashMap<Long, ArrayList<Long>> index = new HashMap<Long, ArrayList<Long>>();
		Cursor c = state.mCtx.getContentResolver().query(
						PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
						new String[] { "event_id", "value" },
						"name=?",
						new String[] { "net.ixsaza.pi3.tags" }, null);
		if (c != null)
		{
			while (c.moveToNext())
			{
				Long evId = c.getLong(0);
				String tags = c.getString(1);
				if (!TextUtils.isEmpty(tags))
				{
					ArrayList<Long> tagsList = Utils.stringToList(tags);
					index.put(evId, tagsList);
				}
			}
			c.close();
		}
		return (index);
	}

}

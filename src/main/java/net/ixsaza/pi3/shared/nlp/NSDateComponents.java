package net.ixsaza.pi3.shared.nlp;

import java.util.Calendar;
import java.util.Date;

/**
 * A length of time given in calendar units (years, months, days, hours, minutes), as read from
 * expressions such as "for 2 hours" or "9-11am".
 */
public class NSDateComponents {

	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;

	/** Returns the given date moved forward by these components, in calendar terms. */
	public Date dateByAddingTo(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.YEAR, year);
		c.add(Calendar.MONTH, month);
		c.add(Calendar.DAY_OF_MONTH, day);
		c.add(Calendar.HOUR_OF_DAY, hour);
		c.add(Calendar.MINUTE, minute);
		return c.getTime();
	}

	@Override public String toString()
	{
		return String.format("%dy%dm%dd%dh%dmin", year, month, day, hour, minute);
	}
}

package net.ixsaza.pi3.data.model;

import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.Weather;

/**
 * The weather forecast of one day, shown as a row of the day lists. Its id is the Julian day.
 */
public class ModelWeather extends BaseModel {
	public int mJd;
	public Weather.DayInfo mDayInfo;

	public ModelWeather(int jd, Weather.DayInfo dayInfo) {
		mId = jd;
		mJd = jd;
		mDayInfo = dayInfo;
	}

	@Override
	public long getStartMillis() {
		return UtilsDate.julianDayToDate(mJd);
	}

	@Override
	public boolean sortAsAllDay() {
		return true;
	}
}

package net.ixsaza.pi3.controls;

/**
 * Implemented by the screens that own a current day: the calendar lists read the day from it and
 * report the month they scrolled to.
 */
public interface CurrentDayTracker {
	/**
	 * @return the current Julian day
	 */
	int getCurrentDay();

	/**
	 * @param month 0-based month now shown
	 * @param year  year of that month
	 */
	void setCurrentMonthYear(int month, int year);
}

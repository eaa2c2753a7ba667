/*
 * Translates task recurrence between EWS Recurrence objects and RFC 2445 RRULE strings. The
 * strings are parsed and printed through UtilsRRule. toRfc2445 picks FREQ from the pattern class,
 * adds BYDAY, BYMONTHDAY and BYMONTH where the pattern has them, then COUNT or UNTIL. fromRfc2445
 * works the other way: it chooses a pattern class from FREQ, the regenerating flag and whether the
 * first BYDAY has an ordinal, filling missing day or month from dateStart. Private switch helpers
 * map weekdays, months and ordinals; unlisted values fall back to Monday, January or First. Both
 * public converters log and return null on any exception.
 */
package net.ixsaza.pi3.sync.net.extask;

import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.property.complex.recurrence.DayOfTheWeekCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

import net.ixsaza.pi3.shared.UtilsRRule;

/**
 * Utilities for converting model types between Exchange and RFC 2445 recurrence.
 */
public class ExchangeRecurUtils {


    /**
     * Convert server-side model to RFC 2445 format.
     */
    public static String toRfc2445(Recurrence r) {
        // A null pattern gives a null string, meaning no recurrence.
        if (r == null)
            return null;

        RRule rrule;
        try {
            // Parse frequency and interval from recurrence pattern
            rrule = new RRule();
            // The week start is always Sunday, whatever the server pattern says.
            rrule.setWkSt(Weekday.SU);
            // Only patterns that carry an interval supply one; the others get 1.
            if (r instanceof Recurrence.IntervalPattern) {
                rrule.setInterval(((Recurrence.IntervalPattern)r).getInterval());
            } else {
                rrule.setInterval(1);
            }
            // Regeneration and plain patterns give the same FREQ, so the string does not record
            // regeneration. isRegeneratingPattern reports it separately, and fromRfc2445 takes it
            // back as a flag.
            if (r instanceof Recurrence.DailyPattern || r instanceof Recurrence.DailyRegenerationPattern) {
                rrule.setFreq(Frequency.DAILY);
            } else if (r instanceof Recurrence.WeeklyPattern || r instanceof Recurrence.WeeklyRegenerationPattern) {
                rrule.setFreq(Frequency.WEEKLY);
                // Only WeeklyPattern has weekdays; a weekly regeneration pattern yields
                // FREQ=WEEKLY with no BYDAY.
                if (r instanceof Recurrence.WeeklyPattern) {
                    rrule.setByDay(dayOfWeekServerToDevice(((Recurrence.WeeklyPattern) r).getDaysOfTheWeek()));
                }
            } else if (r instanceof Recurrence.MonthlyPattern || r instanceof Recurrence.MonthlyRegenerationPattern || r instanceof Recurrence.RelativeMonthlyPattern) {
                rrule.setFreq(Frequency.MONTHLY);
                if (r instanceof Recurrence.MonthlyPattern) {
                    rrule.setByMonthDay(new int[]{((Recurrence.MonthlyPattern) r).getDayOfMonth()});
                } else if (r instanceof Recurrence.RelativeMonthlyPattern) {
                    rrule.setByDay(nthDayOfWeekServerToDevice(((Recurrence.RelativeMonthlyPattern) r).getDayOfTheWeekIndex(), ((Recurrence.RelativeMonthlyPattern) r).getDayOfTheWeek()));
                }
            } else if (r instanceof Recurrence.YearlyPattern|| r instanceof Recurrence.YearlyRegenerationPattern || r instanceof Recurrence.RelativeYearlyPattern) {
                rrule.setFreq(Frequency.YEARLY);
                if (r instanceof Recurrence.YearlyPattern) {
                    // Month is written 1-based here.
                    rrule.setByMonth(new int[] {monthServerToDevice(((Recurrence.YearlyPattern) r).getMonth())});
                    rrule.setByMonthDay(new int[] {((Recurrence.YearlyPattern) r).getDayOfMonth()});
                } else if (r instanceof Recurrence.RelativeYearlyPattern) {
                    rrule.setByMonth(new int[] {monthServerToDevice(((Recurrence.RelativeYearlyPattern) r).getMonth())});
                    rrule.setByDay(nthDayOfWeekServerToDevice(((Recurrence.RelativeYearlyPattern) r).getDayOfTheWeekIndex(), ((Recurrence.RelativeYearlyPattern) r).getDayOfTheWeek()));
                }
            }

            // Parse limits
            if (r.getNumberOfOccurrences() != null && r.getNumberOfOccurrences() != 0) {
                // Recurs N times
                rrule.setCount(r.getNumberOfOccurrences());
            } else if (r.getEndDate() != null) {
                // Recurs until date
                Time endTime = new Time();
                // A time argument of 0 makes dateServerToDevice return the end date shifted by the
                // default zone offset. The +1 below turns Time's 0-based month into the 1-based
                // DateValueImpl month, so Time month 11 becomes 12.
                endTime.set(Exchange.dateServerToDevice(0, r.getEndDate()));
                rrule.setUntil(new DateValueImpl(endTime.year, endTime.month + 1, endTime.monthDay));
            }

            // A pattern class matched by none of the branches still produces a string with
            // interval and limits but no FREQ set here.
            return UtilsRRule.rruleToString(rrule);
        } catch (Exception e) {
            Log.i("PIA3", "Server-to-device recurrence parsing", e);
            // Any failure, including in parsing, gives null, the same as "no recurrence".
            return null;
        }
    }

    /**
     * Convert RFC 2445 format to server-side model.
     */
    public static Recurrence fromRfc2445(String rrule, long dateStart, boolean regenerating) {
        try {
            // Create base pattern for proper frequency
            RRule parsed = UtilsRRule.stringToRRule(rrule);
            Recurrence recur = null;
            // With preserveTime true the start keeps its time of day and is only shifted by the
            // default zone offset. A dateStart of 0 gives null.
            Date date = Exchange.dateDeviceToServer(dateStart, true);
            int interval  = parsed.getInterval();
            // A FREQ other than the four below leaves recur null, so the method returns null.
            switch (parsed.getFreq()) {
                case DAILY:
                    if (regenerating)
                        recur = new Recurrence.DailyRegenerationPattern(date, interval);
                    else
                        recur = new Recurrence.DailyPattern(date, interval);
                    break;
                case WEEKLY:
                    if (regenerating)
                        recur = new Recurrence.WeeklyRegenerationPattern(date, interval);
                    else
                        recur = new Recurrence.WeeklyPattern(date, interval, dayOfWeekDeviceToServer(dateStart, parsed.getByDay()));
                    break;
                case MONTHLY:
                    // Only the first BYDAY entry is looked at. A nonzero ordinal yields a relative
                    // pattern even when regenerating is true, and an ordinal of 0 falls through to
                    // the day-of-month form.
                    if (parsed.getByDay() != null && parsed.getByDay().size() != 0) {
                        WeekdayNum byDay = parsed.getByDay().get(0);
                        if (byDay.num != 0) {
                            recur = new Recurrence.RelativeMonthlyPattern(date, interval, dayOfWeekDeviceToServer(byDay.wday), dayOfWeekIndexDeviceToServer(byDay.num));
                        }
                    }
                    if (recur == null) {
                        if (regenerating) {
                            recur = new Recurrence.MonthlyRegenerationPattern(date, interval);
                        } else {
                            int day;
                            // With no BYMONTHDAY the start date's day is used; a start on the 15th
                            // gives MonthlyPattern day 15.
                            if (parsed.getByMonthDay() == null || parsed.getByMonthDay().length == 0) {
                                Time time = new Time();
                                time.set(dateStart);
                                day = time.monthDay;
                            } else
                                day = parsed.getByMonthDay()[0];
                            recur = new Recurrence.MonthlyPattern(date, interval, day);
                        }
                    }
                    break;
                case YEARLY:
                    int month;
                    // With no BYMONTH the start date's month is used, converted to 1-based.
                    if (parsed.getByMonth() == null || parsed.getByMonth().length == 0) {
                        Time time = new Time();
                        time.set(dateStart);
                        // Time months are 0-based, RRULE months are 1-based
                        month = time.month + 1;
                    } else
                        month = parsed.getByMonth()[0];
                    if (parsed.getByDay() != null && parsed.getByDay().size() != 0) {
                        WeekdayNum byDay = parsed.getByDay().get(0);
                        if (byDay.num != 0) {
                            // The relative yearly pattern is built without the parsed interval.
                            recur = new Recurrence.RelativeYearlyPattern(date, monthDeviceToServer(month), dayOfWeekDeviceToServer(byDay.wday), dayOfWeekIndexDeviceToServer(byDay.num));
                        }
                    }
                    if (recur == null) {
                        if (regenerating) {
                            recur = new Recurrence.YearlyRegenerationPattern(date, interval);
                        } else {
                            int day;
                            if (parsed.getByMonthDay() == null || parsed.getByMonthDay().length == 0) {
                                Time time = new Time();
                                time.set(dateStart);
                                day = time.monthDay;
                            } else
                                day = parsed.getByMonthDay()[0];
                            // The yearly pattern is likewise built without the interval, from
                            // BYMONTH/start month and BYMONTHDAY/start day.
                            recur = new Recurrence.YearlyPattern(date, monthDeviceToServer(month), day);
                        }
                    }
                    break;
            }

            // Limits are applied only when a pattern was built; otherwise null is returned.
            if (recur != null) {
                // Parse limits
                if (parsed.getCount() != 0) {
                    // Recurs N times
                    recur.setNumberOfOccurrences(parsed.getCount());
                } else if (parsed.getUntil() != null) {
                    // Recurs until date
                    DateValue parsedValue = parsed.getUntil();
                    // The end keeps dateStart's time of day but takes UNTIL's date. UNTIL month 3,
                    // day 15 sets Time.month 2 and monthDay 15, and normalize(true) returns the
                    // millis.
                    Time time = new Time();
                    time.set(dateStart);
                    time.year = parsedValue.year();
                    time.month = parsedValue.month() - 1;
                    time.monthDay = parsedValue.day();
                    recur.setEndDate(Exchange.dateDeviceToServer(time.normalize(true), true));
                }

            }

            return recur;
        } catch (Exception e) {
            Log.i("PIA3", "Server-to-device recurrence parsing", e);
            return null;
        }
    }

    /**
     * Check if a pattern uses regeneration.
     */
    public static boolean isRegeneratingPattern(Recurrence r) {
        // These are the four regeneration classes; the relative and plain patterns return false.
        return r instanceof Recurrence.DailyRegenerationPattern || r instanceof Recurrence.WeeklyRegenerationPattern ||
               r instanceof Recurrence.MonthlyRegenerationPattern || r instanceof Recurrence.YearlyRegenerationPattern;
    }

    /**
     * Each weekday gets ordinal 0, meaning every such day in the week, in the collection's order.
     */
    private static ArrayList<WeekdayNum> dayOfWeekServerToDevice(DayOfTheWeekCollection daysServer) {
        ArrayList<WeekdayNum> weekdays = new ArrayList<WeekdayNum>();
        for (DayOfTheWeek dayServer : daysServer) {
            weekdays.add(new WeekdayNum(0, dayOfWeekServerToDevice(dayServer)));
        }
        return weekdays;
    }
    private static DayOfTheWeek[] dayOfWeekDeviceToServer(long dateStart, List<WeekdayNum> days) {
        // An empty BYDAY falls back to the single weekday of the start date, taken from
        // Time.weekDay.
        if (days.size() == 0) {
            // Use day of recurr start date if no specificity given
            DayOfTheWeek[] daysServer = new DayOfTheWeek[1];
            Time time = new Time();
            time.set(dateStart);

            daysServer[0] = dayOfWeekTimeToServer(time.weekDay);

            return daysServer;
        } else {
            // Convert each week day
            DayOfTheWeek[] daysServer = new DayOfTheWeek[days.size()];
            // The loop runs backwards but writes each entry at its own index, so the output order
            // matches the input.
            for (int i = days.size() - 1; i >= 0; i--) {
                daysServer[i] = dayOfWeekDeviceToServer(days.get(i).wday);
            }

            return daysServer;
        }
    }

    /**
     * Always returns a one-element list pairing the ordinal with the weekday, such as Second
     * Tuesday giving 2TU.
     */
    private static ArrayList<WeekdayNum> nthDayOfWeekServerToDevice(DayOfTheWeekIndex nth, DayOfTheWeek weekday) {
        ArrayList<WeekdayNum> weekdays = new ArrayList<WeekdayNum>();
        weekdays.add(new WeekdayNum(dayOfWeekIndexServerToDevice(nth), dayOfWeekServerToDevice(weekday)));
        return weekdays;
    }

    /**
     * Any DayOfTheWeek constant not listed shares Monday's return.
     */
    private static Weekday dayOfWeekServerToDevice(DayOfTheWeek d) {
        switch (d) {
            case Sunday:
                return Weekday.SU;
            case Monday:
            default:
                return Weekday.MO;
            case Tuesday:
                return Weekday.TU;
            case Wednesday:
                return Weekday.WE;
            case Thursday:
                return Weekday.TH;
            case Friday:
                return Weekday.FR;
            case Saturday:
                return Weekday.SA;
        }
    }
    /**
     * An unlisted Weekday also returns Monday through the shared default.
     */
    private static DayOfTheWeek dayOfWeekDeviceToServer(Weekday d) {
        switch (d) {
            case SU:
                return DayOfTheWeek.Sunday;
            case MO:
            default:
                return DayOfTheWeek.Monday;
            case TU:
                return DayOfTheWeek.Tuesday;
            case WE:
                return DayOfTheWeek.Wednesday;
            case TH:
                return DayOfTheWeek.Thursday;
            case FR:
                return DayOfTheWeek.Friday;
            case SA:
                return DayOfTheWeek.Saturday;
        }
    }
    /**
     * Takes Time.weekDay constants; a value outside them becomes Monday.
     */
    private static DayOfTheWeek dayOfWeekTimeToServer(int d) {
        switch (d) {
            case Time.SUNDAY:
                return DayOfTheWeek.Sunday;
            default:
            case Time.MONDAY:
                return DayOfTheWeek.Monday;
            case Time.TUESDAY:
                return DayOfTheWeek.Tuesday;
            case Time.WEDNESDAY:
                return DayOfTheWeek.Wednesday;
            case Time.THURSDAY:
                return DayOfTheWeek.Thursday;
            case Time.FRIDAY:
                return DayOfTheWeek.Friday;
            case Time.SATURDAY:
                return DayOfTheWeek.Saturday;
        }
    }

    /**
     * Returns the 1-based month number; an unlisted constant becomes 1.
     */
    private static int monthServerToDevice(Month m) {
        switch (m) {
            case January:
            default:
                return 1;
            case February:
                return 2;
            case March:
                return 3;
            case April:
                return 4;
            case May:
                return 5;
            case June:
                return 6;
            case July:
                return 7;
            case August:
                return 8;
            case September:
                return 9;
            case October:
                return 10;
            case November:
                return 11;
            case December:
                return 12;
        }
    }
    /**
     * Expects 1 to 12; anything else, such as 0 or 13, becomes January.
     */
    private static Month monthDeviceToServer(int m) {
        switch (m) {
            case 1:
            default:
                return Month.January;
            case 2:
                return Month.February;
            case 3:
                return Month.March;
            case 4:
                return Month.April;
            case 5:
                return Month.May;
            case 6:
                return Month.June;
            case 7:
                return Month.July;
            case 8:
                return Month.August;
            case 9:
                return Month.September;
            case 10:
                return Month.October;
            case 11:
                return Month.November;
            case 12:
                return Month.December;
        }
    }

    /**
     * Last maps to -1, the RRULE negative ordinal counted from the end of the month.
     */
    private static int dayOfWeekIndexServerToDevice(DayOfTheWeekIndex i) {
        switch (i) {
            case First:
            default:
                return 1;
            case Second:
                return 2;
            case Third:
                return 3;
            case Fourth:
                return 4;
            case Last:
                return -1;
        }
    }
    /**
     * Ordinals other than 1 to 4 and -1 fall to First, so 5FR becomes the first Friday and -2FR
     * also becomes First.
     */
    private static DayOfTheWeekIndex dayOfWeekIndexDeviceToServer(int i) {
        switch (i) {
            default:
            case 1:
                return DayOfTheWeekIndex.First;
            case 2:
                return DayOfTheWeekIndex.Second;
            case 3:
                return DayOfTheWeekIndex.Third;
            case 4:
                return DayOfTheWeekIndex.Fourth;
            case -1:
                return DayOfTheWeekIndex.Last;
        }
    }

}

/*
 * Converts recurrence rules between the Toodledo form and RFC 2445 (iCalendar) RRULE text, and
 * maps between Toodledo day words and lists of iCal WeekdayNum values. The string converters stand
 * alone: fromRFC2445 passes the rule through unchanged, and toRFC2445 strips two Toodledo-only
 * tokens. For day lists, maskToWord turns a list of days into a phrase by way of
 * maskDeviceToServer, which checks each weekday with maskDeviceContains.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.text.TextUtils;

import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

public class UtilsToodledoRecur
{


    /**
     * Returns the iCal rule as it is, so a null or empty input comes back unchanged.
     */
    public static String fromRFC2445(String icalRecur)
    {
        return icalRecur;
    }

    public static String toRFC2445(String toodledoRecur)
    {
        // A null or empty Toodledo rule yields null, not an empty string.
        if(TextUtils.isEmpty(toodledoRecur))
            return null;

        // Removes the Toodledo flags, so "FREQ=DAILY;FROMCOMP" becomes "FREQ=DAILY"; all other
        // text stays as it is.
        return toodledoRecur
                .replace(";FROMCOMP","")
                .replace(";FASTFORWARD","");
    }




    // adds the weekdays named by a Toodledo day word to the list
    private static void addWordServerToDevice(ArrayList<WeekdayNum> list,String w)
    {
        // "weekend" and "weekday" are tested before the two-letter prefixes, because "we" would
        // match both words and add only Wednesday.
        if(w.startsWith("weekend"))
        {
            list.add(new WeekdayNum(0, Weekday.SA));
            list.add(new WeekdayNum(0, Weekday.SU));
        }
        else if(w.startsWith("weekday"))
        {
            list.add(new WeekdayNum(0, Weekday.MO));
            list.add(new WeekdayNum(0, Weekday.TU));
            list.add(new WeekdayNum(0, Weekday.WE));
            list.add(new WeekdayNum(0, Weekday.TH));
            list.add(new WeekdayNum(0, Weekday.FR));
        }
        else if(w.startsWith("mo"))
            list.add(new WeekdayNum(0, Weekday.MO));
        else if(w.startsWith("tu"))
            list.add(new WeekdayNum(0, Weekday.TU));
        else if(w.startsWith("we"))
            list.add(new WeekdayNum(0, Weekday.WE));
        else if(w.startsWith("th"))
            list.add(new WeekdayNum(0, Weekday.TH));
        else if(w.startsWith("fr"))
            list.add(new WeekdayNum(0, Weekday.FR));
        else if(w.startsWith("sa"))
            list.add(new WeekdayNum(0, Weekday.SA));
        else if(w.startsWith("su"))
            list.add(new WeekdayNum(0, Weekday.SU));
    }

    // joins the day words as "A, B and C"
    private static String maskToWord(List<WeekdayNum> list)
    {
        ArrayList<String> result;


        // Whole-day grouping is allowed, so exactly Monday to Friday gives the single word
        // "Weekday" and the result is returned as it is.
        result = maskDeviceToServer(list, true);
        // An empty day list gives null, not an empty phrase.
        if(result.size()==0)
            return null;


        if(result.size()==1)
            return result.get(0);


        StringBuffer word = new StringBuffer();
        for(int i=0; i<result.size(); i++)
        {
            word.append(result.get(i));

            // Puts " and " before the last item and ", " between the earlier ones, so Mon, Wed,
            // Fri gives "Mon, Wed and Fri" and two days give "Mon and Tue".
            if(i==result.size()-2)
                word.append(" and ");
            else if(i<result.size()-2)
                word.append(", ");
        }

        return word.toString();
    }

    private static ArrayList<String> maskDeviceToServer(List<WeekdayNum> list,boolean allowWholeDays)
    {
        ArrayList<String> result=new ArrayList<String>();

        // "Weekday" needs all five weekdays and no weekend day, and "Weekend" needs both weekend
        // days and no weekday; any other mix falls through to single names.
        if(allowWholeDays && maskDeviceContains(list, Weekday.MO) && maskDeviceContains(list, Weekday.TU) && maskDeviceContains(list, Weekday.WE) && maskDeviceContains(list, Weekday.TH) && maskDeviceContains(list, Weekday.FR) && !maskDeviceContains(list, Weekday.SA) && !maskDeviceContains(list, Weekday.SU))
            result.add("Weekday");
        else if(allowWholeDays &&  ! maskDeviceContains(list, Weekday.MO) && ! maskDeviceContains(list, Weekday.TU) && ! maskDeviceContains(list, Weekday.WE) && ! maskDeviceContains(list, Weekday.TH) && ! maskDeviceContains(list, Weekday.FR) &&  maskDeviceContains(list, Weekday.SA) &&  maskDeviceContains(list, Weekday.SU))
            result.add("Weekend");
        else
        {

            // Each day is tested once in Monday-first order, so duplicates in the list give one
            // name and the output order does not depend on the input order.
            if (maskDeviceContains(list, Weekday.MO))
                result.add("Mon");
            if (maskDeviceContains(list, Weekday.TU))
                result.add("Tue");
            if (maskDeviceContains(list, Weekday.WE))
                result.add("Wed");
            if (maskDeviceContains(list, Weekday.TH))
                result.add("Thu");
            if (maskDeviceContains(list, Weekday.FR))
                result.add("Fri");
            if (maskDeviceContains(list, Weekday.SA))
                result.add("Sat");
            if (maskDeviceContains(list, Weekday.SU))
                result.add("Sun");
        }

        return result;
    }

    private static boolean maskDeviceContains(List<WeekdayNum> list,Weekday day)
    {
        // Compares only the weekday and ignores the WeekdayNum position number, so an entry with
        // any number counts as that day.
        for(WeekdayNum w : list)
            if (w.wday == day)
                return true;

        return false;
    }



}

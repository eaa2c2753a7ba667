/*
 * Turns the values in a parsed natural-language map into things an editor can store: a recurrence
 * rule string, a list of tag row ids, and a timestamp. Each method reads the map through keys the
 * caller passes in, so one parsing result can feed different entity fields. processTags queries
 * the tags provider on every call and matches names through findIgnoreCase. The other two methods
 * only compute from the map. The context and entity are held for subclasses.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.nlp.NLParser;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class BaseNLProcessor {
	
	protected Context mCtx;
	protected ParcelableEntity mEntity;
	
	public BaseNLProcessor(Context ctx, ParcelableEntity model) {
		// Holding the application context rather than the one passed in keeps a long-lived
		// processor from holding an activity alive.
		mCtx = ctx.getApplicationContext();
		mEntity = model;
	}
	
	/**
	 * Picks the RRule frequency from the class of the parsed recurrence and returns the rule as a
	 * string. If the value matches none of the four classes, no frequency is set, but the interval
	 * still is.
	 */
	public String processRecurrence(Map<String, Object> nlData, String recurrenceKey, String intervalKey) {
		NLParser.CalRecurrenceType rec = (NLParser.CalRecurrenceType)nlData.get(recurrenceKey);
		// A missing interval key means every period (interval 1). A present value must be an
		// Integer, or the cast throws.
		int interval = nlData.containsKey(intervalKey) 
				? (Integer)nlData.get(intervalKey) 
				: 1;
		RRule recRule = new RRule();
    	if (rec instanceof NLParser.CalRecurrenceDaily) {
    		recRule.setFreq(Frequency.DAILY);
    	} else if (rec instanceof NLParser.CalRecurrenceWeekly) {
    		recRule.setFreq(Frequency.WEEKLY);
    		// Weekday and weekend recurrences are tested only inside the weekly branch. They
    		// become WEEKLY with a BYDAY list, and ordinal 0 means every such day rather than the
    		// nth one in the month.
    		if (rec instanceof NLParser.NLP_REPEAT_FREQUENCY_WEEKDAYS) {
    			ArrayList<WeekdayNum> wkdays = new ArrayList<WeekdayNum>();
    			wkdays.add(new WeekdayNum(0, Weekday.MO));
    			wkdays.add(new WeekdayNum(0, Weekday.TU));
    			wkdays.add(new WeekdayNum(0, Weekday.WE));
    			wkdays.add(new WeekdayNum(0, Weekday.TH));
    			wkdays.add(new WeekdayNum(0, Weekday.FR));
    			recRule.setByDay(wkdays);
    		} else if (rec instanceof NLParser.NLP_REPEAT_FREQUENCY_WEEKENDS) {
    			ArrayList<WeekdayNum> wkdays = new ArrayList<WeekdayNum>();
    			wkdays.add(new WeekdayNum(0, Weekday.SU));
    			wkdays.add(new WeekdayNum(0, Weekday.SA));
    			recRule.setByDay(wkdays);
    		}
    	} else if (rec instanceof NLParser.CalRecurrenceMonthly) {
    		recRule.setFreq(Frequency.MONTHLY);
    	} else if (rec instanceof NLParser.CalRecurrenceYearly) {
    		recRule.setFreq(Frequency.YEARLY);
    	}
    	// Applied to every branch, including the case where no frequency was chosen.
    	recRule.setInterval(interval);
		return UtilsRRule.rruleToString(recRule);
	}
	

	/**
	 * Names are split on commas and trimmed. Each one found yields its id in input order, and
	 * unknown names are dropped. For example, "Work, home" with stored tags "work" and "Home"
	 * gives both ids. A null or empty string gives an empty list.
	 */
	public ArrayList<Long> processTags(Map<String, Object> nlData, String tagsKey) {
    	ArrayList<Long> result = new ArrayList<Long>();
    	// The lookup below ignores case.
    	HashMap<String, Long> tags = SyncUtils.buildIndexAndCloseCursor(					
    				mCtx.getContentResolver().query(
		    					PIContract.PITags.CONTENT_URI,
		    					new String[] {
		    							"tag_title",
		    							"_id"
		    							},
				    			null, null, null));
    	String tagsStr = (String)nlData.get(tagsKey);
    	if (!TextUtils.isEmpty(tagsStr)) {
    		String[] tagsArray = tagsStr.split(",");
    		for (String t : tagsArray) {
    			Object id = findIgnoreCase(tags, t.trim());
    			if (id != null) {
    				result.add((Long)id);
    			}
    		}
    	}
    	return result;
	}
	
    /** The value whose key equals name, ignoring case; null when none does. */
    protected static Object findIgnoreCase(HashMap index, String name) {
        // A linear scan that skips non-String keys. If two tags differ only in case, the one
        // returned depends on the map's iteration order.
        for (Object key : index.keySet()) {
            if (key instanceof String && name.equalsIgnoreCase((String)key))
                return index.get(key);
        }
        return null;
    }

    /** Applies the parsed date, and its time of day if present, to the given entity time. */
    public long processTime(Map<String, Object> nlData, long entityTime, String dateKey, String hasTimeKey) {
		Date date = (Date)nlData.get(dateKey);
		// The has-time flag must be present, since unboxing a null Boolean throws.
		boolean hasTime = (Boolean)nlData.get(hasTimeKey);
		Time t = new Time();
		// Starts from the entity's time and replaces only the date, plus the hour and minute when
		// a time was parsed. Seconds keep the entity's value. For example, an entity at 3 March
		// 09:30 and a parse of 5 May with no time give 5 May 09:30.
		t.set(entityTime);
		Time parsed = new Time();
		parsed.set(date.getTime());
		t.year = parsed.year;
		t.month = parsed.month;
		t.monthDay = parsed.monthDay;
		if (hasTime) {
			t.hour = parsed.hour;
			t.minute = parsed.minute;
		}
		// Passing true makes Time work out daylight saving from the new fields instead of trusting
		// a stale flag.
		return t.toMillis(true);
    }
	
}

/*
 * Marks the days on which a recurrence rule occurs, for the calendar list, by giving each such day
 * a single theme color. setRRule and scroll idle each cancel any running AsyncTask and start a new
 * one. The task waits, expands the rule from mBaseDate over the adapter's loaded julian-day range,
 * and swaps in a new color array. onPostExecute then refreshes the adapter. getDayColors and the
 * swap synchronize on this object, so the first day and the array are always read as a pair.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.AbsListView;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;

public class DataLoaderRecur implements IDataLoader
{
    /**
     * Indexed from mFirstColorDay and replaced whole by the background task, never edited in
     * place.
     */
    ArrayList<Integer>[] mColors = null;
    
    RRule mRRule;
    int mFirstColorDay;
    /**
     * Milliseconds of the date the recurrence is expanded from.
     */
    long mBaseDate;

    CalendarListAdapter mAdapter;
    
    /**
     * Only the most recently started task is kept, so it can be cancelled.
     */
    AsyncTask<RRule, Void, Void> mParserTask;

    
    /**
     * Must be called in UI thread!
     */
    public void setRRule(long baseDate, RRule rrule)
    {
        mBaseDate = baseDate;
        mRRule = rrule;
        
        // Storing the rule first matters because the new task reads mRRule when it is executed.
        triggerDataLoad();
    }

    @Override
    public void initWithAdapter(CalendarListAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public synchronized ArrayList<Integer> getDayColors(int day)
    {
        if (mColors == null)
            return null;
        
        int dIndex = day - mFirstColorDay;
        if ((dIndex >= 0) && (dIndex < mColors.length))
            return mColors[day - mFirstColorDay];
        
        return null;
    }

    @Override
    public void onScrollStateChanged(int scrollState)
    {
        // Cancelling stops a computation for a range that scrolling is about to change.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            // Do not load while scrolling. When user roughly scrolled to destination date, we start loading "accurately"
            if (mParserTask != null)
                mParserTask.cancel(true);
        }
        else
        {
            triggerDataLoad();
        }
    }
    
    private void triggerDataLoad()
    {
        // cancel(true) interrupts the old task, so it stops sleeping or stops at its next
        // isCancelled check.
        if (mParserTask != null)
            mParserTask.cancel(true);
        
        mParserTask = new AsyncTask<RRule, Void, Void>()
        {
            @Override
            protected Void doInBackground(RRule... rrule)
            {
                try
                {
                    // An interrupt during this wait lands in the catch block, and the task ends
                    // without publishing colors.
                    Thread.sleep(DataLoaderEvents.LOADER_DELAY);
                    
                    int startJD = mAdapter.getFirstLoadedJulianDay();
                    int endJD = mAdapter.getLastLoadedJulianDay(startJD);
                    ArrayList<Integer>[] _mColors = new ArrayList[endJD-startJD];
                    
                    // Without a rule the array stays all null, and publishing it clears every
                    // day's color.
                    if ((rrule != null) && (rrule.length == 1) && (rrule[0] != null))
                    {
                        ArrayList<Integer> col = new ArrayList<Integer>();
                        // One list holds the theme color and is shared by every occurrence day.
                        col.add(ThemePrefs.getInstance(mAdapter.mMainActivity).getColor(30));

                        Time t = new Time();
                        t.set(mBaseDate);
                        // Time months run from 0 and DateValue months run from 1, hence the +1.
                        DateValueImpl sdv = new DateValueImpl(t.year, t.month + 1, t.monthDay);
                        
                        RecurrenceIterator it = RecurrenceIteratorFactory.createRecurrenceIterator(rrule[0], sdv, TimeZone.getDefault());
                        while (it.hasNext())
                        {
                            DateValue dv = it.next();
                            int jd = UtilsDate.getJDFromYearMonthDay(dv.year(), dv.month() - 1, dv.day());
                            
                            // With startJD 100, endJD 142 and weekly dates on days 98, 105 and so
                            // on, day 98 is skipped and day 105 fills index 5. The loop stops at
                            // day 147, after index 40.
                            if ((jd >= startJD) && (jd < endJD))
                                _mColors[jd - startJD] = col;
                            
                            // Dates come in order, so once one passes endJD none of the later ones
                            // can fall in range.
                            if (jd > endJD)
                                break;
                            
                            // cancel computation
                            if (isCancelled())
                                return null;
                        }
                    }
                    
                    // The first day and the array are published together under the same lock used
                    // by getDayColors.
                    synchronized (DataLoaderRecur.this)
                    {
                        mFirstColorDay = startJD;
                        mColors = _mColors;
                    }
                }
                catch (Exception e)
                {
                }
                
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values)
            {
                // Do nothing
            }

            // AsyncTask skips this for cancelled tasks, so only a completed run refreshes the
            // list.
            @Override
            protected void onPostExecute(Void result)
            {
                // Update main UI only after parsing is completed!
                mAdapter.notifyDataSetChanged();
            }
            
        }.execute(mRRule);
    }
}

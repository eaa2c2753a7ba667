/*
 * Supplies per-day color lists for the calendar list, loaded from the event instances provider.
 * initWithAdapter registers with CalendarController and starts a PICursorLoader, which
 * onCreateLoader builds with a where clause from the preferences. When scrolling stops or a
 * supported controller event arrives, mUpdateLoader is posted after a delay. It stops the loader,
 * rebuilds the date-range uri from the adapter and forces a reload. onLoadFinished turns the
 * cursor into an array of color lists indexed from the first loaded day, and setColors stores it
 * and refreshes the adapter; getDayColors reads it. Loader state is guarded by locking on the
 * mUpdateLoader object.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.AbsListView;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.compatibility.loader.PICursorLoader;
import net.ixsaza.pi3.compatibility.loader.PILoader;
import net.ixsaza.pi3.compatibility.loader.PILoaderManager;
import net.ixsaza.pi3.data.model.ModelInstanceColor;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class DataLoaderEvents implements IDataLoader, PILoaderManager.LoaderCallbacks<Cursor>, CalendarController.EventHandler
{
    /**
     * Milliseconds between a trigger and the run of mUpdateLoader; DataLoaderRecur also sleeps for
     * this long before computing.
     */
    protected static final int LOADER_DELAY = 200;
    /**
     * Passed to setUpdateThrottle on every loader built in onCreateLoader.
     */
    private static final int LOADER_THROTTLE_DELAY = 500;
    
    static private final String WHERE_CALENDARS_VISIBLE = " visible =1";
    
    CalendarListAdapter mAdapter;
    
    /**
     * Per instance, so each loader keeps its own color array and first day.
     */
    ArrayList<Integer>[] mColors;
    int mFirstColorDay;
    
    /**
     * Cleared while the list scrolls and set by triggerDataLoad; mUpdateLoader does nothing while
     * it is false.
     */
    boolean mShouldLoad;
    Handler mHandler;
    
    CalendarController mController;
    int mLoaderId;

    /**
     * Set by updateUri; onLoadFinished sizes the color array as last minus first.
     */
    int mFirstLoadedJulianDay, mLastLoadedJulianDay;
    PICursorLoader mLoader;

    /**
     * Each id adds an "_id != id" term to the where clause.
     */
    long[] mExcludeIds;
    
    private Uri mEventUri;
    protected Runnable mUpdateLoader = new Runnable()
    {
        @Override
        public void run()
        {
            // Inside this anonymous Runnable, this is the mUpdateLoader object itself, so the
            // block shares one lock with the other synchronized methods.
            synchronized (this)
            {
                if (!mShouldLoad || mLoader == null)
                {
                    return;
                }
                
                stopLoader();
                // The range is recomputed at run time, so the reload covers what the adapter shows
                // after scrolling has ended.
                mEventUri = updateUri();
                mLoader.setUri(mEventUri);
                
                // Restart the loader on the new range and force a reload.
                mLoader.startLoading();
                mLoader.onContentChanged();
            }
        }
    };
    
    public DataLoaderEvents(int loaderId)
    {
        // An empty array makes updateWhere add no _id exclusions.
        this(loaderId, new long[0]);
    }
    
    public DataLoaderEvents(int loaderId, long[] excludeIds)
    {
        mLoaderId = loaderId;
        mExcludeIds = excludeIds;
    }
    
    public void setColors(int firstDay, ArrayList<Integer>[] cellColors)
    {
        mFirstColorDay = firstDay;
        mColors = cellColors;
        // Needs initWithAdapter to have run first, or mAdapter is null.
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void initWithAdapter(CalendarListAdapter adapter)
    {
        mAdapter = adapter;
        mHandler = new Handler();
        
        ActivityWithLoader ma = adapter.mMainActivity;
        
        mController = CalendarController.getInstance(ma);
        mController.registerEventHandler(2, this);

        // The loader is kept so mUpdateLoader can stop it, point it at a new uri and restart it.
        mLoader = (PICursorLoader)ma.getMyLoaderManager().initLoader(mLoaderId, null, this);
    }
    
    @Override
    public ArrayList<Integer> getDayColors(int day)
    {
        if (mColors == null)
            return null;
        
        // With mFirstColorDay 100 and 42 entries, day 141 maps to index 41, while days 99 and 142
        // fall outside and return null.
        int dIndex = day - mFirstColorDay;
        if ((dIndex >= 0) && (dIndex < mColors.length))
            return mColors[day - mFirstColorDay];
        
        return null;
    }

    private void triggerDataLoad()
    {
        // Removing the pending run first means repeated calls within LOADER_DELAY collapse into a
        // single reload.
        mHandler.removeCallbacks(mUpdateLoader);
        mShouldLoad = true;
        mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
    }
    
    @Override
    public void onScrollStateChanged(int scrollState)
    {
        synchronized (mUpdateLoader)
        {
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                // Do not load while scrolling
                mShouldLoad = false;
                stopLoader();
            }
            else
            {
                triggerDataLoad();
            }
        }
    }
    
    @Override
    public void handleEvent(CalendarController.EventInfo event)
    {
        // Reload data when the supported event arrives
        if (event.eventType == 128L)
        {
            triggerDataLoad();
        }
    }
    
    private void stopLoader()
    {
        // The loader is stopped (as opposed to reset()) so that any data
        // changes still schedule a reload of the data.
        synchronized (mUpdateLoader)
        {
            mHandler.removeCallbacks(mUpdateLoader);
            
            if (mLoader != null)
                mLoader.stopLoading();
        }
    }

    private Uri updateUri()
    {
        // Build the instances uri for the loaded range.
        mFirstLoadedJulianDay = mAdapter.getFirstLoadedJulianDay();
        Time loadedRange = new Time();
        // The query starts one day before the first loaded day and ends one day after the last, so
        // days at both edges are covered.
        UtilsDate.jdToTime(mFirstLoadedJulianDay - 1, loadedRange);
        long start = loadedRange.toMillis(true);
        mLastLoadedJulianDay = mAdapter.getLastLoadedJulianDay(mFirstLoadedJulianDay);
        UtilsDate.jdToTime(mLastLoadedJulianDay + 1, loadedRange);
        long end = loadedRange.toMillis(true);

        Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
        // Start and end milliseconds are appended as two path segments, start first.
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);
        return builder.build();
    }
    
    /**
     * Determines the query needed for selecting correct calendars and events.
     * 
     * @param mainActivity the calling application
     * @return sWhere the query-string for selecting the correct calendars
     */
    protected String updateWhere(Context mainActivity)
    {
        String sWhere = "";
        Prefs prefs = Prefs.getInstance(mainActivity);
        
        // Chooses between the provider's visible flag and the app's own hidden-calendar list.
        boolean useACalVisibility = prefs.getBoolean("appUseACalVisibility");
        
        if (useACalVisibility)
        {
            // Use Android calendar settings
            sWhere = WHERE_CALENDARS_VISIBLE;
        }
        else
        {
            // Use PI3 calendar settings
            String ids = prefs.getString("appHiddenCalendars");
            
            if (!TextUtils.isEmpty(ids))
                sWhere = "calendar_id NOT IN (" + ids + ") ";
        }
        
        // Only add " AND " when an earlier condition exists, so the clause never starts with AND.
        if (sWhere.length() != 0) sWhere += " AND ";
        sWhere += "selfAttendeeStatus!=2";
        
        // load only whole-day events
        sWhere += " AND dispAllday=1";
        
        // exclude events which IDS have been given
        for (long l: mExcludeIds)
            sWhere += " AND _id != " + l;
        
        // With hidden ids "3,5" and one excluded id 7, the result is "calendar_id NOT IN (3,5)
        // AND selfAttendeeStatus!=2 AND dispAllday=1 AND _id != 7".
        return sWhere;
    }
    
    @Override
    public PILoader<Cursor> onCreateLoader(int id, Bundle args)
    {
        synchronized (mUpdateLoader)
        {
            // Records the current range and uri so onLoadFinished can size its array and reject
            // results for other ranges.
            mEventUri = updateUri();
            String s = updateWhere(mAdapter.mMainActivity);
            
            PICursorLoader actualLoader = new PICursorLoader(mAdapter.mMainActivity, null, ModelInstanceColor.EVENT_PROJECTION, s, null, null);
            // The throttle limits how often content changes can trigger a reload.
            actualLoader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
            return actualLoader;
        }
    }

    @Override
    public long getSupportedEventTypes()
    {
        return 128L;
    }

    @Override
    public void onLoadFinished(PILoader<Cursor> loader, Cursor data)
    {
        synchronized (mUpdateLoader)
        {
            PICursorLoader cl = (PICursorLoader)loader;
            
            // If no uri was recorded yet, the first result's uri is accepted as current.
            if (mEventUri == null)
                mEventUri = cl.getUri();
            
            // Check if we are still interested in these results
            if (cl.getUri().compareTo(mEventUri) != 0)
                return;
            
            // No colors are built when no range has been set yet or the range spans 1000 days or
            // more.
            if ((mFirstLoadedJulianDay <= 0) || ((mLastLoadedJulianDay-mFirstLoadedJulianDay) >= 1000))
                return;
            
            // For days 100 to 142 this gives 42 slots, for days 100 to 141; buildColorsFromCursor
            // fills them.
            ArrayList<Integer>[] colors = new ArrayList[mLastLoadedJulianDay-mFirstLoadedJulianDay];
            ModelInstanceColor.buildColorsFromCursor(colors, data, mAdapter.mMainActivity, mFirstLoadedJulianDay, mLastLoadedJulianDay);
            setColors(mFirstLoadedJulianDay, colors);
        }
    }
    
    /**
     * Nothing is released here, so the last colors stay shown.
     */
    @Override
    public void onLoaderReset(PILoader<Cursor> loader)
    {
    }
}

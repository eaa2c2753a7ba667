/*
 * Source of per-day color lists for CalendarListAdapter, attached to one adapter and informed of
 * scroll state.
 */
package net.ixsaza.pi3.mainview.calendar;

import java.util.ArrayList;

public interface IDataLoader
{
    public void initWithAdapter(CalendarListAdapter adapter);
    public ArrayList<Integer> getDayColors(int day);
    
    public void onScrollStateChanged(int scrollState);
}

package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compact event row for multi-day lists: the start time and the title on one line.
 */
public class EventSmallListItem extends EventLargeListItem
{
    public EventSmallListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCompact = true;
    }

    public EventSmallListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        mCompact = true;
    }
}

package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compact task row for multi-day lists: one line with the title and the time, no detail line.
 */
public class TaskSmallListItem extends TaskListItem
{
    public TaskSmallListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCompact = true;
    }

    public TaskSmallListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        mCompact = true;
    }
}

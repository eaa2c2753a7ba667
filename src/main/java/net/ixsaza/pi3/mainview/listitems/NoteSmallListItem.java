package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compact note row for multi-day lists: the title on one line.
 */
public class NoteSmallListItem extends NoteListItem
{
    public NoteSmallListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mCompact = true;
    }

    public NoteSmallListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        mCompact = true;
    }
}

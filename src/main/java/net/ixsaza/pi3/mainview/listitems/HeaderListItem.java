/*
 * Draws a group header for GroupedListAdapter and answers the adapter's hit tests. setAdapter has
 * to come before setGroup, which reads the expand, collapse and menu drawables from the adapter.
 * setGroup splits the title, adds the count when the "appShowGroupCount" preference is on, and
 * places the icons. onInterceptTouchEvent records each touch point, returned by
 * getLastCoordinates, and isInShowTrigger and isInMenuTrigger report whether a point falls on a
 * trigger; onDraw adds the top and bottom lines.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 * Group header row of a GroupedListAdapter, inflated from list_item_header: the group title (a
 * tab splits it into a left and a right label), the optional count, the expand/collapse icon of
 * collapsible groups and the menu icon of groups with a menu, between two separator lines.
 */
public class HeaderListItem extends BaseItemView implements GroupedListAdapter.HeaderViewInterface
{
    GroupedListAdapter mAdapter;
    GroupedListAdapter.GroupedListGroup mGroup;
    /**
     * Last touch point seen by onInterceptTouchEvent, in this view's coordinates.
     */
    Point mLastCoordinates = new Point(0, 0);
    /**
     * Line width in pixels; onDraw also uses it to keep the bottom line inside the view.
     */
    int mLineStroke = 1;
    Paint mLinePaint;

    public HeaderListItem(Context context, AttributeSet attrs)
    {
        super(context, null, true, GroupedListAdapter.HEADER_FONT_SIZE_DEFAULT, 0, false);

        ThemePrefs theme = ThemePrefs.getInstance(context);
        mLeft.setTextColor(theme.getColor(5));
        mRight.setTextColor(theme.getColor(5));
        setBackgroundColor(theme.getColor(9));
        mRight.setPadding(0, mPadding / 2, 0, mPadding / 2);

        mLinePaint = new Paint();
        mLinePaint.setColor(theme.getColor(3));
        mLinePaint.setStrokeWidth(mLineStroke);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Without this the layout skips onDraw and the separator lines would not appear.
        setWillNotDraw(false);
    }

    /**
     * @param scale header font size relative to GroupedListAdapter.HEADER_FONT_SIZE_DEFAULT
     */
    public void init(float scale)
    {
        // Kept in mFontSize because setGroup sizes each bound title from it.
        mFontSize = GroupedListAdapter.HEADER_FONT_SIZE_DEFAULT * scale;
        mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
    }

    public void setAdapter(GroupedListAdapter adapter)
    {
        mAdapter = adapter;
        // mParentView is taken from the adapter's list view.
        mParentView = adapter.mListView;
    }

    @Override
    public void setGroup(GroupedListAdapter.GroupedListGroup group)
    {
        mGroup = group;
        boolean showCount = Prefs.getInstance(getContext()).getBoolean("appShowGroupCount");

        android.widget.TextView textLabel = mLeft;
        String title = group.mTitle == null ? "" : group.mTitle;
        // Only a title that splits into exactly two parts is shown as left and right; e.g.
        // "Today\tMon 3" with 4 items and the count on shows "Today" and "Mon 3 (4)", while
        // "a\tb\tc", or "a\t" (split drops the trailing empty part), falls through and shows the
        // whole title on the left.
        String[] split = title.split("\t");
        if (title.contains("\t") && split.length == 2)
        {
            mLeft.setText(split[0]);
            mRight.setText(showCount ? split[1] + " (" + group.size() + ")" : split[1]);
            textLabel = mRight;
            // Split titles use 90% of the font size on both labels; the other branch restores the
            // full size, since the view may be bound again.
            mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
            mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
        }
        else
        {
            mLeft.setText(title);
            mRight.setText(showCount ? "(" + group.size() + ")" : "");
            mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        }

        // With a menu the right padding is dropped, so the menu icon reaches the row's right edge.
        mRight.setPadding(mRight.getPaddingLeft(), mRight.getPaddingTop(), group.hasMenu() ? 0 : mPadding,
                mRight.getPaddingBottom());
        // Icons from an earlier group are cleared before new ones are set.
        mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (group.isCollapsible())
        {
            // The expand icon shows while collapsed and the collapse icon while expanded, left of
            // mLeft; the menu icon goes right of mLeft for plain titles and right of mRight for
            // split ones.
            mLeft.setCompoundDrawablesWithIntrinsicBounds(
                    group.isCollapsed() ? mAdapter.mExpandDrawable : mAdapter.mCollapseDrawable, null,
                    textLabel == mLeft && group.hasMenu() ? mAdapter.mMenuDrawable : null, null);
            if (textLabel == mRight)
                mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, group.hasMenu() ? mAdapter.mMenuDrawable : null, null);
        }
        else
        {
            mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, group.hasMenu() ? mAdapter.mMenuDrawable : null, null);
        }
        requestLayout();
    }

    @Override
    public GroupedListAdapter.GroupedListGroup getGroup()
    {
        return mGroup;
    }

    @Override
    public Point getLastCoordinates()
    {
        return mLastCoordinates;
    }

    @Override
    public boolean isInShowTrigger(int x, int y)
    {
        // Any point counts once the group is collapsible; the coordinates are not checked.
        return mGroup != null && mGroup.isCollapsible();
    }

    @Override
    public boolean isInMenuTrigger(int x, int y)
    {
        if (mGroup == null || !mGroup.hasMenu())
            return false;
        // the menu icon ends the text label: a square as tall as the row at its right end
        Rect rect = new Rect();
        (mRight.getCompoundDrawables()[2] != null ? mRight : mLeft).getHitRect(rect);
        // E.g. a hit rect from x 200 to 500 and 48 tall leaves x 452 to 500 as the trigger.
        rect.left = rect.right - rect.height();
        return rect.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Every touch passing through updates the point, whether or not a child then takes the
        // event.
        mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Top line at y 0 and bottom line one stroke above the bottom, drawn before super.onDraw
        // so the view's own drawing lies on top.
        canvas.drawLine(0, 0, width, 0, mLinePaint);
        canvas.drawLine(0, height - mLineStroke, width, height - mLineStroke, mLinePaint);
        super.onDraw(canvas);
    }
}

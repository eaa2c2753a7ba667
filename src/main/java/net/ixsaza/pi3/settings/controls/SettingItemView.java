/*
 * Draws one setting row: the title in mLeft and, when the item carries a SettingInitializer
 * cookie, that setting's value and icon in a multi-line mRight. setItem binds the data,
 * setTextColor applies the enabled or disabled theme color, and isInMenuTrigger passes touch
 * points recorded by onInterceptTouchEvent on to the setting. onMeasure narrows the title while
 * the value wraps much taller than it, unless the setting asks for right priority. onMeasure and
 * isInMenuTrigger read mItem, so setItem must run first.
 */
package net.ixsaza.pi3.settings.controls;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.GroupedListAdapter.ItemViewInterface;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;

//============================================================================
public class SettingItemView extends BaseItemView implements ItemViewInterface {

    public static final int FONT_SIZE = 20;

    /** Item currently being shown by the view */
    public GroupedListItem mItem;
    GroupedListAdapter mAdapter;
    Point mLastCoordinates;


    //========================================================================
    public GroupedListItem getItem() { 
        return mItem;
    }


    //========================================================================
    public SettingItemView(GroupedListAdapter adapter) {
        super(adapter.mCtx, adapter.mListView, false, FONT_SIZE, 0, false);
        mAdapter = adapter;
        // Starts at the origin so getLastCoordinates has a point to return before the first touch.
        mLastCoordinates = new Point(0, 0);

        // The value may wrap onto several lines, and onMeasure uses the resulting height to decide
        // how far to narrow the title.
        mRight.setSingleLine(false);

        setBackgroundColor(Color.TRANSPARENT);

        mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
        mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);

    }


    //========================================================================
    // Populates the view with the given item
    public void setItem(GroupedListItem item) {
        mItem = item;
        // Any cookie is cast to SettingInitializer, so a cookie of another type throws
        // ClassCastException; a null cookie gives a title-only row.
        SettingInitializer si = (SettingInitializer)(mItem.mCookie);

        mLeft.setText(mItem.mTitle);
        setLeftIndent(item.mIndentLevel);

        if (null != si) {
            mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, si.getRightDrawable(), null);

            mRight.setText(si.getValue());

            // A disabled setting's title drops from FONT_SIZE (20) to 17 so it reads as secondary.
            mLeft.setTextSize(si.isEnabled() ? FONT_SIZE : 17.0f);
        }
        else {
            mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            mRight.setText(null);

            // Icon, value and title size are reset so nothing from an earlier item stays on the
            // view.
            mLeft.setTextSize(FONT_SIZE);
        }
    }


    //========================================================================
    public void setTextColor(boolean enabled) {
        // Enabled rows use theme color 4, the same color headers use, and disabled rows use color
        // 7; both text views always share one color.
        int crFore = ThemePrefs.getInstance(mAdapter.mCtx).getColor(enabled ? 4 : 7);

        mLeft.setTextColor(crFore);
        mRight.setTextColor(crFore);
    }


    //========================================================================
    public Point getLastCoordinates() {
        return mLastCoordinates;
    }


    //========================================================================
    // Checks if a click position triggers a reveal of a menu
    public boolean isInMenuTrigger(int x, int y) {
        SettingInitializer si = (SettingInitializer)(mItem.mCookie);
        // The setting decides from this view and the point whether a menu opens; rows without a
        // setting never open one.
        return (si != null) ? si.isInMenuTrigger(this, x, y) : false;
    }


    //========================================================================
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
        return super.onInterceptTouchEvent(event);
    }


    //========================================================================
    // Measures the elements within the view (left and right text)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        SettingInitializer si = (SettingInitializer)(mItem.mCookie);

        // With right priority the base class lays out the row, and the width splitting below is
        // skipped.
        if (null != si && true == si.getRightPriority()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();

        // If there is left text
        if (!TextUtils.isEmpty(mLeft.getText())) {
            // Inner width, shared between title and value.
            int availWidth = width - paddingH;

            // Measure
            int wLeft = availWidth;

            // The title starts with the full inner width and loses 5 scaled units per pass, while
            // mRight always gets exactly the width mLeft leaves. The loop stops when there is no
            // value, when the title width would fall below half, or when the value is at most 1.2
            // times as tall as the title. Example: with 400 available, a three-line value beside a
            // one-line title keeps narrowing the title until the value fits or the title nears
            // 200.
            for (;;) {
                // AT_MOST lets a short title keep its natural width, so narrowing wLeft has no
                // effect until it drops below that width.
                mLeft.measure(MeasureSpec.makeMeasureSpec(wLeft, MeasureSpec.AT_MOST),        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                mRight.measure(MeasureSpec.makeMeasureSpec(availWidth - mLeft.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

                // Stop if there is no right text
                if (TextUtils.isEmpty(mRight.getText()))
                    break;

                // Shrink the left width
                wLeft -= Utils.scale(getContext(), 5);

                // Keeps the title from being squeezed below half the inner width, even if the
                // value is still tall.
                if (wLeft < availWidth / 2)
                    break;

                // Check if the right text is still much taller than the left one
                if ((float)mRight.getMeasuredHeight() / mLeft.getMeasuredHeight() <= 1.2)
                    break;
            }

        }
        else {
            // With no title, mLeft collapses to zero size and the value takes the full inner
            // width.
            mLeft.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            mRight.measure(MeasureSpec.makeMeasureSpec(width - paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        }

        // Height is the taller of the two text views plus this view's vertical padding; width is
        // the spec size.
        setMeasuredDimension(width, 
                             getPaddingTop() + getPaddingBottom() + 
                             Math.max(mRight.getMeasuredHeight(), mLeft.getMeasuredHeight()));
    }
}

/*
 * Draws a group header row in the settings list, using the left and right text views inherited
 * from BaseItemView. setGroup switches the row between two looks: a group whose cookie is a
 * SettingInitializer shows that setting's value, its right drawable and an expand or collapse
 * icon, while any other group becomes a tinted section title with lighter padding.
 * onInterceptTouchEvent records where the last touch landed so callers can test that point with
 * isInShowTrigger. onDraw reads mGroup, so setGroup must run before the first draw.
 */
package net.ixsaza.pi3.settings.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListGroup;
import net.ixsaza.pi3.controls.GroupedListAdapter.HeaderViewInterface;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

//============================================================================
public class SettingHeaderView extends BaseItemView implements HeaderViewInterface {

    public static final int FONT_SIZE = 20;

    /** Group currently being shown by the view */
    protected GroupedListGroup mGroup;
    /**
     * Touch position from the most recent intercepted event, in this view's coordinates; it stays
     * null until the first touch reaches onInterceptTouchEvent.
     */
    Point mLastCoordinates;
    GroupedListAdapter mAdapter;
    Paint mLinePaint;
    protected String mShowText;
    protected SpannableStringBuilder mTextBuilder;


    //========================================================================
    public GroupedListGroup getGroup() { return mGroup; }


    //========================================================================
    public SettingHeaderView(GroupedListAdapter adapter) {
        super (adapter.mCtx, adapter.mListView, true, FONT_SIZE, 0, false);

        mAdapter = adapter;

        // Both text views start in theme color 4, but setGroup sets mLeft's color again for each
        // group.
        mLeft.setTextColor(mAdapter.mTheme.getColor(4));
        mRight.setTextColor(mAdapter.mTheme.getColor(4));
        setBackgroundColor(Color.TRANSPARENT);

        mShowText = mAdapter.mCtx.getString(R.string.label_show);

        mTextBuilder = new SpannableStringBuilder();

    	// Stroke paint in theme color 3, used only by onDraw for the separator lines of
    	// cookie-less groups.
    	mLinePaint = new Paint();
    	mLinePaint.setColor(mAdapter.mTheme.getColor(3));
    	mLinePaint.setStyle(Paint.Style.STROKE);
    }


    //========================================================================
    public void setGroup(GroupedListGroup group) {
        // Only a SettingInitializer cookie gives the header a value and icons; any other cookie,
        // or none, leads to the section-title branch.
        SettingInitializer si = null;
        if (group.mCookie instanceof SettingInitializer)
            si = (SettingInitializer)(group.mCookie);

        mGroup = group;

        mLeft.setText(mGroup.getTitle());

        if (si != null) {
            mLeft.setTextColor(mAdapter.mTheme.getColor(4));

            mRight.setText(si.getValue());

            // The icon follows the group's current state: collapsed groups show the expand
            // drawable and expanded ones the collapse drawable, so the row has to be bound again
            // after a toggle to stay correct.
            mLeft.setCompoundDrawablesWithIntrinsicBounds(mGroup.isCollapsed() ? mAdapter.mExpandDrawable : mAdapter.mCollapseDrawable, null, null, null);

            mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, si.getRightDrawable(), null);

            // Doubled vertical padding matches the padding SettingItemView sets in its
            // constructor, so setting headers line up with setting rows.
            mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
            mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);

            setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            // Each attribute set in the other branch is reset here, so no value, icon, padding or
            // background from an earlier group stays on the view.
            mLeft.setTextColor(mAdapter.mTheme.getColor(5));

            mRight.setText(null);

            mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            mLeft.setPadding(mPadding, mPadding, mPadding, mPadding);
            mRight.setPadding(mPadding, mPadding, mPadding * 2, mPadding);

            setBackgroundColor(mAdapter.mTheme.getColor(9));
        }
    }


    //========================================================================
    // Checks if a click position triggers a reveal of a menu
    public boolean isInMenuTrigger(int x, int y) {
        // Headers never open a menu, whatever the point; only item rows pass this check on to
        // their setting.
        return false;
    }


    //========================================================================
    public boolean isInShowTrigger(int x, int y) {
        // Only collapsible groups have a show trigger: a strip that starts at mLeft's left edge
        // and is twice mLeft's height wide, covering the icon. For example, with mLeft at left 0
        // and 40 pixels high, x from 0 to 79 hits, since Rect.contains excludes the right edge.
        if (mGroup.isCollapsible()) {
            Rect r = new Rect();
            mLeft.getHitRect(r);
            r.right = r.left + r.height() * 2;

            return r.contains(x, y);
        }

        return false;
    }


    //========================================================================
    public Point getLastCoordinates() {
        return mLastCoordinates;
    }


    //========================================================================
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The point is stored before normal interception so a later click handler can test it
        // against the triggers.
        mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
        return super.onInterceptTouchEvent(event);
    }


    //========================================================================
    @Override
    protected void onDraw(Canvas canvas) {
        // Cookie-less groups (plain section titles) get a rule along the top edge and one along
        // the bottom row; using nH - 1 keeps the bottom line inside the view's bounds.
        if (mGroup.mCookie == null) {
            int nW = getMeasuredWidth();
            int nH = getMeasuredHeight();
            canvas.drawLine(0, 0, nW, 0, mLinePaint);
            canvas.drawLine(0, nH - 1, nW, nH - 1, mLinePaint);
        }

        super.onDraw(canvas);
    }
}

/*
 * A list row that places two text views side by side, with an optional action button at the far
 * left and an optional menu button at the far right. The constructor builds every child; both
 * buttons start hidden until a caller makes them visible. onMeasure gives each visible button a
 * fixed square, then splits the remaining width between the texts. When mLeftForTime is true the
 * left text is sized first and the right text fills the rest; otherwise the right text is sized
 * first. onLayout places the button and left text from the left edge, and the menu and right text
 * from the right edge. The menu opens a popup only after setMenuInfo has supplied a wrapper view.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.MenuDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class BaseItemView extends ViewGroup
{
    protected TextView mLeft;
    protected TextView mRight;
    protected ImageButton mButton;
    protected ImageButton mMenu;
    protected int mButtonSize;
    protected int mPadding;
    protected int mBgColor;
    protected float mFontSize;
    boolean mSingleLine;
    int mRightPadding;
    boolean mLeftForTime;
    boolean mIs24HourFormat;
    int mLeftPadding;
    /**
     * When this is nonzero in time-on-left mode, onMeasure gives the left text exactly this
     * content width plus its own horizontal padding, so rows can line up their time column.
     */
    int mForceLeftWidth;
    int mCompactModeWidth;
    boolean mCompactMode;
    ListView mParentView;
    /**
     * Right padding of mRight, worked out in the constructor from mSingleLine and mRightPadding.
     */
    int mDefaultRightPadding;
    View mWrapper;
    /**
     * mLabels and mValues are passed together to the popup menu, which is anchored in mWrapper and
     * reports picks to mMenuListener; all four are set only by setMenuInfo.
     */
    CharSequence[] mLabels;
    int[] mValues;
    /**
     * Only the bits in 0x30 are read. TOP, BOTTOM and CENTER_VERTICAL each set one of them, and
     * any of these makes onLayout pin both texts to the top padding instead of centring them.
     */
    int mGravity;
    PopupEngine.MenuListener mMenuListener;
    
    public ImageButton getMenuButton()
    {
        return mMenu;
    }
    
    public TextView getLeftTextView()
    {
        return mLeft;
    }
    
    public TextView getRightTextView()
    {
        return mRight;
    }
    
    public void setLeftPadding(int padding)
    {
        mLeftPadding = padding;
    }
    
    public void setMenuInfo(View wrapper, CharSequence[] labels, int[] values, PopupEngine.MenuListener menuListener)
    {
        mWrapper = wrapper;
        mLabels = labels;
        mValues = values;
        mMenuListener = menuListener;
    }
    
    public int getDefaultRightPadding()
    {
        return mDefaultRightPadding;
    }
    
    public void setGravity(int gravity)
    {
        mGravity = gravity;
    }
    
    public BaseItemView(Context context, ListView parentView,
                boolean singleLine, float fontSize, int rightPadding, boolean leftForTime)
    {
        super(context);

        // The row starts transparent.
        setBackgroundColor(0);
        mBgColor = 0;
        
        mLeftForTime = leftForTime;
        
        mIs24HourFormat = DateFormat.is24HourFormat(context);

        mParentView = parentView;
        mFontSize = fontSize;
        mRightPadding = rightPadding;
        mSingleLine = singleLine;
        
        mButtonSize = Utils.scale(context, 32.0F);
        mPadding = Utils.scale(context, 4.0F); 
        
        ThemePrefs prefs = ThemePrefs.getInstance(context);
        
        mLeft = new TextView(context);
        mLeft.setTextColor(prefs.getColor(4));
        mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        // In time-on-left mode the left text has no right padding, because the gap between the two
        // texts comes from mRight's left padding set below.
        mLeft.setPadding(mPadding, mPadding / 2, mLeftForTime ? 0 : mPadding, mPadding / 2);
        mLeft.setGravity(Gravity.CENTER_VERTICAL | (mLeftForTime ? Gravity.RIGHT : Gravity.LEFT));
        
        mRight = new TextView(context);
        mRight.setTextColor(prefs.getColor(4));
        mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        // The right text is always single-line unless the left holds the time. In that mode it
        // follows the singleLine argument.
        mRight.setSingleLine(mLeftForTime ? mSingleLine : true);
        mRight.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // With mPadding 4 and rightPadding 20, a multi-line row gets 24 and a single-line row gets
        // 4, so the extra right padding applies only when text may wrap.
        mDefaultRightPadding = (mSingleLine ? 0 : mRightPadding) + mPadding;
        mRight.setPadding(mLeftForTime ? mPadding : 0, mPadding / 2, mDefaultRightPadding, mPadding / 2);
        mRight.setGravity(Gravity.CENTER_VERTICAL | (mLeftForTime ? Gravity.LEFT : Gravity.RIGHT));
        
        mCompactModeWidth = Utils.scale(context, 70.0F);
        
        mButton = new ImageButton(context);
        mButton.setBackgroundDrawable(prefs.getButtonBg());
        mButton.setFocusable(false);
        mButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                buttonClicked(v);
            }});
        // A GONE button is skipped by the width pass of onMeasure and by onLayout, so it takes no
        // space until made VISIBLE.
        mButton.setVisibility(View.GONE);
        addView(mButton);
        
        mMenu = new ImageButton(context);
        mMenu.setBackgroundDrawable(prefs.getButtonBg());
        mMenu.setFocusable(false);
        mMenu.setImageDrawable(new MenuDrawable(context));
        mMenu.setScaleType(ImageView.ScaleType.FIT_XY);
        mMenu.setPadding(0,0,0,0);
        mMenu.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicks do nothing until setMenuInfo has supplied a wrapper to anchor the popup.
                if (mWrapper == null)
                    return;
                
                // The point is taken from the button's measured size. It
                // is then mapped into mWrapper's coordinates for the popup.
                Point pt = new Point(v.getMeasuredWidth() / 2, v.getMeasuredHeight() / 2);
                Utils.translateCoordinates(pt, v, mWrapper);
                
                PopupEngine.showPopupMenu(mWrapper, null, mLabels, mValues, pt, 
                		PopupEngine.MenuDirection.UP_LEFT, mMenuListener);
            }});
        mMenu.setVisibility(View.GONE);
        addView(mMenu);
        
        addView(mLeft);
        addView(mRight);
    }
    
    /**
     * This replaces all four paddings, so top, right and bottom go to zero. With mPadding 4, level
     * 2 indents by 2*7*4 = 56 px.
     */
    public void setLeftIndent(int level)
    {
        setPadding(level * 7 * mPadding, 0, 0, 0);
    }
    
    @Override
    protected void drawableStateChanged()
    {
        invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width comes from the spec whatever its mode, so the row always reports the full
        // width it was offered.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        
        // Button widths come off this figure first. The row's own horizontal padding is taken off
        // separately in each text measure below.
        int available = measuredWidth;
        
        if (mButton.getVisibility() == View.VISIBLE)
        {
            mButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
            available -= mButton.getMeasuredWidth();
        }
        
        if (mMenu.getVisibility() == View.VISIBLE)
        {
            mMenu.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
            available -= mMenu.getMeasuredWidth();
        }
        
        // Time-on-left mode: the left text is sized first and the right text takes exactly what
        // remains.
        if (mLeftForTime)
        {
            // If there is no time group, then the title group is allowed to take
            // 100% of the available space.
            
            if (TextUtils.isEmpty(mLeft.getText()))
                mLeft.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), 
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            // Force the left area to a fixed width
            else if (mForceLeftWidth != 0)
                mLeft.measure(MeasureSpec.makeMeasureSpec(mForceLeftWidth + mLeft.getPaddingLeft() + mLeft.getPaddingRight(), MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            else
                mLeft.measure(MeasureSpec.makeMeasureSpec(available - padding, MeasureSpec.AT_MOST), 
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            
            // With width 400, no padding and a visible menu, available is 368. If the left text
            // measures 100, the right text gets exactly 268.
            mRight.measure(MeasureSpec.makeMeasureSpec(available - padding - mLeft.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        }
        else
        {
            // An empty right text collapses to 0x0, so the left text receives the whole remaining
            // width.
            if (TextUtils.isEmpty(mRight.getText()))
                mRight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            else
                mRight.measure(MeasureSpec.makeMeasureSpec(available - padding, MeasureSpec.AT_MOST), 
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            
            mLeft.measure(MeasureSpec.makeMeasureSpec(available - padding - mRight.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        }
        
        
        int vpadding = getPaddingTop() + getPaddingBottom();
        // Row height follows the taller text. Buttons only count once they have been stretched to
        // match it.
        int tall = Math.max(mRight.getMeasuredHeight(), mLeft.getMeasuredHeight());
        
        // Each button is stretched vertically to the text height when the texts are taller, and
        // keeps its width. Any button measured shorter than the texts is re-measured here.
        if (mButton.getMeasuredHeight() < tall)
            mButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(tall, MeasureSpec.EXACTLY));
        
        if (mMenu.getMeasuredHeight() < tall)
            mMenu.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(tall, MeasureSpec.EXACTLY));

        // A button taller than the texts does not enlarge the row, because only the text height
        // and vertical padding count.
        setMeasuredDimension(measuredWidth, tall + vpadding);
    }
    
    public void buttonClicked(View v)
    {
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int measuredWidth = getMeasuredWidth();

        boolean vertical = (mGravity & 0x30) != 0;
        
        // By default each text is centred vertically. For example, with height 60 and a left text
        // of 40, its top is 10.
        int leftTop = (vertical || mLeftForTime) ? getPaddingTop() : (b - t - mLeft.getMeasuredHeight()) / 2;
        int rightTop = (vertical || mLeftForTime) ? getPaddingTop() : (b - t - mRight.getMeasuredHeight()) / 2;
        
        int left = getPaddingLeft();
        
        // Layout the button
        if (mButton.getVisibility() == View.VISIBLE)
        {
            // Buttons are always centred vertically, whatever the gravity.
            int tbuttop = (b - t - mButton.getMeasuredHeight()) / 2;
        
            // The button is inset by the left text's left padding so that it lines up with the
            // text inset. Only the button's width is then added to left.
            mButton.layout(left + mLeft.getPaddingLeft(), tbuttop,
                    left + mLeft.getPaddingLeft() + mButton.getMeasuredWidth(), 
                    tbuttop + mButton.getMeasuredHeight());
            
            left += mButton.getMeasuredWidth();
        }

        // Layout the left text view
        mLeft.layout(left, leftTop, 
                left + mLeft.getMeasuredWidth(), 
                leftTop + mLeft.getMeasuredHeight());
        
        // Right edge inside padding. The menu, when visible, takes the rightmost strip of its own
        // width.
        int right = measuredWidth - getPaddingRight();
        
        // Reserve space for the menu button
        if (mMenu.getVisibility() == View.VISIBLE)
        {
            right -= mMenu.getMeasuredWidth();
        }
        
        // The right text is right-aligned against the edge just computed, extending leftward by
        // its measured width.
        mRight.layout(right - mRight.getMeasuredWidth(), rightTop, 
        		right, 
                rightTop + mRight.getMeasuredHeight());
        
        // Layout the menu button
        if (mMenu.getVisibility() == View.VISIBLE)
        {
            int tbuttop = (b - t - mMenu.getMeasuredHeight()) / 2;
            
            // The menu fills the strip reserved above, from right to right plus its width.
            mMenu.layout(right,
                    tbuttop, right + mMenu.getMeasuredWidth(), 
                    tbuttop + mMenu.getMeasuredHeight());
        }
    }
}

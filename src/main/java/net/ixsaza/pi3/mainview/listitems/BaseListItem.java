/*
 * Base row for the grouped list, built on a RelativeLayout whose children come from a layout
 * resource and are looked up by id. init(scale) must run before binding: it loads theme colours,
 * padding and the scaled star drawable, and takes a one-time snapshot of today and the current
 * year. The protected helpers scale child text sizes and minimum heights by the same factor,
 * toggle and tint icons, and pick a text colour. dispatchDraw paints the row background before
 * customDraw and the children. onInterceptTouchEvent records the touch position that
 * getLastCoordinates reports.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * This class is the base class for other specialized list view item.  This
 * handles the following:
 * 
 * Background gets drawn with the mBgColor color when not pressed
 * When marked, background color gets drawn with mMarkedColor
 */
public abstract class BaseListItem extends RelativeLayout implements GroupedListAdapter.ItemViewInterface
{
    int mPadding;
    float mScale;
    /**
     * mTodayJd and mCurrentYear are taken once in init and are not refreshed afterwards.
     */
    int mTodayJd;
    int mCurrentYear;
    int mTextColor;
    int mMarkedColor;
    /**
     * A value of zero means no background is painted unless the row is marked.
     */
    int mBgColor = 0;
    
    int mIconBlackColor;
    int mIconWhiteColor;
    
    Point mLastCoordinates = new Point(0, 0);
    /**
     * Subclasses clear and refill these builders on each bind.
     */
    SpannableStringBuilder mBuilderTitle = new SpannableStringBuilder();
    SpannableStringBuilder mBuilderTime = new SpannableStringBuilder();
    Time mTime = new Time();
    boolean mIs24;
    boolean mMarked = false;
    Drawable mStarred;
    Paint mBgPaint = new Paint();

    GroupedListAdapter.GroupedListItem mItem;
    
    public BaseListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mIs24 = DateFormat.is24HourFormat(context);
    }

    public BaseListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        mIs24 = DateFormat.is24HourFormat(context);
    }

    public void setMarked(boolean marked)
    {
        mMarked = marked;
    }
    
    public void init(float scale)
    {
        mTime.setToNow();
        mCurrentYear = mTime.year;
        mTodayJd = UtilsDate.getTodayJulianDay();
    
        mScale = scale;

        Context context = getContext();
        ThemePrefs prefs = ThemePrefs.getInstance(context);
        // Masking with 0xa0 caps the alpha. An opaque theme colour ends up with alpha 0xa0, about
        // 63 percent.
        mMarkedColor = prefs.getColor(30) & 0xa0ffffff;
        mTextColor = prefs.getColor(4);
        
        // With 0x60, an opaque colour drops to alpha 0x60, about 38 percent.
        mIconBlackColor = prefs.getColor(4) & 0x60ffffff;
        mIconWhiteColor = prefs.getColor(1) & 0x60ffffff;
        mPadding = Utils.scale(context, 4.0F);
        
        Resources res = context.getResources();
        
        mStarred = res.getDrawable(R.drawable.icon_list_starred);
        // ImageSpan measures through the drawable's bounds. A 24 px star at scale 1.5 therefore
        // becomes 36 px.
        mStarred.setBounds(0, 0, 
                        (int)(mStarred.getIntrinsicWidth() * scale), 
                        (int)(mStarred.getIntrinsicHeight() * scale));
    }
    
    protected TextView setTextSize(int resId, float scale, boolean hiddenWrap)
    {
        TextView v = (TextView)findViewById(resId);
        // The current size is multiplied, so calling this twice on the same view scales twice;
        // init should run once per view.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() * scale);
        v.setSingleLine(hiddenWrap);
        // hiddenWrap true limits the text to one line; false removes the line limit.
        v.setMaxLines(hiddenWrap ? 1 : Integer.MAX_VALUE);
        return v;
    }
    
    protected TextView setTextSize(int resId, float scale)
    {
        TextView v = (TextView)findViewById(resId);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() * scale);
        return v;
    }

    protected View setMinSize(int resId, float scale)
    {
        View v = findViewById(resId);
        // View.getMinimumHeight exists only from API 16, so on older systems the minimum height is
        // left unscaled.
        if ((Build.VERSION.SDK_INT >= 16))
            v.setMinimumHeight((int)(v.getMinimumHeight() * scale));
        return v;
    }

    protected void prepareIcon(int resId, boolean visible, int alpha)
    {
        ImageView imageView = (ImageView)findViewById(resId);
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
        {
            // The value is applied as a SRC_ATOP colour tint. Hidden icons keep whatever filter
            // they had.
            imageView.setColorFilter(alpha);
        }
    }

    protected int getTextColor(int colorMode, int defaultColor, int defaultContrastColor)
    {
        // Mode 1 adjusts defaultColor against the contrast colour. Mode 0 chooses among
        // defaultColor, the theme text colour and the contrast colour. Any other mode uses the
        // theme text colour.
        if (colorMode == 1)
            return Utils.makeColorContrast(defaultColor, defaultContrastColor);
        if (colorMode == 0)
            return Utils.pickContrastColor(defaultColor, mTextColor, defaultContrastColor);
        else
            return mTextColor;
    }

    protected void customDraw(Canvas canvas)
    {
    }
    
    @Override
    public GroupedListAdapter.GroupedListItem getItem()
    {
        return mItem;
    }

    @Override
    public void setItem(GroupedListAdapter.GroupedListItem item)
    {
        mItem = item;
    }

    @Override
    public Point getLastCoordinates()
    {
        return mLastCoordinates;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The point is in this view's local coordinates.
        mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
        return super.onInterceptTouchEvent(event);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // The marked colour wins even while pressed. The plain background is skipped while
        // pressed, so the pressed state underneath can show.
        if ((mBgColor != 0 && !isPressed()) || mMarked)
        {
            mBgPaint.setColor(mMarked ? mMarkedColor : mBgColor);
            // The painted rect stays inside the horizontal padding, so the area indented by
            // setLeftIndent stays unpainted.
            canvas.drawRect(getPaddingLeft(), 0, width - getPaddingRight(), height, mBgPaint);
        }

        // The order is background first, then subclass drawing, then children, so children draw on
        // top of both.
        customDraw(canvas);
        super.dispatchDraw(canvas);
    }
    
    @Override
    protected void drawableStateChanged()
    {
        invalidate();
    }

    public void setLeftIndent(int level)
    {
        setPadding(level * 7 * mPadding, 0, 0, 0);
    }
    
    @Override
    public boolean isInMenuTrigger(int x, int y)
    {
        // By default no point counts as a menu trigger.
        return false;
    }
}

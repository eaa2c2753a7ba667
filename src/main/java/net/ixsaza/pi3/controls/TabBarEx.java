/*
 * Builds a themed tab strip docked to one screen edge: a row or column of TabButtons in a
 * LinearLayout, plus a MenuButton pinned at the far end that opens a popup menu. The Position
 * given to the constructor fixes the orientation and layout rules, and how each button pads and
 * draws its selection bar, label and separator. A tab click first notifies the TabListener, then
 * setActiveButton marks only the clicked id active. setMenu stores the menu's labels and commands,
 * and showMenu reads them and places the popup relative to the PopupEngine wrapper view. onMeasure
 * forces the bar's thickness to mSize, and its length too when mLength is non-zero.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * {@link RelativeLayout} that contains {@link TabButton}s at one side and a {@link MenuButton} on the
 * opposite side.
 * 
 * The {@link #mTabLayout} contains all the {@link TabButton}s
 */
public class TabBarEx extends RelativeLayout {

    public static enum Position {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * One tab's icon, optional label and the id that is reported to TabListener and matched by
     * getButton and setActiveButton.
     */
    public static class TabButtonInfo {
        Drawable mDrawable;
        CharSequence mText;
        int mId;

        /**
         * A textId of 0 leaves mText null, so the button reserves no label space and draws no
         * text.
         */
        public TabButtonInfo(Context context, int id, int resId, int textId) {
            mId = id;
            mDrawable = context.getResources().getDrawable(resId);

            mText = (textId == 0 ? null : context.getText(textId));
        }
    }

    public interface ExtraDrawer {
        void drawTabButton(TabButton tabButton, Canvas canvas);
    }

    /**
     * Non-static inner class: it reads the outer bar's mPosition and mTabListener and calls its
     * setActiveButton, so the bar's position must already be set when a button is built.
     */
    public class TabButton extends ImageButton {
        int mColorBg;
        public int mColorBorderActive;
        public int mColorBorder;
        Paint mPaint;
        float mSeparatorWidth;
        public boolean mActive;
        boolean mLastButton;
        TabButtonInfo mInfo;
        ExtraDrawer mExtraDrawer;
        // distance of the label text from the bottom edge
        int mTextMargin;
        /**
         * Height of the selection bar in a TOP bar, and how far the separator stops short of the
         * bottom on buttons that are not last.
         */
        int mSelectionPadding;

        public TabButtonInfo getInfo() {
            return mInfo;
        }

        public TabButton(Context context, TabButtonInfo info) {
            super(context);
            mInfo = info;
            mActive = false;
            mLastButton = false;
            mExtraDrawer = null;

            ThemePrefs prefs = ThemePrefs.getInstance(context);
            setBackgroundDrawable(prefs.getButtonBg());

            setPadding(0, 0, 0, 0);

            setImageDrawable(mInfo.mDrawable);

            // The derived colors keep the theme color's RGB and mask its alpha: for an opaque
            // color, alpha 0xFF becomes 0x80 for inactive icons and bars, and 0x40 for the active
            // fill.
            mColorBorderActive = prefs.getColor(16);
            mColorBorder = mColorBorderActive & 0x80ffffff;
            mColorBg = mColorBorderActive & 0x40ffffff;

            // FILL_PARENT with weight 1 shares the strip equally among all tabs.
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT, 1));

            // The padding reserves the area onDraw paints into: at TOP the scaled 8, plus the
            // scaled 14 when there is a label, go below the icon; at BOTTOM the scaled 8 goes
            // above and the label space below; LEFT and RIGHT reserve the scaled 8 on the left
            // only.
            if (mPosition == Position.TOP) {
                setPadding(0, 0, 0, Utils.scale(context, 8)
                        + (TextUtils.isEmpty(mInfo.mText) ? 0 : Utils.scale(context, 14)));
            } else if (mPosition == Position.BOTTOM) {
                setPadding(0, Utils.scale(context, 8),
                        0,
                        (TextUtils.isEmpty(mInfo.mText) ? 0 : Utils.scale(context, 14)));
            } else {
                setPadding(Utils.scale(context, 8), 0, 0, 0);
            }

            mSeparatorWidth = 1;
            mTextMargin = Utils.scale(context, 5);
            mSelectionPadding = Utils.scale(context, 8);

            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(mSeparatorWidth);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(Utils.scaleFontFloat(context, 11));
            mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // The listener is told before the active state changes, so during tabClicked the
            // previously active button still has mActive set.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (mTabListener != null)
                        mTabListener.tabClicked(mInfo.mId);
                    setActiveButton(mInfo.mId);
                }
            });
        }

        public void setExtraDrawer(ExtraDrawer drawer) {
            mExtraDrawer = drawer;
        }

        public void setActive(boolean active) {
            mActive = active;
            setColorFilter(mActive ? mColorBorderActive : mColorBorder, PorterDuff.Mode.SRC_IN);
            invalidate();
        }

        public void setLastButton(boolean last) {
            mLastButton = last;
            invalidate();
        }

        /**
         * Paint order: fill, selection bar, separator, then the icon via super.onDraw so it sits
         * on top, and the ExtraDrawer last, over everything.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (mActive) {
                // fill the whole button with the background color
                mPaint.setColor(mColorBg);
                canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            }
            // selection bar along the edge facing the content
            mPaint.setColor(mActive ? mColorBorderActive : mColorBorder);
            if (isHorizontal()) {
                if (mPosition == Position.TOP) {
                    // Subtracting mSeparatorWidth keeps the bar clear of the separator line at the
                    // right edge.
                    canvas.drawRect(0, getHeight() - mSelectionPadding, getWidth() - mSeparatorWidth, getHeight(), mPaint);
                } else {
                    // At BOTTOM the bar's height equals the top padding set in the constructor.
                    canvas.drawRect(0, 0, getWidth() - mSeparatorWidth, getPaddingTop(), mPaint);
                }
                // Labels appear only in horizontal bars; the baseline sits mTextMargin above the
                // selection bar at TOP, or above the bottom edge at BOTTOM, centred on width/2.
                if (mInfo.mText != null) {
                    canvas.drawText(mInfo.mText.toString(),
                            getWidth() / 2,
                            getHeight() - (mPosition == Position.TOP ? mSelectionPadding : 0) - mTextMargin,
                            mPaint);
                }
            } else {
                canvas.drawRect(0, 0, getPaddingLeft(), getHeight() - mSeparatorWidth, mPaint);
            }

            if (mPosition == Position.TOP) {
                mPaint.setColor(mColorBorderActive);
                // Offsetting by half the stroke centres the one-pixel line on the last column; for
                // a button that is not last, with height 112 and mSelectionPadding 16, the line
                // runs from 0 to 96, while the last button's line spans the full height.
                canvas.drawLine(getWidth() - mSeparatorWidth / 2, 0,
                        getWidth() - mSeparatorWidth / 2,
                        getHeight() - (mLastButton ? 0 : mSelectionPadding), mPaint);
            } else if (mPosition == Position.BOTTOM) {
                mPaint.setColor(mColorBorderActive);
                canvas.drawLine(getWidth() - mSeparatorWidth / 2,
                        (mLastButton ? 0 : getPaddingTop()),
                        getWidth() - mSeparatorWidth / 2,
                        getHeight(),
                        mPaint);
            } else {
                mPaint.setColor(mColorBorderActive);
                // Vertical bars separate buttons with a line along the bottom edge that starts
                // after the left bar, except on the last button.
                canvas.drawLine((mLastButton ? 0 : getPaddingLeft()),
                        getHeight() - mSeparatorWidth / 2,
                        getWidth(),
                        getHeight() - mSeparatorWidth / 2,
                        mPaint);
            }

            super.onDraw(canvas);

            if (mExtraDrawer != null)
                mExtraDrawer.drawTabButton(this, canvas);
        }
    }

    public interface TabListener {
        void tabClicked(int id);
    }

    /**
     * Set first in the constructor, because the buttons and the menu read it when they are
     * created.
     */
    Position mPosition;
    /**
     * Thickness across the bar; mLength is the extent along it, where 0 keeps the parent's measure
     * spec.
     */
    int mSize;
    int mLength;
    TabButton[] mButtons;
    MenuButton mMenu;
    /**
     * Parallel arrays: label i triggers command i in the popup menu.
     */
    CharSequence[] mMenuLabels;
    int[] mMenuCommands;
    TabListener mTabListener;
    LinearLayout mTabLayout;
    View mPopupWrapper;
    PopupEngine.MenuListener mListener;

    public int getSize() {
        return mSize;
    }
    
    public void setSize(int newSize) {
        mSize = newSize;
    }

    public void setLength(int newLength) {
        mLength = newLength;
    }
    
    /**
     * Changes only the thickness, which the next measure pass uses.
     */
    public void setNoText() {
        mSize = Utils.scale(getContext(), SIZE_NO_TEXT);
    }

    public MenuButton getMenu() {
        return mMenu;
    }

    /**
     * Fixed id, so the tab layout's LEFT_OF and ABOVE rules can refer to the menu button.
     */
    private static final int ID_MENU = 1000;

    public TabBarEx(Context context, View popupWrapper, PopupEngine.MenuListener listener, TabListener l,
            Position position) {
        super(context);

        mPosition = position;

        mLength = 0;
        mPopupWrapper = popupWrapper;
        mListener = listener;
        mTabListener = l;

        ThemePrefs prefs = ThemePrefs.getInstance(context);

        setBackgroundColor(prefs.getColor(2));
        mSize = Utils.scale(context, isHorizontal() ? SIZE_HORIZONTAL : SIZE_VERTICAL);

        mMenu = new MenuButton(context);
        LayoutParams layoutParams;
        if (isHorizontal()) {
            layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
        } else {
            layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The menu sits in the bottom-right corner: in a horizontal bar it spans the full height
        // at the right end, and in a vertical bar the full width at the bottom.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (isHorizontal()) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mMenu.setId(ID_MENU);
        mMenu.setLayoutParams(layoutParams);
        addView(mMenu);

        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The tab layout fills the rest, bounded by the menu on its right (horizontal) or below it
        // (vertical).
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (isHorizontal()) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.LEFT_OF, ID_MENU);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ABOVE, ID_MENU);
        }
        mTabLayout.setLayoutParams(layoutParams);
        addView(mTabLayout);
    }

    public void setButtons(List<TabButtonInfo> infoList) {
        TabButtonInfo[] infoArray = new TabButtonInfo[infoList.size()];
        int i = 0;
        for (TabButtonInfo info : infoList)
            infoArray[i++] = info;
        setButtons(infoArray);
    }

    /**
     * Replaces all tabs; the last info becomes the active tab and gets the full-length separator.
     * For an empty array, activeId stays -1 and there are no buttons to activate.
     */
    public void setButtons(TabButtonInfo[] infos) {
        TabButton lastButton = null;
        mTabLayout.removeAllViews();
        Context context = getContext();
        int activeId = -1;
        for (TabButtonInfo info: infos) {
            lastButton = new TabButton(context, info);
            activeId = info.mId;
            mTabLayout.addView(lastButton);
        }
        if (lastButton != null)
            lastButton.setLastButton(true);
        setActiveButton(activeId);
    }

    /**
     * Linear scan that returns the first button with this id, or null.
     */
    public TabButton getButton(int id) {
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View child = mTabLayout.getChildAt(i);
            if (child instanceof TabButton) {
                TabButton tabButton = (TabButton)child;
                if (tabButton.getInfo().mId == id)
                    return tabButton;
            }
        }
        return null;
    }

    public void hideMenu() {
        // INVISIBLE, unlike GONE, keeps the menu occupying its space in the layout.
        mMenu.setVisibility(View.INVISIBLE);
    }

    public void unhideMenu() {
        mMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps references to both arrays and makes the menu visible; showMenu reads them on every
     * open.
     */
    public void setMenu(CharSequence[] labels, int[] commands) {
        mMenu.setVisibility(View.VISIBLE);
        mMenuLabels = labels;
        mMenuCommands = commands;
    }

    /**
     * Does nothing while the menu is hidden. If the container reports that it dismissed an open
     * menu, this tap only closes that menu; otherwise the menuWillShow hook runs, then the stored
     * menu opens.
     */
    public void showMenu() {
        if (mMenu.getVisibility() != View.VISIBLE)
            return;
        PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mPopupWrapper);
        if (container != null && container.dismissMenu())
            return;
        menuWillShow();
        showButtonMenu(mMenu, mMenuLabels, mMenuCommands, mListener);
    }

    /**
     * The anchor corner is taken from the button's position in its parent, which for mMenu is this
     * bar: bottom-left opening down-right in a TOP bar, otherwise top-right opening up-left. The
     * point is then translated into mPopupWrapper's coordinates.
     */
    public void showButtonMenu(View button, CharSequence[] labels, int[] commands,
            PopupEngine.MenuListener listener) {
        Point p;
        PopupEngine.MenuDirection direction;
        if (mPosition == Position.TOP) {
            p = new Point(button.getLeft(), button.getBottom());
            direction = PopupEngine.MenuDirection.DOWN_RIGHT;
        } else {
            p = new Point(button.getRight(), button.getTop());
            direction = PopupEngine.MenuDirection.UP_LEFT;
        }
        Utils.translateCoordinates(p, this, mPopupWrapper);
        PopupEngine.showPopupMenu(mPopupWrapper, labels, commands, p, direction, listener);
    }

    /**
     * Hook for subclasses, called by showMenu just before the bar's menu opens.
     */
    protected void menuWillShow() {

    }

    /**
     * Resolves the label resource ids to text; returns without showing anything if either array is
     * null.
     */
    public void showButtonMenu(View button, int[] labelIds, int[] commands, PopupEngine.MenuListener listener) {
        if (labelIds == null || commands == null)
            return;
        CharSequence[] labels = UtilsText.getStringArray(button.getContext(), labelIds);
        showButtonMenu(button, labels, commands, listener);
    }

    public void setMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
        mMenu.setVisibility(View.VISIBLE);

        // Unequal sizes throw an AssertionFailedError before the stored arrays change.
        Assert.assertEquals(labels.size(), commands.size());

        mMenuLabels = new CharSequence[labels.size()];
        mMenuCommands = new int[labels.size()];

        for (int i = 0; i < mMenuLabels.length; i++) {
            mMenuLabels[i] = labels.get(i);
            mMenuCommands[i] = commands.get(i);
        }
    }

    public class MenuButton extends ImageButton {
        public MenuButton(Context context) {
            super(context);

            ThemePrefs prefs = ThemePrefs.getInstance(context);
            setBackgroundDrawable(prefs.getButtonBg());

            setImageResource(isHorizontal() ? R.drawable.btn_menu : R.drawable.btn_menu_land);

            // Tinted with the same theme color as an active tab.
            setColorFilter(prefs.getColor(16));

            setPadding(Utils.scale(context, 2), 0, Utils.scale(context, 2), 0);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });
        }
    }

    /**
     * Base thickness values, passed through Utils.scale before use.
     */
    public static final int SIZE_HORIZONTAL = 56;
    public static final int SIZE_VERTICAL = 48;
    public static final int SIZE_NO_TEXT = 44;

    public boolean isHorizontal() {
        return mPosition == Position.TOP || mPosition == Position.BOTTOM;
    }

    /**
     * Every TabButton is set either way, so an id that matches nothing leaves all tabs inactive,
     * and duplicate ids make every matching tab active.
     */
    public void setActiveButton(int id) {
        // activate the matching button, deactivate all others
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View child = mTabLayout.getChildAt(i);
            if (child instanceof TabButton) {
                TabButton tabButton = (TabButton)child;
                tabButton.setActive(tabButton.getInfo().mId == id);
            }
        }
    }

    /**
     * Thickness is always forced with EXACTLY; for example, a TOP bar with mLength 0 gets height
     * mSize and whatever width the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth, newHeight;
        if (isHorizontal()) {
            newHeight = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
            newWidth = mLength == 0 ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
        } else {
            newWidth = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
            newHeight = mLength == 0 ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
        }
        super.onMeasure(newWidth, newHeight);
    }
}

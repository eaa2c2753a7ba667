/*
 * A transparent view that draws a theme-dependent shadow drawable stretched over its whole area.
 * The constructor picks one of four drawables from the direction and whether the theme is light,
 * and makes it half opaque on light themes or a quarter opaque on dark ones. The preferred size is
 * the drawable's intrinsic size along the shadow's direction and fill-parent across it.
 * setupRelativeLayoutParams uses that size to place the shadow next to a sibling and stretch it to
 * the sibling's span.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;

public class ShadowView extends View {
    public enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM, 
        BOTTOM_TO_TOP
    }

    Drawable mDrawable;
    Direction mDirection;

    public ShadowView(Context context, Direction direction) {
        super(context);
        mDirection = direction;
        boolean light = ThemePrefs.getInstance(context).isLight();

        int id;
        switch (direction) {
        case LEFT_TO_RIGHT:
            id = light ? R.drawable.shadow_lr : R.drawable.shadow_dark_lr; break;
        case RIGHT_TO_LEFT:
            id = light ? R.drawable.shadow_rl : R.drawable.shadow_dark_rl; break;
        case TOP_TO_BOTTOM: 
            id = light ? R.drawable.shadow_tb : R.drawable.shadow_dark_tb; break;
        // default shares the BOTTOM_TO_TOP branch, so id is assigned on every path, as the
        // compiler requires before its use below.
        default:
        case BOTTOM_TO_TOP:
            id = light ? R.drawable.shadow_bt : R.drawable.shadow_dark_bt; break;
        }
        mDrawable = context.getResources().getDrawable(id);
        // Alpha is on a 0–255 scale, so 128 is about half and 64 about a quarter opacity.
        mDrawable.setAlpha(light ? 128 : 64);
        setBackgroundColor(0);
    }
    
    /**
     * Horizontal shadows use the drawable's width; vertical ones fill the parent's width.
     */
    public int getPreferredWidth() {
        if (mDirection == Direction.LEFT_TO_RIGHT || mDirection == Direction.RIGHT_TO_LEFT) {
            return mDrawable.getIntrinsicWidth();
        } else {
            return RelativeLayout.LayoutParams.FILL_PARENT;
        }
    }
    
    public int getPreferredHeight() {
        if (mDirection == Direction.LEFT_TO_RIGHT || mDirection == Direction.RIGHT_TO_LEFT) {
            return RelativeLayout.LayoutParams.FILL_PARENT;
        } else {
            return mDrawable.getIntrinsicHeight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are reset on every draw, so the drawable always covers the current measured size.
        mDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        mDrawable.draw(canvas);
    }
    
    /**
     * The shadow is placed on the side of the sibling with view id id that matches mDirection. It
     * is then aligned to both of that sibling's edges across the shadow's direction, so it matches
     * the sibling's height or width.
     */
    public void setupRelativeLayoutParams(int id) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPreferredWidth(), getPreferredHeight());
        switch (mDirection) {
        case LEFT_TO_RIGHT:
            params.addRule(RelativeLayout.RIGHT_OF, id); break;
        case RIGHT_TO_LEFT:
            params.addRule(RelativeLayout.LEFT_OF, id); break;
        case TOP_TO_BOTTOM: 
            params.addRule(RelativeLayout.BELOW, id); break;
        case BOTTOM_TO_TOP:
            params.addRule(RelativeLayout.ABOVE, id); break;
        }
        switch (mDirection) {
        case LEFT_TO_RIGHT:
        case RIGHT_TO_LEFT:
            params.addRule(RelativeLayout.ALIGN_TOP, id);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, id);
            break;            
        case TOP_TO_BOTTOM:
        case BOTTOM_TO_TOP:
            params.addRule(RelativeLayout.ALIGN_LEFT, id);
            params.addRule(RelativeLayout.ALIGN_RIGHT, id);
            break;
        }
        setLayoutParams(params);
    }
}

package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.ixsaza.pi3.shared.Utils;

/**
 * A list item icon: the icon at the standard item icon size (times the given scale) followed by a
 * margin that keeps the text away from it. Used as a compound drawable of list rows.
 */
public class ItemIconDrawable extends Drawable {
	public static final int ICON_SIZE = 24;
	public static final int ICON_MARGIN = 8;

	Context mCtx;
	Drawable mDrawable;
	ColorFilter mColorFilter;
	int mSize;
	int mMargin;

	public ItemIconDrawable(Context context) {
		this(context, 1f);
	}

	public ItemIconDrawable(Context context, float scale) {
		mCtx = context;
		mSize = Utils.scale(context, ICON_SIZE * scale);
		mMargin = Utils.scale(context, ICON_MARGIN * scale);
	}

	public ItemIconDrawable setIcon(int res) {
		// mutate() keeps a colour filter set here off other drawables of the same resource.
		return setDrawable(mCtx.getResources().getDrawable(res).mutate());
	}

	public ItemIconDrawable setDrawable(Drawable drawable) {
		mDrawable = drawable;
		if (mDrawable != null && mColorFilter != null)
			mDrawable.setColorFilter(mColorFilter);
		invalidateSelf();
		return this;
	}

	public ItemIconDrawable setMargin(int margin) {
		mMargin = margin;
		return this;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
		if (mDrawable != null)
			mDrawable.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public ColorFilter getColorFilter() {
		return mColorFilter;
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize + mMargin;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mDrawable == null)
			return;
		Rect bounds = getBounds();
		// The icon sits at the left of the bounds, centred vertically; the margin stays empty.
		int size = Math.min(mSize, Math.min(bounds.width(), bounds.height()));
		int top = bounds.top + (bounds.height() - size) / 2;
		mDrawable.setBounds(bounds.left, top, bounds.left + size, top + size);
		mDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		if (mDrawable != null)
			mDrawable.setAlpha(alpha);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an icon of badgeSize in the top right corner of a square box of the given size, e.g. an
 * account type icon over a colour badge in a LayerDrawable.
 */
public class TopRightBadgeDrawable extends Drawable {
	Drawable mIcon;
	int mBadgeSize;
	int mSize;

	public TopRightBadgeDrawable(Drawable icon, int badgeSize, int size) {
		mIcon = icon;
		mBadgeSize = badgeSize;
		mSize = size;
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mIcon == null)
			return;
		Rect bounds = getBounds();
		// The badge keeps its share of the box when the bounds differ from the intrinsic size.
		int badge = mSize > 0 ? mBadgeSize * Math.min(bounds.width(), bounds.height()) / mSize : mBadgeSize;
		mIcon.setBounds(bounds.right - badge, bounds.top, bounds.right, bounds.top + badge);
		mIcon.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		if (mIcon != null)
			mIcon.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mIcon != null)
			mIcon.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Centres a drawable in a square box of the given size, so icons of different sizes line up in
 * lists. A null drawable gives an empty box of the same size.
 */
public class PaddedDrawable extends Drawable {
	Drawable mDrawable;
	int mSize;

	public PaddedDrawable(Drawable drawable, int size) {
		mDrawable = drawable;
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
		if (mDrawable == null)
			return;
		Rect bounds = getBounds();
		int box = Math.min(bounds.width(), bounds.height());
		// The inner drawable keeps its own size, shrunk to the box when larger; one without an
		// intrinsic size fills the box.
		int w = mDrawable.getIntrinsicWidth();
		int h = mDrawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			w = box;
			h = box;
		}
		if (w > box || h > box) {
			float scale = Math.min((float) box / w, (float) box / h);
			w = (int) (w * scale);
			h = (int) (h * scale);
		}
		int left = bounds.left + (bounds.width() - w) / 2;
		int top = bounds.top + (bounds.height() - h) / 2;
		mDrawable.setBounds(left, top, left + w, top + h);
		mDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		if (mDrawable != null)
			mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mDrawable != null)
			mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

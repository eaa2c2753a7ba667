package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A plain colour that paints only its own bounds (not the whole clip of the canvas), so it can be
 * used as a state in a StateListDrawable behind any view.
 */
public class BoundedColorDrawable extends Drawable {
	Paint mPaint;
	int mColor;

	public BoundedColorDrawable(int color) {
		mColor = color;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		// A fully transparent colour draws nothing.
		if ((mPaint.getColor() >>> 24) == 0)
			return;
		canvas.drawRect(getBounds(), mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// The alpha scales the colour's own alpha.
		mPaint.setColor((mColor & 0x00ffffff) | ((((mColor >>> 24) * alpha) / 255) << 24));
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		int alpha = mPaint.getColor() >>> 24;
		if (alpha == 0)
			return PixelFormat.TRANSPARENT;
		return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}
}

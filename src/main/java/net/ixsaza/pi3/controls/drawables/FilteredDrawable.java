package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable with its own colour filter. Built with a colour, the drawable is tinted with it
 * (SRC_IN, so the shape keeps its alpha). Built without one, getColorFilter() stays null, which
 * callers read as "keep the drawable's own colours".
 */
public class FilteredDrawable extends Drawable {
	Drawable mDrawable;
	ColorFilter mColorFilter;

	public FilteredDrawable(Context context, int res) {
		// mutate() keeps the filter off the shared state of other drawables of the same resource.
		this(context.getResources().getDrawable(res).mutate());
	}

	public FilteredDrawable(Context context, int res, int color) {
		this(context.getResources().getDrawable(res).mutate(), color);
	}

	public FilteredDrawable(Drawable drawable, int color) {
		this(drawable.mutate());
		setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
	}

	private FilteredDrawable(Drawable drawable) {
		mDrawable = drawable;
		mColorFilter = null;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
		mDrawable.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public ColorFilter getColorFilter() {
		return mColorFilter;
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		mDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

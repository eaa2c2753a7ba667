/*
 * Draws a column of three dots centred in its bounds, using a radius and a box size scaled once
 * from the context. The dots keep their size when the bounds change, and only their centre moves.
 */
package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * The row menu icon: three vertical dots in the theme's icon colour.
 */
public class MenuDrawable extends Drawable {
	Paint mPaint;
	int mSize;
	float mRadius;

	public MenuDrawable(Context context) {
		mSize = Utils.scale(context, 24);
		mRadius = Utils.scale(context, 2);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_ICONS));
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
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// The dots are spaced three radii apart around the centre.
		float step = mRadius * 3;
		// The outer centres lie three radii from the middle, which leaves a one-radius gap between
		// dots and makes the whole column eight radii tall.
		canvas.drawCircle(cx, cy - step, mRadius, mPaint);
		canvas.drawCircle(cx, cy, mRadius, mPaint);
		canvas.drawCircle(cx, cy + step, mRadius, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Paint.setAlpha replaces the alpha of the theme colour rather than scaling it.
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A round colour badge (a calendar, tag or account colour) in a square box of the given size.
 * The badge takes two thirds of the box and sits where the gravity says, centred by default.
 */
public class ColorBadgeDrawable extends Drawable {
	Paint mPaint;
	Paint mBorderPaint;
	int mSize;
	int mGravity;
	Rect mBadgeRect;

	public ColorBadgeDrawable(int color, int size) {
		mSize = size;
		mGravity = Gravity.CENTER;
		mBadgeRect = new Rect();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);

		// A thin darker rim keeps light colours visible on light backgrounds.
		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(1);
		mBorderPaint.setColor(0x40000000);
	}

	public ColorBadgeDrawable setGravity(int gravity) {
		mGravity = gravity;
		invalidateSelf();
		return this;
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
		int badge = Math.min(bounds.width(), bounds.height()) * 2 / 3;
		Gravity.apply(mGravity, badge, badge, bounds, mBadgeRect);
		float radius = badge / 2f;
		canvas.drawCircle(mBadgeRect.exactCenterX(), mBadgeRect.exactCenterY(), radius, mPaint);
		canvas.drawCircle(mBadgeRect.exactCenterX(), mBadgeRect.exactCenterY(), radius - 0.5f, mBorderPaint);
	}

	@Override
	public void setAlpha(int alpha) {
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

/*
 * Builds a pill-shaped count badge whose intrinsic size is fixed once, in the constructor, from
 * the scaled text metrics and padding. draw then fills whatever bounds it is given and centres the
 * text in them, so bounds larger than the intrinsic size stretch the pill but not the text. Alpha
 * reaches both paints, while a colour filter reaches only the background.
 */
package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * A count badge: the text (usually a number) on a faded pill, sized from the text at the given
 * scale. With round set the pill has fully rounded ends, otherwise square corners.
 */
public class BadgeDrawable extends Drawable {
	static final float TEXT_SIZE = 12f;

	String mText;
	boolean mRound;
	Paint mBgPaint;
	Paint mTextPaint;
	int mPaddingX;
	int mPaddingY;
	int mWidth;
	int mHeight;
	RectF mRect;

	public BadgeDrawable(Context context, String text, float scale, boolean round) {
		// Null text becomes empty, so measureText and drawText always get a string; an empty badge
		// then has the minimum width, equal to its height.
		mText = text == null ? "" : text;
		mRound = round;
		mRect = new RectF();

		ThemePrefs theme = ThemePrefs.getInstance(context);

		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		mTextPaint.setTextSize(Utils.scaleFontFloat(context, TEXT_SIZE * scale));
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mPaddingX = Utils.scale(context, 6 * scale);
		mPaddingY = Utils.scale(context, 2 * scale);

		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		// Height is the text's ascent-to-descent span plus padding above and below; for example,
		// an 18 px span with 3 px padding gives 24.
		mHeight = (fm.descent - fm.ascent) + 2 * mPaddingY;
		// Never narrower than tall, so a single digit gives a circle.
		mWidth = Math.max(mHeight, (int) Math.ceil(mTextPaint.measureText(mText)) + 2 * mPaddingX);
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		mRect.set(bounds);
		// Half the height as radius turns both ends into semicircles whatever the width.
		float radius = mRound ? mRect.height() / 2f : 0f;
		canvas.drawRoundRect(mRect, radius, radius, mBgPaint);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative, so subtracting half of ascent plus descent puts the middle of the
		// glyph box on the middle of the rect.
		float baseline = mRect.centerY() - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(mText, mRect.centerX(), baseline, mTextPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mBgPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mBgPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

/*
 * Draws a dial with twelve marks and hour and minute hands at the current time in mTimeZone, with
 * the label from updateLabel centred below it. The label also feeds onMeasure, because the view is
 * as wide as the larger of the dial and the label. mTick refreshes the label, redraws and reposts
 * itself for the next whole minute. onAttachedToWindow starts it and onDetachedFromWindow removes
 * it.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Analog clock for one time zone, with the zone's time and short name written below the dial. It
 * ticks once a minute while attached.
 */
public class TzAnalogClock extends View {
	TimeZone mTimeZone = TimeZone.getDefault();
	int mBorderColor;
	Paint mDialPaint;
	Paint mBorderPaint;
	Paint mHandPaint;
	Paint mMarkPaint;
	Paint mTextPaint;
	int mDialSize;
	int mPadding;
	String mLabel = "";

	Runnable mTick = new Runnable() {
		@Override
		public void run() {
			updateLabel();
			invalidate();
			scheduleTick();
		}
	};

	public TzAnalogClock(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mDialSize = Utils.scale(context, 64);
		mPadding = Utils.scale(context, 8);

		mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDialPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mBorderColor = theme.getColor(ThemePrefs.COLOR_SEPARATORS);
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(Utils.scale(context, 3));
		mBorderPaint.setColor(0xff000000 | mBorderColor);

		mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHandPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mHandPaint.setStrokeCap(Paint.Cap.ROUND);

		mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mMarkPaint.setStrokeWidth(Utils.scale(context, 1));

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mTextPaint.setTextSize(Utils.scaleFontFloat(context, 11));
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		// The label is set here because the first measure reads its width.
		updateLabel();
	}

	public void setTimezone(TimeZone tz) {
		mTimeZone = tz;
		updateLabel();
		// A new zone can change the label's width, so the view is measured again as well as
		// redrawn.
		requestLayout();
		invalidate();
	}

	public void setBorderColor(int color) {
		// Colours may come without their alpha byte.
		mBorderColor = color;
		mBorderPaint.setColor(0xff000000 | color);
		invalidate();
	}

	private Calendar now() {
		return Calendar.getInstance(mTimeZone);
	}

	/**
	 * The zone's time, e.g. "14:05 JST", shown below the dial and read out by accessibility.
	 */
	void updateLabel() {
		Calendar now = now();
		// The time format follows the device's 12 or 24 hour setting; setting the zone on it makes
		// it print the zone's time rather than the device's.
		java.text.DateFormat format = DateFormat.getTimeFormat(getContext());
		format.setTimeZone(mTimeZone);
		mLabel = format.format(now.getTime()) + " "
				+ mTimeZone.getDisplayName(mTimeZone.inDaylightTime(now.getTime()), TimeZone.SHORT);
		setContentDescription(mLabel);
	}

	private void scheduleTick() {
		// Removing first keeps at most one tick pending, since onAttachedToWindow runs mTick and
		// mTick calls this.
		removeCallbacks(mTick);
		long now = System.currentTimeMillis();
		// Waits until the next whole minute: at 45.5 seconds past, now % 60000 is 45500 and the
		// delay is 14500 ms.
		postDelayed(mTick, 60000 - now % 60000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTick.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		// With a dial of 64, padding of 8 and a 50 pixel label, the width is 64 + 16 = 80. The
		// height adds the text height and three paddings: above the dial, between dial and text,
		// and below the text.
		int width = Math.max(mDialSize, (int) Math.ceil(mTextPaint.measureText(mLabel))) + 2 * mPadding;
		int height = mDialSize + (fm.descent - fm.ascent) + 3 * mPadding;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float radius = mDialSize / 2f;
		float cy = mPadding + radius;

		canvas.drawCircle(cx, cy, radius, mDialPaint);
		for (int i = 0; i < 12; i++) {
			// Marks are 30 degrees apart starting at 12 o'clock. Those at 12, 3, 6 and 9 start at
			// 0.75 of the radius and the rest at 0.85, so the quarter marks are longer; all of
			// them end at 0.95.
			double angle = Math.PI * i / 6;
			float inner = radius * (i % 3 == 0 ? 0.75f : 0.85f);
			canvas.drawLine(cx + (float) Math.sin(angle) * inner, cy - (float) Math.cos(angle) * inner,
					cx + (float) Math.sin(angle) * radius * 0.95f, cy - (float) Math.cos(angle) * radius * 0.95f, mMarkPaint);
		}
		// The border is drawn after the marks, so it stays on top of them.
		canvas.drawCircle(cx, cy, radius, mBorderPaint);

		Calendar now = now();
		float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
		// Calendar.HOUR runs from 0 to 11, and the minutes are added as a fraction: at 3:30 hours
		// is 3.5, a turn of 3.5 / 12, about 0.29 or 105 degrees.
		float hours = now.get(Calendar.HOUR) + minutes / 60f;
		drawHand(canvas, cx, cy, hours / 12f, radius * 0.5f, Utils.scale(getContext(), 3));
		drawHand(canvas, cx, cy, minutes / 60f, radius * 0.8f, Utils.scale(getContext(), 2));

		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		// The baseline is one padding below the dial's bottom, minus the negative ascent, so the
		// top of the text lines up with that point.
		canvas.drawText(mLabel, cx, mDialSize + 2 * mPadding - fm.ascent, mTextPaint);
	}

	/**
	 * @param turn share of a full turn from 12 o'clock
	 */
	private void drawHand(Canvas canvas, float cx, float cy, float turn, float length, float width) {
		double angle = 2 * Math.PI * turn;
		// Sine gives x and minus cosine gives y because screen y grows downwards, so turn 0 points
		// up to 12 and turn 0.25 points to 3.
		mHandPaint.setStrokeWidth(width);
		canvas.drawLine(cx, cy, cx + (float) Math.sin(angle) * length, cy - (float) Math.cos(angle) * length, mHandPaint);
	}
}

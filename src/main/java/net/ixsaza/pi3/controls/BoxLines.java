package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 * Draws the separator lines along chosen edges of a pane, in the theme's separator colour. The
 * owner sizes it in onSizeChanged and draws it after its children.
 */
public class BoxLines {
	Paint mPaint;
	boolean mLeft;
	boolean mTop;
	boolean mRight;
	boolean mBottom;
	int mWidth;
	int mHeight;

	public BoxLines(Context context) {
		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
		mPaint.setStrokeWidth(0);
	}

	/**
	 * Picks the edges that get a line.
	 */
	public void set(boolean left, boolean top, boolean right, boolean bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	public void init(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void draw(Canvas canvas) {
		// Right and bottom lines sit on the last pixel so they stay inside the view.
		if (mLeft)
			canvas.drawLine(0, 0, 0, mHeight, mPaint);
		if (mTop)
			canvas.drawLine(0, 0, mWidth, 0, mPaint);
		if (mRight)
			canvas.drawLine(mWidth - 1, 0, mWidth - 1, mHeight, mPaint);
		if (mBottom)
			canvas.drawLine(0, mHeight - 1, mWidth, mHeight - 1, mPaint);
	}
}

package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Single-line button whose text shrinks from the maximum size towards the minimum until it fits
 * the width and height it is given. Text that still does not fit at the minimum is ellipsized.
 */
public class AutoResizeButton extends Button {
	float mMaxTextSize;
	float mMinTextSize;
	TextPaint mMeasurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public AutoResizeButton(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
		mMinTextSize = getTextSize();
	}

	/**
	 * @param size pixels
	 */
	public void setMaxTextSize(int size) {
		mMaxTextSize = size;
		requestLayout();
	}

	/**
	 * @param size pixels
	 */
	public void setMinTextSize(int size) {
		mMinTextSize = size;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		float width = widthMode == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		float height = heightMode == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE
				: MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();

		String text = getText() == null ? "" : getText().toString();
		mMeasurePaint.set(getPaint());
		float size = Math.max(mMaxTextSize, mMinTextSize);
		// Steps down one pixel at a time; the range is a few dozen pixels at most.
		while (size > mMinTextSize) {
			mMeasurePaint.setTextSize(size);
			Paint.FontMetrics fm = mMeasurePaint.getFontMetrics();
			if (mMeasurePaint.measureText(text) <= width && fm.descent - fm.ascent <= height)
				break;
			size -= 1;
		}
		size = Math.max(size, mMinTextSize);
		if (getTextSize() != size)
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

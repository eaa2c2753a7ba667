package net.ixsaza.pi3.compatibility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Number wheel in the style of Android 4: the value between two lines with its neighbours above
 * and below. Dragging or flinging turns the wheel, a tap above or below steps by one. Ranges
 * longer than three values wrap around. Only changes made by the user reach the listener.
 */
public class ICSNumberPicker extends View {

	public interface ICSOnValueChangeListener {
		void onValueChange(ICSNumberPicker picker, int oldVal, int newVal);
	}

	static final int SNAP_MS = 150;

	int mMinValue;
	int mMaxValue;
	int mValue;
	String[] mDisplayedValues;
	ICSOnValueChangeListener mListener;

	int mMaxWidth;
	int mRowHeight;
	int mPadding;
	Paint mTextPaint;
	Paint mCurrentPaint;
	Paint mLinePaint;
	int mTouchSlop;
	int mMinFlingVelocity;

	/** Distance the wheel is turned from the rest position, in pixels; positive is downwards. */
	float mOffset;
	float mLastY;
	float mDownY;
	boolean mDragging;
	VelocityTracker mVelocityTracker;
	ValueAnimator mAnimator;

	/**
	 * @param maxWidth the widest the picker gets, in pixels
	 */
	public ICSNumberPicker(Context context, int maxWidth) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mMaxWidth = maxWidth;
		mRowHeight = Utils.scale(context, 40);
		mPadding = Utils.scale(context, 8);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(Utils.scaleFontFloat(context, 18));
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));

		mCurrentPaint = new Paint(mTextPaint);
		mCurrentPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mCurrentPaint.setTypeface(Typeface.DEFAULT_BOLD);

		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
		mLinePaint.setStrokeWidth(Utils.scale(context, 2));

		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void setMinValue(int min) {
		mMinValue = min;
		if (mMaxValue < min)
			mMaxValue = min;
		mValue = Math.max(min, mValue);
		requestLayout();
		invalidate();
	}

	public void setMaxValue(int max) {
		mMaxValue = max;
		if (mMinValue > max)
			mMinValue = max;
		mValue = Math.min(max, mValue);
		requestLayout();
		invalidate();
	}

	/**
	 * Labels for the values, indexed by value minus the minimum; null shows the numbers.
	 */
	public void setDisplayedValues(String[] values) {
		mDisplayedValues = values;
		requestLayout();
		invalidate();
	}

	public void setOnValueChangedListener(ICSOnValueChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the value without telling the listener; it is kept within the range.
	 */
	public void setValue(int value) {
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		invalidate();
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Called for a tap on the current value; x is in view coordinates.
	 */
	void onCurrentValueTapped(float x) {
	}

	private boolean wraps() {
		return mMaxValue - mMinValue + 1 > 3;
	}

	/**
	 * @return the value steps away from the current one, or null past the ends of a range that
	 *         does not wrap
	 */
	private Integer valueAt(int steps) {
		int count = mMaxValue - mMinValue + 1;
		int value = mValue + steps;
		if (wraps())
			return mMinValue + (((value - mMinValue) % count) + count) % count;
		if (value < mMinValue || value > mMaxValue)
			return null;
		return value;
	}

	private String format(int value) {
		int index = value - mMinValue;
		if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length)
			return mDisplayedValues[index];
		return Integer.toString(value);
	}

	/**
	 * Moves by some steps as the user did, telling the listener.
	 */
	private void step(int steps) {
		Integer next = valueAt(steps);
		if (next == null)
			next = steps < 0 ? mMinValue : mMaxValue;
		if (next != mValue) {
			int old = mValue;
			mValue = next;
			if (mListener != null)
				mListener.onValueChange(this, old, mValue);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int v = mMinValue; v <= mMaxValue; v++)
			textWidth = Math.max(textWidth, mCurrentPaint.measureText(format(v)));
		int width = Math.min(mMaxWidth, (int) Math.ceil(textWidth) + 4 * mPadding);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(3 * mRowHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float rowHeight = getHeight() / 3f;
		float centerTop = rowHeight;
		float available = getWidth() - 2 * mPadding;

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		for (int i = -2; i <= 2; i++) {
			Integer value = valueAt(i);
			if (value == null)
				continue;
			float top = centerTop + i * rowHeight + mOffset;
			Paint paint = (i == 0 && Math.abs(mOffset) < rowHeight / 2) ? mCurrentPaint : mTextPaint;
			Paint.FontMetrics fm = paint.getFontMetrics();
			float baseline = top + (rowHeight - (fm.descent - fm.ascent)) / 2 - fm.ascent;
			CharSequence text = TextUtils.ellipsize(format(value), new android.text.TextPaint(paint), available,
					TextUtils.TruncateAt.END);
			canvas.drawText(text, 0, text.length(), cx, baseline, paint);
		}
		canvas.restore();

		canvas.drawLine(mPadding, centerTop, getWidth() - mPadding, centerTop, mLinePaint);
		canvas.drawLine(mPadding, centerTop + rowHeight, getWidth() - mPadding, centerTop + rowHeight, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		float rowHeight = getHeight() / 3f;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mAnimator != null)
				mAnimator.cancel();
			mDownY = mLastY = ev.getY();
			mDragging = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				mOffset += ev.getY() - mLastY;
				mLastY = ev.getY();
				// Every full row turned moves the value by one; dragging down shows smaller values.
				while (mOffset > rowHeight / 2) {
					mOffset -= rowHeight;
					step(-1);
				}
				while (mOffset < -rowHeight / 2) {
					mOffset += rowHeight;
					step(1);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				float y = ev.getY();
				if (y < rowHeight)
					step(-1);
				else if (y > 2 * rowHeight)
					step(1);
				else
					onCurrentValueTapped(ev.getX());
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
			} else {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getYVelocity();
				int steps = 0;
				if (Math.abs(velocity) > mMinFlingVelocity * 4)
					steps = (int) (-velocity / (rowHeight * 4));
				settle(steps);
			}
			recycleTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			settle(0);
			recycleTracker();
			return true;
		}
		return true;
	}

	private void recycleTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Turns the wheel on by some more values after a fling, then back to the rest position.
	 */
	private void settle(final int steps) {
		final float rowHeight = getHeight() / 3f;
		final float start = mOffset;
		final float end = -steps * rowHeight;
		mAnimator = ValueAnimator.ofFloat(start, end);
		mAnimator.setDuration(SNAP_MS + Math.abs(steps) * 40);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			int mDone;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float turned = (Float) animation.getAnimatedValue();
				// Whole rows passed so far become steps of the value.
				int rows = (int) (-turned / rowHeight);
				if (rows != mDone) {
					step(rows - mDone);
					mDone = rows;
				}
				mOffset = turned + mDone * rowHeight;
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mOffset = 0;
				invalidate();
			}
		});
		mAnimator.start();
	}
}

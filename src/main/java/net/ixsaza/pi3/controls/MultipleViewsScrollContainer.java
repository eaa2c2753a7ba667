/*
 * Pages between its children by scrolling its own content: child i is laid out at i times the
 * container's width, and showing child n means scrollX equals n times that width.
 * setDisplayedChild jumps at once, while doManualFling and a finished touch drag animate through
 * scrollToChild. Outside setDisplayedChild, only switchTo changes the displayed index and calls
 * onViewSwitched. onInterceptTouchEvent decides whether a gesture is a horizontal swipe;
 * onTouchEvent then drags the scroll offset and, on release, chooses the target child from
 * distance and velocity.
 */
package net.ixsaza.pi3.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Holds its children side by side, one screen wide each, and shows one of them. Flings and, while
 * enabled, horizontal swipes scroll to the neighbouring child; children that are GONE cannot be
 * scrolled to.
 */
public class MultipleViewsScrollContainer extends ViewGroup {
	/**
	 * Length of every animated scroll, in milliseconds.
	 */
	static final int ANIMATION_MS = 250;

	/**
	 * Index of the displayed child; layout, drag limits and animation targets are all measured
	 * from it.
	 */
	int mDisplayed;
	boolean mSwipeEnabled = true;
	int mTouchSlop;
	int mMinFlingVelocity;

	float mDownX;
	float mDownY;
	boolean mDragging;
	/**
	 * Set when a horizontal swipe has no visible child in its direction; it stops further checks
	 * until the next down.
	 */
	boolean mSwipeRefused;
	VelocityTracker mVelocityTracker;
	ValueAnimator mAnimator;

	public MultipleViewsScrollContainer(Context context) {
		super(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		// Four times the system minimum, so a child dragged less than a third of the width
		// switches only on a clear fling.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	/**
	 * Called when another child has become the displayed one.
	 */
	protected void onViewSwitched(int newIndex) {
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwipeEnabled = enabled;
	}

	public View getCurrentView() {
		return getChildAt(mDisplayed);
	}

	public int getDisplayedChild() {
		return mDisplayed;
	}

	/**
	 * Shows the child at once, without animation.
	 */
	public void setDisplayedChild(int index) {
		// Cancelling makes the running animation's end listener skip switchTo, so the old target
		// cannot overwrite the new index.
		if (mAnimator != null)
			mAnimator.cancel();
		mDisplayed = index;
		// While the width is still 0 this scrolls to 0; onLayout sets the scroll again once the
		// size is known.
		scrollTo(index * getWidth(), 0);
		requestLayout();
		// Runs even when the index is the one already displayed, unlike switchTo.
		onViewSwitched(index);
	}

	/**
	 * Scrolls to the next (forward) or previous child, if there is a visible one.
	 */
	public void doManualFling(boolean forward) {
		// A fling during an animation is dropped, not queued.
		if (mAnimator != null && mAnimator.isRunning())
			return;
		int target = mDisplayed + (forward ? 1 : -1);
		if (!canShow(target))
			return;
		scrollToChild(target);
	}

	private boolean canShow(int index) {
		// Out-of-range indices and GONE children are refused, so a GONE child blocks paging past
		// it.
		return index >= 0 && index < getChildCount() && getChildAt(index).getVisibility() != GONE;
	}

	private void scrollToChild(final int target) {
		int width = getWidth();
		// Not laid out yet: switch at once instead of animating.
		if (width <= 0) {
			switchTo(target);
			return;
		}
		// Starts from the current scroll, which may be mid-drag; e.g. width 1080, displayed 1
		// dragged to 1500, target 2 animates 1500 to 2160.
		mAnimator = ValueAnimator.ofInt(getScrollX(), target * width);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// One flag per animator, because onAnimationEnd also follows onAnimationCancel.
			boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled)
					switchTo(target);
			}
		});
		mAnimator.start();
	}

	private void switchTo(int target) {
		scrollTo(target * getWidth(), 0);
		// Sliding back to the same child after a short swipe does not call onViewSwitched.
		if (target != mDisplayed) {
			mDisplayed = target;
			onViewSwitched(target);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The offered sizes are taken as they stand for the container and for each child.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children are neither measured nor laid out but keep their index slot, so their
			// page position stays empty.
			if (child.getVisibility() != GONE)
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				child.layout(i * width, 0, (i + 1) * width, height);
		}
		// After a size change the scroll is realigned to the displayed child, except during a drag
		// or an animation, which control scrollX then.
		if (!mDragging && (mAnimator == null || !mAnimator.isRunning()))
			scrollTo(mDisplayed * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// View-local coordinates are used as given: the container scrolls its content rather
			// than moving itself.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mSwipeRefused = false;
			trackVelocity(ev, true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (mSwipeEnabled && !mDragging && !mSwipeRefused && (mAnimator == null || !mAnimator.isRunning())) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				// Horizontal intent means past the touch slop and more than twice the vertical
				// movement; e.g. dx -40 and dy 15 with a slop of 24 starts a forward swipe.
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
					// A finger moving left (dx below 0) asks for the next child, moving right for
					// the previous one.
					if (canShow(mDisplayed + (dx < 0 ? 1 : -1))) {
						mDragging = true;
						// Keeps ancestors from taking the gesture away once the drag has begun.
						if (getParent() != null)
							getParent().requestDisallowInterceptTouchEvent(true);
					} else {
						mSwipeRefused = true;
					}
				}
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Taking the down when no child used it keeps the gesture, so later moves arrive here.
			onInterceptTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging)
				onInterceptTouchEvent(ev);
			else
				trackVelocity(ev, false);
			if (mDragging) {
				int width = getWidth();
				float dx = ev.getX() - mDownX;
				// Limited to the visible neighbours of the displayed child.
				float min = canShow(mDisplayed - 1) ? -width : 0;
				float max = canShow(mDisplayed + 1) ? width : 0;
				// Scroll follows the finger as -dx within those limits; e.g. width 1080, displayed
				// 2, dx -300 with a visible next child scrolls to 2460.
				scrollTo(mDisplayed * width + (int) Math.max(min, Math.min(max, -dx)), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				trackVelocity(ev, false);
				// Pixels per second; a negative velocity means the finger moved left.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int width = getWidth();
				// Positive when dragged towards the next child, negative towards the previous one.
				int offset = getScrollX() - mDisplayed * width;
				int target = mDisplayed;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					// Moves on when dragged past a third of the width, or when flung fast in the
					// drag's direction; e.g. width 900 switches at offset 310, while offset 100
					// needs a velocity below -mMinFlingVelocity. ACTION_CANCEL keeps the target
					// unchanged.
					if (offset > width / 3 || (offset > 0 && velocity < -mMinFlingVelocity))
						target = mDisplayed + 1;
					else if (offset < -width / 3 || (offset < 0 && velocity > mMinFlingVelocity))
						target = mDisplayed - 1;
				}
				// An unusable target animates back to the displayed child.
				scrollToChild(canShow(target) ? target : mDisplayed);
			}
			return true;
		}
		// Every other action is consumed too, so the gesture stays with this view.
		return true;
	}

	private void trackVelocity(MotionEvent ev, boolean reset) {
		if (mVelocityTracker == null || reset) {
			if (mVelocityTracker != null)
				mVelocityTracker.recycle();
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}
}

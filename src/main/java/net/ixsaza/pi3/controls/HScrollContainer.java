package net.ixsaza.pi3.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewSwitcher;

/**
 * One of the two pages of a ViewSwitcher that the user swipes horizontally. Swiping to the left
 * goes forward: the switcher's other page is prepared through initNextView, slides in from the
 * right and becomes the current view. Subclasses measure and lay out their content.
 */
public abstract class HScrollContainer extends ViewGroup {
	static final int ANIMATION_MS = 250;

	ViewSwitcher mOwner;
	int mTouchSlop;
	int mMinFlingVelocity;

	float mDownX;
	float mDownY;
	boolean mSwipeDisabled;
	boolean mDragging;
	boolean mForward;
	HScrollContainer mNext;
	VelocityTracker mVelocityTracker;
	ValueAnimator mAnimator;

	public HScrollContainer(ViewSwitcher owner) {
		super(owner.getContext());
		mOwner = owner;
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	/**
	 * @return whether the user may swipe in that direction from this page
	 */
	protected boolean scrollAllowed(boolean forward) {
		return true;
	}

	/**
	 * Prepares the incoming page before it is shown.
	 */
	protected void initNextView(HScrollContainer next, boolean forward) {
	}

	/**
	 * Called on the outgoing page once the switch is decided, while the switcher still shows it.
	 */
	protected void viewSwitchInProgress(boolean forward) {
	}

	/**
	 * Ignores the current touch gesture for swiping, e.g. while a divider inside is dragged.
	 */
	public void disableSwipeOnThisTouch() {
		mSwipeDisabled = true;
	}

	/**
	 * Switches to the neighbouring page with an animation, as a swipe would.
	 */
	public void doManualFling(boolean forward) {
		if (isAnimating() || !scrollAllowed(forward))
			return;
		if (!prepareNext(forward))
			return;
		commit(0);
	}

	private boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	private boolean prepareNext(boolean forward) {
		// The switcher's other page.
		View next = null;
		for (int i = 0; i < mOwner.getChildCount(); i++) {
			if (mOwner.getChildAt(i) != this)
				next = mOwner.getChildAt(i);
		}
		if (!(next instanceof HScrollContainer))
			return false;
		mForward = forward;
		mNext = (HScrollContainer) next;
		initNextView(mNext, forward);
		mNext.setVisibility(VISIBLE);
		mNext.setTranslationX(forward ? getWidth() : -getWidth());
		return true;
	}

	private void setOffset(float offset) {
		setTranslationX(offset);
		if (mNext != null)
			mNext.setTranslationX(offset + (mForward ? getWidth() : -getWidth()));
	}

	/**
	 * Completes the switch from the current offset.
	 */
	private void commit(float offset) {
		viewSwitchInProgress(mForward);
		final int width = getWidth();
		if (width <= 0) {
			finishSwitch();
			return;
		}
		animateOffset(offset, mForward ? -width : width, new Runnable() {
			@Override
			public void run() {
				finishSwitch();
			}
		});
	}

	private void finishSwitch() {
		HScrollContainer next = mNext;
		mNext = null;
		setTranslationX(0);
		if (next != null) {
			next.setTranslationX(0);
			mOwner.setDisplayedChild(mOwner.indexOfChild(next));
		}
	}

	/**
	 * Slides back when the swipe was too short.
	 */
	private void cancel(float offset) {
		animateOffset(offset, 0, new Runnable() {
			@Override
			public void run() {
				if (mNext != null) {
					mNext.setTranslationX(0);
					mNext.setVisibility(GONE);
					mNext = null;
				}
			}
		});
	}

	private void animateOffset(float from, float to, final Runnable end) {
		mAnimator = ValueAnimator.ofFloat(from, to);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				end.run();
			}
		});
		mAnimator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates, because this page itself moves while it is dragged.
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			mSwipeDisabled = false;
			mDragging = false;
			trackVelocity(ev, true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (!mSwipeDisabled && !mDragging && !isAnimating()) {
				float dx = ev.getRawX() - mDownX;
				float dy = ev.getRawY() - mDownY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
					boolean forward = dx < 0;
					if (scrollAllowed(forward) && prepareNext(forward)) {
						mDragging = true;
						if (getParent() != null)
							getParent().requestDisallowInterceptTouchEvent(true);
					} else {
						mSwipeDisabled = true;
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
			// Nothing below took the touch; keep it to see whether it becomes a swipe.
			onInterceptTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging)
				onInterceptTouchEvent(ev);
			else
				trackVelocity(ev, false);
			if (mDragging) {
				float dx = ev.getRawX() - mDownX;
				// The page follows the finger only towards the prepared neighbour.
				setOffset(mForward ? Math.min(0, dx) : Math.max(0, dx));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				trackVelocity(ev, false);
				float velocity = 0;
				if (mVelocityTracker != null) {
					mVelocityTracker.computeCurrentVelocity(1000);
					velocity = mVelocityTracker.getXVelocity();
				}
				float offset = getTranslationX();
				boolean far = Math.abs(offset) > getWidth() / 3;
				boolean flung = mForward ? velocity < -mMinFlingVelocity : velocity > mMinFlingVelocity;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && (far || flung))
					commit(offset);
				else
					cancel(offset);
			}
			return true;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev, boolean reset) {
		if (mVelocityTracker == null || reset) {
			if (mVelocityTracker != null)
				mVelocityTracker.recycle();
			mVelocityTracker = VelocityTracker.obtain();
		}
		MotionEvent raw = MotionEvent.obtain(ev);
		raw.setLocation(ev.getRawX(), ev.getRawY());
		mVelocityTracker.addMovement(raw);
		raw.recycle();
	}
}

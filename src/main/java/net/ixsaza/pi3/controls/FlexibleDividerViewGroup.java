package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Two panes split by a divider that the user drags by its trigger. The ratio is the share of view
 * 0: 1.0 shows only view 0 and 0.0 only view 1. It always stays within the min/max range, and a
 * drag snaps to 0 or 1 near the edges when the range reaches them. Owners store the ratio from
 * trackingFinished.
 */
public class FlexibleDividerViewGroup extends ViewGroup {

	public enum Orientation {
		LEFT_RIGHT, TOP_BOTTOM
	}

	/**
	 * The grip drawn over the boundary between the panes, and the area where a drag starts.
	 */
	public class Divider {
		Drawable mTrigger;
		Drawable mTriggerOver;
		Rect mBounds = new Rect();

		Divider() {
			setDefaultDrawables();
		}

		/**
		 * Replaces the grip; the second drawable is shown while it is dragged.
		 */
		public void setTriggerDrawable(int normal, int over) {
			mTrigger = getResources().getDrawable(normal);
			mTriggerOver = getResources().getDrawable(over);
			invalidate();
		}

		void setDefaultDrawables() {
			ThemePrefs theme = ThemePrefs.getInstance(getContext());
			mTrigger = makeGrip(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
			mTriggerOver = makeGrip(theme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
		}

		private Drawable makeGrip(int color) {
			GradientDrawable grip = new GradientDrawable();
			grip.setColor(color);
			grip.setCornerRadius(Utils.scale(getContext(), 3));
			return grip;
		}

		/**
		 * Places the grip centred on the boundary, kept inside the view when the boundary lies on
		 * an edge.
		 */
		void layout(int boundary) {
			Drawable d = mTriggerOver != null && mTracking ? mTriggerOver : mTrigger;
			boolean leftRight = mOrientation == Orientation.LEFT_RIGHT;
			int iw = d.getIntrinsicWidth();
			int ih = d.getIntrinsicHeight();
			int across = Utils.scale(getContext(), 8);
			int along = Utils.scale(getContext(), 48);
			if (iw > 0 && ih > 0) {
				across = leftRight ? iw : ih;
				along = leftRight ? ih : iw;
			}
			int total = leftRight ? getWidth() : getHeight();
			int length = leftRight ? getHeight() : getWidth();
			int start = Math.max(0, Math.min(total - across, boundary - across / 2));
			int middle = (length - along) / 2;
			if (leftRight)
				mBounds.set(start, middle, start + across, middle + along);
			else
				mBounds.set(middle, start, middle + along, start + across);
		}

		void draw(Canvas canvas) {
			Drawable d = mTriggerOver != null && mTracking ? mTriggerOver : mTrigger;
			d.setBounds(mBounds);
			d.draw(canvas);
		}

		/**
		 * The grip grown to a finger-sized area.
		 */
		boolean contains(int x, int y) {
			int slop = Utils.scale(getContext(), 20);
			Rect r = new Rect(mBounds);
			r.inset(-Math.max(0, slop - r.width() / 2), -Math.max(0, slop - r.height() / 2));
			return r.contains(x, y);
		}
	}

	protected float mRatio;
	protected float mMinRatio;
	float mMaxRatio = 1.0f;

	View[] mViews;
	Orientation mOrientation = Orientation.LEFT_RIGHT;
	Divider mDivider;
	boolean mTrackingAllowed = true;
	boolean mTracking;
	int mSnapDistance;

	public FlexibleDividerViewGroup(Context context) {
		super(context);
		mDivider = new Divider();
		mSnapDistance = Utils.scale(context, 32);
		// The grip is drawn over the children.
		setWillNotDraw(false);
	}

	public void init(View[] views, Orientation orientation, float ratio, float minRatio, float maxRatio) {
		removeAllViews();
		mViews = new View[] { views[0], views[1] };
		mOrientation = orientation;
		mMinRatio = minRatio;
		mMaxRatio = maxRatio;
		addView(views[0]);
		addView(views[1]);
		setRatio(ratio);
	}

	public Divider getDivider() {
		return mDivider;
	}

	public float getRatio() {
		return mRatio;
	}

	/**
	 * The ratio is clamped to the current min/max range.
	 */
	public void setRatio(float ratio) {
		mRatio = Math.max(mMinRatio, Math.min(mMaxRatio, ratio));
		requestLayout();
		invalidate();
	}

	/**
	 * A ratio outside the new range is moved into it.
	 */
	public void setMinMaxRatio(float min, float max) {
		mMinRatio = min;
		mMaxRatio = max;
		if (mRatio < min || mRatio > max)
			setRatio(mRatio);
	}

	public void setTrackingAllowed(boolean allowed) {
		mTrackingAllowed = allowed;
		invalidate();
	}

	/**
	 * Called when the user starts dragging the divider.
	 */
	protected void trackingStarted() {
	}

	/**
	 * Called when the user releases the divider; getRatio() holds the final ratio.
	 */
	protected void trackingFinished() {
	}

	private boolean canTrack() {
		return mTrackingAllowed && mViews != null && mMinRatio < mMaxRatio;
	}

	private int getTotal() {
		return mOrientation == Orientation.LEFT_RIGHT ? getWidth() : getHeight();
	}

	private int getFirstSize(int total) {
		return Math.round(total * mRatio);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mViews == null)
			return;

		boolean leftRight = mOrientation == Orientation.LEFT_RIGHT;
		int first = getFirstSize(leftRight ? width : height);
		int second = (leftRight ? width : height) - first;
		if (leftRight) {
			measureExactly(mViews[0], first, height);
			measureExactly(mViews[1], second, height);
		} else {
			measureExactly(mViews[0], width, first);
			measureExactly(mViews[1], width, second);
		}
	}

	private static void measureExactly(View v, int w, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mViews == null)
			return;
		int width = r - l;
		int height = b - t;
		if (mOrientation == Orientation.LEFT_RIGHT) {
			int first = getFirstSize(width);
			mViews[0].layout(0, 0, first, height);
			mViews[1].layout(first, 0, width, height);
		} else {
			int first = getFirstSize(height);
			mViews[0].layout(0, 0, width, first);
			mViews[1].layout(0, first, width, height);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (canTrack()) {
			mDivider.layout(getFirstSize(getTotal()));
			mDivider.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && canTrack()) {
			mDivider.layout(getFirstSize(getTotal()));
			if (mDivider.contains((int) ev.getX(), (int) ev.getY())) {
				startTracking();
				return true;
			}
		}
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch and the intercept did not start tracking.
			if (!mTracking && canTrack()) {
				mDivider.layout(getFirstSize(getTotal()));
				if (mDivider.contains((int) ev.getX(), (int) ev.getY()))
					startTracking();
			}
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mTracking) {
				track(mOrientation == Orientation.LEFT_RIGHT ? ev.getX() : ev.getY());
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTracking) {
				mTracking = false;
				invalidate();
				trackingFinished();
				return true;
			}
			return false;
		}
		return mTracking;
	}

	private void startTracking() {
		mTracking = true;
		// The drag belongs to the divider: no parent may turn it into a scroll or swipe.
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
		invalidate();
		trackingStarted();
	}

	private void track(float position) {
		int total = getTotal();
		if (total <= 0)
			return;
		float ratio = position / total;
		// Close to an edge the pane snaps shut, where the range allows it.
		if (mMinRatio == 0 && position < mSnapDistance)
			ratio = 0;
		else if (mMaxRatio == 1 && position > total - mSnapDistance)
			ratio = 1;
		ratio = Math.max(mMinRatio, Math.min(mMaxRatio, ratio));
		if (ratio != mRatio)
			setRatio(ratio);
	}
}

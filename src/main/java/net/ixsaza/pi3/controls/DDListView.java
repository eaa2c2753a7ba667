package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * ListView whose rows can be dragged to another position. A drag starts where isOnDragPosition
 * says so, and only while a drop listener is set; the row then floats under the finger, a line
 * marks where it would land, and the drop listener gets both positions on release.
 */
public class DDListView extends ListView {

	/**
	 * Told whenever the dragged row hovers over another position.
	 */
	public interface DragListener {
		void drag(int from, int to);
	}

	/**
	 * Told when the dragged row is released over another position.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	DragListener mDragListener;
	DropListener mDropListener;
	int mFloatGravity = Gravity.TOP | Gravity.LEFT;

	int mDragFrom = INVALID_POSITION;
	int mDragTo = INVALID_POSITION;
	View mDraggedView;
	Bitmap mFloatBitmap;
	int mFloatY;
	int mGrabOffset;
	Paint mFloatPaint;
	Paint mMarkPaint;
	int mScrollZone;

	public DDListView(Context context) {
		super(context);
		mFloatPaint = new Paint();
		mFloatPaint.setAlpha(192);
		mMarkPaint = new Paint();
		mMarkPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_HIGHLIGHT));
		mMarkPaint.setStrokeWidth(Utils.scale(context, 3));
		mScrollZone = Utils.scale(context, 32);
	}

	/**
	 * @return whether a touch at this point, in list coordinates, grabs the row for dragging
	 */
	public boolean isOnDragPosition(int x, int y) {
		return true;
	}

	/**
	 * Where the floating row is drawn horizontally: LEFT, RIGHT or centred.
	 */
	public void setFloatGravity(int gravity) {
		mFloatGravity = gravity;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && isOnDragPosition(x, y) && startDrag(position, y))
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(int position, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0)
			return false;
		mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloatBitmap));
		mDraggedView = row;
		row.setAlpha(0.3f);
		mDragFrom = position;
		mDragTo = position;
		mGrabOffset = y - row.getTop();
		mFloatY = row.getTop();
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);

		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mFloatY = y - mGrabOffset;
			int target = targetPosition(y);
			if (target != INVALID_POSITION && target != mDragTo) {
				mDragTo = target;
				if (mDragListener != null)
					mDragListener.drag(mDragFrom, mDragTo);
			}
			// Near the top or bottom edge the list scrolls along.
			if (y < mScrollZone)
				smoothScrollBy(-mScrollZone / 2, 0);
			else if (y > getHeight() - mScrollZone)
				smoothScrollBy(mScrollZone / 2, 0);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mDragFrom;
			int to = mDragTo;
			stopDrag();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from
					&& mDropListener != null)
				mDropListener.drop(from, to);
			break;
		}
		return true;
	}

	/**
	 * The position under the finger, limited to rows of the adapter proper.
	 */
	private int targetPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			if (getChildCount() == 0)
				return INVALID_POSITION;
			position = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		int first = getHeaderViewsCount();
		int last = getCount() - getFooterViewsCount() - 1;
		return Math.max(first, Math.min(last, position));
	}

	private void stopDrag() {
		if (mDraggedView != null)
			mDraggedView.setAlpha(1.0f);
		mDraggedView = null;
		if (mFloatBitmap != null)
			mFloatBitmap.recycle();
		mFloatBitmap = null;
		mDragFrom = INVALID_POSITION;
		mDragTo = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Views are recycled while scrolling, so keep the fade on whichever view shows the dragged row.
		if (mFloatBitmap != null) {
			View row = getChildAt(mDragFrom - getFirstVisiblePosition());
			if (row != mDraggedView) {
				if (mDraggedView != null)
					mDraggedView.setAlpha(1.0f);
				mDraggedView = row;
				if (row != null)
					row.setAlpha(0.3f);
			}
		}
		super.dispatchDraw(canvas);
		if (mFloatBitmap == null)
			return;

		// The line sits on the side of the target row that the row would move to.
		View target = getChildAt(mDragTo - getFirstVisiblePosition());
		if (target != null) {
			float lineY = mDragTo > mDragFrom ? target.getBottom() : target.getTop();
			canvas.drawLine(0, lineY, getWidth(), lineY, mMarkPaint);
		}

		int x;
		switch (Gravity.getAbsoluteGravity(mFloatGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.RIGHT:
			x = getWidth() - mFloatBitmap.getWidth();
			break;
		case Gravity.CENTER_HORIZONTAL:
			x = (getWidth() - mFloatBitmap.getWidth()) / 2;
			break;
		default:
			x = 0;
		}
		canvas.drawBitmap(mFloatBitmap, x, mFloatY, mFloatPaint);
	}
}

package net.ixsaza.pi3.controls.imagezoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zoomable image: pinch to zoom, drag to pan, double tap to zoom in step by step and back out
 * to the fitted image.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	static final float DOUBLE_TAP_STEP = 2.0f;

	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() * DOUBLE_TAP_STEP;
				// Past the limit the next double tap returns to the fitted image.
				if (getScale() >= getMaxScale())
					target = getMinScale();
				zoomTo(target, e.getX(), e.getY(), ZOOM_ANIMATION_MS);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScaleDetector.isInProgress())
					return false;
				scrollBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}
}

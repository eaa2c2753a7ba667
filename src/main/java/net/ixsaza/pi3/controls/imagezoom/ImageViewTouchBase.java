package net.ixsaza.pi3.controls.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import net.ixsaza.pi3.controls.imagezoom.graphics.IBitmapDrawable;
import net.ixsaza.pi3.controls.imagezoom.utils.IDisposable;

/**
 * ImageView that shows its image through two matrices: a base matrix that fits the image into the
 * view as the display type says, and on top of it the user's zoom and pan. The image is kept
 * centred while smaller than the view and may not be panned off its edges.
 */
public class ImageViewTouchBase extends ImageView implements IDisposable {

	public enum DisplayType {
		/** The image keeps its own size. */
		NONE,
		/** The image is scaled up or down to fit the view. */
		FIT_TO_SCREEN,
		/** Only an image larger than the view is scaled down to fit. */
		FIT_IF_BIGGER
	}

	/** Zoom limit, relative to the fitted image. */
	static final float MAX_ZOOM = 4.0f;
	static final int ZOOM_ANIMATION_MS = 200;

	/**
	 * Drawable for bitmaps set through setImageBitmap.
	 */
	static class ZoomBitmapDrawable extends BitmapDrawable implements IBitmapDrawable {
		ZoomBitmapDrawable(Context context, Bitmap bitmap) {
			super(context.getResources(), bitmap);
		}
	}

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	protected DisplayType mDisplayType = DisplayType.FIT_IF_BIGGER;
	private ValueAnimator mZoomAnimator;

	public ImageViewTouchBase(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Zooming needs the matrix scale type; other types are ignored.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		if (type != mDisplayType) {
			mDisplayType = type;
			resetDisplay();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageDrawable(bitmap == null ? null : new ZoomBitmapDrawable(getContext(), bitmap));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetDisplay();
	}

	/**
	 * Drops the image, so its bitmap can be freed.
	 */
	@Override
	public void dispose() {
		setImageDrawable(null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetDisplay();
	}

	/**
	 * Fits the image anew and drops the user's zoom.
	 */
	protected void resetDisplay() {
		mSuppMatrix.reset();
		computeBaseMatrix(getDrawable(), mBaseMatrix);
		setImageMatrix(getImageViewMatrix());
	}

	private void computeBaseMatrix(Drawable drawable, Matrix matrix) {
		matrix.reset();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0)
			return;
		float w = drawable.getIntrinsicWidth();
		float h = drawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return;

		float scale = Math.min(viewWidth / w, viewHeight / h);
		if (mDisplayType == DisplayType.NONE || (mDisplayType == DisplayType.FIT_IF_BIGGER && scale > 1))
			scale = 1;
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2, (viewHeight - h * scale) / 2);
	}

	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/**
	 * @return the user's zoom, 1 for the fitted image
	 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public float getMinScale() {
		return 1.0f;
	}

	public float getMaxScale() {
		return MAX_ZOOM;
	}

	/**
	 * @return the image's rectangle in view coordinates, or null without an image
	 */
	protected RectF getBitmapRect() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return null;
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * Zooms around a point of the view, within the zoom limits.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Zooms around a point with a short animation.
	 */
	public void zoomTo(float scale, final float centerX, final float centerY, long durationMs) {
		if (mZoomAnimator != null)
			mZoomAnimator.cancel();
		mZoomAnimator = ValueAnimator.ofFloat(getScale(), Math.max(getMinScale(), Math.min(getMaxScale(), scale)));
		mZoomAnimator.setDuration(durationMs);
		mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				zoomTo((Float) animation.getAnimatedValue(), centerX, centerY);
			}
		});
		mZoomAnimator.start();
	}

	/**
	 * Pans the image, kept within its edges.
	 */
	public void scrollBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, and closes any gap at an
	 * edge where it is larger.
	 */
	protected void center() {
		RectF rect = getBitmapRect();
		if (rect == null)
			return;
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= viewWidth)
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < viewWidth)
			dx = viewWidth - rect.right;
		if (rect.height() <= viewHeight)
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < viewHeight)
			dy = viewHeight - rect.bottom;
		mSuppMatrix.postTranslate(dx, dy);
	}
}

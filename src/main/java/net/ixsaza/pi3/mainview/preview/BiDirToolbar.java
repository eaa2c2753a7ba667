/*
 * Shows a row or a column of icon buttons in a scrolling strip. One LinearLayout holds every
 * button, and setOrientation moves it into either the horizontal or the vertical scroll view,
 * hides the other scroll view, and reserves a one-line padding on the leading edge. onMeasure and
 * onLayout size and place whichever scroll view is visible after that padding. dispatchDraw then
 * paints a separator line into the padding, choosing its edge from the LinearLayout's orientation.
 * Each button is an image with a hidden text label that large mode reveals below it.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * <p>
 * Toolbar of icon buttons that scrolls horizontally or vertically, depending
 * on its orientation.
 */
public class BiDirToolbar extends ViewGroup {

	/**
	 * Both scroll views stay children of this group at all times; only the one currently holding
	 * mParent is VISIBLE, and measure and layout branch on that visibility.
	 */
	ScrollView mVerScroll;
	HorizontalScrollView mHorScroll;
	int mOrientation;

	/**
	 * Holds every button; its orientation is what getOrientation reports and what dispatchDraw
	 * uses to pick the edge for the separator line.
	 */
	LinearLayout mParent;

	int BUTTON_SIZE;
	/**
	 * Pixel sizes scaled from 4 and 1 by Utils.scale; LINE_WIDTH is both the padding reserved for
	 * the separator and the thickness it is drawn with.
	 */
	int BUTTON_PADDING;
	int LINE_WIDTH;

	Paint mPaint;

	public BiDirToolbar(Context context) {
		super(context);
		ThemePrefs themePrefs = ThemePrefs.getInstance(context);
		BUTTON_SIZE = Utils.scale(context, 40);
		BUTTON_PADDING = Utils.scale(context, 4);
		LINE_WIDTH = Utils.scale(context, 1);

		setBackgroundColor(themePrefs.getColor(9));

		mVerScroll = new ScrollView(context);
		mVerScroll.setLayoutParams(Utils.fillLayout());

		mHorScroll = new HorizontalScrollView(context);
		mHorScroll.setLayoutParams(Utils.fillLayout());

		mParent = new LinearLayout(context);
		mParent.setLayoutParams(Utils.fillLayout());

		mPaint = new Paint();
		mPaint.setColor(themePrefs.getColor(3));

		addView(mVerScroll);
		addView(mHorScroll);
		// Forced because a new LinearLayout is already HORIZONTAL, so an unforced call would skip
		// the branch and leave mParent in neither scroll view.
		setOrientation(LinearLayout.HORIZONTAL, true);
	}

	public void setLargeMode(boolean enabled) {
		// Only ToolbarButton children are switched; any other view added to mParent is skipped.
		for (int i = 0; i < mParent.getChildCount(); i++) {
			View view = mParent.getChildAt(i);
			if (view instanceof ToolbarButton) {
				((ToolbarButton) view).setLargeMode(enabled);
			}
		}
	}

	public int getOrientation() {
		return mParent.getOrientation();
	}

	public void setOrientation(int orientation) {
		setOrientation(orientation, false);
	}

	public void setOrientation(int orientation, boolean force) {
		if (force || mParent.getOrientation() != orientation) {
			mParent.setOrientation(orientation);

			// mParent is detached from both scrollers before being re-added, since a view with a
			// parent cannot be added again and addView would throw.
			mVerScroll.removeAllViews();
			mHorScroll.removeAllViews();

			if (orientation == LinearLayout.HORIZONTAL) {
				mHorScroll.addView(mParent);
				mHorScroll.setVisibility(VISIBLE);
				mVerScroll.setVisibility(GONE);
				// Top padding leaves a strip of LINE_WIDTH pixels above the buttons for the
				// separator; the vertical branch uses left padding instead.
				setPadding(0, LINE_WIDTH, 0, 0);
			} else {
				mVerScroll.addView(mParent);
				mVerScroll.setVisibility(VISIBLE);
				mHorScroll.setVisibility(GONE);
				setPadding(LINE_WIDTH, 0, 0, 0);
			}
		}
	}

	public void removeAllButtons() {
		mParent.removeAllViews();
	}

	public void addButton(int iconRes, int labelRes,
			View.OnClickListener listener) {
		ToolbarButton button = new ToolbarButton(iconRes, labelRes, listener);
		mParent.addView(button);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mHorScroll.getVisibility() == VISIBLE) {
			// The full spec is passed to the scroller, while the toolbar's own extent along the
			// scroll axis is the spec size and across it is the scroller's size plus padding, e.g.
			// a 100 px tall scroller with a 2 px line gives 102.
			mHorScroll.measure(widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = mHorScroll.getMeasuredHeight() + getPaddingTop();
			setMeasuredDimension(w, h);
		} else {
			mVerScroll.measure(widthMeasureSpec, heightMeasureSpec);
			int w = mVerScroll.getMeasuredWidth() + getPaddingLeft();
			int h = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mHorScroll.getVisibility() == VISIBLE) {
			// The scroller is offset by the padding, so it never covers the separator strip.
			mHorScroll.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + mHorScroll.getMeasuredWidth(),
					getPaddingTop() + mHorScroll.getMeasuredHeight());
		} else {
			mVerScroll.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + mVerScroll.getMeasuredWidth(),
					getPaddingTop() + mVerScroll.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children keeps the separator line on top of them.
		super.dispatchDraw(canvas);
		if (mParent.getOrientation() == LinearLayout.HORIZONTAL) {
			canvas.drawRect(0, 0, getMeasuredWidth(), LINE_WIDTH, mPaint);
		} else {
			canvas.drawRect(0, 0, LINE_WIDTH, getMeasuredHeight(), mPaint);
		}
	}

	/**
	 * A single button: an ImageButton that receives the click, plus a label shown only in large
	 * mode, laid out centered in the same cell.
	 */
	private class ToolbarButton extends ViewGroup {

		ImageButton mImage;
		TextView mLabel;

		public ToolbarButton(int iconRes, int labelRes,
				View.OnClickListener listener) {
			super(BiDirToolbar.this.getContext());
			Context context = getContext();
			ThemePrefs themePrefs = ThemePrefs.getInstance(context);

			mImage = new ImageButton(context);
			mImage.setBackgroundDrawable(themePrefs.getButtonBg());
			FilteredDrawable icon = new FilteredDrawable(context, iconRes);
			icon.setColorFilter(themePrefs.getColor(5),
					PorterDuff.Mode.SRC_IN);
			mImage.setImageDrawable(icon);
			int pad = BUTTON_PADDING;
			mImage.setPadding(pad, pad, pad, pad);
			mImage.setOnClickListener(listener);
			addView(mImage);

			mLabel = new TextView(context);
			mLabel.setText(labelRes);
			mLabel.setTextColor(themePrefs.getColor(5));
			// Starts hidden; setLargeMode toggles it together with the image padding.
			mLabel.setVisibility(GONE);
			addView(mLabel);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height comes from the image alone, so a visible label must fit inside the image's
			// enlarged bottom padding; width grows to the label's width only while the label is
			// visible.
			mImage.measure(widthMeasureSpec, heightMeasureSpec);
			mLabel.measure(widthMeasureSpec, heightMeasureSpec);

			int w = mImage.getMeasuredWidth();
			int h = mImage.getMeasuredHeight();
			if (mLabel.getVisibility() == VISIBLE) {
				w = Math.max(w, mLabel.getMeasuredWidth());
			}
			setMeasuredDimension(w, h);
		}

		public void setLargeMode(boolean enabled) {
			if (enabled) {
				// Text size in pixels, truncated; with BUTTON_PADDING 4 and a 20 px text size, the
				// padding becomes 14 left and right, 4 on top and 24 at the bottom, and that
				// bottom space is where the label sits.
				int pad = (int) mLabel.getTextSize();
				mImage.setPadding(BUTTON_PADDING + pad / 2, BUTTON_PADDING,
						BUTTON_PADDING + pad / 2, BUTTON_PADDING + pad);
				mLabel.setVisibility(VISIBLE);
			} else {
				mImage.setPadding(BUTTON_PADDING, BUTTON_PADDING,
						BUTTON_PADDING, BUTTON_PADDING);
				mLabel.setVisibility(GONE);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Centers the image horizontally; the label is centered the same way and laid out even
			// while it is GONE.
			int x = (getMeasuredWidth() - mImage.getMeasuredWidth()) / 2;
			mImage.layout(x, 0, x + mImage.getMeasuredWidth(),
					mImage.getMeasuredHeight());

			x = (getMeasuredWidth() - mLabel.getMeasuredWidth()) / 2;
			// The label's bottom edge is pinned to the button's bottom, so it overlaps the extra
			// bottom padding the image gets in large mode.
			mLabel.layout(x, getMeasuredHeight() - mLabel.getMeasuredHeight(),
					x + mLabel.getMeasuredWidth(), getMeasuredHeight());
		}

	}

}

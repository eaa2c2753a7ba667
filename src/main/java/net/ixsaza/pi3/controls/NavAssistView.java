/*
 * Draws a one-line strip with a header background, top and bottom separator lines and up to three
 * labels: the current text bold and centred, the previous one on the left after a ‹ and the next
 * one on the right before a ›. setTexts stores the strings and redraws. onMeasure takes the height
 * from the bold paint's font metrics. appendToView places the strip and some content in a new
 * RelativeLayout, linked by this view's id. onDraw fits the centre text first and splits what it
 * leaves between the two sides.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Thin strip that names what a swipe would show: "‹ previous" on the left, the current page in
 * the middle and "next ›" on the right. A null text leaves its side empty.
 */
public class NavAssistView extends View {
	String mPrev;
	String mCurrent;
	String mNext;

	/**
	 * Paint for the side texts; mCurrentPaint copies it and changes only colour, weight and
	 * alignment.
	 */
	TextPaint mTextPaint;
	TextPaint mCurrentPaint;
	Paint mLinePaint;
	int mBgColor;
	int mPadding;

	public NavAssistView(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(Utils.scaleFontFloat(context, 12));
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));

		// Copied so both paints share the same text size.
		mCurrentPaint = new TextPaint(mTextPaint);
		mCurrentPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mCurrentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// With centre alignment, the x given to drawText is the middle of the text.
		mCurrentPaint.setTextAlign(Paint.Align.CENTER);

		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));

		mBgColor = theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
		mPadding = Utils.scale(context, 6);
	}

	public void setTexts(String prev, String current, String next) {
		mPrev = prev;
		mCurrent = current;
		mNext = next;
		invalidate();
	}

	/**
	 * Packs the content and this strip into a new layout, the strip below the content when bottom
	 * is true, above it otherwise.
	 */
	public RelativeLayout appendToView(View content, boolean bottom) {
		RelativeLayout layout = new RelativeLayout(getContext());
		// The content is placed relative to this id, so a strip without one gets 1; an existing id
		// is kept.
		if (getId() == NO_ID)
			setId(1);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The content fills the rest of the layout: above the strip when it sits at the bottom,
		// below it otherwise.
		params.addRule(bottom ? RelativeLayout.ABOVE : RelativeLayout.BELOW, getId());
		content.setLayoutParams(params);

		layout.addView(content);
		layout.addView(this);
		return layout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetricsInt fm = mCurrentPaint.getFontMetricsInt();
		// One line of the bold text plus padding above and below; e.g. ascent -28, descent 7 and
		// padding 6 give 47 px.
		int height = fm.descent - fm.ascent + 2 * mPadding;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.drawColor(mBgColor);
		canvas.drawLine(0, 0, width, 0, mLinePaint);
		canvas.drawLine(0, height - 1, width, height - 1, mLinePaint);

		Paint.FontMetricsInt fm = mCurrentPaint.getFontMetricsInt();
		// Centres the ascent-to-descent box vertically; e.g. height 47 and box 35 put its top at 6
		// and the baseline at 6 + 28 = 34.
		float baseline = (height - (fm.descent - fm.ascent)) / 2 - fm.ascent;

		// The current text takes what it needs, up to half the width; the sides share the rest.
		float currentWidth = 0;
		if (!TextUtils.isEmpty(mCurrent)) {
			// Capped at half the strip's width, with an ellipsis at the end when longer.
			CharSequence text = TextUtils.ellipsize(mCurrent, mCurrentPaint, width / 2, TextUtils.TruncateAt.END);
			currentWidth = mCurrentPaint.measureText(text, 0, text.length());
			canvas.drawText(text, 0, text.length(), width / 2, baseline, mCurrentPaint);
		}
		// Each side gets half of what the centre leaves, minus two paddings; e.g. width 1000 and
		// centre 300 leave 350 - 12 = 338 with a padding of 6.
		float side = (width - currentWidth) / 2 - 2 * mPadding;
		// On a strip too narrow for them, the side labels are not drawn at all.
		if (side <= 0)
			return;
		if (!TextUtils.isEmpty(mPrev)) {
			CharSequence text = TextUtils.ellipsize("\u2039 " + mPrev, mTextPaint, side, TextUtils.TruncateAt.END);
			// Left-aligned from the left padding.
			canvas.drawText(text, 0, text.length(), mPadding, baseline, mTextPaint);
		}
		if (!TextUtils.isEmpty(mNext)) {
			// Cut at the start, so the › arrow next to the right edge always stays visible.
			CharSequence text = TextUtils.ellipsize(mNext + " \u203a", mTextPaint, side, TextUtils.TruncateAt.START);
			float w = mTextPaint.measureText(text, 0, text.length());
			// Right-aligned by measuring the shortened text and starting it that far before the
			// right padding.
			canvas.drawText(text, 0, text.length(), width - mPadding - w, baseline, mTextPaint);
		}
	}
}

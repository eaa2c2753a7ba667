/*
 * Keeps two chip lists, a clipboard summary and the tag-filter chips, which setClipboard and
 * setTagFilter rebuild; both setters end in update, which sets visibility, refreshes the
 * accessibility text and asks for layout and redraw. Tag titles and colours come from a content
 * provider query sorted by title without regard to case. onMeasure sizes the cross axis to one
 * text line plus padding, and onDraw lays the chips end to end along the length, rotating the
 * canvas in vertical mode.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Strip below (portrait) or beside (landscape) the main view that shows what is on the clipboard
 * and which tags the active tag filter holds, each tag in its colour. It runs vertically when its
 * layout is narrow and tall (WRAP_CONTENT width, MATCH_PARENT height), and is gone while there is
 * nothing to show.
 */
public class ClipTagFilterIndicatorView extends View {

	/**
	 * A filled chip is drawn as a rounded rectangle in mColor with contrasting text; an unfilled
	 * one is plain text in mColor.
	 */
	static class Chip {
		String mText;
		int mColor;
		boolean mFilled;

		Chip(String text, int color, boolean filled) {
			mText = text;
			mColor = color;
			mFilled = filled;
		}
	}

	ArrayList<Chip> mClipChips = new ArrayList<Chip>();
	ArrayList<Chip> mTagChips = new ArrayList<Chip>();

	Paint mTextPaint;
	Paint mChipPaint;
	Paint mLinePaint;
	int mBgColor;
	int mTextColor;
	int mPadding;
	RectF mRect = new RectF();

	public ClipTagFilterIndicatorView(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mBgColor = theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
		mTextColor = theme.getColor(ThemePrefs.COLOR_TEXT_FADED);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(Utils.scaleFontFloat(context, 12));
		mChipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mPadding = Utils.scale(context, 4);
		setVisibility(GONE);
	}

	/**
	 * @param tagIds the filter's tag ids; 0 stands for items without tags
	 */
	public void setTagFilter(ArrayList<Long> tagIds) {
		mTagChips.clear();
		if (tagIds != null && tagIds.size() != 0) {
			// Order on screen: the label chip, then the optional no-tags chip, then the provider's
			// tags by title.
			mTagChips.add(new Chip(getContext().getString(R.string.label_tag_filter) + ":", mTextColor, false));
			if (tagIds.contains(0L))
				mTagChips.add(new Chip(getContext().getString(R.string.label_no_tags), mTextColor, false));
			loadTags(tagIds);
		}
		update();
	}

	private void loadTags(ArrayList<Long> tagIds) {
		StringBuilder selection = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for (Long id : tagIds) {
			// Id 0 has no tag row, so it gets no placeholder; a filter holding only 0 leaves args
			// empty and skips the query.
			if (id == 0L)
				continue;
			// One placeholder per real id, e.g. ids [0, 5, 9] give "_id IN (?,?)" with args "5"
			// and "9".
			selection.append(selection.length() == 0 ? "_id IN (?" : ",?");
			args.add(Long.toString(id));
		}
		if (args.size() == 0)
			return;
		selection.append(")");

		Cursor c = getContext().getContentResolver().query(PIContract.PITags.CONTENT_URI,
				new String[] { "_id", "tag_title", "tag_color" }, selection.toString(),
				args.toArray(new String[args.size()]), "tag_title COLLATE NOCASE");
		if (c == null)
			return;
		try {
			// OR-ing with 0xff000000 forces full alpha, so a stored colour without an alpha byte
			// still shows.
			while (c.moveToNext())
				mTagChips.add(new Chip(c.getString(1), 0xff000000 | c.getInt(2), true));
		} finally {
			c.close();
		}
	}

	/**
	 * @param clipboard entries of (cut, instance id): true for cut, false for copied
	 */
	public void setClipboard(ArrayList<ParcelablePair<Boolean, String>> clipboard) {
		mClipChips.clear();
		if (clipboard != null && clipboard.size() != 0) {
			int cut = 0;
			for (ParcelablePair<Boolean, String> entry : clipboard) {
				if (Boolean.TRUE.equals(entry.first))
					cut++;
			}
			// Only nonzero counts are appended, e.g. 5 entries with 2 cut add both a cut count of
			// 2 and a copied count of 3.
			int copied = clipboard.size() - cut;
			StringBuilder text = new StringBuilder();
			text.append(getContext().getString(R.string.label_clipboard)).append(":");
			if (cut != 0)
				text.append(" ").append(getContext().getString(R.string.label_clipboard_cut, cut));
			if (copied != 0)
				text.append(" ").append(getContext().getString(R.string.label_clipboard_copied, copied));
			mClipChips.add(new Chip(text.toString(), mTextColor, false));
		}
		update();
	}

	private void update() {
		// GONE rather than INVISIBLE, so an empty strip takes no space in the layout.
		setVisibility(mClipChips.size() + mTagChips.size() == 0 ? GONE : VISIBLE);
		// The strip is drawn, so its text is also given to accessibility services.
		StringBuilder description = new StringBuilder();
		for (Chip chip : mClipChips)
			description.append(chip.mText).append(' ');
		for (Chip chip : mTagChips)
			description.append(chip.mText).append(' ');
		setContentDescription(description.toString().trim());
		requestLayout();
		invalidate();
	}

	private boolean isVertical() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		return lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
				&& lp.height == ViewGroup.LayoutParams.MATCH_PARENT;
	}

	private int getThickness() {
		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		// Room for one text line plus 2 padding on each side, e.g. a line height of 16 with
		// padding 4 gives 32.
		return fm.descent - fm.ascent + 4 * mPadding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the thickness axis wraps its content; the length axis takes whatever size the
		// parent offers.
		if (isVertical())
			setMeasuredDimension(resolveSize(getThickness(), widthMeasureSpec),
					getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		else
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
					resolveSize(getThickness(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean vertical = isVertical();
		canvas.drawColor(mBgColor);
		int length = vertical ? getHeight() : getWidth();
		int thickness = vertical ? getWidth() : getHeight();

		canvas.save();
		if (vertical) {
			// Text runs from top to bottom.
			canvas.drawLine(0, 0, 0, getHeight(), mLinePaint);
			// After a 90 degree turn the content would lie left of the view; shifting by
			// -thickness on the rotated y axis brings it back into 0..thickness.
			canvas.rotate(90);
			canvas.translate(0, -thickness);
		} else {
			canvas.drawLine(0, 0, getWidth(), 0, mLinePaint);
		}

		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		// Centres the text line across the strip, e.g. thickness 32, ascent -12 and descent 4 give
		// (32 - 16) / 2 + 12 = 20.
		float baseline = (thickness - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		float x = 2 * mPadding;
		ArrayList<Chip> chips = new ArrayList<Chip>(mClipChips);
		chips.addAll(mTagChips);
		for (Chip chip : chips) {
			// Chips that start past the end are dropped; ellipsize cuts the last visible one to
			// the remaining length minus end padding.
			if (x >= length)
				break;
			CharSequence text = TextUtils.ellipsize(chip.mText == null ? "" : chip.mText, new android.text.TextPaint(mTextPaint),
					length - x - 2 * mPadding, TextUtils.TruncateAt.END);
			float w = mTextPaint.measureText(text, 0, text.length());
			if (chip.mFilled) {
				mChipPaint.setColor(chip.mColor);
				// The filled background reaches one padding beyond the text at each end and stays
				// one padding inside both edges of the strip.
				mRect.set(x - mPadding, mPadding, x + w + mPadding, thickness - mPadding);
				canvas.drawRoundRect(mRect, mPadding, mPadding, mChipPaint);
				mTextPaint.setColor(Utils.getContrastColor(chip.mColor));
			} else {
				mTextPaint.setColor(chip.mColor);
			}
			canvas.drawText(text, 0, text.length(), x, baseline, mTextPaint);
			// The 3-padding step covers this chip's trailing margin, the next chip's leading
			// margin and one padding of gap.
			x += w + 3 * mPadding;
		}
		canvas.restore();
	}
}

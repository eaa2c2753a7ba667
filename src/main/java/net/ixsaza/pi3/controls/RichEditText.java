package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;

import net.ixsaza.pi3contract.shared.UtilsText;

/**
 * Text field for notes with bold, italic, underline and bullet lines, kept as HTML. A style
 * button applies its style to the selection, or, with no selection, to the text typed next; it
 * shows as active when the text at the cursor has the style. Bullets are lines that start with
 * "• ".
 */
public class RichEditText extends EditText {
	static final int BOLD = 0;
	static final int ITALIC = 1;
	static final int UNDERLINE = 2;
	static final String BULLET = "\u2022 ";

	ActionBarEx.BarButton[] mButtons = new ActionBarEx.BarButton[3];
	ActionBarEx.BarButton mBulletButton;
	/** The styles that typed text takes. */
	boolean[] mStyles = new boolean[3];
	boolean mSettingText;

	public RichEditText(Context context) {
		super(context);
		addTextChangedListener(new TextWatcher() {
			int mStart;
			int mCount;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mStart = start;
				mCount = count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mSettingText || mCount <= 0)
					return;
				mSettingText = true;
				try {
					int end = Math.min(mStart + mCount, s.length());
					for (int kind = BOLD; kind <= UNDERLINE; kind++)
						applyStyle(s, mStart, end, kind, mStyles[kind]);
					continueBullet(s, mStart, end);
				} finally {
					mSettingText = false;
				}
			}
		});
	}

	public void setBoldToggleButton(ActionBarEx.BarButton button) {
		setStyleButton(BOLD, button);
	}

	public void setItalicsToggleButton(ActionBarEx.BarButton button) {
		setStyleButton(ITALIC, button);
	}

	public void setUnderlineToggleButton(ActionBarEx.BarButton button) {
		setStyleButton(UNDERLINE, button);
	}

	public void setBulletToggleButton(ActionBarEx.BarButton button) {
		mBulletButton = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBullet();
			}
		});
		updateButtons();
	}

	private void setStyleButton(final int kind, ActionBarEx.BarButton button) {
		mButtons[kind] = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStyle(kind);
			}
		});
		updateButtons();
	}

	/**
	 * Shows the note; text without markup is taken as plain text.
	 */
	public void setTextHTML(String html) {
		if (TextUtils.isEmpty(html)) {
			setStringText(html);
			return;
		}
		if (!UtilsText.isHtml(html)) {
			setStringText(html);
			return;
		}
		Spanned spanned = Html.fromHtml(html);
		// Paragraph ends come back as trailing line breaks; they are not part of the note.
		int end = spanned.length();
		while (end > 0 && spanned.charAt(end - 1) == '\n')
			end--;
		setTextKeepingSpans(spanned.subSequence(0, end));
	}

	public String getTextHTML() {
		Editable text = getText();
		if (text.length() == 0)
			return "";
		return Html.toHtml(text);
	}

	public void setStringText(String text) {
		setTextKeepingSpans(text == null ? "" : text);
	}

	public String getStringText() {
		return getText().toString();
	}

	private void setTextKeepingSpans(CharSequence text) {
		mSettingText = true;
		try {
			setText(text);
		} finally {
			mSettingText = false;
		}
		updateStylesAtCursor();
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Called from the EditText constructor too, before the fields exist.
		if (mStyles != null)
			updateStylesAtCursor();
	}

	private void toggleStyle(int kind) {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start > end) {
			int t = start;
			start = end;
			end = t;
		}
		mStyles[kind] = !mStyles[kind];
		if (start >= 0 && start < end)
			applyStyle(getText(), start, end, kind, mStyles[kind]);
		updateButtons();
	}

	/**
	 * Reads the styles of the selection, or of the character before the cursor.
	 */
	private void updateStylesAtCursor() {
		Editable text = getText();
		int start = Math.max(0, getSelectionStart());
		int end = Math.max(0, getSelectionEnd());
		if (start > end) {
			int t = start;
			start = end;
			end = t;
		}
		if (start == end) {
			// Nothing typed yet on the line before the cursor: the character after it tells the
			// style, and on an empty line the typing style stays as it is.
			int line = lineStart(text, start);
			int textStart = startsWithBullet(text, line) ? line + BULLET.length() : line;
			if (start <= textStart) {
				if (start >= text.length() || text.charAt(start) == '\n') {
					updateButtons();
					return;
				}
				end = start + 1;
			} else {
				start = start - 1;
			}
		}
		for (int kind = BOLD; kind <= UNDERLINE; kind++)
			mStyles[kind] = start < end && isStyled(text, start, end, kind);
		updateButtons();
	}

	private void updateButtons() {
		for (int kind = BOLD; kind <= UNDERLINE; kind++) {
			if (mButtons[kind] != null)
				mButtons[kind].setActive(mStyles[kind]);
		}
		if (mBulletButton != null) {
			int[] lines = getSelectedLines();
			mBulletButton.setActive(allBullets(getText(), lines));
		}
	}

	private static boolean matches(Object span, int kind) {
		if (kind == UNDERLINE)
			return span instanceof UnderlineSpan;
		if (!(span instanceof StyleSpan))
			return false;
		int style = ((StyleSpan) span).getStyle();
		int wanted = kind == BOLD ? Typeface.BOLD : Typeface.ITALIC;
		return style == wanted || style == Typeface.BOLD_ITALIC;
	}

	private static CharacterStyle newSpan(int kind) {
		if (kind == UNDERLINE)
			return new UnderlineSpan();
		return new StyleSpan(kind == BOLD ? Typeface.BOLD : Typeface.ITALIC);
	}

	/**
	 * @return whether every character of the range has the style
	 */
	static boolean isStyled(Spanned text, int start, int end, int kind) {
		for (int i = start; i < end; i++) {
			boolean found = false;
			for (Object span : text.getSpans(i, i + 1, CharacterStyle.class)) {
				if (matches(span, kind) && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * Sets or clears one style on a range, merging with touching spans of the same style.
	 */
	static void applyStyle(Spannable text, int start, int end, int kind, boolean on) {
		int newStart = start;
		int newEnd = end;
		for (Object span : text.getSpans(Math.max(0, start - 1), Math.min(text.length(), end + 1), CharacterStyle.class)) {
			if (!matches(span, kind))
				continue;
			int spanStart = text.getSpanStart(span);
			int spanEnd = text.getSpanEnd(span);
			if (on) {
				if (spanEnd < start || spanStart > end)
					continue;
				newStart = Math.min(newStart, spanStart);
				newEnd = Math.max(newEnd, spanEnd);
				removeStyle(text, span, kind);
			} else {
				if (spanEnd <= start || spanStart >= end)
					continue;
				removeStyle(text, span, kind);
				if (spanStart < start)
					text.setSpan(newSpan(kind), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (spanEnd > end)
					text.setSpan(newSpan(kind), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (on && newStart < newEnd)
			text.setSpan(newSpan(kind), newStart, newEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Removes one style from a span; a bold italic span keeps its other style.
	 */
	private static void removeStyle(Spannable text, Object span, int kind) {
		int spanStart = text.getSpanStart(span);
		int spanEnd = text.getSpanEnd(span);
		text.removeSpan(span);
		if (span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD_ITALIC)
			text.setSpan(newSpan(kind == BOLD ? ITALIC : BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * @return the start offsets of the lines the selection touches
	 */
	private int[] getSelectedLines() {
		Editable text = getText();
		int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
		int first = lineStart(text, start);
		int count = 1;
		for (int i = first; i < end && i < text.length(); i++) {
			if (text.charAt(i) == '\n' && i + 1 <= end)
				count++;
		}
		int[] lines = new int[count];
		lines[0] = first;
		int n = 1;
		for (int i = first; i < end && i < text.length() && n < count; i++) {
			if (text.charAt(i) == '\n')
				lines[n++] = i + 1;
		}
		return lines;
	}

	private static int lineStart(CharSequence text, int pos) {
		int i = Math.min(pos, text.length());
		while (i > 0 && text.charAt(i - 1) != '\n')
			i--;
		return i;
	}

	private static boolean startsWithBullet(CharSequence text, int lineStart) {
		return lineStart + BULLET.length() <= text.length()
				&& TextUtils.equals(text.subSequence(lineStart, lineStart + BULLET.length()), BULLET);
	}

	private static boolean allBullets(CharSequence text, int[] lines) {
		for (int line : lines) {
			if (!startsWithBullet(text, line))
				return false;
		}
		return true;
	}

	/**
	 * Removes the bullet from the selected lines when all have one, otherwise adds it where it is
	 * missing.
	 */
	private void toggleBullet() {
		Editable text = getText();
		int[] lines = getSelectedLines();
		boolean remove = allBullets(text, lines);
		mSettingText = true;
		try {
			// From the last line up, so earlier offsets stay valid.
			for (int i = lines.length - 1; i >= 0; i--) {
				if (remove)
					text.delete(lines[i], lines[i] + BULLET.length());
				else if (!startsWithBullet(text, lines[i]))
					text.insert(lines[i], BULLET);
			}
		} finally {
			mSettingText = false;
		}
		updateButtons();
	}

	/**
	 * A line break typed on a bullet line starts the next line with a bullet; on an empty bullet
	 * line it ends the list instead.
	 */
	private void continueBullet(Editable text, int start, int end) {
		if (end - start != 1 || text.charAt(start) != '\n')
			return;
		int line = lineStart(text, start);
		if (!startsWithBullet(text, line))
			return;
		if (start == line + BULLET.length()) {
			text.delete(line, start + 1);
		} else {
			text.insert(start + 1, BULLET);
		}
	}
}

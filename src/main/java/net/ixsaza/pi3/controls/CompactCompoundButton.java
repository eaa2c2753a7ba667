package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.CompoundButton;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Text-only radio segment: no check mark, the checked state shows as bold text over a bar along
 * the bottom edge. A tap only checks it; its group unchecks the others.
 */
public class CompactCompoundButton extends CompoundButton {
	Paint mBarPaint;
	int mBarHeight;

	public CompactCompoundButton(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mBarPaint = new Paint();
		mBarPaint.setColor(theme.getColor(ThemePrefs.COLOR_MARKED));
		mBarHeight = Utils.scale(context, 3);

		setButtonDrawable(null);
		setBackgroundDrawable(theme.getButtonBg());
		setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		setGravity(Gravity.CENTER);
		setSingleLine();
		int pad = Utils.scale(context, 8);
		setPadding(pad, pad, pad, pad + mBarHeight);
		setMinHeight(Utils.scale(context, 40));
	}

	@Override
	public void toggle() {
		// Radio behaviour: a tap never unchecks.
		if (!isChecked())
			super.toggle();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setTypeface(checked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isChecked())
			canvas.drawRect(0, getHeight() - mBarHeight, getWidth(), getHeight(), mBarPaint);
	}
}

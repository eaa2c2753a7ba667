package net.ixsaza.pi3.controls;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * List row with a label and a delete button at its right end. Subclasses fill the label and
 * attach the delete action.
 */
public class RemovableListItem extends LinearLayout {
	protected TextView mLabel;
	protected ImageButton mDeleteButton;

	public RemovableListItem(Context context) {
		super(context);
		ThemePrefs theme = ThemePrefs.getInstance(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(Utils.scale(context, 48));

		int pad = Utils.scale(context, 8);
		mLabel = new TextView(context);
		mLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mLabel.setTextSize(18);
		mLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mLabel.setCompoundDrawablePadding(pad);
		mLabel.setPadding(pad, pad, pad, pad);
		addView(mLabel);

		mDeleteButton = new ImageButton(context);
		mDeleteButton.setImageDrawable(Utils.getColoredIcon(context, R.drawable.btn_delete));
		mDeleteButton.setBackgroundDrawable(theme.getButtonBg());
		mDeleteButton.setPadding(pad, pad, pad, pad);
		// Not focusable, so a tap elsewhere on the row still reaches the list's item click.
		mDeleteButton.setFocusable(false);
		addView(mDeleteButton);
	}
}

package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * An {@link IconMenuListItem} with a check box in front and the name in a vertical container
 * that can take more lines below it.
 */
public abstract class IconCheckMenuListItem extends IconMenuListItem {
	protected CompoundButton mCheck;
	protected LinearLayout mInfoContainer;

	public IconCheckMenuListItem(Context context, Drawable menuDrawable, View popupWrapper) {
		super(context, menuDrawable, popupWrapper);

		mCheck = new CheckBox(context);
		// A focusable child would take the row's list clicks.
		mCheck.setFocusable(false);
		addView(mCheck, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		int index = indexOfChild(mName);
		removeView(mName);
		mInfoContainer = new LinearLayout(context);
		mInfoContainer.setOrientation(LinearLayout.VERTICAL);
		mInfoContainer.setGravity(Gravity.CENTER_VERTICAL);
		mInfoContainer.addView(mName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mInfoContainer, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
}

/*
 * Builds a tappable row of the field title and a value container whose content comes from the
 * field's initializer. setFieldInfo empties the container and restyles the row on each bind, then
 * calls init; nothing in this class adds value lines. A tap on the row calls the initializer's
 * onClick with this view. getModel and getEntity reach the adapter's current entity, so the
 * initializer can read and write the values through the view.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor row for a field with several values: the title and, below or beside it, a container the
 * field's initializer fills with one line per value. A tap hands the row to the initializer.
 */
public class MultiButtonFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	public TextView mLabel;
	public LinearLayout mValueContainer;
	public int mPadding;

	BaseEditorAdapter mAdapter;
	/**
	 * The clickable part: label and value container sit inside it, while the outer view only
	 * stacks it.
	 */
	public LinearLayout mButton;
	int mMinHeight;

	public MultiButtonFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		mAdapter = adapter;
		Context ctx = adapter.mCtx;
		setOrientation(VERTICAL);
		mPadding = Utils.scale(ctx, 8);
		mMinHeight = Utils.scale(ctx, 48);

		mButton = new LinearLayout(ctx);
		mButton.setOrientation(HORIZONTAL);
		mButton.setGravity(Gravity.CENTER_VERTICAL);
		mButton.setMinimumHeight(mMinHeight);
		mButton.setPadding(mPadding, 0, mPadding, 0);
		addView(mButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.LABEL_SIZE);
		// Weights 2 and 3 split the width of mButton: the label gets two fifths and the values
		// three fifths, e.g. 200px and 300px of a 500px inner width.
		mButton.addView(mLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

		mValueContainer = new LinearLayout(ctx);
		mValueContainer.setOrientation(VERTICAL);
		mButton.addView(mValueContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the first bind, or on fields without an initializer, do nothing.
				if (mInfo != null && mInfo.mInitializer != null)
					mInfo.mInitializer.onClick(MultiButtonFieldView.this);
			}
		});
	}

	public ContentValues getModel() {
		return mAdapter.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity() {
		return mAdapter.getEntity();
	}

	/**
	 * The scaled 48dp, in pixels, that mButton also uses as its minimum height.
	 */
	public int getMinHeight() {
		return mMinHeight;
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		setBackgroundColor(Color.TRANSPARENT);
		// The theme's button background goes on mButton, the tappable part, while the outer view
		// stays transparent.
		mButton.setBackgroundDrawable(theme.getButtonBg());
		mLabel.setText(info.mTitle);
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		// Lines from an earlier bind are removed, so the initializer starts from an empty
		// container.
		mValueContainer.removeAllViews();
		// On a tablet the values are set off from the label by the 8dp gap; elsewhere they start
		// flush.
		mValueContainer.setPadding(mAdapter.mIsTablet ? mPadding : 0, 0, 0, 0);
		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

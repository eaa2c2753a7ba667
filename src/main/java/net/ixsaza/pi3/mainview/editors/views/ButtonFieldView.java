package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor row that shows the field title and its value; a tap hands the row to the field's
 * initializer. Every bind first resets what an initializer may have changed, so the row can be
 * bound again to this or another button field.
 */
public class ButtonFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	static final float LABEL_SIZE = 14.0f;
	static final float VALUE_SIZE = 18.0f;

	public BaseEditorAdapter.FieldInfo mInfo;
	public TextView mLabel;
	public TextView mValue;
	public LinearLayout mButton;
	/** Indent of the value on tablets, in pixels. */
	public int mPadding;

	BaseEditorAdapter mAdapter;
	int mMinHeight;
	int mOrientation;
	Drawable mPencil;
	View.OnClickListener mClickListener;

	public ButtonFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		mAdapter = adapter;
		Context ctx = adapter.mCtx;
		setOrientation(VERTICAL);

		mPadding = Utils.scale(ctx, 8);
		mMinHeight = Utils.scale(ctx, 48);
		mPencil = Utils.getColoredIcon(ctx, R.drawable.btn_edit, ThemePrefs.COLOR_ICONS);

		mButton = new LinearLayout(ctx);
		mButton.setMinimumHeight(mMinHeight);
		mButton.setGravity(Gravity.CENTER_VERTICAL);
		addView(mButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SIZE);
		mButton.addView(mLabel);

		mValue = new TextView(ctx);
		mValue.setGravity(Gravity.CENTER_VERTICAL);
		mValue.setCompoundDrawablePadding(Utils.scale(ctx, 4));
		mButton.addView(mValue);

		// Delegates to whatever field is bound at the time of the tap
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfo != null && mInfo.mInitializer != null)
					mInfo.mInitializer.onClick(ButtonFieldView.this);
			}
		};

		mOrientation = -1;
		setButtonOrientation(Configuration.ORIENTATION_LANDSCAPE);
	}

	public ContentValues getModel() {
		return mAdapter.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity() {
		return mAdapter.getEntity();
	}

	/**
	 * The row's minimum height, which initializers also use as icon size.
	 */
	public int getMinHeight() {
		return mMinHeight;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT puts the value below the title over several lines; any
	 * other value shows title and value side by side.
	 */
	public void setButtonOrientation(int orientation) {
		if (orientation == mOrientation)
			return;
		mOrientation = orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mButton.setOrientation(VERTICAL);
			mLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mValue.setSingleLine(false);
			mValue.setMaxLines(Integer.MAX_VALUE);
		} else {
			mButton.setOrientation(HORIZONTAL);
			mLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
			mValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
			mValue.setSingleLine(false);
			mValue.setMaxLines(3);
			mValue.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		ThemePrefs theme = ThemePrefs.getInstance(getContext());

		// back to the plain look before the initializer decorates the row
		setBackgroundColor(Color.TRANSPARENT);
		setButtonOrientation(Configuration.ORIENTATION_LANDSCAPE);
		mButton.setBackgroundDrawable(theme.getButtonBg());
		mButton.setPadding(mPadding, 0, mPadding, 0);
		mButton.setOnClickListener(mClickListener);
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mLabel.setText(info.mTitle);
		mValue.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, VALUE_SIZE);
		mValue.setPadding(mAdapter.mIsTablet ? mPadding : 0, 0, 0, 0);
		mValue.setCompoundDrawablesWithIntrinsicBounds(null, null, mPencil, null);

		String text = null;
		if (info.mKey instanceof String)
			text = getModel().getAsString((String)info.mKey);
		mValue.setText(text == null ? "" : text);

		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

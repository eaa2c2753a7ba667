package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor row with a text box for a String value. Every change of the text is written into the
 * model under the field key and then reported to the field's initializer. The title is shown as
 * hint unless an initializer shows the label instead.
 */
public class EditFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	public AutoCompleteTextView mEdit;
	public TextView mLabel;
	/** Optional button left of the text (e.g. the star of a title), hidden by default. */
	public ImageView mLeftButton;

	BaseEditorAdapter mAdapter;
	/** Set while the view itself fills the text, so that this is not taken as an edit. */
	boolean mBinding;

	public EditFieldView(BaseEditorAdapter adapter, BaseEditorAdapter.FieldInfo info) {
		super(adapter.mCtx);
		mAdapter = adapter;
		mInfo = info;
		Context ctx = adapter.mCtx;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = Utils.scale(ctx, 8);
		setPadding(pad, Utils.scale(ctx, 4), pad, Utils.scale(ctx, 4));
		setMinimumHeight(Utils.scale(ctx, 48));

		mLeftButton = new ImageView(ctx);
		mLeftButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int size = Utils.scale(ctx, 40);
		addView(mLeftButton, new LinearLayout.LayoutParams(size, size));

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(VERTICAL);
		addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.LABEL_SIZE);
		texts.addView(mLabel);

		mEdit = new AutoCompleteTextView(ctx);
		mEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.VALUE_SIZE);
		mEdit.setBackgroundColor(Color.TRANSPARENT);
		texts.addView(mEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mBinding || mInfo == null || !(mInfo.mKey instanceof String))
					return;
				getModel().put((String)mInfo.mKey, s.toString());
				if (mInfo.mInitializer != null)
					mInfo.mInitializer.onValueChange();
			}
		});
	}

	public ContentValues getModel() {
		return mAdapter.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity() {
		return mAdapter.getEntity();
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		ThemePrefs theme = ThemePrefs.getInstance(getContext());

		mLeftButton.setVisibility(View.GONE);
		mLeftButton.setOnClickListener(null);
		mLabel.setVisibility(View.GONE);
		mLabel.setText(info.mTitle);
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEdit.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mEdit.setHintTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEdit.setHint(info.mTitle);
		// Resetting the box refills its text, which is no edit of the user
		mBinding = true;
		int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		if (mEdit.getInputType() != type)
			mEdit.setInputType(type);
		mEdit.setSingleLine(true);

		// The text is replaced only when the model holds something else, so the cursor stays
		// where it is while the user types.
		String value = info.mKey instanceof String ? getModel().getAsString((String)info.mKey) : null;
		if (value == null)
			value = "";
		if (!value.equals(mEdit.getText().toString()))
			mEdit.setText(value);
		mBinding = false;

		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

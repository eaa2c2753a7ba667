/*
 * Edits an int percentage on a SeekBar from 0 to 100 and mirrors it as text such as "42 %".
 * setFieldInfo reads the int stored under the String key, puts it on the bar with mBinding set,
 * and shows it. The SeekBar listener then writes each later change back into the model and calls
 * the initializer's onValueChange. mBinding is the state both sides share: it tells the listener
 * that a change comes from binding and not from the user.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor row for a percentage from 0 to 100 stored as int under the field key. A change is
 * written into the model and then reported to the field's initializer.
 */
public class ProgressFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	public TextView mLabel;
	public TextView mValue;
	public SeekBar mSeekBar;

	BaseEditorAdapter mAdapter;
	/**
	 * True only while setFieldInfo moves the bar, so filling the view is not stored or reported as
	 * an edit.
	 */
	boolean mBinding;

	public ProgressFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		mAdapter = adapter;
		Context ctx = adapter.mCtx;
		setOrientation(VERTICAL);
		int pad = Utils.scale(ctx, 8);
		setPadding(pad, pad, pad, pad);

		LinearLayout top = new LinearLayout(ctx);
		top.setOrientation(HORIZONTAL);
		addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.LABEL_SIZE);
		top.addView(mLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mValue = new TextView(ctx);
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.VALUE_SIZE);
		mValue.setGravity(Gravity.RIGHT);
		top.addView(mValue);

		mSeekBar = new SeekBar(ctx);
		// Progress runs from 0 to 100; the SeekBar keeps its value within that range.
		mSeekBar.setMax(100);
		addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The text follows the bar even during binding; only storing and reporting are
				// skipped.
				showValue(progress);
				if (mBinding || mInfo == null)
					return;
				// The key must be a String; the value goes in as an Integer, e.g. dragging to 42
				// stores 42 and shows "42 %".
				getModel().put((String)mInfo.mKey, progress);
				if (mInfo.mInitializer != null)
					mInfo.mInitializer.onValueChange();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public ContentValues getModel() {
		return mAdapter.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity() {
		return mAdapter.getEntity();
	}

	void showValue(int progress) {
		mValue.setText(progress + " %");
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mLabel.setText(info.mTitle);
		mValue.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));

		// A missing value starts the bar at 0.
		Integer value = getModel().getAsInteger((String)info.mKey);
		int progress = value == null ? 0 : value.intValue();
		mBinding = true;
		mSeekBar.setProgress(progress);
		mBinding = false;
		// Called here as well, because the listener may not run when the bar already holds this
		// progress, e.g. when the view is bound again to a field with the same value.
		showValue(progress);

		// The initializer runs last, after the bar and text show the stored value.
		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

/*
 * Shows a field's title as read-only text in the theme's text colour, padded 8dp on every side,
 * and leaves any further setup to the field's initializer.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Read-only editor row that shows the field title (which may carry spans) as text.
 */
public class LabelFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	public TextView mLabel;

	public LabelFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		setOrientation(VERTICAL);
		int pad = Utils.scale(adapter.mCtx, 8);
		setPadding(pad, pad, pad, pad);
		mLabel = new TextView(adapter.mCtx);
		// A fixed 16sp, not the shared label or value sizes of ButtonFieldView.
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(mLabel);
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		mLabel.setTextColor(ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_TEXT));
		mLabel.setText(info.mTitle);
		// The initializer runs after the title is set, so it may restyle or replace it.
		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

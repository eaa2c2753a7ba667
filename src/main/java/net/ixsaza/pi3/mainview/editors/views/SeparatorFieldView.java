package net.ixsaza.pi3.mainview.editors.views;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Gap between groups of editor rows, with a thin line in the theme's separator colour. A field
 * whose "size" extra is 3 gets the larger gap.
 */
public class SeparatorFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	LinearLayout mLine;

	public SeparatorFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		setOrientation(VERTICAL);
		mLine = new LinearLayout(adapter.mCtx);
		addView(mLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		Object size = info.getExtra("size");
		boolean large = size instanceof Integer && ((Integer)size).intValue() == 3;
		int gap = Utils.scale(getContext(), large ? 12 : 4);
		setPadding(0, gap, 0, gap);
		mLine.setBackgroundColor(ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_SEPARATORS));
	}
}

package net.ixsaza.pi3.controls;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of CompactCompoundButtons of which one is checked. Subclasses hear about a new selection in
 * radioSelected; adding controls never fires it.
 */
public class PIRadioGroup extends LinearLayout {
	SparseArray<CompactCompoundButton> mControls = new SparseArray<CompactCompoundButton>();
	int mChecked = -1;

	public PIRadioGroup(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Adds an unchecked segment for the id; the caller sets its text.
	 */
	public CompactCompoundButton addControl(final int id) {
		CompactCompoundButton button = new CompactCompoundButton(getContext());
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkControl(id);
			}
		});
		mControls.put(id, button);
		addView(button);
		return button;
	}

	/**
	 * Checks the control with this id and unchecks the rest; radioSelected runs when the checked
	 * id changes.
	 */
	public void checkControl(int id) {
		boolean changed = id != mChecked;
		mChecked = id;
		for (int i = 0; i < mControls.size(); i++)
			mControls.valueAt(i).setChecked(mControls.keyAt(i) == id);
		if (changed)
			radioSelected(id);
	}

	/**
	 * @return the checked id, -1 when none is checked
	 */
	public int getCheckedControl() {
		return mChecked;
	}

	/**
	 * Called after the checked control has changed.
	 */
	public void radioSelected(int id) {
	}
}

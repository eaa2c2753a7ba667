package net.ixsaza.pi3.controls;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * Radio logic without a view of its own: the controls it hands out can be placed anywhere. The
 * context hears about changes when it implements SelectionListener.
 */
public class VirtualRadioGroup {

	public interface SelectionListener {
		/**
		 * Called while the old id is still checked.
		 */
		void beforeRadioSelected();

		void radioSelected(int id);
	}

	Context mContext;
	SelectionListener mListener;
	SparseArray<CompactCompoundButton> mControls = new SparseArray<CompactCompoundButton>();
	int mChecked = -1;

	public VirtualRadioGroup(Context context) {
		mContext = context;
		if (context instanceof SelectionListener)
			mListener = (SelectionListener) context;
	}

	/**
	 * Creates an unchecked control for the id; a tap on it checks the id.
	 */
	public CompactCompoundButton addControl(final int id) {
		CompactCompoundButton button = new CompactCompoundButton(mContext);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkControl(id);
			}
		});
		button.setChecked(id == mChecked);
		mControls.put(id, button);
		return button;
	}

	/**
	 * @return the checked id, -1 when none is checked
	 */
	public int getCheckedControl() {
		return mChecked;
	}

	/**
	 * Checks the id; the listener hears about it only when the checked id changes.
	 */
	public void checkControl(int id) {
		boolean changed = id != mChecked;
		if (changed && mListener != null)
			mListener.beforeRadioSelected();
		mChecked = id;
		for (int i = 0; i < mControls.size(); i++)
			mControls.valueAt(i).setChecked(mControls.keyAt(i) == id);
		if (changed && mListener != null)
			mListener.radioSelected(id);
	}
}

/*
 * Draws a check-box icon beside a button field and toggles an integer flag in the field's model on
 * each click. The constructor tints both icons once, and updateButton picks one from the stored
 * value whenever the field is initialised or clicked.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class CheckBoxInitializer implements BaseEditorAdapter.CustomInitializer {
	/**
	 * Tinted icon pair shared by every field this initializer serves.
	 */
	Drawable mCheckOn;
	Drawable mCheckOff;

	public CheckBoxInitializer(Context context) {
		mCheckOff = Utils.getColoredIcon(context, R.drawable.btn_check_off, 4);
		mCheckOn = Utils.getColoredIcon(context, R.drawable.btn_check_on, 4);
	}

	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		updateButton((ButtonFieldView)view);
	}

	public void onClick(Object v) {
		ButtonFieldView view = (ButtonFieldView) v;
		// Any nonzero value counts as checked, and the toggle writes back only 1 or 0, so a stored
		// 5 becomes 0.
		boolean bIsChecked = (view.getModel().getAsInteger((String) view.mInfo.mKey) != 0 );
		view.getModel().put((String) view.mInfo.mKey, !bIsChecked ? 1 : 0);
		updateButton(view);
		// Empty hook here; it runs after the model and the icon are both updated.
		onValueChange();
	}

	void updateButton(ButtonFieldView view) {
		// On tablets the value view's padding is cleared so the icon sits flush.
		if(Utils.isTablet(view.getContext()) == true ) {
			view.mValue.setPadding(0, 0, 0, 0);
		}
		boolean bIsChecked = ( view.getModel().getAsInteger((String) view.mInfo.mKey) != 0 );
		view.mValue.setCompoundDrawablesWithIntrinsicBounds(new PaddedDrawable(bIsChecked ? mCheckOn : mCheckOff, view.getMinHeight() ), null, null, null );
	}

	public void onActivityResult(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, Bundle extras, Uri uri) {
	}

	public void onValueChange() {
	}
}

/*
 * Sets up a text field to show its label instead of a hint and to use a configurable input type;
 * clicks and activity results are ignored.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LabelEditTextInitializer implements BaseEditorAdapter.CustomInitializer {

	//holds custom flag value and is used for the edit text input type
	int mFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

	/**
	 * Replaces the whole flag set rather than adding to it, so a caller that still wants sentence
	 * capitalisation must pass it again; returns this for chaining.
	 */
	public LabelEditTextInitializer setTextFlags( int flags ) {
		mFlags = flags;
		return this;
	}
	
	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		EditFieldView vv = (EditFieldView)view;
		vv.mLabel.setVisibility(View.VISIBLE);
		// The hint is cleared while the label is shown.
		vv.mEdit.setHint(null);
		vv.mEdit.setInputType(mFlags);
	}

	public void onClick(Object v) {
	}

	public void onActivityResult(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, Bundle extras, Uri uri) {
		
	}

	public void onValueChange() {
	}
}

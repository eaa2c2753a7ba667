/*
 * Shows an icon field as its emoji text and edits it through IconSelectionActivity. A click starts
 * the picker with request code 122 and the field key as cookie, and onActivityResult stores the
 * returned string. getIcon and setIcon keep that string under the field key, and subclasses can
 * override them.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class IconInitializer implements BaseEditorAdapter.CustomInitializer {

	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		ButtonFieldView vv = (ButtonFieldView)view;
		String icon =UtilsText.emojiToString(getIcon(vv.getEntity(), vv.mInfo));
		// Non-empty emoji text is enlarged to 30sp; an empty result shows the none label instead.
		if(!TextUtils.isEmpty(icon)) {
			vv.mValue.setText(icon);
			vv.mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		} else {
			vv.mValue.setText(R.string.label_none);
		}
	}

	public void onClick(Object v) {
		ButtonFieldView view = (ButtonFieldView) v;
		Context context = view.getContext();
		// The raw stored string, not the converted display text, is what the picker receives.
		String currentIcon = getIcon(view.getEntity(), view.mInfo);

		Intent intent = new Intent(context, IconSelectionActivity.class);
		intent.putExtra("icon", currentIcon);
		intent.putExtra("cookie", (String)view.mInfo.mKey);
		((Activity)context).startActivityForResult(intent, 122);
	}

	public void onActivityResult(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, Bundle extras, Uri uri) {
		// A result without an "icon" extra stores null.
		setIcon(object, info, extras.getString("icon"));
		
	}

	public void onValueChange() {
	}
	
	protected void setIcon(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, String icon) {
		object.getEntityValues().put((String)info.mKey, icon);
	}

	protected String getIcon(ParcelableEntity object, BaseEditorAdapter.FieldInfo info) {
		return  object.getEntityValues().getAsString((String)info.mKey);		
	}
}

/*
 * Shows a colour field as a badge and edits it through ColorSelectionActivity. onClick starts the
 * picker with the current colour, the allow-empty flag and the field key as cookie. The host later
 * passes the result to onActivityResult, which stores it through setColor. getColor and setColor
 * read and write the int under the field key, and subclasses can override them to keep the colour
 * elsewhere.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ColorInitializer implements BaseEditorAdapter.CustomInitializer {

	/**
	 * Passed to the picker as "allowEmpty"; set through the chainable setAllowNone.
	 */
	boolean mAllowNone;

	public ColorInitializer setAllowNone(boolean bAllowNone) {
		mAllowNone = bAllowNone;
		return this;
	}

	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		ButtonFieldView vv = (ButtonFieldView)view;
		int color = getColor(vv.getEntity(), vv.mInfo);
		// A stored 0 shows the none label; otherwise full alpha is forced, so 0x00ff0000 draws as
		// opaque 0xffff0000.
		if(color != 0) {
			vv.mValue.setCompoundDrawablesWithIntrinsicBounds(new ColorBadgeDrawable(0xff000000 | (int)color, vv.getMinHeight() ), null, null, null );
			vv.mValue.setText("");
			if(Utils.isTablet(vv.getContext()) == true ) {
				vv.mValue.setPadding(0, 0, 0, 0);
			}
		} else {
			vv.mValue.setText(R.string.label_none);
		}
	}

	public void onClick(Object v) {
		ButtonFieldView view = (ButtonFieldView) v;
		Context context = view.getContext();
		// ORing in full alpha makes the colour sent to the picker opaque and never 0.
		int currentColor = 0xFF000000 | getColor(view.getEntity(), view.mInfo);  // we don't want 0 ever

		// Request code 107 and the key cookie let the host route the result back to this field.
		Intent intent = new Intent(context, ColorSelectionActivity.class);
		intent.putExtra("color", currentColor);
		intent.putExtra("allowEmpty", mAllowNone);
		intent.putExtra("cookie", (String)view.mInfo.mKey);
		((Activity)context).startActivityForResult(intent, 107);
	}

	public void onActivityResult(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, Bundle extras, Uri uri) {
		// A result without a "color" extra stores opaque white, 0xffffffff.
		setColor(object, info, extras.getInt("color", 0xffffffff));
		
	}

	public void onValueChange() {
	}
	
	protected void setColor(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, int color) {
		object.getEntityValues().put((String)info.mKey, color);
	}

	protected int getColor(ParcelableEntity object, BaseEditorAdapter.FieldInfo info) {
		return  object.getEntityValues().getAsInteger((String)info.mKey);		
	}
	
}

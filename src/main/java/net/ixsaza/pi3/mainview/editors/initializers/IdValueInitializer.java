/*
 * Lets a button field pick one entry from the list in FieldInfo.mExtraValues. Each entry carries a
 * "value" label, a "rowId" key and optional "color", "icon", "icon2" or "icon2Account"
 * decorations. The model stores the chosen rowId under the field key, as a long or, when
 * m_bIDIsString is set, as a string. onClick builds a single-choice dialog from the list, writes
 * the picked rowId back, redraws the button through refreshButton, then runs the onValueUpdated
 * hook and an optional callback. getSelectedItem maps the stored key back to its entry.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.managers.CalendarManagerActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class IdValueInitializer implements BaseEditorAdapter.CustomInitializer {


    // Control selections via rowId (long) or code (string)
    protected boolean m_bIDIsString = false;


	/**
	 * Leaves the initializer in numeric rowId mode.
	 */
	public IdValueInitializer() {
		
	}

    public IdValueInitializer(boolean m_bIDIsString)
    {
        this.m_bIDIsString = m_bIDIsString;

    }
	public void init(Object view, BaseEditorAdapter.FieldInfo info) {
		ButtonFieldView vv = (ButtonFieldView)view;
		refreshButton(vv);
	}

	public void onClick(Object v) {
		onClick(v, null);
	}
	/**
	 * The callback, if given, runs after onValueUpdated each time an entry is picked.
	 */
	public void onClick(Object v, final Runnable customOnChange) {
		final ButtonFieldView view = (ButtonFieldView) v;
		CharSequence[] items = new CharSequence[ view.mInfo.mExtraValues.size()];
		Drawable[] icons = new Drawable[ view.mInfo.mExtraValues.size()];
		Drawable[] images = new Drawable[ view.mInfo.mExtraValues.size()];

        // Only the key for the current id mode is read; in numeric mode the stored value must be
        // present, since it is unboxed.
        long currentId = 0;
        if (!m_bIDIsString)
            currentId = (long)view.getModel().getAsLong((String)view.mInfo.mKey);

        String currentCode = null;
        if (m_bIDIsString)
            currentCode = (String)view.getModel().getAsString((String) view.mInfo.mKey);

		Context context = view.getContext();
		int selection = -1;
		int minHeight = view.getMinHeight();
		boolean bHasIcons = true;
		boolean bHasImages = false;
		// The loop runs from the last entry down, so when several entries share the stored key the
		// lowest index ends up selected; with no match the selection stays -1.
		for(int f = view.mInfo.mExtraValues.size() - 1; f>=0; --f) {
			ContentValues cv =view.mInfo.mExtraValues.get(f);
			items[f] = cv.getAsString("value");
            if (m_bIDIsString  && currentCode.equals(cv.getAsString("rowId")) ||
                !m_bIDIsString && currentId == cv.getAsLong("rowId"))
                selection = f;
            // Colour takes precedence over icon. A single entry with neither turns bHasIcons off,
            // which drops icons for the whole list.
            if(cv.containsKey("color")) {
                icons[f] = new ColorBadgeDrawable(cv.getAsInteger("color"), minHeight);
            }
            else if(cv.containsKey("icon")) {
				icons[f] = new PaddedDrawable(Utils.getColoredIcon(context, cv.getAsInteger("icon")), minHeight);
			}
			else {
				bHasIcons = false;
			}
			
			//icon2 - code for resource, or field icon2Account contains the account type name;
			// exchange accounts are shown with the google account icon
			if(cv.containsKey("icon2")) {
				images[f] = context.getResources().getDrawable(cv.getAsInteger("icon2"));
				bHasImages = true;
			} else if(cv.containsKey("icon2Account")) {
				String androidAccount = cv.getAsString("icon2Account");
				if(PI.isAccountTypeExchange(androidAccount) == true) {
					androidAccount = "com.google";
				}
				images[f] = CalendarManagerActivity.getAccountIcon(context, androidAccount);
				bHasImages = true;
			}

			
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, items, bHasIcons? icons : null,  bHasImages? images : null);
		adapter.setSelectedItem(selection);
		// Text-only lists get an extra left padding of 5 and a minimum row height of 40, both
		// scaled by Utils.scale.
		if(bHasIcons == false) {
			adapter.setExtraLeftPadding(Utils.scale(context, 5));
			adapter.setMinHeight(Utils.scale(context, 40));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(view.mInfo.mTitle);
		// The highlighted row comes from setSelectedItem on the adapter; "which" is the index into
		// mExtraValues.
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {

                if (m_bIDIsString)
                {
                    String strID = view.mInfo.mExtraValues.get(which).getAsString("rowId");
                    view.getModel().put((String) view.mInfo.mKey, strID);
                }
                else
                {
                    long rowId = view.mInfo.mExtraValues.get(which).getAsLong("rowId");
                    view.getModel().put((String) view.mInfo.mKey, rowId);
                }



				// The model is updated before the button is redrawn and before the hooks run, so
				// both see the new value.
				refreshButton(view);
				dialog.dismiss();
				onValueUpdated();
				if(customOnChange != null) {
					customOnChange.run();
				}
			}
		});
		// Subclass hook to adjust the builder just before the dialog is shown.
		configureAlert(builder);
		builder.show();
	}
	
	/**
	 * Sets the button text and left drawable from the first entry whose rowId matches the stored
	 * key; a colour or icon of 0 counts as absent. With no match the button is left as it was.
	 */
	private void refreshButton(ButtonFieldView view) {
        long entryId = 0;
        if (!m_bIDIsString)
            entryId = view.getModel().getAsLong((String) view.mInfo.mKey);
        String entryCode = null;
        if (m_bIDIsString)
            entryCode = view.getModel().getAsString((String) view.mInfo.mKey);


		for(ContentValues cv : view.mInfo.mExtraValues) {
            if (m_bIDIsString && cv.getAsString("rowId").equals(entryCode) ||
                    !m_bIDIsString && cv.getAsLong("rowId") == entryId) {

					view.mValue.setText(cv.getAsString("value"));
					Context context = view.getContext();
					if(cv.containsKey("color") == true && cv.getAsInteger("color") != 0) {
						view.mValue.setCompoundDrawablesWithIntrinsicBounds(new ColorBadgeDrawable(cv.getAsInteger("color"), view.getMinHeight() ), null, null, null );
						if(Utils.isTablet(context)) {
							view.mValue.setPadding(0, 0, 0, 0);
						}
					}
					else if(cv.containsKey("icon") == true && cv.getAsInteger("icon") != 0) {
						view.mValue.setCompoundDrawablesWithIntrinsicBounds(new PaddedDrawable(Utils.getColoredIcon(context, cv.getAsInteger("icon")), view.getMinHeight() ), null, null, null );
						if(Utils.isTablet(context)) {
							view.mValue.setPadding(0, 0, 0, 0);
						}
					}
					else {
						view.mValue.setCompoundDrawables(null, null, null, null);
					}
					
					break;
				}
		}
		
	}

	/**
	 * Returns ContentValues with the currently selected entry
	 * @param v view;
	 * @return selected content values
	 */
	public ContentValues getSelectedItem(Object v) {
		ContentValues cv = null;
		ButtonFieldView view = (ButtonFieldView) v;
        long entryId = 0;
        if (!m_bIDIsString)
             entryId = view.getModel().getAsLong((String) view.mInfo.mKey);
        String entryCode = null;
        if (m_bIDIsString)
            entryCode = view.getModel().getAsString((String) view.mInfo.mKey);

		// This loop runs from the end and stops at the first match, so with duplicate keys the
		// highest index is returned; it returns null when nothing matches.
		for(int f = view.mInfo.mExtraValues.size() - 1; f>=0; --f) {
			ContentValues item =view.mInfo.mExtraValues.get(f);
            if (m_bIDIsString && entryCode.equals(item.getAsString("rowId")) ||
                    !m_bIDIsString && entryId == item.getAsLong("rowId")) {
				cv = item;
				break;
            }
		}
		
		return cv;
	}
	
	public void onActivityResult(ParcelableEntity object, BaseEditorAdapter.FieldInfo info, Bundle extras, Uri uri) {
	}

	protected void configureAlert(AlertDialog.Builder builder) {
	}
	/**
	 * Empty, and not called by the dialog path, which uses onValueUpdated instead.
	 */
	public void onValueChange() {
	}

	/**
	 * This will be called after item is selected and value has been updated.
	 * Value is already saved to the entities valueset.
	 */
	protected void onValueUpdated() {
		
	}
}

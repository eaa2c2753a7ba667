/*
 * Shows and edits an entity's note text with the properties removed by cleanNotes hidden. init
 * shows the cleaned text, or "none" when it is empty. onClick saves the raw note and opens
 * NoteEditActivity for a result. onActivityResult copies the Icon and Tags properties from the
 * saved raw note into the edited text, so onClick must run on the same instance first.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NoteInitializer implements BaseEditorAdapter.CustomInitializer {
    /**
     * Holds the raw note, properties included, as read in the last onClick; it is null before any
     * click.
     */
    String mOriginalNote;
    
    public void init(Object tag, BaseEditorAdapter.FieldInfo info) {
        ButtonFieldView view = (ButtonFieldView)tag;
        
        CharSequence nonIcons = UtilsText.formatCS(PICalendarContractUtils.cleanNotes(
                view.getModel().getAsString((String)view.mInfo.mKey)));

        if (TextUtils.isEmpty(nonIcons))
            view.mValue.setText(R.string.label_none);
        else {
            view.setButtonOrientation(1);
            view.mValue.setText(nonIcons);
        }
    }

    public void onClick(Object tag) {
        ButtonFieldView view = (ButtonFieldView)tag;
        Context context = view.getContext();
        mOriginalNote = view.getModel().getAsString((String)view.mInfo.mKey);
        
        String notes = PICalendarContractUtils.cleanNotes(mOriginalNote);

        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("note", notes);
        // The field key is passed as "cookie". The context must be an Activity, otherwise this
        // cast throws.
        intent.putExtra("cookie", (String)view.mInfo.mKey);
        
        ((Activity)context).startActivityForResult(intent, 123);
    }

    public void onValueChange() {}

    public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, Bundle data, Uri uri) {
        String newNotes = data.getString("note");
        newNotes = PICalendarContractUtils.setPropertyToNotes(newNotes, "Icon",
                PICalendarContractUtils.getPropertyFromNotes(mOriginalNote, "Icon"));
        newNotes = PICalendarContractUtils.setPropertyToNotes(newNotes, "Tags",
                PICalendarContractUtils.getPropertyFromNotes(mOriginalNote, "Tags"));
        // The result is written to the entity's values under the field key; the view is not
        // redrawn here.
        entity.getEntityValues().put((String)info.mKey, newNotes);
    }
}

/*
 * Lets the user pick several entries from a field's list of extra values in a dialog, and stores
 * the picked row ids on the entity as sub-values under the field's key URI. Both init and the Done
 * button redraw the field through refreshButton. refreshButton reads the ids back with getIds and
 * shows one text view per selected entry, with an optional icon or color badge, or a "none" label
 * when nothing is selected. onClick toggles entries in its own list of ids, and in this class only
 * the Done button writes that list back with setIds. Subclasses supply the key that holds each id
 * and may adjust the dialog or react after an update.
 */
package net.ixsaza.pi3.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.mainview.editors.views.MultiButtonFieldView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Subclasses must implement getIdKey. configureAlert, configureEmptyAlert and onValueUpdated are
 * empty hooks that they may override.
 */
public abstract class MultiIdValueInitializer implements BaseEditorAdapter.CustomInitializer {
    
    /**
     * The info argument is not used; the view's own mInfo is read instead.
     */
    public void init(Object tag, BaseEditorAdapter.FieldInfo info) {
        refreshButton((MultiButtonFieldView)tag);
    }
    
    public void onClick(Object tag) {
        final MultiButtonFieldView view = (MultiButtonFieldView)tag;
        // Each entry in mExtraValues is a ContentValues with a "value" label, a "rowId", and
        // optionally an "icon" resource id and a "color". The arrays below are index-aligned with
        // that list.
        final CharSequence[] sequences = new CharSequence[view.mInfo.mExtraValues.size()];
        final Drawable[] drawables = new Drawable[view.mInfo.mExtraValues.size()];
        
        // This is a new list built from the entity, so toggling entries in the dialog changes only
        // this list until Done is pressed.
        final ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);
        final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        
        Context context = view.getContext();
        ContentValues values;
        // Dialog icons are sized to the field's minimum height so they match the rows shown in the
        // field.
        int iconSize = view.getMinHeight();
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        
        dialogBuilder.setInverseBackgroundForced(true);
        dialogBuilder.setTitle(view.mInfo.mTitle);

        // Icons are only shown if every entry has an icon or a color
        boolean allIcons = true;
        if (view.mInfo.mExtraValues.size() != 0) {
            // Each slot is filled by its own index, so walking backwards fills the same arrays;
            // only the order of selectedItems comes out descending.
            for (int i = view.mInfo.mExtraValues.size() - 1; i >= 0; i--) {
                Drawable icon;
                int iconTint;
                
                values = view.mInfo.mExtraValues.get(i);
                sequences[i] = values.getAsString("value");

                if (ids.contains(values.getAsLong("rowId")))
                    selectedItems.add(i);

                // An icon is tinted with the entry's color, or with theme color 4 when the entry
                // has none. SRC_IN keeps the icon's shape and replaces its colors with the tint.
                // An entry with only a color gets a badge. An entry with neither clears allIcons,
                // so a single plain entry among three drops the icons of the whole list.
                if (values.containsKey("icon")) {
                    if (values.containsKey("color")) {
                        iconTint = values.getAsInteger("color");
                    } else {
                        iconTint = ThemePrefs.getInstance(context).getColor(4);
                    }
                    
                    icon = context.getResources().getDrawable(values.getAsInteger("icon"));
                    drawables[i] = new PaddedDrawable(icon, iconSize);
                    drawables[i].setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
                } else if (values.containsKey("color")) {
                    drawables[i] = new ColorBadgeDrawable(values.getAsInteger("color"), iconSize);
                } else {
                    allIcons = false;
                }
            }
            
            final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, sequences,
                    (allIcons ? drawables : null));
            adapter.setSelectedItems(selectedItems);
            
            // Clicks on a single-choice list do not dismiss the dialog. Here each click toggles an
            // entry rather than selecting one, and the adapter draws the checks from
            // selectedItems.
            dialogBuilder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    long rowId = view.mInfo.mExtraValues.get(which).getAsLong("rowId");
                    
                    if (ids.contains(rowId)) {
                        // rowId is a primitive long, which cannot widen to int, so it is boxed and
                        // removed by value. The Integer cast on the next line likewise removes the
                        // position by value rather than by index.
                        ids.remove(rowId);
                        selectedItems.remove((Integer) which);
                    } else {
                        ids.add(rowId);
                        selectedItems.add((Integer) which);
                    }
                    
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // When there are no entries there is no list, but the Done button below is still added
            // and writes back the unchanged ids.
            configureEmptyAlert(dialogBuilder);
        }
        
        // The entity is updated and redrawn before onValueUpdated runs, so the hook sees the new
        // ids.
        dialogBuilder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                setIds(view.getEntity(), view.mInfo, ids);
                refreshButton(view);
                dialog.dismiss();
                
                onValueUpdated();
            }
        });
        
        // This runs after the Done button is set, so a subclass can replace that button or add
        // others.
        configureAlert(dialogBuilder);
        dialogBuilder.show();
    }

    public void onValueChange() {}

    public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, Bundle data, Uri uri) {}

    protected void onValueUpdated() {}
    
    protected void configureAlert(AlertDialog.Builder builder) {}
    
    protected void configureEmptyAlert(AlertDialog.Builder builder) {}
    
    /**
     * The ids keep the order of the sub-values; with no sub-values the list is empty.
     */
    public ArrayList<Long> getIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info) {
        ArrayList<ContentValues> values = entity.getSubValues((Uri)info.mKey);
        ArrayList<Long> ids = new ArrayList<Long>();
        
        for (ContentValues value : values)
            ids.add(value.getAsLong(getIdKey()));
        
        return ids;
    }
    
    /**
     * Replaces the whole sub-value list with one ContentValues per id, each holding only the id
     * key. An empty list clears the field, and duplicate ids are kept as given.
     */
    public void setIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, ArrayList<Long> ids) {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        
        for (long id : ids) {
            ContentValues value = new ContentValues();
            value.put(getIdKey(), id);
            values.add(value);
        }
        
        entity.setSubValues((Uri)info.mKey, values);
    }
    
    abstract protected String getIdKey();

    /**
     * Rebuilds the field's value views from scratch. Entries appear in mExtraValues order, not in
     * id order, and an id with no matching entry shows nothing.
     */
    private void refreshButton(MultiButtonFieldView view) {
        view.mValueContainer.removeAllViews();
        
        ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);       
        TextView value;
        
        Context context = view.getContext();
        ThemePrefs prefs = ThemePrefs.getInstance(context);
        int textColor = prefs.getColor(4);
        
        // On tablets the container gets a left padding, which is reset to zero once any shown
        // entry carries an icon or a color badge.
        if (Utils.isTablet(context))
            view.mValueContainer.setPadding(view.mPadding, 0, 0, 0);
 
        if (ids.size() == 0) {
            value = new TextView(view.getContext());
            value.setTextSize(18.0f);
            value.setLayoutParams(Utils.wrapLayout());
            value.setGravity(Gravity.CENTER_VERTICAL);
            value.setText(R.string.label_none);
            value.setTextColor(textColor);
            value.setBackgroundColor(Color.TRANSPARENT);
            view.mValueContainer.addView(value);
        } else {
            for (ContentValues rawValue : view.mInfo.mExtraValues) {
                if (ids.contains(rawValue.getAsLong("rowId"))) {
                     value = new TextView(view.getContext());
                     value.setTextSize(18.0f);
                     value.setLayoutParams(Utils.wrapLayout());
                     value.setGravity(Gravity.CENTER_VERTICAL);
                     value.setTextColor(textColor);
                     value.setBackgroundColor(Color.TRANSPARENT);
                
                    value.setText(rawValue.getAsString("value"));
                    // Unlike the dialog, this treats an icon or color of 0 as absent. An icon with
                    // a non-zero color is drawn in exactly that color; otherwise
                    // Utils.getColoredIcon picks the tint.
                    if (rawValue.containsKey("icon") && rawValue.getAsInteger("icon") != 0) {
                        Drawable iconDrawable;
                        if (rawValue.containsKey("color") && rawValue.getAsInteger("color") != 0) {
                            iconDrawable = Utils.getExactColoredIcon(context,
                                    rawValue.getAsInteger("icon"), rawValue.getAsInteger("color"));
                        } else {
                            iconDrawable = Utils.getColoredIcon(context, rawValue.getAsInteger("icon"));
                        }
                        value.setCompoundDrawablesWithIntrinsicBounds((iconDrawable==null?null:new PaddedDrawable(iconDrawable, view.getMinHeight())),
                                null, null, null);
                        if (iconDrawable != null && Utils.isTablet(context))
                            view.mValueContainer.setPadding(0, 0, 0, 0);
                    } else if (rawValue.containsKey("color") && rawValue.getAsInteger("color") != 0) {
                        ColorBadgeDrawable colorDrawable = new ColorBadgeDrawable(rawValue.getAsInteger("color"), view.getMinHeight());
                        value.setCompoundDrawablesWithIntrinsicBounds(colorDrawable,
                                null, null, null);
                        if (Utils.isTablet(context))
                            view.mValueContainer.setPadding(0, 0, 0, 0);
                    } else {
                        // Entries with neither an icon nor a color are shown as text only.
                        value.setCompoundDrawables(null, null, null, null);
                    }
                    view.mValueContainer.addView(value);
                }
            }
        }
    }
}

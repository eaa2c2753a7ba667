/*
 * Static helpers that show Android dialogs for picking a value (tags, contexts, folders, parent
 * tasks, accounts, actions, importance, calendars, day offsets), route activity results to the
 * event, task, note and contact action classes, and start other apps for maps, email and PDF
 * viewing. Most pickers share one pattern: query a content provider, fill parallel label, icon and
 * value arrays, mark the current value through the adapter's selected index, and on a tap write
 * the matching value into a caller-supplied holder before running the callback. Results coming
 * back from editor activities enter through processEdits, which picks a handler by request code.
 * The only state kept between calls is a few Prefs entries: confirmation flags and the
 * show-hidden-calendars toggle.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.attachment.AttachmentConfigureActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ActionUtils {

	/**
	 * Runs onConfirm at once when name is non-null and its stored flag reads false. Otherwise it
	 * asks yes/no first. With a null name the dialog always appears and has no "do not show" box.
	 * Ticking the box stores false under name on either button, so a later call with the same name
	 * skips the dialog and runs onConfirm directly, even if the user answered No.
	 */
	public static void actionConfirmation(final Context ctx, final String name, CharSequence title, CharSequence message, final Runnable onConfirm) {
		final Prefs prefs = Prefs.getInstance(ctx);
		if ((name != null) && (!prefs.getBoolean(name))) {
			onConfirm.run();
			return;
		}
		
		// The checkbox is built in every case, but it is only added to the dialog when there is a
		// name to store its state under.
		final CheckBox checkBox = new CheckBox(ctx);
		checkBox.setText(R.string.label_do_not_show);
		checkBox.setChecked(false);
		checkBox.setBackgroundColor(0);
		
		LinearLayout checkBoxLayout = new LinearLayout(ctx);
		checkBoxLayout.setPadding(Utils.scale(ctx, 8), 0, 0, 0);
		checkBoxLayout.addView(checkBox);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    if (name != null) {
	    	builder.setView(checkBoxLayout);
	    }
	    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ((name != null) && (checkBox.isChecked())) {
					saveConfirmStatus(ctx, prefs, name);
				}
				onConfirm.run();
			}
	    });
	    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ((name != null) && (checkBox.isChecked())) {
					saveConfirmStatus(ctx, prefs, name);
				}
			}
	    });
	    
	    // The message view only exists once the dialog has been shown, so the colour copy below
	    // has to come after show().
	    AlertDialog alert = builder.show();
	    
	    // Copies the message text colours onto the checkbox label so it follows the dialog theme.
	    // If the view is missing or is not a TextView, the default colour stays.
	    View messageView = alert.findViewById(android.R.id.message);
	    if ((messageView != null) && (messageView instanceof TextView)) {
	    	checkBox.setTextColor(((TextView) messageView).getTextColors());
	    }
	}

	/**
	 * Clears the flag so actionConfirmation stops asking, then tells the user with a plain OK
	 * dialog.
	 */
	private static void saveConfirmStatus(Context ctx, Prefs prefs, String name) {
		prefs.setBoolean(name, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
	    builder.setTitle(R.string.title_confirmation_disabled);		
	    builder.setMessage(R.string.message_confirmation_disabled);
	    builder.setPositiveButton(R.string.button_ok, null);
	    builder.show();
	}
	
	/**
	 * Same as the overload below, but with a fixed content provider authority.
	 */
	public static void setMultiple(final Activity caller,
									final ArrayList<String> ids,
									final Uri uri,
									final ContentValues values) {
		setMultiple(caller, ids, uri, "net.ixsaza.informant.data", values);
	}
	
	/**
	 * Applies the same values to every id in a single batch. Each update targets uri with the id
	 * appended, so ids "5" and "9" update uri/5 and uri/9. An empty list returns before the
	 * resolver is touched. Any exception from applyBatch is only logged, so the caller gets no
	 * signal of failure.
	 */
	public static void setMultiple(final Activity caller,
			final ArrayList<String> ids,
			final Uri uri,
			final String authority,
			final ContentValues values) {
		if (ids.size() == 0) {
			return;
		}
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		for (final String id : ids) {
			final ContentProviderOperation op = ContentProviderOperation.newUpdate(Uri.withAppendedPath(uri, id))
							.withValues(values).build();
			ops.add(op);
		}
		
		try {
			caller.getContentResolver().applyBatch(authority, ops);
		}
		catch (final Exception e) {
			PI.log(e);
		}
	}
	
	/**
	 * Removes the _ID column from the entity's main values and from each of its sub-rows, so none
	 * of them carry a row id afterwards.
	 */
	public static void deleteIds(final ParcelableEntity entity) {
		if (entity.getEntityValues().containsKey(BaseColumns._ID)) {
			entity.getEntityValues().remove(BaseColumns._ID);
		}
		
		for (final Entity.NamedContentValues nv : entity.getSubValues()) {
			if (nv.values.containsKey(BaseColumns._ID)) {
				nv.values.remove(BaseColumns._ID);
			}
		}
	}
	
	/**
	 * Number of offsets offered in each direction, so the list has twice this many rows and no
	 * zero entry.
	 */
	private static final int DAY_OPTIONS = 50;
	
	/**
	 * Shows a list of day offsets and passes the chosen signed offset to onSelect as its cookie
	 * before running it.
	 */
	public static void selectNDays(final Context ctx, final Utils.CookieRunnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_move_by);

		final CharSequence[] labels = new CharSequence[DAY_OPTIONS * 2];
		final int[] values = new int[DAY_OPTIONS * 2];
		
		// Negative offsets fill the first half in reverse, positive offsets the second half
		for (int i = 0, j = 0; i < DAY_OPTIONS; i++, j++) {
			// For DAY_OPTIONS 50: i=0 writes +1 at index 50 and -1 at index 49, and i=49 writes
			// +50 at index 99 and -50 at index 0. The list therefore reads -50 … -1, +1 … +50.
			labels[i + DAY_OPTIONS] = UtilsDate.formatIntervalDays(ctx, j + 1);
			labels[DAY_OPTIONS - i - 1] = "- " + UtilsDate.formatIntervalDays(ctx, j + 1);
			values[i + DAY_OPTIONS] = j + 1;
			values[DAY_OPTIONS - i - 1] = -(j + 1);
		}
		
		// Index DAY_OPTIONS is the +1 entry, so the list opens checked on one day forward.
		builder.setSingleChoiceItems(labels, DAY_OPTIONS, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	dialog.dismiss();
		    	
		    	if (onSelect != null) {
		    		onSelect.setCookie(values[which]);
		    		onSelect.run();
		    	}
		    }
		});

		builder.show();
	}
	
	/**
	 * Multi-select built on a single-choice list. Each tap toggles a tag, and the caller's
	 * selected list of tag ids is edited in place at once. Done only dismisses the dialog and runs
	 * onSelect. With no tags, a message replaces the list, but Done and Manage are still offered.
	 */
	public static void selectTags(final Context ctx, final ArrayList<Long> selected, final Runnable onSelect) {
		final Cursor c = ctx.getContentResolver().query(
				PIContract.PITags.CONTENT_URI,
				new String[] { 
						"_id",
						"tag_title",
						"tag_color",
				},
				null,
				null,
				"tag_title COLLATE NOCASE");
		
		if (c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.label_tags);
			
			if (c.getCount() == 0) {
				builder.setMessage(R.string.message_no_tags);
			}
			else {
				final CharSequence[] labels = new CharSequence[c.getCount()];
				final Drawable[] icons = new Drawable[c.getCount()];
				final Long[] values = new Long[c.getCount()];
				final ArrayList<Integer> selectedItems = new ArrayList<Integer>();

				final int iconSize = Utils.scale(ctx, 40);
				
				// Cursor columns are read by position, matching the projection order: id, title,
				// colour. The tag icon is tinted with each tag's own colour.
				for (int i = 0; c.moveToNext(); i++) {
					values[i] = c.getLong(0);
					labels[i] = c.getString(1);
					icons[i] = new PaddedDrawable(
							Utils.getExactColoredIcon(ctx, R.drawable.icon_tag, c.getInt(2)),
							iconSize);
					// The adapter tracks list positions, not tag ids. This maps each id already in
					// selected to its row index.
					if ((selected != null) && (selected.contains(values[i]))) {
						selectedItems.add(i);
					}
				}
				
				final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
				adapter.setSelectedItems(selectedItems);
				
				// Assigns the callback for each tap. Taps do not close the dialog, so several tags
				// can be toggled before Done.
				builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						long value = values[which];
						if (selectedItems.contains(which)) {
							if (selected != null) {
								// value is a primitive long, which cannot narrow to the int index
								// overload, so this boxes and removes the tag id by value.
								selected.remove(value);
							}
							// The Integer cast forces remove(Object), so the row number is removed
							// by value rather than used as an index.
							selectedItems.remove((Integer) which);
						}
						else {
							if (selected != null) {
								// Newly chosen tags go to the front of the caller's list.
								selected.add(0, value);
							}
							selectedItems.add(which);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
			
			// The list reads only the arrays built above, so the cursor can be closed before the
			// dialog is shown.
			c.close();

			builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					onSelect.run();
				}
			});
			
			// Opens the tag manager with mode 0. The button also closes this dialog, so the
			// caller's selection is not reported through onSelect.
			builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Intent intent = new Intent(ctx, TagManagerActivity.class);
					intent.putExtra("mode", 0);
					ctx.startActivity(intent);
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Single-choice picker over the contexts of one account, sorted case-insensitively by title.
	 * Row 0 is a "none" entry with value 0. Tapping row n writes values[n] into selected, closes
	 * the dialog and runs onSelect if given.
	 */
	public static void selectContext(final Context ctx, final long accountId, final Utils.LongArg selected, final Runnable onSelect) {
		final Cursor c = ctx.getContentResolver().query(
				PIContract.PIContexts.CONTENT_URI,
				new String[] { 
						"_id",
						"context_title",
				},
				"context_account_id=" + accountId,
				null,
				"context_title COLLATE NOCASE");
		
		if (c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.label_context);
			
			// One extra slot in each array for the leading "none" row.
			final CharSequence[] labels = new CharSequence[c.getCount() + 1];
			final Drawable[] icons = new Drawable[c.getCount() + 1];
			final Long[] values = new Long[c.getCount() + 1];
			int selectedIdx = -1;
			
			int iconSize = Utils.scale(ctx, 40);
			values[0] = 0l;
			labels[0] = ctx.getString(R.string.label_none);
			icons[0] = new PaddedDrawable(null, iconSize);
			// Database rows are shifted by one. Contexts A (id 7) and B (id 3) give values [0, 7,
			// 3], so tapping B stores 3.
			for (int i = 0; c.moveToNext(); i++) {
				values[i + 1] = c.getLong(0);
				labels[i + 1] = c.getString(1);
				icons[i + 1] = new PaddedDrawable(Utils.getColoredIcon(ctx, R.drawable.icon_context), iconSize);
				
				// Only database rows are compared, so a holder value of 0 or an unknown id leaves
				// selectedIdx at -1 and no row is marked.
				if ((selected != null) && (selected.getValue() == values[i + 1])) {
					selectedIdx = i + 1;
				}
			}
			
			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
			adapter.setSelectedItem(selectedIdx);
			
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(final DialogInterface dialog, final int which) {
			    	long value = values[which];
			    	if (selected != null) {
			    		selected.setValue(value);
			    	}
			    	dialog.dismiss();
			    	if (onSelect != null) {
			    		onSelect.run();
			    	}
			    }
			});
			
			c.close();

			builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Intent intent = new Intent(ctx, ContextManagerActivity.class);
					intent.putExtra("mode", 0);
					ctx.startActivity(intent);
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Same pattern as selectContext, over the folders of one account, with a leading "none" row of
	 * value 0 and a Manage button that opens the folder manager.
	 */
	public static void selectFolder(final Context ctx, final long accountId, final Utils.LongArg selected, final Runnable onSelect) {
		final Cursor c = ctx.getContentResolver().query(
				PIContract.PIFolders.CONTENT_URI,
				new String[] { 
						"_id",
						"folder_title",
				},
				"folder_account_id=" + accountId,
				null,
				"folder_title COLLATE NOCASE");
		
		if (c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.label_folder);
			
			final CharSequence[] labels = new CharSequence[c.getCount() + 1];
			final Drawable[] icons = new Drawable[c.getCount() + 1];
			final Long[] values = new Long[c.getCount() + 1];
			int selectedIdx = -1;
			
			int iconSize = Utils.scale(ctx, 40);
			values[0] = 0l;
			labels[0] = ctx.getString(R.string.label_none);
			icons[0] = new PaddedDrawable(null, iconSize);
			// Row i+1 holds the i-th folder, as in selectContext.
			for (int i = 0; c.moveToNext(); i++) {
				values[i + 1] = c.getLong(0);
				labels[i + 1] = c.getString(1);
				icons[i + 1] = new PaddedDrawable(Utils.getColoredIcon(ctx, R.drawable.icon_folder), iconSize);
				
				if ((selected != null) && (selected.getValue() == values[i + 1])) {
					selectedIdx = i + 1;
				}
			}
			
			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
			adapter.setSelectedItem(selectedIdx);
			
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(final DialogInterface dialog, final int which) {
			    	long value = values[which];
			    	if (selected != null) {
			    		selected.setValue(value);
			    	}
			    	dialog.dismiss();
			    	if (onSelect != null) {
			    		onSelect.run();
			    	}
			    }
			});
			
			c.close();
	
			builder.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Intent intent = new Intent(ctx, FolderManagerActivity.class);
					intent.putExtra("mode", 0);
					ctx.startActivity(intent);
				}
			});
	
			builder.show();
		}
	}

	/**
	 * Lists possible parent tasks: top-level (parentId 0), not completed, in the given calendar,
	 * and not among ids. Ids ["4","9"] add "_id NOT IN (4,9)", so an edited task cannot be offered
	 * as its own parent. Row 0 "none" stores 0. Unlike the other pickers, it has no Manage button.
	 */
	public static void selectParent(final Context caller, final ArrayList<String> ids, final long calendarId, final Utils.LongArg selected, final Runnable onSelect) {
		final Cursor c = caller.getContentResolver().query(
				PIContract.PITasks.CONTENT_URI,
				new String[] { 
						"_id",
						"title",
				},
				"calendar_id=" + calendarId + " AND " +
				"completed=0 AND " +
				"parentId=0 AND " + 
				"_id NOT IN (" + TextUtils.join(",", ids) + ")",
				null,
				"title COLLATE NOCASE");
		
		if (c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(caller);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.label_parent);
			
			final CharSequence[] labels = new CharSequence[c.getCount() + 1];
			final Drawable[] icons = new Drawable[c.getCount() + 1];
			final Long[] values = new Long[c.getCount() + 1];
			int selectedIdx = -1;
			
			int iconSize = Utils.scale(caller, 40);
			values[0] = 0l;
			labels[0] = caller.getString(R.string.label_none);
			icons[0] = new PaddedDrawable(null, iconSize);
			// Same shifted layout as the other pickers with a "none" row: database row i lands at
			// index i+1.
			for (int i = 0; c.moveToNext(); i++) {
				values[i + 1] = c.getLong(0);
				labels[i + 1] = c.getString(1);
				icons[i + 1] = new PaddedDrawable(Utils.getColoredIcon(caller, R.drawable.icon_task), iconSize);
				
				if ((selected != null) && (selected.getValue() == values[i + 1])) {
					selectedIdx = i + 1;
				}
			}
			
			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(caller, labels, icons);
			adapter.setSelectedItem(selectedIdx);
			
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(final DialogInterface dialog, final int which) {
			    	long value = values[which];
			    	if (selected != null) {
			    		selected.setValue(value);
			    	}
			    	dialog.dismiss();
			    	if (onSelect != null) {
			    		onSelect.run();
			    	}
			    }
			});
			
			c.close();
			builder.show();
		}
	}
	
	/**
	 * Builds the list from BaseEditorActivity.loadCalendars, reading the keys rowId, value and
	 * color from each entry. When that list is empty, no dialog is shown. The stored value is the
	 * chosen rowId.
	 */
	public static void selectAccount(Context caller, int type, final Utils.LongArg value,
			final Runnable onSelect) {
		final ArrayList<ContentValues> accounts = BaseEditorActivity.loadCalendars(caller.getContentResolver(), type);

		if (accounts.size() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(caller);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(R.string.label_account);
			
			final CharSequence[] labels = new CharSequence[accounts.size()];
			final Drawable[] icons = new Drawable[accounts.size()];
			final Long[] values = new Long[accounts.size()];
			int selectedIdx = -1;
			
			int iconSize = Utils.scale(caller, 40);
			int i = 0;
			for (ContentValues values2 : accounts) {
				long rowId = values2.getAsLong("rowId");
				
				values[i] = rowId;
				labels[i] = values2.getAsString("value");
				// The icon is a colour swatch of the account colour, not a tinted drawable.
				icons[i] = new ColorBadgeDrawable(values2.getAsInteger("color"), iconSize);
				
				if ((value != null) && (value.getValue() == rowId)) {
					selectedIdx = i;
				}
				i++;
			}
			
			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(caller, labels, icons);
			adapter.setSelectedItem(selectedIdx);
			
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(final DialogInterface dialog, final int which) {
			    	long rowValue = values[which];
			    	if (value != null) {
			    		value.setValue(rowValue);
			    	}
			    	dialog.dismiss();
			    	if (onSelect != null) {
			    		onSelect.run();
			    	}
			    }
			});
			
			builder.show();
		}
	}

	/**
	 * Offers 11 actions taken from ModelTask.LABELS_ACTION and ICONS_ACTION, so both arrays need
	 * at least 11 entries. The list index itself is the stored action value.
	 */
	public static void selectAction(Context ctx, final Utils.IntegerArg action, final Runnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_action);
		
		final CharSequence[] labels = new CharSequence[11];
		final Drawable[] icons = new Drawable[11];

		int selectedIdx = -1;

		int iconSize = Utils.scale(ctx, 40);
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ctx.getString(ModelTask.LABELS_ACTION[i]);
			icons[i] = new PaddedDrawable(Utils.getColoredIcon(ctx, ModelTask.ICONS_ACTION[i]), iconSize);
			if ((action != null) && (action.getValue() == i)) {
				selectedIdx = i;
			}
		}
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
		adapter.setSelectedItem(selectedIdx);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	if (action != null) {
		    		action.setValue(which);
		    	}
		    	dialog.dismiss();
		    	if (onSelect != null) {
		    		onSelect.run();
		    	}
		    }
		});
		
		builder.show();
	}
	
	// Display order of the importance levels
	public static final int[] IMPORTANCES = new int[] {
		0,
		4,
		3,
		2,
		1,
	};
	
	/**
	 * Shows importance levels in IMPORTANCES order with theme-coloured badges. Tapping a row
	 * stores the level, not the position.
	 */
	public static void selectImportance(Context ctx, final Utils.IntegerArg importance, final Runnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_importance);
		
		final CharSequence[] labels = new CharSequence[IMPORTANCES.length];
		final Drawable[] icons = new Drawable[IMPORTANCES.length];

		int selectedIdx = -1;

		int iconSize = Utils.scale(ctx, 40);
		ThemePrefs tPrefs = ThemePrefs.getInstance(ctx);
		for (int i = 0; i < labels.length; i++) {
			int realIndex = IMPORTANCES[i];
			labels[i] = ctx.getString(ModelTask.LABELS_IMPORTANCE[realIndex]);
			icons[i] = new ColorBadgeDrawable(ModelTask.getImportanceColor(tPrefs, realIndex), iconSize);
			// Compares against the mapped level. A holder value of 3 marks position 2, because
			// IMPORTANCES[2] is 3.
			if ((importance != null) && (importance.getValue() == realIndex)) {
				selectedIdx = i;
			}
		}
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
		adapter.setSelectedItem(selectedIdx);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	if (importance != null) {
		    		// Maps the tapped position back through IMPORTANCES, so position 1 stores 4.
		    		importance.setValue(IMPORTANCES[which]);
		    	}
		    	dialog.dismiss();
		    	if (onSelect != null) {
		    		onSelect.run();
		    	}
		    }
		});
		
		builder.show();
	}
	
	/**
	 * Letter importance with 'Z' - 'A' + 2 = 27 rows: "none" at 0, then A at 1 through Z at 26.
	 * The stored value equals the row index, so 0 means none and 3 means C.
	 */
	public static void selectImportanceLetter(Context ctx, final Utils.IntegerArg importance, final Runnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_importance);
		
		final CharSequence[] labels = new CharSequence["Z".charAt(0) - "A".charAt(0) + 2];
		// Because value and index are the same, the holder value is used directly as the
		// highlighted row. A null holder marks nothing.
		int selectedIdx = importance == null ? -1 : importance.getValue();

		// Index 0 is "none", letters A-Z follow
		labels[0] = ctx.getString(R.string.label_none);
		// Letter c goes to index c - 'A' + 1, so 'A' lands at 1 and 'Z' at 26.
		for (char c = "A".charAt(0); c <= "Z".charAt(0); c++) {
			labels[c - "A".charAt(0) + 1] = String.valueOf(c);
		}
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, null);
		adapter.setSelectedItem(selectedIdx);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	if (importance != null) {
		    		importance.setValue(which);
		    	}
		    	dialog.dismiss();
		    	if (onSelect != null) {
		    		onSelect.run();
		    	}
		    }
		});
		
		builder.show();
	}
	
	/**
	 * Numeric importance with 99 - 1 + 2 = 100 rows: "none" at 0, then "1" to "99" at indexes 1 to
	 * 99. The stored value equals the number shown, and 0 means none.
	 */
	public static void selectImportanceDigit(Context ctx, final Utils.IntegerArg importance, final Runnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_importance);
		
		final CharSequence[] labels = new CharSequence[99 - 1 + 2];
		int selectedIdx = importance == null ? -1 : importance.getValue();

		labels[0] = ctx.getString(R.string.label_none);
		for (int i = 1; i <= 99; i++) {
			// i - 1 + 1 is just i, so label "i" sits at index i.
			labels[i - 1 + 1] = String.valueOf(i);
		}
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, null);
		adapter.setSelectedItem(selectedIdx);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	if (importance != null) {
		    		importance.setValue(which);
		    	}
		    	dialog.dismiss();
		    	if (onSelect != null) {
		    		onSelect.run();
		    	}
		    }
		});
		
		builder.show();
	}
	
	/**
	 * Calendar picker whose row set depends on prefs. With hidden calendars shown, there is no
	 * filter. Otherwise either only visible calendars are listed or the ids in appHiddenCalendars
	 * are excluded. Either filter ORs in the current id, so the chosen calendar stays listed. When
	 * a filter is built, selected is read without a null check, so it must be non-null on that
	 * path.
	 */
	public static void selectCalendar(final Context ctx, final Utils.LongArg selected, final Runnable onSelect) {
		final ContentResolver cr = ctx.getContentResolver();
		final boolean showHidden = Prefs.getInstance(ctx).getBoolean("appShowHiddenCalendars");
		
		String where = null;
		if (!showHidden) {
			if (Prefs.getInstance(ctx).getBoolean("appUseACalVisibility")) {
				where = " visible=1 OR _id=" + selected.getValue();
			}
			else {
				// An empty hidden-id string leaves where null, so every calendar is listed.
				String ids = Prefs.getInstance(ctx).getString("appHiddenCalendars");
				if(!TextUtils.isEmpty(ids)) {
					where = " _id NOT IN (" + ids + ") OR _id=" + selected.getValue();
				}
			}
		}
		
		final Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
				new String[] { 
						"_id",
						"calendar_displayName",
						"calendar_color",
						"ownerAccount",
				}, where,
				null,
				"calendar_displayName COLLATE NOCASE");
		
		// No rows means no dialog and no callback. The cursor is still closed.
		if ((c == null) || (c.getCount() == 0)) {
			if (c != null) {
				c.close();
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_calendar);
		
		final CharSequence[] labels = new CharSequence[c.getCount()];
		final Drawable[] icons = new Drawable[c.getCount()];
		final Long[] values = new Long[c.getCount()];
		int selectedIdx = -1;

		final int iconSize = Utils.scale(ctx, 40);

		int i = 0;
		while (c.moveToNext()) {
			String title = c.getString(1);
			String account = c.getString(3);
			// Adds the owner account when it differs from the display name, so "Home" owned by
			// "family" becomes "Home (family)".
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(account) && !title.equals(account)) {
				title += " (" + account + ")";
			}
			
			values[i] = c.getLong(0);
			labels[i] = title;
			// A cached colour wins. A cached value of 0 counts as none, and the column colour is
			// then forced opaque, so 0x3366CC becomes 0xFF3366CC. A null column leaves 0.
			int color = CalendarInfoCache.getInstance(ctx).getColor(values[i]);
			if (color == 0) {
				color = c.isNull(2) ? 0 : (c.getInt(2) | 0xff000000);
			}
			icons[i] = new ColorBadgeDrawable(color, iconSize);
			if ((selected != null) && (selected.getValue() == values[i])) {
				selectedIdx = i;
			}
			i++;
		}
		
		c.close();
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
		adapter.setSelectedItem(selectedIdx);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(final DialogInterface dialog, final int which) {
		    	long value = values[which];
		    	if (selected != null) {
		    		selected.setValue(value);
		    	}
		    	dialog.dismiss();
		    	if (onSelect != null) {
		    		onSelect.run();
		    	}
		    }
		});
		
		// The button label reflects the current mode. Tapping it flips the pref and reopens this
		// picker, which rebuilds the filter. The button closes the old dialog.
		builder.setNegativeButton(showHidden ? R.string.button_hide_hidden : R.string.button_show_hidden, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs prefs = Prefs.getInstance(ctx);
				prefs.setBoolean("appShowHiddenCalendars", !prefs.getBoolean("appShowHiddenCalendars"));
				selectCalendar(ctx, selected, onSelect);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Mode 0 edits an event instance found by the cookie string, with an allDay flag. Mode 1
	 * parses the cookie as a task id and passes separate time flags for each date. Any other mode
	 * does nothing.
	 */
	public static void processSelectDate(Activity caller, Bundle extras) {
		final String cookie = extras.getString("cookie");
		final int mode = extras.getInt("mode");
		if (mode == 0) {
			ActionEvent.editDate(caller, ModelInstance.getInstanceById(caller, cookie), extras.getLong("date1"), extras.getLong("date2"), extras.getBoolean("allDay"));
		}
		else if (mode == 1) {
			ModelTask task = (ModelTask) ModelTask.loadTask(caller, Long.parseLong(cookie));
			ActionTask.editDate(caller, task, extras.getLong("date1"), extras.getLong("date2"), extras.getBoolean("time1"), extras.getBoolean("time2"));
		}
	}
	
	/**
	 * The cookie picks the target: an instance id goes to the event path, and anything else is
	 * parsed as a task id. A cookie that is neither makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static void processEditLocation(Activity caller, Bundle extras) {
		final ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
		final String cookie = extras.getString("cookie");
		if (ModelInstance.isInstanceId(cookie)) {
			ActionEvent.editLocations(caller, ModelInstance.getInstanceById(caller, cookie), list);
		}
		else {
			ModelTask task = (ModelTask) ModelTask.loadTask(caller, Long.parseLong(cookie));
			ActionTask.editLocations(caller, task, list);
		}
	}
	
	/**
	 * Same cookie dispatch as processEditLocation, for the alarm list.
	 */
	public static void processEditAlarm(Activity caller, Bundle extras) {
		final ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
		final String cookie = extras.getString("cookie");
		if (ModelInstance.isInstanceId(cookie)) {
			ActionEvent.editAlarms(caller, ModelInstance.getInstanceById(caller, cookie), list);
		}
		else {
			ModelTask task = (ModelTask) ModelTask.loadTask(caller, Long.parseLong(cookie));
			ActionTask.editAlarms(caller, task, list);
		}
	}
	
	/**
	 * Only event instances are handled. A task cookie is ignored.
	 */
	public static void processEditAttendees(Activity caller, Bundle extras) {
		final ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
		
		final String cookie = extras.getString("cookie");
		if (ModelInstance.isInstanceId(cookie)) {
			ActionEvent.editAttendees(caller, ModelInstance.getInstanceById(caller, cookie), list);
		}
	}
	
	/**
	 * The task path passes the parsed id itself rather than a loaded task.
	 */
	public static void processEditRecurrence(Activity caller, Bundle extras) {
		final String rule = extras.getString("rule");
		final String cookie = extras.getString("cookie");
		if (ModelInstance.isInstanceId(cookie)) {
			ActionEvent.editRecurrence(caller, ModelInstance.getInstanceById(caller, cookie), rule);
		}
		else {
			long id = Long.parseLong(cookie);
			ActionTask.editRecurrence(caller, id, rule);
		}
	}

	/**
	 * The request code chooses the item type: 134 event instance, 135 task, 136 note. Other codes
	 * do nothing. The edited text arrives under the "note" key in every case.
	 */
	public static void processEditTitle(Activity caller, Bundle extras, int requestCode) {
		final String note = extras.getString("note");
		final String cookie = extras.getString("cookie");
		
		switch (requestCode) {
			case 134:
				ActionEvent.editTitle(caller, ModelInstance.getInstanceById(caller, cookie), note);
				break;
			case 135:
				ActionTask.editTitle(caller, Long.parseLong(cookie), note);
				break;
			case 136:
				ActionNote.editTitle(caller, Long.parseLong(cookie), note);
				break;
		}
	}

	/**
	 * Codes 140 to 143 send the note text to an event instance, task, note or contact. Any other
	 * code is ignored.
	 */
	public static void processEditNote(Activity caller, Bundle extras, int requestCode) {
		final String note = extras.getString("note");
		final String cookie = extras.getString("cookie");
		
		switch (requestCode) {
			case 140:
				ActionEvent.editNote(caller, ModelInstance.getInstanceById(caller, cookie), note);
				break;
			case 141:
				ActionTask.editNote(caller, Long.parseLong(cookie), note);
				break;
			case 142:
				ActionNote.editNote(caller, Long.parseLong(cookie), note);
				break;
			case 143:
				ActionContact.editNote(caller, Long.parseLong(cookie), note);
				break;
		}
	}
	
	/**
	 * An empty list does nothing, and one location opens directly. Several locations first show a
	 * picker titled by each location's title, with one shared icon drawable for every row.
	 */
	public static void showOnMap(final Activity caller, final ArrayList<ContentValues> locations) {
		if (locations.size() == 0) {
			return;
		}
		
		if (locations.size() == 1) {
			showOnMap(caller, locations.get(0));
		}
		else {
			CharSequence[] items = new CharSequence[locations.size()];
			Drawable[] drawables = new Drawable[locations.size()];
			
			Drawable d = Utils.getColoredIcon(caller, R.drawable.icon_location);
			
			int i = 0;
			for (ContentValues values : locations) {
				drawables[i] = d;
				items[i] = values.getAsString("title");
				i++;
			}
			
			ListDialog.simpleSelectItem(caller, R.string.title_select_location, 0, items, drawables, new ListDialog.OnItemSelected() {
				@Override
				public void onItemSelected(int position) {
					ActionUtils.showOnMap(caller, locations.get(position));
				}
			});
		}
	}
	
	/**
	 * Only the "title" value is used as the map search text.
	 */
	public static void showOnMap(Activity caller, ContentValues values) {
		showOnMap(caller, values.getAsString("title"));
	}
	
	/**
	 * Builds a geo URI with a URL-encoded query, so "Main St 5" becomes "geo:0,0?q=Main+St+5". Any
	 * failure, such as no app handling the intent or a null title, is swallowed with no message.
	 */
	public static void showOnMap(Activity caller, String title) {
		try {
			String url = "geo:0,0?q=" + URLEncoder.encode(title, "UTF8");
			caller.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Before opening the attachment editor, each attachment row that references a contact gets
	 * that contact's vCard text under virtualContactVCard. The edited list comes back through
	 * processEditAttachments with the same requestCode and cookie.
	 */
	public static void editAttachments(Activity caller, ParcelableEntity entity, String cookie, int requestCode) {
		ArrayList<ContentValues> data = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		for (ContentValues item : data) {
			String item_contact_id = item.getAsString("contact_id");
			if (!TextUtils.isEmpty(item_contact_id)) {
				item.put("virtualContactVCard", PIContractUtils.getContact(caller, Long.parseLong(item_contact_id))
						.getEntityValues().getAsString("vcard"));
			}
		}
		Intent intent = new Intent(caller, AttachmentConfigureActivity.class);
		intent.putParcelableArrayListExtra("list", data);
		intent.putExtra("cookie", cookie);
		caller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Codes 150 to 152 apply the returned list to an event instance, task or note. Any other code
	 * is ignored.
	 */
	public static void processEditAttachments(Activity caller, Bundle extras, int requestCode) {
		final ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
		final String cookie = extras.getString("cookie");
		
		switch (requestCode) {
			case 150:
				ActionEvent.editAttachments(caller, ModelInstance.getInstanceById(caller, cookie), list);
				break;
			case 151:
				ActionTask.editAttachments(caller, Long.parseLong(cookie), list);
				break;
			case 152:
				ActionNote.editAttachments(caller, Long.parseLong(cookie), list);
				break;
		}
	}
	
	/**
	 * Shares plain text addressed to the given recipients. EXTRA_TEXT is preset to empty and only
	 * replaced when text is non-empty. The subject is only set when non-empty. If no app can take
	 * the intent, the user sees a dialog instead.
	 */
	public static void sendEmail(Activity activity, ArrayList<String> address, String subject, String text) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, Utils.toArrayString(address));
			if (!TextUtils.isEmpty(subject)) {
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if (!TextUtils.isEmpty(text)) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			}
			activity.startActivity(intent);
		}
		catch (Exception e) {
			Utils.showOkDialog(activity, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}
	
	/**
	 * Same as the five-argument form with no attachment.
	 */
	public static void sendEmail(Activity caller,
			String subject,
			String text) {
		sendEmail(caller,
				subject,
				text,
				null,
				null);
	}
	
	/**
	 * With a file, the intent comes from Utils.getSharedFileIntent; without one, it is a plain
	 * ACTION_SEND. setType runs afterwards, so text/plain applies in both cases. Subject and text
	 * are set even when null.
	 */
	public static void sendEmail(Activity caller,
			String subject,
			String text,
			String attachmentName,
			File attachmentData) {
		try {
			Intent i;
			if (attachmentData == null) {
				i = new Intent(android.content.Intent.ACTION_SEND);
			}
			else {
				i = Utils.getSharedFileIntent(caller, attachmentData, attachmentName);
			}
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, text);
			caller.startActivity(i);
		}
		catch (Exception e) {
			Utils.showOkDialog(caller, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}
	
	/**
	 * Lets the user tick addresses before sending. Nothing is ticked at first, and each tap
	 * toggles a row without closing the dialog.
	 */
	public static void selectAndSendEmail(final Activity activity, final ArrayList<String> address, final String subject, final String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_select_addresses);
		
		final CharSequence[] labels = new CharSequence[address.size()];
		final Drawable[] icons = new Drawable[address.size()];
		
		final ArrayList<Integer> selected = new ArrayList<Integer>();

		int iconSize = Utils.scale(activity, 40);
		
		for (int i = 0; i < address.size(); i++) {
			labels[i] = address.get(i);
			icons[i] = new PaddedDrawable(Utils.getColoredIcon(activity, R.drawable.icon_email), iconSize);
		}
		
		final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, labels, icons);
		
		adapter.setSelectedItems(selected);
		
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (selected.contains(which)) {
					// The Integer cast makes this remove the row number by value, not the element
					// at that index.
					selected.remove((Integer) which);
				}
				else {
					selected.add(which);
				}
				adapter.notifyDataSetChanged();
			}
		});

		// Recipients are sent in tap order: ticking row 2 then row 0 gives [address[2],
		// address[0]]. If nothing is ticked, the email starts with no recipients.
		builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				ArrayList<String> emails = new ArrayList<String>();
				for (int idx : selected) {
					emails.add(address.get(idx));
				}
				sendEmail(activity, emails, subject, text);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Two choices: index 0 creates an event and any other index a task, both for the given date.
	 */
	public static void newItem(final BaseActivity caller, final int date) {
		AlertDialog.Builder builder = new AlertDialog.Builder(caller);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.menu_new_item);
		
		builder.setItems(UtilsText.getStringArray(caller, new int[] {R.string.label_event, R.string.label_task }), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					ActionEvent.newEvent(caller, date);
				}
				else {
					ActionTask.newTask(caller, date);
				}
			}
		});
		
		builder.show();
	}
	
	/**
	 * Returns true when requestCode belongs to one of the handlers below, and false otherwise so
	 * the caller can handle its own codes. resultCode is not checked. For handled codes the intent
	 * must be non-null, because its extras are read at once.
	 */
	public static boolean processEdits(final Activity caller, final Intent intent, final int requestCode, final int resultCode) {
		switch (requestCode) {
			case 112:
				processSelectDate(caller, intent.getExtras());
				break;
			case 132:
				processEditLocation(caller, intent.getExtras());
				break;
			case 116:
				processEditAlarm(caller, intent.getExtras());
				break;
			case 130:
				processEditAttendees(caller, intent.getExtras());
				break;
			case 113:
				processEditRecurrence(caller, intent.getExtras());
				break;

			// The title, note and attachment groups share one handler each, which switches on the
			// request code again to pick the item type.
			case 134:
			case 135:
			case 136:
				processEditTitle(caller, intent.getExtras(), requestCode);
				break;
			
			case 140:
			case 141:
			case 142:
			case 143:
				processEditNote(caller, intent.getExtras(), requestCode);
				break;

			case 150:
			case 151:
			case 152:
				processEditAttachments(caller, intent.getExtras(), requestCode);
				break;
			
			case 160:
				ActionEvent.processEditColor(caller, intent.getExtras());
				break;
			case 162:
				ActionTask.processEditColor(caller, intent.getExtras());
				break;
			case 161:
				ActionEvent.processEditIcon(caller, intent.getExtras());
				break;
			case 163:
				ActionTask.processEditIcon(caller, intent.getExtras());
				break;
			
			case 126:
				ActionContact.editData(caller, intent.getExtras());
				break;
				
			case 500:
				ActionEvent.processMove(caller, intent.getExtras());
				break;
			case 501:
				ActionTask.processMove(caller, intent.getExtras());
				break;
			case 502:
				ActionNote.processPin(caller, intent.getExtras());
				break;
				
			default:
				return false;
		}
		
		return true;
	}

	/**
	 * Takes the attachment id from the last path segment of uri, copies the stored file to
	 * "<id>.tmp" under a folder in external storage, and opens it as application/pdf. When no
	 * viewer accepts the intent, a dialog offers to open a store page to install one. Copy or
	 * storage errors are only printed.
	 */
	public static void showPdfAttachment(final Activity activity, String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final String id = Uri.parse(uri).getLastPathSegment();
		
		File inFile = PIProvider.getAttachmentFile(activity, id);
		File outFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/PocketInformant/" + id + ".tmp");
		
		try {
			// Creates the folder first, because copyFile can create the file but not its missing
			// parent directories.
			outFile.getParentFile().mkdirs();
			copyFile(inFile, outFile);
			
			intent.setDataAndType(Uri.fromFile(outFile), "application/pdf");
			try {
				activity.startActivity(intent);
			}
			catch (Exception e1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.title_error);
				dialog.setMessage(R.string.label_no_pdf_app_found);
				dialog.setPositiveButton(R.string.button_install,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=com.adobe.reader")));
							}
						});
				dialog.show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the whole source into destFile, creating it if needed. Opening a FileOutputStream
	 * truncates any existing content. If the source cannot be opened, the destination may already
	 * exist but stay empty. Both channels are closed in finally whether the transfer succeeds or
	 * throws, and the IOException still reaches the caller.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Transfers source.size() bytes starting at position 0 of the destination, i.e. the
			// whole file in one call.
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}
}

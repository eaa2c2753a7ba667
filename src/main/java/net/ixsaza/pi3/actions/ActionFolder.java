/*
 * Offers the edit and delete actions for one folder row held in ContentValues. Edit starts the
 * folder editor with the row's _id and expects its result under request code 108. Delete confirms
 * first, deletes the row URI through the content resolver, requests a sync and offers a
 * three-second undo toast that puts deleted=0 on the same URI.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionFolder {

	public static void edit(Activity current, ContentValues folder) {
	
		Intent intent = new Intent(current, FolderEditorActivity.class);
		// Only the _id is handed to the editor, so the ContentValues must contain it.
		intent.putExtra("rowId", folder.getAsLong("_id"));

		current.startActivityForResult(intent, 108);
	}

	public static void delete(View parent, final ContentValues folder, final Runnable onDelete) {
		
		final Context ctx = parent.getContext();
		
		// Nothing is removed until the confirmation helper runs this Runnable; the message embeds
		// the folder_title value.
		ActionUtils.actionConfirmation(ctx, 
				"confirmDelete", 
				ctx.getString(R.string.title_delete_folder),
				String.format(
						ctx.getString(R.string.message_confirm_folder_delete_template), 
						folder.getAsString("folder_title")),
			new Runnable() {
				@Override
				public void run() {
					final ContentResolver cr = ctx.getContentResolver();
					cr.delete(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(
							folder.getAsString("_id")).build(), null, null);
					// Deletion and undo each trigger a sync with the same account_type selection
					// string.
					Sync.triggerSync(ctx, "account_type!=0");
					
					if (onDelete != null) {
						// onDelete is called after the delete and once more if the user taps undo.
						onDelete.run();
					}

					PopupEngine.showToast(parent, 
							ctx.getString(R.string.toast_folder_deleted), R.drawable.btn_undo, 
							new Runnable() {
								@Override
								public void run() {
									// undo: clear the deleted flag again
									ContentValues vals = new ContentValues();
									vals.put("deleted", 0);
									cr.update(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(
											folder.getAsString("_id")).build(), vals, null, null);
									Sync.triggerSync(ctx, "account_type!=0");
									
									if (onDelete != null) {
										onDelete.run();
									}
								}
							}, 3000L);
					
				}
			});
	}
}

/*
 * Offers the edit and delete actions for one context row held in ContentValues. Edit opens the
 * context editor for the row's _id and expects its result back under request code 110. Delete asks
 * for confirmation, removes the row through the content provider, requests a sync and shows a
 * three-second undo toast that writes deleted=0 back to the same row URI.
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
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionContext {
	
	public static void edit(Activity current, ContentValues context) {

		Intent intent = new Intent(current, ContextEditorActivity.class);
		// The editor gets only the row id, so the ContentValues must carry _id.
		intent.putExtra("rowId", context.getAsLong("_id"));

		current.startActivityForResult(intent, 110);
	}

	public static void delete(View parent, final ContentValues context, final Runnable onDelete) {
		
		final Context ctx = parent.getContext();
		
		// The deletion itself runs only inside the Runnable handed to the confirmation helper,
		// after the user confirms.
		ActionUtils.actionConfirmation(ctx, 
				"confirmDelete", 
				ctx.getString(R.string.title_delete_context),
				String.format(
						ctx.getString(R.string.message_confirm_context_delete_template), 
						context.getAsString("context_title")),
			new Runnable() {
				@Override
				public void run() {
					final ContentResolver cr = ctx.getContentResolver();
					cr.delete(PIContract.PIContexts.CONTENT_URI.buildUpon().appendPath(
							context.getAsString("_id")).build(), null, null);
					// The delete and the undo both request a sync with the same account_type
					// selection.
					Sync.triggerSync(ctx, "account_type!=0");
					
					if (onDelete != null) {
						// onDelete runs once after the delete and again after an undo, so callers
						// can refresh in both directions.
						onDelete.run();
					}

					PopupEngine.showToast(parent, 
							ctx.getString(R.string.toast_context_deleted), R.drawable.btn_undo, 
							new Runnable() {
								@Override
								public void run() {
									// undo: clear the deleted flag again
									ContentValues vals = new ContentValues();
									vals.put("deleted", 0);
									cr.update(PIContract.PIContexts.CONTENT_URI.buildUpon().appendPath(
											context.getAsString("_id")).build(), vals, null, null);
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

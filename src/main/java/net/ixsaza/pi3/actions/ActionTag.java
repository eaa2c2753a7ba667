/*
 * Provides two tag actions: opening the tag editor for a row, and deleting a tag after a
 * confirmation dialog, followed by a toast with an undo button. Delete removes the row at the
 * tag's id URI, triggers a sync filtered by account_type!=0, and runs the caller's onDelete
 * callback. Undo writes deleted=0 back to the same URI, syncs again and runs onDelete a second
 * time, so the callback must tolerate being called twice.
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
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionTag {
	
	/**
	 * The editor receives the row id as the rowId extra, and its result comes back to the calling
	 * activity's onActivityResult under request code 105.
	 */
	public static void edit(Activity activity, ContentValues data) {
		Intent intent = new Intent(activity, TagEditorActivity.class);
		intent.putExtra("rowId", data.getAsLong("_id"));
		activity.startActivityForResult(intent, 105);
	}
	
	public static void delete(final View rootView, final ContentValues tag, final Runnable onDelete) {
		final Context ctx = rootView.getContext();
		
		ActionUtils.actionConfirmation(ctx, "confirmDelete", ctx.getString(R.string.title_delete_tag),
			String.format(ctx.getString(R.string.message_confirm_tag_delete_template), tag.getAsString("tag_title")),
			new Runnable() {
				@Override
				public void run() {
					final ContentResolver cr = ctx.getContentResolver();
					// The delete happens only inside the confirmation callback, so cancelling the
					// dialog leaves the tag and the sync state untouched.
					cr.delete(PIContract.PITags.CONTENT_URI.buildUpon().appendPath(tag.getAsString("_id")).build(), null, null);
					
					Sync.triggerSync(ctx, "account_type!=0");
					
					if (onDelete != null) onDelete.run();
					
					// The undo button is offered for 3000 ms. cr and tag are captured from the
					// enclosing call, so the undo targets exactly the row that was just deleted.
					PopupEngine.showToast(rootView, ctx.getString(R.string.toast_tag_deleted), R.drawable.btn_undo, new Runnable() {
						@Override
						public void run() {
							ContentValues values = new ContentValues();
							values.put("deleted", 0);
							cr.update(PIContract.PITags.CONTENT_URI.buildUpon().appendPath(tag.getAsString("_id")).build(), values, null, null);
							
							// Trigger sync
							Sync.triggerSync(ctx, "account_type!=0");
							
							if (onDelete != null) onDelete.run();
						}
					}, 3000L);
				}
			});
	}
}

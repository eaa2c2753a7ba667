/*
 * Opens the smart group editor and deletes smart groups with a confirmation and a timed undo
 * toast. The delete flow matches the note delete, but it syncs only accounts with account_type=1.
 */
package net.ixsaza.pi3.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;

public class ActionSmartGroup {

	/**
	 * Stops before opening the editor when checkShowDemoWarning returns false. Otherwise it opens
	 * the editor on the row's _id under request code 117.
	 */
	public static void edit(BaseActivity activity, ContentValues values) {
		if (!Prefs.getInstance(activity).checkShowDemoWarning(activity, R.string.label_sg_demo))
			return;
		Intent intent = new Intent(activity, SmartGroupEditorActivity.class);
		intent.putExtra("rowId", values.getAsLong("_id"));
		activity.startActivityForResult(intent, 117);
	}

	public static void delete(final View anchorView, final ContentValues itemValues, final Runnable onDelete) {

		final Context context = anchorView.getContext();

		ActionUtils.actionConfirmation(context, "confirmDelete",
			context.getString(R.string.title_delete_smart_group),
			String.format(context.getString(R.string.message_confirm_smart_group_delete_template),
				itemValues.getAsString("title")), new Runnable() {
				@Override
				public void run() {
					// The row is deleted at once and onDelete runs. Undo, offered for 3000 ms,
					// clears the deleted flag on the same id, syncs again and reruns onDelete.
					final ContentResolver cr = context.getContentResolver();
					Uri uri = PIContract.PISmartGroups.CONTENT_URI.buildUpon()
						.appendPath(itemValues.getAsString("_id")).build();
					cr.delete(uri, null, null);
					Sync.triggerSync(context, "account_type=1");
					if (onDelete != null)
						onDelete.run();

					PopupEngine.showToast(anchorView, context.getString(R.string.toast_smart_group_deleted),
						R.drawable.btn_undo,
						new Runnable() {
							@Override
							public void run() {
								ContentValues values = new ContentValues();
								values.put("deleted", 0);
								cr.update(PIContract.PISmartGroups.CONTENT_URI.buildUpon()
									.appendPath(itemValues.getAsString("_id")).build(), values, null, null);
								Sync.triggerSync(context, "account_type=1");
								if (onDelete != null)
									onDelete.run();
							}
						}, 3000L);
				}
			});
	}

}

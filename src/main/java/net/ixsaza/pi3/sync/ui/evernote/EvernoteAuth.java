/*
 * Lets the user choose which Evernote notebooks to sync, then either rewrites an existing sync
 * account's notebook list or creates a new account along with a calendar row for it.
 * createUpdateAccount fetches the notebooks asynchronously and shows them, sorted by name, in a
 * dialog where each row can be toggled. On Save it collects the chosen notebook GUIDs. For a new
 * account it first fetches the user record, inserts a calendar through the content resolver, and
 * stores the account. showProgress and hideProgress share the static dialog fields, so each
 * network step opens a progress dialog that its success or failure callback closes.
 */
package net.ixsaza.pi3.sync.ui.evernote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvernoteAuth {
	/**
	 * The dialog that hideProgress dismisses. showProgress sets it and hideProgress clears it
	 * after dismissing, so a second hideProgress does nothing.
	 */
	protected static ProgressDialog mCurrentDialog;
	/**
	 * Holds the most recently created progress dialog. hideProgress never clears it.
	 */
	protected static ProgressDialog mProgressDialog;

	/**
	 * Linear search that compares each element's string value with equals. An element whose read
	 * throws is logged and skipped, and a null search never matches.
	 */
	private static boolean arrayContains(JSONArray array, String search) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				if (array.getString(i).equals(search))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * A null existingAccount means a new account is created. Otherwise that account's stored token
	 * is reused and only its notebook list changes. onCreate runs only on the new-account path,
	 * after the account is stored.
	 */
	public static void createUpdateAccount(final Context ctx, final SyncAccount existingAccount, final Runnable onCreate) {
		final EvernoteSession session = PI.getEvernoteSession(ctx);
		// An existing account keeps the token stored in mPassword, while a new one takes the
		// session's current token.
		final String authToken = existingAccount != null ? existingAccount.mPassword : session.getAuthToken();
		// Created on the calling thread so onCreate is later posted back to that thread's looper.
		// This needs a Looper on that thread, such as the UI thread.
		final Handler handler = new Handler();
		try {
			// This progress dialog is closed in onSuccess or onException. If building the client
			// throws, the outer catch closes it instead.
			showProgress(ctx, R.string.label_receiving_notebooks);
			session.getClientFactory().createNoteStoreClient().listNotebooks(new OnClientCallback<List<Notebook>>() {
			  @Override
			  public void onSuccess(final List<Notebook> data) {
				hideProgress();
				// The sort must come before the arrays below are filled, because every row index
				// and every entry in selectedItems refers to this name-sorted order.
				Collections.sort(data, new Comparator<Notebook>() {
					@Override
					public int compare(Notebook lhs, Notebook rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}});
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setInverseBackgroundForced(true);
				alert.setTitle(R.string.label_notebooks);
				final int len = data.size();
				final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
				// A one-element holder lets code after alert.show() reach the save listener, which
				// is only created in the non-empty branch. It stays null when there are no
				// notebooks.
				final DialogInterface.OnClickListener[] saveListener = new DialogInterface.OnClickListener[1];
				// With no notebooks the dialog has only a message and OK, so saveListener[0] stays
				// null and the button override after show is skipped.
				if (len == 0) {
					alert.setMessage(R.string.message_no_notebooks);
					alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
				} else {
					// One padded folder icon is built once and shared by every row.
					final int s = Utils.scale(ctx, 40.0F);
					int drawableResId = R.drawable.icon_folder;
					int bgPainterResId = 4;
					PaddedDrawable drawable = new PaddedDrawable(Utils.getColoredIcon(ctx, drawableResId, bgPainterResId), s);
					final CharSequence[] items = new CharSequence[len]; 
					Drawable[] itemDrawables = new Drawable[len];
					final Long[] notebookIds = new Long[len];
					// Stays -1 when no notebook is flagged as the default.
					int defaultNotebook = -1;
					for (int i = 0; i < data.size(); ++i) {
						Notebook notebook = data.get(i);
						notebookIds[i] = (long)i;
						items[i] = notebook.getName();
						itemDrawables[i] = drawable;
						if (notebook.isDefaultNotebook()) {
							defaultNotebook = i;
						}
						if (existingAccount == null) { // All notebooks are selected by default
							selectedItems.add(i);
						} else {
							try {
								// For an existing account, a row is preselected only if its GUID
								// is in the stored notebooks array. If that key is missing, the
								// exception is logged and the row stays unselected.
								JSONArray notebooks = existingAccount.mExtraParams.getJSONArray("notebooks");
								if (arrayContains(notebooks, notebook.getGuid())) {
									selectedItems.add(i);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, items, itemDrawables);
					adapter.setSelectedItems(selectedItems);
					final int finalDefault = defaultNotebook;
					// The list's own checked item is ignored. Selection lives in selectedItems and
					// the adapter draws it, and each tap toggles membership. Starting from [0, 2],
					// tapping 2 gives [0], and then tapping 1 gives [0, 1].
					alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == finalDefault)
								return; // prevent deselecting the default notebook
							if (selectedItems.contains(which)) {
								// The Integer cast selects remove(Object). Without it, tapping row
								// 3 would remove the element at index 3 rather than the value 3.
								selectedItems.remove((Integer)which);
							} else {
								selectedItems.add(which);
							}
							adapter.notifyDataSetChanged();
						}});
	
					// Assigning inside the argument keeps the listener so the button override
					// below can call it directly.
					alert.setPositiveButton(R.string.button_save, saveListener[0] = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Returning before dismiss keeps the picker open. This works only
							// because the positive button's click is rerouted after show, which
							// bypasses the dialog's automatic dismissal.
							if (selectedItems.size() == 0) {
								Utils.showOkDialog(ctx, R.string.label_notebooks, R.string.message_select_notebook);
								return;
							}
							dialog.dismiss();
							JSONObject syncData = new JSONObject();
							JSONArray notebooks = new JSONArray();
							// GUIDs are written in the order rows were selected, not in list
							// order.
							for (Integer item : selectedItems) {
								notebooks.put(data.get(item).getGuid());
							}
							try {
								syncData.put("notebooks", notebooks);
								if (finalDefault != -1) {
									syncData.put("defaultNotebook", data.get(finalDefault).getGuid());
								}
								// An existing account only gets its notebooks key replaced and
								// saved, with no network call. defaultNotebook reaches storage
								// only through a new account's syncData.
								if (existingAccount != null) {
									SyncPrefs sp = SyncPrefs.getInstance(ctx);
									existingAccount.mExtraParams.put("notebooks", notebooks);
									sp.updateAccountExtras(existingAccount);
									Toast.makeText(ctx, R.string.toast_account_updated, Toast.LENGTH_SHORT).show();
								} else {
									showProgress(ctx, R.string.label_receiving_user_info);
									session.getClientFactory().createUserStoreClient().getUser(new OnClientCallback<User>() {
									  @Override
									  public void onSuccess(User user) {
										hideProgress();
										ContentResolver resolver = ctx.getContentResolver();
										ContentValues values = new ContentValues();
										// The same colour value is written to the calendar row and
										// to the account.
										values.put("calendar_displayName", ctx.getString(R.string.label_evernote));
										values.put("calendar_color", -8732350);
										values.put("owner_account", user.getUsername());
										values.put("_sync_id", UUID.randomUUID().toString()); 
										values.put("item_type", 1);
										values.put("account_type", 5);
										Uri uri = resolver.insert(PIContract.PICalendars.CONTENT_URI, values);
										Assert.assertNotNull(uri);
										// The insert must return a URI, or the assertion throws.
										// Its last segment is the new row id, so a URI ending in
										// /42 gives calendarId 42.
										long calendarId = Long.parseLong(uri.getLastPathSegment());
										
										final SyncAccount account = new SyncAccount(6, 0L, calendarId);
										account.mUsername = user.getUsername();
										// A null or empty username is normalized to an empty
										// string.
										if (TextUtils.isEmpty(account.mUsername))
											account.mUsername = "";
										account.mColor = -8732350;
										account.mPassword = authToken;
										account.mExtraParams = syncData;
										try {
											account.mExtraParams.put("syncTags", false); // By default tag sync is not enabled
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// The account is stored with syncTags false before the
										// question is asked. Only a Yes answer flips the flag and
										// stores the account again.
										SyncPrefs.getInstance(ctx).addAccount(account);
										handler.post(onCreate);
										Utils.showYesNoDialog(ctx, R.string.title_evernote_sync, R.string.message_evernote_sync_tags,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														account.mExtraParams.put("syncTags", true);
													} catch (JSONException e) {
														e.printStackTrace();
													}
													SyncPrefs.getInstance(ctx).updateAccount(account);
												}});
									  }
									  @Override
									  public void onException(Exception exception) {
										hideProgress();
										// A failure here is only logged. The notebook dialog is
										// already dismissed and no account is created.
										Log.e("PIA3", exception.toString());
									  }
									});
								}
							} catch (Exception e2) {
								// Catches JSON write errors and any failure while starting the
								// user request, closing any open progress dialog.
								hideProgress();
								Log.e("PIA3", e2.toString());
							}
						}});
				}
				// getButton returns the button only after show, so the override has to come after
				// this line.
				final AlertDialog picker = alert.show();
				if (saveListener[0] != null) {
					// Replacing the button's view listener keeps the dialog open when the save
					// listener returns early on an empty selection.
					picker.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveListener[0].onClick(picker, DialogInterface.BUTTON_POSITIVE);
						}});
				}
			  }
			  @Override
			  public void onException(Exception exception) {
				hideProgress();
				Log.e("PIA3", exception.toString());
			  }
			});
		} catch (Exception e) {
			hideProgress();
			Log.e("PIA3", e.toString());
		}
	}

	/**
	 * Creates a fresh dialog on every call and overwrites both fields. Any exception is swallowed;
	 * if show throws, mCurrentDialog keeps its previous value.
	 */
	protected static void showProgress(Context context, int progress) {
		try {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setMessage(context.getText(progress));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mCurrentDialog = mProgressDialog;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Exceptions from dismiss are swallowed, so a failed dismissal leaves mCurrentDialog set.
	 */
	protected static void hideProgress() {
		try {
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		} catch (Exception e) {
		}
	}
}

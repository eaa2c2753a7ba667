/*
 * Backs the attachment list with one row per attachment plus a final plus-button row, and handles
 * adding, opening and deleting. Tapping the plus row opens a chooser that starts a contact pick, a
 * drawing or an image pick, each with its own request code. The owning activity forwards results
 * to onActivityResult, which turns them into attachment ContentValues and appends them to the
 * activity's list. Picked images are copied into a new provider file, rotated first if the source
 * reports an orientation.
 */
package net.ixsaza.pi3.controls.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.vcard.VCardComposer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.activities.NoteDrawActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class AttachmentListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AttachmentView.OnDeleteListener {

	/**
	 * Separate view types keep the list from recycling the plus button into an attachment row,
	 * which getView casts to AttachmentView.
	 */
	private static final int TYPE_ATTACHMENT = 0;
	private static final int TYPE_NEW = 1;
	private static final int _TYPE_COUNT = 2;
	
	AttachmentConfigureActivity mParent;

	public AttachmentListAdapter(AttachmentConfigureActivity activity) {
		mParent = activity;
	}

	@Override
	public int getCount() {
		// One extra row for the plus button, so even an empty list shows one row.
		return mParent.mAttachments.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Null marks the trailing plus row; getView and onItemClick both rely on this.
		if (position < mParent.mAttachments.size())
			return mParent.mAttachments.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; clicks are resolved by position instead.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < mParent.mAttachments.size())
			return TYPE_ATTACHMENT;
		return TYPE_NEW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Object obj = getItem(position);
		// Only new views are built here; a recycled view already has the right kind for its
		// position.
		if(convertView == null)
		{
			if (obj == null) {
				int scale = Utils.scale(mParent, 4);
				ImageView plusButton = new ImageView(mParent);
				plusButton.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
				plusButton.setPadding(0, scale, 0, scale);
				convertView = plusButton;
			}
			else if (obj instanceof ContentValues)
			{
				convertView = new AttachmentView(mParent, this);
			}
		}
		
		// Attachment rows are rebound on every call, whether recycled or not.
		if (obj != null && obj instanceof ContentValues) {
			ContentValues attachment = (ContentValues) obj;
			((AttachmentView) convertView).setAttachment(attachment);
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object obj = getItem(position);
		if (obj == null) {
			addNewAttachment();
		} else if (obj instanceof ContentValues) {

			ContentValues attachment = (ContentValues) obj;
			// PDFs open through ActionUtils. Images reopen in the drawing editor with data_uri as
			// both uri and cookie, and that cookie makes the 600 result refresh instead of adding
			// a second entry.
			if(attachment.getAsInteger("type") == 100)
			{
				ActionUtils.showPdfAttachment(mParent, attachment.getAsString("data_uri"));
			}
			if (attachment.getAsInteger("type") == 1) {
				Intent intent = new Intent(mParent, NoteDrawActivity.class);
				intent.putExtra("uri", attachment.getAsString("data_uri"));
				intent.putExtra("cookie", attachment.getAsString("data_uri"));
				mParent.startActivityForResult(intent, 600);
			}
		}
	}

	/**
	 * Choice 0 picks a contact (request 129), 1 starts a new drawing (600) and 2 picks an image
	 * file (601); the label order must match these cases.
	 */
	public void addNewAttachment() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_attachment_type);

		builder.setItems(UtilsText.getStringArray(mParent,
				new int[] { R.string.label_contact, R.string.label_drawing, R.string.label_image_file }), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
				case 0:
					intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					mParent.startActivityForResult(intent, 129);
					break;
				case 1:
					intent = new Intent(mParent, NoteDrawActivity.class);
					mParent.startActivityForResult(intent, 600);
					break;
				case 2:
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					mParent.startActivityForResult(intent, 601);
					break;
				}
			}
		});
		builder.show();
	}

	@Override
	public void onDelete(ContentValues cv) {
		// Removes the first entry equal to cv and redraws; the row's values are the same object
		// that is held in the list.
		mParent.mAttachments.remove(cv);
		notifyDataSetChanged();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 129) {

				try {
					Uri contactUri = data.getData();
					// Options value passed to the composer as it stands.
					int vCardOptions = -1073741823;
					VCardComposer composer = new VCardComposer(mParent, vCardOptions);
					// Exports the picked contact as one vCard string, stored inline with type 0,
					// so no file is kept for contacts.
					composer.init(contactUri, null, null, null);
					String vcard = composer.createOneEntry();
					ContentValues cv = new ContentValues();
					cv.put("virtualContactVCard", vcard);
					cv.put("type", 0);
					mParent.mAttachments.add(cv);

					notifyDataSetChanged();
				} catch (Exception e) {
					Log.e("PIA3", "Contact vCard export exception", e);
					Utils.showOkDialog(mParent, R.string.title_error, R.string.error_unknown);
				}

			} else if (requestCode == 600) {
				// A cookie means an existing drawing was edited, so only a refresh is needed; a
				// new drawing is appended as a type 1 image.
				if (!data.hasExtra("cookie")) {
					ContentValues cv = new ContentValues();
					cv.put("data_uri", data.getStringExtra("uri"));
					cv.put("type", 1);
					mParent.mAttachments.add(cv);
				}
				notifyDataSetChanged();
			} else if (requestCode == 601) {

				Uri uri = data.getData();
				Uri localFileUri = null;

				// Each imported image gets a random file name under the provider's file URI, so
				// repeated imports get distinct names.
				String newName = UUID.randomUUID().toString();
				Uri destUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(newName).build();
				ContentResolver cr = mParent.getContentResolver();
				try {
					Cursor cur = cr.query(uri, null, null, null, null);
					// Rotation in degrees from the source's "orientation" column; it stays 0 when
					// the cursor, row or column is missing.
					int orientation = 0;
					if (cur != null) {
						if (cur.moveToFirst()) {
							int orientationColumn = cur.getColumnIndex("orientation");
							if (orientationColumn >= 0)
								orientation = cur.getInt(orientationColumn);
						}
						cur.close();
					}

					ParcelFileDescriptor pfd = cr.openFileDescriptor(destUri, "rw");
					// Unrotated images are copied byte for byte in 1024-byte chunks, keeping the
					// original format.
					if (orientation == 0) {
						FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

						BufferedInputStream bis = null;
						try {
							bis = new BufferedInputStream(cr.openInputStream(uri));

							byte[] buff = new byte[1024];
							int read;
							while ((read = bis.read(buff)) > 0) {
								fos.write(buff, 0, read);
							}
						} finally {
							fos.close();
							if (bis != null)
								bis.close();
							pfd.close();
						}
					} else {

						// the picked image is rotated, so store a rotated JPEG copy
						ParcelFileDescriptor srcPfd = null;
						try {
							srcPfd = cr.openFileDescriptor(uri, "r");
							Bitmap src = BitmapFactory.decodeFileDescriptor(srcPfd.getFileDescriptor());

							Matrix matrix = new Matrix();
							matrix.setRotate(orientation);

							Log.d("PIA3", "Attempting to rotate bitmap attachment: " + src.getWidth() + "x" + src.getHeight());

							// Rotates by the source orientation, so 90 turns a 4000x3000 image
							// into 3000x4000, which is then written as JPEG at quality 100.
							Bitmap newSrc = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);

							FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
							newSrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
							pfd.close();

							srcPfd.close();

							newSrc.recycle();
							src.recycle();
						} catch (Exception e) {
							Log.e("PIA3", "Rotating attachment image", e);
							if (srcPfd != null)
								srcPfd.close();
							pfd.close();
							// Rethrown after closing the descriptors, so the outer catch skips
							// adding the attachment.
							throw e;
						}
					}
					// Set only after a successful write; any failure above leaves it null and
					// nothing is added.
					localFileUri = destUri;
				} catch (Exception e) {
					Log.e("PIA3", "Photo save exception", e);
				}
				
				if(localFileUri != null)
				{
					ContentValues cv = new ContentValues();
					cv.put("data_uri", localFileUri.toString());
					cv.put("type", 1);
					mParent.mAttachments.add(cv);
				}
				

				notifyDataSetChanged();
			}
		} else if ((requestCode == 129 || requestCode == 600 || requestCode == 601) && mParent.mAttachments.size() == 0) {
			mParent.setResult(Activity.RESULT_CANCELED);
			mParent.finish();
		}
	}
}

/*
 * Shows one attachment as a removable row: a contact as an icon and name, an image as a thumbnail,
 * or a PDF as a text label. The delete button reports whatever values are bound when it is
 * clicked, so a recycled row deletes the entry it currently shows.
 */
package net.ixsaza.pi3.controls.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

public class AttachmentView extends RemovableListItem {

	public interface OnDeleteListener {
		public void onDelete(ContentValues cv);
	}

	/**
	 * Values of the bound attachment, replaced on each setAttachment call.
	 */
	ContentValues mValues;

	public AttachmentView(Context context, final OnDeleteListener listener) {
		super(context);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.onDelete(mValues);
			}
		});
	}

	public void setAttachment(ContentValues cv) {

		mValues = cv;
		
		Context context = getContext();

		String vcard = cv.getAsString("virtualContactVCard");
		// A vCard makes this a contact row regardless of type.
		if (!TextUtils.isEmpty(vcard)) {
			Drawable dwAttach = new ItemIconDrawable(context).setDrawable(Utils.getColoredIcon(context, R.drawable.btn_contact));
			mLabel.setCompoundDrawablesWithIntrinsicBounds(dwAttach, null, null, null);
			mLabel.setText(UtilsVCard.getName(vcard));
		} else {
			// Icon and text are cleared first, since a recycled row may still show a previous
			// attachment.
			mLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mLabel.setText(null);
			int type = cv.getAsInteger("type");
			String uriString = cv.getAsString("data_uri");
			if (type == 1 && !TextUtils.isEmpty(uriString)) {

				Bitmap bitmap = PIContractUtils.getImageByUri(context.getContentResolver(), uriString);
				if (bitmap != null) {

					BitmapDrawable dr;
					// Square images scale to 100x100 after Utils.scale. Others keep their aspect
					// ratio with the longer side at that size, so 400x200 with a target of 150
					// gives ratio 0.375 and a 150x75 thumbnail.
					if (bitmap.getWidth() == bitmap.getHeight()) {
						Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Utils.scale(context, 100), Utils.scale(context, 100), true);
						dr = new BitmapDrawable(context.getResources(), thumb);
					} else {
						int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());

						float ratio = (float) Utils.scale(context, 100) / (float) maxSize;

						Bitmap thumb = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio), (int) (bitmap.getHeight() * ratio), true);
						dr = new BitmapDrawable(context.getResources(), thumb);
					}

					mLabel.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
					mLabel.setText(" ");
				}
			}else if(type == 100)
			{
				mLabel.setText(R.string.label_pdf_document);
			}
		}

		mLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	}
}

/*
 * Hosts the attachment list editor. It receives a list of attachment ContentValues and an optional
 * cookie in its extras, and lets the adapter add, open and delete entries in that same list. Done
 * returns the list and cookie, and Cancel returns RESULT_CANCELED. The adapter reads and changes
 * mAttachments directly, so init must set the list before the adapter is used. formatAttachments
 * separately turns an entity's attachments into a short multi-line summary.
 */
package net.ixsaza.pi3.controls.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class AttachmentConfigureActivity extends ActionBarListActivity {

	/**
	 * Shared with the adapter, which changes it in place; this same list object is returned on
	 * Done and written to the instance state.
	 */
	AttachmentListAdapter mAdapter;
	ArrayList<ContentValues> mAttachments;
	/**
	 * Passed through unchanged from the incoming extras to the result and the saved state.
	 */
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putParcelableArrayList("list", mAttachments);

				if (mCookie != null)
					extras.putString("cookie", mCookie);

				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			}
		}));

		// On a restore, init runs from onRestoreInstanceState instead, using the saved list.
		if (savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			init(b);

			// An empty list opens the type chooser straight away, posted so it runs on a later
			// pass of the UI thread. Cancelling that chooser while the list is still empty
			// finishes this activity through the adapter.
			if (mAttachments.size() == 0) {
				mListView.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.addNewAttachment();
					}
				});
			}

		}
	}

	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");

		mAttachments = bundle.getParcelableArrayList("list");
		mAdapter = new AttachmentListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Rebuilds the list and adapter before the base class restores its own state.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (mCookie != null)
			outState.putString("cookie", mCookie);

		outState.putParcelableArrayList("list", mAttachments);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Contact, drawing and image results are all handled by the adapter.
		mAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null when the entity has no attachments. Contacts are listed by name, one per line,
	 * in list order. Images (type 1) and PDFs (type 100) are only counted and appended after them,
	 * so two contacts, three images and one PDF give two names, then an images line, then a PDF
	 * line.
	 */
	public static CharSequence formatAttachments(Context context, ParcelableEntity item) {
		ArrayList<ContentValues> attachments = item.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		if (attachments.size() != 0) {
			SpannableStringBuilder ss = new SpannableStringBuilder();
			int imgCount = 0;

			int pdfCount = 0;
			for (ContentValues cv : attachments) {
				String virtVcard = cv.getAsString("virtualContactVCard");
				if (!TextUtils.isEmpty(virtVcard)) {
					if (ss.length() != 0)
						ss.append("\n");
					ss.append(UtilsVCard.getName(virtVcard));
				} else if (cv.getAsInteger("type") == 1) {
					imgCount++;
				} else if(cv.getAsInteger("type") == 100){
					pdfCount++;
				}
			}

			if (imgCount != 0) {
				if (ss.length() != 0)
					ss.append("\n");
				ss.append(UtilsDate.formatInterval(context, imgCount, R.string.label_image, R.string.label_images));
			}
			
			if(pdfCount != 0)
			{
				if (ss.length() != 0)
					ss.append("\n");
				ss.append(UtilsDate.formatInterval(context, pdfCount, R.string.label_pdf_document, R.string.label_pdf_documents));
			}
			return ss;
		}
		return null;
	}
}

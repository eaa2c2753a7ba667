/*
 * Builds list rows from arrays matched by position: items give the labels, and icons and right
 * images give optional pictures for the same index. getView reuses or creates a row view, and set
 * refills it from the adapter's current fields. Selection is either one position or a caller-owned
 * list of positions; when the list is present, it decides every check mark.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;

/**
 * Rows of an optional icon, a label, an optional image at the right and a check mark for the
 * selected row (setSelectedItem) or rows (setSelectedItems, a live list the caller changes).
 */
public class SimpleIconTextAdapter extends BaseAdapter {
	Context mCtx;
	CharSequence[] mItems;
	Drawable[] mIcons;
	Drawable[] mRightImages;
	/**
	 * Stays -1 when nothing is selected, since real positions start at 0.
	 */
	int mSelectedItem;
	/**
	 * When not null, this list decides selection and mSelectedItem is ignored.
	 */
	ArrayList<Integer> mSelectedItems;
	int mExtraLeftPadding;
	int mMinHeight;

	public SimpleIconTextAdapter(Context context, CharSequence[] items, Drawable[] icons) {
		this(context, items, icons, null);
	}

	public SimpleIconTextAdapter(Context context, CharSequence[] items, Drawable[] icons, Drawable[] rightImages) {
		mCtx = context;
		mItems = items;
		mIcons = icons;
		mRightImages = rightImages;
		mSelectedItem = -1;
		mSelectedItems = null;
		mExtraLeftPadding = 0;
		mMinHeight = Utils.scale(context, 48);
	}

	/**
	 * Right images are kept, so they stay matched to the new items by position. Like the other
	 * setters, this does not notify the list, so shown rows change only on the next redraw.
	 */
	public void setItems(CharSequence[] items, Drawable[] icons) {
		mItems = items;
		mIcons = icons;
	}

	public void setSelectedItem(int position) {
		mSelectedItem = position;
	}

	public void setSelectedItems(ArrayList<Integer> positions) {
		mSelectedItems = positions;
	}

	public void setExtraLeftPadding(int padding) {
		mExtraLeftPadding = padding;
	}

	public void setMinHeight(int height) {
		mMinHeight = height;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The int position is boxed to an Integer, so contains finds it by value; for example, a list
	 * holding 2 matches position 2.
	 */
	boolean isItemSelected(int position) {
		if (mSelectedItems != null)
			return mSelectedItems.contains(position);
		return position == mSelectedItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is only used if it is a RowView; set rewrites every child's state, so no
		// data from its last position shows.
		RowView row = convertView instanceof RowView ? (RowView) convertView : new RowView(mCtx);
		row.set(position);
		return row;
	}

	class RowView extends LinearLayout {
		ImageView mIcon;
		TextView mText;
		ImageView mRight;
		ImageView mCheck;

		RowView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			int padding = Utils.scale(context, 8);

			mIcon = new ImageView(context);
			addView(mIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			mText = new TextView(context);
			mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mText.setGravity(Gravity.CENTER_VERTICAL);
			mText.setPadding(padding, padding / 2, padding, padding / 2);
			addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			mRight = new ImageView(context);
			addView(mRight, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			int checkSize = Utils.scale(context, 24);
			mCheck = new ImageView(context);
			mCheck.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
			checkParams.leftMargin = padding;
			checkParams.rightMargin = padding;
			addView(mCheck, checkParams);
		}

		void set(int position) {
			setMinimumHeight(mMinHeight);
			// Top, right and bottom padding are zero; only the left side gets 8 scaled units plus
			// the extra amount.
			setPadding(Utils.scale(getContext(), 8) + mExtraLeftPadding, 0, 0, 0);

			// Checking the length lets the icon array be shorter than the items; missing entries
			// show no image.
			Drawable icon = mIcons != null && position < mIcons.length ? mIcons[position] : null;
			mIcon.setImageDrawable(icon);
			// Visibility depends on whether the array exists, not on the entry, so a null icon
			// still leaves the view visible.
			mIcon.setVisibility(mIcons != null ? View.VISIBLE : View.GONE);

			mText.setText(mItems[position]);

			Drawable right = mRightImages != null && position < mRightImages.length ? mRightImages[position] : null;
			mRight.setImageDrawable(right);
			// Unlike the icon, the right image is hidden whenever its own entry is null.
			mRight.setVisibility(right != null ? View.VISIBLE : View.GONE);

			boolean selected = isItemSelected(position);
			if (mSelectedItems != null) {
				// Lists with several selected rows show the state of every row.
				mCheck.setImageResource(selected ? R.drawable.btn_check_on : R.drawable.btn_check_off);
				mCheck.setVisibility(View.VISIBLE);
			} else {
				mCheck.setImageResource(R.drawable.btn_check_on);
				// INVISIBLE rather than GONE keeps the 24-unit check space on unselected rows, so
				// labels keep the same width in every row.
				mCheck.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}

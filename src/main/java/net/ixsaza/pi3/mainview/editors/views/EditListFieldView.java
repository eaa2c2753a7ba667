/*
 * Shows an editable list of text entries stored on the entity as sub-values under the field's Uri
 * key, one row per ContentValues. setFieldInfo clears the rows, builds one per stored entry
 * through addRow, then lets the initializer adjust the view. Typing writes into that row's own
 * ContentValues under "text". The add line creates an entry with empty text, hands it to
 * addSubValue and opens a row for it, and a row's delete button takes its entry out of the
 * sub-value list and drops the row. setFieldInfo has to run before any click, since getUri and
 * getHint read mInfo.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor row for a list of texts kept as sub-values under the Uri of the field key, one
 * ContentValues {text, [rowId]} per entry. Entries are edited in place, so an existing entry keeps
 * its rowId; the last line adds an empty entry, the button beside an entry removes it.
 */
public class EditListFieldView extends LinearLayout implements BaseEditorAdapter.FieldView {
	public BaseEditorAdapter.FieldInfo mInfo;
	public TextView mLabel;
	public LinearLayout mItems;
	public TextView mAdd;

	BaseEditorAdapter mAdapter;
	/**
	 * Scaled 8dp gap, used as the top and side padding and as the space between the plus icon and
	 * the add text.
	 */
	int mPadding;

	public EditListFieldView(BaseEditorAdapter adapter) {
		super(adapter.mCtx);
		mAdapter = adapter;
		Context ctx = adapter.mCtx;
		setOrientation(VERTICAL);
		mPadding = Utils.scale(ctx, 8);
		setPadding(mPadding, mPadding, mPadding, 0);

		mLabel = new TextView(ctx);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.LABEL_SIZE);
		addView(mLabel);

		mItems = new LinearLayout(ctx);
		mItems.setOrientation(VERTICAL);
		addView(mItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mAdd = new TextView(ctx);
		mAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.VALUE_SIZE);
		mAdd.setGravity(Gravity.CENTER_VERTICAL);
		mAdd.setMinimumHeight(Utils.scale(ctx, 48));
		mAdd.setCompoundDrawablePadding(mPadding);
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();
				cv.put("text", "");
				getEntity().addSubValue(getUri(), cv);
				// The row writes into the same cv that was just handed to addSubValue; focus moves
				// to it so the user can type at once.
				EditText edit = addRow(cv);
				edit.requestFocus();
			}
		});
		addView(mAdd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public ContentValues getModel() {
		return mAdapter.getEntity().getEntityValues();
	}

	public ParcelableEntity getEntity() {
		return mAdapter.getEntity();
	}

	Uri getUri() {
		// The field key must be a Uri here; any other key type makes this cast throw.
		return (Uri)mInfo.mKey;
	}

	CharSequence getHint() {
		// The "hint" extra serves twice: as the hint of every entry box and as the text of the add
		// line, so without it both show nothing.
		Object hint = mInfo.getExtra("hint");
		return hint == null ? null : hint.toString();
	}

	/**
	 * One line for the entry: a text box writing into the entry and a button removing it.
	 */
	EditText addRow(final ContentValues cv) {
		Context ctx = getContext();
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		final LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);

		EditText edit = new EditText(ctx);
		edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, ButtonFieldView.VALUE_SIZE);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edit.setSingleLine(true);
		edit.setBackgroundColor(Color.TRANSPARENT);
		edit.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		edit.setHintTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		edit.setHint(getHint());
		// The text is filled before the watcher is attached, so loading an entry does not write
		// back into cv.
		edit.setText(cv.getAsString("text"));
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each change stores the full text in this entry's ContentValues; no sub-value
				// call on the entity is made here.
				cv.put("text", s.toString());
			}
		});
		row.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		ImageButton delete = new ImageButton(ctx);
		delete.setImageDrawable(Utils.getColoredIcon(ctx, R.drawable.btn_delete));
		delete.setBackgroundDrawable(theme.getButtonBg());
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// removed by identity: two entries may hold the same text
				ArrayList<ContentValues> list = getEntity().getSubValues(getUri());
				// Walks from the end so that removing index i does not shift entries not yet
				// checked; every slot holding this very object is removed.
				for (int i = list.size() - 1; i >= 0; i--)
					if (list.get(i) == cv)
						list.remove(i);
				// The shortened list is handed back to the entity under the same Uri before the
				// row leaves the screen.
				getEntity().setSubValues(getUri(), list);
				mItems.removeView(row);
			}
		});
		int size = Utils.scale(ctx, 40);
		row.addView(delete, new LinearLayout.LayoutParams(size, size));

		mItems.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return edit;
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		mInfo = info;
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mLabel.setText(info.mTitle);
		mAdd.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mAdd.setText(getHint());
		mAdd.setCompoundDrawablesWithIntrinsicBounds(Utils.getColoredIcon(getContext(), R.drawable.btn_plus), null, null, null);

		// Old rows are removed first, so binding the view again, for this or another field, does
		// not stack rows; then one row is added per stored entry, in list order.
		mItems.removeAllViews();
		for (ContentValues cv : getEntity().getSubValues(getUri()))
			addRow(cv);

		// The initializer runs after the rows exist, so it can change them.
		if (info.mInitializer != null)
			info.mInitializer.init(this, info);
	}
}

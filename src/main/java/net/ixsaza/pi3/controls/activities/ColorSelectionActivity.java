/*
 * Builds a preview row above a frame that holds a palette grid and a slider panel, and updateMode
 * shows only one of them at a time. setColor is the single path that changes mColor; it refreshes
 * the preview, hex text, sliders and palette highlight together, and both palette taps and slider
 * moves go through it. init reads the inputs from saved state or the intent extras before any view
 * is built, and onSaveInstanceState writes the same keys back. Cancel returns RESULT_CANCELED,
 * Done returns mColor and Remove returns 0; Done and Remove hand the cookie back when one was
 * given.
 */
package net.ixsaza.pi3.controls.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Picks an opaque colour ("color", "cookie" and "allowEmpty" in; "color" and "cookie" out). Pref
 * "appColorSelector" chooses the simple palette (1) or the custom red, green and blue sliders (2);
 * the menu switches between them. With "allowEmpty" the Remove button returns colour 0, "none".
 */
public class ColorSelectionActivity extends ActionBarFrameActivity {
	/**
	 * Menu ids; updateMode offers only the one for the selector that is not shown.
	 */
	static final int MENU_SIMPLE = 8900;
	static final int MENU_CUSTOM = 8901;

	/** The palette of the simple selector. */
	static final int[] PALETTE = {
		0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
		0xFF039BE5, 0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33,
		0xFFFDD835, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41, 0xFF757575,
		0xFF546E7A, 0xFF000000, 0xFF8D6E63, 0xFFF06292, 0xFF4DB6AC, 0xFF9575CD,
	};

	Prefs mPrefs;
	ThemePrefs mTheme;
	String mCookie;
	boolean mAllowEmpty;
	int mColor;

	FrameLayout mFrame;
	View mPreview;
	TextView mHex;
	GridView mPalette;
	PaletteAdapter mPaletteAdapter;
	LinearLayout mCustom;
	SeekBar[] mBars = new SeekBar[3];
	/**
	 * Set while setColor moves the sliders, so their listeners do not feed the change back.
	 */
	boolean mUpdating;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				if (id == MENU_SIMPLE || id == MENU_CUSTOM) {
					// The choice is stored in prefs, so the next picker opens in the same mode.
					mPrefs.setInt(Prefs.APP_COLOR_SELECTOR,
							id == MENU_SIMPLE ? Prefs.APP_COLOR_SELECTOR_SIMPLE : Prefs.APP_COLOR_SELECTOR_CUSTOM);
					updateMode();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		// Saved state wins over the extras, so a recreated activity keeps the colour picked so far
		// rather than the one passed in.
		final Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		init(bundle == null ? new Bundle() : bundle);

		// init must run before this test because mAllowEmpty comes from it; the buttons end up in
		// the order Cancel, Remove, Done.
		if (mAllowEmpty)
			mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_remove, R.drawable.btn_delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith(0);
				}
			}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(mColor);
			}
		}));

		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(root);

		final int pad = Utils.scale(this, 8);
		final LinearLayout previewRow = new LinearLayout(this);
		previewRow.setOrientation(LinearLayout.HORIZONTAL);
		previewRow.setGravity(Gravity.CENTER_VERTICAL);
		previewRow.setPadding(pad, pad, pad, pad);
		mPreview = new View(this);
		previewRow.addView(mPreview, new LinearLayout.LayoutParams(Utils.scale(this, 48), Utils.scale(this, 48)));
		mHex = new TextView(this);
		mHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mHex.setTextColor(mTheme.getColor(4));
		mHex.setPadding(pad, 0, pad, 0);
		previewRow.addView(mHex);
		root.addView(previewRow);

		mFrame = new FrameLayout(this);
		// Height 0 with weight 1 gives the frame all the height below the preview row; the palette
		// and the sliders overlap inside it.
		root.addView(mFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		mPalette = new GridView(this);
		// As many columns of at least 56 scaled pixels as fit, stretched to fill the width.
		mPalette.setNumColumns(GridView.AUTO_FIT);
		mPalette.setColumnWidth(Utils.scale(this, 56));
		mPalette.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mPalette.setCacheColorHint(0);
		mPaletteAdapter = new PaletteAdapter();
		mPalette.setAdapter(mPaletteAdapter);
		mPalette.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setColor(PALETTE[position]);
			}
		});
		mFrame.addView(mPalette);

		mCustom = new LinearLayout(this);
		mCustom.setOrientation(LinearLayout.VERTICAL);
		mCustom.setPadding(pad, pad, pad, pad);
		final int[] labels = { R.string.picker_color_red, R.string.picker_color_green, R.string.picker_color_blue };
		for (int i = 0; i < 3; i++) {
			final TextView label = new TextView(this);
			label.setText(labels[i]);
			label.setTextColor(mTheme.getColor(4));
			mCustom.addView(label);

			final SeekBar bar = new SeekBar(this);
			bar.setMax(255);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each bar change rebuilds the colour from all three bars and Color.rgb makes
					// it opaque, so black from the sliders is 0xFF000000 and not the 0 that means
					// none.
					if (!mUpdating)
						setColor(Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress()));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			mBars[i] = bar;
			mCustom.addView(bar);
		}
		mFrame.addView(mCustom);

		// setColor and updateMode run last because they touch the preview, the bars, the palette
		// adapter and the frame children built above.
		setColor(mColor);
		updateMode();
	}

	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		mAllowEmpty = bundle.getBoolean("allowEmpty");
		// Without a "color" value the picker starts at 0, shown as none.
		mColor = bundle.getInt("color", 0);
	}

	void finishWith(int color) {
		final Intent data = new Intent();
		data.putExtra("color", color);
		// The cookie is passed back unchanged, and only when one came in.
		if (mCookie != null)
			data.putExtra("cookie", mCookie);
		setResult(RESULT_OK, data);
		finish();
	}

	/** Shows the palette or the sliders, as "appColorSelector" says. */
	void updateMode() {
		// Any pref value other than the custom one shows the palette.
		final boolean custom = mPrefs.getInt(Prefs.APP_COLOR_SELECTOR) == Prefs.APP_COLOR_SELECTOR_CUSTOM;
		mPalette.setVisibility(custom ? View.GONE : View.VISIBLE);
		mCustom.setVisibility(custom ? View.VISIBLE : View.GONE);
		mActionBar.setMenu(new int[] { custom ? R.string.picker_color_simple : R.string.picker_color_custom },
				new int[] { custom ? MENU_SIMPLE : MENU_CUSTOM });
	}

	/** Takes an opaque colour and shows it everywhere; 0 shows "none". */
	void setColor(int color) {
		// 0 stays 0, and any other value gets its alpha forced to FF, so palette entries and
		// slider colours compare equal by value.
		mColor = color == 0 ? 0 : (0xFF000000 | color);

		mPreview.setBackgroundColor(mColor);
		mHex.setText(mColor == 0 ? getString(R.string.label_none)
				: String.format(Locale.US, "#%06X", mColor & 0xFFFFFF));

		// setProgress calls onProgressChanged. Without the flag that would call setColor from
		// inside this method with only some bars moved: after red is set, green and blue would
		// still hold the old colour's values, and their mix would overwrite mColor.
		mUpdating = true;
		mBars[0].setProgress(Color.red(mColor));
		mBars[1].setProgress(Color.green(mColor));
		mBars[2].setProgress(Color.blue(mColor));
		mUpdating = false;

		// Refreshing the grid moves the highlight frame to the entry equal to the new colour, if
		// there is one.
		mPaletteAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putBoolean("allowEmpty", mAllowEmpty);
		outState.putInt("color", mColor);
		super.onSaveInstanceState(outState);
	}

	class PaletteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return PALETTE.length;
		}

		@Override
		public Object getItem(int position) {
			return PALETTE[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FrameLayout frame = convertView instanceof FrameLayout ? (FrameLayout) convertView
					: new FrameLayout(ColorSelectionActivity.this);
			final int margin = Utils.scale(ColorSelectionActivity.this, 4);
			// The padding leaves a 4 pixel border of the frame's background around the swatch, and
			// that border is how the highlight shows.
			frame.setPadding(margin, margin, margin, margin);
			frame.setMinimumHeight(Utils.scale(ColorSelectionActivity.this, 56));
			// the chosen colour gets a frame in the highlight colour
			frame.setBackgroundColor(PALETTE[position] == mColor ? mTheme.getColor(8) : 0);

			// A reused frame already holds its swatch as the first child; only a new frame gets
			// one added.
			View swatch = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
			if (swatch == null) {
				swatch = new View(ColorSelectionActivity.this);
				frame.addView(swatch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						Utils.scale(ColorSelectionActivity.this, 48)));
			}
			swatch.setBackgroundColor(PALETTE[position]);
			return frame;
		}
	}
}

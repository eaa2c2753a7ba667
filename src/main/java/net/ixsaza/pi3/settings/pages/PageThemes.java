/*
 * Lists five themes on a settings page, each as a row with a small preview image, and makes the
 * tapped theme the active one. Only the row for theme index 4 gets a popup menu for editing,
 * resetting, exporting and importing its colors. Each path that changes colors re-applies the
 * active theme through ThemePrefs and then calls onThemeChanged on the activity. Editing runs in a
 * separate activity, whose successful result comes back through onActivityResult.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.mainview.editors.ThemeEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

public class PageThemes extends GroupedListAdapter implements SettingsPage.SettingsPageAdapter, AdapterView.OnItemClickListener{

	SettingsActivity mParent;
	SettingsPage mPage;

	public PageThemes(SettingsActivity activity, SettingsPage page)
	{
		super (activity, page.mListView, null);

		mParent = activity;
		mPage = page;

		// The page's list view sends its clicks here, so onItemClick can switch themes.
		page.mListView.setOnItemClickListener(this);

		//Themes
		GroupedListGroup g = new GroupedListGroup(this, null, null, false, false, null, null);
		// Theme indices 0 to 4 each become one row; the index is both the lookup into THEME_NAMES
		// and the item's cookie.
		for (int i = 0; i < 5; i++) addTheme(g, i);
		mGroups.add(g);
	}

	@Override
	public void refresh(){
		// This page has no action bar commands, so the menu is hidden and itemSelected does
		// nothing.
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override
	public int getPage(){
		return 8;
	}

	@Override
	public void onResume() {
	}

	private void addTheme(GroupedListGroup g, int index)
	{
		GroupedListItem i = new GroupedListItem(0, mParent.getString(ThemePrefs.THEME_NAMES[index]), (Integer)index);
		i.mDrawable = new ThemePreviewDrawable(index);
		g.add(i);
	}

	@Override
	public void itemSelected(int item) {
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent){

		View v = super.getView(position, convertView, parent);

		if (v instanceof ItemView){
			ItemView iv = (ItemView)v;
			Object o = iv.getItem().mCookie;
			if (o != null){
				if (o instanceof Integer){
					int id = (Integer)o;
					// Marks the row whose index equals the active theme.
					iv.setMarked(id == ThemePrefs.getInstance(mParent).getActiveTheme());

					//Only theme 4 can be edited, reset, exported & imported
					if (id == 4){
						iv.getMenuButton().setVisibility(View.VISIBLE);
						// Labels and command ids are matched by position, so the 0 in the middle
						// pairs with the 0 label.
						iv.setMenuInfo(mParent.getPopupWrapper(), UtilsText.getStringArray(mParent, new int[] {R.string.menu_edit, R.string.menu_reset, 0, R.string.menu_export, R.string.menu_import}),
								new int[] {7004, 7015, 0, 8100, 8101}, new PopupEngine.BasicMenuListener() {
							@Override
							public void itemSelected(int item) {
								if (item == 7004){
									Intent i = new Intent(mParent, ThemeEditorActivity.class);
									mParent.startActivityForResult(i, 153);
								}
								else if (item == 7015){
									ListDialog.simpleSelectItem(mParent, R.string.title_reset_to, R.string.message_select_theme_to_reset, UtilsText.getStringArray(mParent, ThemePrefs.STANDARD_THEME_NAMES), null, new ListDialog.OnItemSelected() {
										@Override
										public void onItemSelected(int index) {
											ThemePrefs.setDefaultColors(mParent.getPrefs(), index);
											// Setting the active theme to itself re-applies it, so
											// the colors just reset take effect before the
											// activity is told.
											ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
											mParent.onThemeChanged();
										}
									});
								}
								else if (item == 8100){

									// The returned file name is put into the confirmation message.
									String fName = ThemePrefs.getInstance(mParent).exportToFile();
									Utils.showOkDialog(mParent, R.string.title_theme_export, String.format(mParent.getString(R.string.message_theme_export_template), fName));
								}
								else if (item == 8101){
									ThemePrefs.getInstance(mParent).importFromFile(mParent, new Runnable() {
										@Override
										public void run() {
											ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
											mParent.onThemeChanged();
										}
									});
								}
							}
						});
					}
					else{
						// Row views are recycled, so a view that once showed theme 4 would keep a
						// visible menu button unless it is hidden here.
						iv.getMenuButton().setVisibility(View.GONE);
					}
				}
			}
		}
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// 153 is the request code used when opening ThemeEditorActivity; only an OK result
		// re-applies the edited theme.
		if (resultCode == Activity.RESULT_OK && requestCode == 153){
			ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
			mParent.onThemeChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object o = getItem(position);
		if (o instanceof GroupedListItem){

			GroupedListItem item = (GroupedListItem)o;
			if (item.mCookie instanceof Integer){
				int themeId = (Integer)item.mCookie;
				ThemePrefs.getInstance(mParent).setActiveTheme(themeId);
				mParent.onThemeChanged();
			}
		}
	}

	class ThemePreviewDrawable extends Drawable{

		int[] ELEMENTS = new int[]{R.drawable.theme_header_bg, R.drawable.theme_items_bg, R.drawable.theme_header, R.drawable.theme_items};
		/**
		 * Each element is tinted with the theme color whose key sits at the same index here.
		 */
		int[] COLORS = new int[]{2, 1, 16, 4};

		Drawable[] mElements = new Drawable[ELEMENTS.length];
		Paint mPaint;
		/**
		 * A padding of p leaves p on the left, 2p on the right and p/2 above and below the image,
		 * matching the intrinsic size below.
		 */
		int mPadding = Utils.scale(mParent, 4);

		public ThemePreviewDrawable(int theme)
		{
			ThemePrefs prefs = ThemePrefs.getInstance(mParent);

			SparseIntArray colors = ThemePrefs.getThemeColors(mParent, theme);
			for (int i = 0; i < ELEMENTS.length; i++){
				// The element colors come from the previewed theme, while the border color below
				// comes from the current ThemePrefs instance.
				mElements[i] = new FilteredDrawable(mParent, ELEMENTS[i], colors.get(COLORS[i]));
			}

			mPaint = new Paint();
			mPaint.setColor(prefs.getColor(3));
		}

		@Override
		public void draw(Canvas canvas) {

			// All four elements share the first element's size and bounds, so they are drawn
			// stacked in array order.
			int w = mElements[0].getIntrinsicWidth();
			int h = mElements[0].getIntrinsicHeight();

			for (int i = 0; i < ELEMENTS.length; i++){
				mElements[i].setBounds(mPadding, mPadding / 2, mPadding + w, mPadding / 2 + h);
				mElements[i].draw(canvas);
			}

			// The four lines outline the image, with the right and bottom edges one pixel inside
			// so they fall on its last column and row.
			canvas.drawLine(mPadding, mPadding / 2 , mPadding + w - 1, mPadding / 2, mPaint);
			canvas.drawLine(mPadding + w - 1, mPadding / 2 , mPadding + w - 1, mPadding / 2 + h - 1, mPaint);
			canvas.drawLine(mPadding, mPadding / 2 , mPadding, mPadding / 2 + h - 1, mPaint);
			canvas.drawLine(mPadding, mPadding / 2 + h - 1, mPadding + w - 1, mPadding / 2 + h - 1, mPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public int getIntrinsicWidth()
		{
			// With a 40x30 element and mPadding 8 the drawable is 64x38, and the image sits at x 8
			// to 48 and y 4 to 34.
			return mElements[0].getIntrinsicWidth() + mPadding * 3;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return mElements[0].getIntrinsicHeight() + mPadding;
		}
	}
}

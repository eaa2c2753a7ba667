/*
 * Builds a horizontal list row of a square icon, a name that takes the spare width and a menu
 * button, and turns a tap on that button into a popup menu. The constructor adds the three
 * children in that order and sizes the icon and button from one scaled 40-unit measure. showMenu
 * reads the subclass's label ids and command values, resolves the labels to text and hands both
 * arrays, with the subclass's listener, to PopupEngine at a point beside the button. Label i goes
 * with command i.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.controls.drawables.MenuDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * A list row of an icon, a name and a menu button. The menu button opens the row's menu
 * (getMenuLabels / getMenuCommands) as a popup on the given wrapper; the choice goes to
 * getMenuListener().
 */
public abstract class IconMenuListItem extends LinearLayout {
	protected ImageView mIcon;
	protected TextView mName;
	protected ImageButton mMenu;
	protected SpannableStringBuilder mBuilder;
	/**
	 * Side of the square icon and the base width of the menu button.
	 */
	protected int mButtonSize;
	protected View mPopupWrapper;

	public IconMenuListItem(Context context, Drawable menuDrawable, View popupWrapper) {
		super(context);
		mPopupWrapper = popupWrapper;
		mBuilder = new SpannableStringBuilder();
		mButtonSize = Utils.scale(context, 40);

		ThemePrefs theme = ThemePrefs.getInstance(context);
		int padding = Utils.scale(context, 6);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Button size plus top and bottom padding, so the row is never shorter than the button it
		// holds.
		setMinimumHeight(mButtonSize + 2 * padding);
		// No right padding, so the menu button reaches the row's right edge.
		setPadding(padding, padding, 0, padding);
		setBackgroundColor(Color.TRANSPARENT);

		mIcon = new ImageView(context);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(mIcon, new LinearLayout.LayoutParams(mButtonSize, mButtonSize));

		mName = new TextView(context);
		mName.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mName.setGravity(Gravity.CENTER_VERTICAL);
		mName.setPadding(padding * 2, 0, padding, 0);
		// Zero width with weight 1: the name gets whatever width the icon and the button leave.
		addView(mName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mMenu = new ImageButton(context);
		mMenu.setImageDrawable(menuDrawable != null ? menuDrawable : new MenuDrawable(context));
		mMenu.setBackgroundDrawable(theme.getButtonBg());
		mMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
		// The button is one padding wider than the icon and fills the row's height, which gives it
		// a larger touch area.
		addView(mMenu, new LinearLayout.LayoutParams(mButtonSize + padding, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public abstract int[] getMenuLabels();
	public abstract int[] getMenuCommands();
	public abstract PopupEngine.MenuListener getMenuListener();

	void showMenu(View button) {
		int[] labelRes = getMenuLabels();
		int[] commands = getMenuCommands();
		// A subclass without a menu, or a row built without a wrapper, gets no popup on tap.
		if (labelRes == null || commands == null || mPopupWrapper == null)
			return;
		CharSequence[] labels = new CharSequence[labelRes.length];
		// A label id of 0 becomes an empty string, which PopupEngine draws as a separator when its
		// command is also 0.
		for (int i = 0; i < labelRes.length; i++)
			labels[i] = labelRes[i] == 0 ? "" : getContext().getText(labelRes[i]);

		// The menu opens up and to the left of the button's top right corner, in the wrapper's
		// coordinates.
		int[] from = new int[2];
		int[] to = new int[2];
		button.getLocationInWindow(from);
		mPopupWrapper.getLocationInWindow(to);
		// Button's top right corner in wrapper coordinates: a 48 px button at window (300, 500) in
		// a wrapper at (0, 80) gives (348, 420), where UP_LEFT puts the menu's bottom right
		// corner.
		Point p = new Point(from[0] - to[0] + button.getWidth(), from[1] - to[1]);
		PopupEngine.showPopupMenu(mPopupWrapper, labels, commands, p, PopupEngine.MenuDirection.UP_LEFT,
				getMenuListener());
	}
}

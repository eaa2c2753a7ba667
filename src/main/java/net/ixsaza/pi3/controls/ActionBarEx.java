package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.BoundedColorDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * The screen's action bar, at the top or the bottom of the window. From left to right it holds the
 * buttons added with addButton (a title button takes the free width), the filler control, the
 * optional buttons and the menu button, which opens the menu set with setMenu as a popup whose
 * choices go to the bar's {@link PopupEngine.MenuListener}.
 */
public class ActionBarEx extends LinearLayout {

	/** Height of the bar and smallest width of a button, in pixels. */
	public int MIN_BUTTON_SIZE;

	View mPopupWrapper;
	boolean mOnTop;
	PopupEngine.MenuListener mListener;
	ThemePrefs mTheme;

	ArrayList<BarButton> mButtons;
	ArrayList<BarButton> mOptionalButtons;
	View mFiller;
	ImageButton mMenuButton;
	BarButton mMenuReplacement;

	CharSequence[] mMenuLabels;
	int[] mMenuCommands;

	boolean mCompactMode;
	boolean mEvenButtons;
	int mLandscapePadding;
	boolean mMenuLandscapePadding;

	Paint mSeparatorPaint;

	public ActionBarEx(Context context, View popupWrapper, boolean onTop, PopupEngine.MenuListener listener) {
		super(context);
		mPopupWrapper = popupWrapper;
		mOnTop = onTop;
		mListener = listener;
		mTheme = ThemePrefs.getInstance(context);

		mButtons = new ArrayList<BarButton>();
		mOptionalButtons = new ArrayList<BarButton>();

		MIN_BUTTON_SIZE = Utils.scale(context, 44);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(MIN_BUTTON_SIZE);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN));

		mSeparatorPaint = new Paint();
		mSeparatorPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HEADER_SEPARATORS));
		mSeparatorPaint.setStrokeWidth(1);

		mMenuButton = new ImageButton(context);
		mMenuButton.setImageResource(R.drawable.btn_menu);
		mMenuButton.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
		mMenuButton.setBackgroundDrawable(mTheme.getButtonBg());
		mMenuButton.setMinimumWidth(MIN_BUTTON_SIZE);
		mMenuButton.setMinimumHeight(MIN_BUTTON_SIZE);
		mMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});

		rebuild();
	}

	public boolean isOnTop() {
		return mOnTop;
	}

	/**
	 * Called before the menu opens, so the owner can set the menu's current items.
	 */
	protected void menuWillShow() {
	}

	/**
	 * Opens the menu, or closes the open popup when one is shown (the menu button toggles).
	 */
	public void showMenu() {
		PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mPopupWrapper);
		if (container != null && container.dismissMenu())
			return;
		if (mMenuReplacement == null && mMenuButton.getVisibility() != View.VISIBLE)
			return;
		menuWillShow();
		if (mMenuLabels == null || mMenuLabels.length == 0)
			return;
		showAnchoredMenu(mMenuReplacement != null ? mMenuReplacement : mMenuButton, mMenuLabels, mMenuCommands, mListener);
	}

	/**
	 * Hides the menu button; its space goes to the other controls. setMenu shows it again.
	 */
	public void hideMenu() {
		mMenuButton.setVisibility(View.GONE);
	}

	/**
	 * Label ids and commands are paired by index; label 0 with command 0 is a separator.
	 */
	public void setMenu(int[] labelRes, int[] commands) {
		CharSequence[] labels = new CharSequence[labelRes.length];
		for (int i = 0; i < labelRes.length; i++)
			labels[i] = labelRes[i] == 0 ? "" : getContext().getText(labelRes[i]);
		setMenuItems(labels, commands);
	}

	public void setMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
		CharSequence[] labelArray = new CharSequence[labels.size()];
		int[] commandArray = new int[labels.size()];
		for (int i = 0; i < labelArray.length; i++) {
			labelArray[i] = labels.get(i);
			commandArray[i] = i < commands.size() ? commands.get(i) : 0;
		}
		setMenuItems(labelArray, commandArray);
	}

	public void setMenuInt(ArrayList<Integer> labelRes, ArrayList<Integer> commands) {
		int[] labels = new int[labelRes.size()];
		int[] commandArray = new int[labelRes.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = labelRes.get(i);
			commandArray[i] = i < commands.size() ? commands.get(i) : 0;
		}
		setMenu(labels, commandArray);
	}

	void setMenuItems(CharSequence[] labels, int[] commands) {
		mMenuLabels = labels;
		mMenuCommands = commands;
		mMenuButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a menu of its own under (or above, for a bottom bar) one of the bar's buttons.
	 */
	public void showButtonMenu(BarButton button, int[] labelRes, int[] commands, PopupEngine.MenuListener listener) {
		if (labelRes == null || commands == null)
			return;
		CharSequence[] labels = new CharSequence[labelRes.length];
		for (int i = 0; i < labelRes.length; i++)
			labels[i] = labelRes[i] == 0 ? "" : getContext().getText(labelRes[i]);
		showAnchoredMenu(button, labels, commands, listener);
	}

	void showAnchoredMenu(View anchor, CharSequence[] labels, int[] commands, PopupEngine.MenuListener listener) {
		Point p;
		PopupEngine.MenuDirection direction;
		// A top bar opens the menu downward from the anchor's bottom right corner, a bottom bar
		// upward from its top right corner.
		if (mOnTop) {
			p = new Point(anchor.getRight(), anchor.getBottom());
			direction = PopupEngine.MenuDirection.DOWN_LEFT;
		} else {
			p = new Point(anchor.getRight(), anchor.getTop());
			direction = PopupEngine.MenuDirection.UP_LEFT;
		}
		if (mPopupWrapper != null) {
			int[] bar = new int[2];
			int[] wrapper = new int[2];
			getLocationInWindow(bar);
			mPopupWrapper.getLocationInWindow(wrapper);
			p.offset(bar[0] - wrapper[0], bar[1] - wrapper[1]);
		}
		PopupEngine.showPopupMenu(mPopupWrapper, labels, commands, p, direction, listener);
	}

	/**
	 * Puts the button where the menu button was; the menu itself still opens with the menu key.
	 */
	public void replaceMenu(BarButton button) {
		mMenuReplacement = button;
		rebuild();
	}

	/**
	 * A button with a label and an icon, not yet on the bar. iconFirst puts the icon before the
	 * label (Cancel, Done), false after it (Next, Finish).
	 */
	public BarButton getTextButton(boolean iconFirst, int textRes, int iconRes, OnClickListener listener) {
		BarButton button = new BarButton(getContext(), this, iconRes, getContext().getText(textRes), iconFirst, false);
		button.setOnClickListener(listener);
		return button;
	}

	public BarButton getIconButton(int iconRes, OnClickListener listener) {
		BarButton button = new BarButton(getContext(), this, iconRes, null, true, false);
		button.setOnClickListener(listener);
		return button;
	}

	public BarButton addIconButton(int iconRes, OnClickListener listener) {
		BarButton button = getIconButton(iconRes, listener);
		addButton(button);
		return button;
	}

	/**
	 * The screen title; it takes the width the other controls leave.
	 */
	public BarButton addTitleButton(int textRes) {
		BarButton button = new BarButton(getContext(), this, 0, getContext().getText(textRes), true, true);
		addButton(button);
		return button;
	}

	public void addButton(BarButton button) {
		mButtons.add(button);
		rebuild();
	}

	public void removeButton(BarButton button) {
		mButtons.remove(button);
		mOptionalButtons.remove(button);
		if (mMenuReplacement == button)
			mMenuReplacement = null;
		rebuild();
	}

	/**
	 * Optional buttons sit between the filler and the menu button.
	 */
	public void addOptionalButton(BarButton button) {
		mOptionalButtons.add(button);
		rebuild();
	}

	/**
	 * The optional button whose view tag equals the given tag, or null.
	 */
	public BarButton getOptionalButton(String tag) {
		for (BarButton button : mOptionalButtons) {
			if (tag != null && tag.equals(button.getTag()))
				return button;
		}
		return null;
	}

	public void removeOptionalButtons() {
		mOptionalButtons.clear();
		rebuild();
	}

	/**
	 * The control that fills the free width (a search field, a tab bar, a status text); null
	 * removes it.
	 */
	public void setFillerControl(View view) {
		mFiller = view;
		rebuild();
	}

	/**
	 * Removes all buttons, optional buttons and the filler; the menu stays.
	 */
	public void clear() {
		mButtons.clear();
		mOptionalButtons.clear();
		mFiller = null;
		rebuild();
	}

	/**
	 * In compact mode the buttons take only their own width; otherwise, on a bar without a title
	 * or filler, they share the width evenly.
	 */
	public void setCompactMode(boolean compact) {
		mCompactMode = compact;
		rebuild();
	}

	/**
	 * With even buttons the optional buttons and the menu share the width the filler leaves.
	 */
	public void setEvenButtons(boolean even) {
		mEvenButtons = even;
		rebuild();
	}

	/**
	 * In landscape the bar's buttons move in from the left edge; returns the padding unit in
	 * pixels (0 in portrait), of which the bar uses three times, as callers do for their content.
	 */
	public int enableLandscapePadding(boolean enable) {
		mLandscapePadding = enable && Utils.isLandscape(getContext()) ? Utils.scale(getContext(), 8) : 0;
		applyPadding();
		return mLandscapePadding;
	}

	/**
	 * Moves the menu in from the right edge by the same landscape padding.
	 */
	public void enableMenuLandscapePadding(boolean enable) {
		mMenuLandscapePadding = enable;
		applyPadding();
	}

	void applyPadding() {
		setPadding(3 * mLandscapePadding, 0, mMenuLandscapePadding ? 3 * mLandscapePadding : 0, 0);
	}

	/**
	 * Lays the controls out again in their order: buttons, filler, optional buttons, menu.
	 */
	void rebuild() {
		removeAllViews();

		boolean hasFill = mFiller != null;
		for (BarButton button : mButtons)
			hasFill |= button.mTitle;

		for (BarButton button : mButtons) {
			if (button.mTitle)
				addControl(button, true);
			else
				addControl(button, !(mCompactMode || hasFill));
		}

		if (mFiller != null)
			addControl(mFiller, !mEvenButtons);

		for (BarButton button : mOptionalButtons)
			addControl(button, mEvenButtons);

		if (mMenuReplacement != null)
			addControl(mMenuReplacement, !(mCompactMode || hasFill));
		else
			addControl(mMenuButton, mEvenButtons);
	}

	void addControl(View view, boolean stretch) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup && parent != this)
			((ViewGroup) parent).removeView(view);
		LinearLayout.LayoutParams params = stretch
				? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(view, params);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Thin separators between neighbouring controls, a quarter of the height from each edge.
		int top = getHeight() / 4;
		int bottom = getHeight() - top;
		View last = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE || child.getWidth() == 0)
				continue;
			if (last != null)
				canvas.drawLine(child.getLeft(), top, child.getLeft(), bottom, mSeparatorPaint);
			last = child;
		}
	}

	/**
	 * A button of the bar: an icon, a label, or both. A selectable button shows its active state
	 * (a toggle such as bold or the drawing tool).
	 */
	public static class BarButton extends LinearLayout {
		ImageView mIcon;
		TextView mText;
		boolean mTitle;
		boolean mSelectable;
		boolean mActive;
		ThemePrefs mTheme;

		BarButton(Context context, ActionBarEx bar, int iconRes, CharSequence text, boolean iconFirst, boolean title) {
			super(context);
			mTheme = ThemePrefs.getInstance(context);
			mTitle = title;

			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(title ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER);
			setMinimumWidth(bar.MIN_BUTTON_SIZE);
			setMinimumHeight(bar.MIN_BUTTON_SIZE);
			int padding = Utils.scale(context, 8);
			setPadding(padding, 0, padding, 0);

			int color = mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS);

			mIcon = new ImageView(context);
			mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if (iconRes != 0) {
				Drawable icon = context.getResources().getDrawable(iconRes).mutate();
				mIcon.setImageDrawable(icon);
				mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			} else
				mIcon.setVisibility(View.GONE);
			int iconSize = Utils.scale(context, 28);

			mText = new TextView(context);
			mText.setTextColor(color);
			mText.setSingleLine(true);
			mText.setEllipsize(TextUtils.TruncateAt.END);
			mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, title ? 18 : 16);
			if (title)
				mText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			if (TextUtils.isEmpty(text))
				mText.setVisibility(View.GONE);
			else
				mText.setText(text);
			int gap = iconRes != 0 ? padding / 2 : 0;
			mText.setPadding(iconFirst ? gap : 0, 0, iconFirst ? 0 : gap, 0);

			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					title ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, title ? 1 : 0);
			if (iconFirst) {
				addView(mIcon, iconParams);
				addView(mText, textParams);
			} else {
				addView(mText, textParams);
				addView(mIcon, iconParams);
			}

			if (!title) {
				setClickable(true);
				setBackgroundDrawable(mTheme.getButtonBg());
			}
		}

		public void setText(int textRes) {
			setText(getContext().getText(textRes));
		}

		public void setText(CharSequence text) {
			mText.setText(text);
			mText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		public void setSelectable(boolean selectable) {
			mSelectable = selectable;
			updateLook();
		}

		public void setActive(boolean active) {
			mActive = active;
			updateLook();
		}

		void updateLook() {
			int color = mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS);
			if (mSelectable && mActive) {
				// The same tint TabBarEx gives its active tab.
				setBackgroundDrawable(new BoundedColorDrawable(color & 0x40ffffff));
				mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			} else {
				setBackgroundDrawable(mTheme.getButtonBg());
				mIcon.setColorFilter(mSelectable ? color & 0x80ffffff : color, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}

package net.ixsaza.pi3.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * In-window popups: menus shown at a point, toasts with an optional undo button and full-screen
 * panels. They live in a {@link PopupContainer} that wraps an activity's content view (see
 * {@link #wrapContentView(View)}); the back key closes an open menu first, then a full-screen panel.
 */
public class PopupEngine {

	/**
	 * Which way the menu opens from its point: DOWN_RIGHT puts the menu's top left corner on the
	 * point, DOWN_LEFT its top right corner and UP_LEFT its bottom right corner.
	 */
	public enum MenuDirection {
		DOWN_RIGHT, DOWN_LEFT, UP_LEFT
	}

	/**
	 * Receives the choice of a popup menu. A value with a submenu opens that submenu instead of
	 * being selected; checkable values show their check state.
	 */
	public interface MenuListener {
		boolean hasSubmenu(int value);
		CharSequence[] getSubmenuLabels(int value);
		int[] getSubmenuValues(int value);
		void itemSelected(int value);
		boolean isCheckable(int value);
		boolean isChecked(int value);
		void menuDismissed();
	}

	/**
	 * A listener with no submenus and no check marks that ignores every choice; subclasses
	 * override itemSelected.
	 */
	public static class BasicMenuListener implements MenuListener {
		@Override
		public boolean hasSubmenu(int value) {
			return false;
		}

		@Override
		public CharSequence[] getSubmenuLabels(int value) {
			return null;
		}

		@Override
		public int[] getSubmenuValues(int value) {
			return null;
		}

		@Override
		public void itemSelected(int value) {
		}

		@Override
		public boolean isCheckable(int value) {
			return false;
		}

		@Override
		public boolean isChecked(int value) {
			return false;
		}

		@Override
		public void menuDismissed() {
		}
	}

	/**
	 * Wraps the content in a container able to show popups over it; the result is what the
	 * activity sets as its content view and what the other calls take as the wrapper.
	 */
	public static View wrapContentView(View content) {
		PopupContainer container = new PopupContainer(content.getContext());
		container.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return container;
	}

	/**
	 * The container of the given wrapper: the view itself, the nearest enclosing container, or
	 * else the first container in the view's window. Null when there is none.
	 */
	public static PopupContainer getContainerFromWrapper(View wrapper) {
		if (wrapper == null)
			return null;
		if (wrapper instanceof PopupContainer)
			return (PopupContainer) wrapper;
		ViewParent parent = wrapper.getParent();
		while (parent != null) {
			if (parent instanceof PopupContainer)
				return (PopupContainer) parent;
			parent = parent.getParent();
		}
		return findContainer(wrapper.getRootView());
	}

	private static PopupContainer findContainer(View view) {
		if (view instanceof PopupContainer)
			return (PopupContainer) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				PopupContainer found = findContainer(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static void showPopupMenu(View wrapper, CharSequence[] labels, int[] values, Point point,
			MenuDirection direction, MenuListener listener) {
		showPopupMenu(wrapper, null, labels, values, point, direction, listener);
	}

	/**
	 * Shows a menu at a point given in the wrapper's coordinates. A null, empty or "-" label with
	 * value 0 is a separator. A label made of '~'-joined resource ids is one row of buttons whose
	 * values are value, value + 1, and so on.
	 */
	public static void showPopupMenu(View wrapper, CharSequence title, CharSequence[] labels, int[] values,
			Point point, MenuDirection direction, MenuListener listener) {
		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null)
			return;
		container.showMenu(title, labels, values, point, direction, listener);
	}

	public static void showToast(View wrapper, CharSequence text, long millis) {
		showToast(wrapper, text, 0, null, millis);
	}

	/**
	 * Shows a short message at the bottom of the window for the given time. With an icon and an
	 * undo runnable the message carries a button that hides it and runs the runnable.
	 */
	public static void showToast(View wrapper, CharSequence text, int iconRes, Runnable undo, long millis) {
		PopupContainer container = getContainerFromWrapper(wrapper);
		if (container == null) {
			// Without a container the system toast shows the text; an undo cannot be offered.
			if (wrapper != null)
				Toast.makeText(wrapper.getContext(), text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			return;
		}
		container.showToast(text, iconRes, undo, millis);
	}

	/**
	 * The frame that hosts the popups above the wrapped content. Child order: the content, an
	 * optional full-screen panel, then the menu layer and the toast on top.
	 */
	public static class PopupContainer extends FrameLayout {
		ThemePrefs mTheme;

		FrameLayout mMenuLayer;
		View mMenuView;
		MenuListener mMenuListener;
		Point mMenuPoint;
		MenuDirection mMenuDirection;

		View mFullScreenView;
		Runnable mFullScreenClose;

		View mToastView;
		Runnable mToastHide;

		public PopupContainer(Context context) {
			super(context);
			mTheme = ThemePrefs.getInstance(context);
		}

		/**
		 * Back closes an open menu first, then an open full-screen panel; false when neither is
		 * open, so the caller handles the key.
		 */
		public boolean onBackPressed() {
			if (dismissMenu())
				return true;
			if (mFullScreenView != null) {
				dismissFullScreenView();
				return true;
			}
			return false;
		}

		/**
		 * Closes the open menu, telling its listener; true if a menu was open.
		 */
		public boolean dismissMenu() {
			if (mMenuLayer == null)
				return false;
			removeView(mMenuLayer);
			mMenuLayer = null;
			mMenuView = null;
			MenuListener listener = mMenuListener;
			mMenuListener = null;
			if (listener != null)
				listener.menuDismissed();
			return true;
		}

		/**
		 * Shows a view over the whole container but the given top and bottom strips (e.g. the
		 * action bar stays usable). onClose runs once, when the view is dismissed.
		 */
		public void showFullScreen(View view, int topPadding, int bottomPadding, Runnable onClose) {
			dismissMenu();
			dismissFullScreenView();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			params.topMargin = topPadding;
			params.bottomMargin = bottomPadding;
			mFullScreenView = view;
			mFullScreenClose = onClose;
			// Above the content, below menus and toasts.
			addView(view, Math.min(1, getChildCount()), params);
		}

		public void dismissFullScreenView() {
			if (mFullScreenView == null)
				return;
			removeView(mFullScreenView);
			mFullScreenView = null;
			Runnable onClose = mFullScreenClose;
			mFullScreenClose = null;
			if (onClose != null)
				onClose.run();
		}

		void showMenu(CharSequence title, CharSequence[] labels, int[] values, Point point,
				MenuDirection direction, MenuListener listener) {
			dismissMenu();
			if (labels == null || labels.length == 0)
				return;

			mMenuListener = listener;
			mMenuPoint = point == null ? new Point(0, 0) : new Point(point);
			mMenuDirection = direction == null ? MenuDirection.DOWN_RIGHT : direction;

			// A full-size transparent layer: a touch outside the menu closes it.
			mMenuLayer = new FrameLayout(getContext());
			mMenuLayer.setClickable(true);
			mMenuLayer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissMenu();
				}
			});
			addView(mMenuLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			setMenuView(buildMenuView(title, labels, values));
		}

		/**
		 * Replaces the menu in the layer (first menu or a submenu) and places it by the point and
		 * direction, kept inside the container.
		 */
		void setMenuView(View menu) {
			if (mMenuView != null)
				mMenuLayer.removeView(mMenuView);
			mMenuView = menu;

			int width = getWidth();
			int height = getHeight();
			if (width == 0 || height == 0) {
				// Not laid out yet: the window's size stands in.
				DisplayMetrics dm = getResources().getDisplayMetrics();
				width = dm.widthPixels;
				height = dm.heightPixels;
			}
			int maxWidth = Math.max(Utils.scale(getContext(), 100), width - 2 * Utils.scale(getContext(), 8));
			menu.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			int w = Math.max(menu.getMeasuredWidth(), Math.min(maxWidth, Utils.scale(getContext(), 180)));
			int h = menu.getMeasuredHeight();

			int left = mMenuPoint.x;
			int top = mMenuPoint.y;
			if (mMenuDirection == MenuDirection.DOWN_LEFT || mMenuDirection == MenuDirection.UP_LEFT)
				left -= w;
			if (mMenuDirection == MenuDirection.UP_LEFT)
				top -= h;
			left = Math.max(0, Math.min(left, width - w));
			top = Math.max(0, Math.min(top, height - h));

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = left;
			params.topMargin = top;
			mMenuLayer.addView(menu, params);
		}

		View buildMenuView(CharSequence title, CharSequence[] labels, int[] values) {
			Context context = getContext();
			int padding = Utils.scale(context, 12);
			int rowHeight = Utils.scale(context, 44);

			ScrollView scroller = new ScrollView(context);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(mTheme.getColor(ThemePrefs.COLOR_BG_MENU));
			bg.setStroke(Math.max(1, Utils.scale(context, 1)), mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			scroller.setBackgroundDrawable(bg);
			scroller.setVerticalFadingEdgeEnabled(false);

			LinearLayout list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			scroller.addView(list, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if (!TextUtils.isEmpty(title)) {
				TextView titleView = new TextView(context);
				titleView.setText(title);
				titleView.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT_FADED));
				titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				titleView.setPadding(padding, padding / 2, padding, padding / 2);
				list.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				list.addView(getSeparator(context));
			}

			for (int i = 0; i < labels.length; i++) {
				CharSequence label = labels[i];
				final int value = (values != null && i < values.length) ? values[i] : 0;

				if (value == 0 && (TextUtils.isEmpty(label) || "-".equals(label.toString()))) {
					list.addView(getSeparator(context));
					continue;
				}

				if (label != null && TextUtils.indexOf(label, '~') >= 0) {
					list.addView(buildButtonRow(context, label.toString(), value, rowHeight),
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
					continue;
				}

				TextView item = new TextView(context);
				item.setText(label);
				item.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				item.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				item.setMinHeight(rowHeight);
				item.setPadding(padding, 0, padding, 0);
				item.setBackgroundDrawable(mTheme.getButtonBg());
				item.setCompoundDrawablePadding(padding);
				MenuListener listener = mMenuListener;
				if (listener != null && listener.hasSubmenu(value)) {
					item.setText(TextUtils.concat(label, "  \u203a"));
				} else if (listener != null && listener.isCheckable(value)) {
					Drawable check = getResources().getDrawable(listener.isChecked(value)
							? R.drawable.btn_check_on : R.drawable.btn_check_off).mutate();
					check.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
					int size = Utils.scale(context, 24);
					check.setBounds(0, 0, size, size);
					item.setCompoundDrawables(null, null, check, null);
				}
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						menuItemClicked(value);
					}
				});
				list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return scroller;
		}

		/**
		 * One row of equal buttons from a '~'-joined list of resource ids (a drawable gives an
		 * icon, a string its text; anything else is shown as written). Button i has value + i.
		 */
		View buildButtonRow(Context context, String label, int value, int rowHeight) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			String[] parts = label.split("~");
			Resources res = getResources();
			for (int i = 0; i < parts.length; i++) {
				final int partValue = value + i;
				View button = null;
				try {
					int id = Integer.parseInt(parts[i].trim());
					String type = res.getResourceTypeName(id);
					if ("drawable".equals(type)) {
						ImageView image = new ImageView(context);
						Drawable d = res.getDrawable(id).mutate();
						d.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
						image.setImageDrawable(d);
						image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						int pad = Utils.scale(context, 8);
						image.setPadding(pad, pad, pad, pad);
						button = image;
					} else if ("string".equals(type)) {
						button = getRowText(context, res.getText(id));
					}
				} catch (NumberFormatException e) {
				} catch (Resources.NotFoundException e) {
				}
				if (button == null)
					button = getRowText(context, parts[i]);
				button.setBackgroundDrawable(mTheme.getButtonBg());
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						menuItemClicked(partValue);
					}
				});
				row.addView(button, new LinearLayout.LayoutParams(0, rowHeight, 1));
			}
			return row;
		}

		TextView getRowText(Context context, CharSequence text) {
			TextView view = new TextView(context);
			view.setText(text);
			view.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view.setGravity(Gravity.CENTER);
			view.setSingleLine(true);
			return view;
		}

		View getSeparator(Context context) {
			View separator = new View(context) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// No width of its own, so the menu is as wide as its labels; the list
					// stretches it to the menu's width.
					setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
							? MeasureSpec.getSize(widthMeasureSpec) : 0,
							getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
				}
			};
			separator.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Math.max(1, Utils.scale(context, 1))));
			return separator;
		}

		/**
		 * A value with a submenu replaces the menu with that submenu; any other value closes the
		 * menu and goes to the listener.
		 */
		void menuItemClicked(int value) {
			MenuListener listener = mMenuListener;
			if (listener == null)
				return;
			if (listener.hasSubmenu(value)) {
				CharSequence[] labels = listener.getSubmenuLabels(value);
				if (labels != null && labels.length != 0) {
					setMenuView(buildMenuView(null, labels, listener.getSubmenuValues(value)));
					return;
				}
			}
			dismissMenu();
			listener.itemSelected(value);
		}

		void showToast(CharSequence text, int iconRes, final Runnable undo, long millis) {
			hideToast();
			Context context = getContext();
			int padding = Utils.scale(context, 12);

			LinearLayout toast = new LinearLayout(context);
			toast.setOrientation(LinearLayout.HORIZONTAL);
			toast.setGravity(Gravity.CENTER_VERTICAL);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0xe0303030);
			bg.setCornerRadius(Utils.scale(context, 4));
			toast.setBackgroundDrawable(bg);
			toast.setPadding(padding, padding / 2, padding / 2, padding / 2);
			toast.setMinimumHeight(Utils.scale(context, 44));

			TextView label = new TextView(context);
			label.setText(text);
			label.setTextColor(Color.WHITE);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			label.setPadding(0, 0, padding / 2, 0);
			toast.addView(label);

			if (undo != null) {
				ImageButton undoButton = new ImageButton(context);
				if (iconRes != 0) {
					Drawable icon = getResources().getDrawable(iconRes).mutate();
					icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
					undoButton.setImageDrawable(icon);
				}
				undoButton.setBackgroundDrawable(mTheme.getButtonBg());
				int size = Utils.scale(context, 40);
				undoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideToast();
						undo.run();
					}
				});
				toast.addView(undoButton, new LinearLayout.LayoutParams(size, size));
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			params.bottomMargin = Utils.scale(context, 64);
			mToastView = toast;
			addView(toast, params);

			mToastHide = new Runnable() {
				@Override
				public void run() {
					hideToast();
				}
			};
			postDelayed(mToastHide, millis);
		}

		void hideToast() {
			if (mToastHide != null)
				removeCallbacks(mToastHide);
			mToastHide = null;
			if (mToastView != null)
				removeView(mToastView);
			mToastView = null;
		}
	}
}

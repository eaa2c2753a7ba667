package net.ixsaza.pi3.controls;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Test helper: taps the view of a screen that shows a given text (or its nearest clickable
 * parent), as a user would tap an action-bar button or a row.
 */
public class ScreenClicks {
	public static void clickText(Activity activity, int textRes) {
		final String text = activity.getString(textRes);
		final View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("nothing shows \"" + text + "\"");
		View target = view;
		while (target != null && !target.isClickable())
			target = target.getParent() instanceof View ? (View) target.getParent() : null;
		(target == null ? view : target).performClick();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}

package net.ixsaza.pi3.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.shared.Utils;

/**
 * Dialogs that let the user pick one entry of a list of labels with optional icons.
 */
public class ListDialog {

	public interface OnItemSelected {
		void onItemSelected(int item);
	}

	/**
	 * Lets the caller add buttons or other settings to the dialog before it is shown.
	 */
	public interface AlertConfigurator {
		void configureAlert(AlertDialog.Builder alert);
	}

	/**
	 * The callback gets the index of the chosen entry. A message id of 0 shows no message.
	 */
	public static void simpleSelectItem(Context context, int titleRes, int messageRes, CharSequence[] items,
			Drawable[] icons, OnItemSelected listener) {
		selectItem(context, titleRes, messageRes, items, icons, null, null, listener);
	}

	/**
	 * The callback gets values[i] for the chosen entry i.
	 */
	public static void selectItem(Context context, int titleRes, int messageRes, CharSequence[] items,
			Drawable[] icons, int[] values, OnItemSelected listener) {
		selectItem(context, titleRes, messageRes, items, icons, values, null, listener);
	}

	public static void selectItem(Context context, int titleRes, int messageRes, CharSequence[] items,
			Drawable[] icons, final int[] values, AlertConfigurator configurator, final OnItemSelected listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(true);

		if (messageRes != 0) {
			// A message next to a list would hide the list, so title and message go into the
			// title area together.
			int padding = Utils.scale(context, 16);
			LinearLayout header = new LinearLayout(context);
			header.setOrientation(LinearLayout.VERTICAL);
			header.setPadding(padding, padding, padding, padding / 2);
			if (titleRes != 0) {
				TextView title = new TextView(context);
				title.setText(titleRes);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				header.addView(title);
			}
			TextView message = new TextView(context);
			message.setText(messageRes);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			message.setPadding(0, padding / 2, 0, 0);
			header.addView(message);
			builder.setCustomTitle(header);
		} else if (titleRes != 0) {
			builder.setTitle(titleRes);
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, items, icons);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.onItemSelected(values != null ? values[which] : which);
			}
		});

		if (configurator != null)
			configurator.configureAlert(builder);

		builder.show();
	}
}

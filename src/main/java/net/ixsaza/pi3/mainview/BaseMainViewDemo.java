/*
 * Shows a centered help text and a buy/restore button in a vertical layout. Each BaseMainView
 * method is a no-op or returns false, 0, null or an empty list.
 */
package net.ixsaza.pi3.mainview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;

public class BaseMainViewDemo extends LinearLayout implements BaseMainView {
	MainActivity mParent;

	/**
	 * viewName, viewIcon and viewHelp are resource ids. viewHelp supplies the text, and the icon
	 * and name are passed to the parent through onFilterChange once the layout is built.
	 */
	public BaseMainViewDemo(MainActivity parent, int viewName, int viewIcon, int viewHelp) {
		super(parent);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		mParent = parent;

		// Help message
		String apps = parent.getString(viewHelp);

		TextView tv = Utils.getTextView(parent, apps);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(Utils.wrapLayout());
		addView(tv);

		addButton(this, R.string.button_buy_restore,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new runnable is built and run on each click, with the fixed product id
						// and false.
						Runnable trigger = MainActivityUtils.getTriggerPurchasesOnServerRunnable(
								mParent, "net.ixsaza.informant.full", false);
						trigger.run();
					}
				});

		parent.onFilterChange(
				parent.getResources().getDrawable(viewIcon),
				parent.getString(viewName));
	}

	/**
	 * Adds a wrap-sized button with the given string resource to v. Here v is always this view.
	 */
	private void addButton(ViewGroup v, int string, OnClickListener listener) {
		Button b = new Button(v.getContext());
		b.setText(string);
		b.setLayoutParams(Utils.wrapLayout());
		b.setOnClickListener(listener);

		v.addView(b);
	}

	@Override
	public boolean supportsPrinting() {
		return false;
	}

	@Override
	public void print() {
		// Do nothing
	}

	@Override
	public boolean isDateView() {
		return false;
	}

	@Override
	public boolean isDateVisible() {
		return false;
	}

	@Override
	public boolean processMenuCommand(int menuId) {
		return false;
	}

	@Override
	public void prepareMenu(
			ArrayList<CharSequence> menuTitles,
			ArrayList<Integer> menuIds) {

	}

	@Override
	public void setCurrentDay(int day) {
		// Do nothing
	}

	/**
	 * Returns 0 because setCurrentDay keeps no day.
	 */
	@Override
	public int getCurrentDay() {
		return 0;
	}

	@Override
	public boolean consumeBackButton() {
		return false;
	}

	@Override
	public void exitPreview() {
		// Do nothing
	}

	@Override
	public void reloadPreviewModel() {
		// Do nothing
	}

	@Override
	public String getTagFilterKey() {
		return null;
	}

	/**
	 * Returns a new empty list rather than null, so callers can iterate over it without a null
	 * check.
	 */
	@Override
	public ArrayList<BaseModel> getAllModels() {
		return new ArrayList<BaseModel>();
	}
}

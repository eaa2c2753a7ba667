/*
 * Lists the settings pages as a menu and routes taps to the parent activity. The inner adapter
 * builds one group from the activity's parallel PAGES, ICONS, LABELS and COLORIZE arrays, storing
 * each page number as the row's cookie, while position 0 is drawn as a notice card. onItemClick
 * reads that cookie. Some numbers launch other apps or their store pages, some are gated by a demo
 * warning or a purchase check, and the rest call setActivePage. BoxLines is sized whenever the
 * view's size changes and drawn over the rows after they are drawn.
 */
package net.ixsaza.pi3.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.InformantApp;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;

public class SettingsPageList extends ListView implements AdapterView.OnItemClickListener {
	SettingsActivity				mParent;
	BoxLines						mBoxLines;
	SettingsPageListAdapter			mAdapter;

	public SettingsPageList(SettingsActivity context) {
		super(context);
		
		mParent = context;
		
		mBoxLines = new BoxLines(mParent);
		boolean isLandscape = Utils.isLandscape(context);
		// The fourth flag is true only in portrait, so that part of the line drawing depends on
		// orientation.
		mBoxLines.set(false, false, true, !isLandscape);

		ThemePrefs themePrefs = ThemePrefs.getInstance(mParent);
		
		setCacheColorHint(0);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
        setBackgroundColor(themePrefs.getColor(1));
		setFadingEdgeLength(0);
		setSelector(themePrefs.getButtonBg());
		setOverScrollMode(View.OVER_SCROLL_NEVER);

		mAdapter = new SettingsPageListAdapter(mParent, this);
		setAdapter(mAdapter);
	}
	
	public void refresh() {
		mAdapter.refresh();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines needs the current size before dispatchDraw uses it; this runs again after a
		// rotation or resize.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the lines sit on top of the rows.
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> listView, View v, int position, long id) {
		Object item = mAdapter.getItem(position);
		Log.e("position", "> " + position);
		Log.e("item", "> " + item);
		// Only grouped items carry page-number cookies; a tap on any other item does nothing.
		if (item instanceof GroupedListAdapter.GroupedListItem) {
			GroupedListAdapter.GroupedListItem aitem = (GroupedListAdapter.GroupedListItem)item;

			if (aitem.mCookie instanceof Integer) {
				Integer option = (Integer)aitem.mCookie;
				if (option == 24) {
					// Returns without changing the active page.
					Utils.installNewApp(mParent);
                    return;
                } else if (option == 22) {
					// launch the store app, or open its market page
					try {
                        // When the app is not installed the launch intent is null and starting it
                        // throws, so the catch opens the store page instead.
                        Intent appIntent = mParent.getPackageManager().getLaunchIntentForPackage("net.ixsaza.calendarstore");
                        mParent.startActivity(appIntent);
                    } catch (Exception ex) {
                        try {
							// The market: scheme needs a store app; if none handles it, the web
							// store page is opened.
							mParent.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=net.ixsaza.calendarstore")));
						} catch (ActivityNotFoundException e) {
							mParent.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=net.ixsaza.calendarstore")));
						}
                    }
					return;
                } else if (option == 23) {
                    // launch followup, or open its market page
                    try {
                        // Same three-step fallback as option 22, for a different package.
                        Intent appIntent = mParent.getPackageManager().getLaunchIntentForPackage("net.ixsaza.followup");
                        mParent.startActivity(appIntent);
                    } catch (Exception ex) {
                        try {
                            mParent.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=net.ixsaza.followup")));
                        } catch (ActivityNotFoundException e) {
                            mParent.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=net.ixsaza.followup")));
                        }
                    }
                    return;
                } else if (option == 7) {
				    Prefs prefs = Prefs.getInstance(mParent);
                    // Stops here when the demo warning check returns false; otherwise falls
                    // through and opens the page.
                    if (!prefs.checkShowDemoWarning(mParent, R.string.label_templates_demo))
                        return;
                } else if (option == 20) {
                    Prefs prefs = Prefs.getInstance(mParent);
                    // The dialog appears only when all three checks fail: not bought, not a
                    // debuggable build and no valid subscription; any one passing opens the page
                    // directly.
                    if (!prefs.getBoolean("weatherPurchased")
                    && !Utils.isDebuggable(mParent)
                    && !prefs.isSubscriptionValid()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
                        builder.setTitle(R.string.title_weather);
                        builder.setMessage(R.string.message_weather_purchase_required);
                        builder.setPositiveButton(R.string.button_buy_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Buy runs the server purchase trigger with the flag false,
                                // whereas restore passes true.
                                MainActivityUtils.getTriggerPurchasesOnServerRunnable(mParent, "net.ixsaza.informant.weather", false).run();
                            }
                        });
                        builder.setNeutralButton(R.string.button_restore_purchase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Restore first triggers the purchase through the activity's
                                // in-app helper, then runs the server trigger.
                                Prefs.getInstance(mParent).triggerPurchase(mParent, mParent.getInAppHelper(), "net.ixsaza.informant.weather", true);
                                MainActivityUtils.getTriggerPurchasesOnServerRunnable(mParent, "net.ixsaza.informant.weather", true).run();
                            }
                        });
                        builder.show();
                        // The active page is left unchanged while the dialog is shown.
                        return;
                    }
                }

                // Every option not returned above becomes the active page, including 7 and 20 once
                // their checks pass.
                mParent.setActivePage(option);
            }
		}
		
	}

	class SettingsPageListAdapter extends GroupedListAdapter {

        public SettingsPageListAdapter(Context context, ListView listView) {
			super(context, listView, null);

            ThemePrefs themePrefs = ThemePrefs.getInstance(context);
            int listIconColor = themePrefs.getColor(4);

            // One untitled group holds every page row.
            GroupedListGroup group = new GroupedListGroup(this, null, null, false, false, null, null);


            // Assumes PAGES, ICONS, LABELS and COLORIZE all have the same length; index i of each
            // describes the same row.
            for (int i = 0; i < SettingsActivity.PAGES.length; i++)
            {
                int resId = SettingsActivity.PAGES[i];

                // Icon color is 0 when COLORIZE is false; the page number, boxed as an Integer,
                // becomes the cookie that onItemClick reads.
                group.add(new GroupedListItem(
                    SettingsActivity.ICONS[i],
                    context.getText(SettingsActivity.LABELS[i]),
                    SettingsActivity.COLORIZE[i] ? listIconColor : 0,
                    Integer.valueOf(SettingsActivity.PAGES[i])
                ));
            }

			mGroups.add(group);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);

            // Position 0 replaces the base view with a newly built notice card on every call.
            if (getItemViewType(position) == 0) {
                ret = updateNotice(parent.getContext());
            } else if (getItemViewType(position) == 1) {
                if (ret instanceof ItemView) {
                    ItemView itemView = (ItemView) ret;
                    Object obj = ((ItemView) ret).getItem().mCookie;
                    if (obj != null && obj instanceof Integer) {
                        int model = ((Integer) obj).intValue();
                        // Marks the row whose page number equals the active page and unmarks
                        // recycled rows that no longer match.
                        itemView.setMarked(model == mParent.mActivePage);
                    }
                }
            }

            return ret;
        }

        private View updateNotice(Context context) {
            // card with a notice about the new app
            CardView cardView = new CardView(context);

            LinearLayout notice = new LinearLayout(context);
            notice.setOrientation(LinearLayout.HORIZONTAL);
            notice.setWeightSum(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);


            notice.setLayoutParams(params);
            int bColor = Color.parseColor("#FAC009");
            notice.setBackgroundColor(bColor);
            int padding = 20;
            notice.setPadding(padding,padding,padding,padding);


            TextView text = new TextView(context);
            text.setTextColor(0xFF000000);
            // The text depends on whether the new app is installed, checked each time the card is
            // built.
            if (!InformantApp.checkNewAppInstalled(context))
                text.setText(R.string.update_notice);
            else
                text.setText(R.string.app_already_installed);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // With weight 1 out of a weight sum of 1, the text takes the whole row width.
            params1.weight = 1;
            notice.addView(text, params1);

            // Compat padding reserves room for the card's shadow, giving the same spacing on every
            // API level.
            cardView.setUseCompatPadding(true);
            cardView.addView(notice);


            return cardView;
        }

        public void refresh() {
			// Makes the list call getView again on visible rows, which updates the highlight after
			// the active page changes.
			SettingsPageListAdapter.this.notifyDataSetChanged();
		}


        @Override
        public int getItemViewType(int position) {
           // Position 0 is type 0 and all others are type 1, so recycled views never mix the
           // notice card with page rows.
           if (position == 0)
                return 0;
            else
                return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

		@Override
		public boolean isEnabled(int i) {
			// Every row can be tapped, including position 0; onItemClick decides what a tap does.
			return true;
		}
		
	}
}

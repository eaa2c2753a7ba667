/*
 * Builds the travel settings list from top to bottom: a row of time-zone clocks, a shade-calendar
 * checkbox, a future-trips group, a past-trips group and a disclaimer. refresh() loads trips from
 * TravelAssist, puts each one into the past or the future group by its end time, and then notifies
 * the adapter. Two custom field initializers choose the row view by group membership: trip rows
 * become TripView and the clock row becomes ClocksView, which builds its clocks from the future
 * group. Creating or editing a trip launches the trip editor under REQUEST_TRIP, and an OK result
 * refreshes the list; deleting a trip refreshes it directly.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.TzAnalogClock;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.TripEditorActivity;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.shared.TravelAssist;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

public class PageTravelAssist extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    /**
     * Trips whose end time is already before the moment of refresh; cleared and refilled on every
     * refresh.
     */
    GroupedListGroup mPastTripsGroup;
    /**
     * Trips that have not ended, including ones in progress; also the only source of the clocks in
     * ClocksView.
     */
    GroupedListGroup mFutureTripsGroup;
    GroupedListGroup mClocksGroup;

    public PageTravelAssist(SettingsActivity activity, SettingsPage parent) {
        super(activity, parent);
        
        // The single unlabeled placeholder item exists only so this group has one row, which the
        // second custom initializer draws as a ClocksView.
        mClocksGroup = new GroupedListGroup(this, null, null, false, false, null, null);
        mClocksGroup.add(new GroupedListItem(0, null, null));
        mGroups.add(mClocksGroup);

        GroupedListGroup shadeCalendarGroup = new GroupedListGroup(this, null, null, false, false, null, null);
        // Checkbox bound to the "tripShadeCalendar" preference and flagged through
        // setNeedsRelaunch with the parent.
        shadeCalendarGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_shade_calendar),
                new InitializerCheckBox(mParent.getPrefs(), "tripShadeCalendar")
                .setNeedsRelaunch(mParent)));
        mGroups.add(shadeCalendarGroup);

        mFutureTripsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_trips), null, false, false, null, null);
        mGroups.add(mFutureTripsGroup);
        
        mPastTripsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_past_trips), null, false, false, null, null);
        mGroups.add(mPastTripsGroup);

        GroupedListGroup infoGroup = new GroupedListGroup(this, null, null, false, false, null, null);
        infoGroup.add(new GroupedListItem(0, mParent.getString(R.string.travel_assist_disclaimer),
                new InitializerInfo()));
        mGroups.add(infoGroup);
        
        // isTypeOf tests which group holds an item, so the view type depends on group membership,
        // not on the item's contents.
        mCustomFields = new CustomFieldInitializer[] {
            new CustomFieldInitializer() {
                public boolean isTypeOf(GroupedListItem item) {
                    return mFutureTripsGroup.contains(item) || mPastTripsGroup.contains(item);
                }
                
                public View createView() {
                    return new TripView(mParent);
                }

                // mCookie holds the ModelInstance that refresh stored when it added the item.
                public void configureView(View view, GroupedListItem items, int position) {
                    ((TripView)view).setTrip((ModelInstance)items.mCookie);
                }
            },
            new CustomFieldInitializer() {
                public boolean isTypeOf(GroupedListItem item) {
                    return mClocksGroup.contains(item);
                }
                
                public View createView() {
                    return new ClocksView(mParent);
                }

                // The clocks are rebuilt on every configure, so they follow the future group as of
                // the last refresh.
                public void configureView(View view, GroupedListItem items, int position) {
                    ((ClocksView) view).updateClocks();
                }
            }
        };
        // Must run after both trip groups are created, because refresh clears and fills them.
        refresh();
    }
    
    public void onResume() {
    }

    public void refresh() {
        TravelAssist.invalidateLastTrips();
        // The menu is set again on each refresh, with one entry whose command, MENU_CREATE_TRIP,
        // is handled in itemSelected.
        mParent.mActionBar.setMenu(new int[] {R.string.menu_new_trip}, new int[] {MENU_CREATE_TRIP});
        ArrayList<BaseModel> trips = TravelAssist.getTrips(mParent);
        mPastTripsGroup.clear();
        mFutureTripsGroup.clear();
        // A single timestamp is used for all trips, so they are split against the same instant.
        long now = System.currentTimeMillis();
        for (BaseModel m : trips) {
            // Assumes getTrips yields ModelInstance objects; any other BaseModel subtype would
            // throw ClassCastException here.
            ModelInstance mi = (ModelInstance)m;
            // The test is strict, so a trip whose endMillis equals now still goes to the future
            // group.
            if (mi.endMillis < now) {
                mPastTripsGroup.add(new GroupedListItem(0, null, mi));
            }
            else {
                mFutureTripsGroup.add(new GroupedListItem(0, null, mi));
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Both trip groups show the no-trips label when empty; every other group gets 0.
     */
    protected int getEmptyGroupLabel(GroupedListGroup group) {
        if (group == mFutureTripsGroup || group == mPastTripsGroup) {
            return R.string.label_no_trips_found;
        }
        return 0; 
    }
    
    

    /**
     * Only the create command is handled here; edit and delete come through the TripView popup
     * listener.
     */
    public void itemSelected(int command) {
        switch (command) {
            case MENU_CREATE_TRIP: {
                // No "rowId" extra is passed, unlike the edit path.
                mParent.startActivityForResult(new Intent(mParent, TripEditorActivity.class), REQUEST_TRIP);
                break;
            }
        }
    }


    /**
     * REQUEST_TRIP serves both create and edit, so either one refreshes on RESULT_OK; any other
     * result leaves the list as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TRIP: {
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            }
        }
    }

    /**
     * A single request code is shared by the create and edit launches.
     */
    private final static int REQUEST_TRIP = 700;
   private final static int 
       MENU_CREATE_TRIP = 10150;
   /**
    * MENU_EDIT and MENU_REMOVE are the commands of the per-trip popup menu in TripView.
    */
   private final static int 
       MENU_EDIT = 7004;
   private final static int 
       MENU_REMOVE = 7005;
   
    public int getPage() {
        return 19;
    }
    
    //---------------- TripView -------------------
    public class TripView extends IconMenuListItem {
        ModelInstance mTrip;

        public TripView(Context context) {
            super(context, mMenuDrawable, PageTravelAssist.this.mParent.mContentView);
            mMenu.setFocusable(false);
            mIcon.setImageResource(R.drawable.icon_circle);
        }
        
        /**
         * Builds a label such as "Title\nMon 3/4 - Fri 3/8", with the date line drawn at 75% size.
         */
        public void setTrip(ModelInstance trip) {
            mTrip = trip;
            Context context = getContext();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(mTrip.getTitle());
            ssb.append("\n");
            // The offset is taken after the newline, so the size span covers only the date line
            // and leaves the title at full size.
            int start = ssb.length();
            ssb.append(UtilsDate.formatDayName(context, mTrip.startMillis));
            ssb.append(" ");
            ssb.append(UtilsDate.dateToShortString(context, mTrip.startMillis));
            ssb.append(" - ");
            ssb.append(UtilsDate.formatDayName(context, mTrip.endMillis));
            ssb.append(" ");
            ssb.append(UtilsDate.dateToShortString(context, mTrip.endMillis));
            ssb.setSpan(new RelativeSizeSpan(0.75f), start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mName.setText(ssb);
            // The OR forces full alpha, so a stored color without alpha such as 0x3366cc draws as
            // opaque 0xff3366cc.
            mIcon.setColorFilter(0xff000000 | mTrip.getColor());
        }

        @Override
        public int[] getMenuLabels() {
            // Parallel to getMenuCommands: index 0 is edit and index 1 is delete.
            return new int[] {R.string.menu_edit, R.string.menu_delete};
        }

        @Override
        public int[] getMenuCommands() {
            return new int[] {MENU_EDIT, MENU_REMOVE};
        }

        @Override
        public PopupEngine.MenuListener getMenuListener() {
            return new PopupEngine.BasicMenuListener() {
                public void itemSelected(int command) {
                    switch (command) {
                        case MENU_EDIT: {
                            // Passes the trip id as "rowId"; the result comes back through
                            // onActivityResult under REQUEST_TRIP.
                            PageTravelAssist.this.mParent.startActivityForResult(new Intent(PageTravelAssist.this.mParent, TripEditorActivity.class).putExtra("rowId", mTrip.mId), REQUEST_TRIP);
                            break;
                        }
                        case MENU_REMOVE: {
                            ContentResolver cr = PageTravelAssist.this.mParent.getContentResolver();
                            // Deletes the event row by trip id through the content resolver; no
                            // activity result follows, so refresh is called here.
                            cr.delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, mTrip.mId), null, null);
                            refresh();
                            break;
                        }
                    }
                }
            };
        }
        
    }
    
    /**
     * A horizontally scrolling strip with one analog clock for each future trip.
     */
    public class ClocksView extends HorizontalScrollView {
        LinearLayout mContainer;
        
        public ClocksView(Context context) {
            super(context);
            
            mContainer = new LinearLayout(context);
            mContainer.setOrientation(LinearLayout.HORIZONTAL);
            // A HorizontalScrollView holds a single direct child, so the clocks go into this
            // container.
            addView(mContainer);
        }

        public void updateClocks() {
            // Clears the old clocks first so that repeated configure calls do not pile up
            // duplicates.
            mContainer.removeAllViews();
            for (GroupedListItem item : mFutureTripsGroup) {
                ModelInstance trip = (ModelInstance)item.mCookie;
                TzAnalogClock clock = new TzAnalogClock(PageTravelAssist.this.mParent);
                // Reads the trip's event row to get its end time zone; the clock shows the time at
                // the trip's destination zone.
                String tzName = PICalendarContractUtils.getEvent(PageTravelAssist.this.mParent, new String[] {
                    "_id",            // 0
                    "eventLocation", // 1
                    "eventEndTimezone",
                }, trip.mId).getEntityValues().getAsString("eventEndTimezone");
                // TimeZone.getTimeZone returns GMT for an id it does not recognize.
                TimeZone tz = TimeZone.getTimeZone(tzName);
                clock.setTimezone(tz);
                clock.setBorderColor(trip.getColor());
                mContainer.addView(clock);
            }
        }
    }
}

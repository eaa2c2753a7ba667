/*
 * A three-pane view group holding a calendar, the agenda list and an item preview, split by two
 * dividers that sit side by side in landscape and stacked in portrait. It listens to its own list:
 * scrolling the list moves the app's current day and the calendar selection, and marking an item
 * fills the preview. Tapping a calendar day clears the mark and moves the list, and the shown
 * container also updates the current day. After a divider drag it records the ratio change in the
 * parent's history and reloads the panes that are still visible.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.shared.Utils;

public class MainAgendaContainer extends TripleDividerViewGroup
        implements AgendaListView.DayScrollingListener, AgendaListView.OnMarkedChangeListener {
    CalendarListView mCalendar;
    AgendaListView mList;
    ItemPreviewContainerNew mPreview;
    /**
     * Captured when a divider drag starts, so the finished drag can replace this entry in the
     * history.
     */
    TripleDividerViewGroup.TripleRatio mOldRatio;
    MainViewAgenda mParent;

    public MainAgendaContainer(MainViewAgenda a) {
        super(a.getContext());
        mParent = a;
        // An anonymous subclass whose only override is the handling of day taps.
        mCalendar = new CalendarListView(a.mParent, a.mParent, true, 2) {
            @Override
            public void onDayTapped(int julianDay) {
                // The mark is cleared first, so the preview empties before the list moves to the
                // tapped day.
                MainAgendaContainer.this.mList.setMarkedModel(null);
                MainAgendaContainer.this.mList.setDay(julianDay);
                MainAgendaContainer.this.mCalendar.setSelection(julianDay, julianDay, true);
                // Only the container on screen may change the app-wide day or start a swipe; the
                // switcher's other container just updates its own panes.
                if (MainAgendaContainer.this.mParent.isMainContainer(MainAgendaContainer.this)) {
                    MainAgendaContainer.this.mParent.mParent.setCurrentDay(julianDay);
                    if (!MainAgendaContainer.this.isListVisible()) {
                        // A forward fling from a hidden list is the case scrollAllowed always
                        // permits, and it brings the list back into view.
                        MainAgendaContainer.this.mParent.getCurrentSwipeView().doManualFling(true);
                    }
                }
            }
        };
        mList = new AgendaListView(a.mParent, this, this);
        // Mark mode is turned on here, so list taps mark items for the preview instead of doing
        // nothing.
        mList.setMarkMode(true);

        mPreview = new ItemPreviewContainerNew(a.mParent);

        boolean landscape = Utils.isLandscape(a.getContext());
        mCalendar.getBoxLines().set(false, false, true, !landscape);
        mList.getBoxLines().set(false, false, true, !landscape);
        mPreview.getBoxLines().set(false, false, true, false);

        // Both dividers share one orientation, chosen by the device orientation at construction.
        init(new View[] { mCalendar, mList, mPreview },
            new FlexibleDividerViewGroup.Orientation[] {
                    landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                    landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM },
            new float[] { 0.4f, 0.625f }, new float[] { 0.0f, 0.0f }, new float[] { 0.6f, 1.0f });
    }

    /**
     * Panes that are hidden are skipped, so only the visible list and calendar are moved to the
     * activity's current day.
     */
    public void reloadData() {
        int julianDay = mParent.mParent.getCurrentDay();

        if (isListVisible()) {
            mList.setDay(julianDay);
        }
        if (isCalendarVisible()) {
            mCalendar.setSelection(julianDay, julianDay, true);
        }
    }

    @Override
    protected void tripleTrackingStarted() {
        mOldRatio = getTripleRatio();

        //don't allow swipe on this interaction:
        mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }

    @Override
    protected void tripleTrackingFinished() {
        // Replaces the ratio saved at drag start with the new one, so the history keeps the layout
        // the user settled on.
        mParent.mHistory.replace(mOldRatio, getTripleRatio());

        mParent.updateNavAssist(mParent.getCurrentSwipeView());

        // The preview goes full screen exactly when it is the only visible pane, the same rule
        // used when a swipe sets up the next container.
        mPreview.setFullScreen(!isListVisible() && isPreviewVisible());

        reloadData();

        mCalendar.setNeedsRepositioning();
    }

    /**
     * The floats are compared exactly, so only the end values count as hidden. An outer ratio of
     * 1.0 hides the preview and 0.0 hides calendar and list; within the sub-group, 1.0 hides the
     * list and 0.0 hides the calendar.
     */
    public boolean isPreviewVisible() {
        return getRatio() != 1.0f;
    }
    public boolean isListVisible() {
        return getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f;
    }
    public boolean isCalendarVisible() {
        return getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f;
    }

    @Override
    public void onDayScrolled(int julianDay) {
        mParent.mParent.setCurrentDay(julianDay);
        // The last flag is false here, while taps and reloads pass true.
        mCalendar.setSelection(julianDay, julianDay, false);
    }

    @Override
    public void onModelMarked(BaseModel marked) {
        // Every change reaches the preview, a null mark included.
        mPreview.setModel(marked);

        //should we make the preview visible?
        if (mParent.isMainContainer(this)) {
            // A fling starts only for a non-null mark on the container on screen while the preview
            // is hidden; clearing a mark never moves the layout.
            if (!isPreviewVisible() && marked != null) {
                mParent.getCurrentSwipeView().doManualFling(true);
            }
        }
    }
}

/*
 * The main activity's agenda screen: a ViewSwitcher of two swipe containers, each wrapping a
 * MainAgendaContainer, plus a NavAssistView that labels the layouts a swipe would reach. Both
 * containers share one agenda adapter and one calendar adapter, and these are re-attached whenever
 * a container is reloaded or prepared for a swipe. Pane layouts come from a ratio history stored
 * per orientation and seeded with defaults when empty. Each swipe applies the most recent history
 * entry that shows the wanted pane. The class also answers the activity's main-view calls for menu
 * commands, the back button, the current day and preview reloads.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListAdapter;
import net.ixsaza.pi3.mainview.calendar.DataLoaderEvents;
import net.ixsaza.pi3.mainview.calendar.IDataLoader;
import net.ixsaza.pi3.shared.Utils;

public class MainViewAgenda extends RelativeLayout implements BaseMainView, ViewSwitcher.ViewFactory {
    MainActivity mParent;
    AgendaListAdapter mAdapter;
    CalendarListAdapter mCalendarAdapter;
    /**
     * Saved under a different preference key in landscape and in portrait, so each orientation
     * keeps its own layouts.
     */
    TripleDividerViewGroup.TripleDividerHistory mHistory;
    ViewSwitcher mViewSwitcher;
    NavAssistView mNavAssist;


    public MainViewAgenda(MainActivity a) {
        super(a);

        // Uses the argument directly, since mParent is not assigned yet.
        a.updateTagFilter(getTagFilterKey());

        mParent = a;

        // The switcher's two containers share a single adapter, which holds the loaded agenda
        // rows.
        mAdapter = new AgendaListAdapter(a, null);
        mAdapter.registerEventHandler(a);
        mCalendarAdapter = new CalendarListAdapter(a, a, null,
                new IDataLoader[] { new DataLoaderEvents(2) });

        //fill in ratio history...
        final boolean landscape = Utils.isLandscape(a);
        mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(), landscape ? "appAgendaRatioHistoryL" : "appAgendaRatioHistoryP");
        // Defaults are added only when nothing was stored: three entries always, two more in
        // landscape and one more on tablets, so a landscape tablet starts with six.
        if (mHistory.size() == 0) {
            final boolean tabletSize = Utils.isTablet(a);
            mHistory.add(new TripleDividerViewGroup.TripleRatio(1.0f, 1.0f));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 1.0f));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.0f));

            if (landscape) {
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1.0f));
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.5f));
            }

            if (tabletSize) {
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));
            }
        }

        // Must be assigned before setFactory, because setFactory calls makeView right away for the
        // switcher's two children, and each AgendaSwipeContainer passes mViewSwitcher to its
        // superclass.
        mViewSwitcher = new ViewSwitcher(a);

        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        mNavAssist = new NavAssistView(a);
        boolean onTop = mParent.getActionBarEx().isOnTop();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The nav assist sits on the edge opposite the action bar.
        lp.addRule(onTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lp);
        // Id 1 is the anchor that the ABOVE or BELOW rule below uses to place the switcher against
        // the nav assist.
        mNavAssist.setId(1);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.addRule(onTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(onTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(lp);

        addView(mViewSwitcher);
        addView(mNavAssist);

        // Attaches the shared adapters to the container shown first and loads the current day.
        getCurrentSwipeView().reloadData();

        updateNavAssist(getCurrentSwipeView());
    }

    /**
     * Shows the current layout, plus the layouts a forward or backward swipe would apply; the
     * choice rules match initNextView. E.g. with only the calendar showing, next is the most
     * recent entry that shows the list; each side stays null when that swipe is not allowed.
     */
    protected void updateNavAssist(AgendaSwipeContainer agendaSwipeContainer) {
        String next = null;
        String current = ratioToString(agendaSwipeContainer.mContainer.getTripleRatio());
        String prev = null;

        if (agendaSwipeContainer.scrollAllowed(true)) {
            if (!agendaSwipeContainer.mContainer.isListVisible()) {
                next = ratioToString(mHistory.getRecentWithVisible(1));
            }
            else if (!agendaSwipeContainer.mContainer.isPreviewVisible()) {
                next = ratioToString(mHistory.getRecentWithVisible(2));
            }
        }

        if (agendaSwipeContainer.scrollAllowed(false)) {
            if (!agendaSwipeContainer.mContainer.isListVisible()) {
                prev = ratioToString(mHistory.getRecentWithVisible(1));
            }
            else if (!agendaSwipeContainer.mContainer.isCalendarVisible()) {
                prev = ratioToString(mHistory.getRecentWithVisible(0));
            }
        }

        mNavAssist.setTexts(prev, current, next);
    }


    /**
     * Joins the labels of the visible panes with "/", in calendar, agenda, preview order, and
     * returns an empty string when no pane is visible.
     */
    private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
        final Context cx = getContext();
        StringBuffer sb = new StringBuffer();

        if (ratio.isVisible(0)) {
            sb.append(cx.getString(R.string.label_calendar));
        }
        if (ratio.isVisible(1)) {
            if (sb.length() != 0) {
                sb.append("/");
            }
            sb.append(cx.getString(R.string.label_agenda));
        }
        if (ratio.isVisible(2)) {
            if (sb.length() != 0) {
                sb.append("/");
            }
            sb.append(cx.getString(R.string.label_preview));
        }
        return sb.toString();
    }

    @Override
    public boolean isDateVisible() {
        // The date counts as visible when the calendar is shown or the list is hidden.
        return getCurrentSwipeView().mContainer.isCalendarVisible() || !getCurrentSwipeView().mContainer.isListVisible();
    }

    @Override
    public boolean processMenuCommand(int menuId) {
        // Both commands create a new item on the activity's current day; any other id returns
        // false and is left to the caller.
        switch (menuId) {
        case 8500:
            ActionEvent.newEvent(mParent, mParent.getCurrentDay());
            return true;
        case 8000:
            ActionTask.newTask(mParent, mParent.getCurrentDay());
            return true;
        }
        return false;
    }

    @Override
    public boolean isDateView() {
        return true;
    }

    @Override
    public void prepareMenu(ArrayList<CharSequence> labels,
            ArrayList<Integer> commands) {
    }

    @Override
    public void setCurrentDay(int day) {
        mParent.setCurrentDay(day);
        // After the activity's day changes, only the container on screen is reloaded.
        getCurrentSwipeView().reloadData();
    }


    @Override
    public int getCurrentDay() {
        return mParent.getCurrentDay();
    }


    @Override
    public void print() {
    }

    @Override
    public boolean supportsPrinting() {
        return true;
    }

    @Override
    public String getTagFilterKey() {
        return "tagFilterAgenda";
    }

    @Override
    public boolean consumeBackButton() {
        // Back is consumed only while the list is hidden: with the calendar showing it flings
        // forward, otherwise back; while the list is visible the activity handles Back.
        final MainAgendaContainer pdvg = getCurrentSwipeView().mContainer;
        if (!pdvg.isListVisible()) {
            if (pdvg.isCalendarVisible()) {
                getCurrentSwipeView().doManualFling(true);
            }
            else {
                getCurrentSwipeView().doManualFling(false);
            }
            return true;
        }

        return false;
    }

    @Override
    public void exitPreview() {
        final MainAgendaContainer pdvg = getCurrentSwipeView().mContainer;
        // Acts only when the preview fills the screen, flinging back toward the list.
        if (!pdvg.isListVisible() && pdvg.isPreviewVisible()) {
            getCurrentSwipeView().doManualFling(false);
        }
    }

    @Override
    public void reloadPreviewModel() {
        final MainAgendaContainer pdvg = getCurrentSwipeView().mContainer;
        // A hidden preview is not reloaded.
        if (pdvg.isPreviewVisible()) {
            pdvg.mPreview.reloadModel();
        }
    }

    public boolean isMainContainer(MainAgendaContainer pdvg) {
        // Compared by reference to the container inside the switcher's current view.
        return getCurrentSwipeView().mContainer == pdvg;
    }

    public AgendaSwipeContainer getCurrentSwipeView() {
        // The cast holds because makeView creates only AgendaSwipeContainer children.
        return (AgendaSwipeContainer)mViewSwitcher.getCurrentView();
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        return mAdapter.getAllModels();
    }

    @Override
    public View makeView() {
        // Called by the ViewSwitcher when the factory is set; each call builds a fresh container,
        // and the container's constructor applies a history layout.
        AgendaSwipeContainer ret = new AgendaSwipeContainer();
        ret.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////
    // Children
    public class AgendaSwipeContainer extends HScrollContainer {
        /**
         * Each swipe container holds exactly one MainAgendaContainer, which fills it.
         */
        MainAgendaContainer mContainer;

        public AgendaSwipeContainer() {
            super(MainViewAgenda.this.mViewSwitcher);

            mContainer = new MainAgendaContainer(MainViewAgenda.this);
            // Starts with the most recent history layout that shows the list.
            mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));

            addView(mContainer);
        }

        public void reloadData() {
            // Re-attached on every reload because both containers share these adapters, and
            // setSharedAdapter points the adapter back at this container's list.
            mContainer.mList.setSharedAdapter(mAdapter);
            mContainer.mCalendar.setSharedAdapter(mCalendarAdapter);

            mContainer.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The child is measured to exactly this container's size, whatever the incoming spec
            // modes are.
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = MeasureSpec.getSize(heightMeasureSpec);

            mContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }

        @Override
        protected boolean scrollAllowed(boolean forward) {
            if (forward) {
                if (mContainer.isCalendarVisible() && !mContainer.isListVisible()) {
                    //left to right, going from calendar to list...
                    return true;
                }
                else if (!mContainer.isPreviewVisible()) {
                    //right to left; no preview visible
                    return mContainer.mList.getMarkedModel() == null ? false : true;
                }
                else {
                    //right to left; preview visible:
                    return false;
                }
            }
            else {
                return !mContainer.isCalendarVisible();
            }
        }

        @Override
        protected void initNextView(HScrollContainer nextView, boolean forward) {
            // omc is the container on screen and nmc is the one being prepared; the new layout is
            // chosen from omc's visible panes.
            final MainAgendaContainer omc = getCurrentSwipeView().mContainer;
            final MainAgendaContainer nmc = ((AgendaSwipeContainer)nextView).mContainer;

            if (forward) {
                if (!omc.isListVisible()) {
                    //from calendar to agenda
                    nmc.applyTripleRatio(mHistory.getRecentWithVisible(1));
                }
                else if (!omc.isPreviewVisible()) {
                    //from agenda to preview
                    nmc.applyTripleRatio(mHistory.getRecentWithVisible(2));
                }
            }
            else {
                if (!omc.isListVisible()) {
                    //from preview to agenda
                    nmc.applyTripleRatio(mHistory.getRecentWithVisible(1));
                }
                else if (!omc.isCalendarVisible()) {
                    //from agenda to calendar
                    nmc.applyTripleRatio(mHistory.getRecentWithVisible(0));
                }
            }

            // Adapters move to the incoming container before its mark and data are set.
            nmc.mList.setSharedAdapter(mAdapter);
            nmc.mCalendar.setSharedAdapter(mCalendarAdapter);

            // The mark carries over only when the old layout showed the list; from a layout
            // without the list, the new container starts unmarked.
            if (omc.isListVisible()) {
                nmc.mList.setMarkedModel(omc.mList.getMarkedModel());
            }
            else {
                nmc.mList.setMarkedModel(null);
            }

            nmc.mPreview.setFullScreen(!nmc.isListVisible() && nmc.isPreviewVisible());

            // Reloads only the panes that the new layout leaves visible.
            nmc.reloadData();
        }

        @Override
        protected void viewSwitchInProgress(boolean running) {
            //fill in the nav assist with the side it's travelling TO
            updateNavAssist((AgendaSwipeContainer)MainViewAgenda.this.mViewSwitcher.getNextView());
        }
    }
}

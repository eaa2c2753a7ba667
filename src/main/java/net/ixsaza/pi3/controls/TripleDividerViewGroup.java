/*
 * Divides space among three views by nesting two FlexibleDividerViewGroups: an inner group holding
 * the first two views becomes this outer group's first child, beside the third view. Overrides of
 * setRatio on both levels couple the two: an outer ratio of 1 raises the inner maximum to 1, and
 * an inner ratio of 1 disables dragging on the outer divider. Tracking events from both dividers
 * go to the same tripleTracking hooks. TripleRatio captures both ratios, and TripleDividerHistory
 * keeps a time-ordered list of them, saved as a colon-separated string.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.TreeMap;

import junit.framework.Assert;

import net.ixsaza.pi3.prefs.RatioPrefs;

/**
 * extension of {@link net.ixsaza.pi3.controls.FlexibleDividerViewGroup} for use
 * with three sub-views
 */
public class TripleDividerViewGroup extends FlexibleDividerViewGroup {

    @Override
    protected void trackingStarted() {
        tripleTrackingStarted();
    }

    @Override
    protected void trackingFinished() {
        tripleTrackingFinished();
    }

    protected void tripleTrackingStarted() {

    }

    protected void tripleTrackingFinished() {

    }

    protected FlexibleDividerViewGroup mSubGroup;
    /**
     * Called once, from the constructor.
     */
    protected FlexibleDividerViewGroup subgroupCreator(Context context) {
        return new FlexibleDividerViewGroup(context) {
            @Override
            protected void trackingStarted() {
                tripleTrackingStarted();
            }
            @Override
            protected void trackingFinished() {
                tripleTrackingFinished();
            }
            @Override
            public void setRatio(float ratio) {
                super.setRatio(ratio);
                TripleDividerViewGroup.this.setTrackingAllowed(ratio != 1);
            }
        };
    }

    public TripleDividerViewGroup(Context context) {
        super(context);
        mSubGroup = subgroupCreator(context);
    }

    /**
     * The inner group's configured maximum, restored whenever the outer ratio leaves 1.
     */
    private float mSubMaxRatio;

    /**
     * Index 0 of each ratio array configures the inner group (views 0 and 1), and index 1 the
     * outer group (the inner group and view 2). Wrong lengths, bounds outside 0..1, or a min above
     * its max fail the asserts.
     */
    public void init(View[] views, Orientation[] orientations, float[] ratios, float[] minRatios,
            float[] maxRatios) {
        Assert.assertEquals(views.length, 3);
        Assert.assertEquals(orientations.length, 2);
        Assert.assertEquals(ratios.length, 2);
        Assert.assertEquals(minRatios.length, 2);
        Assert.assertEquals(maxRatios.length, 2);

        for (int i = 0; i < minRatios.length; i++) {
            Assert.assertTrue(minRatios[i] >= 0 && minRatios[i] <= 1);
            Assert.assertTrue(maxRatios[i] >= 0 && maxRatios[i] <= 1);
            Assert.assertTrue(minRatios[i] <= maxRatios[i]);
        }

        mSubMaxRatio = maxRatios[0];

        View subView1 = views[0];
        View subView2 = views[1];
        View mainView = views[2];
        Orientation subOrientation = orientations[0];
        Orientation mainOrientation = orientations[1];
        float subRatio = ratios[0];
        float mainRatio = ratios[1];
        float subMinRatio = minRatios[0];
        float mainMinRatio = minRatios[1];
        float subMaxRatio = maxRatios[0];
        float mainMaxRatio = maxRatios[1];

        mSubGroup.init(new View[] {
                subView1, subView2
        }, subOrientation, subRatio, subMinRatio, subMaxRatio);
        init(new View[] {
                mSubGroup, mainView
        }, mainOrientation, mainRatio, mainMinRatio, mainMaxRatio);

    }

    public static class TripleRatio {
        public float mSubRatio;
        public float mRatio;

        /**
         * For example, TripleRatio(1, 1) is visible in mode 0 but not in modes 1 or 2; any unknown
         * mode returns false.
         */
        public boolean isVisible(int viewMode) {
            switch (viewMode) {
                case 0:
                    return mRatio != 0 && mSubRatio != 0;
                case 1:
                    return mRatio != 0 && mSubRatio != 1;
                case 2:
                    return mRatio != 1;
            }
            return false;
        }

        public TripleRatio(float sub, float main) {
            mSubRatio = sub;
            mRatio = main;
        }
    }

    @Override
    public void setRatio(float ratio) {
        super.setRatio(ratio);
        // Keeps the inner minimum; only the maximum toggles.
        mSubGroup.setMinMaxRatio(mSubGroup.mMinRatio, ratio == 1 ? 1 : mSubMaxRatio);
    }

    public TripleRatio getTripleRatio() {
        return new TripleRatio(mSubGroup.getRatio(), mRatio);
    }

    /**
     * The outer ratio is set first, so the inner maximum is already adjusted when the inner ratio
     * is applied.
     */
    public void applyTripleRatio(TripleRatio ratio) {
        if (ratio == null)
            return;
        setRatio(ratio.mRatio);
        mSubGroup.setRatio(ratio.mSubRatio);
    }

    /**
     * Keys are millisecond timestamps, so iteration runs from oldest to newest.
     */
    public static class TripleDividerHistory extends TreeMap<Long, TripleRatio> {
        private static final int MAX_HISTORY_ENTRIES = 9;

        private RatioPrefs mRatioPrefs;
        private String mSetting;

        /**
         * A history built directly with the constructor has no prefs, and save does nothing for
         * it.
         */
        public static TripleDividerHistory load(RatioPrefs prefs, String setting) {
            String data = prefs.getString(setting);
            TripleDividerHistory history = new TripleDividerHistory(data);
            history.mRatioPrefs = prefs;
            history.mSetting = setting;
            return history;
        }

        private void save() {
            if (mRatioPrefs != null && mSetting != null) {
                mRatioPrefs.setString(mSetting, toString());
            }
        }

        /**
         * Parses repeating timestamp:sub:main: triples; for example, "5:0.5:1.0:" gives key 5 with
         * sub 0.5 and main 1.0.
         */
        public TripleDividerHistory(String value) {
            if (!TextUtils.isEmpty(value)) {
                String tokens[] = value.split(":");
                for (int k = 0; k < tokens.length - 1;) {
                    Long date = Long.parseLong(tokens[k++]);
                    put(date, new TripleRatio(Float.parseFloat(tokens[k++]),
                            Float.parseFloat(tokens[k++])));
                }
            }
        }

        /**
         * Serializing also prunes the oldest entries down to nine, so toString changes the map.
         */
        @Override
        public String toString() {
            // prune
            while (size() > MAX_HISTORY_ENTRIES) {
                remove(firstKey());
            }
            StringBuffer buffer = new StringBuffer();
            for (Long date : keySet()) {
                buffer.append(date);
                TripleRatio ratio = get(date);
                buffer.append(":");
                buffer.append(ratio.mSubRatio);
                buffer.append(":");
                buffer.append(ratio.mRatio);
                buffer.append(":");
            }
            return buffer.toString();
        }

        public void add(TripleRatio ratio) {
            long dateMillis = System.currentTimeMillis();
            // Bumps the key one millisecond at a time so an entry made in the same millisecond is
            // not overwritten.
            while (containsKey(dateMillis)) {
                dateMillis++;
            }
            put(dateMillis, ratio);
            save();
        }
        
        /**
         * add ratio to history, but remove all matching settings before that
         */
        public void replace(TripleRatio old, TripleRatio ratio) {
            // Walks from newest to oldest; lowerKey still works after the current key is removed.
            // Each entry exactly equal to old is dropped.
            Long key = isEmpty() ? null : lastKey();
            while (key != null) {
                TripleRatio existing = get(key);
                if (existing.mRatio == old.mRatio && existing.mSubRatio == old.mSubRatio) {
                    remove(key);
                }
                key = lowerKey(key);
            }
            add(ratio);
        }

        /**
         * Moves the newest entry visible in this mode to the front by removing it and re-adding it
         * with a fresh timestamp. With no match, a default for the mode is added; for an unknown
         * mode, null is returned and nothing changes.
         */
        public TripleRatio getRecentWithVisible(int viewMode) {
            Long key = isEmpty() ? null : lastKey();
            TripleRatio result = null;
            while (key != null) {
                TripleRatio ratio = get(key);
                if (ratio.isVisible(viewMode)) {
                    result = ratio;
                    remove(key);
                    break;
                }
                key = lowerKey(key);
            }
            if (result == null) {
                switch (viewMode) {
                    case 0:
                        result = new TripleRatio(1, 1);
                        break;
                    case 1:
                        result = new TripleRatio(0, 1);
                        break;
                    case 2:
                        result = new TripleRatio(0, 0);
                        break;
                }
            }
            if (result != null)
                add(result);
            return result;
        }


    }
}

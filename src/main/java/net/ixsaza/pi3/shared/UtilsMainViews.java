package net.ixsaza.pi3.shared;

public class UtilsMainViews {

    /**
     * Detects a move up or down and adjusts the mode to a higher or
     * lower value (+/- one or more integer values).
     *
     * @param mode current mode
     * @param count how many modes up and down are possible
     * @param dp reference value
     * @param yInitialDiff difference between touch down and current
     * @param zoomFactor factor applied per step
     *
     * @return new mode, between 0 and count
     */
    public static int adjustMode(final int mode, final int count, final float dp, final float yInitialDiff,
            final float zoomFactor) {

        int modeNew = mode;

        /// calculate dp for the general decision
        final float dps[] = new float[count];

        float dpNew = 1;
        for (int i = 0; i < count; i++) {
            dpNew = dpNew * zoomFactor;
            dps[i] = dpNew;
        }

        // look for the very first match, could by multiple steps
        for (int i = count - 1; i >= 0; i--) {
            final float dpTest = dp * dps[i];
            if (yInitialDiff > dpTest) {
                modeNew += i + 1;
                break;
            }
            if (yInitialDiff < dp / dps[i]) {
                modeNew -= i + 1;
                break;
            }
        }

        // never return less than zero
        if (modeNew < 0) {
            modeNew = 0;
        }

        // or more than the maximum count
        if (modeNew > count) {
            modeNew = count;
        }

        return modeNew;
    }
}

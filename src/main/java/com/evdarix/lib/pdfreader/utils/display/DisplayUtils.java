/*
 * Static screen helpers; dp and getDisplayMetrics read the system resources rather than a
 * context's.
 */
package com.evdarix.lib.pdfreader.utils.display;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /** A screen at least 600 dp wide on its short side. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dp(float value) {
        // Rounds to the nearest pixel: 8 dp at density 2.625 gives 21.
        return Math.round(value * getDisplayMetrics().density);
    }
}

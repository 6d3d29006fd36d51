/*
 * Converts dp to px with the app's display density, rounding to nearest; for example, 15 dp at
 * density 2.75 gives 41.25 + 0.5, which becomes 41.
 */
package com.galdeza.theater.util;

public class DensityUtils {

    public static int dp2px(float dp) {
        return (int) (dp * CommonUtils.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}

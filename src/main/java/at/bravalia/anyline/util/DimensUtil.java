/*
 * Converts dp to pixels with the display density, rounded: 3 dp at density 2.625 gives 7.875, so 8
 * px.
 */
package at.bravalia.anyline.util;

import android.content.Context;

/** Density-independent pixels to pixels. */
public final class DimensUtil {

    private DimensUtil() {
    }

    public static int getPixFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

/*
 * Converts dp to pixels using the display density, rounded; 16 dp at density 2.0 gives 32.
 */
package app.core.util;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}

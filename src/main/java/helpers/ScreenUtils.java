/*
 * Needs no context: every value comes from Resources.getSystem().
 */
package helpers;

import android.content.res.Resources;

/** Sizes of the device's screen, in pixels. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and then
        // the height is 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

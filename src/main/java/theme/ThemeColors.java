package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** The colours of the app's theme. */
public class ThemeColors {
    public static int resolve(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}

package helpers;

import android.text.TextUtils;
import android.view.View;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** What the device's language asks of the screens: reading direction and how numbers are written. */
public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Numbers read the same as in code: ASCII digits and a '.' before the fraction. */
    public static boolean isPlainNumberFormat() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        return symbols.getDecimalSeparator() == '.' && symbols.getZeroDigit() == '0';
    }

    /** Typed numbers use the language's own separator or digits and are turned plain to be read. */
    public static boolean isLocalizedInput() {
        return !isPlainNumberFormat();
    }
}

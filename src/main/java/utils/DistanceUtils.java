package utils;

import java.util.Locale;

public class DistanceUtils {
    private DistanceUtils() {
    }

    /** Metres, as the server gives an order's distance, to kilometres. */
    public static double convert(double metres) {
        return metres / 1000.0d;
    }

    /** Kilometres with one decimal: 12.34 gives "12.3". */
    public static String format(double kilometres) {
        return String.format(Locale.getDefault(), "%.1f", kilometres);
    }
}

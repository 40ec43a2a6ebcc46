package app.utils;

import java.util.Locale;

import helpers.GeoUtils;

/** Text and distance helpers of the crew model. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** Trimmed, with its first letter upper case. */
    public static String capitalize(String s) {
        String t = s == null ? "" : s.trim();
        return t.isEmpty() ? t : t.substring(0, 1).toUpperCase(Locale.getDefault()) + t.substring(1);
    }

    /** The distance in metres. */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        return GeoUtils.getDistance(lat1, lon1, lat2, lon2);
    }

    /** One decimal, as "4.8". */
    public static String formatRating(double rating) {
        return String.format(Locale.US, "%.1f", rating);
    }
}

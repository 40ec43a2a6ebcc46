package utils;

import com.google.android.gms.maps.model.LatLng;

public class LatLngUtils {
    private LatLngUtils() {
    }

    /** Two nulls are the same point; otherwise both are compared at 6 decimal places. */
    public static boolean isSame(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return IdFormatUtils.round(first.latitude, 6) == IdFormatUtils.round(second.latitude, 6)
                && IdFormatUtils.round(first.longitude, 6) == IdFormatUtils.round(second.longitude, 6);
    }
}

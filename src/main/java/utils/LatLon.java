package utils;

/**
 * A point with coordinates, such as an order's address or a draft's route point.
 */
public interface LatLon {
    double getLatitude();

    double getLongitude();

    /** Both coordinates are set: exactly 0.0 on either axis counts as unset. */
    boolean isValid();
}

package geo;

/** Distances on the ground turned into degrees of arc on the earth's surface. */
public class GeoMath {
    private static final double EARTH_RADIUS_METERS = 6378137.0;

    /**
     * The arc, in degrees, that a distance in metres spans along a great circle (a meridian), such
     * as a pixel offset times the map's ground resolution. The coordinate it is measured at does not
     * change it.
     */
    public static double pixelsToDegrees(int meters, double coordinate) {
        return Math.toDegrees(meters / EARTH_RADIUS_METERS);
    }
}

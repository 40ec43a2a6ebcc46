package helpers;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

import cities.City;
import geo.GeoPoint2;
import utils.LatLon;

/** Distances, centres, extremes and bearings of map points, and whether a point lies in a city. */
public class GeoUtils {
    /** Points closer than this, in degrees, are one position. */
    private static final double SAME_POSITION = 1e-6;
    private static final Random random = new Random();

    public enum CompassDirection { NORTH, SOUTH, EAST, WEST }

    /** Moves a position along the straight line between two, for marker animations. */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction);
        }
    }

    /** The distance in metres. */
    public static float getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /** The point lies in the city's area (its radius around the centre). */
    public static boolean isPointInCity(double lat, double lng, City.Center center, City.Info info) {
        return center != null && info != null && getDistance(lat, lng, center.getLatitude(), center.getLongitude()) <= info.getRadius();
    }

    /** The fix lies in the city's area; when enabledOnly, a disabled area holds nothing. */
    public static boolean isWithinRadius(Location location, City city, boolean enabledOnly) {
        if (location == null || city == null || city.getInfo() == null) return false;
        if (enabledOnly && !city.getInfo().isEnabled()) return false;
        return isPointInCity(location.getLatitude(), location.getLongitude(), city.getCenter(), city.getInfo());
    }

    public static boolean isLocationInCity(Location location, City city, boolean enabledOnly) {
        return isWithinRadius(location, city, enabledOnly);
    }

    public static boolean isSamePosition(LatLng a, LatLng b) {
        return a != null && b != null
                && Math.abs(a.latitude - b.latitude) < SAME_POSITION && Math.abs(a.longitude - b.longitude) < SAME_POSITION;
    }

    public static boolean isSamePoint(LatLng a, LatLng b) {
        return isSamePosition(a, b);
    }

    public static boolean samePosition(LatLng a, LatLng b) {
        return isSamePosition(a, b);
    }

    public static boolean isSame(LatLng a, LatLng b) {
        return isSamePosition(a, b);
    }

    /** The centre of the box around the valid points; null when there is none. */
    public static LatLng getCenter(LatLon[] points) {
        LatLng north = getExtremePoint(points, CompassDirection.NORTH);
        if (north == null) return null;
        LatLng south = getExtremePoint(points, CompassDirection.SOUTH);
        LatLng east = getExtremePoint(points, CompassDirection.EAST);
        LatLng west = getExtremePoint(points, CompassDirection.WEST);
        return new LatLng((north.latitude + south.latitude) / 2, (east.longitude + west.longitude) / 2);
    }

    public static LatLng computeCenter(LatLon[] points) {
        return getCenter(points);
    }

    /** The valid point farthest in the direction; null when there is none. */
    public static LatLng getExtremePoint(LatLon[] points, CompassDirection direction) {
        LatLon extreme = null;
        if (points != null) {
            for (LatLon p : points) {
                if (p == null || !p.isValid()) continue;
                if (extreme == null
                        || direction == CompassDirection.NORTH && p.getLatitude() > extreme.getLatitude()
                        || direction == CompassDirection.SOUTH && p.getLatitude() < extreme.getLatitude()
                        || direction == CompassDirection.EAST && p.getLongitude() > extreme.getLongitude()
                        || direction == CompassDirection.WEST && p.getLongitude() < extreme.getLongitude()) {
                    extreme = p;
                }
            }
        }
        return extreme == null ? null : new LatLng(extreme.getLatitude(), extreme.getLongitude());
    }

    public static LatLng findExtreme(LatLon[] points, CompassDirection direction) {
        return getExtremePoint(points, direction);
    }

    /** The point halfway along the great circle between two. */
    public static GeoPoint2 getMidpoint(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double bx = Math.cos(f2) * Math.cos(dl), by = Math.cos(f2) * Math.sin(dl);
        double lat = Math.atan2(Math.sin(f1) + Math.sin(f2), Math.sqrt((Math.cos(f1) + bx) * (Math.cos(f1) + bx) + by * by));
        double lon = Math.toRadians(lon1) + Math.atan2(by, Math.cos(f1) + bx);
        return new GeoPoint2(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    /** A point at the distance (metres) from the pivot, in a random direction. */
    public static Location getRandomPointAtDistance(Location pivot, double distance) {
        double bearing = random.nextDouble() * 2 * Math.PI, d = distance / 6371000.0;
        double f1 = Math.toRadians(pivot.getLatitude()), l1 = Math.toRadians(pivot.getLongitude());
        double f2 = Math.asin(Math.sin(f1) * Math.cos(d) + Math.cos(f1) * Math.sin(d) * Math.cos(bearing));
        double l2 = l1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(f1), Math.cos(d) - Math.sin(f1) * Math.sin(f2));
        Location point = new Location(pivot.getProvider());
        point.setLatitude(Math.toDegrees(f2));
        point.setLongitude(Math.toDegrees(l2));
        return point;
    }

    /** The initial bearing from one point to another, in degrees from north (0..360). */
    public float getBearing(LatLng from, LatLng to) {
        double f1 = Math.toRadians(from.latitude), f2 = Math.toRadians(to.latitude), dl = Math.toRadians(to.longitude - from.longitude);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
                Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
        return (float) ((bearing + 360) % 360);
    }

    /**
     * Sets each crew's distance in metres from the current order's departure (fromDeparture), else
     * from the device's last location; rounded to whole metres when round. Without a point the
     * distances stay as they were.
     */
    public static void calculateDistances(java.util.List<app.crew.Crew> crews, boolean fromDeparture, boolean round) {
        double lat, lon;
        ordermodels.Order order = ordering.OrderManager.getInstance().getOrder();
        Location last = location.LocationProvider.getInstance().getLastLocation();
        if (fromDeparture && order != null && order.getDeparture() != null) {
            lat = order.getDeparture().getLatitude();
            lon = order.getDeparture().getLongitude();
        } else if (last != null) {
            lat = last.getLatitude();
            lon = last.getLongitude();
        } else {
            return;
        }
        for (app.crew.Crew crew : crews) {
            double distance = getDistance(lat, lon, crew.getLatitude(), crew.getLongitude());
            crew.setDistance(round ? Math.round(distance) : distance);
        }
    }
}

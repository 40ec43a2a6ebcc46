package addresses;

import geo.GeoPoint2;

/** A route point known only by its coordinates: where the pin stood when no address was found for it. */
public class RideStatusFromPoint extends RideStatus {
    public RideStatusFromPoint(GeoPoint2 point) {
        setLatitude(point.getLatitude());
        setLongitude(point.getLongitude());
        setSource("map");
    }
}

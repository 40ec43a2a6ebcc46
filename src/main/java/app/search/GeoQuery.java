package app.search;

import geo.GeoPoint2;

/**
 * A reverse geocoding request for a point, stamped with the time of the map session that asked,
 * so a result arriving after the map restarted can be told apart.
 */
public class GeoQuery {
    private final double latitude;
    private final double longitude;
    private final long requestTime;

    public GeoQuery(GeoPoint2 point, long requestTime) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
        this.requestTime = requestTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRequestTime() {
        return requestTime;
    }
}

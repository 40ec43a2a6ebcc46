package geo;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import utils.LatLon;

/**
 * A point of a route, as the server sends it.
 */
public class GeoPoint2 implements LatLon {
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public GeoPoint2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** When the point was taken (the pin's report, a track point), in milliseconds. */
    private transient long timestamp;

    public GeoPoint2() {
    }

    /** The point of an address, a crew or another point. */
    public GeoPoint2(LatLon point) {
        this(point.getLatitude(), point.getLongitude());
    }

    public GeoPoint2(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    /** The same place, to about a metre. */
    public boolean isSameAs(GeoPoint2 other) {
        return other != null && Math.abs(latitude - other.latitude) < 1e-5 && Math.abs(longitude - other.longitude) < 1e-5;
    }

    @Override
    public boolean isValid() {
        return latitude != 0.0d && longitude != 0.0d;
    }
}

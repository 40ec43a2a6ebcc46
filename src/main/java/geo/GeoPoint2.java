package geo;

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

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isValid() {
        return latitude != 0.0d && longitude != 0.0d;
    }
}

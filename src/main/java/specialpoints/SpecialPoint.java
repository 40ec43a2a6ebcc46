package specialpoints;

import com.google.gson.annotations.SerializedName;

import utils.LatLon;

/** A place the company marks on the map for every client (an airport, a station…), as the customization lists it. */
public class SpecialPoint implements LatLon {
    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public String getName() {
        return name;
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

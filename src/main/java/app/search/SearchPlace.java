/*
 * Holds one address the backend returned, filled by Gson under the JSON names in the annotations
 * and usable as a LatLon.
 */
package app.search;

import com.google.gson.annotations.SerializedName;

import utils.LatLon;

/** A place a search or a reverse geocoding found: its title, a description (city, district) and where it is. */
public class SearchPlace implements LatLon {
    /**
     * The JSON key "address" fills title.
     */
    @SerializedName("address")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean isValid() {
        // Coordinates absent from the JSON stay 0.0, and any place with either coordinate exactly
        // 0.0 counts as invalid.
        return latitude != 0.0d && longitude != 0.0d;
    }
}

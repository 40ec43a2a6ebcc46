package addresses;

import com.google.gson.annotations.SerializedName;

import app.search.SearchPlace;
import recent.RecentAddress;
import utils.LatLon;

/**
 * A point of the order draft's route (departure, stops, destination): its coordinates, the address
 * text, and what the client adds to it (details, comment, entrance).
 */
public class RideStatus implements Coordinates {
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("address")
    private String title;
    @SerializedName("details")
    private String details;
    @SerializedName("comment")
    private String comment;
    @SerializedName("porch")
    private String entrance;
    /** Typed by the client rather than found on the map or in the search. */
    @SerializedName("manual")
    private boolean manual;
    /** Where the point came from, such as "map" for the pin. */
    private transient String source;
    /** The map session time of the lookup that found it (see GeoQuery). */
    private transient long requestTime;

    public RideStatus() {
    }

    public RideStatus(Address address) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        title = address.getTitle();
        details = address.getDetails();
        comment = address.getComment();
        entrance = address.getEntrance();
    }

    /** The place a search found, with where it was found. */
    public RideStatus(SearchPlace place, String source) {
        latitude = place.getLatitude();
        longitude = place.getLongitude();
        title = place.getTitle();
        this.source = source;
    }

    /** A saved address as a route point. */
    public RideStatus(RecentAddress address) {
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        title = address.getTitle();
    }

    public RideStatus(RideStatus other) {
        latitude = other.latitude;
        longitude = other.longitude;
        title = other.title;
        manual = other.manual;
    }

    /** A full copy, with details, comment and entrance; null gives null. */
    public static RideStatus copyOf(RideStatus other) {
        if (other == null) {
            return null;
        }
        RideStatus copy = new RideStatus(other);
        copy.details = other.details;
        copy.comment = other.comment;
        copy.entrance = other.entrance;
        return copy;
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
        return latitude != 0.0d && longitude != 0.0d;
    }

    /** As a departure this point can't be used: it has no coordinates. */
    public boolean hasDepartureError() {
        return !isValid();
    }

    /** Neither a point nor a text: nothing was set. */
    public boolean isEmpty() {
        return !isValid() && (title == null || title.isEmpty());
    }

    /** A route row kept for a point still to be chosen (nothing set yet). */
    public boolean isPlaceholder() {
        return isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }
}

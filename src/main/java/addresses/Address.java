package addresses;

import com.google.gson.annotations.SerializedName;


/**
 * An address of a placed order, as the server keeps it.
 */
public class Address implements Coordinates {
    /** Which point of the route the address is: the pickup, whose entrance the car comes to. */
    public enum Type {
        DEPARTURE
    }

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
    /** Not shown to the client, such as a point the server adds to the route. */
    @SerializedName("hidden")
    private boolean hidden;

    public Address() {
    }

    /** The draft's point as an address of the order; visible false hides it. */
    public Address(RideStatus point, boolean visible) {
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        title = point.getTitle();
        details = point.getDetails();
        comment = point.getComment();
        entrance = point.getEntrance();
        hidden = !visible;
    }

    public Address(Address other) {
        latitude = other.latitude;
        longitude = other.longitude;
        title = other.title;
        details = other.details;
        comment = other.comment;
        entrance = other.entrance;
        hidden = other.hidden;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean isValid() {
        return latitude != 0.0d && longitude != 0.0d;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getTitle() {
        return title;
    }

    /** The address in one line: its title, and the entrance of a pickup, joined by the separator. */
    public String getAddressString(Type type, String separator) {
        return type == Type.DEPARTURE && entrance != null && !entrance.isEmpty() ? title + separator + entrance : title;
    }

    public String getDetails() {
        return details;
    }

    public String getComment() {
        return comment;
    }

    public String getEntrance() {
        return entrance;
    }
}

/*
 * Carries one crew record that Gson reads from JSON. Each field takes the value of the key named
 * in its annotation, and the getters return those values read-only, with no setters and no logic
 * of their own.
 */
package app.drivers;

import com.google.gson.annotations.SerializedName;

/** A driver and car the client may pick (auction, favourites), as the server lists them. */
public class DriverCrew {
    /**
     * Gson sets only the keys present in the JSON, so an absent key leaves a number field at 0 and
     * a string field at null. A crew id of 0 can therefore mean the key was missing.
     */
    @SerializedName("crew_id")
    private long crewId;
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("rating")
    private double rating;
    @SerializedName("favourite_kind")
    private String favouriteKind;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;
    @SerializedName("platform_crew_id")
    private String platformCrewId;
    /**
     * Unlike the long crewId, this id is an int, so the two ids are not interchangeable.
     */
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("address")
    private String address;

    public long getCrewId() { return crewId; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public double getRating() { return rating; }
    public String getFavouriteKind() { return favouriteKind; }
    public String getCarColor() { return carColor; }
    public String getCarMark() { return carMark; }
    public String getCarModel() { return carModel; }
    public String getCarNumber() { return carNumber; }
    public String getDriverName() { return driverName; }
    public String getDriverPhone() { return driverPhone; }
    public String getPlatformCrewId() { return platformCrewId; }
    public int getDriverId() { return driverId; }
    public String getComment() { return comment; }
    public String getAddress() { return address; }
}

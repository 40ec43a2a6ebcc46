/*
 * Holds the crew that Gson reads from the backend for one order: the crew, crew-group, driver and
 * car ids, the driver's name and the car's mark, model, colour and plate number. The class has
 * only getters, so its values come only from parsing, and a key missing from the JSON leaves its
 * field at 0 or null.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/** The crew (car and driver) that serves one order of a bundle. */
public class JaldaToCrew {
    @SerializedName("crew_id")
    private long crewId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("driver_id")
    private long driverId;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_number")
    private String carNumber;

    public long getCrewId() {
        return crewId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public long getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public long getCarId() {
        return carId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }
}

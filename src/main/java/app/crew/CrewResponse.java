/*
 * Gson target for a crew tracking reply: ids, state, route number and the list of timed points.
 * Crew's constructor reads it and takes the last point as the current position. It then reverses
 * the coords list in place while trimming it, so after that call the list held here is in the
 * opposite order.
 */
package app.crew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CrewResponse {

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("state")
    private String state;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("route_number")
    private String routeNumber;

    @SerializedName("coords")
    private List<KeyPoint> coords;

    public CrewResponse() {}

    public String getState() {
        return state;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public List<KeyPoint> getCoords() {
        return coords;
    }
}

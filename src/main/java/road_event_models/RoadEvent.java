package road_event_models;

import com.google.gson.annotations.SerializedName;

/** A road event (accident, road works …) on the map, as the backend's getRoadEvents lists it. */
public class RoadEvent {
    @SerializedName("id")
    private long id;
    @SerializedName("type_id")
    private int typeId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;

    public long getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getComment() {
        return comment;
    }
}

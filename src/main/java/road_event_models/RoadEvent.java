package road_event_models;

import com.google.gson.annotations.SerializedName;

import specialpoints.SpecialPoint;

/** A road event (accident, road works …) on the map, as the backend's getRoadEvents lists it: one of the map's special points. */
public class RoadEvent extends SpecialPoint {
    @SerializedName("id")
    private long id;
    @SerializedName("type_id")
    private int typeId;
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

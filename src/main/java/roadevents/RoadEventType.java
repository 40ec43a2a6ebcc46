package roadevents;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;

/** A kind of road event the client may report (the backend's getRoadEventTypes). */
public class RoadEventType {
    @SerializedName("id")
    private int typeId;
    @SerializedName("title")
    private String title;

    public int getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return R.drawable.ic_road_event;
    }
}

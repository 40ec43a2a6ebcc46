package recent;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/** An address the client saved, in the city it lies in, with the time it was last used. */
public class RecentAddress {
    private long id;
    private String title;
    private double lat;
    private double lon;
    @SerializedName("city_id")
    private int cityId;
    @SerializedName("used_at")
    private long usedAt;
    @SerializedName("porch")
    private String entrance;
    private String comment;

    public RecentAddress() {
    }

    /** An address the client saves, in the city it lies in. */
    public RecentAddress(long id, String title, double lat, double lon, int cityId, String entrance, String comment) {
        this.id = id;
        this.title = title;
        this.lat = lat;
        this.lon = lon;
        this.cityId = cityId;
        this.entrance = entrance;
        this.comment = comment;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public int getCityId() {
        return cityId;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getComment() {
        return comment;
    }

    /** The most recently used first. */
    public static class SavedAddressComparator implements Comparator<RecentAddress> {
        @Override
        public int compare(RecentAddress a, RecentAddress b) {
            return Long.compare(b.usedAt, a.usedAt);
        }
    }
}

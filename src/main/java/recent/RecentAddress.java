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

    /** The most recently used first. */
    public static class SavedAddressComparator implements Comparator<RecentAddress> {
        @Override
        public int compare(RecentAddress a, RecentAddress b) {
            return Long.compare(b.usedAt, a.usedAt);
        }
    }
}

/*
 * Holds a time-zone name and a UTC offset, which Gson reads from the timezone and utc_offset keys;
 * equality and ordering use the offset alone. LOCAL describes the device's zone with its offset in
 * minutes.
 */
package app.timezone;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneInfo implements Comparable<TimeZoneInfo> {

    @SerializedName("timezone")
    private String timezoneName;

    @SerializedName("utc_offset")
    private int utcOffset;


    public static final TimeZoneInfo LOCAL;
    static {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // The raw offset excludes daylight saving. Dividing converts milliseconds to minutes, so
        // 10800000 ms gives 180.
        LOCAL = new TimeZoneInfo(tz.getRawOffset()/1000/60);
    }

    private TimeZoneInfo() { }

    public TimeZoneInfo(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public TimeZoneInfo(String timezoneName, int utcOffset) {
        this.timezoneName = timezoneName;
        this.utcOffset = utcOffset;
    }

    public String getTimezoneName() {
        return timezoneName;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeZoneInfo)) return false;

        // Names are ignored, so two zones with the same offset are equal and share a hash code.
        return ((TimeZoneInfo)o).utcOffset == this.utcOffset;
    }

    @Override
    public int hashCode() {
        return utcOffset;
    }

    @Override
    public String toString() {
        // An unnamed zone, such as LOCAL, prints its name as "null".
        return "TimeZone: " + timezoneName + " offset: " + utcOffset;
    }

    @Override
    public int compareTo(TimeZoneInfo otherTimezone) {
        // Orders by offset ascending, in agreement with equals.
        if (this.utcOffset > otherTimezone.getUtcOffset())
            return 1;
        else
            if (otherTimezone.getUtcOffset() > this.utcOffset)
                return -1;

        return 0;
    }
}

/*
 * One timed position on a crew track. Gson fills lat, lon, a compact time string and the
 * direction, while the timestamp and the two durations are set through setters. getDate turns the
 * time string into a Date, and equality, direction smoothing and the track trimming in Crew all
 * rely on it. A point at exactly (0, 0) counts as having no coordinates.
 */
package app.crew;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import logging.AppLogger;
import helpers.GeoUtils;

public class KeyPoint {

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("time")
    private String time;

    @SerializedName("direction")
    private float direction;

    private long timestamp;

    /**
     * Set only through setters, which cap the value at 15000.
     */
    private long duration;

    private long actualDuration;

    public KeyPoint() {}

    public long getActualDuration() {
        return actualDuration;
    }

    public long getDuration() {
        return duration;
    }

    public LatLng toLatLng() {
        return new LatLng(lat, lon);
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * When both points have coordinates, they match if either their times or their positions are
     * equal, so two different moments at one spot compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof KeyPoint)) return false;

        KeyPoint keyPoint = (KeyPoint) obj;

        // Точки без координат (NULL-остров) сравниваются только по времени
        if (!keyPoint.hasCoordinates() || !this.hasCoordinates()) return this.getDate().equals(keyPoint.getDate());

        return this.getDate().equals(keyPoint.getDate()) || (Double.compare(this.lat, keyPoint.lat) == 0 && Double.compare(this.lon, keyPoint.lon) == 0);
    }

    /**
     * Negative directions are clamped to 0, so -1 gives 0, while values of 0 and above pass
     * through unchanged.
     */
    public float getNormalizedDirection() {
        return Math.max(direction, 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate());
        return calendar;
    }

    /**
     * Parses the time as yyyyMMddHHmmss in the device's default time zone, with a new formatter on
     * each call so no formatter is shared. A null, empty or unparseable time yields the current
     * time, so such a point reports a different date on each call, and parse errors are logged.
     */
    public Date getDate() {
        if (time != null && !time.isEmpty()) {
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            try {
                Date serverDate = serverDateFormat.parse(time);
                if (serverDate != null) return serverDate;
            } catch (ParseException e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return new Date();
    }

    /**
     * Keeps the current heading unless the bearing to end differs from it by 10 or more in plain
     * absolute difference. With a heading of 85, a bearing of 92 gives 85 and a bearing of 100
     * gives 100. A null end or the same location returns the heading unchanged.
     */
    public float calcDirectionTo(KeyPoint end) {
        float startDirection = getNormalizedDirection();
        if (end == null || isSameLocation(end)) return startDirection;

        float bearing = new GeoUtils().getBearing(this.toLatLng(), end.toLatLng());
        if (Math.abs(startDirection - bearing) < 10) {
            return startDirection;
        } else {
            return bearing;
        }
    }

    /**
     * Requires both points to have coordinates and exactly equal doubles, so two points at (0, 0)
     * are never the same location.
     */
    public boolean isSameLocation(KeyPoint keyPoint) {
        return (keyPoint != null) && keyPoint.hasCoordinates() && this.hasCoordinates() && (lat == keyPoint.lat) && (lon == keyPoint.lon);
    }

    /**
     * Caps the stored value at 15000, so 20000 is stored as 15000 and 9000 as 9000, while negative
     * values pass through.
     */
    public void setActualDuration(long actualDuration) {
        this.actualDuration = Math.min(actualDuration, 15000);
    }

    /**
     * Uses the same cap: 20000 becomes 15000.
     */
    public void setDuration(long duration) {
        this.duration = Math.min(duration, 15000);
    }

    public void setLatLng(LatLng latLng) {
        this.lon = latLng.longitude;
        this.lat = latLng.latitude;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean hasCoordinates() {
        return lat != 0 || lon != 0;
    }

    @Override
    public String toString() {
        return "KeyPoint{" +
                "time='" + time + '\'' +
                ", rotation=" + direction +
                ", lat=" + lat +
                ", lon=" + lon +
                ", duration=" + duration +
                ", actualDuration=" + actualDuration +
                '}';
    }
}

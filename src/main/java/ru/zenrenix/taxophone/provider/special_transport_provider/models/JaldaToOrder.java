package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** One order of a special-transport bundle: one unit, its crew, its start and duration. */
public class JaldaToOrder {
    private long id;
    private String status;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("duration_minutes")
    private int durationMinutes;
    /** True when the order keeps its own duration instead of the bundle's. */
    @SerializedName("individual_duration")
    private boolean individualDuration;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    private JaldaToCrew crew;
    /** The way the unit drove, as the server keeps it. */
    @SerializedName("track")
    private GeoPoint2[] track;

    /** The status as the client reads it; an unknown status is shown as it came. */
    public static String formatStatus(String status) {
        int text;
        if ("new".equals(status)) {
            text = R.string.special_transport_order_status_new;
        } else if ("active".equals(status)) {
            text = R.string.special_transport_order_status_active;
        } else if ("finished".equals(status)) {
            text = R.string.special_transport_order_status_finished;
        } else {
            return status == null ? "" : status;
        }
        return TaxophoneApplication.instance().getString(text);
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public boolean isIndividualDuration() {
        return individualDuration;
    }

    /** x: the crew type (group) the order was made for. */
    public Point getSelection() {
        return new Point(crewGroupId, 0);
    }

    public JaldaToCrew getCrew() {
        return crew;
    }

    public GeoPoint2[] getTrack() {
        return track;
    }
}

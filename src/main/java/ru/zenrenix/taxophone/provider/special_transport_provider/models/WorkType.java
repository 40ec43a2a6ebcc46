package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/** A kind of special-transport work: how many hours a bundle books its units for. */
public class WorkType {
    private int id;
    private String name;
    @SerializedName("duration_hours")
    private int durationHours;
    @SerializedName("time_format")
    private int timeFormat;
    private boolean stoppable;

    public int getId() {
        return id;
    }

    public void setTypeId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    /** Whether a started bundle of this type can be stopped before its hours are over. */
    public boolean isStoppable() {
        return stoppable;
    }
}

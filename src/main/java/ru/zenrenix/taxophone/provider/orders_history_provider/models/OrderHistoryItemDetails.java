package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/** The details of a past order: its car class, how it ended, its time and fare, the rating given. */
public class OrderHistoryItemDetails {
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("state")
    private String state;
    /** Pickup time in the server's clock, yyyyMMddHHmmss. */
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("cost")
    private double cost;
    /** 0 until the client rates the ride. */
    @SerializedName("rating")
    private int rating;

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /** The car class of the order: its crew group. */
    public int getCrewTypeId() {
        return crewGroupId;
    }

    public String getState() {
        return state;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public double getCost() {
        return cost;
    }

    public int getRating() {
        return rating;
    }
}

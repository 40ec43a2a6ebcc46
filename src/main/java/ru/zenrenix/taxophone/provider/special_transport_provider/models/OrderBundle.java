/*
 * Describes one special-transport bundle as Gson reads it from the backend: its id and number,
 * state, start time and zone, length in hours, work type, addresses, requirement attributes and
 * the orders it holds. Everything is read-only after parsing, getAddress picks the first address,
 * and equality and hashing use the id alone.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import addresses.Address;
import app.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/** A special-transport bundle: orders for several units over one work period. Equal by id. */
public class OrderBundle {
    public enum State {
        @SerializedName("new") NEW,
        @SerializedName("active") ACTIVE,
        @SerializedName("finished") FINISHED
    }

    private long id;
    private long number;
    private State state;
    /** ISO 8601 local time of the bundle's zone. */
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("timezone")
    private TimeZoneInfo timeZone;
    @SerializedName("duration_hours")
    private int durationHours;
    @SerializedName("work_type_id")
    private int workTypeId;
    private List<Address> addresses;
    private List<Requirement> attributes;
    private List<BundleItem> orders;

    public long getId() {
        return id;
    }

    public long getNumber() {
        return number;
    }

    public State getState() {
        return state;
    }

    public String getStartTime() {
        return startTime;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public int getDurationHours() {
        return durationHours;
    }

    public int getWorkTypeId() {
        return workTypeId;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /** Where the units work: the bundle's first address, null without one. */
    public Address getAddress() {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    public List<Requirement> getAttributes() {
        return attributes;
    }

    public List<BundleItem> getOrders() {
        return orders;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two copies of the same bundle from different loads are equal and
        // find the same entry when used as a map key.
        return o instanceof OrderBundle && ((OrderBundle) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps the two consistent for hash maps.
        return Long.hashCode(id);
    }
}

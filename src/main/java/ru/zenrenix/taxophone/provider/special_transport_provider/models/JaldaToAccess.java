package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.timezone.TimeZoneInfo;
import special_transport.JaldaToProvider;

/**
 * The backend's answer on the requested units (getCarsForOrderBundle): whether all are free at the
 * order time, which are, and else the earliest time at which all are; the order time and work type
 * it checked, which the backend may have changed.
 */
public class JaldaToAccess {
    public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private boolean available;
    @SerializedName("edit_allowed")
    private boolean editAllowed;
    @SerializedName("available_time")
    private String availableTime;
    @SerializedName("order_time")
    private String orderTime;
    @SerializedName("work_type_id")
    private int workTypeId;
    @SerializedName("timezone")
    private TimeZoneInfo timeZone;
    private transient List<TechListItem> techList = new ArrayList<>();

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Whether the client may change the units and their windows. */
    public boolean isEditAllowed() {
        return editAllowed;
    }

    public List<TechListItem> getTechList() {
        return techList;
    }

    public void setTechList(List<TechListItem> techList) {
        this.techList = techList;
    }

    /** The earliest time at which every unit is free, as the backend wrote it; null when none. */
    public String getAvailableTimeText() {
        return availableTime;
    }

    /** A new calendar of the available time; IllegalArgumentException when there is none. */
    public Calendar getAvailableTime() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(String.valueOf(availableTime)));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("available time " + availableTime, e);
        }
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public int getWorkTypeId() {
        return workTypeId;
    }

    /** Makes this the access the special-transport order goes on with. */
    public void save() {
        JaldaToProvider.getInstance().setAccess(this);
    }
}

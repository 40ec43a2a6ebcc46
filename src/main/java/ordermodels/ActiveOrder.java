package ordermodels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import addresses.AddressMarker;
import app.crew.Crew;
import addresses.RideStatus;
import app.timezone.TimeZoneInfo;
import geo.GeoPoint2;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The order being made: its route (departure, stops, destination), time, passenger, comment and
 * the fare estimate for it.
 */
public class ActiveOrder {
    private List<RideStatus> addresses = new ArrayList<>();
    private TimeZoneInfo timeZone;
    private OrderPreliminaryInfo preliminaryInfo;
    private final PublishProcessor<Boolean> priceChanges = PublishProcessor.create();
    private String passengerPhone;
    private String passengerName;
    private String comment;
    /** The ids of the extra services picked for the order. */
    private List<Long> services = new ArrayList<>();
    private String flightNumber;
    /** Null for "as soon as possible". */
    private Date orderTime;
    /** The duplicate lock of the create request; set while the order is being sent. */
    private UUID uuid;
    private AddressMarker errorMarker;
    private boolean autoSearch;
    private boolean checkRequired;
    private boolean completed;
    /** A route address was set since the flag was last cleared. */
    private boolean addressChanged;
    private Crew crew;

    public List<RideStatus> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<RideStatus> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public RideStatus getDeparture() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /** The last address, when there is more than the departure. */
    public RideStatus getDestination() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /** Replaces the destination, or adds it after the departure; null removes it. */
    public void setDestination(RideStatus destination) {
        if (addresses.size() > 1) {
            addresses.remove(addresses.size() - 1);
        }
        if (destination != null) {
            if (addresses.isEmpty()) {
                addresses.add(null);
            }
            addresses.add(destination);
        }
        addressChanged = true;
    }

    /** The points between the departure and the destination; never null. */
    public List<RideStatus> getStops() {
        return addresses.size() > 2 ? new ArrayList<>(addresses.subList(1, addresses.size() - 1)) : new ArrayList<>();
    }

    public int getStopCount() {
        return getStops().size();
    }

    /** The address at the index (0 is the departure), null outside the route. */
    public RideStatus getAddress(int index) {
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    /** Sets the address at the index (0 is the departure), growing the route up to it. */
    public void setStop(int index, RideStatus rideStatus) {
        while (addresses.size() <= index) {
            addresses.add(null);
        }
        addresses.set(index, rideStatus);
        addressChanged = true;
    }

    /** The address at the index (0 is the departure); null outside the route. */
    public RideStatus getPoint(int index) {
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

    public void clearAddresses() {
        addresses.clear();
    }

    /** Keeps the departure only. */
    public void clearPlaces() {
        if (addresses.size() > 1) {
            addresses = new ArrayList<>(addresses.subList(0, 1));
            preliminaryInfo = null;
        }
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    /**
     * Takes a new estimate and hands it and its route on; getPriceChanges emits true when a fare
     * differs from the previous estimate's.
     */
    public void applyPreliminaryInfo(OrderPreliminaryInfo info, BehaviorSubject<OrderPreliminaryInfo> infoSubject, BehaviorSubject<GeoPoint2[]> routeSubject) {
        OrderPreliminaryInfo previous = preliminaryInfo;
        preliminaryInfo = info;
        if (info == null) {
            return;
        }
        infoSubject.onNext(info);
        if (info.getRoutePoints() != null) {
            routeSubject.onNext(info.getRoutePoints());
        }
        if (previous != null) {
            boolean changed = previous.getCosts().size() != info.getCosts().size();
            for (int i = 0; !changed && i < info.getCosts().size(); i++) {
                changed = previous.getCosts().get(i).getCost() != info.getCosts().get(i).getCost();
            }
            if (changed) {
                priceChanges.onNext(true);
            }
        }
    }

    public PublishProcessor<Boolean> getPriceChanges() {
        return priceChanges;
    }

    /** Points of the estimate's route, null without one. */
    public GeoPoint2[] getRoutePoints() {
        return preliminaryInfo != null ? preliminaryInfo.getRoutePoints() : null;
    }

    /** Minutes the estimate's route takes, 0 without one. */
    public int getDuration() {
        return preliminaryInfo != null ? preliminaryInfo.getRouteDuration() : 0;
    }

    public boolean isRouteNeeded() {
        return addresses.size() > 1;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }

    public void setPassengerPhone(String passengerPhone) {
        this.passengerPhone = passengerPhone;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /** The comment for the driver. */
    public String getComment() {
        return comment;
    }

    public void setDriverComment(String comment) {
        this.comment = comment;
    }

    public void setServices(List<Long> services) {
        this.services = services != null ? new ArrayList<>(services) : new ArrayList<>();
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public void setPreOrderTime(Date orderTime) {
        setOrderTime(orderTime);
    }

    public boolean isSourceTimeNow() {
        return orderTime == null;
    }

    public boolean isPreOrder() {
        return orderTime != null;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /** An order is being sent from this draft. */
    public boolean hasActiveFlag() {
        return uuid != null;
    }

    public AddressMarker getErrorMarker() {
        return errorMarker;
    }

    public void setErrorMarker(AddressMarker errorMarker) {
        this.errorMarker = errorMarker;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    public void setCheckRequired(boolean checkRequired) {
        this.checkRequired = checkRequired;
    }

    /** No check of the server holds the order back. */
    public boolean isEnabled() {
        return !checkRequired;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** The draft has not been turned into an order yet. */
    public boolean isEditable() {
        return !completed;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    /** A draft is not placed yet: there is nothing to hurry. */
    public boolean isAccelerationLocked() {
        return true;
    }
}

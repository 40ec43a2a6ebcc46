package ordermodels;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import addresses.Address;
import app.crew.Crew;
import app.timezone.TimeZoneInfo;
import clients.ClientInfoProvider;
import crewtypes.CrewTypesProvider;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import tips.TipsItem;
import utils.DateUtils;

/**
 * A placed order as the app follows it: the server's state of it, and what the app adds (driver
 * and client locations, route, feedback choices, status texts).
 */
public class Order {
    private static final Set<String> ACTIVE = states("new", "waiting_confirm", "driver_refused", "car_assigned", "crew_at_place", "client_inside");
    private static final Set<String> WAITING = states("new", "waiting_confirm", "driver_refused");
    private static final Set<String> EDITABLE = states("new", "waiting_confirm", "driver_refused", "car_assigned");
    private static final Set<String> DRAFTABLE = states("new", "waiting_confirm", "driver_refused", "car_assigned", "crew_at_place");
    private static final Set<String> COMPLETING = states("client_inside", "calc_completed", "pay_type_defined");
    private static final Set<String> PAYMENT_PENDING = states("calc_completed", "pay_type_defined");
    private static final Set<String> FINISHED = states("finished", "aborted");
    private static final Set<String> FINAL = states("finished", "aborted");
    private static final Set<String> ALLOWED = states("new", "waiting_confirm", "driver_refused", "car_assigned", "crew_at_place",
            "client_inside", "calc_completed", "pay_type_defined", "finished", "aborted");

    private final OrderForStateResponse response;
    private List<Address> addresses;
    private GeoPoint2[] routePoints;
    private TimeZoneInfo timeZone;
    private List<FeedbackChoice> feedbackChoices;
    private List<Requirement> requirements;
    private List extras;
    private Location driverLocation;
    private Location clientLocation;
    private String statusTitle;
    private String statusSubtitle;
    private String statusDetails;
    private boolean driverMoved;
    private boolean routeChanged;
    private boolean sameGroup;
    private Crew crew;
    private String paymentDate;
    private boolean preferredCrew;

    public Order(OrderForStateResponse response) {
        this.response = response;
        this.addresses = response.getAddresses() != null ? response.getAddresses() : new ArrayList<>();
        this.routePoints = response.getRoutePoints();
    }

    private static Set<String> states(String... states) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(states)));
    }

    /** Looking for a car or a driver's answer, or on the way: an order the client follows. */
    public static Set<String> getActiveStates() {
        return ACTIVE;
    }

    /** No car has taken the order yet. */
    public static Set<String> getWaitingStates() {
        return WAITING;
    }

    public static Set<String> getEditableStates() {
        return EDITABLE;
    }

    /** States in which the client may start editing the order. */
    public static Set<String> getDraftableStates() {
        return DRAFTABLE;
    }

    public static Set<String> getCompletingStates() {
        return COMPLETING;
    }

    /** The ride is over and waits to be paid. */
    public static Set<String> getPaymentPendingStates() {
        return PAYMENT_PENDING;
    }

    public static Set<String> getFinishedStates() {
        return FINISHED;
    }

    public static Set<String> getFinalStates() {
        return FINAL;
    }

    /** Every state the app knows. */
    public static Set<String> getAllowedStates() {
        return ALLOWED;
    }

    public long getId() {
        return response.getOrderId();
    }

    public String getState() {
        return response.getState();
    }

    public String getFinishReason() {
        return response.getFinishReason();
    }

    public int getClientId() {
        return response.getClientId();
    }

    /** The client the order is made for, when it is one of the user's clients. */
    public ClientInfo getClient() {
        return ClientInfoProvider.getInstance().getClient(getClientId());
    }

    public int getCrewGroupId() {
        return response.getCrewGroupId();
    }

    /** The assigned crew as the server describes it, null before one is assigned. */
    public JsonObject getCrewData() {
        return response.getCrew();
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public Address getDeparture() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /** The last address, when the order has more than its departure. */
    public Address getArrivalPoint() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /** Where the assigned car is, as the server last saw it. */
    public GeoPoint2 getDriverPoint() {
        JsonObject crew = response.getCrew();
        if (crew == null || !crew.has("lat") || !crew.has("lon")) {
            return null;
        }
        return new GeoPoint2(crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
    }

    public GeoPoint2[] getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(GeoPoint2[] routePoints) {
        this.routePoints = routePoints;
    }

    /**
     * The order's route: all of it when full, else from the point nearest to the car on (all of it
     * while the car's position is unknown). Null without a route.
     */
    public GeoPoint2[] getTrack(boolean full) {
        GeoPoint2 driver = getDriverPoint();
        if (full || routePoints == null || driver == null || !driver.isValid()) {
            return routePoints;
        }
        int nearest = 0;
        float[] distance = new float[1];
        float best = Float.MAX_VALUE;
        for (int i = 0; i < routePoints.length; i++) {
            Location.distanceBetween(driver.getLatitude(), driver.getLongitude(),
                    routePoints[i].getLatitude(), routePoints[i].getLongitude(), distance);
            if (distance[0] < best) {
                best = distance[0];
                nearest = i;
            }
        }
        return Arrays.copyOfRange(routePoints, nearest, routePoints.length);
    }

    /** The car's way to the departure while it drives there: its position, then the departure. */
    public GeoPoint2[] getApproachTrack() {
        GeoPoint2 driver = getDriverPoint();
        Address departure = getDeparture();
        if (!"car_assigned".equals(getState()) || driver == null || !driver.isValid()
                || departure == null || !departure.isValid()) {
            return null;
        }
        return new GeoPoint2[]{driver, new GeoPoint2(departure)};
    }

    /** The first stop between the departure and the arrival, null without one. */
    public GeoPoint2 getIntermediatePoint() {
        return addresses.size() > 2 && addresses.get(1) != null ? new GeoPoint2(addresses.get(1)) : null;
    }

    /** The addresses after the departure. */
    public List<Address> getDestinationAddresses() {
        return addresses.size() > 1 ? addresses.subList(1, addresses.size()) : new ArrayList<>();
    }

    /** The client chose the crew for the order (setCrew), rather than the server assigning one. */
    public boolean hasPreferredCrew() {
        return preferredCrew;
    }

    /** The order's crew type draws no route on the map. */
    public boolean isRouteHidden() {
        CrewType type = CrewTypesProvider.getInstance().getCrewType(getCrewGroupId());
        return type != null && type.hidesRoute();
    }

    /** The order's crew type shows no free crews on the map. */
    public boolean hidesAvailableCrews() {
        CrewType type = CrewTypesProvider.getInstance().getCrewType(getCrewGroupId());
        return type != null && type.hidesCrews();
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public List<FeedbackChoice> getFeedbackChoices() {
        return feedbackChoices;
    }

    public void setFeedbackChoices(List<FeedbackChoice> feedbackChoices) {
        this.feedbackChoices = feedbackChoices;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public List getExtras() {
        return extras;
    }

    public void setExtras(List extras) {
        this.extras = extras;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    public Location getClientLocation() {
        return clientLocation;
    }

    public void setClientLocation(Location clientLocation) {
        this.clientLocation = clientLocation;
    }

    /** The title set on the order, else the one its state came with. */
    public String getStatusTitle() {
        return statusTitle != null ? statusTitle : response.getStatusTitle();
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    public String getStatusSubtitle() {
        return statusSubtitle != null ? statusSubtitle : response.getStatusSubtitle();
    }

    public void setStatusSubtitle(String statusSubtitle) {
        this.statusSubtitle = statusSubtitle;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }

    public boolean isDriverMoved() {
        return driverMoved;
    }

    public void setDriverMoved(boolean driverMoved) {
        this.driverMoved = driverMoved;
    }

    public boolean isRouteChanged() {
        return routeChanged;
    }

    public void setRouteChanged(boolean routeChanged) {
        this.routeChanged = routeChanged;
    }

    public boolean isSameGroup() {
        return sameGroup;
    }

    public void setSameGroup(boolean sameGroup) {
        this.sameGroup = sameGroup;
    }

    public boolean isPreOrder() {
        return response.isPreOrder();
    }

    /**
     * The client may still act on it (the order screen's buttons work): it is not over. Which
     * states allow changing the order itself is getEditableStates.
     */
    public boolean isEditable() {
        return isOpen();
    }

    /** Not finished nor cancelled. */
    public boolean isOpen() {
        return !FINAL.contains(getState());
    }

    /** The ride is over: nothing left but paying and rating it. */
    public boolean isInactive() {
        return !ACTIVE.contains(getState());
    }

    /** The fare is calculated and waits to be paid. */
    public boolean isCalculated() {
        return PAYMENT_PENDING.contains(getState());
    }

    public boolean isCompleted() {
        return "finished".equals(getState());
    }

    public boolean isCancelled() {
        return "aborted".equals(getState());
    }

    /** The car waits at the departure. */
    public boolean isReady() {
        return "crew_at_place".equals(getState());
    }

    /** Still looking for a car. */
    public boolean isRequested() {
        return WAITING.contains(getState());
    }

    /** The client and the driver can write to each other once a car is assigned. */
    public boolean isChatAvailable() {
        return response.getCrew() != null && isOpen();
    }

    public boolean isRouteForced() {
        return response.isRouteForced();
    }

    public boolean isRouteNeeded() {
        return addresses.size() > 1;
    }

    /** The pickup time in milliseconds, -1 when unknown. */
    public long getStartTime() {
        java.util.Date time = DateUtils.parse(response.getCorrectedTime());
        return time != null ? time.getTime() : -1L;
    }

    /** Seconds from the pickup time until now, 0 before it. */
    public long getDuration() {
        long start = getStartTime();
        return start < 0 ? 0L : Math.max(0L, (System.currentTimeMillis() - start) / 1000L);
    }

    /** The route's length in metres along its points, else along the addresses. */
    public double getDistance() {
        double metres = 0;
        if (routePoints != null && routePoints.length > 1) {
            for (int i = 1; i < routePoints.length; i++) {
                metres += metres(routePoints[i - 1].getLatitude(), routePoints[i - 1].getLongitude(), routePoints[i].getLatitude(), routePoints[i].getLongitude());
            }
        } else {
            for (int i = 1; i < addresses.size(); i++) {
                metres += metres(addresses.get(i - 1).getLatitude(), addresses.get(i - 1).getLongitude(), addresses.get(i).getLatitude(), addresses.get(i).getLongitude());
            }
        }
        return metres;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    public int getRetryCount() {
        return response.getRetryCount();
    }

    /** The requirement ids of the order. */
    public List<Long> getOptions() {
        List<Long> options = new ArrayList<>();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                options.add(requirement.getRequirementId());
            }
        }
        return options;
    }

    public double getPrice() {
        return response.getCost();
    }

    /** The client's feedback on the order; null until it is sent. */
    public Feedback getFeedback() {
        return response.getFeedback();
    }

    public List<TipsItem> getTipsList() {
        return response.getTips();
    }

    public boolean isTipsBlocked() {
        return response.isTipsBlocked();
    }

    public String getPaymentType() {
        return response.getPaymentMethod();
    }

    public boolean isPayByCard() {
        return PaymentOptions.CARD.equals(response.getPaymentMethod());
    }

    public boolean isGpayPayment() {
        return PaymentOptions.GOOGLE_PAY.equals(response.getPaymentMethod());
    }

    /** When the ride was paid, in the order's zone; null until it is set. */
    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public boolean isCorporate() {
        ClientInfo client = getClient();
        return client != null && client.isCorporate();
    }

    public boolean isFamily() {
        ClientInfo client = getClient();
        return client != null && client.isFamilyAccount();
    }

    /** The order's client pays in advance. */
    public boolean isPrepaid() {
        ClientInfo client = getClient();
        return client != null && client.isPrepaid();
    }

    public String getCarNumber() {
        JsonObject crew = response.getCrew();
        return crew != null && crew.has("car_number") ? crew.get("car_number").getAsString() : null;
    }

    public String getComment() {
        return response.getComment();
    }

    /** The crew set for the order, else the one the server assigned (null before one is). */
    public Crew getCrew() {
        if (crew == null && response.getCrew() != null) {
            crew = new Gson().fromJson(response.getCrew(), Crew.class);
        }
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
        this.preferredCrew = crew != null;
    }

    public boolean hasCrew(Crew crew) {
        return crew != null && crew.equals(getCrew());
    }

    /** No car has taken the order yet. */
    public boolean isPending() {
        return getWaitingStates().contains(getState());
    }

    /** The order's car class lets drivers bid for it. */
    public boolean isAuction() {
        CrewType type = CrewTypesProvider.getInstance().getCrewType(getCrewGroupId());
        return type != null && type.isAuction();
    }

    /** The drivers bidding for the order, null when none bid. */
    public List<Crew> getAuctionCrews() {
        return response.getAuctionCrews();
    }

    /** The order can be hurried (with tips) only while no car has taken it. */
    public boolean isAccelerationLocked() {
        return !isPending();
    }
}

package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import addresses.Address;
import geo.GeoPoint2;
import tips.TipsItem;

/**
 * The "data" of the backend's getOrderState answer: one order as the server sees it.
 */
public class OrderForStateResponse {
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("state")
    private String state;
    @SerializedName("finish_reason")
    private String finishReason;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("addresses")
    private List<Address> addresses;
    /** Pickup time in the server's clock, yyyyMMddHHmmss. */
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("is_prior")
    private boolean preOrder;
    @SerializedName("comment")
    private String comment;
    @SerializedName("cost")
    private double cost;
    /** The part of the cost the company took off. */
    @SerializedName("discount")
    private double discount;
    /** The part of the cost paid with the client's bonuses. */
    @SerializedName("bonus")
    private double bonus;
    @SerializedName("payment_method")
    private String paymentMethod;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("payment_state")
    private String paymentState;
    /** The assigned crew, as the server describes it; null until one is assigned. */
    @SerializedName("crew")
    private JsonObject crew;
    @SerializedName("driver_photo_url")
    private String driverPhotoUrl;
    @SerializedName("route")
    private GeoPoint2[] routePoints;
    /** The server changed the route: it has to be drawn from its points. */
    @SerializedName("route_forced")
    private boolean routeForced;
    /** Times the server looked for a car again after a driver refused. */
    @SerializedName("retry_count")
    private int retryCount;
    @SerializedName("status_title")
    private String statusTitle;
    @SerializedName("status_subtitle")
    private String statusSubtitle;
    @SerializedName("status_details")
    private String statusDetails;
    @SerializedName("primary_info")
    private Info primaryInfo;
    @SerializedName("secondary_info")
    private Info secondaryInfo;
    /** The client's feedback, once it is sent. */
    @SerializedName("feedback")
    private Feedback feedback;
    /** The tips paid on the order, each through its requirement. */
    @SerializedName("tips")
    private List<TipsItem> tips;
    /** The driver takes no tips for this order. */
    @SerializedName("tips_blocked")
    private boolean tipsBlocked;
    /** The drivers bidding for an auction order, with their prices. */
    @SerializedName("auction_crews")
    private List<app.crew.Crew> auctionCrews;
    /** sourceTime moved to the device's clock; set once by the order layer. */
    private transient String correctedTime;

    public static class Info {
        @SerializedName("text")
        private String text;
        @SerializedName("available")
        private boolean available;

        public String getText() {
            return text;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public int getClientId() {
        return clientId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public String getComment() {
        return comment;
    }

    public double getCost() {
        return cost;
    }

    public double getDiscount() {
        return discount;
    }

    public double getBonus() {
        return bonus;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getCardId() {
        return cardId;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public JsonObject getCrew() {
        return crew;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    public GeoPoint2[] getRoutePoints() {
        return routePoints;
    }

    public boolean isRouteForced() {
        return routeForced;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public String getStatusSubtitle() {
        return statusSubtitle;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public Info getPrimaryInfo() {
        return primaryInfo;
    }

    public Info getSecondaryInfo() {
        return secondaryInfo;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<TipsItem> getTips() {
        return tips;
    }

    public boolean isTipsBlocked() {
        return tipsBlocked;
    }

    public List<app.crew.Crew> getAuctionCrews() {
        return auctionCrews;
    }

    /** A pickup time that has not been moved to the device's clock yet. */
    public boolean needsTimeCorrection() {
        return sourceTime != null && correctedTime == null;
    }

    public String getCorrectedTime() {
        return correctedTime != null ? correctedTime : sourceTime;
    }

    public void setCorrectedTime(String correctedTime) {
        this.correctedTime = correctedTime;
    }
}

package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import addresses.Address;
import geo.GeoPoint2;

/**
 * One past order of the client, as the backend's getOrdersHistory lists it: its addresses (pickup
 * first, destination last, stops between), the route driven, the crew that served it and its
 * details.
 */
public class OrdersHistoryItem {
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("addresses")
    private List<Address> addresses;
    @SerializedName("route")
    private List<GeoPoint2> orderTrack;
    @SerializedName("crew")
    private AssignedCrew assignedCrew;
    @SerializedName("details")
    private OrderHistoryItemDetails historyItemDetails;
    @SerializedName("feedback")
    private ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback feedback;

    /** The crew that served the order, and the client's mark on its driver. */
    public static class AssignedCrew {
        @SerializedName("crew_id")
        private int crewId;
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;
        /** "usual", "favourite" or "black". */
        @SerializedName("favorite_kind")
        private String favoriteKind;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getFavoriteKind() {
            return favoriteKind != null ? favoriteKind : "usual";
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public Address getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public Address getArrivalAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    public List<Address> getStopsAddress() {
        return addresses != null && addresses.size() > 2 ? new ArrayList<>(addresses.subList(1, addresses.size() - 1)) : new ArrayList<>();
    }

    public List<GeoPoint2> getOrderTrack() {
        return orderTrack != null ? orderTrack : Collections.emptyList();
    }

    public AssignedCrew getAssignedCrew() {
        return assignedCrew;
    }

    public OrderHistoryItemDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    /** The client's feedback on the order, with the photos sent; null before any. */
    public ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback getFeedback() {
        return feedback;
    }
}

package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import addresses.Address;
import addresses.RideStatus;
import geo.GeoPoint2;
import ordermodels.ActiveOrder;
import ordermodels.FeedbackChoice;
import ordermodels.Order;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import utils.IdFormatUtils;

/**
 * Comparisons and checks of orders and drafts.
 */
public class OrderChecks {
    /** The finish reasons of an order that did not take place. */
    private static final Set<String> CANCEL_REASONS = new HashSet<>(Arrays.asList(
            "client_cancel", "driver_cancel", "dispatcher_cancel", "no_car", "client_absent"));

    private OrderChecks() {
    }

    /** Both orders are of the same crew group. */
    public static boolean isSameGroup(Order order, Order other) {
        return order != null && other != null && order.getCrewGroupId() == other.getCrewGroupId();
    }

    /** Two states of the same order whose addresses differ: its route has to be drawn again. */
    public static boolean isSameOrderGroup(Order order, Order other) {
        if (order.getId() != other.getId()) {
            return false;
        }
        List<Address> a = order.getAddresses();
        List<Address> b = other.getAddresses();
        if (a == null || b == null || a.size() != b.size()) {
            return a != b;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!isSamePoint(a.get(i).getLatitude(), a.get(i).getLongitude(), b.get(i).getLatitude(), b.get(i).getLongitude())) {
                return true;
            }
        }
        return false;
    }

    /** Both routes have the same points, compared at 6 decimals; two nulls are the same. */
    public static boolean isSameRoute(GeoPoint2[] route, GeoPoint2[] other) {
        if (route == null || other == null) {
            return route == other;
        }
        if (route.length != other.length) {
            return false;
        }
        for (int i = 0; i < route.length; i++) {
            if (!isSamePoint(route[i].getLatitude(), route[i].getLongitude(), other[i].getLatitude(), other[i].getLongitude())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSamePoint(double lat1, double lon1, double lat2, double lon2) {
        return IdFormatUtils.round(lat1, 6) == IdFormatUtils.round(lat2, 6) && IdFormatUtils.round(lon1, 6) == IdFormatUtils.round(lon2, 6);
    }

    /** An order the server knows: a positive id and a state. */
    public static boolean isOrderValid(Order order) {
        return order != null && order.getId() > 0L && order.getState() != null;
    }

    /** A draft that can be sent: a valid departure. */
    public static boolean isOrderUsable(ActiveOrder draft) {
        RideStatus departure = draft != null ? draft.getDeparture() : null;
        return departure != null && departure.isValid();
    }

    /** The order ended without a ride. */
    public static boolean isFinalReason(String reason) {
        return reason != null && CANCEL_REASONS.contains(reason);
    }

    /** What the server said when it refused the draft for its requirements. */
    public static RequirementsState buildRequirementsState(OrderForCreatingResponse response, ActiveOrder draft, RequirementsState state) {
        if (response != null && response.data != null) {
            state.setMessage(response.data.message);
            state.setCanCreateOrder(response.data.canCreateOrder);
        }
        return state;
    }

    /** The praise a client may give a ride. */
    public static List<FeedbackChoice> getPrimaryChoices() {
        return choices(R.string.finish_order_choice_0_good_msg, R.string.finish_order_choice_1_good_msg,
                R.string.finish_order_choice_2_good_msg, R.string.finish_order_choice_3_good_msg);
    }

    /** The complaints a client may make of a ride. */
    public static List<FeedbackChoice> getExtraChoices() {
        return choices(R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_1_bad_msg,
                R.string.finish_order_choice_2_bad_msg, R.string.finish_order_choice_3_bad_msg);
    }

    private static List<FeedbackChoice> choices(int... titles) {
        List<FeedbackChoice> choices = new ArrayList<>();
        for (int title : titles) {
            choices.add(new FeedbackChoice(title));
        }
        return choices;
    }
}

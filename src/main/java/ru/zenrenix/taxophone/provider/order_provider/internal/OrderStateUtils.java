package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ordermodels.Order;
import utils.DateUtils;

/**
 * Helpers for a new state of an order.
 */
public class OrderStateUtils {
    private OrderStateUtils() {
    }

    /**
     * Carries what the client chose for the order (requirements, time zone) from the order's
     * previous state to its new one, where the new one has none; orders of other ids are left.
     */
    public static void copyState(Order previous, Order order) {
        if (previous == null || order == null || previous.getId() != order.getId()) {
            return;
        }
        if (order.getRequirements() == null) {
            order.setRequirements(previous.getRequirements());
        }
        if (order.getTimeZone() == null) {
            order.setTimeZone(previous.getTimeZone());
        }
    }

    /** A server time (yyyyMMddHHmmss) as hours and minutes; other text is returned as it is. */
    public static String formatTime(String time) {
        Date date = DateUtils.parse(time);
        return date != null ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date) : time;
    }
}

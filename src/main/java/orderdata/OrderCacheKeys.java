package orderdata;

import ordersettings.OrderStorage;

/** The keys the order cache files its entries under. */
public final class OrderCacheKeys {
    private OrderCacheKeys() {
    }

    /** The saved current order's id. */
    public static String getCacheKey() {
        return String.valueOf(OrderStorage.getSavedOrderId());
    }

    public static String getChatsLinksKey() {
        return "chats_links";
    }
}

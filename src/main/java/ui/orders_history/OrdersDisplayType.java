package ui.orders_history;

/** What the order history screen shows: the list, or one order's details and what opens from them. */
public enum OrdersDisplayType {
    ORDERS_LIST, ORDER_DETAIL, ORDER_CHAT, ORDER_COMMENT, ORDER_CHAT_MAP, ORDER_FEEDBACK, ORDER_TRACK
}

package ui.orders_history;

import android.view.View;

import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/** The order history screen's view: the list of past orders, one order's details, or a nested screen. */
public interface OrdersHistoryView {

    /** What the client taps. */
    interface Listener {
        void onOrderClicked(OrdersHistoryItem item);

        void onOpen(OrdersDisplayType displayType);

        void onOptionsClicked(OrdersHistoryItem item);

        /** A photo of the order's feedback, by its number. */
        default void onPhotoClicked(OrdersHistoryItem item, int number) {
        }
    }

    void setListener(Listener listener);

    void showOrders(List<OrdersHistoryItem> orders);

    void showOrderDetails(OrdersHistoryItem item);

    /** A nested screen (feedback, comment, chat, route) in place of the list and the details. */
    void showContent(View content);

    void showError(String message);
}

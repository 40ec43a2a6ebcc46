package ordermodels;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import addresses.Address;
import ordersettings.OrderStorage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * The client's orders as last received, and the one the screens follow (the current order).
 */
public class OrderStore {
    private static final OrderStore instance = new OrderStore();

    private final List<Order> orders = new ArrayList<>();
    private long currentOrderId;

    public static OrderStore getInstance() {
        return instance;
    }

    public synchronized Order getCurrentOrder() {
        return find(currentOrderId);
    }

    private Order find(long orderId) {
        for (Order order : orders) {
            if (order.getId() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Makes the order current, and remembers it so that its state is followed. An order not
     * received yet (one just created) is kept as "new" with the given client and addresses until
     * its first state arrives.
     */
    public synchronized void select(long orderId, int clientId, List<Address> addresses) {
        if (find(orderId) == null) {
            JsonObject data = new JsonObject();
            data.addProperty("order_id", orderId);
            data.addProperty("client_id", clientId);
            data.addProperty("state", "new");
            Order order = new Order(new Gson().fromJson(data, OrderForStateResponse.class));
            if (addresses != null) {
                order.setAddresses(addresses);
            }
            orders.add(order);
        }
        currentOrderId = orderId;
        OrderStorage.saveOrderId(orderId);
    }

    /** Replaces the order of the same id, or adds it. */
    public synchronized void updateOrder(Order order) {
        Order old = find(order.getId());
        if (old != null) {
            orders.set(orders.indexOf(old), order);
        } else {
            orders.add(order);
        }
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<>(orders);
    }

    /**
     * Replaces the list with the orders of the server's states; the current order stays current
     * when the list holds it again.
     */
    public synchronized void setOrders(List<OrderForStateResponse> states) {
        orders.clear();
        if (states != null) {
            for (OrderForStateResponse state : states) {
                orders.add(new Order(state));
            }
        }
    }

    /** The orders that are still being served. */
    public synchronized List<Order> getActiveOrders() {
        List<Order> active = new ArrayList<>();
        for (Order order : orders) {
            if (Order.getActiveStates().contains(order.getState())) {
                active.add(order);
            }
        }
        return active;
    }

    public synchronized void remove(Order order) {
        if (order != null) {
            orders.remove(order);
            if (order.getId() == currentOrderId) {
                currentOrderId = 0L;
            }
        }
    }

    public synchronized void clear() {
        orders.clear();
        currentOrderId = 0L;
    }
}

package orderdata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import company.Company;
import observables.OrderObservable;
import ordermodels.OrderModel;

/** The order cache's entries, one per taxi company; each one put is handed to the observers. */
public class OrderStore {
    private final Map<Integer, OrderModel> orders = new ConcurrentHashMap<>();
    private final OrderObservable<OrderModel> observable = new OrderObservable<>();

    public static void setCacheKey(OrderModel model, String key) {
        model.setCacheKey(key);
    }

    public OrderObservable<OrderModel> getObservable() {
        return observable;
    }

    public void put(OrderModel model) {
        orders.put(model.getCompanyId(), model);
        observable.emit(model);
    }

    public OrderModel find(Company company) {
        return orders.get(company.getId());
    }

    /** The entry filed under the current cache key, if any. */
    public OrderModel getCached() {
        String key = OrderCacheKeys.getCacheKey();
        for (OrderModel model : orders.values()) {
            if (key.equals(model.getCacheKey())) return model;
        }
        return null;
    }
}

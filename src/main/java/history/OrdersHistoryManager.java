package history;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import addresses.Address;
import company.Company;
import io.reactivex.Completable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import session.SessionManager;

/**
 * The client's order history from the backend (getOrdersHistory, deleteOrderFromHistory), the
 * filter applied to it and the order picked from it.
 */
public class OrdersHistoryManager {
    /** The most orders the backend is asked for. */
    private static final int ORDERS_COUNT = 50;

    private static OrdersHistoryManager instance;

    private String filter;
    private OrdersHistoryItem selectedItem;

    public static synchronized OrdersHistoryManager getInstance() {
        if (instance == null) instance = new OrdersHistoryManager();
        return instance;
    }

    /** Text the listed orders' addresses must contain; null lists them all. */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** The past orders, newest first, that pass the filter. */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        return Single.fromCallable(() -> {
            SessionManager session = SessionManager.getInstance();
            Company company = session.getCompany();
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getOrdersHistory(TaxophoneApi.url("getOrdersHistory"),
                    session.getSessionId(), true, company != null ? String.valueOf(company.getId()) : null, ORDERS_COUNT));
            Gson gson = new Gson();
            List<OrdersHistoryItem> items = new ArrayList<>();
            for (JsonElement order : data.getAsJsonArray("orders")) {
                OrdersHistoryItem item = gson.fromJson(order, OrdersHistoryItem.class);
                if (matches(item)) items.add(item);
            }
            return items;
        });
    }

    private boolean matches(OrdersHistoryItem item) {
        if (filter == null || filter.isEmpty()) return true;
        List<Address> addresses = new ArrayList<>(item.getStopsAddress());
        addresses.add(item.getDepartureAddress());
        addresses.add(item.getArrivalAddress());
        for (Address address : addresses) {
            if (address != null && address.getTitle() != null
                    && address.getTitle().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Drops the order from the client's history on the backend. */
    public Completable deleteOrder(OrdersHistoryItem item) {
        return Completable.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", item.getOrderId());
            TaxophoneApi.execute(TaxophoneApi.service().deleteOrderFromHistory(TaxophoneApi.url("deleteOrderFromHistory"),
                    SessionManager.getInstance().getSessionId(), body));
            if (selectedItem != null && selectedItem.getOrderId() == item.getOrderId()) selectedItem = null;
            return true;
        });
    }

    /** The link to a photo of the order's feedback, by its number (loadFeedbackPhoto). */
    public Single<String> loadPhotoUrl(long orderId, int number) {
        return Single.fromCallable(() -> TaxophoneApi.execute(TaxophoneApi.service().loadFeedbackPhoto(TaxophoneApi.url("loadFeedbackPhoto"),
                SessionManager.getInstance().getSessionId(), orderId, number)).get("url").getAsString());
    }

    public void setSelectedItem(OrdersHistoryItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }

    /** Where the selected order's crew was last seen; null without a crew. */
    public Location getDriverLocation() {
        OrdersHistoryItem.AssignedCrew crew = selectedItem != null ? selectedItem.getAssignedCrew() : null;
        if (crew == null) return null;
        Location location = new Location("history");
        location.setLatitude(crew.getLatitude());
        location.setLongitude(crew.getLongitude());
        return location;
    }
}

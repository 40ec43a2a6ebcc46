package orderdata;

import java.util.List;

import company.Company;
import ordermodels.Order;
import ordermodels.OrderModel;
import ordermodels.OrderStore;
import session.SessionManager;

/** Makes the order cache's entry for an order id from the order last received and the current company. */
public final class OrderParser {
    private OrderParser() {
    }

    public static OrderModel parse(String id) {
        long orderId = Long.parseLong(id);
        Company company = SessionManager.getInstance().getCurrentCompany();
        for (Order order : OrderStore.getInstance().getOrders()) {
            if (order.getId() == orderId) {
                List<String> phones = company.getPhones();
                return new OrderModel(order, company.getId(), phones.isEmpty() ? null : phones.get(0));
            }
        }
        throw new IllegalArgumentException("No order " + id);
    }
}

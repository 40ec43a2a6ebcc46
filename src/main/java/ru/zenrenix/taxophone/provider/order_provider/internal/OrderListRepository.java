/*
 * Fetches the states of several orders in one getExistingOrders request and turns each element of
 * the answer's orders array into an OrderForStateResponse, keeping the server's order. fetchOrders
 * works on the calling thread, and observeOrders defers that same call until subscription.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import company.Company;
import io.reactivex.Flowable;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import session.SessionManager;

/**
 * The backend's getExistingOrders: the states of the client's orders named by their ids.
 */
public class OrderListRepository {
    /** ids: comma separated order ids ("12, 34"). */
    public List<OrderForStateResponse> fetchOrders(String ids) throws IOException {
        SessionManager session = SessionManager.getInstance();
        // Without a selected company, the company parameter is sent as null.
        Company company = session.getCompany();
        List<OrderForStateResponse> orders = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement order : TaxophoneApi.execute(TaxophoneApi.service().getExistingOrders(
                TaxophoneApi.url("getExistingOrders"), session.getSessionId(), true, ids,
                company != null ? String.valueOf(company.getId()) : null, true)).getAsJsonArray("orders")) {
            orders.add(gson.fromJson(order, OrderForStateResponse.class));
        }
        return orders;
    }

    public Flowable<List<OrderForStateResponse>> observeOrders(String ids) {
        // Each subscription sends a fresh request; an IOException reaches the subscriber as
        // onError, and otherwise the Flowable emits one list and completes.
        return Flowable.fromCallable(() -> fetchOrders(ids));
    }
}

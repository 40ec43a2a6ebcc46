package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import company.Company;
import io.reactivex.Flowable;
import io.reactivex.Single;
import logging.AppLogger;
import ordersettings.OrderStorage;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import session.SessionManager;

/**
 * The backend's getOrderState: one order's state by its id, and the current order's state polled.
 */
public class OrderStateRequests {
    /** Seconds between two requests of the current order's state. */
    public static final long POLL_SECONDS = 5L;

    private OrderStateRequests() {
    }

    /**
     * The current order's state (the one OrderStorage saved) now and every POLL_SECONDS. A tick
     * without a current order, or whose request fails, emits nothing: the failure is logged and
     * the polling goes on.
     */
    public static Flowable<OrderForStateResponse> observeStates() {
        return Flowable.interval(0L, POLL_SECONDS, TimeUnit.SECONDS)
                .filter(tick -> OrderStorage.getSavedOrderId() > 0L)
                .concatMapMaybe(tick -> getStateById(OrderStorage.getSavedOrderId()).toMaybe()
                        .doOnError(AppLogger.getInstance()::logError)
                        .onErrorComplete());
    }

    public static Single<OrderForStateResponse> getStateById(long orderId) {
        return getStateByCode(String.valueOf(orderId));
    }

    /** The order named by a code the server gave, such as one in a shared link. */
    public static Single<OrderForStateResponse> getStateByCode(String code) {
        return Single.fromCallable(() -> fetch(code));
    }

    /** The order named by the order_id parameter of a link's query ("order_id=1001&…"). */
    public static Single<OrderForStateResponse> getStateByQuery(String query) {
        return Single.fromCallable(() -> {
            String orderId = Uri.parse("?" + query).getQueryParameter("order_id");
            if (orderId == null) {
                throw new IOException("no order_id in " + query);
            }
            return fetch(orderId);
        });
    }

    static OrderForStateResponse fetch(String orderId) throws IOException {
        SessionManager session = SessionManager.getInstance();
        Company company = session.getCompany();
        return new Gson().fromJson(TaxophoneApi.execute(TaxophoneApi.service().getOrderState(
                TaxophoneApi.url("getOrderState"), session.getSessionId(), orderId,
                true, false, true, null, false, false, null,
                company != null ? String.valueOf(company.getId()) : null)), OrderForStateResponse.class);
    }
}

/*
 * Asks the backend for a fare estimate: the request's own JSON is sent, plus the order id when a
 * review of a placed order is given, and the answer body is mapped to OrderPreliminaryInfo.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import ordermodels.OrderReview;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import session.SessionManager;

/**
 * The backend's calculateOrderCost: the fare estimate of a draft, or of a placed order being
 * changed (review), on the calling thread.
 */
public class PreliminaryCostCalculator {
    private PreliminaryCostCalculator() {
    }

    public static OrderPreliminaryInfo calculate(OrderPreliminaryCostRequest request, OrderReview review) throws IOException {
        JsonObject body = request.toJson();
        // With a null review, the body stays exactly as request.toJson built it.
        if (review != null) {
            body.addProperty("order_id", review.getOrderId());
        }
        // The call runs synchronously, the session id is read at call time, and failures of the
        // call propagate to the caller.
        return new Gson().fromJson(TaxophoneApi.execute(TaxophoneApi.service().calculateOrderCost(
                TaxophoneApi.url("calculateOrderCost"), SessionManager.getInstance().getSessionId(), body)), OrderPreliminaryInfo.class);
    }
}

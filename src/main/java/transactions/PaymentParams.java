package transactions;

import com.google.gson.JsonObject;

import api.PaymentRepository;

/**
 * Sends how the fare of the current order is split: the limit paid by card, and what is added,
 * taken off or held back.
 */
public final class PaymentParams {
    private PaymentParams() {
    }

    public static void send(double limit, double plus, double minus, double paused, boolean affectsAll, boolean check) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);
        body.addProperty("plus", plus);
        body.addProperty("minus", minus);
        body.addProperty("paused", paused);
        body.addProperty("all_orders", affectsAll);
        body.addProperty("check", check);
        PaymentRepository.post("setPaymentParams", body);
    }
}

/*
 * Builds the card gate's payment requests and posts them through PaymentRepository. Each request
 * takes its amount from PaymentManager, using 0.0 when none is set, and for an order also the id
 * of OrderManager's current order. getTransaction opens a transaction for such a request, and the
 * ready requests ask the gate whether Google Pay can go ahead. pay then posts a CashlessRequest
 * with the wallet's token beside it. createReadyRequest reads the transaction id from
 * PaymentManager's payment options, so a transaction has to be stored there before it is called.
 */
package transactions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import api.PaymentRepository;
import app.payment.PaymentManager;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayReadyRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * Payments at the card gate through Google Pay or the gate's own page: the requests, their
 * readiness and the payments themselves.
 */
public final class CashlessTransactions {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private CashlessTransactions() {
    }

    /**
     * Shared by the four create methods. paymentSystem, "gpay" or "cashless", picks the route at
     * the gate. forOrder attaches the current order's id; otherwise the id is null. When no amount
     * is set the request carries 0.0.
     */
    private static GpayPaymentRequest request(String paymentSystem, boolean forOrder) {
        Double amount = PaymentManager.getInstance().getPaymentAmount();
        return new GpayPaymentRequest(paymentSystem, amount != null ? amount : 0.0,
                forOrder ? OrderManager.getInstance().getOrder().getId() : null);
    }

    public static GpayPaymentRequest createPaymentRequest() {
        return request("gpay", false);
    }

    public static GpayPaymentRequest createOrderPaymentRequest() {
        return request("gpay", true);
    }

    public static GpayPaymentRequest createAltPaymentRequest() {
        return request("cashless", false);
    }

    public static GpayPaymentRequest createAltOrderPaymentRequest() {
        return request("cashless", true);
    }

    /** Opens the transaction at the gate; check asks the gate to check the amount first. */
    public static GpayTransaction getTransaction(GpayPaymentRequest request, boolean check) throws Exception {
        // Gson turns the request into a JSON tree, so the check flag can sit beside the request's
        // own fields. The body goes to createPayment and the reply is read as a GpayTransaction.
        JsonObject body = new Gson().toJsonTree(request).getAsJsonObject();
        body.addProperty("check", check);
        return PaymentRepository.post("createPayment", body, GpayTransaction.class);
    }

    public static GpayReadyRequest createReadyRequest() {
        // Asks about the transaction opened earlier: its id comes from the payment options, with
        // the token flag false. createTokenRequest asks the other way round, with no id and the
        // flag true.
        return new GpayReadyRequest(PaymentManager.getInstance().getPaymentOptions().getGpayTransaction().getId(), false);
    }

    public static GpayReadyRequest createTokenRequest() {
        return new GpayReadyRequest(null, true);
    }

    public static Boolean isReady(GpayReadyRequest request) throws Exception {
        // The answer is the reply's "ready" field read as a boolean.
        return PaymentRepository.post("isGpayReady", request).get("ready").getAsBoolean();
    }

    public static Boolean check(GpayReadyRequest request) throws Exception {
        // Sends the same request and returns the same answer as isReady.
        return isReady(request);
    }

    public static CashlessRequest createRequest(PaymentOptions.GpayCardInfo info, String token, double amount) {
        // A payment outside an order carries no order guid and an order id of 0.
        return new CashlessRequest(info, token, amount, null, 0L);
    }

    public static CashlessRequest createOrderRequest(PaymentOptions.GpayCardInfo info, String token, double amount, String orderGuid, long orderId) {
        return new CashlessRequest(info, token, amount, orderGuid, orderId);
    }

    public static CashlessTransaction pay(CashlessRequest request) throws Exception {
        // Posts with no wallet token.
        return pay(request, null);
    }

    /** txId: the wallet's token, sent beside the request. */
    public static CashlessTransaction pay(CashlessRequest request, String txId) throws Exception {
        // Builds the body the same way as getTransaction: the request's fields plus
        // transaction_token beside them. It is posted to createPayment and the reply is read as a
        // CashlessTransaction.
        JsonObject body = new Gson().toJsonTree(request).getAsJsonObject();
        body.addProperty("transaction_token", txId);
        return PaymentRepository.post("createPayment", body, CashlessTransaction.class);
    }
}

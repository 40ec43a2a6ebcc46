/*
 * Posts small JSON bodies to the card gate through PaymentRepository. "createPayment" opens a
 * payment for an order, a code, a transaction or tips; "getPayment" reads one back by order or id;
 * "getPaymentMethod" reads how a payment was made. Every request body starts from body, which puts
 * one key with its value as text. payment adds the amount to that as a number. validate wraps a
 * record in an RxJava Single for callers that chain these reads. The class holds no state, and the
 * request methods pass IOException on to their callers.
 */
package transactions;

import com.google.gson.JsonObject;

import java.io.IOException;

import api.PaymentRepository;
import io.reactivex.Single;
import ordermodels.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

/**
 * The payments of orders, tips and top-ups at the card gate, and their states.
 */
public final class GpayTransactions {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private GpayTransactions() {
    }

    /**
     * String.valueOf turns any value into text, so an order id of 42 is sent as "42". A null value
     * stays JSON null rather than becoming the text "null".
     */
    private static JsonObject body(String key, Object value) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value == null ? null : String.valueOf(value));
        return body;
    }

    /**
     * The amount stays a JSON number, so 350.5 goes as 350.5, not as text.
     */
    private static JsonObject payment(String key, Object value, double amount) {
        JsonObject body = body(key, value);
        body.addProperty("amount", amount);
        return body;
    }

    /** A record without a status is no answer. */
    public static Single<PaymentRecord> validate(PaymentRecord record) {
        // A null record and a record whose status is null both become an error Single holding an
        // IOException. A subscriber's error path therefore handles them the same way as a failed
        // request.
        return record != null && record.getStatus() != null ? Single.just(record) : Single.error(new IOException("no payment record"));
    }

    public static PaymentRecord getRecord(Order order, boolean check) throws IOException {
        // The order id goes as text and the check flag as a boolean.
        JsonObject body = body("order_id", order.getId());
        body.addProperty("check", check);
        return PaymentRepository.post("getPayment", body, PaymentRecord.class);
    }

    /** The order paid from a company account. */
    public static PaymentRecord getAccountRecord(String accountId, Order order, boolean check) throws IOException {
        // Sends the same body as getRecord with account_id added.
        JsonObject body = body("order_id", order.getId());
        body.addProperty("account_id", accountId);
        body.addProperty("check", check);
        return PaymentRepository.post("getPayment", body, PaymentRecord.class);
    }

    public static PaymentRecord getRecordByAmount(String code, double amount) throws IOException {
        return PaymentRepository.post("createPayment", payment("code", code, amount), PaymentRecord.class);
    }

    /**
     * Sends pay_code beside the code and the amount.
     */
    public static PaymentRecord getRecordByAmount(String code, String payCode, double amount) throws IOException {
        JsonObject body = payment("code", code, amount);
        body.addProperty("pay_code", payCode);
        return PaymentRepository.post("createPayment", body, PaymentRecord.class);
    }

    public static PaymentRecord getPaymentRecord(String code) throws IOException {
        return PaymentRepository.post("getPayment", body("id", code), PaymentRecord.class);
    }

    /**
     * The API key travels in the body beside the transaction id.
     */
    public static PaymentRecord getTransaction(String txId, String apiKey) throws IOException {
        JsonObject body = body("id", txId);
        body.addProperty("api_key", apiKey);
        return PaymentRepository.post("getPayment", body, PaymentRecord.class);
    }

    public static CashlessTransaction getCashless(String paymentId) throws IOException {
        return PaymentRepository.post("getPayment", body("id", paymentId), CashlessTransaction.class);
    }

    public static CashlessTransaction createCashless(String payTransId, double amount) throws IOException {
        return PaymentRepository.post("createPayment", payment("transaction_id", payTransId, amount), CashlessTransaction.class);
    }

    public static TipsTransaction createTips(String orderId, double amount) throws IOException {
        JsonObject body = payment("order_id", orderId, amount);
        // The tips flag marks the payment as tips for the order. applyTips sends the same flag
        // keyed by the payment's id instead.
        body.addProperty("tips", true);
        return PaymentRepository.post("createPayment", body, TipsTransaction.class);
    }

    public static TipsTransaction getTips(String paymentId) throws IOException {
        return PaymentRepository.post("getPayment", body("id", paymentId), TipsTransaction.class);
    }

    public static PaymentRecord applyTips(String id, double amount) throws IOException {
        JsonObject body = payment("id", id, amount);
        body.addProperty("tips", true);
        return PaymentRepository.post("createPayment", body, PaymentRecord.class);
    }

    public static PaymentMethod getPaymentMethod(String payTransId) throws IOException {
        return PaymentRepository.post("getPaymentMethod", body("id", payTransId), PaymentMethod.class);
    }
}

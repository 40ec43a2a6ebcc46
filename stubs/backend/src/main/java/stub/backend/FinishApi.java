/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the end of a ride. An
 * order whose fare is calculated (calc_completed) waits to be paid as the client sets it with
 * setOrderPaymentDetails (the payment method, the bonuses put towards the fare, the tips; an order
 * placed to be paid with bonuses starts with all the client holds, up to the fare);
 * clientFinishOrder pays it: cash closes it ("finished", payment_state "paid"), the client's
 * account pays the fare less the bonuses, plus the tips, from the balance, and the bonuses leave
 * the bonus balance. A bank card or Google Pay is billing, not rebuilt: the order stays unpaid, its
 * fare held on the card (payment_state "hold") once the client asked to pay it so. Tips paid at the
 * card gate (PaymentApi) are added to the order's tips whatever the gate makes of them.
 * createInvoiceForPayment makes an invoice of an amount for the client's e-mail.
 */
package stub.backend;

import static stub.backend.BackendServer.error;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.ok;
import static stub.backend.BackendServer.wrongAuth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FinishApi {
    private final Function<String, JsonObject> clients;
    private final Function<Integer, JsonObject> clientsById;
    private final OrderApi orders;
    /** order id -> how it is paid: payment_method, bonus, tips, paid */
    private final Map<Long, JsonObject> payments = new HashMap<>();
    private int nextInvoiceId = 1;

    public FinishApi(Function<String, JsonObject> clients, Function<Integer, JsonObject> clientsById, OrderApi orders) {
        this.clients = clients;
        this.clientsById = clientsById;
        this.orders = orders;
    }

    /** The answer to an end-of-ride endpoint, or null when the method is not one of them. */
    public synchronized JsonObject answer(String method, String auth, JsonObject body) {
        switch (method) {
            case "setOrderPaymentDetails": case "clientFinishOrder": case "createInvoiceForPayment": break;
            default: return null;
        }
        JsonObject client = auth == null ? null : clients.apply(auth);
        if (client == null) return wrongAuth();
        if (body == null) body = new JsonObject();
        if (method.equals("createInvoiceForPayment")) return invoice(client, body);
        JsonObject answer = orders.answer("getOrderState", java.util.Collections.singletonMap("order_id", field(body, "order_id")), auth, null, null);
        if (answer.get("code").getAsInt() != 0) return answer;
        JsonObject order = answer.getAsJsonObject("data");
        if (!"calc_completed".equals(order.get("state").getAsString())) {
            return error(BackendServer.BAD_PARAMS, "order " + order.get("order_id") + " is " + order.get("state").getAsString() + ", not waiting to be paid");
        }
        JsonObject payment = payments.computeIfAbsent(order.get("order_id").getAsLong(), id -> start(order));
        return method.equals("setOrderPaymentDetails") ? details(client, order, payment, body) : finish(client, order, payment);
    }

    /** The payment fields of a calculated or finished order's state: payment_state once paid, method, discount, bonus. */
    public synchronized void addTo(JsonObject order) {
        String state = order.get("state").getAsString();
        if (!"calc_completed".equals(state) && !"finished".equals(state)) return;
        JsonObject payment = payments.computeIfAbsent(order.get("order_id").getAsLong(), id -> start(order));
        if (payment.get("paid").getAsBoolean()) order.addProperty("payment_state", "paid");
        else if (payment.has("held")) order.addProperty("payment_state", "hold");
        order.add("payment_method", payment.get("payment_method"));
        order.addProperty("discount", 0);
        order.add("bonus", payment.get("bonus"));
        if (payment.get("tips").getAsDouble() > 0) {
            JsonArray tips = new JsonArray();
            tips.add(obj("amount", payment.get("tips").getAsDouble()));
            order.add("tips", tips);
        }
    }

    /** The client's ride waiting to be paid, its fare now held on the card the gate was asked to charge; null for none. */
    public synchronized String holdFare(String auth) {
        JsonObject client = clients.apply(auth);
        for (Map.Entry<Long, JsonObject> e : payments.entrySet()) {
            JsonObject payment = e.getValue();
            if (payment.get("client_id").equals(client.get("client_id")) && !payment.get("paid").getAsBoolean()) {
                payment.addProperty("payment_method", "card");
                payment.addProperty("held", true);
                return String.valueOf(e.getKey());
            }
        }
        return null;
    }

    /** Tips asked at the card gate for the driver of the client's calculated or finished order. */
    public synchronized void addTips(String auth, String orderId, double amount) {
        JsonObject answer = orders.answer("getOrderState", java.util.Collections.singletonMap("order_id", orderId), auth, null, null);
        JsonObject payment = answer.get("code").getAsInt() == 0 ? payments.get(answer.getAsJsonObject("data").get("order_id").getAsLong()) : null;
        if (payment != null) payment.addProperty("tips", payment.get("tips").getAsDouble() + amount);
    }

    /** An order placed to be paid with bonuses starts with all the client holds, up to the fare. */
    private JsonObject start(JsonObject order) {
        JsonObject payment = obj("payment_method", order.has("payment_method") ? order.get("payment_method").getAsString() : "cash");
        boolean useBonus = order.has("use_bonus") && order.get("use_bonus").getAsBoolean();
        payment.addProperty("bonus", useBonus ? Math.min(number(clientsById.apply(order.get("client_id").getAsInt()), "bonus_balance"), order.get("cost").getAsDouble()) : 0);
        payment.addProperty("tips", 0);
        payment.addProperty("paid", false);
        payment.add("client_id", order.get("client_id"));
        return payment;
    }

    /** The method, the bonuses (at most the client's bonus balance and the fare) and the tips. */
    private static JsonObject details(JsonObject client, JsonObject order, JsonObject payment, JsonObject body) {
        double bonus = body.has("bonus") ? body.get("bonus").getAsDouble() : payment.get("bonus").getAsDouble();
        double tips = body.has("tips") ? body.get("tips").getAsDouble() : payment.get("tips").getAsDouble();
        if (bonus < 0 || tips < 0) return error(BackendServer.BAD_PARAMS, "bonus and tips can't be negative");
        if (bonus > number(client, "bonus_balance") || bonus > order.get("cost").getAsDouble()) {
            return error(BackendServer.BAD_PARAMS, "bonus " + bonus + " is more than the bonus balance or the fare");
        }
        if (field(body, "payment_method") != null) payment.addProperty("payment_method", field(body, "payment_method"));
        payment.addProperty("bonus", bonus);
        payment.addProperty("tips", tips);
        return ok(payment.deepCopy());
    }

    /** Pays the order as set: cash and the account close it, a card or Google Pay leaves it unpaid. */
    private JsonObject finish(JsonObject client, JsonObject order, JsonObject payment) {
        String method = payment.get("payment_method").getAsString();
        double bonus = payment.get("bonus").getAsDouble();
        double due = order.get("cost").getAsDouble() - bonus + payment.get("tips").getAsDouble();
        if (method.equals("account") || method.equals("cashless")) {   // the client's own or its company's account
            if (number(client, "balance") < due) return error(BackendServer.BAD_PARAMS, "the balance is less than " + due);
            client.addProperty("balance", number(client, "balance") - due);
        } else if (!method.equals("cash")) {
            payment.addProperty("held", true);
            return ok(payment.deepCopy());   // card, Google Pay: billing, not rebuilt
        }
        client.addProperty("bonus_balance", number(client, "bonus_balance") - bonus);
        payment.addProperty("paid", true);
        orders.close(order.get("order_id").getAsLong());
        return ok(payment.deepCopy());
    }

    /** An invoice of the amount for the client's e-mail (the body's, else the client's own). */
    private JsonObject invoice(JsonObject client, JsonObject body) {
        double amount = body.has("sum") ? body.get("sum").getAsDouble() : 0;
        String email = field(body, "email") != null ? field(body, "email") : field(client, "email");
        if (amount <= 0 || email == null || !email.contains("@")) return error(BackendServer.BAD_PARAMS, "amount and e-mail required");
        JsonObject invoice = obj("invoice_id", nextInvoiceId++);
        invoice.addProperty("amount", amount);
        invoice.addProperty("email", email);
        if (!client.has("invoices")) client.add("invoices", new JsonArray());
        client.getAsJsonArray("invoices").add(invoice);
        return ok(invoice.deepCopy());
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static String field(JsonObject body, String key) {
        return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }
}

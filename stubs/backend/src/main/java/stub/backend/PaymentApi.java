/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the bank cards and
 * payment endpoints. A card bound or added is kept in memory as a card record of the client (or of
 * a company account); nothing is charged. The card gate, Google Pay and SberPay/SBP are billing and
 * not rebuilt: every payment made here stays "unpaid", Google Pay is never ready and no SBP bank is
 * offered. A payment by one of the client's cards pays its ride waiting to be paid (FinishApi holds
 * the fare on the card). A payment asked for the tips of an order (the request names the order by
 * its id, or by the ride's payment) is recorded on the order (FinishApi) and stays unpaid like the
 * others. A test's own call makes the gate ask the bank's confirmation of the payments on a page
 * (waiting_confirm) instead.
 */
package stub.backend;

import static stub.backend.BackendServer.error;
import static stub.backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PaymentApi {
    private final Function<String, JsonObject> clients;
    private final Map<String, List<JsonObject>> cards = new HashMap<>();   // client id or account id -> cards
    private final Map<String, JsonObject> payments = new HashMap<>();      // payment id -> payment
    private int nextId = 1;
    /** Tips for an order's driver: (session, order id, amount). */
    private TriConsumer tips = (auth, order, amount) -> { };
    /** The client's ride waiting to be paid, whose fare a card payment pays: (session) -> order id or null. */
    private Function<String, String> fare = auth -> null;
    /** The bank's page confirming each new payment; null: none asked (they stay unpaid). */
    private String confirmationPage;

    interface TriConsumer {
        void accept(String auth, String orderId, double amount);
    }

    void setTips(TriConsumer tips, Function<String, String> fare) {
        this.tips = tips;
        this.fare = fare;
    }

    synchronized void confirmAt(String page) {
        confirmationPage = page;
    }

    public PaymentApi(Function<String, JsonObject> clients) {
        this.clients = clients;
    }

    /** The answer to a payment endpoint, or null when the method is not one of them. */
    public synchronized JsonObject answer(String method, String auth, JsonObject body) {
        switch (method) {
            case "getCards": case "addCard": case "bindCard": case "deleteCard": case "setCardFlag": case "verifyCard":
            case "setPaymentParams": case "getSbpBanks": case "createPayment": case "getPayment": case "isGpayReady":
            case "getPaymentMethod": break;
            default: return null;
        }
        JsonObject client = auth == null ? null : clients.apply(auth);
        if (client == null) return error(BackendServer.WRONG_AUTH, "wrong auth");
        if (body == null) body = new JsonObject();
        String account = field(body, "account_id");
        List<JsonObject> list = cards.computeIfAbsent(account != null ? account : client.get("client_id").getAsString(), k -> new ArrayList<>());
        JsonObject card = find(list, field(body, "card_id"));
        switch (method) {
            case "getCards": {
                JsonArray all = new JsonArray();
                list.forEach(all::add);
                return ok(with(new JsonObject(), "cards", all));
            }
            case "addCard": return ok(with(new JsonObject(), "card", addCard(list, body)));
            case "bindCard":   // a blank form starts a binding: the gate's page is billing, not rebuilt, so none is given
                return field(body, "number") == null || field(body, "number").isEmpty() ? ok(new JsonObject()) : ok(with(new JsonObject(), "card", addCard(list, body)));
            case "deleteCard": return ok(flag("deleted", list.remove(card)));
            case "setCardFlag":
                if (card != null) card.addProperty("sber_card", "true".equals(field(body, "sber_card")));
                return ok(flag("updated", card != null));
            case "verifyCard": return ok(flag("verified", card != null));
            case "setPaymentParams": client.add("payment_params", body.deepCopy()); return ok(new JsonObject());
            case "getSbpBanks": return ok(with(new JsonObject(), "banks", new JsonArray()));
            case "isGpayReady": return ok(flag("ready", false));
            case "createPayment": {
                JsonObject payment = new JsonObject();
                payment.addProperty("id", "pay-" + nextId++);
                payment.addProperty("status", confirmationPage == null ? "unpaid" : "waiting_confirm");
                if (confirmationPage != null) payment.addProperty("confirmation", "web_form");
                if (confirmationPage != null) payment.addProperty("confirmation_path", confirmationPage);
                JsonObject ride = payments.get(String.valueOf(field(body, "order_id")));   // tips on the ride's payment
                String order = ride != null ? field(ride, "order_id") : field(body, "order_id");
                if (order == null && find(list, field(body, "code")) != null) order = fare.apply(auth);   // the fare by one of the client's cards
                payment.addProperty("order_id", order);
                payment.add("amount", body.get("amount"));
                payments.put(payment.get("id").getAsString(), payment);
                // tips: flagged so, or paid for an order by card or Google Pay (the request carries the order's guid)
                if (order != null && ("true".equals(field(body, "tips")) || body.has("order_guid"))) tips.accept(auth, order, body.get("amount").getAsDouble());
                return ok(payment.deepCopy());
            }
            case "getPayment": {
                String id = field(body, "id");
                if (id != null) {
                    JsonObject payment = payments.get(id);
                    return payment != null ? ok(payment.deepCopy()) : error(BackendServer.NOT_FOUND, "unknown payment " + id);
                }
                for (JsonObject payment : payments.values()) {
                    if (field(body, "order_id") != null && field(body, "order_id").equals(field(payment, "order_id"))) return ok(payment.deepCopy());
                }
                JsonObject none = new JsonObject();
                none.addProperty("status", "unpaid");
                return ok(none);
            }
            default: return ok(new JsonObject());   // getPaymentMethod: no card paid at the gate
        }
    }

    /** A card record of the entered number's last four digits; no charge, no check with a bank. */
    private JsonObject addCard(List<JsonObject> list, JsonObject body) {
        String number = field(body, "number") != null ? field(body, "number").replaceAll("\\D", "") : "";
        JsonObject card = new JsonObject();
        card.addProperty("id", java.util.UUID.randomUUID().toString());   // card ids are UUIDs, as the tips by card check
        card.addProperty("mask", "•••• " + (number.length() >= 4 ? number.substring(number.length() - 4) : ""));
        card.addProperty("type", number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : "other");
        card.addProperty("sber_card", false);
        card.addProperty("sber_pay", "true".equals(field(body, "sber_pay")));
        list.add(card);
        return card.deepCopy();
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject card : list) {
            if (card.get("id").getAsString().equals(id)) return card;
        }
        return null;
    }

    private static String field(JsonObject body, String key) {
        return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static JsonObject flag(String key, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}

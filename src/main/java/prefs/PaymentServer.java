/*
 * Stores per-device payment state as SharedPreferences keys, each built from a prefix plus an
 * order, client, driver or card id. They live in the private "payment" file that CardStorage and
 * PaymentConfig also read through prefs. Each setter applies its own edit, while the bulk clearing
 * methods gather their removals into one editor. An order's status key serves isOrderPaid,
 * isOrderCanceled, isOrderCompleted and getPaymentNote, and its processing and payment keys are
 * cleared by clearOrderPayment or clearOrderState.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The payment state the app keeps on the device, per order, client, driver and card (the
 * "payment" preferences): payment statuses, chosen cards and payment sources, card checks.
 */
public final class PaymentServer {
    static final String PREFS = "payment";

    private PaymentServer() {
    }

    static SharedPreferences prefs() {
        // Looked up on each call. A write through apply reaches the in-memory preferences at once
        // and the file later.
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static String get(String key) {
        return prefs().getString(key, null);
    }

    private static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        // All the keys go into one editor, so they are removed in a single apply.
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    public static void saveStatus(long orderId, String status) {
        put("status_" + orderId, status);
    }

    public static boolean isOrderPaid(long orderId) {
        // Only the exact status "success" counts as paid.
        return "success".equals(get("status_" + orderId));
    }

    /** A final status is kept for the order. */
    public static boolean isOrderCompleted(long orderId) {
        // Any stored status counts, whether paid, canceled or other.
        return get("status_" + orderId) != null;
    }

    public static boolean isOrderCanceled(long orderId) {
        return "canceled".equals(get("status_" + orderId));
    }

    public static boolean isOrderProcessing(long orderId) {
        return prefs().getBoolean("processing_" + orderId, false);
    }

    public static void setOrderProcessing(long orderId) {
        // Only ever set to true here; the flag goes away with clearOrderPayment or
        // clearOrderState.
        put("processing_" + orderId, true);
    }

    public static boolean hasOrderPayment(String orderId) {
        return get("payment_" + orderId) != null;
    }

    public static void saveCardToken(String orderId, String token) {
        put("payment_" + orderId, token);
    }

    public static void clearOrderPayment(long orderId) {
        // Removes the token, status and processing flag, whereas clearOrderState below keeps the
        // status.
        remove("payment_" + orderId, "status_" + orderId, "processing_" + orderId);
    }

    public static void clearOrderCard(long orderId) {
        remove("card_" + orderId, "card_check_" + orderId);
    }

    public static void clearOrderState(long orderId) {
        remove("payment_" + orderId, "processing_" + orderId);
    }

    public static void clearCardBinding(long orderId) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            // The trailing underscore keeps order 12 from matching order 123's keys: bound_123_s
            // starts with bound_12 but not with bound_12_.
            if (key.startsWith("bound_" + orderId + "_")) editor.remove(key);
        }
        editor.apply();
    }

    public static void saveGpayJson(String json) {
        put("gpay_transaction", json);
    }

    public static String getOrderNumber(long orderId) {
        // Without a stored number the order id itself is used, so 42 gives "42".
        return prefs().getString("number_" + orderId, String.valueOf(orderId));
    }

    public static String getPaymentNote(long orderId) {
        return get("status_" + orderId);
    }

    public static void setCardLimit(long limit) {
        put("card_limit", limit);
    }

    public static void setDriverLimit(long driverId) {
        put("driver_limit", driverId);
    }

    public static void setOrderIdValue(long orderId) {
        put("order_id", orderId);
    }

    public static void setCardLinkId(long cardLinkId) {
        put("card_link_id", cardLinkId);
    }

    public static void setCardId(long cardId) {
        // Writes the same key as saveCardId, so whichever runs last wins.
        put("card_id", String.valueOf(cardId));
    }

    public static void saveCardId(String cardId) {
        put("card_id", cardId);
    }

    public static void setCardPaymentId(String paymentId) {
        put("card_payment_id", paymentId);
    }

    public static void setDriverCardCheck(long driverId, boolean checkRequired) {
        put("driver_check_" + driverId, checkRequired);
    }

    public static boolean isDriverCardChecked(long driverId) {
        return prefs().getBoolean("driver_check_" + driverId, false);
    }

    public static void saveDriverCard(long driverId, String cardId) {
        put("driver_card_" + driverId, cardId);
    }

    public static void saveClientCard(String clientId, String cardId) {
        put("client_card_" + clientId, cardId);
    }

    public static void setClientCard(String cardId, int clientId) {
        // Writes the same key as saveClientCard, with the int id as text; client 5 uses
        // client_card_5.
        saveClientCard(String.valueOf(clientId), cardId);
    }

    public static String getClientCard(String clientId) {
        return get("client_card_" + clientId);
    }

    public static void clearClientCard(String clientId) {
        remove("client_card_" + clientId);
    }

    /** Forgets the client's chosen payment source; the chosen card stays (clearClientCard forgets it). */
    public static void clearCardOrder(int clientId) {
        remove("source_" + clientId);
    }

    public static String getSelectedPaymentType(int clientId) {
        // Returns the same stored value as getPaymentSource.
        return getPaymentSource(clientId);
    }

    /** "cash", "card" …, or "" when none is chosen. */
    public static String getPaymentSource(int clientId) {
        // An absent choice reads as empty text, not null.
        return prefs().getString("source_" + clientId, "");
    }

    public static void setPaymentSource(String paymentType, int clientId) {
        // Written twice: once as the client's own choice, and once as source_default, which holds
        // the last choice of any client. Each put applies separately.
        put("source_" + clientId, paymentType);
        put("source_default", paymentType);
    }

    public static String getDefaultPaymentSource() {
        return prefs().getString("source_default", "");
    }

    public static void deleteCardToken(String cardId) {
        remove("card_token_" + cardId);
    }

    /** Forgets every client's choice of this card. */
    public static void deleteCardSetting(String cardId) {
        SharedPreferences.Editor editor = prefs().edit();
        for (java.util.Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // Only string values equal to the card id match. The card's token key is removed in
            // the same apply.
            if (entry.getKey().startsWith("client_card_") && cardId.equals(entry.getValue())) editor.remove(entry.getKey());
        }
        editor.remove("card_token_" + cardId).apply();
    }

    public static void setPaymentFlag(String orderId, String session, boolean flag) {
        // Keyed by order and session, which is the key form clearCardBinding removes by order.
        put("bound_" + orderId + "_" + session, flag);
    }

    public static boolean isCardBound(String orderId, String session) {
        return prefs().getBoolean("bound_" + orderId + "_" + session, false);
    }

    public static void setCardCheck(boolean cardCheck, String orderId, String session) {
        // Verified flags use the same order-and-session form under the verified_ prefix, and
        // clearCardBinding leaves them in place.
        put("verified_" + orderId + "_" + session, cardCheck);
    }

    public static boolean isCardVerified(String orderId, String session) {
        return prefs().getBoolean("verified_" + orderId + "_" + session, false);
    }

    public static String getCardIdForOrder(String orderId, String session) {
        return get("order_card_" + orderId + "_" + session);
    }

    public static void setCardCheckEnabled(boolean enabled) {
        put("card_check_enabled", enabled);
    }

    public static void setCardCheckResult(long orderId, boolean result) {
        put("card_check_" + orderId, result);
    }

    public static void setClientPhone(String phone) {
        put("client_phone", phone);
    }
}

/*
 * Wraps one private SharedPreferences file in static helpers that keep three kinds of entry. These
 * are a string set of order ids plus the current order id, marks and values stored per order and
 * login under keys built by key, and a few flat keys for the order being made. Per-order values
 * are strings, and the boolean marks are the text "true" read back with Boolean.parseBoolean.
 * Every write goes through apply, so it shows in memory at once and reaches disk later.
 */
package ordersettings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the app keeps on the device about the client's orders: the ids of the orders it placed,
 * and per order and login the marks the order screens set.
 */
public class OrderStorage {
    private static final String PREFS = "order_storage";
    private static final String ORDER_IDS = "order_ids";
    private static final String CURRENT_ORDER_ID = "current_order_id";

    private OrderStorage() {
    }

    /**
     * Looked up anew on every call; Android returns the same in-memory instance for the same name,
     * so a write made in one call is seen by the next.
     */
    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Slash-separated: order "42", login "user1" and field "tips" give "42/user1/tips".
     */
    private static String key(String orderId, String login, String field) {
        return orderId + "/" + login + "/" + field;
    }

    private static void put(String orderId, String login, String field, String value) {
        prefs().edit().putString(key(orderId, login, field), value).apply();
    }

    private static String get(String orderId, String login, String field) {
        return prefs().getString(key(orderId, login, field), null);
    }

    private static void remove(String orderId, String login, String field) {
        prefs().edit().remove(key(orderId, login, field)).apply();
    }

    private static boolean isSet(String orderId, String login, String field) {
        // A missing key reads null and parseBoolean turns it into false, so an unmarked order
        // counts as not set.
        return Boolean.parseBoolean(get(orderId, login, field));
    }

    private static void mark(String orderId, String login, String field) {
        put(orderId, login, field, "true");
    }

    // The ids of the orders placed from this device.

    public static void addOrderId(long orderId) {
        // The set from getStringSet must not be changed in place, so a copy is edited and written
        // back; adding an id twice leaves one entry.
        Set<String> ids = new HashSet<>(getOrderIds());
        ids.add(String.valueOf(orderId));
        prefs().edit().putStringSet(ORDER_IDS, ids).apply();
    }

    public static void removeStoredOrder(long orderId) {
        Set<String> ids = new HashSet<>(getOrderIds());
        ids.remove(String.valueOf(orderId));
        prefs().edit().putStringSet(ORDER_IDS, ids).apply();
    }

    public static Set<String> getOrderIds() {
        return prefs().getStringSet(ORDER_IDS, Collections.emptySet());
    }

    /** The stored ids in ascending order. */
    public static List<Long> getOrderIdList() {
        List<Long> ids = new ArrayList<>();
        for (String id : getOrderIds()) {
            // Numeric sort: stored "10" and "9" come back as [9, 10], where text order would put
            // "10" first; a non-numeric entry throws NumberFormatException.
            ids.add(Long.parseLong(id));
        }
        Collections.sort(ids);
        return ids;
    }

    public static boolean hasOrder(String orderId) {
        // Exact text match, so "042" does not find the stored "42".
        return getOrderIds().contains(orderId);
    }

    /** The order last selected as the current one. */
    public static void saveOrderId(long orderId) {
        // OrderStore.select writes here each time it makes an order current.
        prefs().edit().putLong(CURRENT_ORDER_ID, orderId).apply();
    }

    public static long getSavedOrderId() {
        return prefs().getLong(CURRENT_ORDER_ID, 0L);
    }

    public static boolean isSaved(String orderId) {
        // With nothing saved the stored value reads 0, so isSaved("0") is true then.
        return String.valueOf(prefs().getLong(CURRENT_ORDER_ID, 0L)).equals(orderId);
    }

    public static void clearSession(long orderId) {
        // Drops the id from the placed set first, then clears the current id only when it belongs
        // to this order, leaving another current order alone.
        removeStoredOrder(orderId);
        if (isSaved(String.valueOf(orderId))) {
            prefs().edit().remove(CURRENT_ORDER_ID).apply();
        }
    }

    public static void clearAll() {
        // Wipes the whole file: ids, current order, per-order marks, prices and the flat values.
        prefs().edit().clear().apply();
    }

    // Per order and login.

    public static void removeOrder(String orderId, String login) {
        SharedPreferences.Editor editor = prefs().edit();
        // The trailing slash keeps order "4" from matching keys of order "42"; the order's
        // "/price" key lacks the login, so it survives.
        String prefix = orderId + "/" + login + "/";
        // Removals are gathered in one editor and applied together after the loop.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void saveClient(String orderId, String login) {
        mark(orderId, login, "settled");
    }

    public static boolean isSettled(String orderId, String login) {
        return isSet(orderId, login, "settled");
    }

    /**
     * The setting comes first in the argument list, ahead of orderId and login.
     */
    public static void saveSetting(String setting, String orderId, String login) {
        put(orderId, login, "setting", setting);
    }

    public static void clearSetting(String orderId, String login) {
        remove(orderId, login, "setting");
    }

    public static long getCrewOrderId(String orderId, String login) {
        String value = get(orderId, login, "crew_order");
        // A missing value gives 0; stored text that is not a number makes parseLong throw.
        return value != null ? Long.parseLong(value) : 0L;
    }

    public static void clearCrewOrder(String orderId, String login) {
        remove(orderId, login, "crew_order");
    }

    public static String getStoredPhone(String orderId, String login) {
        return get(orderId, login, "phone_number");
    }

    public static void savePhoneNumber(String orderId, String login, String value) {
        put(orderId, login, "phone_number", value);
    }

    /** The photos of the order's feedback (PhotoListKeeper), as JSON. */
    public static void saveFeedbackPhotos(String orderId, String login, String json) {
        put(orderId, login, "feedback_photos", json);
    }

    public static String getFeedbackPhotos(String orderId, String login) {
        return get(orderId, login, "feedback_photos");
    }

    /** The tips the client paid the driver of the order. */
    public static void saveTips(String orderId, String login, double amount) {
        // Kept as text: 50 is stored as "50.0" and getTips parses it back, and a missing entry
        // gives 0.0.
        put(orderId, login, "tips", String.valueOf(amount));
    }

    public static double getTips(String orderId, String login) {
        String value = get(orderId, login, "tips");
        return value != null ? Double.parseDouble(value) : 0.0d;
    }

    /** The order's requirements, as JSON. */
    public static void saveRequirements(String orderId, String login, String requirements) {
        put(orderId, login, "requirements", requirements);
    }

    public static String getRequirements(String orderId, String login) {
        return get(orderId, login, "requirements");
    }

    public static String getCode(String orderId, String login) {
        return get(orderId, login, "code");
    }

    public static void clearRoute(String orderId, String login) {
        remove(orderId, login, "route");
    }

    public static void clearRecord(String orderId, String login) {
        remove(orderId, login, "record");
    }

    public static void saveNumber(String orderId, String login) {
        mark(orderId, login, "stored");
    }

    public static boolean isStored(String orderId, String login) {
        return isSet(orderId, login, "stored");
    }

    public static void saveTime(String orderId, String login) {
        mark(orderId, login, "processed");
    }

    public static void reloadTime(String orderId, String login) {
        remove(orderId, login, "processed");
    }

    public static boolean isProcessed(String orderId, String login) {
        return isSet(orderId, login, "processed");
    }

    public static void saveCreateDate(String orderId, String login) {
        mark(orderId, login, "driver_assigned");
    }

    public static boolean isDriverAssigned(String orderId, String login) {
        return isSet(orderId, login, "driver_assigned");
    }

    public static void setStatusFlag(String orderId, String login, boolean flag) {
        // Writes the hidden field as "true" or "false", so passing false makes isHidden false,
        // just as a missing entry does.
        put(orderId, login, "hidden", String.valueOf(flag));
    }

    public static boolean isHidden(String orderId, String login) {
        return isSet(orderId, login, "hidden");
    }

    public static void saveDuration(String orderId, String login, long duration) {
        put(orderId, login, "duration", String.valueOf(duration));
    }

    public static void savePlaces(String orderId, String login) {
        mark(orderId, login, "places");
    }

    public static void clearStats(String orderId, String login) {
        // Removes both statistics fields together; neither has to have been written first.
        remove(orderId, login, "duration");
        remove(orderId, login, "places");
    }

    /** The order's fare, kept per order. */
    public static void savePrice(String orderId, double price) {
        // The key is orderId/price with no login, so getCost finds the same fare for any login it
        // is given.
        prefs().edit().putString(orderId + "/price", String.valueOf(price)).apply();
    }

    public static double getCost(String orderId, String login) {
        String value = prefs().getString(orderId + "/price", null);
        return value != null ? Double.parseDouble(value) : 0.0d;
    }

    // Single values of the order being made.

    public static void saveNote(String note) {
        // Flat keys: each save overwrites the previous value, whatever order it belonged to.
        prefs().edit().putString("note", note).apply();
    }

    public static void savePhone(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }

    public static void saveDriverId(String driverId) {
        prefs().edit().putString("driver_id", driverId).apply();
    }

    public static void saveAddressText(String text) {
        prefs().edit().putString("address_text", text).apply();
    }

    public static void savePair(String first, String second) {
        // One entry per first value, under pair/first; a later save with the same first replaces
        // the second.
        prefs().edit().putString("pair/" + first, second).apply();
    }

    public static void saveValues(String first, String second) {
        prefs().edit().putString("values/" + first, second).apply();
    }

    public static void clearCode(String code) {
        SharedPreferences.Editor editor = prefs().edit();
        for (java.util.Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // Removes every key ending in /code whose value equals code; a null code removes
            // nothing, and a non-string value never matches.
            if (entry.getKey().endsWith("/code") && code != null && code.equals(entry.getValue())) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}

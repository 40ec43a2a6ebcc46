/*
 * Sends screen views and named UI events to the shared Analytics log. Each method builds a Bundle
 * of parameters, or passes none, and hands it with an event name to logEvent, which is the one
 * place that forwards to Analytics. The five screen methods all produce the same "screen_view"
 * event, and the numeric helpers store one long value under a given key. The class is an eagerly
 * created singleton with no state of its own, so calls from anywhere reach the same log.
 */
package analytics;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collection;

/**
 * The screens' analytics: screen views and the named product events of the order, map and payment
 * screens, each recorded in the app's one event log, {@link Analytics}.
 */
public class AddressSource {
    /**
     * Created once when the class is initialised, so getInstance needs no locking.
     */
    private static final AddressSource instance = new AddressSource();

    public static AddressSource getInstance() {
        return instance;
    }

    /** A screen was shown: "screen_view" with its name and class. */
    public void logScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        // The caller's bundle is copied, so adding screen_name and screen_class leaves it
        // unchanged; null params start an empty bundle.
        Bundle bundle = params != null ? new Bundle(params) : new Bundle();
        bundle.putString("screen_name", screenName);
        // getSimpleName gives the bare name, e.g. "MainActivity" for a.b.MainActivity; a null
        // screenClass throws here.
        bundle.putString("screen_class", screenClass.getSimpleName());
        logEvent("screen_view", bundle);
    }

    /**
     * openScreen, setCurrentScreen, addBackTarget and open each log exactly as logScreen does.
     */
    public void openScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        logScreen(activity, screenName, screenClass, params);
    }

    public void setCurrentScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        logScreen(activity, screenName, screenClass, params);
    }

    public void addBackTarget(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        logScreen(activity, screenName, screenClass, params);
    }

    public void open(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        logScreen(activity, screenName, screenClass, params);
    }

    /**
     * Every event path ends here; params may be null.
     */
    public void logEvent(String name, Bundle params) {
        Analytics.getInstance().logEvent(name, params);
    }

    public void sendEvent(String name, Bundle params) {
        // Another name for logEvent.
        logEvent(name, params);
    }

    /** Events are written to the log as they come: nothing waits. */
    public void flush() {
    }

    /**
     * Wraps one number as the event's only parameter: log("on_rating", "rating", 4) sends
     * on_rating with rating=4.
     */
    private void log(String name, String key, long value) {
        Bundle params = new Bundle();
        params.putLong(key, value);
        logEvent(name, params);
    }

    public void logRateAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logEvent("on_rate_app", params);
    }

    public void trackRating(int rating) {
        // The int rating widens to the helper's long.
        log("on_rating", "rating", rating);
    }

    public void trackCardsCount(int count) {
        log("on_cards_count", "count", count);
    }

    public void trackPaymentOptions(Collection<?> options) {
        // A null collection counts as zero options.
        log("on_payment_options", "count", options == null ? 0 : options.size());
    }

    public void setCrewGroupChanged(boolean byAddress) {
        // The boolean is stored as 1 or 0 because the helper only takes numbers.
        log("on_crew_group_change", "by_address", byAddress ? 1 : 0);
    }

    public void initTracking() {
        // Events without parameters pass null rather than an empty bundle.
        logEvent("on_payment_tracking_start", null);
    }

    public void onOrderClosed() {
        logEvent("on_order_close", null);
    }

    public void onPaymentSucceeded() {
        logEvent("on_payment_success", null);
    }

    public void onPaymentOptionsShown() {
        logEvent("on_payment_options_shown", null);
    }

    public void onOrderCompleted() {
        logEvent("on_order_complete", null);
    }

    public void onSharingShown() {
        logEvent("on_sharing_shown", null);
    }

    public void onAllAddressesEditingShown() {
        logEvent("on_all_addresses_edit", null);
    }

    public void onPreScreenWhereClick() {
        logEvent("on_where_click", null);
    }

    public void onAddressesEdited() {
        logEvent("on_addresses_edited", null);
    }

    public void clearAddresses() {
        logEvent("on_addresses_clear", null);
    }

    public void logTrackListClosed() {
        logEvent("on_track_list_close", null);
    }

    public void logMapShown() {
        logEvent("on_map_shown", null);
    }

    public void logCrewTypeOpened() {
        logEvent("on_crew_type_open", null);
    }

    public void logStopAddedFromTrack() {
        logEvent("on_track_stop_added", null);
    }

    public void notifyTrackChanged() {
        logEvent("on_track_change", null);
    }

    public void notifyTrackReordered() {
        logEvent("on_track_reorder", null);
    }

    public void trackAddToBlackList() {
        logEvent("on_black_list_add", null);
    }

    public void trackAddToFavorites() {
        logEvent("on_favorites_add", null);
    }

    public void trackActionButtonClick() {
        logEvent("on_action_button_click", null);
    }

    public void trackAcceleration() {
        logEvent("on_accelerate", null);
    }

    public void trackClientComing() {
        logEvent("on_client_coming_sent", null);
    }

    public void trackOrderCompleted() {
        logEvent("on_order_completed", null);
    }

    public void trackCardAdded() {
        logEvent("on_card_added", null);
    }

    public void trackGooglePaySelected() {
        logEvent("on_gpay_selected", null);
    }
}

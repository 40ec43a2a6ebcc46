package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.AppLogger;

/**
 * The app's product events ("on_create_order", "on_pay_by_card" …). No analytics service is
 * linked in: each event is written to the app's log and kept, newest last, for the running app.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        AppLogger.getInstance().debug(Analytics.class, name + (params == null || params.isEmpty() ? "" : " " + params));
    }

    /** The names of the events logged so far. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public void logReferralApplied() {
        logEvent("referral_applied", null);
    }

    public void logPromoApplied() {
        logEvent("promo_applied", null);
    }

    public void logGuidesShown() {
        logEvent("guides_shown", null);
    }

    public void logDepartureClick() {
        logEvent("on_departure_click", null);
    }

    public void logArrivalClick() {
        logEvent("on_arrival_click", null);
    }

    public void logStopClick() {
        logEvent("on_stop_click", null);
    }

    public void trackOrderCreation() {
        logEvent("order_created", null);
    }

    public void trackOrderPurchase() {
        logEvent("order_purchase", null);
    }

    public void trackOrderConversion() {
        logEvent("order_conversion", null);
    }

    public void trackOrderAttempt() {
        logEvent("order_attempt", null);
    }

    public void trackOrderStateChange() {
        logEvent("order_state_changed", null);
    }

    public void trackGooglePayOrder() {
        logEvent("order_google_pay", null);
    }

    public void trackPromoCodeOrder() {
        logEvent("order_promo_code", null);
    }

    /** A push with a picture was received; an action push is one whose data says "is_action". */
    public void trackPicturePush(boolean isAction) {
        logEvent(isAction ? "push_picture_action" : "push_picture", null);
    }
}

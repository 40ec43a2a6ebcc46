/*
 * Sends named app events to the Facebook app events logger through one static logger that all
 * callers share. initialize must run after the Facebook SDK has been initialized, and it only
 * creates the logger when the Facebook app id resource is non-empty. Until then, or when either
 * check fails, every log method does nothing. Each public method forwards a fixed event name, and
 * an order state change also attaches the state name under the key order_state.
 */
package app.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import com.facebook.FacebookSdk;

import com.facebook.appevents.AppEventsLogger;

public class AnalyticsTracker {

    private static AppEventsLogger logger;

    /**
     * An empty app id stops here with the logger left as it was, and if the SDK is not yet
     * initialized no logger is created. Calling this again replaces any existing logger with a new
     * one.
     */
    public static void initialize() {
        if (TextUtils.isEmpty(TaxophoneApplication.instance().getString(R.string.facebook_app_id)))
            return;

        if (FacebookSdk.isInitialized())
            logger = AppEventsLogger.newLogger(TaxophoneApplication.instance());
    }

    public static void logAppStart() {
        logEvent("App_Start");
    }

    public static void logAddCard() {
        logEvent("Add_card");
    }

    public static void logAddGooglePay() {
        logEvent("Add_GooglePay");
    }

    public static void logOrderCancelled() {
        logEvent("Order_cancelled");
    }

    public static void logOrderFinished() {
        logEvent("Order_Finished");
    }

    public static void logAddPromoCodeCompleted() {
        logEvent("Add_code_promo_complite");
    }

    public static void logAddReferralCodeCompleted() {
        logEvent("Add_code_ref_complite");
    }

    public static void logRegistrationCompleted() {
        logEvent("Registration_completed");
    }

    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    public static void logOrderStateChanged(String stateName) {
        Bundle params = new Bundle();
        params.putString("order_state", stateName);
        logEventWithParams("OrderProcessing_State_Changed", params);
    }

    /**
     * Both checks are needed: the logger stays null if initialize never ran or returned early, and
     * the SDK state is checked again for each event.
     */
    private static void logEvent(String eventName) {
        if (FacebookSdk.isInitialized() && logger != null)
            logger.logEvent(eventName);
    }

    private static void logEventWithParams(String eventName, Bundle params) {
        if (FacebookSdk.isInitialized() && logger != null)
            logger.logEvent(eventName, params);
    }
}

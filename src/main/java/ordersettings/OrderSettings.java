/*
 * Answers the order screens' questions about what the company allows, each through a static getter
 * that looks up one key in the customization object on every call. Booleans go through flag and
 * integers through number, while the three text or object values check the element themselves. A
 * missing key, a non-primitive value or a JSON null yields the default written in the call.
 * Nothing is cached, so a customization replaced in AppSettings is seen on the next call.
 */
package ordersettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import settings.AppSettings;

/**
 * The taxi company's order settings, read from the customization the backend sends
 * (AppSettings): which options the order screen offers and the limits it keeps. A key the
 * server leaves out, or a customization not loaded yet, takes the default noted beside it.
 */
public class OrderSettings {
    /**
     * Only static members; no instance is ever made.
     */
    private OrderSettings() {
    }

    /**
     * An absent customization is swapped for an empty object, so every lookup below finds no key
     * and returns its default instead of failing.
     */
    private static JsonObject settings() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null ? customization : new JsonObject();
    }

    private static boolean flag(String key, boolean defaultValue) {
        JsonElement value = settings().get(key);
        // Gson reads a boolean primitive as it is and any other primitive by parsing its text, so
        // the string "true" gives true while the number 1 gives false.
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : defaultValue;
    }

    private static int number(String key, int defaultValue) {
        JsonElement value = settings().get(key);
        // Gson truncates a number, so 2.7 gives 2, and parses a string, so "5" gives 5; text that
        // is not an integer, or a boolean, throws NumberFormatException rather than falling back
        // to the default.
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : defaultValue;
    }

    /**
     * Each getter reads its key fresh, and the defaults are not uniform: a missing signed_in
     * counts as true while a missing blocked counts as false.
     */
    public static boolean isSignedIn() { return flag("signed_in", true); }
    public static boolean isRegistered() { return flag("registered", true); }
    public static boolean isBlocked() { return flag("blocked", false); }
    public static boolean isRidesEnabled() { return flag("rides_enabled", true); }
    public static boolean isTaxiOnly() { return flag("taxi_only", false); }
    public static boolean isLegacyMode() { return flag("legacy_mode", false); }
    /**
     * order_feature_enabled defaults to true, so a customization without it leaves ordering on.
     */
    public static boolean isOrderFeatureEnabled() { return flag("order_feature_enabled", true); }
    public static boolean isOrderGroupsEnabled() { return flag("order_groups_enabled", false); }
    public static boolean isOrderInProgress() { return flag("order_in_progress", false); }
    public static boolean isOrderPending() { return flag("order_pending", false); }
    public static boolean isOrderAllowedNow() { return flag("order_allowed_now", true); }
    public static boolean isOrderCheckPassed() { return flag("order_check_passed", true); }
    public static boolean isOrderOwned() { return flag("order_owned", true); }
    /**
     * trip_active and order_in_progress both default to false; the server must send true for
     * either to hold.
     */
    public static boolean isTripActive() { return flag("trip_active", false); }
    public static boolean isQueueEnabled() { return flag("queue_enabled", false); }
    public static boolean isSearchAvailable() { return flag("search_available", true); }
    public static boolean isHomeAllowed() { return flag("home_allowed", true); }
    public static boolean isSelectionVisible() { return flag("selection_visible", true); }

    /**
     * Switches for the order screen's features; where the key differs from the method name, the
     * key in the call is the one the server must send.
     */
    public static boolean isAutoCalcEnabled() { return flag("auto_calc", false); }
    public static boolean isAutoRoute() { return flag("auto_route", true); }
    public static boolean isAddressCheckEnabled() { return flag("address_check", true); }
    public static boolean isFirstStopRequired() { return flag("first_stop_required", false); }
    public static boolean isPhoneRequired() { return flag("phone_required", false); }
    public static boolean isCommentEnabled() { return flag("comment_enabled", true); }
    public static boolean isPreOrderEnabled() { return flag("pre_order_enabled", true); }
    /** The menu's pager opens on the order options page rather than on the requirements. */
    public static boolean isOrderFirst() { return flag("order_first", false); }
    public static boolean isFlightNumberEnabled() { return flag("flight_number_enabled", false); }
    public static boolean isFriendOrderDisabled() { return flag("friend_order_disabled", false); }
    public static boolean isPaymentCheck() { return flag("payment_check", false); }
    public static boolean isCostChangeCheckEnabled() { return flag("cost_change_check", true); }
    public static boolean isCostHidden() { return flag("cost_hidden", false); }
    public static boolean isOwnPriceMode() { return flag("own_price_mode", false); }
    public static boolean isShortPriceFormat() { return flag("short_price_format", false); }
    public static boolean isFormattedCurrency() { return flag("formatted_currency", true); }
    /**
     * Reads crew_grouping, not grouping_enabled.
     */
    public static boolean isGroupingEnabled() { return flag("crew_grouping", false); }
    public static boolean isShortcutsEnabled() { return flag("shortcuts_enabled", true); }
    public static boolean isPinEnabled() { return flag("pin_enabled", true); }
    public static boolean isPinHintEnabled() { return flag("pin_hint_enabled", true); }
    public static boolean isPreScreenEnabled() { return flag("pre_screen_enabled", false); }
    public static boolean isSavedAddressesEnabled() { return flag("saved_addresses_enabled", true); }
    public static boolean isCrewsOnMapEnabled() { return flag("crews_on_map_enabled", true); }
    public static boolean isCurrentOrdersEnabled() { return flag("current_orders_enabled", true); }
    public static boolean isPreOrderTimeSelectionEnabled() { return flag("pre_order_time_selection_enabled", true); }
    /**
     * compact_buttons is read on its own; the fast-mode condition in its note is not checked here.
     */
    public static boolean isFastMode() { return flag("fast_mode", false); }
    /** The menu's compact layout, which keeps the pre-order panel with the crew types; else the classic one. */
    public static boolean isCompactMenu() { return flag("compact_menu", false); }
    /** The simplified main menu, which has no additional group under the buttons. */
    public static boolean isSimplifiedMenu() { return flag("simplified_menu", false); }
    /** The menu may be dragged while the order options' pager is open. */
    public static boolean isMenuDraggingAllowed() { return flag("menu_dragging_allowed", true); }
    /** The menus log their product events (such as the pre-order screen opening). */
    public static boolean isAnalyticsEnabled() { return flag("analytics_enabled", true); }
    /** In fast mode the menu reopens with its order buttons folded. */
    public static boolean isCompactButtons() { return flag("compact_buttons", false); }
    /**
     * Reads auction_enabled.
     */
    public static boolean isAuctionAvailable() { return flag("auction_enabled", false); }
    public static boolean isEntranceRequired() { return flag("entrance_required", false); }
    public static boolean isSingleStopMode() { return flag("single_stop_mode", false); }

    /**
     * Payment switches are read one by one; nothing here makes cashless_only override the cash
     * flags, so callers have to combine them.
     */
    public static boolean isCashPaymentEnabled() { return flag("cash_payment", true); }
    public static boolean isCashEnabled() { return flag("cash_enabled", true); }
    public static boolean isCashOptionEnabled() { return flag("cash_option", true); }
    public static boolean isCardPaymentEnabled() { return flag("card_payment", true); }
    public static boolean isGooglePayEnabled() { return flag("google_pay_enabled", false); }
    public static boolean isPaymentBeforeOrder() { return flag("payment_before_order", false); }
    public static boolean isCashlessOnly() { return flag("cashless_only", false); }

    /**
     * Reads crew_selection_enabled.
     */
    public static boolean isCrewSelectable() { return flag("crew_selection_enabled", false); }
    public static boolean isCrewLocked() { return flag("crew_locked", false); }
    /**
     * crew_type_required defaults to true, unlike crew_selection_enabled and crew_locked.
     */
    public static boolean isCrewTypeRequired() { return flag("crew_type_required", true); }
    public static boolean isCrewInfoEnabled() { return flag("crew_info", true); }
    public static boolean isCrewRatingEnabled() { return flag("crew_rating", true); }
    public static boolean isAppRatingEnabled() { return flag("app_rating", true); }
    public static boolean isSharingEnabled() { return flag("sharing", true); }
    public static boolean isShareTripEnabled() { return flag("share_trip_enabled", false); }
    public static boolean isFinishOrderEnabled() { return flag("finish_order_enabled", false); }
    public static boolean isCrewPhotoEnabled() { return flag("crew_photo", true); }
    public static boolean isMyLocationVisible() { return flag("my_location_visible", true); }
    public static boolean isOrderRouteVisible() { return flag("order_route_visible", true); }
    public static boolean isPreliminaryRouteVisible() { return flag("preliminary_route_visible", true); }
    public static boolean isRouteDrawingEnabled() { return flag("route_drawing", true); }
    public static boolean isRequirementsFeedbackEnabled() { return flag("requirements_feedback", false); }
    /**
     * Reads feedback_photos, the same field name OrderStorage uses for the feedback photo list,
     * though that one is a preference key, not a customization key.
     */
    public static boolean isPhotoAttachmentEnabled() { return flag("feedback_photos", false); }
    /** A rating of 1 to 3 is sent with a comment only. */
    public static boolean isFeedbackCommentRequired() { return flag("feedback_comment_required", true); }
    /** The finished ride's statistics panel can be dragged open and shut. */
    public static boolean isStatisticsDraggable() { return flag("statistics_draggable", true); }
    /**
     * Trip-progress marks that default to false, so all four read false until the server sends
     * them.
     */
    public static boolean isDriverSeen() { return flag("driver_seen", false); }
    public static boolean isDriverNear() { return flag("driver_near", false); }
    public static boolean isDriverNotified() { return flag("driver_notified", false); }
    public static boolean isDriverOnRoute() { return flag("driver_on_route", false); }

    /**
     * Integer settings; a missing key gives the value in the call, so no max_stops gives 3 and no
     * timeout_seconds gives 60 seconds.
     */
    public static int getBatchMode() { return number("batch_mode", 0); }
    public static int getTimeoutSeconds() { return number("timeout_seconds", 60); }
    public static int getMaxStops() { return number("max_stops", 3); }
    public static int getMinCount() { return number("min_count", 1); }
    public static int getOrderLimit() { return number("order_limit", 5); }
    public static int getCrewLimit() { return number("crew_limit", 5); }
    /**
     * selected_flag defaults to 0 like batch_mode; both are plain integers with no range check.
     */
    public static int getSelectedFlag() { return number("selected_flag", 0); }

    /** How the menu shows the order options: "panel" over the main screen or "pager" in its place. */
    public static String getMenuType() {
        // Any primitive is returned as its text, so a number 2 gives "2"; no check limits the
        // result to panel or pager.
        JsonElement value = settings().get("menu_type");
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "panel";
    }

    /** Comma separated crew ids, or null. */
    public static String getCrewIds() {
        // Returned as the raw string; splitting on commas is left to the caller, and a missing key
        // gives null rather than an empty string.
        JsonElement value = settings().get("crew_ids");
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public static JsonObject getCustomCrewTypeData() {
        JsonElement value = settings().get("custom_crew_type");
        // Only a JSON object qualifies; a string or array under this key gives null, just as a
        // missing key does.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}

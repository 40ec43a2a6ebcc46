/*
 * Reads payment numbers and switches from the "payment" preferences. It combines them with
 * PaymentSettings flags into the checks callers use, such as whether cashless payment is allowed
 * and set up.
 */
package prefs;

/**
 * Payment amounts and switches of the app's own configuration (the "payment" preferences).
 */
public final class PaymentConfig {
    private PaymentConfig() {
    }

    private static double number(String key, double def) {
        // Numbers are stored as the long bits of a double. A missing key gives back the default,
        // for example 1.0 for the multiplier, minimum amount and coefficient.
        return Double.longBitsToDouble(PaymentServer.prefs().getLong(key, Double.doubleToLongBits(def)));
    }

    public static String getSecurityKey() {
        return PaymentServer.prefs().getString("security_key", "");
    }

    public static double getAmountMultiplier() {
        return number("amount_multiplier", 1.0);
    }

    public static double getMinPaymentAmount() {
        return number("min_payment_amount", 1.0);
    }

    /** The company's fare coefficient: 0.9 takes 10% off. */
    public static double getPaymentCoefficient() {
        return number("payment_coefficient", 1.0);
    }

    public static boolean isCashlessAllowed() {
        return PaymentSettings.isCashlessEnabled() && !PaymentSettings.isCashlessBlocked();
    }

    public static boolean isCardPaymentEnabled() {
        return PaymentServer.prefs().getBoolean("card_payment_enabled", true);
    }

    public static boolean isCardPaymentEnabled(int clientId) {
        // A client's own switch wins. Without one, the global switch applies, which itself
        // defaults to true.
        return PaymentServer.prefs().getBoolean("card_payment_enabled_" + clientId, isCardPaymentEnabled());
    }

    public static boolean isCardPaymentMode() {
        return isCardPaymentEnabled() && PaymentSettings.isCashlessMode();
    }

    public static boolean isGpayConfigured() {
        return PaymentSettings.isGpayCapable() && !PaymentSettings.getPaymentKey().isEmpty();
    }

    public static boolean isCashlessAvailable() {
        // Needs the allowed check (enabled and not blocked) as well as the configured flag.
        return isCashlessAllowed() && PaymentSettings.isCashlessConfigured();
    }
}

package prefs;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The taxi company's payment settings, kept in the "payment" preferences under the names of their
 * getters or in its customization; until the company sets them, cash only: no card gate, Google Pay
 * or SberPay.
 */
public final class PaymentSettings {
    private PaymentSettings() {
    }

    private static String string(String key, String def) {
        return PaymentServer.prefs().getString(key, def);
    }

    /** A setting kept on the device, else as the company's customization sets it. */
    private static boolean flag(String key, boolean def) {
        com.google.gson.JsonObject company = settings.AppSettings.getInstance().getCustomization();
        return PaymentServer.prefs().getBoolean(key, company != null && company.has(key) ? company.get(key).getAsBoolean() : def);
    }

    public static String getPaymentSession() {
        return string("payment_session", "");
    }

    public static String getPaymentPhoneNumber() {
        return string("payment_phone_number", "");
    }

    public static String getPaymentMerchant() {
        return string("payment_merchant", "");
    }

    public static String getMerchantName() {
        return string("merchant_name", "");
    }

    /** The format of an amount with its currency. */
    public static String getPaymentToken() {
        return string("payment_token", TaxophoneApplication.instance().getString(R.string.payment_cost_format));
    }

    public static String getPaymentKey() {
        return string("payment_key", "");
    }

    /** "sberbank" for Sberbank's card gate. */
    public static String getMerchantId() {
        return string("merchant_id", "");
    }

    /** "application" or "webform": where the card is entered. */
    public static String getPaymentFlow() {
        return string("payment_flow", "webform");
    }

    public static String getGatewayType() {
        return string("gateway_type", "");
    }

    public static String getPaymentUnits() {
        return string("payment_units", "RUB");
    }

    public static int getPaymentType() {
        return PaymentServer.prefs().getInt("payment_type", 0);
    }

    public static boolean isCashlessDisabled() {
        return !isCashlessEnabled();
    }

    public static boolean isGpayPreferred() {
        return flag("gpay_preferred", false);
    }

    public static boolean isSandbox() {
        return flag("sandbox", false);
    }

    public static boolean isCardCheckRequired() {
        return flag("card_check_required", true);
    }

    public static boolean isTestPaymentMode() {
        return flag("test_payment_mode", false);
    }

    public static boolean isCashEnabled() {
        return flag("cash_enabled", true);
    }

    public static boolean isTipsEnabled() {
        return flag("tips_enabled", false);
    }

    public static boolean isGpayCapable() {
        return flag("gpay_capable", false);
    }

    public static boolean isRecoveringMode() {
        return flag("recovering_mode", false);
    }

    public static boolean isGpayCardMode() {
        return flag("gpay_card_mode", false);
    }

    public static boolean isCashlessMode() {
        return flag("cashless_mode", false);
    }

    public static boolean isCashlessEnabled() {
        return flag("cashless_enabled", false);
    }

    public static boolean isCashlessBlocked() {
        return flag("cashless_blocked", false);
    }

    public static boolean isCashlessConfigured() {
        return !getMerchantId().isEmpty();
    }

    /** Fares are shown after the company's coefficient (a discount) is applied. */
    public static boolean isCostAdjustmentEnabled() {
        return flag("cost_adjustment_enabled", false);
    }

    /** Paying by a QR code of the SBP. */
    public static boolean isQrEnabled() {
        return flag("qr_enabled", false);
    }

    public static boolean isQrPreferred() {
        return flag("qr_preferred", false);
    }

    /** The card gate's commission as the company states it, "" for none. */
    public static String getCardCommission() {
        return string("card_commission", "");
    }

    public static int getCardsLimit() {
        return PaymentServer.prefs().getInt("cards_limit", 0);
    }

    /** The client accepts the card gate's agreement before binding a card. */
    public static boolean isCardAgreementRequired() {
        return flag("card_agreement_required", false);
    }
}

package promo;

import com.google.gson.JsonObject;

import clients.ClientInfoProvider;
import config.AppConfig;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import settings.AppSettings;

/**
 * The promo code the client entered for the next order, and the referral code of the link the
 * app was opened with, activated by the client's first order.
 */
public class PromoCodeProvider {
    private static final PromoCodeProvider instance = new PromoCodeProvider();

    private String promoCode = "";
    private String activatedCode;

    public static PromoCodeProvider getInstance() {
        return instance;
    }

    /** The code the next order carries, "" without one. */
    public synchronized String getPromoCode() {
        return promoCode;
    }

    public synchronized void setPromoCode(String code) {
        promoCode = code == null ? "" : code;
    }

    /** The referral code activated by an order, null before. */
    public synchronized String getActivatedCode() {
        return activatedCode;
    }

    public String getReferralCode() {
        return AppConfig.getInstance().getReferralCode();
    }

    /** The order took the promo code: the next one goes without. */
    public synchronized void onOrderCreated() {
        promoCode = "";
    }

    public synchronized void activateReferralCode() {
        activatedCode = getReferralCode();
    }

    /** The company runs a referral program (customization "referral_program_enabled"). */
    public boolean isReferralProgramEnabled() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("referral_program_enabled")
                && customization.get("referral_program_enabled").getAsBoolean();
    }

    public synchronized boolean isCodeApplied() {
        return activatedCode != null && !activatedCode.isEmpty();
    }

    /** The client's bonus has come: it holds bonuses. */
    public boolean isBonusReceived() {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return client != null && client.hasBonuses();
    }
}

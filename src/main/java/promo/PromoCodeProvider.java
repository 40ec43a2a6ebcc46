package promo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.promo.PromoStatus;
import clients.ClientInfoProvider;
import config.AppConfig;
import io.reactivex.Single;
import promo_models.AppliedCode;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import session.SessionManager;
import settings.AppSettings;

/**
 * The promo code the client entered for the next order, the referral code of the link the app was
 * opened with, activated by the client's first order, and the client's promotions ("promo" or
 * "referral" codes) as the backend lists them.
 */
public class PromoCodeProvider {
    private static final PromoCodeProvider instance = new PromoCodeProvider();

    private String promoCode = "";
    private String activatedCode;
    /** The last code the backend accepted, and whether a promo code was among them. */
    private String lastAppliedCode;
    private boolean promoUsed;
    private boolean codeSending;
    private final List<PromoStatus> promotions = new ArrayList<>();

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

    public synchronized boolean hasPromoCode() {
        return !promoCode.isEmpty();
    }

    /** The backend accepted the entered code. */
    public synchronized boolean isPromoApplied() {
        return !promoCode.isEmpty() && promoCode.equals(lastAppliedCode);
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

    /** Checks the code with the backend for the current client and keeps it as the last applied. */
    public AppliedCode sendCode(String code) throws Exception {
        JsonObject data;
        AppliedCode applied;
        try {
            data = TaxophoneApi.execute(TaxophoneApi.service().checkPromotionCode(TaxophoneApi.url("checkPromotionCode"),
                    SessionManager.getInstance().getSessionId(), TaxophoneApplication.instance().getPackageName(), code,
                    ClientInfoProvider.getInstance().getCurrentClientId()));
            applied = new Gson().fromJson(data, AppliedCode.class);
            synchronized (this) {
                lastAppliedCode = code;
                promoUsed |= "promo".equals(applied.getType());
            }
        } finally {
            synchronized (this) {
                codeSending = false;   // a refused code may be sent again
            }
        }
        return applied;
    }

    public Single<AppliedCode> applyCode(String code) {
        return Single.fromCallable(() -> sendCode(code));
    }

    /** The codes still to be sent: the entered promo code until it is applied. */
    public synchronized List<String> getPendingCodes() {
        List<String> codes = new ArrayList<>();
        if (!promoCode.isEmpty() && !promoCode.equals(lastAppliedCode)) {
            codes.add(promoCode);
        }
        return codes;
    }

    /** A code waits to be sent and is not on its way already. */
    public synchronized boolean hasPendingCode() {
        return !codeSending && !getPendingCodes().isEmpty();
    }

    public synchronized void markCodeSending() {
        codeSending = true;
    }

    public synchronized String getLastAppliedCode() {
        return lastAppliedCode;
    }

    public synchronized void setAppliedCode(String code) {
        lastAppliedCode = code;
    }

    /** Forgets the entered code. */
    public synchronized void clearCodes() {
        promoCode = "";
        codeSending = false;
    }

    public synchronized boolean isPromoUsed() {
        return promoUsed;
    }

    /** The app was opened from a referral link whose code has not been applied yet. */
    public synchronized boolean isLinkProcessing() {
        String code = getReferralCode();
        return code != null && !code.equals(lastAppliedCode);
    }

    /** Loads the client's promotions from the backend and keeps them. */
    public Single<List<PromoStatus>> loadBonusesFor(int clientId) {
        return Single.fromCallable(() -> {
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getClientPromoCodes(TaxophoneApi.url("getClientPromoCodes"),
                    SessionManager.getInstance().getSessionId(), clientId));
            List<PromoStatus> loaded = new ArrayList<>();
            if (data != null && data.has("promo_codes")) {
                for (JsonElement item : data.getAsJsonArray("promo_codes")) {
                    loaded.add(new Gson().fromJson(item, PromoStatus.class));
                }
            }
            synchronized (this) {
                promotions.clear();
                promotions.addAll(loaded);
            }
            return loaded;
        });
    }

    /** Forgets the loaded promotions: nothing stale shows until loadBonusesFor answers again. */
    public synchronized void reload() {
        promotions.clear();
    }

    /** The client's activated promotion of the kind, null for none. */
    private synchronized PromoStatus getActivePromotion(String kind) {
        for (PromoStatus status : promotions) {
            if (status.isActivated() && kind.equals(status.getKind())) {
                return status;
            }
        }
        return null;
    }

    /** A promo code's promotion is running for the client. */
    public boolean isStandardPromo() {
        return getActivePromotion("promo") != null;
    }

    /** A referral code's bonus promotion is running for the client. */
    public boolean isBonusPromo() {
        return getActivePromotion("referral") != null;
    }

    /** The running promotion's name, else the entered code. */
    public String getPromoTitle() {
        PromoStatus status = getActivePromotion("promo");
        return status != null && status.getName() != null ? status.getName() : getPromoCode();
    }

    /** The running referral promotion's name, else its code; "" without one. */
    public String getBonusTitle() {
        PromoStatus status = getActivePromotion("referral");
        if (status == null) {
            return "";
        }
        return status.getName() != null ? status.getName() : String.valueOf(status.getCode());
    }

    /** The client's bonus has come: it holds bonuses. */
    public boolean isBonusReceived() {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return client != null && client.hasBonuses();
    }
}

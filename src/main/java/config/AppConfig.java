package config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import road_events.RoadEventsProvider;
import roadevents.RoadEventSettings;
import session.SessionManager;
import specialpoints.SpecialPoint;
import settings.AppSettings;
import javax.inject.Inject;
import javax.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import clients.ClientInfoProvider;
import component.AppComponent;
import map_state.MapStateProvider;
import referral.ReferralInfo;
import referral.ReferralManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthConstants;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** What the device and the app's build allow. */
@Singleton
public class AppConfig {
    private final RoadEventSettings roadEventSettings = new RoadEventSettings();
    private boolean forceRefresh;

    @Inject
    AppConfig() {
    }

    public static AppConfig getInstance() {
        return AppComponent.getInstance().appConfig();
    }

    /** The sign-in token the backend's calls send, null when not signed in. */
    public String getToken() {
        return SessionManager.getInstance().getSessionId();
    }

    /** The road event being reported. */
    public RoadEventSettings getRoadEventSettings() {
        return roadEventSettings;
    }

    public boolean isAuthorized() {
        return getToken() != null;
    }

    /** The company shows fare estimates (customization "preliminary_cost_enabled"). */
    public boolean isPreliminaryCostEnabled() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("preliminary_cost_enabled")
                && customization.get("preliminary_cost_enabled").getAsBoolean();
    }

    /** The company marks special points on the map (customization "special_points_enabled"), or its road events. */
    public boolean isSpecialPointsEnabled() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("special_points_enabled")
                && customization.get("special_points_enabled").getAsBoolean() || RoadEventsProvider.getInstance().isEnabled();
    }

    /** The special points of the customization ("special_points") and the company's road events as last loaded. */
    public List<SpecialPoint> getSpecialPoints() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        List<SpecialPoint> points = customization == null || !customization.has("special_points") ? new ArrayList<>()
                : new Gson().fromJson(customization.get("special_points"), new TypeToken<List<SpecialPoint>>() {}.getType());
        if (RoadEventsProvider.getInstance().isEnabled()) points.addAll(RoadEventsProvider.getInstance().getEvents());
        return points;
    }

    /** The map redraws every marker on its next update (set when markers must be rebuilt). */
    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /** The route tip was shown once, so its marker goes on the next update. */
    public boolean isRouteTipShown() {
        return prefs().getBoolean("route_tip_shown", false);
    }

    public void setRouteTipShown(boolean shown) {
        prefs().edit().putBoolean("route_tip_shown", shown).apply();
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** True when an app on the device can dial the phone. */
    public boolean canDial(String phone) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        return dial.resolveActivity(TaxophoneApplication.instance().getPackageManager()) != null;
    }

    /** The build lets the client call the taxi office. */
    public boolean isCallEnabled() {
        return TaxophoneApplication.instance().getResources().getBoolean(R.bool.call_enabled);
    }

    /** The build takes payments other than cash. */
    public boolean isPaymentsEnabled() {
        return TaxophoneApplication.instance().getResources().getBoolean(R.bool.payments_enabled);
    }

    /** The phone mask of the app's build, digits marked with AuthConstants.MASK_PLACEHOLDER. */
    public String getPhoneMask() {
        return TaxophoneApplication.instance().getString(R.string.phone_mask);
    }

    /** The signed-in client's phone, null before the profile is loaded. */
    public String getPhone() {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return client == null ? null : client.getPhone();
    }

    /** The phone mask's text before its first digit, as "+7" of "+7 (###) ###-##-##". */
    public String getPhonePrefix() {
        String mask = getPhoneMask();
        int slot = mask.indexOf(AuthConstants.MASK_PLACEHOLDER);
        return (slot < 0 ? mask : mask.substring(0, slot)).replaceAll("[^+0-9]", "");
    }

    /** The digits of the text. */
    public String normalizePhone(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** The number laid into the phone mask after the prefix; one that doesn't fill the mask stays as it is. */
    public String formatPhone(String phone) {
        String digits = normalizePhone(phone);
        String prefix = normalizePhone(getPhonePrefix());
        String mask = getPhoneMask();
        if (digits.startsWith(prefix)) digits = digits.substring(prefix.length());
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (char c : mask.substring(mask.indexOf(AuthConstants.MASK_PLACEHOLDER)).toCharArray()) {
            if (c != AuthConstants.MASK_PLACEHOLDER) out.append(c);
            else if (d < digits.length()) out.append(digits.charAt(d++));
            else return phone;
        }
        return d == digits.length() ? mask.substring(0, mask.indexOf(AuthConstants.MASK_PLACEHOLDER)) + out : phone;
    }

    /** The referral link the app was opened with, null without one. */
    public ReferralInfo getReferralInfo() {
        String code = getReferralCode();
        return code == null ? null : new ReferralInfo(code, "REF_OKAY".equals(ReferralManager.getInstance().getReferralStatus()));
    }

    /** Forgets the referral link once its code is used. */
    public void clearReferralInfo() {
        ReferralManager.getInstance().setLink(null, 0);
    }

    /** The referral link's code as it was handed on, whether or not it can be used now. */
    public String getReferralCode() {
        return ReferralManager.getInstance().getAlreadyUsedMessage();
    }

    /** The main screen has not been touched since it started. */
    public boolean isFirstLaunch() {
        return MapStateProvider.getInstance().isWaitingForLocation();
    }
}

package config;

import com.google.gson.JsonObject;
import roadevents.RoadEventSettings;
import session.SessionManager;
import settings.AppSettings;
import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Intent;
import android.net.Uri;

import component.AppComponent;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** What the device and the app's build allow. */
@Singleton
public class AppConfig {
    private final RoadEventSettings roadEventSettings = new RoadEventSettings();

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

    /** True when an app on the device can dial the phone. */
    public boolean canDial(String phone) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        return dial.resolveActivity(TaxophoneApplication.instance().getPackageManager()) != null;
    }

    /** The build takes payments other than cash. */
    public boolean isPaymentsEnabled() {
        return TaxophoneApplication.instance().getResources().getBoolean(R.bool.payments_enabled);
    }

    /** The phone mask of the app's build, digits marked with AuthConstants.MASK_PLACEHOLDER. */
    public String getPhoneMask() {
        return TaxophoneApplication.instance().getString(R.string.phone_mask);
    }
}

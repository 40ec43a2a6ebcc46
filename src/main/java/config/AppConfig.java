package config;

import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Intent;
import android.net.Uri;

import component.AppComponent;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** What the device and the app's build allow. */
@Singleton
public class AppConfig {
    @Inject
    AppConfig() {
    }

    public static AppConfig getInstance() {
        return AppComponent.getInstance().appConfig();
    }

    /** True when an app on the device can dial the phone. */
    public boolean canDial(String phone) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        return dial.resolveActivity(TaxophoneApplication.instance().getPackageManager()) != null;
    }

    /** The build takes payments other than cash. */
    public boolean isPaymentsEnabled() {
        return TaxophoneApplication.instance().getResources().getBoolean(ru.zenrenix.taxophone.R.bool.payments_enabled);
    }
}

package config;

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

    /** The phone mask of the app's build, digits marked with AuthConstants.MASK_PLACEHOLDER. */
    public String getPhoneMask() {
        return TaxophoneApplication.instance().getString(R.string.phone_mask);
    }
}

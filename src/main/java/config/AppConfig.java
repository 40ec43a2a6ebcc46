package config;

import android.content.Intent;
import android.net.Uri;

import component.AppComponent;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** What the device and the app's build allow. */
public class AppConfig {
    public static AppConfig getInstance() {
        return AppComponent.getInstance().provide(AppConfig.class, AppConfig::new);
    }

    /** True when an app on the device can dial the phone. */
    public boolean canDial(String phone) {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        return dial.resolveActivity(TaxophoneApplication.instance().getPackageManager()) != null;
    }
}

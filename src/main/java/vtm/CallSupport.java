package vtm;

import android.content.pm.PackageManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Whether this device can place a phone call. */
public class CallSupport {
    public static boolean isCallAvailable() {
        return TaxophoneApplication.instance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}

package converter;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Turns a location settings change into the GPS state. */
public class GpsConverter {

    /** True when GPS is enabled after the change. */
    public static boolean convert(Intent change) {
        LocationManager manager = (LocationManager) TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

package ru.zenrenix.taxophone;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Stand-in for the device's Google Play services location, which these machines lack (a test
 * shadow, not the app's code): the location settings are on, and the fused provider answers each
 * update request with the device's fix, the GPS fix that Robolectric's LocationManager holds.
 * Use with {@code @Config(shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")}.
 */
@Implements(LocationServices.class)
public class PlayServicesLocation {

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return client(SettingsClient.class);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class);
    }

    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("checkLocationSettings")) return Tasks.forResult(new LocationSettingsResponse(null));
            if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                Location fix = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (fix != null) new Handler(Looper.getMainLooper()).post(() ->
                        ((LocationCallback) args[1]).onLocationResult(LocationResult.create(Collections.singletonList(fix))));
            }
            return method.getReturnType() == Task.class ? Tasks.forResult(null) : null;
        }));
    }
}

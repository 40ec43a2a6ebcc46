/*
 * Stands between the location client and a real callback, so the callback can be dropped with
 * clear while the wrapper stays registered. Results that come after that are ignored.
 */
package locator;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/** Passes fused-location results on to a callback until it is cleared. */
public class LocationCallbackWrapper extends LocationCallback {
    private LocationCallback callback;

    public LocationCallbackWrapper(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationResult(@NonNull LocationResult result) {
        // Read once into a local so that a clear between the check and the call cannot null it.
        LocationCallback target = callback;
        if (target != null) target.onLocationResult(result);
    }

    public void clear() {
        callback = null;
    }

    public boolean isCleared() {
        return callback == null;
    }
}

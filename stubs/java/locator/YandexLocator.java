// Stand-in for the Yandex Locator service (a server that locates a device by its Wi-Fi and cell
// towers), which can't be had here: every request fails, so LocationActivity falls back on the
// device and fused providers as it does when the locator fails.
package locator;

import android.location.Location;

import io.reactivex.Observable;

public class YandexLocator {
    public static Observable<Location> locate() {
        return Observable.error(new IllegalStateException("the Yandex Locator service is not available"));
    }
}

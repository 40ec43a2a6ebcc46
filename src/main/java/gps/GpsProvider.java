package gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import io.reactivex.Observable;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The device's location settings: each change of the enabled location providers (GPS among them). */
public class GpsProvider {
    private static GpsProvider instance;

    public static synchronized GpsProvider getInstance() {
        if (instance == null) instance = new GpsProvider();
        return instance;
    }

    /** The PROVIDERS_CHANGED broadcasts while subscribed; GpsConverter tells whether GPS is on. */
    public Observable<Intent> observeData() {
        return Observable.create(emitter -> {
            Context context = TaxophoneApplication.instance();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }
}

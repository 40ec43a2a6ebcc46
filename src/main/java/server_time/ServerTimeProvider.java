package server_time;

import android.content.Context;
import android.provider.Settings;

import java.util.Date;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import servertime.ServerTime;

/** Learns the server's clock from the backend (getServerTime) into {@link ServerTime}. */
public class ServerTimeProvider {
    private static final ServerTimeProvider instance = new ServerTimeProvider();

    public static ServerTimeProvider getInstance() {
        return instance;
    }

    /** Reads the server's time and records the offset; true once it is known. */
    public Flowable<Boolean> checkServerTime() {
        return Flowable.fromCallable(() -> {
            long time = TaxophoneApi.execute(TaxophoneApi.service().getServerTime(TaxophoneApi.url("getServerTime")))
                    .get("time").getAsLong();
            ServerTime.getInstance().update(new Date(time));
            return true;
        });
    }

    /** The device sets its clock from the network. */
    public boolean isAutomaticTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }
}

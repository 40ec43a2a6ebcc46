package zones;

import app.timezone.TimeZoneInfo;
import io.reactivex.Single;
import ordering.OrderManager;
import ordermodels.ActiveOrder;

/** The time zone of the order draft's departure, which pre-order times and the fare estimate use. */
public class ZoneProvider {
    private static final ZoneProvider instance = new ZoneProvider();

    public static ZoneProvider getInstance() {
        return instance;
    }

    /** The draft's zone; the device's zone when the draft has none yet, then kept in the draft. */
    public Single<TimeZoneInfo> loadZoneInfo() {
        return Single.fromCallable(() -> {
            ActiveOrder draft = OrderManager.getInstance().getActiveOrderInfo();
            if (draft.getTimeZone() == null) {
                draft.setTimeZone(TimeZoneInfo.LOCAL);
            }
            return draft.getTimeZone();
        });
    }

    /** The zone as last loaded; the device's zone before. */
    public TimeZoneInfo getZoneInfo() {
        TimeZoneInfo zone = OrderManager.getInstance().getActiveOrderInfo().getTimeZone();
        return zone != null ? zone : TimeZoneInfo.LOCAL;
    }
}

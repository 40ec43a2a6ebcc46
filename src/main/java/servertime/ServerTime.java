package servertime;

import java.util.Date;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import utils.DateUtils;

/**
 * The difference between the server's clock and the device's, learnt from the server's time.
 */
public class ServerTime {
    private static final ServerTime instance = new ServerTime();

    /** Server time minus device time, in milliseconds. */
    private volatile long offsetMillis;

    public static ServerTime getInstance() {
        return instance;
    }

    /** Records the server's current time, as read from an answer. */
    public void update(Date serverNow) {
        if (serverNow != null) {
            offsetMillis = serverNow.getTime() - System.currentTimeMillis();
        }
    }

    public Date toServerTime(Date deviceTime) {
        return new Date(deviceTime.getTime() + offsetMillis);
    }

    public Date toDeviceTime(Date serverTime) {
        return new Date(serverTime.getTime() - offsetMillis);
    }

    /** The response's pickup time in the device's clock; unreadable text is kept as it is. */
    public String correctTime(OrderForStateResponse response) {
        Date time = DateUtils.parse(response.getSourceTime());
        return time != null ? DateUtils.format(toDeviceTime(time)) : response.getSourceTime();
    }
}

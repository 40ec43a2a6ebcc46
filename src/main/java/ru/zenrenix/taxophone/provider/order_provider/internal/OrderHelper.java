package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

import app.crew.Crew;
import ordermodels.Order;
import ordersettings.OrderStorage;
import ru.zenrenix.taxophone.TaxophoneApplication;
import transactions.AmountFormatter;

/** The order layer's small jobs: a shared order's check, the car class icon, the device id, the end of state polling. */
public class OrderHelper {
    private OrderHelper() {
    }

    /** The order a shared code names is known to the server and not over. */
    public static Boolean validate(String code) throws IOException {
        return !Order.getFinalStates().contains(OrderStateRequests.fetch(code).getState());
    }

    /** The current car class icon, as the map draws it. */
    public static Bitmap loadBitmap() {
        return ((BitmapDrawable) Crew.getCurrentIcon()).getBitmap();
    }

    public static String getDeviceId() {
        return AmountFormatter.getDeviceId(TaxophoneApplication.instance());
    }

    /** The current order's state is no longer polled (OrderStateRequests.observeStates skips a tick without a saved order). */
    public static void stopListening() {
        OrderStorage.saveOrderId(0L);
    }
}

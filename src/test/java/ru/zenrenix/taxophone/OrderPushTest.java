/*
 * Drives the app's push handling end to end under Robolectric. tap builds a Firebase data message
 * from key/value pairs and hands it to the messaging service. It then runs the main looper so the
 * notification is posted, and follows that notification's content intent into the order screen.
 * The test places two orders, then taps an order-state push for the first and a chat push for the
 * second. After each tap it checks that the order manager's current order switched to the pushed
 * one. The After hook closes the order screens and then the main screen.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.PushMessagingService;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/** Tapping an order's state push or its chat push opens the order screen of that order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPushTest {

    /** Hands the push to the app's messaging service and opens what its notification (of that id) opens. */
    private static SelectCrewActivity tap(int notificationId, String... data) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("taxophone@fcm.googleapis.com");
        // Data is read as alternating key, value pairs: ("type", "chat_message", "order_id", "7")
        // adds type=chat_message and order_id=7. An odd count makes the last key read past the
        // array's end.
        for (int i = 0; i < data.length; i += 2) push.addData(data[i], data[i + 1]);
        Robolectric.buildService(PushMessagingService.class).get().onMessageReceived(push.build());
        // Runs whatever the service queued on the main looper, so the notification is in the
        // manager's shadow before it is looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must be the one the service uses for that push type: this test passes 0 for an
        // order-state push and 2 for a chat push.
        Notification shown = shadowOf(manager).getNotification(notificationId);
        // The saved intent is the one the pending intent wraps, so the screen opens as a tap on
        // the notification would open it.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        return SelectCrewTest.open(opened);
    }

    @org.junit.After
    public void closeTheScreens() {
        SelectCrewTest.closeScreens();
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void anOrderStateAndAChatPushOpenTheirOrder() throws Exception {
        long first = SelectCrewTest.placeOrder("+7 900 000-00-35", 1);
        long second = SelectCrewTest.placeNextOrder();

        SelectCrewActivity screen = tap(0, "type", "orderState", "order_id", String.valueOf(first), "state", "new", "msg", "Looking for a car");
        // The current order is checked right after the tap, so the switch must happen while the
        // screen opens, not later.
        assertEquals(first, OrderManager.getInstance().getCurrentOrder().getId());
        // The title must become the push's msg text, and it is polled rather than read once.
        AppLauncher.waitFor(() -> SelectCrewTest.title(screen).equals("Looking for a car"));
        screen.finish();

        // Only the order id decides which order becomes current here, since a chat push carries no
        // state; the screen it opens is not needed.
        tap(2, "type", "chat_message", "order_id", String.valueOf(second), "msg", "I'm at the gate");
        assertEquals(second, OrderManager.getInstance().getCurrentOrder().getId());
    }
}

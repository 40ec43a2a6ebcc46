/*
 * Hands Firebase data messages straight to the app's messaging service and inspects the
 * notifications it posts through the notification manager's shadow. One test checks a chat push:
 * its text, its channel, an inline-reply action keyed MESSAGE_TO_DRIVER, and two actions in all.
 * The other sends a push with no type and then three typed ones. It checks that the untyped push's
 * notification is still among those shown.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.push_provider.internal.service.PushMessagingService;

/** A chat push handed to the app's messaging service shows the driver's text with a reply and a dismiss action. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Test
    public void aChatPushShowsTheTextWithAnInlineReply() {
        RemoteMessage push = new RemoteMessage.Builder("taxophone@fcm.googleapis.com")
                .addData("type", "chat_message").addData("order_id", "1001").addData("msg", "I'm at the gate").build();
        Robolectric.buildService(PushMessagingService.class).get().onMessageReceived(push);
        // Runs the notification work queued on the main looper before the manager is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat push's notification is looked up under id 2.
        Notification shown = shadowOf(manager).getNotification(2);
        assertEquals("I'm at the gate", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CHAT_CHANNEL_ID", shown.getChannelId());
        // The reply is the first action; the second of the two is the dismiss one.
        NotificationCompat.Action reply = NotificationCompat.getAction(shown, 0);
        assertEquals("MESSAGE_TO_DRIVER", reply.getRemoteInputs()[0].getResultKey());
        assertEquals(2, shown.actions.length);
    }

    /** A push with no type keeps its notification when the family, balance and network pushes come after it. */
    @Test
    public void aPushWithNoTypeStaysBesideTheFixedOnes() {
        // One service instance receives all four pushes, in order.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("taxophone@fcm.googleapis.com").addData("msg", "Welcome aboard").build());
        // If any of these types reused the untyped push's notification id, the welcome
        // notification would be replaced and the check below would fail.
        for (String type : new String[]{"employee_created_order", "balance_changed", "networkState"}) {
            service.onMessageReceived(new RemoteMessage.Builder("taxophone@fcm.googleapis.com").addData("type", type).addData("msg", type).build());
        }
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is matched by its text rather than by id; String.valueOf turns a
        // missing text into "null", so a notification without text cannot throw.
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(shown -> "Welcome aboard".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }
}

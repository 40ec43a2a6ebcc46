/*
 * Forwards cancel, local-text and incoming-push calls to one PushNotifier, handling incoming
 * pushes only while the app's push setting is enabled.
 */
package notification;

import com.google.firebase.messaging.RemoteMessage;

import push.AppPushSettings;

public class PushNotificationFacade {

    private final PushNotifier notifier = new PushNotifier();

    public void cancelAll() {
        notifier.cancelAll();
    }

    public void cancel(int notificationId) {
        notifier.cancel(notificationId);
    }

    public void showMessage(String type, String text) {
        notifier.showText(type, text);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        // When disabled, even the order-finished signal inside the push is skipped.
        if (AppPushSettings.getInstance().isEnabled()) {
            notifier.handleIncoming(remoteMessage);
        }
    }
}

package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notification.PushNotificationFacade;

/**
 * The app's Firebase messaging service: hands every push it receives to the notifications.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private final PushNotificationFacade notifications = new PushNotificationFacade();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notifications.onMessageReceived(remoteMessage);
    }
}

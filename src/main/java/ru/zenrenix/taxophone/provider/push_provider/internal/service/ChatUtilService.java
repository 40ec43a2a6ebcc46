/*
 * Clears a chat notification by its id, either as the push's dismiss action or through the static
 * cancel that the other push services call.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * The chat push's dismiss action: clears the notification named by "NOTIFY ID".
 */
public class ChatUtilService extends IntentService {

    public ChatUtilService() {
        super("ChatUtilService");
    }

    static void cancel(Context context, Intent intent) {
        // A missing extra gives -1, and the check below skips any negative id, so such an intent
        // clears nothing.
        int notifyId = intent.getIntExtra("NOTIFY ID", -1);
        if (notifyId >= 0) {
            NotificationManagerCompat.from(context).cancel(notifyId);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cancel(this, intent);
    }
}

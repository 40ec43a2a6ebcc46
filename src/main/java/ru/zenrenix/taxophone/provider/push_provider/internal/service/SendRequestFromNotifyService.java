/*
 * Serves the push action for a waiting car on the IntentService's worker thread. It reads the
 * order id from the push's data map and sends it as a number in a JSON body to setClientIsComing
 * with the session id. It then clears the notification.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import logging.AppLogger;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import session.SessionManager;

/**
 * The "I'm coming out" action of the push of a waiting car: tells the backend (setClientIsComing)
 * for the push's order, then clears the notification.
 */
public class SendRequestFromNotifyService extends IntentService {

    public SendRequestFromNotifyService() {
        super("SendRequestFromNotifyService");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        Map<String, String> data = (Map<String, String>) intent.getSerializableExtra(PushActivity.PUSH_EXTRA);
        String orderId = data != null ? data.get("order_id") : null;
        // Without an order id no request is made, but the notification is still cleared.
        if (orderId != null) {
            JsonObject body = new JsonObject();
            try {
                // The id goes into the body as a number, so an id such as "12a" throws
                // NumberFormatException before any request is sent.
                body.addProperty("order_id", Long.parseLong(orderId));
                TaxophoneApi.execute(TaxophoneApi.service().setClientIsComing(TaxophoneApi.url("setClientIsComing"),
                        SessionManager.getInstance().getSessionId(), body));
            } catch (IOException | NumberFormatException e) {
                AppLogger.getInstance().error(e);
            }
        }
        ChatUtilService.cancel(this, intent);
    }
}

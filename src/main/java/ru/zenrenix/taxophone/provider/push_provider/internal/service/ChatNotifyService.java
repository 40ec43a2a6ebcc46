/*
 * Handles a chat push's inline reply on the IntentService's worker thread, so the blocking send
 * can run in place. It takes the typed text from the RemoteInput results and the order id from the
 * push's data map, sends a ChatMessage with the current session's id and login, and always
 * finishes through ChatUtilService.cancel.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.util.Map;

import logging.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import session.SessionManager;

/**
 * The chat push's inline reply: sends the typed text to the driver of the push's order through the
 * order chat, then clears the notification.
 */
public class ChatNotifyService extends IntentService {

    public ChatNotifyService() {
        super("ChatNotifyService");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        Bundle reply = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = reply != null ? reply.getCharSequence("MESSAGE_TO_DRIVER") : null;
        Map<String, String> data = (Map<String, String>) intent.getSerializableExtra(PushActivity.PUSH_EXTRA);
        String orderId = data != null ? data.get("order_id") : null;
        // Nothing is sent when the text is empty or the push carries no order id, but the
        // notification is still cleared below.
        if (!TextUtils.isEmpty(text) && orderId != null) {
            SessionManager session = SessionManager.getInstance();
            try {
                new ChatRepository().sendMessage(session.getSessionId(), session.getLogin(),
                        new ChatMessage(text.toString()), Long.parseLong(orderId));
            } catch (IOException | NumberFormatException e) {
                AppLogger.getInstance().error(e);
            }
        }
        // This runs whether or not the send worked, so the notification never stays after a reply.
        ChatUtilService.cancel(this, intent);
    }
}

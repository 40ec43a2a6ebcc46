/*
 * Checks the inline-reply path of a chat notification. After signing in, the test creates an order
 * with one pickup address through the API. It then builds the intent the notification's reply
 * action would deliver to the chat service, carrying the push data, the notification id and the
 * typed text as a remote-input result. It runs the service's handler directly and fetches the
 * order's chat from the backend, expecting the newest message to be the typed text.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import session.SessionManager;

/** The text typed into a chat push's inline reply reaches the chat of the push's order. */
@RunWith(RobolectricTestRunner.class)
public class PushChatReplyTest {
    @Test
    public void theInlineReplyIsSentToTheOrdersChat() throws Exception {
        AppLauncher.signInInDefaultCity("+7 900 000-00-03");
        // The session id serves as the token for both the raw order call and the chat fetch.
        String token = SessionManager.getInstance().getSessionId();
        JsonObject pickup = new JsonObject();
        pickup.addProperty("lat", 55.75);
        pickup.addProperty("lon", 37.61);
        JsonObject request = new JsonObject();
        request.addProperty("crew_group_id", 1);
        request.add("addresses", new JsonArray());
        request.getAsJsonArray("addresses").add(pickup);
        long orderId = TaxophoneApi.execute(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, null, request))
                .get("order_id").getAsLong();

        HashMap<String, String> push = new HashMap<>();
        push.put("type", "chat_message");
        // The order id in the push data is what ties the reply to this order's chat.
        push.put("order_id", String.valueOf(orderId));
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), ChatNotifyService.class)
                .putExtra(PushActivity.PUSH_EXTRA, push).putExtra("NOTIFY ID", 2);
        Bundle typed = new Bundle();
        typed.putCharSequence("MESSAGE_TO_DRIVER", "Coming in a minute");
        // The result key must be MESSAGE_TO_DRIVER, the key of the notification's reply input, so
        // the typed text sits where the service reads it.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("MESSAGE_TO_DRIVER").build()}, reply, typed);
        // handleIntent runs the handler directly on the test thread, so the reply is handled
        // before the chat is fetched.
        Robolectric.buildIntentService(ChatNotifyService.class, reply).create().handleIntent();

        List<ChatMessage> chat = new ChatRepository().fetchMessages(token, null, orderId);
        // The reply is expected as the newest message, the last one in the fetched list.
        assertEquals("Coming in a minute", chat.get(chat.size() - 1).getText());
    }
}

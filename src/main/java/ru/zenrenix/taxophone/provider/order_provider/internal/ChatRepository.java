package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import company.Company;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import session.SessionManager;

/**
 * The chat of an order with its driver (the backend's sendChatMessage, getChatMessages,
 * setMessageRead), and what the app noted of it per order and login: the last message read,
 * the last received, the last delivered, whether the chat screen is open.
 */
public class ChatRepository {
    public static final long POLL_DELAY_MS = 0L;
    public static final long POLL_PERIOD_MS = 5000L;
    /** Messages fetched at most. */
    private static final int MESSAGE_LIMIT = 100;

    private final Map<String, Long> marks = new HashMap<>();
    private ChatView.Listener listener;

    private static String key(long orderId, String login, String mark) {
        return orderId + "/" + login + "/" + mark;
    }

    private long mark(long orderId, String login, String mark) {
        Long value = marks.get(key(orderId, login, mark));
        return value != null ? value : 0L;
    }

    private void setMark(long orderId, String login, String mark, long value) {
        marks.put(key(orderId, login, mark), value);
    }

    private static String companyKey() {
        Company company = SessionManager.getInstance().getCompany();
        return company != null ? String.valueOf(company.getId()) : null;
    }

    public Boolean sendMessage(String token, String login, ChatMessage message, long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("message", message.getText());
        TaxophoneApi.execute(TaxophoneApi.service().sendChatMessage(TaxophoneApi.url("sendChatMessage"), token, companyKey(), body));
        setMark(orderId, login, "sent", 1L);
        return Boolean.TRUE;
    }

    private List<ChatMessage> messages(String token, long orderId, Long greaterThanId, boolean withClient) throws IOException {
        List<ChatMessage> messages = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement message : TaxophoneApi.execute(TaxophoneApi.service().getChatMessages(TaxophoneApi.url("getChatMessages"),
                token, companyKey(), orderId, MESSAGE_LIMIT, greaterThanId, null, withClient)).getAsJsonArray("messages")) {
            messages.add(gson.fromJson(message, ChatMessage.class));
        }
        return messages;
    }

    /** The order's last messages, oldest first; notes the last one received from the driver. */
    public List<ChatMessage> fetchMessages(String token, String login, long orderId) throws IOException {
        List<ChatMessage> messages = messages(token, orderId, null, true);
        for (ChatMessage message : messages) {
            if (!message.isFromClient() && message.getId() > mark(orderId, login, "received")) {
                setMark(orderId, login, "received", message.getId());
            }
        }
        return messages;
    }

    /** The driver's messages after messageId that are not read yet. */
    public Long fetchUnreadCount(String token, String login, long orderId, long messageId) throws IOException {
        long count = 0;
        for (ChatMessage message : messages(token, orderId, messageId, false)) {
            if (!message.isRead()) {
                count++;
            }
        }
        return count;
    }

    /** The last message the client read. */
    public long getLastMessageId(long orderId, String login) {
        return mark(orderId, login, "read");
    }

    /** The last message received from the driver. */
    public long getLastReceivedId(long orderId, String login) {
        return mark(orderId, login, "received");
    }

    public void setSent(long orderId, String login, boolean sent) {
        setMark(orderId, login, "sent", sent ? 1L : 0L);
    }

    /** Notes the message read and tells the server in the background; a failed request is dropped. */
    public void markRead(long messageId, long orderId, String login) {
        setMark(orderId, login, "read", messageId);
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("message_id", messageId);
        TaxophoneApi.data(TaxophoneApi.service().setMessageRead(TaxophoneApi.url("setMessageRead"),
                SessionManager.getInstance().getSessionId(), companyKey(), body)).subscribe((data, error) -> { });
    }

    public void markDelivered(long messageId, long orderId, String login) {
        setMark(orderId, login, "delivered", messageId);
    }

    public boolean isDelivered(long orderId, String login) {
        return mark(orderId, login, "delivered") > 0L;
    }

    /** The chat screen of the order was opened. */
    public void markOpened(long orderId, String login) {
        setMark(orderId, login, "open", 1L);
    }

    public void markClosed(long orderId, String login) {
        setMark(orderId, login, "open", 0L);
    }

    /** The chat's notice was shown to the client. */
    public void markShown(long orderId, String login) {
        setMark(orderId, login, "shown", 1L);
    }

    /** The chat can be used: the client is signed in. */
    public boolean isReady() {
        return SessionManager.getInstance().getSessionId() != null;
    }

    public int getMessageLimit() {
        return MESSAGE_LIMIT;
    }

    public void setListener(ChatView.Listener listener) {
        this.listener = listener;
    }
}

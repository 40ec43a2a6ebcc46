package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * A message of the chat between the client and the driver of an order.
 */
public class ChatMessage {
    @SerializedName("id")
    private long id;
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("message")
    private String text;
    /** yyyyMMddHHmmss, server clock. */
    @SerializedName("time")
    private String time;
    /** Written by the client rather than the driver. */
    @SerializedName("from_client")
    private boolean fromClient;
    @SerializedName("read")
    private boolean read;

    public ChatMessage() {
    }

    public ChatMessage(String text) {
        this.text = text;
        this.fromClient = true;
    }

    public long getId() {
        return id;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public boolean isFromClient() {
        return fromClient;
    }

    public boolean isRead() {
        return read;
    }
}

package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to createOrder: code 0 with the new order's id, or an error code with the
 * server's message and whether the order may still be created (code 135 asks for requirements).
 */
public class OrderForCreatingResponse {
    @SerializedName("code")
    public int code;
    @SerializedName("descr")
    public String descr;
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("order_id")
        public Long orderId;
        @SerializedName("message")
        public String message;
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
    }

    /** The backend refused the order with its message (code 135). */
    public static class OrderCreatingException extends Exception {
        public OrderCreatingException(String message) {
            super(message);
        }
    }

    /** The client's balance does not cover the order (codes 140, 122). */
    public static class InsufficientFundsException extends Exception {
    }

    /** The client may not order (code 112). */
    public static class ClientBlockedException extends Exception {
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }
}

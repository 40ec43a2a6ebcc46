package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the card gate for a Google Pay transaction of an amount, for the order or a top-up.
 */
public class GpayPaymentRequest {
    /** "gpay", or "cashless" for the gate's own page. */
    @SerializedName("payment_system")
    private final String paymentSystem;
    @SerializedName("amount")
    private final double amount;
    @SerializedName("order_id")
    private final Long orderId;

    public GpayPaymentRequest(String paymentSystem, double amount, Long orderId) {
        this.paymentSystem = paymentSystem;
        this.amount = amount;
        this.orderId = orderId;
    }
}

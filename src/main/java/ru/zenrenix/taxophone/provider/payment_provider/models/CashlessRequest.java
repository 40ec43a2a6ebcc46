/*
 * Carries one payment to the card gate. The constructor fixes the card, token, amount and both
 * order ids; only the payment system can be added afterwards, through its setter.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment sent to the card gate: the card, the wallet's token, the amount and the order it pays.
 */
public class CashlessRequest {
    @SerializedName("card")
    private final PaymentOptions.GpayCardInfo card;
    @SerializedName("token")
    private final String token;
    @SerializedName("amount")
    private final double amount;
    @SerializedName("order_guid")
    private final String orderGuid;
    @SerializedName("order_id")
    private final long orderId;
    /**
     * The only field that can change after construction. It stays null unless setPaymentSystem is
     * called before the request is sent.
     */
    @SerializedName("payment_system")
    private String paymentSystem;

    public CashlessRequest(PaymentOptions.GpayCardInfo card, String token, double amount, String orderGuid, long orderId) {
        this.card = card;
        this.token = token;
        this.amount = amount;
        this.orderGuid = orderGuid;
        this.orderId = orderId;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}

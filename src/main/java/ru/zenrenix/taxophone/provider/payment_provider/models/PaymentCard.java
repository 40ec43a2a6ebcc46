package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A bank card bound to the client's account.
 */
public class PaymentCard extends CardBinding {
    @SerializedName("id")
    private String id;
    @SerializedName("mask")
    private String mask;
    @SerializedName("sber_card")
    private boolean sberCard;
    /** Paid through SberPay rather than by the card's number. */
    @SerializedName("sber_pay")
    private boolean sberPay;

    public String getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public boolean isSberCard() {
        return sberCard;
    }

    public void setSberCard(boolean sberCard) {
        this.sberCard = sberCard;
    }

    public boolean isSberPay() {
        return sberPay;
    }
}

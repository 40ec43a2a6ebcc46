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
    /** The card's payment system: "visa", "mastercard" or another. */
    @SerializedName("type")
    private String type;
    @SerializedName("sber_card")
    private boolean sberCard;
    /** Paid through SberPay rather than by the card's number. */
    @SerializedName("sber_pay")
    private boolean sberPay;

    public String getId() {
        return id;
    }

    public String getCardId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public boolean isVisa() {
        return "visa".equals(type);
    }

    public boolean isMastercard() {
        return "mastercard".equals(type);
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

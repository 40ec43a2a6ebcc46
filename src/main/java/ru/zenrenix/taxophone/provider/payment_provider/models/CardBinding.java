package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The card gate's answer to a binding: the card it keeps, and the page where the bank confirms the
 * binding (null when no confirmation is asked).
 */
public class CardBinding {
    @SerializedName("card")
    private PaymentCard card;
    @SerializedName("confirm_url")
    private String confirmUrl;

    public PaymentCard getCard() {
        return card;
    }

    public String getConfirmUrl() {
        return confirmUrl;
    }
}

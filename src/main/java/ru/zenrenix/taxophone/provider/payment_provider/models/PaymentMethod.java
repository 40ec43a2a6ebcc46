package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The card a gate transaction was paid with; empty() when none is known.
 */
public class PaymentMethod {
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("mask")
    private String mask;

    public static PaymentMethod empty() {
        return new PaymentMethod();
    }

    public String getCardId() {
        return cardId;
    }
}

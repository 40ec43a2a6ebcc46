package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The code the bank sent to confirm a card binding.
 */
public class VerificationRequest {
    @SerializedName("card_id")
    private final String cardId;
    @SerializedName("code")
    private final String code;

    public VerificationRequest(String cardId, String code) {
        this.cardId = cardId;
        this.code = code;
    }
}

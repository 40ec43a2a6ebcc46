package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks whether a Google Pay transaction, or a token for one, is ready at the card gate.
 */
public class GpayReadyRequest {
    @SerializedName("transaction_id")
    private final String transactionId;
    @SerializedName("token")
    private final boolean token;

    public GpayReadyRequest(String transactionId, boolean token) {
        this.transactionId = transactionId;
        this.token = token;
    }
}

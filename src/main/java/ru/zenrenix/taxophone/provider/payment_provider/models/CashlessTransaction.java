package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment at the card gate and its state.
 */
public class CashlessTransaction {
    @SerializedName("id")
    private String id;
    @SerializedName("status")
    private String status;
    @SerializedName("amount")
    private double amount;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}

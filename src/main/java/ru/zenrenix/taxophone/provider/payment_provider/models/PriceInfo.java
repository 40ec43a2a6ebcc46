package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The fare of a finished order and how it may be paid.
 */
public class PriceInfo {
    @SerializedName("amount")
    private double amount;
    @SerializedName("payment_types")
    private String[] paymentTypes;

    public double getAmount() {
        return amount;
    }

    public boolean allows(String paymentType) {
        if (paymentTypes == null) return false;
        for (String type : paymentTypes) {
            if (type.equals(paymentType)) return true;
        }
        return false;
    }
}

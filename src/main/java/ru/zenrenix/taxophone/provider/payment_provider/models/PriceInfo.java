package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The payment of one order apart from the client's payment for new orders: its fare, the ways it
 * may be paid, and the way chosen for it (edited on the order-edit screen).
 */
public class PriceInfo extends PaymentOptions {
    @SerializedName("payment_types")
    private String[] paymentTypes;

    public boolean allows(String paymentType) {
        if (paymentTypes == null) return false;
        for (String type : paymentTypes) {
            if (type.equals(paymentType)) return true;
        }
        return false;
    }
}

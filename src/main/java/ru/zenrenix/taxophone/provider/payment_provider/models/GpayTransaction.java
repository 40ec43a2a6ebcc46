package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Pay transaction opened at the card gate; EMPTY_TRAN stands for none.
 */
public class GpayTransaction {
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("id")
    private String id;
    @SerializedName("amount")
    private double amount;

    public String getId() {
        return id;
    }
}

package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The last payment made for an order, kept by the app as JSON.
 */
public class PaymentRecord {
    public static final String PENDING = "pending";
    public static final String SUCCESS = "success";

    @SerializedName("id")
    private String id;
    @SerializedName("status")
    private String status;
    @SerializedName("amount")
    private String amount;

    public PaymentRecord(String id, String status, String amount) {
        this.id = id;
        this.status = status;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isPending() {
        return PENDING.equals(status);
    }

    public boolean isSuccess() {
        return SUCCESS.equals(status);
    }
}

package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment at the card gate: its id, state and amount and, while the bank asks for it, how the
 * client confirms it.
 */
public class BaseTransaction {
    /** The states of a payment at the gate; "unpaid" is a payment the gate declined. */
    public enum Status {
        @SerializedName("pending") PENDING,
        @SerializedName("waiting_confirm") WAITING_CONFIRM,
        @SerializedName(value = "success", alternate = {"paid"}) SUCCESS,
        @SerializedName(value = "failed", alternate = {"unpaid"}) FAILED,
        @SerializedName("cancelled") CANCELLED
    }

    @SerializedName("id")
    private String id;
    @SerializedName("status")
    private Status status;
    @SerializedName("amount")
    private double amount;
    /** How the bank wants the payment confirmed ("amount": a code, "web_form": its page); null for none. */
    @SerializedName("confirmation")
    private String confirmation;
    /** The bank's page that confirms the payment. */
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public double getAmount() {
        return amount;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}

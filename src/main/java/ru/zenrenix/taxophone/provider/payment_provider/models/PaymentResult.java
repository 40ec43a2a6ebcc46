package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment of an order as the backend answers createPayment and getPayment: its id, status and
 * amount and, while the bank asks for it, how the client confirms it. PaymentRecord is the same
 * payment as PaymentManager keeps it.
 */
public class PaymentResult {
    public static final String PENDING = "pending";
    public static final String WAITING_CONFIRM = "waiting_confirm";
    public static final String SUCCESS = "success";
    /** The gate's other word for SUCCESS. */
    public static final String PAID = "paid";
    public static final String FAILED = "failed";

    @SerializedName("id")
    private String id;
    /** PENDING, WAITING_CONFIRM, SUCCESS (or PAID), FAILED, or "unpaid"/"cancelled" for none made. */
    @SerializedName("status")
    private String status;
    @SerializedName("amount")
    private String amount;
    /** How the bank wants the payment confirmed ("amount": a code, "web_form": its page); null for none. */
    @SerializedName("confirmation")
    private String confirmationType;
    /** The bank's page that confirms the payment. */
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public PaymentResult(String id, String status, String amount) {
        this.id = id;
        this.status = status;
        this.amount = amount;
    }

    /** A new order's payment after the backend checked it: paid when confirmed, else failed. */
    public PaymentResult(boolean confirmed) {
        this(null, confirmed ? SUCCESS : FAILED, null);
    }

    public String getPaymentId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /** The amount of the payment as the backend gives it, null when it gives none. */
    public String getPaidAmount() {
        return amount;
    }

    public String getConfirmationType() {
        return confirmationType;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public boolean isInProgress() {
        return PENDING.equals(status);
    }

    public boolean isWaitingConfirm() {
        return WAITING_CONFIRM.equals(status);
    }

    public boolean isSuccess() {
        return SUCCESS.equals(status) || PAID.equals(status);
    }

    public boolean isFailed() {
        return FAILED.equals(status);
    }

    /** A new payment may start from this one: it is neither under way, awaiting confirmation nor paid. */
    public boolean from() {
        return !isInProgress() && !isWaitingConfirm() && !isSuccess();
    }
}

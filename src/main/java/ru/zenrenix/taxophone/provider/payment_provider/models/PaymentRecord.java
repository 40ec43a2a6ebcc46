package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The last payment made for an order, kept by the app as JSON.
 */
public class PaymentRecord extends PaymentResult {

    public PaymentRecord(String id, String status, String amount) {
        super(id, status, amount);
    }

    public String getId() {
        return getPaymentId();
    }

    public String getAmount() {
        return getPaidAmount();
    }

    public boolean isPending() {
        return isInProgress();
    }
}

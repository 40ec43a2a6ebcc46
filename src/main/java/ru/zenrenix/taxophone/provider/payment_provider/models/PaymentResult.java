package ru.zenrenix.taxophone.provider.payment_provider.models;

/** The backend's answer to a confirmed payment of a new order. */
public class PaymentResult {
    private final boolean confirmed;

    public PaymentResult(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}

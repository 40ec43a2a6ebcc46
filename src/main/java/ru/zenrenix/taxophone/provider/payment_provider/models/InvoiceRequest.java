package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A request for an invoice to top up the balance: the e-mail it goes to and its amount. */
public class InvoiceRequest {
    private final String email;
    private final double amount;

    public InvoiceRequest(String email, double amount) {
        this.email = email;
        this.amount = amount;
    }

    public String getEmail() {
        return email;
    }

    public double getAmount() {
        return amount;
    }
}

package ru.zenrenix.taxophone.provider.payment_provider.models;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The payment chosen for a ride. */
public class PaymentOptionsTest {
    /** A cleared payment forgets the last ride's Google Pay token, so the next ride with Google Pay is not taken as paid. */
    @Test
    public void aClearedPaymentForgetsTheGooglePayToken() {
        PaymentOptions options = new PaymentOptions();
        options.setGooglePayToken("token of the last ride");
        options.clearPayment();
        assertFalse(options.isGooglePayPaid());
    }
}

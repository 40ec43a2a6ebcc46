package payment_requests;

import android.text.TextUtils;

/**
 * A payment the bank page still waits for: the page's url and the order it pays. Cleared when the
 * main screen starts over.
 */
public class PaymentRequestProvider {
    private static final PaymentRequestProvider instance = new PaymentRequestProvider();

    private String paymentUrl;
    private String paymentOrderId;

    public static PaymentRequestProvider getInstance() {
        return instance;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public String getPaymentOrderId() {
        return paymentOrderId;
    }

    public void setPaymentOrderId(String paymentOrderId) {
        this.paymentOrderId = paymentOrderId;
    }

    public boolean hasPaymentRequest() {
        return !TextUtils.isEmpty(paymentUrl) && !TextUtils.isEmpty(paymentOrderId);
    }
}

package ru.zenrenix.taxophone.view.activities;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.payment.PaymentManager;
import gpay.GatewayConfig;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;

/**
 * A screen that pays through Google Pay: opens the payment sheet (its answer comes back to
 * onActivityResult under GOOGLE_PAY_REQUEST_CODE) and reads the token and card it returns. While a
 * payment runs, the loss and return of the network reach the screen as onStopPaymentFlow and
 * onResumePaymentFlow.
 */
public class BasePaymentActivity extends ConnectivityActivity {

    /** Request code of the Google Pay sheet. */
    protected static final int GOOGLE_PAY_REQUEST_CODE = 42;

    /** Opens the Google Pay sheet for the amount the payment manager holds; nothing without a gateway or an amount. */
    protected void requestGooglePayment() {
        PaymentManager payments = PaymentManager.getInstance();
        Double amount = payments.getPaymentAmount();
        GatewayConfig gatewayConfig = payments.getGatewayConfig();
        if (amount != null && gatewayConfig != null) {
            JsonElement request = gatewayConfig.buildPaymentRequest(amount);
            if (request != null) {
                AutoResolveHelper.resolveTask(payments.getPaymentsClient()
                        .loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, GOOGLE_PAY_REQUEST_CODE);
            }
        }
    }

    /** The gateway's token of the payment data (paymentMethodData.tokenizationData.token); null without one. */
    protected String getPaymentToken(PaymentData paymentData) {
        JsonObject method = getPaymentMethodData(paymentData);
        JsonObject tokenization = method != null && method.has("tokenizationData")
                ? method.getAsJsonObject("tokenizationData") : null;
        return tokenization != null && tokenization.has("token") && !tokenization.get("token").isJsonNull()
                ? tokenization.get("token").getAsString() : null;
    }

    /** The paying card's network and last digits (paymentMethodData.info). */
    protected PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        JsonObject method = getPaymentMethodData(paymentData);
        JsonObject info = method != null && method.has("info") ? method.getAsJsonObject("info") : null;
        PaymentOptions.GpayCardInfo card = new PaymentOptions.GpayCardInfo();
        if (info != null) {
            card.cardNetwork = info.has("cardNetwork") ? info.get("cardNetwork").getAsString() : null;
            card.cardDetails = info.has("cardDetails") ? info.get("cardDetails").getAsString() : null;
        }
        return card;
    }

    /** The card as Google Pay describes it (paymentMethodData.description); null without one. */
    protected String getGooglePayCardDescription(PaymentData paymentData) {
        JsonObject method = getPaymentMethodData(paymentData);
        return method != null && method.has("description") ? method.get("description").getAsString() : null;
    }

    private static JsonObject getPaymentMethodData(PaymentData paymentData) {
        if (paymentData == null || paymentData.toJson() == null) {
            return null;
        }
        JsonObject data = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
        return data.has("paymentMethodData") ? data.getAsJsonObject("paymentMethodData") : null;
    }

    @Override
    protected void onNetworkLost() {
        onStopPaymentFlow();
    }

    @Override
    protected void onNetworkRestored() {
        onResumePaymentFlow();
    }

    /** The network was lost: a running payment may have to stop. */
    protected void onStopPaymentFlow() {
    }

    /** The network is back: a stopped payment may go on. */
    protected void onResumePaymentFlow() {
    }

    @Override
    protected void onPaymentSettingsChanged() {
        refreshPaymentOptions();
    }

    /** The client's payment settings changed: the screen shows its payment options again. */
    protected void refreshPaymentOptions() {
    }
}

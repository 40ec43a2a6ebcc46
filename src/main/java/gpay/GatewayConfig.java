/*
 * Keeps the card gate's Google Pay settings and the PaymentsClient made from them, and builds the
 * JSON payment data request. init must run before getPaymentsClient or buildPaymentRequest,
 * because both read fields it sets. The request allows Mastercard and Visa cards, by PAN or 3-D
 * Secure cryptogram, tokenised for the gateway. The amount goes in as the final price, in the
 * configured currency and with the configured merchant name.
 */
package gpay;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Locale;

import prefs.PaymentSettings;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Google Pay set up for the card gate.
 */
public class GatewayConfig {
    private GatewayRequest request;
    private PaymentsClient paymentsClient;

    public void init(GatewayRequest request) {
        this.request = request;
        // A null environment means production; any other value is passed to Google Pay as it
        // stands.
        int environment = request.environment != null ? request.environment : WalletConstants.ENVIRONMENT_PRODUCTION;
        paymentsClient = Wallet.getPaymentsClient(TaxophoneApplication.instance(),
                new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    /** Google Pay's payment data request for the amount: a card tokenised for the card gate. */
    public JsonElement buildPaymentRequest(double amount) {
        JsonObject gateway = new JsonObject();
        // merchantId goes in as the gateway name and paymentKey as the gateway merchant id, the
        // pair that Google Pay's PAYMENT_GATEWAY tokenisation reads.
        gateway.addProperty("gateway", request.merchantId);
        gateway.addProperty("gatewayMerchantId", request.paymentKey);
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.add("parameters", gateway);
        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", strings("PAN_ONLY", "CRYPTOGRAM_3DS"));
        parameters.add("allowedCardNetworks", strings("MASTERCARD", "VISA"));
        card.add("parameters", parameters);
        card.add("tokenizationSpecification", tokenization);
        JsonObject transaction = new JsonObject();
        // Always a dot and two decimals, whatever the device locale: 150.5 gives "150.50".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        transaction.addProperty("totalPriceStatus", "FINAL");
        transaction.addProperty("currencyCode", PaymentSettings.getPaymentUnits());
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchantName", PaymentSettings.getMerchantName());
        JsonObject data = new JsonObject();
        // Version 2.0 of the Google Pay request format.
        data.addProperty("apiVersion", 2);
        data.addProperty("apiVersionMinor", 0);
        // A single allowed payment method: the card object built above.
        data.add("allowedPaymentMethods", new JsonArray());
        data.getAsJsonArray("allowedPaymentMethods").add(card);
        data.add("transactionInfo", transaction);
        data.add("merchantInfo", merchant);
        return data;
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }
}

package gpay;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Google Pay set up for the card gate.
 */
public class GatewayConfig {
    private PaymentsClient paymentsClient;

    public void init(GatewayRequest request) {
        int environment = request.environment != null ? request.environment : WalletConstants.ENVIRONMENT_PRODUCTION;
        paymentsClient = Wallet.getPaymentsClient(TaxophoneApplication.instance(),
                new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }
}

package gpay;

/**
 * What Google Pay needs of the card gate: its merchant id, the key it gives payments and the
 * environment (null for production).
 */
public class GatewayRequest {
    final String merchantId;
    final String paymentKey;
    final Integer environment;

    public GatewayRequest(String merchantId, String paymentKey, Integer environment) {
        this.merchantId = merchantId;
        this.paymentKey = paymentKey;
        this.environment = environment;
    }
}

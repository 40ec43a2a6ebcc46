package verification;

import api.PaymentRepository;
import ru.zenrenix.taxophone.provider.payment_provider.models.VerificationRequest;

/**
 * Confirms a card binding with the code the bank sent.
 */
public final class PaymentVerifier {
    private PaymentVerifier() {
    }

    public static Boolean verify(VerificationRequest request) throws Exception {
        return PaymentRepository.post("verifyCard", request).get("verified").getAsBoolean();
    }
}

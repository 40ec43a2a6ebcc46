package api;

/**
 * The banks the client may pay from through SBP (the Faster Payments System), as the server's JSON
 * list.
 */
public final class BankListLoader {
    private BankListLoader() {
    }

    public static String load() throws Exception {
        return PaymentRepository.post("getSbpBanks", null).get("banks").toString();
    }
}

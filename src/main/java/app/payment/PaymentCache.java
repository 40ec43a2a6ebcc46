package app.payment;

import prefs.CardStorage;

/**
 * The cards the device keeps for the signed-in client.
 */
final class PaymentCache {
    private PaymentCache() {
    }

    static void clear() {
        CardStorage.clear();
        CardStorage.clearAccounts();
    }
}

package transactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.Currency;
import java.util.Locale;

/**
 * Formats amounts for payments, and the device and currency codes the card gate asks for.
 */
public class AmountFormatter {
    private static int formatted;

    /** How many amounts were formatted. */
    public int getCount() {
        return formatted;
    }

    /** Whole amounts without a fraction ("350"), others with two digits ("350.50"). */
    public static String format(double amount) {
        formatted++;
        return amount == Math.rint(amount)
                ? String.format(Locale.US, "%d", (long) amount)
                : String.format(Locale.US, "%.2f", amount);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The ISO 4217 number of the currency ("RUB" is 643), -1 for an unknown one. */
    public static int getCurrencyCode(String units) {
        try {
            return Currency.getInstance(units).getNumericCode();
        } catch (IllegalArgumentException | NullPointerException e) {
            return -1;
        }
    }
}

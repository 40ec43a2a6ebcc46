package helpers;

import java.text.DecimalFormat;

/** The number formats of requirement values, with the device locale's separators. */
public final class NumberFormats {
    private NumberFormats() {
    }

    public static DecimalFormat integerFormat() {
        return new DecimalFormat("#,##0");
    }

    public static DecimalFormat fractionFormat() {
        return new DecimalFormat("#,##0.#");
    }
}

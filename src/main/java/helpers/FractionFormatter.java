package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/** Writes a decimal value with a fixed number of fraction digits, rounded half up. */
public class FractionFormatter {
    private final DecimalFormat format;
    private final int fractionDigits;

    public FractionFormatter(DecimalFormat format, int fractionDigits) {
        this.format = format;
        this.fractionDigits = fractionDigits;
    }

    /**
     * Rounds the value's own text, so a float's binary tail does not change the result: "2.675"
     * with 2 digits gives "2.68" (with the format's separator).
     */
    public String format(String text, double value) {
        format.setMaximumFractionDigits(fractionDigits);
        format.setMinimumFractionDigits(fractionDigits);
        try {
            return format.format(new BigDecimal(text).setScale(fractionDigits, RoundingMode.HALF_UP));
        } catch (NumberFormatException e) {
            return format.format(value);
        }
    }
}

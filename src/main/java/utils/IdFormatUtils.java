package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class IdFormatUtils {
    private IdFormatUtils() {
    }

    /** Rounds half up to the given number of decimals: round(55.7558261, 6) is 55.755826. */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}

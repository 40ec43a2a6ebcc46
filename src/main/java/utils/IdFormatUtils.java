package utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.DecimalFormatSymbols;
import java.util.Random;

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

    private static final Random RANDOM = new Random();

    /** Digits after the point in the value's shortest text: 2.5f gives 1, 3f gives 0. */
    public static int fractionDigits(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0;
        return Math.max(new BigDecimal(Float.toString(value)).stripTrailingZeros().scale(), 0);
    }

    public static String decimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    public static String groupSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
    }

    /** A number's text as a field shows it: in a right-to-left language, marked to read left to right. */
    public static String prepareNumber(String number) {
        return helpers.AppUtils.isRtl() ? "\u200E" + number + "\u200E" : number;
    }

    /** Plain number text ("12.5") in the language's own digits and decimal separator. */
    public static String localizeNumber(String number) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        StringBuilder text = new StringBuilder();
        for (char c : number.toCharArray()) {
            text.append(c >= '0' && c <= '9' ? (char) (symbols.getZeroDigit() + c - '0')
                    : c == '.' ? symbols.getDecimalSeparator() : c);
        }
        return text.toString();
    }

    /** Number text in any digits back to plain text: ASCII digits, '.' before the fraction, the sign. */
    public static String delocalizeNumber(String number) {
        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        StringBuilder text = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c)) text.append(Character.digit(c, 10));
            else if (c == '.' || c == separator) text.append('.');
            else if (c == '-') text.append(c);
        }
        return text.toString();
    }

    /** Plain text ("12.5") to a number; empty or unreadable text gives 0. */
    public static double parseDecimal(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static long parseInteger(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** An id (a number) in the language's own digits, ungrouped: "1024" stays "1024" in English. */
    public static String formatId(String id) {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        return format.format(parseInteger(id));
    }

    /** From min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }
}

package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** The server's date and time format. */
    public static final String SERVER_FORMAT = "yyyyMMddHHmmss";

    private DateUtils() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    /** Null when the text is not in the server's format. */
    public static Date parse(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}

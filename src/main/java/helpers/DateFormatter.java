package helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** Dates to text and back, in the formats the app shows and the backend sends. */
public class DateFormatter {
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * The time in a work type's time format (1: 12-hour clock, else 24-hour), after the date when
     * withDate is set.
     */
    public static String format(Date date, int timeFormat, boolean withDate) {
        String pattern = (withDate ? "dd.MM.yyyy " : "") + (timeFormat == 1 ? "h:mm a" : "HH:mm");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** The work time as shown: "now" while none is set. */
    public static String toDisplayText(String dateTime) {
        return dateTime == null || dateTime.isEmpty()
                ? TaxophoneApplication.instance().getString(R.string.menu_pre_order_now) : dateTime;
    }

    /** The date as ISO 8601 in the given zone: "2026-05-01T12:30:00+03:00". */
    public static String format(Date date, TimeZoneInfo zone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601, Locale.US);
        format.setTimeZone(new java.util.SimpleTimeZone(zone.getUtcOffset() * 60 * 1000, "zone"));
        return format.format(date);
    }

    /** Null when the text is empty or not ISO 8601 (with or without a zone). */
    public static Calendar getCalendarFromIso8601String(String text) {
        if (text == null || text.isEmpty()) return null;
        for (String pattern : new String[]{ISO_8601, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(text);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            } catch (ParseException ignored) {
                // the next pattern may fit
            }
        }
        return null;
    }

    /** Bounds included; a missing bound does not limit. */
    public static boolean isBetween(Date date, Date start, Date end) {
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }
}

package environment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import app.timezone.TimeZoneInfo;
import helpers.DateFormatter;
import ordering.OrderManager;
import ordermodels.ActiveOrder;

/**
 * The clock the app works with. Dates carry wall-clock time: a time in another zone is the same
 * Date moved by the difference of the two zones' offsets.
 */
public class Environment {
    private static final Environment INSTANCE = new Environment();
    private static final DateFormatter FORMATTER = new DateFormatter();

    /** Stateless, so an injected instance works the same as the shared one. */
    @Inject
    public Environment() {
    }

    public static Environment getInstance() {
        return INSTANCE;
    }

    public static DateFormatter getFormatter() {
        return FORMATTER;
    }

    /** The device's zone as it is now (TimeZoneInfo.LOCAL keeps the one the app started in). */
    public TimeZoneInfo getTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        return new TimeZoneInfo(zone.getID(), zone.getRawOffset() / 1000 / 60);
    }

    /** The device's wall-clock date as it reads in the given zone; null zone leaves it as it is. */
    public Calendar toZoneCalendar(Date date, TimeZoneInfo zone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (zone != null) {
            calendar.add(Calendar.MINUTE, zone.getUtcOffset() - getTimeZone().getUtcOffset());
        }
        return calendar;
    }

    /** The server keeps its times in UTC. */
    public Date toServerTime(Date date) {
        return toZoneCalendar(date, new TimeZoneInfo(0)).getTime();
    }

    /** The order draft is a pre-order whose time, read in the order's zone, has already passed. */
    public boolean isOrderTimeInPast() {
        ActiveOrder order = OrderManager.getInstance().getOrderInfo();
        if (order == null || !order.isPreOrder()) return false;
        return order.getOrderTime().before(toZoneCalendar(new Date(), order.getTimeZone()).getTime());
    }

    public String formatTime(Date date, boolean withDate) {
        return new SimpleDateFormat(withDate ? "dd.MM.yyyy HH:mm" : "HH:mm", Locale.getDefault()).format(date);
    }

    /** 180 minutes give "UTC+03:00", -90 give "UTC-01:30". */
    public String formatTimeZone(TimeZoneInfo zone) {
        int offset = Math.abs(zone.getUtcOffset());
        return String.format(Locale.US, "UTC%s%02d:%02d", zone.getUtcOffset() < 0 ? "-" : "+", offset / 60, offset % 60);
    }
}

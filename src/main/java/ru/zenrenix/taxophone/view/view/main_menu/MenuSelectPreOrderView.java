package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import environment.Environment;
import ordering.OrderManager;
import ordermodels.ActiveOrder;
import ru.zenrenix.taxophone.R;

/**
 * The pager's pre-order page: the time the car is ordered for ("now" while none is set). A tap
 * on the time opens a picker; the time picked today is the order's, in the device's zone.
 */
public class MenuSelectPreOrderView extends MenuPageItem {

    public interface PreOrderListener {
        void togglePreOrderTime();
    }

    /** The time picker of a pre-order. */
    public static class Picker {
        /** A pre-order is made at least this long ahead. */
        private static final int MIN_LEAD_MINUTES = 30;

        /** The earliest time a pre-order can take, on a whole minute. */
        public static Calendar getDefaultTime() {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.MINUTE, MIN_LEAD_MINUTES);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            return time;
        }
    }

    /** The range a pre-order time may take. */
    public static class DateLimits {
        private static final int MAX_DAYS_AHEAD = 7;
        private static final int MAX_DAYS_AHEAD_EXTENDED = 30;

        public static Calendar getMinDate() {
            return Picker.getDefaultTime();
        }

        /** A week ahead, or a month for the extended range. */
        public static Calendar getMaxDate(boolean extended) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.DAY_OF_YEAR, extended ? MAX_DAYS_AHEAD_EXTENDED : MAX_DAYS_AHEAD);
            return time;
        }
    }

    private PreOrderListener listener;
    private final TextView timeView;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_select_pre_order_view, this, true);
        timeView = findViewById(R.id.menu_pre_order_time);
        timeView.setOnClickListener(v -> pickTime());
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    private void pickTime() {
        Calendar start = Picker.getDefaultTime();
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            ActiveOrder order = OrderManager.getInstance().getOrderInfo();
            Calendar time = Calendar.getInstance();
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            if (order != null) {
                order.setPreOrderTime(time.getTime());
                order.setTimeZone(Environment.getInstance().getTimeZone());
            }
            refresh();
        }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    /** The page is dropped from the pager: the time chosen on it goes back to "now". */
    public void releasePage() {
        OrderManager.getInstance().resetArrivalTime();
        refresh();
    }

    @Override
    public void updateView() {
        ActiveOrder order = OrderManager.getInstance().getOrderInfo();
        Date time = order == null ? null : order.getOrderTime();
        timeView.setText(time == null ? getContext().getString(R.string.menu_pre_order_now)
                : DateFormat.getMediumDateFormat(getContext()).format(time) + " "
                + DateFormat.getTimeFormat(getContext()).format(time));
    }
}

/*
 * Shows one history item in four text views: a formatted time and a cost from the item's details,
 * and the titles of the departure and arrival addresses. Callers set the item and the display
 * type, then call updateView, which reads both. A null item leaves the view as it was, and missing
 * details or addresses clear their text.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import addresses.Address;
import helpers.DateFormatter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** One past order: its time, fare, pickup and destination; a row of the list or the details' head. */
public class OrdersHistoryAddressView extends BaseView {

    public enum DisplayType {LIST, DETAIL}

    private final TextView dateView;
    private final TextView costView;
    private final TextView departureView;
    private final TextView arrivalView;
    private OrdersHistoryItem item;
    /**
     * LIST by default; DETAIL keeps the destination row even when the order has none.
     */
    private DisplayType displayType = DisplayType.LIST;

    public OrdersHistoryAddressView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.orders_history_address_view, this, true);
        dateView = findViewById(R.id.history_order_date);
        costView = findViewById(R.id.history_order_cost);
        departureView = findViewById(R.id.history_departure_address);
        arrivalView = findViewById(R.id.history_arrival_address);
    }

    public void setOrdersHistoryItem(OrdersHistoryItem item) {
        this.item = item;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public void updateView() {
        if (item == null) return;
        OrderHistoryItemDetails details = item.getHistoryItemDetails();
        // Without details, both the time and the cost are cleared.
        dateView.setText(details != null ? formatTime(details.getSourceTime()) : null);
        costView.setText(details != null ? getResources().getString(R.string.orders_history_cost, details.getCost()) : null);
        departureView.setText(title(item.getDepartureAddress()));
        Address arrival = item.getArrivalAddress();
        arrivalView.setText(title(arrival));
        // The list shows a destination only where the order had one; the details always keep its row.
        arrivalView.setVisibility(arrival == null && displayType == DisplayType.LIST ? View.GONE : View.VISIBLE);
    }

    private static String title(Address address) {
        return address != null ? address.getTitle() : null;
    }

    private static String formatTime(String serverTime) {
        try {
            // The server time is fourteen digits (year, month, day, hour, minute, second); it is
            // parsed in the device's default time zone before DateFormatter renders it.
            return serverTime != null ? DateFormatter.format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(serverTime)) : null;
        } catch (ParseException e) {
            // A string that does not parse is shown as received.
            return serverTime;
        }
    }
}

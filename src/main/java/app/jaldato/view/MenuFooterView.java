/*
 * Shows when the current order's work starts and passes the user's confirmation to a listener.
 * refreshWorkTime reads the order time from OrderManager and prints it in the device's time
 * format. It prints a "now" string when there is no order or no time, then tells the listener to
 * enable the footer. Confirming only calls updateWorkTime, because the view keeps no time of its
 * own.
 */
package app.jaldato.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.Date;

import ordering.OrderManager;
import ordermodels.ActiveOrder;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The work time of special transport: the time the work starts ("now" while none is set), and
 * the confirmation that takes it.
 */
public class MenuFooterView extends BaseView {

    public interface FooterListener {
        void updateWorkTime();

        void setFooterEnabled(boolean isEnabled);

        void onFooterProgressChanged(double distanceLeft);
    }

    private FooterListener listener;
    private final TextView workTimeView;

    public MenuFooterView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_footer_view, this, true);
        workTimeView = findViewById(R.id.menu_footer_work_time);
        // Tapping goes through confirmSelection, so calling it from code acts the same as a tap.
        findViewById(R.id.menu_footer_confirm).setOnClickListener(v -> confirmSelection());
    }

    public void setListener(FooterListener listener) {
        this.listener = listener;
    }

    public void refreshWorkTime() {
        ActiveOrder order = OrderManager.getInstance().getOrderInfo();
        Date time = order == null ? null : order.getOrderTime();
        // getTimeFormat follows the user's 12/24-hour setting, so the same time shows as 14:30 or
        // 2:30 PM.
        workTimeView.setText(time == null ? getContext().getString(R.string.menu_pre_order_now)
                : DateFormat.getTimeFormat(getContext()).format(time));
        // The footer is enabled on every refresh, whether or not a time is set.
        if (listener != null) listener.setFooterEnabled(true);
    }

    @Override
    public void updateView() {
        refreshWorkTime();
    }

    public void confirmSelection() {
        if (listener != null) listener.updateWorkTime();
    }

    public boolean onBackPressed() {
        return false;
    }
}

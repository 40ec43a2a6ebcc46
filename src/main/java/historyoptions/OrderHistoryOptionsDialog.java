/*
 * Shows a dialog with a single delete option for a past order. The host must set the order and the
 * listener before showing it. A tap on delete closes the dialog, then reports the order. Both are
 * plain fields rather than arguments, so after the system recreates the dialog they are null, and
 * a tap only closes it.
 */
package historyoptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/** The options of one past order (delete it from the history); the choice goes to the listener. */
public class OrderHistoryOptionsDialog extends DialogFragment {

    public interface OptionsListener {
        void onDeleteOrder(OrdersHistoryItem order);
    }

    private OrdersHistoryItem order;
    private OptionsListener optionsListener;

    public void setOrder(OrdersHistoryItem order) {
        this.order = order;
    }

    public void setOptionsListener(OptionsListener optionsListener) {
        this.optionsListener = optionsListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_order_history_options, container, false);
        view.findViewById(R.id.order_history_delete).setOnClickListener(v -> {
            // Closes the dialog first, so it is gone whether or not a listener takes the order.
            dismiss();
            if (optionsListener != null && order != null) optionsListener.onDeleteOrder(order);
        });
        return view;
    }
}

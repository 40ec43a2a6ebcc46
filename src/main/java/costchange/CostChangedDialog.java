/*
 * Builds an alert that shows the new cost, formatted by PaymentManager, and reports the client's
 * choice to the Listener given in the constructor: the positive button calls onCostChangeDismissed
 * and the negative button calls onCostChangeRejected.
 */
package costchange;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.payment.PaymentManager;
import dialogs.AddressItem;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The estimate of the selected tariff went up: the client orders at the new cost or turns it down.
 */
public class CostChangedDialog extends AddressItem {

    /**
     * Closing the dialog without pressing either button calls neither method.
     */
    public interface Listener {
        void onCostChangeRejected();

        /** The client accepted the new cost. */
        void onCostChangeDismissed();
    }

    /**
     * Read in onCreateDialog, so the message shows the cost passed at construction.
     */
    private final OrderPreliminaryInfo.Cost cost;
    private final Listener listener;

    public CostChangedDialog(OrderPreliminaryInfo.Cost cost, Listener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null cost is shown as a formatted zero rather than failing.
        String amount = PaymentManager.getInstance().formatCost(cost != null ? cost.getCost() : 0);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cost_changed_dialog_title)
                .setMessage(getString(R.string.cost_changed_dialog_msg, amount))
                .setPositiveButton(R.string.cost_changed_dialog_accept, (d, w) -> listener.onCostChangeDismissed())
                .setNegativeButton(R.string.app_cancel, (d, w) -> listener.onCostChangeRejected())
                .create();
    }
}

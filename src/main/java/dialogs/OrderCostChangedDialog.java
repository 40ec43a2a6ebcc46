/*
 * Tells the client the order's cost has changed. OK accepts the new cost and Cancel refuses it;
 * each closes the dialog and calls the listener.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** The order's cost changed: the client accepts the new cost or cancels. */
public class OrderCostChangedDialog extends DialogFragment {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final Listener listener;

    /**
     * listener must not be null, since both buttons call it with no check.
     */
    public OrderCostChangedDialog(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.order_cost_changed_msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onConfirm())
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel())
                .create();
    }
}

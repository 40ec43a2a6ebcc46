/*
 * Asks the client to confirm the order before it is placed. Yes and No close the dialog and call
 * the matching listener method.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** The server wants the client to confirm the order before it is placed. */
public class OrderConfirmationDialog extends AddressItem {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private final Listener listener;

    /**
     * listener must not be null: the buttons call it without a check.
     */
    public OrderConfirmationDialog(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.order_confirmation_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, w) -> listener.onConfirm())
                .setNegativeButton(R.string.app_no, (d, w) -> listener.onCancel())
                .create();
    }
}

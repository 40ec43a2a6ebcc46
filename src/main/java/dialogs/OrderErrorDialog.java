package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The server refused the order. The client tries again, or closes the dialog and gets the order
 * draft back to change it.
 */
public class OrderErrorDialog extends AddressItem {

    public interface Listener {
        void showMessage(int messageRes);

        /** Puts the draft of the refused order back on the screen. */
        void onRestoreState();

        void onRetry();
    }

    /** The screen that shows the dialog, asked again for the listener when the system rebuilds it. */
    public interface Host {
        Listener createOrderErrorListener();
    }

    private String message;
    private boolean preOrder;
    private boolean retryHidden;
    private Listener listener;

    /** For the system, which rebuilds the dialog (a rotation, a restored process) and hands on its arguments. */
    public OrderErrorDialog() {
    }

    public OrderErrorDialog(String message, boolean preOrder, boolean retryHidden, Listener listener) {
        this.message = message;
        this.preOrder = preOrder;
        this.retryHidden = retryHidden;
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putBoolean("pre_order", preOrder);
        arguments.putBoolean("retry_hidden", retryHidden);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {   // rebuilt by the system: the texts from the arguments, the listener from the screen
            message = requireArguments().getString("message");
            preOrder = requireArguments().getBoolean("pre_order");
            retryHidden = requireArguments().getBoolean("retry_hidden");
            listener = ((Host) requireActivity()).createOrderErrorListener();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(preOrder ? R.string.order_error_dialog_pre_order_title : R.string.order_error_dialog_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.order_error_dialog_default_msg) : message)
                .setNegativeButton(R.string.dialog_close_btn, (d, w) -> {
                    listener.onRestoreState();
                    listener.showMessage(R.string.order_error_draft_restored_msg);
                });
        if (!retryHidden) builder.setPositiveButton(R.string.order_error_dialog_retry_btn, (d, w) -> listener.onRetry());
        return builder.create();
    }
}

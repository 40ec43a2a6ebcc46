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

    private static final String MESSAGE = "message";
    private static final String PRE_ORDER = "pre_order";
    private static final String RETRY_HIDDEN = "retry_hidden";

    private Listener listener;

    /** For the system, which rebuilds the dialog (a rotation, a restored process) and hands on its arguments. */
    public OrderErrorDialog() {
    }

    /** The texts go in the arguments, which the system hands on to the dialog it rebuilds. */
    public OrderErrorDialog(String message, boolean preOrder, boolean retryHidden, Listener listener) {
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE, message);
        arguments.putBoolean(PRE_ORDER, preOrder);
        arguments.putBoolean(RETRY_HIDDEN, retryHidden);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {   // rebuilt by the system: the listener from the screen
            listener = ((Host) requireActivity()).createOrderErrorListener();
        }
        Bundle arguments = requireArguments();
        String message = arguments.getString(MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getBoolean(PRE_ORDER) ? R.string.order_error_dialog_pre_order_title : R.string.order_error_dialog_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.order_error_dialog_default_msg) : message)
                .setNegativeButton(R.string.dialog_close_btn, (d, w) -> {
                    listener.onRestoreState();
                    listener.showMessage(R.string.order_error_draft_restored_msg);
                });
        if (!arguments.getBoolean(RETRY_HIDDEN)) builder.setPositiveButton(R.string.order_error_dialog_retry_btn, (d, w) -> listener.onRetry());
        return builder.create();
    }
}

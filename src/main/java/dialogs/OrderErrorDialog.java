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

    private final String message;
    private final boolean preOrder;
    private final boolean retryHidden;
    private final Listener listener;

    public OrderErrorDialog(String message, boolean preOrder, boolean retryHidden, Listener listener) {
        this.message = message;
        this.preOrder = preOrder;
        this.retryHidden = retryHidden;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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

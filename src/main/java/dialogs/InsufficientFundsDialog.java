/*
 * Tells the client the account has too little money for the order. The message, an optional
 * account line and the optional top-up button all come from fields that must be set before the
 * dialog is created.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * The account has too little money for the order. With showContact the client can go and top it
 * up; showRetry says the order can be placed again once it is topped up.
 */
public class InsufficientFundsDialog extends DialogFragment {

    public interface Listener {
        void onFillFunds();

        void onCancel();
    }

    private boolean showRetry;
    private boolean showContact;
    private String phone;
    private Listener listener;

    public void setShowRetry(boolean showRetry) {
        this.showRetry = showRetry;
    }

    public void setShowContact(boolean showContact) {
        this.showContact = showContact;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // showRetry only picks the text, one saying the order can be retried after topping up; it
        // adds no button.
        String message = getString(showRetry ? R.string.insufficient_funds_retry_msg : R.string.insufficient_funds_msg);
        // With a phone, for example 123, the account line naming 123 comes first, then a line
        // break, then the message; null or empty leaves the message alone.
        if (!TextUtils.isEmpty(phone)) message = getString(R.string.insufficient_funds_account, phone) + "\n" + message;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.insufficient_funds_title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_close_btn, (d, w) -> {
                    if (listener != null) listener.onCancel();
                });
        // The top-up button exists only with showContact, so without it closing is the only
        // choice.
        if (showContact)
            builder.setPositiveButton(R.string.insufficient_funds_fill_btn, (d, w) -> {
                if (listener != null) listener.onFillFunds();
            });
        return builder.create();
    }
}

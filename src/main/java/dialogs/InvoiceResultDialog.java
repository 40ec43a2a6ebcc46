/*
 * Reports how the request for an invoice by e-mail ended. Each result has its own title, message
 * and buttons, and every button reports two flags to the listener: whether to request the invoice
 * again and whether the client must sign in to add an e-mail.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * How the request for an invoice by e-mail ended. A failed request can be sent again; without an
 * e-mail the client goes to sign in and give one.
 */
public class InvoiceResultDialog extends AddressItem {

    public enum Result {
        REQUEST_SUCCESS,
        NO_MAIL_ERROR,
        REQUEST_ERROR
    }

    public interface Listener {
        void onFundsFillingResult(boolean invoiceRequested, boolean authRequired);
    }

    private final Result result;
    private Listener listener;

    /**
     * The result is kept in a field, not in the arguments.
     */
    public InvoiceResultDialog(Result result) {
        this.result = result;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        switch (result) {
            case REQUEST_SUCCESS:
                builder.setTitle(R.string.invoice_result_success_title)
                        .setMessage(R.string.invoice_result_success_msg)
                        .setPositiveButton(R.string.app_ok, (d, w) -> report(false, false));
                break;
            case NO_MAIL_ERROR:
                builder.setTitle(R.string.dialog_alert_title)
                        .setMessage(R.string.invoice_result_no_mail_msg)
                        .setPositiveButton(R.string.invoice_result_add_mail_btn, (d, w) -> report(false, true))
                        .setNegativeButton(R.string.app_cancel, (d, w) -> report(false, false));
                break;
            // REQUEST_ERROR and any other value: retry reports (true, false) so the invoice is
            // requested again; cancel reports (false, false).
            default:
                builder.setTitle(R.string.dialog_alert_title)
                        .setMessage(R.string.invoice_result_error_msg)
                        .setPositiveButton(R.string.order_error_dialog_retry_btn, (d, w) -> report(true, false))
                        .setNegativeButton(R.string.app_cancel, (d, w) -> report(false, false));
                break;
        }
        return builder.create();
    }

    private void report(boolean invoiceRequested, boolean authRequired) {
        // With no listener set, the button only closes the dialog.
        if (listener != null) listener.onFundsFillingResult(invoiceRequested, authRequired);
    }
}

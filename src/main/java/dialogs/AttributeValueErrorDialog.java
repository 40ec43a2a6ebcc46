/*
 * Tells the client that an attribute value cannot be used on the order. The setters must run
 * before the dialog is created, as onCreateDialog reads them once; the listener is null-checked,
 * so without one the buttons only close the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** A special-transport attribute has a value the order can't take; retry or contact support. */
public class AttributeValueErrorDialog extends DialogFragment {

    public interface Listener {
        void onRetry();

        void onContactSupport();
    }

    private String attributeValue;
    private boolean showRetry;
    private boolean showContact;
    private Listener listener;

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setShowRetry(boolean showRetry) {
        this.showRetry = showRetry;
    }

    public void setShowContact(boolean showContact) {
        this.showContact = showContact;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a value, the message names it through a format string; with null, a default text is
        // shown. The close button has no callback and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(attributeValue != null ? getString(R.string.attribute_value_error_msg, attributeValue)
                        : getString(R.string.attribute_value_error_default_msg))
                .setNegativeButton(R.string.dialog_close_btn, null);
        // Retry appears only when showRetry was set; otherwise the client can only close or
        // contact support.
        if (showRetry)
            builder.setPositiveButton(R.string.attribute_value_error_retry_btn, (d, w) -> {
                if (listener != null) listener.onRetry();
            });
        // The support button is likewise shown only with showContact, so the dialog can have one,
        // two or three buttons.
        if (showContact)
            builder.setNeutralButton(R.string.dialog_contact_support_btn, (d, w) -> {
                if (listener != null) listener.onContactSupport();
            });
        return builder.create();
    }
}

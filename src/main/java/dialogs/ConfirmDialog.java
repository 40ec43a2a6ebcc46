/*
 * Asks for the amount held on the card in a number field and passes the text as typed. OK sends it
 * to the listener and Cancel reports the refusal; both buttons close the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the amount the bank held on the client's card, which confirms the card is theirs; the
 * listener gets the amount entered, or the refusal.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirm(String amount);

        void onCancel();
    }

    private ConfirmDialogListener listener;

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText amount = new EditText(requireContext());
        // With an id the field keeps its text when the system rebuilds the dialog's views, such as
        // on rotation.
        amount.setId(android.R.id.edit);
        // Digits and a decimal point only, for an amount such as 1.25; no sign is allowed.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_confirm_title)
                .setMessage(R.string.card_confirm_message)
                .setView(amount)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The text is handed on unchecked: it may be empty or just a point, so the
                    // listener must parse it.
                    if (listener != null) listener.onConfirm(amount.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }
}
